package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import app.maps.tiles.p;

import g.d.e.d_2;
import g.d.f.f_2;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.g_2;
import org.osmdroid.views.g.h;
import org.osmdroid.views.g.i;
import org.osmdroid.views.g.q;

public class OsmdroidTrailII extends AppCompatActivity implements d_2, MapViewListener, SensorEventListener, FontSizeDialog.FontSizeListener, b.c.a.b.a_2, p {

    private ArrayList<g_2> markerList;
    private MarkerLoadTask backgroundTask;
    private PointLoadTask addTrailTask;
    private f_2 minAltitudePoint;
    private ArrayList<f_2> linePoints;
    private f_2 maxAltitudePoint;
    private org.osmdroid.views.g.p mapOverlay;
    private String trailName;
    private String tableName;
    private ElevationFetcher elevationTask;
    private TrailLoadTask trailLoadTask;
    private String extraTrailName;
    private RelativeLayout helpOverlay;
    private f_2 currentPoint;
    private String extraTableName;
    private q trailPolyline;
    private ArrayList<q> routePolylines;
    private q extraTrailPolyline;
    private ArrayList<q> extraPolylines;
    private b.c.a.b.z tileLayer;
    private q measuringPolyline;
    private g_2 headingMarker;
    private SQLiteDatabase database;
    private ImageView compassImage;
    private LegacyNmeaListener legacyNmeaListener;
    @TargetApi(Build.VERSION_CODES.N)
    private GgaAltitudeListener nmeaListener;
    private LinearCompassView compassView;
    private CopyOnWriteArrayList<f_2> trailPoints;
    private CopyOnWriteArrayList<Integer> trailAltitudes;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magnetometerSensor;
    private int elapsedMinutes;
    private float[] accelValues;
    private int elapsedSeconds;
    private float[] magValues;
    private int elapsedHours;
    private GeomagneticField geomagneticField;
    private ElapsedTimer elapsedTimer;
    private MapView mapView;
    private Sensor rotationSensor;
    private ImageView reticule;
    private List<h> overlayList;
    private Drawable hereDrawable;
    private g.d.a.b_2 mapController;
    private Drawable locationIcon;
    private f_2 centerPoint;
    private f_2 mapCenter;
    private double totalDistance;
    private SharedPreferences preferences;
    private double segmentDistance;
    private double previousLatitude;
    private double previousLongitude;
    private View[] animatedViews;
    private NumberFormat distanceFormat;
    private Display display;
    private long lastAnimationTime;
    private TextView totalDistanceView;
    private Runnable updateRunnable;
    private View arrowView;
    private Handler handler;
    private CompassArrowView arrowOverlay;
    private MenuItem menuItem;
    private AlphaAnimation fadeInAnimation;
    private Location lastLocation;
    private Uri photoUri;
    private AlphaAnimation fadeOutAnimation;
    private AlphaAnimation fadeInAnimation2;
    private TextView distanceReport;
    private TrailOverlay trailOverlay;
    private AlphaAnimation fadeOutAnimation2;
    private TrailMarkerOverlay trailMarkerOverlay;
    private LocationManager locationManager;
    private Drawable markerDrawable;
    private i locationOverlay;
    private GpsLocationListener locationListener;
    private CompassRenderer compassRenderer;
    private ArrayList<String> addedTrailNames;
    private View[] blinkViews;
    private String encodedTrailPath;
    private int displayMode;
    private String coordinateFormat = "degrees";
    private boolean autoCenterOn = false;
    private boolean animating = false;
    /**
     * Both coordinates start at 999, outside any valid latitude or longitude, so 999 marks "no fix
     * yet".
     */
    private double latitude = 999.0;
    private double longitude = 999.0;
    private long lastUpdateTime = 0L;
    private long lastBearingTime = 0L;
    private float bearing = 0.0F;
    private float previousBearing = 0.0F;
    private float prevTouchX = -99999.0F;
    private float prevTouchY = -99999.0F;
    private String unitSystem = "U.S.";
    private boolean compassEnabled = false;
    private float currentRotation = 0.0F;
    private float targetRotation = 0.0F;
    private final g.d.f.a_2 northAmericaBounds = new g.d.f.a_2(85.029282, -14.0, 33.797408, -179.9);
    private final g.d.f.a_2 europeBounds = new g.d.f.a_2(70.680575, 45.0, 36.586127, -10.473632);
    private String lastMapSelection = "openstreetmap";
    private boolean compassReady = false;
    private Float[] rotationValues = new Float[2];
    private boolean useRotationVector = false;
    private float[] headingSamples = new float[5];
    private float compassSensitivity = 0.09F;
    private String headingMode = "trueheading";
    private float declination = 0.0F;
    private boolean mapRotated = false;
    private boolean paused = false;
    private int altitude = -999;
    private int mapOrientation = 0;
    private float touchY = 0.0F;
    private boolean arrowFlag = true;
    private int measuringToolSet = 0;
    private boolean animationIdle = true;
    private long lastTouchTime = 0L;
    private boolean showPoints = true;
    private String statusText = "";
    private String trailTableInProgress = "NoTrail_code_3763";
    private boolean recordingTrail = false;
    private String waypointName = "";
    private boolean photoPending = false;
    private Dialog activeDialog = null;
    private String pathToPictureFile = null;
    private int updateInterval = 1000;
    private boolean backgroundCancelFlag = false;
    private double segmentTotal = 0.0;
    private int segmentCount = 1;
    private double minLatitude = 999.0;
    private double maxLatitude = 999.0;
    private double minLongitude = 999.0;
    private double maxLongitude = 999.0;
    private String distanceUnit = "mi";
    private f_2 selectedPoint = null;
    private double baseDistance = 0.0;
    private boolean firstLayout = true;
    /**
     * Stays -1000 with nmeaAltitudeFixed false until the first GGA sentence with a numeric
     * altitude is parsed.
     */
    private double nmeaAltitude = -1000.0;
    private boolean nmeaAltitudeFixed = false;
    private boolean followLocation = true;
    private boolean hasAltitude = false;
    private boolean mapLoaded = false;
    private double distanceOffset = 0.0;
    private double lastElevation = 0.0;




