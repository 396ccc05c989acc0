package app.maps.tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.StringTokenizer;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.BoundingBox;

/**
 * A tile source for MBTiles mapping archives. An MBTiles archive is a SQLite database containing
 * zoom/x/y metadata and associated tile imagery.
 */
public class MbTilesProvider extends BitmapTileSourceBase {

    /**
     * Static, so every open() replaces the size seen by all instances.
     */
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(MbTilesProvider.class);
    /**
     * Static and shared by every instance; each call to open() or the constructor overwrites it.
     */
    public static BoundingBox bounds;
    public static int tileSize = 256;
    /**
     * The map screens raise this to 20 once they have taken the starting zoom from the file's own
     * range, so the map may zoom in past the archive's deepest level.
     */
    public int maxZoomLevel;

    protected MbTilesProvider(final int aMinZoomLevel, final int aMaxZoomLevel,
                              final BoundingBox bounds, final int tileSize, final File db, SQLiteDatabase database) {
        super("MBTiles", aMinZoomLevel, aMaxZoomLevel, tileSize, ".png");
        MbTilesProvider.bounds = bounds;
    }

    /**
     * Opens the mbtiles database file read-only, reads its zoom range and bounds and creates
     * the tile source for it.
     *
     * @return the new instance data
     */
    public static MbTilesProvider open(final File mbtilesFile, int tileSize) {
        MbTilesProvider.tileSize = tileSize;
        int t_size = MbTilesProvider.tileSize;
        /* Open the database */
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mbtilesFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        /* Find extreme zoom levels */
        int minzoom = queryZoomLevel(db, "SELECT MIN(zoom_level) FROM tiles;");
        // queryZoomLevel gives -1 when no row came back; zoom 8 is used then.
        if (minzoom <= -1)
            minzoom = 8;
        int maxzoom = queryZoomLevel(db, "SELECT MAX(zoom_level) FROM tiles;");
        // Same fallback for the upper end: zoom 15 when no row came back.
        if (maxzoom <= -1)
            maxzoom = 15;

        /* Read the first tile; its data is not used */
        Cursor tilesizec = db.rawQuery("SELECT tile_data FROM tiles LIMIT 0,1", new String[]{});
        if (0 != tilesizec.getCount()) {
            tilesizec.moveToFirst();
            byte[] blob = tilesizec.getBlob(0);
            new ByteArrayInputStream(blob);
        }
        tilesizec.close();

        /* Determine bounding box */
        Cursor bounds = db.rawQuery("SELECT value FROM metadata WHERE name='bounds' LIMIT 0,1", new String[]{});
        // Cleared first so an archive with no 'bounds' row leaves null rather than the box of an
        // archive opened earlier.
        MbTilesProvider.bounds = null;
        if (bounds.moveToFirst()) {
            // The value must hold four comma-separated numbers; fewer throw
            // NoSuchElementException, and a non-number throws NumberFormatException.
            String sb = bounds.getString(bounds.getColumnIndex("value"));
            StringTokenizer st = new StringTokenizer(sb, ",");
            /* Parse W,S,E,N and wrap longitudes below -180 */
            double W = Double.parseDouble((String) st.nextElement());
            // For example, W = -190 becomes 170.
            W = W < -180.0 ? W + 360 : W;
            double S = Double.parseDouble((String) st.nextElement());
            double E = Double.parseDouble((String) st.nextElement());
            E = E < -180.0 ? E + 360.0 : E;
            double N = Double.parseDouble((String) st.nextElement());
            // BoundingBox takes north, east, south, west in that order, not the W,S,E,N order of
            // the stored value.
            MbTilesProvider.bounds = new BoundingBox(N, E, S, W);
        }
        bounds.close();
        db.close();

        MbTilesProvider prov = new MbTilesProvider(minzoom, maxzoom, MbTilesProvider.bounds, t_size, mbtilesFile, db);
        return prov;
    }

    /** The bounds read by the latest open() (the static bounds field). */
    public BoundingBox getBounds() {
        return bounds;
    }

    /**
     * Runs the specified query (which must return a single result) and returns it as an int.
     *
     * @return single value or -1 if the query returns no row
     */
    protected static int queryZoomLevel(final SQLiteDatabase db, final String sql) {
        int i = -1;
        Cursor q = db.rawQuery(sql, new String[]{});
        // With no row, i stays -1; only the first column of the first row is read.
        if (0 != q.getCount()) {
            q.moveToFirst();
            i = q.getInt(0);
            log.debug(String.format("Found a minimum zoomlevel of %d", i));
        }
        q.close();
        return i;
    }

    @Override
    public int getMaximumZoomLevel() {
        return Math.max(maxZoomLevel, super.getMaximumZoomLevel());
    }
}
