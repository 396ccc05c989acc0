package com.torlenex.android.polarisnavigation.geodesy;

/**
 * Plain conversions with no range normalization. 3π radians gives 540 degrees.
 */
public class AngleUtils {

    /** Converts radians to degrees */
    public static double toDegrees(double radians)
    {
        return radians / (Math.PI / 180.0);
    }

    /** Converts degrees to radians */
    public static double toRadians(double degrees)
    {
        return degrees * (Math.PI / 180.0);
    }
}
