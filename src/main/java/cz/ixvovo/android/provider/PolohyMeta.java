/*
 * Stores GPS fixes (latitude, longitude, speed and time) in the polohy table and reads them back.
 * Positions are added one at a time with insert, or in one batch with insertPolohy. getAll loads
 * the four value columns, and make converts the current cursor row into a GPSPoloha.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import cz.ixvovo.android.model.GPSPoloha;

import java.util.List;

public class PolohyMeta implements BaseColumns {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.polohy";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/polohy");

	public static final String SIRKA = "sirka";

	public static final String DELKA = "delka";

	public static final String RYCHLOST = "rychlost";

	public static final String DATUM = "datum";

	public static void deleteAll(ContentResolver cr) {
		cr.delete(CONTENT_URI, null, null);
	}

	public static GPSPoloha make(Cursor cursor) {
		// A closed cursor gives null instead of an exception, so callers must handle a null
		// result.
		if (!cursor.isClosed()) {
			GPSPoloha polohy = new GPSPoloha();
			polohy.Cas = cursor.getString(cursor.getColumnIndex(DATUM));
			polohy.Rychlost = cursor.getInt(cursor.getColumnIndex(RYCHLOST));
			polohy.WGSDelka = cursor.getDouble(cursor.getColumnIndex(DELKA));
			polohy.WGSSirka = cursor.getDouble(cursor.getColumnIndex(SIRKA));
			return polohy;
		} else {
			return null;
		}
	}

	public static void insert(ContentResolver cr, GPSPoloha polohaData) {
		ContentValues cv = new ContentValues();
		cv.put(SIRKA, polohaData.WGSSirka);
		cv.put(DELKA, polohaData.WGSDelka);
		cv.put(RYCHLOST, polohaData.Rychlost);
		cv.put(DATUM, polohaData.Cas);
		cr.insert(CONTENT_URI, cv);
	}

	public static CursorLoader getAll(Context context) {
		// Only the four value columns are projected, and make reads exactly these by name, so it
		// works on this loader's cursor.
		return new CursorLoader(context, CONTENT_URI, new String[] { SIRKA,
				DELKA, RYCHLOST, DATUM }, null, null, null);
	}

	public static boolean insertPolohy(ContentResolver cr,
			List<GPSPoloha> gpsPolohy) {
		boolean success = false;

		// One ContentValues is built per list element, in list order, and all of them are sent in
		// a single bulkInsert; the result is true only when the provider reports more than zero
		// inserted rows.
		ContentValues[] cv = new ContentValues[gpsPolohy.size()];
		Log.e("PolohyMeta", "insertPolohy polohy.size: " + gpsPolohy.size());
		int i = 0;
		for (GPSPoloha gpsPolohaData : gpsPolohy) {
			cv[i] = new ContentValues();
			cv[i].put(SIRKA, gpsPolohaData.WGSSirka);
			cv[i].put(DELKA, gpsPolohaData.WGSDelka);
			cv[i].put(RYCHLOST, gpsPolohaData.Rychlost);
			cv[i].put(DATUM, gpsPolohaData.Cas);
			i++;
		}

		success = cr.bulkInsert(PolohyMeta.CONTENT_URI, cv) > 0;

		return success;
	}
}
