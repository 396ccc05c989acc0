package com.torlenex.android.polarisnavigation;

import android.content.Context;

/**
 * Unit and density helpers shared by the screens.
 */
public class DisplayUtils {

	public static int dpToPx(float dp, Context context) {
		return Convert.convertDpToPixel(dp, context);
	}
}
