package com.torlenex.android.polarisnavigation;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * MyPlacesMapII's tile provider for the slippy-map tile servers: the URL template with {x}, {y}
 * and {z} filled in for each tile.
 */
public class MarkerItem extends UrlTileProvider {

	private String urlTemplate;

	public MarkerItem(int width, int height, String urlTemplate) {
		super(width, height);
		this.urlTemplate = urlTemplate;
	}

	@Override public URL getTileUrl(int x, int y, int z) {
		try {
			return new URL(urlTemplate.replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y))
					.replace("{z}", String.valueOf(z)));
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
