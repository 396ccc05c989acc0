/*
 * Builds each online tile source from its provider or factory, under Robolectric so they have a
 * Context. Each test compares the URL that the source makes for one tile with the server's full
 * address. A change to a host, service path, extension or coordinate order fails here.
 */
package app.maps.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Zoom 3, column 2, row 5: ArcGIS servers take zoom/row/column, the OSM-style ones zoom/x/y. */
@RunWith(RobolectricTestRunner.class)
public class XyzTileSourcesTest {
    /**
     * Both coordinate orders are checked against this one packed index, so swapping x and y gives
     * a different URL.
     */
    private static final long TILE = MapTileIndex.getTileIndex(3, 2, 5);

    private static String url(OnlineTileSourceBase source) {
        return source.getTileURLString(TILE);
    }

    @Test
    public void eachSourceBuildsItsServersTileUrl() {
        Context c = RuntimeEnvironment.getApplication();
        String arcgis = "server.arcgisonline.com/ArcGIS/rest/services/";
        // The name given to ArcGisTopoProvider does not appear in the URL, so an empty one is
        // enough.
        assertEquals("http://" + arcgis + "World_Topo_Map/MapServer/tile/3/5/2.png", url(new ArcGisTopoProvider(c, "").createSource()));
        assertEquals("https://" + arcgis + "World_Imagery/MapServer/tile/3/5/2.jpg", url(new SatelliteImageryProvider(c).createSource()));
        // The labels, NatGeo and USGS URLs carry no file extension, unlike the topo (.png) and
        // imagery (.jpg) ones.
        assertEquals("http://server.arcgisonline.com/arcgis/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/3/5/2",
                url(new LabelsOverlayProvider(c).createSource()));
        assertEquals("https://services.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer/tile/3/5/2",
                url(new NatGeoSourceFactory(c).create()));
        assertEquals("https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/3/5/2",
                url(new UsgsTopoProvider(c, false).createSource()));
        // The boolean of UsgsTopoProvider picks USGSImageryTopo over USGSTopo.
        assertEquals("https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryTopo/MapServer/tile/3/5/2",
                url(new UsgsTopoProvider(c, true).createSource()));
        assertEquals("https://a.tile-cyclosm.openstreetmap.fr/cyclosm/3/2/5.png", url(new CycleOsmProvider(c).createSource()));
        assertEquals("https://a.tiles.wmflabs.org/hikebike/3/2/5.png", url(new HikeBikeProvider(c).createSource()));
        assertEquals("https://maps.wikimedia.org/osm-intl/3/2/5.png", url(new WikimediaOsmProvider(c).createSource()));
        // The NOAA chart server takes z/x/y like the OSM-style servers, not the ArcGIS order.
        assertEquals("https://tileservice.charts.noaa.gov/tiles/50000_1/3/2/5.png", url(new NoaaChartSourceFactory(c, "NOAA_Charts").create()));
        // osmdroid's Mapnik source can pick any of the a, b or c mirror hosts, so the URL is
        // matched by a pattern.
        String mapnik = url(new MapnikProvider(c).createSource());
        assertTrue(mapnik, mapnik.matches("http://[abc]\\.tile\\.openstreetmap\\.org/3/2/5\\.png"));
    }
}
