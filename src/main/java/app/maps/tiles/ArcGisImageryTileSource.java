/*
 * Builds imagery tile URLs as base + zoom/y/x.jpg, row before column; the constructor only
 * forwards its settings to OnlineTileSourceBase.
 */
package app.maps.tiles;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class ArcGisImageryTileSource extends OnlineTileSourceBase {
    public ArcGisImageryTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    /**
     * Zoom 3, x 5, y 2 yields base + "3/2/5.jpg", whatever filename ending was passed in.
     */
    @Override
    public String getTileURLString(final long pTileIndex) {
        // http://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/0/0/0
        return getBaseUrl() + MapTileIndex.getZoom(pTileIndex)  + "/" + MapTileIndex.getY(pTileIndex)  + "/" + MapTileIndex.getX(pTileIndex) + ".jpg";
    }
}
