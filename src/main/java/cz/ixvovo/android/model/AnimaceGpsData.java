/*
 * Bundles everything needed to draw one vehicle on a map into a single object: a canvas and bitmap
 * to paint on, the map and its marker, the position, the vehicle and an Android context. It does
 * no work itself; its accessors only read and replace the fields.
 */
package cz.ixvovo.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class AnimaceGpsData {
    private Canvas can;
    private Bitmap bitmap;
    /**
     * Map and position are final and have no setter, so they keep the values passed to the
     * constructor; every other field can be replaced later.
     */
    private final GoogleMap map;
    private Marker marker;
    private final Pozice position;
    private Vozidlo vehicle;
    private Context context;

    /**
     * Stores every argument as given, without null checks.
     */
    public AnimaceGpsData(Canvas can, Bitmap bitmap, GoogleMap map, Marker marker, Pozice position, Vozidlo vehicle, Context context) {
        this.can = can;
        this.bitmap = bitmap;
        this.map = map;
        this.marker = marker;
        this.position = position;
        this.vehicle = vehicle;
        this.context = context;
    }

    public Canvas getCan() {
        return can;
    }

    public void setCan(Canvas can) {
        this.can = can;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public GoogleMap getMap() {
        return map;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Pozice getPosition() {
        return position;
    }

    public Vozidlo getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vozidlo vehicle) {
        this.vehicle = vehicle;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
