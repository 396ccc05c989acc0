// Stand-in for the tile packager of osmdroid-packager (org.osmdroid.mtp.OSMMapTilePackager, not
// served), which the app ran with command-line style arguments: it fetches every tile of a
// rectangle from zoom 0 to -zmax into the temp folder -t, then packs them into the archive -d (GEMF
// through osmdroid's own GEMFFile writer, or MBTiles), reporting on the local broadcast
// "receivetiledownloadbroadcast" that TileDownloader listens to.
package maptiles.download.packager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.maps.tiles.LabelsOverlayProvider;
import app.maps.tiles.NoaaEncSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GEMFFile;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileSystemWebMercator;

public class TilePackager {

    private static final TileSystemWebMercator TILE_SYSTEM = new TileSystemWebMercator();

    /**
     * Types 2 to 5 are ArcGIS MapServer tiles, whose URLs take zoom, row (y), column (x); the
     * others take zoom, x, y. Type 0 (NOAA ENC) has no template: each tile is an export of its box.
     * Type 5 (satellite) is followed by a second pass for the labels overlay.
     */
    public static void run(Context context, String[] args) {
        HashMap<String, String> options = new HashMap<>();
        // Every option but -force takes the next argument as its value (bounds may be negative).
        for (int i = 0; i < args.length; i++) {
            if (!args[i].equals("-force") && i + 1 < args.length) {
                options.put(args[i], args[i + 1]);
                i++;
            }
        }
        int type = Integer.parseInt(options.get("-type"));
        int maxZoom = Integer.parseInt(options.get("-zmax"));
        double north = Double.parseDouble(options.get("-n"));
        double south = Double.parseDouble(options.get("-s"));
        double east = Double.parseDouble(options.get("-e"));
        double west = Double.parseDouble(options.get("-w"));
        OnlineTileSourceBase source = type == 0 ? new NoaaEncSourceFactory(context).create() : null;
        if (!pack(context, type, options.get("-u"), source, options.get("-t"), options.get("-d"), maxZoom, north, south, east, west)) {
            return;
        }
        if (type == 5) {
            // The labels archive goes beside the imagery folder, under the name TileDownloader
            // gives it: the map name with "$" added until it is free.
            File tilesDir = new File(options.get("-d")).getParentFile().getParentFile();
            String name = options.get("-name");
            File labels = new File(tilesDir, "LabelsOverlay" + File.separator + name + ".mbtiles");
            while (labels.exists()) {
                name += "$";
                labels = new File(tilesDir, "LabelsOverlay" + File.separator + name + ".mbtiles");
            }
            labels.getParentFile().mkdirs();
            String temp = new File(options.get("-t")).getParentFile() + File.separator + "LabelsOverlay";
            pack(context, 8, null, new LabelsOverlayProvider(context).createSource(), temp, labels.getAbsolutePath(), maxZoom, north, south, east, west);
        }
    }

    /**
     * Returns false when the thread was interrupted (download cancelled); the archive is then not
     * written.
     */
    private static boolean pack(Context context, int type, String url, OnlineTileSourceBase source, String tempFolder,
                                String destination, int maxZoom, double north, double south, double east, double west) {
        long total = runFileExpecterWithAbort(0, maxZoom, north, south, east, west);
        long done = 0;
        int lastPercent = -1;
        File temp = new File(tempFolder);
        for (int z = 0; z <= maxZoom; z++) {
            for (int x = tileX(west, z); x <= tileX(east, z); x++) {
                for (int y = tileY(north, z); y <= tileY(south, z); y++) {
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    String tileUrl;
                    if (source != null) {
                        tileUrl = source.getTileURLString(MapTileIndex.getTileIndex(z, x, y));
                    } else if (type >= 2 && type <= 5) {
                        tileUrl = String.format(url, z, y, x);
                    } else {
                        tileUrl = String.format(url, z, x, y);
                    }
                    byte[] tile = fetch(tileUrl);
                    if (tile != null) {
                        File file = new File(temp, z + File.separator + x + File.separator + y + ".png");
                        file.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            out.write(tile);
                        } catch (IOException e) {
                            // the tile is left out of the archive
                        }
                    }
                    done++;
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(context, percent, false, false);
                    }
                }
            }
        }
        report(context, 100, true, false);
        // The folder exists even when no tile came back, so an empty archive is written.
        temp.mkdirs();
        try {
            if (destination.toLowerCase().endsWith("gemf")) {
                new GEMFFile(destination, Collections.singletonList(temp)).close();
            } else {
                writeMbTiles(temp, destination, maxZoom, north, south, east, west);
            }
        } catch (IOException e) {
            new File(destination).delete();
        }
        runCleanup(tempFolder, true);
        report(context, 100, true, true);
        return true;
    }

    private static void report(Context context, int percent, boolean downloadComplete, boolean assemblyComplete) {
        Intent intent = new Intent("receivetiledownloadbroadcast");
        intent.putExtra("progress_percent", percent);
        intent.putExtra("downloadComplete", downloadComplete);
        intent.putExtra("assemblyComplete", assemblyComplete);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static byte[] fetch(String tileUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(tileUrl).openConnection();
            connection.setRequestProperty("User-Agent", "com.torlenex.android.polarisnavigation");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * MBTiles rows count from the south (TMS), so row = 2^z - 1 - y.
     */
    private static void writeMbTiles(File temp, String destination, int maxZoom, double north, double south,
                                     double east, double west) throws IOException {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(destination, null);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"name", new File(destination).getName()});
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"format", "png"});
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"bounds", west + "," + south + "," + east + "," + north});
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"minzoom", "0"});
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[]{"maxzoom", String.valueOf(maxZoom)});
            File[] zooms = temp.listFiles();
            for (File zoomDir : zooms == null ? new File[0] : zooms) {
                int z = Integer.parseInt(zoomDir.getName());
                File[] columns = zoomDir.listFiles();
                for (File columnDir : columns == null ? new File[0] : columns) {
                    File[] rows = columnDir.listFiles();
                    for (File tile : rows == null ? new File[0] : rows) {
                        int y = Integer.parseInt(tile.getName().substring(0, tile.getName().indexOf('.')));
                        ContentValues values = new ContentValues();
                        values.put("zoom_level", z);
                        values.put("tile_column", Integer.parseInt(columnDir.getName()));
                        values.put("tile_row", (1 << z) - 1 - y);
                        try (FileInputStream in = new FileInputStream(tile)) {
                            values.put("tile_data", readAll(in));
                        }
                        db.insert("tiles", null, values);
                    }
                }
            }
        } finally {
            db.close();
        }
    }

    /**
     * Number of tiles covering the box from zoom minZoom to maxZoom.
     */
    public static long runFileExpecterWithAbort(int minZoom, int maxZoom, double north, double south,
                                                double east, double west) {
        long count = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            count += (long) (tileX(east, z) - tileX(west, z) + 1) * (tileY(south, z) - tileY(north, z) + 1);
        }
        return count;
    }

    /**
     * Deletes what the folder holds, and the folder itself when deleteFolder is set.
     */
    public static void runCleanup(String tempFolder, boolean deleteFolder) {
        delete(new File(tempFolder), deleteFolder);
    }

    private static void delete(File file, boolean deleteItself) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (deleteItself) {
            file.delete();
        }
    }

    private static int tileX(double longitude, int zoom) {
        return TILE_SYSTEM.getTileXFromLongitude(longitude, zoom);
    }

    private static int tileY(double latitude, int zoom) {
        return TILE_SYSTEM.getTileYFromLatitude(latitude, zoom);
    }
}
