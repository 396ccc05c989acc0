/*
 * Supplies map tiles by appending each tile's bounding box, computed from its x, y and zoom, to a
 * base URL given at construction. A fixed 256x256 PNG size and layer list are added after the box.
 */
package com.torlenex.android.polarisnavigation;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class WmsTileProvider extends UrlTileProvider {

	private String baseUrl;

	public WmsTileProvider(int width, int height, String orderedBounds) {
		super(width, height);
		baseUrl=orderedBounds;
	}

	@Override public URL getTileUrl(int x, int y, int z) {
		URL url;
		try {

			// The box is ordered as longitude of column x, latitude of row y+1, longitude of
			// column x+1, then latitude of row y, joined by %2C, which is a URL-encoded comma. A
			// malformed result returns null rather than throwing.
			url = new URL(baseUrl +
					DisplayUtils.tileToLng(x, z) + "%2C" +
					DisplayUtils.tileToLat(y+1, z) + "%2C" +
					DisplayUtils.tileToLng(x+1, z) + "%2C"	+
					DisplayUtils.tileToLat(y, z) + 
					"&WIDTH=256&HEIGHT=256&FORMAT=image/png&LAYERS=vegetation,builtup_areas,hydrography,hypsography,constructions,road_network,railway,structures,boundaries,feature_names,designated_areas,water_saturated_soils,landforms,power_network"); 
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return url;
	}
}
