/*
 * Builds a small MBTiles SQLite file in the cache directory and opens it with MbTilesProvider. It
 * checks that the zoom range comes from the stored tiles, the bounds from metadata and the tile
 * size from the argument. It also checks that MBTilesFileArchive returns a stored tile's bytes
 * when asked for the slippy index of its TMS row.
 */
package app.maps.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MbTilesProviderTest {

    @Test
    public void opensAnArchiveWithItsZoomRangeBoundsAndTiles() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name text, value text)");
        db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        // W,S,E,N; a west edge below -180 is wrapped by +360
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '-190.0,10.5,-100.0,50.25')");
        // These are arbitrary bytes, compared back byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // TMS rows count from the south: row 2 of zoom 3 is slippy row 8 - 1 - 2 = 5
        db.execSQL("INSERT INTO tiles VALUES (3, 2, 2, ?)", new Object[]{png});
        // This second tile exists only to set the maximum zoom to 5, and it is never read.
        db.execSQL("INSERT INTO tiles VALUES (5, 0, 0, ?)", new Object[]{new byte[]{9}});
        db.close();

        MbTilesProvider source = MbTilesProvider.open(file, 512);
        assertEquals(3, source.getMinimumZoomLevel());
        assertEquals(5, source.getMaximumZoomLevel());
        assertEquals(512, source.getTileSizePixels());
        // The expected values are listed as N, E, S, W. The wrapped west edge, -190 + 360 = 170,
        // lies east of the east edge at -100.
        assertArrayEquals(new double[]{50.25, -100.0, 10.5, 170.0}, new double[]{MbTilesProvider.bounds.getLatNorth(),
                MbTilesProvider.bounds.getLonEast(), MbTilesProvider.bounds.getLatSouth(), MbTilesProvider.bounds.getLonWest()}, 0);

        IArchiveFile archive = MBTilesFileArchive.getDatabaseFileArchive(file);
        // Column 2, row 5 at zoom 3 is the slippy address of the tile stored at TMS row 2.
        InputStream in = archive.getInputStream(source, MapTileIndex.getTileIndex(3, 2, 5));
        byte[] read = new byte[png.length];
        // A single read must return all seven bytes.
        assertEquals(png.length, in.read(read));
        assertArrayEquals(png, read);
        archive.close();
    }
}
