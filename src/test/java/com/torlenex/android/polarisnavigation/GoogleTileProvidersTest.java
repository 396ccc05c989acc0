package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.UrlTileProvider;

import org.junit.Test;

/**
 * Zoom 3, column 6, row 2 spans longitudes 90..135 and latitudes 40.98..66.51; in Web Mercator
 * metres x runs H/2..3H/4 and y H/4..H/2 (H = half the world width).
 */
public class GoogleTileProvidersTest {
    private static final String BASE = "http://127.0.0.1/export?bbox=";
    private static final double H = Math.PI * 6378137.0;
    private static final double[] MERCATOR = {H / 2, H / 4, 3 * H / 4, H / 2};

    /** The four numbers the provider puts after the base URL, up to the first '&'. */
    private static double[] box(UrlTileProvider provider, String suffix) {
        String url = provider.getTileUrl(6, 2, 3).toString();
        assertTrue(url, url.startsWith(BASE) && url.endsWith(suffix));
        String[] parts = url.substring(BASE.length(), url.indexOf('&')).split("%2C");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Double.parseDouble(parts[i]);
        return values;
    }

    @Test
    public void providersPutTheTilesBoxInTheServersOrderAndUnits() {
        // WMS in degrees: min lon, min lat, max lon, max lat
        assertArrayEquals(new double[]{90, 40.97989806962013, 135, 66.51326044311186},
                box(new WmsTileProvider(256, 256, BASE), "landforms,power_network"), 1e-9);
        // ArcGIS export and MapServer in Mercator metres: xmin, ymin, xmax, ymax
        assertArrayEquals(MERCATOR, box(new ExportImageTileProvider(256, 18, BASE), "size=256%2C256&f=image"), 1e-3);
        assertArrayEquals(MERCATOR, box(new MapServerTileProvider(256, 18, BASE), "&f=image"), 1e-3);
    }
}
