package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;

import com.torlenex.android.polarisnavigation.geodesy.Ellipsoid;
import com.torlenex.android.polarisnavigation.geodesy.GeoCoordinate;
import com.torlenex.android.polarisnavigation.geodesy.VincentyDirectSolver;

import org.junit.Test;

import java.util.Locale;

public class GeoMathTest {

	@Test
	public void distanceAndBearingOnKnownPairs() {
		// London (Westminster) to New York (Liberty Island), Earth radius 6371 km
		assertEquals(5574840, GeoUtils.distance(51.5007, -0.1246, 40.6892, -74.0445), 1);
		assertEquals(288.337, GeoUtils.bearing(51.5007, -0.1246, 40.6892, -74.0445), 0.001);
		// one degree of longitude on the equator; a point with one zero coordinate is a position
		assertEquals(111194.93, GeoUtils.distanceBetween(0, 10, 0, 11), 0.01);
		assertEquals(90.0, GeoUtils.bearing(0, 10, 0, 11), 1e-9);
		// westward bearings come back as 0..360, not negative
		assertEquals(270.087, GeoUtils.bearing(10, 10, 10, 9), 0.001);
		assertEquals(GeoUtils.distanceFromPoint(45, 7, 46, 8), NavigationTools.Haversine(45, 7, 46, 8), 1e-6);
	}

	@Test
	public void noPositionGivesZeroDistance() {
		assertEquals(0.0, GeoUtils.distance(0, 0, 40.6892, -74.0445), 0);
		assertEquals(0.0, GeoUtils.distance(51.5, -0.12, 0, 0), 0);
		assertEquals(0.0, GeoUtils.distance(999, 999, 40.6892, -74.0445), 0);
		assertEquals(0.0, GeoUtils.distance(51.5, 999, 40.6892, -74.0445), 0);
	}

	@Test
	public void vincentyDirectFlindersPeakToBuninyong() {
		// Geodesic from Flinders Peak, azimuth 306°52'05.37", 54972.271 m, ends at Buninyong
		double[] finalBearing = new double[1];
		GeoCoordinate end = new VincentyDirectSolver().solveDirect(Ellipsoid.WGS84,
				new GeoCoordinate(-37.9510334167, 144.4248678889), 306.8681583, 54972.271, finalBearing);
		assertEquals(-37.6528211389, end.getLatitude(), 1e-7);
		assertEquals(143.9264955278, end.getLongitude(), 1e-7);
		// forward azimuth at Buninyong: 307°10'25.07" (reverse azimuth 127°10'25.07")
		assertEquals(307.1736306, (finalBearing[0] + 360) % 360, 1e-5);
	}

	@Test
	public void distanceUnits() {
		assertEquals(1.0, DisplayUtils.toMiles(1609), 0);
		assertEquals(1.0, DisplayUtils.toNauticalMiles(1852), 0);
		assertEquals(1.23, DisplayUtils.toKilometers(1234), 0);
		assertEquals(328, DisplayUtils.toFeet(100f));
		assertEquals(32.8084, DisplayUtils.metersToFeet(10), 1e-9);
		Locale.setDefault(Locale.US);
		assertEquals("1.23", DisplayUtils.formatKilometers(1234));
		assertEquals("0.77", DisplayUtils.formatMiles(1234));
		assertEquals("1.00", DisplayUtils.formatNauticalMiles(1852));
	}
}
