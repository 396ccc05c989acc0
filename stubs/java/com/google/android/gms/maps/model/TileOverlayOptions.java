/*
 * Stand-in for Google Maps Android API v2's TileOverlayOptions (Play services not available):
 * nothing is drawn, so the provider and z-index change nothing.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		return this;
	}
}
