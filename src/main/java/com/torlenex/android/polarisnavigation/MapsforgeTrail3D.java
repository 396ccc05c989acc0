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
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.AlertDialog;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import androidx.appcompat.widget.SwitchCompat;
import org.oscim.scalebar.MapScaleBarLayer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Locale;
import org.oscim.renderer.GLViewport;
import android.content.ContentValues;
import android.hardware.SensorEvent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.Surface;
import android.view.ViewGroup;
import java.util.Date;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import java.util.Random;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import androidx.core.content.FileProvider;
import androidx.core.view.MotionEventCompat;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;
import android.app.Activity;
import java.net.URLEncoder;
import android.location.LocationListener;
import com.torlenex.android.polarisnavigation.R;

/**
 * Besides the activity lifecycle, it receives raw sensor events for the compass, callbacks for
 * trails being added to or removed from the overlay list, and the font-size slider's arrow
 * callback, which it leaves empty.
 */
public class MapsforgeTrail3D extends AppCompatActivity implements SensorEventListener, TrailDialogListener, FontSizeSlider.OnArrowVisibilityListener {

    /**
     * Hides the loading scrim once loadMapFile's worker thread has applied a render theme; any
     * message does this, whatever its what value. It is built in onCreate through the no-argument
     * Handler constructor, so it runs on the main thread's looper. It holds the activity weakly,
     * so a message still queued after the screen is gone finds nothing and returns.
     */
    private static class LoadingHandler extends Handler {
        private WeakReference<MapsforgeTrail3D> activityRef;
        /*constructor*/
        public LoadingHandler(MapsforgeTrail3D activity) {
            this.activityRef = new WeakReference<MapsforgeTrail3D>(activity);
        }
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            super.handleMessage(msg);
            // A collected activity means the screen is gone and there is no scrim left to hide.
            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                activity.findViewById(R.id.loading_scrim).setVisibility(View.GONE);

            } catch (Exception e) {
                //whoops
            }
        }
    }

    /**
     * Reads altitude from NMEA sentences on API 24 and later, where onResume registers it with
     * addNmeaListener and onPause removes it. Only GGA sentences with either talker prefix are
     * parsed. The number in the tenth comma-separated field goes to lastAltitude and altitudeKnown
     * is set, after which the location listener stops overwriting lastAltitude with the fix
     * altitude.
     */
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
            // The prefix may appear anywhere in the string. Example: a sentence whose fields 0 to
            // 9 are $GNGGA, time, lat, N, lng, E, 1, 09, 0.8, 312.6 splits into at least ten parts
            // and sets lastAltitude to 312.6.
            if (rawString.contains("$GPGGA") || rawString.contains("$GNGGA")) {
                /*Check for altitude*/

                String[] ggaSection;
                ggaSection = rawString.split(",");

                // A sentence cut short has fewer than ten fields; returning here avoids an index
                // error and keeps the previous altitude.
                if (ggaSection.length < 10) {
                    return;
                }

                // the tenth field of a GGA sentence holds the altitude
                String alString = ggaSection[9];
                // An empty or non-numeric altitude field makes parseDouble throw; both fields then
                // keep their earlier values, so one bad sentence never clears a known altitude.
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
     * Same GGA altitude parsing as NmeaMessageListener, for devices below API 24. onResume and
     * onPause reach the platform method that accepts this listener type by reflection instead of
     * calling it directly.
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
     * Drives the elapsed-time clock kept in the activity's hours, minutes and seconds fields.
     * onResume starts it with 999999999 ms and a 1000 ms interval, about 11.6 days of one-second
     * ticks, after loading the stored clock. onPause and onDestroy cancel it, and onFinish does
     * nothing.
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
            // Carry between units: 0:59:59 plus one tick gives seconds 0 and minutes 60, and the
            // check below turns that into 1:00:00. Hours are never wrapped.
            if (activity.seconds < 59) {
                activity.seconds++;
            }
            else {
                activity.seconds = 0;
                activity.minutes++;
            }
            if (activity.minutes == 60) {
                activity.minutes = 0;
                activity.hours++;
            }
            // Each tick also blinks the recording light, which reads the seconds value just set.
            activity.updateIndicatorImage();
        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Adds nothing to PathLayer. LoadTrailTask uses it for the main trail line, and the location
     * listener replaces its points as recorded fixes arrive.
     */
    public static class TrailPathLayer extends org.oscim.layers.vector.PathLayer {
        public TrailPathLayer(org.oscim.map.Map map, int lineColor, float lineWidth) {
            super(map, lineColor, lineWidth);
        }
    }

    public Context activityContext;
    /**
     * Controls that handleTouch fades in on touch and FadeOutTask fades out again; filled in
     * onCreate.
     */
    private View[] fadeViews;
    private LoadTrailTask loadTrailTask;
    private HereMarkerOverlay hereMarkerOverlay;
    private org.oscim.core.GeoPoint lowestPoint;
    private ArrayList<org.oscim.core.GeoPoint> draftingPoints;
    private org.oscim.core.GeoPoint highestPoint;
    /**
     * Table names of trails drawn over this one. onSaveInstanceState saves the list and
     * onPostCreate redraws each entry after recreation; null means none.
     */
    private ArrayList<String> addedTrails;
    private OverlayTrailTask pointLoadTask;
    private BubbleBuildTask overlayTask;
    private TrailLoadTask pathLoadTask;
    /**
     * Table holding this trail's points; set from the intent extras and replaced by noTrailCode
     * when a stopped recording is resumed.
     */
    public String tableName;
    public String trailName = "NoTrail_code_3763";
    /**
     * Waypoint-loading progress panel currently added to the root layout, or null. While it is
     * set, the back key removes it instead of leaving the screen.
     */
    private RelativeLayout mapOverlayLayout;
    /**
     * Drafting readout with the distance and bearing from the fix to the map center; visible only
     * while drafting.
     */
    private TextView distanceReport;
    /**
     * Distance shown while recording: baseDistance plus the meters sampled since the activity
     * started.
     */
    private double lastDistance;
    /**
     * Red line from the GPS fix to the map center used by the drafting tool; created in onCreate,
     * added to the layers on demand and removed when drafting ends.
     */
    private org.oscim.layers.vector.PathLayer measureOverlay;
    /**
     * Elapsed-time clock together with seconds and hours. ElapsedTimer advances it, onPause stores
     * it in TIMETABLE and onResume reloads it.
     */
    public int minutes;
    private LoadingHandler loadingHandler;
    public MapView mapView;
    public int seconds;
    public org.oscim.map.Map map;
    public int hours;
    private View panelTop;
    public ElapsedTimer timer;
    private org.oscim.layers.tile.vector.VectorTileLayer tileLayer;
    public ImageView arrowImage;
    private MapFileTileSource overlayTileLayer;
    public Drawable markerDrawable;
    private MultiMapFileTileSource locationOverlay;
    public Drawable arrowDrawable;
    private org.oscim.layers.tile.vector.VectorTileLayer overlayLayer;
    /**
     * Meters summed from sampled GPS segments by the location listener; persisted in
     * TOTALDISTANCETABLE across pause and resume.
     */
    public double distanceSum;
    /**
     * Length in meters of the latest sampled segment.
     */
    public double lastSegmentDistance;
    private TextView coordinatesText;
    private View panelRight;
    private View mapLayersButton;
    private View buttonPanel;
    private View controlPanel;
    private View[] animatedViews;
    /**
     * Points of the trail on screen, in table order. LoadTrailTask appends from a worker thread,
     * the location listener appends on the main thread while recording, and BubbleBuildTask
     * iterates on a worker thread. Copy-on-write iteration runs over a snapshot, so a concurrent
     * append does not disturb it.
     */
    public CopyOnWriteArrayList<org.oscim.core.GeoPoint> trailPoints;
    public SensorManager sensorManager;
    /**
     * Popup menu entry whose title and icon switch between start and stop recording; set on every
     * menu open and by toggleRecording.
     */
    public MenuItem recordMenuItem;
    public Sensor magnetometer;
    private float density;
    public Sensor accelerometer;
    public SharedPreferences prefs;
    /**
     * Low-pass filtered accelerometer and magnetometer readings for the fallback heading; each
     * stays null until its sensor's first event.
     */
    public float[] accelValues;
    public float[] magnetValues;
    public LocationManager locationManager;
    public GeomagneticField geomagneticField;
    /**
     * First row of the trail table converted from micro-degrees; (0,0) when the table is empty.
     */
    public org.oscim.core.GeoPoint startPoint;
    public LocationUpdateListener locationListener;
    private Sensor orientationSensor;
    /**
     * Starts as startPoint; the start flag is placed here and it decides the first zoom level.
     */
    public org.oscim.core.GeoPoint currentPoint;
    /**
     * Last trail point. LoadTrailTask and toggleRecording move it to the last entry of
     * trailPoints, and recording may only start within 50 m of it.
     */
    public org.oscim.core.GeoPoint destinationPoint;
    /**
     * Trail name from the extras, saved and restored with the instance state.
     */
    public String label;
    public LegacyNmeaListener legacyNmeaListener;
    private LinearCompassView linearCompassView;
    @TargetApi(24)
    public NmeaMessageListener nmeaListener;
	private View compassView;
    private Display display;
    public String trailLabel;
    private int layerIndex;
    /**
     * The FadeOutTask currently posted on handler, kept so a later touch can cancel it before
     * posting a new one.
     */
    public Runnable pendingUpdate;
    public Handler handler;
    private SQLiteDatabase database;
    /**
     * Fade-out shared by all controls; fadeAnimation2 is the matching fade-in. Both keep their end
     * state, so controls stay hidden or shown after the 600 ms run.
     */
    public AlphaAnimation fadeAnimation;
    private AddWaypointsTask markerTask;
    public AlphaAnimation fadeAnimation2;
    private org.oscim.layers.marker.ItemizedLayer markerLayer;
    private View overlayView;
    private TrailPathLayer trailLayer;
    /**
     * Altitude per trail point, filled only when the table has an Altitude column. Entry i belongs
     * to trailPoints entry i, which the point bubbles rely on.
     */
    public CopyOnWriteArrayList<Integer> altitudes;
    /**
     * 999 is the no-value mark used for coordinates throughout; these two are passed on to
     * PictureActivity.
     */
    public double waypointLatitude = 999.0;
    public double waypointLongitude = 999.0;
    /**
     * Set by the first fix; until then the coordinates hint toast is not shown.
     */
    private boolean active = false;
    /**
     * One of degminsec, degmin, degrees, utm, mgrs or osgr. formatPosition returns an empty
     * position for any other value.
     */
    public String coordinateFormat = "degrees";
    /**
     * Latest GPS fix; 999 until the first one arrives, and restored from the saved state after
     * recreation.
     */
    public double latitude = 999.0;
    public double longitude = 999.0;
    /**
     * GPS sampling interval in milliseconds from gps_sampling_frequency_pref. It sets the location
     * request rate and is the divisor in every distance and recording sampling step.
     */
    public int counter = 0;
    /**
     * Times of the previous and latest ACTION_DOWN, compared in handleTouch against a 2750 ms
     * window.
     */
    public long lastUpdateTime = 0L;
    public long lastUpdateTime2 = 0L;
    /**
     * azimuth and pitch hold the latest touch X and Y in handleTouch, with lastHeading and
     * lastHeading2 holding the previous pair; no sensor code writes them.
     */
    public float azimuth = 0.0F;
    public float pitch = 0.0F;
    /**
     * Raw screen position where the drafting line was last redrawn; the large negative start makes
     * the first move pass the threshold.
     */
    public float lastTouchX = -99999.0F;
    public float lastTouchY = -99999.0F;
    /**
     * Set by the auto-center radio group; passed to the position marker and to the other map
     * screens.
     */
    public boolean autoCenterOn = false;
    /**
     * True while the faded controls are shown; FadeOutTask clears it when it hides them again.
     */
    public boolean animating = false;
    /**
     * Latest GPS bearing in degrees, kept from the last fix that had one.
     */
    public float bearing2 = 0.0F;
    /**
     * elapsedRealtime stamp gating marker updates. updateMarker runs only when now minus this
     * value is at least 500 ms, and each run sets it to now plus 500, so the marker is updated at
     * most once a second.
     */
    public long centerUntil = 0L;
    /**
     * Saved and restored with the instance state; onResume clears firstTime.
     */
    public boolean notOnMapMessage = false;
    public boolean firstTime = true;
    /**
     * Map center restored from the saved state. It is null on a fresh start, which makes onCreate
     * open on the trail start instead.
     */
    public org.oscim.core.GeoPoint center = null;
    public String caption = "";
    /**
     * Previous heading handed to updateMarker alongside the new one. The sensor path sets it to
     * the heading it just used, the location path to the GPS bearing.
     */
    public float bearingOffset = 0.0F;
    /**
     * Holds the most recent GPS bearing; the location listener copies it into bearingOffset.
     */
    public float magneticDeclination = 0.0F;
    /**
     * U.S., S.I. or Nautical. The distance formatting code treats any value other than the first
     * two as nautical.
     */
    private String unitSystem = "U.S.";
    /**
     * Measuring-tool state, mirrored in the tool_set preference as 1 or 0 and reread in onCreate
     * and onResume.
     */
    private boolean drafting = false;
    private boolean firstRun = true;
    /**
     * Render theme currently applied; onCreate and the theme menu items set it before loadMapFile.
     */
    public ThemeFile renderTheme = VtmThemes.OSMARENDER;
    /**
     * Entry 1 holds the newest azimuth and entry 0 the one before. The rotation-vector path stores
     * degrees, the accelerometer path radians.
     */
    public Float[] coordinateCache = new Float[2];
    private boolean compassInitialized = false;
    /**
     * Last rotation-vector sample, cloned from the event.
     */
    private float[] orientationValues = new float[5];
    /**
     * Smoothing factor: each reading moves the filtered value 9 percent of the way toward the new
     * sample.
     */
    public float lowPassAlpha = 0.09f;
    /**
     * Only trueheading makes the sensor path compute a non-zero heading.
     */
    public String headingMode = "trueheading";
    /**
     * Magnetic declination in whole degrees from GeomagneticField, added to the sensor azimuth to
     * give a true heading; 0 until computed.
     */
    public float bearing = 0.0F;
    /**
     * Set once declination has been computed, so GeomagneticField is built only once per activity.
     */
    public boolean compassEnabled = false;
    /**
     * True when a magnetometer exists; without one the settings dialog hides the compass switch.
     */
    private boolean magneticSensorAvailable = false;
    /**
     * Whether sensors, rather than the GPS bearing, drive the heading. Read from
     * magnetic_map_control, and forced false in onResume when no sensor could be registered.
     */
    private boolean magneticMapControl = false;
    /**
     * Whole-meter altitude of the latest fix; -999 until the first one. Waypoint saving and the
     * declination both wait for a real value.
     */
    private int altitude = -999;
    /**
     * 0 keeps north up, 1 turns the map with the heading; stored as map_orientation.
     */
    private int mapOrientation = 0;
    /**
     * Needle rotation last applied, the start angle for rotateCompass.
     */
    private float compassRotation = 0.0F;
    /**
     * False while animateViews' fade is running, so the location listener does not start a second
     * fade on top of it.
     */
    private boolean animationFinished = true;
    /**
     * Zoom from the extras or saved state; used only when a saved center exists.
     */
    private double defaultZoom = 13.0;
    public boolean recording = false;
    /**
     * Number of fixes received, starting at 1 and incremented at the end of each
     * onLocationChanged; the sampling steps test it with a modulus.
     */
    public int sampleCount = 1;
    /**
     * Despite the names, minLatitude holds the latitude and maxLatitude the longitude of the
     * newest sampled point, while lastLatitude and lastLongitude hold the sampled point before it.
     * 999 in any of them means that point does not exist yet.
     */
    public double minLatitude = 999.0;
    public double maxLatitude = 999.0;
    public double lastLatitude = 999.0;
    public double lastLongitude = 999.0;
    /**
     * Table named in the ActiveTable row, the one being or last recorded.
     */
    public String activeTable = "";
    /**
     * Table this screen was opened for; recorded fixes are drawn only when it equals activeTable.
     */
    public String currentTableName = "";
    /**
     * Set when recording stops; the next start then records into noTrailCode again.
     */
    public boolean mayResumeRecording = false;
    /**
     * After a stop, the table that was being recorded; saved and restored across recreation.
     */
    public String noTrailCode = "NoTrail_code_3763";
    /**
     * Waypoint name saved with the instance state and passed on to PictureActivity.
     */
    public String waypointName = "";
    /**
     * Trail length in meters when recording started; the recording readout shows this plus the
     * newly sampled distance.
     */
    public double baseDistance = 0.0;
    public double firstRecordedLng = 0.0;
    public String distanceLabel = "mi";
    /**
     * Altitude from NMEA GGA when available, otherwise from the fix; -1000 until either arrives.
     */
    public double lastAltitude = -1000.0;
    public boolean altitudeKnown = false;
    /**
     * Whether the trail table has an Altitude column; decides the column list in the CREATE and
     * SELECT statements.
     */
    public boolean hasAltitude = true;
    /**
     * Set when the map file has no map info. onPause, onResume, onPostCreate and onDestroy then
     * skip their work, because the map and views were never set up.
     */
    private boolean mapCorrupted = false;
    private boolean isLoading = false;
    /**
     * When set, each fix writes its accuracy into the dialog's accuracy_statement view.
     */
    public Dialog accuracyDialog = null;
    /**
     * Absolute path of the photo file handed to the camera; set by waypointPhotoFile and read in
     * onActivityResult.
     */
    private String pathToPictureFile = null;
    /**
     * enable_trail_markers preference; when false BubbleBuildTask builds no point markers.
     */
    public boolean coordsVisible = true;
    private boolean waypointPictureTaken = false;
    /**
     * Despite its name, the meters of all sampled segments since the activity started; added to
     * baseDistance for the recording readout.
     */
    private double lastDeclination = 0.0;
	/**
	 * Rotation-vector sensor, or null when the device lacks one.
	 */
	private Sensor sensor;
    /**
     * The trail's own map file; its bounding box decides the first zoom level in containsPoint.
     */
    private MapFileTileSource mapFile;
	/**
	 * Holds the world.map base file, combined with the trail map in a MultiMapFileTileSource.
	 */
	private MapFileTileSource bearingLayer;
	
	public float lastHeading = -99999;
    private ArrayList<org.oscim.core.GeoPoint> routePoints;
	/**
	 * True when the rotation-vector listener was registered; onSensorChanged then uses only that
	 * sensor.
	 */
	private boolean rotationSensorActive = false;
	private TextView distanceText;
    private LoadTrailTask dataTask;
    private HereMarkerOverlay mapOptions;

	public ImageView mapIcon2;

	/**
	 * Linear compass strip. Its drawingEnabled flag is switched by animateViews and tells other
	 * code whether the strip is shown.
	 */
	private LinearCompassView compassView2;
	/**
	 * Container passed to the position-marker overlay.
	 */
	private View arrowHolder;

	private View gpsButton;
    /**
     * Copies of the latest fix used by the compass, waypoint and drafting-readout code; 999 until
     * the first fix.
     */
    public double latitude2 = 999;
    public double longitude2 = 999;
    private int mapState;
    /**
     * Open trail-selection dialog, or null once it has been dismissed.
     */
    private TrailsDialog backgroundLoader;
    /**
     * Timer for the current resumed period; onResume makes a new one and onPause cancels it.
     */
    public ElapsedTimer elapsedTimer;

    public Context context;
    private org.oscim.layers.tile.vector.VectorTileLayer mapLayer;
    public Runnable updateRunnable;
    public int updateCount = 0;
    public float heading = 0.0F;
    public boolean initialized = false;
    public boolean mapReady = false;
    public Dialog waypointDialog = null;
    private org.oscim.layers.marker.ItemizedLayer markerOverlay;
    public ImageView mapIcon;
    /**
     * Thinned trail points encoded by PolylineEncoder and then URL-encoded; passed to GraphScreen.
     */
    public String encodedTrail;
    private int trimmedTrailSize;
    public float lastHeading2 = -99999f;
    public boolean nearest = false;
    private boolean trailWasTrimmed = false;
    public double distanceOfHighestPoint = 0.0;
    public double distanceOfLowestPoint = 0.0;
    public float previousAzimuth = -99999.0F;
    public float currentAzimuth = -99999.0F;
    /**
     * Set by thinMarkers when the trail had to be halved; passed to GraphScreen.
     */
    private boolean trailThinned = false;
    public boolean isPaused = false;
	public double userLatitude = 999.0;
	public double userLongitude = 999.0;
    /**
     * Trail length in meters, summed by LoadTrailTask from consecutive points.
     */
    public double totalDistance = 0.0;
    /**
     * totalDistance truncated to whole meters; updateTrailLengthText reformats it when the units
     * change.
     */
    public int trailLengthMeters = 0;
	/**
	 * Number of points behind encodedTrail.
	 */
	private int encodedPointCount;

    /**
     * Animates the map over 300 ms to the latest fix; without a map or a fix it does nothing.
     * centerUntil is set 550 ms ahead, so with the 500 ms gate the next marker update is held off
     * for about 1050 ms, past the end of the animation.
     */
    public void centerMap(View view) {
        if (map != null) {
            double longitude = this.longitude;
            if (longitude != 999.0) {
                double latitude = this.latitude;
                if (latitude != 999.0) {
                    org.oscim.core.GeoPoint position = new org.oscim.core.GeoPoint(latitude, longitude);
                    centerUntil = SystemClock.elapsedRealtime() + 550L;
                    map.animator().animateTo(300L, position);
                }
            }
        }
    }

    /**
     * Passes the event to the view hierarchy first so the map still pans and zooms, then to
     * handleTouch for the control fading. While drafting, each move redraws the line from the fix
     * to the map center and refreshes the distance and bearing readout.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        handleTouch(event);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!drafting) {
                return false;
            }
            if (map != null && latitude != 999.0 && longitude != 999.0 && measureOverlay != null) {
                // The redraw threshold is a quarter of a dp in pixels: with density 3.0 the finger
                // must move more than 0.75 px on either axis.
                float rawY = event.getRawY();
                float rawX = event.getRawX();
                // redraw the drafting line only after the finger has moved far enough
                if (Math.abs(lastTouchX - rawX) > density / 4.0F || Math.abs(lastTouchY - rawY) > density / 4.0F) {
                    lastTouchX = rawX;
                    lastTouchY = rawY;
                    // The map center is where the reticule sits, so the line ends under it.
                    org.oscim.core.GeoPoint target = getCurrentPosition();
                    org.oscim.core.GeoPoint position = new org.oscim.core.GeoPoint(latitude, longitude);
                    if (drafting) {
                        draftingPoints.clear();
                        draftingPoints.add(position);
                        draftingPoints.add(target);
                        measureOverlay.setPoints(draftingPoints);
                        if (!map.layers().contains(measureOverlay)) {
                            map.layers().add(measureOverlay);
                        }
                    }
                    // Distance in meters and initial bearing rounded to whole degrees, both from
                    // the fix to the map center.
                    double distanceMeters = GeoUtils.distance(latitude, longitude, target.getLatitude(), target.getLongitude());
                    int bearingDegrees = (int) Math.round(GeoUtils.bearing(latitude, longitude, target.getLatitude(), target.getLongitude()));
                    if (unitSystem.equals("S.I.")) {
                        TextView view = distanceReport;
                        // Rounds to hundredths of a kilometer: 1234 m gives 123.4, rounded to 123,
                        // shown as 1.23 km.
                        double rounded = Math.round(distanceMeters * 100.0 / 1000.0);
                        view.setText(rounded / 100.0 + " km\n" + bearingDegrees + "\u00b0");
                    } else if (unitSystem.equals("U.S.")) {
                        TextView view = distanceReport;
                        // 1609.344 m times 0.000621371 is almost exactly 1, shown as 1.0 mi.
                        double rounded = Math.round(distanceMeters * 0.000621371 * 100.0);
                        view.setText(rounded / 100.0 + " mi\n" + bearingDegrees + "\u00b0");
                    } else {
                        TextView view = distanceReport;
                        // Any other unit system is shown in nautical miles, marked M; 1852 m gives
                        // 1.0 M.
                        double rounded = Math.round(distanceMeters * 0.000539957 * 100.0);
                        view.setText(rounded / 100.0 + " M\n" + bearingDegrees + "\u00b0");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Toggle for the drafting button, using the view tag as the state: drafting_on switches off,
     * anything else switches on. Both branches store map_drafting and tool_set, so onCreate and
     * onResume restore the same mode.
     */
    public void handleDrafting(View view) {
        String tag = (String) view.getTag();
        ImageView draftingButton = (ImageView) view;
        View reticule = findViewById(R.id.reticule);
        TextView mapMessage = (TextView) findViewById(R.id.map_message);
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        if (tag.equals("drafting_on")) {
            view.setTag("drafting_off");
            drafting = false;
            draftingButton.setImageResource(R.drawable.compass_drafting_off);
            // Removes the measuring line from the layers; the readout is cleared and hidden below.
            removeTrailLayer();
            reticule.setVisibility(View.INVISIBLE);
            prefs.edit().putBoolean("map_drafting", false).commit();
            prefs.edit().putInt("tool_set", 0).commit();
            mapMessage.setText(getString(R.string.your_current_position));
            TextView report = distanceReport;
            if (report != null) {
                report.setText("");
                distanceReport.setVisibility(View.INVISIBLE);
            }
            org.oscim.map.Map currentMap = map;
            if (currentMap != null) {
                // Rotation gestures come back when measuring ends.
                currentMap.getEventLayer().enableRotation(true);
            }
        } else {
            view.setTag("drafting_on");
            drafting = true;
            mapMessage.setText("");
            org.oscim.map.Map currentMap = map;
            if (currentMap != null) {
                // Rotation is enabled just while tilt and rotation are reset to 0 and the map is
                // redrawn, then turned off, so the map stays flat and north up while measuring.
                currentMap.getEventLayer().enableRotation(true);
                map.getMapPosition().setTilt(0.0F);
                map.viewport().setRotation(0.0F);
                map.updateMap(true);
                map.getEventLayer().enableRotation(false);
            }
            draftingButton.setImageResource(R.drawable.compass_drafting);
            reticule.setVisibility(View.VISIBLE);
            if (distanceReport != null) {
                distanceReport.setVisibility(View.VISIBLE);
            }
            // Without a fix, position stays null and no line is drawn; updateDistanceText then
            // returns early as well.
            org.oscim.core.GeoPoint position = null;
            prefs.edit().putBoolean("map_drafting", true).commit();
            prefs.edit().putInt("tool_set", 1).commit();
            double currentLatitude = latitude;
            if (currentLatitude != 999.0) {
                position = new org.oscim.core.GeoPoint(currentLatitude, longitude);
            }
            org.oscim.map.Map layersMap = map;
            if (layersMap == null) {
                return;
            }
            AbstractList layers = layersMap.layers();
            if (position != null && layers != null && measureOverlay != null) {
                org.oscim.core.GeoPoint target = getCurrentPosition();
                // A fresh list holding just the position and the map center replaces the layer's
                // points.
                List<org.oscim.core.GeoPoint> linePoints = new ArrayList<>();
                if (linePoints == null) {
                    linePoints = new ArrayList<>();
                }
                linePoints.clear();
                linePoints.add(position);
                linePoints.add(target);
                measureOverlay.setPoints(linePoints);
                if (!layers.contains(measureOverlay)) {
                    layers.add(measureOverlay);
                }
            }
            // Fills the readout right away instead of waiting for the first finger move.
            updateDistanceText();
        }
    }

    /**
     * Toggles between following the sensor and locking the current orientation, with the view tag
     * holding the state. Rotation values 1 and 3 are the landscape positions: locking requests
     * landscape (0) for 1 and reverse landscape (8) for 3. In either portrait position the lock is
     * plain portrait (1), and unlocking always requests sensor orientation (4).
     */
    public void handleRotation(View view) {
        ImageView rotationButton = (ImageView) view;
        String tag = (String) rotationButton.getTag();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int orientationAngle;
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
                    if (rotation == 1) {
                        setRequestedOrientation(0);
                    } else {
                        setRequestedOrientation(8);
                    }
                } else {
                    rotationButton.setTag("allow_rotation");
                    rotationButton.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(4);
                }
            }
        } else if (tag.equals("allow_rotation")) {
            rotationButton.setTag("dont_allow_rotation");
            rotationButton.setImageResource(R.drawable.dont_rotate_screen);
            setRequestedOrientation(1);
        } else {
            rotationButton.setTag("allow_rotation");
            rotationButton.setImageResource(R.drawable.rotate_screen);
            setRequestedOrientation(4);
        }
    }

    /**
     * Request 100 is the camera started from the waypoint dialog. When photo_coord_pref is on
     * (default true) and a photo path was prepared, the path, waypoint position and name go to
     * PictureActivity under request 80.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 100 && prefs.getBoolean("photo_coord_pref", true) && pathToPictureFile != null) {
            Intent pictureIntent = new Intent(this, PictureActivity.class);
            pictureIntent.putExtra("pathToPictureFile", pathToPictureFile);
            pictureIntent.putExtra("waypointLat", waypointLatitude);
            pictureIntent.putExtra("waypointLng", waypointLongitude);
            pictureIntent.putExtra("waypointName", waypointName);
            startActivityForResult(pictureIntent, 80);
        }
    }

	/**
	 * Handles a selected context menu item: switches to another map source,
	 * changes the render theme or opens the list of downloaded maps
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Bundle bundle;
		Intent intent;
		switch (item.getItemId()) {
			// Each map-source item stores its key in map_pref, passes the trail name, table,
			// whole-number zoom and auto-center flag to the other map screen, and finishes this
			// one. Every such case reads the zoom from the map, so without a map nothing happens.
			case R.id.nasasatellite:
				if(map == null) break;
				prefs.edit().putString("map_pref", "nasasatellite").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.canada_toporama:
				if(map == null) break;
				prefs.edit().putString("map_pref", "canada_toporama").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			// Google Maps is the one source opened in TrailII; the other sources all go to
			// OsmdroidTrailII.
			case R.id.google_maps:
				if(map == null) break;
				prefs.edit().putString("map_pref", "googlemap").commit();
				intent = new Intent(this, TrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.nat_geo:
				if(map == null) break;
				prefs.edit().putString("map_pref", "nat_geo").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.usgstopo:
				if(map == null) break;
				prefs.edit().putString("map_pref", "usgstopo").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.operational_charts:
				if(map == null) break;
				prefs.edit().putString("map_pref", "operational_charts").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.hikebike:
				if(map == null) break;
				prefs.edit().putString("map_pref", "hikebike").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.topo_map:
				if(map == null) break;
				prefs.edit().putString("map_pref", "cycle").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.osm_map:
				if(map == null) break;
				prefs.edit().putString("map_pref", "openstreetmap").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.worldatlas:
				if(map == null) break;
				prefs.edit().putString("map_pref", "worldatlas").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.usgstopoimagery:
				if(map == null) break;
				prefs.edit().putString("map_pref", "usgstopoimagery").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.noaa_nautical_charts:
				if(map == null) break;
				prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			case R.id.noaa_nautical_charts_enc:
				if(map == null) break;
				prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
				intent = new Intent(this, OsmdroidTrailII.class);
				bundle = new Bundle();
				bundle.putString("trailName", trailName);
				bundle.putString("tableName", tableName);
				bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;

			// Theme items reload the theme on a worker thread and store its index, 1 default, 0
			// hiking and 2 night, which onCreate's theme switch reads back; a stored 2 is reset to
			// 0 on the next fresh start.
			case R.id.day_style_driving:
				if(map == null) break;
				renderTheme = VtmThemes.DEFAULT;
				loadMapFile(renderTheme);
				prefs.edit().putInt("mapsforge_theme_3d", 1).commit();
				break;

			case R.id.day_style_hiking:
				if(map == null) break;
				renderTheme = new org.oscim.android.theme.AssetsRenderTheme(this.getAssets(), "", "renderthemes/hiking_style.xml");
				loadMapFile(renderTheme);
				prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
				break;

			case R.id.night_style:
				if(map == null) break;
				renderTheme = VtmThemes.NEWTRON;
				loadMapFile(renderTheme);
				prefs.edit().putInt("mapsforge_theme_3d", 2).commit();
				break;

			// Lists downloaded map files. With none, a dialog offers to open MapDownloader, which
			// closes this screen. This item works even without a map.
			case R.id.downloadedmaps:
				MapChooserDialog locationDialog = new MapChooserDialog(this, 4, null, trailName, tableName);
				boolean foundMaps = locationDialog.loadMapFiles();

				if (foundMaps) {
					locationDialog.setUpList();
					locationDialog.show();
				} else {
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle(R.string.app_name);
					adb.setMessage(R.string.there_are_no_maps);
					adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(MapsforgeTrail3D.this,
									MapDownloader.class);
							startActivity(intent);
							finish();
						}
					});
					adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					adb.show();
				}
				break;

			// Opens the MBTiles view only when external storage is mounted and a file whose name
			// ends in mbtiles exists. With storage mounted but no such file nothing happens; an
			// unmounted card gets a message.
			case R.id.download:
				if(map == null) break;
				if (Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					if (hasMbtilesFile()) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("map_pref", "mbtiles");
						editor.commit();
						intent = new Intent(this, OsmdroidTrailII.class);
						bundle = new Bundle();
						bundle.putString("trailName", trailName);
						bundle.putString("tableName", tableName);
						bundle.putInt("zoom_level", (int) map.getMapPosition().getZoom());
						bundle.putBoolean("autoCenterOn", autoCenterOn);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}

				} else {
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle(R.string.app_name);
					adb.setMessage(R.string.sd_card_required_for_download);
					adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					adb.show();
				}

				break;
		}

		// Every case breaks to here, so super's result is returned for all items.
		return super.onContextItemSelected(item);
	}

/**
 * Order matters: the trail table and recording state are read before the map is built, the map
 * file is opened and checked before any layer is added, and the listeners are only created here,
 * to be registered in onResume. An unreadable map file ends the activity early, with mapCorrupted
 * telling the later lifecycle methods to do nothing.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    activityContext = this;
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    loadingHandler = new LoadingHandler(this);
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		Window window = this.getWindow();
		// Black navigation bar on API 21 and later, where the method exists.
		window.setNavigationBarColor(Color.BLACK);
	}
    
    // Proportionality constant for conversion of dp to pixels
  	density = DisplayUtils.dpToPixels(1f, this);
    
    // Get coordinate format, trail marker and language preferences
   	coordinateFormat = prefs.getString("coordinate_pref", "degrees");
   	// enable_trail_markers decides whether BubbleBuildTask puts a marker on each trail point.
   	coordsVisible = prefs.getBoolean("enable_trail_markers", true);
   	String language = prefs.getString("language_pref", "system");
	new LanguageConfigurator(this).applyLanguage(language);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setResult(2);
    setContentView(R.layout.mapsforge_trail_3d);
    
    routePoints = new ArrayList<org.oscim.core.GeoPoint>(2);
    
    altitudes = new CopyOnWriteArrayList<Integer>();
    
    // The starting intent must carry extras: trailName, tableName and mapName are read without a
    // fallback, while zoom_level falls back to 13.
    Bundle bundle01 = getIntent().getExtras();
    trailName = bundle01.getString("trailName");
    label = trailName;
    // Create table names
    tableName = bundle01.getString("tableName");
    currentTableName = tableName;
    defaultZoom = bundle01.getInt("zoom_level", 13);

    // Get currently used map file path
    String mapName = bundle01.getString("mapName");
    // caption becomes the full map path; for example mapName alps.map gives the app's external
    // Maps folder plus alps.map.
    caption = this.getExternalFilesDir("Maps").getAbsolutePath() + File.separator + mapName;
	
    NumberFormat.getInstance();
    
    // This connection is shared by the activity and most of its tasks; each user reopens it
    // whenever it has been closed.
    database = this.openOrCreateDatabase("waypointDb", 0, null);
    hasAltitude = tableHasColumn(tableName, "Altitude");
    
    trailPoints = new CopyOnWriteArrayList<org.oscim.core.GeoPoint>();
   
   // Create Active Table database of active trail or waypoint recording
    String createActiveTableString = "CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);";
	// ActiveTable keeps a single row naming the table of the current or last recording and whether
	// it is still running (1) or stopped (0).
	database.execSQL(createActiveTableString); //creates the new table
	
	// Get active table name if any
	Cursor cursor10 = database.rawQuery("SELECT TableName, Recording FROM ActiveTable", null);
	String nameOfTrailTableInProgress;
	// With no row, nothing has been recorded yet and recording stays false.
	if (cursor10.moveToFirst()) {
		nameOfTrailTableInProgress = cursor10.getString(cursor10.getColumnIndex("TableName"));
		activeTable = nameOfTrailTableInProgress;
		int x = cursor10.getInt(cursor10.getColumnIndex("Recording"));
		if (x == 0) {
			recording = false;
		} else {
			recording = true;
			// While recording, the trail name shown is taken from the Name of the first row of
			// this screen's table.
			Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				trailName = cursor.getString(cursor.getColumnIndex("Name"));
			}
			cursor.close();
		}
	} else {
		recording = false;
	}
	
	cursor10.close();
	
	// Create/check new activeTable if necessary
	if (recording) {
		// The active table gets the same column set as this trail table, chosen by hasAltitude.
		if (hasAltitude)
	    	database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
	    else
	    	database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable + " (Name TEXT, Lat REAL, Lng REAL);");
		
		Cursor c;
	    c = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);
		if (c.moveToFirst()) 
			c.getString(c.getColumnIndex("Name"));
		c.close();
	}
    
	// Create/check new trail table
    if (hasAltitude)
    	database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
    else
    	database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
    
    // Read the first and last trail points (stored in micro-degrees)
    Cursor cursor12 = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
    // Set start point
    double latt = 0;
    double lngg = 0;
    double lattDestination = 0;
    double lngDestination  = 0;
    // An empty table leaves start and destination at (0,0). Values are whole micro-degrees, so
    // 47123456 becomes 47.123456.
    if (cursor12.getCount() > 0) {
    	cursor12.moveToFirst();
    
    	latt = cursor12.getInt(cursor12.getColumnIndex("Lat"));
    	latt = latt / 1E6;
    	lngg = cursor12.getInt(cursor12.getColumnIndex("Lng"));
    	lngg = lngg / 1E6;
    	cursor12.moveToLast();
    
    	lattDestination = cursor12.getInt(cursor12.getColumnIndex("Lat"));
    	lattDestination = lattDestination / 1E6;
    	lngDestination = cursor12.getInt(cursor12.getColumnIndex("Lng"));
    	lngDestination = lngDestination / 1E6;
    }
    
    startPoint = new org.oscim.core.GeoPoint(latt, lngg);
    currentPoint = startPoint;
    destinationPoint = new org.oscim.core.GeoPoint(lattDestination, lngDestination);
    
    cursor12.close();
    
    // World base maps live in a Vector_Base folder under the app's external files directory.
    String workingDirectoryPath = this.getExternalFilesDir(null).getAbsolutePath();
    String vectorBasePath = workingDirectoryPath + File.separator + "Vector_Base";
	String worldMapPath = vectorBasePath + File.separator + "world.map";
	String worldMapPath2 = vectorBasePath + File.separator + "world_oceans.map";
    
    // Restores what onSaveInstanceState wrote. A missing center falls back to (0,0), and the
    // position defaults to the current 999 values.
    if (savedInstanceState != null) {
    	defaultZoom = (double)savedInstanceState.getDouble("zoom_level", 14.0);
     	autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", false);
    	notOnMapMessage = savedInstanceState.getBoolean("notOnMapMessage");
    	firstTime = savedInstanceState.getBoolean("firstTime");
    	double lat1 = savedInstanceState.getDouble("centerLat", 999);
    	double lng1 = savedInstanceState.getDouble("centerLng", 999);
    	if (lat1 != 999 &&  lng1 != 999)
    		center = new org.oscim.core.GeoPoint(lat1, lng1);
    	else
    		center = new org.oscim.core.GeoPoint(0, 0);
    	noTrailCode = savedInstanceState.getString("nameOfTrailTableInProgress");
    	mayResumeRecording = savedInstanceState.getBoolean("mayResumeRecordingWithoutExiting");
    	currentTableName = savedInstanceState.getString("tableNameFromExtras");
    	label = savedInstanceState.getString("trailNameFromExtras");
    	notOnMapMessage = savedInstanceState.getBoolean("notOnMapMessage");
    	firstTime = savedInstanceState.getBoolean("firstTime");
    	waypointName = savedInstanceState.getString("waypointName");
    	waypointPictureTaken = savedInstanceState.getBoolean("waypointPictureTaken");
    	pathToPictureFile = savedInstanceState.getString("pathToPictureFile");
    	latitude = savedInstanceState.getDouble("rawLat", latitude);
		longitude = savedInstanceState.getDouble("rawLng", longitude);
    }
    
    // Set main map
    mapView = (MapView) findViewById(R.id.mapview);
    mapView.setClickable(true);
    
    map = mapView.map();
    
    ProgressBar bar = (ProgressBar) findViewById(R.id.progress_loading);
    // Tints the loading spinner white.
    bar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
    
    // Recording indicator light
    arrowImage = (ImageView) findViewById(R.id.recording_light);
    arrowImage.setVisibility(View.VISIBLE);
  
    // record_on and record_off images that updateIndicatorImage alternates every second while
    // recording.
    arrowDrawable = (Drawable) MapsforgeTrail3D.this.getApplicationContext().getResources().getDrawable(R.drawable.record_on);
    markerDrawable = (Drawable) MapsforgeTrail3D.this.getApplicationContext().getResources().getDrawable(R.drawable.record_off);
    arrowHolder = findViewById(R.id.arrow_holder);    
    
  	// Get display info. 
    display = getWindowManager().getDefaultDisplay();
    
    compassView2 = (LinearCompassView)findViewById(R.id.linear_compass);
    View backgroundV = findViewById(R.id.linear_compass_background);
    View bevelV = findViewById(R.id.linear_compass_bevel);
    
    // Linear compass strip with its background and bevel, faded together by animateViews; the
    // strip itself is the first entry.
    animatedViews = new View[]{compassView2, backgroundV, bevelV};
    
    // Navigation panels and buttons
    panelTop = (View)findViewById(R.id.settings_icon);
    gpsButton = (View)findViewById(R.id.gps_button);
    mapLayersButton = (View)findViewById(R.id.map_layers_button);
    panelRight = (View)findViewById(R.id.show_hide_markers_button);
    mapIcon2 = (ImageView) findViewById(R.id.rotation_control);
    View panelBottomRight = (View)findViewById(R.id.zoom_holder);
    View panelBottomLeft = (View)findViewById(R.id.add_trails_button);
    View rightPanel = (View)findViewById(R.id.radio_buttons_holder);
    
    // Controls that fade out after inactivity; handleTouch and FadeOutTask iterate this array.
    fadeViews = new View[]{panelTop, panelBottomRight, panelBottomLeft, rightPanel, gpsButton, mapLayersButton, panelRight, mapIcon2};
    
    // The azimuth cache starts at 0 for both the newest and the previous reading.
    coordinateCache[1] = 0f;
    coordinateCache[0] = 0f;
	
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	// Only the magnetometer is checked here; the accelerometer is assumed with it in the fallback
	// path.
	if (magnetometer != null)
		magneticSensorAvailable = true;
	
	// Without a rotation-vector sensor, sensor stays null and the compass falls back to
	// accelerometer and magnetometer.
	if (GridGPS.hasRotationSensor(this))
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
	
	  // Tilt gestures are off; tilt is also reset to 0 when drafting starts.
	  map.getEventLayer().enableTilt(false);
	  mapFile = new MapFileTileSource();
	  bearingLayer = new MapFileTileSource();
	  
		// 0 is the hiking asset theme, 1 the built-in default and 2 the built-in night theme. On a
		// fresh start a stored 2 is written back as 0; after recreation the night theme is kept.
		int themeId = prefs.getInt("mapsforge_theme_3d", 0);
		// Remove presets theme if necessary.
		if (savedInstanceState == null) {
			switch (themeId) {
				case 2:
					prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
					themeId = 0;
					break;
			}
		}
		switch (themeId) {
			case 0:
				ThemeFile renderTheme = new org.oscim.android.theme.AssetsRenderTheme(getAssets(), "", "renderthemes/hiking_style.xml");
				this.renderTheme = renderTheme;
				break;
			case 1:
				this.renderTheme = VtmThemes.DEFAULT;
				break;
			case 2:
				this.renderTheme = VtmThemes.NEWTRON;
				break;
		}
	  
	  MapFileTileSource vectorFile2 = new MapFileTileSource();
	
	// setMapFile reports whether the trail map could be opened. If not, the whole map setup is
	// skipped and only the map-info check after this block runs.
	if (mapFile.setMapFile(caption)) {
	  
      boolean success1 = bearingLayer.setMapFile(worldMapPath);
      boolean success = vectorFile2.setMapFile(worldMapPath2);
      
      locationOverlay = new MultiMapFileTileSource();
      locationOverlay.add(mapFile);
      // The two world files are added only when both opened, so the base map holds either both or
      // neither.
      if (success1 && success) {
    	    locationOverlay.add(bearingLayer);
            locationOverlay.add(vectorFile2);
      }
        
      // setBaseMap returns the vector tile layer that the building and label layers are built on.
      overlayLayer = map.setBaseMap(locationOverlay);
    
      // A file that opened but has no map info counts as corrupted: the message screen gets the
      // path, this activity finishes, and mapCorrupted makes the remaining lifecycle methods
      // return early.
      if (this.mapFile.getMapInfo() == null) {
		  mapCorrupted = true;
		  Intent intent = new Intent(this, ShowCorruptedMapMessageActivity.class);
		  intent.putExtra("map_path", caption);
		  startActivity(intent);
		  finish();
		  return;
	  }
	  
      String language0 = Locale.getDefault().getLanguage();
	  // Labels use the device language where the map file provides it.
	  locationOverlay.setPreferredLanguage(language0);
      
      // Applies the theme on a worker thread behind the loading scrim.
      loadMapFile(renderTheme);	
	   
      if (firstRun) {
	        // Colored, opaque 3D buildings drawn from the base map's tile layer.
	        org.oscim.layers.tile.buildings.S3DBLayer locationRenderer = new org.oscim.layers.tile.buildings.S3DBLayer(map, overlayLayer, true);
	        locationRenderer.setColored(true);
	        locationRenderer.setTransparent(false);
	        map.layers().add(locationRenderer);
      } else {
    	  org.oscim.layers.tile.buildings.BuildingLayer locationRenderer = new org.oscim.layers.tile.buildings.BuildingLayer(map, overlayLayer);
	       
    	  map.layers().add(locationRenderer);
      }
      
      // The label layer goes into the list after the building layer, so labels are drawn over
      // buildings.
      org.oscim.layers.tile.vector.labeling.LabelLayer compass = new org.oscim.layers.tile.vector.labeling.LabelLayer(map, overlayLayer);
      map.layers().add(compass);
      compass.update();
     
      // Scale bar in the bottom left with metric as primary and imperial as secondary units,
      // shifted 5 scaled pixels from the edge.
      org.oscim.scalebar.DefaultMapScaleBar scaleBar = new org.oscim.scalebar.DefaultMapScaleBar(map);
      
      scaleBar.setScaleBarMode(org.oscim.scalebar.DefaultMapScaleBar.ScaleBarMode.BOTH); 
      scaleBar.setDistanceUnitAdapter(org.oscim.scalebar.MetricUnitAdapter.INSTANCE);
      scaleBar.setSecondaryDistanceUnitAdapter(org.oscim.scalebar.ImperialUnitAdapter.INSTANCE);
      scaleBar.setScaleBarPosition(org.oscim.scalebar.MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);
      MapScaleBarLayer scaleBarLayer = new MapScaleBarLayer(map, scaleBar);
      org.oscim.renderer.BitmapRenderer renderer2 = scaleBarLayer.getRenderer();
      
      renderer2.setPosition(GLViewport.Position.BOTTOM_LEFT);
      float scale = org.oscim.backend.CanvasAdapter.getScale();
      float dx = 5 * scale;
      renderer2.setOffset(dx, 0);
      map.layers().add(scaleBarLayer);
      
      org.oscim.core.MapPosition mapPosition = new org.oscim.core.MapPosition();
      // Scale 32768 is 2^15, zoom 15, but both branches below set the zoom again.
      mapPosition.setScale(32768.0);
      mapPosition.tilt = 0f;
	 
      // On a fresh start the view opens on the trail start, at zoom 14 when that point lies inside
      // the map file's bounding box and 13 otherwise. After recreation it opens on the saved
      // center and zoom.
      if (center == null) {
	    	mapPosition.setPosition(currentPoint);
	    	if (containsPoint(currentPoint.getLatitude(), currentPoint.getLongitude()))
	    		mapPosition.setZoomLevel(14);
	    	else
	    		mapPosition.setZoomLevel(13);
	    	
	      } else {
	    	mapPosition.setPosition(center);
	    	mapPosition.setZoom(defaultZoom);
	      }
	     
	      map.setMapPosition(mapPosition);
      
      map.updateMap(true);
      
      // Loads the whole trail in the background; its onPostExecute draws the path and flags, shows
      // the length and starts the point markers.
      dataTask = new LoadTrailTask(this);
      
     dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      
     mapOrientation = prefs.getInt("map_orientation", 0);
     // Position-marker overlay; the location listener and the sensor code pass it position and
     // heading through updateMarker.
     mapOptions = new HereMarkerOverlay(this, map, arrowHolder);
	} 
	
	// Runs even when setMapFile failed above, in which case no layers were added.
	if (this.mapFile.getMapInfo() == null) {
		  mapCorrupted = true;
		  Intent intent = new Intent(this, ShowCorruptedMapMessageActivity.class);
		  intent.putExtra("map_path", caption);
		  startActivity(intent);
		  finish();
		  return;
	  }
	
	String trailTitle = trailName;
	TextView title = (TextView)findViewById(R.id.trail_title);
	title.setText(trailTitle);
	
	distanceReport = (TextView)findViewById(R.id.distance_report);
	
	distanceText = (TextView)findViewById(R.id.trail_stats);
	
	// The saved title size applies to both the title and the stats line; exactly 6.8 hides the
	// stats line.
	float titleFontSize = this.prefs.getFloat("map_title_font_size", 20.0f);
	title.setTextSize(titleFontSize);
	distanceText.setTextSize(titleFontSize);
	if (titleFontSize == 6.8f)
		distanceText.setVisibility(View.GONE);
	
	compassView = findViewById(R.id.compass_needle);
	coordinateFormat = prefs.getString("coordinate_pref", "degrees");
	// tool_set 1 restores drafting, with the reticule and readout shown and rotation gestures off.
	int toolSet = prefs.getInt("tool_set", 0);
	if (toolSet == 1)
		drafting = true;
	else
		drafting = false;
	
	View reticule = findViewById(R.id.reticule);
	if (drafting) {
		reticule.setVisibility(View.VISIBLE);
		 if (map != null)
 			 map.getEventLayer().enableRotation(false);
		 distanceReport.setVisibility(View.VISIBLE);
	} else {
		reticule.setVisibility(View.INVISIBLE);
		if (map != null)
 			 map.getEventLayer().enableRotation(true);
		distanceReport.setVisibility(View.INVISIBLE);
	}
	
	if (map != null)
		measureOverlay = new org.oscim.layers.vector.PathLayer(map, Color.RED, 2.5f * org.oscim.backend.CanvasAdapter.getScale());
	                
    // Main-thread handler on which handleTouch posts FadeOutTask.
    handler = new Handler();
    
    // Fade-out and fade-in of 600 ms each, both keeping their end state.
    fadeAnimation = new AlphaAnimation(1.0f,0.0f);
    fadeAnimation.setFillAfter(true);
    fadeAnimation.setDuration(600);
    
    fadeAnimation2 = new AlphaAnimation(0.0f,1.0f);
    fadeAnimation2.setFillAfter(true);
    fadeAnimation2.setDuration(600);
    
    // Listeners are created here, registered in onResume and removed in onPause.
    locationListener = new LocationUpdateListener(this);
    
    // The API level decides which NMEA listener type exists. Only that one is created, and
    // onResume and onPause use the same API split.
    if (Build.VERSION.SDK_INT < 24)
    	legacyNmeaListener = new LegacyNmeaListener(this);
    else
    	nmeaListener = new NmeaMessageListener(this);
    
    locationManager =
            (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    
    //Popup menu to access options
	View menu = findViewById(R.id.menu_dots);
    final PopupMenu popup = new PopupMenu(this, menu);
    popup.inflate(R.menu.trail_popup_menu);
    recordMenuItem = popup.getMenu().findItem(R.id.record_button);
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
	            // Coordinate-format items store the format, set the field formatPosition reads,
	            // and start TrailLoadTask, which draws all other saved trails.
	            case R.id.deg_min_sec:
	            	prefs.edit().putString("coordinate_pref", "degminsec").commit();
	            	
	            	MapsforgeTrail3D.this.coordinateFormat = "degminsec";
	           	 refreshTrails();
	           	 return true;
	           	 
	            case R.id.deg_min:
	            	prefs.edit().putString("coordinate_pref", "degmin").commit();
	            	
	            	MapsforgeTrail3D.this.coordinateFormat = "degmin";
	           	 refreshTrails();
	            	
	            	 return true;
	            case R.id.degrees:
	            	prefs.edit().putString("coordinate_pref", "degrees").commit();
	            	MapsforgeTrail3D.this.coordinateFormat = "degrees";
	           	 refreshTrails();
	           	 return true;
	            case R.id.mgrs:
	            	prefs.edit().putString("coordinate_pref", "mgrs").commit();
	            	MapsforgeTrail3D.this.coordinateFormat = "mgrs";
		           	 refreshTrails();
		           	 return true;
	            case R.id.utm:
	            	prefs.edit().putString("coordinate_pref", "utm").commit();
	            	MapsforgeTrail3D.this.coordinateFormat = "utm";
		           	 refreshTrails();
		           	 return true;
	            case R.id.osgr:
	            	prefs.edit().putString("coordinate_pref", "osgr").commit();
	            	MapsforgeTrail3D.this.coordinateFormat = "osgr";
		           	 refreshTrails();
		           	 return true;
	            case R.id.record_button:
            		MapsforgeTrail3D.this.toggleRecording();
            		
            		return true;
            	case R.id.font_size:
	            	FontSizeSlider dialog = new FontSizeSlider(
							MapsforgeTrail3D.this,
							MapsforgeTrail3D.this,
							findViewById(R.id.menu_dots),
							(TextView) findViewById(R.id.trail_title),
							(TextView) findViewById(R.id.trail_stats),
							null
					);
	            	dialog.showFontSizeDialog();
	            	return true;
	            // Unit items store unit_pref and reformat the trail length and, while drafting,
	            // the readout; a failure while updating the readout is ignored.
	            case R.id.us:
	           	 unitSystem = "U.S.";
	           	 prefs.edit().putString("unit_pref", "U.S.").commit();
	           	 updateTrailLengthText();
	           	 if (drafting)
					try {
						updateDistanceText();
					} catch (Exception e) {
					}
	           	 return true;
	           	 
	            case R.id.metric:
	           	 unitSystem = "S.I.";
	           	prefs.edit().putString("unit_pref", "S.I.").commit();
	           	 updateTrailLengthText();
	           	 if (drafting)
						try {
							updateDistanceText();
						} catch (Exception e) {
						}
	           	 return true;
	           	 
	            case R.id.nautical:
	           	 unitSystem = "Nautical";
	           	 prefs.edit().putString("unit_pref", "Nautical").commit();
	           	 updateTrailLengthText();
	           	if (drafting)
					try {
						updateDistanceText();
					} catch (Exception e) {
					}
	           	 return true;
	           	 
	            case R.id.create_waypoint:
	            	showSaveWaypointDialog();
	           	 
	            	 return true;
	           	 
	            case R.id.map_all_trails:
	            	refreshTrails();
	            	return true;
	            case R.id.profile:
	            	showGraphScreen();
	            	return true;
            }
            return true;
        }
    });
    
    // Each open of the menu tries to force icons and sets the record item to match the recording
    // state before showing it.
    menu.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Force the popup menu to show its item icons
			try {
		            // Looks up the private mPopup helper and calls its setForceShowIcon(true) by
		            // reflection; on any failure the stack trace is printed and the menu opens
		            // without icons.
		            Field[] fields = popup.getClass().getDeclaredFields();
		            for (Field field : fields) {
		                if ("mPopup".equals(field.getName())) {
		                    field.setAccessible(true);
		                    Object menuPopupHelper = field.get(popup);
		                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
		                            .getClass().getName());
		                    Method setForceIcons = classPopupHelper.getMethod(
		                    		"setForceShowIcon", boolean.class);
		                    setForceIcons.invoke(menuPopupHelper, true);
		                    break;
		                }
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			if (recording) {
		   		 recordMenuItem.setTitle(getString(R.string.stop_recording));
		   		recordMenuItem.setIcon(R.drawable.trail_map_stop_record_button);
		   	 } else {
		   		 recordMenuItem.setTitle(getString(R.string.add_to_trail));
		   		recordMenuItem.setIcon(R.drawable.trail_map_record_button);
		   	 }
		    popup.show();
		}
    });
    
    // The map-type context menu is attached to this button; a long press opens it, and a plain
    // click opens it through showContextMenu.
    registerForContextMenu(mapLayersButton);
    mapLayersButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mapLayersButton.showContextMenu();	
		}
    	
    });
	
	// Builds the settings dialog from scratch on each click, with switches for map rotation, the
	// measuring tool and sensor compass control.
	panelTop.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			final Dialog dialog = new Dialog(MapsforgeTrail3D.this);
			// Set view and dialog specifications
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.mapsforge_map_settings_dialog_layout);
			dialog.setCancelable(true);
			
			// Hide the compass control when there is no magnetometer
			if (!magneticSensorAvailable) 
				dialog.findViewById(R.id.switch_holder6).setVisibility(View.GONE);
			
			// Map rotation switch
			SwitchCompat mapRotationSwitch = (SwitchCompat)dialog.findViewById(R.id.switch_map_rotates);
			final TextView mapRotationSwitchText = (TextView)dialog.findViewById(R.id.switch_map_rotates_text_right);
			mapRotationSwitch.setTrackResource(R.drawable.switch_track);
			// Reread from preferences each time the dialog opens, so the switch shows the stored
			// value.
			mapOrientation = prefs.getInt("map_orientation", 0);
			if (mapOrientation == 1) {
				mapRotationSwitch.setChecked(true);
				mapRotationSwitchText.setTextColor(Color.GREEN);
				
			} else{
				mapRotationSwitch.setChecked(false);
				mapRotationSwitchText.setTextColor(0xff757575);
				
			}
			
			mapRotationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton v,boolean isChecked) {
				if (isChecked) {
					mapRotationSwitchText.setTextColor(Color.GREEN);
					// Both the int map_orientation and the string orientation_pref are stored.
					prefs.edit().putInt("map_orientation", 1).commit();
					prefs.edit().putString("orientation_pref", "heading_up").commit();
					mapOrientation = 1;
				}
				
				else {
					mapRotationSwitchText.setTextColor(0xff757575);
					prefs.edit().putInt("map_orientation", 0).commit();
					prefs.edit().putString("orientation_pref", "north_up").commit();
					mapOrientation = 0;
					if (map != null) {
						// Switching back to north up cancels any running map animation, sets
						// bearing 0 and straightens the compass needle.
						map.animator().cancel();
						 
						org.oscim.core.MapPosition mapPosition = map.getMapPosition();
						 mapPosition.bearing = 0f;
						 map.setMapPosition(mapPosition);
						 map.updateMap(true);
						 if (compassView != null) {	 
							 compassView.clearAnimation();
							 compassView.setRotation(0);
							 compassRotation = 0;
						 }
					}
				}
			
				}});
			
			// Measuring tool switch
			
			SwitchCompat measuringToolSwitch2 = (SwitchCompat)dialog.findViewById(R.id.switch_measuring_tool_1);
			measuringToolSwitch2.setTrackResource(R.drawable.switch_track);
			
			final TextView measuringToolText = (TextView)dialog.findViewById(R.id.switch_measuring_tool_1_text_right);
			// Handle drafting/measuring tool
			if (drafting) {
				measuringToolSwitch2.setChecked(true);
				measuringToolText.setTextColor(Color.GREEN);
			} else {
				measuringToolSwitch2.setChecked(false);
				measuringToolText.setTextColor(0xff757575);
			}
		
			measuringToolSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton v,boolean isChecked) {
				if (isChecked) {
					measuringToolText.setTextColor(Color.GREEN);
					
					// Same map reset as handleDrafting, but the line is not drawn at once;
					// dispatchTouchEvent adds it on the next move. The view tag and the
					// map_drafting preference are not touched here.
					findViewById(R.id.reticule).setVisibility(View.VISIBLE);
					distanceReport.setVisibility(View.VISIBLE);
					
					if (map != null) {
						map.getEventLayer().enableRotation(true);
						map.getMapPosition().setTilt(0f);
						map.viewport().setRotation(0f);
						map.updateMap(true);
						map.getEventLayer().enableRotation(false);
						
					}
					
					drafting = true;
					prefs.edit().putInt("tool_set", 1).commit();
					
				}
				
				else {
					measuringToolText.setTextColor(0xff757575);
					drafting = false;
		
					if (map != null) {
						if (measureOverlay != null)
							map.layers().remove(measureOverlay);
						map.getEventLayer().enableRotation(true);
					}
					
					findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
					distanceReport.setVisibility(View.INVISIBLE);
					
					prefs.edit().putInt("tool_set", 0).commit();
					
				}
			
				}});
	    
			SwitchCompat compassSwitch = (SwitchCompat)dialog.findViewById(R.id.switch_controls);
			compassSwitch.setTrackResource(R.drawable.switch_track);
			if (prefs.getBoolean("magnetic_map_control", false))
				compassSwitch.setChecked(true);
			
			compassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton v,boolean isChecked) {
				// Stores the choice and straightens the needle, then registers or unregisters the
				// sensors.
				magneticMapControl = isChecked;
				prefs.edit().putBoolean("magnetic_map_control", isChecked).commit();
				if (compassView != null) {	 
					 compassView.clearAnimation();
					 compassView.setRotation(0);
					 compassRotation = 0;
				 }
				if (isChecked) {
					
					// Rotation vector at game rate first; registerListener's result decides
					// whether the fallback below is needed.
					if (sensor != null)
						rotationSensorActive = sensorManager.registerListener(MapsforgeTrail3D.this, sensor, SensorManager.SENSOR_DELAY_GAME);
					// Fall back to accelerometer and magnetometer without a rotation vector sensor
					if (!rotationSensorActive) {
						sensorManager.registerListener(MapsforgeTrail3D.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
						sensorManager.registerListener(MapsforgeTrail3D.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
					}
					// Fades the compass strip in only if it is not already drawn.
					if (!compassView2.drawingEnabled) {
						compassView2.drawingEnabled = true;
						
						animateViews(true, false, 500);
					}
					
				} else {
					// Unregisters every sensor for this listener, resets the map bearing to north,
					// and fades the strip out if it was shown.
					sensorManager.unregisterListener(MapsforgeTrail3D.this);
					if (map != null) {
						 org.oscim.core.MapPosition mapPosition = map.getMapPosition();
						 mapPosition.setBearing(0f);
						 map.setMapPosition(mapPosition);
						 map.updateMap(true);
						 
						 if (compassView2.drawingEnabled)
							 animateViews(false, false, 500);
						
					}
					
				}
			
				}});
		
		dialog.show();
		// Makes the dialog window's own background transparent.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			
		}});
	
	RadioGroup radioGroup = (RadioGroup)findViewById(R.id.auto_center_radio_group);
	// Checking auto_center_on turns auto-centering on; any other button turns it off.
	radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
		if( checkedId == R.id.auto_center_on)
			autoCenterOn = true;
		else
			autoCenterOn = false;});

}

    /**
     * Builds the map-type menu shown from the layers button. When an mbtiles file exists an extra
     * item is added with order value size minus one, and a custom view replaces the menu header.
     */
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
     * Cancels every background task and the pending fade, stops the timer, closes the shared
     * database and destroys the map view before super. After a corrupted-map exit nothing was
     * started, so only super runs.
     */
    @Override
    protected void onDestroy() {
        if (mapCorrupted) {
            super.onDestroy();
            return;
        }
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

        if (database != null && database.isOpen()) {
            database.close();
        }

        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }


    /**
     * Back first removes the waypoint-loading progress panel if one is showing; only the next
     * press leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mapOverlayLayout != null) {
            ViewGroup root = findViewById(R.id.root);
            root.removeView(mapOverlayLayout);
            mapOverlayLayout = null;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases sensors, GPS and NMEA listeners, then writes the distance sum, last position and
     * clock to single-row tables for onResume to read back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mapCorrupted) {
            return;
        }
        if (mapView != null) {
            mapView.onPause();
        }
        // Unregisters every sensor registered for this activity.
        sensorManager.unregisterListener(this);


         if (locationManager != null) {
             if (locationListener != null) {
                 locationManager.removeUpdates(locationListener);
             }
             try
             {
                 // Below API 24 the listener type is only accepted by the old method, called by
                 // reflection; failures in either branch are ignored.
                 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                     Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                     method.invoke(locationManager, legacyNmeaListener);
                 } else {
                     locationManager.removeNmeaListener(nmeaListener);
                 }
             } catch (Exception e) {

             }
         }

        // 999 lies outside any valid coordinate and marks "no position yet", so a segment is measured
        // only once a last position exists.
        if (lastLatitude != 999 && lastLongitude != 999) {
            // minLatitude and maxLatitude are passed as the end point; onResume seeds them with
            // the stored latitude and longitude respectively. The location listener has already
            // added this segment to the total, so it is not added again here.
            lastSegmentDistance = GeoMath.distanceMeters(lastLatitude, lastLongitude, minLatitude, maxLatitude);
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
        // update with an empty where clause changes every row, so it returns 0 only for an empty
        // table; the insert then creates the single row.
        if (database.update("TOTALDISTANCETABLE", dbValues, "", null) == 0) {
            database.insert("TOTALDISTANCETABLE", null, dbValues);
        }

        // Also save recorded time
        database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
        Cursor cursor = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        if (cursor.getCount() == 0) {
            // The first pause ever inserts the clock; later pauses update the single row.
            database.execSQL("INSERT INTO TIMETABLE Values(" + hours + "," + minutes + "," + seconds + ")");
        } else if (cursor.getCount() != 0) {
            dbValues = new ContentValues();
            dbValues.put("HOURS", hours);
            dbValues.put("MINUTES", minutes);
            dbValues.put("SECONDS", seconds);
            database.update("TIMETABLE", dbValues, "", null);
        }
        cursor.close();

        // onResume starts a fresh timer from the stored values.
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }


    }








    /**
     * Runs after onCreate: hides the stats line in landscape and, after recreation, restores the
     * waypoint markers and redraws each overlaid trail.
     */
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
                // true makes the task add the finished layer to the map and mark the button as
                // showing.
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
                    // One task per table; each draws its trail with a dark outline and puts the
                    // name back into addedTrails.
                    pointLoadTask = new OverlayTrailTask(this, tableName);


                    pointLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Rereads the preferences that menus or other screens may have changed, restarts GPS, NMEA and
     * sensors, and reloads the distance and clock saved in onPause.
     */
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

        // A synthetic ACTION_DOWN (action 0) at time 0. When the previous down is more than 2750
        // ms ago, handleTouch shows the controls and schedules their fade-out, as after a real
        // touch.
        MotionEvent e = MotionEvent.obtain(0, 0, 0, 0f, 0f, 0);
        handleTouch(e);
        e.recycle();

        try
        {
            // Updates come every counter ms with no minimum distance. Any exception here, such as
            // a missing location permission, is swallowed and the screen then runs without fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, counter, (float) 0, locationListener);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Method method = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                method.invoke(locationManager, legacyNmeaListener);
            } else {
                locationManager.addNmeaListener(nmeaListener);
            }
        } catch (Exception e2) {
        }

        // Re-syncs drafting with tool_set; the reticule is hidden when it is off.
        if (prefs.getInt("tool_set", 0) == 1) {
            drafting = true;
        } else {
            drafting = false;
            findViewById(R.id.reticule).setVisibility(View.GONE);
        }
        boolean magneticControlEnabled = false;
        magneticMapControl = prefs.getBoolean("magnetic_map_control", false);
        // Sensor compass: rotation vector first, then accelerometer plus magnetometer. If nothing
        // could be registered, sensor control is off for this session, and whenever it is off the
        // compass strip fades out over 1500 ms.
        if (magneticMapControl) {
            if (sensor != null) {
                rotationSensorActive = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if(!rotationSensorActive) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                magneticControlEnabled = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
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
        // distanceSum always comes back; the position only when none is held yet. The stored point
        // seeds both the previous and the newest sampled point, so the next sampled fix measures
        // from it: a stored (45.0, 7.0) and a fix at (45.001, 7.0) add about 111 m.
        if (cursor.moveToFirst()) {
            distanceSum = cursor.getDouble(cursor.getColumnIndex("TotalDistance"));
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
        // Continues the clock from the stored values with one-second ticks.
        elapsedTimer = new ElapsedTimer(999999999, 1000, MapsforgeTrail3D.this);
        elapsedTimer.start();

        firstTime = false;


    }



    /**
     * Saves the view and the recording and waypoint state that onCreate reads back, plus marker
     * visibility and overlaid trails read in onPostCreate. Nothing is saved when the map does not
     * exist, and the center saved is the map center, not the GPS fix.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (map != null) {
            outState.putDouble("zoom_level", map.getMapPosition().getZoom());
            outState.putBoolean("notOnMapMessage", notOnMapMessage);
            outState.putBoolean("firstTime", firstTime);
            center = getCurrentPosition();
            outState.putDouble("centerLat", center.getLatitude());
            outState.putDouble("centerLng", center.getLongitude());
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

    /**
     * Sensor compass: runs only when sensor control is on and the map, strip and display exist. It
     * turns the device orientation into a true heading and hands it to the position marker, the
     * compass needle and the compass strip.
     */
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

            // Declination needs position and altitude, so it is computed on the first sensor event
            // after a fix and never again. It is rounded to whole degrees: -2.6 gives -3.
            geomagneticField = new GeomagneticField((float) latitude2, (float) longitude2, altitude, timeInMillis);
            bearing = Math.round(geomagneticField.getDeclination());
            compassEnabled = true;
        }

        // If rotation vector sensor is present and active, use it
        if (sensor != null && rotationSensorActive) {
            // Only rotation-vector events update the stored sample; any other event reuses the
            // last one.
            if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR){
                orientationValues = event.values.clone();
            }
            if (orientationValues != null) {
                float[] rotationMatrix =  new float[16];
                // Transform rotation matrix to screen reference
                float[] inRotMat = new float[16];
                float[] orientation = new float[3];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, orientationValues);
                // Remaps device axes to screen axes so the azimuth follows the top of the screen
                // in every display rotation.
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
                // 57.29578 is 180/π. Negative azimuths wrap into 0–360, so -0.5 rad becomes about
                // 331.4°.
                if(orientation[0] >= 0){
                    orientation[0] = orientation[0] * 57.29578F;  // convert azimuth from radians to degrees
                } else {
                    orientation[0] = 360.0f + orientation[0] * 57.29578F;
                }
                coordinateCache[1] = orientation[0];
                float heading;
                // North up: the map does not turn, the marker gets the heading and the needle
                // stays at 0.
                if (mapOrientation == 0) {  // map orientation is north up
                    if (headingMode.equals("trueheading") && latitude2 != 999) {
                        // True heading is magnetic azimuth plus declination, not wrapped: 331.4 +
                        // (-3) gives 328.4, while 359 + 5 would give 364.
                        heading = coordinateCache[1] + bearing;
                        // Limit marker updates to one every 500 ms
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
                    }  else {
                        // Without a fix, or in another heading mode, the strip is set to 0.
                        heading = 0;
                    }

                } else if (map != null && headingMode.equals("trueheading") && latitude2 != 999) {  // map rotates with the heading
                    // Heading up: the marker gets the heading through the same 500 ms gate, and
                    // the needle turns by minus the heading.
                    heading = coordinateCache[1] + bearing;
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
                // The strip is updated on every processed event, with the heading or with 0.
                compassView2.setHeading(heading, 0);  // Update the compass
                // Remembers this azimuth as the previous one.
                coordinateCache[0] = coordinateCache[1];
            }
            // Returning keeps the fallback path below from running while the rotation vector is in
            // use.
            return;
        }

        // If rotation vector sensor is not present or not active, use the
        // accelerometer and magnetometer to compute the orientation instead.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each sensor's values are smoothed separately; the first sample of each is taken as
            // it is.
            accelValues = lowPassFilter(event.values.clone(), accelValues);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetValues = lowPassFilter(event.values.clone(), magnetValues);
        }
        // Both sensors must have reported at least once before a heading can be computed.
        if (accelValues == null || magnetValues == null) {
            return;
        }

        float[] rotation = new float[9];
        float[] inclination = new float[9];
        float[] R = new float[9];
        // getRotationMatrix returns false when it cannot build a matrix from the readings; the
        // event is then ignored.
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
            // This path keeps the azimuth in radians, wrapped into 0–2π, and converts to degrees
            // only when forming the heading.
            coordinateCache[1] = orientation[0];
            if (coordinateCache[1] < 0) {
                coordinateCache[1] = (float) (coordinateCache[1] + 2 * Math.PI);
            }
            float heading;
            if (mapOrientation == 0) {
                if (headingMode.equals("trueheading") && latitude2 != 999) {
                    // Example: 1.0 rad is 57.3°, and a declination of 2 gives a heading of 59.3°.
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

    // Alternates the recording indicator image every other second while recording
    public void updateIndicatorImage() {
        if (recording) {
            // Even seconds show record_on and odd ones record_off; when not recording the image is
            // left as it is.
            if (seconds % 2 == 0) {
                arrowImage.setImageDrawable(arrowDrawable);
            } else {
                arrowImage.setImageDrawable(markerDrawable);
            }
        }
    }


    /**
     * The button's tag holds the state, hiding or showing. The first show builds the waypoint
     * layer in AddWaypointsTask, which adds it when done; later shows reuse that layer. Hiding
     * also removes any open info bubbles.
     */
    public void showHideMarkers(View v) {
        if (map == null) {
            return;
        }
        String buttonState = (String) v.getTag();
        if (buttonState.equals("hiding")) {
            if (markerOverlay == null) {
                markerTask = new AddWaypointsTask(this, true);
                markerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (!map.layers().contains(markerOverlay)) {
                    map.layers().add(markerOverlay);
                }
            }

            v.setTag("showing");
        } else {
            if (markerOverlay != null) {
                map.layers().remove(markerOverlay);
            }
            removeTrailOverlays();
            v.setTag("hiding");
        }
        map.updateMap(true);
    }

    /**
     * Only one trail dialog is tracked: the previous one is flagged dismissed before a new one is
     * shown, and the reference is cleared when the dialog closes.
     */
    public void showHideTrails(View v) {
        if (map == null) {
            return;
        }

        if (backgroundLoader != null) {
            backgroundLoader.dismissed=true;
        }
        backgroundLoader=new TrailsDialog(this, map);

        backgroundLoader.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                backgroundLoader = null;
            }
        });

        backgroundLoader.show();

    }

    /**
     * Long hint toasts for three views: the north indicator, the compass bevel (only while the
     * strip is shown) and the coordinates (only after a fix). The default position is 32 dp in and
     * 4 dp below the top of the map container; any other id shows an empty toast at gravity 0.
     */
    public void showInfoToast(View view) {
        final int id = view.getId();
        int xOffset = DensityUtil.dpToPx(32.0F, this);
        int yOffset = findViewById(R.id.map_container).getTop() + DensityUtil.dpToPx(4.0F, this);
        int gravity = 0;
        String message = "";

        switch (id) {
            case R.id.north_indicator:
                xOffset = 0;
                gravity = Gravity.TOP | Gravity.CENTER;
                message = getString(R.string.map_orientation).toUpperCase();
                break;

            case R.id.linear_compass_bevel:
                if (!compassView2.drawingEnabled) {
                    return;
                }
                gravity = Gravity.TOP | Gravity.LEFT;
                message = getString(R.string.direction_of_travel).toUpperCase();
                break;

            case R.id.my_cooridnates:
                if (!active) {
                    return;
                }
                xOffset = 0;
                yOffset = DensityUtil.dpToPx(15.0F, this);
                gravity = Gravity.TOP | Gravity.CENTER;
                message = getString(R.string.your_current_position).toUpperCase();
                break;
        }

        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(gravity, xOffset, yOffset);

        toast.show();

    }

    /**
     * Steps one zoom level up with no animation.
     */
    public void zoomIn(View v) {
        if (map == null) {
            return;
        }
        double currentZoom = map.getMapPosition().getZoom();
        org.oscim.core.MapPosition mapViewPosition = map.getMapPosition();
        mapViewPosition.setZoom(currentZoom + 1);
        map.setMapPosition(mapViewPosition);
    }

    public void zoomOut(View v) {
        if (map == null) {
            return;
        }
        double currentZoom = map.getMapPosition().getZoom();
        // At zoom exactly 0 there is nothing to step down to.
        if (currentZoom == 0) {
            return;
        }
        org.oscim.core.MapPosition mapViewPosition = map.getMapPosition();
        mapViewPosition.setZoom(currentZoom - 1);
        map.setMapPosition(mapViewPosition);
    }

    /**
     * Cancels any running TrailLoadTask before starting a new one.
     */
    private void refreshTrails() {
        if (pathLoadTask != null) {
            pathLoadTask.cancel(true);
        }
        pathLoadTask = new TrailLoadTask(MapsforgeTrail3D.this);
        pathLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Saves the current fix as a named waypoint and offers to photograph it. More than five stored
     * waypoints, that is six or more, opens the upgrade screen instead, and without a fix and
     * altitude a waiting message is shown.
     */
    public void showSaveWaypointDialog() {
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
        if (cursor.getCount() > 5) {
            // Waypoint limit reached: offer the upgrade
            Intent upgradeIntent = new Intent(this, Upgrade.class);
            upgradeIntent.putExtra("limits", true);
            upgradeIntent.putExtra("limit_type", 1);
            startActivity(upgradeIntent);
        } else if (latitude2 != 999 && longitude2 != 999 && altitude != -999) {
            final Dialog dialog = new Dialog(this);
            waypointDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.waypoint_name_dialog);
            ((ViewGroup) dialog.findViewById(R.id.accuracy_title)).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((Button) dialog.findViewById(R.id.save_waypoint_name_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Quotes and commas are removed and parentheses turned into underscores, so
                    // the name fits inside the quoted SQL literal below: Camp (North), 'A' becomes
                    // Camp _North_ A.
                    final String waypointName = ((EditText) dialog.findViewById(R.id.waypoint_name)).getText().toString()
                            .replace("'", "").replace("\"", "").replace(",", "").replace('(', '_').replace(')', '_');
                    if (waypointName.length() > 0) {
                        // A duplicate name is refused with a message; an empty name gets a toast
                        // instead.
                        if (!waypointExists(waypointName)) {
                            if (database == null || !database.isOpen()) {
                                database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
                            }
                            database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                            long time = new Date().getTime();
                            database.execSQL("INSERT INTO WAYPOINTS Values('" + waypointName + "'," + latitude2 + ","
                                    + longitude2 + "," + altitude + "," + time + ")");
                            dialog.dismiss();
                            // The photo offer appears only on devices with a camera.
                            if (Camera.getNumberOfCameras() > 0) {
                                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MapsforgeTrail3D.this);
                                builder.setTitle(R.string.photograph_waypoint);
                                builder.setMessage(R.string.photograph_waypoint);
                                String yes = getResources().getString(R.string.yes);
                                String no = getResources().getString(R.string.no);
                                builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        // The photo file is named after the waypoint. A null URI
                                        // means storage was not mounted or the folder could not be
                                        // made, and an error dialog is shown instead of the
                                        // camera.
                                        Uri photoUri = buildFileUri(1, waypointName);
                                        if (photoUri == null) {
                                            builder.setMessage(getResources().getString(R.string.cannot_read_sd_card));
                                            builder.setTitle(getResources().getString(R.string.cannot_read_sd_card));
                                            builder.setIcon(R.drawable.icon);
                                            android.app.AlertDialog errorDialog = builder.create();
                                            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface errorDi, int button) {
                                                            errorDi.dismiss();
                                                        }
                                                    });
                                            errorDialog.show();
                                        } else {
                                            // Every activity that can handle the capture intent
                                            // gets read and write permission on the file URI.
                                            for (ResolveInfo info : getPackageManager().queryIntentActivities(cameraIntent,
                                                    PackageManager.MATCH_DEFAULT_ONLY)) {
                                                String packageName = info.activityInfo.packageName;
                                                grantUriPermission(packageName, photoUri,
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            }
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                            // Request 100 is picked up by onActivityResult.
                                            startActivityForResult(cameraIntent, 100);
                                        }
                                    }
                                });
                                builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        di.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        } else {
                            android.app.AlertDialog.Builder existsBuilder = new android.app.AlertDialog.Builder(MapsforgeTrail3D.this);
                            existsBuilder.setIcon(R.drawable.icon);
                            existsBuilder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
                            existsBuilder.setMessage(waypointName + " " + getApplicationContext().getResources().getString(R.string.trail_exists));
                            existsBuilder.setCancelable(false);
                            existsBuilder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int which) {
                                            di.dismiss();
                                        }
                                    });
                            existsBuilder.create().show();
                        }
                    } else {
                        Toast toast = Toast.makeText(MapsforgeTrail3D.this, getString(R.string.enter_waypoint_name), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            dialog.show();
            // Puts the cursor in the name field once the dialog is showing.
            EditText nameField = (EditText) dialog.findViewById(R.id.waypoint_name);
            nameField.requestFocus();
            nameField.setSelected(true);
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
            builder.setMessage(getApplicationContext().getResources().getString(R.string.waiting_for_sat_try_again));
            builder.setCancelable(false);
            builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                        }
                    });
            builder.create().show();
        }
        cursor.close();
    }

    /**
     * Returns the map center, under the reticule, not the GPS fix; map must not be null.
     */
    public org.oscim.core.GeoPoint getCurrentPosition() {
        return map.getMapPosition().getGeoPoint();
    }

    /**
     * Picks one of 18 ARGB colors with equal chance; nextInt(18) yields 0 to 17, exactly the
     * table's index range.
     */
    public int randomColor() {
        int max = 18;
        Random myRandom1 = new Random();
        int random1 = myRandom1.nextInt(max);
        int[] colors = {-65536,
                -16776961,
                -256,
                -65281,
                -16711936,
                -16711681,
                -14848,
                -8273509,
                -605797,
                -12093285,
                -16743936,
                -12098634,
                -6397117,
                -2652161,
                -5637901,
                -6553345,
                -8060997,
                -4707027
        };
        return colors[random1];
    }

    /**
     * false when there is no active network.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork == null) ? false : activeNetwork.isConnected();
    }

    /**
     * True only when external storage is mounted and the app's mbtiles folder holds a file whose
     * name ends in mbtiles, ignoring case, so Alps.MBTILES counts.
     */
    public boolean hasMbtilesFile() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        File directory = getExternalFilesDir("mbtiles");
        if (!directory.exists() || directory.list() == null) {
            return false;
        }
        else if( directory.list().length == 0) {
            return false;
        }
        String[] fileNames = directory.list();
        for(String fileName : fileNames){
            if(fileName.toLowerCase().endsWith("mbtiles")){
                return true;
            }
        }

        return false;
    }


    /**
     * Drafting readout from the latest fix to the map center; does nothing without a map, a
     * readout view or a fix. Example in km: 2468 m gives 246.8, rounded to 247, shown as 2.47 km.
     */
    public void updateDistanceText(){
        if(map == null || distanceReport == null || latitude2 == 999 || longitude2 == 999){
            return;
        }

        org.oscim.core.GeoPoint currentLocation = getCurrentPosition();
        double distance = GeoMath.distanceMeters(latitude2, longitude2, currentLocation.getLatitude(), currentLocation.getLongitude());
        int bearing = (int) Math.round(GeoMath.bearingDegrees(latitude2, longitude2, currentLocation.getLatitude(), currentLocation.getLongitude()));

        if(unitSystem.equals("S.I.")){
            distanceReport.setText(Math.round(distance * 100 / 1000) / 100.0 + " km\n" + bearing + "\u00B0");

        } else if(unitSystem.equals("U.S.")){
            distanceReport.setText(Math.round(distance * 0.000621371 * 100) / 100.0 + " mi\n" + bearing + "\u00B0");
        } else {
            //U.S. Nautical
            distanceReport.setText(Math.round(distance * 0.000539957 * 100) / 100.0 + " M\n" + bearing + "\u00B0");
        }
    }


    /**
     * Reformats trailLengthMeters in the current units. Values are rounded to four decimals and
     * then printed with the default formatter's three: 12345 m in miles is 7.67082…, times 10000
     * rounds to 76708, giving 7.6708, shown as 7.671.
     */
    public void updateTrailLengthText(){
        // With a zero length the text is left as it was.
        if(trailLengthMeters == 0){
            return;
        }

        String distanceString = "";
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(3);

        if(unitSystem.equals("S.I.")){
            distanceString = numberFormat.format(Math.round(trailLengthMeters / 1000.0 * 10000) / 10000.0) + " km";
        } else if(unitSystem.equals("U.S.")){
            distanceString = numberFormat.format(Math.round(trailLengthMeters * 0.000621371 * 10000) / 10000.0) + " mi";
        } else {
            //U.S. Nautical
            distanceString = numberFormat.format(Math.round(trailLengthMeters * 0.000539957 * 10000) / 10000.0) + " M";
        }


        distanceText.setText(distanceString);
    }

    //Our custom 'bubble' marker layer
    public static class BubbleLayer extends org.oscim.layers.marker.ItemizedLayer {

        /**
         * Info-bubble layers use this type so removeTrailOverlays and removeWaypointLayers can
         * find them by instanceof and remove them; it adds nothing to ItemizedLayer.
         */
        public BubbleLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol symbol) {
            super(map, symbol);
        }

    }

    // Starts the fade animation on the given views once the delay has passed
    private static class FadeOutTask implements Runnable {

        /**
         * Both references are weak, so a pending post does not keep the activity or its views
         * alive.
         */
        private WeakReference<View[]> viewsRef;
        private WeakReference<MapsforgeTrail3D> activityRef;

        public FadeOutTask(MapsforgeTrail3D activity, View[] fadeViews) {
            viewsRef = new WeakReference<>(fadeViews);
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs 2750 ms after the last touch that scheduled it: fades every control out with the
         * shared fade-out and clears animating, so the next touch fades them in again.
         */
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
            mTrail3D.animating = false;
        }
    }

    /**
     * Starts or stops recording of this trail by the background service. It needs a fix and a
     * destination; starting also needs power saving off and the fix within 50 m of the trail's
     * end. Both paths update the ActiveTable row, the BACKGROUND_RECORDING_IN_PROGRESS flag and
     * the record menu item.
     */
    public void toggleRecording() {

        if (latitude != 999.0 && destinationPoint != null) {
            SharedPreferences prefs2;
            SharedPreferences.Editor editor;
            if (!recording) {
                // Ask the user to turn off power saver before recording starts
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        PowerManager powerManager;
                        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        boolean powerSaveIsOn = powerManager.isPowerSaveMode();
                        // With power saving on, the dialog offers the system settings and
                        // recording does not start; a failure reading the mode is ignored and
                        // recording goes on.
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
                    // Only a trail of two or more points moves the end point; otherwise the end
                    // read at start-up is kept.
                    if (trailPoints.size() > 1) {
                        destinationPoint = trailPoints.get(trailPoints.size() - 1);
                    }
                }

                // Resume the table recorded earlier in this session
                if (mayResumeRecording) {
                    // After a stop in this session the same table is continued.
                    tableName = noTrailCode;
                }

                //check to see if the table has altitude values
                hasAltitude = tableHasColumn(tableName, "Altitude");

                //make sure recording only happens if phone is within 50 meters of last point made.
                double referenceDistance = GeoMath.distanceMeters(latitude, longitude, destinationPoint.getLatitude(), destinationPoint.getLongitude());

                // Example: a fix 30 m from the trail end starts recording; 80 m shows a message
                // instead.
                if (referenceDistance < 50) {
                    // The recording readout starts from the trail's loaded length.
                    baseDistance = totalDistance;

                    //Record that a recording instigated by this activity is currently in progress.
                    prefs2 = getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", Context.MODE_PRIVATE);
                    editor = prefs2.edit();
                    editor.putBoolean("InProgress", true);
                    editor.commit();

                    String stopRec = getResources().getString(R.string.stop_recording);
                    recording = true;
                    recordMenuItem.setTitle(stopRec);
                    recordMenuItem.setIcon(R.drawable.stop_recording);

                    // Begin a trail table
                    if (hasAltitude) {
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                                " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
                    } else {
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                                " (Name TEXT, Lat REAL, Lng REAL);");
                    }

                    // Put the active table into the ActiveTable table in the database
                    database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable" +
                            " (TableName TEXT, Recording INTEGER);");
                    // Keeps a single ActiveTable row: inserted when the table is empty, otherwise
                    // every row is overwritten with this table and Recording 1.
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
                    // Despite the names, firstLat and firstLng come from the table's last row;
                    // they stay 999 when the table has no rows.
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
                    // Converted from micro-degrees before they go to the service.
                    bundle.putDouble("firstLat", firstLat / 1000000);
                    bundle.putDouble("firstLng", firstLng / 1000000);
                    recorderServiceIntent.putExtras(bundle);
                    recorderServiceIntent.setClassName(getApplicationContext(), "com.torlenex.android.polarisnavigation.TrailRecordingService");
                    // API 26 and later start it as a foreground service.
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
                // Stopping remembers the table so a later start continues it, then stops the
                // service by class name.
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
                    database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                } else if (!database.isOpen()) {
                    database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                }
                // Same single-row handling as on start, with Recording 0.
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
                // Leaves the indicator on the record_off image, since updateIndicatorImage no
                // longer changes it.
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

    /**
     * Removes every BubbleLayer, the open info bubbles, from the map. After a removal the list
     * shifts left, so the index and length step back: with [A, B1, B2, C], removing B1 at index 1
     * moves B2 to index 1, which is checked next.
     */
    public void removeTrailOverlays() {
        //remove the trail layers from the map
        if (map == null) {
            return;
        }
        org.oscim.map.Layers layerList = map.layers();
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
     * Removes only the drafting line.
     */
    public void removeTrailLayer() {
        if (map != null && measureOverlay != null) {
            AbstractList layerList = map.layers();
            if (layerList == null) {
                return;
            } else {
                layerList.remove(measureOverlay);
            }
        }
    }

    /**
     * Opens the elevation graph for this trail. The first row decides whether stored altitude
     * exists, a value above -1000; without it a network connection is required, and fewer than
     * three points are refused.
     */
    public void showGraphScreen() {

        //check to see if the table has altitude values
        boolean tableHasAltitude = false;
        if (hasAltitude) {
            Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM " + tableName, null);
            if (cursor.moveToFirst()) {
                float altReading = cursor.getFloat(cursor.getColumnIndex("Altitude"));
                if (altReading > -1000) {
                    tableHasAltitude = true;
                }
            }
            cursor.close();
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
            intent.putExtra("trimmedTrailSize", encodedPointCount);
            intent.putExtra("trailWasTrimmed", trailThinned);
            intent.putExtra("trailName", trailName);
            intent.putExtra("tableName", tableName);
            startActivity(intent);
        }
    }

    /**
     * Exact-name lookup, with the name passed as a query argument.
     */
    public boolean waypointExists(String name) {
        if (database == null) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        } else if (!database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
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
        // Whatever its content, addedTrails is null afterwards.
        if (addedTrails == null) {
            return;
        }
        addedTrails.clear();
        addedTrails = null;
    }

    /**
     * Despite the name, checks whether a table name is already in addedTrails; a null or empty
     * list gives false.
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
     * File URI through the app's FileProvider authority, so the camera app can write to it; null
     * when no file could be prepared.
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
     * Formats a position in the chosen coordinate format. Decimal degrees are rounded to six
     * places: 45.1234567 becomes 45123456.7, rounded 45123457, shown 45.123457°. UTM, MGRS and
     * OSGR fall back to decimal degrees when conversion fails, and an unknown format gives an
     * empty position. With formatForDescription the your-position label goes on the first line.
     */
    public String formatPosition(double LAT, double LNG, boolean formatForDescription) {
        String latLabel = getResources().getString(R.string.latitude_label);
        String lngLabel = getResources().getString(R.string.longitude_label);
        String position = "";
        if (coordinateFormat.equals("degminsec")) {
            // Location.convert writes degrees, minutes and seconds separated by colons.
            position = latLabel + " " + Location.convert(LAT, Location.FORMAT_SECONDS)
                    + "\n" + lngLabel + " " + Location.convert(LNG, Location.FORMAT_SECONDS)
                    + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            position = latLabel + " " + Location.convert(LAT, Location.FORMAT_MINUTES)
                    + "\n" + lngLabel + " " + Location.convert(LNG, Location.FORMAT_MINUTES)
                    + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("degrees")) {

            long rLatitude = Math.round(LAT * 1000000l);
            long rLongitude = Math.round(LNG * 1000000l);
            position = latLabel + " "
                    + ((double) rLatitude / 1000000) + "\u00B0"
                    + "\n" + lngLabel + " "
                    + ((double) rLongitude / 1000000) + "\u00B0"
                    + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("utm")) {
            gov.nasa.worldwind.geom.Angle lat;
            gov.nasa.worldwind.geom.Angle lng;
            try {
                lat = gov.nasa.worldwind.geom.Angle.fromDegrees(LAT);
                lng = gov.nasa.worldwind.geom.Angle.fromDegrees(LNG);

                position = "UTM\n" + gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(lat, lng).toString();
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
            gov.nasa.worldwind.geom.Angle lat;
            gov.nasa.worldwind.geom.Angle lng;
            try {
                lat = gov.nasa.worldwind.geom.Angle.fromDegrees(LAT);
                lng = gov.nasa.worldwind.geom.Angle.fromDegrees(LNG);
                // Line breaks are removed so the MGRS string stays on one line.
                position = "MGRS\n" + gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon(lat, lng).toString().replace("\n", "");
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
            geo.OsGridReference gridReference = null;
            try {
                geo.LatLonPoint latLonPoint = geo.LatLonPoint.fromWgs84(LAT, LNG);
                // The WGS84 point is converted to the grid's datum before the grid reference is
                // taken.
                latLonPoint.convertDatum();
                gridReference = latLonPoint.toOsGridReference();
            } catch (IllegalArgumentException ex) {
                errorDetected = true;
            }
            if (!errorDetected && gridReference != null) {
                // Northing comes first, then easting, then the ten-digit reference.
                String easting = String.valueOf((int) ((double) Math.round(gridReference.getEasting())));
                String northing = String.valueOf((int) ((double) Math.round(gridReference.getNorthing())));
                String ref = gridReference.format(geo.OsGridReference.Precision.TEN_DIGITS);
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
        String upperLabel = getString(R.string.your_current_position);
        if (formatForDescription) {
            return upperLabel + "\n" + position;
        } else {
            return position;
        }

    }

    /**
     * Decides when the faded controls come back and when they fade again. A down more than 2750 ms
     * after the previous one, or a move of more than 4 px on either axis, shows them if hidden and
     * restarts the 2750 ms fade-out; lifting the finger while they are shown restarts it too.
     */
    public void handleTouch(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {

            case (MotionEvent.ACTION_DOWN):
                lastUpdateTime = lastUpdateTime2;
                lastUpdateTime2 = SystemClock.elapsedRealtime();
                if (lastUpdateTime2 - lastUpdateTime > 2750) {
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
            case (MotionEvent.ACTION_MOVE):
                // azimuth and pitch hold the touch X and Y here. The first move after start only
                // records them, since the previous values are still -99999.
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
     * True only when the map file's bounding box contains the point; false when there is no file,
     * no map info or no box.
     */
    public boolean containsPoint(double latitude, double longitude) {
        if (mapFile == null) {
            return false;
        } else if (mapFile.getMapInfo() == null) {
            return false;
        }
        org.oscim.core.BoundingBox bBox = mapFile.getMapInfo().boundingBox;
        if (bBox == null) {
            return false;
        }
        org.oscim.core.GeoPoint geoPoint = new org.oscim.core.GeoPoint(latitude, longitude);
        return bBox.contains(geoPoint);
    }

    // Renders a view into a drawable
    public BitmapDrawable viewToDrawable(Context context, View viewToConvert) {
        // For a freshly inflated view the measured sizes are 0, so both specs are 0, which is
        // UNSPECIFIED mode with size 0; the view then measures to its content.
        viewToConvert.measure(
                View.MeasureSpec.getSize(viewToConvert.getMeasuredWidth()),
                View.MeasureSpec.getSize(viewToConvert.getMeasuredHeight()));
        viewToConvert.layout(0, 0, viewToConvert.getMeasuredWidth(),
                viewToConvert.getMeasuredHeight());
        // createBitmap copies the drawing cache, so the bitmap stays valid after the cache is
        // turned off.
        viewToConvert.setDrawingCacheEnabled(true);
        BitmapDrawable bd = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(viewToConvert.getDrawingCache()));
        viewToConvert.setDrawingCacheEnabled(false);
        return bd;
    }

    /**
     * Exponential smoothing in place: with alpha 0.09, stored 10 and new 20, the stored value
     * becomes 10.9. With no stored array yet, the input array itself is returned and becomes the
     * stored one.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] += this.lowPassAlpha * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Animates the needle from compassRotation to newRotation over 600 ms, taking the short way
     * round when the plain difference exceeds 180°.
     */
    public void rotateCompass(float newRotation) {

        // From 10 to 350: difference 340, 360 % 340 is 20, minus 10 is 10, negated -10, so the
        // needle turns 20° back to -10 instead of 340° forward.
        if (newRotation - compassRotation > 180) {
            RotateAnimation r = new RotateAnimation(
                    compassRotation, ((360 % (newRotation - compassRotation) - compassRotation)) * -1,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            r.setFillAfter(true);
            r.setDuration(600);
            compassView.startAnimation(r);
        } else if (newRotation - compassRotation < -180) {
            // From 350 to 10: the start is moved to -10, so the needle turns 20° forward to 10.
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
    /**
     * Fades the compass strip, its background and bevel in or out with one animation.
     * drawingEnabled is false during a fade-in and true at its end, true during a fade-out and
     * false at its end; animationFinished is false while either runs. viewFound skips the first
     * entry of animatedViews, the strip already started above.
     */
    private void animateViews(boolean fadeIn, final boolean viewFound, int duration) {
        AlphaAnimation animation;
        if (fadeIn) {
            animation = new AlphaAnimation(0f, 1f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationFinished = false;
                    compassView2.drawingEnabled = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    compassView2.drawingEnabled = true;
                    animationFinished = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        } else {
            animation = new AlphaAnimation(1f, 0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    compassView2.drawingEnabled = true;
                    animationFinished = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    compassView2.drawingEnabled = false;
                    animationFinished = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());
        compassView2.startAnimation(animation);
        int count = 0;
        for (View view : animatedViews) {
            if (!viewFound || count != 0) {
                view.startAnimation(animation);
            }
            count++;
        }
    }

    /**
     * Adds the table to addedTrails once; TrailLoadTask also calls it from its worker thread.
     */
    @Override
    public void onTrailSelected(String tableName) {
        if (addedTrails == null) addedTrails = new ArrayList<>();

        if (!containsWaypoint(tableName)) addedTrails.add(tableName);
    }

    private boolean tableHasColumn(String tableName, String column) {
        if (database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        Cursor dbCursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (dbCursor.moveToFirst()) {
            do {
                String currentColumn = dbCursor.getString(1);
                if (currentColumn.equals(column)) {
                    dbCursor.close();
                    return true;
                }
            } while (dbCursor.moveToNext());
        }
        dbCursor.close();
        return false;
    }

    /**
     * Photo file IMG_ plus name plus .png under
     * Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos in shared storage; only choice 1 makes
     * a file. The path is kept for onActivityResult. null when storage is not mounted or the
     * folder cannot be made.
     */
    private File waypointPhotoFile(int waypointPhotoChoice, String currentTime) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory("" + Environment.DIRECTORY_PICTURES + "/Polaris_Navigation/Waypoints/"), "Waypoint_Photos");
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) return null;
            }
            if (waypointPhotoChoice == 1) {
                File file = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + currentTime + ".png");
                pathToPictureFile = file.getAbsolutePath();
                return file;
            }
        }
        return null;
    }
    /**
     * Halves the list by keeping indices 0, 2, 4 and so on until fewer than 510 remain: 1500
     * points give 750, then 375. A list already under 510 is returned as the same object and the
     * flag is left unchanged.
     */
    protected CopyOnWriteArrayList<org.oscim.core.GeoPoint> thinMarkers(CopyOnWriteArrayList<org.oscim.core.GeoPoint> markers) {

        final int maxMarkers = 510;
        int count = 0;
        int remainder = 2;

        CopyOnWriteArrayList<org.oscim.core.GeoPoint> thinnedSet = new CopyOnWriteArrayList<>();

        if (markers.size() < maxMarkers) return markers;

        for (org.oscim.core.GeoPoint marker : markers) {
            if (count % remainder == 0) thinnedSet.add(marker);
            count++;
        }

        trailThinned = true;
        return thinMarkers(thinnedSet);
    }

    /**
     * Shows the scrim, applies the theme on a new thread, then messages LoadingHandler, which
     * hides the scrim on the main thread; with no theme, map or handler it does nothing.
     */
    private void loadMapFile(final org.oscim.theme.ThemeFile mapFile) {
        if (mapFile == null || map == null || loadingHandler == null) return;
        findViewById(R.id.loading_scrim).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                map.setTheme(mapFile);
                loadingHandler.obtainMessage(3).sendToTarget();
            }
        }).start();
    }

    @Override
    public void onArrowVisibilityChanged(boolean visible) {
    }

    @Override
    public void onMarkerAdded(com.google.android.gms.maps.model.Polyline marker) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void startPointClick() {
    }

    /**
     * Draws every other saved trail listed in AllTables over this one. The worker thread reads
     * names and points; the main thread adds the layers.
     */
    private static class TrailLoadTask extends AsyncTask<Void, Integer, ArrayList<ArrayList<org.oscim.core.GeoPoint>>> {

        private WeakReference<MapsforgeTrail3D> activityRef;

        public TrailLoadTask(MapsforgeTrail3D referencedActivity) {
            activityRef = new WeakReference<>(referencedActivity);
        }

        @Override
        public ArrayList<ArrayList<org.oscim.core.GeoPoint>> doInBackground(Void... zero) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return null;

            if (activity.database == null || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            }
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
            Cursor dbCursor = activity.database.rawQuery("SELECT * FROM AllTables", null);
            String tableName;
            org.oscim.core.GeoPoint prelimGp;
            ArrayList<String> tableNames = new ArrayList<>();


            // Every table except this screen's own is collected, and the loop stops early when
            // cancelled.
            if (dbCursor.moveToFirst()) {
                tableName = dbCursor.getString(dbCursor.getColumnIndex("TableName"));
                if (!tableName.equals(activity.tableName)) tableNames.add(tableName);
                while (dbCursor.moveToNext()) {
                    if (isCancelled()) break;
                    tableName = dbCursor.getString(dbCursor.getColumnIndex("TableName"));
                    if (!tableName.equals(activity.tableName)) tableNames.add(tableName);
                }
            }
            dbCursor.close();

            ArrayList<ArrayList<org.oscim.core.GeoPoint>> allTrails = new ArrayList<>();
            if (tableNames.size() > 0) {
                for (String trailTable : tableNames) {
                    if (isCancelled()) return allTrails;
                    // Also records each table in addedTrails, so it is redrawn after recreation.
                    activity.onTrailSelected(trailTable);
                    ArrayList<org.oscim.core.GeoPoint> trail = new ArrayList<org.oscim.core.GeoPoint>();
                    Cursor trailTableCursor = activity.database.rawQuery("SELECT Name, Lat, Lng FROM " + trailTable, null);
                    // A table with no rows adds nothing to the result. Points are stored as whole
                    // micro-degrees.
                    if (trailTableCursor.moveToFirst()) {
                        do {
                            if (isCancelled()) break;
                            int lat = trailTableCursor.getInt(trailTableCursor.getColumnIndex("Lat"));
                            int lng = trailTableCursor.getInt(trailTableCursor.getColumnIndex("Lng"));
                            prelimGp = new org.oscim.core.GeoPoint(lat / 1E6, lng / 1E6);
                            trail.add(prelimGp);
                        } while (trailTableCursor.moveToNext());
                        allTrails.add(trail);
                    }
                    trailTableCursor.close();
                }
                return allTrails;
            }
            return allTrails;
        }

        /**
         * Each trail gets a black line twice as wide, added first so it lies beneath the
         * random-colored line; the map is refreshed once at the end.
         */
        @Override
        public void onPostExecute(ArrayList<ArrayList<org.oscim.core.GeoPoint>> allTrails) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return;

            if (allTrails == null || allTrails.size() == 0) return;

            if (activity.map == null) return;

            for (ArrayList<org.oscim.core.GeoPoint> trail : allTrails) {
                int color = activity.randomColor();
                float mapLineThickness = DisplayUtils.dpToPixels(2f, activity);
                org.oscim.layers.vector.PathLayer po = new org.oscim.layers.vector.PathLayer(activity.map, color, mapLineThickness);
                org.oscim.layers.vector.PathLayer po2 = new org.oscim.layers.vector.PathLayer(activity.map, Color.BLACK, mapLineThickness * 2f);
                po.setPoints(trail);
                po2.setPoints(trail);
                AbstractList layers = activity.map.layers();
                layers.add(po2);
                layers.add(po);
            }
            activity.map.updateMap(true);
        }
    }

    /**
     * Builds the tappable trail-point markers after the trail has loaded. The worker thread
     * creates an ItemizedLayer with one marker per point, using a distinct circle for the lowest
     * and highest altitude, and onPostExecute adds it on the main thread. Tapping a marker shows a
     * bubble with the distance from the start and to the end, coordinates and altitude.
     */
    private static class BubbleBuildTask extends AsyncTask<Void, Integer, Void> {
        private WeakReference<MapsforgeTrail3D> activityRef;
        private org.oscim.layers.marker.ItemizedLayer layer;

        public BubbleBuildTask(MapsforgeTrail3D referencedActivity) {
            activityRef = new WeakReference<>(referencedActivity);
        }

        /**
         * Target-style circle: black at full radius, yellow at one third of the size, red at one
         * sixth. At 102 px the radii are 51, 34 and 17.
         */
        private org.oscim.backend.canvas.Bitmap buildCircleBitmapItem() {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return null;

            int squareSize = DisplayUtils.dpToPixels(34f, activity);
            Bitmap bitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAlpha(255);
            paint.setAntiAlias(true);

            Canvas canvas = new Canvas(bitmap);

            paint.setColor(Color.BLACK);
            canvas.drawCircle(squareSize / 2, squareSize / 2, squareSize / 2, paint);

            paint.setColor(Color.YELLOW);
            canvas.drawCircle(squareSize / 2, squareSize / 2, (squareSize / 1.5f) / 2, paint);

            paint.setColor(Color.RED);
            canvas.drawCircle(squareSize / 2, squareSize / 2, (squareSize / 3) / 2, paint);

            return new org.oscim.android.canvas.AndroidBitmap(bitmap);
        }

        @Override
        public Void doInBackground(Void... zero) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return null;

            // No markers at all when the enable_trail_markers preference is off.
            if (activity.coordsVisible) {

                org.oscim.backend.canvas.Bitmap trailItem = buildTrailSymbol();
                org.oscim.backend.canvas.Bitmap markItem2 = buildCircleBitmapItem();

                org.oscim.layers.marker.MarkerSymbol trailPl = new org.oscim.layers.marker.MarkerSymbol(trailItem, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false);
                layer = new org.oscim.layers.marker.ItemizedLayer(activity.map, trailPl);

                org.oscim.layers.marker.MarkerSymbol markItem2Placeholder = new org.oscim.layers.marker.MarkerSymbol(markItem2, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false);

                for (org.oscim.core.GeoPoint gp : activity.trailPoints) {
                    org.oscim.layers.marker.MarkerItem item = new org.oscim.layers.marker.MarkerItem(null, null, gp);
                    // Compared by identity: LoadTrailTask stores the very objects from trailPoints
                    // as lowest and highest.
                    if (gp == activity.lowestPoint || gp == activity.highestPoint) {
                        item.setMarker(markItem2Placeholder);
                    }
                    layer.addItem(item);
                    if (isCancelled()) break;
                }

                if (layer != null && layer.size() > 0) {
                    // Tap handler. The item index equals the position in trailPoints, because
                    // items were added in that order.
                    layer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                            org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;

                            MapsforgeTrail3D activity = activityRef.get();
                            if (activity == null) return false;

                            org.oscim.core.GeoPoint gp = item.getPoint();

                            ViewGroup layout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.trail_bubble_mapsforge, null);
                            // Distances before and after the tapped point in whole meters,
                            // formatted in the current units.
                            double[] legLengths = segmentLengths(index);
                            String firstLeg = formatDistance(legLengths[0]);
                            String secondLeg = formatDistance(legLengths[1]);
                            ((TextView) layout.findViewById(R.id.distance_from_start)).setText(firstLeg);
                            ((TextView) layout.findViewById(R.id.distance_from_end)).setText(secondLeg);

                            double lat = gp.getLatitude();
                            double lng = gp.getLongitude();
                            String latLng = activity.formatPosition(lat, lng, false);
                            ((TextView) layout.findViewById(R.id.trail_point)).setText(latLng);

                            if (activity.altitudes != null && activity.altitudes.size() > 0) {
                                TextView alt = (TextView) layout.findViewById(R.id.trail_point_altitude);
                                alt.setVisibility(View.VISIBLE);
                                // Altitude appears only when an entry exists for that index.
                                if (index < activity.altitudes.size()) {
                                    int altitude = activity.altitudes.get(index);
                                    alt.setText(formatAltitude(altitude));
                                    TextView maxAlt = (TextView) layout.findViewById(R.id.max_altitude);
                                    // The lowest point relabels the shared text as min altitude;
                                    // the highest shows the layout's own text.
                                    if (item.getPoint() == activity.lowestPoint) {
                                        maxAlt.setText(activity.getString(R.string.min_altitude));
                                        maxAlt.setVisibility(View.VISIBLE);
                                    } else if (item.getPoint() == activity.highestPoint) {
                                        maxAlt.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // Renders the bubble layout to a bitmap anchored at its bottom center
                            // over the point.
                            org.oscim.backend.canvas.Bitmap bubbleItem = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.viewToDrawable(activity, layout));
                            org.oscim.layers.marker.MarkerSymbol bubble = new org.oscim.layers.marker.MarkerSymbol(bubbleItem, 0.5f, 1f);

                            // Create graphics layer for our overlay
                            BubbleLayer bubbleLayer = new BubbleLayer(activity.map, bubble);
                            bubbleLayer.addItem(new org.oscim.layers.marker.MarkerItem("", latLng, gp));
                            // Tapping the bubble removes it.
                            bubbleLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                                @Override
                                public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                                    org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;

                                    MapsforgeTrail3D activity = activityRef.get();
                                    if (activity == null) return false;

                                    if (activity.map.layers().contains(bubbleLayer)) {
                                        activity.map.layers().remove(bubbleLayer);
                                    }
                                    return true;
                                }

                                @Override
                                public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                                    org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                                    return false;
                                }
                            });

                            // Removes any open bubble first, so one bubble shows at a time.
                            activity.removeTrailOverlays();

                            activity.map.layers().add(bubbleLayer);
                            activity.map.updateMap(true);

                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                            org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                            return false;
                        }
                    });
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void zero) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return;

            // Added only if at least one marker exists.
            if (layer != null && layer.size() > 0) {
                activity.map.layers().add(layer);
            }
        }

        /**
         * U.S. shows whole feet; otherwise meters with one decimal, so 245 gives 245.0 meters.
         */
        public String formatAltitude(Integer altitude) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return "";

            String label = activity.getString(R.string.altitude_label);
            String altitudeText;
            if (activity.unitSystem.equals("U.S.")) {
                altitudeText = Math.round(DisplayUtils.metersToFeet(altitude)) + " ft";
            } else {
                double alt = Math.round(altitude * 10);
                alt = alt / 10;
                altitudeText = alt + " meters";
            }
            return label + " " + altitudeText;
        }

        /**
         * Converts meters to the current unit without rounding and stores the unit label in the
         * shared distanceLabel field.
         */
        public String formatDistance(double d) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return "";

            if (activity.unitSystem.equals("U.S.")) {
                d = DisplayUtils.metersToMiles(d);
                activity.distanceLabel = "mi";
            } else if (activity.unitSystem.equals("S.I.")) {
                d = DisplayUtils.metersToKilometers(d);
                activity.distanceLabel = "km";
            } else {
                d = DisplayUtils.metersToNauticalMiles(d);
                activity.distanceLabel = "M";
            }
            String dist = d + " " + activity.distanceLabel;
            return dist;
        }

        /**
         * Returns meters from the start to the point and from there to the end, truncating to
         * whole meters after each added leg: with legs 100.7 and 200.4 around index 1 the result
         * is 100 and 200.
         */
        private double[] segmentLengths(int index) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return new double[]{0, 0};

            int maxListIndex = activity.trailPoints.size() - 1;
            int dist = 0;
            for (int i = 0; i < index; i++) {
                double firstLat = (double) activity.trailPoints.get(i).getLatitude();
                double firstLng = (double) activity.trailPoints.get(i).getLongitude();
                double secondLat = (double) activity.trailPoints.get(i + 1).getLatitude();
                double secondLng = (double) activity.trailPoints.get(i + 1).getLongitude();
                dist = (int) (dist + GeoMath.distanceMeters(firstLat, firstLng, secondLat, secondLng));
            }
            int dist2 = 0;
            for (int i = index; i < maxListIndex; i++) {

                double firstLat = (double) activity.trailPoints.get(i).getLatitude();
                double firstLng = (double) activity.trailPoints.get(i).getLongitude();
                double secondLat = (double) activity.trailPoints.get(i + 1).getLatitude();
                double secondLng = (double) activity.trailPoints.get(i + 1).getLongitude();
                dist2 = (int) (dist2 + GeoMath.distanceMeters(firstLat, firstLng, secondLat, secondLng));
            }
            return new double[]{dist, dist2};
        }

        /**
         * Marker dot in the trail color: a pref of 00ff00 becomes ff00ff00, opaque through the
         * added ff. A thickness pref of 5 gives 3.0, so the dot is 12 dp across.
         */
        public org.oscim.backend.canvas.Bitmap buildTrailSymbol() {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return null;

            int trailColor = -1;
            float thickness = 0;
            String col = "ff" + activity.prefs.getString("trail_color_pref", "ff0000");
            trailColor = (int) Long.parseLong(col, 16);
            String thicknessPref = activity.prefs.getString("trail_thickness_pref", "5");
            int thick = Integer.valueOf(thicknessPref);
            thickness = thick * .6f;

            Paint paint = new Paint();
            paint.setColor(trailColor);
            paint.setAlpha(255);
            paint.setAntiAlias(true);

            int squareSize = DisplayUtils.dpToPixels(thickness * 4f, activity);
            Bitmap bitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawCircle(squareSize / 2f, squareSize / 2f, squareSize / 2, paint);

            return new org.oscim.android.canvas.AndroidBitmap(bitmap);
        }
    }

	/**
	 * Loads the trail points from the database, finds the highest and lowest points
	 * and sums up the trail distance.
	 */
	private static class LoadTrailTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Meant to run once per activity: it appends to trailPoints and altitudes and adds to
		 * totalDistance.
		 */
		private WeakReference<MapsforgeTrail3D> activityRef;

		public LoadTrailTask(MapsforgeTrail3D activity) {
			this.activityRef = new WeakReference<>(activity);
		}

        @Override
        public Void doInBackground(Void... params) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return null;
			}

            //Build trail and determine highest and lowest points
			if (activity.database == null || !activity.database.isOpen()) {
			    activity.database =  activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }
			// Creates the table if missing, so a new trail reads as empty.
			if (activity.hasAltitude) {
				activity.database.execSQL("CREATE TABLE IF NOT EXISTS " + activity.tableName
						+ " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
			} else {
				activity.database.execSQL("CREATE TABLE IF NOT EXISTS " + activity.tableName
						+ " (Name TEXT, Lat REAL, Lng REAL);");
			}
			Cursor cursor ;
			int size;
			if (!activity.hasAltitude) {
				cursor = activity.database.rawQuery(
						"SELECT Name, Lat, Lng FROM " + activity.tableName, null);
				size = cursor.getCount();
            } else {
				cursor = activity.database.rawQuery(
						"SELECT Name, Lat, Lng, Altitude FROM " + activity.tableName, null);
				size = cursor.getCount();
            }

            // Start values that any altitude of at least -10000 replaces, so the first point
            // becomes both highest and lowest until beaten.
            int currentHighest = -10000;
            int currentLowest = Integer.MAX_VALUE;

            if (size > 0) {
                cursor.moveToFirst();
                double latD = cursor.getInt(cursor.getColumnIndex("Lat"));
                latD = latD/1e6;
                double lngD = cursor.getInt(cursor.getColumnIndex("Lng"));
                lngD = lngD/1e6;
                org.oscim.core.GeoPoint firstPoint = new org.oscim.core.GeoPoint(latD, lngD);
                activity.trailPoints.add(firstPoint);


                if (activity.hasAltitude) {
                    Integer altitude = cursor.getInt(cursor.getColumnIndex("Altitude"));
                    activity.altitudes.add(altitude);

                    // >= and <= let a later tie win: altitudes 100, 150, 150 make the third point
                    // the highest.
                    if (altitude >= currentHighest) {
                        activity.highestPoint = firstPoint;
                        currentHighest = altitude;
                    }
                    if (altitude <= currentLowest) {
                        activity.lowestPoint = firstPoint;
                        currentLowest = altitude;
                    }
                }

                while (cursor.moveToNext()) {
                    org.oscim.core.GeoPoint geopoint;
                    latD = cursor.getInt(cursor.getColumnIndex("Lat"));
                    latD = latD / 1e6;
                    lngD = cursor.getInt(cursor.getColumnIndex("Lng"));
                    lngD = lngD / 1e6;
                    geopoint = new org.oscim.core.GeoPoint(latD, lngD);

                    // Each leg from the previous point is added to totalDistance, and baseDistance
                    // is set to the same sum.
                    activity.baseDistance = activity.totalDistance += GeoMath.distanceMeters(geopoint.getLatitude(), geopoint.getLongitude(), firstPoint.getLatitude(), firstPoint.getLongitude());

                    activity.trailPoints.add(geopoint);

                    if (activity.hasAltitude) {
                        Integer altitude = cursor.getInt(cursor.getColumnIndex("Altitude"));
                        activity.altitudes.add(altitude);

                        if (altitude >= currentHighest) {
                            activity.highestPoint = geopoint;
                            currentHighest = altitude;
                        }
                        if (altitude <= currentLowest) {
                            activity.lowestPoint = geopoint;
                            currentLowest = altitude;
                        }
                    }
                    firstPoint = geopoint;
					// On cancel it returns at once, skipping the encoding and the destination
					// update.
					if (isCancelled()) {
                        cursor.close();
						return null;
					}
                }
            }
            cursor.close();
			// Encode a simplified trail for use in a URL
            CopyOnWriteArrayList<org.oscim.core.GeoPoint> simplePointArray = activity.thinMarkers(activity.trailPoints);
            // Counted after thinning, so it matches the encoded point list.
            activity.encodedPointCount = simplePointArray.size();

            activity.encodedTrail = PolylineEncoder.encodePoints(simplePointArray, 10);

            try {
                // The encoded string is URL-encoded; if that fails the plain encoding is kept.
                activity.encodedTrail = URLEncoder.encode(activity.encodedTrail, "UTF-8");
            } catch (Exception ignored) {
            }

            //Handle destination point
            if (activity.trailPoints.size() > 0) {
                // The end point becomes the last loaded point.
                activity.destinationPoint = activity.trailPoints.get(activity.trailPoints.size() - 1);
            }
            return null;
        }

        /**
         * Draws the trail and its flags, starts BubbleBuildTask and shows the trail length.
         */
        @Override
        public void onPostExecute(Void result) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// Add trail to map
			if (activity.trailPoints != null) {
				// A one-point trail (one whose recording has just begun) gets its layer too, so the
				// fixes recorded while it is shown extend it.
				if (activity.trailPoints.size() > 0) {
					if(activity.map != null) {
						String colorPrefString = activity.prefs.getString("trail_color_pref", "ff0000");
						String colorString = "ff" + colorPrefString;

						// Same color rule as the point markers: ff plus the RRGGBB preference,
						// parsed as a long and cut to an int.
						int color = (int) Long.parseLong(colorString, 16);

						int thickness = Integer.valueOf(activity.prefs.getString("trail_thickness_pref", "5"));
						thickness = DensityUtil.dpToPx(thickness, activity);
						// Line width is 60 percent of the thickness preference in pixels; if
						// dpToPx gives 15 px for 5, the line is 9 px.
						activity.trailLayer = new TrailPathLayer(activity.map, color, (float) thickness * 0.6f);
						activity.trailLayer.setPoints(activity.trailPoints);
						activity.map.layers().add(activity.trailLayer);
						activity.map.updateMap(true);

						// Mark departure and destination points with flags
						if (activity.currentPoint != null && activity.destinationPoint != null) {
							org.oscim.backend.canvas.Bitmap markerBitmapStart = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(
									activity.getResources().getDrawable(R.drawable.green_flag_4mapforge));

							org.oscim.layers.marker.MarkerSymbol symbolStart = new org.oscim.layers.marker.MarkerSymbol(markerBitmapStart,
									org.oscim.layers.marker.MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER, true);

							// The start item uses the layer's default green-flag symbol; the
							// finish item gets the checkered symbol. Both are anchored at their
							// lower left corner on the point.
							org.oscim.layers.marker.ItemizedLayer flagLayer = new org.oscim.layers.marker.ItemizedLayer(activity.map, symbolStart);

							org.oscim.layers.marker.MarkerItem mp = new org.oscim.layers.marker.MarkerItem(activity.getString(R.string.start),
									null, activity.currentPoint);

							// "Checkered flag" symbol for destination marker
							org.oscim.backend.canvas.Bitmap markerBitmapFinish = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(
									activity.getResources().getDrawable(R.drawable.checkered_flag_4mapforge));

							org.oscim.layers.marker.MarkerSymbol symbolFinish = new org.oscim.layers.marker.MarkerSymbol(markerBitmapFinish,
									org.oscim.layers.marker.MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER, true);

							org.oscim.layers.marker.MarkerItem mp2 = new org.oscim.layers.marker.MarkerItem(activity.getString(R.string.finish), null,
									activity.destinationPoint);
							mp2.setMarker(symbolFinish);

							flagLayer.addItem(mp);
							flagLayer.addItem(mp2);
							activity.map.layers().add(flagLayer);
						}

						// Markers are built only after the trail points exist.
						activity.overlayTask = new BubbleBuildTask(activity);
						activity.overlayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
			activity.map.updateMap(true);

            if (activity.database == null || !activity.database.isOpen()) {
                activity.database =  activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }


            NumberFormat nm = NumberFormat.getInstance();
			nm.setMinimumFractionDigits(3);
			double distanceDispNumber;
			String distance;
            if (activity.unitSystem.equals("S.I.")) {
                distanceDispNumber = Math.round(activity.totalDistance / 1000.0 * 10000.0);
                distance = nm.format(distanceDispNumber / 10000.0) + " km";
            } else if (activity.unitSystem.equals("U.S.")) {
                distanceDispNumber = Math
                        .round(activity.totalDistance * 0.000621371 * 10000.0);
                distance = nm.format(distanceDispNumber / 10000.0) + " mi";
            } else {
                distanceDispNumber = Math
                        .round(activity.totalDistance * 0.000539957 * 10000.0);
                distance = nm.format(distanceDispNumber / 10000.0) + " M";
            }

			// Kept in whole meters so a later unit change can reformat it.
			activity.trailLengthMeters = (int) activity.totalDistance;
			activity.distanceText.setText(distance);

        }
    }

	/**
	 * Draws another saved trail on the map, with a dark outline beneath it.
	 */
	private static class OverlayTrailTask extends AsyncTask<Void, Void, ArrayList<org.oscim.core.GeoPoint>> {
		/**
		 * Reads points on a worker thread through its own connection from the application context,
		 * closed before returning, and draws them on the main thread with a black outline
		 * underneath.
		 */
		private WeakReference<MapsforgeTrail3D> activityRef;
		private String tableName;

		public OverlayTrailTask(MapsforgeTrail3D activity, String tableName) {
			this.activityRef = new WeakReference<>(activity);
			this.tableName = tableName;
		}

		@Override
		public ArrayList<org.oscim.core.GeoPoint> doInBackground(Void... params) {
			ArrayList<org.oscim.core.GeoPoint> points = new ArrayList<>();
			Activity activity = (MapsforgeTrail3D) activityRef.get();
			if (activity == null) {
				return points;
			}
			Context appContext = activity.getApplicationContext();
			SQLiteDatabase database = appContext.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
			// A missing table is created empty, so it draws nothing.
			if (TrailsDialog.hasColumn(tableName, "Altitude", database, appContext)) {
				database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
			} else {
				database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
			}
			Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
			if (cursor.moveToFirst()) {
				do {
					double latD = cursor.getInt(cursor.getColumnIndex("Lat"));
					double lngD = cursor.getInt(cursor.getColumnIndex("Lng"));
					points.add(new org.oscim.core.GeoPoint(latD / 1e6, lngD / 1e6));
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
			return points;
		}

		@Override
		public void onPostExecute(ArrayList<org.oscim.core.GeoPoint> points) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}
			org.oscim.map.Map map = activity.map;
			if (map == null) {
				return;
			}
			if (isCancelled()) {
				return;
			}
			int color = activity.randomColor();
			float width = DensityUtil.dpToPx(2.0f, activity);
			org.oscim.layers.vector.PathLayer trailLine = new org.oscim.layers.vector.PathLayer(map, color, width);
			// Opaque black outline, twice as wide as the trail line
			org.oscim.layers.vector.PathLayer outline = new org.oscim.layers.vector.PathLayer(map, -16777216, width * 2.0f);
			trailLine.setPoints(points);
			outline.setPoints(points);
			AbstractList layers = map.layers();
			layers.add(outline);
			layers.add(trailLine);
			map.updateMap(true);
			// The table is added once to addedTrails so it is redrawn after recreation.
			if (tableName != null) {
				if (activity.addedTrails == null) {
					activity.addedTrails = new ArrayList<>();
				}
				if (!activity.containsWaypoint(tableName)) {
					activity.addedTrails.add(tableName);
				}
			}
		}
	}

	/**
	 * Loads all saved waypoints into a marker layer, showing a progress panel while it works. The
	 * constructor counts the waypoints and adds the panel to the layout, so it must be created on
	 * the main thread.
	 */
	public static class AddWaypointsTask extends AsyncTask<Void, Integer, org.oscim.layers.marker.ItemizedLayer> {
		private RelativeLayout progressView;
		private ProgressBar progressBar;
		private TextView progressText;
		private int totalWaypoints;
		private boolean showOnFinish = false;
		private WeakReference<MapsforgeTrail3D> activityRef;

		public AddWaypointsTask(MapsforgeTrail3D activity, boolean showTask) {
			this.activityRef = new WeakReference<>(activity);
			this.showOnFinish = showTask;

			showProgressDialog();
		}

		private void showProgressDialog() {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			progressView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					DensityUtil.dpToPx(258, activity),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// 258 dp wide, centered, 80 dp above the bottom of the root layout.
			rlp.bottomMargin = DensityUtil.dpToPx(80, activity);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressView.setLayoutParams(rlp);

			if (activity.database == null || !activity.database.isOpen()) {
				activity.database = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
			}
			activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
			Cursor cursor = activity.database
					.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
			totalWaypoints = cursor.getCount();
			cursor.close();


			((TextView) progressView.findViewById(R.id.total_waypoints)).setText(String.valueOf(totalWaypoints));

			progressBar = (ProgressBar) progressView.findViewById(R.id.progress_bar);
			progressBar.setMax(totalWaypoints);

			progressText = (TextView) progressView.findViewById(R.id.waypoint_progress_tv);

			// Don't show dialog if there are no waypoints
			if (totalWaypoints > 0) {
				// Registered as mapOverlayLayout, so the back key can close it.
				RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.root);
				try {
					layout.addView(progressView);
					activity.mapOverlayLayout = progressView;
				} catch (Exception e) {
				}
			}
        }

        @Override
        public org.oscim.layers.marker.ItemizedLayer doInBackground(Void... voids) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null || activity.map == null) {
				return null;
			}

			if (activity.database == null || !activity.database.isOpen()) {
			    activity.database =  activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }

            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

            org.oscim.backend.canvas.Bitmap markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(
                    activity.getResources().getDrawable(R.drawable.gps_marker_4mapforge));
            int size = DensityUtil.dpToPx(28, activity);
            markerBitmap.scaleTo(size, (int) (size * 1.4875));// Magic number 1.4875 is ratio of image height to image width

            // Anchored at the bottom center so the pin's tip marks the point.
            org.oscim.layers.marker.MarkerSymbol symbol = new org.oscim.layers.marker.MarkerSymbol(markerBitmap,
                    org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            // Assigned to the activity field from the worker thread; showHideMarkers reuses it.
            activity.markerOverlay = new org.oscim.layers.marker.ItemizedLayer(activity.map, symbol);

            Cursor cursor = activity.database
                    .rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);

            if (cursor.moveToFirst()) {
                int count = 1;
                do {
                    double latD = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    double lngD = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    String label = cursor.getString(cursor.getColumnIndex("WaypointName"));

                    org.oscim.core.GeoPoint mPoint = new org.oscim.core.GeoPoint(latD, lngD);
                    org.oscim.layers.marker.MarkerItem mp = new org.oscim.layers.marker.MarkerItem(label, activity.formatPosition(latD, lngD, false), mPoint);
                    activity.markerOverlay.addItem(mp);

                    if (isCancelled()) {
                        break;
                    }
        			// Counts from 1; onProgressUpdate removes the panel once the count reaches the
        			// total.
        			publishProgress(count);
                    count++;

                } while (cursor.moveToNext());
            }
            cursor.close();

			if (activity.markerOverlay.size() > 0) {
                // onItemClick on marker
                activity.markerOverlay.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                        org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
						MapsforgeTrail3D activity = activityRef.get();
						if (activity == null) {
							return false;
						}

						org.oscim.core.GeoPoint geopoint = item.getPoint();
                        String name = item.getTitle();
						String locationString = activity.formatPosition(geopoint.getLatitude(),
								geopoint.getLongitude(), false);

                        ViewGroup viewContainer = (ViewGroup) activity.getLayoutInflater()
                                .inflate(R.layout.mapsforge_bubble, null);
                        ((TextView) viewContainer.findViewById(R.id.mapsforge_bubble))
                                .setText(name + "\n\n" + locationString);

                        org.oscim.backend.canvas.Bitmap markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.viewToDrawable(activity, viewContainer));
                        // Anchor y 1.35 puts the point 35 percent of the bubble's height below its
                        // bottom edge, so the bubble sits above the pin.
                        org.oscim.layers.marker.MarkerSymbol symbol = new org.oscim.layers.marker.MarkerSymbol(markerBitmap, 0.5f, 1.35f);
                        BubbleLayer bubbleLayer = new BubbleLayer(activity.map, symbol);
						bubbleLayer.addItem(new org.oscim.layers.marker.MarkerItem(name, activity.formatPosition(geopoint.getLatitude(),
								geopoint.getLongitude(), false), geopoint));

						// Tapping the bubble removes it
						bubbleLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
							@Override
							public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
							    org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
								MapsforgeTrail3D activity = activityRef.get();
								if (activity == null) {
									return false;
								}

								if (activity.map.layers().contains(bubbleLayer)) {
									activity.map.layers().remove(bubbleLayer);
								}
								return true;
							}

							@Override
							public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
							    org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
								return false;
							}
						});

						// Remove existing bubble layers
						removeWaypointLayers();
						activity.map.layers().add(bubbleLayer);
						activity.map.updateMap(true);
						return true;
					}

                    @Override
                    public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                        org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                        return false;
                    }
                });
            }
            return activity.markerOverlay;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			progressText.setText(progress[0] + "/" + totalWaypoints);
            progressBar.setProgress(progress[0]);
            if (progress[0] >= totalWaypoints) {
            	// Remove progress dialog
				ViewGroup container = (ViewGroup) activity.findViewById(R.id.root);
				container.removeView(progressView);
				activity.mapOverlayLayout = null;
            }
        }

        /**
         * Adds the layer when it holds markers and the task was started with showOnFinish, then
         * marks the markers button as showing.
         */
        @Override
        public void onPostExecute(org.oscim.layers.marker.ItemizedLayer layer) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null || activity.map == null) {
				return;
			}

			if (layer != null) {
				if (layer.size() > 0) {
					if(activity.map == null || isCancelled()){
						return;
					}

					if (showOnFinish) {
						AbstractList layers = activity.map.layers();
						if(!layers.contains(layer)) layers.add(layer);
						View button = activity.findViewById(R.id.show_hide_markers_button);
						if (button != null) button.setTag("showing");
					}
				}
			}
        }

        /**
         * Removes BubbleLayer instances so a new bubble replaces the old one.
         */
        public void removeWaypointLayers() {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null || activity.map == null) {
				return;
			}

            org.oscim.map.Layers layers = activity.map.layers();
			int size = layers.size();
            if (layers.size() == 0) return;
            for (int i = 0; i < size; i++) {
                org.oscim.layers.Layer theLayer = layers.get(i);
                if (theLayer instanceof BubbleLayer) {
                    layers.remove(theLayer);
                    size--;
                }
            }
        }
	}

    /**
     * Receives every GPS fix. It updates the shared position, altitude and accuracy display, and
     * drives the compass strip, needle and position marker from the GPS bearing when sensor
     * control is off. It adds sampled segments to the distance sum at a rate set by speed and,
     * while recording this trail, extends the drawn line and the distance readout.
     */
    public static class LocationUpdateListener implements LocationListener {
        public WeakReference<MapsforgeTrail3D> activityRef;
        public LocationUpdateListener(MapsforgeTrail3D activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void onLocationChanged(Location location) {

            MapsforgeTrail3D actv = activityRef.get();
            if (actv == null) return;

            GPSWaypointsNavigatorActivity.SpeedClass speedClass = GPSWaypointsNavigatorActivity.SpeedClass.crawling;

            actv.active = true;
            actv.latitude = location.getLatitude();
            actv.latitude2 = location.getLatitude();
            actv.longitude = location.getLongitude();
            actv.longitude2 = location.getLongitude();
            actv.altitude = (int) location.getAltitude();
            // Fix altitude stands in only until an NMEA GGA altitude has been parsed.
            if (!actv.altitudeKnown) actv.lastAltitude = actv.altitude;
            double accuracy;


            if (actv.accuracyDialog != null) {
                accuracy = location.getAccuracy();
                try {
                    String accuracyString;
                    if (!actv.unitSystem.equals("U.S.")) {
                        accuracyString = (int) Math.round(accuracy) + " m";
                    } else {
                        // Feet are meters times 3.2808399: an accuracy of 5 m shows as 16 ft.
                        accuracy *= 3.2808399;
                        accuracyString = (int) Math.round(accuracy) + " ft";
                    }
                    TextView accuracyStatement = (TextView) actv.accuracyDialog.findViewById(R.id.accuracy_statement);
                    accuracyStatement.setText("+/- " + accuracyString);
                } catch (Exception e) {
                }
            }

            boolean bearingAvailable = false;

            if (location.hasBearing()) {
                actv.bearing2 = location.getBearing();
                bearingAvailable = true;
            }

            // When sensors do not drive the heading, the GPS bearing does.
            if (!actv.magneticMapControl) {

                // set when the compass views were just brought in
                boolean viewsShown = false;

                if (bearingAvailable) {

                    if (actv.map != null) {
                        // A bearing that appears while the strip is hidden fades it in and gives
                        // it an animated heading; an already shown strip gets a plain update, and
                        // none is given while another fade runs.
                        if (actv.animationFinished && !actv.compassView2.drawingEnabled) {
                            actv.animateViews(true, true, 500);
                            viewsShown = true;
                        }
                        if (actv.compassView2 != null && (actv.animationFinished || viewsShown)) {
                            if (actv.compassView2.drawingEnabled && !viewsShown) {
                                actv.compassView2.setHeading(location.getBearing(), 1);
                            } else if (!actv.compassView2.drawingEnabled && viewsShown) {
                                actv.compassView2.setHeadingAnimated(location.getBearing(), 1, true);
                            }
                        }

                        // Heading up: the marker update uses the 500 ms gate and the needle
                        // animates to minus the bearing.
                        if (actv.mapOrientation == 1) {
                            if (SystemClock.elapsedRealtime() - actv.centerUntil >= 500) {
                                if (actv.mapOptions != null) actv.mapOptions.updateMarker(actv.map, actv.mapOrientation, actv.latitude2, actv.longitude2, actv.bearing2, actv.bearingOffset, true, actv.autoCenterOn);
                                actv.centerUntil = SystemClock.elapsedRealtime() + 500;
                            }
                            if (actv.compassView != null) {
                                actv.rotateCompass(-1 * actv.bearing2);
                                actv.compassRotation = -1 * actv.bearing2;
                            }
                        } else {
                            // North up: the marker update is gated the same way, and the needle is
                            // straightened along with it.
                            if (SystemClock.elapsedRealtime() - actv.centerUntil >= 500) {
                                if (actv.mapOptions != null) actv.mapOptions.updateMarker(actv.map, actv.mapOrientation, actv.latitude2, actv.longitude2, actv.bearing2, actv.bearingOffset, bearingAvailable, actv.autoCenterOn);
                                actv.centerUntil = SystemClock.elapsedRealtime() + 500;
                                if (actv.compassView != null) {
                                    actv.compassView.clearAnimation();
                                    actv.compassView.setRotation(0);
                                    actv.compassRotation = 0;
                                }
                            }
                        }
                    }
                } else if (actv.map != null) {
                    // Without a bearing the marker still follows the position, and a shown strip
                    // fades out.
                    if (SystemClock.elapsedRealtime() - actv.centerUntil >= 500) {
                        if (actv.mapOptions != null) actv.mapOptions.updateMarker(actv.map, actv.mapOrientation, actv.latitude2, actv.longitude2, actv.bearing2, actv.bearingOffset, bearingAvailable, actv.autoCenterOn);
                        actv.centerUntil = SystemClock.elapsedRealtime() + 500;
                    }
                    if (actv.animationFinished && actv.compassView2.drawingEnabled) {
                        actv.animateViews(false, false, 500);
                    }
                }

            }


            double speedKMH;
            double speedMPH1000;
            if (bearingAvailable) actv.magneticDeclination = location.getBearing();

            if (bearingAvailable) actv.bearingOffset = actv.magneticDeclination;

            // get the speed in MPH, multiplied by 10
            speedKMH = location.getSpeed() * 360000.0;
            // Speed is in m/s; times 360000 gives cm per hour, and 160934.4 cm make a mile, so
            // this yields mph rounded to tenths: 1.5 m/s gives 540000, 3.355 mph, shown as 3.4.
            speedKMH = Math.round(speedKMH / 160934.4 * 10);
            speedMPH1000 = speedKMH / 10;

            // determine what speedClass we are in now
            if ((speedMPH1000 > .6) && (speedMPH1000 < 1.1)) {
                // 0.6 mph or less keeps the crawling default; 3.4 mph falls in pedestrian.
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.crawling;
            } else if ((speedMPH1000 >= 1.1) && (speedMPH1000 < 2.5)) {
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.slowWalk;
            } else if ((speedMPH1000 >= 2.5) && (speedMPH1000 < 15)) {
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.pedestrian;
            } else if ((speedMPH1000 >= 15) && (speedMPH1000 < 45)) {
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.cityVehicle;
            } else if (speedMPH1000 >= 45) {
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.fast;
            }

            // add to the total distance for the time period for this speed class
            switch (speedClass) {
                // Each class samples a segment every ceil(N / (counter / 1000)) fixes, with N 12,
                // 8, 5, 2 and 1 from slow to fast: at 1000 ms that is every 12 fixes when crawling
                // and every fix when fast, and at 5000 ms crawling samples every 3 (12/5 is 2.4).
                // A counter of 0 makes the divisor infinite, so nothing is sampled.
                case crawling: {
                    if (actv.sampleCount % (Math.ceil(12 / ((double) actv.counter / 1000))) == 0) {
                        // The newest sampled point becomes the previous one and the fix becomes
                        // the newest. A previous 999 means this is the first sample, and nothing
                        // is added.
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case slowWalk: {
                    if (actv.sampleCount % (Math.ceil(8 / ((double) actv.counter / 1000))) == 0) {
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case pedestrian: {
                    if (actv.sampleCount % (Math.ceil(5 / ((double) actv.counter / 1000))) == 0) {
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case cityVehicle: {
                    if (actv.sampleCount % (Math.ceil(2 / ((double) actv.counter / 1000))) == 0) {
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case fast: {
                    if (actv.sampleCount % (Math.ceil(1 / ((double) actv.counter / 1000))) == 0) {
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
            }

            // while recording, add the current position to the drawn trail and show the distance

            if (actv.database.isOpen() && actv.recording) {
                // Recording adds a point every ceil(5 / (counter / 1000)) fixes, every 5 at 1000
                // ms, and only when the recorded table is this screen's table.
                if (actv.sampleCount % Math.ceil(5 / ((double) actv.counter / 1000)) == 0 && actv.activeTable.equals(actv.currentTableName)) {
                    org.oscim.core.GeoPoint newPoint = new org.oscim.core.GeoPoint(actv.latitude, actv.longitude);
                    actv.trailPoints.add(newPoint);

                    if (actv.trailLayer != null && actv.map != null) {
                        actv.trailLayer.setPoints(actv.trailPoints);
                        actv.map.updateMap(true);
                    }

                    // Shown distance is the trail length at start plus the sampled meters,
                    // converted without rounding.
                    actv.lastDistance = actv.baseDistance + actv.lastDeclination;
                    double displayDistance;
                    if (actv.unitSystem.equals("U.S.")) {
                        displayDistance = UnitConverter.metersToMiles(actv.lastDistance);
                        actv.distanceLabel = "mi";
                    } else {
                        if (actv.unitSystem.equals("S.I.")) {
                            displayDistance = UnitConverter.metersToKilometers(actv.lastDistance);
                            actv.distanceLabel = "km";
                        } else {
                            displayDistance = UnitConverter.metersToNauticalMiles(actv.lastDistance);
                            actv.distanceLabel = "M";
                        }
                    }
                    actv.distanceText.setText(displayDistance + " " + actv.distanceLabel);
                }
            }

            String latDirection = actv.getResources().getString(R.string.latitude_);
            String lonDirection = actv.getResources().getString(R.string.linebreak_longitude);

            double place;
            place = location.getAccuracy();
            place = Math.round(place * 10) / 10L;
            if (actv.unitSystem.equals("U.S.")) {
                Math.round(place * 3.28084);
            }

            actv.getResources().getString(R.string.accuracy_);

            // Counted last, so the first fix is tested with sampleCount 1, and at 1000 ms the
            // crawling step first samples at fix 12.
            actv.sampleCount++;
        }

        @Override
        public void onProviderDisabled(String arg0) {

        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

        }
    }
}
