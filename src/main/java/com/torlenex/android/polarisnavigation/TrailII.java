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
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.g_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.a_2;
import com.google.android.gms.maps.model.h;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements map, location, sensor and dialog callbacks, so the listeners registered elsewhere all
 * report back to this one activity.
 */
public class TrailII extends AppCompatActivity implements OnMapReadyCallback, LocationListener, SensorEventListener, GoogleMap.b_2, GoogleMap.g_2, GoogleMap.f_2, GoogleMap.h, FontSizeDialog.OnArrowVisibilityListener, FontSizeDialog.OnLayoutRefreshListener, TrailDialogListener, f_2 {

	public String trailName;
	private boolean firstFix = true;

	private LinearCompassView linearCompass;
	private CompassArrowView compassArrowView;

    private MapView mapView; // main map view

    private Location lastLocation;

    private GoogleMap googleMap;
    private LatLng centerLatLng;
    private LatLng currentLatLng;
    private LatLng lastCenter;


	private TextView distanceText;

	private View buttonLeft;
	private View settingsButton;
	private View lockButton;
	private View mapLayersButton;
    private View fadeTarget;

    private Marker startMarker, endMarker;
    public h trailPolyline;
    private ArrayList<Marker> markers3;


    private ArrayList<Marker> markers2;

    private LoadTrailsTask multiPathTask;

    private ArrayList<String> addedTrails;

    private boolean mapReady = false;
    /**
     * 999 lies outside every valid latitude and longitude, so it cannot be mistaken for a real
     * fix; these coordinates are passed on as they are with a new photo.
     */
    private double lastLat = 999;
    private double lastLng = 999;

    private int mapOrientation = 0;
    private LocationManager locationManager;

    private int unitIndex = 0;

    private String coordinateFormat = "degrees";

    public boolean autoCenter = true;

	public CopyOnWriteArrayList <LatLng> trailPoints;
	public CopyOnWriteArrayList <Integer> altitudes;

	public ElapsedTimer timer;  // Clock that counts elapsed seconds, minutes and hours
	public int elapsedSeconds;
	public int elapsedMinutes;
	public int elapsedHours;

    private boolean trailLoaded;
    private ArrayList<LatLng> routePoints;

    public ImageView recordIcon;
    public Drawable recordOnDrawable;
    public Drawable dontRotateDrawable;


    // Orientation-related variables
    public float[] accelerometerValues;
    public float[] magnetometerValues;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    public GeomagneticField geomagneticField;
    public Float[] headings = new Float[2];
    private Sensor orientationSensor;
    private boolean sensorsRegistered = false;
    private float[] orientationBuffer = new float[5];
    public float smoothingFactor = 0.09f;
    public double closestDistance = 999;
    public double closestBearing = 999;
    /**
     * -999 lies well below any real altitude, so it stays distinguishable from a measured value.
     */
    public double altitude = -999;
    public String headingMode = "trueheading";
    private Handler handler;
    public float declination = 0;
    public boolean declinationReady = false;
    private boolean hasMagnetometer = false;


    private boolean autoCenterOn = false;
    private boolean hideZoomButtons = false;


    public double altitude2 = -999;

    private String unitSystem = "U.S.";
    private int toolSet = 0;
    private ElevationLookupTask elevationLookup;
    public TextView infoText;
    private TextView detailText;
    private TrailListDialog distanceTask;
    private long lastUpdateTime = 0;

    
    private boolean magneticMapControl = false;

    private float zoomLevel = 13;


    private View animatedView;
    private boolean animating = false;

	private long lastUpdateTime2 = 0;

	/**
	 * Starts far outside any real azimuth or pitch reading, so the first reading never matches it.
	 */
	private float lastAzimuth = -99999.0f;
	private float lastPitch = -99999;

	private float bearingAngle = 0.0f;
	private float currentY = 0.0f;

	private String waypointName = "";

	private int pointCount;


	private int selectedIndex = -1;

	private TrailLoadTask loadPointsTask;
	private TrailLoadTask2 altitudeTask;


	private int currentElevation = -9999;

	private View bottomPanel;
	private View[] animatedViews;

	private View[] buttonViews;

	private h locationMarker;

	private MenuItem menuItem;
	private Bitmap markerBitmap;
	private MarkersTask markersTask;
	private AlphaAnimation fadeAnimation;
	private AlphaAnimation fadeAnimation2;
	private ViewAnimationRunnable viewAnimationRunnable;
	private g_2 projection;
	public LatLng startLatLng;
	public LatLng endLatLng;
	public int pointIndex;
	private LegacyNmeaListener legacyNmeaListener;
	@TargetApi(24)
	private NmeaMessageListener nmeaMessageListener;

	public SQLiteDatabase database;
	public String tableName;
	public String extrasTableName;
	public String activeTable = "";
	public String currentTable;
	private Display display;

	public String gpsFrequencyPref = "1000";

	private SharedPreferences preferences;  // Used for storing user preferences
    private a_2 dotIcon;

