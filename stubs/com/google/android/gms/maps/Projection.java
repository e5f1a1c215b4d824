// Stand-in for Google Maps' Projection: Web Mercator around the camera, 256 dp tiles, map view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
	private final double scale, cx, cy;
	private final int w, h;

	Projection(CameraPosition c, int w, int h, float density) {
		scale = 256 * density * Math.pow(2, c.zoom);
		cx = x(c.target.longitude);
		cy = y(c.target.latitude);
		this.w = w;
		this.h = h;
	}

	static double x(double lng) {
		return (lng + 180) / 360;
	}

	static double y(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static LatLng latLng(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/**
	 * Bearing and tilt play no part here, unlike in Google Maps, whose projection also follows the
	 * camera's rotation and tilt.
	 */
	public Point toScreenLocation(LatLng p) {
		return new Point((int) Math.round(w / 2.0 + (x(p.longitude) - cx) * scale),
				(int) Math.round(h / 2.0 + (y(p.latitude) - cy) * scale));
	}

	public LatLng fromScreenLocation(Point p) {
		return latLng(cx + (p.x - w / 2.0) / scale, cy + (p.y - h / 2.0) / scale);
	}
}
