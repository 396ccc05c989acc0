package com.torlenex.android.polarisnavigation;

import android.content.Context;

/**
 * Screen-density and distance-unit conversions shared by the screens.
 */
public class DisplayUtils {

	public static int dpToPx(float dp, Context context) {
		return Convert.convertDpToPixel(dp, context);
	}

	public static double metersToKilometers(double meters) {
		return meters / 1000;
	}

	public static double metersToMiles(double meters) {
		return meters / 1609.344;
	}

	public static double metersToNauticalMiles(double meters) {
		return meters / 1852;
	}
}
