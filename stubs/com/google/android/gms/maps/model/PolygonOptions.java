// Stand-in for Google Maps' PolygonOptions: the outline's points, stroke colour and width.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolygonOptions {
	private final List<LatLng> points = new ArrayList<>();
	private int strokeColor = 0xff000000;
	private float strokeWidth = 10;

	public PolygonOptions add(LatLng... p) {
		points.addAll(Arrays.asList(p));
		return this;
	}

	public PolygonOptions strokeColor(int c) {
		strokeColor = c;
		return this;
	}

	public PolygonOptions strokeWidth(float w) {
		strokeWidth = w;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
