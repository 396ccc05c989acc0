package app.maps.tiles;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import g.d.e.n.a_2;
import g.d.f.d_2;
import g.e.c_2;

public class GemfTileSource extends a_2 {
    public static int tileSize;

    static {
        c_2.a(GemfTileSource.class);
        tileSize = 256;
    }


    protected GemfTileSource(int paramInt1, int paramInt2, int tileSize, File f) {
        super("Gemf", paramInt1, paramInt2, tileSize, ".png");
        try{
            new d_2(f);
        }catch (java.io.IOException e){
            Log.i("gemferr", "gemf error");
        }

    }

    public static GemfTileSource open(File paramFile, int tileSize)
    {
        GemfTileSource.tileSize = tileSize;
        return new GemfTileSource(3, 16, GemfTileSource.tileSize, paramFile);
    }

}
