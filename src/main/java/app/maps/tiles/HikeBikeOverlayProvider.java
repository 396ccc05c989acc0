/*
 * Builds the HikeBikeOverlay tile source of .png hill-shading tiles under the hillshading path of
 * TileHosts.wmflabsCHost, at zooms 0 to 17.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;

public class HikeBikeOverlayProvider {

    private Context context;
    private String baseUrl, layerName;

    // The hill shading drawn over the HikeBikeProvider tiles, from the TileHosts.wmflabsCHost server.
    public HikeBikeOverlayProvider(Context context) {
        this.context = context;
        this.baseUrl = "https://" + TileHosts.wmflabsCHost + "/hillshading/";
        this.layerName = "HikeBikeOverlay";
    }

    public HikeBikeOverlayTileSource createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        // Tile size is 256 px times screen density, truncated: density 2.75 gives 704.
        HikeBikeOverlayTileSource overlayTileSource = new HikeBikeOverlayTileSource(layerName, 0,17, (int)(density * 256) , ".png", baseUrl+"");
        a_2.a(overlayTileSource.name());
        return overlayTileSource;
    }
}
