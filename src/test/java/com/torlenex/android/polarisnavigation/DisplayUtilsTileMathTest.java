/*
 * Checks the DisplayUtils tile edges against known latitudes, longitudes and spherical Mercator
 * metres, and checks that the metre bounds equal the degree edges once projected.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DisplayUtilsTileMathTest {
    /**
     * Pi times 6378137 m is half the equator's length on that sphere, which is Mercator x at 180
     * degrees.
     */
    private static final double H = Math.PI * 6378137.0;

    @Test
    public void tileEdgesMatchKnownLatitudesLongitudesAndMercatorMetres() {
        // Zoom 0 is the whole Mercator world; zoom 2 row 1 ends at 66.51° N, column 3 starts at 90° E
        assertEquals(-180.0, DisplayUtils.tileXToLongitude(0, 0), 1e-12);
        assertEquals(180.0, DisplayUtils.tileXToLongitude(1, 0), 1e-12);
        // atan(sinh(pi)) = 85.0511 degrees is the latitude whose Mercator y equals H, the top of
        // zoom 0.
        assertEquals(85.0511287798066, DisplayUtils.tileYToLatitude(0, 0), 1e-12);
        assertEquals(-85.0511287798066, DisplayUtils.tileYToLatitude(1, 0), 1e-12);
        assertEquals(66.51326044311186, DisplayUtils.tileYToLatitude(1, 2), 1e-12);
        assertEquals(0.0, DisplayUtils.tileYToLatitude(2, 2), 1e-12);
        assertEquals(90.0, DisplayUtils.tileXToLongitude(3, 2), 1e-12);
        assertEquals(-H, DisplayUtils.tileWestBound(0, 0), 1e-6);
        assertEquals(H, DisplayUtils.tileNorthBound(0, 0), 1e-6);
        // At zoom 1, tile 0 covers the western and northern halves, so its east edge is the prime
        // meridian and its south edge is the equator.
        assertEquals(0.0, DisplayUtils.tileEastBound(0, 1), 1e-6);
        assertEquals(0.0, DisplayUtils.tileSouthBound(0, 1), 1e-6);
        // Each Mercator edge is the projection of the same edge in degrees
        for (int zoom = 1; zoom < 12; zoom += 5) {
            // Covers zooms 1, 6 and 11 at every seventh index. The south edge of row i is the
            // north edge of row i + 1.
            for (int i = 0; i < (1 << zoom); i += 7) {
                assertEquals(DisplayUtils.tileWestBound(i, zoom),
                        DisplayUtils.longitudeToMercatorX(DisplayUtils.tileXToLongitude(i, zoom)), 1e-6);
                assertEquals(DisplayUtils.tileSouthBound(i, zoom),
                        DisplayUtils.latitudeToMercatorY(DisplayUtils.tileYToLatitude(i + 1, zoom)), 1e-6);
            }
        }
    }
}
