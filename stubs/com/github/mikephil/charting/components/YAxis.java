// Stand-in for MPAndroidChart 2.1.x YAxis: range (custom or from the data), evenly spread labels.
package com.github.mikephil.charting.components;

import android.graphics.Paint;

import java.text.DecimalFormat;

public class YAxis extends AxisBase {
	public enum AxisDependency { LEFT, RIGHT }

	public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

	private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
	private boolean startAtZero = true;
	private int labelCount = 6;
	private float customMin = Float.NaN, customMax = Float.NaN, axisMinimum, axisMaximum;

	public YAxisLabelPosition getLabelPosition() {
		return position;
	}

	public void setPosition(YAxisLabelPosition pos) {
		position = pos;
	}

	public void setStartAtZero(boolean startAtZero) {
		this.startAtZero = startAtZero;
	}

	public int getLabelCount() {
		return labelCount;
	}

	/** Labels are always spread evenly from the axis minimum to its maximum, so force changes nothing. */
	public void setLabelCount(int count, boolean force) {
		labelCount = count;
	}

	public void setAxisMaxValue(float max) {
		customMax = max;
	}

	public void setAxisMinValue(float min) {
		customMin = min;
	}

	/** Sets the axis range from the data unless a custom minimum or maximum was set. */
	public void calculate(float dataMin, float dataMax) {
		axisMinimum = !Float.isNaN(customMin) ? customMin : startAtZero ? Math.min(0, dataMin) : dataMin;
		axisMaximum = !Float.isNaN(customMax) ? customMax : dataMax;
		if (axisMaximum <= axisMinimum) axisMaximum = axisMinimum + 1;
	}

	public float getAxisMinimum() {
		return axisMinimum;
	}

	public float getAxisMaximum() {
		return axisMaximum;
	}

	public float getLabelValue(int index) {
		return axisMinimum + index * (axisMaximum - axisMinimum) / Math.max(1, labelCount - 1);
	}

	public String getFormattedLabel(int index) {
		return new DecimalFormat("0.#").format(getLabelValue(index));
	}

	/** Width of the widest label plus the offsets on both sides, in px. */
	public float getRequiredWidthSpace(Paint p) {
		p.setTextSize(getTextSize());
		float w = 0;
		for (int i = 0; i < labelCount; i++) w = Math.max(w, p.measureText(getFormattedLabel(i)));
		return w + getXOffset() * 2;
	}
}
