/*
 * Requests each tile as an exported map image whose bounding box is computed from the tile's x, y
 * and zoom through DisplayUtils.
 */
package app.maps.tiles;

import com.torlenex.android.polarisnavigation.DisplayUtils;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class NavChartTileSource extends OnlineTileSourceBase {

    public NavChartTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
                              final String aImageFilenameEnding, final String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String getTileURLString(final long pMapTileIndex) {
        // The box is written as west, south, east, north, joined by %2C, the URL-encoded comma;
        // west and east come from the column, south and north from the row. The trailing query
        // leaves most export parameters empty and asks for a non-transparent PNG returned as the
        // image itself (f=image).
        return getBaseUrl()+
                DisplayUtils.tileWestBound(MapTileIndex.getX(pMapTileIndex),
                        MapTileIndex.getZoom(pMapTileIndex)) + "%2C" +
                DisplayUtils.tileSouthBound(MapTileIndex.getY(pMapTileIndex),
                        MapTileIndex.getZoom(pMapTileIndex)) + "%2C" +
                DisplayUtils.tileEastBound(MapTileIndex.getX(pMapTileIndex),
                        MapTileIndex.getZoom(pMapTileIndex)) + "%2C" +
                DisplayUtils.tileNorthBound(MapTileIndex.getY(pMapTileIndex),
                        MapTileIndex.getZoom(pMapTileIndex)) +
                "&bboxSR=&layers=&layerDefs=&size=&imageSR=&format=png&transparent=false&dpi=&time=" +
                "&layerTimeOptions=&dynamicLayers=&gdbVersion=&mapScale=&f=image";
    }
}
