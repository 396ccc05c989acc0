package app.maps.tiles;

import g.d.e.n.e_2;
import g.d.f.s;

public class ArcGisImageryTileSource extends e_2 {
    public ArcGisImageryTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String b(final long pTileIndex) {
        // http://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/0/0/0
        return g() + s.c(pTileIndex)  + "/" + s.b(pTileIndex)  + "/" + s.a(pTileIndex) + ".jpg";
    }
}
