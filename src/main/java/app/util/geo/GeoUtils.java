package app.util.geo;

import java.util.HashMap;

import com.torlenex.android.polarisnavigation.DownloadedMapCatalog;

/**
 * The name the older mapsforge screens use for GeoUtils; the downloaded-map names come from
 * DownloadedMapCatalog.
 */
public class GeoUtils extends com.torlenex.android.polarisnavigation.GeoUtils {

	public static HashMap<Integer, String> getMapNames() {
		return DownloadedMapCatalog.getMapNames();
	}
}
