/*
 * Stores the GPS points of road segments in the "usekybody" table, one row per point, tagged with
 * the segment's id. bulkiInsert flattens the points of all given segments into rows, hasPosition
 * reports whether a segment has any point stored, and deleteAll clears the table. UsekyMeta calls
 * hasPosition to find segments that still have no points.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.ixvovo.android.model.situationdata.SituaceUsekyDefiniceUsek;
import cz.ixvovo.android.model.situationdata.SituaceUsekyDefiniceUsekBod;

import java.util.ArrayList;

/**
 * Transform table for store positions
 */
public class UsekyBodyMeta implements BaseColumns {
	/**
	 * The content URI for this table.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/usekybody");

	/**
	 * The mime type of a directory of items.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.usekybody";

	public static final String USEK_ID = "usekId";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";

	/**
	 * Insert positions for usek
	 */
	public static boolean bulkiInsert(ContentResolver resolver,
			SituaceUsekyDefiniceUsek[] useky) {
		// A list is used because the total number of points is only known after every segment's
		// Body has been walked; segments with 3 and 2 points give 5 rows.
		ArrayList<ContentValues> insert = new ArrayList<ContentValues>();

		for (SituaceUsekyDefiniceUsek situaceUsekyDefiniceUsek : useky) {
			for (SituaceUsekyDefiniceUsekBod body : situaceUsekyDefiniceUsek.Body) {
				ContentValues val = new ContentValues();
				val.put(LATITUDE, body.sirka);
				val.put(LONGITUDE, body.delka);
				val.put(USEK_ID, situaceUsekyDefiniceUsek.UsekID);
				insert.add(val);
			}
		}
		return resolver.bulkInsert(CONTENT_URI,
				insert.toArray(new ContentValues[] {})) > 0;
	}

	public static boolean hasPosition(ContentResolver resolver, int serverId) {
		// An empty projection is enough because only the presence of a matching row matters.
		// moveToFirst is true when at least one row has this usekId, and the finally block closes
		// the cursor on both outcomes.
		Cursor cursor = resolver.query(CONTENT_URI, new String[] {}, USEK_ID
				+ "=?", new String[] { String.valueOf(serverId) }, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public static void deleteAll(ContentResolver resolver) {
		resolver.delete(CONTENT_URI, null, null);
	}
}
