/*
 * Creates an ArcGisTopoTileSource from a fixed base URL and layer name, keeping the context only
 * to read screen density when createSource is called.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;

public class ArcGisTopoProvider {

    private Context context;
    private String baseUrl, layerName;

    public ArcGisTopoProvider(Context context, String appNightMode) {
        this.context = context;
        this.baseUrl = "http://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/";
        this.layerName = "CycleMap";
    }

    public ArcGisTopoTileSource createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        // Tiles span zoom 0–20 at 256 px times density, truncated to an int: density 2.625 gives
        // 672, and 1.33 gives 340.
        ArcGisTopoTileSource osmTileSource = new ArcGisTopoTileSource(layerName, 0,20, (int)(density * 256) , ".png", baseUrl+"");
        a_2.a(osmTileSource.name());
        return osmTileSource;
    }
}
