/*
 * Stand-in for Google Maps Android API v2's TileOverlay (Play services not available): nothing is
 * drawn, so it only stands on the map until removed.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class TileOverlay extends MapShape {

	public TileOverlay(GoogleMap map, TileOverlayOptions options) {
		super(map);
	}
}
