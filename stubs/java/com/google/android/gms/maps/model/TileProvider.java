/*
 * Stand-in for Google Maps Android API v2's TileProvider (Play services not available).
 */
package com.google.android.gms.maps.model;

public interface TileProvider {

	Tile NO_TILE = new Tile(-1, -1, null);

	/** The tile at x, y, zoom; NO_TILE where there is none, null where it could not be had now. */
	Tile getTile(int x, int y, int zoom);
}
