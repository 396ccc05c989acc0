/*
 * Creates a WikimediaOsmTileSource named "WorldAtlas" from a fixed base URL, reading the context
 * only to scale the 256-px tile size by screen density.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;

public class WikimediaOsmProvider {

    private Context context;
    private String baseUrl, layerName;

    public WikimediaOsmProvider(Context context) {
        this.context = context;
        this.baseUrl = "https://maps.wikimedia.org/osm-intl/";
        this.layerName = "WorldAtlas";
    }

    public WikimediaOsmTileSource createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        // Zoom runs 0–20; density 1 keeps 256-px tiles.
        WikimediaOsmTileSource osmTileSource = new WikimediaOsmTileSource(layerName, 0,20, (int)(density * 256) , ".png", baseUrl+"");
        a_2.a(osmTileSource.name());
        return osmTileSource;
    }
}
