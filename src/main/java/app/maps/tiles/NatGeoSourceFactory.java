/*
 * Builds the online NatGeo tile source with zoom 0 to 16 and a tile size scaled by screen density.
 */
package app.maps.tiles;

import android.content.Context;

public class NatGeoSourceFactory {
    private Context context;
    private String baseUrl;
    private String name;

    public NatGeoSourceFactory(Context context) {
        this.context = context;
        baseUrl = "https://services.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer/tile/";
        name = "NatGeo";
    }

    public NatGeoTileSource create() {
        float density = context.getResources().getDisplayMetrics().density;
        // 256 pixels times density, truncated by the int cast: density 1.5 gives 384, 1.33 gives
        // 340.48 and so 340.
        double height = 256D * (double) density;
        NatGeoTileSource s = new NatGeoTileSource(name, 0, 16, (int)height, ".png", baseUrl);
        f.a.a_2.a(s.name());
        return s;
    }
}
