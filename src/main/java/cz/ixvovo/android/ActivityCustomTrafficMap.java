/*
 * Shows the road segments of one road, chosen by the intent extra komunikaceId, on a Google map,
 * colouring each by two propustnost values. onCreate sets up the map and header fragments and a
 * location client. onResume connects the client, waits for the first layout before starting loader
 * 0, and asks for the map. onLoadFinished splits the cursor rows into one polyline per serverId
 * and fits the camera to all points. onMapReady restarts a load that arrived too early, and
 * onPause destroys the loader so that every resume loads again.
 */
package cz.ixvovo.android;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.provider.UsekyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.MapMenu;

import java.util.ArrayList;

public class ActivityCustomTrafficMap extends ActivityRoot implements MapMenu.MapMenuListener, LoaderManager.LoaderCallbacks<Cursor>,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback {
    /**
     * Also passed to the map menu as the name of this screen, not only used as a log tag.
     */
    private final String TAG = "ActivityCustomTrafficMap";

    // Google map
    private GoogleMap map;
    private FragGoogleMap fragment;
    private MapMenu mapMenu;

    private GoogleApiClient mGoogleApiClient;
    
    /**
     * Read once in onCreate; it selects which rows onCreateLoader asks for.
     */
    private int komunikaceId;
    private FragHeader header;
    /**
     * Set to true on every resume and read only by toggleMapLayers.
     */
    private boolean hasServices;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_map);
        
        mapMenu = (MapMenu) findViewById(R.id.mapMenu);
        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.trafficCustomMap);
        mapMenu.setMapMenuListener(this);
        Intent intent = getIntent();
        // A missing extra gives 0, which is then queried like any other id.
        komunikaceId = intent.getIntExtra("komunikaceId", 0);
        FragGoogleMap.setupView(findViewById(R.id.customMapContainer), this);
        FragmentManager fm = getSupportFragmentManager();
        this.fragment = (FragGoogleMap) fm.findFragmentById(R.id.customMap);
        // After the activity is recreated, the restored fragment is reused, so a second map
        // fragment is not stacked into the container.
        if(fragment == null){
            fragment = FragGoogleMap.newInstance();
            fm.beginTransaction().replace(R.id.customMap, fragment).commit();
        }
        
        header = (FragHeader)fm.findFragmentById(R.id.header);
        if(header==null){
            header = FragHeader.newInstance();
            fm.beginTransaction().replace(R.id.header, header).commit();
        }

        // Only built here; connect and disconnect follow onResume and onPause, so showMyLocation
        // finds it connected only between them.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(mGoogleApiClient != null)
            mGoogleApiClient.connect();
        hasServices = true;
        final View view = findViewById(R.id.customMap);
        // The load starts after the first layout because the bounds camera update at the end of
        // onLoadFinished needs a map view that already has a size.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                // The listener removes itself first, so initLoader runs once per resume and not on
                // every later layout pass.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                getSupportLoaderManager().initLoader(0, null, ActivityCustomTrafficMap.this);
            }
        });
        // The callback sets map, so the map is requested only until it has arrived once.
        if(map == null)
            fragment.getMapAsync(this);
    }
    
    @Override
    public void onMapReady(GoogleMap googleMap){
        map = googleMap;
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // a load that came before the map is drawn again
        if(getSupportLoaderManager().getLoader(0) != null)
            getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        // Without this, the initLoader call on the next resume could hand back the old result
        // instead of querying again.
        getSupportLoaderManager().destroyLoader(0);
        }

    @Override
    public void showMyLocation()
    {
        // getLastLocation is called only on a connected client; otherwise the button does nothing.
        if(mGoogleApiClient.isConnected()) {
            Location myLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            MapUtils.showMyLocation(this, map, myLoc);
        }
    }

    /**
     * This and the following menu actions have empty bodies and do nothing on this screen.
     */
    @Override
    public void showTraffic(boolean toggle)
    {
    }

    @Override
    public void showPosition()
    {
    }

    @Override
    public void showTrack()
    {
    }

    @Override
    public void refreshMap()
    {
    }

    @Override
    public void navigateToPosition()
    {
    }

    @Override
    public void search()
    {
    }

    @Override
    public void stopSearch()
    {
    }

    @Override
    public void toggleMapLayers()
    {
        if(hasServices)
            MapUtils.toggleMapLayers(map);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The loader's cursor feeds onLoadFinished, whose grouping only works if rows of one
        // serverId are adjacent.
        return UsekyMeta.getUsekyGPS(this, komunikaceId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c)
    {
        ArrayList<LatLng> pts = new ArrayList<LatLng>();
        // Starting from the opposite extremes lets the first point set all four edges; one point
        // (50.1, 14.4) gives south = north = 50.1 and west = east = 14.4.
        double east = -Double.MAX_VALUE;
        double west = Double.MAX_VALUE;
        double north = -Double.MAX_VALUE;
        double south = Double.MAX_VALUE;
        double propustnostProti = 0;
        double propustnostPri = 0;
        // Without the map yet, onMapReady loads again. Cleared before the empty check, so an empty
        // result removes old routes and leaves the camera untouched.
        if(map == null)
            return;
        map.clear();
        if(c.moveToFirst()){
            long last = -1l;
            long current = -1l;
            do{
                current = c.getLong(c.getColumnIndex("serverId"));
                // a new segment starts: draw the collected one
                if(last != current){
                    // The values used here still come from the previous row, because they are
                    // overwritten only below; so each segment is coloured by its own last row.
                    if(pts.size() != 0)
                        MapUtils.drawTrafficRoute(map, MapUtils.makeDoubleLinesFromLine(pts, 7.0),
                                propustnostProti, propustnostPri);
                    pts.clear();
                    last = current;
                }
                LatLng pt = new LatLng(
                        c.getDouble(c.getColumnIndex("latitude")),
                        c.getDouble(c.getColumnIndex("longitude")));
                // Overwritten on every row, so only the last row of each segment counts.
                propustnostProti = c.getDouble(c.getColumnIndex("propustnostProti"));
                propustnostPri = c.getDouble(c.getColumnIndex("propustnostPri"));
                pts.add(pt);
                south = Math.min(pt.latitude, south);
                west = Math.min(pt.longitude, west);
                north = Math.max(pt.latitude, north);
                east = Math.max(pt.longitude, east);
            }while(c.moveToNext());
        }else{
            // With no rows, the camera moves to the user's position instead.
            showMyLocation();
            // no points, so there are no bounds to fit
            return;
        }

        // The last segment has no following serverId change to trigger its drawing, so it is drawn
        // here.
        if(pts.size() != 0)
            MapUtils.drawTrafficRoute(map, MapUtils.makeDoubleLinesFromLine(pts, 7.0),
                    propustnostProti, propustnostPri);

        // For example, points (50.0, 14.0) and (50.2, 14.5) give a south-west corner of (50.0,
        // 14.0) and a north-east corner of (50.2, 14.5), shown with 20 px of padding.
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    @Override
    public void showFullscreen(boolean toggle)
    {
        // Fullscreen uses new params that fill the parent with no margins; leaving it edits the
        // current params and sets back a top margin of 38 dp.
        RelativeLayout.LayoutParams lp;
        View frame = findViewById(R.id.customMapFrame);
        if(toggle){
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }else{
            lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
            // densityDpi / 160 converts dp to pixels; at 320 dpi the margin is 38 × 2 = 76 px.
            float mDP = getResources().getDisplayMetrics().densityDpi / 160.0f;
            lp.topMargin = (int) (38 * mDP);
        }
        frame.setLayoutParams(lp);
    }

	/**
	 * These connection callbacks do nothing; showMyLocation checks isConnected itself.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

}
