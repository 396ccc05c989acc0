package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.oscim.android.MapView;

public class MapsforgeTrail3D extends AppCompatActivity implements SensorEventListener, TrailDialogListener, FontSizeDialog.FontSizeListener {

    private static class LoadingHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a finished activity alive; messages arriving
         * after it is collected are dropped.
         */
        private WeakReference<MapsforgeTrail3D> activityRef;
        /*constructor*/
        public LoadingHandler(MapsforgeTrail3D activity) {
            this.activityRef = new WeakReference<MapsforgeTrail3D>(activity);
        }
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            super.handleMessage(msg);
            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Any exception while hiding the scrim is swallowed, leaving the scrim as it was.
            try {
                activity.findViewById(R.id.loading_scrim).setVisibility(View.GONE);

            } catch (Exception e) {
                //whoops
            }
        }
    }

    @TargetApi(24)
    private static class NmeaMessageListener implements OnNmeaMessageListener {
        public WeakReference<MapsforgeTrail3D> activityRef;
        /*constructor*/
        public NmeaMessageListener(MapsforgeTrail3D activity) {
            this.activityRef = new WeakReference<MapsforgeTrail3D>(activity);
        }

        @Override
        public void onNmeaMessage(String message, long l) {
            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            String rawString = message;
            // Both the GPS-only and the multi-constellation talker IDs carry GGA fix data;
            // contains matches the tag anywhere in the message, not only at its start.
            if (rawString.contains("$GPGGA") || rawString.contains("$GNGGA")) {
                /*Check for altitude*/

                String[] ggaSection;
                ggaSection = rawString.split(",");

                // Index 9 is read below, so fewer than ten fields would throw
                // ArrayIndexOutOfBoundsException.
                if (ggaSection.length < 10) {
                    return;
                }

                // the tenth field of a GGA sentence holds the altitude
                String alString = ggaSection[9];
                // A blank or non-numeric altitude field throws here and leaves lastAltitude and
                // altitudeKnown as they were.
                try {
                    activity.lastAltitude = Double.parseDouble(alString);
                    activity.altitudeKnown = true;

                } catch (NumberFormatException e) {
                    //whoops;
                }
            }
        }
    }

    /**
     * Counterpart of NmeaMessageListener for the GpsStatus API used before API 24, with the same
     * GGA altitude parsing.
     */
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
        public WeakReference<MapsforgeTrail3D> activityRef;
        /*constructor*/
        public LegacyNmeaListener(MapsforgeTrail3D activity) {
            this.activityRef = new WeakReference<MapsforgeTrail3D>(activity);
        }

        @Override
        public void onNmeaReceived(long timestamp, String message) {
            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            String rawString = message;
            if (rawString.contains("$GPGGA") || rawString.contains("$GNGGA")) {
                /*Check for altitude*/

                String[] ggaSection;
                ggaSection = rawString.split(",");

                if (ggaSection.length < 10) {
                    return;
                }

                // the tenth field of a GGA sentence holds the altitude
                String alString = ggaSection[9];
                try {
                    activity.lastAltitude = Double.parseDouble(alString);
                    activity.altitudeKnown = true;

                } catch (NumberFormatException e) {
                    //whoops;
                }
            }
        }

    }

    /**
     * Counts elapsed time by ticks; onFinish does nothing, so counting simply stops when
     * timerDuration runs out.
     */
    public static class ElapsedTimer extends CountDownTimer {
        public WeakReference<MapsforgeTrail3D> activityRef;
        /*constructor*/
        public ElapsedTimer(long timerDuration, long interval, MapsforgeTrail3D activity) {
            super(timerDuration, interval);
            this.activityRef = new WeakReference<MapsforgeTrail3D>(activity);
        }

        @Override
        public void onTick(long l) {
            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Each tick adds one second whatever interval was passed in; seconds and minutes stay
            // within 0..59 and roll into the next unit, so 0:59:59 becomes 1:00:00.
            if (activity.seconds < 59) {
                activity.seconds++;
            }
            else {
                activity.seconds = 0;
                activity.minutes++;
            }
            // minutes reaches 60 only through the rollover above and is reset at once.
            if (activity.minutes == 60) {
                activity.minutes = 0;
                activity.hours++;
            }
            activity.updateIndicatorImage();
        }

        @Override
        public void onFinish() {

        }
    }

    public static class TrailPathLayer extends org.oscim.layers.vector.PathLayer {
        public TrailPathLayer(org.oscim.map.Map map, int lineColor, float lineWidth) {
            super(map, lineColor, lineWidth);
        }
    }

    public Context activityContext;
    private View[] fadeViews;
    private LoadTrailTask loadTrailTask;
    private HereMarkerOverlay hereMarkerOverlay;
    private org.oscim.core.GeoPoint lowestPoint;
    private ArrayList<org.oscim.core.GeoPoint> draftingPoints;
    private org.oscim.core.GeoPoint highestPoint;
    private ArrayList<String> addedTrails;
    private LoadWaypointsTask pointLoadTask;
    private BubbleBuildTask overlayTask;
    private MapOptionsHelper mapOptionsHelper;
    private TrailLoadTask pathLoadTask;
    public String tableName;
    public String trailName;
    private RelativeLayout mapOverlayLayout;
    private TextView distanceReport;
    private double lastDistance;
    private org.oscim.layers.vector.PathLayer measureOverlay;
    public int minutes;
    private LoadingHandler loadingHandler;
    public MapView mapView;
    public int seconds;
    public org.oscim.map.Map map;
    public int hours;
    private View panelTop;
    public ElapsedTimer timer;
    private MapFileTileSource tileLayer;
    public ImageView arrowImage;
    private MapFileTileSource overlayTileLayer;
    public Drawable markerDrawable;
    private MultiMapFileTileSource locationOverlay;
    public Drawable arrowDrawable;
    private org.oscim.layers.tile.vector.VectorTileLayer overlayLayer;
    public double distanceSum;
    public double lastSegmentDistance;
    private TextView coordinatesText;
    private View panelRight;
    private View mapLayersButton;
    private View buttonPanel;
    private View controlPanel;
    private View[] animatedViews;
    public CopyOnWriteArrayList<org.oscim.core.GeoPoint> trailPoints;
    public SensorManager sensorManager;
    public MenuItem recordMenuItem;
    public Sensor magnetometer;
    private float density;
    public Sensor accelerometer;
    public SharedPreferences prefs;
    public float[] accelValues;
    public float[] magnetValues;
    public LocationManager locationManager;
    public GeomagneticField geomagneticField;
    public org.oscim.core.GeoPoint startPoint;
    public LocationUpdateListener locationListener;
    private Sensor orientationSensor;
    public org.oscim.core.GeoPoint currentPoint;
    public org.oscim.core.GeoPoint destinationPoint;
    public String label;
    public LegacyNmeaListener legacyNmeaListener;
    private LinearCompassView linearCompassView;
    @TargetApi(24)
    public NmeaMessageListener nmeaListener;
    public ImageView compassView;
    private Display display;
    public String trailLabel;
    private int layerIndex;
    public Runnable pendingUpdate;
    public Handler handler;
    private SQLiteDatabase database;
    public AlphaAnimation fadeAnimation;
    private AddWaypointsTask markerTask;
    public AlphaAnimation fadeAnimation2;
    private org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> markerLayer;
    private View overlayView;
    private TrailPathLayer trailLayer;
    public CopyOnWriteArrayList<Integer> altitudes;
    public double waypointLatitude = 999.0;
    public double waypointLongitude = 999.0;
    private boolean active = false;
    public String coordinateFormat = "degrees";
    /**
     * 999.0 lies outside any valid latitude or longitude and marks that no fix is known yet;
     * centerMap and drafting test for it before building a position.
     */
    public double latitude = 999.0;
    public double longitude = 999.0;
    public int counter = 0;
    public long lastUpdateTime = 0L;
    public long lastUpdateTime2 = 0L;
    public float azimuth = 0.0F;
    public float pitch = 0.0F;
    /**
     * Starting far off screen makes the first move pass the distance threshold and draw the line.
     */
    public float lastTouchX = -99999.0F;
    public float lastTouchY = -99999.0F;
    public boolean autoCenterOn = false;
    public boolean animating = false;
    public float bearing2 = 0.0F;
    public long centerUntil = 0L;
    public boolean notOnMapMessage = false;
    public boolean firstTime = true;
    public org.oscim.core.GeoPoint center = null;
    public String caption = "";
    public float bearingOffset = 0.0F;
    public float magneticDeclination = 0.0F;
    private String unitSystem = "U.S.";
    private boolean drafting = false;
    private boolean firstRun = true;
    public ThemeFile renderTheme = VtmThemes.OSMARENDER;
    public Float[] coordinateCache = new Float[2];
    private boolean compassInitialized = false;
    private float[] orientationValues = new float[5];
    public float lowPassAlpha = 0.09f;
    public String headingMode = "trueheading";
    public float bearing = 0.0F;
    public boolean compassEnabled = false;
    private boolean magneticSensorAvailable = false;
    private boolean magneticMapControl = false;
    private int altitude = -999;
    private int mapOrientation = 0;
    private float compassRotation = 0.0F;
    private boolean animationFinished = true;
    private double defaultZoom = 13.0;
    public boolean recording = false;
    public int sampleCount = 1;
    public double minLatitude = 999.0;
    public double maxLatitude = 999.0;
    public double lastLatitude = 999.0;
    public double lastLongitude = 999.0;
    public String activeTable = "";
    public String currentTableName = "";
    public boolean mayResumeRecording = false;
    public String noTrailCode = "NoTrail_code_3763";
    public String waypointName = "";
    public double baseDistance = 0.0;
    public double firstRecordedLng = 0.0;
    public String distanceLabel = "mi";
    public double lastAltitude = -1000.0;
    public boolean altitudeKnown = false;
    public boolean hasAltitude = true;
    private boolean mapCorrupted = false;
    private boolean isLoading = false;
    public Dialog accuracyDialog = null;
    private String pathToPictureFile = null;
    public int photoCount = 0;
    public boolean coordsVisible = true;
    private boolean waypointPictureTaken = false;
    private double lastDeclination = 0.0;

    /**
     * Does nothing until the map exists and both coordinates hold a fix.
     */
    public void centerMap(View view) {
        if (map != null) {
            double longitude = this.longitude;
            if (longitude != 999.0) {
                double latitude = this.latitude;
                if (latitude != 999.0) {
                    org.oscim.core.GeoPoint position = new org.oscim.core.GeoPoint(latitude, longitude);
                    // centerUntil is set 550 ms ahead, a window that outlasts the 300 ms animation
                    // started next.
                    centerUntil = SystemClock.elapsedRealtime() + 550L;
                    map.a().a(300L, position);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The superclass sees every event first so the map still handles the gesture; this method
        // returns false in every case and only updates the drafting line on ACTION_MOVE while
        // drafting is on and a map, a fix and the measure overlay exist.
        super.dispatchTouchEvent(event);
        handleTouch(event);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!drafting) {
                return false;
            }
            if (map != null && latitude != 999.0 && longitude != 999.0 && measureOverlay != null) {
                float rawY = event.getRawY();
                float rawX = event.getRawX();
                // redraw the drafting line only after the finger has moved far enough
                if (Math.abs(lastTouchX - rawX) > density / 4.0F || Math.abs(lastTouchY - rawY) > density / 4.0F) {
                    lastTouchX = rawX;
                    lastTouchY = rawY;
                    org.oscim.core.GeoPoint target = getMapCenter();
                    org.oscim.core.GeoPoint position = new org.oscim.core.GeoPoint(latitude, longitude);
                    if (drafting) {
                        // The drafting line always holds exactly two points: the current fix, then
                        // the map center.
                        draftingPoints.clear();
                        draftingPoints.add(position);
                        draftingPoints.add(target);
                        measureOverlay.b(draftingPoints);
                        // The contains check adds the overlay once, so repeated moves do not stack
                        // duplicate layers.
                        if (!map.k().contains(measureOverlay)) {
                            map.k().add(measureOverlay);
                        }
                    }
                    double distanceMeters = GeoCalculations.distance(latitude, longitude, target.g(), target.h());
                    int bearingDegrees = (int) Math.round(GeoCalculations.bearing(latitude, longitude, target.g(), target.h()));
                    if (unitSystem.equals("S.I.")) {
                        TextView view = distanceReport;
                        // Meters to kilometers rounded to two decimals: 1234 m gives round(123.4)
                        // = 123, shown as 1.23 km.
                        double rounded = Math.round(distanceMeters * 100.0 / 1000.0);
                        view.setText(rounded / 100.0 + " km\n" + bearingDegrees + "\u00b0");
                    } else if (unitSystem.equals("U.S.")) {
                        TextView view = distanceReport;
                        // 0.000621371 miles per meter; 1609 m gives round(99.98) = 100, shown as
                        // 1.0 mi.
                        double rounded = Math.round(distanceMeters * 0.000621371 * 100.0);
                        view.setText(rounded / 100.0 + " mi\n" + bearingDegrees + "\u00b0");
                    } else {
                        TextView view = distanceReport;
                        // Any unit system other than "S.I." or "U.S." falls through to nautical
                        // miles at 0.000539957 per meter; 1852 m gives round(99.9999) = 100, shown
                        // as 1.0 M.
                        double rounded = Math.round(distanceMeters * 0.000539957 * 100.0);
                        view.setText(rounded / 100.0 + " M\n" + bearingDegrees + "\u00b0");
                    }
                }
            }
        }
        return false;
    }

    public void handleDrafting(View view) {
        String tag = (String) view.getTag();
        ImageView draftingButton = (ImageView) view;
        View reticule = findViewById(R.id.reticule);
        TextView mapMessage = (TextView) findViewById(R.id.map_message);
        // prefs may not be assigned yet; it is loaded here because both branches commit the
        // drafting flag.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // The button's tag holds the current state; "drafting_on" turns drafting off and any other
        // tag turns it on.
        if (tag.equals("drafting_on")) {
            view.setTag("drafting_off");
            drafting = false;
            draftingButton.setImageResource(R.drawable.compass_drafting_off);
            removeDraftingLine();
            reticule.setVisibility(View.INVISIBLE);
            // commit writes synchronously, so map_drafting is stored before the method continues.
            prefs.edit().putBoolean("map_drafting", false).commit();
            mapMessage.setText(getString(R.string.your_current_position));
            TextView report = distanceReport;
            if (report != null) {
                report.setText("");
                distanceReport.setVisibility(View.INVISIBLE);
            }
            org.oscim.map.Map currentMap = map;
            if (currentMap != null) {
                currentMap.e().b(true);
            }
        } else {
            view.setTag("drafting_on");
            drafting = true;
            mapMessage.setText("");
            org.oscim.map.Map currentMap = map;
            if (currentMap != null) {
                currentMap.e().b(true);
                map.g().b(0.0F);
                map.o().b(0.0F);
                map.b(true);
                map.e().b(false);
            }
            draftingButton.setImageResource(R.drawable.compass_drafting);
            reticule.setVisibility(View.VISIBLE);
            org.oscim.core.GeoPoint position = null;
            prefs.edit().putBoolean("map_drafting", true).commit();
            double currentLatitude = latitude;
            // Only latitude is tested for the 999.0 value; without a fix no line is drawn, but the
            // readout is still shown.
            if (currentLatitude != 999.0) {
                position = new org.oscim.core.GeoPoint(currentLatitude, longitude);
            }
            org.oscim.map.Map layersMap = map;
            // Without a map the method ends here and showDraftingReadout is skipped.
            if (layersMap == null) {
                return;
            }
            AbstractList layers = layersMap.k();
            if (position != null && layers != null && measureOverlay != null) {
                org.oscim.core.GeoPoint target = getMapCenter();
                List<org.oscim.core.GeoPoint> linePoints = measureOverlay.g();
                // A null list from measureOverlay.g() is replaced by a new one; either way it ends
                // up holding just the position and the map center.
                if (linePoints == null) {
                    linePoints = new ArrayList<>();
                }
                linePoints.clear();
                linePoints.add(position);
                linePoints.add(target);
                measureOverlay.a(linePoints);
                if (!layers.contains(measureOverlay)) {
                    layers.add(measureOverlay);
                }
            }
            showDraftingReadout();
        }
    }

    public void handleRotation(View view) {
        ImageView rotationButton = (ImageView) view;
        String tag = (String) rotationButton.getTag();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int orientationAngle;
        // Rotation 0 and 2 are the natural and upside-down orientations; 1 and 3 are the sideways
        // ones.
        if (rotation != 0 && rotation != 2) {
            orientationAngle = 90;
        } else {
            orientationAngle = 0;
        }
        if (orientationAngle != 0) {
            if (orientationAngle == 90) {
                if (tag.equals("allow_rotation")) {
                    rotationButton.setTag("dont_allow_rotation");
                    rotationButton.setImageResource(R.drawable.dont_rotate_screen);
                    // Rotation 1 locks to SCREEN_ORIENTATION_LANDSCAPE (0) and rotation 3 to
                    // SCREEN_ORIENTATION_REVERSE_LANDSCAPE (8).
                    if (rotation == 1) {
                        setRequestedOrientation(0);
                    } else {
                        setRequestedOrientation(8);
                    }
                } else {
                    rotationButton.setTag("allow_rotation");
                    rotationButton.setImageResource(R.drawable.rotate_screen);
                    // 4 is SCREEN_ORIENTATION_SENSOR, which hands rotation back to the sensor.
                    setRequestedOrientation(4);
                }
            }
        } else if (tag.equals("allow_rotation")) {
            rotationButton.setTag("dont_allow_rotation");
            rotationButton.setImageResource(R.drawable.dont_rotate_screen);
            // In the upright case the lock is always SCREEN_ORIENTATION_PORTRAIT (1), even when
            // the display is upside down.
            setRequestedOrientation(1);
        } else {
            rotationButton.setTag("allow_rotation");
            rotationButton.setImageResource(R.drawable.rotate_screen);
            setRequestedOrientation(4);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 100 continues, and only when photo_coord_pref is on (default true) and a
        // picture path was stored; the waypoint coordinates and name go to PictureActivity, whose
        // result returns under request code 80.
        if (requestCode == 100 && prefs.getBoolean("photo_coord_pref", true) && pathToPictureFile != null) {
            Intent pictureIntent = new Intent(this, PictureActivity.class);
            pictureIntent.putExtra("pathToPictureFile", pathToPictureFile);
            pictureIntent.putExtra("waypointLat", waypointLatitude);
            pictureIntent.putExtra("waypointLng", waypointLongitude);
            pictureIntent.putExtra("waypointName", waypointName);
            startActivityForResult(pictureIntent, 80);
        }
    }
}
