package app.maps.tiles;

import android.content.Context;

import f.a.a_2;
import g.d.e.n.e_2;
import g.d.e.n.h;

public class MapnikProvider {

    private Context context;

    public MapnikProvider(Context context) {
        this.context = context;
    }

    public e_2 createSource() {
        float density =  context.getResources().getDisplayMetrics().density;
        String[] aEntries = new String[3];
        aEntries[0] = "http://a.tile.openstreetmap.org/";
        aEntries[1] = "http://b.tile.openstreetmap.org/";
        aEntries[2] = "http://c.tile.openstreetmap.org/";
        h mapnik = new h("Mapnik", 0, 19, (int)(density * 256) , ".png", aEntries);
        a_2.a(mapnik.a());
        return mapnik;
    }
}
