/*
 * Moves legacy folders from the external storage root as a foreground service. Waypoint photos go
 * to the shared Pictures folder, and Maps, mbtiles and osmdroid go to app-specific external
 * directories. onStartCommand starts a MoveFilesTask, whose move methods all share
 * moveDirectoryContents. An old folder is handed to DirectoryCleaner only when its whole tree
 * moved. onPostExecute removes an empty Polaris_Navigation folder and stops the service.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import common.util.io.files.DirectoryCleaner;

import java.io.File;

public class MovePicturesOsmdroidMapsforgeFiles extends Service {

    /**
     * Public and static so any Context can register the channel; below API 26 it does nothing.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "pol_move_picts_n_maps";
            CharSequence name = "Polaris GPS";
            String description = "Moving Picture and Map Files";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            channel.setSound(null, null);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        // Runs before the builder, which names this channel by id on API 26 and later.
        createChannel(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pol_move_picts_n_maps");
        Intent intent = new Intent(this, PolarisMenuScreen.class);
        PendingIntent p = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentTitle("FILES RELOCATING");
        builder.setContentIntent(p);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_LOW);
        Bitmap icon = ((BitmapDrawable) (this.getResources().getDrawable(R.drawable.icon))).getBitmap();
        builder.setLargeIcon(icon);
        builder.setSmallIcon(R.drawable.status_bar_icon_foreground_service);
        // Foreground id 798 keeps the service running while files move; tapping the notification
        // opens PolarisMenuScreen.
        startForeground(798, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new task runs for each start command; START_REDELIVER_INTENT restarts the service with
        // its intent if the process is killed.
        new MoveFilesTask().execute();
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inner rather than static so its methods can call the service's getExternalFilesDir and
     * stopSelf.
     */
    public class MoveFilesTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        public Boolean doInBackground(Void... voids) {
            // Each move has its own try, so an exception in one still lets the next run. The
            // osmdroid move depends separately on G().
            if (PolarisMenuScreen.H()) {
                try {
                    movePhotoFiles();
                } catch (Exception ignored) {

                }
                try {
                    moveMapFiles();
                } catch (Exception ignored) {

                }

                try {
                    moveMbtilesFiles();
                } catch (Exception ignored) {

                }
            }

            if (PolarisMenuScreen.G()) {
               moveOsmdroidFiles();
            }
            return true;
        }

        /**
         * Moves <external root>/osmdroid into the app's "osmdroid" directory, returning quietly
         * when storage is unmounted or the folder is absent.
         */
        public void moveOsmdroidFiles() {
            String root;

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            } else {
                File storage = Environment.getExternalStorageDirectory();
                root = storage.getAbsolutePath() + "/osmdroid";
            }

            File oldRoot = new File(root);
            if (!oldRoot.exists()) {
                return;
            }

            File newRoot = getExternalFilesDir("osmdroid");
            try {
                if (moveDirectoryContents(oldRoot, newRoot)) {
                    // The old tree is passed to DirectoryCleaner.deleteDirectory only when every
                    // entry moved, so a partial move leaves the rest in place.
                    DirectoryCleaner.deleteDirectory(oldRoot);
                }
            } catch (Exception exception) {

            }

        }

        /**
         * The destination here is the shared Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos
         * folder, not an app-specific directory.
         */
        public void movePhotoFiles() {
            String root;

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            } else {
                File storage = Environment.getExternalStorageDirectory();
                root = storage.getAbsolutePath() + "/Polaris_Navigation" + "/Waypoints" + "/Waypoint_Photos";
            }

            File oldRoot = new File(root);
            if (!oldRoot.exists()) {
                return;
            }

            File storage = Environment.getExternalStorageDirectory();
            String s = storage.getAbsolutePath() + "/Pictures"  + "/Polaris_Navigation/Waypoints/Waypoint_Photos";

            File newRoot =  new File(s);
            try {
                if (moveDirectoryContents(oldRoot, newRoot)) {
                    DirectoryCleaner.deleteDirectory(oldRoot);
                }
            } catch (Exception ignored) {

            }

        }

        /**
         * Same pattern for Polaris_Navigation/mbtiles, moved into the app's "mbtiles" directory.
         */
        public void moveMbtilesFiles() {
            String root;

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            } else {
                File storage = Environment.getExternalStorageDirectory();
                root = storage.getAbsolutePath() + "/Polaris_Navigation" + "/mbtiles";
            }

            File oldRoot = new File(root);
            if (!oldRoot.exists()) {
                return;
            }

            File newRoot = getExternalFilesDir("mbtiles");

            try {
                if (moveDirectoryContents(oldRoot, newRoot)) {
                    DirectoryCleaner.deleteDirectory(oldRoot);
                }
            } catch (Exception ignored) {

            }

        }

        /**
         * Same pattern for Polaris_Navigation/Maps, moved into the app's "Maps" directory.
         */
        public void moveMapFiles() {
            String root;

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            } else {
                File storage = Environment.getExternalStorageDirectory();
                root = storage.getAbsolutePath() + "/Polaris_Navigation" + "/Maps";
            }

            File oldRoot = new File(root);
            if (!oldRoot.exists()) {
                return;
            }

            File newRoot = getExternalFilesDir("Maps");

            try {
                if (moveDirectoryContents(oldRoot, newRoot)) {
                    DirectoryCleaner.deleteDirectory(oldRoot);
                }
            } catch (Exception ignored) {

            }
        }

        /**
         * Recursively moves all entries and returns true only if each one moved. Once ok is false,
         * later folders are not entered and later files not renamed. Example: children a.map,
         * sub/, b.map. If a.map fails, sub is skipped and b.map stays, so the caller keeps the old
         * folder.
         */
        public boolean moveDirectoryContents(File source, File destination) {
            boolean ok = true;
            if (!destination.exists() && !destination.mkdirs()) {
                ok = false;
            }

            if (ok) {
                // A null listing from an unreadable folder makes this loop throw; the move methods
                // catch it and keep the old folder.
                File[] children = source.listFiles();
                for (File child : children) {

                    if (child.isDirectory()) {
                        File des = new File(destination, child.getName());
                        if (ok) {
                            if (moveDirectoryContents(child, des)) {
                                ok = true;
                            } else {
                                ok = false;
                            }
                        }

                    } else {
                        // Colons are replaced in file names only, so "12:30.jpg" arrives as
                        // "12_30.jpg"; folder names stay unchanged.
                        String newName = child.getName().replace(":", "_");
                        File des = new File(destination, newName);
                       // An existing file of that name is deleted first so the rename can replace
                       // it; a failed delete counts as a failed move.
                       if (des.exists()) {
                          if (ok && des.delete()) {
                            ok = true;
                          } else {
                            ok = false;
                          }
                       }

                        if (ok && child.renameTo(des)) {
                            ok = true;
                        } else {
                            ok = false;
                        }
                    }
                }
            }
            return ok;
        }


        @Override
        public void onPostExecute(Boolean aBoolean) {

            // Clean up Polaris_Navigation directory if no other files are present in the directory
            try {
                String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Polaris_Navigation";
                File file = new File(root);
                if (file.exists()) {
                    File[] files = file.listFiles();
                    // File.delete removes only an empty folder; a null listing also leads to a
                    // delete attempt.
                    if (files == null || files.length == 0) {
                        file.delete();
                    }
                }
            } catch (Exception ignored) {

            }

            // Stops the service after the cleanup, ending its foreground state.
            MovePicturesOsmdroidMapsforgeFiles.this.stopSelf();
        }
    }

}
