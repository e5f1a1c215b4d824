// Stand-in for Google Maps' Marker: position, icon, anchor and whether its info window is shown.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private BitmapDescriptor icon;
	private float anchorU, anchorV;
	private boolean infoWindowShown;

	public Marker(MarkerOptions o) {
		position = o.position;
		icon = o.icon;
		setAnchor(o.anchorU, o.anchorV);
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor descriptor) {
		icon = descriptor;
	}

	public float[] getAnchor() {
		return new float[] {anchorU, anchorV};
	}

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/**
	 * The flag is set even for a marker without a title, for which Google Maps shows no info
	 * window.
	 */
	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
