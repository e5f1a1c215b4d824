// Stand-in for MPAndroidChart 2.1.x XAxis: label position, spacing, skipping and formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

public class XAxis extends AxisBase {
	public enum XAxisPosition { TOP, BOTTOM }

	private XAxisPosition position = XAxisPosition.TOP;
	private boolean avoidFirstLastClipping;
	private int spaceBetweenLabels = 4, labelsToSkip = -1;
	private XAxisValueFormatter valueFormatter;

	public XAxisPosition getPosition() {
		return position;
	}

	public void setPosition(XAxisPosition pos) {
		position = pos;
	}

	public boolean isAvoidFirstLastClippingEnabled() {
		return avoidFirstLastClipping;
	}

	public void setAvoidFirstLastClipping(boolean enabled) {
		avoidFirstLastClipping = enabled;
	}

	/** Free space between labels, in characters; used while labelsToSkip is not set. */
	public int getSpaceBetweenLabels() {
		return spaceBetweenLabels;
	}

	public void setSpaceBetweenLabels(int characters) {
		spaceBetweenLabels = characters;
	}

	/** -1 while not set: the chart then skips as many labels as needed to keep them apart. */
	public int getLabelsToSkip() {
		return labelsToSkip;
	}

	public void setLabelsToSkip(int count) {
		labelsToSkip = count;
	}

	public XAxisValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public void setValueFormatter(XAxisValueFormatter formatter) {
		valueFormatter = formatter;
	}
}
