/*
 * Creates a LabelsOverlayTileSource from a fixed base URL and the layer name "LabelsOverlay",
 * reading the context only for screen density when createSource runs.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;

public class LabelsOverlayProvider {

    private Context context;
    private String baseUrl, layerName;

    //http://server.arcgisonline.com/arcgis/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/0/0/0
    public LabelsOverlayProvider(Context context) {
        this.context = context;
        this.baseUrl = "http://server.arcgisonline.com/arcgis/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/";
        this.layerName = "LabelsOverlay";
    }

    public LabelsOverlayTileSource createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        // Zoom runs 0–20 with a 256-px size scaled by density; the ".png" ending is stored, though
        // LabelsOverlayTileSource builds URLs without an extension.
        LabelsOverlayTileSource osmTileSource = new LabelsOverlayTileSource(layerName, 0,20, (int)(density * 256) , ".png", baseUrl+"");
        a_2.a(osmTileSource.name());
        return osmTileSource;
    }
}
