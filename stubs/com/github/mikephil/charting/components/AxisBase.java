// Stand-in for MPAndroidChart 2.1.x AxisBase: axis line and grid line switches.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
	private boolean drawAxisLine = true, drawGridLines = true;

	public boolean isDrawAxisLineEnabled() {
		return drawAxisLine;
	}

	public void setDrawAxisLine(boolean enabled) {
		drawAxisLine = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}
}
