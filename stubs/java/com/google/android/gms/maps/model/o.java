/*
 * Stand-in for Google Maps Android API v2's UrlTileProvider (Play services not available) under
 * the other build's obfuscated name model.o, where getTileUrl is b(x, y, zoom). It is the same
 * provider as UrlTileProvider.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class o extends UrlTileProvider {

	public o(int width, int height) {
		super(width, height);
	}

	public abstract URL b(int x, int y, int zoom);

	@Override
	public URL getTileUrl(int x, int y, int zoom) {
		return b(x, y, zoom);
	}
}
