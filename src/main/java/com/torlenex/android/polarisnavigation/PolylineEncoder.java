/*
 * Encodes lists of coordinates in the encoded-polyline text format: each point is scaled to an
 * integer, turned into a difference from the previous point and written as 5-bit chunks shifted
 * into printable characters. encodeLatLngs works on LatLng points, while encode and encodeLatLongs
 * convert osmdroid and mapsforge points to oscim GeoPoints and pass them to encodePoints. Only the
 * precision divisor changes the scale.
 */
package com.torlenex.android.polarisnavigation;

import com.google.android.gms.maps.model.LatLng;

import org.oscim.core.GeoPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PolylineEncoder {

    /**
     * Emits the low 5 bits first; each chunk but the last carries the 32 continuation bit, and 63
     * is added to every chunk. For v = 40: first (32 | 8) + 63 = 103, then 40 >> 5 = 1 gives 64.
     */
    private static StringBuffer encodeValue(int v) {
        int g = 32;
        StringBuffer sb = new StringBuffer();
        while (v >= g) {
            int value = (g | (v & 31)) + 63;
            sb.append((char) value);
            v >>= 5;
        }
        v += 63;
        sb.append((char) v);
        return sb;
    }

    private static StringBuffer encodeSignedValue(int v) {
        // Zigzag mapping so the sign sits in the lowest bit: 0 → 0, -1 → 1, 1 → 2, -2 → 3.
        int value = (v < 0) ? ~(v<<1) : (v<<1);
        return encodeValue(value);
    }

    /**
     * Encodes a CopyOnWriteArrayList of LatLng points.
     * @param points                    CopyOnWriteArrayList of points to encode.
     * @param precision                 Divisor applied to the coordinates in millionths of a degree.
     * @return                          Returns encoded points as String.
     */

    public static String encodeLatLngs(CopyOnWriteArrayList<LatLng> points, int precision) {
        int plat = 0;
        int plng = 0;
        StringBuffer sb = new StringBuffer();
        for (LatLng point : points) {
            // Scales to millionths of a degree divided by precision and truncates toward zero,
            // e.g. precision 10 turns 52.123456 into 5212345.
            int late5 = (int) (point.latitude * 1E6 / precision);
            int lnge5 = (int) (point.longitude * 1E6 / precision);
            // The first point is encoded against 0,0; later points are encoded as offsets from the
            // one before, and an empty list gives "".
            int dlat = late5 - plat;
            int dlng = lnge5 - plng;
            plat = late5;
            plng = lnge5;
            sb.append(encodeSignedValue(dlat)).append(encodeSignedValue(dlng));
        }
        return sb.toString();
    }

    public static String encodePoints(CopyOnWriteArrayList<GeoPoint> points, int precision) {
        int plat = 0;
        int plng = 0;
        StringBuffer sb = new StringBuffer();
        for (GeoPoint point : points) {
            // Rounds to whole millionths first, then divides as integers, which truncates and
            // throws ArithmeticException when precision is 0.
            int late5 = (int) Math.round(point.getLatitude() * 1E6) / precision;
            int lnge5 = (int) Math.round(point.getLongitude() * 1E6) / precision;
            int dlat = late5 - plat;
            int dlng = lnge5 - plng;
            plat = late5;
            plng = lnge5;
            sb.append(encodeSignedValue(dlat)).append(encodeSignedValue(dlng));
        }
        return sb.toString();
    }

    /** Encodes osmdroid points (the older osmdroid screens) as encodePoints does. */
    public static String encode(List<org.osmdroid.util.GeoPoint> points, int precision) {
        CopyOnWriteArrayList<GeoPoint> oscimPoints = new CopyOnWriteArrayList<>();
        for (org.osmdroid.util.GeoPoint point : points) {
            oscimPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
        }
        return encodePoints(oscimPoints, precision);
    }

    /** Encodes mapsforge LatLong points as encodePoints does. */
    public static String encodeLatLongs(List<org.mapsforge.core.model.LatLong> points, int precision) {
        CopyOnWriteArrayList<GeoPoint> geoPoints = new CopyOnWriteArrayList<>();
        for (org.mapsforge.core.model.LatLong point : points) {
            geoPoints.add(new GeoPoint(point.latitude, point.longitude));
        }
        return encodePoints(geoPoints, precision);
    }
}
