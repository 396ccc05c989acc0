/*
 * Shows one saved trail on a Google map, tracks GPS fixes over it, and can append new points to
 * the trail while recording. onCreate reads the trail's table name from the launching intent or
 * saved state, opens the shared waypointDb database and wires up the controls; onMapReady then
 * configures the map and starts TrailLoadTask2, which fills trailPoints and altitudes and draws
 * the trail with one marker per point. Each fix reaches onLocationChanged, which moves the
 * position arrow, turns the map or compass, adds sampled distance and, while recording, appends
 * and redraws the trail. When magnetic map control is on, onSensorChanged drives the heading
 * instead of the GPS bearing. onPause saves total distance and elapsed time to single-row tables
 * that onResume reads back, and every background task holds a weak reference and checks it before
 * touching the activity.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import geo.LatLonPoint;
import geo.OsGridReference;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;
import android.content.DialogInterface;
import android.os.Environment;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import androidx.appcompat.widget.SwitchCompat;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import android.content.ContentValues;
import android.view.ContextMenu;
import android.view.MenuInflater;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.text.NumberFormat;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorEvent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;
import java.util.Date;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.util.List;
import java.util.Random;
import android.graphics.Point;
import android.util.Log;
import android.widget.FrameLayout;
import androidx.core.content.FileProvider;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import androidx.core.view.MotionEventCompat;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.net.URLEncoder;
import java.text.DateFormat;

public class TrailII extends AppCompatActivity implements OnMapReadyCallback, LocationListener, SensorEventListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, FontSizeSlider.OnArrowVisibilityListener, FontSizeSlider.OnLayoutRefreshListener, TrailDialogListener, OnMapsSdkInitializedCallback {

	/**
	 * Display name of the trail, shown in the title bar and passed to other screens; onCreate
	 * replaces it with the Name column of the table's first row when ActiveTable says a recording
	 * is in progress.
	 */
	public String trailName;
	/**
	 * Set false when a fadeOverlays animation starts and true when it ends, so onLocationChanged
	 * only starts a new compass fade or heading sync while no fade is running.
	 */
	private boolean firstFix = true;

	/**
	 * Strip compass whose drawingEnabled flag also serves as the shown or hidden state that
	 * fadeOverlays flips and onLocationChanged tests.
	 */
	private LinearCompassView linearCompass;
	/**
	 * Built in code rather than taken from the layout; positionInfoWindow adds it to mapView
	 * centred on the user's position and hideInfoWindow removes it again.
	 */
	private CompassArrowView compassArrowView;

    private MapView mapView; // main map view

    /**
     * Most recent fix; it is replayed into onLocationChanged after each popup menu action and in
     * onResume so the display refreshes without waiting for the next GPS update.
     */
    private Location lastLocation;

    private GoogleMap googleMap;
    /**
     * User's latest position, used for auto-centering, the gps button, the measuring line of tool
     * 1 and the arrow overlay.
     */
    private LatLng centerLatLng;
    /**
     * Set by TrailLoadTask2 to the same LatLng object as highestPoint, so marker icons can be
     * chosen by identity comparison against trailPoints entries.
     */
    private LatLng currentLatLng;
    /**
     * Camera target restored from saved state; onMapReady prefers it over defaultCenter.
     */
    private LatLng lastCenter;


	private TextView distanceText;

	private View buttonLeft;
	private View settingsButton;
	private View lockButton;
	private View mapLayersButton;
    private View fadeTarget;

    /**
     * Draggable end markers of the two-marker ruler (tool set 2); onMarkerDragEnd reads both to
     * redraw the line and distance.
     */
    private Marker startMarker, endMarker;
    /**
     * Shared by both measuring tools: the ruler's red line for tool 2 and the black outline of the
     * reticule line for tool 1, so switching tools removes it.
     */
    public Polyline trailPolyline;
    /**
     * One marker per trail point, appended in the same order as trailPoints, so an index from
     * findNearestTrailIndex also selects the matching marker.
     */
    private ArrayList<Marker> markers3;


    /**
     * Waypoint markers added by MarkersTask; emptied whenever the waypoints are hidden or
     * reloaded.
     */
    private ArrayList<Marker> markers2;

    /**
     * Task that draws every other saved trail; restartTrailTask cancels the old one before
     * starting a new one.
     */
    private LoadTrailsTask multiPathTask;

    /**
     * Names of trails added through the trail list dialog; saved in instance state so onMapReady
     * can draw them again after recreation.
     */
    private ArrayList<String> addedTrails;

    private boolean mapReady = false;
    /**
     * 999 means no fix yet, a value no real latitude or longitude can reach;
     * showWaypointNameDialog and toggleTrailRecording refuse to act while it is set.
     */
    private double lastLat = 999;
    private double lastLng = 999;

    /**
     * 0 keeps north up, 1 turns the map to the heading; mirrors the map_orientation preference.
     */
    private int mapOrientation = 0;
    private LocationManager locationManager;

    /**
     * 0 for S.I., 1 for U.S., 2 for any other unit system; derived from unitSystem in onCreate and
     * onResume.
     */
    private int unitIndex = 0;

    /**
     * One of degrees, degmin, degminsec, utm, mgrs or osgr; formatCoordinates returns an empty
     * string for anything else.
     */
    private String coordinateFormat = "degrees";

    /**
     * Mirrors marker_animation_pref and is copied into compassArrowView.pulseEnabled; whether the
     * camera follows fixes is governed by autoCenterOn instead.
     */
    public boolean autoCenter = true;

	/**
	 * Copy-on-write because TrailLoadTask2 fills it on a background thread while the UI thread
	 * reads it; when hasAltitude is true, altitudes holds one entry per point at the same index.
	 */
	public CopyOnWriteArrayList <LatLng> trailPoints;
	public CopyOnWriteArrayList <Integer> altitudes;

	public ElapsedTimer timer;  // Clock that counts elapsed seconds, minutes and hours
	/**
	 * The three fields form an h:m:s clock advanced by ElapsedTimer, written to TIMETABLE in
	 * onPause and read back in onResume.
	 */
	public int elapsedSeconds;
	public int elapsedMinutes;
	public int elapsedHours;

    /**
     * Set once TrailLoadTask2 has drawn the loaded trail.
     */
    private boolean trailLoaded;
    /**
     * Reused two-point list for tool 1's line from the camera centre to the user's position.
     */
    private ArrayList<LatLng> routePoints;

    public ImageView recordIcon;
    public Drawable recordOnDrawable;
    /**
     * Holds the record_off drawable; blinkRecordIcon alternates it with recordOnDrawable.
     */
    public Drawable dontRotateDrawable;


    // Orientation-related variables
    public float[] accelerometerValues;
    /**
     * Both arrays hold low-pass filtered readings and stay null until the first event of their
     * sensor, so the fallback heading path waits until both exist.
     */
    public float[] magnetometerValues;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    public GeomagneticField geomagneticField;
    /**
     * Index 1 holds the newest azimuth and index 0 the previous one; both start at 0.
     */
    public Float[] headings = new Float[2];
    /**
     * Rotation vector sensor, used in preference to accelerometer plus magnetometer when it
     * registers.
     */
    private Sensor orientationSensor;
    /**
     * True only when the rotation vector sensor registered, which selects the first branch of
     * onSensorChanged.
     */
    private boolean sensorsRegistered = false;
    /**
     * Last rotation vector sample, converted to a rotation matrix on each sensor event.
     */
    private float[] orientationBuffer = new float[5];
    /**
     * Weight of each new sample in lowPassFilter; 0.09 moves the filtered value 9% of the way
     * toward the new reading per event.
     */
    public float smoothingFactor = 0.09f;
    /**
     * Despite their names these two hold the latitude and longitude of the latest fix (see
     * onLocationChanged); 999 until the first fix.
     */
    public double closestDistance = 999;
    public double closestBearing = 999;
    /**
     * Altitude in meters of the latest fix, -999 until one arrives; needed before the declination
     * can be computed.
     */
    public double altitude = -999;
    /**
     * When "trueheading", onSensorChanged adds the declination to the magnetic azimuth.
     */
    public String headingMode = "trueheading";
    private Handler handler;
    public float declination = 0;
    /**
     * Set once the declination has been computed, so the GeomagneticField is built only once per
     * activity.
     */
    public boolean declinationReady = false;
    private boolean hasMagnetometer = false;


    /**
     * Whether the camera follows each fix; set by the radio group, intent extras or saved state.
     */
    private boolean autoCenterOn = false;
    private boolean hideZoomButtons = false;


    /**
     * Altitude parsed from NMEA GGA sentences, -999 until one parses; onLocationChanged prefers it
     * over the Location's own altitude.
     */
    public double altitude2 = -999;

    private String unitSystem = "U.S.";
    /**
     * 0 means no measuring tool, 1 the reticule line from map centre to position, 2 the draggable
     * ruler; stored in the tool_set preference, and 2 is reset to 0 on create and pause.
     */
    private int toolSet = 0;
    private GetElevationTask elevationLookup;
    public TextView infoText;
    private TextView detailText;
    /**
     * Trail list dialog; it is stopped through its cancelled flag rather than a cancel call.
     */
    private TrailListDialog distanceTask;
    /**
     * Throttles heading-up camera animations from sensor events to one per 1500 ms.
     */
    private long lastUpdateTime = 0;

    
    private boolean magneticMapControl = false;

    /**
     * Initial camera zoom: 13 by default, 18 when launched with extras lacking a zoom, or the
     * saved or hand-off value.
     */
    private float zoomLevel = 13;


    private View animatedView;
    /**
     * True while the buttons are faded in; ViewAnimationRunnable clears it after fading them out.
     */
    private boolean animating = false;

	/**
	 * Time of the last accepted ACTION_DOWN; a new fade-in is accepted only 2750 ms later.
	 */
	private long lastUpdateTime2 = 0;

	/**
	 * Previous touch X and Y during ACTION_MOVE; -99999 means no earlier sample.
	 */
	private float lastAzimuth = -99999.0f;
	private float lastPitch = -99999;

	/**
	 * Current touch X and Y during ACTION_MOVE.
	 */
	private float bearingAngle = 0.0f;
	private float currentY = 0.0f;

	/**
	 * Last waypoint name; used in the photo file name and passed to PictureActivity.
	 */
	private String waypointName = "";

	/**
	 * Size of the decimated point list, passed to GraphScreen as trimmedTrailSize.
	 */
	private int pointCount;


	/**
	 * Index of the tapped trail point, or -1 when none; getInfoWindow reads it to build the
	 * bubble.
	 */
	private int selectedIndex = -1;

	private TrailLoadTask loadPointsTask;
	private TrailLoadTask2 altitudeTask;


	/**
	 * Elevation fetched by GetElevationTask; getInfoWindow shows it once and resets it to -9999.
	 */
	private int currentElevation = -9999;

	/**
	 * Needle view turned by rotateCompass in heading-up mode.
	 */
	private View bottomPanel;
	/**
	 * Linear compass, its background and its bevel, faded together by fadeOverlays; index 0 is the
	 * compass itself.
	 */
	private View[] animatedViews;

	/**
	 * Controls that fade in on touch and fade out after 2750 ms without touches.
	 */
	private View[] buttonViews;

	/**
	 * Red inner line of tool 1, drawn over the black outline held in trailPolyline.
	 */
	private Polyline locationMarker;

	private MenuItem menuItem;
	private Bitmap markerBitmap;
	private MarkersTask markersTask;
	/**
	 * fadeAnimation goes from transparent to opaque and fadeAnimation2 the reverse; both fill
	 * after, so views keep their final alpha.
	 */
	private AlphaAnimation fadeAnimation;
	private AlphaAnimation fadeAnimation2;
	private ViewAnimationRunnable viewAnimationRunnable;
	/**
	 * Refreshed by updateSatelliteLine; positionInfoWindow relies on it, so it must run after at
	 * least one updateSatelliteLine call.
	 */
	private Projection projection;
	public LatLng startLatLng;
	public LatLng endLatLng;
	public int pointIndex;
	/**
	 * Only one of this and nmeaListener24 is created, chosen by API level in onCreate.
	 */
	private LegacyNmeaListener legacyNmeaListener;

	/**
	 * Single shared handle to waypointDb; many methods reopen it when it is closed, and onDestroy
	 * closes it.
	 */
	public SQLiteDatabase database;
	/**
	 * Table holding the trail shown on screen; its name is concatenated straight into SQL.
	 */
	public String tableName;
	/**
	 * Table name from the launching intent; recorded points are drawn only while activeTable
	 * equals it.
	 */
	public String extrasTableName;
	/**
	 * Table named in ActiveTable, the one a recording writes to; empty when no row exists.
	 */
	public String activeTable = "";
	public String currentTable;
	private Display display;

	public String gpsFrequencyPref = "1000";

	private SharedPreferences preferences;  // Used for storing user preferences
    private BitmapDescriptor dotIcon;

	/**
	 * Assumed fix interval in milliseconds, parsed from gpsFrequencyPref and used to turn sampling
	 * intervals in seconds into counts of fixes.
	 */
	public int gpsSamplingMs = 1000;
	public boolean isRecording = false;
	public String trailNameFromExtras;
	public String declinationMode;
	/**
	 * Length in meters of the loaded trail, computed by TrailLoadTask2; recorded distance is added
	 * on top of it.
	 */
	public double startDistance = 0.0;
	/**
	 * Counts fixes starting at 1; modulo tests against it pick which fixes are sampled for
	 * distance and for recording.
	 */
	public int sampleCount = 1;
	/**
	 * currentLat and currentLng hold the newest sampled position and lastDistance and gapBearing
	 * the one before it; 999 marks an empty slot.
	 */
	public double currentLat = 999;
	public double currentLng = 999;
	public double lastDistance = 999;
	public double gapBearing = 999;
	/**
	 * End point of the loaded trail; recording can only start within 50 m of it.
	 */
	public LatLng lastPoint = null;
	/**
	 * After recording stops, noTrailCode keeps the table name so the next start resumes the same
	 * table; both values survive recreation through instance state.
	 */
	public boolean mayResumeRecording = false;
	public String noTrailCode = "NoTrail_code_3763";

	private Bundle savedState;
	/**
	 * Accumulates the loaded trail's length in meters in TrailLoadTask2 and is shown as the trail
	 * statistics.
	 */
	public double altitudeOffset = 0.0;

	public boolean enableTrailMarkers = true;
	public boolean hasAltitude = true;

	/**
	 * Running distance in meters across sessions, persisted in TOTALDISTANCETABLE.
	 */
	public double totalDistance;
	/**
	 * Size of the arrow overlay (124 dp); half of it offsets the overlay so it is centred on the
	 * position.
	 */
	private int compassSizePx;
	/**
	 * Holds the length in meters of the last sampled segment.
	 */
	public double previousHeading;

	/**
	 * Set when decimateTrail had to thin the list, and passed to GraphScreen.
	 */
	private boolean decimated = false;
	private Polyline selectedTrail;
	private ArrayList <Polyline> otherTrails;

    private boolean magnetDialogShown = false;

    public TrailII() {
        new Handler();
    }

    /**
     * Counts elapsed time in one-second ticks; the 999999999 ms span lasts about 11.6 days, so
     * onFinish is effectively never reached. The weak reference lets the activity be collected
     * even while ticks are pending.
     */
    private static class ElapsedTimer extends CountDownTimer {
		public WeakReference<TrailII> activityRef;
		public ElapsedTimer(long millisInFuture, long countDownInterval, TrailII activity) {
			super(millisInFuture, countDownInterval);
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onTick(long arg0) {
			TrailII activity = activityRef.get();
			if (activity == null) return;
			// Seconds carry into minutes and minutes into hours, so 0:59:59 becomes 1:00:00 on the
			// next tick.
			if (activity.elapsedSeconds < 59) {
				activity.elapsedSeconds = activity.elapsedSeconds + 1;
			} else {
				activity.elapsedSeconds = 0;
				activity.elapsedMinutes++;
			}
			if (activity.elapsedMinutes == 60) {
				activity.elapsedMinutes = 0;
				activity.elapsedHours++;
			}
			// Blinks the record light once per tick while recording.
			activity.blinkRecordIcon();
		}

		@Override
		public void onFinish() {
			// ignore
		}
	}

	/**
	 * Animates to the last fix. When that animation settles, the first idle callback installs a
	 * listener that redraws the measuring line on every later idle, replacing the one set in
	 * onMapReady.
	 */
	public void centerMap (View v) {
	    // Centers the map on centerLatLng
		if (googleMap != null && centerLatLng != null) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(centerLatLng));
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
				@Override
				public void onCameraIdle() {
					googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
						@Override
						public void onCameraIdle() {
							updateSatelliteLine();
						}
					});
				}
			});
		}
	}

	/**
	 * Lets the view hierarchy handle the event first, then feeds it to handleTouch so any touch
	 * also fades the controls in; returns false whatever the views did with it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		handleTouch(event);
		return false;
	}

	/**
	 * Toggles the screen rotation lock, with the image tag holding the current mode. Rotation 0 or
	 * 180 locks to portrait, rotation 90 to landscape and 270 to reverse landscape; unlocking
	 * returns to sensor orientation. A 40 ms vibration confirms the tap.
	 */
	public void handleRotation(View v) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(40);
		ImageView iv = (ImageView) v;
		String mode = (String) iv.getTag();
		Display display = getWindowManager().getDefaultDisplay();
		int o = display.getRotation();

		int natural;
		if (o == Surface.ROTATION_0 || o == Surface.ROTATION_180) {
			natural = 0;
		} else {
			natural = 90;
		}
		
		if (natural == 0) {
			if (mode.equals("allow_rotation")) {
				iv.setTag("dont_allow_rotation");
				iv.setImageResource(R.drawable.dont_rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				iv.setTag("allow_rotation");
				iv.setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		} else if (natural == 90) {
			if (mode.equals("allow_rotation")) {
				iv.setTag("dont_allow_rotation");
				iv.setImageResource(R.drawable.dont_rotate_screen);
	            if (o == Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            } else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	            }
			} else {
				iv.setTag("allow_rotation");
				iv.setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}

	/**
	 * Request 100 is the camera capture started from the waypoint dialog. When photo_coord_pref is
	 * on (default true) and getPhotoFile set a path, PictureActivity opens with that path, the
	 * last fix and the waypoint name, under request 80.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
            boolean usePhotoGps = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("photo_coord_pref", true);

            if (usePhotoGps && photoPath != null) {

				Intent intent = new Intent(this, PictureActivity.class);
				intent.putExtra("pathToPictureFile", photoPath);
				intent.putExtra("waypointLat", lastLat);
				intent.putExtra("waypointLng", lastLng);
				intent.putExtra("waypointName", waypointName);

				startActivityForResult(intent, 80);
			}
		}
	}

    private boolean waypointPictureTaken = false;
    public Dialog accuracyDialog = null;
    private String photoPath = null;
    private boolean recording = false;
    private double lastZoomLevel = 0;
    private double lastBearing = 0;
    private float lastRotation = 0; // Google map
    private View infoOverlay;
    private SharedPreferences prefs;

    private LatLng defaultCenter;
    private MenuItem optionsMenuItem;
    private View markersButton;
    private float compassRotation;

    public String waypointName2;
    public String googleLatLngString;
    private int trimmedTrailSize;
    private boolean trailWasTrimmed = false;
    @TargetApi(24)
    private NmeaAltitudeListener nmeaListener24;

    private Bitmap gpsMarkerBitmap;
	private MarkersTask callback;
	public Polyline trailPolyline2;
	public TextView statusText;
	private ViewAnimationRunnable fadeRunnable;
	private View overlayView;
	private int selectionIndex;
	public LatLng targetLatLng;
	public LatLng savedLatLng = null;
	public String trailCode = "NoTrail_code_3763";
	public double recordedValue = 0.0;
	private double trailDistance;
	private double distanceMeters;
	private ArrayList<Polyline> markers;
	public String lastTrailName;
	private AlphaAnimation alphaAnimation;
	public LatLng highestPoint;
	private View northIndicator;
	private boolean isMultiPath;
	private boolean initialized = false;
    public Sensor sensor;
	public LatLng lowestPoint;
	public int selectedIndex2;
    public boolean elevationFound = false;
    private boolean reRecording = false;

    /**
     * Switches the map source. The four Google types store their GoogleMap constant (1 normal, 2
     * satellite, 4 hybrid, 3 terrain) in google_map_type for onMapReady. Every other choice stores
     * map_pref, hands the trail name, table, zoom and auto-center flag to OsmdroidTrailII and
     * finishes this activity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        //Map each MenuItem in Context Menu to the responsible command. This is where non-google maps
        //are invoked.

        if (googleMap == null) return true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        Intent intent;
        Bundle extras;

        switch (item.getItemId()) {

            case R.id.google_map:
                googleMap.setMapType(1);
                preferences.edit().putInt("google_map_type", 1).commit();
                return true;

            case R.id.google_map_satellite:
                googleMap.setMapType(2);
                preferences.edit().putInt("google_map_type", 2).commit();
                return true;
            case R.id.google_map_hybrid:
                googleMap.setMapType(4);
                preferences.edit().putInt("google_map_type", 4).commit();
                return true;
            case R.id.google_map_terrain:
                googleMap.setMapType(3);
                preferences.edit().putInt("google_map_type", 3).commit();
                return true;

            case R.id.hikebike:

                preferences.edit().putString("map_pref", "hikebike").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.noaa_nautical_charts:
                // The nautical chart choices also turn on marine_navigation_pref before handing
                // off.
                preferences.edit().putBoolean("marine_navigation_pref", true).commit();
                preferences.edit().putString("map_pref", "noaa_nautical_charts").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.noaa_nautical_charts_enc:
                preferences.edit().putBoolean("marine_navigation_pref", true).commit();
                preferences.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.mb_tiles:

                // MBTiles needs mounted external storage and at least one .mbtiles file; when
                // storage is mounted but no file exists, nothing happens.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    if (hasMbtilesFiles()) {

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("map_pref", "mbtiles");
                        editor.commit();

                        intent = new Intent(this, OsmdroidTrailII.class);
                        extras = new Bundle();
                        extras.putString("trailName", trailName);
                        extras.putString("tableName", tableName);
                        extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                        extras.putBoolean("autoCenterOn", autoCenterOn);
                        intent.putExtras(extras);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.sd_card_required_for_download);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            return;
                        }
                    });
                    builder.show();
                }
                // Breaks rather than returns, so these two cases end in
                // super.onContextItemSelected.
                break;

            case R.id.downloadedmaps:

                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    MapChooserDialog mapChooser = new MapChooserDialog(this, 4, null, trailName, tableName);
                    boolean mapsAvailable;
                    // loadMapFiles reports whether any downloaded map exists; if none, the user is
                    // offered the downloader, which also finishes this activity.
                    mapsAvailable = mapChooser.loadMapFiles();

                    if (mapsAvailable) {
                        mapChooser.setUpList();
                        mapChooser.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(R.string.there_are_no_maps);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(TrailII.this, MapDownloader.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                return;
                            }
                        });
                        builder.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.sd_card_required_for_download);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            return;
                        }
                    });
                    builder.show();
                }
                break;

            case R.id.usgstopo:

                preferences.edit().putString("map_pref", "usgstopo").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.operational_charts:

                preferences.edit().putString("map_pref", "operational_charts").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.usgstopoimagery:

                preferences.edit().putString("map_pref", "usgstopoimagery").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.openstreetmap:

                preferences.edit().putString("map_pref", "openstreetmap").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.cycle:

                preferences.edit().putString("map_pref", "cycle").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.worldatlas:

                preferences.edit().putString("map_pref", "worldatlas").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.nasasatellite:
                preferences.edit().putString("map_pref", "nasasatellite").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.canada_toporama:
                preferences.edit().putString("map_pref", "canada_toporama").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.nat_geo:
                preferences.edit().putString("map_pref", "nat_geo").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }



    /**
     * Sets up the screen in this order: Maps SDK initialisation, values from extras then saved
     * state, language, layout, database state, sensors, settings dialog, popup menu and map view.
     * The map itself becomes available later in onMapReady, so googleMap is still null throughout
     * this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the latest map renderer; onMapsSdkInitialized logs which renderer was actually
        // used.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        savedState = savedInstanceState;
        Bundle extras = getIntent().getExtras();
        // Fallback camera position, replaced below by the trail's first point when the table has
        // rows.
        defaultCenter = new LatLng(34, -106);


        if (extras != null) {
            autoCenterOn = extras.getBoolean("autoCenterOn", false);
            // Launching with extras but no zoom gives 18, not the field's default of 13.
            zoomLevel = (float) extras.getInt("zoom_level", 18);
            trailNameFromExtras = trailName = extras.getString("trailName");
            extrasTableName = tableName = extras.getString("tableName");
        }
        // Saved state overrides the extras, and tableName falls back to the value from the extras
        // when the key is missing.
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getFloat("zoom_level", 18);
            double centerLat = savedInstanceState.getDouble("lastCenterLat", defaultCenter.latitude);
            double centerLng = savedInstanceState.getDouble("lastCenterLon", defaultCenter.longitude);
            lastCenter = new LatLng(centerLat, centerLng);
            autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", false);
            tableName = savedInstanceState.getString("tableName", tableName);
            noTrailCode = savedInstanceState.getString("nameOfTrailTableInProgress");
            mayResumeRecording = savedInstanceState.getBoolean("mayResumeRecordingWithoutExiting");
            trailNameFromExtras = savedInstanceState.getString("trailNameFromExtras");
            extrasTableName = savedInstanceState.getString("tableNameFromExtras");
            waypointName = savedInstanceState.getString("waypointName");
            waypointPictureTaken = savedInstanceState.getBoolean("waypointPictureTaken");
            photoPath = savedInstanceState.getString("pathToPictureFile");
            lastLat = savedInstanceState.getDouble("rawLat", lastLat);
            lastLng = savedInstanceState.getDouble("rawLng", lastLng);

        }
        // preferences and prefs point to the same default SharedPreferences object.
        preferences = prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String choice = prefs.getString("language_pref", "system");
        // Applied before setContentView so the layout is inflated under the chosen language.
        new LanguageConfigurator(this).apply(choice);


        setContentView(R.layout.trail_2_layout);
        magneticMapControl = prefs.getBoolean("magnetic_map_control", false);

        distanceText = (TextView) findViewById(R.id.distance_report);
        infoText = (TextView) findViewById(R.id.trail_statistics);

        bottomPanel = findViewById(R.id.compass_needle);

        linearCompass = (LinearCompassView) findViewById(R.id.linear_compass);
        animatedViews = new View[]{linearCompass, findViewById(R.id.linear_compass_background),
            findViewById(R.id.linear_compass_bevel)};

        enableTrailMarkers = prefs.getBoolean("enable_trail_markers", true);
        unitSystem = prefs.getString("unit_pref", "U.S.");
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        altitudes = new CopyOnWriteArrayList<Integer>();
        trailPoints = new CopyOnWriteArrayList<LatLng>();
        markers3 = new ArrayList<Marker>();

        compassArrowView = new CompassArrowView(this);



        TextView titleView3 = (TextView) findViewById(R.id.trail_title);
        titleView3.setText(trailName);

        display = getWindowManager().getDefaultDisplay();

        database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);

        // Table that remembers which trail table is being recorded to
        database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");

        // The code here writes to ActiveTable only by inserting when it is empty and otherwise
        // updating every row, so the first row is taken as the recording state.
        Cursor cursor = database.rawQuery("SELECT TableName, Recording FROM ActiveTable", null);

        if (cursor.moveToFirst()) {

            //Retrieve the name of the trail table being recorded to, and remember it
            activeTable = cursor.getString(cursor.getColumnIndex("TableName"));

            int recording = cursor.getInt(cursor.getColumnIndex("Recording"));
            if (recording == 0) {
                isRecording = false;

            } else {
                isRecording = true;
                // While recording, the shown table is created if missing and the trail name is
                // taken from its first row.
                prepareTable(tableName);
                Cursor waypointCursor1 = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
                if (waypointCursor1.getCount() > 0) {

                    waypointCursor1.moveToFirst();
                    trailName = waypointCursor1.getString(waypointCursor1.getColumnIndex("Name"));
                }
                waypointCursor1.close();
            }
            // Closed here only on this branch; the isClosed check further down closes it when the
            // table was empty.
            cursor.close();

        } else {
            isRecording = false;
        }

        recordIcon = (ImageView) findViewById(R.id.recording_light);

        recordIcon.setVisibility(View.VISIBLE);
        recordOnDrawable = getApplicationContext().getResources().getDrawable(
                R.drawable.record_on);
        dontRotateDrawable = getApplicationContext().getResources().getDrawable(
                R.drawable.record_off);


        // Decides the schema (with or without Altitude) used for every later CREATE and SELECT on
        // this table.
        hasAltitude = hasColumn(tableName, "Altitude");
        lockButton = findViewById(R.id.zoom_holder);
        fadeTarget = findViewById(R.id.rotation_control);
        markersButton = findViewById(R.id.show_hide_markers_button);
        animatedView = findViewById(R.id.gps_button);

        handler = new Handler();
        fadeAnimation2 = new AlphaAnimation(1f, 0f);
        fadeAnimation2.setFillAfter(true);
        fadeAnimation2.setDuration(600);

        fadeAnimation = new AlphaAnimation(0f, 1f);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setDuration(600);

        detailText = (TextView) findViewById(R.id.trail_statistics);

        float textSize = prefs.getFloat("map_title_font_size", 20f);
        titleView3.setTextSize(textSize);

        detailText.setTextSize(textSize);
        if (textSize == 6.8f) {
            detailText.setVisibility(View.GONE);
        }
        gpsFrequencyPref = prefs.getString("gps_sampling_frequency_pref", "1000");
        gpsSamplingMs = Integer.parseInt(gpsFrequencyPref);

        // Reopens the shared handle in case it was closed.
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        if (hasAltitude) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
        } else {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        Cursor waypointCursor;
        int cursorSize;
        if (!hasAltitude) {
            waypointCursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
            cursorSize = waypointCursor.getCount();
        } else {
            waypointCursor = database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM " + tableName, null);
            cursorSize = waypointCursor.getCount();

        }

        // Coordinates are stored as integer microdegrees, so 34500000 becomes 34.5; the first row
        // becomes the fallback camera centre.
        if (cursorSize > 0) {
            waypointCursor.moveToFirst();
            double centerlatitude = waypointCursor.getInt(waypointCursor.getColumnIndex("Lat"));
            centerlatitude = centerlatitude / (double) 1E6;
            double centerlongitude = waypointCursor.getInt(waypointCursor.getColumnIndex("Lng"));
            centerlongitude = centerlongitude / (double) 1E6;
            defaultCenter = new LatLng(centerlatitude, centerlongitude);
        }
        waypointCursor.close();

        // Makes sure the recording table exists; the name read from its first row is not kept.
        if (isRecording) {
            if (hasAltitude) {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable + " (Name TEXT, Lat REAL, Lng REAL);");
            }

            Cursor recordingCursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);
            if (recordingCursor.moveToFirst()) {
                recordingCursor.getString(recordingCursor.getColumnIndex("Name"));

            }
            recordingCursor.close();
        }


        // The waypoint icon is scaled to 26 dp wide and 1.4875 times as tall; at density 2 that is
        // 52 by 77 px.
        gpsMarkerBitmap = BitmapFactory.decodeResource(getResources(),
               R.drawable.gps_marker);
        int width = DisplayUtils.dpToPx(26, this);
        int height = (int) (width * 1.4875);
        gpsMarkerBitmap = Bitmap.createScaledBitmap(gpsMarkerBitmap, width, height, false);

        // Maps unitSystem to unitIndex: S.I. gives 0, U.S. gives 1, anything else gives 2.
        if (unitSystem.equals("S.I.")) {
            unitIndex = 0;
        } else if (unitSystem.equals("U.S.")) {
            unitIndex = 1;
        } else {
            unitIndex = 2;
        }

        markers2 = new ArrayList<Marker>();
        routePoints = new ArrayList<LatLng>();

        headings[1] = 0f;
        headings[0] = 0f;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Controls whether the settings dialog shows the magnetic control switch.
        if (magnetometer != null) {
            hasMagnetometer = true;
        }

        // The rotation vector sensor is looked up only when GridGPS reports one; otherwise
        // orientationSensor stays null and the accelerometer and magnetometer are used.
        if (GridGPS.hasRotationSensor(this)) {
            orientationSensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        compassSizePx = DisplayUtils.dpToPx((float) 124, this);

        new Handler();

        // The ruler (tool 2) does not survive recreation: its preference is reset to 0. Since
        // onMapReady has not yet run, googleMap is null here and only the reset takes effect.
        toolSet = prefs.getInt("tool_set", 0);
        if (toolSet == 2) {
            prefs.edit().putInt("tool_set", 0).commit();
            if (googleMap != null) {
                if (startMarker != null) {
                    startMarker.remove();
                    startMarker = null;
                }
                if (endMarker != null) {
                    endMarker.remove();
                    endMarker = null;
                }
                if (trailPolyline != null) {
                    trailPolyline.remove();

                }
            }
            toolSet = 0;
        }


        settingsButton = findViewById(R.id.settings_icon);
        // Rebuilds the settings dialog from preferences every time it opens, so each switch shows
        // the stored state.
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(TrailII.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.map_settings_dialog_layout);
                dialog.setCancelable(true);

                // Without a magnetometer the magnetic control switch is hidden.
                if (!hasMagnetometer) {
                    View holder = dialog.findViewById(R.id.switch_holder6);
                    holder.setVisibility(View.GONE);
                }


                final SwitchCompat mapRotatesSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_map_rotates);
                final TextView rotatesSwitchTextView = (TextView) dialog.findViewById(R.id.switch_map_rotates_text_right);

                mapRotatesSwitch.setTrackResource(R.drawable.switch_track);
                mapOrientation = prefs.getInt("map_orientation", 0);
                if (mapOrientation == 1) {
                    mapRotatesSwitch.setChecked(true);
                    rotatesSwitchTextView.setTextColor(0xff00ff00);
                } else {
                    mapRotatesSwitch.setChecked(false);
                    rotatesSwitchTextView.setTextColor(0xff757575);
                }

                // On: heading-up mode and the arrow drawn at bearing 0. Off: north-up, with the
                // camera bearing and the needle rotation reset to 0.
                mapRotatesSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            rotatesSwitchTextView.setTextColor(0xff00ff00);
                            prefs.edit().putInt("map_orientation", 1).commit();
                            prefs.edit().putString("orientation_pref", "heading_up").commit();
                            mapOrientation = 1;
                            if (compassArrowView != null) {
                                compassArrowView.setBearing(0f);
                            }

                        } else {
                            rotatesSwitchTextView.setTextColor(0xff757575);
                            prefs.edit().putInt("map_orientation", 0).commit();
                            prefs.edit().putString("orientation_pref", "north_up").commit();
                            mapOrientation = 0;
                            if (googleMap != null) {
                                CameraPosition.Builder newPos = new CameraPosition.Builder(googleMap.getCameraPosition());
                                newPos.bearing(0f);
                                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPos.build()));
                                if (bottomPanel != null) {
                                    bottomPanel.clearAnimation();
                                    bottomPanel.setRotation(0);
                                    compassRotation = 0;
                                }


                            }

                        }
                    }
                });
                final SwitchCompat measuringTool1Switch = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_1);
                measuringTool1Switch.setTrackResource(R.drawable.switch_track);
                final TextView measuringToolSwitchTextView1 = (TextView) dialog.findViewById(R.id.switch_measuring_tool_1_text_right);


                final SwitchCompat measuringTool2Switch = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_2);
                measuringTool2Switch.setTrackResource(R.drawable.switch_track);
                final TextView measuringToolSwitchTextView2 = (TextView) dialog.findViewById(R.id.switch_measuring_tool_2_text_right);



                if (toolSet == 1) {
                    measuringTool1Switch.setChecked(true);
                    measuringToolSwitchTextView1.setTextColor(0xff00ff00);
                } else {
                    measuringTool1Switch.setChecked(false);
                    measuringToolSwitchTextView1.setTextColor(0xff757575);
                }

                // The two measuring tools exclude each other. Unchecking tool 2 fires its own
                // listener, which writes tool_set 0, so tool_set 1 must be written after that call
                // to stick. Turning tool 1 off removes its two lines and hides the reticule.
                measuringTool1Switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            measuringToolSwitchTextView1.setTextColor(0xff00ff00);
                            measuringToolSwitchTextView2.setTextColor(0xff757575);
                            measuringTool2Switch.setChecked(false);
                            prefs.edit().putInt("tool_set", 1).commit();
                            toolSet = 1;
                            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                            distanceText.setVisibility(View.VISIBLE);
                            if (startMarker != null) {
                                startMarker.remove();
                                startMarker = null;
                            }
                            if (endMarker != null) {
                                endMarker.remove();
                                endMarker = null;
                            }
                        } else {
                            measuringToolSwitchTextView1.setTextColor(0xff757575);
                            prefs.edit().putInt("tool_set", 0).commit();
                            toolSet = 0;
                            if (locationMarker != null) {
                                locationMarker.remove();

                            }
                            if (trailPolyline != null) {
                                trailPolyline.remove();
                            }

                            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                            distanceText.setVisibility(View.INVISIBLE);
                        }
                    }
                });


                // Starts the ruler switch from toolSet and removes any leftover ruler objects when
                // it is not active.
                if (toolSet == 2) {
                    measuringTool2Switch.setChecked(true);
                    measuringToolSwitchTextView2.setTextColor(0xff00ff00);
                } else {
                    measuringTool2Switch.setChecked(false);
                    measuringToolSwitchTextView2.setTextColor(0xff757575);
                    if (startMarker != null) {
                        startMarker.remove();
                        startMarker = null;
                    }
                    if (endMarker != null) {
                        endMarker.remove();
                        endMarker = null;
                    }
                    if (trailPolyline != null) {
                        trailPolyline.remove();
                    }
                }

                // As with tool 1, tool 1 is unchecked before tool_set 2 is written.
                // showMeasureDialog then draws the ruler at the map centre.
                measuringTool2Switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            measuringToolSwitchTextView2.setTextColor(0xff00ff00);
                            measuringToolSwitchTextView1.setTextColor(0xff757575);
                            measuringTool1Switch.setChecked(false);
                            prefs.edit().putInt("tool_set", 2).commit();
                            toolSet = 2;

                            showMeasureDialog();

                        } else {
                            distanceText.setVisibility(View.INVISIBLE);
                            measuringToolSwitchTextView2.setTextColor(0xff757575);
                            prefs.edit().putInt("tool_set", 0).commit();
                            toolSet = 0;
                            if (startMarker != null) {
                                startMarker.remove();
                                startMarker = null;
                            }
                            if (endMarker != null) {
                                endMarker.remove();
                                endMarker = null;
                            }
                            if (trailPolyline != null) {
                                trailPolyline.remove();
                            }

                        }
                    }
                });



                final SwitchCompat animationSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_map_animations);
                animationSwitch.setTrackResource(R.drawable.switch_track);
                final TextView animationDisplayTextView = (TextView) dialog.findViewById(R.id.switch_map_animations_text_right);

                // The switch is inverted: checked means animations are off, so pulseEnabled and
                // the stored preference take the negated value.
                autoCenter = prefs.getBoolean("marker_animation_pref", true);
                if (compassArrowView != null) {
                    compassArrowView.pulseEnabled = autoCenter;
                }
                if (autoCenter) {
                    animationSwitch.setChecked(false);
                    animationDisplayTextView.setTextColor(0xff757575);
                } else {
                    animationSwitch.setChecked(true);
                    animationDisplayTextView.setTextColor(0xff00ff00);
                }
                animationSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.edit().putBoolean("marker_animation_pref", !isChecked).commit();
                        autoCenter = !isChecked;
                        if (compassArrowView != null) {
                            compassArrowView.pulseEnabled = !isChecked;
                        }
                        if (isChecked) {
                            animationDisplayTextView.setTextColor(0xff00ff00);
                        } else {
                            animationDisplayTextView.setTextColor(0xff757575);
                        }
                    }
                });



                final SwitchCompat controlSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_controls);
                controlSwitch.setTrackResource(R.drawable.switch_track);
                if (prefs.getBoolean("magnetic_map_control", false)){
                    controlSwitch.setChecked(true);}
                // On: registers the rotation vector at game rate, or the accelerometer and
                // magnetometer at UI rate when that fails, and fades the compass in. Off:
                // unregisters every sensor, turns the camera back to north, hides the compass and
                // puts the arrow in dot mode.
                controlSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        magneticMapControl = isChecked;
                        prefs.edit().putBoolean("magnetic_map_control", isChecked).commit();
                        if (bottomPanel != null) {
                            bottomPanel.clearAnimation();
                            bottomPanel.setRotation(0);
                            compassRotation = 0;
                        }

                        if (isChecked) {
                            if (orientationSensor != null) {
                                sensorsRegistered = sensorManager.registerListener(TrailII.this,
                                        orientationSensor, SensorManager.SENSOR_DELAY_GAME);
                            }
                            if (!sensorsRegistered) {
                                sensorManager.registerListener(TrailII.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                                sensorManager.registerListener(TrailII.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                            }
                            if (!linearCompass.drawingEnabled) {
                                linearCompass.drawingEnabled = true;
                                fadeOverlays(true, false, 500);
                            }
                        } else {
                            sensorManager.unregisterListener(TrailII.this);
                            if (googleMap != null) {
                                CameraPosition.Builder newPos = new CameraPosition.Builder(googleMap.getCameraPosition());
                                newPos.bearing(0);
                                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPos.build()));
                                if (linearCompass.drawingEnabled) {
                                    fadeOverlays(false, false, 500);
                                }
                            }
                            if (compassArrowView != null) {
                                compassArrowView.setBearing(0f);
                                compassArrowView.dotMode = true;

                            }
                        }
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface paramDialogInterface) {
                        magnetDialogShown = false;
                    }
                });
                dialog.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The magnet icon pulses only when magnetDialogShown is set and magnetic control
                // is off.
                if (magnetDialogShown && !magneticMapControl) {
                    View magnet = dialog.findViewById(R.id.red_magnet);
                    ScaleAnimation scale = new ScaleAnimation(
                            1f, 1.3f, // Start and end values for the X axis scaling
                            1f, 1.3f, // Start and end values for the Y axis scaling
                            Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                            Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                    scale.setDuration(2000);
                    scale.setFillAfter(true);
                    scale.setRepeatCount(Animation.INFINITE);
                    scale.setRepeatMode(Animation.RESTART);
                    // CycleInterpolator(1) follows one sine period, so each 2 s cycle scales 1 to
                    // 1.3, back to 1, down to 0.7 and back to 1.
                    scale.setInterpolator(new CycleInterpolator(1));
                    magnet.startAnimation(scale);
                }
            }
        });

        final View mapLayersButton = findViewById(R.id.map_layers_button);
        this.mapLayersButton = mapLayersButton;
        // The layers button opens the context menu handled by onContextItemSelected.
        registerForContextMenu(mapLayersButton);
        mapLayersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayersButton.showContextMenu();
            }
        });

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // API 24 and later use OnNmeaMessageListener; older versions use the GpsStatus listener,
        // attached by reflection in onResume.
        if (Build.VERSION.SDK_INT >= 24) {
            nmeaListener24 = new NmeaAltitudeListener(this);

        } else {
            legacyNmeaListener = new LegacyNmeaListener(this);
        }


        mapView = (MapView) findViewById(R.id.map_view);
        // MapView needs its lifecycle calls forwarded; getMapAsync later calls onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // A fix restored from saved state is replayed as a synthetic Location so the position
        // fields are set before GPS answers; having no bearing, it takes the no-bearing branch.
        if (lastLat != 999) {
            centerLatLng = new LatLng(lastLat, lastLng);
            Location dummy = new Location("SatelliteCheck");
            dummy.setLatitude(lastLat);
            dummy.setLongitude(lastLng);
            onLocationChanged(dummy);
        }

        final View menuDots = findViewById(R.id.menu_dots);
        final PopupMenu menu = new PopupMenu(this, menuDots);
        menu.inflate(R.menu.trail_popup_menu);
        optionsMenuItem = menu.getMenu().findItem(R.id.record_button);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.map_all_trails:
                        restartTrailTask();
                        break;
                    case R.id.profile: {
                        // The elevation profile needs a network connection unless the first row
                        // stores an altitude above -1000. It also needs at least 3 points. The
                        // encoded polyline in declinationMode is passed as googleLatLngString.
                        boolean hasStoredAltitude = false;
                        if (hasAltitude) {
                            if (database == null || !database.isOpen()) {
                                database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                            }
                            Cursor altitudeCursor = database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM "
                                    + tableName, null);
                            if (altitudeCursor.moveToFirst()
                                    && altitudeCursor.getFloat(altitudeCursor.getColumnIndex("Altitude")) > -1000f) {
                                hasStoredAltitude = true;
                            }
                            altitudeCursor.close();
                        }
                        if (!isNetworkConnected() && !hasStoredAltitude) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.internet_connection_required);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                            break;
                        }
                        if (trailPoints.size() < 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.trail_is_too_short);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                            break;
                        }
                        Intent intent = new Intent(TrailII.this, GraphScreen.class);
                        intent.putExtra("googleLatLngString", declinationMode);
                        intent.putExtra("trimmedTrailSize", pointCount);
                        intent.putExtra("trailName", trailName);
                        intent.putExtra("trailWasTrimmed", decimated);
                        intent.putExtra("tableName", tableName);
                        if (googleMap != null) {
                            LatLng target = googleMap.getCameraPosition().target;
                            float zoom = googleMap.getCameraPosition().zoom;
                            if (prefs == null) {
                                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            }
                            // Saves the camera so onMapReady restores it on return; onMapReady
                            // resets the latitude to 90, which it reads as no saved camera.
                            prefs.edit().putFloat("trailII_last_lat", (float) target.latitude)
                                    .putFloat("trailII_last_lon", (float) target.longitude).putFloat("trailII_last_zoom", zoom)
                                    .commit();
                        }
                        startActivity(intent);
                        break;
                    }
                    case R.id.font_size:
                        FontSizeSlider fontSizeDialog = new FontSizeSlider(TrailII.this, TrailII.this,
                                TrailII.this, findViewById(R.id.menu_dots),
                                (TextView) findViewById(R.id.trail_title),
                                (TextView) findViewById(R.id.trail_statistics), null);
                        fontSizeDialog.showFontSizeDialog();
                        break;
                    // The waypoint snippets embed formatted coordinates, so changing the format
                    // rebuilds the markers.
                    case R.id.degrees:
                        prefs.edit().putString("coordinate_pref", "degrees").commit();
                        coordinateFormat = "degrees";
                        reloadMarkers();
                        break;
                    case R.id.deg_min:
                        prefs.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat = "degmin";
                        reloadMarkers();
                        break;
                    case R.id.deg_min_sec:
                        prefs.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat = "degminsec";
                        reloadMarkers();
                        break;
                    case R.id.utm:
                        prefs.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat = "utm";
                        reloadMarkers();
                        break;
                    case R.id.mgrs:
                        prefs.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat = "mgrs";
                        reloadMarkers();
                        break;
                    case R.id.osgr:
                        prefs.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat = "osgr";
                        reloadMarkers();
                        break;
                    case R.id.create_waypoint:
                        showWaypointNameDialog();
                        break;
                    case R.id.metric:
                        unitIndex = 0;
                        unitSystem = "S.I.";
                        prefs.edit().putString("unit_pref", "S.I.").commit();
                        // Only the distance text is refreshed here; the replayed fix at the end of
                        // this handler updates the rest.
                        updateDistanceText();
                        break;
                    case R.id.us:
                        unitIndex = 1;
                        unitSystem = "U.S.";
                        prefs.edit().putString("unit_pref", "U.S.").commit();
                        updateDistanceText();
                        break;
                    case R.id.nautical:
                        unitIndex = 2;
                        unitSystem = "Nautical";
                        prefs.edit().putString("unit_pref", "Nautical").commit();
                        updateDistanceText();
                        break;
                    case R.id.record_button:
                        toggleTrailRecording();
                        break;
                }
                // Replays the last fix after every menu action so the display reflects the new
                // setting at once.
                if (lastLocation != null) {
                    onLocationChanged(lastLocation);
                }
                return true;
            }
        });

        menuDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces the popup menu to show the item icons
                try {
                    // Finds PopupMenu's private mPopup helper and calls its setForceShowIcon(true)
                    // so item icons show; if reflection fails, the error is only logged and the
                    // menu opens without icons.
                    for (Field field : menu.getClass().getDeclaredFields()) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(menu);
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

                // The record item's title and icon follow the current recording state each time
                // the menu opens.
                if (isRecording) {
                    optionsMenuItem.setTitle(getString(R.string.stop_recording));
                    optionsMenuItem.setIcon(R.drawable.trail_map_stop_record_button);
                } else {
                    optionsMenuItem.setTitle(getString(R.string.add_to_trail));
                    optionsMenuItem.setIcon(R.drawable.trail_map_record_button);
                }
                menu.show();
            }
        });

        recordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the record light opens the same popup menu.
                menuDots.performClick();
            }
        });

        View radioButtonHolder = findViewById(R.id.radio_buttons_holder);
        View addTrailsButton = findViewById(R.id.add_trails_button);
        // These views fade in on touch and out after idle in handleTouch and
        // ViewAnimationRunnable.
        buttonViews = new View[] {fadeTarget, settingsButton, lockButton, animatedView, mapLayersButton,
                markersButton, radioButtonHolder, addTrailsButton};
        RadioGroup autoCenterRadioGroup = (RadioGroup) findViewById(R.id.auto_center_radio_group);
        if (autoCenterOn) {
            autoCenterRadioGroup.check(R.id.auto_center_on);
        } else {
            autoCenterRadioGroup.check(R.id.auto_center_off);
        }
        autoCenterRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.auto_center_on) {
                autoCenterOn = true;
            } else {
                autoCenterOn = false;
            }
        });
    }


    /**
     * One waypoint row as read by MarkersTask; timestamp is in milliseconds since the epoch, and
     * values of 0 or below mean no time is shown.
     */
    public static class TrailPoint {
        public String name;
        public double latitude;
        public double longitude;
        public long timestamp;

        public TrailPoint(String name, double latitude, double longitude, long timestamp) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timestamp = timestamp;
        }
    }


    /**
     * Takes altitude from GGA sentences, where comma-split field 9 is the altitude above mean sea
     * level. For "$GNGGA,time,lat,N,lon,E,1,08,0.9,545.4,M,..." it stores 545.4. A short sentence
     * or an empty or non-numeric field leaves the previous altitude2 untouched.
     */
    @TargetApi(24)
    private static class NmeaAltitudeListener implements OnNmeaMessageListener {

        private WeakReference<TrailII> activityRef;

        public NmeaAltitudeListener(TrailII activity) {
            activityRef = new WeakReference<TrailII>(activity);
        }

        @Override
        public void onNmeaMessage(String message, long timestamp) {
            TrailII activity = activityRef.get();
            if (activity == null) return;
            // Field 9 of a GGA sentence holds the altitude
            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                String[] split = message.split(",");
                if (split.length < 10) {
                    return;
                }

                String altitude = split[9];
                double temp;
                try {
                    temp = Double.parseDouble(altitude);
                } catch (NumberFormatException e) {
                    return;
                }
                activity.altitude2 = temp;

            }
        }
    }

    /**
     * Same parsing as NmeaAltitudeListener for devices below API 24.
     */
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
        private WeakReference<TrailII> activityRef;

        public LegacyNmeaListener(TrailII activity) {
            activityRef = new WeakReference<TrailII>(activity);
        }
        @Override
        public void onNmeaReceived(long l, String s) {
            TrailII activity = activityRef.get();
            if (activity == null) return;
            // Field 9 of a GGA sentence holds the altitude
            if (s.contains("$GPGGA") || s.contains("$GNGGA")) {
                String[] split = s.split(",");
                if (split.length < 10) {
                    return;
                }

                String altitude = split[9];
                double temp;
                try {
                    temp = Double.parseDouble(altitude);
                } catch (NumberFormatException e) {
                    return;
                }
                activity.altitude2 = temp;
            }
        }
    }

	/**
	 * Speed bands in mph picked in onLocationChanged; each band sets how many seconds pass between
	 * distance samples.
	 */
	protected enum MovementType {
		crawling,
		slowWalk,
		pedestrian,
		cityVehicle,
		fast
	}

    /**
     * Includes the MBTiles entry only when at least one .mbtiles file is present.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		if (hasMbtilesFiles()) {
			inflater.inflate(R.menu.map_activity_context_menu_with_mb_tiles,
					menu);
		} else {
			inflater.inflate(R.menu.map_activity_context_menu, menu);
		}
		View titleLayout = getLayoutInflater().inflate(
				R.layout.context_menu_title_layout, null);
		TextView titleText = (TextView) titleLayout.findViewById(R.id.title);
		titleText.setText(R.string.select_map_type);
		menu.setHeaderView(titleLayout);
	}

	/**
	 * Releases everything onResume and onCreate set up: map lifecycle, location and NMEA
	 * listeners, background tasks and the pending fade callback. The database is closed last.
	 */
	@Override
	public void onDestroy() {
		if (mapView != null) {
			try {
				mapView.onDestroy();
			} catch (NullPointerException e) {
				// NOOP
			}
		}

		// Ensure listeners are removed based on API level
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		locationManager.removeUpdates(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The GpsStatus listener overload is removed by reflection because it is looked up by
			// signature; failures are ignored.
			locationManager.removeNmeaListener(nmeaListener24);
		} else {
			// Use reflection to safely handle removal across different API levels
			try {
				Class<?>[] nmeaListenerClass = new Class<?>[1];
				nmeaListenerClass[0] = GpsStatus.NmeaListener.class;
				Method onNMEAListener =
						LocationManager.class.getMethod("removeNmeaListener", nmeaListenerClass);
				onNMEAListener.invoke(locationManager, legacyNmeaListener);
			} catch (Exception e) {
				// NOOP
			}
		}

		// Cancel background tasks
		if (callback != null) callback.cancel(true);
		if (altitudeTask != null) altitudeTask.cancel(true);
		if (elevationLookup != null) elevationLookup.cancel(true);
		if (multiPathTask != null) multiPathTask.cancel(true);
		// TrailListDialog is stopped through its cancelled flag.
		if (distanceTask != null) distanceTask.cancelled = true;

		// Remove the pending fade callback
		if (handler != null) {
			if (fadeRunnable != null) {
				handler.removeCallbacks(fadeRunnable);
			}
		}

		if (database != null && database.isOpen()) {
			database.close();
		}

		super.onDestroy();
	}

	/**
	 * Handles each fix: stores position and altitude, refreshes the accuracy readout, turns the
	 * map or compass, redraws the measuring line, accumulates sampled distance and, while
	 * recording, appends a point. It also runs for synthetic fixes replayed from onCreate,
	 * onResume and the popup menu, so sampleCount counts those too.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// closestDistance receives the latitude and closestBearing the longitude, alongside
		// lastLat and lastLng.
		lastLat =closestDistance = location.getLatitude();
		lastLng = closestBearing = location.getLongitude();

		// Handle altitude
		if (altitude2 != -999.0) {
			// NMEA altitude wins whenever one has been parsed.
			altitude = altitude2;
		} else {
			altitude = location.getAltitude();
		}

		centerLatLng = new LatLng(closestDistance, closestBearing);
		lastLocation = location;
		// Bearing of travel in degrees, meaningful only when location.hasBearing() is true.
		float angle = (float) location.getBearing();

		// accuracyDialog is the waypoint name dialog. For U.S. units meters are converted to feet,
		// so 4 m shows as "+/- 13 ft"; other systems show meters.
		if (accuracyDialog != null && accuracyDialog.isShowing()) {
			double accuracy= location.getAccuracy();
			String accuracy2 = "";

			try {
				if (!unitSystem.equals("U.S.")) {

					accuracy2 = (int) Math.round(accuracy) + " m";

				} else {
					accuracy = accuracy * 3.2808399;
					accuracy2 = (int) Math.round(accuracy) + " ft";
				}


				((TextView) accuracyDialog.findViewById(
						R.id.accuracy_statement)).
						setText("+/- " + accuracy2);
			} catch (Exception e) {
				//NO OP
			}
		}

		// Handle map orientation and rotation
		if (!magneticMapControl) {
			// Without magnetic control, the GPS bearing turns the map or the arrow.
			if (location.hasBearing()) {
				boolean justAppeared = false;
				// The first fix with a bearing fades the compass strip in, leaving its first view
				// alone.
				if (firstFix && !linearCompass.drawingEnabled) {
					justAppeared = true;
					fadeOverlays(true, true, 500);
				}
				if (linearCompass != null && (firstFix || justAppeared)) {
					if (linearCompass.drawingEnabled && !justAppeared) {
						linearCompass.setHeading(angle, 1);
					} else if (!linearCompass.drawingEnabled && justAppeared) {
						linearCompass.setHeadingAnimated(angle, 1, true);
					}
				}
				// Heading-up mode turns the needle by the negative bearing and sets the camera
				// bearing to it, also moving the target when auto-center is on.
				if (mapOrientation == 1) { // HEADING-UP
					if (googleMap != null) {
						if (bottomPanel != null) {
							float bearing = angle * -1.0f;
							rotateCompass(bearing);
							compassRotation = bearing;
						}
						CameraPosition.Builder positionBuilder =
								new CameraPosition.Builder(googleMap.getCameraPosition());
						positionBuilder.bearing(angle);
						if (autoCenterOn) {
							positionBuilder.target(centerLatLng);
						}
						// Stopping the running animation lets the new camera position replace it
						// instead of waiting behind it.
						googleMap.stopAnimation();
						googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(positionBuilder.build()));
						if (compassArrowView != null) {
							compassArrowView.setArrowGraphicToDot(false);
						}
					}
				} else { // NORTH-UP
					// North-up mode turns only the arrow overlay to the bearing.
					if (compassArrowView != null) {
						compassArrowView.useCompassHeading = false;
						compassArrowView.setBearingWithAnimation(angle, true);
					}
					if (googleMap != null && autoCenterOn) {
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(centerLatLng));
					}
				}
			} else { // No bearing.
				// Without a bearing the arrow becomes a dot and the compass fades out.
				if (compassArrowView != null) {
					compassArrowView.setArrowGraphicToDot(true);
				}

				if (firstFix && linearCompass.drawingEnabled) {
					fadeOverlays(false, false, 500);
				}
				if (googleMap != null && autoCenterOn) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(centerLatLng));
				}
			}
		} else { // magneticMapControl is true
			// With magnetic control on, the sensors steer the heading and fixes only re-center the
			// camera.
			compassArrowView.useCompassHeading = false;
			if (autoCenterOn && googleMap != null) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(centerLatLng));
			}
		}

		// Redraws the measuring line and moves the arrow overlay to the new position.
		updateSatelliteLine();

		if (googleMap != null && !mapReady) {
			mapReady = true;
		}

		// update trail/waypoint layer & info
		double speed = location.getSpeed();

		// Speed in mph, rounded to one decimal
		double mph = (double) Math.round(speed * 360000.0 / 160934.4 * 10.0) / 10.0;

		// User movement type determination.
		MovementType type = MovementType.crawling;
		// Speed is converted from m/s to mph rounded to 0.1: 1.5 m/s gives 3.4 mph, a pedestrian
		// pace. Speeds up to 0.6 mph keep the default crawling band.
		if (mph > .6 && mph < 1.1) {
			type = MovementType.crawling;
		} else if (mph >= 1.1 && mph < 2.5) {
			type = MovementType.slowWalk;
		} else if (mph >= 2.5 && mph < 15) {
			type = MovementType.pedestrian;
		} else if (mph >= 15 && mph < 45) {
			type = MovementType.cityVehicle;
		} else if (mph >= 45) {
			type = MovementType.fast;
		}

		// Seconds between distance samples for the chosen band; the sample test below turns them
		// into a count of fixes.
		int intervalInSeconds = 0;

		// Sample a trail segment every intervalInSeconds, depending on speed
		switch (type) {
			case crawling:
				intervalInSeconds = 25;
				// With 1000 ms fixes, every 25th fix is sampled; with 2000 ms fixes, ceil(25 / 2)
				// = 13, so every 13th. The previous sample moves into lastDistance and gapBearing
				// and the new fix into currentLat and currentLng. Once both slots hold positions,
				// the segment between them is added to totalDistance and trailDistance.
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			case slowWalk:
				intervalInSeconds = 18;
				// Same shift and accumulation as the crawling case, with an 18 s interval.
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			case pedestrian:
				intervalInSeconds = 12;
				// Same as above with 12 s.
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			case cityVehicle:
				intervalInSeconds = 5;
				// Same as above with 5 s.
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			case fast:
				intervalInSeconds = 2;
				// Same as above with 2 s, so fast travel is sampled almost every fix.
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			default:
				break;
		}

		// While recording, a point is taken every ceil(5 / fix seconds) fixes; with 1000 ms fixes
		// that is every 5th fix.
		if (isRecording) {
			if (sampleCount % Math.ceil(5.0 / (gpsSamplingMs / 1000.0)) == 0) {
				if (database == null || !database.isOpen()) {
					database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
				}
				// Points are appended only when the active recording table is the one this screen
				// was opened for and TrailLoadTask2 has finished loading.
				if (activeTable.equals(extrasTableName) && recording) {
					// Remove old polyline before adding new one
					if (trailPolyline2 != null && googleMap != null) {
						// The whole trail line is redrawn from all points each time, so the
						// previous line is removed first.
						trailPolyline2.remove();
					}

					// Add the new point to the trail
					trailPoints.add(new LatLng(closestDistance, closestBearing));
					// Altitudes stay index-aligned with trailPoints only when the table stores
					// altitude.
					if (hasAltitude) {
						Integer altInt = (int) Math.round(altitude);
						altitudes.add(altInt);
					}

					if (googleMap != null && recording) {
						// The colour preference is six hex digits; prefixing "ff" and parsing as
						// long gives an opaque ARGB int, so "ff0000" becomes 0xffff0000.
						int trailColor = (int) Long.parseLong("ff" + prefs.getString("trail_color_pref", "ff0000"), 16);
						int thickness = DisplayUtils.dpToPx(
								Integer.valueOf(prefs.getString("trail_thickness_pref", "5")),
								TrailII.this);

						PolylineOptions polylineOptions = new PolylineOptions();

						polylineOptions.width((float) thickness);
						polylineOptions.color(trailColor);
						polylineOptions.addAll(trailPoints);
						polylineOptions.geodesic(false);

						// Add to the map and update the stored reference
						trailPolyline2 = googleMap.addPolyline(polylineOptions);
						// Each recorded point also gets a dot marker appended to markers3, keeping
						// markers3 aligned with trailPoints for tap lookups.
						if (enableTrailMarkers) {
							MarkerOptions markerOptions = new MarkerOptions()
									.position(centerLatLng)
									.anchor(0.5f, 0.5f)
									.icon(dotIcon)
									.title("Closest Marker")
									.snippet("is_trail_point");
							Marker marker = googleMap.addMarker(markerOptions);
							if (markers3 != null) {
								markers3.add(marker);
							}
						}
					}

					// Shows loaded plus recorded length to 4 decimals: 12345 m gives 12.3450 km,
					// or 7.6708 mi (12345 × 0.000621371 = 7.67083), with locale-dependent
					// separators.
					NumberFormat numfor = NumberFormat.getInstance();
					numfor.setMinimumFractionDigits(3);

					distanceMeters = startDistance + trailDistance ;
					NumberFormat numfor2 = NumberFormat.getInstance();
					numfor2.setMinimumFractionDigits(4);
					String infoString = "";
					if (unitSystem.equals("S.I.")) {
						double distance2 = (Math.round( ((distanceMeters / 1000)) * 10000));
						distance2 = distance2 / 10000;
						infoString = numfor2.format(distance2) + " km";
					}else if (unitSystem.equals("U.S.")) {
						double distance2 = (Math.round(((distanceMeters * 0.000621371) * 10000))) ;
						distance2 = distance2 / 10000;
						infoString = numfor2.format(distance2) + " mi";
					} else {
						double distance2 = (Math.round(((distanceMeters  * 0.000539957) * 10000))) ;
						distance2 = distance2 / 10000;
						infoString = numfor2.format(distance2) + " M";
					}

					infoText.setText(infoString);
				}
			}
		}

		// Counts every fix, including replayed ones, for the modulo tests above.
		++sampleCount;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}
	/**
	 * Stops listening, clears the ruler, stops the clock and saves total distance, last position
	 * and elapsed time to single-row tables for onResume.
	 */
	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		// Unregisters every sensor; onResume registers them again when magnetic control is on.
		sensorManager.unregisterListener(this);

		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		locationManager.removeUpdates(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locationManager.removeNmeaListener(nmeaListener24);
		} else {
			// Use reflection to safely handle removal across different API levels
			try {
				Class<?>[] nmeaListenerClass = new Class<?>[1];
				nmeaListenerClass[0] = GpsStatus.NmeaListener.class;
				Method onNMEAListener =
						LocationManager.class.getMethod("removeNmeaListener", nmeaListenerClass);
				onNMEAListener.invoke(locationManager, legacyNmeaListener);
			} catch (Exception e) {
				// NOOP
			}
		}

		// The ruler does not survive pausing: its preference resets and its markers and line are
		// removed.
		toolSet = prefs.getInt("tool_set", 0);
		if (toolSet == 2) {
			prefs.edit().putInt("tool_set", 0).commit();
			distanceText.setVisibility(View.INVISIBLE);
			if (googleMap != null) {
				if (startMarker != null) {
					startMarker.remove();
					startMarker = null;
				}
				if (endMarker != null) {
					endMarker.remove();
					endMarker = null;
				}
				if (trailPolyline != null) {
					trailPolyline.remove();
				}
			}
		}
		// The timer is cancelled here and a new one is started in onResume.
		if (timer != null) {
			timer.cancel();
		}

		// The last sampled segment was already added to the total distance during sampling
		if (lastDistance != 999.0 && gapBearing != 999.0) {
			previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
		}

		// Open the database if needed
		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}

		String totalDistString = "CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);";
		database.execSQL(totalDistString);
		ContentValues totDist = new ContentValues();
		totDist.put("TotalDistance", totalDistance);
		totDist.put("Lat", lastLat);
		totDist.put("Lng", lastLng);
		// An empty where clause updates every row of TOTALDISTANCETABLE.
		database.update("TOTALDISTANCETABLE", totDist, "", null);

		String timeTableSql = "CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);";
		database.execSQL(timeTableSql);
		String query = "SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE";
		Cursor cursor = database.rawQuery(query, null);

		// Keeps TIMETABLE at one row: inserts the first time, updates afterwards.
		if (cursor.getCount() == 0) {
			database.execSQL("INSERT INTO TIMETABLE Values(" + String.valueOf(elapsedHours) + ","
					+ String.valueOf(elapsedMinutes) + "," + String.valueOf(elapsedSeconds) + ")");
		} else if (cursor.getCount() != 0) {
			ContentValues timeArgs = new ContentValues();
			timeArgs.put("HOURS", elapsedHours);
			timeArgs.put("MINUTES", elapsedMinutes);
			timeArgs.put("SECONDS", elapsedSeconds);
			database.update("TIMETABLE", timeArgs, "", null);
		}
		cursor.close();
		super.onPause();
	}

	/**
	 * In landscape the statistics text is hidden.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Display display = getWindowManager().getDefaultDisplay();
		int tester = display.getRotation();

		// In landscape orientation the statistics panel is hidden.
		if (tester == Surface.ROTATION_90 || tester == Surface.ROTATION_270) {
			findViewById(R.id.trail_statistics).setVisibility(View.GONE);
		}
	}

	/**
	 * Re-attaches location and NMEA listeners, reloads unit, format, tool and orientation
	 * preferences, registers sensors for magnetic control and restores distance and time saved by
	 * onPause. The order matters: sensors are registered before magneticMapControl is finalised,
	 * and a new timer is started after the previous fix is replayed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		try {
			// Asks for every GPS update with no minimum time or distance; without location
			// permission the SecurityException is swallowed and no fixes arrive.
			locationManager.requestLocationUpdates("gps", 0, 0, this);
			if (Build.VERSION.SDK_INT >= 24) {
				locationManager.addNmeaListener(nmeaListener24);
			}
			else {
				try {
					Class<?>[] paramsui = new Class<?>[] {GpsStatus.NmeaListener.class};
					Method addNmeaListener;
					// addNmeaListener(GpsStatus.NmeaListener) is looked up by reflection; if that
					// fails, no NMEA altitude is collected.
					addNmeaListener = LocationManager.class.getMethod("addNmeaListener", paramsui);
					addNmeaListener.invoke(locationManager, legacyNmeaListener);
				} catch (Exception e) {
					//nothing to do if reflection doesn't work.
				}
			}
		} catch (SecurityException e) {
			// location permission not granted
		}

		unitSystem = preferences.getString("unit_pref", "U.S.");
		if (unitSystem.equals("S.I."))  {
			unitIndex = 0;
		}
		else if (unitSystem.equals("U.S.")){
			unitIndex = 1;

		}
		else {
			unitIndex = 2;
		}

		preferences.getBoolean("n_s_pref", false);
		coordinateFormat = preferences.getString("coordinate_pref", "degrees");
		hideZoomButtons = preferences.getBoolean("hide_zoom_buttons", false);
		if (hideZoomButtons) {
			findViewById(R.id.zoom_holder).setVisibility(View.GONE);
		}
		mapOrientation = preferences.getInt("map_orientation", 0);
		toolSet = preferences.getInt("tool_set", 0);
		// Tool 1 shows the reticule and distance text; any other tool hides them.
		if (toolSet == 1) {
			findViewById(R.id.reticule).setVisibility(View.VISIBLE);
			distanceText.setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
			distanceText.setVisibility(View.INVISIBLE);
		}
		autoCenter = preferences.getBoolean("marker_animation_pref", true);
		if (compassArrowView != null) {
			compassArrowView.pulseEnabled = autoCenter;
		}

		// Reset the map's camera heading
		if (googleMap != null) {
			// The camera bearing is reset to north on every resume.
			CameraPosition.Builder cameraBuilder = new CameraPosition.Builder(googleMap.getCameraPosition());
			cameraBuilder.bearing(0);
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
		}


		boolean secondarySensorResult = false;
		magneticMapControl = preferences.getBoolean("magnetic_map_control", false);

		if (magneticMapControl) {
			// Tries the rotation vector sensor first, then the accelerometer and magnetometer;
			// secondarySensorResult records only whether the magnetometer registered.
			if (orientationSensor != null) {
				sensorsRegistered = sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
			}

			if (!sensorsRegistered) {
				sensorManager.registerListener(this, accelerometer,
						SensorManager.SENSOR_DELAY_UI);
				secondarySensorResult = sensorManager.registerListener(this, magnetometer,
						SensorManager.SENSOR_DELAY_UI);
			}
		}

		// If primary and secondary sensors are out, or map is not set to correct them, kill automatic correction.
		if (!(sensorsRegistered || secondarySensorResult) || !magneticMapControl) {
			// Magnetic control is dropped for this session when no heading sensor registered.
			magneticMapControl = false;
		}

		if (lastLocation != null) {
			onLocationChanged(lastLocation);
		}

		timer = new ElapsedTimer(999999999, 1000, this);
		timer.start();

		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
		database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");

		// Restores the persisted total distance, and the last sampled position only when none is
		// held in memory, so a running session keeps its own samples.
		final Cursor cursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
		if (cursor.moveToFirst()) {
			totalDistance = cursor.getDouble(cursor.getColumnIndex("TotalDistance"));
			if (lastDistance == 999 || gapBearing == 999) {
				lastDistance = cursor.getDouble(cursor.getColumnIndex("Lat"));
				gapBearing = cursor.getDouble(cursor.getColumnIndex("Lng"));
				currentLat = lastDistance;
				currentLng = gapBearing;
			}
		}
		cursor.close();

		final Cursor cursor2 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
		// The restored h:m:s lets the clock continue from the value saved in onPause.
		if (cursor2.moveToFirst()) {
			elapsedSeconds = cursor2.getInt(cursor2.getColumnIndex("SECONDS"));
			elapsedMinutes = cursor2.getInt(cursor2.getColumnIndex("MINUTES"));
			elapsedHours = cursor2.getInt(cursor2.getColumnIndex("HOURS"));
		}
		cursor2.close();

		// A synthetic ACTION_DOWN shows the controls and schedules their fade-out.
		handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

		// Without magnetic control the compass strip starts hidden and reappears on the first fix
		// with a bearing.
		if (!magneticMapControl) {
			fadeOverlays(false, false, 1500);
		}
	}

	/**
	 * Camera fields are saved only once the map exists; the markers button tag records whether
	 * waypoints were showing so onMapReady can reload them.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mapView != null) {
			mapView.onSaveInstanceState(savedInstanceState);
		}
		if (googleMap != null) {
			savedInstanceState.putFloat("zoom_level", googleMap.getCameraPosition().zoom);
			savedInstanceState.putDouble("lastCenterLat", googleMap.getCameraPosition().target.latitude);
			savedInstanceState.putDouble("lastCenterLon", googleMap.getCameraPosition().target.longitude);
			savedInstanceState.putString("tableName", tableName);
		}

		savedInstanceState.putBoolean("autoCenterOn", autoCenterOn);
		savedInstanceState.putString("nameOfTrailTableInProgress", noTrailCode);
		savedInstanceState.putBoolean("mayResumeRecordingWithoutExiting", mayResumeRecording);
		savedInstanceState.putString("tableNameFromExtras", extrasTableName);
		savedInstanceState.putString("trailNameFromExtras", trailNameFromExtras);
		savedInstanceState.putString("waypointName", waypointName);
		savedInstanceState.putBoolean("waypointPictureTaken", waypointPictureTaken);
		savedInstanceState.putString("pathToPictureFile", photoPath);
		savedInstanceState.putDouble("rawLat", lastLat);
		savedInstanceState.putDouble("rawLng", lastLng);
		boolean isShowing = ((String) findViewById(R.id.show_hide_markers_button).getTag()).equals("showing");
		savedInstanceState.putBoolean("showMarkers", isShowing);
		if (addedTrails != null) {
			savedInstanceState.putStringArrayList("addedTrails", addedTrails);
		}
	}

	/**
	 * Turns the compass views, and in heading-up mode the map camera, to follow the device's heading.
	 * Uses the rotation vector sensor when it is registered, else accelerometer and magnetometer.
	 *
	 * @param event
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Does nothing until the arrow view, map and compass exist and magnetic control is on.
		if (compassArrowView == null) {
			return;
		}
		if (googleMap == null) {
			return;
		}
		if (linearCompass == null) {
			return;
		}
		if (!magneticMapControl) {
			return;
		}
		compassArrowView.followsGpsBearing = false;
		long elapsedRealtime = SystemClock.elapsedRealtime();

		// The declination is computed once, from the first fix with a known altitude, and rounded
		// to whole degrees.
		if (closestDistance != 999 && closestBearing != 999 && altitude != -999 && !declinationReady) {
			geomagneticField = new GeomagneticField(
					(float) closestDistance, (float) closestBearing, (float) altitude, new Date().getTime());
			declination = Math.round(geomagneticField.getDeclination());
			declinationReady = true;
		}

		if (orientationSensor != null && sensorsRegistered) {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// Copies the values because the sensor framework may reuse the event's array.
				orientationBuffer = event.values.clone();
			}
			if (orientationBuffer != null) {
				float[] remappedMatrix = new float[16];
				float[] rotationMatrix = new float[16];
				float[] orientation = new float[3];
				SensorManager.getRotationMatrixFromVector(rotationMatrix, orientationBuffer);
				// Remaps the rotation matrix for the display rotation so the azimuth is measured
				// from the top of the screen as held.
				switch (display.getRotation()) {
				case Surface.ROTATION_0:
					remappedMatrix = rotationMatrix.clone();
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
					break;
				}
				SensorManager.getOrientation(remappedMatrix, orientation);
				// 57.29578 is 180/π, and negative angles wrap: -0.5 rad is -28.65°, which becomes
				// 331.35°.
				float azimuth = orientation[0] >= 0.0F ? orientation[0] * 57.29578F : 360.0F + orientation[0] * 57.29578F;
				headings[1] = azimuth;

				boolean useTrueHeading = headingMode.equals("trueheading") && closestDistance != 999;
				// True heading adds the declination to the magnetic azimuth, once a fix is known.
				float heading = useTrueHeading ? headings[1] + declination : headings[1];

				// North-up: the arrow and the strip show the heading while the map stays put.
				if (mapOrientation == 0) {
					compassArrowView.setBearing(heading);
					linearCompass.setHeading(heading, 0);
				}
				else {
					compassArrowView.setBearing(0.0F);
					if (googleMap != null) {
						// Heading-up: the camera turns at most once per 1500 ms, while the strip
						// and north indicator follow every event.
						if (elapsedRealtime - lastUpdateTime > 1500) {
							CameraPosition.Builder cameraBuilder = new CameraPosition.Builder(googleMap.getCameraPosition());
							cameraBuilder.bearing(heading);
							if (autoCenterOn && centerLatLng != null) {
								cameraBuilder.target(centerLatLng);
							}
							googleMap.stopAnimation();
							googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
							lastUpdateTime = elapsedRealtime;
						}
						linearCompass.setHeading(heading, 0);
						if (northIndicator != null) {
							float rotation = heading * -1.0F;
							northIndicator.setRotation(rotation);
							compassRotation = rotation;
						}
					}
				}
				headings[0] = headings[1];
			}
			// With the rotation vector active, the accelerometer and magnetometer path below is
			// skipped.
			return;
		}

		// Each sensor's filtered state is kept separately; a heading is computed only once both
		// exist.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = lowPassFilter(event.values.clone(), accelerometerValues);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetometerValues = lowPassFilter(event.values.clone(), magnetometerValues);
		}
		if (accelerometerValues != null && magnetometerValues != null) {
			float[] rotationMatrix = new float[9];
			float[] inclinationMatrix = new float[9];
			float[] remappedMatrix = new float[9];
			// getRotationMatrix returns false when the readings cannot yield a matrix, such as in
			// free fall; that event is then skipped.
			if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues)) {
				switch (display.getRotation()) {
				case Surface.ROTATION_0:
					remappedMatrix = rotationMatrix.clone();
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
					break;
				}
				float[] orientation = new float[3];
				SensorManager.getOrientation(remappedMatrix, orientation);
				// In this path headings holds radians, wrapped into 0 to 2π before conversion to
				// degrees.
				headings[1] = orientation[0];
				if (headings[1] < 0.0F) {
					headings[1] = (float) (headings[1] + Math.PI * 2);
				}

				boolean useTrueHeading = headingMode.equals("trueheading") && closestDistance != 999;
				float heading = useTrueHeading
						? (float) (headings[1] * 180.0F / Math.PI + declination)
						: (float) (headings[1] * 180.0F / Math.PI);

				if (mapOrientation == 0) {
					compassArrowView.setBearing(heading);
					linearCompass.setHeading(heading, 0);
					if (northIndicator != null) {
						northIndicator.clearAnimation();
						northIndicator.setRotation(0.0F);
						compassRotation = 0.0F;
					}
				}
				else {
					compassArrowView.setBearing(0.0F);
					if (googleMap != null) {
						if (elapsedRealtime - lastUpdateTime > 1500) {
							CameraPosition.Builder cameraBuilder = new CameraPosition.Builder(googleMap.getCameraPosition());
							cameraBuilder.bearing(heading);
							googleMap.stopAnimation();
							googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
							lastUpdateTime = elapsedRealtime;
						}
						linearCompass.setHeading(heading, 0);
						if (northIndicator != null) {
							float rotation = heading * -1.0F;
							northIndicator.setRotation(rotation);
							compassRotation = rotation;
						}
					}
				}
				headings[0] = headings[1];
			}
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}

	/**
	 * Toggles waypoint markers using the button's tag: "showing" removes them all, anything else
	 * starts a new MarkersTask after cancelling a running one.
	 */
	public void showHideMarkers(View view) {
		if (markers2 == null || googleMap == null) {
			return;
		}
		
		if (((String) view.getTag()).equals("showing")) {
			if (markers2.size() > 0) {
				for (Marker marker : markers2) {
					marker.remove();
				}	
			}
			markers2.clear();
			view.setTag("hiding");
		}
		else {
			AsyncTask<Void, Integer, TrailPoint[]> callback2 = callback;
			if (callback2 != null) {
				callback2.cancel(true);
			}
			callback = new MarkersTask(this);
			callback.execute();
			view.setTag("showing");
		}
	}

	/**
	 * Opens the dialog for showing and hiding trails on the map.
	 * 
	 * @param view
	 */
	public void showHideTrails(View view) {
		if (googleMap == null) {
			return;
		}

		// Only one trail list dialog task is live at a time; the previous one is flagged cancelled
		// before a new one opens.
		if (distanceTask != null) {
			distanceTask.cancelled = true;
		}

		distanceTask = new TrailListDialog(this, googleMap, markers);
		distanceTask.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				distanceTask = null;
			}
		});
		distanceTask.show();
	}

	/**
	 * A function to display mini-dialogs that tell the user what he is looking at.  
	 * This function examines the id of the view that called it, displays a text word
	 * or phrase that describes the function of the button, then assigns a gravity to 
	 * to the Toast so it displays next to the button.    
	 * 
	 * @param view
	 */
	public void showInfoToast(View view) {

		// Places the hint just below the top of the map holder, offset 32 dp from the edge unless
		// the case sets otherwise.
		int horizontalOffset = DisplayUtils.dpToPx(32, this);
		int vertOffset = findViewById(R.id.map_holder).getTop() + DisplayUtils.dpToPx(4, this);
		int gravity = 0;
		String text = "";
		Toast toast;
		Resources resources = getResources();

		switch (view.getId()) {
		case R.id.north_indicator:
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			horizontalOffset = 0;
			text = resources.getString(R.string.map_orientation).toUpperCase();
			break;
		case R.id.linear_compass_bevel:
			// The direction-of-travel hint is suppressed while the compass strip is hidden.
			if (!linearCompass.drawingEnabled) {
				return;
			}
			gravity = Gravity.TOP | Gravity.LEFT;
			text = resources.getString(R.string.direction_of_travel).toUpperCase();
			break;
		}

		toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(gravity, horizontalOffset, vertOffset);
		toast.show();
	}

	/**
	 * Creates a round image of black, yellow and red concentric circles.
	 * @return
	 */
	private Bitmap createCompassBitmap() {
		// Concentric circles with radii of one half, one third and one sixth of the size; at 68 px
		// that is 34, about 22.7 and 11 px.
		int sizeInDp = 34;
		int sizeInPx = DisplayUtils.dpToPx(sizeInDp, this);
		Bitmap bitmap = Bitmap.createBitmap(sizeInPx, sizeInPx, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAlpha(255);
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(sizeInPx / 2, sizeInPx / 2, sizeInPx / 2, paint);
		paint.setColor(Color.YELLOW);
		canvas.drawCircle(sizeInPx / 2, sizeInPx / 2, (sizeInPx / 1.5f) / 2, paint);
		paint.setColor(Color.RED);
		canvas.drawCircle(sizeInPx / 2, sizeInPx / 2, sizeInPx / 3 / 2, paint);
		return bitmap;
	}

	/**
	 * Cancels any running load before starting a new LoadTrailsTask, so one copy of the other
	 * trails is drawn at a time.
	 */
	private void restartTrailTask() {
		if (multiPathTask != null) {
			multiPathTask.cancel(true);
		}
		multiPathTask = new LoadTrailsTask(this);
		multiPathTask.execute();
	}

    /**
     * Called every tick by ElapsedTimer: on even seconds the record light is on, on odd seconds
     * off.
     */
    public void blinkRecordIcon() {
        if (isRecording) {
            if (elapsedSeconds % 2 == 0) {
                recordIcon.setImageDrawable(recordOnDrawable);
            } else {
                recordIcon.setImageDrawable(dontRotateDrawable);

            }
        }
    }



	/**
	 * Shows distanceMeters in the current unit system.
	 */
	private void updateDistanceText() {
		if (infoText == null) {
			return;
		}
		String s;
		if (unitSystem.equals("U.S.")) {
			s = DisplayUtils.formatMiles(distanceMeters) + " mi";
		} else if (unitSystem.equals("S.I.")) {
			s = DisplayUtils.formatKilometers(distanceMeters) + " km";
		} else {
			s = DisplayUtils.formatNauticalMiles(distanceMeters) + " M";
		}
		infoText.setText(s);
	}

	/**
	 * Saves the current fix as a named waypoint. More than 5 stored waypoints opens the Upgrade
	 * screen, and no fix yet shows a waiting message. Otherwise the name dialog opens and is
	 * registered as accuracyDialog so fixes update its accuracy line.
	 */
	public void showWaypointNameDialog() {
        if (database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

        Cursor c = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);

        if (c.getCount() > 5) {
            Intent i = new Intent(TrailII.this, Upgrade.class);
            i.putExtra("limits", true);
            i.putExtra("limit_type", 1);
            startActivity(i);
        } else if(lastLat == 999 || lastLng == 999) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
            builder.setIcon(R.drawable.icon);
            String title = TrailII.this.getApplicationContext().getResources().getString(R.string.app_name);
            builder.setTitle(title);
            String msg = TrailII.this.getApplicationContext().getResources().getString(R.string.waiting_for_satellite);
            builder.setMessage(msg);
            builder.setCancelable(false);
            String ok = TrailII.this.getApplicationContext().getResources().getString(R.string.ok);
            builder.setNeutralButton(ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert2 = builder.create();
            alert2.show();

        } else {

            final Dialog nameDialog = new Dialog(this);
            accuracyDialog = nameDialog;
            nameDialog.requestWindowFeature(1);
            nameDialog.setContentView(R.layout.waypoint_name_dialog);

            ViewGroup root = nameDialog.findViewById(R.id.accuracy_title);
            root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            Button saveButton = nameDialog.findViewById(R.id.save_waypoint_name_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    TextView text = nameDialog.findViewById(R.id.waypoint_name);
                    String temp = text.getText().toString();
                    //remove single quotes and/or double quotes or commas
                    temp = temp.replace("'", "");
                    temp = temp.replace("\"", "");
                    temp = temp.replace(",", "");
                    //no parentheses
                    temp = temp.replace('(', '_');
                    temp = temp.replace(')', '_');
                    if (temp.length() > 0) {
                        waypointName = temp;
                    } else {
                        Toast message = Toast.makeText(TrailII.this,
                                TrailII.this.getString(R.string.enter_waypoint_name),
                                Toast.LENGTH_LONG);
                        message.setGravity(Gravity.CENTER, 0, 0);
                        message.show();
                        return;
                    }

                    // Duplicate names are refused with a message; hasWaypoint matches the name
                    // exactly.
                    if (hasWaypoint(waypointName) == false) {
                        if (!database.isOpen()) {
                            database = TrailII.this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                        }
                        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                        long time = new Date().getTime();
                        // Stores the last fix with the NMEA altitude, which is -999 when none has
                        // been parsed, and the time in milliseconds.
                        database.execSQL("INSERT INTO WAYPOINTS Values('" + waypointName + "'," + lastLat
                                + "," + lastLng + "," + altitude2 + "," + time + ")");
                        nameDialog.dismiss();

                        Context context = getApplicationContext();
                        PackageManager packageManager = context.getPackageManager();
                        // Offers a photo only on devices reporting a camera.
                        boolean camAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                        if(camAvailable) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
                            builder.setTitle(R.string.photograph_waypoint);
                            builder.setMessage(R.string.photograph_waypoint);
                            String yes = TrailII.this.getResources().getString(R.string.yes);
                            String no = TrailII.this.getResources().getString(R.string.no);
                            builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // open camera activity
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // getPhotoUri also sets photoPath, which onActivityResult
                                    // uses. A null URI means no writable external storage and
                                    // shows an error instead of the camera.
                                    Uri photoURI = getPhotoUri(1);
                                    //No external storage for writing or reading
                                    if (photoURI == null) {
                                        String mssg = TrailII.this.getResources().getString(R.string.cannot_read_sd_card);
                                        builder.setMessage(mssg);
                                        String title = TrailII.this.getResources().getString(R.string.cannot_read_sd_card);
                                        builder.setTitle(title);
                                        builder.setIcon(R.drawable.icon);
                                        AlertDialog alert2 = builder.create();
                                        String ok = TrailII.this.getResources().getString(R.string.ok);
                                        alert2.setButton(DialogInterface.BUTTON_POSITIVE, ok,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface di, int i) {
                                                        di.dismiss();
                                                    }
                                                });
                                        alert2.show();

                                    } else {

                                        // Grants read and write on the photo URI to every app that
                                        // can handle the capture intent.
                                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                        for (ResolveInfo resolveInfo : resInfoList) {
                                            String packageName = resolveInfo.activityInfo.packageName;
                                            grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                        startActivityForResult(intent, 100);
                                    }
                                }
                            });

                            builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
                        builder.setIcon(R.drawable.icon);
                        String title = TrailII.this.getApplicationContext().getResources().getString(R.string.app_name);
                        builder.setTitle(title);
                        String msg = waypointName + " " + TrailII.this.getApplicationContext().getResources().getString(R.string.trail_exists);
                        builder.setMessage(msg);
                        builder.setCancelable(false);
                        String ok = TrailII.this.getApplicationContext().getResources().getString(R.string.ok);
                        builder.setNeutralButton(ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert2 = builder.create();
                        alert2.show();
                    }

                }
            });
            nameDialog.show();
            EditText text = nameDialog.findViewById(R.id.waypoint_name);
            text.requestFocus();
            text.setSelected(true);
        }
		c.close();		
	}

    /**
     * Dot icon for trail points: a circle of the trail colour, 7 dp larger than the trail
     * thickness, so the default thickness of 5 gives 12 dp.
     */
    public Bitmap createTrailDotBitmap() {
		String color = prefs.getString("trail_color_pref", "ff0000");
		color = "ff" + color;
		int iColor = (int) Long.parseLong(color, 16);
		String trailSize = prefs.getString("trail_thickness_pref", "5");
		int size = Integer.valueOf(trailSize) + 7;

		Paint paint = new Paint();
		paint.setColor(iColor);
		paint.setAlpha(255);
		paint.setAntiAlias(true);

		size = DisplayUtils.dpToPx(size, this);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float center = size / 2.0f;
		canvas.drawCircle(center, center, size / 2, paint);
		return bitmap;

	}

    /**
     * Picks one of 18 opaque colours; nextInt(18) returns 0 to 17, matching the array indexes.
     */
    public int randomTrailColor() {
		Random random = new Random();
		int i = random.nextInt(18);
		int[] colorArray = {
				0xffff0000, //0
				0xff0000ff, //1
				0xffffff00, //2
				0xffff00ff, //3
				0xff00ff00, //4
				0xff00ffff, //5
				0xffffc600, //6
				0xff81c19b, //7
				0xfff6c19b, //8
				0xff47789b, //9
				0xff008200,//10
				0xff4763b6,//11
				0xff9e6343,//12
				0xffd787ff,//13
				0xffa9f8f3,//14
				0xff9c00ff,//15
				0xff84ffbb,//16
				0xffb82d2d,//17
		};
		return colorArray[i];
	}

    /** Makes sure a saved trail's table exists before its points are read. */
    public void prepareTable(String tableName) {
        // Creates the table without an Altitude column when it is missing; existing tables are
        // left as they are.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
    }

    /**
     * True only when an active network is reported as connected.
     */
    public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Called on every camera movement and fix. It refreshes the projection and, for tool 1,
	 * redraws a black-outlined red line from the map centre to the user's position with its
	 * distance and bearing. Finally it detaches and re-attaches the arrow overlay at the position.
	 */
	public void updateSatelliteLine() {
		if (googleMap == null) {
			// map isn't initialized
			return;
		}
		projection = googleMap.getProjection();

		if (toolSet == 1) {
			if (locationMarker != null) {
				locationMarker.remove();
			}
			if (trailPolyline != null) {
				trailPolyline.remove();
			}
			if (centerLatLng != null) {
				LatLng latLng = googleMap.getCameraPosition().target;
				routePoints.clear();
				routePoints.add(latLng);
				routePoints.add(centerLatLng);

				// Create the black outline of the line
				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.width((float) DisplayUtils.dpToPixels(8.0F, this));
				polylineOptions.color(Color.BLACK);
				polylineOptions.addAll(routePoints);
				trailPolyline = googleMap.addPolyline(polylineOptions);

				// Create the red center line
				PolylineOptions lineOptions = new PolylineOptions();
				lineOptions.width((float) DisplayUtils.dpToPixels(4.0F, this));
				lineOptions.color(Color.RED);
				lineOptions.addAll(routePoints);
				locationMarker = googleMap.addPolyline(lineOptions);

				double distance = GeoMath.distanceMeters(centerLatLng.latitude, centerLatLng.longitude, latLng.latitude, latLng.longitude);
				Location satLocation = new Location("SatelliteCheck");
				satLocation.setLatitude(centerLatLng.latitude);
				satLocation.setLongitude(centerLatLng.longitude);
				Location centerCoordinates = new Location("center");
				centerCoordinates.setLatitude(latLng.latitude);
				centerCoordinates.setLongitude(latLng.longitude);

				// bearingTo returns -180 to 180, so a bearing of -45 is shown as 315°.
				int bearing = Math.round(satLocation.bearingTo(centerCoordinates));
				if (bearing < 0) {
					bearing = bearing + 360;
				}
				String bearing2 = bearing + "°";
				String distanceString;
				if (unitIndex == 0) {
					distanceString = DisplayUtils.kilometersText(distance) + " km\n" + bearing2;
				} else if (unitIndex == 1) {
					distanceString = DisplayUtils.milesText(distance) + " mi\n" + bearing2;
				} else {
					distanceString = DisplayUtils.nauticalMilesText(distance) + " M\n" + bearing2;
				}
				distanceText.setText(distanceString);
			}
		}
		hideInfoWindow();
		positionInfoWindow();
	}

    /**
     * True when external storage is mounted and the app's mbtiles folder holds a file whose name
     * ends in "mbtiles", in any case.
     */
    public boolean hasMbtilesFiles() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		File storageDir = this.getExternalFilesDir("mbtiles");
		if (!storageDir.exists()
				|| storageDir.list() == null
				|| storageDir.list().length == 0) {
			return false;
		} else {
			String[] files = storageDir.list();
			for (String file : files) {
				if (file.toLowerCase().endsWith("mbtiles")) {

					return true;
				}
			}
			return false;
		}

		
	}
	
	/**
	 * Starts or stops recording. Starting needs a fix and a known trail end point within 50 m of
	 * the current position, and battery saver off. It marks the table active in ActiveTable and
	 * the shared recording flag, then starts TrailRecordingService with the table and its last
	 * stored point. Stopping reverses those steps and remembers the table for resuming.
	 */
	public void toggleTrailRecording() {
        if (database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
		if (lastLat == 999 || lastPoint == null) {
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.waiting_for_satellite);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface di, int i) {
							di.dismiss();
						}
					});
			builder.show();

		} else {
			
			if (!isRecording) {
				
				//if battery saver is on, warn and allow user to turn off
				if (Build.VERSION.SDK_INT >= 21) {
					try {
						PowerManager powerManager = (PowerManager) this.
								getSystemService(Context.POWER_SERVICE);
						boolean isBatterySaver = powerManager.isPowerSaveMode();
						if (isBatterySaver) {
							android.app.AlertDialog.Builder builderBattery =
									new AlertDialog.Builder(TrailII.this);
							builderBattery.setIcon(R.drawable.icon);
							String title = getString(R.string.warning);
							builderBattery.setTitle(title);
							String msg = getString(R.string.turn_off_power_saver);
							builderBattery.setMessage(msg);
							builderBattery.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface di, int i) {
											di.dismiss();

										}
									});
							builderBattery.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface di, int i) {
											Intent intent = new Intent(Settings.ACTION_SETTINGS);
											di.dismiss();
											startActivity(intent);
										}
									});
							builderBattery.show();
							return;
						}
					} catch (Exception ignored) {

					}

				}

				// Prefers the last in-memory point, which includes points recorded in this
				// session, over the one set by TrailLoadTask2.
				if (trailPoints != null && trailPoints.size() > 1) {
					lastPoint = (trailPoints.get(trailPoints.size() - 1));
				}

				// After an earlier stop, recording resumes into the same table.
				if (mayResumeRecording) {
					tableName = noTrailCode;
				}

				hasAltitude = hasColumn(TrailII.this.tableName, "Altitude");
				double testDistance = GeoMath.distanceMeters(
						lastLat,
						lastLng,
						lastPoint.latitude,
						lastPoint.longitude);

				// Recording only continues a trail from within 50 m of its end, so the new points
				// join the existing line.
				if (testDistance < 50) {// Start recording trail

					isRecording = true;
					// The shared InProgress flag tells other components that background recording
					// is running.
					SharedPreferences recordingPrefs =
							getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", MODE_PRIVATE);
					SharedPreferences.Editor editor = recordingPrefs.edit();
					editor.putBoolean("InProgress", true);
					editor.commit();

					if (hasAltitude) {
						database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
					} else {
						database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
					}
					database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
					// Inserts the row the first time, otherwise updates every row, leaving
					// ActiveTable with a single row.
					Cursor cursor = database.rawQuery("SELECT TableName FROM ActiveTable", null);
					if (cursor.getCount() == 0) {
						database.execSQL("INSERT INTO ActiveTable Values('"  + tableName + "',1)");
					} else {
						ContentValues updates = new ContentValues();
						updates.put("TableName", tableName);
						updates.put("Recording", 1);
						database.update("ActiveTable", updates, "", null);
					}
					cursor.close();
					activeTable = tableName;

					double firstLat = 999;
					double firstLng = 999;
					// Reads the table's last row. Its microdegree coordinates are divided by 1e6
					// before being passed, so an empty table sends 999 / 1e6 = 0.000999.
					Cursor cursor2 = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);
					if (cursor2.moveToFirst()) {
						cursor2.getString(cursor2.getColumnIndex("Name"));
						cursor2.moveToLast();
						firstLat = cursor2.getDouble(cursor2.getColumnIndex("Lat"));
						firstLng = cursor2.getDouble(cursor2.getColumnIndex("Lng"));
					}
					cursor2.close();
					
					Intent trailIntent = new Intent();
					Bundle b = new Bundle();
					b.putString("tableName", tableName);
					b.putString("trailName", trailName);
					b.putDouble("firstLat", (firstLat / 1e6));
					b.putDouble("firstLng", (firstLng / 1e6));
					trailIntent.putExtras(b);
					trailIntent.setClassName(getApplicationContext(),
							"com.torlenex.android.polarisnavigation.TrailRecordingService");
					// API 26 and later need startForegroundService for a service started while
					// recording in the background.
					if (Build.VERSION.SDK_INT >= 26) {
						startForegroundService(trailIntent);
					} else {
						startService(trailIntent);
					}
					Toast toast = Toast.makeText(this,
							this.getString(R.string.gps_recording_trail), Toast.LENGTH_LONG);
					toast.show();
				} else {
					android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.trail_end_to_far);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			} else { //Stop recording trail			
				// Remembers the table so the next start resumes it, stops the service, clears the
				// shared flag and marks ActiveTable as not recording.
				isRecording = false;
				noTrailCode = tableName;
				mayResumeRecording = true;
				Intent trailIntent = new Intent();
				trailIntent.setClassName(TrailII.this,
						"com.torlenex.android.polarisnavigation.TrailRecordingService");
				stopService(trailIntent);
				SharedPreferences recordingPrefs =
						getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", MODE_PRIVATE);
				SharedPreferences.Editor editor = recordingPrefs.edit();
				editor.putBoolean("InProgress", false);
				editor.commit();

                if (database == null || !database.isOpen()) {
                    database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                }
				Cursor cursor = database.rawQuery("SELECT Recording FROM ActiveTable", null);
				if (cursor.getCount() == 0) {
					database.execSQL("INSERT INTO ActiveTable Values('"  + tableName + "',0)");
				} else {
					ContentValues updates = new ContentValues();
					updates.put("TableName", tableName);
					updates.put("Recording", 0);
					database.update("ActiveTable", updates, "", null);
				}
				recordIcon.setImageDrawable(dontRotateDrawable);
				cursor.close();
			}
		}
	}



	/**
	 * Rebuilds all waypoint markers, whose snippets embed formatted coordinates, after a
	 * coordinate format change.
	 */
	public void reloadMarkers() {
		if (markers2 != null && markers2.size() > 0) {
			for (Marker marker: markers2) {
				marker.remove();
			}
			markers2.clear();
		}
		if (callback != null) {
			callback.cancel(true);
		}

		callback =  new MarkersTask(this);
		callback.execute();
		findViewById(R.id.map_layers_button).setTag("showing");
	}

	/**
	 * positionInfoWindow adds the overlay back when it has no parent.
	 */
	public void hideInfoWindow() {
		if (mapView != null && compassArrowView != null) {
			mapView.removeView(compassArrowView);
		}
	}

	/**
	 * Places a ruler from the map centre to the point 100 dp to its right, converted through the
	 * projection, with draggable markers at both ends, shows its length and opens a help dialog
	 * that any tap dismisses.
	 */
	public void showMeasureDialog() {

		if(googleMap == null) return;

		 distanceText.setVisibility(View.VISIBLE);
		 
		 Projection proj = googleMap.getProjection();



		int p100 = DisplayUtils.dpToPx(100.0f, this);

		LatLng latLng = googleMap.getCameraPosition().target;

		Point point = proj.toScreenLocation(latLng);

		Point point2 = new Point(point.x + p100, point.y);

		final LatLng point2LatLng = proj.fromScreenLocation(point2);

		 
		 final GoogleMap map = googleMap;
		 PolylineOptions options = new PolylineOptions();
	     options.color(Color.RED);
	     options = options.add(latLng, point2LatLng);
	     options = options.width((float) (DisplayUtils.dpToPx(3.0f, this)));
		 trailPolyline = map.addPolyline(options);

		 double distance = GeoUtils.distanceBetween(latLng.latitude, latLng.longitude, point2LatLng.latitude, point2LatLng.longitude);
		 
		 final GoogleMap map1 = googleMap;
		 MarkerOptions markerOptions = new MarkerOptions();
		 markerOptions.position(latLng);
		 markerOptions.draggable(true);
		 startMarker = map1.addMarker(markerOptions);
		 
		 
		 final GoogleMap map2 = googleMap;
		 MarkerOptions markerOptions2 = new MarkerOptions();
		 markerOptions2.position(point2LatLng);
		 markerOptions2.draggable(true);
		 endMarker = map2.addMarker(markerOptions2);
		 
		 String distanceString;
		 if (unitIndex == 0) {
			distanceString = DisplayUtils.formatKilometers(distance) + " km";
		 }
		 else if (unitIndex == 1) {
			 distanceString = DisplayUtils.formatMiles(distance) + " mi";
		 }
		 else {
			 distanceString = DisplayUtils.formatNauticalMiles(distance) + " M";
		 }
		 distanceText.setText(distanceString);
		 
		 final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.measure_dialog_layout);
		View view=((ViewGroup)dialog.getWindow().getDecorView()).getChildAt(0);
		  view.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dialog.dismiss();
		        }
		    });

		    dialog.show();
		
	}

	public void zoomIn() {
		if(googleMap == null) return;
		googleMap.animateCamera(CameraUpdateFactory.zoomIn());

	}

	public void zoomOut() {
		if(googleMap == null) return;
		googleMap.animateCamera(CameraUpdateFactory.zoomOut());
	}


	/**
	 * Centres the arrow overlay on the user's position by taking its screen point and subtracting
	 * half the overlay size from both margins.
	 */
	public void positionInfoWindow() {
		if (googleMap == null || mapView == null || centerLatLng == null || compassArrowView == null) return;
		Point location = projection.toScreenLocation(centerLatLng);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = location.y - compassSizePx / 2;
		params.leftMargin = location.x - compassSizePx / 2;
		compassArrowView.setLayoutParams(params);
		if (compassArrowView.getParent() == null) {
			mapView.addView(compassArrowView);
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		marker.hideInfoWindow();
		
	}

	/**
	 * Trail-point markers do not open their info window here; onMapClick opens the nearest one.
	 * Returning true in both cases stops the map's default camera move.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// The click is always consumed
		String markerName = marker.getSnippet();
		if (markerName != null && markerName.equals("is_trail_point")) {
			LatLng position = marker.getPosition();
			formatCoordinates(position.latitude, position.longitude);
		    return true;
		}

		marker.showInfoWindow();
	    return true; 
		
		
	}
	

	/**
	 * Uses a bound parameter, so the name needs no escaping here.
	 */
	public boolean hasWaypoint(String nameOfWaypoint){
	boolean gotit = false;

		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}

	String query = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?";
	String CREATE_WAYPOINT_TABLE = "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)";
	database.execSQL(CREATE_WAYPOINT_TABLE);

		Cursor cursor1 = database.rawQuery(query, new String[]{String.valueOf(nameOfWaypoint)});

	if (cursor1.getCount()>0){
		gotit = true;
	}

	cursor1.close();
	return gotit;
	}

	/**
	 * Linear scan over all points; on a tie the earlier index wins, and fewer than 2 points gives
	 * -1.
	 */
	public int findNearestTrailIndex(LatLng touchLatLng) {
		if (trailPoints == null || trailPoints.size() < 2) return -1;
		int index = 0;
		int nearestIndex = -1;
		double shortestDistance = Double.MAX_VALUE;
		
		for (LatLng pos : trailPoints) {
			double distance = GeoUtils.distanceBetween(pos.latitude, pos.longitude, touchLatLng.latitude, touchLatLng.longitude);
			if (distance < shortestDistance) {
				shortestDistance = distance;
				nearestIndex = index;
			}
			index++;
		}
		return nearestIndex;
	}
	
	
	/**
	 * Builds Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos in public storage and names the
	 * file IMG_<waypointName>.png. It sets photoPath as a side effect. Returns null when storage
	 * is not mounted, the folder cannot be created or type is not 1.
	 */
	private File getPhotoFile(int type) {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String root = "Pictures";
			String waypointsDirectory = root + "/Polaris_Navigation/Waypoints/";
			File mediaStorageDir = new File(
					Environment.getExternalStoragePublicDirectory(waypointsDirectory),
					"Waypoint_Photos");
			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					Log.d("Waypoint_Photos", "failed to create directory");
					return null;
				}
			}

			if (type == 1) {

				File mediaFile = new File(mediaStorageDir.getPath()
						+ File.separator + "IMG_" + waypointName + ".png");
				photoPath = mediaFile.getAbsolutePath();
				return mediaFile;
			}

		}

		return null;

	}
	
	/**
	 * The authority string must match the FileProvider declared for the app, or getUriForFile
	 * throws.
	 */
	private Uri getPhotoUri(int type) {

		File file = getPhotoFile(type);
		if (file != null) {
			return FileProvider.getUriForFile(this, "com.torlenex.android.polarisnavigation.fileprovider", file);
		} else {
			return null;
		}
	}

	
	/**
	 * Installs the map listeners, applies the stored map type and UI settings, positions the
	 * camera and starts TrailLoadTask2. It also restores waypoints and added trails from saved
	 * state exactly once.
	 */
	@Override
	public void onMapReady(final GoogleMap gMap) {
		googleMap = gMap;
		googleMap.setInfoWindowAdapter(this);
		googleMap.setOnInfoWindowClickListener(this);
		googleMap.setOnMapClickListener(this);
		googleMap.setOnMarkerClickListener(this);

		// Every camera change redraws the measuring line and moves the arrow overlay, which is
		// pinned to a screen position.
		googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				updateSatelliteLine();
			}
		});

		googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int reason) {
				updateSatelliteLine();
			}
		});

		googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				updateSatelliteLine();
			}
		});

		googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) {}

			@Override
			public void onMarkerDrag(Marker marker) {}

			// When a ruler marker is dropped, the line is rebuilt between the two markers and
			// their distance shown.
			@Override
			public void onMarkerDragEnd(Marker marker) {
				if (gMap == null) return;
				if (trailPolyline == null
						|| startMarker == null
						|| endMarker == null) return;

				trailPolyline.getPoints().clear();
				ArrayList<LatLng> latt = new ArrayList<>();
				latt.add(startMarker.getPosition());
				latt.add(endMarker.getPosition());
				trailPolyline.setPoints(latt);
				double distance = GeoUtils.distanceBetween(
						startMarker.getPosition().latitude, startMarker.getPosition().longitude,
						endMarker.getPosition().latitude, endMarker.getPosition().longitude);
				String distanceString;
				if (unitIndex == 0) {
					distanceString = DisplayUtils.formatKilometers(distance) + " km";
				} else if (unitIndex == 1) {
					distanceString = DisplayUtils.formatMiles(distance) + " mi";
				} else {
					distanceString = DisplayUtils.formatNauticalMiles(distance) + " M";
				}
				distanceText.setText(distanceString);
			}
		});

		SharedPreferences listlessPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int mapType = listlessPrefs.getInt("google_map_type", 1);

		// Only the four standard Google types are applied; other stored values leave the default
		// type.
		if (mapType <= 4) {
			googleMap.setMapType(mapType);
		}
		
		final UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setCompassEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setMapToolbarEnabled(false);


	
		LatLng latPosition = defaultCenter;
		
		if (latPosition != null) {

			// Only for map type 10, positions outside the isInUsa rectangle move the camera to a
			// fixed point at zoom 4, or to lastCenter if known, and show a warning.
			if (mapType == 10) {
				boolean inTheUsa = isInUsa(latPosition.latitude, latPosition.longitude);
				if (!inTheUsa) {
					latPosition = new LatLng(51.179513,-97.993014);
					if (lastCenter == null) {
						zoomLevel = 4;
					}
					else latPosition = lastCenter;

					android.app.AlertDialog.Builder exitAlert = new android.app.AlertDialog.Builder(this);
					exitAlert.setIcon(R.drawable.icon);
					exitAlert.setTitle(getString(R.string.app_name));
					exitAlert.setMessage(getString(R.string.position_not_on_this_map));
					exitAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichbutton) {
							dialog.dismiss();
						}
					});
					exitAlert.show();
				}
				else latPosition = lastCenter != null ? lastCenter : defaultCenter;
			}
			else latPosition = lastCenter != null ? lastCenter : defaultCenter;
			
			updateSatelliteLine();

			// A camera saved before opening the profile screen overrides everything, then is reset
			// to latitude 90, which marks it as used.
			double latti = listlessPrefs.getFloat("trailII_last_lat", 90.0f);
			double lngi = listlessPrefs.getFloat("trailII_last_lon", 0.0f);
			float zoomi = listlessPrefs.getFloat("trailII_last_zoom", 1.0f);
			if (latti != 90.0) {
				latPosition = new LatLng(latti, lngi);
				zoomLevel = zoomi;
				defaultCenter = latPosition;
				lastCenter = defaultCenter;
			}
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latPosition, zoomLevel));
			listlessPrefs.edit()
					.putFloat("trailII_last_lat", 90.0f)
					.putFloat("trailII_last_lon", 0.0f)
					.putFloat("trailII_last_zoom", 1.0f)
					.commit();

			mapReady = true;
		}

		findViewById(R.id.zoom_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomIn();
			}
		});

		findViewById(R.id.zoom_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zoomOut();
			}
		});

		findViewById(R.id.gps_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				centerMap(null);
			}
		});

		// Built before loading starts because TrailLoadTask2 and recording both place markers with
		// it.
		dotIcon = BitmapDescriptorFactory.fromBitmap(createTrailDotBitmap());

		altitudeTask = new TrailLoadTask2(this);
		altitudeTask.execute();

		// savedState is cleared after use so this restore runs only once.
		if (savedState != null) {
			if (savedState.getBoolean("showMarkers", false)) {
				callback =  new MarkersTask(this);
				callback.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			addedTrails = savedState.getStringArrayList("addedTrails");
			if (addedTrails != null && addedTrails.size() > 0) {
				for (String trailName : addedTrails) {
					loadPointsTask =  new TrailLoadTask(this, trailName);
					loadPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			savedState = null;
		}
	}

	@Override
	public void onRefresh() {
		if (mapView == null || compassArrowView == null) return;
		updateSatelliteLine();
	}

	@Override
	public void onTrailsRemoved() {
		if (addedTrails == null) return;

		addedTrails.clear();
		markers.clear();
		markers = null;
		addedTrails = null;
	}

	public boolean isTrailAdded(String trailName) {

		if (addedTrails == null || addedTrails.size() == 0) return false;

		for (String trail: addedTrails) {
			if (trailName.equals(trail)) return true;
		}
		return false;
	}

	/**
	 * On the first call the input array itself becomes the filter state. Afterwards each value
	 * moves 9% of the way toward the new reading: state 10 and input 20 give 10.9.
	 */
	protected float[] lowPassFilter( float[] input, float[] output ) {
		if ( output == null ) return input;

		for ( int i=0; i<input.length; i++ ) {
			output[i] +=  smoothingFactor * (input[i] - output[i]);
		}
		return output;
	}


	/**
	 * Waypoint snippets become a title and coordinates bubble. Trail points get a bubble with
	 * distance from start and to end, coordinates and, when known, altitude. Empty snippets fall
	 * back to the default window.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		 String markerName = marker.getSnippet();
		 if (markerName == null || markerName.length() == 0) return null;

		 if (!markerName.startsWith("is_trail_point")) {
			 // MarkersTask stored newlines as this token, so they are restored here.
			 markerName = markerName.replace("5y9rtzs", "\n");

			 ViewGroup v = (ViewGroup) getLayoutInflater()
						.inflate(R.layout.info_window_layout_google_trail, null);
					TextView title = (TextView) v.findViewById(R.id.title);
					TextView coordinates = (TextView) v.findViewById(R.id.coordinates);
					TextView distance = (TextView) v.findViewById(R.id.my_address);
					title.setText(marker.getTitle());
					coordinates.setText(markerName);
					distance.setVisibility(View.GONE);
					return v;
		 } else {
			 // A trail bubble needs a selected point and at least 2 trail points.
			 if (trailPoints == null || trailPoints.size() < 2
					 || selectedIndex == -1) return null;

			 ViewGroup v = (ViewGroup) getLayoutInflater()
					 .inflate(R.layout.trail_bubble_google_map, null);
			 final LatLng position = marker.getPosition();
			 double[] distances = distancesAroundPoint(selectedIndex);
			 String distanceStart = formatDistance(distances[0]);
			 String distanceEnd = formatDistance(distances[1]);
			 TextView start = (TextView) v.findViewById(R.id.distance_from_start);
			 start.setText(distanceStart);
			 TextView end = (TextView) v.findViewById(R.id.distance_from_end);
			 end.setText(distanceEnd);
			 String coordinates = formatCoordinates(position.latitude, position.longitude);
			 TextView coordinatesView = (TextView) v.findViewById(R.id.trail_point);
			 coordinatesView.setText(coordinates);
			 if (hasAltitude) {
				 if (altitudes != null && altitudes.size() > 1) {
					 TextView elevation = (TextView) v.findViewById(R.id.trail_point_altitude);
					 elevation.setVisibility(View.VISIBLE);
					 int alti = altitudes.get(selectedIndex);
					 elevation.setText(formatAltitude(alti));
					 // Mark the trail's highest or lowest point
					 TextView alertMessage = (TextView) v.findViewById(R.id.max_altitude);
					 LatLng latLng = trailPoints.get(selectedIndex);
					 // Identity comparison against the objects TrailLoadTask2 stored: the highest
					 // point shows the layout's default text, the lowest point shows the minimum
					 // text in red.
					 if (latLng == highestPoint) {
						 alertMessage.setVisibility(View.VISIBLE);
					 } else if (latLng == lowestPoint) {
						 alertMessage.setVisibility(View.VISIBLE);
						 alertMessage.setTextColor(Color.RED);
						 alertMessage.setText(getString(R.string.min_altitude));
					 }
				 }
				 // Stored altitudes take priority, so a fetched elevation is discarded here.
				 currentElevation = -9999;
			 } else if (currentElevation != -9999) {
				 TextView elevation = (TextView) v.findViewById(R.id.trail_point_altitude);
				 elevation.setVisibility(View.VISIBLE);
				 int alti = currentElevation;
				 elevation.setText(formatAltitude(alti));
				 currentElevation = -9999;
			 }
			 return v;
		 }

	}

    /**
     * Formats geographic coordinates according to user's preferred format.
     *
     * @param lat Latitude in decimal degrees
     * @param lng Longitude in decimal degrees
     * @return Formatted coordinate string for display
     */
    public String formatCoordinates(double lat, double lng) {
        // Formats a coordinate pair in the current format. UTM, MGRS and OS grid fall back to
        // decimal degrees when their conversion throws.
        String result = "";
        String lat_label = getResources().getString(R.string.latitude_label);
        String lng_label = getResources().getString(R.string.longitude_label);

        if (coordinateFormat.equals("degminsec")) {
            String lat_entry = Location.convert(lat, Location.FORMAT_SECONDS);
            String lng_entry = Location.convert(lng, Location.FORMAT_SECONDS);
            result = lat_label + " " + lat_entry + "\n"
                    + lng_label + " " + lng_entry + "\n(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            String lat_entry = Location.convert(lat, Location.FORMAT_MINUTES);
            String lng_entry = Location.convert(lng, Location.FORMAT_MINUTES);
            result = lat_label + " " + lat_entry + "\n"
                    + lng_label + " " + lng_entry + "\n(WGS84)";
        } else if (coordinateFormat.equals("degrees")) {
            // Rounds to 6 decimals: 34.1234567 becomes 34.123457.
            double lat_entry = (double) Math.round(lat * 1000000) / 1000000;
            double lng_entry = (double) Math.round(lng * 1000000) / 1000000;
            result = lat_label + " " + lat_entry + "°\n"
                    + lng_label + " " + lng_entry + "°\n(WGS84)";
        } else if (coordinateFormat.equals("utm")) {
            boolean ok;
            ok = false;
            try {
                Angle UTM_Lat;
                Angle UTM_Long;
                UTMCoord _UTM;
                UTM_Lat = Angle.fromDegrees(lat);
                UTM_Long = Angle.fromDegrees(lng);
                _UTM = UTMCoord.fromLatLon(UTM_Lat, UTM_Long);
                result = "UTM\n" + (_UTM.toString());
                ok = true;
            } catch (Exception ignore) {
            }

            // If for some reason, the coordinates are unable to be output in UTM, output in decimal degrees:

            if (!ok) {
                double lat_entry = (double) Math.round(lat * 1000000) / 1000000;
                double lng_entry = (double) Math.round(lng * 1000000) / 1000000;
                result = lat_label + " " + lat_entry + "°\n"
                        + lng_label + " " + lng_entry + "°\n(WGS84)";
            }

        } else if (coordinateFormat.equals("mgrs")) {
            try {
                Angle UTM_Lat;
                Angle UTM_Long;
                MGRSCoord mgrs;
                UTM_Lat = Angle.fromDegrees(lat);
                UTM_Long = Angle.fromDegrees(lng);
                mgrs = MGRSCoord.fromLatLon(UTM_Lat, UTM_Long);
                // Line breaks in the MGRS string are removed so the reference stays on one line.
                result = "MGRS\n" + (mgrs.toString()).replace("\n", "");

            } catch (Exception ignore) {

                // If for some reason, the coordinates are unable to be output in MGRS, use decimal degrees instead:

                double lat_entry = (double) Math.round(lat * 1000000) / 1000000;
                double lng_entry = (double) Math.round(lng * 1000000) / 1000000;
                result = lat_label + " " + lat_entry + "°\n"
                        + lng_label + " " + lng_entry + "°\n(WGS84)";

            }
        } else if (coordinateFormat.equals("osgr")) {
            OsGridReference ordGrid = null;
            boolean ok = false;
            try {
                // The WGS84 point is converted to the grid's datum before the grid reference is
                // taken; the output shows northing, easting, then the ten-digit reference.
                LatLonPoint coordinate = LatLonPoint.fromWgs84(lat, lng);
                coordinate.convertDatum();
                ordGrid = coordinate.toOsGridReference();
                ok = true;
            } catch (IllegalArgumentException ignore) {
            }

            if (ok && ordGrid != null) {

                String easting = String.valueOf((int) Math.round(ordGrid.getEasting()));
                String northing = String.valueOf((int) Math.round(ordGrid.getNorthing()));
                String gridRef = ordGrid.format(OsGridReference.Precision.TEN_DIGITS);
                String code = (northing + ", " + easting);
                result = "OSGS\n" + code + "\n" + gridRef;

            } else {

                // If for some reason, the coordinates are unable to be output as a grid reference, output in decimal degrees:

                double lat_entry = (double) Math.round(lat * 1000000) / 1000000;
                double lng_entry = (double) Math.round(lng * 1000000) / 1000000;
                result = lat_label + " " + lat_entry + "°\n"
                        + lng_label + " " + lng_entry + "°\n(WGS84)";
            }
        }

        return result;
    }

    /**
     * Handles touch events for hiding/showing UI elements during interaction.
     *
     * @param event Touch event
     */
    public void handleTouch(MotionEvent event) {
        // Shows the controls on touch and hides them 2750 ms after the last touch. ACTION_DOWN is
        // accepted at most once per 2750 ms. ACTION_UP only pushes back a pending fade-out.
        // ACTION_MOVE counts only when X or Y moved more than 4 px since the previous move event.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                long currentTime = SystemClock.elapsedRealtime();
                if (currentTime - lastUpdateTime2 > 2750) {
                    if (handler != null && fadeRunnable != null) {
                        handler.removeCallbacks(fadeRunnable);       // Cancels any pending visibility change actions, interrupting reset of timer.
                    }
                    // Fades in only from the hidden state, so repeated touches do not restart the
                    // animation.
                    if (!animating) {
                        int count = buttonViews.length;
                        for (int i = 0; i < count; i++) {
                            View view = buttonViews[i];
                            view.startAnimation(fadeAnimation);
                        }
                        animating = true;
                    }
                    fadeRunnable = new ViewAnimationRunnable(this, buttonViews);
                    handler.postDelayed(fadeRunnable, 2750);
                    lastUpdateTime2 = currentTime;
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (animating) {
                    if (handler != null && fadeRunnable != null) {
                        handler.removeCallbacks(fadeRunnable);       // Cancels any pending visibility change actions, interrupting reset of timer.
                    }
                    fadeRunnable = new ViewAnimationRunnable(this, buttonViews);
                    handler.postDelayed(fadeRunnable, 2750);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                lastAzimuth = bearingAngle;
                bearingAngle = event.getX();
                lastPitch = currentY;
                currentY = event.getY();
                // The -99999 sentinels skip the first move, which has no previous sample.
                if (lastAzimuth != -99999 && lastPitch != -99999) {
                    if (Math.abs(lastAzimuth - bearingAngle) > 4 || Math.abs(lastPitch - currentY) > 4) {
                        if (handler != null && fadeRunnable != null) {
                            handler.removeCallbacks(fadeRunnable);
                        }
                        if (!animating) {
                            int count = buttonViews.length;
                            for (int i = 0; i < count; i++) {
                                View view = buttonViews[i];
                                view.startAnimation(fadeAnimation);
                            }
                            animating = true;
                        }
                        fadeRunnable = new ViewAnimationRunnable(this, buttonViews);
                        handler.postDelayed(fadeRunnable, 2750);
                    }
                }
            }
        }
    }

    private static class TrailLoadTask extends AsyncTask<Void, Void, ArrayList<LatLng>> {
        private WeakReference<TrailII> activityRef;
        private String trailName;

        public TrailLoadTask(TrailII activity, String trailName) {
            activityRef = new WeakReference<>(activity);
            this.trailName = trailName;
        }

        @Override
        public ArrayList<LatLng> doInBackground(Void... params) {
            ArrayList<LatLng> points = new ArrayList<>();
            TrailII activity = activityRef.get();
            if (activity == null) return points;

            Context context = activity.getApplicationContext();
            SQLiteDatabase db = context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);

            boolean edited = TrailListDialog.tableHasColumn(trailName, "Altitude", db, context);
            if (edited) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL);");
            }

            Cursor c = db.rawQuery("SELECT Name, Lat, Lng FROM " + trailName, null);
            if (c.moveToFirst()) {
                do {
                    // Coordinates are stored as integer microdegrees, so dividing by 1E6 gives
                    // degrees.
                    double Lat = c.getInt(c.getColumnIndex("Lat")) / 1E6;
                    double Lng = c.getInt(c.getColumnIndex("Lng")) / 1E6;
                    points.add(new LatLng(Lat, Lng));
                } while (c.moveToNext());
            }
            c.close();
            db.close();

            return points;
        }

        @Override
        public void onPostExecute(ArrayList<LatLng> points) {
            TrailII activity = activityRef.get();
            if (activity == null || isCancelled()) return;

            GoogleMap map = activity.googleMap;
            if (map == null) return;

            if (activity.markers == null) {
                activity.markers = new ArrayList<>();
            }

            // Black outline line drawn beneath the coloured trail line
            float density = DisplayUtils.dpToPx(4f, activity);
            // dpToPx(4f) gives the coloured line width, and the outline is 1.5 times that: 8 px
            // and 12 px at density 2.
            PolylineOptions poly = new PolylineOptions();
            poly.width(density * 1.5f);
            poly.color(Color.BLACK);
            poly.addAll(points);
            Polyline trailLine = map.addPolyline(poly);
            activity.markers.add(trailLine);

            PolylineOptions poly2 = new PolylineOptions();
            poly2.width(density);
            poly2.color(activity.randomTrailColor());
            poly2.addAll(points);
            Polyline trailLine2 = map.addPolyline(poly2);
            activity.markers.add(trailLine2);
        }
    }

    /**
     * Checks if a column exists in a database table.
     *
     * @param tableName Table name to check
     * @param colName   Column name to find
     * @return true if column exists, false otherwise
     */
    private boolean hasColumn(String tableName, String colName) {
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        }
        Cursor tableInfo = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (tableInfo.moveToFirst()) {
            do {
                if (tableInfo.getString(1).equals(colName)) {
                    tableInfo.close();
                    return true;
                }
            } while (tableInfo.moveToNext());
        }
        tableInfo.close();
        return false;
    }


    /**
     * U.S. units show rounded feet; otherwise the whole meters are shown with one decimal, so 123
     * gives "123.0 meters", because alt * 10 / 10 stays an integer.
     */
    public String formatAltitude(Integer alt) {
        String altLabel = getString(R.string.altitude_label);
        String elevationStr;
        if (unitSystem.equals("U.S.")) {
            elevationStr = Math.round(DisplayUtils.metersToFeet(alt)) + " ft";
        } else {
            double altD = (double) Math.round(alt * 10) / 10;
            elevationStr = altD + " meters";
        }
        return altLabel + " " + elevationStr;
    }

    /**
     * Map callback for a touched point. Vibrates briefly, finds the nearest trail
     * point and opens its marker's info window. When the trail has no altitude
     * data, starts an elevation lookup for that point.
     */
    @Override
    public void onMapClick(LatLng point) {
        // Does nothing when trail markers are disabled.
        if (!enableTrailMarkers) {
            return;
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // vibrate(x) = vibrate x milliseconds.  This is a short haptic feedback to indicate item touched:
        v.vibrate(30);

        selectedIndex = findNearestTrailIndex(point);
        if (selectedIndex == -1) {
            return;
        }
        // markers3 can be shorter than trailPoints, for instance while TrailLoadTask2 is still
        // adding markers.
        if (selectedIndex >= markers3.size()) {
            return;
        }
        Marker marker = markers3.get(selectedIndex);
        marker.showInfoWindow();


        // Only trails without stored altitude trigger a network lookup; its result reopens this
        // marker's info window.
        if (!hasAltitude) {
            if (isNetworkConnected()) {
                if (elevationLookup != null) {
                    elevationLookup.cancel(true); // Cancel any ongoing task
                }
                elevationLookup = new GetElevationTask(this, point.latitude, point.longitude, selectedIndex);
                elevationLookup.execute();
            }
        }
    }

    /**
     * Formats distance value into readable string with units: miles for "U.S.",
     * kilometers for "S.I.", otherwise "M".
     *
     * @param currentMeters double containing distance in meters
     * @return Formatted string like "5.2 mi"
     */
    public String formatDistance(double currentMeters) {
        // Shows the converted value without rounding; also stores the unit suffix in
        // lastTrailName.
        String separator = "M";
        double distance = 0;

        // Format distance display based on user's unit preference
        if (unitSystem.equals("U.S.")) {
            distance = DisplayUtils.metersToMiles(currentMeters);
            separator = "mi";
        } else if (unitSystem.equals("S.I.")) {
            distance = DisplayUtils.metersToKilometers(currentMeters);
            separator = "km";
        } else {
            distance = DisplayUtils.metersToNauticalMiles(currentMeters);
            separator = "M";
        }

        String formattedString = distance + " " + separator;

        lastTrailName = separator;

        // Return the formatted string
        return formattedString;
    }

    /**
     * Calculates cumulative distances from start point and from given index to end.
     * <p>
     * Computes two distances simultaneously:
     * - Distance from trail start point to given index
     * - Distance from given index point to trail end
     * <p>
     * The running totals are kept as whole numbers, truncated after each segment.
     *
     * @param index Starting point index for distance calculation
     * @return double array containing [distance to index, distance to end] in meters
     */
    private double[] distancesAroundPoint(int index) {
        // Both running totals are truncated to whole meters after each segment: segments of 10.7
        // and 20.6 m give 10, then 30.
        int points = trailPoints.size() - 1;

        // Calculate forward distance (start to desired index)
        double lat1;
        double lng1;
        double lat2;
        double lng2;
        int distance_progress = 0;
        for (int k = 0; k < index; k++) {
            lat1 = trailPoints.get(k).latitude;
            lng1 = trailPoints.get(k).longitude;
            lat2 = trailPoints.get(k + 1).latitude;
            lng2 = trailPoints.get(k + 1).longitude;

            distance_progress = (int) (distance_progress + GeoMath.distanceMeters(lat1, lng1, lat2, lng2));
        }

        // Calculate backward distance (desired index to end)
        int distance_to_finish = 0;
        for (int k = index; k < points; k++) {
            lat1 = trailPoints.get(k).latitude;
            lng1 = trailPoints.get(k).longitude;
            lat2 = trailPoints.get(k + 1).latitude;
            lng2 = trailPoints.get(k + 1).longitude;

            distance_to_finish = (int) (distance_to_finish + GeoMath.distanceMeters(lat1, lng1, lat2, lng2));
        }

        double[] distances = new double[2];

        distances[0] = distance_progress;
        distances[1] = distance_to_finish;

        return distances;
    }

    /**
     * Keeps the even-indexed points and repeats until fewer than 510 remain, so 2000 points become
     * 1000 and then 500. A list that is already short is returned unchanged.
     */
    protected CopyOnWriteArrayList<LatLng> decimateTrail(CopyOnWriteArrayList<LatLng> list) {
        CopyOnWriteArrayList<LatLng> newList = new CopyOnWriteArrayList<>();
        if (list.size() < 510) {
            return list;
        }
        int loopIndex = 0;
        for (LatLng point : list) {
            if (loopIndex % 2 == 0) {       // Only add even-indexed points
                newList.add(list.get(loopIndex));
            }
            loopIndex++;
        }
        decimated = true;
        return decimateTrail(newList);      // Recursive call with new list
    }

    /**
     * Fades the compass strip in or out over the given milliseconds. The listener flips
     * drawingEnabled and firstFix at the start and end, so onLocationChanged does not start
     * another fade while one runs. isBillboard leaves the first view of animatedViews out of the
     * loop.
     */
    private void fadeOverlays(boolean fadeIn, boolean isBillboard, int duration) {
        AlphaAnimation animation;
        if (fadeIn) {
            animation = new AlphaAnimation(0f, 1f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    firstFix = false;
                    linearCompass.drawingEnabled = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = true;
                    firstFix = true;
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
                    linearCompass.drawingEnabled = true;
                    firstFix = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = false;
                    firstFix = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        animation.setDuration(duration); // duration in milliseconds
        animation.setFillAfter(true);    // keeps the view in the new state after animation ends
        animation.setInterpolator(new LinearInterpolator());

        linearCompass.startAnimation(animation);
        int i = 0;
        for (View view : animatedViews) {
            if (isBillboard && i == 0) {
                i++;
                continue; // first view is left alone
            }
            i++;
            view.startAnimation(animation);
        }
    }

    /**
     * Turns the needle from compassRotation to the new angle in degrees, taking the short way
     * across the ±180 boundary. From -350 to -10 the end becomes ((360 % 340) + 350) × -1 = -370,
     * a 20° turn. From -10 to -350 the start becomes -370, also a 20° turn. Callers update
     * compassRotation afterwards.
     */
    public void rotateCompass(float radians) {
        if (bottomPanel == null) {
            return;
        }
        float newRotation = radians;

        RotateAnimation animation;
        if (newRotation - compassRotation > 180) {                   // sweep 180 degrees or go other way
            animation = new RotateAnimation(compassRotation, ((360 % (newRotation - compassRotation)) - compassRotation) * (-1), Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            animation.setFillAfter(true);
            animation.setDuration(600);
            bottomPanel.startAnimation(animation);
        } else if (newRotation - compassRotation < -180) {
            animation = new RotateAnimation((360 - compassRotation) * (-1), newRotation, Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            animation.setFillAfter(true);
            animation.setDuration(600);
            bottomPanel.startAnimation(animation);
        } else {
            animation = new RotateAnimation((compassRotation), newRotation, Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            animation.setFillAfter(true);
            animation.setDuration(600);
            bottomPanel.startAnimation(animation);
        }
    }

    /**
     * Plain latitude and longitude rectangle test; the upper longitude bound is exclusive.
     */
    private boolean isInUsa(double latitude, double longitude) {
        // Check if location is within a fixed latitude/longitude rectangle
        double maxLatitude = 83.076256;
        double minLatitude = 41.755615;
        double minLongitude = -141.040384;
        double maxLongitude = -52.689889;
        return latitude <= maxLatitude && latitude >= minLatitude && longitude >= minLongitude && longitude < maxLongitude;
    }

    @Override
    public void onTrailSelected(String trailName) {
        if (addedTrails == null) {
            addedTrails = new ArrayList<>();
        }
        if (!isTrailAdded(trailName)) {
            addedTrails.add(trailName);
        }
    }

    @Override
    public void onMarkerAdded(Polyline mapObject) {
        if (markers == null) {
            markers = new ArrayList<>();
        }
        markers.add(mapObject);
    }

    @Override
    public void onArrowVisibilityChanged(boolean showArrow) {
    }

    @Override
    public View getInfoContents(Marker arg0) {
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
            default:
                break;
        }
    }

    /**
     * Draws every saved trail listed in AllTables except the one on screen. Names are collected
     * first, then each table is read, with cancellation checked between rows and between tables.
     * Empty tables are skipped.
     */
    private static class LoadTrailsTask extends AsyncTask<Void, Integer, ArrayList<ArrayList<LatLng>>> {
        private WeakReference<TrailII> activityRef;

        public LoadTrailsTask(TrailII activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public ArrayList<ArrayList<LatLng>> doInBackground(Void... params) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // If the shared handle is closed, a new one is opened on the activity and used from
            // then on.
            SQLiteDatabase db = activity.database;
            if (db == null || !db.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", 0, null);
            }
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
            Cursor cursor = activity.database.rawQuery("SELECT * FROM AllTables", null);
            ArrayList<String> tableNames = new ArrayList<>();
            if (cursor.moveToFirst()) {
                String firstTableName = cursor.getString(cursor.getColumnIndex("TableName"));
                if (!firstTableName.equals(activity.tableName)) {
                    tableNames.add(firstTableName);
                }
                if (cursor.moveToNext()) {
                    while (!isCancelled()) {
                        String savedTableName = cursor.getString(cursor.getColumnIndex("TableName"));
                        if (!savedTableName.equals(activity.tableName)) {
                            tableNames.add(savedTableName);
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
            // The cursor is closed whether or not it had rows.
            cursor.close();
            ArrayList<ArrayList<LatLng>> trails = new ArrayList<>();
            if (tableNames.size() > 0) {
                for (String savedTableName : tableNames) {
                    if (isCancelled()) {
                        return trails;
                    }
                    activity.prepareTable(savedTableName);
                    ArrayList<LatLng> trail = new ArrayList<>();
                    Cursor pointCursor = activity.database.rawQuery("SELECT Name, Lat, Lng FROM " + savedTableName, null);
                    if (pointCursor.moveToFirst()) {
                        while (!isCancelled()) {
                            // Coordinates are stored as microdegrees
                            double lat = pointCursor.getInt(pointCursor.getColumnIndex("Lat"));
                            double lng = pointCursor.getInt(pointCursor.getColumnIndex("Lng"));
                            trail.add(new LatLng(lat / 1E06, lng / 1E06));
                            if (!pointCursor.moveToNext()) {
                                break;
                            }
                        }
                        // Only tables with at least one row are drawn.
                        trails.add(trail);
                    }
                    pointCursor.close();
                }
                return trails;
            }
            return trails;
        }

        @Override
        public void onPostExecute(ArrayList<ArrayList<LatLng>> trails) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (trails != null && trails.size() != 0) {
                if (activity.googleMap == null) {
                    return;
                }
                if (activity.markers == null) {
                    activity.markers = new ArrayList<>();
                }
                for (ArrayList<LatLng> trail : trails) {
                    // Wide black outline underneath the coloured trail line
                    GoogleMap outlineMap = activity.googleMap;
                    // The outline colour -16777216 equals Color.BLACK, drawn 6 dp wide beneath a 4
                    // dp coloured line.
                    PolylineOptions outlineOptions = new PolylineOptions();
                    outlineOptions.width((float) DisplayUtils.dpToPx(6.0F, activity));
                    outlineOptions.color(-16777216);
                    outlineOptions.addAll(trail);
                    Polyline outline = outlineMap.addPolyline(outlineOptions);
                    activity.markers.add(outline);
                    GoogleMap lineMap = activity.googleMap;
                    PolylineOptions lineOptions = new PolylineOptions();
                    lineOptions.width((float) DisplayUtils.dpToPx(4.0F, activity));
                    lineOptions.color(activity.randomTrailColor());
                    lineOptions.addAll(trail);
                    Polyline line = lineMap.addPolyline(lineOptions);
                    activity.markers.add(line);
                }
            }
        }
    }

    /**
     * Looks up the ground elevation of a tapped trail point. It tries four web services in turn,
     * each with 2 s connect and read timeouts, and moves to the next when the previous failed,
     * returned a non-200 code or gave an out-of-range value.
     */
    public static class GetElevationTask extends AsyncTask<Void, Void, Double> {
        boolean failed = true;
        private WeakReference<TrailII> activityRef;
        private double latitude;
        private double longitude;
        private int markerIndex;

        public GetElevationTask(TrailII activity, double latitude, double longitude, int markerIndex) {
            activityRef = new WeakReference<>(activity);
            this.latitude = latitude;
            this.longitude = longitude;
            this.markerIndex = markerIndex;
            // When the marker exists, its exact position replaces the tapped point.
            if (activity.markers3 != null && activity.markers3.size() > this.markerIndex) {
                this.latitude = activity.markers3.get(this.markerIndex).getPosition().latitude;
                this.longitude = activity.markers3.get(this.markerIndex).getPosition().longitude;
            }
        }

        @Override
        protected Double doInBackground(Void... params) {
            return fetchElevation();
        }

        @Override
        protected void onPostExecute(Double elevation) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Accepts only a successful value of -1000 or more. It stores the value, then hides
            // and reopens the marker's info window so getInfoWindow rebuilds the bubble with it.
            if (!failed && !(elevation < -1000.0) && markerIndex > -1) {
                CopyOnWriteArrayList<LatLng> points = activity.trailPoints;
                if (points != null && points.size() >= 2 && markerIndex < activity.trailPoints.size()) {
                    activity.currentElevation = (int) elevation.doubleValue();
                    if (activity.markers3 != null && activity.markers3.size() > markerIndex) {
                        Marker marker = activity.markers3.get(markerIndex);
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                }
            }
        }

        // Queries several elevation services in turn until one of them gives a usable value
        final Double fetchElevation() {
            // -9999 is returned when no service succeeds, which onPostExecute rejects.
            Double elevation = -9999.0;
            String query = "https://nationalmap.gov/epqs/pqs.php?x=" + String.valueOf(longitude) + "&y=" + String.valueOf(latitude)
                    + "&units=Meters&output=xml";
            URL url;
            try {
                url = new URL(query);
            } catch (MalformedURLException e) {
                failed = true;
                url = null;
            }
            HttpsURLConnection connection = null;
            int responseCode;
            InputStream inputStream;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(2000);
                connection.setConnectTimeout(2000);
                connection.setHostnameVerifier(new PinnedHostnameVerifier());
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                connection.connect();
                responseCode = connection.getResponseCode();
                try {
                    inputStream = connection.getInputStream();
                } catch (Exception e) {
                    failed = true;
                    inputStream = null;
                }
            } catch (Exception e) {
                responseCode = 404;
                failed = true;
                inputStream = null;
            }
            try {
                if (inputStream != null) {
                    StringBuffer buffer = new StringBuffer();
                    int read;
                    while ((read = inputStream.read()) != -1) {
                        buffer.append((char) read);
                    }
                    // The value lies between the 11-character opening tag and the closing tag, so
                    // "<Elevation>1523.4</Elevation>" gives 1523.4.
                    if (buffer.indexOf("<Elevation>") != -1) {
                        elevation = Double.parseDouble(buffer.substring(buffer.indexOf("<Elevation>")
                                + 11, buffer.indexOf("</Elevation>")));
                        failed = false;
                    }
                    inputStream.close();
                }
            } catch (Exception e) {
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {}
                }
            }

            // -1E06 is the "no data" value of the first service
            if (failed || responseCode != 200 || elevation.doubleValue() == -1E06) {
                // The second service reports elevation in a lower-case element.
                String googleQuery = "https://maps.googleapis.com/maps/api/elevation/xml?locations=" + latitude + "," + longitude
                        + "&key=YOUR_GOOGLE_MAPS_API_KEY";
                try {
                    url = new URL(googleQuery);
                } catch (MalformedURLException e) {
                    failed = true;
                }
                try {
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setReadTimeout(2000);
                    connection.setConnectTimeout(2000);
                    connection.setHostnameVerifier(new PinnedHostnameVerifier());
                    connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    connection.connect();
                    responseCode = connection.getResponseCode();
                    try {
                        inputStream = connection.getInputStream();
                    } catch (Exception e) {
                        failed = true;
                        inputStream = null;
                    }
                } catch (Exception e) {
                    responseCode = 404;
                    failed = true;
                    inputStream = null;
                }
                try {
                    if (inputStream != null) {
                        StringBuffer buffer = new StringBuffer();
                        int read;
                        while ((read = inputStream.read()) != -1) {
                            buffer.append((char) read);
                        }
                        if (buffer.indexOf("<elevation>") != -1) {
                            elevation = Double.parseDouble(buffer.substring(buffer.indexOf("<elevation>")
                                    + 11, buffer.indexOf("</elevation>")));
                            failed = false;
                        }
                        inputStream.close();
                    }
                } catch (Exception e) {
                    failed = true;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }

            // Values below -2000 count as failures, as does the previous service's -1E06 no-data
            // value.
            if (failed || responseCode != 200 || elevation < -2000.0) {
                String statisticsQuery = "http://www.datasciencetoolkit.org/coordinates2statistics/" + String.valueOf(latitude)
                        + "," + String.valueOf(longitude) + "?statistics=elevation";
                try {
                    url = new URL(statisticsQuery);
                } catch (MalformedURLException e) {
                    failed = true;
                }
                inputStream = null;
                HttpURLConnection plainConnection = null;
                try {
                    plainConnection = (HttpURLConnection) url.openConnection();
                    plainConnection.setConnectTimeout(2000);
                    plainConnection.setReadTimeout(2000);
                    plainConnection.connect();
                    responseCode = plainConnection.getResponseCode();
                    inputStream = plainConnection.getInputStream();
                    if (inputStream != null) {
                        StringBuffer buffer = new StringBuffer();
                        int read;
                        while ((read = inputStream.read()) != -1) {
                            buffer.append((char) read);
                        }
                        String json = buffer.toString();
                        try {
                            // The JSON path must hold an integer; a decimal value fails the
                            // Integer cast and marks the lookup failed.
                            elevation = (double) ((Integer) ((JSONObject) ((JSONObject) ((JSONObject) new JSONArray(json)
                                    .get(0)).get("statistics")).get("elevation"))
                                    .get("value")).intValue();
                            failed = false;
                        } catch (JSONException e) {
                            Log.i("JSON_Elv", "Error " + e.getMessage());
                            failed = true;
                        } catch (Exception e) {
                            failed = true;
                        }
                        inputStream.close();
                    }
                } catch (Exception e) {
                    failed = true;
                } finally {
                    if (plainConnection != null) {
                        plainConnection.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }

            if (failed || responseCode != 200 || elevation < -2000.0) {
                String openElevationQuery = "https://api.open-elevation.com/api/v1/lookup?locations=" + String.valueOf(latitude) + ","
                        + String.valueOf(longitude);
                try {
                    url = new URL(openElevationQuery);
                } catch (MalformedURLException e) {
                    failed = true;
                }
                try {
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setReadTimeout(2000);
                    connection.setConnectTimeout(2000);
                    connection.setHostnameVerifier(new PinnedHostnameVerifier());
                    connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    connection.connect();
                    connection.getResponseCode();
                    inputStream = connection.getInputStream();
                    if (inputStream != null) {
                        StringBuffer buffer = new StringBuffer();
                        int read;
                        while ((read = inputStream.read()) != -1) {
                            buffer.append((char) read);
                        }
                        String json = buffer.toString();
                        try {
                            // Reads results[0].elevation, again as an integer.
                            elevation = (double) ((Integer) ((JSONObject) ((JSONArray) new JSONObject(json)
                                    .get("results")).get(0)).get("elevation")).intValue();
                            failed = false;
                            // This service answers 0 where it has no data
                            if (elevation.doubleValue() == 0.0) {
                                elevation = -1E06;
                            }
                        } catch (JSONException e) {
                            failed = true;
                            Log.i("JSON_Elv", "Error " + e.getMessage());
                        } catch (Exception e) {
                            failed = true;
                        }
                        inputStream.close();
                    }
                } catch (Exception e) {
                    failed = true;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }
            return elevation;
        }

        @Override
        public void onCancelled(Double elevation) {}
    }

    // <editor-fold> TrailLoadTask2 class
    private static class TrailLoadTask2 extends AsyncTask<Void, Integer, Void> {
        /**
         * Loads the shown trail after the map is ready. It fills trailPoints and altitudes, sums
         * the trail length into altitudeOffset and startDistance and finds the highest and lowest
         * points, then decimates and encodes a copy for the profile screen and sets lastPoint.
         * onPostExecute draws the line, point markers and start and finish flags, and sets
         * recording so new fixes may be appended.
         */
        private WeakReference<TrailII> activityRef;

        public TrailLoadTask2(TrailII activity) {
            this.activityRef = new WeakReference<>(activity);

        }

        @Override
        public Void doInBackground(Void... voids) {
            final TrailII activity = activityRef.get();
            if (activity == null) {
                return null; // Prevents NPE
            }

            if ( activity.database == null|| !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            }

            if (activity.hasAltitude) {
                activity.database.execSQL("CREATE TABLE IF NOT EXISTS " + activity.tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                activity.database.execSQL("CREATE TABLE IF NOT EXISTS " + activity.tableName + " (Name TEXT, Lat REAL, Lng REAL);");
            }

            Cursor c;
            int numRows;


            if (!activity.hasAltitude) {
                c = activity.database.rawQuery("SELECT Name, Lat, Lng FROM " + activity.tableName, null);
                numRows = c.getCount();
            } else {
                c = activity.database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM " + activity.tableName, null);
                numRows = c.getCount();
            }


            LatLng priorPoint;
            int maxAlt2 = -10000; // Flag value for logging maximum altitude
            int minAlt2 = Integer.MAX_VALUE; // Flag value for logging minimum altitude

            if (numRows > 0) {
                c.moveToFirst();
                // Converts the stored integer microdegrees to degrees.
                Double lat = ((double) c.getInt(c.getColumnIndex("Lat"))) / 1000000;
                Double lng = ((double) c.getInt(c.getColumnIndex("Lng"))) / 1000000;
                priorPoint = new LatLng(lat, lng);
                activity.trailPoints.add(priorPoint);

                if (activity.hasAltitude) { // Adds first altitude to CopyOnWriteArray
                    Integer altitude = c.getInt(c.getColumnIndex("Altitude"));
                    activity.altitudes.add(altitude);
                    // >= and <= let later points win ties, so the last point at the highest or
                    // lowest altitude is marked.
                    if (altitude >= maxAlt2) {
                        maxAlt2 = altitude;
                        activity.currentLatLng = activity.highestPoint = priorPoint;
                    }
                    if (altitude <= minAlt2) {
                        minAlt2 = altitude;
                        activity.lowestPoint = priorPoint;
                    }
                }

                while (c.moveToNext()) {
                    lat = ((double) c.getInt(c.getColumnIndex("Lat"))) / 1000000;
                    lng = ((double) c.getInt(c.getColumnIndex("Lng"))) / 1000000;
                    LatLng nextPoint = new LatLng(lat, lng);
                    // Adds each segment's length to the trail total.
                    activity.altitudeOffset += GeoMath.distanceMeters(nextPoint.latitude, nextPoint.longitude, priorPoint.latitude, priorPoint.longitude);
                    activity.trailPoints.add(nextPoint);
                    if (activity.hasAltitude) { // Adds altitudes to CopyOnWriteArray
                        Integer altitude = c.getInt(c.getColumnIndex("Altitude"));
                        activity.altitudes.add(altitude);
                        if (altitude >= maxAlt2) {
                            maxAlt2 = altitude;
                            activity.currentLatLng = activity.highestPoint = nextPoint;
                        }
                        if (altitude <= minAlt2) {
                            minAlt2 = altitude;
                            activity.lowestPoint = nextPoint;
                        }
                    }
                    priorPoint = nextPoint;
                }
                // The loaded length becomes the base to which recorded distance is added.
                activity.startDistance = activity.altitudeOffset;
                activity.distanceMeters = activity.startDistance;
            }
            c.close();

            // Encode a reduced copy of the trail points
            CopyOnWriteArrayList<LatLng> cleanedList = activity.decimateTrail(activity.trailPoints);
            // Thinning keeps the encoded polyline passed to GraphScreen short.
            activity.pointCount = cleanedList.size();

            activity.declinationMode = PolylineEncoder.encodeLatLngs(cleanedList, 10);


            try {
                // URL-encodes the polyline so it can be placed in a query string; on failure the
                // unencoded string is kept.
                activity.declinationMode = URLEncoder.encode(activity.declinationMode,"UTF-8");
            } catch (Exception e) {
                // do nothing
            }

            if (activity.trailPoints.size() > 0) {
                activity.lastPoint = activity.trailPoints.get(activity.trailPoints.size() - 1);
            }



            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return; // Prevents NPE
            }

            // Allows onLocationChanged to append recorded points now that the loaded trail is on
            // the map.
            activity.recording = true;


            if (activity.trailPoints != null && activity.trailPoints.size() > 1 && activity.googleMap != null) {
                // Trail color and line thickness from preferences
                int color = (int) Long.parseLong("ff" + activity.prefs.getString("trail_color_pref", "ff0000"), 16);
                int thickness = DensityUtil.toPixels(Integer.parseInt(activity.prefs.getString("trail_thickness_pref", "5")), activity);

                // Draw polyline
                Polyline trailPolyline = activity.googleMap.addPolyline(new PolylineOptions().width((float) thickness)
                        .color(color).addAll(activity.trailPoints)
                        .geodesic(false));

                activity.trailPolyline2 = trailPolyline;


                if (activity.enableTrailMarkers) {
                    // Trail point markers; the highest and lowest points get a separate icon
                    Marker marker;
                    // The highest and lowest points get the ringed bitmap; all other points get
                    // the dot icon.
                    BitmapDescriptor highlightedIcon = BitmapDescriptorFactory.fromBitmap(activity.createCompassBitmap());

                    for (LatLng point: activity.trailPoints) {
                        BitmapDescriptor iconChoice = activity.dotIcon;
                        // The identity test works because currentLatLng and lowestPoint are the
                        // very objects added to trailPoints.
                        if (activity.hasAltitude) {
                            // Identity comparison works because currentLatLng and lowestPoint are
                            // the same objects that were added to trailPoints.
                            iconChoice = (point == activity.currentLatLng || point == activity.lowestPoint) ? highlightedIcon : activity.dotIcon;
                        }

                        marker = activity.googleMap.addMarker(new MarkerOptions()
                                .position(point)
                                .anchor((float) .5, (float) .5)
                                .icon(iconChoice)
                                .title("Closest Marker")
                                .snippet("is_trail_point"));
                        // One marker per point, in trailPoints order, which onMapClick relies on.
                        activity.markers3.add(marker);
                    }

                    // Start and finish markers
                    activity.googleMap.addMarker(new MarkerOptions()
                            .title(activity.getString(R.string.start))
                            .anchor((float) 0, (float) 1)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.green_flag))
                            .position(activity.trailPoints.get(0)));

                    // Flags are anchored at their bottom-left corner so the pole's foot sits on
                    // the trail's first and last points.
                    activity.googleMap.addMarker(new MarkerOptions()
                            .title(activity.getString(R.string.finish))
                            .anchor((float) 0, (float) 1)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.checkered_flag))
                            .position(activity.trailPoints.get(activity.trailPoints.size() - 1)));
                }
            }

            if ( activity.database == null || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            }

            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMinimumFractionDigits(3);
            String tempString;
            Double value;

            if (activity.unitSystem.equals("S.I.")) {
                // Shows the length rounded to 4 decimals with at least 3 fraction digits: 12345 m
                // gives 12.345 km.
                value = (double) Math.round((activity.altitudeOffset / 1000) * 10000);
                tempString = numberFormat.format(value / 10000) + " km";

            } else if (activity.unitSystem.equals("U.S.")) {
                value = (double) Math.round((activity.altitudeOffset * 0.000621371) * 10000);
                tempString = numberFormat.format(value / 10000) + " mi";

            } else {
                value = (double) Math.round((activity.altitudeOffset * 0.000539957) * 10000);
                tempString = numberFormat.format(value / 10000) + " M";
            }


            // Keeps the loaded length truncated to whole meters.
            activity.selectedIndex2 = (int) activity.altitudeOffset;
            activity.detailText.setText(tempString);


            activity.trailLoaded = true;

        }
    }

    /**
     * Loads the saved waypoints from the SQLite database and adds them to the map as markers.
     */
    public static class MarkersTask extends AsyncTask<Void, Integer, TrailPoint[]> {
        /**
         * Reads all waypoints into an array sized by the row count, then adds a marker for each
         * with formatted coordinates and, when set, the date and time in the snippet.
         */
        private WeakReference<TrailII> activityRef;

        public MarkersTask(TrailII activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public TrailPoint[] doInBackground(Void... unused) {
            TrailII activity = activityRef.get();

            if (activity == null) {
                return null; // Prevent NPE
            }

            if ( activity.database == null || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            }
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, " +
                    "ALTITUDE FLOAT, TIMESTAMP INTEGER)");

            double latitude, longitude;
            String waypointName;
            long timestamp;
            Cursor c = activity.database.rawQuery("SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS", null);
            TrailPoint[] trailPoints = new TrailPoint[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    latitude = c.getDouble(c.getColumnIndex("Latitude"));
                    longitude = c.getDouble(c.getColumnIndex("Longitude"));
                    waypointName = c.getString(c.getColumnIndex("WaypointName"));
                    timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
                    trailPoints[i] = new TrailPoint(waypointName, latitude, longitude, timestamp);
                    i++;
                } while (c.moveToNext());
            }
            c.close();
            return trailPoints;
        }

        @Override
        public void onPostExecute(TrailPoint[] result) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return; // Prevents NPE
            }

            if (activity.googleMap == null) {
                return; // Prevents NPE
            }


            Marker waypointMarker;
            DateFormat df = DateFormat.getDateTimeInstance();
            if (result != null && result.length > 0) {
                for (TrailPoint trailPoint: result) {
                    String coords = activity.formatCoordinates(trailPoint.latitude, trailPoint.longitude);
                    // Snippets hold newlines as this token, and getInfoWindow turns it back into
                    // line breaks; the timestamp is joined with the same token.
                    coords = coords.replace("\n", "5y9rtzs");
                    // A timestamp of 0 or less (such as the sample row) means the waypoint has no
                    // time, so only the coordinates are shown.
                    if (trailPoint.timestamp > 0) {
                        String time = df.format(new Date(trailPoint.timestamp));
                        time =  "5y9rtzs" + time;
                        coords = coords + time;
                    }
                    waypointMarker = activity.googleMap.addMarker(new MarkerOptions()
                            .anchor((float) .5, (float) 1)
                            .title(trailPoint.name)
                            .position(new LatLng(trailPoint.latitude, trailPoint.longitude))
                            .icon(BitmapDescriptorFactory.fromBitmap(activity.gpsMarkerBitmap))
                            .snippet(coords));
                    activity.markers2.add(waypointMarker);
                }
            }
            try {
                // Marks the markers button as showing so the next tap hides them.
                View button = activity.findViewById(R.id.show_hide_markers_button);
                if (button != null) {
                    button.setTag("showing");
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    // Starts the fade animation on the given views
    private static class ViewAnimationRunnable implements Runnable {
        /**
         * Fades the given views out and clears animating, so the next touch fades them in again;
         * weak references let the activity and views be collected while the callback waits.
         */
        private WeakReference<View[]> viewsRef;
        private WeakReference<TrailII> activityRef;
        public ViewAnimationRunnable(TrailII activity, View[] views) {
            this.viewsRef = new WeakReference<>(views);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final TrailII activity = activityRef.get();
            if (activity == null) {
                return; // Prevents NPE
            }
            View[] views = viewsRef.get();
            if (views == null) {
                return; // Prevents NPE
            }
            for (View view: views) {
                if (view != null) {
                    view.startAnimation(activity.fadeAnimation2);
                }
            }

            activity.animating = false;
        }
    }
}
