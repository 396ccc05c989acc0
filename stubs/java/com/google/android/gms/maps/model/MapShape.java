/*
 * Part of the stand-in for Google Maps Android API v2 (Play services not available): what a
 * Marker, Polyline and TileOverlay share - their map, z-index, visibility, tag and removal.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public abstract class MapShape {

	final GoogleMap map;
	private float zIndex;
	private boolean visible;
	private Object tag;
	private boolean removed;

	MapShape(GoogleMap map, float zIndex, boolean visible) {
		this.map = map;
		this.zIndex = zIndex;
		this.visible = visible;
	}

	public float getZIndex() {
		return zIndex;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public boolean isVisible() {
		return visible && !removed;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void remove() {
		removed = true;
		map.removeShape(this);
	}
}
