/*
 * Builds the source named NOAA_ENC, zoom 0 to 20, with a density-scaled tile size.
 */
package app.maps.tiles;

import android.content.Context;

public class NoaaEncSourceFactory {
    private Context context;
    private String baseUrl;
    private String name;

    public NoaaEncSourceFactory(Context context) {
        this.context = context;
        // The fixed part of the export request: 96 dpi, transparent PNG24, layers shown as
        // show:0,1,2,3,4,5,6,7 once percent-decoded. It ends at bbox= for the tile source to fill
        // in.
        baseUrl= "https://gis.charttools.noaa.gov/arcgis/rest/services/MCS/ENCOnline/MapServer/exts/MaritimeChartService/MapServer/export?" +
                "dpi=96&transparent=true&format=png24&layers=show%3A0%2C1%2C2%2C3%2C4%2C5%2C6%2C7&bbox=";
        name = "NOAA_ENC";
    }

    public NoaaEncTileSource create() {
        float density = context.getResources().getDisplayMetrics().density;
        double height = 256D * (double) density;
        NoaaEncTileSource s = new NoaaEncTileSource(name, 0, 20, (int)height, ".png", baseUrl);
        f.a.a_2.a(s.name());
        return s;
    }
}
