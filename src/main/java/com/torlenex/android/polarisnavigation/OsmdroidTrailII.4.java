package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.maps.tiles.p;

import g.d.e.d_2;
import g.d.f.f_2;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.g_2;
import org.osmdroid.views.g.h;
import org.osmdroid.views.g.s.c_2;

public class OsmdroidTrailII extends AppCompatActivity implements d_2,
        MapViewListener, SensorEventListener, FontSizeDialog.FontSizeListener, b.c.a.b.a_2, p {

    private MarkerLoadTask backgroundTask;
    private PointLoadTask addTrailTask;
    private TrailLoadTask thirdBackgroundTask;
    private String extraTableName;
    private RelativeLayout helpOverlay;
    private String extraTrailName;
    private g_2 headingMarker;
    private SQLiteDatabase myDB;
    private ImageView reticule;
    private LegacyNmeaListener legacyNmeaListener;
    @TargetApi(24)
    private GgaAltitudeListener nmeaListener;
    private CopyOnWriteArrayList<f_2> trailPoints;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magnetometerSensor;
    private int elapsedMinutes;
    private int blinkCounter;
    private int elapsedHours;
    private ElapsedTimer elapsedTimer;
    private MapView mapView;
    private Sensor rotationSensor;
    private List<h> overlayList;
    private g.d.a.b_2 mapController;
    private double totalDistance2;
    private SharedPreferences preferences;
    private double lastSegmentDistance;
    private double currentLatitude;
    private double currentLongitude;
    private TextView totalDistanceView;
    private Runnable updateRunnable;
    private View arrowView;
    private Handler handler;
    private CompassArrowView arrowOverlay;
    private TextView distanceReport;
    private TrailMarkerOverlay bubbleOverlay;
    private LocationManager locationManager;
    private GpsLocationListener locationListener;
    private AddTrailDialog2 backgroundCancelFlag;
    private ArrayList<String> addedTrailNames;
    private String encodedTrailPath;
    private int displayMode;
    private boolean autoCenterOn = false;
    /**
     * 999 lies outside any valid latitude or longitude, so it marks "no position yet"; the same
     * sentinel is tested for the saved coordinates in onPause and onResume.
     */
    private double latitude = 999.0;
    private double longitude = 999.0;
    private long lastUpdateTime = 0L;
    private String unitSystem = "U.S.";
    private boolean usingMbTiles = false;
    private String lastMapSelection = "openstreetmap";
    private boolean magneticMapControl = false;
    private boolean isTracking = false;
    private boolean compassReady = false;
    private boolean trailLoaded = false;
    private int mapOrientation = 0;
    private int measuringToolSet = 0;
    private boolean arrowFlag = true;
    private String trailTableInProgress = "NoTrail_code_3763";
    private boolean mayResumeRecording = false;
    private String waypointName = "";
    private boolean waypointPictureTaken = false;
    private String pathToPictureFile = null;
    private int gpsSamplingFrequency = 1000;
    private double baseDistance = 0.0;
    private double previousLatitude = 999.0;
    private double previousLongitude = 999.0;
    private double savedLatitude = 999.0;
    private double savedLongitude = 999.0;
    private f_2 selectedPoint = null;
    private double computedTrailDistance = 0.0;
    private boolean showPoints = true;
    private boolean distanceComputed = false;
    private double totalDistance = 0.0;

    /**
     * Counts recording time once per tick. It holds the activity through a WeakReference so a
     * running timer does not keep a destroyed activity alive.
     */
    private static class ElapsedTimer extends CountDownTimer {
        private WeakReference<OsmdroidTrailII> activityRef;

        public ElapsedTimer(long millisInFuture, long countDownInterval, OsmdroidTrailII activity) {
            super(millisInFuture, countDownInterval);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            OsmdroidTrailII activity = activityRef.get();
            if (activity == null) return;

            // blinkCounter is the seconds field, stored in the SECONDS column. It runs 0..59 and
            // carries into minutes, so 0:12:59 becomes 0:13:00 on the next tick.
            if (activity.blinkCounter < 59) {
                activity.blinkCounter = ++activity.blinkCounter;
            } else {
                activity.blinkCounter = 0;
                activity.elapsedMinutes++;
            }
            // This runs after the seconds carry, so seconds and minutes can roll over on the same
            // tick: 1:59:59 becomes 2:00:00. Hours are never wrapped.
            if (activity.elapsedMinutes == 60) {
                activity.elapsedMinutes = 0;
                activity.elapsedHours++;
            }
            activity.toggleRecordIcon();
        }

        @Override
        public void onFinish() {
            // No action needed
        }
    }

    @TargetApi(24)
    private static class GgaAltitudeListener implements OnNmeaMessageListener {
        WeakReference<OsmdroidTrailII> activity;

        public GgaAltitudeListener(OsmdroidTrailII mActivity) {
            activity = new WeakReference<>(mActivity);
        }

        @Override
        public void onNmeaMessage(String message, long timestamp) {

            OsmdroidTrailII mActivity = activity.get();
            if (mActivity == null)
                return;


            String altString;
            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                String[] splitMsg = message.split(",");
                // Field 9 of a GGA sentence is the altitude, so at least 10 comma-separated fields
                // are needed before indexing.
                if (splitMsg.length < 10)
                    return;
                altString = splitMsg[9];
                double altDouble;
                try {
                    // An empty altitude field, as sent without a fix, fails to parse and is
                    // ignored, so the previous altitude2 and altitudeFixed stay as they were.
                    altDouble = Double.parseDouble(altString);
                    mActivity.altitude2 = altDouble;
                    mActivity.altitudeFixed = true;
                } catch (NumberFormatException e) {
                    // Do nothing, value will be ignored...
                }
            }

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(contextMenu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        if (hasMbtilesFiles()) {
            inflater.inflate(R.menu.osm_map_menu_with_mb_tiles, contextMenu);
        } else {
            inflater.inflate(R.menu.osm_map_menu, contextMenu);
        }
        View v = getLayoutInflater().inflate(R.layout.context_menu_title_layout, null);
        TextView titleView = v.findViewById(R.id.title);
        titleView.setText(R.string.select_map_type);
        contextMenu.setHeaderView(v);
    }

    @Override
    public void onDestroy() {
        // Cancelling the loaders and setting the dialog's closed flag stops background work from
        // touching views that are about to be torn down.
        if (backgroundTask != null) backgroundTask.cancel(true);
        if (thirdBackgroundTask != null) thirdBackgroundTask.cancel(true);
        if (addTrailTask != null) addTrailTask.cancel(true);
        if (backgroundCancelFlag != null) backgroundCancelFlag.closed = true;
        g.d.e.g_2 tileProvider = (g.d.e.g_2) mapView.getTileProvider();
        if (tileProvider != null) {
            tileProvider.a((g.d.e.n.d_2) null);
            tileProvider.c();
        }
        mapView.getOverlays().clear();
        mapView.getOverlayManager().clear();
        // Removes any pending update callback so it cannot run after the activity is destroyed.
        if (handler != null && updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first dismisses the help overlay and consumes the key; only without an overlay does
        // it reach the default handling.
        if (keyCode == event.KEYCODE_BACK) {
            if (helpOverlay != null) {
                ViewGroup root = findViewById(R.id.root);
                root.removeView(helpOverlay);
                helpOverlay = null;
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(this);
        if (locationManager != null) {
            if (locationListener != null) locationManager.removeUpdates(locationListener);
            try {
                // Below API 24 only the GpsStatus.NmeaListener overload exists, so it is called by
                // reflection. Any failure is swallowed so the rest of onPause still runs.
                if (Build.VERSION.SDK_INT < 24) {
                    LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class).invoke(locationManager, legacyNmeaListener);
                } else {
                    locationManager.removeNmeaListener(nmeaListener);
                }
            } catch (Exception e) {
            }
        }
        // Adds the leg from the saved position to the previous fix into the running total, but
        // only when a saved position exists.
        if (savedLatitude != 999 && savedLongitude != 999) {
            lastSegmentDistance = GeoMath.distanceMeters(savedLatitude, savedLongitude, previousLatitude, previousLongitude);
            totalDistance2 += lastSegmentDistance;
        }
        if (myDB == null || !myDB.isOpen()) {
            myDB = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        myDB.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "TOTALDISTANCETABLE " +
                        "(TotalDistance REAL, Lat REAL, Lng REAL);");
        ContentValues distanceValues = new ContentValues();
        distanceValues.put("TotalDistance", totalDistance2);
        distanceValues.put("Lat", currentLatitude);
        distanceValues.put("Lng", currentLongitude);
        // With an empty where clause this updates every row, but it never inserts. If
        // TOTALDISTANCETABLE has no row, nothing is stored.
        myDB.update("TOTALDISTANCETABLE", distanceValues, "", null);
        myDB.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "TIMETABLE " +
                        "(HOURS INTEGER, " +
                        "MINUTES INTEGER, " +
                        "SECONDS INTEGER);");
        Cursor timeCursor = myDB.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        // TIMETABLE keeps a single row: it is inserted the first time and overwritten afterwards.
        if (timeCursor.getCount() == 0) {
            myDB.execSQL("INSERT INTO TIMETABLE Values(" + elapsedHours + "," + elapsedMinutes + "," + blinkCounter + ")");
        } else if (timeCursor.getCount() != 0) {
            ContentValues timeValues = new ContentValues();
            timeValues.put("HOURS", elapsedHours);
            timeValues.put("MINUTES", elapsedMinutes);
            timeValues.put("SECONDS", blinkCounter);
            myDB.update("TIMETABLE", timeValues, "", null);
        }
        timeCursor.close();
        // onResume always starts a fresh ElapsedTimer, so the old one must be cancelled here or
        // two would tick at once.
        elapsedTimer.cancel();

        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Display display;

        // Hide the trail_statistics layout when the device is landscape.
        display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // Landscape hides the statistics panel; portrait leaves it as laid out.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            View v = findViewById(R.id.trail_statistics);
            v.setVisibility(View.GONE);
        }

        // If user selects NOAA nautical charts, show the raster tiles warning
        String mapKey = preferences.getString("map_pref", "openstreetmap");
        if (mapKey.equals("noaa_nautical_charts")) {
            NoaaWarningDialog.showRasterWarningWithCallback(this, mapView,
                    R.string.noaa_raster_warning);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are re-read on every resume so changes made in settings take effect without
        // recreating the activity.
        unitSystem = preferences.getString("unit_pref", "U.S.");
        mapOrientation = preferences.getInt("map_orientation", 0);
        measuringToolSet = preferences.getInt("tool_set", 0);
        arrowFlag = preferences.getBoolean("marker_animation_pref", true);
        if (arrowOverlay != null) {
            arrowOverlay.pulsing = arrowFlag;
        }

        if (measuringToolSet == 1) {
            distanceReport.setVisibility(View.VISIBLE);
            reticule.setVisibility(View.VISIBLE);
        } else {
            distanceReport.setVisibility(View.INVISIBLE);
            reticule.setVisibility(View.INVISIBLE);
        }

        // Orientation mode 1 swaps the arrow overlay for a centred heading marker. Any other mode
        // removes the heading marker if it is on the map.
        if (mapOrientation == 1) {
            if (arrowOverlay != null) mapView.removeView(arrowOverlay);
            if (headingMarker == null) {
                headingMarker = new g_2(mapView);
                headingMarker.a((c_2) null);
                headingMarker.a(getResources().getDrawable(R.drawable.here_on));
                headingMarker.a(0.5F, 0.5F);
            }
        } else {
            if (headingMarker != null && overlayList.contains(headingMarker)) {
                overlayList.remove(headingMarker);
                mapView.invalidate();
                headingMarker = null;
            }
        }

        // The preference is stored as a string and must hold an integer number of milliseconds, or
        // parseInt throws here.
        gpsSamplingFrequency = Integer.parseInt(preferences.getString("gps_sampling_frequency_pref", "1000"));
        // Dispatch an initial touch event
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        handleTouch(event);
        // The obtained event is recycled once handleTouch returns.
        event.recycle();
        try {
            // A minimum distance of 0 means updates arrive purely on the time interval.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsSamplingFrequency, 0, locationListener);
            if (Build.VERSION.SDK_INT < 24) {
                LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class).invoke(locationManager, legacyNmeaListener);
            } else {
                locationManager.addNmeaListener(nmeaListener);
            }
        } catch (Exception e) {
        }
        magneticMapControl = preferences.getBoolean("magnetic_map_control", false);
        boolean magnetReady = false;
        // The rotation vector sensor is preferred. Accelerometer plus magnetometer is the
        // fallback, and if neither registers, magnetic map control is switched off.
        if (magneticMapControl) {
            if (rotationSensor != null) {
                isTracking = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if (!isTracking) {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                magnetReady = sensorManager.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        if (!isTracking && !magnetReady) {
            magneticMapControl = false;
        }
        showPoints = preferences.getBoolean("enable_trail_markers", true);

        // Open or create the database that contains the waypoints table
        if (!myDB.isOpen()) {
            myDB = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        // Trail length is computed once per activity instance, and only when there are at least
        // two points to form a segment.
        if (trailPoints.size() > 1 && !distanceComputed) {
            CopyOnWriteArrayList<f_2> thinnedPoints = new CopyOnWriteArrayList<f_2>();
            thinnedPoints = thinPoints(trailPoints);
            displayMode = thinnedPoints.size();

            // Construct nice looking strings for total distance, based on the unit system
            String unitString = preferences.getString("unit_pref", "U.S.");
            computedTrailDistance = 0;
            f_2 point = null;
            boolean isFirst = true;
            // Walks consecutive pairs, so N points give N-1 segments. point always holds the
            // previous element when the next one is fetched.
            for (Iterator<f_2> it = trailPoints.iterator(); it.hasNext(); ) {
                if (isFirst) {
                    point = it.next();
                    isFirst = false;
                }
                // m() and n() values are divided by 1E6 before the distance call, e.g. 45123456
                // becomes 45.123456.
                double point1Lat = (double) point.m() / 1E6;
                double point1Lng = (double) point.n() / 1E6;
                if (it.hasNext()) {
                    point = it.next();
                    double point2Lat = (double) point.m() / 1E6;
                    double point2Lng = (double) point.n() / 1E6;
                    computedTrailDistance += GeoMath.distanceMeters(point1Lat, point1Lng, point2Lat, point2Lng);
                }
            }
            encodedTrailPath = g.d.b.a.a_2.a(thinnedPoints, 10);
            try {
                // If URL encoding fails, encodedTrailPath keeps the unencoded value.
                encodedTrailPath = URLEncoder.encode(encodedTrailPath, "UTF-8");
            } catch (Exception e) {

            }
            NumberFormat nf = NumberFormat.getInstance();
            // The default NumberFormat maximum is also 3 fraction digits, so the 4-digit rounding
            // below is shown to 3 digits: 12345.6 m becomes 12.3456 and then "12.346 km".
            nf.setMinimumFractionDigits(3);
            String distanceString;
            if (unitString.equals("S.I.")) {
                Double d = (double) Math.round((computedTrailDistance / 1000) * 10000);
                d /= 10000;
                distanceString = nf.format(d) + " km";
            } else if (unitString.equals("U.S.")) {
                // 0.000621371 is miles per metre, so 1609.34 m gives 1.0000 mi.
                Double d = (double) Math.round(computedTrailDistance * 0.000621371 * 10000);
                d /= 10000;
                distanceString = nf.format(d) + " mi";
            } else {
                // 0.000539957 is nautical miles per metre, shown with the "M" suffix; 1852 m gives
                // 1.0000 M.
                Double d = (double) Math.round(computedTrailDistance * 0.000539957 * 10000);
                d /= 10000;
                distanceString = nf.format(d) + " M";
            }
            // Truncated to whole metres, e.g. 1234.9 becomes 1234.
            totalDistance = (int) computedTrailDistance;
            baseDistance = computedTrailDistance;
            totalDistanceView.setText(distanceString);
            distanceComputed = true;
        }
        myDB.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "TOTALDISTANCETABLE " +
                        "(TotalDistance REAL, Lat REAL, Lng REAL);");
        myDB.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "TIMETABLE " +
                        "(HOURS INTEGER, " +
                        "MINUTES INTEGER, " +
                        "SECONDS INTEGER);");
        Cursor distanceCursor = myDB.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
        if (distanceCursor.moveToFirst()) {
            totalDistance2 = distanceCursor.getDouble(distanceCursor.getColumnIndex("TotalDistance"));
            // The stored position is used only when none is held in memory, so a position kept
            // across pause and resume is not overwritten.
            if (savedLatitude == 999 || savedLongitude == 999) {
                savedLatitude = distanceCursor.getDouble(distanceCursor.getColumnIndex("Lat"));
                savedLongitude = distanceCursor.getDouble(distanceCursor.getColumnIndex("Lng"));
                previousLatitude = savedLatitude;
                previousLongitude = savedLongitude;
            }
        }
        distanceCursor.close();
        Cursor timeCursor = myDB.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        if (timeCursor.moveToFirst()) {
            blinkCounter = timeCursor.getInt(timeCursor.getColumnIndex("SECONDS"));
            elapsedMinutes = timeCursor.getInt(timeCursor.getColumnIndex("MINUTES"));
            elapsedHours = timeCursor.getInt(timeCursor.getColumnIndex("HOURS"));
        }
        timeCursor.close();
        // A countdown of 999999999 ms is about 11.6 days at one tick per second. onFinish does
        // nothing, so the clock stops advancing after that.
        elapsedTimer = new ElapsedTimer(999999999, 1000, this);
        elapsedTimer.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mapView != null) {
            bundle.putDouble("zoom_level", mapView.getZoomLevelDouble());
            bundle.putBoolean("usingMbTiles", usingMbTiles);
            f_2 g = (f_2) mapView.getMapCenter();
            double centerLatitude = g.e();
            double centerLongitude = g.f();
            bundle.putDouble("centerLat", centerLatitude);
            bundle.putDouble("centerLng", centerLongitude);
            bundle.putString("lastMapSelection", lastMapSelection);
            bundle.putBoolean("autoCenterOn", autoCenterOn);
            bundle.putDouble("myLatitude", latitude);
            bundle.putDouble("myLongitude", longitude);
            View showhidebutton = findViewById(R.id.show_hide_markers_button);
            String showHide = (String) showhidebutton.getTag();
            boolean showingMarkers;
            // The marker visibility is read back from the button's tag; any tag other than
            // "showing" is saved as hidden.
            if (showHide.equals("showing")) {
                showingMarkers = true;
            } else {
                showingMarkers = false;
            }
            bundle.putBoolean("showMarkers", showingMarkers);
            if (addedTrailNames != null) bundle.putStringArrayList("addedTrails", addedTrailNames);
            bundle.putString("nameOfTrailTableInProgress", trailTableInProgress);
            bundle.putBoolean("mayResumeRecordingWithoutExiting", mayResumeRecording);
            bundle.putString("tableNameFromExtras", extraTableName);
            bundle.putString("trailNameFromExtras", extraTrailName);
            bundle.putString("waypointName", waypointName);
            bundle.putBoolean("waypointPictureTaken", waypointPictureTaken);
            bundle.putString("pathToPictureFile", pathToPictureFile);
        }
    }
}
