package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.SatelliteImageryProvider;
import app.maps.tiles.ArcGisImageryTileSource;

/**
 * The satellite imagery tiles for the older osmdroid screens: a thin wrapper over app.maps.tiles.SatelliteImageryProvider.
 */
public class NasaSatelliteSource extends SatelliteImageryProvider {

    public NasaSatelliteSource(Context context) {
        super(context);
    }

    public ArcGisImageryTileSource getTileSource() {
        return createSource();
    }
}
