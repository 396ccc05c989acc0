package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.UsgsTopoProvider;
import app.maps.tiles.UsgsTopoTileSource;

/**
 * The USGS topo tiles (with imagery or without) for the older osmdroid screens: a thin wrapper over app.maps.tiles.UsgsTopoProvider.
 */
public class UsgsTopoSource extends UsgsTopoProvider {

    public UsgsTopoSource(Context context, boolean useImagery) {
        super(context, useImagery);
    }

    public UsgsTopoTileSource getTileSource() {
        return createSource();
    }
}
