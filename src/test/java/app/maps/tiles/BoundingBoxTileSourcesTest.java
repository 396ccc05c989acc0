package app.maps.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Zoom 3, column 6, row 2 spans longitudes 90..135 and latitudes 40.98..66.51; in Web Mercator
 * metres x runs H/2..3H/4 and y H/4..H/2 (H = half the world width).
 */
@RunWith(RobolectricTestRunner.class)
public class BoundingBoxTileSourcesTest {
    private static final long TILE = MapTileIndex.getTileIndex(3, 6, 2);
    private static final double H = Math.PI * 6378137.0;
    private static final double[] MERCATOR = {H / 2, H / 4, 3 * H / 4, H / 2};

    /** The four numbers the source puts after the base URL, up to the next '&'. */
    private static double[] box(OnlineTileSourceBase source, String separator, String suffix) {
        String base = source.getBaseUrl(), url = source.getTileURLString(TILE);
        assertTrue(url, url.startsWith(base) && url.endsWith(suffix));
        String[] parts = url.substring(base.length(), url.indexOf('&', base.length())).split(separator);
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Double.parseDouble(parts[i]);
        return values;
    }

    @Test
    public void wmsAndExportSourcesPutTheTilesBoxInTheServersOrderAndUnits() {
        Context c = RuntimeEnvironment.getApplication();
        // WMS 1.1.1 in degrees: min lon, min lat, max lon, max lat
        assertArrayEquals(new double[]{90, 40.97989806962013, 135, 66.51326044311186},
                box(new ToporamaProvider(c).createSource(), ",", "landforms,power_network"), 1e-9);
        // ArcGIS export in Mercator metres: xmin, ymin, xmax, ymax
        assertArrayEquals(MERCATOR, box(new NoaaEncSourceFactory(c).create(), "%2C", "size=256%2C256&f=image"), 1e-3);
        assertArrayEquals(MERCATOR, box(new NavChartSourceFactory(c, "World Operational Charts").create(), "%2C", "&f=image"), 1e-3);
    }
}
