/*
 * Shows vehicle data on a Google map in the map mode held by ActivityTabHost (Poloha, Trasa,
 * ViceVozidel or NejblizsiJednotka). A load starts through Vozidlo, with this fragment as the
 * KJPDA listener. onResponse passes the JSON to a SaveTask, or parses it directly for the nearest
 * unit. onSaveTaskEnd then stores the result and draws it; for a track it first restarts loader 0,
 * whose cursor onLoadFinished attaches to posledniTrasa before drawing. The int refresh decides
 * what onResume and refreshMap reload. markerMap, keyed by a coordinate id, lets onMarkerClick
 * toggle each marker between its small and big drawing. A retained LastPositionFrag carries
 * posledniPozice across recreation of the view.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.OrientationDataFragment;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.CallAktualniPoziceViceVozidel;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.GPSPoloha;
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

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Fragment pro zobrazeni map
 *
 */
public class GoogleMapsFragment extends FragmentRoot implements MapMenu.MapMenuListener, KJPDARequest.KJPDAListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, SaveTask.OnSaveTaskEndListener, GoogleMap.OnMarkerClickListener, LoaderManager.LoaderCallbacks<Cursor>, FragHeader.HeaderListener {
    /**
     * check is set true in onCreateView and false after the first load in onResume, so onResume
     * fetches data once per created view, not on every resume.
     */
    public boolean offline, check;

    /**
     * Retained, view-less holder found by the tag "data_last_position"; onStop writes
     * posledniPozice into it and onCreateView reads it back.
     */
    private LastPositionFrag lastPositionFrag;

    /**
     * Written by onMarkerClick as the clicked marker's pixel position before it is turned back
     * into a LatLng for the camera.
     */
    private Point markerScreenLocation;
    public static boolean authRefresh;
    /**
     * Reload code used by onResume and refreshMap: 1 fetches the single position, 2 the track, 3
     * the positions of all selected vehicles. NejblizsiJednotka mode leaves it at 0, for which
     * refreshMap does nothing and onResume takes the single-position branch.
     */
    private int refresh;
    /**
     * Positions from the last several-vehicle response; each one is drawn as a marker, and
     * onMarkerClick searches them by coordinate id.
     */
    private Pozice[] posledniViceVozidel;

    private final String TAG = "FragMap";

    /**
     * posledniPozice is the cached single-vehicle position; nejblizsiPoziceJednotky is the parsed
     * nearest-unit result, and it stays null when the response held none.
     */
    private Pozice posledniPozice, nejblizsiPoziceJednotky;
    private Trasa posledniTrasa;
    /**
     * First and last rows of the track cursor, read in onLoadFinished and onMarkerClick. They are
     * reused for the big track markers when the cursor is null or already closed.
     */
    private GPSPoloha tmpDeparture, tmpArrival;
    private MapMenu mapMenu;
    /**
     * Keys come from MapUtils.countUniqueId(latitude, longitude) of each drawn marker. The value
     * tells onMarkerClick what a click does: true shrinks the marker, false enlarges it. Two
     * markers at identical coordinates share one entry. Insertion order matters in track mode.
     */
    private LinkedHashMap<Double, Boolean> markerMap = new LinkedHashMap<Double, Boolean>();
    /**
     * hasServices is set true on each resume, and every draw method returns after setting the map
     * type while it is false. isInSearch makes onResume ask the activity for the searched car
     * instead of fetching a position.
     */
    private boolean checkTrasa, loadPositionOnResume, hasServices, isInSearch;
    private FragHeader header;
    static boolean reauthPending;
    /**
     * Activity-level fragment that records which markers the user enlarged, so that redraws
     * restore the same sizes.
     */
    private OrientationDataFragment orientationData;

    /**
     * Null until onMapReady runs; the draw methods dereference it without a check.
     */
    private GoogleMap map;
    private FragGoogleMap fragment;
    /**
     * Built in onActivityCreated, connected in onResume and disconnected in onPause; it is used
     * only to read the last known device location.
     */
    private GoogleApiClient mGoogleApiClient;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("FragmentLifecycle", "onCreate");

