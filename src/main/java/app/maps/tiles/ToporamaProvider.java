/*
 * Creates a WmsTileSource for a WMS map service whose base URL ends in "BBOX=", so WmsTileSource
 * can append each tile's bounding box.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;

public class ToporamaProvider {

    private Context context;
    private String baseUrl, layerName;
    private double density;

    public ToporamaProvider(Context context) {
        this.context = context;
        this.baseUrl = "http://wms.ess-ws.nrcan.gc.ca/wms/toporama_en?REQUEST=GetMap&SERVICE=wms&VERSION=1.1.1&SRS=epsg:4269&BBOX=";
        this.layerName = "ToporamaCanada";
        // Density is read once here and reused by each createSource call.
        density =  context.getResources().getDisplayMetrics().density;

    }

    public WmsTileSource createSource() {
        WmsTileSource toporama = new WmsTileSource(context, layerName, 1, 17, (int)(density * 256) , ".png", baseUrl);
        a_2.a(toporama.name());
        return toporama;
    }

}
