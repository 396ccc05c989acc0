/*
 * Reads an MBTiles SQLite file to learn its zoom range and geographic bounds, then wraps them in
 * an MbTilesProvider subclass. open asks queryZoomLevel for the lowest and highest zoom_level in
 * the tiles table, falling back to 8 and 15. It then parses the metadata 'bounds' row into a
 * BoundingBox. The tileSize and bounds that the static open method assigns are static, so every
 * open call replaces them for all instances.
 */
package app.maps.tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.osmdroid.util.BoundingBox;

public class MbTilesArchive extends MbTilesProvider
{
    private static final Logger log = LoggerFactory.getLogger(MbTilesArchive.class);

    protected MbTilesArchive(int minZoom, int maxZoom, BoundingBox bounds, int tileSize, File f, SQLiteDatabase db) {
        super(minZoom, maxZoom, bounds, tileSize, f, db);

        this.bounds = bounds;

    }


    public static MbTilesArchive open(File paramFile, int tileSize)
    {
        MbTilesArchive.tileSize = tileSize;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(paramFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY + SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // The defaults are kept only when queryZoomLevel returns -1, which means its query
        // produced no rows.
        int minZoom = 8;
        int maxZoom = 15;
        int minZoomQuery = queryZoomLevel(db, "SELECT MIN(zoom_level) FROM tiles;");
        if (minZoomQuery > -1)
            minZoom = minZoomQuery;
        int maxZoomQuery = queryZoomLevel(db, "SELECT MAX(zoom_level) FROM tiles;");
        if (maxZoomQuery > -1)
            maxZoom = maxZoomQuery;
        Cursor imageCursor = db.rawQuery("SELECT tile_data FROM tiles" + " LIMIT 0,1", new String[0]);
        if (imageCursor.getCount() != 0)
        {
            imageCursor.moveToFirst();
            byte[] image = imageCursor.getBlob(0);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(image);
        }
        imageCursor.close();
        Cursor boundsCursor = db.rawQuery("SELECT value FROM metadata WHERE name='bounds'" + " LIMIT 0,1", new String[0]);
        bounds = null;
        if (boundsCursor.moveToFirst()) {
            String boundsText = boundsCursor.getString(boundsCursor.getColumnIndex("value"));
            // The text is read as left,bottom,right,top. Fewer than four tokens throw
            // NoSuchElementException, and a non-numeric token throws NumberFormatException.
            StringTokenizer tok = new StringTokenizer(boundsText, ",");
            double left = Double.parseDouble((String)tok.nextElement());
            // A longitude below -180 is moved one full turn east: -190 becomes 170.
            if (left < -180.0D) {
                left += 360.0D;
            }
            double bottom = Double.parseDouble((String)tok.nextElement());
            double right = Double.parseDouble((String)tok.nextElement());
            if (right < -180.0D) {
                right += 360.0D;
            }
            double top = Double.parseDouble((String)tok.nextElement());
            // BoundingBox takes north, east, south, west, so "-10.5,40,5,50" gives (50, 5, 40,
            // -10.5).
            bounds = new BoundingBox(top, right, bottom, left);
        }
        boundsCursor.close();
        db.close();
        return new MbTilesArchive(minZoom, maxZoom, bounds, tileSize, paramFile, db);
    }

    /**
     * Runs a one-column query and returns the first row's value as an int, or -1 when the cursor
     * is empty.
     */
    protected static int queryZoomLevel(SQLiteDatabase db, String query)
    {
        Cursor maxZoomCursor = db.rawQuery(query, new String[0]);
        int val = -1;
        if (maxZoomCursor.getCount() != 0)
        {
            maxZoomCursor.moveToFirst();
            val = maxZoomCursor.getInt(0);
            log.debug(String.format("Found a minimum zoomlevel of %d", new Object[] { Integer.valueOf(val) }));
        }
        maxZoomCursor.close();
        return val;
    }

}
