package com.torlenex.android.polarisnavigation;

import android.content.Context;

/**
 * Static display and slippy-map tile helpers. Tiles are the usual Web Mercator (EPSG:3857) grid:
 * 2^zoom columns from longitude -180 eastward and 2^zoom rows from the north edge (about 85.05°)
 * southward. Mercator values are in metres.
 */
public class DisplayUtils {

    /** Half the Mercator world width in metres: π times the WGS84 equatorial radius. */
    private static final double MERCATOR_HALF_WORLD = Math.PI * 6378137.0;

    public static int dpToPx(float dp, Context context) {
        return Convert.convertDpToPixel(dp, context);
    }

    /** Longitude of the west edge of tile column x. */
    public static double tileXToLongitude(int x, int zoom) {
        return x / Math.pow(2, zoom) * 360.0 - 180.0;
    }

    /** Latitude of the north edge of tile row y. */
    public static double tileYToLatitude(int y, int zoom) {
        double n = Math.PI - 2.0 * Math.PI * y / Math.pow(2, zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static double tileToLng(int x, int zoom) {
        return tileXToLongitude(x, zoom);
    }

    public static double tileToLat(int y, int zoom) {
        return tileYToLatitude(y, zoom);
    }

    public static double tileToLongitude(int x, int zoom) {
        return tileXToLongitude(x, zoom);
    }

    public static double tileToLatitude(int y, int zoom) {
        return tileYToLatitude(y, zoom);
    }

    public static double longitudeToMercatorX(double longitude) {
        return longitude * MERCATOR_HALF_WORLD / 180.0;
    }

    public static double latitudeToMercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) * 6378137.0;
    }

    private static double tileMetres(int zoom) {
        return 2 * MERCATOR_HALF_WORLD / Math.pow(2, zoom);
    }

    /** Mercator x of the west edge of tile column x. */
    public static double tileWestBound(int x, int zoom) {
        return -MERCATOR_HALF_WORLD + x * tileMetres(zoom);
    }

    public static double tileEastBound(int x, int zoom) {
        return tileWestBound(x + 1, zoom);
    }

    /** Mercator y of the north edge of tile row y. */
    public static double tileNorthBound(int y, int zoom) {
        return MERCATOR_HALF_WORLD - y * tileMetres(zoom);
    }

    public static double tileSouthBound(int y, int zoom) {
        return tileNorthBound(y + 1, zoom);
    }

    public static double tileMinX(int x, int zoom) {
        return tileWestBound(x, zoom);
    }

    public static double tileMaxX(int x, int zoom) {
        return tileEastBound(x, zoom);
    }

    public static double tileMinY(int y, int zoom) {
        return tileSouthBound(y, zoom);
    }

    public static double tileMaxY(int y, int zoom) {
        return tileNorthBound(y, zoom);
    }
}
