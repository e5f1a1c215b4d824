/*
 * Maps a list of expense records from JSON into rows of the "vydaje" table of DatabaseProvider,
 * and turns cursor rows back into Vydaj objects. insertVydaje flattens each JSON object into
 * ContentValues and bulk-inserts them through the ContentResolver. The two loaders query with
 * different projections, and each mapper reads exactly the columns of one projection. So
 * makeLiteVydaj pairs with getListLoader cursors and makeDetailVydaj with getDetailLoader cursors.
 * Mixing them makes getColumnIndex return -1 for columns that were not projected.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import cz.ixvovo.android.model.Vydaj;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VydajeMeta implements BaseColumns {

    /**
     * Every operation here goes through this one URI; the selection, projection and sort order
     * decide which rows and columns come back.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/vydaje");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.vydaje";
    
    /**
     * Column names in the local table; the JSON keys read in insertVydaje differ from these in
     * case and spelling, so both sides must change together.
     */
    public static final String VYDAJE_DATUM        = "datum";
    private static final String VYDAJE_MISTO       = "misto";
    private static final String VYDAJE_SOUKROMY    = "soukromy";
    private static final String VYDAJE_NAZEV       = "nazev";
    private static final String VYDAJE_POPIS       = "popis";
    private static final String VYDAJE_CASTKA_CELKEM  = "castkaCelkem";
    private static final String VYDAJE_SAZBA_DPH   = "sazbaDph";
    private static final String VYDAJE_CASTKA_ZAKLAD  = "castkaZaklad";
    private static final String VYDAJE_CASTKA_DPH  = "castkaDph";
    private static final String VYDAJE_POCET_LITRU    = "pocetLitru";
    private static final String VYDAJE_CENA_LITR      = "cenaLitr";
    private static final String VYDAJE_TYP_PALIVA_NAZEV = "typPalivaNazev";
    private static final String VYDAJE_ZAMEK       = "zamek";
    private static final String VYDAJE_RIDIC       = "ridic";
    private static final String VYDAJE_PHM         = "phm";    
    private static final String VYDAJE_MENA_ID     = "menaId";
    /**
     * Holds the record's "ID" from the JSON, separate from the local row key _ID that the loaders
     * select and sort by.
     */
    private static final String VYDAJE_ID          = "id";
    private static final String VYDAJE_TYP_PALIVA_ID   = "typPalivaId";
    private static final String VYDAJE_RIDIC_ID          = "ridicId";
    private static final String VYDAJE_SERVISNI_UKON_ID  = "servisniUkonId";
    
    /**
     * Projection for the overview list, the only columns makeLiteVydaj reads.
     */
    private static final String[] listVydaje = new String[] { 
        VYDAJE_ID, VYDAJE_DATUM, VYDAJE_MISTO, VYDAJE_SOUKROMY, VYDAJE_NAZEV, VYDAJE_CASTKA_CELKEM, VYDAJE_PHM, VYDAJE_MENA_ID, _ID
    };
    
    /**
     * Projection for one record, a superset of listVydaje containing every column makeDetailVydaj
     * reads.
     */
    private static final String[] detailVydaje = new String[] {     
        VYDAJE_ID, VYDAJE_DATUM, VYDAJE_MISTO, VYDAJE_SOUKROMY, VYDAJE_POPIS, VYDAJE_NAZEV, VYDAJE_CASTKA_CELKEM, VYDAJE_PHM,
        VYDAJE_MENA_ID, _ID, VYDAJE_SAZBA_DPH, VYDAJE_CASTKA_ZAKLAD, VYDAJE_CASTKA_DPH, VYDAJE_POCET_LITRU, VYDAJE_CENA_LITR,
        VYDAJE_TYP_PALIVA_ID, VYDAJE_TYP_PALIVA_NAZEV, VYDAJE_ZAMEK, VYDAJE_RIDIC, VYDAJE_RIDIC_ID, VYDAJE_SERVISNI_UKON_ID
    };
        
    /**
     * Sorts by _ID descending, so rows with the highest local key come first.
     */
    public static CursorLoader getListLoader(Context c) {
        return new CursorLoader(c, CONTENT_URI, listVydaje, null, null, _ID+ " DESC");
    }
    
    /**
     * Selects by the local _ID passed as a bound argument, not by the "id" column copied from the
     * JSON.
     */
    public static CursorLoader getDetailLoader(Context c, long id) {
        return new CursorLoader(c, CONTENT_URI, detailVydaje, _ID+"=?", new String[]{String.valueOf(id)}, null);
    }
    
    /**
     * Expects an object with a "Vydaje" array whose elements carry all twenty keys read below.
     * Returns true only when bulkInsert reports at least one inserted row. A missing key or a
     * wrongly typed value throws JSONException, which is caught below, so nothing is inserted and
     * false is returned.
     */
    public static boolean insertVydaje(ContentResolver cr, JSONObject json) {
        
        try {
            JSONArray vydaje = json.getJSONArray("Vydaje");
            if (vydaje==null) return false;
            int vydajeLength = vydaje.length();            
            
            // The array is filled completely before the single bulkInsert call, so all rows of one
            // response go to the provider in one batch.
            ContentValues[] values_array = new ContentValues[vydajeLength];
            
            for (int i=0, k=vydajeLength; i<k; ++i) {
                JSONObject vydaj = vydaje.getJSONObject(i);
                
                ContentValues values = new ContentValues();
                values.put(VYDAJE_ID,               vydaj.getInt("ID"));
                values.put(VYDAJE_DATUM,            vydaj.getString("Datum"));
                // Booleans go in as Boolean values; the mappers read them back with getInt(...) >
                // 0, so a stored 1 becomes true and 0 becomes false.
                values.put(VYDAJE_SOUKROMY,         vydaj.getBoolean("Soukromy"));                
                values.put(VYDAJE_NAZEV,            vydaj.getString("Nazev"));
                values.put(VYDAJE_POPIS,            vydaj.getString("Popis"));
                values.put(VYDAJE_MISTO,            vydaj.getString("Misto"));
                // MenaID, RidicID and ServisniUkonID are kept as strings, even though RidicID is
                // later parsed as a UUID.
                values.put(VYDAJE_MENA_ID,          vydaj.getString("MenaID"));
                values.put(VYDAJE_SAZBA_DPH,        vydaj.getDouble("SazbaDPH"));
                values.put(VYDAJE_CASTKA_ZAKLAD,    vydaj.getDouble("CastkaZaklad"));
                values.put(VYDAJE_CASTKA_DPH,       vydaj.getDouble("CastkaDPH"));
                values.put(VYDAJE_CASTKA_CELKEM,    vydaj.getDouble("CastkaCelkem"));
                values.put(VYDAJE_POCET_LITRU,      vydaj.getDouble("PocetLitru"));
                values.put(VYDAJE_CENA_LITR,        vydaj.getDouble("CenaLitr"));
                values.put(VYDAJE_TYP_PALIVA_ID,    vydaj.getInt("TypPalivaID"));
                values.put(VYDAJE_TYP_PALIVA_NAZEV, vydaj.getString("TypPalivaNazev"));            
                values.put(VYDAJE_ZAMEK,            vydaj.getBoolean("Zamek"));
                values.put(VYDAJE_RIDIC,            vydaj.getString("Ridic"));
                values.put(VYDAJE_RIDIC_ID,         vydaj.getString("RidicID"));
                values.put(VYDAJE_SERVISNI_UKON_ID, vydaj.getString("ServisniUkonID"));
                values.put(VYDAJE_PHM,              vydaj.getBoolean("Phm"));
                
                values_array[i] = values;                
            }
            
            // The count comes from the provider's bulkInsert; the method treats zero as failure.
            int inserted = cr.bulkInsert(CONTENT_URI, values_array);
            return (inserted>0);           
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Passing no selection matches every row of the table.
     */
    public static void deleteAll(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }
    
    /**
     * Fills only the fields of the list projection; the other Vydaj fields keep their defaults.
     */
    public static Vydaj makeLiteVydaj(Cursor c) {
        Vydaj vydaj = new Vydaj();
        vydaj.ID            = c.getInt(c.getColumnIndex(VYDAJE_ID));
        vydaj.Datum         = c.getString(c.getColumnIndex(VYDAJE_DATUM));
        vydaj.Misto         = c.getString(c.getColumnIndex(VYDAJE_MISTO));
        vydaj.Soukromy      = c.getInt(c.getColumnIndex(VYDAJE_SOUKROMY))>0;
        vydaj.Nazev         = c.getString(c.getColumnIndex(VYDAJE_NAZEV));
        vydaj.CastkaCelkem  = c.getDouble(c.getColumnIndex(VYDAJE_CASTKA_CELKEM));
        vydaj.Phm           = c.getInt(c.getColumnIndex(VYDAJE_PHM))>0;                     
        vydaj.MenaID        = c.getString(c.getColumnIndex(VYDAJE_MENA_ID));
        return vydaj;
    }
    
    public static Vydaj makeDetailVydaj(Cursor c) {
        Vydaj vydaj = new Vydaj(); 
        vydaj.ID            = c.getInt(c.getColumnIndex(VYDAJE_ID));
        // The same date string is stored in both Datum and tempDate.
        vydaj.Datum = vydaj.tempDate = c.getString(c.getColumnIndex(VYDAJE_DATUM));        
        vydaj.Popis         = c.getString(c.getColumnIndex(VYDAJE_POPIS));
        vydaj.Misto         = c.getString(c.getColumnIndex(VYDAJE_MISTO));
        vydaj.Soukromy      = c.getInt(c.getColumnIndex(VYDAJE_SOUKROMY))>0;
        vydaj.Nazev         = c.getString(c.getColumnIndex(VYDAJE_NAZEV));
        vydaj.CastkaCelkem  = c.getDouble(c.getColumnIndex(VYDAJE_CASTKA_CELKEM));
        vydaj.Phm           = c.getInt(c.getColumnIndex(VYDAJE_PHM))>0;         
        vydaj.MenaID        = c.getString(c.getColumnIndex(VYDAJE_MENA_ID));
        vydaj.SazbaDPH      = c.getDouble(c.getColumnIndex(VYDAJE_SAZBA_DPH));
        vydaj.CastkaZaklad  = c.getDouble(c.getColumnIndex(VYDAJE_CASTKA_ZAKLAD));
        vydaj.CastkaDPH     = c.getDouble(c.getColumnIndex(VYDAJE_CASTKA_DPH));
        vydaj.PocetLitru    = c.getDouble(c.getColumnIndex(VYDAJE_POCET_LITRU));
        vydaj.CenaLitr      = c.getDouble(c.getColumnIndex(VYDAJE_CENA_LITR));
        vydaj.TypPalivaID   = c.getInt(c.getColumnIndex(VYDAJE_TYP_PALIVA_ID));
        vydaj.TypPalivaNazev= c.getString(c.getColumnIndex(VYDAJE_TYP_PALIVA_NAZEV));
        vydaj.Zamek         = c.getInt(c.getColumnIndex(VYDAJE_ZAMEK))>0;
        vydaj.Ridic         = c.getString(c.getColumnIndex(VYDAJE_RIDIC));
        // UUID.fromString throws IllegalArgumentException when the stored string is not in UUID
        // form, so the ridicId column must hold a well-formed UUID for this mapper to succeed.
        vydaj.RidiciID      = UUID.fromString(c.getString(c.getColumnIndex(VYDAJE_RIDIC_ID)));
        vydaj.ServisniUkonID= c.getString(c.getColumnIndex(VYDAJE_SERVISNI_UKON_ID));
        
        return vydaj;
    }
}
