/*
 * A vehicle position record (vehicle ID, dates, WGS latitude and longitude, speed, place and
 * flags) that can also start a nearest-unit lookup around a point. getNejblizsiJednotkaOkoliBodu
 * updates the progress dialog text and collects vehicle IDs from the VozidloMeta provider. It
 * packs those IDs with the point and fixed limits into JSON and hands the JSON to NetworkUtils,
 * which reports the result through the listener.
 */
package cz.ixvovo.android.model;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pozice implements Serializable {

	private static final long serialVersionUID = -8496727234155442997L;
	public int VozidloID;
	public String Datum;
	public String DatumGPSPlatna;
	public double WGS_Sirka;
	public double WGS_Delka;
	public double Rychlost;
	public String Misto;
	public boolean Soukroma;
	public boolean Ukoncena;
	/**
	 * Transient, so Java serialization skips it and it always reads back as false.
	 */
	public transient boolean PoziceNactena = false;

	/**
	 * Misto starts as an empty string here, while the two-argument constructor leaves it null.
	 */
	public Pozice() {
		super();
		this.Misto = "";

	}

	/**
	 * Mind the argument order: lat goes to WGS_Sirka and lng to WGS_Delka.
	 */
	public Pozice(double lat,double lng) {
		WGS_Delka = lng;
		WGS_Sirka = lat;
	}

    public static void getNejblizsiJednotkaOkoliBodu(FragmentManager fragmentManager, double latitude, double longitude, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingNeaerestUnit, fragmentManager);
        try {
            Log.e("Nejblizsi jednotka", "getNejblizsiJednotkaOkoliBodu");
            JSONObject params = new JSONObject();
            JSONArray ids = new JSONArray();
            for(int id: VozidloMeta.getIdsNearestUnit(KJPda.getResolver()))
                ids.put(id);
            params.put("vozidla_id", ids);
            params.put("delka_wgs", longitude);
            params.put("sirka_wgs", latitude);
            // Fixed search bounds: a distance limit of 500000 and a time window of 1440 minutes,
            // which is 24 hours.
            params.put("max_vzdalenost", 500000);
            params.put("max_doba_minut", 1440);
            NetworkUtils.INSTANCE.makeRequest(params, listener, KJPDARequest.KJPDARequestType.nejblizsiJednotkaOkoliBodu);
        } catch (JSONException e) {
            Log.e("Nejblizsi jednotka", "error", e);
            e.printStackTrace();
        }
    }
}
