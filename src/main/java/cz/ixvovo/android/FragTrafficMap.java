/*
 * Shows traffic conditions on a Google map around the user's last known location. The first resume
 * after each new view asks for the map, connects a location client, and tells the activity to
 * start traffic once the map container is laid out. A connected client triggers a request for road
 * sections within the stored radius. Each response is saved by a SaveTask, then loader 2 reads the
 * section IDs to request their point definitions. After those are saved, loader 0 reads the points
 * as a cursor and draws each section as a double line. The progress dialog is dismissed after
 * drawing, on a failed save, or on a network error.
 */
package cz.ixvovo.android;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import cz.ixvovo.android.common.BodyLoader;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SaveTask.OnSaveTaskEndListener;
import cz.ixvovo.android.common.SaveTask.SaveTaskType;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.network.TrafficRequest.TrafficRequestListener;
import cz.ixvovo.android.network.TrafficRequest.TrafficRequestType;
import cz.ixvovo.android.provider.UsekyMeta;
import cz.ixvovo.android.view.DistanceSettingsView.OnDistanceChangeListener;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.FragHeader.HeaderListener;
import cz.ixvovo.android.view.MapMenu;
import cz.ixvovo.android.view.MapMenu.MapMenuListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragTrafficMap extends Fragment implements MapMenuListener, TrafficRequestListener, HeaderListener,
		OnSaveTaskEndListener, LoaderCallbacks<Cursor>, OnDistanceChangeListener, OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback {

	/**
	 * Passed to the map menu when it is set up in traffic mode.
	 */
	private final String TAG = "FragTrafficMap";
	private MapMenu mapMenu;
	private FragGoogleMap fragment;
	private GoogleApiClient mGoogleApiClient;
	private GoogleMap map;
	private FragHeader header;
	// single execution
	private boolean check;
	/**
	 * Stays false until the first resume's setup has run; it gates both the section download on
	 * connect and the layer toggle.
	 */
	private boolean hasServices;

	public static FragTrafficMap newInstance() {
		FragTrafficMap frag = new FragTrafficMap();
		Bundle b = new Bundle();
		b.putString("dummy", "dummy");
		frag.setArguments(b);
		return frag;
	}

	public FragTrafficMap() {
	}

	/**
	 * Fills the distance view from the stored radius and sets check, so the next onResume does its
	 * one-time setup again for this new view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_traffic_map, container, false);
		mapMenu = (MapMenu) view.findViewById(R.id.mapMenu);
		mapMenu.setUpForMode(TAG, cz.ixvovo.android.view.MapMenu.MapMenuMode.traffic);
		mapMenu.setMapMenuListener(this);
		mapMenu.getDistanceView().setDistance(SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser());
		mapMenu.getDistanceView().setOnDistanceChangeListener(this);
		FragGoogleMap.setupView(view, getActivity());
		check = true;
		return view;
	}

	/**
	 * Reuses a map fragment already held by the child manager, so a re-created fragment does not
	 * add a second one. The client is only built here; onResume connects it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getChildFragmentManager();
		fragment = (FragGoogleMap) fm.findFragmentById(R.id.trafficMap);
		if (fragment == null) {
			fragment = FragGoogleMap.newInstance();
			fm.beginTransaction().replace(R.id.trafficMap, fragment).commit();
		}
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	/**
	 * The header is looked up once and cached, but it is reconfigured and re-bound to this
	 * listener on every start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (header == null)
			header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		header.setupForTrafficMap();
		header.setHeaderListener(this);
	}

	@Override
	public void onStop() {
		// as on the other maps, auto-refresh ends with the screen
		mapMenu.stopAutorefreshingMap();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs once per view because check is cleared at the end of this block.
		if (check) {
			final View container = getView().findViewById(R.id.trafficMap);
			container.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Removing the listener first means startTraffic is called for the
							// first layout pass only.
							container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							((ActivityTabHost) getActivity()).startTraffic();
						}
					});
			// could be already a map; asked for before the location, whose answer draws on it
			if (map == null)
				fragment.getMapAsync(this);

			if (mGoogleApiClient != null)
				mGoogleApiClient.connect();

			hasServices = true;

			check = false;

		}
	}

	/**
	 * With zoom gestures and controls off and the my-location button hidden, only showMyLocation
	 * sets the view, and it picks the zoom from the radius.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setZoomGesturesEnabled(false);
		map.setMyLocationEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(false);
	}

	@Override
	public void onDestroyView() {
		// each view builds and connects its own client
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
		super.onDestroyView();
	}

	/**
	 * Destroys both loaders (0 for the point cursor, 2 for the ID array), so neither delivers to
	 * this fragment while it is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getLoaderManager().destroyLoader(0);
		getLoaderManager().destroyLoader(2);
	}

	private void downloadUseky() {
		// Without a connection or a last known location no request is sent, and the progress
		// message is not changed.
		Location mCurrentLocation = mGoogleApiClient.isConnected()
				? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
		if (mCurrentLocation == null) {
			Toast.makeText(getActivity(), R.string.errorGPS, Toast.LENGTH_SHORT).show();
			return;
		}
		DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
		// Longitude and latitude go as strings under delka and sirka, and the radius in meters
		// goes as an int under vzdalenost.
		JSONObject jsonPost = new JSONObject();
		try {
			jsonPost.put("delka", String.valueOf(mCurrentLocation.getLongitude()));
			jsonPost.put("sirka", String.valueOf(mCurrentLocation.getLatitude()));
			jsonPost.put("vzdalenost", SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser());

			NetworkUtils.INSTANCE.makeTrafficReqeust(jsonPost, this, TrafficRequestType.aktualniSituaceOkoliUseky);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Recentres the map once the request has been sent, even when building the body threw.
		showMyLocation();
	}

	/**
	 * The ID array comes from BodyLoader and is sent under UsekyID. Its answer returns to
	 * onResponse as situaceUsekyDefinice.
	 */
	private void downloadPositions(JSONArray postArray) {
		JSONObject jsonPost = new JSONObject();
		try {
			jsonPost.put("UsekyID", postArray);
			NetworkUtils.INSTANCE.makeTrafficReqeust(jsonPost, this, TrafficRequestType.situaceUsekyDefinice);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void hideMap() {
		getChildFragmentManager().beginTransaction().remove(fragment).commit();
	}

	/** when map and location are connected **/
	@Override
	public void onConnected(Bundle connectionHint) {
		// A connection made before the first resume's setup does not start a download.
		if (hasServices)
			downloadUseky();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void showMyLocation() {
		// The zoom drops one level per full 3000 m of radius, using integer division. For example,
		// 2999 m gives 13, 3000 m gives 12 and 9000 m gives 10. Only a connected client is asked for
		// the fix.
		if (mGoogleApiClient.isConnected() == true)
			MapUtils.showMyLocation(getActivity(), map, LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient),
					13 - SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser() / 3000);
	}

	// =====MapMenuListener=======
	@Override
	public void toggleMapLayers() {
		// Ignored until the first resume has run.
		if (hasServices)
			MapUtils.toggleMapLayers(map);
	}

	@Override
	public void navigateToPosition() {
	}

	@Override
	public void showPosition() {
	}

	@Override
	public void showTrack() {
	}

	@Override
	public void search() {
	}

	@Override
	public void stopSearch() {
	}

	@Override
	public void showTraffic(boolean showTraffic) {
		// Traffic is on here, so this toggle turns it off through the map tab's own toggle.
		((ToggleButton) getActivity().findViewById(android.R.id.tabcontent).findViewById(R.id.mapTrafficSettings)).setChecked(false);
	}

	// =====TrafficRequestListener=======
	@Override
	public void onResponse(JSONObject response, TrafficRequestType requestType) {
		// Each request type gets a SaveTask that writes the response through the content resolver.
		// The task reports back to onSaveTaskEnd with the matching save type.
		switch (requestType) {
		case aktualniSituaceOkoliUseky:
			new SaveTask(getActivity().getContentResolver(), this, SaveTaskType.komunikace).execute(response);
			break;
		case situaceUsekyDefinice:
			new SaveTask(getActivity().getContentResolver(), this, SaveTaskType.bodyUseku).execute(response);
			break;
		}
	}

	@Override
	public void onVolleyError(VolleyError error) {
		// Any request error ends the chain here: the progress dialog closes and an alert is shown.
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	// =====OnSaveTaskEndListener ========
	@Override
	public void onSaveTaskEnd(Object object, SaveTaskType saveTaskType) {
		// For komunikace, the result is treated as a boolean, and false closes the dialog without
		// drawing. For bodyUseku, the result is not read.
		switch (saveTaskType) {
		case komunikace:
			if ((boolean) object) {
				// initLoader would return an existing loader with this ID and its old data.
				// Destroying it first forces a fresh BodyLoader, and forceLoad starts its load at
				// once.
				getLoaderManager().destroyLoader(2);
				getLoaderManager().initLoader(2, null, newPositions).forceLoad();
			} else
				DialogHelper.INSTANCE.dismissProgressDialog();
			break;

		case bodyUseku:
			// Destroying loader 0 first makes initLoader create a new cursor query, so the points
			// just saved are read.
			getLoaderManager().destroyLoader(0);
			getLoaderManager().initLoader(0, null, this);
			break;
		}
	}

	// =====LoaderCallbacks<Cursor> ========
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Both ids get the same cursor loader. Only loader 0 is registered with these callbacks.
		return UsekyMeta.getUsekyGPS(getActivity());
	}

	/**
	 * Rows are grouped by serverId, with the rows of one section expected to be consecutive. A
	 * change of serverId draws the points gathered so far as a double line with offset 7, using
	 * the throughput values of that section's last row. For example, rows A, A, B draw A with two
	 * points when B arrives, and the loop end then draws B. An empty cursor only recentres the
	 * map.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
		ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
		// Clears the routes from the previous load before redrawing.
		map.clear();
		double propustnostProti = 0;
		double propustnostPri = 0;
		// Unless a row's serverId is -1, the first row always starts a group while trackPoints is
		// still empty, so nothing is drawn for it.
		long ID = -1;
		if (cur.moveToFirst()) {
			long tmpID;
			// subSectios
			do {
				tmpID = cur.getLong(cur.getColumnIndex("serverId"));
				if (ID != tmpID) {
					// draw subsection
					if (trackPoints.size() != 0) {
						MapUtils.drawTrafficRoute(map, MapUtils.makeDoubleLinesFromLine(trackPoints, 7), propustnostProti,
								propustnostPri);
					}
					trackPoints.clear();
					ID = tmpID;
				}
				LatLng tp = new LatLng(cur.getDouble(cur.getColumnIndex("latitude")),
						cur.getDouble(cur.getColumnIndex("longitude")));
				propustnostProti = cur.getDouble(cur.getColumnIndex("propustnostProti"));
				propustnostPri = cur.getDouble(cur.getColumnIndex("propustnostPri"));
				trackPoints.add(tp);
			} while (cur.moveToNext());

		} else
			showMyLocation();
		cur.close();
		// draw last subsection
		if (trackPoints.size() != 0)
			MapUtils.drawTrafficRoute(map, MapUtils.makeDoubleLinesFromLine(trackPoints, 7), propustnostProti,
					propustnostPri);
		// The load chain ends here.
		DialogHelper.INSTANCE.dismissProgressDialog();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	// =====HeaderListener========
	@Override
	public void onHeaderSmallBtnClick() {
		((ActivityTabHost) getActivity()).odhlasit(false);
	}

	@Override
	public void onDistanceChange(int meters) {
		// The radius is stored before the reload because downloadUseky and the zoom in
		// showMyLocation both read it back from the settings.
		SharedSettingsHelper.INSTANCE.setTrafficDistanceForUser(meters);
		downloadUseky();
	}

	@Override
	public void showFullscreen(boolean fullscreen) {
		((ActivityTabHost) getActivity()).changeTrafficMap(fullscreen);
	}

	@Override
	public void refreshMap() {
		// A manual refresh takes the same path as a new connection: location, then the section
		// request, then the save and load chain.
		downloadUseky();
	}

	/** loaders for possitons on map **/
	private LoaderCallbacks<JSONArray> newPositions = new LoaderCallbacks<JSONArray>() {

		@Override
		public void onLoadFinished(Loader<JSONArray> loader, JSONArray data) {
			// Passes the section IDs read from storage on to the definitions request.
			downloadPositions(data);
		}

		@Override
		public Loader<JSONArray> onCreateLoader(int id, Bundle args) {
			// A new BodyLoader is built on each call, which happens after every destroyLoader(2).
			return new BodyLoader(getActivity());
		}

		@Override
		public void onLoaderReset(Loader<JSONArray> loader) {
		}
	};
}
