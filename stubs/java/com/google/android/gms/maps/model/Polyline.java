/*
 * Stand-in for Google Maps Android API v2's Polyline (Play services not available): it keeps its
 * points, which can be changed, and can be removed.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends MapShape {

	private List<LatLng> points;

	public Polyline(GoogleMap map, PolylineOptions options) {
		super(map);
		points = new ArrayList<>(options.points);
	}

	/** A copy of the points, as on the real map. */
	public List<LatLng> getPoints() {
		return new ArrayList<>(points);
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<>(points);
	}
}
