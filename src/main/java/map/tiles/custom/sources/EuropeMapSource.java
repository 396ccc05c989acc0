package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.EuropeMapProvider;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * The Europe map tiles for the older osmdroid screens: a thin wrapper over app.maps.tiles.EuropeMapProvider.
 */
public class EuropeMapSource extends EuropeMapProvider {

    public EuropeMapSource(Context context) {
        super(context);
    }

    public OnlineTileSourceBase getTileSource() {
        return createSource();
    }
}
