/*
 * Builds the navigation chart tile source under the caller's name, zoom 0 to 20, with a
 * density-scaled tile size.
 */
package app.maps.tiles;

import android.content.Context;

public class NavChartSourceFactory {
    private Context context;
    private String baseUrl;
    private String name;
    public NavChartSourceFactory(Context c, String s) {
        context = c;
        // Ends at bbox= because the tile source appends the tile's bounding box straight after it.
        baseUrl = "http://server.arcgisonline.com/arcgis/rest/services/Specialty/World_Navigation_Charts/MapServer/export?bbox=";
        name = s;
    }

    public NavChartTileSource create() {
        float density = context.getResources().getDisplayMetrics().density;
        double height = 256D * (double) density;
        NavChartTileSource s = new NavChartTileSource(name, 0, 20, (int)height, ".png", baseUrl);
        f.a.a_2.a(s.name());
        return s;
    }
}
