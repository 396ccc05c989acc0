/*
 * Stand-in for Google Maps Android API v2's UrlTileProvider: a tile provider of the given tile
 * size in pixels whose subclasses name the URL of each tile.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {

	/** The tile size in pixels; nothing here fetches tiles, so it is not kept. */
	public UrlTileProvider(int width, int height) {
	}

	public abstract URL getTileUrl(int x, int y, int zoom);
}
