package app.maps.tiles;

/**
 * The hill-shading overlay tiles: the same zoom/x/y.png layout as HikeBikeTileSource.
 */
public class HikeBikeOverlayTileSource extends HikeBikeTileSource {

    public HikeBikeOverlayTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
}
