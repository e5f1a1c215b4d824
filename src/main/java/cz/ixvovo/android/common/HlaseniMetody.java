/*
 * Builds JSON requests for the server's hlaseni API and hands each to NetworkUtils with the
 * caller's listener and a request type, so replies arrive through that listener rather than as
 * return values. Every request carries the session id read from SharedSettingsHelper, and some add
 * a time zone offset or a date. A JSONException is only printed. Of the FragmentManager
 * parameters, only nacistHlaseni's is used, to update the progress dialog message.
 */
package cz.ixvovo.android.common;

import android.content.ContentResolver;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import cz.ixvovo.android.R;
import cz.ixvovo.android.network.KJPDARequest.KJPDAListener;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.HlaseniMeta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HlaseniMetody {

	public static final String TAG = "HlaseniMetody";

	public static final byte TYP_APLIKACE = 0;

	/**
	 * Volá na serveru ověření přístupu k hlášení.
	 */
	public static void overPristupHlaseni(FragmentManager fragmentManager, KJPDAListener listener)
	{
		JSONObject hlaseniJson;
		try
		{
			hlaseniJson = new JSONObject();
			hlaseniJson.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));

			NetworkUtils.INSTANCE.makeRequest(hlaseniJson, listener, KJPDARequestType.overPristupHlaseni);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void inicializaceHlaseni(FragmentManager fragmentManager, KJPDAListener listener)
	{
		JSONObject hlaseniJson;
		try
		{
			hlaseniJson = new JSONObject();
			// Posun výchozího časového pásma v hodinách
			int timeOffset = TimeZone.getDefault().getOffset(new Date().getTime())/1000/60/60;
			hlaseniJson.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));
			hlaseniJson.put("posun", timeOffset);

			NetworkUtils.INSTANCE.makeRequest(hlaseniJson, listener, KJPDARequestType.hlaseniInicializace);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Pošle na server session id a aktuální datum jako parametr datum.
	 */
	public static void nacistHlaseni(FragmentManager fragmentManager, KJPDAListener listener)
	{
		Log.d(TAG, "nacistHlaseni");

		// Updates the message of the progress dialog managed by DialogHelper before the request
		// starts.
		DialogHelper.INSTANCE.changeMessage(R.string.loadingData, fragmentManager);

		JSONObject hlaseniJson;
		try
		{
			// Formatted in the device's default time zone, with no zone suffix.
			String aktualniDatum = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
			hlaseniJson = new JSONObject();
			hlaseniJson.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));
			hlaseniJson.put("datum", aktualniDatum);

			NetworkUtils.INSTANCE.makeRequest(hlaseniJson, listener, KJPDARequestType.hlaseniNacist);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tato metoda povolá na serveru API, které určí počet nepřečtených zpráv (položek hlášení)
	 */
	public static void hlaseniPocetNeprectenychZprav(FragmentManager fragmentManager, KJPDAListener listener) {
		JSONObject hlaseniJson;
		try {
			hlaseniJson = new JSONObject();
			hlaseniJson.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));
			NetworkUtils.INSTANCE.makeRequest(hlaseniJson, listener, KJPDARequestType.hlaseniPocetNeprectenychZprav);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void hlaseniAktualizovatPrectene(ContentResolver resolver, KJPDAListener listener) {
		String lastNacitaciDatum = HlaseniMeta.getFirstDatum(resolver);
		Log.d(TAG, "FCM - získané datum: " + lastNacitaciDatum);
		Date date = new Date();
		SimpleDateFormat fromString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// If the stored text doesn't match "yyyy-MM-dd HH:mm:ss.SSS", the ParseException is logged
		// and date keeps its initial value, the current time, which is then sent.
		try {
			date = fromString.parse(lastNacitaciDatum);
		} catch (ParseException e) {
			Log.e(TAG, "hlaseniAktualizovatPrectene() - String conversion to date error: ", e);
		}
		// Reformats into the T-separated form the other requests use, dropping the milliseconds.
		SimpleDateFormat toString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		String dateString = toString.format(date);
		Log.d(TAG, "hlaseniAktualizovatPrectene() - " + dateString);
		JSONObject hlaseniJson;
		try {
			hlaseniJson = new JSONObject();
			hlaseniJson.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));
			hlaseniJson.put("datum_posledni_prectene_zpravy", dateString);
			NetworkUtils.INSTANCE.makeRequest(hlaseniJson, listener, KJPDARequestType.hlaseniAktualizovatPrectene);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
