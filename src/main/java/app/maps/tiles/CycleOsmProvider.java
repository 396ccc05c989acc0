/*
 * Creates a CycleOsmTileSource from a fixed base URL with an empty layer name, using the context
 * only to scale the 256-px tile size by screen density.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;

public class CycleOsmProvider {

    private Context context;
    private String baseUrl, layerName;

    public CycleOsmProvider(Context context) {
        this.context = context;
        this.baseUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/";
        this.layerName = "";
    }

    public CycleOsmTileSource createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        // Zoom runs 0–20; density 1.5 makes 384-px tiles.
        CycleOsmTileSource osmTileSource = new CycleOsmTileSource(layerName, 0,20, (int)(density * 256) , ".png", baseUrl+"");
        a_2.a(osmTileSource.name());
        return osmTileSource;
    }
}
