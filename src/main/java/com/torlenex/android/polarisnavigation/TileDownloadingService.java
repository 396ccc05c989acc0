/*
 * Runs one map tile download at a time on an AsyncTask thread as a foreground service. The
 * request's extras are turned into command-line style arguments for TilePackager.run. onCreate
 * registers a local receiver for "kill_raster_map_download" and posts the foreground notification.
 * A finished task broadcasts "torlenex_file_copied", a cancelled one broadcasts
 * "receivetiledownloadbroadcast" with cancel=true, and both call stopSelf, which leads to
 * onDestroy removing the notification, cancelling the task and unregistering the receiver.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import maptiles.download.packager.TilePackager;

public class TileDownloadingService extends Service {
    private LocalBroadcastManager broadcastManager;
    private CancelReceiver cancelReceiver;
    /**
     * This field is shared by onStartCommand, which checks it for a running download, by the
     * cancel receiver and by onDestroy.
     */
    private DownloadTask downloadTask;
    /**
     * The name is set from the start extras, passed to the packager as "-name", and used by the
     * cancel receiver to delete that map's database row.
     */
    private String mapName;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        cancelReceiver = new CancelReceiver(this);
        // Stays registered until a cancel broadcast arrives, when the receiver unregisters itself,
        // or until onDestroy.
        broadcastManager.registerReceiver(cancelReceiver, new IntentFilter("kill_raster_map_download"));

        //   Notification to keep service alive
        String NOTIFICATION_CHANNEL_ID = "tile_dl_svc_ch";

        // The channel must exist before the notification is built on API 26+, and its id matches
        // the one used in createNotificationChannel6.
        createNotificationChannel6();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(TileDownloadingService.this, NOTIFICATION_CHANNEL_ID);
        Intent nIntent = new Intent(TileDownloadingService.this, PolarisMenuScreen.class);
        PendingIntent contentIntent = PendingIntent.getActivity(TileDownloadingService.this, 0, nIntent, 0);
        notificationBuilder.setContentTitle(getString(R.string.downloading));
        notificationBuilder.setContentText("0%");
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.icon);
        Bitmap bm = bd.getBitmap();
        notificationBuilder.setLargeIcon(bm);
        notificationBuilder.setSmallIcon(R.drawable.download_arrow_green);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(609349, notification);
        // The same id 609349 is used by notify, startForeground and the cancel in onDestroy, so
        // all three must stay in step.
        startForeground(609349, notification);
    }

    public void onDestroy() {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(609349);
        downloadTask.cancel(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
                super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // While a task is PENDING or RUNNING, a new start request is ignored and its extras are
        // dropped.
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return START_NOT_STICKY;
        }
        Bundle args = intent.getExtras();
        if (args != null) {
            // mapName changes only when the intent has extras; otherwise it keeps its previous
            // value.
            mapName = args.getString("mapName", "");
        }
        downloadTask = new DownloadTask(this);// Create asynchronous task.
        downloadTask.execute(args); // Execute asynchronous task.
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which starts the download again.
        return START_REDELIVER_INTENT;
    }

   /**
    * Runs on the background thread from doInBackground and returns only when TilePackager.run
    * returns; the bounds are passed as strings, while the map type and zoom are converted from
    * ints.
    */
   private void startDownload (Bundle args) {
       String north = args.getString("north");
       String south = args.getString("south");
       String east = args.getString("east");
       String west = args.getString("west");
       int mapType = args.getInt("mapType");
       String urlString = args.getString("tileUrl");
       String gemfFileName = args.getString("gemfFileName");
       String tempTileStorageAddress = args.getString("tempTileStorageAddress");
       int maxZoomLevel = args.getInt("maxZoomLevel");
       String[] cmdLineArgs = new String[] {"-force", "-type", String.valueOf(mapType), "-u", urlString,
               "-t", tempTileStorageAddress, "-d", gemfFileName, "-zmax", String.valueOf(maxZoomLevel),
               "-n", north, "-s", south, "-e", east, "-w", west, "-name", mapName};

       TilePackager.run(this, cmdLineArgs);
   }

    /**
     * Static, with an explicit service reference, so the receiver reaches the service's private
     * mapName and downloadTask through that field.
     */
    private static class CancelReceiver extends BroadcastReceiver {
        private TileDownloadingService service;

        private CancelReceiver (TileDownloadingService service){
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            SQLiteDatabase db = context.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            // Creating the table if it is missing keeps the DELETE from failing on a database that
            // has no RASTERMAPS table yet.
            db.execSQL("CREATE TABLE IF NOT EXISTS RASTERMAPS (" +
                    "MapName TEXT, " +
                    "MapCenterLatitude FLOAT, " +
                    "MapCenterLongitude FLOAT," +
                    " MaximumZoom INTEGER, TimeStamp INTEGER)");
            if (service.mapName != null) {
                // The map name is a bound argument, so quotes in the name cannot break the
                // statement.
                db.execSQL("DELETE FROM RASTERMAPS WHERE MapName = ?", new Object[]{service.mapName});
            }
            db.close();

            // cancel(true) interrupts the worker thread, but onCancelled runs only after
            // doInBackground returns, so the packager has to stop or finish first.
            service.downloadTask.cancel(true);
            // Unregistering here means a second cancel broadcast is not handled.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    private static class DownloadTask extends AsyncTask <Bundle, Integer, Void> {

        private TileDownloadingService service;

        private DownloadTask (TileDownloadingService service) {
            this.service = service;
        }
        public Void doInBackground( Bundle... bundle) {
            service.startDownload(bundle[0]);
            return null;

        }

        /**
         * Runs on the main thread only when the task was not cancelled.
         */
        public void onPostExecute (Void v) {
            Intent intent = new Intent("torlenex_file_copied");
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
            service.stopSelf();
        }

        @Override
        public void onCancelled(Void result) {
            // Sent instead of the completion broadcast whenever cancel was called, even if the
            // download had otherwise finished.
            Intent intent2 = new Intent("receivetiledownloadbroadcast");
            Bundle bundle = new Bundle();
            bundle.putBoolean("cancel", true);
            intent2.putExtras(bundle);
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent2);
            service.stopSelf();
        }
    }

    private void createNotificationChannel6() {

        // Below API 26, notifications have no channels, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "tile_dl_svc_ch";
            CharSequence name = "Polaris GPS";
            String description = "Tile Downloading Service";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            //  The next two lines disable vibration for this channel's notifications.
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            channel.setSound(null, null);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }



};
