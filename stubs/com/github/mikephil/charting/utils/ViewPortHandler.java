// Stand-in for MPAndroidChart 2.1.x ViewPortHandler: the chart's size and the content area inside
// its offsets.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
	private final RectF content = new RectF();
	private float width, height, left, top, right, bottom;

	public void setChartDimens(float width, float height) {
		this.width = width;
		this.height = height;
		content.set(left, top, width - right, height - bottom);
	}

	public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
		left = offsetLeft;
		top = offsetTop;
		right = offsetRight;
		bottom = offsetBottom;
		setChartDimens(width, height);
	}

	public RectF getContentRect() {
		return content;
	}
}
