package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.WikimediaOsmProvider;
import app.maps.tiles.WikimediaOsmTileSource;

/**
 * The World Atlas tiles for the older osmdroid screens: a thin wrapper over app.maps.tiles.WikimediaOsmProvider.
 */
public class WorldAtlasSource extends WikimediaOsmProvider {

    public WorldAtlasSource(Context context) {
        super(context);
    }

    public WikimediaOsmTileSource getTileSource() {
        return createSource();
    }
}
