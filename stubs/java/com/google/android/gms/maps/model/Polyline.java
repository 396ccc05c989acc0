/*
 * Stand-in for Google Maps Android API v2's Polyline (Play services not available): it keeps its
 * options and can be changed or removed. Obfuscated names: a() = getPoints, a(List) = setPoints,
 * b() = remove.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends MapShape {

	private static int count;

	private final String id;
	private List<LatLng> points;
	private float width;
	private int color;
	private boolean geodesic;
	private boolean clickable;

	public Polyline(GoogleMap map, PolylineOptions options) {
		super(map, options.zIndex, options.visible);
		id = "pl" + (count++);
		points = new ArrayList<>(options.points);
		width = options.width;
		color = options.color;
		geodesic = options.geodesic;
		clickable = options.clickable;
	}

	public String getId() {
		return id;
	}

	/** A copy of the points, as on the real map. */
	public List<LatLng> getPoints() {
		return new ArrayList<>(points);
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<>(points);
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isGeodesic() {
		return geodesic;
	}

	public void setGeodesic(boolean geodesic) {
		this.geodesic = geodesic;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	// --- the obfuscated names

	public List<LatLng> a() {
		return getPoints();
	}

	public void a(List<LatLng> points) {
		setPoints(points);
	}

	public void b() {
		remove();
	}
}
