/*
 * Collects every saved waypoint and trail from waypointDb and hands them, inside one launch
 * intent, to an activity in a separate package. startTransfer starts the service, in the
 * foreground on API 26 and up. onCreate registers the notification channel and calls
 * startForeground before any command arrives. For the transfer action, onStartCommand starts
 * TrailDataLoader, which reads the database on a background thread. Its onPostExecute launches the
 * receiving activity and then stops the service.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class TransferDataToGPSWPNService extends Service {
    /**
     * The only action onStartCommand acts on; other intents start no transfer.
     */
    private static final String ACTION_TRANSFER = "com.torlenex.android.polarisnavigation.action.TRANSFER";

    private static final String EXTRA_PARAM1 = "com.torlenex.android.polarisnavigation.extra.PARAM1";

    public static void startTransfer(Context context, String param1) {
        Intent intent = new Intent(context, TransferDataToGPSWPNService.class);
        intent.setAction(ACTION_TRANSFER);
        intent.putExtra(EXTRA_PARAM1, param1);
        // A service started with startForegroundService must call startForeground soon after,
        // which onCreate does through showForegroundNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        createNotificationChannel8(this);
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TRANSFER.equals(intent.getAction())) {
            final String param1 = intent.getStringExtra(EXTRA_PARAM1);
            runTransferTask(param1);
        }
        // If the process is killed before stopSelf, the system restarts the service and delivers
        // the last intent again, so the transfer runs again.
        return START_REDELIVER_INTENT;
    }

    private void runTransferTask(String param1) {
        TrailDataLoader task = new TrailDataLoader();
        task.execute();
    }

    /**
     * Works like TrailList.hasColumn on the given connection. It opens its own connection only
     * when that one is null or closed.
     */
    public boolean hasColumn(SQLiteDatabase database, String tableName, String columnName) {
        SQLiteDatabase db = database;
        if (db == null || !db.isOpen()) {
            db = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        String query = "PRAGMA table_info(" + tableName + ")";
        Cursor cursor = db.rawQuery(query, null);

        String columnName2 = "";
        boolean hasColumn = false;
        if (cursor.moveToFirst()) {
            do {
                columnName2 = cursor.getString(1);
                if (columnName2.equals(columnName)) {
                    hasColumn = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return hasColumn;
    }

    public static void createNotificationChannel8(Context context) {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This id must match the one in showForegroundNotification. The channel is created
            // with no sound.
            String channelIdx = "gpswpn_transfdat";
            NotificationChannel notifChannel = new NotificationChannel(channelIdx, "Polaris Data Transfer", importance);
            notifChannel.setDescription("Polaris GPS Data Transfer");
            long[] vPattern = new long[]{0};
            notifChannel.setVibrationPattern(vPattern);
            notifChannel.enableVibration(true);
            notifChannel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notifChannel);
        }
    }

    private void showForegroundNotification() {
        String channelId = "gpswpn_transfdat";
        int notificationId = 835;

        String text = getString(R.string.app_name);

        Intent notificationIntent = new Intent(this, PolarisMenuScreen.class);
        // Tapping the notification opens PolarisMenuScreen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.status_bar_icon_foreground_service)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        // Keeps the service in the foreground until stopSelf runs in onPostExecute.
        startForeground(notificationId, notification);

    }

    /**
     * Builds the hand-off intent off the main thread, then launches it on the main thread.
     */
    private class TrailDataLoader extends AsyncTask<Void, Integer, Intent> {

        @Override
        public Intent doInBackground(Void... params) {
            // Uses its own connection, closed once both reads are done.
            SQLiteDatabase database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);

            // Creating the table first keeps the SELECT from failing on a fresh install. The array
            // is sized from the row count and filled in name order.
            database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS"
                    + " (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            //set up ParcelableWaypoint array
            Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude, ALTITUDE, TIMESTAMP"
                    + " FROM WAYPOINTS ORDER BY WaypointName", null);
            int numberOfWaypoints = cursor.getCount();
            String waypointName;
            double latitude, longitude;
            float altitude;
            long timeStamp;
            int i = 0;
            ParcelableWaypoint[] pdWaypoints = new ParcelableWaypoint[numberOfWaypoints];
            if (cursor.moveToFirst()) {
                do {
                    waypointName = cursor.getString(cursor.getColumnIndex("WaypointName"));
                    latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    altitude = cursor.getFloat(cursor.getColumnIndex("ALTITUDE"));
                    timeStamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                    pdWaypoints[i] = new ParcelableWaypoint(waypointName, latitude, longitude, altitude, timeStamp);
                    i++;

                } while (cursor.moveToNext());

            }
            cursor.close();

            //get trails
            database.execSQL("CREATE TABLE IF NOT EXISTS AllTables"
                    + " (Name TEXT, TableName TEXT);");
            cursor = database.rawQuery("SELECT * FROM AllTables", null);

            int numberOfTrails = cursor.getCount();
            ParcelableTrail[] pdTrails = new ParcelableTrail[numberOfTrails];
            String name, tableName;

            i = 0;
            if (cursor.moveToFirst()) {
                do {
                    tableName = cursor.getString(cursor.getColumnIndex("TableName"));
                    name = cursor.getString(cursor.getColumnIndex("Name"));
                    ArrayList<ParcelableSimpleCoordinate> trail = new ArrayList<>();
                    double lat, lng;
                    // The table is created if missing, with the schema that the column check
                    // reports. Lat and Lng are passed as stored, without the 1e6 division that
                    // computeTrailLength applies.
                    boolean hasAltitude = hasColumn(database, tableName, "Altitude");
                    if (hasAltitude) {
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
                    } else {
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
                    }
                    Cursor trailCursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
                    if (trailCursor.moveToFirst()) {
                        do {
                            lat = trailCursor.getDouble(trailCursor.getColumnIndex("Lat"));
                            lng = trailCursor.getDouble(trailCursor.getColumnIndex("Lng"));
                            trail.add(new ParcelableSimpleCoordinate(lat, lng));
                        } while (trailCursor.moveToNext());
                        // A trail whose table has no rows leaves its slot null, but i still
                        // advances, so each slot keeps the index of its AllTables row.
                        pdTrails[i] = new ParcelableTrail(name, tableName, trail);
                    }
                    trailCursor.close();
                    i++;
                } while (cursor.moveToNext());

            }
            cursor.close();
            database.close();
            Intent startNewActivityOpen = new Intent();

            Bundle bundle = new Bundle();
            bundle.putParcelableArray("com.torlenex.android.polarisnavigation.parcelable_trails", pdTrails);
            startNewActivityOpen.putExtra("trail_bundle", bundle);

            Bundle bundle2 = new Bundle();
            bundle2.putParcelableArray("com.torlenex.android.polarisnavigation.parcelable_waypoints", pdWaypoints);
            startNewActivityOpen.putExtra("waypoint_bundle", bundle2);

            startNewActivityOpen.addCategory(Intent.CATEGORY_LAUNCHER);
            startNewActivityOpen.setAction(Intent.ACTION_MAIN);
            // The component is named explicitly. FLAG_ACTIVITY_NEW_TASK is required to start an
            // activity from a service context.
            startNewActivityOpen.setComponent(new ComponentName("com.torlenex.android.gpswaypointsnavigator",
                    "com.torlenex.android.gpswaypointsnavigator.PolarisReceiver"));
            startNewActivityOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return startNewActivityOpen;
        }

        @Override
        public void onPostExecute(Intent result) {
            try {
                startActivity(result);
            } catch (RuntimeException e) {
                // The receiving activity is missing or the data is too large to hand over.
            }
            // Runs whether or not the launch succeeded, which ends the foreground state and the
            // service.
            stopSelf();
        }

    }
}
