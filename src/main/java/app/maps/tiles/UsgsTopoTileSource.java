package app.maps.tiles;

import g.d.e.n.e_2;
import g.d.f.s;

public class UsgsTopoTileSource extends e_2 {
    public UsgsTopoTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String b(final long pTileIndex) {
        return g() + s.c(pTileIndex)  + "/" + s.b(pTileIndex)  + "/" + s.a(pTileIndex);
    }
}
