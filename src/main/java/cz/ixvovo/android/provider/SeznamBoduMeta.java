/*
 * Keeps a route's point list as one JSON text per track in the seznamBodu table. insertSeznam
 * stores the string form of the JSON object together with its track id. make parses that text back
 * with Gson into a SeznamBodu, then sets trackId from its own column.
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

import com.google.gson.Gson;

import cz.ixvovo.android.model.SeznamBodu;

import org.json.JSONObject;

public class SeznamBoduMeta implements BaseColumns {

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.seznamBodu";

    /** The uri to get the table */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + DatabaseProvider.AUTHORITY + "/seznamBodu");

    public static final String SEZNAM = "seznam";

    public static final String TRACK_ID = "track_id";

    public static void deleteAll(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

    public static SeznamBodu make(Cursor cursor) {
        SeznamBodu seznam = new SeznamBodu();
        Gson gson = new Gson();
        // Gson builds a new object from the stored JSON, which replaces the one created above.
        // trackId is set afterwards because it lives in a separate column, so make needs a cursor
        // with both columns, as getSeznamById provides.
        seznam = gson.fromJson(cursor.getString(cursor.getColumnIndex(SEZNAM)),
                SeznamBodu.class);
        seznam.trackId = cursor.getInt(cursor.getColumnIndex(TRACK_ID));
        return seznam;
    }

    public static CursorLoader getAll(Context context) {
        return new CursorLoader(context, CONTENT_URI, new String[] { SEZNAM },
                null, null, null);
    }

    public static CursorLoader getSeznamById(Context context, int trackId) {
        return new CursorLoader(context, CONTENT_URI, new String[] { SEZNAM,
                TRACK_ID }, TRACK_ID + "=?", new String[] { String.valueOf(trackId) }, null);
    }

    public static boolean insertSeznam(ContentResolver cr,
                                       JSONObject seznamTras, int id) {
        ContentValues cValuesSeznam = new ContentValues();

        if (seznamTras != null) {
            cValuesSeznam.put(SEZNAM, seznamTras.toString());
            cValuesSeznam.put(TRACK_ID, id);
        }

        // The method returns true whatever this insert does; the provider's result is not checked.
        cr.insert(CONTENT_URI, cValuesSeznam);

        Log.e("FragTrackGraph", "insertSeznam - trasa: " + id);
        return true;
    }

}
