/*
 * Runs a foreground service that downloads one NOAA chart package as an mbtiles file into the
 * osmdroid tile folder and records it in a local SQLite table. onStartCommand reads the request
 * extras and starts SizeCheckTask, which sends a HEAD request to learn the size. If that succeeds,
 * DownloadTask streams the file using a Range header, so a failed attempt can resume from
 * bytesDownloaded through RetryRunnable after 3 seconds, until 40 attempts have been counted. The
 * tasks write into the service's shared fields and report progress, completion or failure through
 * local broadcasts and the preference keys noaa_download_in_progress and
 * noaa_currently_downloading. The notification's cancel action reaches CancelReceiver, which stops
 * the service; onDestroy then cancels the work and deletes an incomplete file.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Date;

public class NOAAMapDownloadingService extends Service {
    /**
     * Root folder taken from the downloadDirectory extra; DownloadTask creates
     * osmdroid/tiles/NOAA_Charts beneath it.
     */
    private String downloadDirectory;
    private SharedPreferences prefs;
    /**
     * Size from the HEAD response's Content-Length, or -1 when the server gave none; onDestroy
     * keeps the file only when its length equals this value.
     */
    private long totalBytes = 0;
    /**
     * Running count of bytes written to mapFile across attempts; it is the start of the next Range
     * header and is reset to 0 whenever the server sends a full 200 body instead of a 206.
     */
    public long bytesDownloaded = 0;
    /**
     * Each DownloadTask run increments this before doing anything, so a download that succeeds on
     * its first try leaves it at 1; retries are only scheduled while it is below 40.
     */
    public int failedAttempts = 0;
    /**
     * Created on the thread that constructs the service, so RetryRunnable runs there and starts
     * the next DownloadTask from that thread.
     */
    public Handler handler = new Handler();
    /**
     * Set only by CancelReceiver; onDestroy reads it to delete the file even when it is complete.
     */
    private boolean cancelRequested = false;
    /**
     * Must contain ".mbtiles", because DownloadTask cuts the local name at that suffix; a name
     * without it makes substring throw.
     */
    private String fileName = "";
    /**
     * Destination file chosen by DownloadTask; onDestroy, onCancelled and the cancelled branch of
     * onPostExecute delete it when the download did not finish.
     */
    private File mapFile;
    private LocalBroadcastManager broadcastManager;
    private GeoPoint polygonCenter;
    private int maxZoom;
    private String description;
    /**
     * A single builder is reused, so each progress update changes only the percentage text of the
     * same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private static final String CHANNEL_ID5 = "wpn_noaa_download";
    public NotificationManagerCompat notificationManager;
    /**
     * Points at the same file as mapFile; its absolute path is what gets stored under
     * noaa_currently_downloading.
     */
    private File downloadingFile;
    private CancelReceiver cancelReceiver;
    private SizeCheckTask sizeTask;
    private DownloadTask downloadTask;
    /**
     * Holds the last posted RetryRunnable so onDestroy can remove it from the handler before it
     * fires.
     */
    public DownloadTask.RetryRunnable retryTask;
    /**
     * Selects the quilted or single-chart folder in the URL, and when true fixes the stored
     * maximum zoom at 10.
     */
    private boolean isQuilted = true;
    // The host the charts are fetched from.
    static String chartHost = "https://downloads.example";

    /**
     * The channel must exist before showProgressNotification posts to it on API 26+, so it is
     * created first. The receiver listens for the same action string that the notification's
     * cancel button broadcasts.
     */
    @Override
    public void onCreate() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        failedAttempts = 0;

        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID5);
        createNotificationChannel5(this);

        showProgressNotification();

        cancelReceiver = new CancelReceiver();
        registerReceiver(cancelReceiver, new IntentFilter("gps_wpn_cancel_noaa"));
    }

    /**
     * Clears both preference keys first, so the UI sees no download in progress. cancel(true) also
     * interrupts the task threads, so a blocked read can end early. The partial-file rule follows
     * below. For example, with totalBytes 5,000,000 and a file of 3,200,000 bytes, the file is
     * deleted; a cancel request deletes the file even when it is complete.
     */
    @Override
    public void onDestroy() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("noaa_download_in_progress", false);
        editor.putString("noaa_currently_downloading", "no_file").commit();

        // Cancel any currently running tasks
        if (sizeTask != null) {
            sizeTask.cancel(true);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        // Remove any scheduled retry callbacks
        if (handler != null && retryTask != null) {
            handler.removeCallbacks(retryTask);
        }

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(getApplicationContext());
        }
        // Uses the same id as startForeground and the progress updates, so this removes the
        // progress notification.
        notificationManager.cancel(8955);

        unregisterReceiver(cancelReceiver);

        // Keep the file only if it was fully downloaded and not cancelled
        if (mapFile != null && mapFile.exists()) {
            if (cancelRequested || totalBytes == 0 || totalBytes != mapFile.length()) {
                mapFile.delete();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Resetting here gives each start command a fresh budget of 40 attempts; bytesDownloaded
        // is not reset.
        failedAttempts = 0;

        // If the intent or its extras are null, nothing is started. START_REDELIVER_INTENT makes
        // the system restart a killed service with the same intent, which begins again with a HEAD
        // request.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                fileName = extras.getString("fileName", "");
                description = extras.getString("description", "");
                polygonCenter = extras.getParcelable("polygon_center");
                // maxZoom defaults to 3 and isQuilted to true when the sender omits those extras.
                maxZoom = extras.getInt("max_zoom", 3);
                downloadDirectory = extras.getString("downloadDirectory");
                isQuilted = extras.getBoolean("useQuilted", true);
                String url = isQuilted
                        ? chartHost + "/AnatomyPhysiology/Anatomic_Systems/noaa_quilted_mbtiles/" + fileName
                        : chartHost + "/AnatomyPhysiology/Anatomic_Systems/noaa_single_mbtiles/" + fileName;

                sizeTask = new SizeCheckTask(this);
                // Runs on the thread pool rather than the serial executor, so the size check does
                // not queue behind other serial AsyncTasks.
                sizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    /**
     * Background HEAD request whose result decides whether DownloadTask starts. The constructor
     * casts the Context to the service, so it must be given the service itself.
     */
    private static class SizeCheckTask extends AsyncTask<String, Long, Boolean> {
        private long contentLength = 0;
        private NOAAMapDownloadingService service;
        private String url = "";
        private String totalBytesText = "0";

        public SizeCheckTask(Context context) {
            service = (NOAAMapDownloadingService) context;
        }

        @Override
        protected Boolean doInBackground(String... values) {
            if (isCancelled()) {
                return false;
            }
            
            // HEAD request to learn the size of the map package before downloading it.
            contentLength = 0;
            url = values[0];
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("HEAD");
                // Both the connect and read timeouts are 60 seconds; a timeout lands in the catch
                // below.
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
                byte[] encodedCredentials;
                // The user:password pair is encoded as UTF-8 bytes and then as Base64 without line
                // breaks, the form HTTP Basic authentication expects in the Authorization header.
                try {
                    String base = "YOUR_USERNAME" + ":" + "YOUR_PASSWORD";
                    encodedCredentials = NOAAMapDownloadingService.encodeUtf8(base.toCharArray());
                } catch (Exception ex) {
                    Log.i("Enc_err", "encoding failed");
                    service.notifyMapNotAvailable();
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    return false;
                }
                urlConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(encodedCredentials, Base64.NO_WRAP)));
                // This call sends the request. It returns -1 when the header is missing or the
                // size exceeds the int range, and that -1 is what reaches DownloadTask as text.
                contentLength = urlConnection.getContentLength();

                service.totalBytes = contentLength;
                totalBytesText = String.valueOf(service.totalBytes);

                // Broadcasts the total alone, so listeners can show the package size before any
                // byte arrives.
                Intent intent = new Intent();
                intent.setAction("com.torlenex.android.polarisnavigation.noaaprogressinfo");
                Bundle bundle = new Bundle();
                bundle.putLong("total_bytes", service.totalBytes);
                intent.putExtras(bundle);
                service.broadcastManager.sendBroadcast(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                // On the first attempt bytesDownloaded is still 0, so a failure here is reported
                // to listeners immediately.
                if (service.bytesDownloaded == 0 || service.failedAttempts >= 40) {
                    service.notifyMapNotAvailable();
                    Log.i("dl_failed", "Failed to download on " + service.failedAttempts + " attempts");
                }
                return false;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return true;
        }

        @Override
        public void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. On success it marks the download as in progress and passes
            // the URL and size as strings, which DownloadTask reads back as values[0] and
            // values[1].
            if (result) {
                if (service.prefs == null) {
                    service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                }
                SharedPreferences.Editor editor = service.prefs.edit();
                editor.putBoolean("noaa_download_in_progress", true);
                editor.commit();

                service.downloadTask = new DownloadTask(service);
                service.downloadTask.execute(url, totalBytesText);
            } else {
                // Any false result, whether a network error or an encoding error, ends the service
                // here.
                service.notifyMapNotAvailable();
                service.stopSelf();
            }
        }
    }

    /**
     * Posts the 0% notification and promotes the service to the foreground under the same id.
     * Tapping the notification opens SetupScreen1, and its single action button sends the cancel
     * broadcast.
     */
    private void showProgressNotification() {

        // Tapping the notification opens SetupScreen1.
        Intent notificationIntent = new Intent(this, SetupScreen1.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notificationBuilder.setContentTitle(getText(R.string.downloading));
        notificationBuilder.setContentText("0%");
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // The cast requires R.drawable.icon to resolve to a bitmap drawable.
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.icon);
        notificationBuilder.setLargeIcon(bd.getBitmap());
        notificationBuilder.setSmallIcon(R.drawable.download_arrow_green);

        // Cancel action broadcasts gps_wpn_cancel_noaa, handled by CancelReceiver
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("gps_wpn_cancel_noaa"), 0);
        NotificationCompat.Action cancelAction = new NotificationCompat.Action(R.drawable.icon, getString(R.string.cancel), resultPendingIntent);
        notificationBuilder.addAction(cancelAction);
        Notification notification = notificationBuilder.build();

        notificationManager.notify(8955, notification);
        startForeground(8955, notification);
    }

    /**
     * Performs a single download attempt. An AsyncTask can execute only once, so each retry builds
     * a new instance through RetryRunnable.
     */
    private static class DownloadTask extends AsyncTask<String, Long, Boolean> {
        private long totalBytes = 0;
        /**
         * Counts publishProgress calls; only every 100th one reaches listeners.
         */
        private long progressUpdates = 0;
        private NOAAMapDownloadingService service;
        private String url = "";
        private String totalBytesText = "0";

        public DownloadTask(Context context) {
            service = (NOAAMapDownloadingService) context;
        }

        @Override
        protected Boolean doInBackground(String... values) {
            if (isCancelled()) {
                return false;
            }

            // This method downloads the remaining tile package if it has not already finished downloading.
            HttpURLConnection urlConnection = null;
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;

            // Initialize counters and limits
            totalBytes = 0;
            // Counted before any step can fail, so attempts that fail on parsing, connecting or
            // reading all count toward the limit of 40.
            service.failedAttempts++;
            url = values[0];
            totalBytesText = values[1];

            try {
                // "-1" from a missing Content-Length parses; it only disables progress reporting
                // below.
                totalBytes = Long.valueOf(totalBytesText);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                service.notifyMapNotAvailable();
                Log.i("Format_err", "value: " + totalBytesText);
                return false;
            }

            // Create directories and the map file
            File mapRoot = new File(service.downloadDirectory + "/osmdroid/tiles/NOAA_Charts");
            // The result is ignored because the folder usually exists already after the first
            // download.
            mapRoot.mkdirs();
            // For example, fileName "area1.mbtiles" with description "Coast" gives
            // "area1-Coast.mbtiles".
            String mapName = service.fileName.substring(0, service.fileName.indexOf(".mbtiles")) + "-" + service.description + ".mbtiles";
            service.mapFile = new File(mapRoot, mapName);
            try {
                // createNewFile leaves an existing file untouched, so the bytes saved by an
                // earlier attempt stay available for appending.
                service.mapFile.createNewFile();
            } catch (IOException ex) {
                Log.i("iox", ex.getMessage());
            }
            service.downloadingFile = service.mapFile;

            if (service.prefs == null) {
                service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
            }
            // The path is published before the transfer starts, so the file in progress is known
            // while it is still partial.
            service.prefs.edit().putString("noaa_currently_downloading", service.downloadingFile.getAbsolutePath()).commit();

            // Download the map package
            service.mapFile.exists();
            try {
                byte[] encodedCredentials;
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                // For example, after 1,048,576 bytes of a 5,000,000-byte package the header reads
                // bytes=1048576-5000000, and the server can answer 206 with the remainder.
                urlConnection.setRequestProperty("Range", "bytes=" + service.bytesDownloaded + "-" + totalBytes);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
                try {
                    String base = "YOUR_USERNAME" + ":" + "YOUR_PASSWORD";
                    encodedCredentials = NOAAMapDownloadingService.encodeUtf8(base.toCharArray());
                } catch (Exception ex) {
                    Log.i("Enc_err", "encoding failed");
                    service.notifyMapNotAvailable();
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    return false;
                }
                urlConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(encodedCredentials, Base64.NO_WRAP)));

                urlConnection.connect();
                // 200 means the server sent the whole file and 206 means it honored the range; any
                // other status returns false without a broadcast, leaving the choice to
                // onPostExecute.
                if ((urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
                    inputStream = urlConnection.getInputStream();

                    // Appends only for a 206 reply when bytes are already saved. Otherwise it
                    // truncates the file and restarts the count, so a server that ignores Range
                    // cannot leave duplicated data.
                    if (service.mapFile.exists() && service.bytesDownloaded > 0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        fileOutputStream = new FileOutputStream(service.mapFile.getPath(), true);
                    } else {
                        fileOutputStream = new FileOutputStream(service.mapFile.getPath());
                        service.bytesDownloaded = 0;
                    }

                    byte[] buffer = new byte[4096];
                    int bufferLength = 0;

                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bufferLength);
                        // The count goes up after the write, so the next Range start matches the
                        // bytes actually on disk.
                        service.bytesDownloaded += bufferLength;
                        // A size of -1 or 0 skips progress, which also avoids dividing by zero
                        // when computing the percentage.
                        if (totalBytes > 0) {
                            publishProgress(totalBytes, service.bytesDownloaded);
                        }
                        // Cancellation is checked after each chunk; the streams are closed here
                        // and again in finally, and the second close has no further effect.
                        if (isCancelled()) {
                            inputStream.close();
                            fileOutputStream.close();
                            return false;
                        }
                    }
                } else {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    return false;
                }
            } catch (Exception ex) {
                Log.i("write_fail", ex.getMessage());
                // Resumable failures stay silent here; only a failure with nothing saved or the
                // 40th attempt is reported.
                if (service.bytesDownloaded == 0 || service.failedAttempts >= 40) {
                    service.notifyMapNotAvailable();
                    Log.i("dl_failed", "Failed to download on " + service.failedAttempts + " attempts");
                }
                return false;
            } finally {
                // Always disconnects and closes both streams, each in its own try, so a failing
                // close does not skip the next.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success it registers the map, announces completion, clears the preference keys,
            // sends torlenex_file_copied and stops the service. On failure three separate checks
            // decide whether to report, retry or clean up.
            if (result) {
                // Add the downloaded map to the internal database
                SQLiteDatabase database = service.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
                // The table is created on demand, so the first completed download also sets up the
                // schema.
                database.execSQL("CREATE TABLE IF NOT EXISTS RASTERMAPS (MapName TEXT, MapCenterLatitude FLOAT, MapCenterLongitude FLOAT, MaximumZoom INTEGER, TimeStamp INTEGER)");
                String mapName = service.mapFile.getName();
                // The stored name drops the extension, for example "area1-Coast".
                mapName = mapName.substring(0, mapName.indexOf(".mbtiles"));
                Date date = new Date();

                long timeMillis = date.getTime();

                // Quilted packages always record 10; single charts record the max_zoom extra.
                int maxZoomOnInterface = service.maxZoom;
                if (service.isQuilted) {
                    maxZoomOnInterface = 10;
                }

                // Requires the polygon_center extra to have been supplied, since its coordinates
                // are read here.
                database.execSQL("INSERT INTO RASTERMAPS Values(?,?,?,?,?)",
                        new Object[]{mapName, service.polygonCenter.getLatitude(), service.polygonCenter.getLongitude(), maxZoomOnInterface, timeMillis});
                database.close();

                Intent intent = new Intent("com.torlenex.android.polarisnavigation.noaaprogressinfo");
                Bundle bundle = new Bundle();
                // The completion broadcast reports bytes_downloaded equal to the total, so
                // listeners reach 100%.
                bundle.putLong("bytes_downloaded", totalBytes);
                bundle.putLong("total_bytes", totalBytes);
                bundle.putBoolean("downloadComplete", true);
                intent.putExtras(bundle);
                service.broadcastManager.sendBroadcast(intent);

                if (service.prefs == null) {
                    service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                }
                SharedPreferences.Editor editor = service.prefs.edit();
                editor.putBoolean("noaa_download_in_progress", false);
                editor.putString("noaa_currently_downloading", "no_file");
                editor.commit();
                Intent intent2 = new Intent("torlenex_file_copied");
                service.broadcastManager.sendBroadcast(intent2);
                service.stopSelf();
            } else {
                // Gives up for good when nothing was saved or 40 attempts have been counted,
                // unless the task was cancelled.
                if (!isCancelled() && (service.failedAttempts >= 40 || service.bytesDownloaded == 0)) {
                    service.notifyMapNotAvailable();
                    if (service.prefs == null) {
                        service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                    }
                    SharedPreferences.Editor editor = service.prefs.edit();
                    editor.putBoolean("noaa_download_in_progress", false);
                    editor.putString("noaa_currently_downloading", "no_file");
                    editor.commit();
                    service.stopSelf();
                    Log.i("dl_failed", "Failed Download");
                }

                // Retry shortly, resuming from the bytes already downloaded
                if (service.bytesDownloaded > 0 && service.failedAttempts < 40 && !isCancelled()) {
                    // The task passes itself so the retry reuses its URL and size text. For
                    // example, if attempt 3 fails after 2 MB are saved, then 3 < 40 and a new
                    // attempt resumes at 2 MB after 3000 ms.
                    service.retryTask = new RetryRunnable(service, this);
                    service.handler.postDelayed(service.retryTask, 3000);
                }

                if (isCancelled()) {
                    if (service.mapFile != null && service.mapFile.exists()) {
                        service.mapFile.delete();
                    }

                    if (service.prefs == null) {
                        service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                    }
                    SharedPreferences.Editor editor = service.prefs.edit();
                    editor.putBoolean("noaa_download_in_progress", false);
                    editor.putString("noaa_currently_downloading", "no_file");
                    editor.commit();
                    service.stopSelf();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            progressUpdates++;
            if (progressUpdates % 100 == 0) {
                long totalBytes = values[0];
                long bytesDownloaded = values[1];

                Intent intent = new Intent("com.torlenex.android.polarisnavigation.noaaprogressinfo");
                Bundle bundle = new Bundle();
                bundle.putLong("bytes_downloaded", bytesDownloaded);
                bundle.putLong("total_bytes", totalBytes);
                intent.putExtras(bundle);
                service.broadcastManager.sendBroadcast(intent);

                // Update the progress in the notification
                service.notificationBuilder.setContentText(Math.round(bytesDownloaded * 100.0 / totalBytes) + "%");
                if (!isCancelled()) {
                    service.notificationManager.notify(8955, service.notificationBuilder.build());
                }
            }
        }

        /**
         * Runs on the service handler. bytesDownloaded and failedAttempts live on the service, so
         * the new task resumes from the saved bytes and keeps counting attempts.
         */
        private static class RetryRunnable implements Runnable {
            private Context context;
            private DownloadTask task;

            public RetryRunnable(Context c, DownloadTask t) {
                context = c;
                task = t;
            }
            @Override
            public void run() {
                NOAAMapDownloadingService service = (NOAAMapDownloadingService) context;
                service.downloadTask = new DownloadTask(context);
                service.downloadTask.execute(task.url, task.totalBytesText);
            }
        }

        /**
         * AsyncTask calls this on the main thread instead of onPostExecute once the task has been
         * cancelled. It deletes the partial file and clears the keys but leaves stopping the
         * service to the caller.
         */
        @Override
        public void onCancelled(Boolean aBoolean) {
            if (service.mapFile != null && service.mapFile.exists()) {
                service.mapFile.delete();
            }
            if (service.prefs == null) {
                service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
            }
            SharedPreferences.Editor editor = service.prefs.edit();
            editor.putBoolean("noaa_download_in_progress", false);
            editor.putString("noaa_currently_downloading", "no_file");
            editor.commit();
        }
    }

    /**
     * Tells listeners the map cannot be fetched, clears both preference keys and stops the
     * service; the tasks call it on several of their failure paths.
     */
    public void notifyMapNotAvailable() {
        Intent intent = new Intent();
        intent.setAction("com.torlenex.android.polarisnavigation.noaaprogressinfo");
        Bundle bundle = new Bundle();
        bundle.putBoolean("mapNotAvailable", true);
        intent.putExtras(bundle);
        broadcastManager.sendBroadcast(intent);

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("noaa_download_in_progress", false);
        editor.putString("noaa_currently_downloading", "no_file");
        editor.commit();
        stopSelf();
    }

    /**
     * The encoder returns a buffer positioned at 0 whose limit is the encoded length, so it is
     * copied whole. For example, "a:é" becomes 4 bytes. Malformed input, such as an unpaired
     * surrogate, returns null.
     */
    public static byte[] encodeUtf8(char[] input) {
        // Encodes the characters as UTF-8; returns null if encoding fails
        try {
            ByteBuffer bytes = Charset.forName("UTF-8").newEncoder().encode(CharBuffer.wrap(input));
            byte[] ret = new byte[bytes.limit()];
            bytes.get(ret);
            return ret;
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /**
     * The channel uses default importance, has no sound and uses a {0} vibration pattern. Creating
     * it again with the same id leaves an existing channel's importance and sound unchanged.
     */
    @SuppressLint("WrongConstant")
    public static void createNotificationChannel5(Context context) {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID5, "GPS WAYPOINTS NAVIGATOR", importance);
            channel.setDescription("NOAA Map Download");
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            channel.setSound(null, null);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * An inner class, so it can set the service's cancelRequested. Its stopSelf leads to
     * onDestroy, which cancels the tasks and deletes the file.
     */
    private class CancelReceiver extends BroadcastReceiver {

        public CancelReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The user cancelled the download from the notification.
            cancelRequested = true;
            stopSelf();
        }
    }
}
