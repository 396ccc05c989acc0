package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit and screen-size conversions.
 */
public class DisplayUtils {

    /** Scaled pixels to pixels for the context's display and font scale. */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public static double metersToMiles(double meters) {
        return meters * 0.000621371;
    }

    public static double metersToKilometers(double meters) {
        return meters / 1000;
    }

    public static double feetFromMeters(double meters) {
        return meters * 3.28084;
    }
}
