package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.ArcGisTopoProvider;
import app.maps.tiles.ArcGisTopoTileSource;

/**
 * The Cycle Map tiles for the older osmdroid screens: a thin wrapper over app.maps.tiles.ArcGisTopoProvider.
 */
public class CycleMapSource extends ArcGisTopoProvider {

    public CycleMapSource(Context context) {
        super(context, "CycleMap");
    }

    public ArcGisTopoTileSource getTileSource() {
        return createSource();
    }
}
