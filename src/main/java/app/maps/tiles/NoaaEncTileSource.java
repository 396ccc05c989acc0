/*
 * Requests each tile as an exported image whose bounding box is given in projected coordinates
 * from DisplayUtils' Mercator conversions of the tile's edges.
 */
package app.maps.tiles;

import com.torlenex.android.polarisnavigation.DisplayUtils;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class NoaaEncTileSource extends OnlineTileSourceBase {

    public NoaaEncTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
                              final String aImageFilenameEnding, final String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
    @Override
    public String getTileURLString(final long pMapTileIndex) {
        // The west edge is column x and the east edge column x+1; south uses row y+1 and north row
        // y, since rows grow southward. Values are joined by %2C in west, south, east, north
        // order. The image is requested at 256x256 whatever the density-scaled tile size is.
        return getBaseUrl()+
                DisplayUtils.longitudeToMercatorX(DisplayUtils.tileXToLongitude(MapTileIndex.getX(pMapTileIndex), MapTileIndex.getZoom(pMapTileIndex))) + "%2C" +
                DisplayUtils.latitudeToMercatorY(DisplayUtils.tileYToLatitude(MapTileIndex.getY(pMapTileIndex)+1, MapTileIndex.getZoom(pMapTileIndex))) + "%2C" +
                DisplayUtils.longitudeToMercatorX(DisplayUtils.tileXToLongitude(MapTileIndex.getX(pMapTileIndex)+1, MapTileIndex.getZoom(pMapTileIndex))) + "%2C" +
                DisplayUtils.latitudeToMercatorY(DisplayUtils.tileYToLatitude(MapTileIndex.getY(pMapTileIndex), MapTileIndex.getZoom(pMapTileIndex))) +
                "&bboxSR=102100&imageSR=102100&size=256%2C256&f=image";
    }
}
