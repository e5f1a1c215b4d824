// Stand-in for Google Maps' CameraUpdate: a move to a target, a zoom, or a fit of bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this update on a map of w x h px; bounds are fitted only once the map has a size. */
	CameraPosition apply(CameraPosition c, int w, int h, float density) {
		if (bounds == null) return new CameraPosition(target, Float.isNaN(zoom) ? c.zoom : zoom);
		double x0 = Projection.x(bounds.southwest.longitude), x1 = Projection.x(bounds.northeast.longitude);
		double y0 = Projection.y(bounds.northeast.latitude), y1 = Projection.y(bounds.southwest.latitude);
		LatLng center = Projection.latLng((x0 + x1) / 2, (y0 + y1) / 2);
		if (w <= 0 || h <= 0) return new CameraPosition(center, c.zoom);
		double scale = Math.min((w - 2 * padding) / (x1 - x0), (h - 2 * padding) / (y1 - y0)) / (256 * density);
		return new CameraPosition(center, (float) (Math.log(scale) / Math.log(2)));
	}
}
