/*
 * Static helper for the vehicle table that the content provider serves at CONTENT_URI. Server JSON
 * is turned into rows through bulkInsert, and cursor rows are mapped back into Vozidlo objects
 * using either a full (allCar) or a lite (liteCar) projection. Per-vehicle flags are updated by
 * server ID or by row _ID: vybrane (selected), vicePozic (multi-position), vychozi, oblibene, icon
 * bytes and the serialized external devices. Some setters change vybrane and vicePozic together
 * and others change vicePozic alone. The file also parses external-device JSON and keeps one
 * static cached copy of the selected vehicle.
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
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Vozidlo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing BaseColumns brings in _ID, the provider's row key, which is separate from the
 * server vehicle ID kept in VOZIDLO_ID.
 */
public class VozidloMeta implements BaseColumns {

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseProvider.AUTHORITY + "/vozidlo");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.vozidlo";

	private final static String VOZIDLO_DRUH = "druh";
	public final static String VOZIDLO_ID = "id";
	private final static String VOZIDLO_JEDNOTKA = "jednotka";
	public final static String VOZIDLO_NAZEV = "nazev";
	private final static String VOZIDLO_ODDELENI = "oddeleni";
	private final static String VOZIDLO_RIDIC = "ridic";
	public final static String VOZIDLO_SPZ = "spz";
	private final static String VOZIDLO_STAV = "stav";
	private final static String VOZIDLO_STAV_NADRZE = "stavnadrze";
	private final static String VOZIDLO_TACHOMETER = "tachometer";
	private final static String VOZIDLO_MOTOHODINY = "motohodiny";
	private final static String VOZIDLO_TARIF = "tarif";
	private final static String VOZIDLO_ZNACKA = "znacka";
	private final static String VOZIDLO_VYCHOZI = "vychozi";
	public final static String VOZIDLO_VYBRANE = "vybrane";
	private final static String VOZIDLO_EXTERNI_JEDNOTKY = "externiJednotky";
	private final static String VOZIDLO_IKONA_ID = "ikonaId";
	private final static String VOZIDLO_IKONA_TYP = "ikonaTyp";
	private final static String VOZIDLO_RYCHLOST_LIMIT = "rychlostLimit";
	private final static String VOZIDLO_IKONA_DATA = "ikonaData";
	public final static String VOZIDLO_VICE_POZIC = "vicePozic";
	
	public final static String VOZIDLO_OBLIBENE = "oblibene";
	private final static String VOZIDLO_ZAMCENO = "zamceno";
	
	private final static String VOZIDLO_MA_MOTOHODINY = "mamotohodiny";
	private final static String VOZIDLO_MA_TACHOMETR = "matachometr";
	
	
	/**
	 * Projection for makeVehicle, used by getVybraneVozidlo and getMapVehicle. Every column
	 * makeVehicle reads must be listed here, or getColumnIndex returns -1 and the cursor read
	 * fails. vicePozic and oblibene are left out because makeVehicle does not read them.
	 */
	private final static String[] allCar = {VOZIDLO_DRUH, VOZIDLO_ID, VOZIDLO_JEDNOTKA, VOZIDLO_NAZEV, VOZIDLO_ODDELENI, 
											VOZIDLO_RIDIC, VOZIDLO_SPZ, VOZIDLO_STAV, VOZIDLO_STAV_NADRZE, VOZIDLO_TACHOMETER, VOZIDLO_MOTOHODINY,
											VOZIDLO_TARIF, VOZIDLO_ZAMCENO, VOZIDLO_ZNACKA, VOZIDLO_VYCHOZI, VOZIDLO_VYBRANE, _ID, 
											VOZIDLO_EXTERNI_JEDNOTKY, VOZIDLO_IKONA_ID, VOZIDLO_IKONA_TYP, VOZIDLO_RYCHLOST_LIMIT, VOZIDLO_IKONA_DATA,
											VOZIDLO_MA_MOTOHODINY, VOZIDLO_MA_TACHOMETR};
    /**
     * Holds the columns makeLiteVehicle reads, including _ID, vicePozic and oblibene. getLoader
     * and fullTextSearch query with it.
     */
    private final static String[] liteCar = {_ID, VOZIDLO_ID, VOZIDLO_NAZEV, VOZIDLO_SPZ, VOZIDLO_VYBRANE, VOZIDLO_DRUH, VOZIDLO_STAV, VOZIDLO_VICE_POZIC, VOZIDLO_OBLIBENE, VOZIDLO_IKONA_ID, VOZIDLO_IKONA_TYP,
    										VOZIDLO_RYCHLOST_LIMIT, VOZIDLO_IKONA_DATA};
    private final static String[] mapCar = {VOZIDLO_NAZEV, VOZIDLO_SPZ};
    
     
	/**
	 * Returns true only when bulkInsert reports at least one row. An empty "Vozidla" array returns
	 * false. A missing key in any item throws JSONException from its getter, so the method returns
	 * false and inserts none of the rows built so far.
	 */
	public static boolean insertVozidla(ContentResolver cr, JSONObject result) {
		JSONArray items;
		boolean jsonVracet = false;
		
		try {
			items = result.getJSONArray("Vozidla");
			if (items == null || items.length() == 0) {
				return false;
			}
			ContentValues[] valsa = new ContentValues[items.length()];
			
			JSONObject jVozidlo;

			int length = items.length();
	
			// The IDs are compared with contains() against the autoboxed getInt("ID"), so matching
			// is by Integer value.
			ArrayList<Integer> oblibeneVozidlaZeSettings = SharedSettingsHelper.INSTANCE.getFavouriteVehiclesForUser();
			
			boolean viceJednotekNaMape = false;
			
			for (int i = 0; i < length; i++) {
				
				jVozidlo = items.getJSONObject(i);
									
				ContentValues vals = new ContentValues();
				
				// A null "Zamceno" is stored as the ordinal of Nedostupne. makeVehicle later
				// indexes StavZamkuVozidla.values() with this number, so any server value must lie
				// within the enum's range.
				Integer stavZamku = jVozidlo.isNull("Zamceno") ? Vozidlo.StavZamkuVozidla.Nedostupne.ordinal() : jVozidlo.getInt("Zamceno");
				
				vals.put(VOZIDLO_ID, jVozidlo.getInt("ID"));
				vals.put(VOZIDLO_NAZEV, jVozidlo.getString("Nazev"));
				vals.put(VOZIDLO_SPZ, jVozidlo.getString("Spz"));
				vals.put(VOZIDLO_RIDIC, jVozidlo.getString("Ridic"));
				vals.put(VOZIDLO_ODDELENI, jVozidlo.getString("Oddeleni"));
				vals.put(VOZIDLO_ZNACKA, jVozidlo.getString("Znacka"));
				vals.put(VOZIDLO_JEDNOTKA, jVozidlo.getInt("Jednotka"));
				vals.put(VOZIDLO_STAV, jVozidlo.getInt("Stav"));
				vals.put(VOZIDLO_DRUH, jVozidlo.getInt("Druh"));
				vals.put(VOZIDLO_TARIF, jVozidlo.getInt("Tarif"));
				vals.put(VOZIDLO_TACHOMETER, jVozidlo.getDouble("Tachometr"));
				vals.put(VOZIDLO_MOTOHODINY, jVozidlo.getDouble("Motohodiny"));
				vals.put(VOZIDLO_IKONA_ID, jVozidlo.getInt("IkonaID"));
				Log.d("VozidloMeta", "Nazev vozidla: "+jVozidlo.getString("Nazev")+" Tachometr:"+jVozidlo.getDouble("Tachometr")+" Motohodiny:"+jVozidlo.getDouble("Motohodiny")+" Druh vozidla:"+jVozidlo.getInt("Druh")+" Jednotka:"+jVozidlo.getInt("Jednotka"));
				vals.put(VOZIDLO_IKONA_TYP, jVozidlo.getInt("IkonaTyp") );
				vals.put(VOZIDLO_RYCHLOST_LIMIT, jVozidlo.getInt("RychlostLimit"));
				vals.put(VOZIDLO_STAV_NADRZE, jVozidlo.getDouble("StavNadrze"));
				vals.put(VOZIDLO_ZAMCENO, stavZamku); 
				
				// Fresh rows always start unselected, not default and not multi-position. No
				// selection state from earlier rows is carried into this insert.
				vals.put(VOZIDLO_VYCHOZI, false);
				vals.put(VOZIDLO_VYBRANE, false);
				vals.put(VOZIDLO_VICE_POZIC, false);
				// oblibene is taken from the favourites saved in settings, not from the server, so
				// favourites are restored on each insert.
				vals.put(VOZIDLO_OBLIBENE, oblibeneVozidlaZeSettings.contains(jVozidlo.getInt("ID")));
				vals.put(VOZIDLO_MA_MOTOHODINY, jVozidlo.getBoolean("MaMotohodiny"));
				vals.put(VOZIDLO_MA_TACHOMETR, jVozidlo.getBoolean("MaTachometr"));
				if (jVozidlo.getInt("Druh") == Vozidlo.DruhVozidla.PracovniStroj.ordinal()) {
					Log.e(null, "" + jVozidlo.getDouble("Motohodiny"));
				}
				
				// Works as an OR over all vehicles: a single vehicle with true makes the shared
				// "zobrazeniViceJednotek" setting true.
				if (jVozidlo.getBoolean("ViceJednotekNaMape")) {
					viceJednotekNaMape = true;
				}
				
				valsa[i] = vals;
				Log.e("RychlostLimit", ""+jVozidlo.getInt("RychlostLimit"));
			}

			//ViceJednotekNaMape
			SharedSettingsHelper.INSTANCE.saveValueBoolean("zobrazeniViceJednotek", viceJednotekNaMape);
			
			
			Log.e("Tachometr","VozidloMeta insertVozidla");
			// The setting above is already written at this point, even if bulkInsert then inserts
			// nothing.
			int inserted = cr.bulkInsert(CONTENT_URI, valsa);
			jsonVracet = inserted > 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonVracet;

	}

	public static void deleteAll(ContentResolver cr) {
		cr.delete(CONTENT_URI, null, null);
	}

	/**
	 * Reads the cursor's current row and does not move the cursor. Booleans come back from storage
	 * as integers, so any value above 0 counts as true.
	 */
	public static Vozidlo makeVehicle(Cursor cursor) {
		Vozidlo vozidlo = new Vozidlo();

		vozidlo.Druh = cursor.getInt(cursor.getColumnIndex(VOZIDLO_DRUH));
		vozidlo.ID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_ID));
		vozidlo.Jednotka = cursor.getInt(cursor.getColumnIndex(VOZIDLO_JEDNOTKA));
		vozidlo.Nazev = cursor.getString(cursor.getColumnIndex(VOZIDLO_NAZEV));
		vozidlo.Oddeleni = cursor.getString(cursor.getColumnIndex(VOZIDLO_ODDELENI));
		vozidlo.Ridic = cursor.getString(cursor.getColumnIndex(VOZIDLO_RIDIC));
		vozidlo.Spz = cursor.getString(cursor.getColumnIndex(VOZIDLO_SPZ));
		vozidlo.Stav = cursor.getInt(cursor.getColumnIndex(VOZIDLO_STAV));
		vozidlo.StavNadrze = cursor.getDouble(cursor.getColumnIndex(VOZIDLO_STAV_NADRZE));
		vozidlo.Tachometr = cursor.getDouble(cursor.getColumnIndex(VOZIDLO_TACHOMETER));
		vozidlo.Motohodiny = cursor.getDouble(cursor.getColumnIndex(VOZIDLO_MOTOHODINY));
		Log.e("makeVehicle", "Tachometrrrrrrrrr: "+vozidlo.Tachometr+", stavNadrze: "+vozidlo.StavNadrze);
		vozidlo.Tarif = cursor.getInt(cursor.getColumnIndex(VOZIDLO_TARIF));
		// The stored lock state is used as an ordinal. A value outside StavZamkuVozidla.values()
		// throws ArrayIndexOutOfBoundsException.
		vozidlo.StavZamceno = Vozidlo.StavZamkuVozidla.values()[cursor.getInt(cursor.getColumnIndex(VOZIDLO_ZAMCENO))];
		vozidlo.Znacka = cursor.getString(cursor.getColumnIndex(VOZIDLO_ZNACKA));
		vozidlo.Vychozi = cursor.getInt(cursor.getColumnIndex(VOZIDLO_VYCHOZI)) > 0;
		vozidlo.Vybrane = cursor.getInt(cursor.getColumnIndex(VOZIDLO_VYBRANE)) > 0;

		// The blob is Java-serialized data written by updateExternalState through getBlob. A NULL
		// column gives a null device array, and the cast requires the stored object to be an
		// ExterniZarizeni[].
		vozidlo.zarizeni = (ExterniZarizeni[]) getDataFromBlob(cursor.getBlob(cursor
				.getColumnIndex(VOZIDLO_EXTERNI_JEDNOTKY)));
		vozidlo.IkonaID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_ID));
		vozidlo.IkonaTyp = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_TYP));
		vozidlo.RychlostLimit = cursor.getInt(cursor.getColumnIndex(VOZIDLO_RYCHLOST_LIMIT));
		vozidlo.IkonaData = cursor.getBlob(cursor.getColumnIndex(VOZIDLO_IKONA_DATA));
		
		vozidlo.MaMotohodiny = cursor.getInt(cursor.getColumnIndex(VOZIDLO_MA_MOTOHODINY)) > 0;
		vozidlo.MaTachometr = cursor.getInt(cursor.getColumnIndex(VOZIDLO_MA_TACHOMETR)) > 0;
		
		Log.e("makeVehicle", "Nazev: "+vozidlo.Nazev+", ikonaTyp: "+vozidlo.IkonaTyp+", ikonaID: "+vozidlo.IkonaID);
		return vozidlo;
	}

	/**
	 * Fills only the fields the list needs, from the liteCar columns. Unlike makeVehicle, it also
	 * sets _ID, VicePozic and oblibene.
	 */
	public static Vozidlo makeLiteVehicle(Cursor cursor) {
		Vozidlo vozidlo = new Vozidlo();

		vozidlo.Druh = cursor.getInt(cursor.getColumnIndex(VOZIDLO_DRUH));
		vozidlo.ID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_ID));
		vozidlo.Nazev = cursor.getString(cursor.getColumnIndex(VOZIDLO_NAZEV));
		vozidlo.Spz = cursor.getString(cursor.getColumnIndex(VOZIDLO_SPZ));
		vozidlo.Stav = cursor.getInt(cursor.getColumnIndex(VOZIDLO_STAV));
		vozidlo.Vybrane = cursor.getInt(cursor.getColumnIndex(VOZIDLO_VYBRANE)) > 0;	
		vozidlo.VicePozic = cursor.getInt(cursor.getColumnIndex(VOZIDLO_VICE_POZIC)) > 0;		
		vozidlo._ID = cursor.getInt(cursor.getColumnIndex(_ID));	
		vozidlo.oblibene = cursor.getInt(cursor.getColumnIndex(VOZIDLO_OBLIBENE)) > 0;
		vozidlo.IkonaID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_ID));
		vozidlo.IkonaTyp = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_TYP));
		vozidlo.IkonaData = cursor.getBlob(cursor.getColumnIndex(VOZIDLO_IKONA_DATA));
		vozidlo.RychlostLimit = cursor.getInt(cursor.getColumnIndex(VOZIDLO_RYCHLOST_LIMIT));
		
		Log.e("makeVehicle Lite", "Nazev: "+vozidlo.Nazev+", ikonaTyp: "+vozidlo.IkonaTyp+", ikonaID: "+vozidlo.IkonaID);
		return vozidlo;
	}

	
	
	
	
	//LOADER	
	public static CursorLoader getLoader(Context context){	
		// oblibene is stored as 1 or 0, so descending order lists favourites first. Rows with the
		// same value follow the provider's default order.
		return new CursorLoader(context, CONTENT_URI, liteCar, null, null, VOZIDLO_OBLIBENE + " DESC");
	}
	
	
	
	/**
	 * Counts rows with vicePozic=1, not vybrane=1. The count(*) query always returns one row, so
	 * moveToFirst succeeds even on an empty table.
	 */
	public static int getSelectedVehiclesCount(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, new String[]{
				"count(*) AS count"
		}, VOZIDLO_VICE_POZIC +"=1", null, null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	public static boolean hasVychozi(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, new String[]{
				"count(*) AS count"
		}, VOZIDLO_VYCHOZI+"=1", null, null);
		try {
			// count(*) always yields one row, so the count itself decides
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Matches by server vehicle ID and sets vybrane and vicePozic to the same value. Example:
	 * setSelected(cr, 7, true) marks every row with id=7 as selected on both flags.
	 */
	public static void setSelected(ContentResolver cr, int ID, boolean state) {
		ContentValues vals = new ContentValues();
		vals.put(VOZIDLO_VYBRANE, state);
		vals.put(VOZIDLO_VICE_POZIC, state);
		cr.update(CONTENT_URI, vals, VOZIDLO_ID + "=?",
				new String[] { String.valueOf(ID) });
	}
	
	

	/**
	 * The icon bytes are stored unchanged for the row with this server ID. No other column is
	 * touched.
	 */
	public static void setIkonaData(ContentResolver cr, int ID, byte[] data) {
		ContentValues vals = new ContentValues();
		vals.put(VOZIDLO_IKONA_DATA, data);
		cr.update(CONTENT_URI, vals, VOZIDLO_ID + "=?",
				new String[] { String.valueOf(ID) });
	}


	public static void setFavourite(ContentResolver cr, int ID, boolean favourite) {
		ContentValues vals = new ContentValues();
		vals.put(VOZIDLO_OBLIBENE, favourite);
		cr.update(CONTENT_URI, vals, VOZIDLO_ID + "=?",
				new String[] { String.valueOf(ID) });
		
	}

	/**
	 * A null array serializes to null (see getBlob), which clears the column. makeVehicle then
	 * reads it back as a null device array.
	 */
	public static void updateExternalState(ContentResolver cr, int ID, ExterniZarizeni[] externalState) {
		ContentValues vals = new ContentValues();
		vals.put(VOZIDLO_EXTERNI_JEDNOTKY, getBlob(externalState));
		cr.update(CONTENT_URI, vals, VOZIDLO_ID + "=?",
				new String[] { String.valueOf(ID) });
	}

	/**
	 * Returns null for null input, so the column becomes SQL NULL and no serialized bytes are
	 * written. If an IOException occurs, it is printed and whatever bytes were written so far are
	 * returned.
	 */
	private static byte[] getBlob(Object obj) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (obj == null) {
			return null;
		}
		ObjectOutputStream o;
		try {
			o = new ObjectOutputStream(b);
			o.writeObject(obj);
			o.flush();
			o.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b.toByteArray();
	}

	/**
	 * Returns null for a null blob and also when reading fails. Callers therefore cannot tell a
	 * missing value from a failed read.
	 */
	private static Object getDataFromBlob(byte[] data) {
		if (data == null) {
			return null;
		}
		ByteArrayInputStream b = new ByteArrayInputStream(data);
		ObjectInputStream o;
		Object obj = null;
		try {
			o = new ObjectInputStream(b);
			obj = o.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}

	
	
	/**
	 * Maps each row's _ID (not the server ID) to its current vicePozic flag. This snapshot is the
	 * input performRollback expects.
	 */
	public static SparseBooleanArray getIdsSelection(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, new String[] { _ID, VOZIDLO_VICE_POZIC }, null, null, null);
		SparseBooleanArray pozice = new SparseBooleanArray();
		if (cursor.moveToFirst()) {
			do {
				pozice.append(cursor.getInt(0), cursor.getInt(cursor.getColumnIndex(VOZIDLO_VICE_POZIC)) > 0);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return pozice;
	}	
	
	/**
	 * Changes only vicePozic; vybrane stays as it was. Matching is by server ID.
	 */
	public static void setSelectedVicePozic(ContentResolver cr, int ID, boolean state) {
		ContentValues vals = new ContentValues();
		vals.put(VOZIDLO_VICE_POZIC, state);
		cr.update(CONTENT_URI, vals, VOZIDLO_ID + "=?",
				new String[] { String.valueOf(ID) });
	}
	
	
	/**
	 * Same as setSelectedVicePozic, but matches the provider row _ID instead of the server ID.
	 */
	public static void setSelectedByDatabaseIDVicePozic(ContentResolver cr, long ID, boolean state) {
		ContentValues vals = new ContentValues();
		vals.put(VOZIDLO_VICE_POZIC, state);
		cr.update(CONTENT_URI, vals, _ID + "=?",
				new String[] { String.valueOf(ID) });
	}
	
	/**
	 * Same as setSelected, but matches the provider row _ID.
	 */
	public static void setSelectedByDatabaseID(ContentResolver cr, long ID, boolean state) {
		ContentValues vals = new ContentValues();
		vals.put(VOZIDLO_VYBRANE, state);
		vals.put(VOZIDLO_VICE_POZIC, state);
		cr.update(CONTENT_URI, vals, _ID + "=?",
				new String[] { String.valueOf(ID) });
	}

	/**
	 * Marks the vehicle as default, selected and multi-position in one update. Other rows' vychozi
	 * flags are not cleared here. Returns true when at least one row matched the ID.
	 */
	public static boolean setVychozi(ContentResolver cr, int ID) {
		ContentValues vals = new ContentValues();
		vals.put(VOZIDLO_VYCHOZI, true);
		vals.put(VOZIDLO_VYBRANE, true);
		vals.put(VOZIDLO_VICE_POZIC, true);
		return cr.update(CONTENT_URI, vals, VOZIDLO_ID + "=?",
				new String[] { String.valueOf(ID) }) > 0;
	}

	/**
	 * Returns the server ID of the first row in the provider's default order, or -1 when the table
	 * is empty.
	 */
	public static int getFirstId(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, new String[]{
				VOZIDLO_ID
		}, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return -1;
			}
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
	
	
	/**
	 * Holds the vehicle from the last call that found exactly one selected row. It is returned
	 * when more than one row is selected.
	 */
	private static Vozidlo vybraneVozidlo;
	/**
	 * Queries rows with vybrane=1 through the application's resolver. With two or more matches it
	 * returns the cached vehicle, which is null if no earlier call found exactly one. With zero
	 * matches it returns null and leaves the cache unchanged.
	 */
	public static Vozidlo getVybraneVozidlo() {
		
		ContentResolver cr = KJPda.getApplication().getContentResolver();
		Cursor cursor = cr.query(CONTENT_URI, allCar, VOZIDLO_VYBRANE + "=1", null, null);
		Vozidlo vehicle = null;
		Log.e("TEST", "TEST - count - "+cursor.getCount());
		if (cursor.getCount() > 1) {
			cursor.close();
			return vybraneVozidlo;
		}

		if (cursor.moveToFirst()) {
			vehicle = makeVehicle(cursor);
			// A second makeVehicle call builds a separate instance. Changes the caller makes to
			// the returned vehicle therefore do not alter the cache.
			vybraneVozidlo = makeVehicle(cursor);
		}
		cursor.close();

		return vehicle;
	}

	
	
	
	/**
	 * The array is sized from getCount and filled by cursor position, so its length equals the
	 * number of rows with vicePozic=1.
	 */
	public static int[] getVybranaVozidlaIds(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, new String[] { VOZIDLO_ID }, VOZIDLO_VICE_POZIC+"=1", null, null);
		int[] vybrano = new int[cursor.getCount()];
		
		if (cursor.moveToFirst()) {
			do {
				vybrano[cursor.getPosition()] = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return vybrano;
	}

	
	/**
	 * Returns a Vozidlo with only name, plate, driver and icon fields set. If no row matches it
	 * returns an empty Vozidlo rather than null. If several rows share the ID, the last one's
	 * values remain.
	 */
	public static Vozidlo getNearestVehicle(ContentResolver cr, int vybranyNejblizsiVuz) {
		String[] projection = {VOZIDLO_NAZEV, VOZIDLO_SPZ, VOZIDLO_RIDIC, VOZIDLO_IKONA_ID, VOZIDLO_IKONA_DATA, VOZIDLO_IKONA_TYP};

		Cursor cursor = cr.query(CONTENT_URI, projection, VOZIDLO_ID+"=?", new String[] {String.valueOf(vybranyNejblizsiVuz)}, null);
		Vozidlo vHint = new Vozidlo();
		if (cursor.moveToFirst()) {
			do {
				vHint.Nazev = cursor.getString(cursor.getColumnIndex(VOZIDLO_NAZEV));
				vHint.Spz = cursor.getString(cursor.getColumnIndex(VOZIDLO_SPZ));
				vHint.Ridic = cursor.getString(cursor.getColumnIndex(VOZIDLO_RIDIC));
				vHint.IkonaID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_ID));
				vHint.IkonaTyp = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_TYP));
				vHint.IkonaData = cursor.getBlob(cursor.getColumnIndex(VOZIDLO_IKONA_DATA));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return vHint;
	}
	
	
	
	/**
	 * Collects the server ID of every row, in cursor order. An empty table gives an empty array.
	 */
	public static int[] getIdsNearestUnit(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, new String[] { VOZIDLO_ID }, null, null, null);
		int[] idVozidel = new int[cursor.getCount()];
		if (cursor.moveToFirst()) {
			do {
				idVozidel[cursor.getPosition()] = cursor.getInt(cursor.getColumnIndex(VOZIDLO_ID));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return idVozidel;
	}
	
	
	
	/**
	 * The keys are server vehicle IDs and every value is a null placeholder. A SparseArray keeps
	 * its keys sorted whatever the row order.
	 */
	public static SparseArray<Pozice> getIdsMap(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, new String[] { VOZIDLO_ID }, null, null, null);
		SparseArray<Pozice> pozice = new SparseArray<Pozice>();
		
		if (cursor.moveToFirst()) {
			do {
				pozice.append(cursor.getInt(0), null);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return pozice;
	}
	
	
	
	
	//Fulltext
	public static CursorLoader fullTextSearch(Context context, String tofind){
		// The term is wrapped in % on both sides for a substring match on name or plate. Any % or
		// _ inside tofind still acts as a LIKE wildcard.
		String selection = VOZIDLO_NAZEV + " LIKE ? OR "+VOZIDLO_SPZ+" LIKE ?";
		return new CursorLoader(context, CONTENT_URI, liteCar, selection, new String[]{"%" + tofind + "%", "%" + tofind + "%"}, null);
	}
	
	
	//Zpet = vratit UI do stavu pred spustenim selvJednotek
	public static void performRollback(SparseBooleanArray positions, ContentResolver cr){
		// Each key is a row _ID from getIdsSelection, and the negation of the recorded value is
		// written. Example: a recorded true writes vicePozic=0 for that row.
		int size = positions.size();
		for (int i = 0; i < size; i++) {
			ContentValues val = new ContentValues();
			int key = positions.keyAt(i);
			val.put(VOZIDLO_VICE_POZIC, !positions.valueAt(i));
			cr.update(CONTENT_URI, val, _ID+"=?", new String[] {String.valueOf(key)});
		}
	}
	
	
	/**
	 * Returns the full vehicle with this server ID, or null when no row matches. The finally block
	 * closes the cursor on both paths.
	 */
	public static Vozidlo getMapVehicle(ContentResolver cr, int id) {
		Cursor cursor = cr.query(CONTENT_URI, allCar, VOZIDLO_ID+"=?", new String[] {String.valueOf(id)}, null);
		try {
			if (cursor.moveToFirst()) {
				return makeVehicle(cursor);
			}
			Log.e("getMapVehicle", "cursor getCount == 0");
			return null;
		} finally {
			cursor.close();
		}
	}
	
	
	//<--- Externi Jednotky, JSON message parsing - begin --->//	
	public static int getiDExterníZarizení(String externiJSON) {
		// Each array element overwrites the result, so the last element's "id" is returned. An
		// empty array gives 0, and any JSON error gives -1.
		int iDJednotky = 0;
		JSONArray jPole;
		try {
			jPole = new JSONArray(externiJSON);
			
			for (int i=0; i<jPole.length();i++) {
				JSONObject jPrvek = jPole.getJSONObject(i);
				
				iDJednotky = jPrvek.getInt("id");
			}		
		} catch (JSONException e) {
			e.printStackTrace();
			iDJednotky = -1;
		}		
		
		return iDJednotky;
	}
	
	public static boolean getStavExterníZarizení(String externiJSON) {
		// As with the ID, the last element's "enabled" decides the result: true only when it
		// equals 1. An empty array or a parse error gives false.
		boolean stavJednotky = false;
		JSONArray jPole;
		try {
			jPole = new JSONArray(externiJSON);
			
			for (int i=0; i<jPole.length();i++) {
				JSONObject jPrvek = jPole.getJSONObject(i);

				stavJednotky = (jPrvek.getInt("enabled") == 1 ? true : false);
			}		
		} catch (JSONException e) {
			e.printStackTrace();
			stavJednotky = false;
		}		
		
		return stavJednotky;
	}

	/**
	 * Updates the passed array in place and returns the same reference. A JSON element is matched
	 * to a device when its "id" equals that device's Typ. Elements with no match are ignored. If
	 * an error occurs partway, updates already made stay applied. A null array throws, and that is
	 * caught, so null is returned.
	 */
	public static ExterniZarizeni[] parseExterniZarizeni(String externiJSON, ExterniZarizeni[] stavPrichoziJednotky, boolean potrebnaNotifikace) {
				
		JSONArray jPole;
		try {
			jPole = new JSONArray(externiJSON);
			
			for (int i=0; i<jPole.length();i++) {
				JSONObject jPrvek = jPole.getJSONObject(i);
				int idJednotky = jPrvek.getInt("id");
				
				for (int j=0; j<stavPrichoziJednotky.length;j++) {
					int idJednotkyZVozovehoParku = stavPrichoziJednotky[j].Typ;					
					if (idJednotky == idJednotkyZVozovehoParku) {
						// Stamps the moment this message was applied, formatted with the server's
						// pattern, not a time taken from the JSON.
						stavPrichoziJednotky[j].lastInfoDate = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", new Date());
						stavPrichoziJednotky[j].stav = (jPole.getJSONObject(i).getInt("enabled") == 1) ? ExterniZarizeni.StavExternihoZarizeni.on : ExterniZarizeni.StavExternihoZarizeni.off;
						stavPrichoziJednotky[j].vybrane = potrebnaNotifikace;
						
						// Stops at the first device with a matching Typ, so any later device
						// sharing that Typ is not updated.
						break;
					}
				}												
			}		
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return stavPrichoziJednotky;
	}
	
	//<--- parsovani JSONu - end --->//

}
