/*
 * Builds tile URLs as base + zoom/x/y.png, column before row, for sources made by
 * WikimediaOsmProvider.
 */
package app.maps.tiles;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class WikimediaOsmTileSource extends OnlineTileSourceBase {

    public WikimediaOsmTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString(final long pTileIndex) {

        // Zoom 2, x 1, y 3 yields base + "2/1/3.png", whatever filename ending was passed in.
        return getBaseUrl() +  MapTileIndex.getZoom(pTileIndex)  + "/" + MapTileIndex.getX(pTileIndex) + "/" + MapTileIndex.getY(pTileIndex) +   ".png";
    }
}
