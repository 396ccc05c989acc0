package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.MapnikProvider;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * The OpenStreetMap (Mapnik) tiles for the older osmdroid screens: a thin wrapper over app.maps.tiles.MapnikProvider.
 */
public class OpenStreetMapSource extends MapnikProvider {

    public OpenStreetMapSource(Context context) {
        super(context);
    }

    public OnlineTileSourceBase getTileSource() {
        return createSource();
    }
}
