// Stand-in for Google Maps' PolylineOptions: the line's points, colour and width.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<>();
	private int color = 0xff000000;
	private float width = 10;

	public PolylineOptions add(LatLng... p) {
		points.addAll(Arrays.asList(p));
		return this;
	}

	public PolylineOptions color(int c) {
		color = c;
		return this;
	}

	public PolylineOptions width(float w) {
		width = w;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
