/*
 * Keeps favourite roads per user in the oblibeneuseky table. Every query, insert and delete is
 * limited to the user name currently saved under userNameSave in SharedSettingsHelper. As a
 * result, the same road id can be a favourite of several users, and switching users changes which
 * rows are seen.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import cz.ixvovo.android.common.SharedSettingsHelper;

public class OblibeneUsekyMeta implements BaseColumns {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.oblibeneuseky";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/oblibeneuseky");

	public static final String KOMUNIKACE_ID = "komunikaceId";

	public static final String USERNAME = "username";

	public static void deleteAll(ContentResolver cr) {
		cr.delete(CONTENT_URI, null, null);
	}

	public static CursorLoader getLoader(Context context){
		return new CursorLoader(context, CONTENT_URI, null, "username=?", new String[]{SharedSettingsHelper.INSTANCE.getValueString("userNameSave")}, null);
	}

	public static int[] getTotalFavorites(ContentResolver resolver) {
		Cursor cursor = resolver.query(CONTENT_URI, null, "username=?", new String[]{SharedSettingsHelper.INSTANCE.getValueString("userNameSave")}, null);
		// The array is sized from the row count and filled by cursor position, so it holds one
		// road id per row, duplicates included, and is empty when the user has no favourites.
		int[] komunikaceId = new int[cursor.getCount()];

		if (cursor.moveToFirst()) {
			do {
				komunikaceId[cursor.getPosition()] = cursor.getInt(cursor.getColumnIndex(KOMUNIKACE_ID));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return komunikaceId;
	}

	public static void insert(int id, ContentResolver cr) {
		ContentValues values = new ContentValues();
		values.put(KOMUNIKACE_ID, id);
		values.put(USERNAME, SharedSettingsHelper.INSTANCE.getValueString("userNameSave"));
		cr.insert(CONTENT_URI, values);
	}

	public static void delete(int id, ContentResolver cr){
		// Removes only the current user's row for this road, so other users' favourites stay in
		// place.
		cr.delete(CONTENT_URI, "komunikaceId=? AND username=?", new String[]{String.valueOf(id), SharedSettingsHelper.INSTANCE.getValueString("userNameSave")});
	}
}
