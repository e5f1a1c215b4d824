/*
 * Draws Google Maps content for vehicles and recorded tracks, all through static helpers. A track
 * stored in a database cursor is walked twice: once to find bounds and top speed, then backwards
 * to draw speed-coloured segments plus start and finish markers. Vehicle info cards are painted
 * onto bitmaps and used as marker icons. When a vehicle's last valid GPS fix is older than its
 * record, drawBigMarker starts a 300 ms ticker on the main-thread handler, and each tick runs an
 * AnimationTask that scrolls a warning line across the same canvas. The ticker and the task share
 * the static context, paint, layout fields and animatedMarker, so drawBigMarker must run before
 * any frame is drawn.
 */
package cz.ixvovo.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.model.AnimaceGpsData;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.provider.PolohyMeta;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapUtils {

    private static final String TAG = "MapUtils";
    /**
     * Written by drawBigMarker and read by AnimationTask.doInBackground to build the warning text.
     * It stays null until drawBigMarker has run once.
     */
    static Context context;
    /**
     * The marker whose icon each animation frame replaces. drawBigMarker's stale-fix branch sets
     * it, and onPostExecute creates and stores one if it is still null.
     */
    public static Marker animatedMarker;
    /**
     * The current ticker. It reposts itself while running is true, and drawBigMarker removes it
     * from UIHandler before drawing a new card.
     */
    public static Runnable runnable;
    /**
     * Gates the ticker: the runnable executes a frame and reposts itself only while this is true.
     * The stale-fix branch of drawBigMarker sets it to true.
     */
    public static boolean running;
    /**
     * Row spacing before dp conversion. Row n of the card sits at marginTop + startYDown +
     * convertToDp(stepByY) * n. Rows 0–3 hold place, date, speed and driver, and row 4 is the
     * scrolling warning.
     */
    static int stepByY=20;
    /**
     * These static initialisers run once, when the class loads. drawBigMarker recomputes startX,
     * startXDown, startYDown, widthDown and heightDown, but width and height keep their load-time
     * values.
     */
    static int startX = KJPda.convertToDp(38);
	static int startY = KJPda.convertToDp(11);
	static int width = KJPda.convertToDp(350);
	static int height = KJPda.convertToDp(30);
	/**
	 * Worked example at a scale where convertToDp returns its argument: startXDown = 38 + 5 = 43,
	 * startYDown = 11 + 30 = 41, widthDown = 350 - 5 = 345, and heightDown = 43 + 100 = 143.
	 */
	static int startXDown = startX+KJPda.convertToDp(5);
	static int startYDown = startY+height;
	static int widthDown = width-(startXDown-startX);
	static int heightDown = startXDown+KJPda.convertToDp(100);
	/**
	 * marginLeft doubles as the scroll offset of the warning text. Each frame lowers it by 10 dp,
	 * and it goes back to 20 dp once the whole text has moved left of its start.
	 */
	static int marginTop = KJPda.convertToDp(20);
	static int marginLeft = KJPda.convertToDp(20);
	/**
	 * Shared text paint. drawBigMarker replaces it on each call and leaves it at 11 sp, bold.
	 * AnimationTask then measures the warning with it and switches its colour between white and
	 * grey on each frame.
	 */
	static TextPaint color = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Starts as an unexecuted instance, so the cancel(true) in drawBigMarker always has a target.
	 * Each tick replaces it with a fresh task, because an AsyncTask can execute only once.
	 */
	public static  AnimationTask animationTask = new AnimationTask();
	/**
	 * Bound to the main looper, so the ticker runs on the UI thread no matter which thread calls
	 * drawBigMarker.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
    /**
     * Two uses: above this many cursor rows a toast warns the user, and it is the divisor that
     * sets the sampling step in the backward track walks.
     */
    private static final int MAX_POINTS = 500;

    private MapUtils() {
        // For utility classes, it's good practice to make the constructor private.
    }

    /**
     * Cycles normal → satellite → hybrid → terrain → normal. Any other map type, such as none, is
     * left unchanged.
     */
    public static void toggleMapLayers(GoogleMap m) {
        switch (m.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                m.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                m.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                m.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                m.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
        }
    }

    /**
     * Animates the camera to the fix at zoom level 16. When there is no fix, it shows the GPS
     * error toast and also dismisses the progress dialog held by DialogHelper, since no camera
     * move will follow.
     */
    public static void showMyLocation(Context ctx, GoogleMap m, Location loc) {
        if (loc != null) {
            Log.e("MapZoom", "showMyLocation default zoom");
            m.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 16));
        } else {
            Toast.makeText(ctx, R.string.errorGPS, Toast.LENGTH_SHORT).show();
            DialogHelper.INSTANCE.dismissProgressDialog();
        }
    }

    /**
     * Same as the three-argument version, except the caller chooses the zoom passed to
     * newLatLngZoom.
     */
    public static void showMyLocation(Context ctx, GoogleMap m, Location loc, int zoom) {
        if (loc != null) {
            Log.e("MapZoom", "showMyLocation with zoom");
            m.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), zoom));
        } else {
            Toast.makeText(ctx, R.string.errorGPS, Toast.LENGTH_SHORT).show();
            DialogHelper.INSTANCE.dismissProgressDialog();
        }
    }

    /**
     * Draws a recorded track and returns its bounds. It returns null, after an alert, when the
     * route or its cursor is missing or the cursor has fewer than two rows. With one row the
     * backward loop never runs, so no finish record is read and the noPoints alert follows. Each
     * drawn end point is put into pH under its countUniqueId key with the value false.
     */
    public static LatLngBounds drawTraceCursor(GoogleMap map, Context ctx, Trasa t, HashMap<Double, Boolean> pH, boolean showStartFlag, boolean showFinishFlag) {
        LatLng[] latLng = new LatLng[2];
        GPSPoloha poslZaznam = null;
        GPSPoloha prvniZaznam = null;
        GPSPoloha prevZaznam = null;
        // The speed column is read as int and widened to double. Starting at negative infinity
        // means the first row always sets the maximum.
        double maxSpeed = Double.NEGATIVE_INFINITY;

        // Clears everything drawn on the map first, even when the method then returns null.
        map.clear();
        if (t == null || t.cPolohy == null) {
            Log.e("TEST", "TEST - noRoute message, MapUtils");
            Rtns.ShowAlertDialog(R.string.error, R.string.noRoute, ctx);
            return null;
        } else {
            double minLat, maxLat, minLng, maxLng;
            minLat = Double.POSITIVE_INFINITY;
            minLng = Double.POSITIVE_INFINITY;
            maxLat = Double.NEGATIVE_INFINITY;
            maxLng = Double.NEGATIVE_INFINITY;

            // First pass over every row. The "sirka" column feeds the latitude bounds and "delka"
            // the longitude bounds. The column indexes are looked up again on each row.
            if (t.cPolohy.moveToFirst()) {
                do {
                    maxSpeed = Math.max(maxSpeed, t.cPolohy.getInt(t.cPolohy.getColumnIndex("rychlost")));
                    minLat = Math.min(t.cPolohy.getDouble(t.cPolohy.getColumnIndex("sirka")), minLat);
                    maxLat = Math.max(t.cPolohy.getDouble(t.cPolohy.getColumnIndex("sirka")), maxLat);
                    minLng = Math.min(t.cPolohy.getDouble(t.cPolohy.getColumnIndex("delka")), minLng);
                    maxLng = Math.max(t.cPolohy.getDouble(t.cPolohy.getColumnIndex("delka")), maxLng);

                } while (t.cPolohy.moveToNext());
            }

            // Leaves the cursor on the last row. The first loop iteration (k == count - 1) then
            // reads that row as the finish record without moving the cursor.
            t.cPolohy.moveToLast();

            int count = t.cPolohy.getCount();

            if (count > MAX_POINTS) {
                Toast.makeText(ctx, R.string.tooMuchPoints, Toast.LENGTH_LONG).show();
            }
            // only every i-th segment is drawn, so that long tracks stay around MAX_POINTS segments
            int i = count / MAX_POINTS + 1;

            // Walks from the last row index down to 1. A drawn segment always ends at row k.
            for (int k = count - 1; k > 0; --k) {
                if (k == count - 1) {
                    poslZaznam = PolohyMeta.make(t.cPolohy);
                }

                if (k - 1 == 0) {
                    t.cPolohy.moveToPosition(k - 1);
                    prvniZaznam = PolohyMeta.make(t.cPolohy);
                }

                // The segments touching the first and last rows are drawn whatever the sampling
                // step is.
                if (k == 1 || k == count - 1) {
                    t.cPolohy.moveToPosition(k - 1);
                        GPSPoloha poslZaznam1 = PolohyMeta.make(t.cPolohy);
                    if (poslZaznam1 != null) {
                        latLng[1] = new LatLng(poslZaznam1.WGSSirka, poslZaznam1.WGSDelka);
                    }

                    t.cPolohy.moveToPosition(k);
                        GPSPoloha curGps = PolohyMeta.make(t.cPolohy);
                    if (curGps != null) {
                        latLng[0] = new LatLng(curGps.WGSSirka, curGps.WGSDelka);
                        // Each segment is added twice. The first copy uses the default stroke
                        // colour at convertToDp(6) width, and the second uses the speed colour at
                        // a raw 6 px on top. Where convertToDp(6) exceeds 6, the first copy shows
                        // as a border.
                        map.addPolygon(new PolygonOptions().add(latLng[0], latLng[1]).strokeWidth(KJPda.convertToDp((float) 6.0)));
                        map.addPolygon(new PolygonOptions().add(latLng[0], latLng[1]).strokeColor(findPointColor(curGps.Rychlost, maxSpeed)).strokeWidth((float) 6.0));
                    }
                } else {
                    // Sampled segment. With 10 rows and i = 3, the drawn segments are rows 8–9,
                    // 9–6, 6–3 and 0–1, because prevZaznam chains each sample to the row of the
                    // previous one.
                    if (k % i == 0) {
                        GPSPoloha curGps;

                        // prevZaznam stays null when i is 1, because every k is then sampled. In
                        // that case each segment runs from row k-1 to row k.
                        if (prevZaznam == null) {
                            t.cPolohy.moveToPosition(k - 1);
                            GPSPoloha poslZaznam2 = PolohyMeta.make(t.cPolohy);
                            if (poslZaznam2 != null) {
                                latLng[1] = new LatLng(poslZaznam2.WGSSirka, poslZaznam2.WGSDelka);
                            }
                            t.cPolohy.moveToPosition(k);
                            curGps = PolohyMeta.make(t.cPolohy);
                            if (curGps != null) {
                                latLng[0] = new LatLng(curGps.WGSSirka, curGps.WGSDelka);
                            }
                        } else {
                            latLng[0] = new LatLng(prevZaznam.WGSSirka, prevZaznam.WGSDelka);
                            t.cPolohy.moveToPosition(k);
                            curGps = PolohyMeta.make(t.cPolohy);
                            if (curGps != null) {
                                latLng[1] = new LatLng(curGps.WGSSirka, curGps.WGSDelka);
                            }
                        }

                        map.addPolygon(new PolygonOptions().add(latLng[0], latLng[1]).strokeWidth(KJPda.convertToDp((float) 6.0)));
                        map.addPolygon(new PolygonOptions().add(latLng[0], latLng[1]).strokeColor(findPointColor(curGps.Rychlost, maxSpeed)).strokeWidth((float) 6.0));
                    } else {
                        // The cursor has not been moved here, so this reads the row left by the
                        // last positioning, which is the end of the last drawn segment.
                        prevZaznam = PolohyMeta.make(t.cPolohy);
                    }

                }
            }

            // The finish marker uses the last row. It becomes the big labelled red marker only
            // when requested and an arrival place exists; otherwise it is the small red pin.
            if (poslZaznam != null) {
                LatLng mark = new LatLng(poslZaznam.WGSSirka, poslZaznam.WGSDelka);
                if (showFinishFlag && t.MistoPrijezdu != null) {
                    drawTrackMarker(map, null, mark, poslZaznam.Rychlost, poslZaznam.Cas, t.MistoPrijezdu, ctx, R.drawable.map_marker_big_red);
                } else {
                    drawTrackSmallMarker(map, null, mark, ctx, R.drawable.map_marker_small_red);
                }
                pH.put(countUniqueId(poslZaznam.WGSSirka, poslZaznam.WGSDelka), false);
            } else {
                Rtns.ShowAlertDialog(R.string.error, R.string.noPoints, ctx);
                return null;
            }

            // The start marker uses row 0. It becomes the big green marker with the departure
            // place when requested, and the small green pin otherwise.
            if (prvniZaznam != null) {
                LatLng mark = new LatLng(prvniZaznam.WGSSirka, prvniZaznam.WGSDelka);
                if (showStartFlag && t.MistoVyjezdu != null) {
                    drawTrackMarker(map, null, mark, prvniZaznam.Rychlost, prvniZaznam.Cas, t.MistoVyjezdu, ctx, R.drawable.map_marker_big_green);
                } else {
                    drawTrackSmallMarker(map, null, mark, ctx, R.drawable.map_marker_small_green);
                }
                pH.put(countUniqueId(prvniZaznam.WGSSirka, prvniZaznam.WGSDelka), false);
            } else {
                Rtns.ShowAlertDialog(R.string.error, R.string.noPoints, ctx);
                return null;
            }

            // These bounds come from the first pass, so they cover every row, not only the sampled
            // segments. They do not handle tracks that cross the ±180° meridian.
            return new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
        }

    }

    /**
     * Computes the same bounds as drawTraceCursor without drawing. An empty cursor returns null
     * with no alert, and a missing route shows the noRoute alert. The cursor is left on its last
     * row.
     */
    public static LatLngBounds getLatLongBounds(Context ctx, Trasa t, HashMap<Double, Boolean> pH, boolean showStartFlag, boolean showFinishFlag) {

        double maxSpeed = Double.NEGATIVE_INFINITY;

        if (t == null || t.cPolohy == null) {
            Log.e("TEST", "TEST - noRoute message, MapUtils");
            Rtns.ShowAlertDialog(R.string.error, R.string.noRoute, ctx);
            return null;
        } else {
            double minLat, maxLat, minLng, maxLng;
            minLat = Double.POSITIVE_INFINITY;
            minLng = Double.POSITIVE_INFINITY;
            maxLat = Double.NEGATIVE_INFINITY;
            maxLng = Double.NEGATIVE_INFINITY;

            if (t.cPolohy.moveToFirst()) {
                do {
                    maxSpeed = Math.max(maxSpeed, t.cPolohy.getInt(t.cPolohy.getColumnIndex("rychlost")));
                    minLat = Math.min(t.cPolohy.getDouble(t.cPolohy.getColumnIndex("sirka")), minLat);
                    maxLat = Math.max(t.cPolohy.getDouble(t.cPolohy.getColumnIndex("sirka")), maxLat);
                    minLng = Math.min(t.cPolohy.getDouble(t.cPolohy.getColumnIndex("delka")), minLng);
                    maxLng = Math.max(t.cPolohy.getDouble(t.cPolohy.getColumnIndex("delka")), maxLng);

                } while (t.cPolohy.moveToNext());
            } else {
                // No rows, so no bounds.
                return null;
            }

            t.cPolohy.moveToLast();

            int count = t.cPolohy.getCount();

            if (count > MAX_POINTS) {
                Toast.makeText(ctx, R.string.tooMuchPoints, Toast.LENGTH_LONG).show();
            }

            return new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
        }

    }

    /**
     * Returns every row, in cursor order, as a GPSPoloha, with no sampling even when the toast
     * warns that there are too many points. t and its cursor must be non-null, since both are
     * dereferenced directly. An empty cursor gives an empty list.
     */
    public static java.util.List<GPSPoloha> getTrackData(Context ctx, Trasa t) {
        java.util.List<GPSPoloha> points = new ArrayList<GPSPoloha>();

        if (!t.cPolohy.moveToFirst()) {
            return points;
        }

        int count = t.cPolohy.getCount();

        if (count > MAX_POINTS) {
            Toast.makeText(ctx, R.string.tooMuchPoints, Toast.LENGTH_LONG).show();
        }

        do {
            GPSPoloha p = PolohyMeta.make(t.cPolohy);
            points.add(p);
        } while (t.cPolohy.moveToNext());

        return points;
    }

    /**
     * Walks the cursor backwards like drawTraceCursor but collects the points instead of drawing
     * them. Each segment adds its start and then its end, so the list holds two entries per
     * segment in reverse order. With 10 rows and i = 3, the pairs are rows (8,9), (9,6), (6,3) and
     * (0,1), which is 8 entries.
     */
    public static java.util.List<GPSPoloha> oldprocessTraceData(Context ctx, Trasa t, HashMap<Double, Boolean> pH, boolean showStartFlag, boolean showFinishFlag) {

        GPSPoloha prevZaznam = null;
        java.util.List<GPSPoloha> points = new ArrayList<GPSPoloha>();

        t.cPolohy.moveToLast();

        int count = t.cPolohy.getCount();

        if (count > MAX_POINTS) {
            Toast.makeText(ctx, R.string.tooMuchPoints, Toast.LENGTH_LONG).show();
        }
        // The sampling step, computed as in drawTraceCursor.
        int i = count / MAX_POINTS + 1;

        for (int k = count - 1; k > 0; --k) {
            if (k == count - 1) {
                PolohyMeta.make(t.cPolohy);
            }

            if (k - 1 == 0) {
                t.cPolohy.moveToPosition(k - 1);
                PolohyMeta.make(t.cPolohy);
            }

            if (k == 1 || k == count - 1) {
                t.cPolohy.moveToPosition(k - 1);
                points.add(PolohyMeta.make(t.cPolohy));
                t.cPolohy.moveToPosition(k);
                points.add(PolohyMeta.make(t.cPolohy));

            } else {
                if (k % i == 0) {
                    if (prevZaznam == null) {
                        t.cPolohy.moveToPosition(k - 1);
                        points.add(PolohyMeta.make(t.cPolohy));
                        t.cPolohy.moveToPosition(k);
                        points.add(PolohyMeta.make(t.cPolohy));

                    } else {
                        points.add(prevZaznam);
                        t.cPolohy.moveToPosition(k);
                        points.add(PolohyMeta.make(t.cPolohy));

                    }


                } else {
                    prevZaznam = PolohyMeta.make(t.cPolohy);

                }
            }

        }
        return points;

    }


    /**
     * Puts the drawable resource on a marker at latLng. A null m adds a new marker; otherwise the
     * given marker gets the icon and anchor and keeps its position. The anchor puts the point at
     * the horizontal centre, 92% of the icon height down.
     */
    public static void drawTrackSmallMarker(GoogleMap map, Marker m, LatLng latLng, Context ctx, int marker_color) {
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), marker_color);

        Bitmap bmp = Bitmap.createBitmap(bitmap.getScaledWidth(ctx.getResources().getDisplayMetrics()), bitmap.getScaledHeight(ctx.getResources().getDisplayMetrics()), Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(bmp);

        can.drawBitmap(bitmap, 0, 0, null);

        if (m == null) {
            m = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5F, 0.92F));
        } else {
            m.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            m.setAnchor(0.5F, 0.92F);
        }

    }

    /**
     * Like drawTrackSmallMarker, but the icon is the vehicle layer list that
     * Utils.createLayerListVariant5 builds for v and pozice. The marker sits at pozice's WGS
     * coordinates.
     */
    public static void drawSmallMarker(GoogleMap map, Marker m, Pozice pozice, Context ctx, Vozidlo v) {
        LatLng latLng = new LatLng(pozice.WGS_Sirka, pozice.WGS_Delka);
        Drawable draw = Utils.createLayerListVariant5(ctx, v, pozice);
        Bitmap bitmap = drawableToBitmap(draw);

        Bitmap bmp = Bitmap.createBitmap(bitmap.getScaledWidth(ctx.getResources().getDisplayMetrics()), bitmap.getScaledHeight(ctx.getResources().getDisplayMetrics()), Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(bmp);

        can.drawBitmap(bitmap, 0, 0, null);
        if (m == null) {
            m = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5F, 0.92F));
        } else {
            m.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            m.setAnchor(0.5F, 0.92F);
        }

    }

    /**
     * A BitmapDrawable returns its own backing bitmap. Any other drawable is rendered into a new
     * ARGB bitmap at its intrinsic size. Drawables with no intrinsic size report -1, and
     * Bitmap.createBitmap rejects that with an IllegalArgumentException.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Adds or updates a marker whose icon is the labelled bitmap from getTrackMarkerBitmap, with
     * the same 0.5/0.92 anchor as the small pins.
     */
    public static void drawTrackMarker(GoogleMap map, Marker m, LatLng latLng, int speed, String stamp, String pos, Context ctx, int marker_color) {
        Bitmap bmp = getTrackMarkerBitmap(speed, stamp, pos, ctx, marker_color);

        if (m == null) {
            m = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bmp)).anchor(0.5F, 0.92F));
        } else {
            m.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
            m.setAnchor(0.5F, 0.92F);
        }

    }

    /**
     * Paints two text lines onto the resource image, scaled to the display density. The first is
     * the place in white at 14 dp, cut to 170 dp with an ellipsis. The second is grey at 11 dp and
     * reads, for speed 42, "42 km/h ~ " followed by the formatted stamp. Text past the bitmap's
     * edge is clipped by the canvas.
     */
    public static Bitmap getTrackMarkerBitmap(int speed, String stamp, String pos, Context ctx, int marker_color) {
        Log.d("MapUtils", "getTrackMarkerBitmap()");
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), marker_color);
        Bitmap bmp = Bitmap.createBitmap(bitmap.getScaledWidth(ctx.getResources().getDisplayMetrics()), bitmap.getScaledHeight(ctx.getResources().getDisplayMetrics()), Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(bmp);

        can.drawBitmap(bitmap, 0, 0, null);

        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        p.setTextSize(KJPda.convertToDp(14));
        p.setColor(Color.WHITE);
        CharSequence space = TextUtils.ellipsize(pos, p, KJPda.convertToDp(170), TextUtils.TruncateAt.END);
        can.drawText(space.toString(), /* x= */KJPda.convertToDp(50), /* y= */KJPda.convertToDp(25), p);

        p.setTextSize(KJPda.convertToDp(11));
        p.setColor(Color.parseColor("#BBBBBB"));
        can.drawText(speed + " km/h" + " ~ " + Utils.getCorrectTime("dd.MM.yyyy HH:mm", stamp), /* x= */KJPda.convertToDp(50), /* y= */KJPda.convertToDp(40), p);

        return bmp;
    }

    /**
     * Draws the same two lines as getTrackMarkerBitmap, but in raw pixels. The drawable is
     * rendered at 220×60 px, the text is 12 and 9 px, and the place is cut to 160 px. Nothing here
     * scales with density.
     */
    public static Bitmap getOLTrackBigMarkerBitmap(int speed, String stamp, String pos, Context ctx, int marker_color) {
        Log.d("MapUtils", "getTrackMarkerBitmap()");
        Bitmap bmp = Utils.getBitmapFromDrawable(ctx.getResources().getDrawable(marker_color), 220, 60);
        Canvas can = new Canvas(bmp);

        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        p.setTextSize(12);
        p.setColor(Color.WHITE);
        CharSequence space = TextUtils.ellipsize(pos, p, 160, TextUtils.TruncateAt.END);
        can.drawText(space.toString(), /* x= */40, /* y= */24, p);

        p.setTextSize(9);
        p.setColor(Color.parseColor("#BBBBBB"));
        can.drawText(speed + " km/h" + " ~ " + Utils.getCorrectTime("dd.MM.yyyy HH:mm", stamp), /* x= */40, /* y= */36, p);

        return bmp;
    }

    /**
     * Paints the vehicle card: a dark header with v.Nazev, then a white body with place, date,
     * speed and driver rows. A fix older than the record gets a taller bitmap, shows
     * DatumGPSPlatna in the date row and starts the ticker. Otherwise the card is static and shows
     * Datum. pPozice.Datum must be non-null in the check below, since equals is called on it.
     */
    public static void drawBigMarker(final GoogleMap map, Marker marker, final Pozice pPozice, final Vozidlo v, final Context ctx) {

        // Stops any ticker left from an earlier call, and its frame still being drawn, before either
        // branch draws. The second branch leaves running unchanged and relies on this to stop the
        // old loop.
        UIHandler.removeCallbacks(runnable);
        animationTask.cancel(true);

        // the last valid GPS fix is older than the record: show it and scroll a warning below the details
        if (pPozice.DatumGPSPlatna != null && !pPozice.Datum.equals(pPozice.DatumGPSPlatna) && !Utils.getCorrectTime("dd.MM.yyyy HH:mm", pPozice.DatumGPSPlatna).equals("01.01.0001 00:00")) {
            // Set before the first post, since the runnable checks it on every tick.
            running = true;
            MapUtils.context = ctx;
            Drawable draw = Utils.createLayerListVariant5(ctx, v, pPozice);
            Bitmap bitmap = drawableToBitmap(draw);
            // The icon's scaled size plus 210 dp in width and 150 dp in height. The extra height
            // leaves room for the warning row, and the canvas width sets every ellipsize limit
            // below.
            final Bitmap bmp = Bitmap.createBitmap(bitmap.getScaledWidth(ctx.getResources().getDisplayMetrics()) + KJPda.convertToDp(210), bitmap.getScaledHeight(ctx.getResources().getDisplayMetrics()) + KJPda.convertToDp(150), Bitmap.Config.ARGB_8888);
            final Canvas can = new Canvas(bmp);


            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#213F5E"));
            // These layout values go into the static fields, not locals, because AnimationTask
            // reads startXDown and startYDown when drawing later frames.
            startX = KJPda.convertToDp(38);
            int headerTop = KJPda.convertToDp(11);
            int headerWidth = KJPda.convertToDp(350);
            int headerHeight = KJPda.convertToDp(30);


            can.drawRect(startX, headerTop, headerWidth + startX, headerHeight + headerTop, paint);

            paint.setColor(Color.parseColor("#FFFFFF"));
            startXDown = startX + KJPda.convertToDp(5);
            startYDown = headerTop + headerHeight;
            widthDown = headerWidth - (startXDown - startX);
            heightDown = startXDown + KJPda.convertToDp(100);

            // drawRect takes left, top, right and bottom, so widthDown and heightDown act as
            // coordinates here, not sizes. At a scale of 1 the body spans (43, 41) to (345, 143).
            can.drawRect(startXDown, startYDown, widthDown, heightDown, paint);
            // The vehicle icon is drawn after both rectangles, so it lies over them at the canvas
            // origin.
            can.drawBitmap(bitmap, 0, 0, null);

            // A fresh paint for this card. AnimationTask keeps using it, and the bold typeface set
            // below stays on it, so the scrolling warning is bold too.
            color = new TextPaint(Paint.ANTI_ALIAS_FLAG);

            color.setTextSize(KJPda.convertToDp(13));
            color.setColor(Color.WHITE);

            // Resetting marginLeft to 20 dp restarts the scroll from its initial position on every
            // call.
            stepByY = 20;
            marginTop = KJPda.convertToDp(20);
            marginLeft = KJPda.convertToDp(20);

            CharSequence space = TextUtils.ellipsize(v.Nazev, color, can.getWidth() - (marginLeft + startXDown), TextUtils.TruncateAt.END);
            can.drawText(space.toString(), /* x= */marginLeft + startXDown,/* y= */headerTop + KJPda.convertToDp(20), color);


            color.setTextSize(KJPda.convertToSp(11));
            color.setColor(Color.parseColor("#AAAAAA"));
            // At a scale of 1 the rows fall at y = 20 + 41 + 20n, that is 61, 81, 101 and 121. The
            // warning row is at 141.
            can.drawText(ctx.getString(R.string.place) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 0, color);
            can.drawText(ctx.getString(R.string.date) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 1, color);
            can.drawText(ctx.getString(R.string.speed) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 2, color);
            can.drawText(ctx.getString(R.string.driver) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 3, color);

            color.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            // Values start 60 dp right of the labels and are cut to the space left on the canvas.
            int place = marginLeft + startXDown + KJPda.convertToDp(60);

            // The vehicle's own posledniPozice takes precedence over pPozice for the place row.
            if (v.posledniPozice != null) {
                space = TextUtils.ellipsize(v.posledniPozice.Misto, color, can.getWidth() - place, TextUtils.TruncateAt.END);

                can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 0, color);

            } else if (pPozice != null) {
                space = TextUtils.ellipsize(pPozice.Misto, color, can.getWidth() - place, TextUtils.TruncateAt.END);

                can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 0, color);
            }

            space = TextUtils.ellipsize(Utils.getCorrectTime("dd.MM.yyyy HH:mm", pPozice.DatumGPSPlatna), color, can.getWidth() - place, TextUtils.TruncateAt.END);

            can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 1, color);

            // A finished position (Ukoncena) shows 0.00. "%.2f" uses the default locale, so 52.5
            // prints as "52.50 km/h", or with a comma where the locale uses one.
            space = TextUtils.ellipsize(String.format("%.2f", pPozice.Ukoncena ? 0.0 : pPozice.Rychlost) + " km/h", color, can.getWidth() - place, TextUtils.TruncateAt.END);

            can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 2, color);


            // The driver row keeps only its label when Ridic is null.
            if (v.Ridic != null) {
                space = TextUtils.ellipsize(v.Ridic, color, can.getWidth() - place, TextUtils.TruncateAt.END);
                can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 3, color);
            }


            if (marker == null) {
                (marker = map.addMarker(new MarkerOptions().position(new LatLng(pPozice.WGS_Sirka, pPozice.WGS_Delka)).icon(BitmapDescriptorFactory.fromBitmap(bmp)).anchor(0.12F, 0.28F))).showInfoWindow();
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                marker.setAnchor(0.12F, 0.28F);
                marker.showInfoWindow();
            }

            // Rectangle over date float
            can.clipRect(marginLeft + startXDown - KJPda.convertToDp(20), marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 - KJPda.convertToDp(10), marginLeft + startXDown + KJPda.convertToDp(1000), marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 + KJPda.convertToDp(10));
            // The clip set just above stays on this canvas. With marginLeft at 20 dp, it confines
            // every later frame to a band starting at startXDown, 10 dp above and below the
            // warning row.
            animatedMarker = marker;

            // Each tick cancels the previous frame's task and runs a new one on the shared canvas
            // and bitmap. It then reposts itself 300 ms later, so the text moves 10 dp about three
            // times a second.
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        animationTask.cancel(true);
                        animationTask = new AnimationTask();
                        animationTask.execute(new AnimaceGpsData(can, bmp, map, animatedMarker, pPozice, v, ctx));
                        UIHandler.postDelayed(runnable, 300);
                    }
                }
            };

            // The first frame is drawn as soon as the main looper reaches this post.
            UIHandler.post(runnable);

        } else {
            // No ticker starts here. The old one was already removed at the top, and running keeps
            // whatever value it had.
            MapUtils.context = ctx;
            Drawable draw = Utils.createLayerListVariant5(ctx, v, pPozice);
            Bitmap bitmap = drawableToBitmap(draw);
            // Only 65 dp is added to the height, because there is no warning row.
            Bitmap bmp = Bitmap.createBitmap(bitmap.getScaledWidth(ctx.getResources().getDisplayMetrics()) + KJPda.convertToDp(210), bitmap.getScaledHeight(ctx.getResources().getDisplayMetrics()) + KJPda.convertToDp(65), Bitmap.Config.ARGB_8888);
            Canvas can = new Canvas(bmp);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#213F5E"));
            startX = KJPda.convertToDp(38);
            int headerTop = KJPda.convertToDp(11);
            int headerWidth = KJPda.convertToDp(350);
            int headerHeight = KJPda.convertToDp(30);

            can.drawRect(startX, headerTop, headerWidth + startX, headerHeight + headerTop, paint);

            paint.setColor(Color.parseColor("#FFFFFF"));
            startXDown = startX + KJPda.convertToDp(5);
            startYDown = headerTop + headerHeight;
            widthDown = headerWidth - (startXDown - startX);
            heightDown = startXDown + KJPda.convertToDp(100);

            can.drawRect(startXDown, startYDown, widthDown, heightDown, paint);
            can.drawBitmap(bitmap, 0, 0, null);

            color = new TextPaint(Paint.ANTI_ALIAS_FLAG);


            color.setTextSize(KJPda.convertToDp(13));
            color.setColor(Color.WHITE);

            stepByY = 20;
            marginTop = KJPda.convertToDp(20);
            marginLeft = KJPda.convertToDp(20);

            CharSequence space = TextUtils.ellipsize(v.Nazev, color, can.getWidth() - (marginLeft + startXDown), TextUtils.TruncateAt.END);
            can.drawText(space.toString(), /* x= */marginLeft + startXDown,/* y= */headerTop + KJPda.convertToDp(20), color);


            color.setTextSize(KJPda.convertToSp(11));
            color.setColor(Color.parseColor("#AAAAAA"));
            can.drawText(ctx.getString(R.string.place) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 0, color);
            can.drawText(ctx.getString(R.string.date) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 1, color);
            can.drawText(ctx.getString(R.string.speed) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 2, color);
            can.drawText(ctx.getString(R.string.driver) + ":", marginLeft + startXDown, marginTop + startYDown + KJPda.convertToDp(stepByY) * 3, color);

            color.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            int place = marginLeft + startXDown + KJPda.convertToDp(60);

            if (v.posledniPozice != null) {
                space = TextUtils.ellipsize(v.posledniPozice.Misto, color, can.getWidth() - place, TextUtils.TruncateAt.END);
                can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 0, color);

            } else if (pPozice != null) {
                space = TextUtils.ellipsize(pPozice.Misto, color, can.getWidth() - place, TextUtils.TruncateAt.END);
                can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 0, color);
            }

            // This branch shows the record time Datum, where the stale-fix branch shows
            // DatumGPSPlatna.
            space = TextUtils.ellipsize(Utils.getCorrectTime("dd.MM.yyyy HH:mm", pPozice.Datum), color, can.getWidth() - place, TextUtils.TruncateAt.END);

            can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 1, color);

            space = TextUtils.ellipsize(String.format("%.2f", pPozice.Ukoncena ? 0.0 : pPozice.Rychlost) + " km/h", color, can.getWidth() - place, TextUtils.TruncateAt.END);

            can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 2, color);


            if (v.Ridic != null) {
                space = TextUtils.ellipsize(v.Ridic, color, can.getWidth() - place, TextUtils.TruncateAt.END);
                can.drawText(space.toString(), place, marginTop + startYDown + KJPda.convertToDp(stepByY) * 3, color);
            }


            // A marker created here is not stored in animatedMarker. The anchor's 0.46 matches
            // this shorter bitmap.
            if (marker == null) {
                map.addMarker(new MarkerOptions().position(new LatLng(pPozice.WGS_Sirka, pPozice.WGS_Delka)).icon(BitmapDescriptorFactory.fromBitmap(bmp)).anchor(0.12F, 0.46F)).showInfoWindow();
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                marker.setAnchor(0.12F, 0.46F);
                marker.showInfoWindow();
            }

            // Rectangle over date float
            can.clipRect(marginLeft + startXDown - KJPda.convertToDp(20), marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 - KJPda.convertToDp(10), marginLeft + startXDown + KJPda.convertToDp(1000), marginTop + startYDown + KJPda.convertToDp(stepByY) * 4 + KJPda.convertToDp(10));

        }
    }

    /**
     * Folds a coordinate pair into a key rounded to five decimals. For latitude 50 and longitude
     * 14, temp is 64, 64 × 65 × 0.5 = 2080, and 2080 + 1,400,000 = 1,402,080, which gives 14.0208.
     * Boxing it lets it serve as a HashMap key.
     */
    public static Double countUniqueId(double latitude, double longitude) {
        double temp = latitude + longitude;
        return Math.round(((temp * (1 + temp) * 0.5) + longitude * 100000)) / 100000.0;
    }

    /**
     * Maps speed/maxSpeed on a scale from green through yellow to red, with blue always 0. With
     * max 100: speed 0 gives (0,255,0), speed 25 gives (127,255,0), speed 50 gives (255,255,0),
     * and speed 100 gives (255,0,0). If maxSpeed and speed are both 0, the ratio is NaN, both
     * channels cast to 0, and the colour is black.
     */
    public static int findPointColor(int speed, double maxSpeed) {
        double red = 1.0, green = 1.0, blue = 0.0;
        double tSpeed = 0.0;
        tSpeed = speed / maxSpeed;
        if (tSpeed < 0) tSpeed = 0;
        double inversedSpeed = 1 - tSpeed;

        // red is 1 while inversedSpeed is below 0.5, and 2 × tSpeed otherwise. green is 1 while
        // inversedSpeed is above 0.5, and 2 × inversedSpeed otherwise.
        red = (1.5 - inversedSpeed) > 1 ? 1 : ((1.5 - inversedSpeed) - 0.5) * 2;
        green = inversedSpeed + 0.5 > 1 ? 1 : (inversedSpeed) * 2;
        return Color.argb(255, (int) (255 * red), (int) (255 * green), (int) (255 * blue));
    }

    /**
     * Adds two 3 dp polylines. latLng[1] is coloured by top and latLng[0] by traffic, and
     * latLng[0] is added second. A null array draws nothing.
     */
    public static void drawTrafficRoute(GoogleMap map, LatLng[][] latLng, double top, double traffic) {
        if (latLng == null) {
            return;
        }
        PolylineOptions topLine = new PolylineOptions().color(getColorFromStatus(traffic)).width(KJPda.convertToDp(3)).add(latLng[0]);
        map.addPolyline(new PolylineOptions().color(getColorFromStatus(top)).width(KJPda.convertToDp(3)).add(latLng[1]));
        map.addPolyline(topLine);
    }

    /**
     * Ten colours at alpha 180, running from red through orange and yellow to green. The last two
     * are identical, so indexes 8 and 9 give the same green.
     */
    private static int[] colors = {Color.argb(180, 216, 18, 18), Color.argb(180, 230, 66, 24), Color.argb(180, 243, 115, 31), Color.argb(180, 244, 149, 35), Color.argb(180, 245, 183, 40), Color.argb(180, 246, 201, 38), Color.argb(180, 246, 220, 39), Color.argb(180, 188, 214, 46), Color.argb(180, 149, 205, 66), Color.argb(180, 149, 205, 66)};

    /**
     * top is scaled by 9 and truncated toward zero: 0.5 gives 4.5, then 4, then colors[4], and 1.0
     * gives colors[9]. The exact values -1 and -2 return a faint black and a fully transparent
     * white instead of reading the table.
     */
    public static int getColorFromStatus(double top) {
        int t = (int) (top * 9);
        t = t > 9 ? 9 : t;
        t = t < -2 ? -2 : t;


        if (top == -1) {
            return Color.argb(65, 0, 0, 0);
        } else if (top == -2) {
            return Color.argb(0, 255, 255, 255);
        }
        return colors[t];
    }

    public static LatLng[][] makeDoubleLinesFromLine(List<LatLng> where, double width) {
        // Copies the list into an array and delegates.
        return makeDoubleLinesFromLine(where.toArray(new LatLng[where.size()]), width);
    }

    /**
     * Builds two lines offset to either side of the path, both moving with width over the
     * segment's length in metres. Fewer than two points returns null. Each offset swaps the
     * segment's longitude and latitude deltas, scaled by 0.65 and 1.6, to push perpendicular to
     * it. Two equal consecutive points make the distance 0 and the offsets NaN.
     */
    public static LatLng[][] makeDoubleLinesFromLine(LatLng[] where, double width) {
        if (where.length < 2) {
            return null;
        }
        LatLng[][] ret = new LatLng[2][];

        List<LatLng> line0 = new ArrayList<>(), line1 = new ArrayList<>();
        double xDir = 0.65;
        double yDir = 1.6;
        LatLng curr = where[0];
        LatLng next = where[1];
        xDir = width / DistanceCalculator.CalculationByDistance(curr, next) * xDir;
        yDir = width / DistanceCalculator.CalculationByDistance(curr, next) * yDir;
        double oldXDir = next.longitude - curr.longitude;
        double oldYDir = next.latitude - curr.latitude;

        xDir = xDir * oldXDir;
        yDir = yDir * oldYDir;

        line0.add(new LatLng(curr.latitude - xDir, curr.longitude + yDir));
        line1.add(new LatLng(curr.latitude + xDir, curr.longitude - yDir));

        curr = next;
        LatLng last0 = new LatLng(curr.latitude - xDir, curr.longitude + yDir);
        LatLng last1 = new LatLng(curr.latitude + xDir, curr.longitude - yDir);


        // Interior vertex curr: tmp0 and tmp1 come from the outgoing segment, and last0 and last1
        // from the incoming one. Their midpoint on side 0 decides how the corner is joined.
        for (int i = 1; i < where.length - 1; ++i) {
            next = where[i + 1];
            xDir = width / DistanceCalculator.CalculationByDistance(curr, next) * 0.65;
            yDir = width / DistanceCalculator.CalculationByDistance(curr, next) * 1.6;

            oldXDir = next.longitude - curr.longitude;
            oldYDir = next.latitude - curr.latitude;

            xDir = xDir * oldXDir;
            yDir = yDir * oldYDir;
            LatLng tmp0 = new LatLng(curr.latitude - xDir, curr.longitude + yDir);
            LatLng tmp1 = new LatLng(curr.latitude + xDir, curr.longitude - yDir);

            LatLng midpoint = new LatLng((last0.latitude + tmp0.latitude) / 2, (last0.longitude + tmp0.longitude) / 2);
            double distance = DistanceCalculator.CalculationByDistance(midpoint, curr);
            double scale = 100;
            // With width 10 and the midpoint 8 m from the vertex, scale is 100/64 ≈ 1.56. The
            // single corner point then lands about 12.5 m out, along the vertex-to-midpoint
            // direction. Within 1 m, scale stays 100.
            if (distance > 1) {
                scale = width * width / (distance * distance);
            }
            // scale < 6 means the midpoint is farther than about 0.41 × width from the vertex, and
            // one mitred point per side is added. Otherwise both segment ends are kept. Side 1
            // mirrors side 0's midpoint through the vertex.
            if (scale < 6.0) {
                line0.add(new LatLng(curr.latitude - (curr.latitude - midpoint.latitude) * scale, curr.longitude - (curr.longitude - midpoint.longitude) * scale));
                line1.add(new LatLng(curr.latitude + (curr.latitude - midpoint.latitude) * scale, curr.longitude + (curr.longitude - midpoint.longitude) * scale));
            } else {
                line0.add(last0);
                line0.add(tmp0);
                line1.add(last1);
                line1.add(tmp1);
            }
            // The outgoing segment's offset, applied at its far end, becomes the incoming end for
            // the next vertex.
            last0 = new LatLng(next.latitude - xDir, next.longitude + yDir);
            last1 = new LatLng(next.latitude + xDir, next.longitude - yDir);
            curr = next;
        }

        // Each line gets one start point, one or two points per interior vertex and this end
        // point. Two input points give exactly two points per line.
        line0.add(last0);
        line1.add(last1);

        ret[0] = new LatLng[line0.size()];
        ret[1] = new LatLng[line1.size()];
        line0.toArray(ret[0]);
        line1.toArray(ret[1]);

        return ret;
    }

    /**
     * Great-circle distance in metres by the haversine formula, using a mean Earth radius of
     * 6,371,000 m. One degree of latitude along a meridian comes out at about 111,195 m.
     */
    public static class DistanceCalculator {
        private static final double Radius = 6371000;

        public static double CalculationByDistance(LatLng cur, LatLng targ) {
            double lat1 = cur.latitude;
            double lat2 = targ.latitude;
            double lon1 = cur.longitude;
            double lon2 = targ.longitude;
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);

            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                            Math.sin(dLon / 2) * Math.sin(dLon / 2);
            // Using atan2 on √a and √(1−a) keeps c within 0 to π.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

            return c * Radius;
        }
    }


    /**
     * One frame of the warning scroll. doInBackground draws on the canvas shared with
     * drawBigMarker, and onPostExecute pushes the result to the marker on the main thread. It
     * depends on MapUtils.context, color and the layout fields that drawBigMarker has already set.
     */
    public static class AnimationTask extends AsyncTask<AnimaceGpsData, Void, AnimaceGpsData> {
        @Override
        protected AnimaceGpsData doInBackground(AnimaceGpsData... params) {
            AnimaceGpsData data = params[0];
            Context context = MapUtils.context;
            // The warning reads as the localised mismatch label plus the record time Datum, not
            // the GPS time shown in the date row.
            String text = context.getString(R.string.errorGPSTimeNotCorresponding) + ": " + Utils.getCorrectTime("dd.MM.yyyy HH:mm", data.getPosition().Datum);
            float ms = color.measureText(text);
            // At a scale of 1, a 200 px text moves 20, 10, 0 … −200 and then jumps back to 20.
            // That is 23 positions, about 7 seconds per pass at 300 ms a tick.
            if (MapUtils.marginLeft <= (int) (-ms)) {
                MapUtils.marginLeft = KJPda.convertToDp(20);
            } else {
                MapUtils.marginLeft -= KJPda.convertToDp(10);
            }
            color.setColor(Color.WHITE);
            // Blanks the warning band from 20 dp left of the text's new start to far right, which
            // erases the previous frame's text.
            data.getCan().drawRect(marginLeft + MapUtils.startXDown - KJPda.convertToDp(20), marginTop + MapUtils.startYDown + KJPda.convertToDp(stepByY) * 4 - KJPda.convertToDp(10), marginLeft + MapUtils.startXDown + KJPda.convertToDp(1000), marginTop + MapUtils.startYDown + KJPda.convertToDp(stepByY) * 4 + KJPda.convertToDp(10), color);
            color.setColor(Color.parseColor("#AAAAAA"));
            data.getCan().drawText(text, MapUtils.marginLeft + MapUtils.startXDown, MapUtils.marginTop + MapUtils.startYDown + KJPda.convertToDp(MapUtils.stepByY) * 4, MapUtils.color);
            color.setColor(Color.WHITE);
            // Blanks the first 20 dp after startXDown after the text is drawn, so the scrolling
            // text seems to pass under a fixed left margin.
            data.getCan().drawRect(startXDown, MapUtils.marginTop + MapUtils.startYDown + KJPda.convertToDp(MapUtils.stepByY) * 4 - KJPda.convertToDp(10), MapUtils.startXDown + KJPda.convertToDp(20), MapUtils.marginTop + MapUtils.startYDown + KJPda.convertToDp(MapUtils.stepByY) * 4 + KJPda.convertToDp(10), MapUtils.color);
            // Blanks the band from width − 80 dp to width, which is x 270 to 350 at a scale of 1.
            // The static width here is the header width from class load.
            data.getCan().drawRect(MapUtils.width - KJPda.convertToDp(80), MapUtils.marginTop + MapUtils.startYDown + KJPda.convertToDp(MapUtils.stepByY) * 4 - KJPda.convertToDp(10), MapUtils.width, MapUtils.marginTop + MapUtils.startYDown + KJPda.convertToDp(MapUtils.stepByY) * 4 + KJPda.convertToDp(10), MapUtils.color);
            return data;
        }

        /**
         * A new descriptor is made on each frame from the bitmap that doInBackground has just
         * drawn on, and it is set on the marker.
         */
        @Override
        protected void onPostExecute(AnimaceGpsData data) {
            // When drawBigMarker gets no marker, animatedMarker is null. The first frame then clears the whole
            // map and adds its own marker, and later frames only replace its icon.
            if (MapUtils.animatedMarker != null) {
                MapUtils.animatedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(data.getBitmap()));
            } else {
                data.getMap().clear();
                MapUtils.animatedMarker = data.getMap().addMarker(new MarkerOptions().position(new LatLng(data.getPosition().WGS_Sirka, data.getPosition().WGS_Delka)).icon(BitmapDescriptorFactory.fromBitmap(data.getBitmap())).anchor(0.12F, 0.28F));
                if (MapUtils.animatedMarker != null) {
                    MapUtils.animatedMarker.showInfoWindow();
                }
            }

        }
    }

    /**
     * Draws a 260 × 90 pixel popup: a 20px header with the name, then four rows 15px apart, with
     * labels at x 30 and values at x 105, each value up to 120px wide. The speed argument fills the
     * speed row. PNG ignores the quality value of 100, and Base64.DEFAULT wraps lines, so the
     * returned string contains newlines.
     */
    public static String getVehiclePopupBase64(Context ctx, String name, String where, String time, String speed, String driver) {
        Bitmap popupBitmap = Bitmap.createBitmap(260, 90, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(popupBitmap);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);

        bp.setColor(Color.parseColor("#213F5E"));

        // The header band is filled before the name is drawn, so the white text lies on top of it.
        can.drawRect(0, 0, 260, 20, bp);

        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(14);

        // The name gets 225 px from x 30, which ends at 255 inside the 260 px width.
        CharSequence cs = TextUtils.ellipsize(name, p, 225, TextUtils.TruncateAt.END);
        can.drawText(cs.toString(), 30, 15, p);

        bp.setColor(Color.parseColor("#FFFFFF"));
        can.drawRect(0, 20, 260, 90, bp);

        p.setTextSize(12);
        p.setColor(Color.parseColor("#444444"));

        // Labels in grey at 12 px, cut to 100 px each, at y 35, 50, 65 and 80.
        CharSequence cs_n = TextUtils.ellipsize(ctx.getString(R.string.place) + ":", p, 100, TextUtils.TruncateAt.END);
        can.drawText(cs_n.toString(), 30, 35, p);

        cs_n = TextUtils.ellipsize(ctx.getString(R.string.date) + ":", p, 100, TextUtils.TruncateAt.END);
        can.drawText(cs_n.toString(), 30, 50, p);

        cs_n = TextUtils.ellipsize(ctx.getString(R.string.speed) + ":", p, 100, TextUtils.TruncateAt.END);
        can.drawText(cs_n.toString(), 30, 65, p);

        cs_n = TextUtils.ellipsize(ctx.getString(R.string.driver) + ":", p, 100, TextUtils.TruncateAt.END);

        can.drawText(cs_n.toString(), 30, 80, p);

        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Values are bold and cut to 120 px from x 105, so they end by x 225.
        cs_n = TextUtils.ellipsize(where, p, 120, TextUtils.TruncateAt.END);
        can.drawText(cs_n.toString(), 105, 35, p);

        cs_n = TextUtils.ellipsize(time, p, 120, TextUtils.TruncateAt.END);
        can.drawText(cs_n.toString(), 105, 50, p);

        cs_n = TextUtils.ellipsize(speed, p, 120, TextUtils.TruncateAt.END);
        can.drawText(cs_n.toString(), 105, 65, p);

        cs_n = TextUtils.ellipsize(driver, p, 120, TextUtils.TruncateAt.END);
        can.drawText(cs_n.toString(), 105, 80, p);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes the bitmap as PNG into memory before it is converted to Base64.
        popupBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();

        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

}
