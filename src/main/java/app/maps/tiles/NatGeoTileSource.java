/*
 * Online tile source whose URLs end in zoom/y/x, row before column, with no extension added even
 * though ".png" is passed as the ending.
 */
package app.maps.tiles;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class NatGeoTileSource extends OnlineTileSourceBase {
    public NatGeoTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
                             final String aImageFilenameEnding, final String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
    @Override
    public String getTileURLString(final long pMapTileIndex) {
        // Tile x=5, y=3 at zoom 4 gives the base URL followed by 4/3/5.
        return getBaseUrl() +
                MapTileIndex.getZoom(pMapTileIndex) + "/" +  MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex);
    }
}
