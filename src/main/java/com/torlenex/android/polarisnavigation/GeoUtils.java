package com.torlenex.android.polarisnavigation;

/**
 * Distance (metres) and initial bearing (degrees) between (lat1, lng1) and (lat2, lng2), by
 * GeoMath. A point at (0,0) or any coordinate of 999 means "no position" and gives distance 0.
 */
public class GeoUtils {

    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        return GeoMath.distanceMeters(lat1, lng1, lat2, lng2);
    }

    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        return distance(lat1, lng1, lat2, lng2);
    }

    public static double distanceFromPoint(double lat1, double lng1, double lat2, double lng2) {
        return distance(lat1, lng1, lat2, lng2);
    }

    public static double bearing(double lat1, double lng1, double lat2, double lng2) {
        return GeoMath.bearingDegrees(lat1, lng1, lat2, lng2);
    }
}
