/*
 * Converts between Alert objects and rows of the alert table reached through a ContentResolver,
 * using the private column names as keys both for writing and for projection. insertAlert and
 * deleteAll go to DatabaseProvider's insert and delete on CONTENT_URI, and getAllAlert reads every
 * row back into an Alert array.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.ixvovo.android.model.Alert;

public class AlertMeta implements BaseColumns {
	/**
	 * Its path must match the alert path registered in DatabaseProvider's UriMatcher, or every
	 * call here throws IllegalArgumentException.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/alert");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.alert";

	/**
	 * Each value must equal a column name in DatabaseProvider's alert table definition.
	 */
	private static final String ALERT_ID = "id";
	private static final String ALERT_HISTORIE = "historie";
	private static final String ALERT_TYP = "typ";
	private static final String ALERT_TYP_NAZEV = "typNazev";
	private static final String ALERT_NAZEV = "nazev";
	private static final String ALERT_DATUM = "datum";
	private static final String ALERT_ODESLANY_TEXT = "odeslanyText";
	private static final String ALERT_VOZIDLO_SPZ = "vozidloSpz";
	private static final String ALERT_VOZIDLO_NAZEV = "vozidloNazev";
	
	/**
	 * Insert alert
	 */
	public static void insertAlert(ContentResolver resolver, Alert item){
		ContentValues values = new ContentValues();
		
		values.put(ALERT_ID, item.AlertID);
		values.put(ALERT_HISTORIE, item.AlertHistorie);
		values.put(ALERT_TYP, item.Typ);
		values.put(ALERT_TYP_NAZEV, item.TypNazev);
		values.put(ALERT_NAZEV, item.Nazev);
		values.put(ALERT_DATUM, item.Datum);
		values.put(ALERT_ODESLANY_TEXT, item.OdeslanyText);
		values.put(ALERT_VOZIDLO_SPZ, item.VozidloSPZ);
		values.put(ALERT_VOZIDLO_NAZEV, item.VozidloNazev);
		
		// The provider stores this with replace, but alert.id has no unique constraint, so
		// inserting the same AlertID twice leaves two rows.
		resolver.insert(CONTENT_URI, values);
	}
	
	/**
	 * Delete all
	 */
	public static void deleteAll(ContentResolver resolver){
		resolver.delete(CONTENT_URI, null, null);
	}
	
	/**
	 * Get all alerts
	 */
	public static Alert[] getAllAlert(ContentResolver resolver){
		
		Cursor cur = resolver.query(CONTENT_URI,
				new String[]{ALERT_ID, ALERT_HISTORIE, ALERT_TYP, ALERT_TYP_NAZEV, ALERT_NAZEV, ALERT_DATUM, ALERT_ODESLANY_TEXT, ALERT_VOZIDLO_SPZ, ALERT_VOZIDLO_NAZEV}, 
				null, null, null);
		
		// The array is sized from the row count up front, so index stays in bounds; zero rows give
		// an empty array because moveToFirst then returns false.
		Alert[] list = new Alert[cur.getCount()];
		
		int index = 0;
		
		if(cur.moveToFirst()){
			do{
				Alert item = new Alert();
				
				// Indices 0 to 8 follow the projection order above, so reordering that array
				// requires reordering these reads.
				item.AlertID = cur.getInt(0);
				item.AlertHistorie = cur.getInt(1);
				item.Typ = cur.getInt(2);
				item.TypNazev = cur.getString(3);
				item.Nazev = cur.getString(4);
				item.Datum = cur.getString(5);
				item.OdeslanyText = cur.getString(6);
				item.VozidloSPZ = cur.getString(7);
				item.VozidloNazev = cur.getString(8);
				
				list[index] = item;
				index += 1;
			}while(cur.moveToNext());
		}
		
		cur.close();
		
		return list;
	}
}
