/*
 * Runs as a foreground service that copies one MBTiles file, given as a content Uri, into the
 * app-specific mbtiles folder while reporting progress through local broadcasts. onCreate sets up
 * the notification channel and goes foreground. onStartCommand registers a cancel receiver,
 * measures the source and starts MbTilesImportTask on the thread pool. The task streams the bytes,
 * sends progress and a final message on polrs_mbtiles_update_prog, and stops the service. A cancel
 * broadcast sets the shared cancelled flag and cancels the task, after which onCancelled and
 * onDestroy delete the partial file in copiedFile.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImportMbTilesFileService extends Service {

    private CancelReceiver cancelReceiver;
    private MbTilesImportTask importTask = null;
    /**
     * Set by the task before writing, and read by the task's cleanup and by onDestroy to delete a
     * partial copy.
     */
    private File copiedFile;
    /**
     * Set by CancelReceiver and polled by the copy loop between chunks.
     */
    private boolean cancelled = false;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        createNotificationChannel4(this);
        showForegroundNotification();
        cancelReceiver = new CancelReceiver();
    }

    @Override
    public void onDestroy() {

        if (cancelReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        }

        // The partial copy is deleted here only after a cancel. A finished copy is left in
        // place; a failed copy is deleted by the import task.
        if (cancelled) {
            if (copiedFile != null && copiedFile.exists()) {
                try {
                    copiedFile.delete();
                } catch (Exception e) {}
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With no intent there is no Uri to import, so nothing starts.
        if (intent != null) {
            if (cancelReceiver == null) {
                cancelReceiver = new CancelReceiver();
            }
            // The cancel action is registered with LocalBroadcastManager, so only broadcasts sent
            // within this app reach it.
            LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("polrs_cancl_mbtransf"));

            Uri inputUri = intent.getParcelableExtra("mbtiles_uri");
            DocumentFile inputFile = DocumentFile.fromSingleUri(this, inputUri);
            long inputFileLengthInBytes = inputFile.length();
            // Size in megabytes rounded to two decimals: 1,500,000 bytes gives 150,000,000 /
            // 1,048,576 = 143.05, which rounds to 143, so 1.43 MB.
            double inputFileSizeInMegaBytes = Math.round((inputFileLengthInBytes * 100) / 1048576d) / 100d;
            importTask = new MbTilesImportTask(this, inputFileSizeInMegaBytes);
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting on the default serial executor.
            importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputUri);
        }
        // If the process is killed before stopSelf, the system restarts the service with the same
        // intent, and the import runs again from the start.
        return START_REDELIVER_INTENT;
    }

    /**
     * Static, so it holds the service only through a WeakReference; each callback returns early if
     * the service has been collected.
     */
    public static class MbTilesImportTask extends AsyncTask<Uri, Long, Boolean> {

        private double totalMegabytes;
        private WeakReference<ImportMbTilesFileService> serviceRef;
        private LocalBroadcastManager broadcaster;

        public MbTilesImportTask(ImportMbTilesFileService service, double totalMegaBytes) {

            serviceRef = new WeakReference<>(service);
            totalMegabytes = totalMegaBytes;
            broadcaster = LocalBroadcastManager.getInstance(service);
        }

        @Override
        public Boolean doInBackground(Uri... params) {
            Uri uri = params[0];
            ImportMbTilesFileService service = serviceRef.get();
            if (service == null) {
                return false;
            }

            // Any failure, such as an unreadable source or a write error, deletes the partial file
            // and returns false, so onPostExecute reports the failure.
            try {
                copyUriToFile(uri);
            } catch (Exception e) {
                try {
                    if (service.copiedFile != null && service.copiedFile.exists()) {
                        service.copiedFile.delete();
                    }
                } catch (Exception ignored) {}
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            ImportMbTilesFileService service = serviceRef.get();
            if (service == null) {
                return;
            }

            try {
                // Both outcomes send two broadcasts. The first clears the progress text and bar
                // and sets scrim to -1. The second reuses the same intent with the message
                // resource id added, so it also carries those reset extras.
                if (!result) {
                    Intent intent = new Intent("polrs_mbtiles_update_prog");
                    intent.putExtra("progress_report", "");
                    intent.putExtra("progress_bar", 0);
                    intent.putExtra("scrim", -1);
                    broadcaster.sendBroadcast(intent);

                    intent.putExtra("success_message", R.string.unable_to_import_file);
                    broadcaster.sendBroadcast(intent);
                    service.stopSelf();

                } else {
                    Intent intent = new Intent("polrs_mbtiles_update_prog");
                    intent.putExtra("progress_report", "");
                    intent.putExtra("progress_bar", 0);
                    intent.putExtra("scrim", -1);
                    broadcaster.sendBroadcast(intent);

                    intent.putExtra("success_message", R.string.map_assembly_complete);
                    broadcaster.sendBroadcast(intent);
                    service.stopSelf();
                }
            } catch (Exception e) {
                service.stopSelf();
            }
        }

        /**
         * When cancelled, this returns normally rather than by exception; onCancelled or onDestroy
         * then removes the partial file.
         */
        public void copyUriToFile(Uri uri) throws IOException {
            ImportMbTilesFileService service = serviceRef.get();
            if (service == null) {
                return;
            }

            String path = uri.getPath();
            // Keeps the leading slash, so a path ending in /area.mbtiles yields /area.mbtiles,
            // which File joins under the mbtiles folder as a child name.
            String fileName = path.substring(path.lastIndexOf("/"));

            InputStream in = service.getContentResolver().openInputStream(uri);
            FileOutputStream out = null;
            try {
                // This app-specific mbtiles folder is one of the sources that the files request
                // receiver later moves into the shared mbtiles folder.
                File file = service.getExternalFilesDir("mbtiles");
                service.copiedFile = new File(file, fileName);
                out = new FileOutputStream(service.copiedFile);
                byte[] buf = new byte[1024];
                int len;
                long count = 0;
                // read returns -1 at end of stream, which ends the loop after the last chunk.
                while ((len = in.read(buf, 0, buf.length)) > 0) {
                    if (isCancelled() || service.cancelled) {
                        in.close();
                        out.close();
                        return;
                    } else {
                        out.write(buf, 0, len);
                        count += len;
                        // Report progress only at periodic byte counts.
                        if (count / 100000 != (count - len) / 100000) {
                            publishProgress(count);
                        }
                    }
                }
                in.close();
                out.close();
            } finally {
                // The streams may already be closed by the normal path; closing again is allowed,
                // and any IOException here is swallowed.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {}
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {}
                }
            }
        }

        @Override
        public void onProgressUpdate(Long... values) {
            // Uses the same rounding as the total, so 2.5 MB of a 10.0 MB file gives 25 percent,
            // truncated to an int.
            double megaBytesFinished = Math.round((values[0] * 100) / 1048576d) / 100d;
            int percentage = (int) ((megaBytesFinished * 100) / totalMegabytes);

            Intent intent = new Intent("polrs_mbtiles_update_prog");
            intent.putExtra("progress_report", megaBytesFinished + "/" + totalMegabytes + " MB");
            intent.putExtra("progress_bar", percentage);

            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onCancelled(Boolean result) {
            ImportMbTilesFileService service = serviceRef.get();
            if (service == null) {
                return;
            }
            try {
                if (service.copiedFile != null && service.copiedFile.exists()) {
                    service.copiedFile.delete();
                }
            } catch (Exception e) {}
            service.stopSelf();
        }
    }

    public static void createNotificationChannel4(Context context) {
        // Channels exist from Android 8.0 (API 26); below that, NotificationCompat ignores the
        // channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "Polaris GPS";
            String description = "Polaris GPS MBTiles Importing";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("polrs_mbtils_imprt", name, importance);
            mChannel.setDescription(description);
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.enableVibration(true);
            // With sound set to null, notifications on this channel make no sound.
            mChannel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    private void showForegroundNotification() {
        String text = getString(R.string.app_name);
        String t2 = getString(R.string.copying_mbtiles_file);

        Intent intent = new Intent(this, PolarisMenuScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification notification = new NotificationCompat.Builder(this, "polrs_mbtils_imprt")
                .setSmallIcon(R.drawable.status_bar_icon_foreground_service)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(t2)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        startForeground(583, notification);
    }

    /**
     * Inner class, so it can set the service's cancelled flag. cancel(true) also interrupts the
     * background thread, and the copy loop checks both signals between chunks.
     */
    private class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            cancelled = true;
            if (importTask != null) {
                importTask.cancel(true);
            }
        }
    }
}
