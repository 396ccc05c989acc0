package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.HikeBikeOverlayProvider;
import app.maps.tiles.HikeBikeOverlayTileSource;

/**
 * The hill-shading overlay of the Hike and Bike map for the older osmdroid screens: a thin wrapper over app.maps.tiles.HikeBikeOverlayProvider.
 */
public class HikeBikeOverlaySource extends HikeBikeOverlayProvider {

    public HikeBikeOverlaySource(Context context) {
        super(context);
    }

    public HikeBikeOverlayTileSource getTileSource() {
        return createSource();
    }
}
