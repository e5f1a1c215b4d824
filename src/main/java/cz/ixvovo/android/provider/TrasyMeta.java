/*
 * Maps trip records between the provider's "trasy" table, the server's JSON and Trasa objects.
 * insertTrasy turns the "Trasy" array of a JSON response into one row per trip and bulk-inserts
 * them. getListLoader and getTrasaLoader build CursorLoaders with a short or a full projection.
 * makeLiteTrasa and makeTrasa read one row of the matching cursor back into a Trasa. Each
 * projection array and its reader must name the same columns, because getColumnIndex returns -1
 * for a column the cursor lacks.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import cz.ixvovo.android.model.Trasa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrasyMeta implements BaseColumns {

	/**
	 * Table URI shared by the loaders, the bulk insert and the delete; its authority comes from
	 * DatabaseProvider.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/trasy");

	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.trasy";

	public static final String TRASY_PRIJEZD = "prijezd";
	public static final String TRASY_VYJEZD = "vyjezd";
	/**
	 * Server-side trip id, separate from BaseColumns._ID; getTrasaLoader filters on it and
	 * insertTrasy fills it from the JSON key "ID".
	 */
	public static final String TRASY_ID = "id";

	private static final String TRASY_SOUKROMA = "soukroma";
	private static final String TRASY_MISTO_VYJEZDU = "mistoVyjezdu";
	private static final String TRASY_MISTO_PRIJEZDU = "mistoPrijezdu";
	private static final String TRASY_DELKA_SOUKROMA = "delkaSoukroma";
	private static final String TRASY_DELKA_FIREMNI = "delkaFiremni";
	// Detail
	private static final String TRASY_ZAKAZKY = "zakazky";
	private static final String TRASY_UCEL = "ucel";
	private static final String TRASY_RIDIC = "ridic";
	private static final String TRASY_POZNAMKA = "poznamka";
	private static final String TRASY_UKONCENA = "ukoncena";

	private static final String TRASY_MAX_RYCHLOST = "maxRychlost";

	private static final String TRASY_RIDIC_ID = "ridicId";

	/**
	 * Short projection for the list. It lacks zakazky, ucel, ridic, ridicId, poznamka and
	 * maxRychlost, so cursors built with it belong with makeLiteTrasa, not makeTrasa.
	 */
	private static final String[] listTrasy = { TRASY_ID, TRASY_DELKA_FIREMNI,
			TRASY_DELKA_SOUKROMA, TRASY_MISTO_PRIJEZDU, TRASY_MISTO_VYJEZDU,
			TRASY_VYJEZD, TRASY_PRIJEZD, TRASY_SOUKROMA, _ID, TRASY_UKONCENA };
	/**
	 * Full projection that covers every column makeTrasa reads.
	 */
	private static final String[] detailTrasy = { _ID, TRASY_DELKA_FIREMNI,
			TRASY_DELKA_SOUKROMA, TRASY_MISTO_PRIJEZDU, TRASY_MISTO_VYJEZDU,
			TRASY_VYJEZD, TRASY_PRIJEZD, TRASY_SOUKROMA, TRASY_ZAKAZKY,
			TRASY_UCEL, TRASY_RIDIC, TRASY_RIDIC_ID, TRASY_POZNAMKA, TRASY_ID,
			TRASY_UKONCENA, TRASY_MAX_RYCHLOST };

	/**
	 * Loads every row with the short projection, in no requested order.
	 */
	public static CursorLoader getListLoader(Context context) {
		return new CursorLoader(context, CONTENT_URI, listTrasy, null, // all
																		// rows
				null,
				null); // unordered
	}

	/**
	 * Selects by server id through a bound argument, so an id of 42 becomes the selection "id=?"
	 * with arguments {"42"}.
	 */
	public static CursorLoader getTrasaLoader(int id, Context context) {
		return new CursorLoader(context, CONTENT_URI, detailTrasy, TRASY_ID + "=?",
				new String[] { String.valueOf(id) }, null); // unordered
	}

	/**
	 * Reads the row the cursor currently points at. The cursor must be positioned on a row and
	 * carry every detailTrasy column, as the cursor from getTrasaLoader does.
	 */
	public static Trasa makeTrasa(Cursor cursor) {

		Trasa result = new Trasa();
		result.ID = cursor.getInt(cursor.getColumnIndex(TRASY_ID));
		result.DelkaFiremni = cursor.getDouble(cursor
				.getColumnIndex(TRASY_DELKA_FIREMNI));
		result.DelkaSoukroma = cursor.getDouble(cursor
				.getColumnIndex(TRASY_DELKA_SOUKROMA));
		result.MistoPrijezdu = cursor.getString(cursor
				.getColumnIndex(TRASY_MISTO_PRIJEZDU));
		result.MistoVyjezdu = cursor.getString(cursor
				.getColumnIndex(TRASY_MISTO_VYJEZDU));
		result.Vyjezd = cursor.getString(cursor.getColumnIndex(TRASY_VYJEZD));
		result.Prijezd = cursor.getString(cursor.getColumnIndex(TRASY_PRIJEZD));
		// Booleans are stored as integers and read back with "> 0": a stored 1 gives true and 0
		// gives false.
		result.Soukroma = cursor.getInt(cursor.getColumnIndex(TRASY_SOUKROMA)) > 0;

		result.Zakazky = cursor.getString(cursor.getColumnIndex(TRASY_ZAKAZKY));
		result.Ucel = cursor.getString(cursor.getColumnIndex(TRASY_UCEL));
		result.Ridic = cursor.getString(cursor.getColumnIndex(TRASY_RIDIC));
		result.RidicID = cursor.getString(cursor
				.getColumnIndex(TRASY_RIDIC_ID));
		result.Poznamka = cursor
				.getString(cursor.getColumnIndex(TRASY_POZNAMKA));
		result.Ukoncena = cursor.getInt(cursor.getColumnIndex(TRASY_UKONCENA)) > 0;
		result.MaxRychlost = cursor.getInt(cursor
				.getColumnIndex(TRASY_MAX_RYCHLOST));

		return result;
	}

	/**
	 * Builds trasa from cursor with only trasa list from ListCursor
	 */
	public static Trasa makeLiteTrasa(Cursor cursor) {

		Trasa result = new Trasa();
		result.ID = cursor.getInt(cursor.getColumnIndex(TRASY_ID));
		result.DelkaFiremni = cursor.getDouble(cursor
				.getColumnIndex(TRASY_DELKA_FIREMNI));
		result.DelkaSoukroma = cursor.getDouble(cursor
				.getColumnIndex(TRASY_DELKA_SOUKROMA));
		result.MistoPrijezdu = cursor.getString(cursor
				.getColumnIndex(TRASY_MISTO_PRIJEZDU));
		result.MistoVyjezdu = cursor.getString(cursor
				.getColumnIndex(TRASY_MISTO_VYJEZDU));
		result.Vyjezd = cursor.getString(cursor.getColumnIndex(TRASY_VYJEZD));
		result.Prijezd = cursor.getString(cursor.getColumnIndex(TRASY_PRIJEZD));
		result.Soukroma = cursor.getInt(cursor.getColumnIndex(TRASY_SOUKROMA)) > 0;
		result.Ukoncena = cursor.getInt(cursor.getColumnIndex(TRASY_UKONCENA)) > 0;
		// listTrasy has no poznamka column, so its index is -1 and Poznamka is left unset for list
		// cursors; it is read only when some other projection supplies it.
		if (cursor.getColumnIndex(TRASY_POZNAMKA) >= 0)
			result.Poznamka = cursor.getString(cursor
					.getColumnIndex(TRASY_POZNAMKA));
		return result;
	}

	/**
	 * A null selection matches every row, so this empties the table.
	 */
	public static void deleteAll(ContentResolver resolver) {
		resolver.delete(CONTENT_URI, null, null);
	}

	/**
	 * Returns true only when bulkInsert reports at least one row. A missing or mistyped key in any
	 * trip throws JSONException inside the loop, before bulkInsert runs, so the whole batch is
	 * dropped and false is returned.
	 */
	public static boolean insertTrasy(ContentResolver resolver,
									  JSONObject trasy) {
		try {
			JSONArray trasyArray = trasy.getJSONArray("Trasy");
			if (trasyArray == null)
				return false;
			// One ContentValues per JSON trip, at the same index, so bulkInsert receives the trips
			// in their JSON order.
			ContentValues[] val = new ContentValues[trasyArray.length()];

			for (int i = 0, count = trasyArray.length(); i < count; i++) {
				JSONObject tmpTrasa = trasyArray.getJSONObject(i);
				ContentValues tempVal = new ContentValues();
				tempVal.put(TRASY_ID, tmpTrasa.getInt("ID"));
				tempVal.put(TRASY_VYJEZD, tmpTrasa.getString("Vyjezd"));
				tempVal.put(TRASY_PRIJEZD, tmpTrasa.getString("Prijezd"));
				tempVal.put(TRASY_MISTO_PRIJEZDU,
						tmpTrasa.getString("MistoPrijezdu"));
				tempVal.put(TRASY_MISTO_VYJEZDU,
						tmpTrasa.getString("MistoVyjezdu"));
				tempVal.put(TRASY_RIDIC, tmpTrasa.getString("Ridic"));
				tempVal.put(TRASY_RIDIC_ID, tmpTrasa.getString("RidicID"));
				tempVal.put(TRASY_DELKA_SOUKROMA,
						tmpTrasa.getDouble("DelkaSoukroma"));
				tempVal.put(TRASY_DELKA_FIREMNI,
						tmpTrasa.getDouble("DelkaFiremni"));
				// Stored as a Boolean, which SQLite keeps as 1 or 0; makeTrasa turns it back into
				// a boolean with "> 0".
				tempVal.put(TRASY_SOUKROMA, tmpTrasa.getBoolean("Soukroma"));
				// A JSON null for Zakazky is stored as an empty string rather than read with
				// getString.
				tempVal.put(TRASY_ZAKAZKY, tmpTrasa.isNull("Zakazky") ? ""
						: tmpTrasa.getString("Zakazky"));
				tempVal.put(TRASY_UCEL, tmpTrasa.getString("Ucel"));
				tempVal.put(TRASY_POZNAMKA, tmpTrasa.getString("Poznamka"));
				tempVal.put(TRASY_UKONCENA, tmpTrasa.getBoolean("Ukoncena"));
				tempVal.put(TRASY_MAX_RYCHLOST, tmpTrasa.getInt("MaxRychlost"));
				val[i] = tempVal;
			}
			int insertedCount = resolver.bulkInsert(CONTENT_URI, val);
			return insertedCount > 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}
}
