package app.maps.tiles;

import android.content.Context;

import g.d.e.n.e_2;
import g.d.f.s;

public class WmsTileSource extends e_2 {

    public WmsTileSource(Context context, String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);

    }

    public static double tileXToLongitude(int x, int zoom) {
        double longitude = (double) x / Math.pow(2, zoom) * 360 - 180;
        return longitude;
    }

    public static double tileYToLatitude(int y, int zoom) {
        double n = Math.PI - (2 * Math.PI * (double) y / Math.pow(2, zoom));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return latitude;
    }

    @Override
    public String b(final long pTileIndex) {

        String rez = g() +
                tileXToLongitude(s.a(pTileIndex), s.c(pTileIndex)) +
                "," +
                tileYToLatitude(s.b(pTileIndex)+1, s.c(pTileIndex)) +
                "," +
                tileXToLongitude(s.a(pTileIndex)+1, s.c(pTileIndex)) +
                "," +
                tileYToLatitude(s.b(pTileIndex), s.c(pTileIndex)) +
                "&WIDTH=256&HEIGHT=256&FORMAT=image/png&LAYERS=vegetation,builtup_areas,hydrography,hypsography,constructions,road_network,railway,structures,boundaries,feature_names,designated_areas,water_saturated_soils,landforms,power_network";

        return rez;
    }
}
