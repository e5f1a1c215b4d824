/*
 * Maps report rows of the provider's hlaseni table to Hlaseni objects and back. The loaders query
 * CONTENT_URI with either the short list projection or the full detail projection. Some loaders
 * also narrow the rows by a set of type codes, by a text search over title and description, or by
 * both. insertHlaseni turns a server JSON response into rows in one bulk insert. The two make
 * methods read a positioned cursor back, and each needs the columns of its matching projection.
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

import cz.ixvovo.android.model.Hlaseni;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HlaseniMeta implements BaseColumns {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.hlaseni";

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/hlaseni");

	private static final String NADPIS = "nadpis";

	private static final String NADPIS_URL = "nadpisUrl";
	
	public static final String DATUM = "datum";

	private static final String UZIVATEL = "uzivatel";

	private static final String POPIS = "popis";

	private static final String POLOHA = "poloha";

	private static final String POLOHA_X = "polohaX";

	private static final String POLOHA_Y = "polohaY";

	private static final String TYP = "typ";

	private static final String VOZIDLO_ID = "vozidloId";

	private static final String NAZEV_VOZIDLO = "nazevVozidlo";

	private static final String ZVUK = "zvuk";
	
	/**
	 * Columns for list rows; makeHlaseni reads only columns in this set, so it works on cursors
	 * from the list loaders and both searches.
	 */
	private static final String[] listHlaseni = { HlaseniMeta._ID, TYP, DATUM,
			UZIVATEL, NADPIS, POPIS };

	/**
	 * Every stored column; makeCompleteHlaseni reads all of them by name, so it needs this
	 * projection, which getHlaseniLoader supplies.
	 */
	private static final String[] detailHlaseni = { HlaseniMeta._ID, NADPIS,
			NADPIS_URL, DATUM, UZIVATEL, POPIS, POLOHA, POLOHA_X, POLOHA_Y,
			TYP, VOZIDLO_ID, NAZEV_VOZIDLO, ZVUK };

	public static CursorLoader getListLoader(Context context) {
		return new CursorLoader(context, CONTENT_URI, listHlaseni, null, null,
				null);
	}

	
	public static CursorLoader getListLoader(Context context, byte[] vybraneTypy) {
		// The type codes are written into the SQL rather than bound as arguments: for {1, 3},
		// Arrays.toString gives "[1, 3]", and replacing the brackets yields "(1, 3)" for the IN
		// clause.
		String vybraneTypyString = Arrays.toString(vybraneTypy);
		vybraneTypyString = "(" + vybraneTypyString.substring(1, vybraneTypyString.length()-1) + ")";
		return new CursorLoader(context, CONTENT_URI, listHlaseni, TYP + " IN " + vybraneTypyString, null,
				null);
	}

	public static CursorLoader getHlaseniLoader(int hlaseniId, Context context) {
		return new CursorLoader(context, CONTENT_URI, detailHlaseni, _ID + "=?",
				new String[] { String.valueOf(hlaseniId) }, null);
	}

	public static CursorLoader fullTextSearch(Context context, String searchText) {
		// Each argument is wrapped in % so the text matches anywhere in the title or the
		// description; it is bound as an argument, but any % or _ inside it still acts as a LIKE
		// wildcard.
		return new CursorLoader(context, CONTENT_URI, listHlaseni, NADPIS
				+ " LIKE ? OR " + POPIS + " LIKE ?",
				new String[] { "%" + searchText + "%","%" + searchText + "%" }, null);

	}
	
	public static CursorLoader fullTextSearch(Context context, String searchText, byte[] vybraneTypy) {
		String vybraneTypyString = Arrays.toString(vybraneTypy);
		vybraneTypyString = "(" + vybraneTypyString.substring(1, vybraneTypyString.length()-1) + ")";
		// The OR pair is put in parentheses so the type filter applies to both text matches, not
		// only to the description match.
		return new CursorLoader(context, CONTENT_URI, listHlaseni, "(" + NADPIS
				+ " LIKE ? OR " + POPIS + " LIKE ?) AND " + TYP + " IN " + vybraneTypyString,
				new String[] { "%" + searchText + "%","%" + searchText + "%" }, null);

	}

	public static String getFirstDatum(ContentResolver resolver) {
		// No sort order is passed, so "first" is whichever row the provider returns first; when
		// there are no rows, an empty string is returned.
		Cursor cursor = resolver.query(CONTENT_URI,
				new String[] { HlaseniMeta.DATUM }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
			return "";
		} finally {
			cursor.close();
		}
	}

	public static Hlaseni makeCompleteHlaseni(Cursor cursor) {
		Hlaseni hlaseni = new Hlaseni();
		// Columns are looked up by name, so their order in the cursor does not matter, but each of
		// them must be present in the projection.
		hlaseni._id = cursor.getInt(cursor.getColumnIndex(_ID));
		hlaseni.nadpis = cursor.getString(cursor.getColumnIndex(NADPIS));
		hlaseni.nadpisUrl = cursor.getString(cursor.getColumnIndex(NADPIS_URL));
		hlaseni.datum = cursor.getString(cursor.getColumnIndex(DATUM));
		hlaseni.uzivatel = cursor.getString(cursor.getColumnIndex(UZIVATEL));
		hlaseni.popis = cursor.getString(cursor.getColumnIndex(POPIS));
		// Poloha is stored from a JSON boolean and read back as an integer, where any value above
		// zero means true.
		hlaseni.poloha = cursor.getInt(cursor.getColumnIndex(POLOHA)) > 0;
		hlaseni.polohaX = cursor.getString(cursor.getColumnIndex(POLOHA_X));
		hlaseni.polohaY = cursor.getString(cursor.getColumnIndex(POLOHA_Y));
		hlaseni.typ = cursor.getInt(cursor.getColumnIndex(TYP));
		hlaseni.vozidloId = cursor.getInt(cursor.getColumnIndex(VOZIDLO_ID));
		hlaseni.nazevVozidlo = cursor.getString(cursor
				.getColumnIndex(NAZEV_VOZIDLO));
		hlaseni.zvuk = cursor.getInt(cursor.getColumnIndex(ZVUK));
		return hlaseni;
	}

	public static Hlaseni makeHlaseni(Cursor cursor) {
		Hlaseni hlaseni = new Hlaseni();
		hlaseni.nadpis = cursor.getString(cursor.getColumnIndex(NADPIS));
		hlaseni.datum = cursor.getString(cursor.getColumnIndex(DATUM));
		hlaseni.typ = cursor.getInt(cursor.getColumnIndex(TYP));
		hlaseni.popis = cursor.getString(cursor.getColumnIndex(POPIS));
		return hlaseni;
	}

	public static void deleteAll(ContentResolver cr) {
		cr.delete(CONTENT_URI, null, null);
	}

	public static boolean insertHlaseni(ContentResolver cr, JSONObject result) {
		boolean success;
		try {
			JSONArray jsonHlaseni = result.getJSONArray("Hlaseni");
			if (jsonHlaseni == null) {
				return false;
			}
			ContentValues[] cv = new ContentValues[jsonHlaseni.length()];
			int length = jsonHlaseni.length();

			// Every field is read with a throwing getter, so one missing or mistyped field in any
			// element ends in the catch block, and nothing from the batch is inserted.
			for (int i = 0; i < length; i++) {

				JSONObject objectJSON = jsonHlaseni.getJSONObject(i);
				ContentValues dataValues = new ContentValues();
				dataValues.put(NADPIS, objectJSON.getString("Nadpis"));
				dataValues.put(NADPIS_URL, objectJSON.getString("NadpisUrl"));
				dataValues.put(DATUM, objectJSON.getString("Datum"));
				dataValues.put(UZIVATEL, objectJSON.getString("Uzivatel"));
				dataValues.put(POPIS, objectJSON.getString("Popis"));
				dataValues.put(POLOHA, objectJSON.getBoolean("Poloha"));
				dataValues.put(POLOHA_X, objectJSON.getString("PolohaX"));
				dataValues.put(POLOHA_Y, objectJSON.getString("PolohaY"));
				dataValues.put(TYP, objectJSON.getInt("Typ"));
				dataValues.put(VOZIDLO_ID, objectJSON.getInt("VozidloID"));
				dataValues.put(NAZEV_VOZIDLO,
						objectJSON.getString("NazevVozidlo"));
				// The sound flag of every new report starts at 0; it is not taken from the JSON.
				dataValues.put(ZVUK, 0);
				cv[i] = dataValues;

				Log.d("HlaseniMeta", "Nadpis hlaseni: " + objectJSON.getString("Nadpis"));
				Log.d("HlaseniMeta", "Datum hlaseni: " + objectJSON.getString("Datum"));
				Log.d("HlaseniMeta", "Typ hlaseni: " + objectJSON.getInt("Typ"));
				Log.d("HlaseniMeta", "Text hlaseni: " + objectJSON.getString("Popis"));
			}
			Log.i("HlaseniMeta", "Pocet hlaseni k ulozeni do DB:" + length);
			// All rows go to the provider in a single bulkInsert; success means the provider
			// reported more than zero inserted rows.
			success = cr.bulkInsert(HlaseniMeta.CONTENT_URI, cv) > 0;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return success;
	}

}
