/*
 * Creates an ArcGisImageryTileSource for satellite imagery from a fixed base URL and layer name,
 * reading the context only for screen density.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;

public class SatelliteImageryProvider {

    private Context context;
    private String baseUrl, layerName;

    public SatelliteImageryProvider(Context context) {
        this.context = context;
        this.baseUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/";
        this.layerName = "NASA-SatelliteImagery";
    }

    public ArcGisImageryTileSource createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        // Zoom runs 0–19 with JPEG tiles; density 3 gives 768-px tiles.
        ArcGisImageryTileSource imagery = new ArcGisImageryTileSource(layerName, 0,19, (int)(density * 256) , ".jpg", baseUrl+"");
        a_2.a(imagery.name());
        return imagery;
    }
}
