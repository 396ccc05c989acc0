/*
 * Describes a GEMF archive to osmdroid as the source "Gemf", with zoom 3–16 and the .png ending.
 * Its static tileSize starts at 256, and each open call overwrites it, so all instances share the
 * last value.
 */
package app.maps.tiles;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GEMFFile;
import org.slf4j.LoggerFactory;

public class GemfTileSource extends BitmapTileSourceBase {
    public static int tileSize;

    static {
        LoggerFactory.getLogger(GemfTileSource.class);
        tileSize = 256;
    }


    protected GemfTileSource(int paramInt1, int paramInt2, int tileSize, File f) {
        super("Gemf", paramInt1, paramInt2, tileSize, ".png");
        // A failed read is only logged, and the source is still built.
        try{
            new GEMFFile(f);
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
