/*
 * Creates a HikeBikeTileSource from a fixed base URL and layer name, using the context only to
 * scale the 256-px tile size by screen density.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;

public class HikeBikeProvider {

    private Context context;
    private String baseUrl, layerName;

    public HikeBikeProvider(Context context) {
        this.context = context;
        this.baseUrl = "https://a.tiles.wmflabs.org/hikebike/";
        this.layerName = "HikeBike";
    }

    public HikeBikeTileSource createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        // Zoom runs 0–17; density 2 gives 512-px tiles.
        HikeBikeTileSource osmTileSource = new HikeBikeTileSource(layerName, 0,17, (int)(density * 256) , ".png", baseUrl+"");
        a_2.a(osmTileSource.name());
        return osmTileSource;
    }
}
