/*
 * Part of the stand-in for Google Maps Android API v2 (Play services not available): what a
 * Marker, Polyline and TileOverlay share - their map, visibility and removal.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public abstract class MapShape {

	final GoogleMap map;
	private boolean visible = true;
	private boolean removed;

	MapShape(GoogleMap map) {
		this.map = map;
	}

	public boolean isVisible() {
		return visible && !removed;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		removed = true;
		map.removeShape(this);
	}
}