	public int gpsSamplingMs = 1000;
	public boolean isRecording = false;
	public String trailNameFromExtras;
	public String declinationMode;
	public double startDistance = 0.0;
	public int sampleCount = 1;
	public double currentLat = 999;
	public double currentLng = 999;
	public double lastDistance = 999;
	public double gapBearing = 999;
	public LatLng lastPoint = null;
	public boolean mayResumeRecording = false;
	public String noTrailCode = "NoTrail_code_3763";

	private Bundle savedState;
	public double altitudeOffset = 0.0;

	public boolean enableTrailMarkers = true;
	public boolean hasAltitude = true;

	public double totalDistance;
	private int compassSizePx;
	public double previousHeading;

	private boolean decimated = false;
	private h selectedTrail;
	private ArrayList <h> otherTrails;

    private boolean magnetDialogShown = false;

    public TrailII() {
        new Handler();
    }

    /**
     * Holds the activity only weakly, so a running timer does not keep a destroyed activity in
     * memory.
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
			// The activity may already be collected, so the tick is dropped.
			if (activity == null) return;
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
			// The record icon blinks once on every tick.
			activity.blinkRecordIcon();
		}

		@Override
		public void onFinish() {
			// ignore
		}
	}

	public void centerMap (View v) {
	    // Centers the map on centerLatLng
		if (googleMap != null && centerLatLng != null) {
			googleMap.a(CameraUpdateFactory.newLatLng(centerLatLng));
            googleMap.a(new GoogleMap.c_3() {
				@Override
				public void a() {
					googleMap.a(new GoogleMap.c_3() {
						@Override
						public void a() {
							// Runs only after both callbacks have fired, the inner one being
							// registered from inside the outer one.
							updateSatelliteLine();
						}
					});
				}
			});
		}
	}

    /**
     * Weak references let the activity and its views be collected while this runnable is still
     * queued on a handler.
     */
    private static class ViewAnimationRunnable implements Runnable {
		private WeakReference<View []> viewsRef;
		private WeakReference<TrailII> activityRef;
		public ViewAnimationRunnable(TrailII activity, View []views) {
			viewsRef = new WeakReference<>(views);
			activityRef = new WeakReference<>(activity);
		}
		@Override
		public void run() {
			TrailII activity = activityRef.get();
			View [] views = viewsRef.get();
			if (activity == null || views == null) return;
			for (View v : views) {
				// Null entries in the array are skipped instead of failing the whole fade.
				if (v != null) {
					v.startAnimation(activity.fadeAnimation2);
				}
			}
			// Cleared only after every fade has started, so the flag stays set for the whole run.
			activity.animating = false;
		}
	}

	@TargetApi(24)
	private static class NmeaMessageListener implements OnNmeaMessageListener {
		private WeakReference<TrailII> activityRef;
		public NmeaMessageListener(TrailII activity) {
			activityRef = new WeakReference<>(activity);
		}
		@Override
		public void onNmeaMessage(String message, long timestamp) {
			TrailII activity = activityRef.get();
			if (activity == null) return;
			// GGA sentences carry the altitude above sea level in field 9
			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				String[] fields = message.split(",");
				// Field 9 only exists when the sentence has at least 10 comma-separated fields.
				// Shorter or truncated sentences are ignored.
				if (fields.length < 10) return;
				String altitudeField = fields[9];
				try {
					// If the field is empty or not a number (for example, a GGA sentence with no
					// fix), parsing throws and altitude2 keeps its previous value.
					activity.altitude2 = Double.parseDouble(altitudeField);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Listener for platforms older than API 24, which have no OnNmeaMessageListener.
	 */
	private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
		private WeakReference<TrailII> activityRef;
		public LegacyNmeaListener(TrailII activity) {
			activityRef = new WeakReference<>(activity);
		}
		@Override
		public void onNmeaReceived(long timestamp, String message) {
			TrailII activity = activityRef.get();
			if (activity == null) return;
			// GGA sentences carry the altitude above sea level in field 9
			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				String[] fields = message.split(",");
				if (fields.length < 10) return;
				String altitudeField = fields[9];
				try {
					activity.altitude2 = Double.parseDouble(altitudeField);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The touch is handled by the normal view hierarchy first and then passed to handleTouch.
		// False is returned whether or not any view consumed it.
		super.dispatchTouchEvent(event);
		handleTouch(event);
		return false;
	}

	/**
	 * The view must be an ImageView whose String tag records the current mode. Any tag other than
	 * "allow_rotation" counts as locked, so a press switches back to sensor rotation.
	 */
	public void handleRotation(View v) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(40);
		ImageView iv = (ImageView) v;
		String mode = (String) iv.getTag();
		Display display = getWindowManager().getDefaultDisplay();
		int o = display.getRotation();

		int natural;
		// Rotations 0 and 180 are handled as the portrait case and lock to plain portrait.
		// Rotations 90 and 270 are handled as the landscape case.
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
	            // Locks to whichever landscape side is currently shown. Rotation 90 gives
	            // landscape, and every other landscape rotation gives reverse landscape.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 100 is the camera result. A picture screen opens only if a photo path exists and
		// "photo_coord_pref" is enabled, which it is by default. That screen reports back under
		// request 80.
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
    private float lastRotation = 0;
}
