/*
 * Creates a UsgsTopoTileSource whose base URL and layer name depend on the useImagery flag fixed
 * in the constructor, reading the context only for screen density.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;

public class UsgsTopoProvider {

    private Context context;
    private String baseUrl, layerName;
    private boolean useImagery;
    //https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/0/0/0
    //https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryTopo/MapServer/tile/0/0/0

    public UsgsTopoProvider(Context context, boolean useImagery) {
        this.context = context;
        this.useImagery = useImagery;
        // true selects the imagery-topo service and the layer "USGSTopoImagery"; false selects the
        // plain topo service named "USGSTopoMap".
        this.baseUrl = this.useImagery? "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryTopo/MapServer/tile/" : "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/";
        this.layerName = this.useImagery? "USGSTopoImagery" : "USGSTopoMap";
    }

    public UsgsTopoTileSource createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        // Zoom runs 0–16 with a density-scaled 256-px tile; the ".jpg" ending is stored, though
        // UsgsTopoTileSource adds no extension.
        UsgsTopoTileSource usgsTopoTileSource = new UsgsTopoTileSource(layerName, 0,16, (int)(density * 256) , ".jpg", baseUrl+"");
        a_2.a(usgsTopoTileSource.name());
        return usgsTopoTileSource;
    }
}
