/*
 * Stand-in for Google Maps Android API v2's TileOverlay (Play services not available): it keeps its
 * options and can be changed or removed. The obfuscated a() = remove.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class TileOverlay extends MapShape {

	private final TileProvider tileProvider;
	private boolean fadeIn;
	private float transparency;

	public TileOverlay(GoogleMap map, TileOverlayOptions options) {
		super(map, options.zIndex, options.visible);
		tileProvider = options.tileProvider;
		fadeIn = options.fadeIn;
		transparency = options.transparency;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public boolean getFadeIn() {
		return fadeIn;
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public float getTransparency() {
		return transparency;
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
	}

	// --- the obfuscated names

	public void a() {
		remove();
	}
}
