package app.maps.tiles;

import android.content.Context;

public class LayeredTileProvider extends g.d.e.g_2 {

    public LayeredTileProvider(g.d.e.n.d_2 aTileSource, Context aContext, g.d.e.m.p[] aTileProviderArray) {
        super(aTileSource, new g.d.e.o.d_2(aContext), aTileProviderArray);
    }

}
