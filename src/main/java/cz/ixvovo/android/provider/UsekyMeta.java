/*
 * Keeps road segments and their throughput values in the "useky" table and offers a second URI,
 * "usekygps", for loading segments with GPS data. bulkiInsert writes one road's segments in a
 * batch, and updateUseky upserts the segments of the first road in a situation response.
 * getUsekyGPS loads the GPS view sorted by serverId. getUsekyBezGPS lists the serverIds that have
 * no points in UsekyBodyMeta, which ties this table to UsekyBodyMeta's usekId column.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import cz.ixvovo.android.model.situationdata.SituaceOkoliUsekyData;
import cz.ixvovo.android.model.situationdata.SituaceOkoliUsekyUsek;

import org.json.JSONArray;

public class UsekyMeta {
	/**
	 * The mime type of a directory of items.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.useky";

	/**
	 * The content URI for this table.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/useky");

	/**
	 * The content URI for useky with gps.
	 */
	public static final Uri CONTENT_URI_GPS = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/usekygps");

	/**
	 * The mime type of a directory of items.
	 */
	public static final String CONTENT_TYPE_GPS = "vnd.android.cursor.dir/vnd.kaktus.usekygps";

	/**
	 * Segment id from the server (UsekID). It is the key for updates, for the lookups in
	 * UsekyBodyMeta and for the sort order of the GPS loaders.
	 */
	public static final String SERVER_ID = "serverId";
	private static final String KOMUNIKACE_ID = "komunikaceId";
	public static final String PROPUSTNOST_PRI = "propustnostPri";
	public static final String PROPUSTNOST_PROTI = "propustnostProti";

	/**
	 * Writes one row per segment, all tagged with the given komunikaceId. Rows are inserted
	 * without looking for existing ones; updateUseky is the path that updates rows in place.
	 */
	public static void bulkiInsert(ContentResolver resolver, int komunikaceId,
			SituaceOkoliUsekyUsek[] komunikaceUsek) {
		ContentValues[] val = new ContentValues[komunikaceUsek.length];
		for (int i = 0, count = komunikaceUsek.length; i < count; i++) {
			val[i] = new ContentValues();
			val[i].put(PROPUSTNOST_PROTI,
					komunikaceUsek[i].PropustnostProti);
			val[i].put(PROPUSTNOST_PRI,
					komunikaceUsek[i].PropustnostPri);
			val[i].put(SERVER_ID, komunikaceUsek[i].UsekID);
			val[i].put(KOMUNIKACE_ID, komunikaceId);
		}

		resolver.bulkInsert(CONTENT_URI, val);
	}

	public static void deleteAll(ContentResolver resolver) {
		resolver.delete(CONTENT_URI, null, null);
	}

	/**
	 * A null projection returns all columns of the GPS view, covering every road and sorted by
	 * serverId.
	 */
	public static CursorLoader getUsekyGPS(Context context) {
		return new CursorLoader(context, CONTENT_URI_GPS, null, null, null,
				SERVER_ID);
	}

	/**
	 * Same view, restricted to one road through a bound komunikaceId argument.
	 */
	public static CursorLoader getUsekyGPS(Context context, int komunikaceId) {
		return new CursorLoader(context, CONTENT_URI_GPS, null,
				KOMUNIKACE_ID + "=?",
				new String[] { String.valueOf(komunikaceId) }, SERVER_ID);
	}

	/**
	 * @return useky without bodies
	 */
	public static JSONArray getUsekyBezGPS(ContentResolver resolver) {
		// Runs one hasPosition query per stored segment. If segments 12 and 15 have no points, the
		// result is [12,15].
		Cursor cursor = resolver.query(CONTENT_URI, null, null, null, null);
		JSONArray useky = new JSONArray();
		// On an empty table moveToFirst is false, and an empty array is returned.
		if (cursor.moveToFirst()) {
			do {
				int serverId = cursor.getInt(cursor
						.getColumnIndex(SERVER_ID));
				if (!UsekyBodyMeta.hasPosition(resolver, serverId))
					useky.put(serverId);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return useky;
	}

	public static boolean updateUseky(ContentResolver resolver,
			SituaceOkoliUsekyData situaceOkoli) {
		// Returns false for missing data or a response with no roads. Only Komunikace[0] is
		// processed, and any later roads are ignored.
		if (situaceOkoli == null || situaceOkoli.Komunikace == null
				|| situaceOkoli.Komunikace.length == 0)
			return false;
		SituaceOkoliUsekyUsek[] useky = situaceOkoli.Komunikace[0].Useky;
		if (useky == null || useky.length == 0)
			return false;
		ContentValues val;

		for (SituaceOkoliUsekyUsek situaceOkoliUsekyUsek : useky) {
			val = new ContentValues();
			Log.e(null, situaceOkoliUsekyUsek.UsekID+"");
			val.put(PROPUSTNOST_PRI,
					situaceOkoliUsekyUsek.PropustnostPri);
			val.put(PROPUSTNOST_PROTI,
					situaceOkoliUsekyUsek.PropustnostProti);
			// Tries an update keyed by serverId first. When no row is affected, for example for
			// UsekID 7 not yet stored, the id and the first road's id are added and a new row is
			// inserted. Existing rows keep their komunikaceId because the update only sets the
			// throughput columns.
			if (resolver.update(CONTENT_URI, val, SERVER_ID + "=?",
					new String[] { String.valueOf(situaceOkoliUsekyUsek.UsekID) }) == 0) {
				val.put(SERVER_ID,
						situaceOkoliUsekyUsek.UsekID);
				val.put(KOMUNIKACE_ID, situaceOkoli.Komunikace[0].KomunikaceID);
				resolver.insert(CONTENT_URI, val);
			}
		}
		// True once the segments have been walked, whatever the individual update or insert calls
		// returned.
		return true;
	}

}
