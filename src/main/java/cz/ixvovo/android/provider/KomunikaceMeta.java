/*
 * Stores road records from server data in the provider's komunikace table, keyed by the server's
 * road id. The two bulk inserts accept different server shapes. One stores the name, the section
 * count and the throughput. The other stores only the id and the name, and passes each road's
 * sections to UsekyMeta as it goes. The loaders read whole rows, either all of them or those whose
 * server id appears in a JSON array, and make turns a positioned cursor into a Komunikace.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.model.situationdata.SituaceOkoliUsekyKomunikace;
import cz.ixvovo.android.model.situationdata.SituacePolozka;

import org.json.JSONArray;
import org.json.JSONException;

public class KomunikaceMeta {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.komunikace";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/komunikace");

	private static final String KOMUNIKACE_NAZEV = "nazev";

	private static final String KOMUNIKACE_POCET_USEKU = "pocetUseku";

	private static final String KOMUNIKACE_PROPUSTNOST = "propustnost";

	private static final String KOMUNIKACE_SERVER_ID = "serverId";

	public static CursorLoader getLoader(Context context) {
		return new CursorLoader(context, CONTENT_URI, null, null, null, null);
	}

	/**
	 * Reads columns by name, which works with the null (all columns) projection that both loaders
	 * use.
	 */
	public static Komunikace make(Cursor cursor) {
		Komunikace komunikace = new Komunikace();
		komunikace.name = cursor.getString(cursor
				.getColumnIndex(KOMUNIKACE_NAZEV));
		komunikace.pocetUseku = cursor.getInt(cursor
				.getColumnIndex(KOMUNIKACE_POCET_USEKU));
		komunikace.propustnost = cursor.getDouble(cursor
				.getColumnIndex(KOMUNIKACE_PROPUSTNOST));
		komunikace.serverId = cursor.getInt(cursor
				.getColumnIndex(KOMUNIKACE_SERVER_ID));
		return komunikace;
	}

	public static boolean bulkInsert(ContentResolver cr,
			SituacePolozka[] komunikaceArray) {
		ContentValues[] cv = new ContentValues[komunikaceArray.length];

		int i = 0;
		for (SituacePolozka komunikaceData : komunikaceArray) {
			cv[i] = new ContentValues();
			cv[i].put(KOMUNIKACE_SERVER_ID, komunikaceData.KomunikaceID);
			cv[i].put(KOMUNIKACE_NAZEV, komunikaceData.KomunikaceNazev);
			cv[i].put(KOMUNIKACE_PROPUSTNOST, komunikaceData.Propustnost);
			cv[i].put(KOMUNIKACE_POCET_USEKU, komunikaceData.PocetUseku);
			i++;
		}
		return cr.bulkInsert(CONTENT_URI, cv) > 0;
	}

	public static boolean bulkInsert(ContentResolver cr,
			SituaceOkoliUsekyKomunikace[] komunikaceOkoliArray) {

		ContentValues[] cv = new ContentValues[komunikaceOkoliArray.length];

		int i = 0;
		for (SituaceOkoliUsekyKomunikace komunikaceData : komunikaceOkoliArray) {
			cv[i] = new ContentValues();
			cv[i].put(KOMUNIKACE_SERVER_ID, komunikaceData.KomunikaceID);
			cv[i].put(KOMUNIKACE_NAZEV, komunikaceData.KomunikaceNazev);
			// The sections are inserted one road at a time inside the loop, keyed by the road's
			// server id, before the road rows themselves are bulk inserted after the loop.
			UsekyMeta.bulkiInsert(cr, komunikaceData.KomunikaceID,
					komunikaceData.Useky);
			i++;
		}
		return cr.bulkInsert(CONTENT_URI, cv) > 0;
	}

	public static void deleteAll(ContentResolver cr) {
		cr.delete(CONTENT_URI, null, null);
	}

	public static Loader<Cursor> getLoader(Context context, JSONArray array) {

		try {
			String selectClause = "";
			String[] selectArgs = new String[array.length()];

			// Builds one "serverId=?" term per element, joined by OR; for example, [5, 7] gives
			// "serverId=? OR serverId=? OR " with the arguments "5" and "7".
			for (int i = 0; i < array.length(); i++) {
				selectClause += KOMUNIKACE_SERVER_ID + "=? OR ";
				selectArgs[i] = String.valueOf(array.getInt(i));
			}

			// Removes the trailing " OR "; for an empty array the clause stays an empty string
			// with no arguments.
			if (selectClause.contains("OR"))
				selectClause = selectClause.substring(0, selectClause.lastIndexOf(" OR "));

			return new CursorLoader(context, CONTENT_URI, null, selectClause,
					selectArgs, null);
		} catch (JSONException e) {
			// An element that is not an integer makes the method return null instead of a loader,
			// so callers must check for null.
			e.printStackTrace();
			return null;
		}

	}

	public static void delete(int komunikaceId, ContentResolver cr) {
		cr.delete(CONTENT_URI, KOMUNIKACE_SERVER_ID + "=?",
				new String[]{String.valueOf(komunikaceId)});
	}
}
