/*
 * Stand-in for Google Maps Android API v2's TileOverlayOptions (Play services not available):
 * nothing is drawn, so the provider and z-index change nothing. The obfuscated a(TileProvider) = tileProvider, a(float) = zIndex.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		return this;
	}

	// --- the obfuscated names

	public TileOverlayOptions a(TileProvider tileProvider) {
		return tileProvider(tileProvider);
	}

	public TileOverlayOptions a(float zIndex) {
		return zIndex(zIndex);
	}
}
