package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.ToporamaProvider;
import app.maps.tiles.WmsTileSource;

/**
 * The Canadian Toporama tiles for the older osmdroid screens: a thin wrapper over app.maps.tiles.ToporamaProvider.
 */
public class CanadaTopoSource extends ToporamaProvider {

    public CanadaTopoSource(Context context) {
        super(context);
    }

    public WmsTileSource getTileSource() {
        return createSource();
    }
}
