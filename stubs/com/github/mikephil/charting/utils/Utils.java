// Stand-in for MPAndroidChart 2.1.x Utils: the dp to px conversion.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public final class Utils {
	public static float convertDpToPixel(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
}
