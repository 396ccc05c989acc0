package com.torlenex.android.polarisnavigation;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.MotionEventCompat;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapsforgeTrail3D extends AppCompatActivity implements
        SensorEventListener, MapViewListener, FontSizeDialog.OnArrowVisibilityListener {

    public ImageView arrowImage;
    public org.oscim.map.Map map;
    public ImageView mapIcon;
    public AlphaAnimation fadeAnimation2;
    public String trailName;
    public String tableName;
    public String encodedTrail;
    private int trimmedTrailSize;
    public CopyOnWriteArrayList<org.oscim.core.GeoPoint> trailPoints;
    public org.oscim.core.GeoPoint destinationPoint;
    public Runnable pendingUpdate;
    public Handler handler;
    private boolean waypointPictureTaken = false;
    public LegacyNmeaListener legacyNmeaListener;
    private ArrayList<String> addedTrails;
    public Drawable markerDrawable;
    private View[] fadeViews;
    private View compassView;
    private org.oscim.layers.vector.PathLayer measureOverlay;
    private MapFileTileSource mapFile;
    private org.oscim.layers.tile.vector.VectorTileLayer tileLayer;
    private SQLiteDatabase database;
    public SensorManager sensorManager;
    private Sensor sensor;
    /**
     * 999.0 is outside the valid range for both coordinates, so it marks "no fix yet";
     * toggleRecording refuses to start or stop while latitude still holds it.
     */
    public double latitude = 999.0;
    public double longitude = 999.0;
    public String coordinateFormat = "degrees";
    public GeomagneticField geomagneticField;
    public int counter = 0;
    public long lastUpdateTime = 0;
    public long lastUpdateTime2 = 0;
    public float azimuth = 0f;
    public float pitch = 0f;
    public float lastHeading = -99999f;
    public float lastHeading2 = -99999f;
    public boolean autoCenterOn = false;
    public boolean animating = false;
    // Tunable Variables //////////////////////////////////////////
    public float lowPassAlpha = 0.09f;
    private float compassRotation = 0;
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    // Trail Recording Variables //////////////////////////////////>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    public MenuItem recordMenuItem;
    public boolean recording = false;
    public String activeTable = "";
    public boolean mayResumeRecording = false;
    /**
     * Table name reused when recording resumes; stopping a recording overwrites it with the table
     * just recorded.
     */
    public String noTrailCode = "NoTrail_code_3763";
    public double baseDistance = 0;
    public double firstRecordedLng = 0;
    public boolean nearest = false;
    public boolean hasAltitude = true;
    private boolean trailWasTrimmed = false;
    private boolean active = false;

    //Our custom 'bubble' marker layer
    public static class BubbleLayer extends org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> {

        /**
         * removeTrailOverlays picks out trail layers by this type, so trail markers must be added
         * as BubbleLayer to be removable.
         */
        public BubbleLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol symbol) {
            super(map, symbol);
        }

    }

    // Starts the fade animation on the given views once the delay has passed
    private static class FadeOutTask implements Runnable {

        /**
         * Held weakly so a post still waiting on the handler does not keep the activity or its
         * views alive; run() does nothing once either is gone.
         */
        private WeakReference<View[]> viewsRef;
        private WeakReference<MapsforgeTrail3D> activityRef;

        public FadeOutTask(MapsforgeTrail3D activity, View[] fadeViews) {
            viewsRef = new WeakReference<>(fadeViews);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            View[] fadeViews = viewsRef.get();
            MapsforgeTrail3D mTrail3D = activityRef.get();
            if (fadeViews == null || mTrail3D == null) {
                return;
            }
            if (fadeViews != null) {
                for (View fadeView : fadeViews) {
                    if (fadeView != null) {
                        fadeView.startAnimation(mTrail3D.fadeAnimation);
                    }
                }
            }
            // Clearing this lets the next touch start the fade-in again.
            mTrail3D.animating = false;
        }
    }

    /**
     * Starts or stops trail recording. Both directions need a position fix and a destination
     * point, or only the "waiting for satellite" dialog is shown.
     */
    public void toggleRecording() {

        if (latitude != 999.0 && destinationPoint != null) {
            SharedPreferences prefs2;
            SharedPreferences.Editor editor;
            if (!recording) {
                // Ask the user to turn off power saver before recording starts
                if (Build.VERSION.SDK_INT >= 21) {
                    // With power saver on, the method returns after showing the dialog and nothing
                    // is recorded; the user has to toggle again. Any exception here is swallowed
                    // and recording goes ahead.
                    try {
                        PowerManager powerManager;
                        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        boolean powerSaveIsOn = powerManager.isPowerSaveMode();
                        if (powerSaveIsOn) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                            alertDialogBuilder.setIcon(R.drawable.icon);
                            alertDialogBuilder.setTitle(R.string.warning);
                            alertDialogBuilder.setMessage(R.string.turn_off_power_saver);
                            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialogInterface, final int whichButton) {
                                    dialogInterface.dismiss();
                                }
                            });
                            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialogInterface, final int whichButton) {
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                    dialogInterface.dismiss();
                                    startActivity(intent);
                                }
                            });
                            alertDialogBuilder.show();
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // Make sure the end point is the last point in the trail we are recording.
                if (trailPoints != null) {
                    // With one point or none, destinationPoint keeps its earlier value.
                    if (trailPoints.size() > 1) {
                        destinationPoint = trailPoints.get(trailPoints.size() - 1);
                    }
                }

                // Resume the table recorded earlier in this session
                if (mayResumeRecording) {
                    // After a stop in this session, the next start appends to the same table
                    // instead of tableName.
                    tableName = noTrailCode;
                }

                //check to see if the table has altitude values
                hasAltitude = tableHasColumn(tableName, "Altitude");

                //make sure recording only happens if phone is within 50 meters of last point made.
                double referenceDistance = GeoMath.distanceMeters(latitude, longitude, destinationPoint.g(), destinationPoint.h());

                // Recording continues a trail only from within 50 m of its end point; 50 m or more
                // shows the "too far" dialog instead.
                if (referenceDistance < 50) {
                    baseDistance = firstRecordedLng;

                    //Record that a recording instigated by this activity is currently in progress.
                    prefs2 = getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", Context.MODE_PRIVATE);
                    // commit() writes synchronously, so the in-progress flag is on disk before the
                    // service is started.
                    editor = prefs2.edit();
                    editor.putBoolean("InProgress", true);
                    editor.commit();

                    String stopRec = getResources().getString(R.string.stop_recording);
                    recording = true;
                    recordMenuItem.setTitle(stopRec);
                    recordMenuItem.setIcon(R.drawable.stop_recording);

                    // Begin a trail table
                    if (hasAltitude) {
                        // IF NOT EXISTS leaves an existing table and its columns untouched, so
                        // hasAltitude must match what tableHasColumn reported.
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                                " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
                    } else {
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                                " (Name TEXT, Lat REAL, Lng REAL);");
                    }

                    // Put the active table into the ActiveTable table in the database
                    database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable" +
                            " (TableName TEXT, Recording INTEGER);");
                    // ActiveTable is kept as one logical record: insert when empty, otherwise an
                    // update with an empty where clause overwrites every row.
                    Cursor cursor = database.rawQuery("SELECT TableName FROM ActiveTable", null);
                    if (cursor.getCount() == 0) {
                        database.execSQL("INSERT INTO ActiveTable Values('"
                                + tableName + "',1)");
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("TableName", tableName);
                        cv.put("Recording", 1);
                        database.update("ActiveTable", cv, "", null);
                    }
                    cursor.close();

                    activeTable = tableName;

                    double firstLat = 999.0;
                    double firstLng = 999.0;
                    // moveToLast means firstLat and firstLng come from the last stored row, the
                    // point recording continues from. When the table is empty they stay 999.0.
                    cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex("Name"));
                        cursor.moveToLast();
                        firstLat = cursor.getDouble(cursor.getColumnIndex("Lat"));
                        firstLng = cursor.getDouble(cursor.getColumnIndex("Lng"));
                    }
                    cursor.close();

                    // Start the TrailRecordingService
                    Intent recorderServiceIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("tableName", tableName);
                    bundle.putString("trailName", trailName);
                    // Stored coordinates are millionths of a degree: 37774900 / 1000000 = 37.7749.
                    bundle.putDouble("firstLat", firstLat / 1000000);
                    bundle.putDouble("firstLng", firstLng / 1000000);
                    recorderServiceIntent.putExtras(bundle);
                    recorderServiceIntent.setClassName(getApplicationContext(), "com.torlenex.android.polarisnavigation.TrailRecordingService");
                    // From API 26 a background start must go through startForegroundService, and
                    // the service then has to call startForeground promptly or the system stops
                    // it.
                    if (Build.VERSION.SDK_INT < 26) {
                        startService(recorderServiceIntent);
                    } else {
                        startForegroundService(recorderServiceIntent);
                    }
                    //throw toast explaining recording is on
                    Toast toast = Toast.makeText(this, getString(R.string.gps_recording_trail), Toast.LENGTH_LONG);
                    toast.show();

                } else { //distance between trailend and current location is >= 50m.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.trail_end_to_far);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int whichButton) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }

            } else { //if (recording)
                // Remember the table just recorded so the next start resumes it.
                recording = false;
                noTrailCode = activeTable;
                mayResumeRecording = true;
                Intent recorderServiceIntent = new Intent();
                recorderServiceIntent.setClassName(this, "com.torlenex.android.polarisnavigation.TrailRecordingService");
                stopService(recorderServiceIntent);

                prefs2 = getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", Context.MODE_PRIVATE);
                editor = prefs2.edit();
                editor.putBoolean("InProgress", false);
                editor.commit();

                String addTrail = getResources().getString(R.string.add_to_trail);
                recordMenuItem.setTitle(addTrail);
                recordMenuItem.setIcon(R.drawable.record);

                // Mark the active table as no longer recording
                if (database == null) {
                    // The database may have been closed or never opened here, so it is reopened
                    // before use.
                    database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                } else if (!database.isOpen()) {
                    database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                }
                // Same single-record rule as on start, now with Recording set to 0.
                Cursor cursor = database.rawQuery("SELECT Recording FROM ActiveTable", null);
                if (cursor.getCount() == 0) {
                    database.execSQL("INSERT INTO ActiveTable Values('"
                            + tableName + "',0)");
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("TableName", tableName);
                    cv.put("Recording", 0);
                    database.update("ActiveTable", cv, "", null);
                }
                // Restores the normal position marker once recording ends.
                arrowImage.setImageDrawable(markerDrawable);
                cursor.close();

                // Make sure the trail table exists, with altitude if the table has it
                if (hasAltitude) {
                    database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable +
                            " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
                } else {
                    database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable +
                            " (Name TEXT, Lat REAL, Lng REAL);");
                }

                cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("Name"));
                }
                cursor.close();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.waiting_for_satellite);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int whichButton) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    public void removeTrailOverlays() {
        //remove the trail layers from the map
        if (map == null) {
            return;
        }
        org.oscim.map.Layers layerList = map.k();
        // length is kept equal to the list size as layers are removed, so the loop never reads
        // past the end.
        int length = layerList.size();
        org.oscim.layers.Layer overlay;

        if (layerList.size() == 0) {
            return;
        } else {
            for (int i = 0; i < length; i++) {
                overlay = layerList.get(i);
                if (overlay instanceof BubbleLayer) {
                    layerList.remove(overlay);
                    length--;
                    // the next layer has moved into this index
                    i--;
                }
            }
        }
    }

    /**
     * Removes only the measuring overlay; trail layers are left to removeTrailOverlays.
     */
    public void removeTrailLayer() {
        if (map != null && measureOverlay != null) {
            AbstractList layerList = map.k();
            if (layerList == null) {
                return;
            } else {
                layerList.remove(measureOverlay);
            }
        }
    }

    /**
     * Opens the elevation graph. It needs at least 3 trail points, plus either a network
     * connection or altitude stored in the table.
     */
    public void showGraphScreen() {

        //check to see if the table has altitude values
        boolean tableHasAltitude = false;
        if (hasAltitude) {
            // Only the first row is checked; a reading of -1000 or below counts as no altitude.
            Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM " + tableName, null);
            if (cursor.moveToFirst()) {
                float altReading = cursor.getFloat(cursor.getColumnIndex("Altitude"));
                if (altReading > -1000) {
                    tableHasAltitude = true;
                }
            }
        }

        if (!isNetworkConnected() && !tableHasAltitude) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.internet_connection_required);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int whichButton) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        } else if (trailPoints.size() < 3) {
            // Fewer than 3 points are rejected as too short to graph.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.trail_is_too_short);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int whichButton) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        } else {
            Intent intent = new Intent(this, GraphScreen.class);
            intent.putExtra("googleLatLngString", encodedTrail);
            intent.putExtra("trimmedTrailSize", trimmedTrailSize);
            intent.putExtra("trailWasTrimmed", trailWasTrimmed);
            intent.putExtra("trailName", trailName);
            intent.putExtra("tableName", tableName);
            startActivity(intent);
        }
    }

    public boolean waypointExists(String name) {
        if (database == null) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        } else if (!database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        // Creating the table first lets the query run on a fresh database; it then simply finds no
        // rows.
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?",
                new String[]{String.valueOf(name)});
        boolean waypointExists = false;
        if (cursor.getCount() > 0) {
            waypointExists = true;
        }
        cursor.close();
        return waypointExists;
    }

    //This method resets addedTrails so that there are no checkmarks on the trail listings.
    @Override
    public void onTrailsRemoved() {
        // The list is set to null rather than left empty; containsWaypoint treats both the same.
        if (addedTrails == null) {
            return;
        }
        addedTrails.clear();
        addedTrails = null;
    }

    /**
     * Exact, case-sensitive match against the trails added to the map; false when none have been
     * added.
     */
    public boolean containsWaypoint(String name) {
        if (addedTrails == null) {
            return false;
        } else if (addedTrails.size() == 0) {
            return false;
        }
        for (String n : addedTrails) {
            if (name.equals(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when waypointPhotoFile gives no file. The authority string must match the
     * FileProvider declared for the app.
     */
    private Uri buildFileUri(int w, String t) {

        File photoFile = waypointPhotoFile(w, t);
        if (photoFile != null) {
            Uri photoUri = FileProvider.getUriForFile(this,
                    "com.torlenex.android.polarisnavigation.fileprovider",
                    photoFile);
            return photoUri;
        }
        return null;
    }

    /**
     * Builds display text for a position in the format chosen by coordinateFormat. An unrecognised
     * format gives an empty position. Any UTM, MGRS or OSGR failure falls back to decimal degrees.
     */
    public String formatPosition(double LAT, double LNG, boolean formatForDescription) {
        String latLabel = getResources().getString(R.string.latitude_label);
        String lngLabel = getResources().getString(R.string.longitude_label);
        String position = "";
        if (coordinateFormat.equals("degminsec")) {
            position = latLabel + " " + Location.convert(LAT, Location.FORMAT_SECONDS)
                    + "\n" + lngLabel + " " + Location.convert(LNG, Location.FORMAT_SECONDS)
                    + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            position = latLabel + " " + Location.convert(LAT, Location.FORMAT_MINUTES)
                    + "\n" + lngLabel + " " + Location.convert(LNG, Location.FORMAT_MINUTES)
                    + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("degrees")) {

            // Rounds to 6 decimals: 51.50735089 * 1000000 rounds to 51507351, shown as 51.507351.
            long rLatitude = Math.round(LAT * 1000000l);
            long rLongitude = Math.round(LNG * 1000000l);
            position = latLabel + " "
                    + ((double) rLatitude / 1000000) + "\u00B0"
                    + "\n" + lngLabel + " "
                    + ((double) rLongitude / 1000000) + "\u00B0"
                    + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("utm")) {
            d.a.a.a.a_2 lat;
            d.a.a.a.a_2 lng;
            try {
                lat = d.a.a.a.a_2.a(LAT);
                lng = d.a.a.a.a_2.a(LNG);

                position = "UTM\n" + d.a.a.a.b.h.a(
                        d.a.a.a.b.a_2.a(lat, lng).d_4, lat, lng, false).toString();
            } catch (Exception e) {
                long rLatitude = Math.round(LAT * 1000000l);
                long rLongitude = Math.round(LNG * 1000000l);
                position = latLabel + " "
                        + ((double) rLatitude / 1000000) + "\u00B0"
                        + "\n" + lngLabel + " "
                        + ((double) rLongitude / 1000000) + "\u00B0"
                        + "\n" + "(WGS84)";
            }

        } else if (coordinateFormat.equals("mgrs")) {
            d.a.a.a.a_2 lat;
            d.a.a.a.a_2 lng;
            try {
                lat = d.a.a.a.a_2.a(LAT);
                lng = d.a.a.a.a_2.a(LNG);
                // MGRS text is flattened to a single line.
                position = "MGRS\n" + d.a.a.a.b.a_2.a(lat, lng).toString().replace("\n", "");
            } catch (Exception e) {
                long rLatitude = Math.round(LAT * 1000000l);
                long rLongitude = Math.round(LNG * 1000000l);
                position = latLabel + " "
                        + ((double) rLatitude / 1000000) + "\u00B0"
                        + "\n" + lngLabel + " "
                        + ((double) rLongitude / 1000000) + "\u00B0"
                        + "\n" + "(WGS84)";
            }

        } else if (coordinateFormat.equals("osgr")) {
            boolean errorDetected = false;
            e.c_2 gridReference = null;
            try {
                e.b_2 latLonPoint = new e.b_2(LAT, LNG);
                latLonPoint.e();
                gridReference = latLonPoint.f();
            } catch (IllegalArgumentException ex) {
                errorDetected = true;
            }
            if (!errorDetected && gridReference != null) {
                // Easting and northing are rounded to whole metres.
                String easting = String.valueOf((int) ((double) Math.round(gridReference.c())));
                String northing = String.valueOf((int) ((double) Math.round(gridReference.b())));
                String ref = gridReference.a(e.c_2.a_2.TEN_DIGITS);
                // Northing is shown before easting.
                northing += ", " + easting;
                String upSeparator = "OSGS";
                position = upSeparator + "\n" + northing
                        + "\n" + ref;

            } else {
                long rLatitude = Math.round(LAT * 1000000l);
                long rLongitude = Math.round(LNG * 1000000l);
                position = latLabel + " "
                        + ((double) rLatitude / 1000000) + "\u00B0"
                        + "\n" + lngLabel + " "
                        + ((double) rLongitude / 1000000) + "\u00B0"
                        + "\n" + "(WGS84)";
            }
        }
        // The "current position" heading is added only for descriptions.
        String upperLabel = getString(R.string.your_current_position);
        if (formatForDescription) {
            return upperLabel + "\n" + position;
        } else {
            return position;
        }

    }

    /**
     * Fades the overlay views in on touch and fades them out 2750 ms after the last qualifying
     * touch. azimuth and pitch are reused here to hold touch coordinates.
     */
    public void handleTouch(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {

            case (MotionEvent.ACTION_DOWN):
                // lastUpdateTime gets the previous touch-down time, so this measures the gap
                // between two presses.
                lastUpdateTime = lastUpdateTime2;
                lastUpdateTime2 = SystemClock.elapsedRealtime();
                // A press within 2750 ms of the previous one leaves the current timer running.
                if (lastUpdateTime2 - lastUpdateTime > 2750) {
                    if (handler != null) {
                        if (pendingUpdate != null) {
                            handler.removeCallbacks(pendingUpdate);
                        }
                    }
                    // The fade-in starts only once per visible period; later touches just push the
                    // fade-out back.
                    if (!animating) {
                        for (View view : fadeViews) {
                            view.startAnimation(fadeAnimation2);
                        }
                        animating = true;
                    }
                    pendingUpdate = new FadeOutTask(this, fadeViews);
                    handler.postDelayed(pendingUpdate, 2750);
                }
                return;
            case (MotionEvent.ACTION_MOVE):
                // Only moves of more than 4 px on either axis since the last move event restart
                // the timer, so small jitter does not.
                lastHeading = azimuth;
                azimuth = event.getX();
                lastHeading2 = pitch;
                pitch = event.getY();
                if ((lastHeading != -99999f && lastHeading2 != -99999f) &&
                        (Math.abs(lastHeading - azimuth) > 4 || Math.abs(lastHeading2 - pitch) > 4)) {
                    if (handler != null) {
                        if (pendingUpdate != null) {
                            handler.removeCallbacks(pendingUpdate);
                        }
                    }
                    if (!animating) {
                        for (View view : fadeViews) {
                            view.startAnimation(fadeAnimation2);
                        }
                        animating = true;
                    }
                    pendingUpdate = new FadeOutTask(this, fadeViews);
                    handler.postDelayed(pendingUpdate, 2750);
                }
                return;
            case (MotionEvent.ACTION_UP):
                // On release, the fade-out timer is restarted only while the views are shown.
                if (animating) {
                    if (handler != null) {
                        if (pendingUpdate != null) {
                            handler.removeCallbacks(pendingUpdate);
                        }
                    }
                    pendingUpdate = new FadeOutTask(this, fadeViews);
                    handler.postDelayed(pendingUpdate, 2750);
                }
                return;
            default:
                return;
        }
    }

    /**
     * False when no map file or bounding box is available, so callers must treat "unknown" as
     * "outside".
     */
    public boolean containsPoint(double latitude, double longitude) {
        if (mapFile == null) {
            return false;
        } else if (mapFile.f() == null) {
            return false;
        }
        // The map file's bounding box decides coverage.
        org.oscim.core.BoundingBox bBox = mapFile.f().a;
        if (bBox == null) {
            return false;
        }
        org.oscim.core.GeoPoint geoPoint = new org.oscim.core.GeoPoint(latitude, longitude);
        return bBox.a(geoPoint);
    }

    // Renders a view into a drawable
    public BitmapDrawable viewToDrawable(Context context, View viewToConvert) {
        // Measures with the view's last measured size and lays it out at the origin, so the view
        // needs a non-zero measured size beforehand.
        viewToConvert.measure(
                View.MeasureSpec.getSize(viewToConvert.getMeasuredWidth()),
                View.MeasureSpec.getSize(viewToConvert.getMeasuredHeight()));
        viewToConvert.layout(0, 0, viewToConvert.getMeasuredWidth(),
                viewToConvert.getMeasuredHeight());
        viewToConvert.setDrawingCacheEnabled(true);
        // The bitmap is created before the cache is disabled, because disabling the drawing cache
        // releases it.
        BitmapDrawable bd = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(viewToConvert.getDrawingCache()));
        viewToConvert.setDrawingCacheEnabled(false);
        return bd;
    }

    /**
     * Exponential smoothing done in place on output, with lowPassAlpha as the weight of the new
     * reading. With alpha 0.09, output 10 and input 20 become 10 + 0.09 * 10 = 10.9. A smaller
     * alpha gives a steadier but slower reading.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        // With no previous output, the raw input array itself is returned and becomes the seed for
        // later calls.
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] += this.lowPassAlpha * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Animates the compass over 600 ms and picks the short way round when the change crosses
     * 0/360. fillAfter keeps the view at the end angle.
     */
    public void rotateCompass(float newRotation) {

        if (newRotation - compassRotation > 180) {
            // Example: from 10 to 350, the difference is 340; 360 % 340 = 20, and (20 - 10) * -1 =
            // -10. The compass turns 20 degrees back to -10 instead of 340 degrees forward.
            RotateAnimation r = new RotateAnimation(
                    compassRotation, ((360 % (newRotation - compassRotation) - compassRotation)) * -1,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            r.setFillAfter(true);
            r.setDuration(600);
            compassView.startAnimation(r);
        } else if (newRotation - compassRotation < -180) {
            // Example: from 350 to 10, the start becomes (360 - 350) * -1 = -10, so it turns 20
            // degrees forward to 10.
            RotateAnimation r = new RotateAnimation((360 - compassRotation) * -1, newRotation,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            r.setFillAfter(true);
            r.setDuration(600);
            compassView.startAnimation(r);
        } //NORMAL - CLOCKWISE OR COUNTER-CLOCKWISE
        else {
            RotateAnimation r = new RotateAnimation(compassRotation, newRotation,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            r.setFillAfter(true);
            r.setDuration(600);
            compassView.startAnimation(r);
        }
    }
}
