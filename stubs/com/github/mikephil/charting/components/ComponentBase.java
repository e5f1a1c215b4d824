// Stand-in for MPAndroidChart 2.1.x ComponentBase: enabled flag, text style and offsets (set in dp).
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

public abstract class ComponentBase {
	private boolean enabled = true;
	private float textSize = Utils.convertDpToPixel(10), xOffset = Utils.convertDpToPixel(5), yOffset = Utils.convertDpToPixel(5);
	private int textColor = Color.BLACK;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public float getTextSize() {
		return textSize;
	}

	/**
	 * No clamping here; the library limits the size to between 6 and 24 dp before converting.
	 */
	public void setTextSize(float dp) {
		textSize = Utils.convertDpToPixel(dp);
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public float getXOffset() {
		return xOffset;
	}

	public float getYOffset() {
		return yOffset;
	}

	public void setYOffset(float dp) {
		yOffset = Utils.convertDpToPixel(dp);
	}
}
