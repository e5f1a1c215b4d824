// Stand-in for Google Maps' UiSettings: keeps the flags the app sets.
package com.google.android.gms.maps;

public class UiSettings {
	public boolean compass = true, zoomControls = true, zoomGestures = true, myLocationButton = true;

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
