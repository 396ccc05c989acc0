/*
 * Online tile source whose URLs follow zoom/x/y.png, column before row, the reverse of the NatGeo
 * source's order.
 */
package app.maps.tiles;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class NoaaChartTileSource extends OnlineTileSourceBase {
    public NoaaChartTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
                           final String aImageFilenameEnding, final String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
    @Override
    public String getTileURLString(final long pMapTileIndex) {
        // Tile x=5, y=3 at zoom 4 gives the base URL followed by 4/5/3.png; the extension is
        // written out here.
        return getBaseUrl() +
                MapTileIndex.getZoom(pMapTileIndex) + "/" +  MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + ".png";
    }
}
