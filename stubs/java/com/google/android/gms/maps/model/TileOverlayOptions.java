/*
 * Stand-in for Google Maps Android API v2's TileOverlayOptions (Play services not available). The
 * obfuscated a(TileProvider) = tileProvider, a(float) = zIndex.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	TileProvider tileProvider;
	float zIndex;
	boolean visible = true;
	boolean fadeIn = true;
	float transparency;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public TileOverlayOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public TileOverlayOptions fadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
		return this;
	}

	public TileOverlayOptions transparency(float transparency) {
		this.transparency = transparency;
		return this;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public float getZIndex() {
		return zIndex;
	}

	// --- the obfuscated names

	public TileOverlayOptions a(TileProvider tileProvider) {
		return tileProvider(tileProvider);
	}

	public TileOverlayOptions a(float zIndex) {
		return zIndex(zIndex);
	}
}
