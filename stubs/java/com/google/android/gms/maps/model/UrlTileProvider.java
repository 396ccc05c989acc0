/*
 * Stand-in for Google Maps Android API v2's UrlTileProvider (Play services not available): a tile
 * provider of the given tile size in pixels whose subclasses name the URL of each tile; nothing is
 * drawn, so no tile is fetched.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

	public UrlTileProvider(int width, int height) {
	}

	public abstract URL getTileUrl(int x, int y, int zoom);
}
