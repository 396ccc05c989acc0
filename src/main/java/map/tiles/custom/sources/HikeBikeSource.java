package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.HikeBikeProvider;
import app.maps.tiles.HikeBikeTileSource;

/**
 * The Hike and Bike map tiles for the older osmdroid screens: a thin wrapper over app.maps.tiles.HikeBikeProvider.
 */
public class HikeBikeSource extends HikeBikeProvider {

    public HikeBikeSource(Context context) {
        super(context);
    }

    public HikeBikeTileSource getTileSource() {
        return createSource();
    }
}