        // Looked up in the activity's fragment manager, not the child one. Later methods call it
        // unchecked, so the activity must add a fragment under this tag before this fragment is
        // created.
        orientationData = (OrientationDataFragment) getActivity().getSupportFragmentManager().findFragmentByTag("orientationData");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.map, container, false);

        // After a view re-creation the retained holder still exists, so the cached position comes
        // back without a new request. On the first run a holder is added instead; the reference is
        // kept even though commit runs later.
        lastPositionFrag = (LastPositionFrag) getFragmentManager().findFragmentByTag("data_last_position");
        if (lastPositionFrag != null) {
            posledniPozice = lastPositionFrag.getLastPosition();
        } else {
            lastPositionFrag = new LastPositionFrag();
            getFragmentManager().beginTransaction().add(lastPositionFrag, "data_last_position").commit();
        }

        mapMenu = (MapMenu) v.findViewById(R.id.mapMenu);
        mapMenu.setMapMenuListener(this);

        // loadPositionOnResume set to false makes the first load in onResume fetch the track
        // instead of the last position.
        checkTrasa = true;
        loadPositionOnResume = true;
        check = true;
        offline = true;

        // Chooses the reload code and the flags from the activity's current mode. For example,
        // Trasa gives refresh 2 and loadPositionOnResume false, so the first onResume requests the
        // track. Poloha gives refresh 1 and a position request.
        switch (((ActivityTabHost) getActivity()).getMapMode()) {

            case Poloha:
                refresh = 1;
                checkTrasa = false;

                mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.position);
                break;

            case Trasa:
                refresh = 2;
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

        Log.d("FragmentLifecycle", "onCreateView");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map lives in the child fragment manager. An existing FragGoogleMap is reused after
        // recreation, so a second map fragment is not stacked into R.id.mapView.
        FragmentManager fm = getChildFragmentManager();
        fragment = (FragGoogleMap) fm.findFragmentById(R.id.mapView);

        if(fragment == null){
            Log.d("FragmentLifeCycle", "FragGoogleMap null");
            fragment = FragGoogleMap.newInstance();
            fm.beginTransaction().replace(R.id.mapView, fragment).commit();
        }else{
            Log.d("FragmentLifeCycle", "FragGoogleMap neni null");
        }

        // Only the location API is added. The client is not connected here; onResume connects it.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        Log.d("FragmentLifecycle", "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The header is taken from the activity once and cached; each start re-applies its map
        // setup and re-registers this fragment as its listener.
        if(header == null) {
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        }
        header.setupForMap();
        header.setHeaderListener(this);

        Log.d("FragmentLifecycle", "onStart");
    }

    @Override
    public void onStop() {
        // Stops auto-refresh so no requests run while stopped, and saves the current position so
        // the next onCreateView can restore it.
        if (mapMenu != null) {
            mapMenu.stopAutorefreshingMap();
        }
        if (posledniPozice != null) {
            lastPositionFrag.setLastPosition(posledniPozice);
        }

        Log.d("FragmentLifecycle", "onStop");
        // Unchecks both menu toggles so they start off again when the fragment comes back.
        mapMenu.mapRefresh.setChecked(false);
        mapMenu.mapSearch.setChecked(false);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        MapUtils.running = false;

        if(mGoogleApiClient != null){
            // The connection is asynchronous. showMyLocation checks isConnected before reading a
            // location.
            mGoogleApiClient.connect();
        }
        hasServices = true;

        if(map == null) {
            // The map arrives later through onMapReady. The loads below are asynchronous too, and
            // their draw code dereferences map.
            fragment.getMapAsync(this);
        }

        // Without WiFi or mobile connectivity nothing is requested and an error dialog is shown;
        // check stays true, so a later resume tries again.
        if (haveNetworkConnection()) {
            if (check) {
                // Mode code 3 loads the selected vehicles; every other code, 0 included, goes to
                // the single-vehicle path.
                if (refresh == 3) {
                    Log.d("ZobrazeniMapy", "onResume getVicePozic");
                    Vozidlo.getVicePozic(getFragmentManager(), this, VozidloMeta.getVybranaVozidlaIds(getActivity().getContentResolver()), true);
                } else {
                    if (loadPositionOnResume) {
                        if (!isInSearch) {
                            Log.d("ZobrazeniMapy", "onResume getPosledniPozice");
                            getVehicle().getPosledniPozice(getFragmentManager(), this, true);
                        } else {
                            ActivityTabHost tabHost = (ActivityTabHost) getActivity();
                            tabHost.getSearchedCar();
                        }
                    } else {
                        Log.d("ZobrazeniMapy", "onResume getPosledniTrasa, getVehicle() " + getVehicle());
                        Log.d("TEST", "TEST - MK9 - onResume");
                        getVehicle().getPosledniTrasa(getFragmentManager(), this, true, true);
                        // The track is requested only on the first resume; later loads in this
                        // view default to the position again.
                        loadPositionOnResume = true;
                    }
                }
                check = false;
            }
        } else {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setTrafficEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);;
        // Showing the device location on the map requires location permission at runtime; the map
        // library throws a SecurityException without it.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Marker taps reach onMarkerClick, which toggles marker sizes.
        map.setOnMarkerClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MapUtils.running = false;
        if(mGoogleApiClient != null){
            mGoogleApiClient.disconnect();
        }

        // Dropping loader 0 means no cursor arrives at onLoadFinished while paused; a track reload
        // restarts it.
        getLoaderManager().destroyLoader(0);

        Log.d("FragmentLifecycle", "onPause");

    }

    private void showLastPositions() {

        // Copies the map type stored in the activity onto the map; a value outside the four cases
        // leaves the current type. The same switch opens every draw method, so the user's layer
        // choice survives redraws.
        switch (((ActivityTabHost) getActivity()).getMapType()) {

            case GoogleMap.MAP_TYPE_NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case GoogleMap.MAP_TYPE_TERRAIN:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }

        if(!hasServices){
            return;
        }
        // All markers are rebuilt below, so both the map and the id table are emptied first.
        map.clear();
        markerMap.clear();

        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.morePositions);

        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.ViceVozidel);

        // With no positions the map stays cleared and the camera does not move.
        if (posledniViceVozidel == null || posledniViceVozidel.length == 0) {
            return;
        }

        // The infinities let the first position set all four bounds. For example, vehicles at
        // (50.1, 14.4) and (49.2, 16.6) give a south-west corner of (49.2, 14.4) and a north-east
        // corner of (50.1, 16.6).
        double minLatitude = Double.POSITIVE_INFINITY;
        double maxLatitude = Double.NEGATIVE_INFINITY;
        double minLongitude = Double.POSITIVE_INFINITY;
        double maxLongitude = Double.NEGATIVE_INFINITY;

        for (Pozice poz : posledniViceVozidel) {
            // Stored as false whatever size is drawn below, so the first click on such a marker
            // takes the enlarge branch.
            markerMap.put(MapUtils.countUniqueId(poz.WGS_Sirka, poz.WGS_Delka), false);
            Vozidlo vozidlo = VozidloMeta.getMapVehicle(getActivity().getContentResolver(), poz.VozidloID);

            // The per-vehicle size remembered in orientationData decides between the big and the
            // small marker.
            if (orientationData.isBigMarker(poz.VozidloID)) {
                MapUtils.drawBigMarker(map, null, poz, vozidlo, getActivity());
            } else {
                MapUtils.drawSmallMarker(map, null, poz, getActivity(), vozidlo);
            }


            maxLatitude = Math.max(maxLatitude, poz.WGS_Sirka);
            minLatitude = Math.min(minLatitude, poz.WGS_Sirka);
            maxLongitude = Math.max(maxLongitude, poz.WGS_Delka);
            minLongitude = Math.min(minLongitude, poz.WGS_Delka);
        }

        LatLngBounds bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));

        Log.d("MapZoom", "showLastPositions");
        // The camera is moved only when isTabMapChosen returns true; otherwise the markers are
        // redrawn in the current view.
        if(orientationData.isTabMapChosen()) {
            // Fits every vehicle with 20 pixels of padding; a single vehicle gives a zero-size
            // box.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
        }
    }

    private void showNearestPosition() {

        switch (((ActivityTabHost) getActivity()).getMapType()) {

            case GoogleMap.MAP_TYPE_NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case GoogleMap.MAP_TYPE_TERRAIN:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }

        if(!hasServices){
            return;
        }
        map.clear();
        markerMap.clear();

        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.NejblizsiJednotka);

        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.nearestUnitPosition);

        // With no unit in the response an error is shown and the map centres on the device
        // location instead.
        if (nejblizsiPoziceJednotky == null) {
            Rtns.ShowAlertDialog(R.string.error, R.string.mapLoadingNoUnits, getActivity());
            showMyLocation();
            return;
        }

        LatLng latLng = new LatLng(nejblizsiPoziceJednotky.WGS_Sirka, nejblizsiPoziceJednotky.WGS_Delka);
        // Stored as true because the marker is drawn big below, so the first click shrinks it.
        markerMap.put(MapUtils.countUniqueId(nejblizsiPoziceJednotky.WGS_Sirka, nejblizsiPoziceJednotky.WGS_Delka), true);

        Vozidlo vozidlo = VozidloMeta.getNearestVehicle(getActivity().getContentResolver(), nejblizsiPoziceJednotky.VozidloID);
        MapUtils.drawBigMarker(map, null, nejblizsiPoziceJednotky, vozidlo, getActivity());

        // Fixed zoom level 16, centred on the unit.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
        Log.d("MapZoom", "showNearestPosition");
        map.animateCamera(cameraUpdate);
    }

    private void showLastPosition() {

        switch (((ActivityTabHost) getActivity()).getMapType()) {

            case GoogleMap.MAP_TYPE_NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case GoogleMap.MAP_TYPE_TERRAIN:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }

        if(!hasServices){
            return;
        }
        map.clear();
        markerMap.clear();

        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.Poloha);

        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.position);

        // Without a cached position an error is shown and the map falls back to the device
        // location.
        if (posledniPozice == null) {
            Rtns.ShowAlertDialog(R.string.error, R.string.noPositon, getActivity());
            showMyLocation();
            return;
        }

        LatLng latLng = new LatLng(posledniPozice.WGS_Sirka, posledniPozice.WGS_Delka);
        markerMap.put(MapUtils.countUniqueId(posledniPozice.WGS_Sirka, posledniPozice.WGS_Delka), false);
        Vozidlo vozidlo = getVehicle();

        // isShowedWindow is set by onMarkerClick, so the marker comes back in the size the user
        // last chose.
        if (orientationData.isShowedWindow()) {
            Log.d("LastPosition", "showed window");
            MapUtils.drawBigMarker(map, null, posledniPozice, vozidlo, getActivity());
        } else {
            Log.d("LastPosition", "not showed window");
            MapUtils.drawSmallMarker(map, null, posledniPozice, getActivity(), vozidlo);
        }

        // Same fixed zoom level 16 as the nearest-unit view.
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(latLng, 16);
        Log.d("MapZoom", "showLastPosition");
        map.animateCamera(zoom);

        ((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showLastTrack() {
        // No track has been loaded yet, so the single position is shown instead.
        if (posledniTrasa == null) {
            showLastPosition();
            return;
        }

        // Cleared before the hasServices check; drawTraceCursor refills it with the start and end
        // markers.
        markerMap.clear();

        switch (((ActivityTabHost) getActivity()).getMapType()) {

            case GoogleMap.MAP_TYPE_NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case GoogleMap.MAP_TYPE_TERRAIN:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }

        if(!hasServices){
            return;
        }

        // For a track flagged Soukroma, auto-refresh stops, a warning is shown, and only the last
        // position is drawn.
        if (posledniTrasa.Soukroma) {
            mapMenu.stopAutorefreshingMap();
            Rtns.ShowAlertDialog(R.string.error, R.string.personalTripMapWarning, getActivity());
            map.clear();
            showLastPosition();
            return;
        }

        // An empty cursor draws nothing and leaves the camera unchanged.
        if (!posledniTrasa.cPolohy.moveToFirst()) {
            return;
        }

        // Draws the track from the cursor, adds its end markers to markerMap in their saved sizes,
        // and returns the bounds to fit, or null.
        LatLngBounds bounds = MapUtils.drawTraceCursor(map, getActivity(), posledniTrasa, markerMap, orientationData.isShowWindowDeparture(), orientationData.isShowWindowArrival());

        // Nothing drawable came back, so the view falls back to the single position.
        if(bounds == null){
            showLastPosition();
            return;
        }

        // A closed cursor cannot be read again, so showTrack is called, which requests the track
        // anew.
        if(posledniTrasa.cPolohy.isClosed()){
            showTrack();
        }

        // Fits the whole track with 100 pixels of padding.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.track);

        // The legend scale is taken from the track's MaxRychlost.
        mapMenu.setupSpeedLegend(posledniTrasa.MaxRychlost);
    }

    /* Po zmene jednotky necha nacist data podle vybraneho vozidla
     * (jedno vozidlo, nebo vice vybranych vozidel). */
    @Override
    public void onUnitChanged() {
        // Loader 0 and the cached track belong to the previous vehicle and are dropped. The
        // refresh code is set to match the new request, so refreshMap repeats it.
        getLoaderManager().destroyLoader(0);
        posledniTrasa = null;
        if (!ActivityCarSelect.hasSelected) {
            getVehicle().getPosledniPozice(getFragmentManager(), this, true);
            refresh = 1;
        } else {
            Vozidlo.getVicePozic(getFragmentManager(), this, VozidloMeta.getVybranaVozidlaIds(getActivity().getContentResolver()), true);
            refresh = 3;
        }
    }

    @Override
    public void showMyLocation() {
        if(hasServices){
            // Null when no fix is known or the client is not connected yet (asking it then throws).
            Location mLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;

            // mLocation is passed on as it is, including null before a fix or a connection.
            MapUtils.showMyLocation(getActivity(), map, mLocation);
        }
    }

    @Override
    public void toggleMapLayers() {
        if(hasServices) {
            MapUtils.toggleMapLayers(map);
            ((ActivityTabHost) getActivity()).setMapType(map.getMapType());
        }
    }

    @Override
    public void navigateToPosition() {

        Pozice pozice;
        // Only Poloha and NejblizsiJednotka have a single target; every other mode leads to the
        // error dialog below.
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

        if (pozice == null) {
            Rtns.ShowAlertDialog(R.string.error, R.string.errorPosition, getActivity());
            return;
        }

        // Builds a navigation URI such as "google.navigation:q=50.08,14.42" from the position's
        // coordinates.
        String uri = "google.navigation:q=" + pozice.WGS_Sirka + "," + pozice.WGS_Delka;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // URI; the catch turns that into a short toast.
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "No navigation", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void search() {
        // Stays set until stopSearch, so a resume meanwhile asks the activity for the searched
        // car.
        isInSearch = true;

        ((ActivityTabHost) getActivity()).startSearch();
    }

    @Override
    public void stopSearch() {
        ((ActivityTabHost) getActivity()).stopSearch();
        isInSearch = false;

        ((ActivityTabHost) getActivity()).mapMode = ((ActivityTabHost) getActivity()).lastMapMode;
        ((ActivityTabHost) getActivity()).notifyActivity(true);
    }

    @Override
    public void showTrack() {
        // Sets the reload code and the mode first, so refreshMap and onLoadFinished treat later
        // results as a track.
        refresh = 2;
        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.Trasa);

        if (haveNetworkConnection()) {
            // A new request goes out when no track is cached, when its cursor is null or closed,
            // or when moveToFirst succeeds on it. Only a cached track with an open but empty
            // cursor goes straight to showLastTrack.
            if (posledniTrasa == null || posledniTrasa.cPolohy == null || posledniTrasa.cPolohy.isClosed() || posledniTrasa.cPolohy.moveToFirst()) {
                Log.d("TEST", "TEST - MK9 - showTrack");
                getVehicle().getPosledniTrasa(getFragmentManager(), this, true, true);
            } else {
                showLastTrack();
            }
        } else {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        }
    }

    @Override
    public void showPosition() {
        refresh = 1;

        // The cached position is drawn directly; a request is made only when none is cached yet.
        if (posledniPozice == null) {
            getVehicle().getPosledniPozice(getFragmentManager(), this, false);
        } else {
            showLastPosition();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("FragmentLifecycle", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {

        switch (type) {
            case posledniPozice:
                // A response that arrives after the fragment detached is dropped, because the
                // SaveTask needs the activity's content resolver.
                if(getActivity() != null) {
                    // The SaveTask stores the JSON through the content resolver and then calls
                    // onSaveTaskEnd with the parsed result.
                    new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.posledniPozice).execute(response);
                }
                break;

            case posledniPoziceViceVozidel:
                if(getActivity() != null) {
                    new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.posledniPoziveViceVozidel).execute(response);
                }
                break;

            case nejblizsiJednotkaOkoliBodu:
                if(getActivity() != null) {
                    // The nearest-unit answer is parsed in place without a SaveTask and drawn at
                    // once.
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
                // The position is also stored on the current vehicle object, not only in this
                // fragment.
                posledniPozice = ((CallPoziceResult) result).Pozice;
                getVehicle().posledniPozice = posledniPozice;
                Log.d("ZobrazeniMapy", "onSaveTaskEnd posledniPozice");
                showLastPosition();
                break;

            case posledniPoziveViceVozidel:
                DialogHelper.INSTANCE.dismissProgressDialog();
                posledniViceVozidel = ((CallAktualniPoziceViceVozidel) result).Pozice;
                showLastPositions();
                break;

            case trasa:
                Trasa trasa = (Trasa) result;
                // A null track leads to a decision one second later on the main thread, via a
                // Handler built on this thread.
                if(trasa == null){

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached meanwhile.
                            if (getActivity() == null) {
                                return;
                            }
                            // When another fragment's authRefresh flag is set, it is cleared so
                            // the retry happens once, and the track is requested again from
                            // scratch.
                            if (OpenLayersMapFragment.authRefresh) {
                                OpenLayersMapFragment.authRefresh = false;

                                posledniTrasa = null;
                                showTrack();

                                return;
                            }

							/* Posledni trasa zustane v aplikaci ulozena,
                             * nebudeme zde nic nastavovat na null */
                            if(posledniTrasa == null) {
                                Log.d("TEST", "TEST - noRoute message, FragMap");
                                Rtns.ShowAlertDialog(R.string.error, R.string.noRoute, getActivity());
                                mapMenu.setupSpeedLegend(0);
                                showMyLocation();
                                return;
                            }

                            // An earlier track is still cached, so showTrack shows or reloads that
                            // one.
                            showTrack();
                        }
                    }, 1000);

                } else {
                    posledniTrasa = trasa;
                    // initLoader reuses an existing loader with the same id, so the old loader is
                    // destroyed first to get a fresh cursor for the new track.
                    getLoaderManager().destroyLoader(0);

                    getLoaderManager().initLoader(0, null, this);
                }

                break;

        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Resets a shared MapUtils flag before any redraw.
        MapUtils.running = false;
        boolean state;

        // The clicked marker's coordinates give the same id that was stored when it was drawn.
        double markerHash = MapUtils.countUniqueId(marker.getPosition().latitude, marker.getPosition().longitude);

        Boolean c = markerMap.get(markerHash);

        ZobrazeniMapy mapMode = ((ActivityTabHost) getActivity()).getMapMode();

        // Markers not in the table are left to the map's default click behaviour, since returning
        // false does not consume the click.
        if (c == null) {
            Log.d("onMarkerClick", "state: null");
            return false;
        } else {
            state = c;
        }

        if (state) {

            // The screen round trip yields the marker's LatLng, which the camera then centres on
            // after the redraw.
            Projection projection = map.getProjection();
            markerScreenLocation = projection.toScreenLocation(marker.getPosition());

            LatLng newLatLng = projection.fromScreenLocation(markerScreenLocation);
            // In this branch the marker is shrunk, so the remembered single-position size is reset
            // to small.
            orientationData.setShowedWindow(false);

            switch (mapMode) {

                case Poloha:

                    ((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
                    MapUtils.drawSmallMarker(map, marker, posledniPozice, getActivity(), getVehicle());

                    break;

                case Trasa:

                    // Keys keep insertion order, so this code treats key 1 as the departure marker
                    // and key 0 as the arrival marker; a track ending where it began has key 0
                    // only. The cast Double is unboxed before the ==, so values are compared, not
                    // references.
                    if (markerMap.size() > 1 && ((Double) markerMap.keySet().toArray()[1]) == markerHash) { // podle toho, ktery marker (prijezdovy, nebo odjezdovy) se zmensi, dostane barvu
                        orientationData.setShowWindowDeparture(false);
                        MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(), getActivity(), R.drawable.map_marker_small_green);
                    } else {
                        orientationData.setShowWindowArrival(false);
                        MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(), getActivity(), R.drawable.map_marker_small_red);
                    }

                    break;

                case ViceVozidel:

                    // Finds the vehicle whose coordinates give the clicked id, records that it is
                    // now small, and redraws only that marker.
                    for (Pozice p : posledniViceVozidel) {

                        if(MapUtils.countUniqueId(p.WGS_Sirka, p.WGS_Delka) == markerHash){
                            orientationData.setBigMarker(p.VozidloID, false);
                            Vozidlo vozidlo = VozidloMeta.getMapVehicle(getActivity().getContentResolver(), p.VozidloID);
                            MapUtils.drawSmallMarker(map, marker, p, getActivity(), vozidlo);
                            break;
                        }
                    }

                    break;

                case NejblizsiJednotka:
                    Vozidlo vozidlo = VozidloMeta.getNearestVehicle(getActivity().getContentResolver(), nejblizsiPoziceJednotky.VozidloID);
                    MapUtils.drawSmallMarker(map, marker, nejblizsiPoziceJednotky, getActivity(), vozidlo);

                    break;
            }

            // Centres the camera on the marker once it has been redrawn.
            map.animateCamera(CameraUpdateFactory.newLatLng(newLatLng));
        } else {

            Projection projection = map.getProjection();
            markerScreenLocation = projection.toScreenLocation(marker.getPosition());

            LatLng newLatLng = projection.fromScreenLocation(markerScreenLocation);

            // The marker is being enlarged, so the next showLastPosition draws it big.
            orientationData.setShowedWindow(true);

            switch (mapMode) {

                case Poloha:
                    ((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
                    MapUtils.drawBigMarker(map, marker, posledniPozice, getVehicle(), getActivity());
                    break;

                case Trasa:

                    if (posledniTrasa != null) {
                        // Key 0 is the arrival marker and key 1 the departure marker, as in the
                        // shrink branch.
                        if(markerMap.keySet().toArray().length >= 2){
                            if (((Double) markerMap.keySet().toArray()[0]) == markerHash) {

                                // A cursor that is null or closed cannot be read, so the cached
                                // last row is used; if there is none, no big marker is drawn.
                                if(posledniTrasa.cPolohy == null || posledniTrasa.cPolohy.isClosed()) {
                                    if (tmpArrival != null) {
                                        MapUtils.drawTrackMarker(map, marker, marker.getPosition(), tmpArrival.Rychlost, posledniTrasa.Prijezd, posledniTrasa.MistoPrijezdu, getActivity(), R.drawable.map_marker_big_red);
                                    }
                                } else {
                                    // Reads the last row of an open cursor and caches it for later
                                    // clicks.
                                    posledniTrasa.cPolohy.moveToLast();

                                    tmpArrival = PolohyMeta.make(posledniTrasa.cPolohy);
                                    if(tmpArrival != null){
                                        MapUtils.drawTrackMarker(map, marker, marker.getPosition(), tmpArrival.Rychlost, posledniTrasa.Prijezd, posledniTrasa.MistoPrijezdu, getActivity(), R.drawable.map_marker_big_red);
                                    }
                                }
                                orientationData.setShowWindowArrival(true);

                            } else {

                                if(posledniTrasa.cPolohy == null || posledniTrasa.cPolohy.isClosed()) {
                                    if(tmpDeparture != null) {
                                        MapUtils.drawTrackMarker(map, marker, marker.getPosition(), tmpDeparture.Rychlost, posledniTrasa.Vyjezd, posledniTrasa.MistoVyjezdu, getActivity(), R.drawable.map_marker_big_green);
                                    }
                                } else {
                                    Log.d("MapMarkerBad", "TEST - onMarkerClick - big - green");
                                    // Reads row 0 of an open cursor and caches it as the departure
                                    // row.
                                    posledniTrasa.cPolohy.moveToPosition(0);
                                    tmpDeparture = PolohyMeta.make(posledniTrasa.cPolohy);
                                    if(tmpDeparture != null) {
                                        MapUtils.drawTrackMarker(map, marker, marker.getPosition(), tmpDeparture.Rychlost, posledniTrasa.Vyjezd, posledniTrasa.MistoVyjezdu, getActivity(), R.drawable.map_marker_big_green);
                                    }
                                }
                                orientationData.setShowWindowDeparture(true);

                                break;
                            }
                        } else {
                            // With fewer than two markers recorded, the track is reloaded instead
                            // of toggled.
                            showTrack();
                        }
                    } else {

                        // With no cached track the marker is shrunk instead, and the map reloads.
                        // Index 0 exists because the clicked id was found in the table.
                        if (((Double) markerMap.keySet().toArray()[0]) == markerHash) {
                            orientationData.setShowWindowArrival(false);
                            MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(), getActivity(), R.drawable.map_marker_small_red);
                        } else {
                            orientationData.setShowWindowDeparture(false);
                            MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(), getActivity(), R.drawable.map_marker_small_green);
                        }
                        refreshMap();
                        break;
                    }
                    break;

                case ViceVozidel:

                    // Finds the matching vehicle, draws its big marker, and records the size so
                    // showLastPositions redraws it big.
                    for (Pozice p : posledniViceVozidel) {

                        if(MapUtils.countUniqueId(p.WGS_Sirka, p.WGS_Delka) == markerHash){
                            MapUtils.drawBigMarker(map, marker, p, VozidloMeta.getMapVehicle(getActivity().getContentResolver(), p.VozidloID), getActivity());
                            orientationData.setBigMarker(p.VozidloID, true);
                            break;
                        }
                    }
                    break;

                case NejblizsiJednotka:
                    Vozidlo vozidlo = VozidloMeta.getNearestVehicle(getActivity().getContentResolver(), nejblizsiPoziceJednotky.VozidloID);
                    MapUtils.drawBigMarker(map, marker, nejblizsiPoziceJednotky, vozidlo, getActivity());
                    break;
            }

            map.animateCamera(CameraUpdateFactory.newLatLng(newLatLng));
        }

        // Flips the stored state, so the next click on the same marker does the opposite.
        markerMap.put(markerHash, !state);

        return true;
    }

    @Override
    public void onConnectionSuspended(int resultCode) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onReauthenticateError() {

    }

    @Override
    public void onVolleyError(VolleyError error) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads every stored track point through PolohyMeta; onLoadFinished attaches its
        // cursor to the current track.
        return PolohyMeta.getAll(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The cursor is attached only when a track exists; with posledniTrasa null it is not
        // stored anywhere.
        if(posledniTrasa != null) {
            posledniTrasa.cPolohy = data;
        }

        Log.d("ZobrazeniMapy", "onLoadFinished");
        DialogHelper.INSTANCE.dismissProgressDialog();

        // Routes the loaded data by the current mode, so a loader finishing after a mode change
        // draws that mode.
        switch (((ActivityTabHost) getActivity()).getMapMode()){

            case Poloha:
                Log.d("ZobrazeniMapy", "Poloha v onLoadFinished");
                ((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
                showLastPosition();
                break;

            case Trasa:

                if(posledniTrasa != null){

                    // Caches the first row before drawing. For example, with a 5-row cursor
                    // tmpDeparture comes from row 0 and tmpArrival from row 4.
                    if(posledniTrasa.cPolohy != null && posledniTrasa.cPolohy.moveToFirst() && !posledniTrasa.cPolohy.isClosed()) {
                        posledniTrasa.cPolohy.moveToPosition(0);
                        tmpDeparture = PolohyMeta.make(posledniTrasa.cPolohy);
                    }

                    if(posledniTrasa.cPolohy != null && posledniTrasa.cPolohy.moveToLast() && !posledniTrasa.cPolohy.isClosed()) {
                        posledniTrasa.cPolohy.moveToPosition(posledniTrasa.cPolohy.getCount() -1);
                        tmpArrival = PolohyMeta.make(posledniTrasa.cPolohy);
                    }
                }
                showLastTrack();
                break;

            case ViceVozidel:
                Log.d("ZobrazeniMapy", "Vice vozidel v onLoadFinished");
                // Draws the cached positions at once while also requesting fresh ones, which
                // showLastPositions draws again when they arrive.
                Vozidlo.getVicePozic(getFragmentManager(), this, VozidloMeta.getVybranaVozidlaIds(getActivity().getContentResolver()), true);
                showLastPositions();
                break;

            case NejblizsiJednotka:
                showNearestPosition();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onHeaderSmallBtnClick() {
        ((ActivityTabHost) getActivity()).odhlasit(false);
    }

    @Override
    public void showFullscreen(boolean enabled) {
        ((ActivityTabHost) getActivity()).changeMap(enabled);
    }

    @Override
    public void showTraffic(boolean enabled) {
        // The map may not be ready yet; then the traffic setting is not applied.
        if(map != null) {
            map.setTrafficEnabled(enabled);
        }
    }

    @Override
    public void refreshMap() {
        Log.d(TAG, "refreshMap " + refresh);
        // Drops loader 0 first, so a pending cursor cannot redraw a track over the reloaded data.
        getLoaderManager().destroyLoader(0);
        // Reload code 0, left by NejblizsiJednotka mode, matches no case, and nothing is reloaded.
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

    public boolean haveNetworkConnection() {

        // Checks every network the system reports and counts only connected ones whose type name
        // is WIFI or MOBILE; other types such as Ethernet do not count.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();

        boolean haveConnectedWiFi = false;
        boolean haveConnectedMobile = false;

        for (NetworkInfo i : allNetworkInfo) {
            if (i.getTypeName().equalsIgnoreCase("WIFI"))
                if (i.isConnected())
                    haveConnectedWiFi = true;
            if (i.getTypeName().equalsIgnoreCase("MOBILE"))
                if (i.isConnected())
                    haveConnectedMobile = true;
        }
        // True when at least one WiFi or mobile network is connected.
        return haveConnectedWiFi || haveConnectedMobile;
    }

    /**
     * View-less holder for one Pozice. Because it is retained, the same instance survives an
     * activity recreation and keeps the value.
     */
    public static class LastPositionFrag extends Fragment{

        private Pozice lastPosition;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining keeps this instance, and with it lastPosition, across activity recreation
            // instead of creating a new one.
            this.setRetainInstance(true);
        }

        public void setLastPosition(Pozice lastPosition){
            this.lastPosition = lastPosition;
        }

        public Pozice getLastPosition(){
            return lastPosition;
        }
    }
}
