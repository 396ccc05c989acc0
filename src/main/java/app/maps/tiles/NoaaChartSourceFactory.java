/*
 * Builds the NOAA chart tile source under the caller's name, zoom 0 to 20, with tiles of 256
 * pixels times display density.
 */
package app.maps.tiles;

import android.content.Context;

public class NoaaChartSourceFactory {
    private Context context;
    private String baseUrl;
    private String name;
    public NoaaChartSourceFactory(Context c, String s) {
        context = c;
        // Ends with a slash, since the tile source appends zoom/x/y.png straight after it.
        baseUrl = "https://tileservice.charts.noaa.gov/tiles/50000_1/";
        name = s;
    }

    public NoaaChartTileSource create() {
        float density = context.getResources().getDisplayMetrics().density;
        double height = 256D * (double) density;
        NoaaChartTileSource s = new NoaaChartTileSource(name, 0, 20, (int)height, ".png", baseUrl);
        f.a.a_2.a(s.name());
        return s;
    }
}
