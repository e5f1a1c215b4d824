// Stand-in for Google Maps' GoogleMap: keeps what the app puts on it (markers, lines, camera, flags,
// listeners) so a test can read it; draws nothing.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes options with no position, where Google Maps throws IllegalArgumentException.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_TERRAIN = 3, MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private final List<PolylineOptions> polylines = new ArrayList<>();
	private final List<PolygonOptions> polygons = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled, myLocationEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	/**
	 * Like addPolygon, returns nothing here, unlike Google Maps, which returns the Polyline or
	 * Polygon it draws.
	 */
	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void addPolygon(PolygonOptions options) {
		polygons.add(options);
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		polygons.clear();
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<PolylineOptions> getPolylines() {
		return polylines;
	}

	public List<PolygonOptions> getPolygons() {
		return polygons;
	}

	/** Applies the update at once (zoom 2..21) and tells the camera change listener. */
	public void animateCamera(CameraUpdate update) {
		View v = fragment.getView();
		CameraPosition c = update.apply(camera, v == null ? 0 : v.getWidth(), v == null ? 0 : v.getHeight(), density());
		camera = new CameraPosition(c.target, Math.max(2, Math.min(21, c.zoom)));
		if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		View v = fragment.getView();
		return new Projection(camera, v == null ? 0 : v.getWidth(), v == null ? 0 : v.getHeight(), density());
	}

	private float density() {
		return Resources.getSystem().getDisplayMetrics().density;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/**
	 * Only stores the flag; Google Maps throws SecurityException without location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	/**
	 * Only kept for a test to read; no tap calls it here, unlike Google Maps.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}
}
