/*
 * Builds an osmdroid tile source named EuropeMap that fetches .png tiles over HTTPS from
 * TileHosts.openTopoMapHost at zooms 0 to 17; the context is read only in createSource, for the
 * screen density.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class EuropeMapProvider {

    private Context context;
    private String baseUrl, layerName;

    // The screens keep this source inside their europeBounds box; its tiles come from the
    // TileHosts.openTopoMapHost server.
    public EuropeMapProvider(Context context) {
        this.context = context;
        this.baseUrl = "https://" + TileHosts.openTopoMapHost + "/";
        this.layerName = "EuropeMap";
    }

    public OnlineTileSourceBase createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        // Tile size is 256 px scaled by screen density and truncated: density 1.5 gives 384.
        XYTileSource europe = new XYTileSource(layerName, 0, 17, (int)(density * 256) , ".png", new String[] {baseUrl});
        a_2.a(europe.name());
        return europe;
    }
}
