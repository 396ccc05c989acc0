package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Static helpers: dp/sp to pixels, metres to other units, and distances as text. Distances come in
 * metres. Tiles are the usual Web Mercator (EPSG:3857) grid: 2^zoom columns from longitude -180
 * eastward and 2^zoom rows from the north edge (about 85.05°) southward; Mercator values are in metres.
 */
public class DisplayUtils {

    static final double METERS_PER_KILOMETER = 1000.0;
    static final double METERS_PER_MILE = 1609.344;
    static final double METERS_PER_NAUTICAL_MILE = 1852.0;
    static final double FEET_PER_METER = 3.28084;

    /** Half the Mercator world width in metres: π times the WGS84 equatorial radius. */
    private static final double MERCATOR_HALF_WORLD = Math.PI * 6378137.0;

    public static int dpToPx(float dp, Context context) {
        return Convert.convertDpToPixel(dp, context);
    }

    public static int dpToPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int toPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static double metersToKilometers(double meters) {
        return meters / METERS_PER_KILOMETER;
    }

    public static double metersToMiles(double meters) {
        return meters / METERS_PER_MILE;
    }

    public static double metersToNauticalMiles(double meters) {
        return meters / METERS_PER_NAUTICAL_MILE;
    }

    public static double metersToFeet(double meters) {
        return meters * FEET_PER_METER;
    }

    public static double feetFromMeters(double meters) {
        return metersToFeet(meters);
    }

    /** The to* forms round to two decimals, like Convert: 1609 m gives 1.0 mi. */
    public static double toKilometers(double meters) {
        return round2(metersToKilometers(meters));
    }

    public static double toMiles(double meters) {
        return round2(metersToMiles(meters));
    }

    public static double toNauticalMiles(double meters) {
        return round2(metersToNauticalMiles(meters));
    }

    public static double toMeters(double meters) {
        return round2(meters);
    }

    /** Whole feet: 100 m gives 328. */
    public static long toFeet(double meters) {
        return Math.round(metersToFeet(meters));
    }

    private static double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /** The format* and *Text forms give two decimals without the unit: 1234 m gives "1.23" km. */
    public static String formatKilometers(double meters) {
        return format2(metersToKilometers(meters));
    }

    public static String formatMiles(double meters) {
        return format2(metersToMiles(meters));
    }

    public static String formatNauticalMiles(double meters) {
        return format2(metersToNauticalMiles(meters));
    }

    public static String kilometersText(double meters) {
        return formatKilometers(meters);
    }

    public static String milesText(double meters) {
        return formatMiles(meters);
    }

    public static String nauticalMilesText(double meters) {
        return formatNauticalMiles(meters);
    }

    public static String toKilometersString(double meters) {
        return formatKilometers(meters);
    }

    public static String toMilesString(double meters) {
        return formatMiles(meters);
    }

    public static String toNauticalMilesString(double meters) {
        return formatNauticalMiles(meters);
    }

    private static String format2(double value) {
        return String.format(Locale.getDefault(), "%.2f", value);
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
