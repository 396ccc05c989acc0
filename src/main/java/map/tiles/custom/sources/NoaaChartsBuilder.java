package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.NoaaChartSourceFactory;

/**
 * Makes the NoaaChartsSource of the older osmdroid screens: a thin wrapper over app.maps.tiles.NoaaChartSourceFactory.
 */
public class NoaaChartsBuilder extends NoaaChartSourceFactory {

    public NoaaChartsBuilder(Context context, String name) {
        super(context, name);
    }

    public NoaaChartsSource getTileSource() {
        return new NoaaChartsSource(create());
    }
}
