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


import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.AlertDialog;
import app.maps.tiles.ArcGisTopoProvider;
import app.maps.tiles.LabelsOverlayProvider;
import app.maps.tiles.LabelsOverlayTileSource;
import app.maps.tiles.MapnikProvider;
import app.maps.tiles.NatGeoSourceFactory;
import app.maps.tiles.NavChartSourceFactory;
import app.maps.tiles.NavChartTileSource;
import app.maps.tiles.NoaaChartSourceFactory;
import app.maps.tiles.NoaaChartTileSource;
import app.maps.tiles.Refreshable;
import app.maps.tiles.SatelliteImageryProvider;
import app.maps.tiles.TileOverlayList;
import app.maps.tiles.ToporamaProvider;
import app.maps.tiles.UsgsTopoProvider;
import app.maps.tiles.WikimediaOsmProvider;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import androidx.appcompat.widget.SwitchCompat;
import app.maps.tiles.LineOverlay;
import app.maps.tiles.NoaaEncSourceFactory;
import app.maps.tiles.NoaaEncTileSource;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import android.content.ContentValues;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.ViewGroup;
import java.net.URLEncoder;
import java.util.Iterator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEvent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;
import java.io.File;
import java.util.Date;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.Random;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.animation.RotateAnimation;
import androidx.core.content.FileProvider;
import androidx.core.view.MotionEventCompat;
import app.maps.tiles.CycleOsmProvider;
import app.maps.tiles.LayeredTileProvider;
import app.maps.tiles.MbTilesProvider;
import android.graphics.Point;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.api.IMapController;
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
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import java.text.DateFormat;

public class OsmdroidTrailII extends AppCompatActivity implements IRegisterReceiver, TrailDialogListener, SensorEventListener, FontSizeSlider.OnArrowVisibilityListener, TileOverlayList, Refreshable {

    /**
     * Waypoint markers that MarkerLoadTask adds to the map. showHideMarkers enables or disables
     * them. When the list is empty, showHideMarkers starts a new MarkerLoadTask instead of
     * re-enabling markers.
     */
    private ArrayList<Marker> markerList;
    private MarkerLoadTask backgroundTask;
    private PointLoadTask addTrailTask;
    /**
     * Trail point with the lowest stored altitude, set in onCreate. TrailOverlay and the tap
     * bubbles compare points to it by reference, so it must be the very GeoPoint object held in
     * trailPoints, not an equal copy.
     */
    private GeoPoint minAltitudePoint;
    /**
     * Two-point list reused for the measuring line. updateMeasurement clears it, adds the map
     * center and then the current fix, and hands it to the LineOverlay.
     */
    private ArrayList<GeoPoint> linePoints;
    /**
     * Trail point with the highest stored altitude. onCreate compares with >=, so the last of
     * several equal maxima wins. It stays null when the table has no Altitude column, and
     * drawEndpointMarker then draws no rings.
     */
    private GeoPoint maxAltitudePoint;
    private org.osmdroid.views.overlay.ScaleBarOverlay mapOverlay;
    private String trailName;
    private String tableName;
    private ElevationFetcher elevationTask;
    private TrailLoadTask trailLoadTask;
    private String extraTrailName;
    private RelativeLayout helpOverlay;
    private GeoPoint currentPoint;
    private TilesOverlay trailPolyline;
    private ArrayList<TilesOverlay> routePolylines;
    private TilesOverlay extraTrailPolyline;
    private ArrayList<TilesOverlay> extraPolylines;
    private TilesOverlay measuringPolyline;
    private Marker headingMarker;
    private SQLiteDatabase database;
    private ImageView compassImage;
    private LegacyNmeaListener legacyNmeaListener;
    @TargetApi(Build.VERSION_CODES.N)
    private GgaAltitudeListener nmeaListener;
    private LinearCompassView compassView;
    /**
     * Trail points in display order, filled from the table in onCreate and appended by
     * onLocationChanged while recording. Copy-on-write means TrailOverlay.draw and the tap handler
     * iterate a snapshot. When hasAltitude is true, index i here matches index i in
     * trailAltitudes.
     */
    private CopyOnWriteArrayList<GeoPoint> trailPoints;
    /**
     * Altitudes parallel to trailPoints, filled only when the trail table has an Altitude column.
     * formatAltitude reads them by the same index as the tapped point.
     */
    private CopyOnWriteArrayList<Integer> trailAltitudes;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magnetometerSensor;
    private int elapsedMinutes;
    /**
     * Low-pass filtered accelerometer readings. The field stays null until the first event, and
     * the accelerometer-plus-magnetometer heading path does nothing until both this array and
     * magValues exist.
     */
    private float[] accelValues;
    private int elapsedSeconds;
    private float[] magValues;
    private int elapsedHours;
    private GeomagneticField geomagneticField;
    private ElapsedTimer elapsedTimer;
    private MapView mapView;
    private Sensor rotationSensor;
    private ImageView reticule;
    private List<Overlay> overlayList;
    private Drawable hereDrawable;
    private org.osmdroid.api.IMapController mapController;
    private Drawable locationIcon;
    private GeoPoint centerPoint;
    private GeoPoint mapCenter;
    private double totalDistance;
    private SharedPreferences preferences;
    private double segmentDistance;
    /**
     * 999 marks "no position yet" here and in the other coordinate fields, because no valid
     * latitude or longitude reaches that value. Checks compare against 999 rather than null.
     */
    private double previousLatitude = 999;
    private double previousLongitude = 999;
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
    private OverlayItem locationOverlay;
    private GpsLocationListener locationListener;
    private ArrayList<String> addedTrailNames;
    private View[] blinkViews;
    private String encodedTrailPath;
    private int displayMode;
    private String coordinateFormat = "degrees";
    private boolean autoCenterOn = false;
    private boolean animating = false;
    /**
     * Latitude of the latest fix. It stays 999 until the first onLocationChanged call or a value
     * restored from saved state. Centering, recording, waypoints and measuring all refuse to act
     * while it is 999.
     */
    private double latitude = 999.0;
    private double longitude = 999.0;
    private long lastUpdateTime = 0L;
    private long lastBearingTime = 0L;
    private float bearing = 0.0F;
    private float previousBearing = 0.0F;
    /**
     * Previous touch X and Y for move detection in handleTouch. -99999 means there is no earlier
     * sample to compare with.
     */
    private float prevTouchX = -99999.0F;
    private float prevTouchY = -99999.0F;
    private String unitSystem = "U.S.";
    private boolean compassEnabled = false;
    private float currentRotation = 0.0F;
    private float targetRotation = 0.0F;
    /**
     * osmdroid BoundingBox takes north, east, south, west. This box therefore spans latitudes 33.8
     * to 85.0 and longitudes -179.9 to -14.0.
     */
    private final org.osmdroid.util.BoundingBox northAmericaBounds = new org.osmdroid.util.BoundingBox(85.029282, -14.0, 33.797408, -179.9);
    /**
     * Box spanning latitudes 36.6 to 70.7 and longitudes -10.5 to 45.0. Map switches recenter on
     * the fix when leaving europe_map while the fix lies outside this box.
     */
    private final org.osmdroid.util.BoundingBox europeBounds = new org.osmdroid.util.BoundingBox(70.680575, 45.0, 36.586127, -10.473632);
    /**
     * Read by each map switch to decide whether to recenter on the fix. It is set to
     * "canada_toporama" when that map is chosen and emptied by the other choices.
     */
    private String lastMapSelection = "openstreetmap";
    private boolean compassReady = false;
    private Float[] rotationValues = new Float[2];
    private boolean useRotationVector = false;
    private float[] headingSamples = new float[5];
    /**
     * Smoothing factor for lowPassFilter. Each new reading moves the filtered value 9 percent of
     * the way toward itself.
     */
    private float compassSensitivity = 0.09F;
    private String headingMode = "trueheading";
    private float declination = 0.0F;
    private boolean mapRotated = false;
    private boolean paused = false;
    /**
     * Whole-meter copy of altitude2. -999 means unknown, and the declination is not computed while
     * it holds that value.
     */
    private int altitude = -999;
    private int mapOrientation = 0;
    private float touchY = 0.0F;
    private boolean arrowFlag = true;
    private int measuringToolSet = 0;
    private boolean animationIdle = true;
    private long lastTouchTime = 0L;
    private boolean showPoints = true;
    private String statusText = "";
    /**
     * Table name set when recording stops. It becomes tableName again when recording restarts with
     * mayResumeRecording set, and it is saved in the instance bundle under the
     * nameOfTrailTableInProgress key.
     */
    private String trailTableInProgress = "NoTrail_code_3763";
    private boolean recordingTrail = false;
    private String waypointName = "";
    private boolean photoPending = false;
    private Dialog activeDialog = null;
    private String pathToPictureFile = null;
    private int updateInterval = 1000;
    /**
     * The add-trail dialog currently open, or null. Its closed flag is set when a new dialog
     * replaces it and in onDestroy.
     */
    private AddTrailDialog2 backgroundCancelFlag;
    private double segmentTotal = 0.0;
    private int segmentCount = 1;
    private double minLatitude = 999.0;
    private double maxLatitude = 999.0;
    private double minLongitude = 999.0;
    private double maxLongitude = 999.0;
    private String distanceUnit = "mi";
    private GeoPoint selectedPoint = null;
    private double baseDistance = 0.0;
    private boolean firstLayout = true;
    private double nmeaAltitude = -1000.0;
    private boolean nmeaAltitudeFixed = false;
    private boolean followLocation = true;
    private boolean hasAltitude = true;
    private boolean mapLoaded = false;
    private double distanceOffset = 0.0;
    private double lastElevation = 0.0;
	private long lastFixTime = 0;
	private long elapsedTimeMillis = 0;
	private boolean usingMbTiles = false;
	private final org.osmdroid.util.BoundingBox canadaBounds = new org.osmdroid.util.BoundingBox(85.029282,
			-14.000000, 33.797408, -179.900000);
	private boolean stateFlag = false;
	/**
	 * Rounded magnetic declination in degrees. onSensorChanged computes it once from
	 * GeomagneticField and adds it to magnetic azimuths to produce true headings.
	 */
	private float compassAzimuth = 0f;
	private TilesOverlay operationalChartsOverlay;
	private TilesOverlay noaaChartsOverlay;
	/**
	 * Starts at 999. At each sampled fix, onLocationChanged stores currentLongitude here and moves
	 * the prior value to previousLongitude, and the two feed the segment distance.
	 */
	private double altitudeValue = 999;
	/**
	 * Labels tile overlay that the nasasatellite menu case lays over satellite imagery. Every
	 * other map selection removes it and sets it to null.
	 */
	private TilesOverlay compassOverlay;
	private double computedTrailDistance = 0;
    private org.osmdroid.views.overlay.ScaleBarOverlay scaleBarOverlay;
    private String tableNameFromExtras;
    private String trailNameFromExtras;
    private LineOverlay measuringOverlay;
    private TilesOverlay satLayers;
    private Drawable recordIconOff;
    private Runnable handlerRunnable;
    private AlphaAnimation creditsFadeIn;
    private float lastBearing = 0.0F;
    private boolean magneticMapControl = false;
    private Float[] orientation = new Float[2];
    /**
     * True only when the rotation-vector listener was registered. onSensorChanged then uses the
     * rotation vector and skips the accelerometer and magnetometer path.
     */
    private boolean isTracking = false;
    private float[] rotationVector = new float[5];
    private String activeTable = "";
    private String nameOfTrailTableInProgress = "NoTrail_code_3763";
    private boolean mayResumeRecordingWithoutExiting = false;
    private boolean waypointPictureTaken = false;
    private boolean isRecording = false;
    /**
     * Altitude in meters used for new trail points and waypoints; -1000 until set. NMEA GGA
     * parsing writes it and sets altitudeFixed, after which Location altitudes no longer overwrite
     * it.
     */
    private double altitude2 = -1000.0;
    /**
     * Set by thinPoints when it dropped any points. It is passed to GraphScreen as
     * trailWasTrimmed.
     */
    private boolean pointsThinned = false;
    private TrailLoadTask thirdBackgroundTask;
    private SQLiteDatabase myDB;
    /**
     * Seconds part of the elapsed time, 0 to 59, advanced by ElapsedTimer. Its parity drives the
     * record-light blink, and it is stored as SECONDS in TIMETABLE.
     */
    private int blinkCounter;
    /**
     * Distance in meters travelled across sessions, persisted in TOTALDISTANCETABLE.
     * onLocationChanged adds each sampled segment to it, and onPause adds the segment from the
     * stored position.
     */
    private double totalDistance2;
    private double lastSegmentDistance;
	private double currentLatitude = 999.0;
	private double currentLongitude = 999.0;
    private TrailMarkerOverlay bubbleOverlay;
    private boolean trailLoaded = false;
    private boolean mayResumeRecording = false;
    /**
     * GPS update interval in milliseconds, from gps_sampling_frequency_pref. It also sets how many
     * fixes pass between distance samples and between trail points.
     */
    private int gpsSamplingFrequency = 1000;
    /**
     * Position loaded from TOTALDISTANCETABLE in onResume, and only while it is still 999. onPause
     * adds the distance from it to the latest sampled point.
     */
    private double savedLatitude = 999.0;
    private double savedLongitude = 999.0;
    private boolean distanceComputed = false;
	private boolean sensorsReady = false;
	/**
	 * Index 1 holds the newest azimuth and index 0 the one before. onSensorChanged copies index 1
	 * into index 0 after each update.
	 */
	private Float[] azimuthHistory = new Float[2];
	private boolean layoutReady = false;
	private double distanceTraveled = 0.0;
	private GeoPoint previousPoint = null;
    private boolean fixAcquired = false;
    /**
     * List handed in through addOverlays and returned by getOverlays for TileOverlayList callers.
     */
    private ArrayList<TilesOverlay> routeOverlays;
    private Dialog accuracyDialog = null;
    /**
     * List handed in through removeOverlays and returned by getPendingOverlays.
     */
    private ArrayList<TilesOverlay> primaryPoints;
    private org.osmdroid.views.overlay.ScaleBarOverlay distanceUnits;
    private TilesOverlay operationalOverlay;
    private TilesOverlay noaaOverlay;
	private TilesOverlay upperTilesOverlay;
	private TilesOverlay baseTilesOverlay;
	private TilesOverlay topTilesOverlay;
	private String displayName;
	private int currentMode;
	private float currentBearing = 0.0F;
	private boolean limitScrollArea = false;
	private String currentMapType = "openstreetmap";
	private boolean trailsLoaded = false;
	private double lastLatitude = 999.0;
	private double lastLongitude = 999.0;
	private boolean hasNmeaAltitude = false;
    private boolean isLocationEnabled = false;
    private boolean isUpdating = false;

    private double minAltitude;
	private TrailMarkerOverlay snakeMarker;
	private double metricAltitude;
	/**
	 * Count of fixes received, starting at 1. onLocationChanged samples distance and trail points
	 * only when it is a multiple of an interval derived from speed and gpsSamplingFrequency.
	 */
	private int sampleCount = 1;
    /**
     * Once a GGA sentence has parsed, this stays true, and Location altitudes stop replacing
     * altitude2.
     */
    private boolean altitudeFixed = false;
    private boolean headingLocked = false;




