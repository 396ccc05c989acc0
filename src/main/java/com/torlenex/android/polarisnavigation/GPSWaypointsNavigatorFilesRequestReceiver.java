/*
 * Answers an incoming broadcast by moving this app's map, tile and waypoint photo files into
 * shared folders under external storage, then telling the receiver class named in onPostExecute
 * that the files are ready. onReceive checks the storage permission and that external storage is
 * mounted. It then calls goAsync and hands the PendingResult to MapFilesCopyTask, so the broadcast
 * stays alive while the work runs off the main thread. The task reads the RASTERMAPS table of
 * waypointDb into a Bundle and runs the four move methods in turn; onPostExecute sends that Bundle
 * in an explicit broadcast and then finishes the PendingResult. The move methods share
 * copyDirectory and copyDirectoryFiltered, which move files with renameTo rather than duplicating
 * them.
 */
package com.torlenex.android.polarisnavigation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class GPSWaypointsNavigatorFilesRequestReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // Without write access to shared storage none of the moves could succeed, so the broadcast
        // ends here with no reply sent.
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String state = Environment.getExternalStorageState();
        // Any state other than mounted, such as read-only or removed, also ends here without a
        // reply broadcast.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        // goAsync keeps the broadcast alive past onReceive, and the PendingResult must be finished
        // once; onPostExecute does that after sending the reply.
        final PendingResult pendingResult = goAsync();
        MapFilesCopyTask mapFilesCopyTask = new MapFilesCopyTask(context, pendingResult);
        mapFilesCopyTask.execute();
    }


    /**
     * Inner (non-static) class, so doInBackground can call the outer receiver's move methods; it
     * holds the PendingResult it has to finish.
     */
    public class MapFilesCopyTask extends AsyncTask<Void, Integer, Bundle> {

        private final PendingResult pendingResult;
        private Context context;

        public MapFilesCopyTask(Context context, PendingResult pendingResult) {
            this.context = context;
            this.pendingResult = pendingResult;
        }


        @Override
        public void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);

            // The explicit component means only that receiver in the other package gets the reply;
            // the Bundle, when present, carries the raster map list under downloaded_map_info.
            Intent filesReady = new Intent("com.torlenex.android.polarisnavigation.files_r_ready");
            filesReady.setComponent(new ComponentName("com.torlenex.android.gpswaypointsnavigator",
                    "com.torlenex.android.gpswaypointsnavigator.PolarisFilesReadyReceiver"));

            if (bundle != null) {
                filesReady.putExtras(bundle);
            }
            context.sendBroadcast(filesReady);

            // Called after the reply is sent, because finishing lets the system treat the
            // broadcast as done.
            pendingResult.finish();
        }


        @Override
        public Bundle doInBackground(Void... voids) {

            // Same database file name as the content provider's helper uses; the table is created
            // if missing, so the query below works even when RASTERMAPS never existed.
            SQLiteDatabase db = context.openOrCreateDatabase("waypointDb",  0, null); //For Raster Maps
            String createsql2 = "CREATE TABLE IF NOT EXISTS RASTERMAPS (MapName TEXT, MapCenterLatitude FLOAT, " +
                    "MapCenterLongitude FLOAT, MaximumZoom INTEGER, TimeStamp INTEGER)";
            db.execSQL(createsql2);
            Cursor cursor = db.rawQuery("SELECT * FROM RASTERMAPS", null);
            Bundle bundle = new Bundle();

            // With no rows, moveToFirst is false and the Bundle stays empty, so the reply carries
            // no map list.
            if (cursor.moveToFirst()) {
                // The array is sized from the row count and filled in cursor order, one
                // DownloadedRasterMapInfo per row.
                DownloadedRasterMapInfo[] downloadedRasterMapInfo = new DownloadedRasterMapInfo[cursor.getCount()];
                int index = 0;
                do {

                    String name = cursor.getString  (cursor.getColumnIndex("MapName"));
                    float centerLatitude = cursor.getFloat  (cursor.getColumnIndex("MapCenterLatitude"));
                    float centerLongitude = cursor.getFloat (cursor.getColumnIndex("MapCenterLongitude"));
                    int maxZoom = cursor.getInt   (cursor.getColumnIndex("MaximumZoom"));
                    long timeStamp = cursor.getLong  (cursor.getColumnIndex("TimeStamp"));

                    downloadedRasterMapInfo[index++] = new DownloadedRasterMapInfo(name, maxZoom, timeStamp, centerLatitude, centerLongitude);
                } while (cursor.moveToNext());

                bundle.putParcelableArray("downloaded_map_info", downloadedRasterMapInfo);
            }
            cursor.close();
            db.close();

            // Each move runs in its own try, so a failure in one group of files does not stop the
            // later groups; the Bundle is returned either way.
            try {
                copyMapsFiles(context);
            } catch (Exception e) {}

            try {
                copyOsmdroidFiles(context);
            } catch (Exception e) {
                Log.i("parcblk", e.getMessage());
            }

            try {
                copyMbTilesFiles(context);
            } catch (Exception e) {}

            try {
                copyWaypointPhotos(context);
            } catch (Exception e) {}


            return bundle;
        }
    }



    /**
     * Moves map files from the app-specific Maps folder and then from Polaris_Navigation/Maps into
     * Documents/DS_Software/Maps/Maps. copyDirectory deletes an existing target first, so a file
     * from the second source replaces a same-named one moved from the first.
     */
    public void copyMapsFiles(Context context) {

        String polarisMapsDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Documents/DS_Software/" +
                "Maps/Maps";
        File polarisMapsDirectory = new File(polarisMapsDirectoryPath);
        polarisMapsDirectory.mkdirs();

        try {
            copyDirectory(context.getExternalFilesDir("Maps"), polarisMapsDirectory);
        } catch (Exception e) {}


        // Copy from Polaris_Navigation/Maps if the directory exists:
        try {
           String mapsDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Polaris_Navigation/Maps";
            File mapsDirectory = new File(mapsDirectoryPath);
            copyDirectory(mapsDirectory, polarisMapsDirectory);
        } catch (Exception e) {}

    }



    /**
     * Moves the shared osmdroid folder, then the app-specific osmdroid folder, into
     * Documents/DS_Software/Maps/osmdroid. The second pass skips files named exactly cache.db or
     * cache.db-journal, so those stay in the app folder.
     */
    public void copyOsmdroidFiles(Context context) {

        String osmdroidDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Documents/DS_Software/" +
                "Maps/osmdroid";
        File osmdroidDirectory = new File(osmdroidDirectoryPath);
        osmdroidDirectory.mkdirs();

        try {
            String current_tileSource_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    "osmdroid";
            File current_tileSource_directory = new File(current_tileSource_path);
            copyDirectory(current_tileSource_directory, osmdroidDirectory);
        } catch (Exception e) {}

        String dbExt[] = {"cache.db", "cache.db-journal"};
        try {
            copyDirectoryFiltered(context.getExternalFilesDir("osmdroid"), osmdroidDirectory, dbExt);
        } catch (Exception e) {
            Log.i("osmdroid_err", e.getMessage());
        }

    }



    /**
     * Gathers files from three folders into Documents/DS_Software/Maps/mbtiles:
     * Polaris_Navigation/mbtiles, then osmdroid/mbtiles, then the app-specific mbtiles folder the
     * import service writes to. When names are equal, the later source wins.
     */
    public void copyMbTilesFiles(Context context) {

        String mbtilesDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Documents/DS_Software/" +
                "Maps/mbtiles";
        File mbtilesDirectory = new File(mbtilesDirectoryPath);
        mbtilesDirectory.mkdirs();

        try {
            String current_tileSource_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    "Polaris_Navigation/mbtiles";
            File current_tileSource_directory = new File(current_tileSource_path);
            copyDirectory(current_tileSource_directory, mbtilesDirectory);
        } catch (Exception e) {}

        try {
            String current_tileSource_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    "osmdroid/mbtiles";
            File current_tileSource_directory = new File(current_tileSource_path);
            copyDirectory(current_tileSource_directory, mbtilesDirectory);
        } catch (Exception e) {}

        try {
            copyDirectory(context.getExternalFilesDir("mbtiles"), mbtilesDirectory);
        } catch (Exception e) {}

    }




    /**
     * Renames each .png in Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos into a
     * per-waypoint subfolder of the target photo folder, then moves whatever is left in the
     * source.
     */
    public void copyWaypointPhotos (Context context) {

        String photosDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures/" +
                "GPS_Waypoints_Navigator/Waypoints/Waypoint_Photos";
        File photosDirectory = new File(photosDirectoryPath);
        photosDirectory.mkdirs();

        // mkdirs returns false both on failure and when the folder already exists, so existence is
        // checked instead.
        if (!photosDirectory.exists()) {
            return;
        }

        try {
            String current_tileSource_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    "Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos";
            File current_tileSource_directory = new File(current_tileSource_path);
            current_tileSource_directory.mkdirs();

            if (!current_tileSource_directory.exists()) {
                return;
            }

            // listFiles gives null if the folder cannot be read; either way, with nothing listed
            // there is nothing to move.
            File[] sourceFiles = current_tileSource_directory.listFiles();
            if (sourceFiles == null || sourceFiles.length == 0) {
                return;
            }

            for (File file: sourceFiles) {
                if (!file.isDirectory()) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".png")) {
                        // The waypoint name is the text between the first underscore and the first
                        // dot, so WP_Home.png gives Polaris_Home. A name whose first dot comes
                        // before its first underscore makes substring throw, which ends the whole
                        // loop through the outer catch.
                        String waypointName = "Polaris_" + fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf("."));
                        // Seven random letters are added before the extension, for example
                        // IMG_Polaris_Homeabcdefg.png.
                        String imgName = "IMG_" + waypointName + generateRandomName() + ".png";
                        File imgFile = new File(photosDirectory, waypointName + File.separator + imgName);
                        String uniquifier = "$";
                        // On a clash, the text before the first dot gets more $ signs.
                        // IMG_Polaris_Homeabcdefg.png becomes ...abcdefg$.png, then
                        // ...abcdefg$$$.png, because each pass keeps the earlier signs and appends
                        // a longer run.
                        while (imgFile.exists()) {
                            imgName = imgName.substring(0, imgName.indexOf(".")) + uniquifier + ".png";
                            imgFile = new File(photosDirectory, File.separator + waypointName + File.separator + imgName);
                            uniquifier += "$";
                        }
                        // The subfolder must exist before createNewFile, which otherwise throws
                        // and leaves the photo where it is.
                        File imgSubFile = new File(photosDirectory, File.separator + waypointName);
                        if (!imgSubFile.exists()) {
                            imgSubFile.mkdirs();
                        }

                        boolean imgFileCreated = false;
                        try {
                            // createNewFile returns false if the name is already taken, so
                            // renameTo only targets an empty file this method has just created.
                            imgFileCreated = imgFile.createNewFile();
                        } catch (IOException e) {}

                        if (imgFileCreated) {
                            file.renameTo(imgFile);
                        }
                    }
                }
            }

            // Moves the remaining contents, such as non-png files, subfolders and any photo whose
            // rename failed, into the top of the photo folder.
            copyDirectory(current_tileSource_directory, photosDirectory);
        } catch (Exception e) {}
    }




    /**
     * Moves the tree under source into destin with renameTo, recursing into subfolders and
     * replacing ':' with '_' in file names, so a:b.png lands as a_b.png. An existing target file
     * is deleted first. The first failed mkdirs, delete or rename stops the walk and returns
     * false, leaving the rest of the source in place. A missing source makes listFiles return null
     * and the loop throw, which each caller catches.
     */
    public boolean copyDirectory(File source, File destin) {
        boolean result = true;
        if (!destin.exists()) result = destin.mkdirs();
        if (result) {
            for (File currentFile : source.listFiles()) {
                if (currentFile.isDirectory()) {
                    File newDir = new File(destin, currentFile.getName());
                    if (result && copyDirectory(currentFile, newDir)) {
                        result = true;
                    } else {
                        result = false;
                        break;
                    }
                } else {
                    String currentFileName = currentFile.getName();
                    currentFileName = currentFileName.replace(":", "_");
                    File newFile = new File(destin, currentFileName);

                    if (newFile.exists()) {
                        boolean fileDeleted = newFile.delete();
                        if (result && fileDeleted) {
                            result = true;
                        } else {
                            result = false;
                            break;
                        }
                    }

                    if (result && currentFile.renameTo(newFile)) {
                        result = true;
                    } else {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }




    /**
     * Same walk as copyDirectory, except that files whose whole name equals an entry of
     * ignoreExtensions are skipped and left in the source. Matching is on the full name, so
     * cache.db is skipped but tiles.cache.db is not.
     */
    public boolean copyDirectoryFiltered(File source, File destin, String[] ignoreExtensions) {
        boolean result = true;
        if (!destin.exists()) result = destin.mkdirs();
        if (result) {
            for (File currentFile : source.listFiles()) {
                if (currentFile.isDirectory()) {
                    File newDir = new File(destin, currentFile.getName());
                    if (result && copyDirectoryFiltered(currentFile, newDir, ignoreExtensions)) {
                        result = true;
                    } else {
                        result = false;
                        break;
                    }
                } else {
                    String currentFileName = currentFile.getName();

                    boolean extensionValid = true;
                    for (String ext: ignoreExtensions) {
                        if (currentFileName.equals(ext)) {
                            extensionValid = false;
                        }
                    }

                    if (!extensionValid) {
                        continue;
                    }

                    currentFileName = currentFileName.replace(":", "_");
                    File newFile = new File(destin, currentFileName);

                    if (newFile.exists()) {
                        boolean fileDeleted = newFile.delete();
                        if (result && fileDeleted) {
                            result = true;
                        } else {
                            result = false;
                            break;
                        }
                    }

                    if (result && currentFile.renameTo(newFile)) {
                        result = true;
                    } else {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }




    /**
     * Returns seven letters drawn independently from a to z, giving 26^7 possible names; clashes
     * are handled by the loop in copyWaypointPhotos.
     */
    public static String generateRandomName() {
        char[] randomName = new char[7];
        Random rand = new Random();
        for (int i = 0; i < randomName.length; ++i) {
            randomName[i] = (char)(rand.nextInt(26) + 'a');
        }
        return String.valueOf(randomName);
    }
}
