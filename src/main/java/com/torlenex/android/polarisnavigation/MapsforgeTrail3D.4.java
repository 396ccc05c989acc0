package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import org.oscim.android.MapView;

/**
 * Activity that tracks a position on the map and accumulates trail distance and elapsed time,
 * keeping both in the "waypointDb" database across pauses. Heading comes from the rotation vector
 * sensor, or from the accelerometer plus magnetometer.
 */
public class MapsforgeTrail3D extends AppCompatActivity implements
        SensorEventListener, MapViewListener, FontSizeSlider.OnArrowVisibilityListener {

    /**
     * 999 is outside the valid range of latitude and longitude and marks a coordinate not yet
     * known. The other position fields use the same sentinel.
     */
    public double latitude = 999;
    public double longitude = 999;
    public String coordinateFormat = "degrees";
    public org.oscim.map.Map map;
    public double latitude2 = 999;
    public double longitude2 = 999;
    /**
     * Milliseconds, read from the "gps_sampling_frequency_pref" preference in onResume.
     */
    public int counter = 0;  // GPS sampling interval
    public double lastLatitude = 999;   // Used to measure trail distance
    public double maxLatitude = 999;
    public double minLatitude = 999;
    public double lastLongitude = 999;
    public double lastSegmentDistance;
    public double distanceSum;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    public float[] accelValues;
    public float[] magnetValues;
    public org.oscim.core.GeoPoint center = null;
    public float bearingOffset = 0 ;
    public MapView mapView;
    private String unitSystem = "U.S.";
    public SharedPreferences prefs;
    private boolean drafting = false;
    private boolean magneticMapControl = false;
    private Display display;
    public GeomagneticField geomagneticField;
    public Float[] coordinateCache = new Float[2];
    private boolean rotationSensorActive = false;
    private Sensor sensor;
    private float[] orientationValues = new float[5];
    public String headingMode = "trueheading";
    private int mapState;
    public float bearing = 0;
    private LinearCompassView compassView2;
    private View compassView;
    public LocationManager locationManager;
    public LocationUpdateListener locationListener;
    public String label;
    public int seconds;
    public int minutes;
    public int hours;
    /**
     * -999 marks the altitude as unknown, which holds back the declination calculation.
     */
    private int altitude = -999;
    private int mapOrientation = 0;
    private float compassRotation = 0;
    public Handler handler;
    public Runnable pendingUpdate;
    public boolean compassEnabled = false;
    @TargetApi(24)
    public NmeaMessageListener nmeaListener;
    public LegacyNmeaListener legacyNmeaListener;
    private HereMarkerOverlay mapOptions;
    public String currentTableName = "";
    public String noTrailCode = "NoTrail_code_3763";
    public boolean mayResumeRecording = false;
    private ArrayList<String> addedTrails;
    private SQLiteDatabase database;
    public String waypointName = "";
    public double baseDistance = 0;
    public boolean altitudeKnown = false;
    private boolean waypointPictureTaken = false;
    public Dialog accuracyDialog = null;
    private String pathToPictureFile = null;
    private AddWaypointsTask markerTask;
    private LoadWaypointsTask pointLoadTask;
    private TrailLoadTask pathLoadTask;
    private BubbleBuildTask overlayTask;
    private LoadTrailTask dataTask;
    private AddTrailDialog backgroundLoader;
    private boolean mapCorrupted = false;
    private RelativeLayout mapOverlayLayout;
    public ElapsedTimer elapsedTimer;
    public boolean autoCenterOn = false;
    public long centerUntil = 0;
    public boolean notOnMapMessage = false;
    public boolean firstTime = true;

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo contextmenuinfo) {
        super.onCreateContextMenu(menu, v, contextmenuinfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mapsforge_menu_3d, menu);

        // Add MBTILES option in context menu if such files exist
        if (hasMbtilesFile()) {
            menu.add(0, 8540186,
                    menu.size() - 1, getString(R.string.mbTiles));
        }
        View titleView = getLayoutInflater().inflate(R.layout.context_menu_title_layout, null);
        TextView title = titleView.findViewById(R.id.title);
        title.setText(R.string.select_map_type);
        menu.setHeaderView(titleView);
    }


    /**
     * Hides the loading scrim on any message. The activity is held weakly so queued messages do
     * not keep it alive after it is destroyed.
     */
    private static class LoadingHandler extends Handler {
        private WeakReference<MapsforgeTrail3D> activityRef;
        public LoadingHandler(MapsforgeTrail3D activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                // findViewById can return null once the layout is gone; the resulting exception is
                // swallowed.
                activity.findViewById(R.id.loading_scrim).setVisibility(View.GONE);
            } catch (Exception ignored) {}
        }
    }

    // This class can be used for Android Nougat and above.
    @TargetApi(24)
    private static class NmeaMessageListener implements OnNmeaMessageListener
    {
        public WeakReference<MapsforgeTrail3D> activityRef;
        public NmeaMessageListener(MapsforgeTrail3D activity) {
            activityRef = new WeakReference<MapsforgeTrail3D>(activity);
        }
        @Override
        public void onNmeaMessage(String message, long timestamp) {

            // The activity is held weakly so a registered listener does not keep a destroyed
            // activity alive. Once it has been collected, messages are ignored.
            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Retrieve altitude
            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                // In a GGA sentence, counting the talker tag as token 0, token 9 is the altitude
                // above mean sea level in meters. For example,
                // "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,..." yields 545.4.
                // Truncated sentences with fewer tokens are dropped.
                String[] tokens = message.split(",");
                if (tokens.length < 10) {
                    return;
                }
                String altitude = tokens[9];
                // An empty or malformed altitude field throws NumberFormatException and leaves the
                // previous altitude and altitudeKnown unchanged.
                try {
                    activity.lastAltitude = Double.parseDouble(altitude);
                    activity.altitudeKnown = true;
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    public static class ElapsedTimer extends CountDownTimer {
        public WeakReference<MapsforgeTrail3D> activityRef;
        public ElapsedTimer(long millisInFuture, long countDownInterval, MapsforgeTrail3D activity) {
            super(millisInFuture, countDownInterval);
            activityRef = new WeakReference<MapsforgeTrail3D>(activity);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Each tick adds one second with carries, so 0:59:59 becomes 1:00:00. Hours have no
            // upper bound.
            if (activity.seconds < 59) {
                ++activity.seconds;
            } else {
                activity.seconds = 0;
                ++activity.minutes;
            }
            if (activity.minutes == 60) {
                activity.minutes = 0;
                ++activity.hours;
            }
            activity.updateIndicatorImage();
        }
        @Override
        public void onFinish() {
        }
    }

    public static class ColoredPathLayer extends org.oscim.layers.vector.PathLayer
    {
        public ColoredPathLayer(org.oscim.map.Map map, int defaultLineColor, float defaultWidth) {
            super(map, defaultLineColor, defaultWidth);

        }
    }
    public static class BubbleLayer extends org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> {

        public BubbleLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol source) {
            super(map, source);
        }
    }


    @Override
    protected void onDestroy() {
        // When the map is flagged corrupted, only the framework teardown runs. onPause, onResume
        // and onPostCreate return early the same way.
        if (mapCorrupted) {
            super.onDestroy();
            return;
        }
        // Pending work is cancelled before the map view call so it does not outlive the activity.
        // cancel(true) also interrupts a running doInBackground. backgroundLoader is only flagged
        // as dismissed, not cancelled.
        if (markerTask != null) {
            markerTask.cancel(true);
        }
        if (pointLoadTask != null) {
            pointLoadTask.cancel(true);
        }
        if (pathLoadTask != null) {
            pathLoadTask.cancel(true);
        }
        if (overlayTask != null) {
            overlayTask.cancel(true);
        }
        if (backgroundLoader != null) {
            backgroundLoader.dismissed = true;
        }
        if (dataTask != null) {
            dataTask.cancel(true);
        }
        if (handler != null && pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
        }
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }

        if (mapView != null) {
            mapView.b();
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open overlay. Returning true consumes the key so the activity is
        // not finished on that press.
        if (keyCode == KeyEvent.KEYCODE_BACK && mapOverlayLayout != null) {
            ViewGroup root = findViewById(R.id.root);
            root.removeView(mapOverlayLayout);
            mapOverlayLayout = null;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapCorrupted) {
            return;
        }
        if (mapView != null) {
            mapView.onPause();
        }
        sensorManager.unregisterListener(this);


         if (locationManager != null) {
             if (locationListener != null) {
                 locationManager.removeUpdates(locationListener);
             }
             try
             {
                 // Removal mirrors the registration in onResume: reflection below Nougat,
                 // OnNmeaMessageListener from Nougat on. Exceptions are swallowed so pause always
                 // reaches the saving below.
                 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                     Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                     method.invoke(locationManager, legacyNmeaListener);
                 } else {
                     locationManager.removeNmeaListener(nmeaListener);
                 }
             } catch (Exception e) {

             }
         }

        // 999 lies outside any valid coordinate and marks "no position yet", so a segment is added
        // only once a last position exists.
        if (lastLatitude != 999 && lastLongitude != 999) {
            // minLatitude and maxLatitude are passed as the end point; onResume seeds them with
            // the stored latitude and longitude respectively. The segment is added before the
            // total is written below, so it is kept across the pause.
            lastSegmentDistance = GeoMath.distanceMeters(lastLatitude, lastLongitude, minLatitude, maxLatitude);
            distanceSum = distanceSum + lastSegmentDistance;
        }
        // Save distance sum and last position to the waypoints database.
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
        ContentValues dbValues = new ContentValues();
        dbValues.put("TotalDistance", distanceSum);
        dbValues.put("Lat", latitude);
        dbValues.put("Lng", longitude);
        // An empty where clause updates every row. The row holds the running total and the last
        // raw position.
        database.update("TOTALDISTANCETABLE", dbValues, "", null);

        // Also save recorded time
        database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
        Cursor cursor = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        // TIMETABLE is kept to one row: it is inserted the first time and updated in place
        // afterwards.
        if (cursor.getCount() == 0) {
            database.execSQL("INSERT INTO TIMETABLE Values(" + hours + "," + minutes + "," + seconds + ")");
        } else if (cursor.getCount() != 0) {
            dbValues = new ContentValues();
            dbValues.put("HOURS", hours);
            dbValues.put("MINUTES", minutes);
            dbValues.put("SECONDS", seconds);
            database.update("TIMETABLE", dbValues, "", null);
        }
        cursor.close();

        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }


    }








    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mapCorrupted) {
            return;
        }
        final View trailStatsLayout = findViewById(R.id.trail_stats);
        int rot = display.getRotation();

        // Hide the trail stats when the display is rotated by 90 or 270 degrees
        if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) {
            trailStatsLayout.setVisibility(View.GONE);
        }

        // Restore the markers and the added trails from the saved state
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("showMarkers", false)) {
                // "showMarkers" and "addedTrails" are the keys written in onSaveInstanceState.
                // Tasks use the thread pool executor, so they run in parallel instead of queuing
                // on AsyncTask's serial default.
                markerTask = new AddWaypointsTask(MapsforgeTrail3D.this, true);
                markerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            addedTrails = savedInstanceState.getStringArrayList("addedTrails");
            if (addedTrails != null && addedTrails.size() > 0) {
                if (database == null || !database.isOpen()) {
                    database = openOrCreateDatabase("waypointDb",
                            MODE_PRIVATE, null);
                }
                for (String tableName : addedTrails) {
                    pointLoadTask = new LoadWaypointsTask(this, tableName);


                    pointLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapCorrupted) {
            return;
        }
        if (prefs == null) {
            prefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        unitSystem = prefs.getString("unit_pref",
                "U.S.");
        coordinateFormat = prefs.getString("coordinate_pref",
                "degrees");
        mapOrientation = prefs.getInt("map_orientation", 0);

        if (mapView != null) {
            mapView.onResume();
        }

        // Set GPS sampling frequency
        counter = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref",
                "1000"));

        // A synthetic event with action 0 (ACTION_DOWN) at (0,0) is passed through handleTouch. It
        // comes from the MotionEvent pool and must be recycled afterwards.
        MotionEvent e = MotionEvent.obtain(0, 0, 0, 0f, 0f, 0);
        handleTouch(e);
        e.recycle();

        try
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, counter, (float) 0, locationListener);
            // Below Nougat, the GpsStatus.NmeaListener overload is reached through reflection. Any
            // exception, NoSuchMethodException included, is ignored so resume continues without
            // NMEA altitude.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Method method = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                method.invoke(locationManager, legacyNmeaListener);
            } else {
                locationManager.addNmeaListener(nmeaListener);
            }
        } catch (Exception e2) {
        }

        if (prefs.getInt("tool_set", 0) == 1) {
            drafting = true;
        } else {
            drafting = false;
            findViewById(R.id.reticule).setVisibility(View.GONE);
        }
        boolean magneticControlEnabled = false;
        magneticMapControl = prefs.getBoolean("magnetic_map_control", false);
        if (magneticMapControl) {
            // The rotation vector sensor is preferred. The accelerometer and magnetometer are
            // registered only if it is absent or its registration fails, and only the
            // magnetometer's result counts toward magneticControlEnabled.
            if (sensor != null) {
                rotationSensorActive = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if(!rotationSensorActive) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                magneticControlEnabled = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // If no orientation source could be registered, magnetic control is turned off for this
        // resume even when the preference is set.
        if (!rotationSensorActive && !magneticControlEnabled) {
            magneticMapControl = false;
        }
        if (!magneticMapControl) {
            animateViews(false, false, 1500);
        }

        if (!database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        // Reload total distance and last position
        database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");


        Cursor cursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
        if (cursor.moveToFirst()) {
            distanceSum = cursor.getDouble(cursor.getColumnIndex("TotalDistance"));
            // The total is always reloaded, but the stored position only replaces the last one
            // when no position has arrived in this instance. A live position is therefore not
            // overwritten by an older saved one.
            if (lastLatitude == 999 || lastLongitude == 999) {
                lastLatitude = cursor.getDouble(cursor.getColumnIndex("Lat"));
                lastLongitude = cursor.getDouble(cursor.getColumnIndex("Lng"));
                minLatitude = lastLatitude;
                maxLatitude = lastLongitude;

            }
        }
        cursor.close();

        // Reload recorded time
        database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
        cursor = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        if (cursor.moveToFirst()) {
            seconds = cursor.getInt(cursor.getColumnIndex("SECONDS"));
            minutes = cursor.getInt(cursor.getColumnIndex("MINUTES"));
            hours = cursor.getInt(cursor.getColumnIndex("HOURS"));
        }
        cursor.close();
        // 999999999 ms is about 11.6 days of one-second ticks. Counting continues from the hours,
        // minutes and seconds reloaded above. A new timer is made on each resume because onPause
        // cancels the previous one.
        elapsedTimer = new ElapsedTimer(999999999, 1000, MapsforgeTrail3D.this);
        elapsedTimer.start();

        // firstTime is cleared after the first complete resume and saved with the instance state.
        firstTime = false;


    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only when the map exists. The markers button's tag must be a non-null
        // String, and "showing" means the markers are visible.
        if (map != null) {
            outState.putDouble("zoom_level", map.g().f());
            outState.putBoolean("notOnMapMessage", notOnMapMessage);
            outState.putBoolean("firstTime", firstTime);
            center = getCurrentPosition();
            outState.putDouble("centerLat", center.g());
            outState.putDouble("centerLng", center.h());
            outState.putBoolean("autoCenterOn", autoCenterOn);
            outState.putString("nameOfTrailTableInProgress", noTrailCode);
            outState.putBoolean("mayResumeRecordingWithoutExiting", mayResumeRecording);
            outState.putString("tableNameFromExtras", currentTableName);
            outState.putString("trailNameFromExtras", label);
            outState.putString("waypointName", waypointName);
            outState.putBoolean("waypointPictureTaken", waypointPictureTaken);
            outState.putString("pathToPictureFile", pathToPictureFile);
            outState.putDouble("rawLat", latitude);
            outState.putDouble("rawLng", longitude);
            View btn = findViewById(R.id.show_hide_markers_button);
            boolean markersOn = ((String) btn.getTag()).equals("showing");
            outState.putBoolean("showMarkers", markersOn);
            if (addedTrails != null) {
                outState.putStringArrayList("addedTrails", addedTrails);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (map == null) {
            return;
        }
        if (compassView2 == null) {
            return;
        }
        if (!magneticMapControl) {
            return;
        }
        if (display == null) {
            return;
        }
        // First, update declination for True Bearing if not already determined
        if (!compassEnabled && altitude != -999 && latitude2 != 999 && longitude2 != 999) {
            long timeInMillis = new Date().getTime();

            geomagneticField = new GeomagneticField((float) latitude2, (float) longitude2, altitude, timeInMillis);
            bearing = Math.round(geomagneticField.getDeclination());
            compassEnabled = true;
        }

        // If rotation vector sensor is present and active, use it
        if (sensor != null && rotationSensorActive) {
            // Only rotation vector events refresh orientationValues; other events reuse the last
            // vector received.
            if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR){
                orientationValues = event.values.clone();
            }
            if (orientationValues != null) {
                // Given 16 elements, getRotationMatrixFromVector fills a 4x4 matrix, which
                // remapCoordinateSystem and getOrientation also accept. Remapping by display
                // rotation makes the azimuth refer to the top of the screen rather than the
                // device's natural orientation.
                float[] rotationMatrix =  new float[16];
                // Transform rotation matrix to screen reference
                float[] inRotMat = new float[16];
                float[] orientation = new float[3];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, orientationValues);
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        inRotMat = rotationMatrix.clone();
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, inRotMat);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, inRotMat);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, inRotMat);
                        break;
                }
                SensorManager.getOrientation(inRotMat, orientation);  // fill orientation
                if(orientation[0] >= 0){
                    // getOrientation returns the azimuth in radians from -π to π. 57.29578 is
                    // 180/π, and negative values are shifted by 360 so the result lies in 0..360.
                    // For example, -0.5 rad becomes -28.6° and then 331.4°.
                    orientation[0] = orientation[0] * 57.29578F;  // convert azimuth from radians to degrees
                } else {
                    orientation[0] = 360.0f + orientation[0] * 57.29578F;
                }
                coordinateCache[1] = orientation[0];
                float heading;
                if (mapOrientation == 0) {  // map orientation is north up
                    if (headingMode.equals("trueheading") && latitude2 != 999) {
                        // bearing holds the rounded magnetic declination, so adding it turns the
                        // magnetic azimuth into a true heading. For example, 100° with a
                        // declination of 12 gives 112°.
                        heading = coordinateCache[1] + bearing;
                        // Limit marker updates to one every 500 ms
                        if (SystemClock.elapsedRealtime() - centerUntil >= 500) {
                            if (mapOptions != null) {
                                mapOptions.updateMarker(map, mapOrientation, latitude2, longitude2, heading, bearingOffset, true, autoCenterOn);
                            }
                            // centerUntil is set 500 ms ahead and the check above waits another
                            // 500 ms beyond it, so marker updates are at least 1000 ms apart: an
                            // update at 10,000 ms sets centerUntil to 10,500, and the next one
                            // passes at 11,000.
                            centerUntil = SystemClock.elapsedRealtime() + 500;
                        }
                        // bearingOffset keeps this heading and is passed to the next updateMarker
                        // call.
                        bearingOffset = heading;
                        if (compassView != null) {
                            compassView.setRotation(0);
                            compassRotation = 0;
                        }
                    }  else {
                        heading = 0;
                    }

                } else if (map != null && headingMode.equals("trueheading") && latitude2 != 999) {  // map rotates with the heading
                    heading = coordinateCache[1] + bearing;
                    if (SystemClock.elapsedRealtime() - centerUntil >= 500) {
                        if (mapOptions != null) {
                            mapOptions.updateMarker(map, mapOrientation, latitude2, longitude2, heading, bearingOffset, true, autoCenterOn);
                        }
                        centerUntil = SystemClock.elapsedRealtime() + 500;
                    }
                    if (compassView != null) {
                        // With a rotating map, the compass view turns by the negative heading so
                        // that it counter-rotates against the device.
                        compassView.setRotation(-1 * heading);
                        compassRotation = heading;
                    }
                } else {
                    heading = 0;
                }
                compassView2.setHeading(heading, 0);  // Update the compass
                // coordinateCache[0] keeps the previous azimuth and [1] the current one.
                coordinateCache[0] = coordinateCache[1];
            }
            return;
        }

        // If rotation vector sensor is not present or not active, use the
        // accelerometer and magnetometer to compute the orientation instead.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // event.values is cloned because the framework may reuse the SensorEvent and its array
            // after this callback returns.
            accelValues = lowPassFilter(event.values.clone(), accelValues);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetValues = lowPassFilter(event.values.clone(), magnetValues);
        }
        if (accelValues == null || magnetValues == null) {
            return;
        }

        float[] rotation = new float[9];
        float[] inclination = new float[9];
        float[] R = new float[9];
        // getRotationMatrix returns false when the readings cannot give a matrix, such as in free
        // fall. The heading is then left unchanged.
        if (SensorManager.getRotationMatrix(rotation, inclination, accelValues, magnetValues)) {
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    R = rotation.clone();
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, R);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, R);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, R);
                    break;
            }
            float[] orientation = new float[3];
            SensorManager.getOrientation(R, orientation);
            // Unlike the rotation-vector path, this azimuth stays in radians: negatives get 2π
            // added, and the degree conversion happens when the heading is formed. So
            // coordinateCache holds degrees or radians depending on which path ran.
            coordinateCache[1] = orientation[0];
            if (coordinateCache[1] < 0) {
                coordinateCache[1] = (float) (coordinateCache[1] + 2 * Math.PI);
            }
            float heading;
            if (mapOrientation == 0) {
                if (headingMode.equals("trueheading") && latitude2 != 999) {
                    heading = (float) ((coordinateCache[1] * 180 / Math.PI) + bearing);

                    if (SystemClock.elapsedRealtime() - centerUntil >= 500) {
                        if (mapOptions != null) {
                            mapOptions.updateMarker(map, mapOrientation, latitude2, longitude2, heading, bearingOffset, true, autoCenterOn);
                        }
                        centerUntil = SystemClock.elapsedRealtime() + 500;
                    }
                    bearingOffset = heading;
                    if (compassView != null) {
                        compassView.setRotation(0);
                        compassRotation = 0;
                    }
                } else {
                    heading = 0;
                }

            } else if (map != null && headingMode.equals("trueheading") && latitude2 != 999) {  // map rotates with the heading
                heading = (float) ((coordinateCache[1] * 180 / Math.PI) + bearing);
                if (SystemClock.elapsedRealtime() - centerUntil >= 500) {
                    if (mapOptions != null) {
                        mapOptions.updateMarker(map, mapOrientation, latitude2, longitude2, heading, bearingOffset, true, autoCenterOn);
                    }
                    centerUntil = SystemClock.elapsedRealtime() + 500;
                }

                if (compassView != null) {
                    compassView.setRotation(-1 * heading);
                    compassRotation = heading;
                }
            } else {
                heading = 0;
            }
            compassView2.setHeading(heading, 0);  // Update the compass
            coordinateCache[0] = coordinateCache[1];
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



}
