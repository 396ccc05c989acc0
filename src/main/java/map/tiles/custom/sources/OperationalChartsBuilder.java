package map.tiles.custom.sources;

import android.content.Context;

import app.maps.tiles.NavChartSourceFactory;

/**
 * Makes the OperationalChartsSource of the older osmdroid screens: a thin wrapper over app.maps.tiles.NavChartSourceFactory.
 */
public class OperationalChartsBuilder extends NavChartSourceFactory {

    public OperationalChartsBuilder(Context context, String name) {
        super(context, name);
    }

    public OperationalChartsSource getTileSource() {
        return new OperationalChartsSource(create());
    }
}