    public void centerMap(View view) {
        if (mapView == null)
            return;
        // Without a fix there is nothing to center on, so the map is left where it is.
        if (latitude == 999 || longitude == 999)
            return;


        f_2 aPoint = new f_2(latitude, longitude);
        mapView.getController().a(aPoint);

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Every touch goes to handleTouch before any view sees it. Only ACTION_MOVE also refreshes
        // the trail display, and this happens before the event is dispatched.
        handleTouch(event);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            updateTrailDisplay();
        }
        // Call the superclass's dispatchTouchEvent method
        boolean result = super.dispatchTouchEvent(event);
        return result;
    }



    public void handleRotation(View view) {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // A 40 ms pulse as touch feedback. It needs the VIBRATE permission.
        v.vibrate(40);


        ImageView button = (ImageView) view;
        // The button's tag must be a String holding "allow_rotation" or "dont_allow_rotation".
        // Each press flips it and swaps the icon to match.
        String buttonPyramid = (String) button.getTag();
        int orientation = display.getRotation();
        int standardOrientation;


        // The four display rotations collapse into two groups. 0 and 180 count as portrait, 90 and
        // 270 as landscape.
        switch (orientation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                standardOrientation = 90;
                break;
            default:
                standardOrientation = 0;
        }


        switch (standardOrientation) {
            case 0:
                if (buttonPyramid.equals("allow_rotation")) {
                    button.setTag("dont_allow_rotation");
                    button.setImageResource(R.drawable.dont_rotate_screen);
                    // Locking from the portrait group always requests plain portrait, even when
                    // the display is at ROTATION_180.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else {
                    button.setTag("allow_rotation");
                    button.setImageResource(R.drawable.rotate_screen);
                    // Unlocking hands orientation back to the sensor in either group.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
            case 90:
                if (buttonPyramid.equals("allow_rotation")) {
                    button.setTag("dont_allow_rotation");
                    button.setImageResource(R.drawable.dont_rotate_screen);
                    // Locks to the side the device is held on now: ROTATION_90 maps to landscape
                    // and ROTATION_270 to reverse landscape, so the screen does not flip when
                    // locking.
                    if (orientation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }


                } else {
                    button.setTag("allow_rotation");
                    button.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
        }
    }

    private static class ElapsedTimer extends CountDownTimer {
        /**
         * Held weakly so a running timer does not keep a finished activity in memory; ticks after
         * the activity is collected do nothing.
         */
        private WeakReference<OsmdroidTrailII> activityRef;

        public ElapsedTimer(long toTime, long delay, OsmdroidTrailII activity) {
            super(toTime, delay);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTick(long l) {
            OsmdroidTrailII activity = activityRef.get();
            if (activity == null) return;

            // Seconds stay in 0..59. Example: on the tick after 0:59, seconds become 0 and minutes
            // become 1.
            if (activity.elapsedSeconds < 59) {
                activity.elapsedSeconds += 1;
            } else {
                activity.elapsedSeconds = 0;
                activity.elapsedMinutes += 1;
            }

            // Minutes roll over at 60 into hours. Hours have no upper bound.
            if (activity.elapsedMinutes == 60) {
                activity.elapsedMinutes = 0;
                activity.elapsedHours += 1;
            }

            // Runs once per tick, after the counters have been advanced.
            activity.toggleRecordIcon();
        }

        @Override
        public void onFinish() {
            // No-op
        }
    }


    /**
     * OnNmeaMessageListener exists only from API 24 (N), so this class must only be registered on
     * those devices.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static class GgaAltitudeListener implements OnNmeaMessageListener {
        WeakReference<OsmdroidTrailII> activity;

        public GgaAltitudeListener(OsmdroidTrailII activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaMessage(String nmeaMessage, long timestamp) {
            OsmdroidTrailII activity = this.activity.get();
            if (activity == null) return;

            // In a GGA sentence the tenth field holds the altitude
            if (nmeaMessage.contains("$GPGGA") || nmeaMessage.contains("$GNGGA")) {
                // After splitting on commas, pieces[0] is the sentence tag, so index 9 is the
                // altitude. Java's split drops trailing empty fields, so a short sentence can have
                // fewer than 10 pieces; the length check avoids an index exception.
                String[] pieces = nmeaMessage.split(",");
                if (pieces.length < 10) return;
                String rawAltitude = pieces[9];
                try {
                    // An empty or non-numeric altitude field throws NumberFormatException. The
                    // last good value and the fixed flag are then left as they were.
                    activity.nmeaAltitude = Double.parseDouble(rawAltitude);
                    activity.nmeaAltitudeFixed = true;

                } catch (NumberFormatException ex) {
                    // Leave fields empty
                }
            }
        }
    }


    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
        WeakReference<OsmdroidTrailII> activity;

        public LegacyNmeaListener(OsmdroidTrailII activity) {
            this.activity = new WeakReference<>(activity);
        }


        @Override
        public void onNmeaReceived(long timestamp, String nmeaString) {
            OsmdroidTrailII activity = this.activity.get();
            if (activity == null) return;
            // Same GGA parsing as GgaAltitudeListener, for the NmeaListener interface used before
            // API 24.
            if (nmeaString.contains("$GPGGA") || nmeaString.contains("$GNGGA")) {
                String[] pieces = nmeaString.split(",");
                if (pieces.length < 10) return;
                String rawAltitude = pieces[9];
                try {
                    activity.nmeaAltitude = Double.parseDouble(rawAltitude);
                    activity.nmeaAltitudeFixed = true;
                } catch (NumberFormatException ex) {
                    // Leave fields empty
                }
            }
        }

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 100 go on, and only while photo_coord_pref is on (true if
        // unset). A null picture path skips the step.
        if (requestCode == 100 && preferences.getBoolean("photo_coord_pref", true)) {
            if (pathToPictureFile != null) {
                Intent pictureIntent = new Intent(OsmdroidTrailII.this, PictureActivity.class);
                pictureIntent.putExtra("pathToPictureFile", pathToPictureFile);
                // The current latitude and longitude are sent as they stand. They can still be the
                // 999 no-fix values.
                pictureIntent.putExtra("waypointLat", latitude);
                pictureIntent.putExtra("waypointLng", longitude);
                pictureIntent.putExtra("waypointName", waypointName);
                // PictureActivity is started for request code 80. That result does not pass the
                // request-code-100 check above, so it is not forwarded again.
                startActivityForResult(pictureIntent, 80);
            }
        }
    }

}
