/*
 * Stand-in for Google Maps Android API v2's PolylineOptions (Play services not available). The
 * obfuscated a(float) = width, a(int) = color, a(Iterable) = addAll, a(LatLng...) = add,
 * a(boolean) = geodesic.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolylineOptions {

	final List<LatLng> points = new ArrayList<>();
	float width = 10;
	int color = 0xff000000;
	float zIndex;
	boolean visible = true;
	boolean geodesic;
	boolean clickable;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions add(LatLng... points) {
		Collections.addAll(this.points, points);
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public PolylineOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}

	public PolylineOptions clickable(boolean clickable) {
		this.clickable = clickable;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	// --- the obfuscated names

	public PolylineOptions a(float width) {
		return width(width);
	}

	public PolylineOptions a(int color) {
		return color(color);
	}

	public PolylineOptions a(Iterable<LatLng> points) {
		return addAll(points);
	}

	public PolylineOptions a(LatLng... points) {
		return add(points);
	}

	public PolylineOptions a(boolean geodesic) {
		return geodesic(geodesic);
	}
}
