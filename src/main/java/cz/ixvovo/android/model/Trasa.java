/*
 * A route record (times, vehicle, distances, driver, purpose, places and flags) with derived
 * statistics and the network calls that edit it and load its points. Duration and average speed
 * are computed lazily and cached in private fields, and getAverageSpeed falls back to makeStats
 * while its cache is 0. setZmenaTrasy and getSeznamUceluTrasy send JSON through NetworkUtils and
 * getBodyTrasy starts a SaveTask; each first changes the progress dialog text. parsePolohy streams
 * a JSON array of points into the PolohyMeta provider in batches.
 */
package cz.ixvovo.android.model;

import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.PolohyMeta;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Trasa implements Serializable {
    private static final long serialVersionUID = 1565803428241145847L;

    private String TAG = "Trasa";

    public int ID;
    public String Vyjezd;
    public String Prijezd;
    public int VozidloId;
    public int MaxRychlost;
    public double DelkaSoukroma;
    public double DelkaFiremni;
    public String Ridic;
    public String RidicID;
    public String Ucel;
    public String MistoVyjezdu;
    public String MistoPrijezdu;
    /**
     * Boxed, so it can be null when unset, unlike the primitive Soukroma.
     */
    public Boolean Ukoncena;
    public boolean Soukroma;
    public String Zakazky = "";
    public String Poznamka = "";
    /**
     * Transient, so it is not serialized and a deserialized Trasa has it null.
     */
    public transient Cursor cPolohy;
    /**
     * These caches are filled by getDuration and makeStats; a stored speed of 0 counts as not yet
     * computed.
     */
    private Date duration;
    private double maxSpeed = 0;
    private double averageSpeed = 0;

    /**
     * return duration trip
     */
    public Date getDuration(){
        if(duration != null)
            return duration;
        Date d1 = Utils.getDate(Vyjezd);
        Date d2 = Utils.getDate(Prijezd);
        duration = new Date(d2.getTime() - d1.getTime());
        return duration;
    }

    /**
     * A route with zero total distance yields 0, so makeStats runs again on every call. A zero
     * duration with nonzero distance gives Infinity.
     */
    public double getAverageSpeed(){
        if(averageSpeed == 0)
            makeStats();
        return averageSpeed;
    }

    public double getMaxSpeed(){
        if(maxSpeed == 0)
            makeStats();
        return maxSpeed;
    }

    /**
     * make stats average speed
     */
    private void makeStats(){
        // getDuration fills the cached duration, which the formula below reads.
        if(duration == null)
            getDuration();
        // Divides total distance by duration in hours: 45 over 5400 s gives 45 / 5400 * 3600 = 30
        // per hour, in the distance's unit.
        averageSpeed = (DelkaFiremni + DelkaSoukroma) / (duration.getTime() / 1000.0) * 3600.0;
        //TODO: maxSpeed
    }

    /**
     * The unitId argument is sent as vozidlo_id instead of the VozidloId field, and this route's
     * own ID goes as trasa_id.
     */
    public void setZmenaTrasy(FragmentManager fragmentManager, KJPDARequest.KJPDAListener listener, int unitId) {
        DialogHelper.INSTANCE.changeMessage(R.string.uploadingTrack, fragmentManager);
        try {

            JSONObject params = new JSONObject();
            params.put("vozidlo_id", unitId);
            params.put("trasa_id", ID);
            params.put("ridic_id", RidicID);
            params.put("osobni", Soukroma);
            params.put("ucel", Ucel);
            params.put("poznamka", Poznamka);
            params.put("zakazky", Zakazky);
            NetworkUtils.INSTANCE.makeRequest(params, listener, KJPDARequest.KJPDARequestType.zmenaTrasy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the points for the trackId argument, not this object's ID, by starting a bodyTrasy
     * SaveTask with the JSON as its input.
     */
    public void getBodyTrasy(FragmentManager fragmentManager, SaveTask.OnSaveTaskEndListener listener, int trackId) {
        DialogHelper.INSTANCE.changeMessage(R.string.loadingTrack, fragmentManager);
        try {

            JSONObject params = new JSONObject();
            params.put("trasa_id", trackId);
            new SaveTask(null, listener, SaveTask.SaveTaskType.bodyTrasy).execute(params);
        } catch (JSONException e) {
            Log.e(TAG, "getBodyTrasy: ", e);
        }

    }

    /**
     * Static, and sends an empty JSON object, so only the request type is passed to NetworkUtils.
     */
    public static void getSeznamUceluTrasy(FragmentManager fragmentManager, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingTrackPurposeList, fragmentManager);
        try {
            JSONObject params = new JSONObject();
            NetworkUtils.INSTANCE.makeRequest(params, listener, KJPDARequest.KJPDARequestType.seznamUceluTrasy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects the reader at an array of point objects and parses each element with
     * GPSPoloha.parsePoloha.
     */
    public void parsePolohy(JsonReader reader) throws IOException {
        ArrayList<GPSPoloha> positions = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            positions.add(GPSPoloha.parsePoloha(reader));
            // insert in batches of 500
            if (positions.size() == 500) {
                // Flushing at 500 caps how many points are held in memory for long routes, and
                // clearing after the insert ensures each point is written once.
                PolohyMeta.insertPolohy(KJPda.getResolver(), positions);
                positions.clear();
            }
        }
        reader.endArray();
        // Writes the remainder: 1,234 points go in as 500, 500, then 234 here, and an empty array
        // inserts nothing.
        if (positions.size() != 0) {
            PolohyMeta.insertPolohy(KJPda.getResolver(), positions);
        }
    }
}
