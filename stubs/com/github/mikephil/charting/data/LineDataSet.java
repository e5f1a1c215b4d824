// Stand-in for MPAndroidChart 2.1.x LineDataSet: entries and how they are drawn (sizes in dp).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineDataSet {
	private final List<Entry> yVals;
	private final String label;
	private int color = Color.rgb(140, 234, 255), fillColor = Color.rgb(140, 234, 255);
	private float lineWidth = Utils.convertDpToPixel(2.5f), circleSize = Utils.convertDpToPixel(8f);
	private boolean drawValues = true, drawFilled;

	public LineDataSet(List<Entry> yVals, String label) {
		this.yVals = yVals;
		this.label = label;
	}

	public List<Entry> getYVals() {
		return yVals;
	}

	public String getLabel() {
		return label;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	/**
	 * Any width is taken here, while the library clamps it to between 0.2 and 10 dp first.
	 */
	public void setLineWidth(float dp) {
		lineWidth = Utils.convertDpToPixel(dp);
	}

	public float getCircleSize() {
		return circleSize;
	}

	public void setCircleSize(float dp) {
		circleSize = Utils.convertDpToPixel(dp);
	}

	public boolean isDrawValuesEnabled() {
		return drawValues;
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public boolean isDrawFilledEnabled() {
		return drawFilled;
	}

	public void setDrawFilled(boolean filled) {
		drawFilled = filled;
	}
}
