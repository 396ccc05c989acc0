/*
 * Turns a tile index into a WMS GetMap request by converting the tile's corners to degrees and
 * appending them after the base URL's BBOX= parameter.
 */
package app.maps.tiles;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class WmsTileSource extends OnlineTileSourceBase {

    public WmsTileSource(Context context, String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);

    }

    /**
     * West-edge longitude is x / 2^zoom of 360°, starting at -180; zoom 1, x 1 gives 0.
     */
    public static double tileXToLongitude(int x, int zoom) {
        double longitude = (double) x / Math.pow(2, zoom) * 360 - 180;
        return longitude;
    }

    /**
     * North-edge latitude comes from the inverse Mercator formula; zoom 1, y 0 gives about 85.05,
     * and y 1 gives 0.
     */
    public static double tileYToLatitude(int y, int zoom) {
        double n = Math.PI - (2 * Math.PI * (double) y / Math.pow(2, zoom));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return latitude;
    }

    @Override
    public String getTileURLString(final long pTileIndex) {

        // The order is west, south, east, north, so south uses y+1 and east uses x+1; zoom 1, x 1,
        // y 0 gives "0.0,0.0,180.0,85.05…".
        String rez = getBaseUrl() +
                tileXToLongitude(MapTileIndex.getX(pTileIndex), MapTileIndex.getZoom(pTileIndex)) +
                "," +
                tileYToLatitude(MapTileIndex.getY(pTileIndex)+1, MapTileIndex.getZoom(pTileIndex)) +
                "," +
                tileXToLongitude(MapTileIndex.getX(pTileIndex)+1, MapTileIndex.getZoom(pTileIndex)) +
                "," +
                tileYToLatitude(MapTileIndex.getY(pTileIndex), MapTileIndex.getZoom(pTileIndex)) +
                "&WIDTH=256&HEIGHT=256&FORMAT=image/png&LAYERS=vegetation,builtup_areas,hydrography,hypsography,constructions,road_network,railway,structures,boundaries,feature_names,designated_areas,water_saturated_soils,landforms,power_network";

        return rez;
    }
}
