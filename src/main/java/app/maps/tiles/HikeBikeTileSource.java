package app.maps.tiles;

import g.d.e.n.e_2;
import g.d.f.s;

public class HikeBikeTileSource extends e_2 {

    public HikeBikeTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String b(final long pTileIndex) {
        return g()  + s.c(pTileIndex)  + "/" + s.a(pTileIndex) + "/" + s.b(pTileIndex) +   ".png";
    }
}
