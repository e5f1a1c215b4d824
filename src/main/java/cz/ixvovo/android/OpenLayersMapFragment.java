/*
 * Draws the vehicle's last position, its last track, several vehicles' positions or the nearest
 * unit inside a WebView page by sending it JavaScript. Server answers arrive in onResponse;
 * positions are saved by SaveTask and come back through onSaveTaskEnd, and a track's points are
 * then read by loader 0, whose onLoadFinished calls redraw. redraw picks the show method from the
 * activity's map mode. Each show method starts a script with begin(), adds markers whose PNG icons
 * it stores in the icons map under the marker's key, and hands the script to draw(), which keeps
 * it as lastScript. The refresh code decides which request refreshMap repeats.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLngBounds;

import cz.ixvovo.android.common.DRPFilter;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.OrientationDataFragment;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.common.WebAppParentInterface;
import cz.ixvovo.android.model.CallAktualniPoziceViceVozidel;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.PositionTypVrstvy;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.MapMenu;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Map tab drawn by the page assets/openlayers_map.html in a WebView: the OpenLayers twin of
 * GoogleMapsFragment. Every draw is one script of the page's functions carrying the coordinates,
 * titles and icon keys; the page fetches the icons through MapInterface.getIconBase64Data.
 */
public class OpenLayersMapFragment extends FragmentRoot implements MapMenu.MapMenuListener, KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener, LoaderManager.LoaderCallbacks<Cursor>, FragHeader.HeaderListener {
    /**
     * Static, so shared by every instance; when set, a null track result triggers one more track
     * request instead of the no-route alert.
     */
    public static boolean authRefresh;
    /**
     * Set while a search runs; onResume then asks the activity for the searched car instead of
     * loading the last position.
     */
    public boolean isInSearch;

    private static final String TAG = "OpenLayersTrackMap";
    /** Douglas-Peucker tolerance in millionths of a degree (about 1 m per 10). */
    private static final double DRP_TOLERANCE = 20;

