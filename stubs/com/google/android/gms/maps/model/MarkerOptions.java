// Stand-in for Google Maps' MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor descriptor) {
		icon = descriptor;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
