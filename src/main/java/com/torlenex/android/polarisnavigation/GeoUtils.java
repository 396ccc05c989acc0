package com.torlenex.android.polarisnavigation;

/**
 * Geodesy helpers for the screens; the calculations are GeoMath's.
 */
public class GeoUtils {

    /** Great-circle distance in metres between (lat1, lng1) and (lat2, lng2). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        return GeoMath.distanceMeters(lat1, lng1, lat2, lng2);
    }
}