    /** 1 last position, 2 last track, 3 several vehicles; 0 requests nothing (as in GoogleMapsFragment). */
    private int refresh;
    /**
     * check makes onResume load only once per created view; loadPositionOnResume false makes that
     * load the last track; nearestSmall shrinks the nearest-unit marker after a click.
     */
    private boolean check, loadPositionOnResume, nearestSmall;
    /**
     * Latest results, kept so redraw and marker clicks can draw again without a new request.
     */
    private Pozice posledniPozice, nejblizsiPoziceJednotky;
    private Pozice[] posledniViceVozidel;
    private Trasa posledniTrasa;
    private MapMenu mapMenu;
    private FragHeader header;
    private WebView webView;
    /** The last drawing script, run again when the page has finished loading. */
    private String lastScript;
    /**
     * Holds the marker-size and popup flags, looked up by tag; the show methods and marker clicks
     * read it, so it must be present before they run.
     */
    private OrientationDataFragment orientationData;
    /** Icon key -> base64 PNG, read by the page through getIconBase64Data. */
    private final Map<String, String> icons = new ConcurrentHashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientationData = (OrientationDataFragment) getActivity().getSupportFragmentManager().findFragmentByTag("orientationData");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_openlayers_map, container, false);

        webView = (WebView) v.findViewById(R.id.olMapView);
        // JavaScript must be on for the page to run and for the drawing scripts to be evaluated.
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches MapInterface as the global object Android.
        webView.addJavascriptInterface(new MapInterface(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Replays the latest drawing once the page has loaded, covering draws made while
                // it was still loading.
                if (lastScript != null) {
                    Utils.evaluateJavascript(view, lastScript);
                }
            }
        });
        webView.loadUrl("file:///android_asset/openlayers_map.html");

        mapMenu = (MapMenu) v.findViewById(R.id.mapMenu);
        mapMenu.setMapMenuListener(this);

        // Both flags are reset for each created view, so the first onResume after this loads data.
        check = true;
        loadPositionOnResume = true;

        // NejblizsiJednotka leaves refresh as it is; a new instance holds 0 there, so refreshMap
        // requests nothing in that mode.
        switch (((ActivityTabHost) getActivity()).getMapMode()) {
            case Poloha:
                refresh = 1;
                mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.position);
                break;
            case Trasa:
                refresh = 2;
                // In track mode the first onResume fetches the last track instead of the position.
                loadPositionOnResume = false;
                mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.track);
                break;
            case ViceVozidel:
                refresh = 3;
                mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.morePositions);
                break;
            case NejblizsiJednotka:
                mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.nearestUnitPosition);
                break;
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (header == null) {
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        }
        header.setupForMap();
        header.setHeaderListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTabHost tabHost = (ActivityTabHost) getActivity();

        // Without a connection nothing is loaded and check stays true, so the next resume tries
        // again.
        if (haveNetworkConnection()) {
            if (check) {
                // The map shows: its use is logged once per view, for the vehicles it shows.
                if (refresh == 3) {
                    // The ids are those of the vehicles selected in the content provider.
                    int[] ids = VozidloMeta.getVybranaVozidlaIds(tabHost.getContentResolver());
                    Vozidlo.getVicePozic(getFragmentManager(), this, ids, true);
                    tabHost.mapLog(ids);
                } else {
                    if (!loadPositionOnResume) {
                        getVehicle().getPosledniTrasa(getFragmentManager(), this, true, true);
                        // Later loads go back to the position.
                        loadPositionOnResume = true;
                    } else if (!isInSearch) {
                        getVehicle().getPosledniPozice(getFragmentManager(), this, true);
                    } else {
                        tabHost.getSearchedCar();
                    }
                    tabHost.mapLog();
                }
                check = false;
            }
        } else {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying loader 0 stops cursor updates while paused; the next track result starts it
        // again.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onStop() {
        // Auto-refresh is stopped and both toggles unchecked, so the menu shows them off when the
        // tab comes back.
        mapMenu.stopAutorefreshingMap();
        mapMenu.mapRefresh.setChecked(false);
        mapMenu.mapSearch.setChecked(false);
        super.onStop();
    }

    public boolean haveNetworkConnection() {
        NetworkInfo info = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    /** Builds one call of a page function; strings become JS string literals. */
    static String call(String function, Object... args) {
        // For example call("setCenter", 50.1, 14.4, 16) gives setCenter(50.1,14.4,16); and a
        // String argument "v7" is written as "v7" in quotes.
        StringBuilder sb = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(',');
            // Numbers are written with toString; every other argument is cast to String, and
            // JSONObject.quote adds quotes and escapes quotes, backslashes and control characters
            // in place names.
            sb.append(args[i] instanceof Number ? args[i].toString() : JSONObject.quote((String) args[i]));
        }
        return sb.append(");").toString();
    }

    /** A new drawing script: clears the page and sets the layer kept in ActivityTabHost. */
    private StringBuilder begin() {
        // Every drawing starts from an empty map, so each script describes the whole scene.
        return new StringBuilder("clearMap();").append(call("setLayer", ((ActivityTabHost) getActivity()).getMapType()));
    }

    private void draw(CharSequence script) {
        // Saved before it runs so onPageFinished can replay it.
        lastScript = script.toString();
        Utils.evaluateJavascript(webView, lastScript);
    }

    private static String png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless; the quality value 100 does not change the output for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 text on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Vehicle marker "v"+id; a big one also gets the popup "p"+id. */
    private void vehicleMarker(StringBuilder js, Pozice p, Vozidlo v, boolean big) {
        String id = String.valueOf(p.VozidloID);
        // Icons are keyed by vehicle id, so drawing the same vehicle again replaces its icon,
        // while entries of vehicles no longer drawn stay in the map.
        icons.put("v" + id, png(Utils.getBitmapFromDrawable(Utils.createLayerListVariant5(getActivity(), v, p), Utils.olVehicleMarkerWidth, Utils.olVehicleMarkerHeight)));
        if (big) {
            // The popup shows speed 0 for a finished ride and an empty driver when none is set;
            // the speed is cut to whole km/h.
            icons.put("p" + id, MapUtils.getVehiclePopupBase64(getActivity(), v.Nazev, p.Misto, Utils.getCorrectTime("dd.MM.yyyy HH:mm", p.Datum), (int) (p.Ukoncena ? 0 : p.Rychlost) + " km/h", v.Ridic == null ? "" : v.Ridic));
        }
        // The marker id and the icon key are the same string, so getIconBase64Data finds the icon
        // stored above.
        js.append(call("addMarker", "v" + id, p.WGS_Sirka, p.WGS_Delka, "v" + id, Utils.olVehicleMarkerWidth, Utils.olVehicleMarkerHeight, v.Nazev, big ? "p" + id : ""));
    }

    /** Track end marker "start"/"finish": big with place, speed and time when asked and the place is known. */
    private void trackMarker(StringBuilder js, String id, GPSPoloha g, String misto, boolean big, int bigMarker, int smallMarker) {
        // Without a known place name the marker stays small even if its window flag is on.
        big = big && misto != null;
        icons.put(id, png(big ? MapUtils.getOLTrackBigMarkerBitmap(g.Rychlost, g.Cas, misto, getActivity(), bigMarker)
                : Utils.getBitmapFromDrawable(getResources().getDrawable(smallMarker), Utils.olTrackMarkersWidth, Utils.olTrackMarkersHeight)));
        // The place name is passed as the title and no popup key is given.
        js.append(call("addMarker", id, g.WGSSirka, g.WGSDelka, id, big ? Utils.olTrackMarkersExpandedWidth : Utils.olTrackMarkersWidth,
                big ? Utils.olTrackMarkersExpandedHeight : Utils.olTrackMarkersHeight, misto, ""));
    }

    /**
     * Draws again from the cached results by the activity's current mode, without any request.
     */
    private void redraw() {
        switch (((ActivityTabHost) getActivity()).getMapMode()) {
            case Poloha:
                showLastPosition();
                break;
            case Trasa:
                showLastTrack();
                break;
            case ViceVozidel:
                showLastPositions();
                break;
            case NejblizsiJednotka:
                showNearestPosition();
                break;
        }
    }

    private void showLastPosition() {
        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.Poloha);
        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.position);

        // With no position the map is cleared, an error is shown and the user's own location is
        // shown instead.
        if (posledniPozice == null) {
            draw(begin());
            Rtns.ShowAlertDialog(R.string.error, R.string.noPositon, getActivity());
            showMyLocation();
            return;
        }
        StringBuilder js = begin();
        // One flag, isShowedWindow, decides the popup here; a click on the marker toggles it.
        vehicleMarker(js, posledniPozice, getVehicle(), orientationData.isShowedWindow());
        draw(js.append(call("setCenter", posledniPozice.WGS_Sirka, posledniPozice.WGS_Delka, 16)));

        ((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
    }

    private void showLastPositions() {
        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.morePositions);
        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.ViceVozidel);

        StringBuilder js = begin();
        // An empty or missing list still clears the map.
        if (posledniViceVozidel == null || posledniViceVozidel.length == 0) {
            draw(js);
            return;
        }
        // Bounds start at opposite infinities so the first position sets them; e.g. positions at
        // 50.0/14.0 and 50.2/14.5 give fitBounds(50.0,14.0,50.2,14.5,20).
        double minLat = Double.POSITIVE_INFINITY, maxLat = Double.NEGATIVE_INFINITY;
        double minLng = Double.POSITIVE_INFINITY, maxLng = Double.NEGATIVE_INFINITY;
        for (Pozice poz : posledniViceVozidel) {
            // Each vehicle's marker size comes from its own flag in orientationData.
            vehicleMarker(js, poz, VozidloMeta.getMapVehicle(getActivity().getContentResolver(), poz.VozidloID), orientationData.isBigMarker(poz.VozidloID));
            minLat = Math.min(minLat, poz.WGS_Sirka);
            maxLat = Math.max(maxLat, poz.WGS_Sirka);
            minLng = Math.min(minLng, poz.WGS_Delka);
            maxLng = Math.max(maxLng, poz.WGS_Delka);
        }
        draw(js.append(call("fitBounds", minLat, minLng, maxLat, maxLng, 20)));
    }

    private void showNearestPosition() {
        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.NejblizsiJednotka);
        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.nearestUnitPosition);

        if (nejblizsiPoziceJednotky == null) {
            draw(begin());
            Rtns.ShowAlertDialog(R.string.error, R.string.mapLoadingNoUnits, getActivity());
            showMyLocation();
            return;
        }
        StringBuilder js = begin();
        // The nearest unit starts big; each click on it flips nearestSmall.
        vehicleMarker(js, nejblizsiPoziceJednotky, VozidloMeta.getNearestVehicle(getActivity().getContentResolver(), nejblizsiPoziceJednotky.VozidloID), !nearestSmall);
        draw(js.append(call("setCenter", nejblizsiPoziceJednotky.WGS_Sirka, nejblizsiPoziceJednotky.WGS_Delka, 16)));
    }

    private void showLastTrack() {
        // No track yet, so the last position is shown instead.
        if (posledniTrasa == null) {
            showLastPosition();
            return;
        }
        // A private trip is not drawn.
        if (posledniTrasa.Soukroma) {
            mapMenu.stopAutorefreshingMap();
            Rtns.ShowAlertDialog(R.string.error, R.string.personalTripMapWarning, getActivity());
            showLastPosition();
            return;
        }
        // Points not yet loaded, with no cursor or a closed one, start a new track request instead
        // of drawing.
        if (posledniTrasa.cPolohy == null || posledniTrasa.cPolohy.isClosed()) {
            showTrack();
            return;
        }
        // An empty cursor draws nothing and leaves the previous map.
        if (!posledniTrasa.cPolohy.moveToFirst()) {
            return;
        }
        LatLngBounds bounds = MapUtils.getLatLongBounds(getActivity(), posledniTrasa, null, orientationData.isShowWindowDeparture(), orientationData.isShowWindowArrival());
        List<GPSPoloha> body = MapUtils.getTrackData(getActivity(), posledniTrasa);
        // A line needs two points; fewer shows an error and then the last position.
        if (body.size() < 2) {
            Rtns.ShowAlertDialog(R.string.error, R.string.noPoints, getActivity());
            showLastPosition();
            return;
        }
        // The fastest point sets the top of the colour scale for every point.
        int maxSpeed = 0;
        for (GPSPoloha g : body) {
            maxSpeed = Math.max(maxSpeed, g.Rychlost);
        }
        // Each point carries the colour of the segment that ends in it.
        StringBuilder js = begin().append("addLine([");
        // The Douglas-Peucker filter thins the line before it is sent; the start and finish
        // markers still use the unreduced first and last points.
        for (GPSPoloha g : DRPFilter.reduceWithTolerance(body, DRP_TOLERANCE)) {
            js.append('[').append(g.WGSSirka).append(',').append(g.WGSDelka).append(",\"")
                    .append(String.format("#%06X", MapUtils.findPointColor(g.Rychlost, maxSpeed) & 0xFFFFFF)).append("\"],");
        }
        // The comma after the last point is harmless because JavaScript ignores one trailing comma
        // in an array literal.
        js.append("]);");
        trackMarker(js, "start", body.get(0), posledniTrasa.MistoVyjezdu, orientationData.isShowWindowDeparture(), R.drawable.map_marker_big_green, R.drawable.map_marker_small_green);
        trackMarker(js, "finish", body.get(body.size() - 1), posledniTrasa.MistoPrijezdu, orientationData.isShowWindowArrival(), R.drawable.map_marker_big_red, R.drawable.map_marker_small_red);
        draw(js.append(call("fitBounds", bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, 100)));

        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.track);
        // The legend uses the track's recorded MaxRychlost, while the line colours use the largest
        // point speed.
        mapMenu.setupSpeedLegend(posledniTrasa.MaxRychlost);
    }

    /* Po zmene jednotky necha nacist data podle vybraneho vozidla
     * (jedno vozidlo, nebo vice vybranych vozidel). */
    @Override
    public void onUnitChanged() {
        // Stops the track cursor and forgets the track so the previous vehicle's track is not
        // drawn again.
        getLoaderManager().destroyLoader(0);
        posledniTrasa = null;
        // ActivityCarSelect.hasSelected chooses between one vehicle's position and the selected
        // vehicles' positions; refresh follows so refreshMap repeats the same request.
        if (!ActivityCarSelect.hasSelected) {
            getVehicle().getPosledniPozice(getFragmentManager(), this, true);
            refresh = 1;
        } else {
            Vozidlo.getVicePozic(getFragmentManager(), this, VozidloMeta.getVybranaVozidlaIds(getActivity().getContentResolver()), true);
            refresh = 3;
        }
    }

    @Override
    public void refreshMap() {
        getLoaderManager().destroyLoader(0);
        // A refresh of 0 matches no case, so nothing is requested.
        switch (refresh) {
            case 1:
                getVehicle().getPosledniPozice(getFragmentManager(), this, true);
                break;
            case 2:
                showTrack();
                break;
            case 3:
                Vozidlo.getVicePozic(getFragmentManager(), this, VozidloMeta.getVybranaVozidlaIds(getActivity().getContentResolver()), true);
                break;
        }
    }

    @Override
    public void showMyLocation() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The last GPS fix is tried first and the last network fix second; neither is a fresh
        // reading.
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            Utils.evaluateJavascript(webView, call("showMyLocation", location.getLatitude(), location.getLongitude()));
        } else {
            Toast.makeText(getActivity(), R.string.errorGPS, Toast.LENGTH_SHORT).show();
            // The progress dialog is closed here because no drawing follows.
            DialogHelper.INSTANCE.dismissProgressDialog();
        }
    }

    /** Cycles the PositionTypVrstvy layers; ActivityTabHost keeps the choice. */
    @Override
    public void toggleMapLayers() {
        // The next layer index wraps around, e.g. with three layer values 2 goes back to 0.
        int layer = (((ActivityTabHost) getActivity()).getMapType() + 1) % PositionTypVrstvy.values().length;
        ((ActivityTabHost) getActivity()).setMapType(PositionTypVrstvy.values()[layer].getValue());
        Utils.evaluateJavascript(webView, call("setLayer", layer));
    }

    @Override
    public void navigateToPosition() {
        Pozice pozice;
        switch (((ActivityTabHost) getActivity()).getMapMode()) {
            case Poloha:
                pozice = posledniPozice;
                break;
            case NejblizsiJednotka:
                pozice = nejblizsiPoziceJednotky;
                break;
            default:
                pozice = null;
        }
        // Only the position and nearest-unit modes have a single target; other modes show an
        // error.
        if (pozice == null) {
            Rtns.ShowAlertDialog(R.string.error, R.string.errorPosition, getActivity());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + pozice.WGS_Sirka + "," + pozice.WGS_Delka));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "No navigation", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showTrack() {
        refresh = 2;
        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.Trasa);
        if (haveNetworkConnection()) {
            // The track is always fetched anew here; nothing cached is drawn.
            getVehicle().getPosledniTrasa(getFragmentManager(), this, true, true);
        } else {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        }
    }

    @Override
    public void showPosition() {
        refresh = 1;
        // The cached position is reused if present; only when none is held is it requested.
        if (posledniPozice == null) {
            getVehicle().getPosledniPozice(getFragmentManager(), this, false);
        } else {
            showLastPosition();
        }
    }

    @Override
    public void search() {
        isInSearch = true;
        ((ActivityTabHost) getActivity()).startSearch();
    }

    @Override
    public void stopSearch() {
        ActivityTabHost tabHost = (ActivityTabHost) getActivity();
        tabHost.stopSearch();
        isInSearch = false;
        // Returns to the mode used before the search and lets the activity refresh.
        tabHost.mapMode = tabHost.lastMapMode;
        tabHost.notifyActivity(true);
    }

    @Override
    public void showFullscreen(boolean enabled) {
        ((ActivityTabHost) getActivity()).changeMap(enabled);
    }

    /** Opens or closes the app's traffic screens over the map. */
    @Override
    public void showTraffic(boolean enabled) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (enabled) {
            fm.beginTransaction().replace(R.id.trafficContent, FragTraffic.newInstance()).commit();
            ((ActivityTabHost) getActivity()).startTraffic();
        } else {
            // Only a FragTraffic found in the container is hidden and removed; anything else there
            // is left in place.
            Fragment traffic = fm.findFragmentById(R.id.trafficContent);
            if (traffic instanceof FragTraffic) {
                ((FragTraffic) traffic).hideAll();
                fm.beginTransaction().remove(traffic).commit();
            }
            ((ActivityTabHost) getActivity()).stopTraffic();
        }
    }

    @Override
    public void onHeaderSmallBtnClick() {
        ((ActivityTabHost) getActivity()).odhlasit(false);
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        switch (type) {
            case posledniPozice:
                // An answer for a detached fragment is dropped, since saving needs its content
                // resolver.
                if (getActivity() != null) {
                    new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.posledniPozice).execute(response);
                }
                break;
            case posledniPoziceViceVozidel:
                if (getActivity() != null) {
                    new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.posledniPoziveViceVozidel).execute(response);
                }
                break;
            case nejblizsiJednotkaOkoliBodu:
                if (getActivity() != null) {
                    // The nearest unit is not saved; it is parsed and drawn at once.
                    nejblizsiPoziceJednotky = NetworkUtils.INSTANCE.parse(response, CallPoziceResult.class).Pozice;
                    DialogHelper.INSTANCE.dismissProgressDialog();
                    showNearestPosition();
                }
                break;
        }
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
        switch (type) {
            case posledniPozice:
                DialogHelper.INSTANCE.dismissProgressDialog();
                posledniPozice = ((CallPoziceResult) result).Pozice;
                // Also stored on the shared vehicle object held by the activity.
                getVehicle().posledniPozice = posledniPozice;
                showLastPosition();
                break;
            case posledniPoziveViceVozidel:
                DialogHelper.INSTANCE.dismissProgressDialog();
                posledniViceVozidel = ((CallAktualniPoziceViceVozidel) result).Pozice;
                showLastPositions();
                break;
            case trasa:
                Trasa trasa = (Trasa) result;
                // A null track is handled one second later on the main thread.
                if (trasa == null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached meanwhile.
                            if (getActivity() == null) {
                                return;
                            }
                            // A re-login took the request: ask for the track once more.
                            if (authRefresh) {
                                authRefresh = false;
                                posledniTrasa = null;
                                showTrack();
                                return;
                            }
                            // With no earlier track either, an error shows and the speed legend is
                            // reset to 0.
                            if (posledniTrasa == null) {
                                Rtns.ShowAlertDialog(R.string.error, R.string.noRoute, getActivity());
                                mapMenu.setupSpeedLegend(0);
                                showMyLocation();
                                return;
                            }
                            // Otherwise the previous track is drawn again.
                            showLastTrack();
                        }
                    }, 1000);
                } else {
                    posledniTrasa = trasa;
                    // The loader is rebuilt so onLoadFinished gets a fresh cursor of points for
                    // this track.
                    getLoaderManager().destroyLoader(0);
                    getLoaderManager().initLoader(0, null, this);
                }
                break;
        }
    }

    @Override
    public void onVolleyError(VolleyError error) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }

    @Override
    public void onReauthenticateError() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return PolohyMeta.getAll(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is attached to the current track; with no track it is not kept, but the map
        // is still redrawn.
        if (posledniTrasa != null) {
            posledniTrasa.cPolohy = data;
        }
        DialogHelper.INSTANCE.dismissProgressDialog();
        redraw();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * What the page asks: the icons of the drawn markers and the marker clicks, which switch a
     * marker between small and big (the flags GoogleMapsFragment keeps) and draw again.
     */
    public class MapInterface extends WebAppParentInterface {

        @Override
        @JavascriptInterface
        public String getIconBase64Data(final String url) {
            // Returns null for a key never stored; the map is concurrent because the page calls in
            // on a thread other than the UI thread.
            return icons.get(url);
        }

        @JavascriptInterface
        public void onMarkerClick(final String id) {
            // Click handling moves to the UI thread because it changes flags and redraws the
            // WebView.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The start and finish markers toggle the departure and arrival windows.
                    if (id.equals("start")) {
                        orientationData.setShowWindowDeparture(!orientationData.isShowWindowDeparture());
                    } else if (id.equals("finish")) {
                        orientationData.setShowWindowArrival(!orientationData.isShowWindowArrival());
                    } else {
                        switch (((ActivityTabHost) getActivity()).getMapMode()) {
                            case ViceVozidel:
                                // Vehicle marker ids are "v" followed by the id, so dropping the
                                // first character gives it; e.g. "v42" gives 42.
                                int vozidloId = Integer.parseInt(id.substring(1));
                                orientationData.setBigMarker(vozidloId, !orientationData.isBigMarker(vozidloId));
                                break;
                            case NejblizsiJednotka:
                                nearestSmall = !nearestSmall;
                                break;
                            default:
                                // Position and track modes toggle the popup of the one vehicle.
                                orientationData.setShowedWindow(!orientationData.isShowedWindow());
                        }
                    }
                    redraw();
                }
            });
        }
    }
}