    /**
     * Animates the map to the last fix. It does nothing before the first fix, while latitude or
     * longitude is still 999.
     */
    public void centerMap(View view) {
        if (mapView == null)
            return;
        if (latitude == 999 || longitude == 999)
            return;


        GeoPoint aPoint = new GeoPoint(latitude, longitude);
        mapView.getController().animateTo(aPoint);

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Every touch reaches handleTouch before the views see it, so the control-fade logic also
        // sees touches that the map consumes. Moves refresh the measuring readout because dragging
        // changes the map center it measures to.
        handleTouch(event);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            updateDistanceView();
        }
        // Call the superclass's dispatchTouchEvent method
        boolean result = super.dispatchTouchEvent(event);
        return result;
    }



    /**
     * Toggles the screen rotation lock using the button's tag. "allow_rotation" locks to the
     * current orientation and swaps the icon; any other tag unlocks to sensor orientation. When
     * locking, ROTATION_90 requests landscape, ROTATION_270 requests reverse landscape, and
     * ROTATION_0 or ROTATION_180 request portrait.
     */
    public void handleRotation(View view) {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(40);


        ImageView button = (ImageView) view;
        String buttonPyramid = (String) button.getTag();
        int orientation = display.getRotation();
        int standardOrientation;


        // Collapses the four display rotations into 0 or 90, so one switch can handle both the
        // portrait-like and landscape-like cases.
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
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else {
                    button.setTag("allow_rotation");
                    button.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
            case 90:
                if (buttonPyramid.equals("allow_rotation")) {
                    button.setTag("dont_allow_rotation");
                    button.setImageResource(R.drawable.dont_rotate_screen);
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



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for request code 100 go on, and only while photo_coord_pref is on (true if
        // unset). A null picture path skips the step.
        if (requestCode == 100 && resultCode == RESULT_OK && preferences.getBoolean("photo_coord_pref", true)) {
            // Request 80 sends PictureActivity the picture path, the fix current when the camera
            // returns, and the name entered in the waypoint dialog.
            if (pathToPictureFile != null) {
                Intent pictureIntent = new Intent(OsmdroidTrailII.this, PictureActivity.class);
                pictureIntent.putExtra("pathToPictureFile", pathToPictureFile);
                pictureIntent.putExtra("waypointLat", latitude);
                pictureIntent.putExtra("waypointLng", longitude);
                pictureIntent.putExtra("waypointName", waypointName);
                startActivityForResult(pictureIntent, 80);
            }
        }
    }

	/**
	 * One-second ticker for the elapsed time. onResume creates it with a 999999999 ms span and
	 * onPause cancels it. The WeakReference lets the activity be collected while ticks are still
	 * pending.
	 */
	private static class ElapsedTimer extends CountDownTimer {

		private WeakReference<OsmdroidTrailII> activityRef;

		public ElapsedTimer(long millisInFuture, long countDownInterval,
								OsmdroidTrailII activity) {
			super(millisInFuture, countDownInterval);
			this.activityRef = new WeakReference<OsmdroidTrailII>(activity);
		}

		@Override
		public void onFinish() {
			// Nothing to do when the timer finishes
		}

		@Override
		public void onTick(long millisUntilFinished) {
			OsmdroidTrailII activity = activityRef.get();
			if (activity == null) {
				return; // Activity has been garbage collected
			}
			// Carries seconds into minutes and minutes into hours. At blinkCounter 59 the next
			// tick sets it to 0 and adds a minute; when elapsedMinutes reaches 60 it wraps to 0
			// and adds an hour.
			if (activity.blinkCounter < 59) {
				activity.blinkCounter++;
			} else {
				activity.blinkCounter = 0;
				activity.elapsedMinutes++;
			}
			if (activity.elapsedMinutes == 60) {
				activity.elapsedMinutes = 0;
				activity.elapsedHours++;
			}
			// Called on every tick, so the record light changes once per second while recording.
			activity.toggleRecordIcon();
		}

	}

	/**
	 * Handles the map-type context menu. Most cases follow one sequence: install the source with
	 * setMapSource and setTileSource, add helper overlays, clear any scroll limit, move the map
	 * one pixel so it redraws, commit map_pref and set the credits text. Each case then removes
	 * and nulls the chart and label overlays before adding any new one. Every path returns the
	 * superclass result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		TextView tvMapCredits = (TextView) findViewById(R.id.credits);
		final int id = item.getItemId();

		switch (id) {
			case R.id.nat_geo: {

				// Non-mbtiles choices clear usingMbTiles, so onSaveInstanceState and the next
				// onCreate do not reload mbtiles archives.
				usingMbTiles = false;
				NatGeoSourceFactory natGeoFactory = new NatGeoSourceFactory(this);
				setMapSource(natGeoFactory.create());
				mapView.setTileSource(natGeoFactory.create());
				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().scrollBy(1, 1);
				preferences
						.edit()
						.putString("map_pref", "nat_geo")
						.commit();

				tvMapCredits.setText("© National Geographic");

				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				compassOverlay = null;
				noaaChartsOverlay = null;
				operationalChartsOverlay = null;

				// Java's && binds tighter than ||. The test below therefore reads as: left Canada
				// and the fix is outside it, or left Europe and the fix is outside it.
				GeoPoint userGeoPoint = new GeoPoint(latitude, longitude);
				// Leaving a regional map while outside its area: center on the current location.
				if ((lastMapSelection.equals("canada_toporama") && (!canadaBounds.contains(userGeoPoint)))
						|| lastMapSelection.equals("europe_map")
						&& (!europeBounds.contains(userGeoPoint))) {
					mapView.getController().setCenter(userGeoPoint);
				}
				// Emptied so the next map switch does not recenter a second time.
				lastMapSelection = "";
				break;
			}

			// Keeps the current base tile source and lays operational-chart tiles over it at
			// overlay index 0, beneath every other overlay.
			case R.id.operational_charts: {
				usingMbTiles = false;
				mapView.getController().scrollBy(1, 1);
				preferences
						.edit()
						.putString("map_pref", "operational_charts")
						.commit();
				tvMapCredits.setText("© ESRI, NOAA, USGS");

				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				MapTileHelper.addMapOverlays(id, mapView, this);
				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;
				NavChartTileSource webSource = new NavChartSourceFactory(
						this, "World Operational Charts").create();
				org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(
						this, webSource);
				// A loading background of 0 is transparent, so base tiles show through wherever
				// chart tiles are missing or still loading.
				operationalChartsOverlay = new TilesOverlay(tileProvider, this);
				operationalChartsOverlay.setLoadingBackgroundColor(0);
				overlays.add(0, operationalChartsOverlay);
				mapView.setScrollableAreaLimitDouble(null);

				// The base is replaced with OpenStreetMap tiles, and the map recentered on the
				// fix, only when leaving a regional map while outside it. In every other case the
				// existing base stays under the charts.
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds
						.contains(latitude, longitude))) || lastMapSelection
						.equals("europe_map")
						&& (!europeBounds.contains(latitude, longitude)))) {
					final MapnikProvider mapnikProvider = new MapnikProvider(this);
					setMapSource(mapnikProvider.createSource());
					mapView.setTileSource(mapnikProvider.createSource());
					mapView.getController().setCenter(
							new GeoPoint(latitude, longitude));
					lastMapSelection = "";

				}

				break;

			}

			case R.id.noaa_nautical_charts: {
				// Choosing raster charts also turns on marine_navigation_pref.
				preferences.edit().putBoolean("marine_navigation_pref", true).commit();

				usingMbTiles = false;
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().scrollBy(1, 1);
				preferences
						.edit()
						.putString("map_pref", "noaa_nautical_charts")
						.commit();
				tvMapCredits.setText("© ESRI, NOAA, USGS");

				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;
				// Chart tiles get their own TilesOverlay at index 0. In this case, unlike the
				// operational one, the helper overlays are added after it.
				NoaaChartTileSource webSource = new NoaaChartSourceFactory(
						this, "NOAA_Charts").create();
				org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(
						this, webSource);
				noaaChartsOverlay = new TilesOverlay(tileProvider,
						this);
				noaaChartsOverlay.setLoadingBackgroundColor(0);
				overlays.add(0, noaaChartsOverlay);
				MapTileHelper.addMapOverlays(id, mapView, this);

				GeoPoint userGeoPoint = new GeoPoint(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds
						.contains(userGeoPoint))) || lastMapSelection
						.equals("europe_map")
						&& (!europeBounds.contains(userGeoPoint)))) {
					mapView.getController().setCenter(userGeoPoint);
				}

				lastMapSelection = "";

				// Shows the raster-chart warning each time this map is chosen. onPostCreate shows
				// the same warning at startup when this is the saved choice.
				NoaaWarningDialog.showRasterWarningWithCallback(this, mapView, R.string.noaa_raster_warning);
				break;



			}

			// Electronic charts share the setup in refresh(), which the Refreshable interface also
			// exposes to other callers.
			case R.id.noaa_nautical_charts_enc: {
				refresh();
				break;
			}

			case R.id.usgstopo: {


				usingMbTiles = false;
				mapView.setScrollableAreaLimitDouble(null);  // Initially disable any limits

				// The boolean picks plain topo (false) or topo with imagery (true); the
				// usgstopoimagery case passes true.
				UsgsTopoProvider usgsProvider = new UsgsTopoProvider(this, false);

				setMapSource(usgsProvider.createSource());

				mapView.setTileSource(usgsProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);

				final int zoomLevel = 1;
				mapView.getController().scrollBy(zoomLevel, zoomLevel);

				preferences.edit().putString("map_pref", "usgstopo").commit();

				tvMapCredits.setText("© USGS: The National Map");

				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				// Leaving a regional map while outside its area: center on the current location.
				GeoPoint userGeoPoint = new GeoPoint(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.contains(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.contains(userGeoPoint))))) {
					mapView.getController().setCenter(userGeoPoint);
				}
				lastMapSelection = "";
				break;

			}

			case R.id.usgstopoimagery: {

				usingMbTiles = false;
				mapView.setScrollableAreaLimitDouble(null);  // Initially disable any limits

				UsgsTopoProvider usgsProvider = new UsgsTopoProvider(this, true);

				setMapSource(usgsProvider.createSource());

				mapView.setTileSource(usgsProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);

				final int zoomLevel = 1;
				mapView.getController().scrollBy(zoomLevel, zoomLevel);

				preferences.edit().putString("map_pref", "usgstopoimagery").commit();

				tvMapCredits.setText("© USGS: The National Map");

				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				// Leaving a regional map while outside its area: center on the current location.
				GeoPoint userGeoPoint = new GeoPoint(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.contains(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.contains(userGeoPoint))))) {
					mapView.getController().setCenter(userGeoPoint);
				}
				lastMapSelection = "";

				break;
			}



			// The cycle choice uses ArcGisTopoProvider with the "CycleMap" name. CycleOsmProvider
			// belongs to the hikebike choice.
			case R.id.cycle: {

				usingMbTiles = false;

				ArcGisTopoProvider cycleProvider = new ArcGisTopoProvider(this, "CycleMap");
				setMapSource(cycleProvider.createSource());
				mapView.setTileSource(cycleProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().scrollBy(1, 1);
				preferences.edit().putString("map_pref", "cycle").commit();
				tvMapCredits.setText("© OpenStreetMap contributors");

				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				GeoPoint userGeoPoint = new GeoPoint(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.contains(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.contains(userGeoPoint))))) {
					mapView.getController().setCenter(userGeoPoint);
				}
				lastMapSelection = "";


				break;
			}


			case R.id.hikebike: {
				mapView.setScrollableAreaLimitDouble(null);

				// switchToCyclOsm handles the source, preference, credits and overlay cleanup
				// itself. Only the scroll limit, helper overlays and recentering are done here.
				switchToCyclOsm(tvMapCredits);
				MapTileHelper.addMapOverlays(id, mapView, this);

				GeoPoint userGeoPoint = new GeoPoint(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.contains(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.contains(userGeoPoint))))) {
					mapView.getController().setCenter(userGeoPoint);
				}
				lastMapSelection = "";

				break;
			}

			case R.id.openstreetmap: {

				usingMbTiles = false;
				MapnikProvider mapnikProvider = new MapnikProvider(this);

				setMapSource(mapnikProvider.createSource());
				mapView.setTileSource(mapnikProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().scrollBy(1, 1);
				preferences.edit().putString("map_pref", "openstreetmap").commit();
				tvMapCredits.setText("© OpenStreetMap contributors");

				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				GeoPoint userGeoPoint = new GeoPoint(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.contains(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.contains(userGeoPoint))))) {
					mapView.getController().setCenter(userGeoPoint);
				}
				lastMapSelection = "";


				break;
			}



			case R.id.worldatlas: {
				usingMbTiles = false;

				WikimediaOsmProvider worldAtlasProvider = new WikimediaOsmProvider(this);

				setMapSource(worldAtlasProvider.createSource());
				mapView.setTileSource(worldAtlasProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);

				final int zoomLevel = 1;
				mapView.getController().scrollBy(zoomLevel, zoomLevel);

				preferences.edit().putString("map_pref", "worldatlas").commit();

				tvMapCredits.setText("© Openstreetmap contributors, ESRI");

				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;



				GeoPoint userGeoPoint = new GeoPoint(latitude, longitude);
				// Leaving a regional map while outside its area: center on the current location.
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.contains(userGeoPoint)))
						|| (lastMapSelection.equals("europe_map") && (!europeBounds.contains(userGeoPoint))))) {

					mapView.getController().setCenter(userGeoPoint);

				}
				lastMapSelection = "";



				break;
			}

			case R.id.nasasatellite: {

				usingMbTiles = false;
				SatelliteImageryProvider satelliteProvider = new SatelliteImageryProvider(this);

				setMapSource(satelliteProvider.createSource());
				mapView.setTileSource(satelliteProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);
				mapView.setScrollableAreaLimitDouble(null);
				mapView.getController().scrollBy(1, 1);

				preferences.edit().putString("map_pref", "nasasatellite").commit();
				tvMapCredits.setText("© US Government - NASA, ESRI");
				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
					// The labels overlay is built only when getOverlays returned a list. The
					// operational and NOAA overlays are nulled below, while compassOverlay keeps
					// the new labels.
					LabelsOverlayProvider labelsProvider = new LabelsOverlayProvider(this);

					LabelsOverlayTileSource labelsSource = labelsProvider.createSource();
					org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(
							this, labelsSource);
					compassOverlay = new TilesOverlay(
							tileProvider, this);
					compassOverlay.setLoadingBackgroundColor(0);
					overlays.add(0, compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;


				GeoPoint userGeoPoint = new GeoPoint(latitude, longitude);
				if (((lastMapSelection.equals("canada_toporama") && (!canadaBounds.contains(userGeoPoint))
				) || (lastMapSelection.equals("europe_map") && (!europeBounds.contains(userGeoPoint))))) {
					mapView.getController().setCenter(userGeoPoint);
				}
				lastMapSelection = "";

				break;
			}

			case R.id.mb_tiles: {
				// The choice is saved before loading, so a restart retries mbtiles even if
				// loadMbtiles fails and shows its error dialog.
				preferences.edit().putString("map_pref", "mbtiles").commit();

				usingMbTiles = true;
				final GeoPoint centerOfScreen = new GeoPoint(latitude, longitude);

				mapView.setScrollableAreaLimitDouble(null);

				// loadMbtiles replaces the tile provider, picks its own zoom and may recenter, so
				// no regional recentering follows here.
				loadMbtiles(centerOfScreen);
				MapTileHelper.addMapOverlays(id, mapView, this);

				mapView.invalidate();
				mapView.getController().scrollBy(1, 1);
				tvMapCredits.setText("© OpenStreetMap contributors");
				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}
				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				lastMapSelection = "";


				break;

			}

			case R.id.canada_toporama: {
				// Toporama is limited to canadaBounds. The limit is cleared while the source and
				// center change and is set again as the last step, after any move to Toronto.
				usingMbTiles = false;

				mapView.setScrollableAreaLimitDouble(null);  // Initially disable any limits

				ToporamaProvider toporamaProvider = new ToporamaProvider(this);

				setMapSource(toporamaProvider.createSource());
				mapView.setTileSource(toporamaProvider.createSource());

				MapTileHelper.addMapOverlays(id, mapView, this);


				final int zoomLevel = 1;
				mapView.getController().scrollBy(zoomLevel, zoomLevel);

				preferences.edit().putString("map_pref", "canada_toporama").commit();
				tvMapCredits.setText("© Canadian Government, Toporama");

				List<Overlay> overlays = mapView.getOverlays();
				if (overlays != null) {
					if (noaaChartsOverlay != null)
						overlays.remove(noaaChartsOverlay);
					if (operationalChartsOverlay != null)
						overlays.remove(operationalChartsOverlay);
					if (compassOverlay != null)
						overlays.remove(compassOverlay);
				}

				operationalChartsOverlay = null;
				noaaChartsOverlay = null;
				compassOverlay = null;

				// Location outside the Canadian map area: center on Toronto
				if (!canadaBounds.contains(latitude, longitude)) {
					final GeoPoint torontoPoint = new GeoPoint(43.625544, -79.387391);
					mapView.getController().setCenter(torontoPoint);
					showOffMapDialog();
				}
				// Clamps the zoom for this source: above 17 becomes 16, and below 1 becomes 3.
				if (mapView.getZoomLevelDouble() > 17) {
					mapView.getController().setZoom(16.0);
				}
				if (mapView.getZoomLevelDouble() < 1) {
					mapView.getController().setZoom(3.0);
				}
				// Coming from the Europe map with a location inside Canada: center on that location.
				if ((lastMapSelection.equals("europe_map")) && canadaBounds.contains(latitude, longitude)) {
					mapView.getController().setCenter(new GeoPoint(latitude, longitude));
				}
				// Recording this choice makes the next map switch recenter on the fix when the fix
				// lies outside Canada.
				lastMapSelection = "canada_toporama";

				mapView.setScrollableAreaLimitDouble(canadaBounds);


				break;
			}

			case R.id.googlemap:
				// Hands over to TrailII with the same trail, table and auto-center state, then
				// finishes this activity so the two map screens do not stack.
				Intent intent = new Intent(this, TrailII.class);
				preferences.edit().putString("map_pref", "googlemap").commit();
				Bundle extras = new Bundle();
				extras.putString("trailName", trailName);
				extras.putString("tableName", tableName);
				// Passes the integer part of the osmdroid zoom plus getScreenDensity(). For zoom
				// 14.6 on a 2.75-density screen that is 14 + 2 = 16.
				extras.putInt("zoom_level", (int) mapView.getZoomLevelDouble() + getScreenDensity());

				extras.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(extras);
				startActivity(intent);
				finish();
				break;

			case R.id.downloadedmaps:
				// MapChooserDialog lists downloaded map files. With none, the user may open
				// MapDownloader, which finishes this screen. Without mounted external storage,
				// only an information dialog appears.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					final MapChooserDialog dialog = new MapChooserDialog(
							this, 4, null, trailName, tableName);
					if (dialog.loadMapFiles()) {
						dialog.setUpList();
						dialog.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								OsmdroidTrailII.this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.there_are_no_maps);
						builder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										final Intent intent = new Intent(
												OsmdroidTrailII.this,
												MapDownloader.class);
										startActivity(intent);
										finish();
									}
								});

						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						final AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OsmdroidTrailII.this);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.sd_card_required_for_download);
					builder.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					final AlertDialog alert = builder.create();
					alert.show();
				}
				break;
		}
		return super.onContextItemSelected(item);
	}

    /**
     * Builds the whole screen. It restores extras and saved state, opens the database and loads
     * the trail, picks the map source, sets up the scale bar and sensors, and wires menus and
     * switches. Location listening starts later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user agent must be set before any tile is requested, so it comes before the layout
        // and its MapView are inflated.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.torlenex.android.polarisnavigation");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // The database is opened before the extras are read because tableHasColumn needs it to
        // inspect the trail table.
        database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        String language = preferences.getString("language_pref", "system");
        new LanguageConfigurator(this).setLanguage(language);

        try {
            // Asks Google Play services to install an updated security provider. Any failure, such
            // as missing Play services, is ignored and setup continues.
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (Exception e) {
            //do nothing
        }

        Bundle bundle = this.getIntent().getExtras();
        // Extras carry the zoom as an int, default 13. A saved state below replaces it with the
        // exact double zoom.
        double tempZoom = 13;
        if (bundle != null) {
            autoCenterOn = bundle.getBoolean("autoCenterOn", false);
            tempZoom = bundle.getInt("zoom_level", 13);
            trailName = bundle.getString("trailName");
            trailNameFromExtras = trailName;
            tableName = bundle.getString("tableName");
            tableNameFromExtras = tableName;

            // Records whether the trail table has an Altitude column. That choice picks the CREATE
            // and SELECT statements below and decides whether altitudes are shown and recorded.
            hasAltitude = TrailListDialog.tableHasColumn(tableName, "Altitude",
                    database, this);
        }

        // On recreation, the saved center, fix, map selection and waypoint-photo state take
        // precedence over the extras. A missing lastMapSelection becomes the empty string.
        if (savedInstanceState != null) {
            tempZoom = savedInstanceState.getDouble("zoom_level", 13);
            autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", false);
            usingMbTiles = savedInstanceState.getBoolean("usingMbTiles");
            double clat = savedInstanceState.getDouble("centerLat");
            double clng = savedInstanceState.getDouble("centerLng");
            latitude = savedInstanceState.getDouble("myLatitude", 999);
            longitude = savedInstanceState.getDouble("myLongitude", 999);
            centerPoint = new GeoPoint(clat, clng);
            lastMapSelection = savedInstanceState.getString("lastMapSelection");
            if (lastMapSelection == null) {
                lastMapSelection = "";
            }
            if (latitude != 999 && longitude != 999) {
                // currentPoint is set together with latitude and longitude because
                // updateDistanceView reads it whenever they are not 999.
                currentPoint = new GeoPoint(latitude, longitude);
            }
            nameOfTrailTableInProgress = savedInstanceState.getString("nameOfTrailTableInProgress");
            mayResumeRecordingWithoutExiting = savedInstanceState.getBoolean("mayResumeRecordingWithoutExiting");
            trailNameFromExtras = savedInstanceState.getString("trailNameFromExtras");
            tableNameFromExtras = savedInstanceState.getString("tableNameFromExtras");
            waypointName = savedInstanceState.getString("waypointName");
            waypointPictureTaken = savedInstanceState.getBoolean("waypointPictureTaken");
            pathToPictureFile = savedInstanceState.getString("pathToPictureFile");
        }

        setResult(2);
        // requestWindowFeature must run before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.osmdroid_trail_2_layout);
        mapView = (MapView) findViewById(R.id.mapview);
        TextView title = (TextView) findViewById(R.id.trail_title);
        title.setText(trailName);

        totalDistanceView = (TextView) findViewById(R.id.trail_statistics);

        float titleFontSize = preferences.getFloat("map_title_font_size", 20);

        title.setTextSize(titleFontSize);
        totalDistanceView.setTextSize(titleFontSize);

        // 6.8 is compared exactly, so only that stored font size hides the statistics line.
        if (titleFontSize == 6.8f){
            totalDistanceView.setVisibility(View.GONE);
        }

        compassImage = (ImageView) findViewById(R.id.recording_light);
        compassImage.setVisibility(View.VISIBLE);
        // The two record-light drawables that toggleRecordIcon alternates between.
        locationIcon = getApplicationContext().getResources().getDrawable(R.drawable.record_on);
        recordIconOff = getApplicationContext().getResources().getDrawable(R.drawable.record_off);

        trailPoints = new CopyOnWriteArrayList<>();
        trailAltitudes = new CopyOnWriteArrayList<>();
        markerList = new ArrayList<>();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new GpsLocationListener(this);

        // Both NMEA listeners parse GGA sentences for altitude. API 24 added
        // OnNmeaMessageListener; older releases use the GpsStatus.NmeaListener form.
        if (Build.VERSION.SDK_INT < 24) {
            legacyNmeaListener = new LegacyNmeaListener(this);
        } else {
            nmeaListener = new GgaAltitudeListener(this);
        }

        linePoints = new ArrayList<GeoPoint>(2);
        mapOrientation = preferences.getInt("map_orientation", 0);
        measuringToolSet = preferences.getInt("tool_set", 0);
        magneticMapControl = preferences.getBoolean("magnetic_map_control", false);
        unitSystem = preferences.getString("unit_pref", "U.S.");

        distanceReport = (TextView) findViewById(R.id.distance_report);

        arrowView = findViewById(R.id.compass_needle);
        reticule = (ImageView) findViewById(R.id.reticule);

        LinearCompassView linearCompass = (LinearCompassView) findViewById(R.id.linear_compass);
        compassView = linearCompass;
        // Compass views faded together by animateOverlays. Index 0 is the compass view itself.
        animatedViews = new View[]{linearCompass, findViewById(R.id.linear_compass_background),
                findViewById(R.id.linear_compass_bevel)};

        View mapLayersBtn = findViewById(R.id.map_layers_button);
        View settingsIcon = findViewById(R.id.settings_icon);
        // On-screen controls that handleTouch fades in on touch and FadeResetTask fades out again.
        blinkViews = new View[]{mapLayersBtn, settingsIcon, findViewById(R.id.gps_button),
                findViewById(R.id.zoom_holder), (ImageView) findViewById(R.id.rotation_control),
                findViewById(R.id.show_hide_markers_button), findViewById(R.id.add_trails_button),
                findViewById(R.id.radio_buttons_holder)};

        // Registering the button and calling showContextMenu from its click listener makes a
        // normal tap open the map-type menu.
        registerForContextMenu(mapLayersBtn);

        mapLayersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayersBtn.showContextMenu();
            }
        });

        // Shows at least three fraction digits, so 1.5 formats as "1.500".
        distanceFormat = NumberFormat.getInstance();
        distanceFormat.setMinimumFractionDigits(3);
        handler = new Handler();
        // fadeInAnimation runs alpha from 1 to 0; FadeResetTask uses it to hide the controls.
        // fadeInAnimation2 runs from 0 to 1; animateViews uses it to show them. Both keep their
        // final alpha.
        fadeInAnimation = new AlphaAnimation(1, 0);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(600);
        fadeInAnimation2 = new AlphaAnimation(0, 1);
        fadeInAnimation2.setFillAfter(true);
        fadeInAnimation2.setDuration(600);
        display = getWindowManager().getDefaultDisplay();
        TextView credits = (TextView) findViewById(R.id.credits);

        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(3000);
        fadeOutAnimation.setFillAfter(true);
        creditsFadeIn = new AlphaAnimation(0, 1);
        creditsFadeIn.setDuration(3000);
        creditsFadeIn.setFillAfter(true);
        coordinateFormat = preferences.getString("coordinate_pref", "degrees");

        arrowFlag = preferences.getBoolean("marker_animation_pref", true);

        //Check the activeTable table to see if we are currently recording in a table and to find the name of that table.
        database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
        // Only the first ActiveTable row is read. toggleTrailRecording keeps the table to one row
        // by inserting when it is empty and otherwise updating every row.
        Cursor cur2 = database.rawQuery("SELECT TableName, Recording FROM ActiveTable", null);


        if (cur2.moveToFirst()) {

            activeTable = cur2.getString(cur2.getColumnIndex("TableName"));


            int record = cur2.getInt(cur2.getColumnIndex("Recording"));
            if (record == 0) {
                isRecording = false;

            } else {
                isRecording = true;
                //Read the trail name from the trail table.
                Cursor cur3 = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);

                // While recording, the displayed name comes from the Name column of the trail
                // table's first row.
                if (cur3.getCount() > 0) {
                    cur3.moveToFirst();
                    trailName = cur3.getString(cur3.getColumnIndex("Name"));
                }
                cur3.close();
            }
        } else {
            //There is no active table.
            isRecording = false;
        }
        cur2.close();


        if (isRecording) {
            //Now check to see if that active table has any waypoints to map.

            // Create the table
            database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable + " (Name TEXT, Lat REAL, Lng REAL);");
            Cursor cur6 = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);

            if (cur6.moveToFirst()) {
                cur6.getString(cur6.getColumnIndex("Name"));
            }
            cur6.close();
        }

        //Create the table if it doesn't exist.
        if (hasAltitude) {
            // CREATE TABLE IF NOT EXISTS makes the queries below work for a brand-new trail name,
            // while an existing table keeps its schema.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                    + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
        } else {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                    + " (Name TEXT, Lat REAL, Lng REAL);");
        }

        //This sets up the initial center of the map
        Cursor cur4 = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);

        //Let's initialize variables to settle on the initial center of the map
        int markerLat = 0;
        // Coordinates are stored as integer microdegrees, so getInt reads them and the initial
        // center divides them by 1e6.
        int markerLng = 0;

        final int hit = cur4.getCount();

        if (hit > 0) {
            cur4.moveToFirst();
            markerLat = cur4.getInt(cur4.getColumnIndex("Lat"));
            markerLng = cur4.getInt(cur4.getColumnIndex("Lng"));

        }

        cur4.close();
        //Center on the first trail point unless restoring saved state.
        if (savedInstanceState == null) {
            // Stored values 45123456 and -75654321 give a center of 45.123456, -75.654321. An
            // empty table leaves the center at 0, 0.
            centerPoint = new GeoPoint((markerLat * 1.0) / 1000000, (markerLng * 1.0) / 1000000);
        }


        //Fill the List of trail points.
        Cursor cur5;
        if (hasAltitude) {
            cur5 = database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM " + tableName,
                    null);
        } else {
            cur5 = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName,
                    null);
        }
        // Both extremes start outside any real altitude, so the first row always sets both the
        // minimum and the maximum.
        int maxAltitude = -10000, minAltitude = Integer.MAX_VALUE;

        if (hit > 0) {
            cur5.moveToFirst();
            int lat = cur5.getInt(cur5.getColumnIndex("Lat"));
            int lng = cur5.getInt(cur5.getColumnIndex("Lng"));
            // GeoPoint's int constructor takes microdegrees, which matches the stored values.
            GeoPoint point = new GeoPoint(lat, lng);
            // selectedPoint ends as the trail's last row: isLast sets it in the loop, or the first
            // row stands for a one-row trail. toggleTrailRecording measures the distance from the
            // fix to it.
            selectedPoint = point;
            trailPoints.add(point);
            if (hasAltitude) {
                Integer altitude = cur5.getInt(cur5.getColumnIndex("Altitude"));
                trailAltitudes.add(altitude);
                // >= and <= let later rows win ties, so a flat stretch at the extreme marks its
                // last point.
                if (altitude >= maxAltitude) {
                    maxAltitudePoint = point;
                    maxAltitude = altitude;
                }
                if (altitude <= minAltitude) {
                    minAltitudePoint = point;
                    minAltitude = altitude;
                }

            }
            while (cur5.moveToNext()) {
                lat = cur5.getInt(cur5.getColumnIndex("Lat"));
                lng = cur5.getInt(cur5.getColumnIndex("Lng"));
                point = new GeoPoint(lat, lng);
                trailPoints.add(point);
                if (hasAltitude) {
                    Integer altitude = cur5.getInt(cur5.getColumnIndex("Altitude"));
                    trailAltitudes.add(altitude);
                    if (altitude >= maxAltitude) {
                        maxAltitudePoint = point;
                        maxAltitude = altitude;
                    }
                    if (altitude <= minAltitude) {
                        minAltitudePoint = point;
                        minAltitude = altitude;
                    }
                }
                if (cur5.isLast()) {
                    selectedPoint = point;
                }
            }

            cur5.close();
            // Point count before thinning. onResume replaces it with the thinned count that is
            // passed to GraphScreen.
            displayMode = trailPoints.size();
        }

        //Add start and finish markers if the trail has points
        if (trailPoints != null && trailPoints.size() > 0) {
            // Start and finish flags are plain markers. Anchor 0.0583, 1.0 places a spot near the
            // icon's bottom-left corner on the coordinate.
            GeoPoint start = trailPoints.get(0);
            GeoPoint finish = trailPoints.get(trailPoints.size() - 1);

            Marker startMarker = new Marker(mapView);
            startMarker.setTitle(getString(R.string.start));

            startMarker.setPosition(start);
            startMarker.setIcon(getResources().getDrawable(R.drawable.green_flag));
            startMarker.setAnchor(0.0583f, 1.0f);
            mapView.getOverlays().add(startMarker);

            Marker endMarker = new Marker(mapView);
            endMarker.setTitle(getString(R.string.finish));
            endMarker.setPosition(finish);
            endMarker.setIcon(getResources().getDrawable(R.drawable.checkered_flag));
            endMarker.setAnchor(0.0583f, 1.0f);
            mapView.getOverlays().add(endMarker);
        }


        /* DETERMINE THE MAP TYPE */
        String mapName = preferences.getString("map_pref", "openstreetmap");

        // OpenStreetMap tiles are installed first, so choices that only add an overlay (NOAA or
        // operational charts, or mbtiles before loading) still have a base beneath them.
        final MapnikProvider mapincDigiTrails = new MapnikProvider(this);
        setMapSource(mapincDigiTrails.createSource());
        mapView.setTileSource(mapincDigiTrails.createSource());

        if (mapName.equals("worldatlas")) {
            final WikimediaOsmProvider atlasSource = new WikimediaOsmProvider(this);
            setMapSource(atlasSource.createSource());
            mapView.setTileSource(atlasSource.createSource());
            MapTileHelper.addMapOverlays(R.id.worldatlas, mapView, this);
        }
        else if (mapName.equals("cycle")) {
            ArcGisTopoProvider cycleSource = new ArcGisTopoProvider(this, "CycleMap");
            setMapSource(cycleSource.createSource());
            mapView.setTileSource(cycleSource.createSource());
            MapTileHelper.addMapOverlays(R.id.cycle, mapView, this);
        }
        else if (mapName.equals("nasasatellite")) {
            final SatelliteImageryProvider satMaps = new SatelliteImageryProvider(this);
            setMapSource(satMaps.createSource());
            mapView.setTileSource(satMaps.createSource());


            LabelsOverlayProvider labelsProvider = new LabelsOverlayProvider(this);
            LabelsOverlayTileSource labelOverlay = labelsProvider.createSource();

            org.osmdroid.tileprovider.MapTileProviderBasic labels = new org.osmdroid.tileprovider.MapTileProviderBasic(this, labelOverlay);
            satLayers = new TilesOverlay(labels, this);
            satLayers.setLoadingBackgroundColor(0);
            // Labels go to overlay index 0, just above the base tiles and under the trail and
            // markers added later.
            mapView.getOverlays().add(0, satLayers);

            MapTileHelper.addMapOverlays(R.id.nasasatellite, mapView, this);
            credits.setText("\u00A9 US Government - NASA");
        }
        else if (mapName.equals("usgstopo")) {
            UsgsTopoProvider topoSource = new UsgsTopoProvider(this, false);
            setMapSource(topoSource.createSource());
            mapView.setTileSource(topoSource.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopo, mapView, this);
            credits.setText("\u00A9 USGS: The National Map");
        }
        else if (mapName.equals("usgstopoimagery")) {
            UsgsTopoProvider topoImageryProvider = new UsgsTopoProvider(this, true);

            setMapSource(topoImageryProvider.createSource());
            mapView.setTileSource(topoImageryProvider.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopoimagery, mapView, this);
            credits.setText("\u00A9 USGS: The National Map");
        }
        else if (mapName.equals("noaa_nautical_charts")) {
            final NoaaChartTileSource NOAAnautical = new NoaaChartSourceFactory(this, "NOAA_Charts").create();
            org.osmdroid.tileprovider.MapTileProviderBasic noaaOverlay = new org.osmdroid.tileprovider.MapTileProviderBasic(this, NOAAnautical);
            noaaChartsOverlay = new TilesOverlay(noaaOverlay, this);
            noaaChartsOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, noaaChartsOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts, mapView, this);
            credits.setText("ESRI, NOAA, USGS");
        }
        else if (mapName.equals("operational_charts")) {
            final NavChartTileSource operationalChartsProvider =
                    new NavChartSourceFactory(this, "World Operational Charts").create();

            org.osmdroid.tileprovider.MapTileProviderBasic operationalOverlay = new org.osmdroid.tileprovider.MapTileProviderBasic(this, operationalChartsProvider);
            operationalChartsOverlay = new TilesOverlay(operationalOverlay, this);
            operationalChartsOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, operationalChartsOverlay);
        }
        else if (mapName.equals("mbtiles")) {
            // Only the flag is set here. loadMbtiles runs after the zoom and center are applied
            // further down.
            usingMbTiles = true;
        }
        else if (mapName.equals("hikebike")) {
            switchToCyclOsm(credits);
        }
        else if (mapName.equals("canada_toporama")) {
            ToporamaProvider toporamaProvider = new ToporamaProvider(this);
            setMapSource(toporamaProvider.createSource());
            mapView.setTileSource(toporamaProvider.createSource());
            MapTileHelper.addMapOverlays(R.id.canada_toporama, mapView, this);
            mapView.setScrollableAreaLimitDouble(canadaBounds);
            credits.setText("\u00A9 Canadian Government, Toporama");
            lastMapSelection = "canada_toporama";
            // Clamps the startup zoom for Toporama: above 17 becomes 16, and below 1 becomes 2.
            if (tempZoom > 17) {
                tempZoom = 16;
            }
            if (tempZoom < 1) {
                tempZoom = 2;
            }
            // A center outside Canada is moved to Toronto, and the off-map dialog is shown.
            if (!canadaBounds.contains(centerPoint)) {
                centerPoint = new GeoPoint(43.625544, -79.387391);
                showOffMapDialog();
            }
        }
        else if (mapName.equals("nat_geo")) {
            NatGeoSourceFactory natGeoProvider = new NatGeoSourceFactory(this);
            setMapSource(natGeoProvider.create());
            mapView.setTileSource(natGeoProvider.create());
            MapTileHelper.addMapOverlays(R.id.nat_geo, mapView, this);
            credits.setText("\u00A9 National Geographic");
        }
        else if (mapName.equals("noaa_nautical_charts_enc")) {
            final NoaaEncTileSource nauticalEnc = new NoaaEncSourceFactory(this).create();
            org.osmdroid.tileprovider.MapTileProviderBasic nauticalEncOverlay = new org.osmdroid.tileprovider.MapTileProviderBasic(this, nauticalEnc);
            noaaChartsOverlay = new TilesOverlay(nauticalEncOverlay, this);
            noaaChartsOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, noaaChartsOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);
            credits.setText("ESRI, NOAA, USGS");
        }

        mapView.getZoomController().setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();

        // Zoom is set before center. With mbtiles, loadMbtiles then sets its own zoom and may move
        // the center again.
        mapController.setZoom((double) tempZoom);
        mapController.setCenter(centerPoint);
        if (usingMbTiles) {
            loadMbtiles(centerPoint);
        }

        mapCenter = (GeoPoint) mapView.getMapCenter();
        overlayList = mapView.getOverlays();
        // Red scale bar drawn 22 dp from the left and 33 dp from the top. It measures latitude
        // distance only.
        if (Build.VERSION.SDK_INT > 10) {
            Paint vectorPaint = new Paint();
            vectorPaint.setColor(Color.RED);
            vectorPaint.setAntiAlias(true);
            vectorPaint.setAlpha(255);
            vectorPaint.setStyle(Paint.Style.STROKE);
            vectorPaint.setStrokeWidth(DisplayUtils.dpToPx(3f, this));
            TextPaint numberPaint = new TextPaint();
            numberPaint.setStyle(Paint.Style.FILL);
            numberPaint.setAlpha(255);
            numberPaint.setAntiAlias(true);
            numberPaint.setColor(Color.RED);
            numberPaint.setFakeBoldText(true);
            numberPaint.setTextSize(DisplayUtils.dpToPx(17f, this));
            scaleBarOverlay = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
            scaleBarOverlay.setTextPaint(numberPaint);
            scaleBarOverlay.setBarPaint(vectorPaint);
            scaleBarOverlay.setCentred(false);
            scaleBarOverlay.drawLatitudeScale(true);
            scaleBarOverlay.drawLongitudeScale(false);
            int height = DisplayUtils.dpToPx(22f, this);
            scaleBarOverlay.setScaleBarOffset(height, (int) (height * 1.5));

            // U.S. maps to imperial, S.I. to metric, and any other value, including Nautical, to
            // nautical. updateUnits repeats this mapping when the unit changes.
            if (unitSystem.equals("U.S.")) {
                scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
            } else if (unitSystem.equals("S.I.")) {
                scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
            } else {
                scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
            }
            mapView.getOverlayManager().add(scaleBarOverlay);
            distanceUnits = scaleBarOverlay;
        }

        orientation[1] = 0f;
        orientation[0] = 0f;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Without a magnetometer, compassEnabled stays false and the settings dialog hides the
        // map-rotation switch.
        if (magnetometerSensor != null) {
            compassEnabled = true;
        }

        if (GridGPS.hasRotationSensor(this)) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        final View menu_dots = (View) findViewById(R.id.menu_dots);
        final PopupMenu pm = new PopupMenu(this, menu_dots);
        pm.inflate(R.menu.trail_popup_menu);

        // Kept so the menu-button click can relabel this entry as start or stop recording before
        // each show.
        menuItem = pm.getMenu().findItem(R.id.record_button);

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.degrees:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "degrees").commit();
                        // Each coordinate choice commits the preference, sets coordinateFormat and
                        // rewrites any open marker bubble in the new format.
                        coordinateFormat="degrees";
                        updateMarkerPositions();
                        break;
                    case R.id.deg_min:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat="degmin";
                        updateMarkerPositions();
                        break;
                    case R.id.deg_min_sec:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat="degminsec";
                        updateMarkerPositions();
                        break;
                    case R.id.utm:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat="utm";
                        updateMarkerPositions();
                        break;
                    case R.id.osgr:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat="osgr";
                        updateMarkerPositions();
                        break;
                    case R.id.mgrs:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat="mgrs";
                        updateMarkerPositions();
                        break;
                    case R.id.us:
                        //Update the unit system.
                        unitSystem = "U.S.";
                        // Unit changes rewrite the trail total, the measuring readout and the
                        // scale bar units.
                        preferences.edit().putString("unit_pref", "U.S.").commit();
                        updateTotalDistanceView();
                        updateDistanceView();
                        try {
                            if (measuringToolSet == 1) {
                                updateDistanceView();
                            }
                        } catch (Exception e) {
                        }
                        updateUnits();
                        break;
                    case R.id.metric:
                        //Update the unit system.
                        unitSystem = "S.I.";
                        preferences.edit().putString("unit_pref", "S.I.").commit();
                        updateTotalDistanceView();
                        updateDistanceView();
                        try {
                            if (measuringToolSet == 1) {
                                updateDistanceView();
                            }
                        } catch (Exception e) {
                        }
                        updateUnits();
                        break;
                    case R.id.nautical:
                        //Update the unit system.
                        unitSystem = "Nautical";
                        preferences.edit().putString("unit_pref", "Nautical").commit();
                        updateTotalDistanceView();
                        updateDistanceView();
                        try {
                            if (measuringToolSet == 1) {
                                updateDistanceView();
                            }
                        } catch (Exception e) {
                        }
                        updateUnits();
                        break;
                    case R.id.font_size:
                        new FontSizeSlider(OsmdroidTrailII.this, OsmdroidTrailII.this, menu_dots, (TextView) findViewById(R.id.trail_title), (TextView) findViewById(R.id.trail_statistics), null).showFontSizeDialog();
                        break;
                    case R.id.create_waypoint:
                        showSaveWaypointDialog();
                        break;
                    case R.id.profile:
                        // The profile needs either stored altitudes or a network connection for
                        // lookups. A first-row Altitude above -1000 counts as stored.
                        boolean altitudeInProfile = false;
                        if (hasAltitude) {
                            if (database == null || !database.isOpen()) {
                                database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                            }

                            Cursor cursor = database.rawQuery(
                                    "SELECT Name, Lat, Lng, Altitude FROM " + tableName, null);
                            if (cursor.moveToFirst()) {
                                float altitude = cursor.getFloat(cursor.getColumnIndex("Altitude"));
                                if (altitude > -1000) {
                                    altitudeInProfile = true;
                                }
                            }
                            cursor.close();
                        }
                        if (!isNetworkConnected() && !altitudeInProfile) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OsmdroidTrailII.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.internet_connection_required);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        } else if (trailPoints.size() < 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OsmdroidTrailII.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.trail_is_too_short);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        } else {
                            Intent intent = new Intent(OsmdroidTrailII.this, GraphScreen.class);
                            // encodedTrailPath and the thinned count come from onResume.
                            // pointsThinned tells GraphScreen whether points were dropped.
                            intent.putExtra("googleLatLngString", encodedTrailPath);
                            intent.putExtra("trimmedTrailSize", displayMode);
                            intent.putExtra("trailName", trailName);
                            intent.putExtra("trailWasTrimmed", pointsThinned);
                            intent.putExtra("tableName", tableName);
                            startActivity(intent);
                        }
                        break;
                    case R.id.record_button:
                        toggleTrailRecording();
                        break;
                    case R.id.map_all_trails:
                        startTrailLoad();
                        break;
                }
                // After any entry except font size, the last fix is replayed through the listener
                // so overlays and texts reflect the change at once.
                if (item.getItemId() != R.id.font_size) {

                    if (lastLocation != null && locationListener != null) {
                        //update the map with any changes!
                        locationListener.onLocationChanged(lastLocation);
                    }
                }
                return true;
            }
        });

        //See the hack below.
        menu_dots.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                //Force the popup menu to show icons through reflection.
                try
                {
                    // Finds PopupMenu's private mPopup helper and calls its setForceShowIcon(true)
                    // by reflection. If any step throws, the stack trace is printed and the menu
                    // shows without icons.
                    Field[] fields = pm.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(pm);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", new Class[] { boolean.class });
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The record entry's title and icon follow isRecording each time the menu opens.
                if (isRecording) {
                    menuItem.setTitle(getString(R.string.stop_recording));
                    menuItem.setIcon(R.drawable.trail_map_stop_record_button);
                } else {
                    menuItem.setTitle(getString(R.string.add_to_trail));
                    menuItem.setIcon(R.drawable.trail_map_record_button);
                }
                pm.show();
            }
        });

        settingsIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


                // The settings dialog is built anew on each click and reads the current
                // preferences, so every switch starts from the stored value.
                final Dialog d = new Dialog(OsmdroidTrailII.this);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.osmdroid_map_settings_dialog_layout);
                d.setCancelable(true);

                if (!compassEnabled) {
                    d.findViewById(R.id.switch_holder6).setVisibility(View.GONE);
                }

                final SwitchCompat mapRotates = (SwitchCompat) d.findViewById(R.id.switch_map_rotates);
                final TextView mapRotatesText = (TextView) d.findViewById(R.id.switch_map_rotates_text_right);
                mapRotates.setTrackResource(R.drawable.switch_track);
                mapOrientation = preferences.getInt("map_orientation", 0);
                if (mapOrientation == 1) {
                    mapRotates.setChecked(true);
                    mapRotatesText.setTextColor(0xFF00FF00);
                } else {
                    mapRotates.setChecked(false);
                    mapRotatesText.setTextColor(0xFF757575);
                }

                mapRotates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        if (isChecked) {
                            mapRotatesText.setTextColor(0xFF00FF00);
                            // Heading-up stores both orientation preferences, removes the arrow
                            // view and prepares a centered heading marker. onLocationChanged adds
                            // the marker to the overlays on the next fix, and the replay below
                            // triggers that at once when a fix exists.
                            preferences.edit().putInt("map_orientation", 1).commit();
                            preferences.edit().putString("orientation_pref", "heading_up").commit();
                            mapOrientation = 1;

                            if (arrowOverlay != null) {
                                mapView.removeView(arrowOverlay);
                            }

                            if (headingMarker == null) {
                                headingMarker = new Marker(mapView);
                                headingMarker.setInfoWindow((MarkerInfoWindow) null);
                                headingMarker.setIcon(getResources().getDrawable(R.drawable.here_on));
                                headingMarker.setAnchor(0.5f, 0.5f);
                            }

                            if (lastLocation != null && locationListener != null) {
                                //update the map with any changes!
                                locationListener.onLocationChanged(lastLocation);
                            }
                        } else {
                            // North-up stops any rotation animation, resets map and needle
                            // rotation to 0, and drops the heading marker so the arrow view
                            // returns on the next fix.
                            mapRotatesText.setTextColor(0xFF757575);
                            preferences.edit().putInt("map_orientation", 0).commit();
                            preferences.edit().putString("orientation_pref", "north_up").commit();
                            mapOrientation = 0;

                            if (mapView != null) {
                                mapView.getController().stopAnimation(false);
                                mapView.clearAnimation();
                                mapView.setMapOrientation(0);
                                mapView.invalidate();

                                if (arrowView != null) {
                                    arrowView.clearAnimation();
                                    arrowView.setRotation(0);
                                    currentRotation = 0;
                                }
                            }

                            if (headingMarker != null && overlayList.contains(headingMarker)) {
                                overlayList.remove(headingMarker);
                                mapView.invalidate();
                                headingMarker = null;
                            }

                            if (lastLocation != null && locationListener != null) {
                                //update the map with any changes!
                                locationListener.onLocationChanged(lastLocation);
                            }
                        }
                    }
                });

                final SwitchCompat measuringTool = (SwitchCompat) d.findViewById(R.id.switch_measuring_tool_1);
                measuringTool.setTrackResource(R.drawable.switch_track);
                final TextView measuringTextOn = (TextView) d.findViewById(R.id.switch_measuring_tool_1_text_right);
                if (measuringToolSet == 1) {
                    measuringTool.setChecked(true);
                    measuringTextOn.setTextColor(0xFF00FF00);
                } else {
                    measuringTool.setChecked(false);
                    measuringTextOn.setTextColor(0xFF757575);
                }
                measuringTool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        if (isChecked) {
                            measuringTextOn.setTextColor(0xFF00FF00);
                            // Turning the tool on shows the reticule and the readout. The line
                            // itself is drawn by updateMeasurement.
                            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                            distanceReport.setVisibility(View.VISIBLE);
                            measuringToolSet = 1;
                            preferences.edit().putInt("tool_set", 1).commit();
                            updateDistanceView();

                            if (mapView != null) {
                                mapView.invalidate();
                            }
                        } else {
                            measuringTextOn.setTextColor(0xFF757575);
                            measuringToolSet = 0;
                            if (mapView != null) {
                                mapView.getOverlays().remove(measuringOverlay);
                                mapView.invalidate();
                            }
                            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                            distanceReport.setVisibility(View.INVISIBLE);
                            preferences.edit().putInt("tool_set", 0).commit();
                        }
                    }
                });

                final SwitchCompat markerAnimations = (SwitchCompat) d.findViewById(R.id.switch_map_animations);
                markerAnimations.setTrackResource(R.drawable.switch_track);
                final TextView animationMessage = (TextView) d.findViewById(R.id.switch_map_animations_text_right);
                // The switch means "animations off". It is checked when marker_animation_pref is
                // false, and its change handler stores the inverse.
                arrowFlag = preferences.getBoolean("marker_animation_pref", true);
                if (arrowOverlay != null) {
                    arrowOverlay.pulseEnabled = arrowFlag;
                }
                if (arrowFlag) {
                    markerAnimations.setChecked(false);
                    animationMessage.setTextColor(0xFF757575);
                } else {
                    markerAnimations.setChecked(true);
                    animationMessage.setTextColor(0xFF00FF00);
                }
                markerAnimations.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        preferences.edit().putBoolean("marker_animation_pref", !isChecked).commit();
                        arrowFlag = !isChecked;
                        if (arrowOverlay != null) {
                            arrowOverlay.pulseEnabled = !isChecked;
                        }
                        if (isChecked) {
                            animationMessage.setTextColor(0xFF00FF00);
                        } else {
                            animationMessage.setTextColor(0xFF757575);
                        }
                    }
                });

                final SwitchCompat mapRotation = (SwitchCompat) d.findViewById(R.id.switch_controls);
                mapRotation.setTrackResource(R.drawable.switch_track);
                boolean checked = preferences.getBoolean("magnetic_map_control", false);
                if (checked) {
                    mapRotation.setChecked(true);
                }

                mapRotation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        // Rate 1 is SENSOR_DELAY_GAME. registerListener's return value decides
                        // whether the accelerometer and magnetometer fallback is needed.
                        magneticMapControl = isChecked;
                        preferences.edit().putBoolean("magnetic_map_control", isChecked).commit();

                        if (arrowView != null) {
                            arrowView.clearAnimation();
                            arrowView.setRotation(0);
                            currentRotation = 0;
                        }

                        if (isChecked) {
                            if (rotationSensor != null) {
                                isTracking = sensorManager.registerListener(OsmdroidTrailII.this, rotationSensor, 1);
                            }

                            //Fall back to the accelerometer and magnetometer when the rotation sensor is not registered.
                            if (!isTracking) {
                                sensorManager.registerListener(OsmdroidTrailII.this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                                sensorManager.registerListener(OsmdroidTrailII.this, magnetometerSensor, SensorManager.SENSOR_DELAY_UI);
                            }

                            // The compass group fades in only if it was not already drawing.
                            if (!compassView.drawingEnabled) {
                                compassView.drawingEnabled = true;
                                animateOverlays(true, false, 500);
                            }
                        } else {
                            // unregisterListener(this) drops every sensor, whichever path was
                            // registered.
                            sensorManager.unregisterListener(OsmdroidTrailII.this);
                            if (mapView != null) {
                                mapView.getController().stopAnimation(false);
                                mapView.clearAnimation();
                                mapView.setMapOrientation(0);
                                mapView.invalidate();

                                if (compassView.drawingEnabled) {
                                    animateOverlays(false, false, 500);
                                }
                            }
                        }
                    }
                });

                d.show();
                d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        });

        // Added after the tile overlays so the trail draws above them.
        trailOverlay = new TrailOverlay(this);

        overlayList.add(trailOverlay);
        if (savedInstanceState != null) {
            // Restores shown waypoints and every trail added earlier, each loaded by its own
            // background task.
            boolean loadMarkers = savedInstanceState.getBoolean("showMarkers", false);
            if (loadMarkers) {
                backgroundTask = new MarkerLoadTask(this);
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            addedTrailNames = savedInstanceState.getStringArrayList("addedTrails");
            if (addedTrailNames != null && addedTrailNames.size() > 0) {
                for (String testName : addedTrailNames) {
                    addTrailTask = new PointLoadTask(this, testName);
                    addTrailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Replays a restored fix once after the first layout, when the map knows its size,
                // so the arrow and heading marker can be placed. The listener then removes itself.
                if (firstLayout && longitude != 999 && latitude != 999) {
                    Location location = new Location("GPS_WPN");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setBearing(0);
                    locationListener.onLocationChanged(location);
                }

                firstLayout = false;

                ViewTreeObserver observer = mapView.getViewTreeObserver();
                if (observer.isAlive()) {
                    // removeOnGlobalLayoutListener exists from API 16. Earlier releases use the
                    // older method name.
                    if (Build.VERSION.SDK_INT >= 16) {
                        observer.removeOnGlobalLayoutListener(this);
                    } else {
                        observer.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        RadioGroup autoCenterGroup = (RadioGroup) findViewById(R.id.auto_center_radio_group);
        if (autoCenterOn) {
            autoCenterGroup.check(R.id.auto_center_on);
        } else {
            autoCenterGroup.check(R.id.auto_center_off);
        }
        autoCenterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only this radio group writes autoCenterOn. onLocationChanged reads it before
                // each animateTo.
                if (checkedId == R.id.auto_center_on) {
                    autoCenterOn = true;
                } else {
                    autoCenterOn = false;
                }
            }
        });
    }

    /**
     * Reads altitude from GGA sentences on API 24 and later. After a comma split, index 0 is the
     * sentence id, followed by time, latitude, hemisphere, longitude, hemisphere, fix quality,
     * satellites and dilution. Index 9 is altitude in meters above mean sea level. An empty or
     * non-numeric field is skipped; a parsed value also sets altitudeFixed.
     */
    @TargetApi(24)
    private static class GgaAltitudeListener implements OnNmeaMessageListener {

        WeakReference<OsmdroidTrailII> activity;

        public GgaAltitudeListener(OsmdroidTrailII activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaMessage(String message, long timestamp) {
            OsmdroidTrailII thisActivity = activity.get();
            if (thisActivity == null) {
                return;
            }

            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                String[] items = message.split(",");
                // Fewer than ten fields means the sentence has no altitude position to read.
                if (items.length < 10) {
                    return;
                }
                String alt = items[9];
                try {
                    double tmp = Double.parseDouble(alt);
                    thisActivity.altitude2 = tmp;
                    thisActivity.altitudeFixed = true;
                } catch (NumberFormatException e) {
                    //Do nothing with this
                }
            }
        }
    }

    /**
     * Same GGA parsing for releases before API 24, registered through the older
     * GpsStatus.NmeaListener interface.
     */
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {

        WeakReference<OsmdroidTrailII> activity;

        public LegacyNmeaListener(OsmdroidTrailII activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaReceived(long timestamp, String s) {
            OsmdroidTrailII thisActivity = activity.get();
            if (thisActivity == null) {
                return;
            }

            if (s.contains("$GPGGA") || s.contains("$GNGGA")) {
                String[] items = s.split(",");
                if (items.length < 10) {
                    return;
                }
                String alt = items[9];
                try {
                    double tmp = Double.parseDouble(alt);
                    thisActivity.altitude2 = tmp;
                    thisActivity.altitudeFixed = true;
                } catch (NumberFormatException e) {
                    //Do nothing with this
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(contextMenu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Inflates the menu variant with an mbtiles entry only when a .mbtiles file exists, and
        // uses a custom header view for the title.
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
        if (backgroundTask != null) backgroundTask.cancel(true);
        if (thirdBackgroundTask != null) thirdBackgroundTask.cancel(true);
        if (addTrailTask != null) addTrailTask.cancel(true);
        if (backgroundCancelFlag != null) backgroundCancelFlag.closed = true;
        org.osmdroid.tileprovider.MapTileProviderBase tileProvider = (org.osmdroid.tileprovider.MapTileProviderBase) mapView.getTileProvider();
        if (tileProvider != null) {
            tileProvider.setTileSource((org.osmdroid.tileprovider.tilesource.ITileSource) null);
            tileProvider.detach();
        }
        mapView.getOverlays().clear();
        mapView.getOverlayManager().clear();
        if (handler != null && updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the waypoint-loading panel when it is shown, and only then leaves the
        // screen.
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
                // On older releases the NMEA removal method is looked up by reflection. Any
                // failure there is ignored.
                if (Build.VERSION.SDK_INT < 24) {
                    LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class).invoke(locationManager, legacyNmeaListener);
                } else {
                    locationManager.removeNmeaListener(nmeaListener);
                }
            } catch (Exception e) {
            }
        }
        // When a stored position exists, adds the straight distance from it to the latest sampled
        // point (previousLatitude, previousLongitude) to the cross-session total.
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
        // An update with an empty where clause changes every row. While the table is still empty,
        // nothing is written.
        myDB.update("TOTALDISTANCETABLE", distanceValues, "", null);
        myDB.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "TIMETABLE " +
                        "(HOURS INTEGER, " +
                        "MINUTES INTEGER, " +
                        "SECONDS INTEGER);");
        Cursor timeCursor = myDB.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        // TIMETABLE gets its single row inserted the first time and updated on later pauses.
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
        // The timer stops here, and onResume starts a new one from the stored time.
        elapsedTimer.cancel();

        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // In landscape the statistics line is hidden. When the saved map is raster NOAA charts,
        // their warning dialog is shown at startup.
        super.onPostCreate(savedInstanceState);
        Display display;

        // Hide the trail_statistics layout when the device is landscape.
        display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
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
        unitSystem = preferences.getString("unit_pref", "U.S.");
        mapOrientation = preferences.getInt("map_orientation", 0);
        measuringToolSet = preferences.getInt("tool_set", 0);
        arrowFlag = preferences.getBoolean("marker_animation_pref", true);
        if (arrowOverlay != null) {
            arrowOverlay.pulseEnabled = arrowFlag;
        }

        if (measuringToolSet == 1) {
            distanceReport.setVisibility(View.VISIBLE);
            reticule.setVisibility(View.VISIBLE);
        } else {
            distanceReport.setVisibility(View.INVISIBLE);
            reticule.setVisibility(View.INVISIBLE);
        }

        // The heading marker is created in heading-up mode and removed in north-up mode, matching
        // what the settings switch does.
        if (mapOrientation == 1) {
            if (arrowOverlay != null) mapView.removeView(arrowOverlay);
            if (headingMarker == null) {
                headingMarker = new Marker(mapView);
                headingMarker.setInfoWindow((MarkerInfoWindow) null);
                headingMarker.setIcon(getResources().getDrawable(R.drawable.here_on));
                headingMarker.setAnchor(0.5F, 0.5F);
            }
        } else {
            if (headingMarker != null && overlayList.contains(headingMarker)) {
                overlayList.remove(headingMarker);
                mapView.invalidate();
                headingMarker = null;
            }
        }

        // The preference must hold an integer string. It sets the GPS interval and the sampling
        // arithmetic in onLocationChanged.
        gpsSamplingFrequency = Integer.parseInt(preferences.getString("gps_sampling_frequency_pref", "1000"));
        // Dispatch an initial touch event
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // A synthetic ACTION_DOWN makes handleTouch show the controls and schedule their fade.
        // This happens when more than 2750 ms have passed since the last recorded press, as on the
        // first resume.
        handleTouch(event);
        event.recycle();
        try {
            // minDistance 0 asks for every fix at the chosen interval. Exceptions, such as a
            // missing location permission, are swallowed and leave the screen without fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsSamplingFrequency, 0, locationListener);
            if (Build.VERSION.SDK_INT < 24) {
                LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class).invoke(locationManager, legacyNmeaListener);
            } else {
                locationManager.addNmeaListener(nmeaListener);
            }
        } catch (Exception e) {
        }
        sensorsReady = true;
        magneticMapControl = preferences.getBoolean("magnetic_map_control", false);
        boolean magnetReady = false;
        // The rotation vector at game rate is tried first; the accelerometer and magnetometer at
        // UI rate are the fallback. If neither registers, map control is switched off for this
        // session.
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
        if (myDB == null || !myDB.isOpen()) {
            myDB = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        // Runs once per activity instance, guarded by distanceComputed. It thins the points for
        // the profile link, sums the full unthinned path and shows the total.
        if (trailPoints.size() > 1 && !distanceComputed) {
            CopyOnWriteArrayList<GeoPoint> thinnedPoints = new CopyOnWriteArrayList<GeoPoint>();
            thinnedPoints = thinPoints(trailPoints);
            displayMode = thinnedPoints.size();

            // Construct nice looking strings for total distance, based on the unit system
            String unitString = preferences.getString("unit_pref", "U.S.");
            computedTrailDistance = 0;
            GeoPoint point = null;
            boolean isFirst = true;
            // Walks consecutive pairs. For points A, B, C it adds A–B, then B–C, carrying the
            // second point of each pair over as the first of the next.
            for (Iterator<GeoPoint> it = trailPoints.iterator(); it.hasNext(); ) {
                if (isFirst) {
                    point = it.next();
                    isFirst = false;
                }
                double point1Lat = (double) point.getLatitudeE6() / 1E6;
                double point1Lng = (double) point.getLongitudeE6() / 1E6;
                if (it.hasNext()) {
                    point = it.next();
                    double point2Lat = (double) point.getLatitudeE6() / 1E6;
                    double point2Lng = (double) point.getLongitudeE6() / 1E6;
                    computedTrailDistance += GeoMath.distanceMeters(point1Lat, point1Lng, point2Lat, point2Lng);
                }
            }
            // The thinned path is encoded with PolylineEncoder, then URL-encoded as UTF-8, and
            // later passed to GraphScreen as googleLatLngString. If encoding fails, the unencoded
            // string is kept.
            encodedTrailPath = PolylineEncoder.encode(thinnedPoints, 10);
            try {
                encodedTrailPath = URLEncoder.encode(encodedTrailPath, "UTF-8");
            } catch (Exception e) {

            }
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(3);
            String distanceString;
            if (unitString.equals("S.I.")) {
                // Rounds to four decimals before formatting. 12345.6 m becomes 12.3456 km, and
                // NumberFormat's default of at most three fraction digits shows "12.346 km".
                Double d = (double) Math.round((computedTrailDistance / 1000) * 10000);
                d /= 10000;
                distanceString = nf.format(d) + " km";
            } else if (unitString.equals("U.S.")) {
                // 0.000621371 miles per meter here, and 0.000539957 nautical miles per meter in
                // the next branch.
                Double d = (double) Math.round(computedTrailDistance * 0.000621371 * 10000);
                d /= 10000;
                distanceString = nf.format(d) + " mi";
            } else {
                Double d = (double) Math.round(computedTrailDistance * 0.000539957 * 10000);
                d /= 10000;
                distanceString = nf.format(d) + " M";
            }
            // totalDistance drops the fractional meters while baseDistance keeps them.
            // onLocationChanged adds segmentTotal to baseDistance to get the running total.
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
        // Stored totals are read back. The stored position seeds the previous-point fields only
        // when no position is held yet.
        if (distanceCursor.moveToFirst()) {
            totalDistance2 = distanceCursor.getDouble(distanceCursor.getColumnIndex("TotalDistance"));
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
        // 999999999 ms at one tick per second is about 11.6 days of ticks.
        elapsedTimer = new ElapsedTimer(999999999, 1000, this);
        elapsedTimer.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves what onCreate restores. The marker button's tag decides whether waypoints are
        // reloaded on recreation.
        if (mapView != null) {
            bundle.putDouble("zoom_level", mapView.getZoomLevelDouble());
            bundle.putBoolean("usingMbTiles", usingMbTiles);
            GeoPoint g = (GeoPoint) mapView.getMapCenter();
            double centerLatitude = g.getLatitude();
            double centerLongitude = g.getLongitude();
            bundle.putDouble("centerLat", centerLatitude);
            bundle.putDouble("centerLng", centerLongitude);
            bundle.putString("lastMapSelection", lastMapSelection);
            bundle.putBoolean("autoCenterOn", autoCenterOn);
            bundle.putDouble("myLatitude", latitude);
            bundle.putDouble("myLongitude", longitude);
            View showhidebutton = findViewById(R.id.show_hide_markers_button);
            String showHide = (String) showhidebutton.getTag();
            boolean showingMarkers;
            if (showHide.equals("showing")) {
                showingMarkers = true;
            } else {
                showingMarkers = false;
            }
            bundle.putBoolean("showMarkers", showingMarkers);
            if (addedTrailNames != null) bundle.putStringArrayList("addedTrails", addedTrailNames);
            // trailTableInProgress and mayResumeRecording are stored under the keys that onCreate
            // reads into nameOfTrailTableInProgress and mayResumeRecordingWithoutExiting.
            bundle.putString("nameOfTrailTableInProgress", trailTableInProgress);
            bundle.putBoolean("mayResumeRecordingWithoutExiting", mayResumeRecording);
            bundle.putString("tableNameFromExtras", tableNameFromExtras);
            bundle.putString("trailNameFromExtras", trailNameFromExtras);
            bundle.putString("waypointName", waypointName);
            bundle.putBoolean("waypointPictureTaken", waypointPictureTaken);
            bundle.putString("pathToPictureFile", pathToPictureFile);
        }
    }


	/**
	 * Shows distance and bearing from the current fix to the map center in the chosen units, with
	 * the bearing rounded to whole degrees. Nothing changes before a fix.
	 */
	private void updateDistanceView() {
		if (mapView == null) return;
		if (latitude != 999 && longitude != 999) {
			mapCenter = (GeoPoint) mapView.getMapCenter();
			double lat1 = currentPoint.getLatitude();
			double lng1 = currentPoint.getLongitude();
			double lat2 = mapCenter.getLatitude();
			double lng2 = mapCenter.getLongitude();
			double d = GeoMath.distanceMeters(lat1, lng1, lat2, lng2);
			double b = GeoMath.bearingDegrees(lat1, lng1, lat2, lng2);
			b = Math.round(b);
			String bearingString = (int) b + "\u00B0";
			String distanceString;
			if (unitSystem.equals("S.I.")) {
				d = DisplayUtils.metersToKilometers(d);
				distanceString = distanceFormat.format(d) + " km";
			} else if (unitSystem.equals("U.S.")) {
				d = DisplayUtils.metersToMiles(d);
				distanceString = distanceFormat.format(d) + " mi";
			} else {
				d = DisplayUtils.metersToNauticalMiles(d);
				distanceString = distanceFormat.format(d) + " M";
			}
			distanceString = distanceString + "\n" + bearingString;
			distanceReport.setText(distanceString);
		}
	}

	private void updateTotalDistanceView() {
		// Formats totalDistance, held in meters, with DisplayUtils for the current unit system.
		// Any system other than U.S. or S.I. falls to nautical miles.
		if (totalDistanceView == null) return;
		String totalString = unitSystem.equals("U.S.") ? DisplayUtils.formatMiles(totalDistance) + " mi"
				: unitSystem.equals("S.I.") ? DisplayUtils.formatKilometers(totalDistance) + " km"
				: DisplayUtils.formatNauticalMiles(totalDistance) + " M";
		totalDistanceView.setText(totalString);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mapView == null) return;
		if (compassView == null) return;
		if (!sensorsReady) return;
		// Any sensor event clears the arrow's dot mode so it shows a direction.
		if (arrowOverlay != null) {
			arrowOverlay.dotMode = false;
		}
		final long now = SystemClock.elapsedRealtime();
		// the declination is computed once, as soon as position and altitude are known
		if (latitude != 999 && longitude != 999 && altitude != -999 && !compassReady) {
			// The declination is fixed at the first suitable reading. compassReady is set here and
			// not reset afterwards in this activity.
			long millis = new Date().getTime();
			geomagneticField = new GeomagneticField((float) latitude, (float) longitude, altitude, millis);
			compassAzimuth = Math.round(geomagneticField.getDeclination());
			compassReady = true;
		}
		if (rotationSensor != null && isTracking) {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// The values are cloned because the platform may reuse the event's array for later
				// events.
				rotationVector = event.values.clone();
			}
			if (rotationVector == null) return;
			final float[] RM = new float[16];
			final float[] R = new float[16];
			final float[] values = new float[3];
			SensorManager.getRotationMatrixFromVector(RM, rotationVector);
			// Remaps the rotation matrix for the display rotation, so the azimuth is measured from
			// the top of the screen as the user holds it.
			switch (display.getRotation()) {
				case Surface.ROTATION_0:
					System.arraycopy(RM, 0, R, 0, R.length);
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(RM,
							SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
							R);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(RM,
							SensorManager.AXIS_MINUS_X,
							SensorManager.AXIS_MINUS_Y,
							R);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(RM,
							SensorManager.AXIS_MINUS_Y,
							SensorManager.AXIS_X,
							R);
					break;
			}
			SensorManager.getOrientation(R, values);
			// 57.29578 is 180/π. A negative azimuth gains 360, so -90 degrees becomes 270.
			if(values[0] < 0) {
				azimuthHistory[1] = (57.29578F * values[0]) + 360f;
			}
			else {
				azimuthHistory[1] = 57.29578F * values[0];
			}
			if (mapOrientation == 0) {
				if (headingMode.equals("trueheading") && latitude != 999) {
					if (headingMode.equals("trueheading") && latitude != 999) {
						// True heading is magnetic azimuth plus declination. For 100 degrees with
						// a declination of 8, the arrow and compass show 108.
						float rotateMe = azimuthHistory[1] + compassAzimuth;
						if (arrowOverlay != null) arrowOverlay.setBearing(rotateMe);
						compassView.setHeading(rotateMe, 0);
					}
				}
				else {
					float rotateMe = azimuthHistory[1];
					if (arrowOverlay != null) arrowOverlay.setBearing(rotateMe);
					compassView.setHeading(rotateMe, 0);
				}
			} else {
				if (arrowOverlay != null) arrowOverlay.setBearing(0);
				if (mapView != null) {
					if (headingMode.equals("trueheading") && latitude != 999) {
						if (headingMode.equals("trueheading") && latitude != 999) {
							float azimuth = azimuthHistory[1] + compassAzimuth;
							// The map rotation animation restarts at most every 1500 ms and runs
							// 500 ms linearly, while the compass and needle update on every event.
							if (now - lastAnimationTime > 1500) {
								Animation animation = new MapRotateAnimation(mapView, azimuth * -1.0f);
								animation.setFillAfter(true);
								animation.setDuration(500);
								animation.setInterpolator(new LinearInterpolator());
								mapView.startAnimation(animation);
								lastAnimationTime = now;
							}
							compassView.setHeading(azimuth, 0);
							if (arrowView != null) {
								arrowView.setRotation(azimuth * -1.0f);
								currentRotation = azimuth * -1.0f;
							}
						}
					}
					else {
						float azimuth = azimuthHistory[1];
						if (now - lastAnimationTime > 1500) {
							mapView.getController().stopAnimation(false);
							Animation animation = new MapRotateAnimation(mapView, azimuth * -1.0f);
							animation.setFillAfter(true);
							animation.setDuration(500);
							animation.setInterpolator(new LinearInterpolator());
							mapView.startAnimation(animation);
							lastAnimationTime = now;
						}
						if (arrowView != null) {
							arrowView.setRotation(azimuth * -1.0f);
							currentRotation = azimuth * -1.0f;
						}
						compassView.setHeading(azimuth, 0);
					}
				}
			}
			azimuthHistory[0] = azimuthHistory[1];
		} else {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Each sensor type updates only its own filtered array. The rotation matrix needs
				// both arrays.
				accelValues = lowPassFilter(event.values.clone(), accelValues);
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magValues = lowPassFilter(event.values.clone(), magValues);
			}
			if (accelValues == null || magValues == null) return;
			final float[] R = new float[9];
			final float[] I = new float[9];
			float[] R2 = new float[9];
			// getRotationMatrix returns false when the readings are unusable, for example in free
			// fall, and the event is then skipped.
			if (SensorManager.getRotationMatrix(R, I, accelValues, magValues)) {
				switch (display.getRotation()) {
					case Surface.ROTATION_0:
						R2 = R.clone();
						break;
					case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
								R2);
						break;
					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_MINUS_X,
								SensorManager.AXIS_MINUS_Y,
								R2);
						break;
					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_MINUS_Y,
								SensorManager.AXIS_X,
								R2);
						break;
				}
				float R3[] = new float[3];
				SensorManager.getOrientation(R2, R3);
				// The azimuth stays in radians here. Negative values gain 2π, and the conversions
				// below multiply by 180/π.
				azimuthHistory[1] = R3[0];
				if (azimuthHistory[1] < 0) {
					float holder = (float) (2 * Math.PI + azimuthHistory[1]);
					azimuthHistory[1] = holder;
				}
				if (mapOrientation == 0) {
					if (headingMode.equals("trueheading") && latitude != 999) {
						if (headingMode.equals("trueheading") && latitude != 999) {
							float rotateMe = (float) (azimuthHistory[1] * 180 / Math.PI + compassAzimuth);
							if (arrowOverlay != null) arrowOverlay.setBearing(rotateMe);
							compassView.setHeading(rotateMe, 0);
						}
					}
					else {
						float rotateMe = (float) (azimuthHistory[1] * 180 / Math.PI);
						if (arrowOverlay != null) arrowOverlay.setBearing(rotateMe);
						compassView.setHeading(rotateMe, 0);
					}
				} else {
					if (arrowOverlay != null) arrowOverlay.setBearing(0);
					if (mapView != null) {
						if (headingMode.equals("trueheading") && latitude != 999) {
							if (headingMode.equals("trueheading") && latitude != 999) {
								float azimuth = (float) (azimuthHistory[1] * 180 / Math.PI + compassAzimuth);
								if (now - lastAnimationTime > 1500) {
									Animation animation = new MapRotateAnimation(mapView, azimuth * -1.0f);
									animation.setFillAfter(true);
									animation.setDuration(500);
									animation.setInterpolator(new LinearInterpolator());
									mapView.startAnimation(animation);
									lastAnimationTime = now;
								}
								compassView.setHeading(azimuth, 0);
								if (arrowView != null) {
									arrowView.setRotation(azimuth * -1.0f);
									currentRotation = azimuth * -1.0f;
								}
							}
						}
						else {
							float azimuth = (float) (azimuthHistory[1] * 180 / Math.PI);
							if (now - lastAnimationTime > 1500) {
								mapView.getController().stopAnimation(false);
								Animation animation = new MapRotateAnimation(mapView, azimuth * -1.0f);
								animation.setFillAfter(true);
								animation.setDuration(500);
								animation.setInterpolator(new LinearInterpolator());
								mapView.startAnimation(animation);
								lastAnimationTime = now;
							}
							if (arrowView != null) {
								arrowView.setRotation(azimuth * -1.0f);
								currentRotation = azimuth * -1.0f;
							}
							compassView.setHeading(azimuth, 0);
						}
					}
				}
				azimuthHistory[0] = azimuthHistory[1];
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void openOptionsMenu() {
		// On screens whose size bits exceed LARGE, screenLayout reads as LARGE for the duration of
		// the super call and is then restored.
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	public void showHideMarkers(View v) {
		// The view's tag holds the state. "showing" hides all markers and closes their bubbles;
		// otherwise existing markers are re-enabled, or MarkerLoadTask loads them if none have
		// been loaded yet.
		if (markerList == null || mapView == null) return;
		if (((String) v.getTag()).equals("showing")) {
			if (markerList.size() > 0) {
				for (Marker marker : markerList) {
					marker.setEnabled(false);
					marker.getInfoWindow().close();
				}
				mapView.invalidate();
			}
			v.setTag("hiding");
		} else {
			if (markerList.size() > 0) {
				for (Marker marker : markerList) {
					marker.setEnabled(true);
				}
				mapView.invalidate();
			} else {
				if (backgroundTask != null) backgroundTask.cancel(true);
				backgroundTask = new MarkerLoadTask(this);
				backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			v.setTag("showing");
		}
	}

	public void showHideTrails(View view) {
		// A new add-trail dialog replaces any open one, whose closed flag is set first. Dismissal
		// clears the reference.
		if (mapView == null) return;
		if (backgroundCancelFlag != null) backgroundCancelFlag.closed = true;
		backgroundCancelFlag = new AddTrailDialog2(this, mapView);
		backgroundCancelFlag.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				backgroundCancelFlag = null;
			}
		});
		backgroundCancelFlag.show();
	}

	public void showInfoToast(View v) {
		// Shows a long toast naming the touched indicator, positioned near it. An unknown view
		// shows an empty toast with gravity 0.
		int horizontalOffset = DisplayUtils.dpToPx(32.0F, this);
		int verticalOffset = findViewById(R.id.map_container).getTop() + DisplayUtils.dpToPx(4.0F, this);
		int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		String text;
		switch (v.getId()) {
			case R.id.linear_compass_bevel:
				// The bevel is explained only while the compass shows travel direction.
				if (!compassView.showsTravelDirection) return;
				text = getString(R.string.direction_of_travel).toUpperCase();
				gravity = Gravity.TOP | Gravity.LEFT;
				break;
			case R.id.my_cooridnates:
				text = getString(R.string.your_current_position).toUpperCase();
				verticalOffset = DisplayUtils.dpToPx(40.0F, this);
				horizontalOffset = 0;
				break;
			case R.id.north_indicator:
				text = getString(R.string.map_orientation).toUpperCase();
				horizontalOffset = 0;
				break;
			default:
				text = "";
				gravity = 0;
				break;
		}
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(gravity, horizontalOffset, verticalOffset);
		toast.show();
	}

	public void zoomIn(View v) {
		if (mapView == null) return;
		mapView.getController().zoomIn();
	}

	public void zoomOut(View v) {
		if (mapView == null) return;
		mapView.getController().zoomOut();
	}

	private Drawable createLocationIcon() {
		// Builds the heading-up dot used when no bearing is available: a 20 dp yellow disc under a
		// blue disc of radius diameter/2.4. At 60 px the outer radius is 30 and the inner 25,
		// leaving a 5 px yellow ring.
		int diameter = DisplayUtils.dpToPx(20.0F, this);
		Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint yellow = new Paint();
		yellow.setAntiAlias(true);
		yellow.setColor(Color.YELLOW);
		yellow.setAlpha(255);

		Paint blue = new Paint();
		blue.setAntiAlias(true);
		blue.setColor(Color.BLUE);
		blue.setAlpha(255);

		int half = diameter / 2;
		canvas.drawCircle(half, half, half, yellow);

		float radius = diameter / 2.4f;
		canvas.drawCircle(half, half, radius, blue);

		return new BitmapDrawable(getResources(), bitmap);
	}

	private void updateMarkerPositions() {
		// Only markers with an open bubble are rewritten. Others get the new format when they are
		// next tapped.
		if (markerList != null && markerList.size() != 0) {
			for (Marker marker : markerList) {
				if (marker.isInfoWindowShown()) {
					marker.getInfoWindow().close();
					GeoPoint mp = marker.getPosition();
					marker.setSnippet(formatCoordinates(mp.getLatitude(), mp.getLongitude()));
					marker.showInfoWindow();
				}
			}
		}
	}

	private void showOffMapDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.current_position);
		builder.setMessage(R.string.position_not_on_this_map);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void startTrailLoad() {
		// Cancels any earlier all-trails load before starting a new one.
		if (thirdBackgroundTask != null) thirdBackgroundTask.cancel(true);
		thirdBackgroundTask = new TrailLoadTask(this);
		thirdBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public boolean hasMbtilesFiles() {
		// True when the app's external mbtiles folder holds a file whose name ends in "mbtiles".
		// False when storage is not mounted.
		if (!Environment.getExternalStorageState().equals("mounted")) return false;
		File mbtilesDir = getExternalFilesDir("mbtiles");
		if (mbtilesDir != null && mbtilesDir.exists() && mbtilesDir.list() != null
				&& mbtilesDir.list().length != 0) {
			String[] fileNames = mbtilesDir.list();
			for (String fileName : fileNames) {
				if (fileName.endsWith("mbtiles")) return true;
			}
		}
		return false;
	}


    public void toggleTrailRecording() {
        // Starts or stops background trail recording into tableName; both need a fix and a
        // selectedPoint. Starting refuses in power-saver mode and when the fix is 50 m or more
        // from the trail's last point; otherwise it marks ActiveTable, sets the background flag
        // and starts TrailRecordingService. Stopping reverses these steps and remembers the table
        // for resuming.
        if (database == null || database.isOpen() == false) {
            database = openOrCreateDatabase("waypointDb", 0, null);
        }


        if (latitude != 999 && selectedPoint != null) {
            if (isRecording == false) {
                //start recording
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        PowerManager pwrm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (pwrm.isPowerSaveMode()) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setIcon(R.drawable.icon);
                            builder.setTitle(R.string.warning);
                            builder.setMessage(R.string.turn_off_power_saver);
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                    dialog.dismiss();
                                    startActivity(intent);
                                }
                            });
                            builder.show();
                            return;
                        }
                    } catch (Exception ex) {
                    }
                }

                // The target is the newest trail point, including points appended during this
                // session.
                if (trailPoints != null && trailPoints.size() > 1) {
                    selectedPoint = trailPoints.get(trailPoints.size() - 1);

                }
                if (mayResumeRecording == true) {
                    tableName = trailTableInProgress;
                }


                hasAltitude = TrailListDialog.tableHasColumn(tableName, "Altitude", database, this);

                double distance = GeoMath.distanceMeters(latitude, longitude, selectedPoint.getLatitude(), selectedPoint.getLongitude());
                // A fix 42 m from the end starts recording. At 50 m or more, the too-far dialog is
                // shown instead.
                if (distance < 50) {
                    SharedPreferences background = getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = background.edit();
                    edit.putBoolean("InProgress", true);
                    edit.commit();
                    isRecording = true;
                    if (hasAltitude) {
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
                    } else {
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
                    }
                    database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");


                    // ActiveTable holds one row. It is inserted when the table is empty; otherwise
                    // every row is updated to this table with Recording 1.
                    Cursor c = database.rawQuery("SELECT TableName FROM ActiveTable", null);
                    if (c.getCount() == 0) {
                        database.execSQL("INSERT INTO ActiveTable Values('" + tableName + "',1)");
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("TableName", tableName);
                        values.put("Recording", 1);
                        database.update("ActiveTable", values, "", null);
                    }
                    c.close();
                    activeTable = tableName;

                    double firstLng = 999;
                    double firstLat = 999;

                    Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);
                    // After moveToLast the values come from the last row, in microdegrees. An
                    // empty table leaves 999, which divides to 0.000999.
                    if (cursor.moveToFirst()) {
                        cursor.getString(cursor.getColumnIndex("Name"));
                        cursor.moveToLast();

                        firstLat = cursor.getDouble(cursor.getColumnIndex("Lat"));
                        firstLng = cursor.getDouble(cursor.getColumnIndex("Lng"));

                    }
                    cursor.close();


                    Intent serviceIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("tableName", tableName);
                    bundle.putString("trailName", trailName);
                    bundle.putDouble("firstLat", firstLat / 1000000);
                    bundle.putDouble("firstLng", firstLng / 1000000);
                    serviceIntent.putExtras(bundle);
                    serviceIntent.setClassName(getApplicationContext(), "com.torlenex.android.polarisnavigation.TrailRecordingService");
                    // startForegroundService exists from API 26. Older releases use startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }

                    Toast trailWarning = Toast.makeText(this, getString(R.string.gps_recording_trail), Toast.LENGTH_LONG);
                    trailWarning.show();
                } else {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.trail_end_to_far);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();

                }


            } else {
                //disable recording
                isRecording = false;
                // Remembers this table so the next start resumes it through mayResumeRecording.
                trailTableInProgress = tableName;
                mayResumeRecording = true;
                Intent broadcastIntent = new Intent();
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);


                Intent trailServiceIntent = new Intent();
                trailServiceIntent.setClassName(this, "com.torlenex.android.polarisnavigation.TrailRecordingService");
                stopService(trailServiceIntent);

                SharedPreferences background = getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = background.edit();
                edit.putBoolean("InProgress", false);
                edit.commit();
                if (database == null || database.isOpen() == false) {
                    database = openOrCreateDatabase("waypointDb", 0, null);
                }
                Cursor c = database.rawQuery("SELECT Recording FROM ActiveTable", null);
                if (c.getCount() == 0) {
                    database.execSQL("INSERT INTO ActiveTable Values('" + tableName + "',0)");

                } else {

                    ContentValues values = new ContentValues();
                    values.put("TableName", tableName);
                    values.put("Recording", 0);
                    database.update("ActiveTable", values, "", null);
                }

                // The light is set to off here because the timer only blinks it while isRecording
                // is true.
                compassImage.setImageDrawable(recordIconOff);
                c.close();

            }
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.waiting_for_satellite);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }


    }

    public void updateUnits() {
        // Applies unitSystem to the scale bar and redraws. It does nothing before the scale bar
        // exists.
        if (distanceUnits == null) return;
        if (unitSystem.equals("U.S.")) {
            distanceUnits.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
        } else if (unitSystem.equals("S.I.")) {
            distanceUnits.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
        } else {
            distanceUnits.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
        }

        if (mapView != null) {
            mapView.invalidate();
        }
    }

    public void toggleRecordIcon() {
        // Shows record_on on even seconds and record_off on odd ones, so the light alternates once
        // per second. Nothing changes while not recording.
        if (isRecording == true) {
            if (blinkCounter % 2 == 0) {
                compassImage.setImageDrawable(locationIcon);

            } else {
                compassImage.setImageDrawable(recordIconOff);
            }
            ;
        }
    }


    public void showSaveWaypointDialog() {
        // Saves a named waypoint at the current fix. Six or more stored waypoints open the Upgrade
        // screen instead, and no fix shows the waiting dialog.
        if (database == null || database.isOpen() == false) {
            database = openOrCreateDatabase("waypointDb", 0, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
        int waypointRowCount = cursor.getCount();
        cursor.close();

        if (waypointRowCount > 5) {
            Intent intent = new Intent(this, Upgrade.class);
            intent.putExtra("limits", true);
            intent.putExtra("limit_type", 1);
            startActivity(intent);
            return;
            }

        if (latitude == 999 || longitude == 999) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
            builder.setMessage(getApplicationContext().getResources().getString(R.string.waiting_for_satellite));
            builder.setCancelable(false);
            builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        final Dialog nameDialog = new Dialog(this, R.style.Theme_WhiteEditDialog);
        // Held in accuracyDialog so onLocationChanged can write the fix accuracy into it while it
        // is open.
        accuracyDialog = nameDialog;
        nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nameDialog.setContentView(R.layout.waypoint_name_dialog);
        String enterWaypoint = getApplicationContext().getResources().getString(R.string.enter_waypoint_name);


        TextView title = (TextView) nameDialog.findViewById(R.id.enter_name_label);
        title.setText(enterWaypoint);
        ViewGroup titleLayout = (ViewGroup) nameDialog.findViewById(R.id.accuracy_title);
        titleLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        final EditText saveWpName = (EditText) nameDialog.findViewById(R.id.waypoint_name);
        saveWpName.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        nameDialog.setOnShowListener((DialogInterface.OnShowListener) dialog -> {
                saveWpName.requestFocus();
                saveWpName.setSelected(true);

        });

        Button okSaveWaypointButton = (Button) nameDialog.findViewById(R.id.save_waypoint_name_button);

        okSaveWaypointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String name = saveWpName.getText().toString();
                // Quotes and commas are removed and parentheses become underscores, so "Camp
                // (North)" is saved as "Camp _North_". The name is then placed inside single
                // quotes in the INSERT.
                name = name.replace("'", "").replace("\"", "").replace(",", "").replace('(', '_').replace(')', '_');


                if (name.length() > 0) {
                    waypointName = name;
                    // A name that already exists only produces a message. Nothing is stored.
                    boolean waypointExists = hasWaypoint(name);

                    if (waypointExists == false) {
                        if (database.isOpen() == false) {
                            database = openOrCreateDatabase("waypointDb", 0, null);
                        }
                        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                        Date date = new Date();
                        long time = date.getTime();
                        // Stores the latest fix, altitude2 and the current time in milliseconds.
                        database.execSQL("INSERT INTO WAYPOINTS Values('" + name + "'," + latitude + "," + longitude + "," + altitude2 + "," + time + ")");
                        accuracyDialog = null;
                        nameDialog.dismiss();

                        // A photo is offered only on devices that report a camera feature.
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OsmdroidTrailII.this);
                            builder.setTitle(R.string.photograph_waypoint);
                            builder.setMessage(R.string.photograph_waypoint);

                            String yes = OsmdroidTrailII.this.getResources().getString(R.string.yes);
                            String no = OsmdroidTrailII.this.getResources().getString(R.string.no);


                            builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Create intent with action android.media.action.IMAGE_CAPTURE
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // getPhotoUri also sets pathToPictureFile, which
                                    // onActivityResult needs. A null Uri reuses the builder to
                                    // show an error instead.
                                    photoUri = getPhotoUri(1, waypointName);
                                    if (photoUri == null) {
                                        String message = OsmdroidTrailII.this.getResources().getString(R.string.cannot_read_sd_card);
                                        builder.setMessage(message);
                                        String title = OsmdroidTrailII.this.getResources().getString(R.string.app_name);
                                        builder.setTitle(title);
                                        builder.setIcon(R.drawable.icon);
                                        AlertDialog alert = builder.create();
                                        String ok = getResources().getString(R.string.ok);
                                        alert.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                dialog.dismiss();


                                            }
                                        });


                                        alert.show();

                                        return;
                                    } else {
                                        // Every camera activity that can handle the intent gets
                                        // read and write permission on the FileProvider Uri.
                                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                                        for (ResolveInfo resolveInfo : resInfoList) {
                                            String packageName = resolveInfo.activityInfo.packageName;
                                            grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }

                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                                        // Start camera activity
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
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(OsmdroidTrailII.this);
                        dialog.setIcon(R.drawable.icon);
                        dialog.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
                        dialog.setMessage(name + " " + getApplicationContext().getResources().getString(R.string.trail_exists));
                        dialog.setCancelable(false);
                        dialog.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                        AlertDialog alert = dialog.create();
                        alert.show();
                    }
                }
            }
        });

        nameDialog.show();

    }

    // Measuring tool: draws a line from the map center to the current fix and shows
    // distance and bearing from the reference point to the map center
    public void updateMeasurement() {
        // Nothing is drawn before a fix or while the tool is off. The existing LineOverlay is
        // reused while it is still in the overlay list.
        if (overlayList != null) {
            if (mapView == null) {
                return;
            }
            if (latitude != 999 && longitude != 999) {
                mapCenter = (GeoPoint) mapView.getMapCenter();
                if (measuringToolSet == 1) {
                    linePoints.clear();
                    if (measuringOverlay != null && overlayList.contains(measuringOverlay)) {
                        linePoints.add(mapCenter);
                        linePoints.add(new GeoPoint(latitude, longitude));
                        measuringOverlay.setPoints(linePoints);
                    } else {
                        measuringOverlay = new LineOverlay(this, mapView);
                        linePoints.add(mapCenter);
                        linePoints.add(new GeoPoint(latitude, longitude));
                        measuringOverlay.setPoints(linePoints);
                        overlayList.add(measuringOverlay);
                    }
                    // currentPoint and latitude/longitude come from the same fix, so the line and
                    // the readout agree.
                    double distance = GeoMath.distanceMeters(currentPoint.getLatitude(), currentPoint.getLongitude(), mapCenter.getLatitude(), mapCenter.getLongitude());
                    String bearing = (int) Math.round(GeoMath.bearingDegrees(currentPoint.getLatitude(), currentPoint.getLongitude(), mapCenter.getLatitude(), mapCenter.getLongitude())) + "\u00b0";
                    String distanceText;
                    if (unitSystem.equals("S.I.")) {
                        double km = UnitConverter.metersToKilometers(distance);
                        distanceText = distanceFormat.format(km) + " km";
                    } else if (unitSystem.equals("U.S.")) {
                        double miles = UnitConverter.metersToMiles(distance);
                        distanceText = distanceFormat.format(miles) + " mi";
                    } else {
                        double nauticalMiles = UnitConverter.metersToNauticalMiles(distance);
                        distanceText = distanceFormat.format(nauticalMiles) + " M";
                    }
                    String report = distanceText + "\n" + bearing;
                    distanceReport.setText(report);
                }
            }
        }
    }


    public int randomTrailColor() {

        Random rand = new Random();
        int randomNumber = rand.nextInt(18);

        int[] routeColorList2 = new int[]{

                Color.RED,
                Color.BLUE,
                Color.YELLOW,
                Color.MAGENTA,
                Color.GREEN,
                Color.CYAN,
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
                -4707027,

        };

        return routeColorList2[randomNumber];
    }

    public int getScreenDensity() {
        // Returns the integer part of the display density above 1, or 0 otherwise: 2.75 gives 2
        // and 1.0 gives 0. It adjusts the zoom handed to TrailII.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int returnDensity;
        if (density > 1) {
            returnDensity = (int) density;
        } else {
            returnDensity = 0;
        }

        return returnDensity;
    }

    public boolean isNetworkConnected() {
        // True only when an active network exists and reports itself connected.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;

    }

    @Override
    public ArrayList<TilesOverlay> getPendingOverlays() {
        return primaryPoints;
    }

    public void animateViews() {
        // Starts the 0-to-1 alpha animation on every control. The animation keeps its end state.
        if (fadeInAnimation2 == null) return;
        if (blinkViews == null) return;
        for (View view : blinkViews) {
            view.startAnimation(fadeInAnimation2);
        }
    }

    @Override
    public ArrayList<TilesOverlay> getOverlays() {
        return routeOverlays;
    }

    public boolean loadMbtiles(GeoPoint geoPoint) {

        // Uses the first mbtiles file in the app's "mbtiles" folder that opens as the MapView
        // tile source, and layers all mbtiles archives found there over it.
        if (!hasMbtilesFiles()) {
            // Without an mbtiles file, nothing is changed.
            return false;
        } else {
            File mbtileFolder = getExternalFilesDir("mbtiles");
            if (mbtileFolder == null || mbtileFolder.list() == null || mbtileFolder.length() == 0) {
                return false;
            }
            // Expects the current provider to be a MapTileProviderArray. Its cache is cleared and
            // it is detached before the replacement goes in.
            org.osmdroid.tileprovider.MapTileProviderArray tileProvider = (org.osmdroid.tileprovider.MapTileProviderArray) mapView.getTileProvider();
            tileProvider.clearTileCache();
            tileProvider.detach();
            ArrayList<org.osmdroid.tileprovider.modules.IArchiveFile> overlays = new ArrayList<>();
            MbTilesProvider mbtilesTileSource = null;

            float density = getResources().getDisplayMetrics().density;
            // Tile size scales with density: 256 px at 1.0 and 512 px at 2.0.
            int size = (int) (256 * density);

            boolean sourceTaken = false;
            // The first file that opens becomes the tile source. Every file that opens as an
            // archive, including that one, is layered in through the archive provider.
            for (File f : mbtileFolder.listFiles()) {
                if (f.getName().toLowerCase().endsWith("mbtiles")) {
                    if (!sourceTaken) {
                        try {
                            mbtilesTileSource = MbTilesProvider.open(f, size);
                            mapView.setTileSource(mbtilesTileSource);
                            sourceTaken = true;
                        } catch (SQLiteException e) {
                            // failed to load
                        }

                    }
                    try {
                        overlays.add(org.osmdroid.tileprovider.modules.MBTilesFileArchive.getDatabaseFileArchive(f));
                    } catch (SQLiteException e) {
                        //database failed to load
                    }

                }
            }

            // With no usable source or archive, an error dialog appears and the method returns
            // false.
            if (mbtilesTileSource == null || overlays.size() == 0) {
                //database is broken
                AlertDialog.Builder adb = new AlertDialog.Builder(OsmdroidTrailII.this);
                adb.setTitle(R.string.error);
                adb.setMessage(R.string.file_failed_use_other_source);

                adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
                adb.show();
                return false;
            } else {
                org.osmdroid.tileprovider.modules.IArchiveFile[] overlayArray = overlays.toArray(new org.osmdroid.tileprovider.modules.IArchiveFile[0]);
                org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider mbLabelProvider = new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider(this, mbtilesTileSource, overlayArray);
                LayeredTileProvider layeredTileProvider = new LayeredTileProvider(mbtilesTileSource, this, new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider[]{mbLabelProvider});
                mapView.setTileProvider(layeredTileProvider);
                mapView.invalidate();


                if (mbtilesTileSource != null) {
                    // Zoom goes one above the midpoint of the file's zoom range: a range of 6 to
                    // 14 gives 10, so the zoom becomes 11.
                    double midPoint = (mbtilesTileSource.getMinimumZoomLevel() + mbtilesTileSource.getMaximumZoomLevel()) / 2;
                    mapView.getController().setZoom(midPoint + 1);
                    org.osmdroid.util.BoundingBox box = mbtilesTileSource.getBounds();
                    // Without bounds the center stays. If the requested point is outside, the map
                    // keeps its center when that is inside, otherwise jumps to the box center, and
                    // the off-map dialog shows. If the point is inside but the map center is not,
                    // the map moves to the point.
                    if (box != null) {
                        if (!box.contains(geoPoint)) {
                            if (box.contains(mapView.getMapCenter())) {
                                mapView.getController().setCenter(mapView.getMapCenter());
                            } else {
                                mapView.getController().setCenter(box.getCenterWithDateLine());
                            }
                            showOffMapDialog();
                        } else {
                            if (!box.contains(mapView.getMapCenter())) {
                                mapView.getController().setCenter(geoPoint);
                            }
                        }
                    }
                    // Raises the source's maximum zoom to 20 after the zoom was set from its
                    // range.
                    mbtilesTileSource.maxZoomLevel = 20;

                }
                return true;
            }
        }
    }

    public boolean hasWaypoint(String name) {
        // Exact, case-sensitive name match through a bound parameter. WAYPOINTS is created first,
        // so a new database does not fail the query.
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);

        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        Cursor c2 = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?",
                new String[]{String.valueOf(name)});
        boolean result = c2.getCount() > 0;
        c2.close();
        return result;
    }

    public void addArrowOverlay(GeoPoint location, float bearing, float accuracy, boolean blueDot) {
        // Places the CompassArrowView at a map position with alignment 5, which osmdroid's
        // MapView.LayoutParams defines as CENTER. blueDot true shows the arrow graphic and false
        // the dot. Callers remove the view first; an addView failure, such as the view already
        // having a parent, is swallowed.
        if (mapView == null) {
            return;
        }
        if (arrowOverlay == null) {
            arrowOverlay = new CompassArrowView(this);
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            }
            arrowOverlay.pulseEnabled = arrowFlag;
        }
        MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, location, 5, 0, 0);

        arrowOverlay.setLayoutParams(lp);
        if (!blueDot) {
            arrowOverlay.setArrowGraphicToDot(true);
        } else {
            arrowOverlay.setArrowGraphicToDot(false);
        }

        arrowOverlay.setBearingWithAnimation(bearing, true);

        try {
            mapView.addView(arrowOverlay);
        } catch (Exception e) {

        }
    }


    public String formatCoordinates(double latitude, double longitude) {
        // Renders a position in coordinateFormat: degrees-minutes-seconds or degrees-minutes via
        // Location.convert, decimal degrees rounded to six places, UTM, MGRS or OS grid. The grid
        // formats fall back to decimal degrees on failure. An unknown format gives an empty
        // string.
        String coordinateString;
        String latLabel = getResources().getString(R.string.latitude_label);
        String lonLabel = getResources().getString(R.string.longitude_label);

        if (coordinateFormat.equals("degminsec")) {
            coordinateString = latLabel + " " +
                    Location.convert(latitude, Location.FORMAT_SECONDS) +
                    "\n" + lonLabel + " " +
                    Location.convert(longitude, Location.FORMAT_SECONDS) + "\n(WGS84)";

        } else if (coordinateFormat.equals("degmin")) {
            coordinateString = latLabel + " " +
                    Location.convert(latitude, Location.FORMAT_MINUTES) +
                    "\n" + lonLabel + " " +
                    Location.convert(longitude, Location.FORMAT_MINUTES) + "\n(WGS84)";

        } else if (coordinateFormat.equals("degrees")) {
            // Rounds to six decimals, so 45.1234567 becomes 45.123457.
            double rounded = ((double) Math.round(latitude * 1000000)) / 1000000;
            double rounded2 = ((double) Math.round(longitude * 1000000)) / 1000000;
            coordinateString = latLabel + " " +
                    rounded + (char) 0x00B0 + "\n" + lonLabel + " " +
                    rounded2 + (char) 0x00B0 + "\n(WGS84)";

        } else if (coordinateFormat.equals("utm")) {
            try {
                geo.coords.conversion.core.Angle latitudeValue = geo.coords.conversion.core.Angle.fromDegrees(latitude);
                geo.coords.conversion.core.Angle longitudeValue = geo.coords.conversion.core.Angle.fromDegrees(longitude);
                // UTM uses the zone that MGRS computes for the same point.
                coordinateString = "UTM\n" + geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latitudeValue, longitudeValue).zone,
                        latitudeValue, longitudeValue, false).toString();
            } catch (Exception e) {
                double rounded = ((double) Math.round(latitude * 1000000)) / 1000000;
                double rounded2 = ((double) Math.round(longitude * 1000000)) / 1000000;
                coordinateString = latLabel + " " +
                        rounded + (char) 0x00B0 + "\n" + lonLabel + " " +
                        rounded2 + (char) 0x00B0 + "\n(WGS84)";
            }
        } else if (coordinateFormat.equals("mgrs")) {
            try {
                coordinateString = "MGRS\n" + geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(geo.coords.conversion.core.Angle.fromDegrees(latitude), geo.coords.conversion.core.Angle.fromDegrees(longitude))
                        .toString().replace("\n", "");
            } catch (Exception e) {
                double rounded = ((double) Math.round(latitude * 1000000)) / 1000000;
                double rounded2 = ((double) Math.round(longitude * 1000000)) / 1000000;
                coordinateString = latLabel + " " +
                        rounded + (char) 0x00B0 + "\n" + lonLabel + " " +
                        rounded2 + (char) 0x00B0 + "\n(WGS84)";
            }
        } else if (coordinateFormat.equals("osgr")) {
            geo.LatLonPoint point = null;
            geo.OsGridReference osgb36 = null;
            try {
                point = new geo.LatLonPoint(latitude, longitude);
                point.convertDatum();
                osgb36 = point.toOsGridReference();
            } catch (IllegalArgumentException e) {
                point = null;

            }
            // Any failure building the point or grid reference falls back to decimal degrees; the
            // output lists northing before easting, then the ten-digit reference.
            if (point != null && osgb36 != null) {
                String northing = String.valueOf((int) Math.round(osgb36.getEasting()));
                String easting = String.valueOf((int) Math.round(osgb36.getNorthing()));
                String gridRef = osgb36.format(geo.OsGridReference.Precision.TEN_DIGITS);

                coordinateString = "OSGS\n" + easting + ", " + northing + "\n" + gridRef;
            } else {
                double rounded = ((double) Math.round(latitude * 1000000)) / 1000000;
                double rounded2 = ((double) Math.round(longitude * 1000000)) / 1000000;
                coordinateString = latLabel + " " +
                        rounded + (char) 0x00B0 + "\n" + lonLabel + " " +
                        rounded2 + (char) 0x00B0 + "\n(WGS84)";
            }
        } else {
            coordinateString = "";
        }

        return coordinateString;
    }

    public boolean containsName(String trailName) {
        // Linear search of the added trail names. Returns false when none were added.
        if (addedTrailNames == null || addedTrailNames.size() == 0) {
            return false;
        } else {
            for (String s : addedTrailNames) {
                if (trailName.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTrailsRemoved() {
        // Dropping the list means onSaveInstanceState stores no trails to reload.
        if (addedTrailNames == null) {
            return;
        }
        addedTrailNames.clear();
        addedTrailNames = null;
    }

    @Override
    public void onTrailSelected(String trailName) {
        // Adds each table name at most once. TrailLoadTask calls this on the UI thread for every
        // trail it loads.
        if (addedTrailNames == null) {
            addedTrailNames = new ArrayList<String>();
        }
        if (!containsName(trailName)) {
            addedTrailNames.add(trailName);
        }
    }

    public String formatAltitude(Integer altitude) {

        String altitudeString;
        String altitudeText = getString(R.string.altitude_label);
        if (unitSystem.equals("U.S.")) {
            altitudeString = Math.round(DensityUtil.metersToFeet(altitude.intValue())) + " ft";
        } else {
            double halfMeters = ((double) Math.round(altitude * 10)) / 10;
            altitudeString = "" + halfMeters + " meters";
        }
        return altitudeText + " " + altitudeString;
    }

    public Drawable viewToDrawable(final Context context, final View view) {
        // Renders an inflated view into a bitmap drawable. A freshly inflated view has measured
        // size 0, and a spec of 0 means UNSPECIFIED, so measure lets the view take its content
        // size before layout and capture.
        int widthSpec = View.MeasureSpec.getSize(view.getMeasuredWidth());
        int heightSpec = View.MeasureSpec.getSize(view.getMeasuredHeight());
        view.measure(widthSpec, heightSpec); // Create measuredWidth and measuredHeight
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        Bitmap bitmapView = Bitmap.createBitmap(view.getDrawingCache());
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmapView);
        view.getDrawingCache();
        view.setDrawingCacheEnabled(false); // clear drawing cache
        return drawable;
    }

    private static class FadeResetTask implements Runnable {

        private WeakReference<View[]> viewsRef;
        private WeakReference<OsmdroidTrailII> activityRef;

        public FadeResetTask(OsmdroidTrailII activity, View[] view) {
            viewsRef = new WeakReference<View[]>(view);
            activityRef = new WeakReference<OsmdroidTrailII>(activity);
        }

        @Override
        public void run() {
            OsmdroidTrailII activity = activityRef.get();
            View[] views = viewsRef.get();
            if (activity != null && views != null) {
                for (View v : views) {
                    if (v != null) {
                        v.startAnimation(activity.fadeInAnimation);
                    }
                }
                activity.animating = false;
            }
        }
    }

    private Uri getPhotoUri(int photoNumber, String photoName) {

        File destination = getPhotoFile(photoNumber, photoName);
        return destination != null ? FileProvider.getUriForFile(this, "com.torlenex.android.polarisnavigation.fileprovider", destination) : null;
    }

    private File getPhotoFile(int photoNumber, String photoName) {
        // Creates a Waypoint_Photos folder under the app's Pictures subfolder on public storage if
        // needed, and returns IMG_<name>.png inside it for photoNumber 1. Any other number,
        // unmounted storage or a failed mkdirs gives null. Along the way it records the absolute
        // path in pathToPictureFile.
        boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File dir = null;

        if (externalStorageAvailable) {
            // get Pictures/Polaris_Navigation/Waypoints/ dir
            String appFolder = "Pictures/Polaris_Navigation/Waypoints/";
            // In the directory, get the Waypoint Photos separate directory:
            dir = new File(Environment.getExternalStoragePublicDirectory(appFolder), "Waypoint_Photos");

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.d("Waypoint_Photos", "failed to create directory");
                    return null;
                }
            }

            // append a file name to the dir:
            if (photoNumber == 1) {
                File file = new File(dir.getPath() + File.separator + "IMG_" + photoName + ".png");
                pathToPictureFile = file.getAbsolutePath();
                return file;
            }
        }
        return null;
    }

    protected CopyOnWriteArrayList<GeoPoint> thinPoints(CopyOnWriteArrayList<GeoPoint> trail) {
        // Drops every second point, repeating until fewer than 510 points remain.
        CopyOnWriteArrayList<GeoPoint> trailPoints1 = new CopyOnWriteArrayList<>();
        // Example: 1200 points keep 600, then 300, which is under 510 and is returned. A list
        // already under 510 is returned as is, not copied.
        int counter = 0;
        if (trail.size() < 510) {
            return trail;
        }
        for (GeoPoint point : trail) {
            if (counter % 2 == 0) {
                trailPoints1.add(point);
            }
            counter++;
        }
        pointsThinned = true;
        return thinPoints(trailPoints1);
    }


    public int nearestWaypointIndex(org.osmdroid.api.IGeoPoint gp) {
        // Index of the trail point closest to gp, or -1 for an empty trail.
        int counter = 0;
        // Linear scan by ground distance. Ties keep the earlier index because only a strictly
        // smaller distance replaces it.
        int trailIndex = -1;
        double magnitude = Double.MAX_VALUE;
        for (GeoPoint point : trailPoints) {
            double newMagnitude = GeoMath.distanceMeters(point.getLatitude(), point.getLongitude(), gp.getLatitude(), gp.getLongitude());
            if (newMagnitude < magnitude) {
                magnitude = newMagnitude;
                trailIndex = counter;
            }
            counter++;
        }
        return trailIndex;
    }

    public void handleTouch(MotionEvent event) {
        // Fades the controls in on a press that comes more than 2750 ms after the previous one, or
        // on a drag of more than 4 px, and reschedules FadeResetTask 2750 ms out. Lifting a finger
        // only reschedules the fade. The fields bearing and touchY hold the last touch X and Y
        // here.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_MOVE:

                prevTouchX = bearing;
                bearing = event.getX();
                prevTouchY = touchY;
                touchY = event.getY();
                if (prevTouchX != -99999 && prevTouchY != -99999 &&
                        (Math.abs(prevTouchX - bearing) > 4 ||
                                (Math.abs(prevTouchY - touchY) > 4))) {

                    if (handler != null && updateRunnable != null) {
                        handler.removeCallbacks(updateRunnable);
                    }
                    if (!animating) {
                        animateViews();
                        animating = true;
                    }
                    if (mapOrientation == 0) {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    } else {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    }
                    // 3000 - 250 = 2750 ms until the controls fade back out.
                    handler.postDelayed(updateRunnable, (3000 - 250));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (animating) {
                    if (handler != null && updateRunnable != null) {
                        handler.removeCallbacks(updateRunnable);
                    }
                    if (mapOrientation == 0) {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    } else {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    }
                    handler.postDelayed(updateRunnable, (3000 - 250));
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // The time between this press and the previous one decides whether to fade in.
                // elapsedTimeMillis keeps the latest press.
                lastFixTime = elapsedTimeMillis;
                elapsedTimeMillis = SystemClock.elapsedRealtime();
                if ((elapsedTimeMillis - lastFixTime) > (3000 - 250)) {
                    if (handler != null && updateRunnable != null) {
                        handler.removeCallbacks(updateRunnable);
                    }
                    if (!animating) {
                        animateViews();
                        animating = true;
                    }
                    if (mapOrientation == 0) {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    } else {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    }
                    handler.postDelayed(updateRunnable, (3000 - 250));
                }
        }
    }


    @Override
    public void removeOverlays(ArrayList<TilesOverlay> routeOverlays) {
        this.primaryPoints = routeOverlays;
    }

    @Override
    public void addOverlays(ArrayList<TilesOverlay> routeOverlays) {
        this.routeOverlays = routeOverlays;
    }

    public void setMapSource(org.osmdroid.tileprovider.tilesource.ITileSource tileSource) {
        // Installs a tile source with a layered provider chain: bundled assets, the filesystem
        // cache, an empty archive provider, an approximater that scales tiles from neighbouring
        // zooms, and a downloader writing to the SQL tile cache (the file writer below API 10).
        // osmdroid tries modules in array order, so stored tiles are used before any download.
        if (mapView == null) {
            return;
        }
        // The current tile provider must be a org.osmdroid.tileprovider.MapTileProviderBase, or the cast throws.
        org.osmdroid.tileprovider.MapTileProviderBase tileProvider = (org.osmdroid.tileprovider.MapTileProviderBase) mapView.getTileProvider();
        // With no provider nothing changes here. Callers still call setTileSource themselves
        // afterwards.
        if (tileProvider != null) {
            tileProvider.clearTileCache();
            tileProvider.detach();
            org.osmdroid.tileprovider.util.SimpleRegisterReceiver context = new org.osmdroid.tileprovider.util.SimpleRegisterReceiver(OsmdroidTrailII.this);
            org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider mapLabelProvider = new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider(context, tileSource, new org.osmdroid.tileprovider.modules.IArchiveFile[0]);
            org.osmdroid.tileprovider.modules.IFilesystemCache mbTileProvider = null;
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel < 10) {
                mbTileProvider = new org.osmdroid.tileprovider.modules.TileWriter();
            } else {
                mbTileProvider = new org.osmdroid.tileprovider.modules.SqlTileWriter();
            }

            org.osmdroid.tileprovider.modules.MapTileModuleProviderBase[] layers = {new org.osmdroid.tileprovider.modules.MapTileAssetsProvider(context, getAssets(), tileSource), new org.osmdroid.tileprovider.modules.MapTileFilesystemProvider(context, tileSource),
                    mapLabelProvider, new org.osmdroid.tileprovider.modules.MapTileApproximater(), new org.osmdroid.tileprovider.modules.MapTileDownloader(tileSource, mbTileProvider, new org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck(OsmdroidTrailII.this))};
            LayeredTileProvider layeredTileProvider = new LayeredTileProvider(tileSource, this, layers);
            mapView.setTileSource(tileSource);
            mapView.setTileProvider(layeredTileProvider);
            mapView.invalidate();

        }
    }


    private void switchToCyclOsm(TextView attributionTextView) {
        // Switches to CyclOSM tiles, stores the hikebike choice, sets the credits and removes the
        // chart and label overlays.
        usingMbTiles = false;
        final CycleOsmProvider cp = new CycleOsmProvider(this);
        setMapSource(cp.createSource());
        mapView.setTileSource(cp.createSource());
        mapView.setTileSource(cp.createSource());
        mapView.getController().scrollBy(1, 1);
        preferences.edit().putString("map_pref", "hikebike").commit();
        attributionTextView.setText("\u00a9 OpenStreetMap contributors, CyclOsm");

        List<Overlay> overlays = mapView.getOverlays();
        if (overlays != null) {
            if (noaaChartsOverlay != null) {
                overlays.remove(noaaChartsOverlay);
            }
            if (operationalChartsOverlay != null) {
                overlays.remove(operationalChartsOverlay);
            }
            if (compassOverlay != null) {
                overlays.remove(compassOverlay);
            }
        }
        operationalChartsOverlay = null;
        noaaChartsOverlay = null;
        compassOverlay = null;
    }


    protected float[] lowPassFilter(float[] input, float[] output) {
        // Exponential smoothing: each value moves compassSensitivity of the way toward the new
        // reading, so 10 followed by 20 gives 10.9. The first call returns the input array itself,
        // which then becomes the stored state.
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + compassSensitivity * (input[i] - output[i]);
        }
        return output;
    }


    private void animateOverlays(boolean fadeIn, boolean ignoreFirstItem,
                                 int time) {
        // Fades the compass group in or out over time ms. During a fade-in the compass does not
        // draw its heading until the end; during a fade-out it draws until the end and then stops.
        // animationIdle is false while either runs, and GpsLocationListener checks it before
        // starting another fade.
        AlphaAnimation animation;
        if (fadeIn) {
            animation = new AlphaAnimation(0, 1);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    compassView.drawingEnabled = true;
                    animationIdle = true;
                }

                public void onAnimationStart(Animation animation) {
                    animationIdle = false;
                    compassView.drawingEnabled = false;
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            animation = new AlphaAnimation(1, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    compassView.drawingEnabled = false;
                    animationIdle = true;
                }

                public void onAnimationStart(Animation animation) {
                    compassView.drawingEnabled = true;
                    animationIdle = false;

                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        animation.setDuration(time);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());
        compassView.startAnimation(animation);
        int counter = 0;
        // animatedViews[0] is the compass view already started above. ignoreFirstItem skips it in
        // this loop.
        for (View v : animatedViews) {
            if (ignoreFirstItem && counter == 0) {
                counter++;
            } else {
                counter++;
                v.startAnimation(animation);

            }
        }
    }


    public void rotateArrow(float bearing) {
        //The bearing is in degrees.  The simplest way to achieve the turning motion in either direction
        //using a single RotateAnimation is to determine which way the arrow should turn based on the
        //difference in the new bearing from the existing bearing.  That way the compass can
        //express a turn by either 359 degrees or -1 degree.

        RotateAnimation ra;
        // Example: currentRotation 0 and bearing 190 differ by more than 180, so 360 % 190 = 170
        // and the arrow animates from 0 to -170, the same heading as 190.
        if ((bearing - currentRotation) > 180) {

            float newBearing = 360 % (bearing - currentRotation) - currentRotation;
            ra = new RotateAnimation(currentRotation, newBearing * -1, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(600);
            arrowView.startAnimation(ra);

        } else if ((bearing - currentRotation) < -180) {

            // Example: currentRotation 10 and bearing -200 differ by -210, so the animation starts
            // at -350, the same angle as 10, and turns to -200.
            ra = new RotateAnimation(-1 * (360 - currentRotation), bearing, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(600);
            arrowView.startAnimation(ra);
        } else {
            // Within 180 degrees either way, the arrow turns directly from the current rotation.
            ra = new RotateAnimation(currentRotation, bearing, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(600);
            arrowView.startAnimation(ra);
        }
    }


    public void addArrowOverlay(GeoPoint location) {
        // Position-only variant used when heading is locked. It moves the arrow view without
        // changing its bearing or graphic.
        if (mapView == null) {
            return;
        }
        if (arrowOverlay == null) {
            arrowOverlay = new CompassArrowView(this);
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            }
            arrowOverlay.pulseEnabled = arrowFlag;
        }
        MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, location, 5, 0, 0);
        arrowOverlay.setLayoutParams(lp);
        try {
            mapView.addView(arrowOverlay);
        } catch (Exception e) {

        }

    }

	@Override
	public void refresh() {
		// Switches to the NOAA electronic chart overlay above the current base after removing the
		// other chart and label overlays. It is also the handler for the ENC menu entry.
		limitScrollArea = false;
		mapView.setScrollableAreaLimitDouble(null);
		mapView.getController().scrollBy(1, 1);
		preferences.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
		((TextView) findViewById(R.id.credits)).setText("\u00a9 ESRI, NOAA, USGS");
		List<Overlay> overlays = mapView.getOverlays();
		if (overlays != null) {
			TilesOverlay baseOverlay = noaaChartsOverlay;
			if (baseOverlay != null) {
				overlays.remove(baseOverlay);
			}
			TilesOverlay upperOverlay = operationalChartsOverlay;
			if (upperOverlay != null) {
				overlays.remove(upperOverlay);
			}
			TilesOverlay topOverlay = compassOverlay;
			if (topOverlay != null) {
				overlays.remove(topOverlay);
			}
		}
		operationalChartsOverlay = null;
		noaaChartsOverlay = null;
		compassOverlay = null;
		NoaaEncTileSource tileSource = new NoaaEncSourceFactory(this).create();
		org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, tileSource);
		noaaChartsOverlay = new TilesOverlay(tileProvider, this);
		noaaChartsOverlay.setLoadingBackgroundColor(0);
		overlays.add(0, noaaChartsOverlay);
		MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);
		// Recenters only when currentMapType names a regional map whose box excludes the position.
		// The position comes from currentLatitude and currentLongitude.
		GeoPoint center = new GeoPoint(currentLatitude, currentLongitude);
		// leaving a regional map whose bounds did not contain the position: recenter on it
		if (currentMapType.equals("canada_toporama") && !canadaBounds.contains(center)
				|| currentMapType.equals("europe_map") && !europeBounds.contains(center)) {
			mapView.getController().setCenter(center);
		}
		currentMapType = "";
	}

	/**
	 * Empty callbacks required by the implemented interfaces; this screen takes no action on them.
	 */
	@Override
	public void onMarkerAdded(com.google.android.gms.maps.model.Polyline modelObject) {}

	@Override
	public void onArrowVisibilityChanged(boolean enabled) {}

	@Override
	public void destroy() {}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Draws the trail as joined line segments from trailPoints, with a dot at each point and rings
	 * at the highest and lowest altitude points. It answers taps with a bubble of distances and
	 * altitude. It holds the activity weakly and draws nothing once the activity is gone.
	 */
	private static class TrailOverlay extends Overlay {
		public WeakReference<OsmdroidTrailII> ownerRef;
		int strokeWidth;
		int dotSize;
		private Paint outlinePaint;
		private Paint ringPaint;
		private Paint trailPaint;
		private Bitmap startBitmap;
		private Bitmap endBitmap;

		public TrailOverlay(OsmdroidTrailII owner) {
			ownerRef = new WeakReference<OsmdroidTrailII>(owner);
			if (owner.preferences == null) {
				owner.preferences = PreferenceManager
						.getDefaultSharedPreferences(owner.getApplicationContext());
			}

			// Stroke width is four times trail_thickness_pref, so the default "5" gives 20 px.
			strokeWidth = 4 * Integer.valueOf(owner.preferences.
					getString("trail_thickness_pref", "5"));

			// Dots are 2.2/3 of the stroke width in dp, but at least 10 dp; a width of 20 gives
			// about 14.7 dp.
			dotSize = DensityUtil.dpToPx((float)strokeWidth * 2.2f / 3f, owner);
			dotSize = dotSize < DensityUtil.dpToPx(10f, owner) ? DensityUtil.dpToPx(10f, owner) : dotSize; 
			
			outlinePaint = new Paint();
			outlinePaint.setColor(Color.BLACK);
			outlinePaint.setAntiAlias(true);
 			outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			ringPaint = new Paint();
			ringPaint.setColor(Color.YELLOW);
			ringPaint.setAntiAlias(true);
 			ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			trailPaint = new Paint();
			trailPaint.setAntiAlias(true);
			// The color preference is hex without alpha, so "ff0000" parses to 0x00FF0000.
			// setAlpha(255) then makes it opaque red.
			trailPaint.setColor(Integer.parseInt(owner.preferences
					.getString("trail_color_pref", "ff0000"), 16));
			trailPaint.setAlpha(255);
 			trailPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			trailPaint.setStrokeJoin(Paint.Join.ROUND);
			trailPaint.setStrokeCap(Paint.Cap.ROUND);
			trailPaint.setStrokeWidth(strokeWidth);

			// The bitmaps are built once here. Preference changes show up only when a new overlay
			// is created.
			startBitmap = createRingBitmap();
			endBitmap = createDotBitmap();

			DensityUtil.dpToPx(16f, owner);
			DensityUtil.dpToPx(12f, owner);
			DensityUtil.dpToPx(4f, owner);
		}

		private Bitmap createDotBitmap() {
			OsmdroidTrailII owner = ownerRef.get();
			if (owner == null) {
				return null;
			}
			if (owner.preferences == null) {
				owner.preferences = PreferenceManager
						.getDefaultSharedPreferences(owner.getApplicationContext());
			}
			Bitmap b = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			int color = trailPaint.getColor();

			// the dot takes the trail colour, then the paint goes back to black
			outlinePaint.setColor(color);
			c.drawCircle(dotSize / 2, dotSize / 2, dotSize / 2, outlinePaint);
			outlinePaint.setColor(Color.BLACK);

			return b;
		}

		private Bitmap createRingBitmap() {
			// Builds a ring marker 34 dp across: a black disc, a yellow disc of radius size/3, and
			// a red center of radius (size/3)/2. At 68 px those radii are 34, about 22.7 and 11.
			// ringPaint is reset to yellow for the next call.
			Context context = ownerRef.get();
			if (context == null) {
				return null;
			}
			Bitmap b;
			Canvas c; 
			int dotSize = DensityUtil.dpToPx(34f, context); 

			b = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);

			c = new Canvas(b);

			c.drawCircle(dotSize / 2, dotSize / 2, dotSize / 2, outlinePaint);

			c.drawCircle(dotSize / 2, dotSize / 2, (dotSize / 1.5f) / 2, ringPaint);
			ringPaint.setColor(Color.RED);
			c.drawCircle(dotSize / 2, dotSize / 2, (dotSize / 3) / 2, ringPaint);
			ringPaint.setColor(Color.YELLOW);
			return b;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			OsmdroidTrailII owner = ownerRef.get();
			if (shadow == true || owner == null) {
				return;
			}
			final Projection pj = mapView.getProjection();
			Point pt;
			Point[] points;
			float[] intermediates;

			if (owner.trailPoints.size() > 1) {
				// every segment takes four floats; inner points start one segment and end another
				intermediates = new float[(owner.trailPoints.size() * 4) - 4];
				// For n points the array holds n-1 segments of four floats. With 3 points: point 0
				// fills 0–1, point 1 fills 2–3 and 4–5, and point 2 fills 6–7.
				points = new Point[owner.trailPoints.size()];
				pt = toScreenPoint(0, pj, owner);
				points[0] = pt;
				setLinePoint(pt, intermediates, 0);
				
				for (int i = 1; i < owner.trailPoints.size() - 1; i++) {
					pt = toScreenPoint(i, pj, owner);
					points[i] = pt;
					setLinePoint(pt, intermediates, (i * 4) - 2);
					setLinePoint(pt, intermediates, (i * 4));
				}
				
				pt = toScreenPoint(owner.trailPoints.size() - 1, pj, owner);
				points[owner.trailPoints.size() - 1] = pt;
				setLinePoint(pt, intermediates, (owner.trailPoints.size() * 4) - 6);
				
				canvas.drawLines(intermediates, trailPaint);
				
				// Point markers follow showPoints, which onResume reads from enable_trail_markers.
				if (owner.showPoints == true) {
					int count = 0;
					for (Point ptr: points) {
						drawEndpointMarker(canvas, owner, owner.trailPoints.get(count), ptr); 
						count++;
					}
				}

			}

		}

		public void drawEndpointMarker(Canvas c, OsmdroidTrailII activity, GeoPoint geopoint, Point point) {

			// Identity comparison picks the ring for the minimum and maximum altitude points; all
			// other points get a dot. Without altitudes both extremes are null, so every point
			// gets a dot.
			if (activity.maxAltitudePoint != null && activity.minAltitudePoint != null) {
				if (geopoint == activity.maxAltitudePoint || geopoint == activity.minAltitudePoint) { 
					float ringOffset = startBitmap.getWidth() / 2;
					c.drawBitmap(startBitmap, (float)point.x - ringOffset, 
							(float)point.y - ringOffset, null);
				}
			}

			if (geopoint != activity.maxAltitudePoint && geopoint != activity.minAltitudePoint) {
				float dotOffset = (float) endBitmap.getWidth() / 2f;
				c.drawBitmap(endBitmap, (float)point.x - dotOffset, 
						(float)point.y - dotOffset, null);
			}

		}
 
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
			// On a tap, finds the nearest trail point and shows a bubble with its coordinates, its
			// altitude if stored, and the path distance from the start and to the end. Without
			// stored altitudes and with a network, ElevationFetcher also looks up the altitude and
			// later replaces the bubble.
			OsmdroidTrailII activity = ownerRef.get();
			if (activity == null || activity.trailPoints == null 
					|| activity.trailPoints.size() < 2) {
				return false;
			}

			if (activity.showPoints == false) {
				return false;
			}

			float x1 = event.getX();
			float y1 = event.getY();

			// With at least two points, nearestWaypointIndex returns a real index here.
			int search = activity.nearestWaypointIndex(
					mapView.getProjection().fromPixels((int)x1, (int)y1));

			if (activity.isNetworkConnected() && 
					activity.hasAltitude == false) {
				double latitude = activity.trailPoints.get(search).getLatitudeE6();
				latitude = latitude / 1000000.0;
				double longitude = activity.trailPoints.get(search).getLongitudeE6();
				longitude = longitude / 1000000.0;
				// A running lookup is cancelled so that only the latest tap's result reaches the
				// bubble.
				if (activity.elevationTask != null) {
					activity.elevationTask.cancel(true);
				}
				activity.elevationTask = new ElevationFetcher(activity, latitude, longitude, search);
				activity.elevationTask.execute(new TextView[0]);
			}

			ViewGroup layout = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.trail_bubble, null);
			TextView distToEnd = (TextView)layout.findViewById(R.id.distance_from_start);
			TextView altitudeView = null;
			TextView distFromStart = (TextView)layout.findViewById(R.id.distance_from_end);
			TextView latLon = (TextView)layout.findViewById(R.id.trail_point);
			double startToPoint = 0;
			double pointToFinish = 0;
			if (activity.hasAltitude) {
				altitudeView = (TextView)layout.findViewById(R.id.trail_point_altitude);
				if (activity.trailPoints.get(search) == activity.maxAltitudePoint) {
					TextView angleView = ((TextView)layout.findViewById(R.id.max_altitude));
					angleView.setVisibility(View.VISIBLE);
					angleView.setText(R.string.max_altitude);
				}
				if (activity.trailPoints.get(search) == activity.minAltitudePoint) {
					TextView angleView = ((TextView)layout.findViewById(R.id.max_altitude));
					angleView.setVisibility(View.VISIBLE);
					angleView.setText(R.string.min_altitude);
				}
			}
			if (search > -1) {
				latLon.setText(activity.formatCoordinates(
						activity.trailPoints.get(search).getLatitude(), 
						activity.trailPoints.get(search).getLongitude()));
				if (altitudeView != null) { 
					altitudeView.setVisibility(View.VISIBLE);
					altitudeView.setText(activity.formatAltitude(activity.trailAltitudes.get(search)));
				}
				Vibrator v = (Vibrator)activity.getSystemService("vibrator");
				v.vibrate(50L);
				// Both sums follow the stored path rather than a straight line: start to tapped
				// point, then tapped point to the last point.
				int destination = activity.trailPoints.size() - 1;
				// sum the segment lengths from the start up to the touched point
				int i = 0;
				while (i < search) {
					double fromLat = activity.trailPoints.get(i).getLatitudeE6();
					double fromLng = activity.trailPoints.get(i).getLongitudeE6();
					i++;
					double toLat = activity.trailPoints.get(i).getLatitudeE6();
					double toLng = activity.trailPoints.get(i).getLongitudeE6();
					startToPoint += GeoMath.distanceMeters(fromLat / 1000000.0, fromLng / 1000000.0,
							toLat / 1000000.0, toLng / 1000000.0);
				}
				// and from the touched point on to the end
				i = search;
				while (i < destination) {
					double fromLat = activity.trailPoints.get(i).getLatitudeE6();
					double fromLng = activity.trailPoints.get(i).getLongitudeE6();
					i++;
					double toLat = activity.trailPoints.get(i).getLatitudeE6();
					double toLng = activity.trailPoints.get(i).getLongitudeE6();
					pointToFinish += GeoMath.distanceMeters(fromLat / 1000000.0, fromLng / 1000000.0,
							toLat / 1000000.0, toLng / 1000000.0);
				}
				if (activity.unitSystem.equals("U.S.")) {
					startToPoint = DensityUtil.metersToMiles(startToPoint);
					pointToFinish = DensityUtil.metersToMiles(pointToFinish);
					activity.distanceUnit = "mi";
				}
				else if (activity.unitSystem.equals("S.I.")) {
					startToPoint = DensityUtil.metersToKilometers(startToPoint);
					pointToFinish = DensityUtil.metersToKilometers(pointToFinish);
					activity.distanceUnit = "km";
				}
				else {
					startToPoint = DensityUtil.metersToNauticalMiles(startToPoint);
					pointToFinish = DensityUtil.metersToNauticalMiles(pointToFinish);
					activity.distanceUnit = "M";
				}
				// The view with id distance_from_start receives the start-to-point length, and
				// distance_from_end the remainder. Both are unformatted doubles followed by the
				// unit.
				distToEnd.setText(startToPoint + " " + activity.distanceUnit);
				distFromStart.setText(pointToFinish + " " + activity.distanceUnit);

				Drawable bubble = activity.viewToDrawable(activity, layout);
				// The previous bubble item is removed first. The new overlay is added only if it
				// is not already listed.
				if (activity.bubbleOverlay != null && activity.locationOverlay != null) {
					activity.bubbleOverlay.removeMarker(activity.locationOverlay);
				}
				activity.bubbleOverlay = new TrailMarkerOverlay(bubble, activity);
				activity.bubbleOverlay.addMarker(activity.trailPoints.get(search), "", "");
				if (activity.overlayList.contains(activity.bubbleOverlay) == false) {
					activity.overlayList.add(activity.bubbleOverlay);
				}
				activity.mapView.invalidate();
				// Returning true consumes the tap.
				return true;
			}
			return false;
		}

		private Point toScreenPoint(int index, Projection projection, OsmdroidTrailII activity) {
			Point point = new Point();
			projection.toPixels(activity.trailPoints.get(index), point);
			return point;
		}

		private void setLinePoint(Point point, float[] coordAry, int coordAryIndex) {
			coordAry[coordAryIndex] = point.x;
			coordAry[coordAryIndex + 1] = point.y;
		}

	}

	private static class TrailLoadTask extends AsyncTask<Void, Integer, ArrayList<ArrayList<GeoPoint>>> {

		private WeakReference<OsmdroidTrailII> activity;
		public TrailLoadTask(OsmdroidTrailII activity) {
			this.activity = new WeakReference<OsmdroidTrailII>(activity);
		}

		@Override
		public ArrayList<ArrayList<GeoPoint>> doInBackground(Void... params) {
			OsmdroidTrailII activity = this.activity.get();
			if (activity == null) {
				return null;
			}
			if (activity.database == null || !activity.database.isOpen()) {
				activity.database = activity.openOrCreateDatabase("waypointDb",
						Context.MODE_PRIVATE, null);
			}
			activity.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables "
					+ "(Name TEXT, TableName TEXT);");

			Cursor cursor1 = activity.database.rawQuery("SELECT * FROM AllTables", null);
			ArrayList<String> tables = new ArrayList<String>();

			// every stored trail except the one being shown
			if (cursor1.moveToFirst()) {
				String tb = cursor1.getString(cursor1.getColumnIndex("TableName"));
				if (!tb.equals(activity.tableName)) {
					tables.add(tb);
				}

				// Stops at the last row or on cancellation. The first row was read above.
				while (!isCancelled() && cursor1.moveToNext()) {
					tb = cursor1.getString(cursor1.getColumnIndex("TableName"));
					if (!tb.equals(activity.tableName)) {
						tables.add(tb);
					}

					if (cursor1.isLast()) {
						break;
					}
				}
				cursor1.close();
			}
			ArrayList<ArrayList<GeoPoint>> addMe = new ArrayList<ArrayList<GeoPoint>>();
			if (tables.size() > 0) {
				for (String s: tables) {
					if (isCancelled()) {
						return addMe;
					}
					// onTrailSelected changes the list that saved state reads, so it runs on the
					// UI thread.
					activity.runOnUiThread(() -> activity.onTrailSelected(s));
					ArrayList<GeoPoint> newTrail = new ArrayList<GeoPoint>();

					cursor1 = activity.database.rawQuery("SELECT Name, Lat, Lng FROM " + s, null);
					if (cursor1.moveToFirst()) {
						while (!isCancelled()) {
							// Microdegrees are read as ints and divided by 1e6.
							double lat = cursor1.getInt(cursor1.getColumnIndex("Lat"));
							double lng = cursor1.getInt(cursor1.getColumnIndex("Lng"));
							newTrail.add(new GeoPoint(lat / 1000000.0, lng / 1000000.0));
							if (!cursor1.moveToNext()) {
								break;
							}
						}
						cursor1.close();
						addMe.add(newTrail);
					}
				}
				return addMe;
			}
			return addMe;
		}

		@Override
		public void onPostExecute(ArrayList<ArrayList<GeoPoint>> result) {
			OsmdroidTrailII activity = this.activity.get();
			if (activity == null) {
				return;
			}
			if (result == null || result.size() == 0) {
				return;
			}

			if (activity.mapView == null) {
				return;
			}
			for (ArrayList<GeoPoint> trailPoints : result) {
				// Each trail gets two polylines added in order: black at 1.5 × 4 dp, then the
				// color at 4 dp, so the black shows as an outline.
				float scale = DensityUtil.dpToPx(4.0F, activity);

				// a wider black line under the coloured one gives the trail an outline
				org.osmdroid.views.overlay.PolyOverlayWithIW backgroundLine = new Polyline();
				backgroundLine.setPoints(trailPoints); 
				backgroundLine.getOutlinePaint().setColor(Color.BLACK);
				backgroundLine.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
				backgroundLine.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
				backgroundLine.getOutlinePaint().setStrokeWidth(scale * 1.5f);
				backgroundLine.getOutlinePaint().setAntiAlias(true);
				backgroundLine.setGeodesic(false);

				org.osmdroid.views.overlay.PolyOverlayWithIW line = new Polyline();
				line.setPoints(trailPoints);
				line.getOutlinePaint().setColor(activity.randomTrailColor());
				line.getOutlinePaint().setAntiAlias(true);
				line.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
				line.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
				line.getOutlinePaint().setStrokeWidth(scale);
				line.setGeodesic(false);

				activity.mapView.getOverlays().add(backgroundLine);
				activity.mapView.getOverlays().add(line);
				activity.mapView.invalidate();
			}
		}
	}

	/**
	 * Single-bubble overlay. addMarker records the new item in the activity's locationOverlay so
	 * the next bubble can remove it, and tapping the bubble removes it. populate() runs after
	 * every change to the list, as ItemizedOverlay requires.
	 */
	private static class TrailMarkerOverlay extends org.osmdroid.views.overlay.ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();
		public WeakReference<OsmdroidTrailII> activityRef;
		
		public TrailMarkerOverlay(Drawable marker, OsmdroidTrailII context) {
			super(marker);
			activityRef = new WeakReference<OsmdroidTrailII>(context);
		}

		public void addMarker(GeoPoint point, String title, String snippet) {
			OsmdroidTrailII activity = activityRef.get();
			if (activity == null) {
				return;
			}
			activity.locationOverlay = new OverlayItem(title, snippet, point);
			markers.add(activity.locationOverlay);
			this.populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return markers.get(i);  
		}
 
		@Override
		public int size() {
			return markers.size();
		}

		/**
		 * Returns false after removing the bubble, reporting the tap as unhandled to the caller.
		 */
		@Override
		protected boolean onTap(int i) {
			OsmdroidTrailII activity = activityRef.get();
			if (activity == null) {
				return false;
			}
			if (markers.size() > 0) {
				markers.remove(i);
				this.populate();
				if (activity.mapView != null) {
					activity.mapView.invalidate();
				}
			}
			return false;
		}

		public void removeMarker(OverlayItem item) {
			markers.remove(item);
			this.populate();
		}

		/**
		 * Reports no snap target for any point.
		 */
		@Override
		public boolean onSnapToItem(int x, int y, Point point, org.osmdroid.api.IMapView projection) {
			return false;
		}
	}

	/**
	 * Fetches ground elevation for one trail point on a background thread and, on success, redraws
	 * the tap bubble with it. The active flag ends true on failure. onPostExecute ignores failures
	 * and values below -2000.
	 */
	public static class ElevationFetcher extends AsyncTask<TextView, Void, Double> {
		boolean active = true;
		private WeakReference<OsmdroidTrailII> activity;
		private double latitude;
		private double longitude;
		private int pointIndex;

		public ElevationFetcher(OsmdroidTrailII activity, double latitude,
				double longitude, int pointIndex) {
			this.activity = new WeakReference<OsmdroidTrailII>(activity);
			this.latitude = latitude;
			this.longitude = longitude;
			this.pointIndex = pointIndex;
		}

		@Override
		protected Double doInBackground(TextView... textViews) {
			return fetchElevation();
		}
	

        @Override
        protected void onPostExecute(Double altitude)
        {
            OsmdroidTrailII activity = this.activity.get();
            if (activity == null) {
                return;
            }

            if (active || altitude < -2000.0) {
                return;
            }


           ViewGroup markerView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.trail_bubble, null);
           TextView ttv = markerView.findViewById(R.id.distance_from_start);
           TextView edv = markerView.findViewById(R.id.distance_from_end);
           TextView tpv = markerView.findViewById(R.id.trail_point);
           TextView piat = markerView.findViewById(R.id.trail_point_altitude);


           // The index is checked against the current list because points may be appended while
           // the lookup runs.
           if (pointIndex > -1 && activity.trailPoints != null && activity.trailPoints.size() != 0 && pointIndex < activity.trailPoints.size()) {
               tpv.setText(activity.formatCoordinates(activity.trailPoints.get(pointIndex).getLatitudeE6() / 1E6, activity.trailPoints.get(pointIndex).getLongitudeE6() / 1E6));

               // Max altitude
               if (activity.trailPoints.get(pointIndex) == activity.maxAltitudePoint) {
                   TextView tv = markerView.findViewById(R.id.max_altitude);
                   tv.setVisibility(View.VISIBLE);
                   tv.setText(R.string.max_altitude);
               }

               //Min altitude
               if (activity.trailPoints.get(pointIndex) == activity.minAltitudePoint) {
                   TextView tv = markerView.findViewById(R.id.max_altitude);
                   tv.setVisibility(View.VISIBLE);
                   tv.setText(R.string.min_altitude);
               }

               // The same along-path sums as the tap handler: start to point, and point to end.
               double totalDistance1 = 0.0;
               double totalDistance2 = 0.0;
               // Distance along the trail from its start to the selected point
               for (int i = 0; i < pointIndex; i++) {
                   totalDistance1 += GeoMath.distanceMeters(
                           activity.trailPoints.get(i).getLatitudeE6() / 1E6,
                           activity.trailPoints.get(i).getLongitudeE6() / 1E6,
                           activity.trailPoints.get(i + 1).getLatitudeE6() / 1E6,
                           activity.trailPoints.get(i + 1).getLongitudeE6() / 1E6);
               }

               // Distance along the trail from the selected point to its end
               for (int j = pointIndex, k = activity.trailPoints.size() - 1; j < k; j++) {
                   totalDistance2 += GeoMath.distanceMeters(
                           activity.trailPoints.get(j).getLatitudeE6() / 1E6,
                           activity.trailPoints.get(j).getLongitudeE6() / 1E6,
                           activity.trailPoints.get(j + 1).getLatitudeE6() / 1E6,
                           activity.trailPoints.get(j + 1).getLongitudeE6() / 1E6);
               }

               final double distanceU;
               final double distanceL;
               if (activity.unitSystem.equals("U.S.")) {
                   distanceU = DensityUtil.toMiles(totalDistance1);
                   distanceL = DensityUtil.toMiles(totalDistance2);
                   activity.distanceUnit = "mi";

               } else if (activity.unitSystem.equals("S.I.")) {
                   distanceU = DensityUtil.toKilometers(totalDistance1);
                   distanceL = DensityUtil.toKilometers(totalDistance2);
                   activity.distanceUnit = "km";
               } else {
                   distanceU = DensityUtil.toNauticalMiles(totalDistance1);
                   distanceL = DensityUtil.toNauticalMiles(totalDistance2);
                   activity.distanceUnit = "M";
               }

               ttv.setText(distanceU + " " + activity.distanceUnit);
               edv.setText(distanceL + " " + activity.distanceUnit);


               piat.setVisibility(View.VISIBLE);
               // Fractional meters are dropped before formatting.
               piat.setText(activity.formatAltitude((int) altitude.doubleValue()));



               Drawable markerDrawable = activity.viewToDrawable(activity, markerView);


               // Create and add a marker overlay (bubbleOverlay)
               if (activity.bubbleOverlay != null && activity.locationOverlay != null) {
                   activity.bubbleOverlay.removeMarker(activity.locationOverlay);
               }
               activity.bubbleOverlay = new TrailMarkerOverlay(markerDrawable, activity);
               activity.bubbleOverlay.addMarker(activity.trailPoints.get(pointIndex), "", "");

               if (!activity.overlayList.contains(activity.bubbleOverlay)) {
                   activity.overlayList.add(activity.bubbleOverlay);
                   if (activity.mapView != null) {
                       activity.mapView.invalidate();
                   }
               }
           }
        }
		@Override
		public void onCancelled(Double result)
		{
		}
		final Double fetchElevation()
		{

			String requestUrl;
			URL url = null;
			InputStream inputStream = null;
			double altitude = -9999.0;
			int responseCode = 404;
			HttpsURLConnection connection = null;
			HttpsURLConnection airConnection = null;
			HttpURLConnection dstkConnection = null;
			HttpsURLConnection openElvConnection = null;

			requestUrl = "https://nationalmap.gov/epqs/pqs.php?x="
					+ String.valueOf(longitude) + "&y="
					+ String.valueOf(latitude)
					+ "&units=Meters&output=xml";

			try
			{
				url = new URL(requestUrl);
			} catch (MalformedURLException e)
			{
				active = true;
			}

			// Try nationalmap.gov first
			StringBuffer sb_xml = null;
			// The first service answers with XML, and its body is read byte by byte into a buffer.
			try
			{
				connection = (HttpsURLConnection) url.openConnection();
				connection.setReadTimeout(2000);
				connection.setConnectTimeout(2000);
				connection.setHostnameVerifier(new PinnedHostnameVerifier());
				connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				connection.connect();
				responseCode = connection.getResponseCode();
				try
				{
					inputStream = connection.getInputStream();
				} catch (Exception e)
				{
					active = true;
				}
			} catch (Exception e)
			{
				responseCode = 404;
				active = true;
			}
			try
			{
				if (inputStream != null)
				{
					sb_xml = new StringBuffer();
					int ab;
					while ((ab = inputStream.read()) != -1)
					{
						sb_xml.append((char) ab);
					}
					// The value sits between <Elevation> and </Elevation>. 11 is the opening tag's
					// length, so "<Elevation>123.4</Elevation>" yields 123.4.
					if (sb_xml.indexOf("<Elevation>") != -1)
					{
						altitude = Double.parseDouble(sb_xml
								.substring(sb_xml.indexOf("<Elevation>") + 11,
										sb_xml.indexOf("</Elevation>")));
						active = false;
					}
					inputStream.close();
				}
			} catch (Exception e)
			{
				active = true;
			} finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (Exception e)
					{
					}

				}
			}

			// Try AirMap.com next
			if (active || responseCode != 200 || altitude <= -2000)
			{
				requestUrl = "https://api.airmap.com/elevation/v1/ele?points=" + String.valueOf(latitude) + "%2C" + String.valueOf(longitude) +
						"&X-API-Key=" + "YOUR_AIRMAP_API_KEY";

				try
				{
					url = new URL(requestUrl);
				} catch (MalformedURLException e)
				{
					active = true;
				}

				// The second service answers with JSON. Success needs status "success" and a
				// non-empty data array whose first element is an integer; a fractional value fails
				// the cast, throws, and is treated as failure.
				try {
					airConnection = (HttpsURLConnection) url.openConnection();
					airConnection.setReadTimeout(2000);
					airConnection.setConnectTimeout(2000);
					airConnection.setHostnameVerifier(new PinnedHostnameVerifier());
					airConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
					airConnection.connect();
					responseCode = airConnection.getResponseCode();
					inputStream = airConnection.getInputStream();
					if (inputStream != null)
					{
						StringBuffer sb_json = new StringBuffer();
						int ab;
						while ((ab = inputStream.read()) != -1) {
							sb_json.append((char) ab);
						}
						//get the status
						JSONObject jsonObject = new JSONObject(sb_json.toString());
						boolean isSuccess = jsonObject.getString("status").equals("success");
						if (isSuccess) {
							JSONArray json_elevation = jsonObject.getJSONArray("data");
							if (json_elevation != null && json_elevation.length() > 0) {
								if (json_elevation.get(0) != null) {
									altitude = (double) (int) json_elevation.get(0);
									active = false;

								}
							} else {
								active = true;
							}
						} else {
							active = true;
						}
						inputStream.close();
					}
				}
				catch (Exception e)
			{
				Log.i("HTTP_Exception", "http exception = " + e.getMessage());
				active = true;
			}
			finally
			{
				if (airConnection != null)
				{
					airConnection.disconnect();
				}
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					} catch (Exception e)
					{
					}
				}
			}
		}

			// Try google next
			if (active || responseCode != 200 || altitude < -2000)
			{
				requestUrl = "https://maps.googleapis.com/maps/api/elevation/xml?locations="
						+ latitude
						+ ","
						+ longitude
						+ "&key=YOUR_GOOGLE_API_KEY";
				try
				{
					url = new URL(requestUrl);
				} catch (MalformedURLException e)
				{
					active = true;
				}
				inputStream = null;
				// The third service also answers with XML. "<elevation>" is likewise 11 characters
				// long.
				try
				{
					connection = (HttpsURLConnection) url.openConnection();
					connection.setReadTimeout(2000);
					connection.setConnectTimeout(2000);
					connection.setHostnameVerifier(new PinnedHostnameVerifier());
					connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
					connection.connect();
					responseCode = connection.getResponseCode();
					try
					{
						inputStream = connection.getInputStream();
					} catch (Exception e)
					{
						active = true;
					}
				} catch (Exception e)
				{
					responseCode = 404;
					active = true;
				}
				try
				{
					if (inputStream != null)
					{

						StringBuffer sb = new StringBuffer();
						int ab;
						while ((ab = inputStream.read()) != -1)
						{
							sb.append((char) ab);
						}
						if (sb.indexOf("<elevation>") != -1)
						{
							altitude = Double.parseDouble(sb
									.substring(sb.indexOf("<elevation>") + 11,
											sb.indexOf("</elevation>")));
							active = false;
						}
						inputStream.close();
					}
				} catch (Exception e)
				{
					active = true;
				} finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (Exception e)
						{
						}

					}
				}

			}

			// Try the data science toolkit next
			if (active || responseCode != 200 || altitude < -2000)
			{
				requestUrl = "http://www.datasciencetoolkit.org/coordinates2statistics/"
						+ String.valueOf(latitude) + ","
						+ String.valueOf(longitude) + "?statistics=elevation";

				// The fourth request uses plain HTTP and expects a JSON array whose first element
				// holds statistics.elevation.value as an integer.
				try
				{
					url = new URL(requestUrl);
				} catch (MalformedURLException e)
				{
					active = true;
				}
				inputStream = null;
				try
				{
					dstkConnection = (HttpURLConnection) url.openConnection();
					dstkConnection.setReadTimeout(2000);
					dstkConnection.setConnectTimeout(2000);
					dstkConnection.connect();
					responseCode = dstkConnection.getResponseCode();
					inputStream = dstkConnection.getInputStream();
				} catch (Exception e)
				{
					active = true;
				}
				try
				{
					if (inputStream != null)
					{
						StringBuffer sb_json = new StringBuffer();
						int ab;
						while ((ab = inputStream.read()) != -1)
						{
							sb_json.append((char) ab);
						}
						try
						{
							// Parse the JSON response
							JSONArray jsonArray = new JSONArray(
									sb_json.toString());
							altitude = (int) ((JSONObject) ((JSONObject) ((JSONObject) jsonArray.get(0))
									.get("statistics"))
									.get("elevation")).get("value");

							active = false;
						} catch (JSONException e)
						{
							active = true;
							Log.i("JSON_Elv", "Error " + e.getMessage());
						} catch (Exception e)
						{
							active = true;
						}
						inputStream.close();
					}
				} catch (Exception e)
				{
					active = true;
				} finally
				{
					if (dstkConnection != null)
					{
						dstkConnection.disconnect();
					}
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (IOException e)
						{
						}
					}
				}

			}



			//Try openElevation.com
			if (active || responseCode != 200 || altitude < -2000)
			{
				requestUrl = "https://api.open-elevation.com/api/v1/lookup?locations="
						+ String.valueOf(latitude) + ","
						+ String.valueOf(longitude);

				try
				{
					url = new URL(requestUrl);
				} catch (MalformedURLException e)
				{
					active = true;
				}
				try
				{
					// The fifth service expects JSON with results[0].elevation as an integer. Its
					// response code is not stored, so only active and the value decide the
					// outcome.
					openElvConnection = (HttpsURLConnection) url.openConnection();
					openElvConnection.setReadTimeout(2000);
					openElvConnection.setConnectTimeout(2000);
					openElvConnection.setHostnameVerifier(new PinnedHostnameVerifier());
					openElvConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
					openElvConnection.connect();
					openElvConnection.getResponseCode();
					inputStream = openElvConnection.getInputStream();
					if (inputStream != null) {
						StringBuffer sb_json = new StringBuffer();
						int ab;
						while ((ab = inputStream.read()) != -1) {
							sb_json.append((char) ab);
						}
						try {
							// Parse the JSON response
							JSONObject obj = new JSONObject(sb_json.toString());
							// get the elevation
							altitude = (int) ((JSONObject) ((JSONArray) obj.get("results")).get(0)).get("elevation");

							// A reported 0 becomes -1000000, below the cutoff, so onPostExecute
							// drops it as no data.
							active = false;
							if (altitude == 0) {
								altitude = -1000000;
							}
						} catch (JSONException e) {
							active = true;
							Log.i("JSON_Elv", "Error " + e.getMessage());
						} catch (Exception e) {
							active = true;
						}
						inputStream.close();
					}
				}
				catch (IOException e)
				{
					active = true;
				}
				catch (Exception e)
				{
					active = true;
				}
				finally
				{
					if (openElvConnection != null)
					{
						openElvConnection.disconnect();
					}
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
							} catch (IOException e)
								{
								}
					}
				}
			}
           return altitude;
		}}

	private static class PointLoadTask extends
		AsyncTask<Void, Void, ArrayList<GeoPoint>>
	{

		private String tableName;
		private WeakReference<OsmdroidTrailII> activity;

		public PointLoadTask(OsmdroidTrailII activity, String tableName)
		{
			this.activity = new WeakReference<OsmdroidTrailII>(activity);

			this.tableName = tableName;
		}

		@Override
		public ArrayList<GeoPoint> doInBackground(Void... unused)
		{

			ArrayList<GeoPoint> thePoints = new ArrayList<GeoPoint>();
			OsmdroidTrailII act = activity.get();
			if (act == null)
			{
				return thePoints;
			}

			Context context = act.getApplicationContext();

			SQLiteDatabase db = context.openOrCreateDatabase("waypointDb",
					Context.MODE_PRIVATE, null);
			// The table is created if missing, with or without Altitude to match tableHasColumn,
			// so the SELECT below finds a table for any name.
			if (TrailListDialog.tableHasColumn(tableName, "Altitude", db,
					context))
			{
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
						+ " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
			} else
			{
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
						+ " (Name TEXT, Lat REAL, Lng REAL);");
			}
			int lat, lng;
			Cursor cursor = db
					.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);

			if (cursor.moveToFirst())
			{

				do
				{

					lat = (cursor.getInt(cursor.getColumnIndex("Lat")));
					lng = (cursor.getInt(cursor.getColumnIndex("Lng")));
					thePoints.add(new GeoPoint((double) lat / (double) 1e6,
							(double) lng / (double) 1e6));

				} while (cursor.moveToNext());

			}
			cursor.close();
			db.close();
			return thePoints;

		}

		@Override
		public void onPostExecute(ArrayList<GeoPoint> thePoints)
		{
			OsmdroidTrailII act = activity.get();
			// Skips drawing when the task was cancelled, for example by onDestroy.
			if (act == null || isCancelled())
			{
				return;
			}
			float scaleFactor = DisplayUtils.dpToPx(4.0f, act);

			org.osmdroid.views.overlay.PolyOverlayWithIW outline = new Polyline();
			outline.setPoints(thePoints);

			outline.getOutlinePaint().setColor(Color.BLACK);
			outline.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
			outline.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
			outline.getOutlinePaint().setStrokeWidth(1.5f * scaleFactor);

			outline.getOutlinePaint().setAntiAlias(true);
			outline.setGeodesic(false);

			org.osmdroid.views.overlay.PolyOverlayWithIW line = new Polyline();
			line.setPoints(thePoints);

			line.getOutlinePaint().setColor(act.randomTrailColor());
			line.getOutlinePaint().setAntiAlias(true);
			line.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
			line.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
			line.getOutlinePaint().setStrokeWidth(scaleFactor);

			line.setGeodesic(false);

			act.mapView.getOverlays().add(outline);
			act.mapView.getOverlays().add(line);
			act.mapView.invalidate();

		}

	}

    /**
     * Loads all saved waypoints as markers. The constructor runs on the UI thread, counts the rows
     * and shows a progress panel when there are any. doInBackground builds the markers, progress
     * updates remove the panel at the last one, and onPostExecute adds the markers to the map.
     */
    public static class MarkerLoadTask extends AsyncTask<Void, Integer, Marker[]> {

        private WeakReference<OsmdroidTrailII> activityRef;
        private RelativeLayout progressLayout;
        private ProgressBar progressBar;
        private int totalWaypoints;
        private TextView progressText;

        public MarkerLoadTask(OsmdroidTrailII activity){
            activityRef = new WeakReference<>(activity);

            initProgressView();

        }

        private void initProgressView(){

            final OsmdroidTrailII activity = activityRef.get();

            if(activity == null){
                return;
            }

            LayoutInflater inflater = activity.getLayoutInflater();

            progressLayout = (RelativeLayout) inflater.inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
            RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(258f, activity),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout_params.bottomMargin = DisplayUtils.dpToPx(80f, activity);
            layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressLayout.setLayoutParams(layout_params);

            if(activity.database == null || !activity.database.isOpen()){
                activity.database = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);

            }

            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            String selectAllQuery = "SELECT WaypointName FROM WAYPOINTS";
            Cursor waypoint_cursor = activity.database.rawQuery(selectAllQuery, null);

            totalWaypoints = waypoint_cursor.getCount();
            waypoint_cursor.close();

            TextView total_waypoints_tv = (TextView) progressLayout.findViewById(R.id.total_waypoints);
            total_waypoints_tv.setText(String.valueOf(totalWaypoints));

            progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_bar);
            progressBar.setMax(totalWaypoints);
            progressText = (TextView) progressLayout.findViewById(R.id.waypoint_progress_tv);

            if(totalWaypoints > 0){
                RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
                try{
                    root.addView(progressLayout);
                    // Stored as helpOverlay so the back key can close the panel.
                    activity.helpOverlay = progressLayout;
                }catch(Exception exc){

                }
            }
        }

        @Override
        public void onPostExecute(Marker[] result) {

            final OsmdroidTrailII activity = activityRef.get();
            if(activity == null){
                return;
            }
            //Recall all the Markers just created and add them to the View
            if(activity.mapView == null){
                return;
            }
            if(result != null && result.length > 0)
            {
                for (Marker m : result) {

                    // A cancellation in the middle of the loop stops adding markers but still
                    // marks the button as showing.
                    if(this.isCancelled()){
                        try {
                            View show_hide_button = activity.findViewById(R.id.show_hide_markers_button);
                            if (show_hide_button != null) {
                                show_hide_button.setTag("showing");
                            }
                        } catch(Exception exc){}
                        return;
                    }

                    activity.mapView.getOverlays().add(m);
                    activity.markerList.add(m);
                    activity.mapView.invalidate();

                }
                try {
                    View show_hide_button = activity.findViewById(R.id.show_hide_markers_button);
                    if (show_hide_button != null) {
                        show_hide_button.setTag("showing");
                    }
                } catch(Exception exc){}
            }

        }


        @Override
        public Marker[] doInBackground(Void... voids) {

            final OsmdroidTrailII activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // Standard marker icon to be used
            Bitmap marker_img = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.gps_marker);
            // The icon is 26 dp wide and 1.4875 times as tall, so a 52 px width gives a 77 px
            // height.
            int new_width = DisplayUtils.dpToPx(26f, activity);
            int new_height = (int) (new_width * 1.4875); //scale proportionately
            Bitmap resized = Bitmap.createScaledBitmap(marker_img, new_width, new_height, false);

            DateFormat df = DateFormat.getDateTimeInstance();

            BitmapDrawable bmd = new BitmapDrawable(activity.getResources(), resized);

            SQLiteDatabase database = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            String selectWptQuery = "SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS";
            Cursor wptCursor = database.rawQuery(selectWptQuery, null);
            int i = 0;
            // The array is sized by the cursor's count, one slot per row.
            Marker[] resultArray = new Marker[wptCursor.getCount()];
            if (wptCursor.moveToFirst()) {

                do {

                    double lat = wptCursor.getDouble(wptCursor.getColumnIndex("Latitude"));
                    double lon = wptCursor.getDouble(wptCursor.getColumnIndex("Longitude"));
                    String wpt_name = wptCursor.getString(wptCursor.getColumnIndex("WaypointName"));
                    long timestamp = wptCursor.getLong(wptCursor.getColumnIndex("TIMESTAMP"));

                    final Marker marker = new Marker(activity.mapView);

                    marker.setPosition(new GeoPoint(lat, lon));
                    marker.setIcon(bmd);
                    marker.setAnchor(0.5f, 1.0f);
                    marker.setTitle(wpt_name);

                    // A timestamp of 0 or less (such as the sample row) means no time is stored, so
                    // no date text is set for that marker.
                    if(timestamp > 0) {
                        // Only positive timestamps get a date line. The format uses the device's
                        // default date-time style.
                        String date_and_time = df.format(new Date(timestamp));
                        marker.setSubDescription(date_and_time);
                    }

                    // Tapping a marker closes every other bubble and opens a new one whose snippet
                    // is the position in the current coordinate format.
                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker, MapView map) {

                            if (activity.markerList != null && activity.markerList.size() > 0) {
                                for (Marker m : activity.markerList) {
                                    m.getInfoWindow().close();
                                }
                            }
                            String title = activity.formatCoordinates(marker.getPosition().getLatitude(),
                                    marker.getPosition().getLongitude());
                            org.osmdroid.views.overlay.infowindow.MarkerInfoWindow bubble = new org.osmdroid.views.overlay.infowindow.MarkerInfoWindow(R.layout.bonuspack_bubble, map);

                            marker.setSnippet(title);



                            marker.setInfoWindow(bubble);


                            marker.showInfoWindow();
                            return false;
                        }
                    });

                    resultArray[i] = marker;
                    i++;
                    // One progress step per marker. The count feeds the progress bar and the
                    // "n/total" text.
                    publishProgress(i);
                    // On cancellation, both the cursor and the database close before returning
                    // null.
                    if(this.isCancelled()){
                        wptCursor.close();
                        database.close();
                        return null;
                    }

                } while (wptCursor.moveToNext());
            }
            wptCursor.close();
            database.close();
            return resultArray;
        }



        @Override
        public void onProgressUpdate(Integer... progress){
            final OsmdroidTrailII activity = activityRef.get();

            if(activity == null){
                return;
            }

            int num = progress[0];

            String display_progress = num + "/" + totalWaypoints;
            progressText.setText(display_progress);

            progressBar.setProgress(num);

            // The panel is removed once progress reaches the counted total.
            if(num >= totalWaypoints) {
                ViewGroup root_parent = (ViewGroup) activity.findViewById(R.id.root);
                root_parent.removeView(progressLayout);
                activity.helpOverlay = null;
            }
        }

        @Override
        public void onCancelled(Marker[] results){
            final OsmdroidTrailII activity = activityRef.get();
            if(activity == null){
                return;
            }
            try {
                View show_hide_button = activity.findViewById(R.id.show_hide_markers_button);
                if (show_hide_button != null) {
                    show_hide_button.setTag("showing");
                }
            } catch(Exception exc){}
        }
    }


    /**
     * Central fix handler. It stores the position and altitude, updates the accuracy text, moves
     * the arrow or heading marker and the compass, rotates the map in heading-up mode, and
     * recenters when auto-centering is on. It also accumulates distance and appends trail points
     * while recording. The system calls it, and menus, switches and the first layout replay it.
     */
    private static class GpsLocationListener implements LocationListener {

        public WeakReference<OsmdroidTrailII> activityRef;


        public GpsLocationListener(OsmdroidTrailII activity){
            activityRef = new WeakReference<>(activity);
            activity.getResources().getString(R.string.your_current_position);
        }

        @Override
        public void onLocationChanged(Location location) {
            final OsmdroidTrailII activity = activityRef.get();

            if(activity == null){
                return;
            }

            activity.lastLocation = location;

            activity.latitude = location.getLatitude();
            activity.currentLatitude = activity.latitude;
            activity.longitude = location.getLongitude();
            activity.currentLongitude = activity.longitude;
            double latest_altitude = location.getAltitude();
            // A parsed NMEA altitude takes priority. The Location's altitude is used only until
            // one arrives.
            if(!activity.altitudeFixed){
                activity.altitude2 = latest_altitude;
            }
            activity.altitude = (int) activity.altitude2;

            if (activity.accuracyDialog != null && activity.accuracyDialog.isShowing()) {
                double accuracy_value = location.getAccuracy();
                String accuracy;
                try {
                    if (!activity.unitSystem.equals("U.S.")) {
                        accuracy = (int) Math.round(accuracy_value) + " m";
                    } else {
                        // 3.2808399 ft per meter, so 10 m shows "+/- 33 ft".
                        accuracy = (int) Math.round(accuracy_value * 3.2808399) + " ft";
                    }

                    ((TextView) activity.accuracyDialog.findViewById(R.id.accuracy_statement)).setText("+/- " + accuracy);
                } catch (Exception exc) {
                }
            }
            activity.currentPoint = new GeoPoint(activity.latitude, activity.longitude);

            GeoPoint location_g = new GeoPoint(activity.latitude, activity.longitude);

            boolean haveBearingAtThisPoint = location.hasBearing();

            float newBearing = location.getBearing();
            long currentTime = SystemClock.elapsedRealtime();
            activity.currentBearing = newBearing;

            if (!activity.headingLocked) {

                if (haveBearingAtThisPoint) {

                    // Bearing work runs only when more than 600 ms have passed since the previous
                    // fix. lastBearingTime is updated at the end of every call.
                    if (currentTime - activity.lastBearingTime > 600) {

                        boolean enableCompassRequired = false;
                        // The first bearing after the compass was hidden fades the compass group
                        // in and sets the heading with animation. Later fixes set the heading
                        // directly.
                        if (activity.animationIdle && !activity.compassView.drawingEnabled) {
                            enableCompassRequired = true;
                            activity.animateOverlays(true, true, 500);
                        }
                        if (activity.compassView != null &&
                                (activity.animationIdle || enableCompassRequired)) {
                            if (activity.compassView.drawingEnabled && !enableCompassRequired) {
                                activity.compassView.setHeading(newBearing, 1);
                            } else if (!activity.compassView.drawingEnabled && enableCompassRequired) {
                                activity.compassView.setHeadingAnimated(newBearing, 1, true);
                            }
                        }

                        if (activity.mapOrientation == 1) {
                            if (activity.mapView != null) {

                                if (activity.arrowView != null) {
                                    // The needle turns by the negative bearing, and rotateArrow
                                    // picks the shorter direction.
                                    float winningRotBy = -1 * newBearing;
                                    activity.rotateArrow(winningRotBy);
                                    activity.currentRotation = winningRotBy;
                                }

                                // A map orientation of 360 minus the bearing puts the travel
                                // direction at the top: bearing 90 gives 270.
                                Animation an = new MapRotateAnimation(activity.mapView, 360 - newBearing);
                                an.setFillAfter(true);
                                an.setDuration(500L);
                                activity.mapView.startAnimation(an);
                                if (activity.autoCenterOn) activity.mapView.getController().animateTo(location_g);

                                // The heading marker is removed and re-added, so it sits last in
                                // the overlay list and draws above the other overlays.
                                if (activity.arrowOverlay != null) activity.mapView.removeView(activity.arrowOverlay);

                                if (activity.headingMarker != null) {
                                    activity.overlayList.remove(activity.headingMarker);
                                    Drawable d = activity.getResources().getDrawable(R.drawable.here_on);
                                    activity.headingMarker.setIcon(d);
                                    activity.headingMarker.setPosition(location_g);
                                    try {
                                        activity.overlayList.add(activity.headingMarker);
                                    } catch (Exception exc) {
                                    }
                                }
                            }
                        } else {
                            // North-up: the arrow view is removed and added again at the new
                            // position with the current bearing.
                            if (activity.mapView != null && activity.arrowOverlay != null) activity.mapView.removeView(activity.arrowOverlay);
                            activity.addArrowOverlay(location_g, activity.currentBearing,
                                    activity.previousBearing, true);
                            if (activity.mapView != null && activity.autoCenterOn) activity.mapView.getController().animateTo(location_g);
                        }
                    }
                } else {
                    if (currentTime - activity.lastBearingTime > 600) {
                        // Without a bearing, the arrow becomes a dot and the compass group fades
                        // out.
                        if (activity.arrowOverlay != null) activity.arrowOverlay.setArrowGraphicToDot(true);
                        if (activity.animationIdle && activity.compassView.drawingEnabled) {
                            activity.animateOverlays(false, false, 500);
                        }
                        if (activity.mapView != null && activity.autoCenterOn) {
                            activity.mapView.getController().animateTo(location_g);
                        }
                        if (activity.mapOrientation == 0) {
                            if (activity.mapView != null && activity.arrowOverlay != null) activity.mapView.removeView(activity.arrowOverlay);
                            activity.addArrowOverlay(location_g, activity.currentBearing,
                                    activity.previousBearing, false);
                        } else {
                            if (activity.mapView != null && activity.arrowOverlay != null) activity.mapView.removeView(activity.arrowOverlay);
                            if (activity.headingMarker != null) {
                                activity.overlayList.remove(activity.headingMarker);
                                activity.headingMarker.setPosition(location_g);
                                if (activity.hereDrawable == null) {
                                    activity.hereDrawable = activity.createLocationIcon();
                                }
                                activity.headingMarker.setIcon(activity.hereDrawable);
                                try {
                                    activity.overlayList.add(activity.headingMarker);
                                } catch (Exception exc) {
                                }
                            }
                        }
                    }
                }
            } else {
                // With heading locked, the marker only moves; its bearing and graphic are left as
                // they were.
                if (activity.arrowOverlay != null) activity.arrowOverlay.dotMode = false;
                if (activity.mapOrientation == 0) {
                    activity.mapView.removeView(activity.arrowOverlay);
                    activity.addArrowOverlay(location_g);
                } else {
                    if (activity.headingMarker != null) {
                        activity.overlayList.remove(activity.headingMarker);
                        activity.headingMarker.setPosition(location_g);
                        Drawable d = activity.getResources().getDrawable(R.drawable.here_on);
                        activity.headingMarker.setIcon(d);
                        try {
                            activity.overlayList.add(activity.headingMarker);
                        } catch (Exception exc) {
                        }
                    }
                }
                if (activity.autoCenterOn && activity.mapView != null) activity.mapView.getController().animateTo(location_g);
            }
            // previousBearing only follows fixes that carry a bearing.
            if (haveBearingAtThisPoint) activity.previousBearing = activity.currentBearing;

            double speed = location.getSpeed(); //meters/second
            // Converts m/s to mph kept to one decimal; 360000/160934.4 is about 2.2369. So 1.5 m/s
            // is 3.355 mph, times 10 rounds to 34, giving 3.4 mph (pedestrian). Anything up to 0.6
            // stays in the crawling class.
            speed = Math.round(speed * 360000.0 / 160934.4 * 10.0);
            double final_speed = speed / 10d;

            GPSWaypointsNavigatorActivity.SpeedClass speed_category = GPSWaypointsNavigatorActivity.SpeedClass.crawling;
            if (final_speed > 0.6 && final_speed < 1.1) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.crawling;
            } else if (final_speed >= 1.1 && final_speed < 2.5) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.slowWalk;
            } else if (final_speed >= 2.5 && final_speed < 15) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.pedestrian;
            } else if (final_speed >= 15 && final_speed < 45) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.cityVehicle;
            } else if (final_speed >= 45) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.fast;
            }


            // the faster the movement, the fewer samples between two distance measurements
            switch (speed_category) {
                // Distance is sampled every ceil(K / interval in seconds) fixes, with K being 25,
                // 18, 12, 5 and 2 from the slowest class to the fastest. Pedestrian at 1000 ms
                // samples every 12th fix; at 2000 ms every 6th. At a sample, minLongitude takes
                // the old previousLatitude, previousLatitude the current latitude,
                // previousLongitude the old altitudeValue, and altitudeValue the current
                // longitude. The segment runs from the older pair to the newer.
                case crawling: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(25d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;

                        // The first sample only seeds these fields, because previousLongitude then
                        // still carries altitudeValue's initial 999.
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {

                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            // totalDistance2 is the persisted cross-session total. segmentTotal is
                            // this session's part, added to the displayed trail length.
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case slowWalk: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(18d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {
                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case pedestrian: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(12d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {
                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case cityVehicle: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(5d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {
                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case fast: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(2d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {
                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
            }

            // Trail points are added every ceil(5 / fix interval in seconds) fixes, and only while
            // the shown table is the one the screen was opened with.
            if (activity.database.isOpen() && activity.isRecording) {
                double a = ((double) activity.gpsSamplingFrequency / 1000);

                double t = Math.ceil(5d / a);
                if ((double) activity.sampleCount % t == 0) {
                    if (activity.activeTable.equals(activity.tableNameFromExtras)) {

                        // Recreates the trail overlay if it was dropped.
                        if (activity.overlayList != null && activity.trailOverlay == null) {
                            activity.trailOverlay = new TrailOverlay(activity);
                            activity.overlayList.add(activity.trailOverlay);
                        }

                        GeoPoint trail_location = new GeoPoint(activity.latitude, activity.longitude);
                        activity.trailPoints.add(trail_location);
                        if (activity.hasAltitude) {
                            Integer altitude = Integer.valueOf((int) Math.round(activity.altitude2));
                            activity.trailAltitudes.add(altitude);

                        }

                        // The displayed total is the trail length computed in onResume
                        // (baseDistance) plus the distance sampled this session.
                        activity.totalDistance = activity.baseDistance + activity.segmentTotal;
                        double totalDistanceTemp = activity.totalDistance;

                        if (activity.unitSystem.equals("U.S.")) {
                            totalDistanceTemp = DisplayUtils.metersToMiles(totalDistanceTemp);
                            activity.distanceUnit = "mi";
                        } else if (activity.unitSystem.equals("S.I.")) {
                            totalDistanceTemp = DisplayUtils.metersToKilometers(totalDistanceTemp);
                            activity.distanceUnit = "km";
                        } else {
                            totalDistanceTemp = DisplayUtils.metersToNauticalMiles(totalDistanceTemp);
                            // Nautical
                            activity.distanceUnit = "M";
                        }

                        String totalDistanceFinal = activity.distanceFormat.format(totalDistanceTemp) + " " + activity.distanceUnit;
                        activity.totalDistanceView.setText(totalDistanceFinal);
                    }
                }
            }
            if (activity.mapView != null) activity.mapView.invalidate();

            // sampleCount starts at 1 and grows by one per fix after all the modulo checks. With
            // an interval of 5, the 5th, 10th and later multiples are sampled.
            activity.sampleCount++;
            activity.lastBearingTime = currentTime;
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

    }}
