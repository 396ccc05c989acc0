/*
 * Runs as a foreground service that moves files whose names end in mbtiles from the public
 * osmdroid folder into the app's external "mbtiles" folder. onCreate registers the channel and
 * posts the notification. onStartCommand launches a MoveMbtilesTask, which calls findMbtilesFiles
 * on a background thread and renames each file into place. The task then stops the service from
 * onPostExecute.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MoveMBTilesService extends Service {

   /**
    * Returns null when storage is not mounted, or the folder is absent or cannot be listed.
    * Returns an empty array when nothing matches; the task skips both cases.
    */
   private File[] findMbtilesFiles() {
       if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
           File osmdroid = Environment.getExternalStoragePublicDirectory("osmdroid");

           if (!osmdroid.exists()) {
               return null;
           }

           File[] files = osmdroid.listFiles();
           if (files == null) {
               return null;
           }
           ArrayList<File> tempList = new ArrayList<File>();

           for (File file : files) {
               // The upper-cased check matches any letter case, so "area.mbtiles" and
               // "Area.MBTiles" both qualify.
               if (file.getName().endsWith("mbtiles") || file.getName().toUpperCase().endsWith("MBTILES")) {
                  tempList.add(file);
               }
           }
           File[] mbtiles = new File[tempList.size()];
           return tempList.toArray(mbtiles);
       } else {
           return null;
       }
   }

   @Override
   public void onDestroy() {

   }

   @Override
   public void onCreate() {
       // On API 26 and later the channel has to exist, under the same id the builder uses, before
       // the notification is posted.
       createTransportChannel();
       NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "mb_tiles_transport_ch");
       Intent intent = new Intent(this, PolarisMenuScreen.class);
       PendingIntent p = PendingIntent.getActivity(this, 0, intent, 0);
       builder.setContentTitle("MBTILES RELOCATING");
       builder.setContentIntent(p);
       builder.setAutoCancel(true);
       builder.setPriority(Notification.PRIORITY_LOW);
       Bitmap icon = ((BitmapDrawable) (this.getResources().getDrawable(R.drawable.icon))).getBitmap();
       builder.setLargeIcon(icon);
       builder.setSmallIcon(R.drawable.status_bar_icon_foreground_service);
       // Foreground id 28751 keeps the service alive during the move; tapping the notification
       // opens PolarisMenuScreen.
       startForeground(28751, builder.build());
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

       // Every start command launches another task; the service stops itself once a task finishes.
       MoveMbtilesTask task = new MoveMbtilesTask(this);
       task.execute();

       // If the process is killed, the system restarts the service and redelivers the intent,
       // which starts the move again.
       return Service.START_REDELIVER_INTENT;
   }

   private void createTransportChannel() {
       if (Build.VERSION.SDK_INT >= 26) {
           String channelId = "mb_tiles_transport_ch";
           CharSequence name = "Polaris GPS";
           String description = "Moving Map File";
           int importance = NotificationManager.IMPORTANCE_DEFAULT;
           NotificationChannel channel = new NotificationChannel(channelId, name, importance);
           channel.setDescription(description);
           channel.setVibrationPattern(new long[]{0});
           channel.enableVibration(true);
           channel.setSound(null, null);
           // Register the channel with the system. You can't change the importance
           // or other notification behaviors after this.
           NotificationManager notificationManager = getSystemService(NotificationManager.class);
           notificationManager.createNotificationChannel(channel);
       }
   }

   @Override
   public IBinder onBind(Intent intent) {
       return null;
   }






   /**
    * Static, so it has no hidden outer reference; the service is passed in for the file search,
    * the target folder and stopSelf.
    */
   public static class MoveMbtilesTask extends AsyncTask<Void, Integer, Boolean> {
       private MoveMBTilesService service;
       private MoveMbtilesTask(MoveMBTilesService service) {
           this.service = service;
       }

       @Override
       public Boolean doInBackground(Void... v) {
           File[] oldFiles = service.findMbtilesFiles();
           boolean allMoved = true;

           if (oldFiles != null) {
               for (File source : oldFiles) {
                   String fileName = source.getName();
                   // Failing to create the target folder ends the whole task with false, leaving
                   // the remaining files unmoved.
                   File rootExternal = service.getExternalFilesDir("mbtiles");

                   if (!rootExternal.exists()) {
                       if (!rootExternal.mkdirs()) {
                           return false;
                       }
                   }
                   File target = new File(rootExternal, fileName);
                   // Records whether this task made an empty placeholder, so a failed rename
                   // deletes only that placeholder and never a file that was already there.
                   boolean created = false;
                   if (!target.exists()) {
                       try {
                        created = target.createNewFile();
                       } catch (IOException io) {
                           io.printStackTrace();
                           service.stopSelf();
                       }

                   }

                   if (source.exists()) {
                       try {
                           if (!source.equals(target)) {
                                // renameTo moves only within one filesystem. On false the source
                                // stays and the result becomes false, but later files are still
                                // tried.
                                if (!source.renameTo(target)) {
                                    if (created) {
                                        target.delete();
                                    }
                                    allMoved = false;
                                }
                           }
                       } catch (Exception e) {
                           e.printStackTrace();
                           service.stopSelf();
                       }

                   }
               }
           }
           return allMoved;
       }

       @Override
       public void onProgressUpdate(Integer... values) {

       }

       @Override
       public void onPostExecute(Boolean b) {
           // Stops the service whatever the result was, which also ends its foreground
           // notification.
           service.stopSelf();
       }
   }
}
