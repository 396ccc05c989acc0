/*
 * Stand-in for Google Maps Android API v2's MarkerOptions (Play services not available). The
 * obfuscated a(LatLng) = position, a(String) = snippet, b(String) = title, a(float, float) = anchor,
 * a(boolean) = draggable.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1f;
	float infoWindowAnchorU = 0.5f;
	float infoWindowAnchorV = 0f;
	boolean draggable;
	boolean visible = true;
	boolean flat;
	float rotation;
	float alpha = 1f;
	float zIndex;

	public MarkerOptions position(LatLng latlng) {
		position = latlng;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions infoWindowAnchor(float u, float v) {
		infoWindowAnchorU = u;
		infoWindowAnchorV = v;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		this.flat = flat;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}

	public MarkerOptions alpha(float alpha) {
		this.alpha = alpha;
		return this;
	}

	public MarkerOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	// --- the obfuscated names

	public MarkerOptions a(LatLng latlng) {
		return position(latlng);
	}

	public MarkerOptions a(String snippet) {
		return snippet(snippet);
	}

	public MarkerOptions b(String title) {
		return title(title);
	}

	public MarkerOptions a(float u, float v) {
		return anchor(u, v);
	}

	public MarkerOptions a(boolean draggable) {
		return draggable(draggable);
	}
}
