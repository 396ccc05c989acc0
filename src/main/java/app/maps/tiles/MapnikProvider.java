/*
 * Creates the library's XYTileSource named "Mapnik" over three fixed base hosts, using the context
 * only to scale the 256-px tile size by screen density.
 */
package app.maps.tiles;

import android.content.Context;

import f.a.a_2;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class MapnikProvider {

    private Context context;

    public MapnikProvider(Context context) {
        this.context = context;
    }

    public OnlineTileSourceBase createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        String[] aEntries = new String[3];
        aEntries[0] = "http://a.tile.openstreetmap.org/";
        aEntries[1] = "http://b.tile.openstreetmap.org/";
        aEntries[2] = "http://c.tile.openstreetmap.org/";
        // XYTileSource appends zoom/x/y plus the ending to one of these bases; zoom runs 0–19.
        XYTileSource mapnik = new XYTileSource("Mapnik", 0, 19, (int)(density * 256) , ".png", aEntries);
        a_2.a(mapnik.name());
        return mapnik;
    }
}
