/*
 * Checks that the polyline encoder gives the same text for the same three coordinates whether they
 * arrive as Google Maps LatLng objects or oscim GeoPoint objects. Each list is wrapped in a
 * CopyOnWriteArrayList and encoded with precision argument 10.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.oscim.core.GeoPoint;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/** Google's documented example polyline; precision 10 turns millionths into 1e-5 degree. */
public class PolylineEncoderTest {
    private static final String ENCODED = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

    @Test
    public void encodesGooglesExampleFromLatLngsAndGeoPoints() {
        assertEquals(ENCODED, PolylineEncoder.encodeLatLngs(new CopyOnWriteArrayList<>(Arrays.asList(
                new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453))), 10));
        // The GeoPoint overload must produce exactly the string the LatLng overload produced, so
        // any drift between the two code paths fails here.
        assertEquals(ENCODED, PolylineEncoder.encodePoints(new CopyOnWriteArrayList<>(Arrays.asList(
                new GeoPoint(38.5, -120.2), new GeoPoint(40.7, -120.95), new GeoPoint(43.252, -126.453))), 10));
    }
}
