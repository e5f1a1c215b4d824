/*
 * Displays one stored track on a map, with the activity acting as the listener for the map menu,
 * the loaders, marker taps and the save task. Several callbacks share state. trasa holds the track
 * and its positions cursor, and markerMap holds one toggle flag per marker, keyed by position. The
 * check, loadingTrack and hasServices flags decide what a resume restarts and whether drawing may
 * run. Marker taps switch the end markers between a small icon and a detailed one, built from the
 * cursor or from cached departure and arrival positions.
 */
package cz.ixvovo.android;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.MapMenu;

import java.util.LinkedHashMap;

/**
 * Shows one track on a map. Loading runs in a chain: the first onResume asks Trasa for the track
 * body, onSaveTaskEnd then starts loader 0 (the track row), loader 0 starts loader 1 (its
 * positions), and loader 1 ends in onTrackLoadComplete, which draws once the map is there too
 * (else onMapReady draws).
 */
public class GoogleCustomMap extends ActivityRoot implements
		ActivityTrackDetail.OnTrackLoadCompleteListener,
		MapMenu.MapMenuListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback,
		LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.OnMarkerClickListener, SaveTask.OnSaveTaskEndListener {
	private String TAG = "ActivityCustomMap";
	/**
	 * Set true on the first resume, just before the map is requested; onTrackLoadComplete and
	 * toggleMapLayers do nothing while it is false.
	 */
	private boolean hasServices;
	private GoogleApiClient mGoogleApiClient;
	private FragGoogleMap fragment;
	/**
	 * Positions from the first and last cursor rows, kept so big markers can still be drawn once
	 * the cursor is null or closed.
	 */
	private GPSPoloha tmpDeparture, tmpArrival;
	private GoogleMap map;
	private Trasa trasa;
	/**
	 * Track id from the trackId intent extra, 0 when absent; it is passed to getBodyTrasy.
	 */
	private int actualId;
	/**
	 * Keyed by MapUtils.countUniqueId of a marker's latitude and longitude, and filled by
	 * drawTraceCursor. Insertion order matters: onMarkerClick treats the first key as the arrival
	 * end and any other key as the departure end.
	 */
	private LinkedHashMap<Double, Boolean> markerMap = new LinkedHashMap<Double, Boolean>();

	private FragHeader header;
	private MapMenu mapMenu;
	/**
	 * True only until the end of the first onResume, so the track body request and the map request
	 * run once per activity instance.
	 */
	private boolean check;
	/**
	 * True from the start of the loader chain until loader 1 delivers, so a resume restarts a
	 * chain that a pause dropped.
	 */
	private boolean loadingTrack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		trasa = new Trasa();
		actualId = getIntent().getIntExtra("trackId", 0);
		setContentView(R.layout.custom_map);

		check = true;

		mapMenu = (MapMenu) findViewById(R.id.mapMenu);
		mapMenu.setMapMenuListener(this);
		mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.simpleTrack);

        FragGoogleMap.setupView(findViewById(R.id.customMapContainer), this);

		FragmentManager fm = getSupportFragmentManager();
		fragment = (FragGoogleMap) fm.findFragmentById(R.id.customMap);
		// Reuses a fragment the manager restored after recreation instead of adding a second one.
		if (fragment == null) {
			fragment = FragGoogleMap.newInstance();
			fm.beginTransaction().replace(R.id.customMap, fragment).commit();
		}

		header = (FragHeader) fm.findFragmentById(R.id.header);
		if (header == null) {
			header = FragHeader.newInstance();
			fm.beginTransaction().replace(R.id.header, header).commit();
		}

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
		// On the first resume, the track body is requested with this activity as listener, and its
		// end reaches onSaveTaskEnd, which starts the loaders. Later resumes only restart loader
		// 0, and only when a pause dropped the chain before loader 1 delivered.
		if (check) {
			trasa.getBodyTrasy(getSupportFragmentManager(), this, actualId);
			hasServices = true;
			if (map == null) {
				fragment.getMapAsync(this);
			}
		} else if (loadingTrack) {
			getSupportLoaderManager().initLoader(0, null, this);
		}
		check = false;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setTrafficEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.setMyLocationEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.setOnMarkerClickListener(this);
		// The track may have loaded before the map came.
		if (trasa.cPolohy != null) {
			onTrackLoadComplete();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}

		Cursor cPolohy = null;
		try {
			cPolohy = trasa.cPolohy;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Both loaders are dropped on every pause. onResume starts the chain again if it hadn't
		// finished.
		getSupportLoaderManager().destroyLoader(0);
		getSupportLoaderManager().destroyLoader(1);
	}

	/**
	 * Connection events need no handling, because showMyLocation checks isConnected itself.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {

	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onTrackLoadComplete() {
		if (!hasServices || map == null) {
			return;
		}
		// Any throwable from drawing is caught and logged, so a failed draw leaves the map without
		// the track but keeps the activity running.
		try {
			mapMenu.setupSpeedLegend(trasa.MaxRychlost);

			map.setOnCameraChangeListener(null);

			// Draws the track from trasa, fills markerMap for marker taps and returns the bounds
			// of the drawn trace; the camera then fits them with 20 px of padding.
			LatLngBounds bounds = MapUtils.drawTraceCursor(map, this, trasa, markerMap, false, false);
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));

		} catch (Throwable t) {
			Log.e(TAG, "onTrackLoadComplete: ", t);
		}
	}

	public void showMyLocation() {
		// Null when the client isn't connected yet (asking it then throws) or no fix is known;
		// MapUtils gets that null as is.
		Location lastLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
		MapUtils.showMyLocation(this, map, lastLocation);
	}

    @Override
    public void stopSearch() {

    }

	public void toggleMapLayers() {
		if (hasServices) {
			MapUtils.toggleMapLayers(map);
		}
	}

	public void showFullscreen(boolean isFullscreen) {
		// Fullscreen gives the frame fresh params that fill the parent with no margin. Otherwise
		// the current params get a 38 dp top margin: for example, densityDpi 320 gives 320 / 160 *
		// 38 = 76 px.
		View frame = findViewById(R.id.customMapFrame);
		RelativeLayout.LayoutParams lp;
		if (isFullscreen) {
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
			lp.topMargin = (int) ((float) getResources().getDisplayMetrics().densityDpi / 160 * 38);
		}
		frame.setLayoutParams(lp);
	}

	public void showTraffic(boolean active) {
		map.setTrafficEnabled(active);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader 0 reads the track row for the trackId extra, and loader 1 reads positions through
		// PolohyMeta.getAll; unknown ids get null.
		switch (id) {
		case 0:
			return TrasyMeta.getTrasaLoader(getIntent().getIntExtra(
					"trackId", 0), this);
		case 1:
            return PolohyMeta.getAll(this);
		default:
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 0:
			// With no row, the earlier Trasa stays in place and the chain still goes on to loader
			// 1.
			if (data.moveToFirst()) {
				trasa = TrasyMeta.makeTrasa(data);
			}
			// Destroying first makes initLoader build a new loader; initLoader alone would reuse
			// an existing loader 1 and hand back its old cursor.
			this.getSupportLoaderManager().destroyLoader(1);
			this.getSupportLoaderManager().initLoader(1, null, this);
			break;
		case 1:
			trasa.cPolohy = data;

			// Cleared before drawing, so a later pause and resume don't restart a chain that has
			// finished.
			loadingTrack = false;
			// The first row is the departure and the last row the arrival. Both are cached so
			// marker clicks still work once the cursor is closed. An empty cursor has neither.
			if (trasa.cPolohy != null && !trasa.cPolohy.isClosed() && trasa.cPolohy.getCount() > 0) {
				trasa.cPolohy.moveToPosition(0);
                tmpDeparture = PolohyMeta.make(trasa.cPolohy);
			}

			if (trasa.cPolohy != null && !trasa.cPolohy.isClosed() && trasa.cPolohy.getCount() > 0) {
				trasa.cPolohy.moveToPosition(trasa.cPolohy.getCount() - 1);
				tmpArrival = PolohyMeta.make(trasa.cPolohy);
			}

			DialogHelper.INSTANCE.dismissProgressDialog();
			onTrackLoadComplete();
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// The tapped position gives the markerMap key; an unknown marker returns false, so the map
		// applies its default click handling.
		double tmpKey = MapUtils.countUniqueId(marker.getPosition().latitude, marker.getPosition().longitude);
		Boolean value = markerMap.get(MapUtils.countUniqueId(marker.getPosition().latitude, marker.getPosition().longitude));
		if (value == null) {
			return false;
		}
		// A true flag draws the small icon (red for the first key, green for others), and a false
		// flag draws the big marker with speed, time and place.
		if (value) {
			if (((Double) markerMap.keySet().toArray()[0]).doubleValue() == tmpKey) {
				MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(),
						this, R.drawable.map_marker_small_red);
			} else {
				MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(),
						this, R.drawable.map_marker_small_green);
			}
		} else {
			if (((Double) markerMap.keySet().toArray()[0]).doubleValue() == tmpKey) {
				// Prefers the open cursor and re-reads its last row into tmpArrival; a null or
				// closed cursor falls back to the cache. With neither, nothing is drawn, though
				// the flag still flips.
				if (trasa.cPolohy != null && !trasa.cPolohy.isClosed()) {
					trasa.cPolohy.moveToPosition(trasa.cPolohy.getCount() - 1);
					tmpArrival = PolohyMeta.make(trasa.cPolohy);
					MapUtils.drawTrackMarker(map, marker,
							marker.getPosition(), tmpArrival.Rychlost,
							trasa.Prijezd, trasa.MistoPrijezdu, this,
							R.drawable.map_marker_big_red);
				} else if (tmpArrival != null) {
					MapUtils.drawTrackMarker(map, marker,
							marker.getPosition(), tmpArrival.Rychlost,
							trasa.Prijezd, trasa.MistoPrijezdu, this,
							R.drawable.map_marker_big_red);
				}
			} else {
				// Same fallback for the departure end, using row 0 and the big green marker.
				if (trasa.cPolohy != null && !trasa.cPolohy.isClosed()) {
					trasa.cPolohy.moveToPosition(0);
					tmpDeparture = PolohyMeta.make(trasa.cPolohy);
					MapUtils.drawTrackMarker(map, marker,
							marker.getPosition(), tmpDeparture.Rychlost,
							trasa.Vyjezd, trasa.MistoVyjezdu, this,
							R.drawable.map_marker_big_green);
				} else if (tmpDeparture != null) {
					MapUtils.drawTrackMarker(map, marker,
							marker.getPosition(), tmpDeparture.Rychlost,
							trasa.Vyjezd, trasa.MistoVyjezdu, this,
							R.drawable.map_marker_big_green);
				}
			}
		}
		// Flips the flag so the next tap draws the other form.
		markerMap.put(MapUtils.countUniqueId(marker.getPosition().latitude, marker.getPosition().longitude), !value);
		return true;
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		switch (type) {
		case bodyTrasy:
			// result must be a non-null Boolean here; false ends the activity with result code 2
			// and starts no loaders.
			if (!(Boolean) result) {
				setResult(2);
				finish();
				break;
			}
			final View container = findViewById(R.id.customMap);
			// Set before initLoader, so that any pause from here on, which drops the loaders,
			// makes onResume start the chain again.
			loadingTrack = true;
			getSupportLoaderManager().initLoader(0, null, this);
			container.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							container.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
			break;
		default:
			break;
		}
	}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void refreshMap() {

    }

    @Override
    public void navigateToPosition() {

    }

	@Override
	public void showPosition() {

	}

    @Override
    public void search() {

    }

    @Override
    public void showTrack() {

    }
}
