/*
 * Caches server code lists of the five TypSeznamu kinds in one seznam table. The rows of each kind
 * are told apart by the enum ordinal stored in typPolozky. insertSeznamOf parses the server's
 * Nazvy array into sorted rows, and the loaders, lookups and deletes then filter on that ordinal.
 * Items are read back from loader cursors with make, or directly with getSeznam and getSeznamOf.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import cz.ixvovo.android.model.Seznam;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeznamMeta implements BaseColumns {

	private static final String TAG = "SeznamMeta";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.seznam";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/seznam");

	public static final String SEZNAM_NAZEV = "nazev";

	private static final String SEZNAM_ID = "id";

	private static final String SEZNAM_TYP_POLOZKY = "typPolozky";

	/**
	 * Column order matters: make reads the id, name and type at indexes 0, 1 and 2, and this
	 * projection lists them in that order.
	 */
	private static final String[] listData = { SEZNAM_ID, SEZNAM_NAZEV,
			SEZNAM_TYP_POLOZKY, SeznamMeta._ID };

	/**
	 * Filters by the type's ordinal, bound as a string argument.
	 */
	public static CursorLoader getListLoader(Context context, TypSeznamu typ) {
		return new CursorLoader(context, CONTENT_URI, listData, SEZNAM_TYP_POLOZKY
				+ "=?",
				new String[] { String.valueOf(typ.ordinal()) },
				null);
	}

	/**
	 * Items are sorted by Hodnota, ignoring case, before the insert, so rows are stored in
	 * alphabetical order. A JSON error is logged, nothing is inserted and the method returns
	 * false.
	 */
	public static boolean insertSeznamOf(ContentResolver resolver,
			JSONObject result, TypSeznamu typPolozky) {
		try {
			JSONArray jsonSeznam = result.getJSONArray("Nazvy");
			if (jsonSeznam == null) {
				return false;
			}
			ContentValues[] cv = new ContentValues[jsonSeznam.length()];
			int length = jsonSeznam.length();

			Seznam[] jsonSeznamOrdered = new Seznam[jsonSeznam.length()];

			// All items are parsed into objects before any row is built, so a JSON error in any
			// item leaves the table unchanged.
			for (int i = 0; i < length; i++) {
				JSONObject objectJSON = jsonSeznam.getJSONObject(i);
				Seznam seznam = new Seznam();
				seznam.ID = objectJSON.getString("ID");
				seznam.Hodnota = objectJSON.getString("Hodnota");
				seznam.typ = typPolozky;
				jsonSeznamOrdered[i] = seznam;
			}

			Arrays.sort(jsonSeznamOrdered, new Comparator<Seznam>() {
				@Override
				public int compare(Seznam left, Seznam right) {
					return left.Hodnota
							.compareToIgnoreCase(right.Hodnota);
				}
			});

			for (int i = 0; i < length; i++) {
				ContentValues dataValues = new ContentValues();
				dataValues.put(SEZNAM_ID, jsonSeznamOrdered[i].ID);
				dataValues.put(SEZNAM_NAZEV, jsonSeznamOrdered[i].Hodnota);
				dataValues.put(SEZNAM_TYP_POLOZKY, jsonSeznamOrdered[i].typ
						.ordinal());
				cv[i] = dataValues;
			}
			// The bulkInsert result is not checked, so true only means that parsing succeeded.
			resolver.bulkInsert(CONTENT_URI, cv);

		} catch (JSONException e) {
			Log.e(TAG, "getPosledniTrasa: ", e);
			return false;
		}
		return true;
	}

	public static void deleteAll(ContentResolver resolver) {
		resolver.delete(CONTENT_URI, null, null);
	}

	public static void deleteAllType(ContentResolver resolver, TypSeznamu typ) {
		// The ordinal is written into the SQL instead of being bound, so the clause is a plain
		// integer comparison.
		resolver.delete(CONTENT_URI, SEZNAM_TYP_POLOZKY + "=" + typ.ordinal(), null);	
	}

	/**
	 * Returns null when no row of that type has the given id; if several rows match, the first one
	 * returned is used.
	 */
	public static Seznam getSeznam(ContentResolver resolver, TypSeznamu typ,
			String id) {
		Cursor cursor = resolver.query(CONTENT_URI, new String[] { SEZNAM_ID,
				SEZNAM_NAZEV, SEZNAM_TYP_POLOZKY },
				SEZNAM_TYP_POLOZKY + "=? AND " + SEZNAM_ID + "=?",
				new String[] { String.valueOf(typ.ordinal()), id }, null);
		try {
			if (cursor.moveToFirst()) {
				Seznam seznam = new Seznam();
				seznam.ID = cursor.getString(0);
				seznam.Hodnota = cursor.getString(1);
				// The type is rebuilt from the stored ordinal, so reordering TypSeznamu constants
				// or inserting new ones before existing ones changes the meaning of rows already
				// stored.
				seznam.typ = TypSeznamu.values()[cursor.getInt(2)];
				return seznam;
			}
			return null;
		} finally {
			cursor.close();
		}

	}

	public static Seznam[] getSeznamOf(ContentResolver resolver, TypSeznamu typ) {
		Cursor cursor = resolver.query(CONTENT_URI, new String[] { SEZNAM_ID,
				SEZNAM_NAZEV, SEZNAM_TYP_POLOZKY },
				SEZNAM_TYP_POLOZKY + "=" + typ.ordinal(), null, null);
		// Stays null when no rows of that type exist, so callers get null rather than an empty
		// array.
		Seznam[] poleSeznamu = null;
		if (cursor.moveToFirst()) {
			poleSeznamu = new Seznam[cursor.getCount()];
			int i = 0;
			do {
				Seznam seznam = new Seznam();
				seznam.ID = cursor.getString(0);
				seznam.Hodnota = cursor.getString(1);
				seznam.typ = TypSeznamu.values()[cursor.getInt(2)];
				poleSeznamu[i] = seznam;
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return poleSeznamu;
	}

	/**
	 * These constants are stored by ordinal, so rows keep their meaning only if new constants are
	 * appended at the end.
	 */
	public enum TypSeznamu {
		ridic, mena, palivo, servisniUkon, ucelTrasy
	}

	public static Seznam make(Cursor cursor) {
		Seznam seznam = new Seznam();
		seznam.ID = cursor.getString(0);
		seznam.Hodnota = cursor.getString(1);
		seznam.typ = TypSeznamu.values()[cursor.getInt(2)];
		return seznam;
	}

	public static Loader<Cursor> fullTextSearch(Context context, String search,
			TypSeznamu typ) {
		// Matches the search text anywhere in the name, limited to one list type; the text and the
		// ordinal are both bound as arguments.
		return new CursorLoader(context, CONTENT_URI, listData, SEZNAM_NAZEV
				+ " LIKE ? AND " + SEZNAM_TYP_POLOZKY + "=?", new String[] {
				"%" + search + "%", String.valueOf(typ.ordinal()) }, null);
	}

}
