/*
 * Shows one stored trail on an osmdroid map, lets the user switch tile sources, and can extend the
 * trail with live GPS fixes. onCreate reads the trail table named in the launch extras from the
 * private "waypointDb" SQLite database, where Lat and Lng are stored as integer microdegrees. From
 * it, onCreate builds trailPoints, the start and finish markers and the saved waypoints, and
 * computes the trail length. onResume registers the GPS and NMEA listeners and starts a one-second
 * ElapsedTimer; onPause removes them, saves the distance and time rows and closes the database,
 * which the later helpers reopen when they need it. The options menu switches maps, opens the
 * altitude graph, saves waypoints with a photo, and starts or stops TrailRecordingService, with
 * the recording state kept in the single-row ActiveTable.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import map.tiles.custom.sources.CanadaTopoSource;
import map.tiles.custom.sources.CycleMapSource;
import map.tiles.custom.sources.EuropeMapSource;
import map.tiles.custom.sources.HikeBikeOverlaySource;
import app.maps.tiles.HikeBikeOverlayTileSource;
import map.tiles.custom.sources.HikeBikeSource;
import map.tiles.custom.sources.MbTilesArchive;
import app.maps.tiles.MbTilesProvider;
import map.tiles.custom.sources.NasaSatelliteSource;
import map.tiles.custom.sources.NoaaChartsBuilder;
import map.tiles.custom.sources.NoaaChartsSource;
import map.tiles.custom.sources.OpenStreetMapSource;
import map.tiles.custom.sources.OperationalChartsBuilder;
import map.tiles.custom.sources.OperationalChartsSource;
import map.tiles.custom.sources.UsgsTopoSource;
import map.tiles.custom.sources.WorldAtlasSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osmdroid.views.MapView;

/**
 * Many fields are package-private because the nested static listener, timer and overlay classes
 * read and write them directly through their trail reference, for example rawLat, bearing,
 * trailPoints, isRecording and the elapsed hours, minutes and seconds. The two MapListener
 * callbacks only return true and change nothing.
 */
public class OsmdroidTrail extends Activity implements org.osmdroid.events.MapListener, org.osmdroid.tileprovider.IRegisterReceiver {
	/**
	 * bearingArrow shows the latest GPS bearing and is rotated and faded by the show and rotate
	 * methods. markerView is the flashing position view added by addLocationMarker;
	 * GpsLocationListener2 removes the old one from the map before each new fix adds another.
	 */
	@SuppressWarnings({"deprecation"})
	ImageView bearingArrow, markerView;
	private ImageView rotationControl, recordingLight;
	/**
	 * Recording time, advanced by ElapsedTimer only while isRecording is true. It is written to
	 * TIMETABLE in onPause and saveTrailTotals and read back in onResume, so the count carries
	 * across pauses.
	 */
	int hours, minutes, seconds;
	private ViewGroup bearingArrowContainer, radioButtonsHolder;
	AlphaAnimation fadeOutAnimation;
	private AlphaAnimation fadeInAnimation, slowFadeOut,
			slowFadeIn;
	AnimationSet animationSet;
	private RotateAnimation bearingAnimation;
	/**
	 * bearingFadeHandler runs ArrowFadeOutTask and arrowFadeHandler runs ArrowFadeInTask. Each
	 * show method removes its own pending task before posting a new one, so at most one of each is
	 * queued. uiHandler is created in onCreate and carries the controls hide task.
	 */
	private Handler bearingFadeHandler = new Handler(), arrowFadeHandler = new Handler(), uiHandler;
	private Runnable controlsHideTask;
	private ArrowFadeOutTask arrowFadeOutTask;
	private ArrowFadeInTask arrowFadeInTask;
	/**
	 * trailWasTrimmed turns true once trimTrailToLimit or halveTrailPoints runs its thinning step,
	 * and is passed on to GraphScreen. distanceComputed limits the length calculation in onCreate
	 * to a single pass.
	 */
	private boolean trailWasTrimmed = false, distanceComputed = false;
	RadioGroup trailRadioGroup;
	private org.osmdroid.util.GeoPoint savedCenter;
	org.osmdroid.views.overlay.compass.CompassOverlay compassOverlay;
	/**
	 * totalDistance is loaded from TOTALDISTANCETABLE in onResume, grows by lastSegmentDistance in
	 * onPause, and is written back in onPause and saveTrailTotals.
	 */
	double lastSegmentDistance, totalDistance;
	/**
	 * encodedTrailPath holds the URL-encoded polyline of the possibly thinned trail, kept at no
	 * more than 1960 characters, and is handed to GraphScreen. photoPath is set by createPhotoUri
	 * and is kept across recreation as pathToPictureFile.
	 */
	private String trailName, tableName, encodedTrailPath,
			photoPath = null;
	private int trimmedTrailSize;
	/**
	 * Catalog keys of the downloaded map files found in the Maps folder. They serve as submenu
	 * item IDs, and onOptionsItemSelected checks them before any other item.
	 */
	private ArrayList<Integer> downloadedMapIds;
	/**
	 * Tile overlays drawn above the base map for the two chart maps and the hike-bike map. Every
	 * map switch removes them from the overlay list and detaches them before it adds its own.
	 */
	private org.osmdroid.views.overlay.TilesOverlay noaaOverlay, operationalOverlay,
			hikeBikeOverlay;
	Paint trailPaint;
	Dialog waypointDialog = null;
	private MenuItem recordMenuItem;
	private TextView menuButton;
	org.osmdroid.views.MapController mapController;
	MapView mapView;
	/**
	 * The map view's live overlay list. onCreate adds the location overlay, the start, finish and
	 * waypoint markers and the scale bar to it, in that order.
	 */
	List mapOverlays;
	/**
	 * Groups the start, finish and waypoint markers. refreshMarkerSnippets walks it, and the two
	 * chart cases add it back after they clear the overlay list.
	 */
	org.osmdroid.views.overlay.FolderOverlay waypointOverlay;
	org.osmdroid.views.overlay.ScaleBarOverlay scaleBarOverlay;
	/**
	 * osmdroid's BoundingBox takes north, east, south and west in that order. Here that gives
	 * north 85.029282, east -14.0, south 33.797408 and west -179.9 degrees, built from microdegree
	 * literals divided by 1E6. The box limits scrolling on the Canada map and is used to test
	 * whether the trail or a saved centre lies inside it.
	 */
	private final org.osmdroid.util.BoundingBox canadaBounds = new org.osmdroid.util.BoundingBox(
			85029282 / 1E6, -14000000 / 1E6, 33797408 / 1E6, -179900000 / 1E6);

	/**
	 * The same argument order for the Europe map: north 70.680575, east 45.0, south 36.586127 and
	 * west -10.473632 degrees.
	 */
	private final org.osmdroid.util.BoundingBox europeBounds = new org.osmdroid.util.BoundingBox(
			70680575 / 1E6, 45000000 / 1E6, 36586127 / 1E6, -10473632 / 1E6);

	/**
	 * Key of the map on screen. Each map case reads it as the map being left, then overwrites it.
	 * It is saved and restored as lastMapSelection.
	 */
	private String currentMapName = "openstreetmap";
	TextView distanceReport;
	/**
	 * Length shown in distanceReport. onCreate sets it from trailLengthMeters, and
	 * GpsLocationListener2 adds each recorded segment to it.
	 */
	double trailDistanceMeters = 0;
	CurrentLocationOverlay locationOverlay;
	/**
	 * -1000.0 marks the altitude as unknown. While it holds this value, starting a recording into
	 * a table with an Altitude column skips the first insert. The graph item likewise treats a
	 * stored first-row altitude of -1000 or lower as no altitude.
	 */
	double lastAltitude = -1000.0;
	/**
	 * Whether the trail table has an Altitude column. It decides which CREATE TABLE form is used
	 * and whether the graph item reads altitudes.
	 */
	private boolean tableHasAltitude = true;

	private Display display;

	SQLiteDatabase database;
	SharedPreferences prefs;
	private LocationManager locationManager;
	private GpsLocationListener2 locationListener;
	private NmeaListener nmeaListener;
	private ElapsedTimer gpsTimer;
	private Drawable recordOnIcon, recordOffIcon;
	/**
	 * The stored trail followed by any fixes recorded in this session. CurrentLocationOverlay
	 * draws it, and the length, the bounds tests, nearestTrailIndex and the graph encoding all
	 * read it.
	 */
	ArrayList<org.osmdroid.util.GeoPoint> trailPoints;
	NumberFormat distanceFormat;
	String unitPref;
	String recordingStartName;
	boolean pendingUpdate;
	/**
	 * Latest GPS fix in decimal degrees. 999.0 means no fix yet, a value no real latitude or
	 * longitude can take. It gates waypoint saving, the start of recording and the location dot.
	 */
	double rawLat = 999.0, rawLng = 999.0;
	org.osmdroid.util.GeoPoint lastGeoPoint = null;
	/**
	 * Previous and current GPS bearing in degrees. GpsLocationListener2 shifts bearing into
	 * lastBearing before it stores the new one, and the pair drives the rotate animations.
	 */
	float lastBearing = 0.0F, bearing = 0.0F;
	/**
	 * Times of the last two ACTION_DOWN events from SystemClock.elapsedRealtime;
	 * fadeControlsOnTouch compares them against 2750 ms.
	 */
	private long previousTouchTime = 0L, lastTouchTime = 0L;
	private float lastTouchX = 0.0F, lastTouchY = 0.0F;
	/**
	 * Finger positions from the last two ACTION_MOVE samples; -99999 is the "no sample yet" value
	 * that fadeControlsOnTouch tests for.
	 */
	private float previousTouchX = -99999.0F, previousTouchY = -99999.0F;
	boolean controlsVisible = false;
	private String gpsFrequencyPref = "1000";
	/**
	 * Minimum milliseconds between GPS updates, parsed in onResume from the
	 * gps_sampling_frequency_pref string; "1000" gives 1000.
	 */
	int gpsSamplingInterval = 1000;
	/**
	 * Mirrors the Recording column of ActiveTable: read in onCreate and flipped by the record menu
	 * item.
	 */
	boolean isRecording = false;
	int pointCount = 1;
	/**
	 * currentLat/Lng are loaded from TOTALDISTANCETABLE, and previousLat/Lng are set equal to
	 * them. 999 means no stored position, so onPause adds no segment.
	 */
	double previousLat = 999.0, previousLng = 999.0, currentLat = 999.0, currentLng = 999.0;
	/**
	 * activeTableName is the table named in ActiveTable; fixes extend the drawn trail only when it
	 * equals tableName. savedTableName keeps the launch extra's table and is saved as
	 * tableNameFromExtras.
	 */
	String activeTableName = "", savedTableName = "";
	boolean needsMapRefresh = true, isResumed = false;
	/**
	 * Last point of the trail. Recording can start only within 50 m of it, and each recorded fix
	 * replaces it.
	 */
	private org.osmdroid.util.GeoPoint lastTrailPoint = null;
	/**
	 * After a recording stops, canResumeRecording is true and inProgressTableName names the table,
	 * so the next start appends to that table. Both survive recreation through the saved state.
	 */
	private boolean canResumeRecording = false;
	private String inProgressTableName = "NoTrail_code_3763";
	String waypointName = "";
	/**
	 * When true, each fix animates the map to the new position. It is set from the extras, from
	 * the restored radio button or by RadioCheckListener.
	 */
	boolean autoCenterOn = false;
	double trailLengthMeters = 0.0, elapsedDistance = 0.0;
	/**
	 * One of degminsec, degmin, degrees, utm, mgrs or osgr; formatCoordinates picks its output
	 * format from this value.
	 */
	String coordinatePref = "degrees";
	boolean trailMarkersEnabled = true;
	/**
	 * True while the map shows mbtiles archives. It is saved as usingMbTiles, and onCreate loads
	 * the archives only when the flag is set.
	 */
	private boolean usingMbTiles = false;
	float azimuth = 0.0F, pitch = 0.0F;

	/**
	 * Rewrites the coordinate snippet of each Marker in waypointOverlay with formatCoordinates, so
	 * a changed coordinatePref shows on markers that already exist. An open info window is closed
	 * and reopened so that it displays the new text. Items that are not Markers are skipped, and a
	 * null or empty folder leaves everything unchanged.
	 */
	static void refreshMarkerSnippets(OsmdroidTrail trail) {
		org.osmdroid.views.overlay.FolderOverlay overlay = trail.waypointOverlay;
		if (overlay != null) {
			List items = overlay.getItems();
			if (items != null && items.size() >= 1) {
				for (org.osmdroid.views.overlay.Overlay item : (List<org.osmdroid.views.overlay.Overlay>) items) {
					if (item instanceof org.osmdroid.views.overlay.Marker) {
						org.osmdroid.views.overlay.Marker marker = (org.osmdroid.views.overlay.Marker) item;
						org.osmdroid.util.GeoPoint position = marker.getPosition();
						marker.setSnippet(trail.formatCoordinates(position.getLatitude(), position.getLongitude()));
						if (marker.isInfoWindowShown()) {
							marker.closeInfoWindow();
							marker.showInfoWindow();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false and leaves the map alone if storage is not mounted or no name ending in
	 * mbtiles or MBTILES is found in Polaris_Navigation/mbtiles. Otherwise every archive in the
	 * folder is merged into one provider, the zoom is set from the last archive's range, and the
	 * map is recentred when center lies outside the static MbTilesProvider.bounds. Returns true
	 * once the providers are installed.
	 */
	public boolean loadMbTiles(org.osmdroid.util.GeoPoint center) {

		// Check to see if any mbtiles files exist
		boolean tilesExist = false;
		if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
			File extDir = new File(Environment.getExternalStoragePublicDirectory(
					"Polaris_Navigation/"), "mbtiles");
			if (extDir.list() != null && extDir.list().length != 0) {
				for (String name : extDir.list()) {
					if (name.endsWith("mbtiles") || name.endsWith("MBTILES")) {
						tilesExist = true;
						break;
					}
				}
			}
		}

		if (!tilesExist)
			return false;

		// List available mbtiles files
		File extDir = new File(Environment.getExternalStorageDirectory() + "/Polaris_Navigation/mbtiles/");
		if (extDir.list() == null | extDir.length() == 0)
			return false;

		// Change the tile size depending on the pixel density of the device

		int tileSize = (int) (256 * (getResources().getDisplayMetrics().density));

		// Add the tile providers of each mbtiles file to the map
		org.osmdroid.tileprovider.MapTileProviderArray lastArchive = null;
		File[] extDirArray = extDir.listFiles();
		boolean isFirst = true;
		// Each archive gets tiles of 256 × density pixels, truncated: 512 at density 2.0, 384 at
		// 1.5. The first archive replaces the map's provider and later archives append their
		// provider lists to it.
		for (File file : extDirArray) {
			MbTilesArchive archive = new MbTilesArchive(this, file, tileSize);
					// The first archive replaces the map's provider, and later archives append to
					// it, so all files are shown together.
					if (isFirst) {						
						mapView.setTileProvider(archive);
						isFirst = false;						
					} else {
						((MbTilesArchive) mapView.getTileProvider()).getTileProviderList().addAll(archive.getTileProviderList());
					}
			lastArchive = archive;
		}
	    // The cache is cleared and the map redrawn so that no tiles from the previous provider are
	    // shown.
	    mapView.getTileProvider().clearTileCache();		
		mapView.invalidate();
		if (lastArchive != null) {
			org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase source = (MbTilesProvider) lastArchive.getTileSource();
			int minZoom = source.getMinimumZoomLevel();
			int maxZoom = source.getMaximumZoomLevel();
			// The zoom is one level above the midpoint of the last archive's range, using integer
			// division: min 10 and max 15 give 12, then 13.
			int avgZoom = (minZoom + maxZoom) / 2;
			avgZoom = avgZoom + 1;
			mapView.getController().setZoom(avgZoom);
			org.osmdroid.util.BoundingBox mbTilesBound = MbTilesProvider.bounds;

			// The || short-circuits, so isTrailWithinBounds, which shows the not-on-this-map
			// dialog when it fails, runs only when center lies outside the archive bounds.
			boolean trailInBounds = mbTilesBound.contains(center) || isTrailWithinBounds(mbTilesBound);
			// Center outside the archive but a sampled trail point inside it: the map jumps to the
			// trail's first point.
			if (!mbTilesBound.contains(center) && trailInBounds) {
				if (trailPoints != null && trailPoints.size() > 0) {
					mapView.getController().setCenter(trailPoints.get(0));
				}
			}

			// Default to the center of the mbtiles area if the center is
			// outside it and no trail points are within it.
			if (!mbTilesBound.contains(center) && !trailInBounds) {
				mapView.getController().setCenter(mbTilesBound.getCenterWithDateLine());
			}
		}

		return true;
	}

	@Override
	public boolean onScroll(org.osmdroid.events.ScrollEvent e) {
		return true;
	}

	@Override
	public boolean onZoom(org.osmdroid.events.ZoomEvent arg0) {
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) { 
	    // Child views receive the event first. fadeControlsOnTouch then sees every event,
	    // including ones a child consumed, and false is returned whatever the super call gave.
	    super.dispatchTouchEvent(event);
	    fadeControlsOnTouch(event);  
	    return false;
	} 

	/**
	 * Toggles the screen-rotation lock driven by the view's String tag, which must be set.
	 * "allow_rotation" locks the current orientation and swaps in the dont_rotate_screen icon; any
	 * other tag unlocks to SENSOR and restores the rotate_screen icon.
	 */
	public void handleRotation(View v) {
		ImageView imageView = (ImageView) v;
		String currentControlState = (String) v.getTag();

		@SuppressWarnings("deprecation")
		int screenRotation = display.getRotation();
		int rotationMode = 0;

		// Display rotations 0 and 2 map to mode 0, and 1 and 3 map to mode 90. Locking in mode 0
		// requests PORTRAIT. In mode 90, rotation 1 requests LANDSCAPE and rotation 3
		// REVERSE_LANDSCAPE, so the lock keeps the sideways orientation the device is in.
		switch (screenRotation) {
		case 0:
			rotationMode = 0;
			break;
		case 1:
			rotationMode = 90;
			break;
		case 2:
			rotationMode = 0;
			break;
		case 3:
			rotationMode = 90;
			break;
		}

		switch (rotationMode) {
		case 0:
			if (currentControlState.equals("allow_rotation")) {
				v.setTag("dont_allow_rotation");
				imageView
						.setImageResource(R.drawable.dont_rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				v.setTag("allow_rotation");
				imageView.setImageResource(R.drawable.rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			break;
		case 90:
			if (currentControlState.equals("allow_rotation")) {
				v.setTag("dont_allow_rotation");
				imageView
						.setImageResource(R.drawable.dont_rotate_screen);
				if (screenRotation == 1) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			} else {
				v.setTag("allow_rotation");
				imageView.setImageResource(R.drawable.rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful request 100 is handled. photoPath is set by
		// createPhotoUri. With photo_coord_pref on (the default), the picture goes to
		// PictureActivity with the last fix and waypoint name.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			Context context = getApplicationContext();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean isPhotoCoord = prefs
					.getBoolean("photo_coord_pref", true);
			if (isPhotoCoord && photoPath != null) {
				Intent intent = new Intent(this, PictureActivity.class);
				intent.putExtra("pathToPictureFile", photoPath);
				intent.putExtra("waypointLat", rawLat);
				intent.putExtra("waypointLng", rawLng);
				intent.putExtra("waypointName", waypointName);
				startActivityForResult(intent, 80);
				return;
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String language = prefs.getString("language_pref", "system");
		// The chosen language is applied before setContentView and before any string lookup below.
		new LocaleApplier(this).applyLanguage(language);

		// Extras are used without a null check, so this activity must be started with extras;
		// trailName and tableName are also read from them further down.
		Bundle extras = getIntent().getExtras();
		int zoomLevel = extras.getInt("zoom_level", 18);
		autoCenterOn = extras.getBoolean("autoCenterOn", false);

		// These keys are the ones onSaveInstanceState writes. A restored zoom_level overrides the
		// extra, and any key that is missing reads as 0, false or null.
		if (savedInstanceState != null) {
			zoomLevel = savedInstanceState.getInt("zoom_level");
			inProgressTableName = savedInstanceState
					.getString("nameOfTrailTableInProgress");
			canResumeRecording = savedInstanceState
					.getBoolean("mayResumeRecordingWithoutExiting");
			autoCenterOn = (savedInstanceState.getInt("checkedRadioButton") == R.id.auto_center_on);
			savedTableName = savedInstanceState
					.getString("tableNameFromExtras");
			usingMbTiles = savedInstanceState.getBoolean("usingMbTiles");
			currentMapName = savedInstanceState.getString("lastMapSelection");

			waypointName = savedInstanceState.getString("waypointName");
			rawLat = savedInstanceState.getDouble("rawLat", 999.0);
			rawLng = savedInstanceState.getDouble("rawLng", 999.0);
			photoPath = savedInstanceState.getString("pathToPictureFile");

		}
		// requestWindowFeature has to run before setContentView, which Android requires for window
		// features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.osmdroid_trail);
		final TextView noaaCopyright = (TextView) findViewById(R.id.open_street_maps_credit);
		display = getWindowManager().getDefaultDisplay();
		rotationControl = (ImageView) findViewById(R.id.rotation_control);
		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) 
                rotationControl.getLayoutParams();
		layoutParams2.addRule(RelativeLayout.BELOW, R.id.north_indicator);
		
	

		trailName = extras.getString("trailName");
		tableName = extras.getString("tableName");
		savedTableName = tableName;
		// tableHasColumn runs before any CREATE TABLE below. For a table that does not exist yet
		// it returns false, so such a table is then created without an Altitude column.
		tableHasAltitude = tableHasColumn(tableName, "Altitude");

		coordinatePref = prefs.getString("coordinate_pref", "degrees");

		trailPaint = new Paint();
		trailPaint.setDither(true);
		String trailColor = prefs.getString("trail_color_pref",
				"ff0000");
		// The preference holds six hex digits, so the parsed int has alpha 0: "ff0000" gives
		// 0x00ff0000. setAlpha(255) on the next lines makes the colour opaque.
		int color = Integer.parseInt(trailColor, 16);
		trailPaint.setColor(color);
		trailPaint.setAlpha(255);
		trailPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		trailPaint.setStrokeJoin(Paint.Join.ROUND);
		trailPaint.setStrokeCap(Paint.Cap.ROUND);
		String trailThickness = prefs.getString("trail_thickness_pref", "5");
		int thickness = Integer.valueOf(trailThickness);
		// The thickness preference is in dp and is converted to pixels; the default "5" gives 5
		// dp.
		trailPaint.setStrokeWidth(UnitUtils.dpToPixels(thickness, this));

		trailPoints = new ArrayList<org.osmdroid.util.GeoPoint>();

		TextView messageView2 = (TextView) findViewById(R.id.trail_message);
		messageView2.setText(trailName);

		ImageView northIndicator = (ImageView) 
                findViewById(R.id.north_indicator);
		northIndicator.setVisibility(View.VISIBLE);

		uiHandler = new Handler();
		radioButtonsHolder = (ViewGroup) findViewById(R.id.radio_buttons_holder);
		
	    
		trailRadioGroup = (RadioGroup) 
                findViewById(R.id.trail_radio_group);
		
		
	    distanceReport = (TextView) 
                findViewById(R.id.distance_report);

		// The radio button is checked before the listener is attached, so this initial check does
		// not fire RadioCheckListener.
		if (autoCenterOn) {
			trailRadioGroup.check(R.id.auto_center_on);
		}

		trailRadioGroup.setOnCheckedChangeListener(new RadioCheckListener(this));		
		menuButton = (TextView) findViewById(R.id.menu_button);		
		
		menuButton.setOnClickListener(new MenuButtonClickListener(this));

	
		String map_pref = prefs.getString("map_pref",
				"openstreetmap");		
		mapView = (MapView) findViewById(R.id.mapview);

		// The OpenStreetMap source is set first as the base. Most branches below replace it. The
		// two chart branches keep it and add a TilesOverlay on top. "mbtiles" only sets the flag,
		// and the archives are loaded further down, and only when the trail has points.
		OpenStreetMapSource defaultMapSource = new OpenStreetMapSource(this);
		mapView.setTileSource(defaultMapSource.getTileSource());
		
		if (map_pref.equals("hikebike")) {
			selectHikeBikeMap(noaaCopyright, false);
			
			
		} else if (map_pref.equals("cycle")) {

			CycleMapSource cycleMapSource = new CycleMapSource(this);
			mapView.setTileSource(cycleMapSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(R.id.cycle, mapView);
			
		} else if (map_pref.equals("nasasatellite")) {
			NasaSatelliteSource nasaSatelliteSource = new NasaSatelliteSource(
					this);
			mapView.setTileSource(nasaSatelliteSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(R.id.nasasatellite, mapView);
			noaaCopyright.setText("© US Government - NASA");
		} else if (map_pref.equals("usgstopo")) {
			UsgsTopoSource usgsTopoSource = new UsgsTopoSource(this, false);
			mapView.setTileSource(usgsTopoSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(R.id.usgstopo, mapView);
			noaaCopyright.setText("© USGS: The National Map");
		} else if (map_pref.equals("usgstopoimagery")) {
			UsgsTopoSource usgsTopoSource = new UsgsTopoSource(this, true);
			mapView.setTileSource(usgsTopoSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(R.id.usgstopoimagery, mapView);
			noaaCopyright.setText("© USGS: The National Map");
		} else if (map_pref.equals("noaa_nautical_charts")) {
			NoaaChartsSource source = new NoaaChartsBuilder(this, "NOAA_Charts")
					.getTileSource();

			org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, source);
			noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(tileProvider, this);
			// A loading background of colour 0 is fully transparent, so the base tiles stay
			// visible under chart tiles that have not loaded yet.
			noaaOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(noaaOverlay);			
			
			MapSelectionHelper.applyMapSelection(R.id.noaa_nautical_charts, mapView);
			noaaCopyright.setText("ESRI, NOAA, USGS");
		} else if (map_pref.equals("operational_charts")) {
			OperationalChartsSource source = new OperationalChartsBuilder(this,
					"World Operational Charts").getTileSource();

			org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, source);
			operationalOverlay = new org.osmdroid.views.overlay.TilesOverlay(
					tileProvider, this);
			operationalOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(operationalOverlay);

		} else if (map_pref.equals("mbtiles")) {
			usingMbTiles = true;
		} else if (map_pref.equals("worldatlas")) {
			WorldAtlasSource worldAtlasSource = new WorldAtlasSource(this);
			mapView.setTileSource(worldAtlasSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(R.id.worldatlas, mapView);
			noaaCopyright.setText("© Openstreetmap contributors, ESRI");
		} else if (map_pref.equals("canada_toporama")) {
			CanadaTopoSource canadaTopoSource = new CanadaTopoSource(this);
			mapView.setTileSource(canadaTopoSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(R.id.canada_toporama, mapView);
			// Scrolling is limited to canadaBounds on this map; every other map case clears the
			// limit.
			mapView.setScrollableAreaLimitDouble(canadaBounds);
			currentMapName = "canada_toporama";
			noaaCopyright.setText("© Canadian Government, Toporama");
		} else if (map_pref.equals("europe_map")) {
			EuropeMapSource europeMapSource = new EuropeMapSource(this);
			mapView.setTileSource(europeMapSource.getTileSource());
			mapView.setScrollableAreaLimitDouble(europeBounds);
			currentMapName = "europe_map";
			noaaCopyright.setText("© Openstreetmap contributors, Map1.eu");
		}

		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.setMapListener(this);
		
		mapOverlays = mapView.getOverlays();
		waypointOverlay = new org.osmdroid.views.overlay.FolderOverlay(this);

		database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE,
				null);
		// ActiveTable holds the recording state. The record item inserts a row only when the table
		// is empty and otherwise updates every row, so a recording stays flagged across launches.
		database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable "
				+ "(TableName TEXT, Recording INTEGER);");

		@SuppressLint("Recycle")
		Cursor cursor1 = database.rawQuery(
				"SELECT TableName, Recording FROM ActiveTable", null);

		// If there is a trail currently recording, load its name and note
		// that a trail recording is currently taking place.
		if (cursor1.moveToFirst()) {
			int columnIndex1 = cursor1.getColumnIndex("TableName");
			activeTableName = cursor1.getString(columnIndex1);
			columnIndex1 = cursor1.getColumnIndex("Recording");
			int recording = cursor1.getInt(columnIndex1);
			if (recording == 0)
				isRecording = false;
			else {
				// A recording of any table marks isRecording here, even one other than the trail
				// on screen. trailName is then re-read from the first row of the displayed table.
				isRecording = true;
				@SuppressLint("Recycle")
				Cursor trailCursor = database.rawQuery("SELECT Name, Lat, Lng "
						+ "FROM " + tableName, null);

				if (trailCursor.getCount() > 0) {
					trailCursor.moveToFirst();
					int columnIndex = trailCursor.getColumnIndex("Name");
					trailName = trailCursor.getString(columnIndex);

				}
				trailCursor.close();
			}
		} else {
			isRecording = false;
		}
		cursor1.close();

		if (isRecording) {
			// The active table is created if missing, with or without Altitude according to its
			// own columns. recordingStartName is then taken from its first row.
			if (tableHasColumn(activeTableName, "Altitude")) {
				database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTableName
						+ " (Name TEXT, " + "Lat REAL, " + "Lng REAL, "
						+ "Altitude FLOAT);");
			} else {
				database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTableName
						+ " (Name TEXT, " + "Lat REAL, " + "Lng REAL);");
			}

			// Get name of trail
			Cursor cursor = database.rawQuery("SELECT Name, " + "Lat, Lng "
					+ "FROM " + activeTableName, null);
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("Name");
				recordingStartName = cursor.getString(columnIndex);
			}
			cursor.close();
		}

		recordingLight = (ImageView) findViewById(R.id.recording_light);
		recordingLight.setVisibility(View.VISIBLE);
		recordOnIcon = getApplicationContext().getResources().getDrawable(
				R.drawable.record_on);
		recordOffIcon = getApplicationContext().getResources().getDrawable(
				R.drawable.record_off);
		
		if (tableHasAltitude) {
			database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
					+ " (Name TEXT, " + "Lat REAL, " + "Lng REAL, "
					+ "Altitude FLOAT);");
		} else {
			database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
					+ " (Name TEXT, " + "Lat REAL, " + "Lng REAL);");
		}
		
		// Test to see if there are any items in current table
		@SuppressLint("Recycle")
		Cursor cursor = database.rawQuery("SELECT Name, " + "Lat, Lng "
				+ "FROM " + tableName, null);
		int count = cursor.getCount();
		int initLat = 0, initLng = 0;

		// Lat and Lng are stored as integer microdegrees (recording inserts Math.round(lat *
		// 1E6)), so 45.5 degrees is read back as 45500000. getInt returns them unchanged.
		if (count > 0) {
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex("Lat");
			initLat = cursor.getInt(columnIndex);
			columnIndex = cursor.getColumnIndex("Lng");
			initLng = cursor.getInt(columnIndex);

		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		// Fill data in rows of the table into trail.
		cursor = database.rawQuery("SELECT Name, " + "Lat, Lng " + "FROM "
				+ tableName, null);
		org.osmdroid.util.GeoPoint last = null;
		org.osmdroid.util.GeoPoint savedPoint = null;
		if (count > 0) {
			cursor.moveToFirst();
			int columnIndex1 = cursor.getColumnIndex("Lat");
			int columnIndex2 = cursor.getColumnIndex("Lng");
			int lat = cursor.getInt(columnIndex1);
			int lng = cursor.getInt(columnIndex2);
			// osmdroid's GeoPoint(int, int) takes microdegrees, matching the stored integers.
			org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(lat, lng);
			last = point;
			trailPoints.add(point);
			savedPoint = last;
			if (cursor.isLast())
				last = point;
			// After the loop, last holds the final row's point and savedPoint the first row's;
			// they place the Finish and Start markers.
			while (cursor.moveToNext()) {
				columnIndex1 = cursor.getColumnIndex("Lat");
				columnIndex2 = cursor.getColumnIndex("Lng");
				lat = cursor.getInt(columnIndex1);
				lng = cursor.getInt(columnIndex2);
				point = new org.osmdroid.util.GeoPoint(lat, lng);
				last = point;
				trailPoints.add(point);
				if (cursor.isLast())
					last = point;

			}
			// get last point on trail for later use
			if (trailPoints.size() > 0)
				lastTrailPoint = trailPoints.get(trailPoints.size() - 1);
			

			// A fresh start centres on the first stored point. A recreation centres on the map
			// centre saved as latE6 and lngE6.
			if (savedInstanceState == null) {
				savedCenter = new org.osmdroid.util.GeoPoint(initLat, initLng);
			} else {
				int lat1 = savedInstanceState.getInt("latE6");
				int lng1 = savedInstanceState.getInt("lngE6");
				savedCenter = new org.osmdroid.util.GeoPoint(lat1, lng1);

			}

			// Canada map: the zoom is clamped, so 18 becomes 16 and 0 becomes 2. On a fresh start
			// with no sampled trail point inside canadaBounds, the map centres on the fixed
			// fallback point. isTrailWithinBounds also shows the not-on-this-map dialog when it
			// returns false.
			if (map_pref.equals("canada_toporama")) {
				if (zoomLevel > 17)
					zoomLevel = 16;
				if (zoomLevel < 1)
					zoomLevel = 2;
				boolean isTrailWithinBounds = isTrailWithinBounds(canadaBounds);

				if (savedInstanceState == null && !isTrailWithinBounds) {
					// Default to center of Canada if no trail points found on
					// Canadian map
					savedCenter = new org.osmdroid.util.GeoPoint(43625544, -79387391);
				}

				// Default to center of Canada if savedInstanceState is found
				// and trail points are not available on this Canadian map.
				if (savedInstanceState != null
						&& !canadaBounds.contains(savedCenter)) {
					// A restored centre outside Canada is replaced by the first stored point when
					// the trail is inside, otherwise by the fallback point.
					if (isTrailWithinBounds == true) {
						savedCenter = new org.osmdroid.util.GeoPoint(initLat, initLng);
					} else {
						savedCenter = new org.osmdroid.util.GeoPoint(43625544, -79387391);
					}
				}
			}
			
			// Europe map: zoom above 17 becomes 16 and below 5 becomes 5, so 3 becomes 5. The
			// fallback-centre rules are the same as for Canada.
			if (map_pref.equals("europe_map")) {
				if (zoomLevel > 17)
					zoomLevel = 16;
				if (zoomLevel < 5)
					zoomLevel = 5;
				boolean isTrailWithinBounds = isTrailWithinBounds(europeBounds);

				if (savedInstanceState == null && !isTrailWithinBounds) {
					// Default to center of Europe if no trail points found
					// within the Europe map
					savedCenter = new org.osmdroid.util.GeoPoint(47366091, 8541226);
				}

				// Default to center of Europe if savedInstanceState is found
				// and trail points are not available on this map.
				if (savedInstanceState != null
						&& !europeBounds.contains(savedCenter)) {
					if (isTrailWithinBounds == true) {
						savedCenter = new org.osmdroid.util.GeoPoint(initLat, initLng);
					} else {
						savedCenter = new org.osmdroid.util.GeoPoint(47366091, 8541226);
					}
				}
			}

			// The archives are loaded only here, inside the branch for a trail with points.
			// loadMbTiles may move the centre again after this.
			if (usingMbTiles) {
				loadMbTiles(savedCenter);
			}

			mapController = (org.osmdroid.views.MapController) mapView.getController();
			mapController.setZoom(zoomLevel);
			mapController.setCenter(savedCenter);
			// After the map is centred, savedCenter is replaced by the first trail point. The map
			// cases recentre on it when the user leaves the Canada or Europe map.
			savedCenter = trailPoints.get(0);			

			// Add current location overlay
			locationOverlay = new CurrentLocationOverlay(this);
			mapOverlays.add(locationOverlay);
			
			// Identify start of trail
			org.osmdroid.views.overlay.Marker startMarker = new org.osmdroid.views.overlay.Marker(
					mapView);
			String coordinates = formatCoordinates(savedPoint.getLatitude(),
					savedPoint.getLongitude());
			startMarker.setTitle("Start");			
			startMarker.setSnippet(coordinates);
			startMarker.setIcon(getResources().getDrawable(R.drawable.green_flag));
			startMarker.setPosition(savedPoint);
			// Anchor (0, 1) puts the icon's bottom-left corner on the point, and the info window
			// hangs from the icon's top centre.
			startMarker.setAnchor(0.0F, 1.0F);
			startMarker.setInfoWindowAnchor(0.5F, 0.0F);
			waypointOverlay.add(startMarker);

            // Each marker goes both into waypointOverlay and straight into the overlay list. The
            // chart cases, which clear the list, add back only waypointOverlay.
            mapOverlays.add(startMarker);

			// Identify the trail finish
			org.osmdroid.views.overlay.Marker finishMarker = new org.osmdroid.views.overlay.Marker(
					mapView);
			coordinates = formatCoordinates(last.getLatitude(), last.getLongitude());		
			finishMarker.setTitle("Finish");
			finishMarker.setSnippet(coordinates);
			finishMarker.setIcon(getResources().getDrawable(R.drawable.checkered_flag));
			finishMarker.setPosition(last);
			finishMarker.setAnchor(0.0F, 1.0F);
			finishMarker.setInfoWindowAnchor(0.5F, 0.0F);
			waypointOverlay.add(finishMarker);

            mapOverlays.add(finishMarker);
		}
		cursor.close();

		// Get waypoint info
		database.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

		cursor = database
				.rawQuery(
						"SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS",
						null);

		// for transform to waypoint marker bitmap
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The icon is scaled by density × 2.5: a 20 px bitmap at density 2.0 becomes 100 px. One
		// BitmapDrawable is shared by all the waypoint markers.
		Bitmap locBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.gps_marker);
		locBmp = Bitmap.createScaledBitmap(locBmp,
				(int) (locBmp.getWidth() * metrics.density * 2.5),
				(int) (locBmp.getHeight() * metrics.density * 2.5), false);
		BitmapDrawable wayPoint = new BitmapDrawable(getResources(), locBmp);

		if (cursor.moveToFirst()) {
			cursor.moveToFirst();
			do {
				int columnIndex = cursor.getColumnIndex("Latitude");
				double itemLat = cursor.getDouble(columnIndex);
				columnIndex = cursor.getColumnIndex("Longitude");
				double itemLng = cursor.getDouble(columnIndex);
				columnIndex = cursor.getColumnIndex("WaypointName");
				String waypointName = cursor.getString(columnIndex);
				// Degrees are converted to rounded microdegrees, so 45.1234567 becomes 45123457.
				org.osmdroid.util.GeoPoint waypointCoord = new org.osmdroid.util.GeoPoint(
						(int) Math.round(itemLat * 1E6),
						(int) Math.round(itemLng * 1E6));

				org.osmdroid.views.overlay.Marker waypointMarker = new org.osmdroid.views.overlay.Marker(
						mapView);
				String coordinates = formatCoordinates(itemLat, itemLng);				
				waypointMarker.setSnippet(coordinates);
				waypointMarker.setTitle(waypointName);
				waypointMarker.setIcon(wayPoint);
				waypointMarker.setPosition(waypointCoord);
				waypointMarker.setAnchor(0.5F, 1.0F);
				waypointMarker.setInfoWindowAnchor(0.5F, 0.0F);
				waypointOverlay.add(waypointMarker);
                mapOverlays.add(waypointMarker);

			} while (cursor.moveToNext());

		}
		cursor.close();
		// The caller receives result code 2 for this screen.
		setResult(2);

		bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
		bearingArrowContainer = (ViewGroup) findViewById(R.id.bearing_arrow_container);

		// Fade animations for the map controls and the bearing arrow
		fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setDuration(600);
		fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setDuration(600);
		slowFadeOut = new AlphaAnimation(1.0F, 0.0F);
		slowFadeOut.setDuration(3000);
		slowFadeOut.setFillAfter(true);
		slowFadeIn = new AlphaAnimation(0.0F, 1.0F);
		slowFadeIn.setDuration(3000);
		slowFadeIn.setFillAfter(true);
		animationSet = new AnimationSet(false);
		
		
		// The listeners are created here but registered only in onResume and removed in onPause.
		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new GpsLocationListener2(this);
		nmeaListener = new NmeaListener(this); 

		unitPref = prefs.getString("unit_pref", "U.S.");
		// Sums consecutive segments of the full, unthinned trail. For points A, B, C: the first
		// pass takes A, reads B and adds AB; the second starts from B, reads C and adds BC; the
		// third finds no next point and stops.
		if (trailPoints.size() > 1 && distanceComputed == false) {

			ArrayList<org.osmdroid.util.GeoPoint> toSimplify = new ArrayList<org.osmdroid.util.GeoPoint>();
			// The thinned copy is used only for the graph's polyline; the length below is measured
			// on every point.
			ArrayList<org.osmdroid.util.GeoPoint> simplified = trimTrailToLimit(trailPoints);
			trimmedTrailSize = simplified.size();
			trailLengthMeters = 0;
			boolean firstRun = true;
			org.osmdroid.util.GeoPoint p1 = null;
			for (Iterator<org.osmdroid.util.GeoPoint> it = trailPoints.iterator(); it.hasNext();) {
				if (firstRun) {
					p1 = it.next();
				}
				double p1LatMicro = p1.getLatitudeE6(), p1LngMicro = p1.getLongitudeE6();
				double p1Lat = p1LatMicro / 1E6, p1Lng = p1LngMicro / 1E6;
				if (it.hasNext()) {
					p1 = it.next();
					double p2LatMicro = p1.getLatitudeE6();
					double p2LngMicro = p1.getLongitudeE6();
					double p2Lat = p2LatMicro / 1E6, p2Lng = p2LngMicro / 1E6;
					trailLengthMeters += GeoUtils.distanceBetween(p1Lat, p1Lng, p2Lat, p2Lng);

				}
				firstRun = false;
			}

			trailDistanceMeters = trailLengthMeters;
			// The polyline is URL-encoded and halved until it fits 1960 characters. For example,
			// 400 points giving 2400 characters drop to 200 points, and the loop repeats if that
			// is still too long. An exception leaves the last value in place.
			encodedTrailPath = PolylineEncoder.encode(simplified, 10);
			try {
				encodedTrailPath = URLEncoder.encode(encodedTrailPath, "UTF-8");

				while (encodedTrailPath.length() > 1960) {
					simplified = halveTrailPoints(simplified);
					encodedTrailPath = PolylineEncoder.encode(
							simplified, 10);
					encodedTrailPath = URLEncoder.encode(encodedTrailPath,
							"UTF-8");

				}
			} catch (Exception e) {
			}
			distanceFormat = NumberFormat.getInstance();
			distanceFormat.setMinimumFractionDigits(4);

			double kilometers, miles, nauticalMiles;
			// Each unit is rounded to four decimals: 1234.56 m gives 1.2346 km, 0.7671 mi and
			// 0.6666 M, and NumberFormat prints at least four fraction digits.
			kilometers = Math.round((trailLengthMeters / 1000) * 10000);
			kilometers = kilometers / 10000;
			miles = Math.round(trailLengthMeters * 0.000621371 * 10000);
			miles = miles / 10000;
			nauticalMiles = Math.round(trailLengthMeters * 0.000539957 * 10000);
			nauticalMiles = nauticalMiles / 10000;
			String distanceText = "";
			// "S.I." selects kilometres and "U.S." miles; any other value falls to nautical miles
			// with the "M" suffix.
			if (unitPref.equals("S.I.")) {
				distanceText = distanceFormat.format(kilometers) + " km";
			} else  if (unitPref.equals("U.S.")) {
				distanceText = distanceFormat.format(miles) + " mi";
			} else {
				distanceText = distanceFormat.format(nauticalMiles) + " M";
			} 
			distanceReport.setVisibility(View.VISIBLE);
			distanceReport.setText(distanceText);
			distanceComputed = true;
		}

		int currentAPIVersion = Build.VERSION.SDK_INT;
		// The scale bar is red, with 14 dp text and a 3 dp line, offset 2 × xdpi pixels across and
		// 70 dp down, and shows only the latitude scale. Its units follow the same mapping as
		// updateScaleBarUnits.
		scaleBarOverlay = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
		Paint mPaint1 = new Paint();
		mPaint1.setColor(0xffff0000);
		scaleBarOverlay.setBarPaint(mPaint1);
		scaleBarOverlay.setTextPaint(mPaint1);
		scaleBarOverlay.setTextSize(UnitUtils.dpToPixels(14.0F, this));
		if (unitPref.equals("U.S.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
		} else if (unitPref.equals("S.I.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
		} else {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
		}
		scaleBarOverlay.setLineWidth(UnitUtils.dpToPixels(3.0F, this));
		scaleBarOverlay.setScaleBarOffset((int) (2.0 * scaleBarOverlay.xdpi),
				UnitUtils.dpToPixels(70.0F, this));
		scaleBarOverlay.drawLongitudeScale(false);
		mapOverlays.add(scaleBarOverlay);

		if (mapView.getOverlays().contains(noaaOverlay)) {
		}
		if (mapView.getOverlays().contains(operationalOverlay)) {
		}

		View menuDotsButton = findViewById(R.id.menu_dots);
		// The dots button opens a popup built from exit_popup_menu, whose items go to
		// PopupMenuItemListener2.
		PopupMenu menuDots = new PopupMenu(this, menuDotsButton);
		menuDots.inflate(R.menu.exit_popup_menu);
		menuDots.setOnMenuItemClickListener(new PopupMenuItemListener2(this));
		menuDotsButton.setOnClickListener(new MenuDotsClickListener2(this, menuDots));
	}

	/**
	 * The literal IDs used here must match those in onOptionsItemSelected; changing one means
	 * changing both.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.osm_map_menu, menu);
		final int GRAPH_ID = 53962;
		final int WAYPOINTS_ID = 21864;
		final int RECORD_ID = 3763;
		menu.add(0, GRAPH_ID, menu.size(),
				R.string.show_altitude_profile);
		menu.getItem(menu.size() - 1)
				.setIcon(R.drawable.graph_icon);
		menu.add(0, WAYPOINTS_ID, menu.size(),
				R.string.save_current);
		menu.getItem(menu.size() - 1)
				.setIcon(R.drawable.waypoints);
		menu.add(0, RECORD_ID, menu.size(),
				R.string.add_to_trail);
		recordMenuItem = menu.getItem(menu.size() - 1);
		recordMenuItem.setIcon(R.drawable.record);

		// Position for the mbtiles and downloaded maps items
		int savedSubItemOrderInt = menu.findItem(R.id.usgstopoimagery)
				.getOrder();
		final int MBTILES_ID = 59340;

		// This is the same check as in loadMbTiles, so the item appears only when that method will
		// find an archive.
		boolean isPresentStateExternalStorage = false;
		if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
			File extDir = new File(Environment.getExternalStoragePublicDirectory(
					"Polaris_Navigation/"), "mbtiles");
			if (extDir.list() != null && extDir.list().length != 0) {
				for (String name : extDir.list()) {
					if (name.endsWith("mbtiles") || name.endsWith("MBTILES")) {
						isPresentStateExternalStorage = true;
						break;
					}
				}
			}
		}
		if (isPresentStateExternalStorage) {
			String title = getString(R.string.mbTiles);
			menu.add(0, MBTILES_ID, savedSubItemOrderInt, title);
		}

		// Add items for each map in external memory, if any exist.
		if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
			File dir = new File(Environment.getExternalStorageDirectory() + "/Polaris_Navigation/Maps");

			String[] list1 = dir.list();
			if (list1 != null && list1.length > 0) {
				downloadedMapIds = new ArrayList<Integer>();

				HashMap mapNamesMap = DownloadedMapCatalog.getMapNames();
				Integer index;

				// Cycle through the multiple map names
				int size = 0;

				// Each file name in Maps is looked up by value in the catalog. Names the catalog
				// lacks are skipped.
				for (int j = 0; j < list1.length; j++) {
					index = findMapIdByName(mapNamesMap, list1[j]);

					if (index != null) {
						size++;
						downloadedMapIds.add(index);
					}
				}

				if (size > 0) {

					// The static downloadedmaps item, whose handler shows the "no maps" dialog, is
					// replaced by the submenu only when at least one known map file is found.
					menu.removeItem(R.id.downloadedmaps);
					SubMenu spSub = menu
							.addSubMenu(
									0,
									R.string.downloaded_maps,
									savedSubItemOrderInt,
									R.string.vector_maps);

					for (Integer id : downloadedMapIds) {
						// The catalog key is used both as the item ID and as the title's string
						// resource ID.
						spSub.add(0, id, spSub.size(), id);
					}
				}
			}
		}

		if (isRecording) {

			// Alter the menu text to reflect stop recording only
			recordMenuItem.setTitle(R.string.stop_recording);

			// Alter the menu icon to reflect ability to stop recording
			recordMenuItem
					.setIcon(R.drawable.stop_recording);
		}
		return true;
	}
	@Override
	public void onDestroy() {

		// Clears overlays and points and removes pending fade tasks so none runs after destroy.
		super.onDestroy();
		if (mapView != null &&
		 mapView.getOverlays() != null) {				
				 mapView.getOverlays().clear();
			
		}
        if (trailPoints != null)
               trailPoints.clear();
        
		
		if (downloadedMapIds != null)
			downloadedMapIds.clear();
		if (uiHandler != null && controlsHideTask != null)
			uiHandler.removeCallbacks(controlsHideTask);
		
		 if (bearingFadeHandler != null && arrowFadeOutTask != null)
			 bearingFadeHandler.removeCallbacks(arrowFadeOutTask);
		
		 if (arrowFadeHandler != null && arrowFadeInTask !=null)
			 arrowFadeHandler.removeCallbacks(arrowFadeInTask);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Downloaded maps are checked before the switch. A match saves map_pref and map_name,
		// opens MapsforgeTrail with the same trail, table and auto-centre setting, and finishes
		// this screen.
		if (downloadedMapIds != null && downloadedMapIds.size() > 0) {
			for (Integer id : downloadedMapIds) {
				if (item.getItemId() == id) {
					HashMap mapNamesMap = DownloadedMapCatalog.getMapNames();
					String mapName = (String) mapNamesMap.get(id);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("map_pref", "downloadedmaps").putString(
							"map_name", mapName);
					editor.commit();
					Intent intent = new Intent(this, MapsforgeTrail.class);
					Bundle vars = new Bundle();
					vars.putString("mapName", mapName);
					vars.putString("trailName", trailName);
					vars.putString("tableName", tableName);
					vars.putBoolean("autoCenterOn", autoCenterOn);
					intent.putExtras(vars);
					startActivity(intent);
					finish();
					return super.onOptionsItemSelected(item);
				}
			}
		}
		TextView noaaCopyright = (TextView) 
                findViewById(R.id.open_street_maps_credit);

		final int GRAPH_ID = 53962;
		final int WAYPOINTS_ID = 21864;
		final int RECORD_ID = 3763;
		final int MBTILES_ID = 59340;

		switch (item.getItemId()) {
		case GRAPH_ID:
			// Stored altitude counts as present only when the first row's value is above -1000.
			boolean hasAltitude = false;
			if (tableHasAltitude) {
				Cursor pointCursor = database.rawQuery("SELECT Name, "
						+ "Lat, Lng, Altitude " + "FROM " + tableName, null);

				if (pointCursor.moveToFirst()) {
					int columnIndex = pointCursor.getColumnIndex("Altitude");
					if (pointCursor.getFloat(columnIndex) > -1000.0F)
						hasAltitude = true;
				}
				pointCursor.close();
			}

			// The offline notice appears only when there is no network and no stored altitude;
			// with either one the graph can still open.
			if (!isNetworkAvailable() && hasAltitude == false) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.app_name);
				String elevationInstructions = getApplicationContext()
						.getResources().getString(
								R.string.internet_connection_required);
				dialogBuilder.setMessage(elevationInstructions);
				dialogBuilder.setPositiveButton(R.string.ok,
						new InternetRequiredOkListener(this));
				AlertDialog loadForElevationDialog = dialogBuilder.show();
				break;
			}
			// encodedTrailPath is rebuilt below from the current points. Requiring at least 3
			// points keeps too short a trail from being sent.
			if (trailPoints.size() < 3) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.app_name);
				String elevationInstructions = getApplicationContext()
						.getResources().getString(R.string.trail_is_too_short);
				dialogBuilder.setMessage(elevationInstructions);
				dialogBuilder.setPositiveButton(R.string.ok,
						new TrailTooShortOkListener(this));
				AlertDialog loadForElevationDialog = dialogBuilder.show();
				break;
			}
			// The same thinning and 1960-character limit as in onCreate, rebuilt from the current
			// points, so recorded fixes are included.
			ArrayList<org.osmdroid.util.GeoPoint> simplified = trimTrailToLimit(trailPoints);
			trimmedTrailSize = simplified.size();
			try {
				encodedTrailPath = URLEncoder.encode(PolylineEncoder.encode(simplified, 10), "UTF-8");
				while (encodedTrailPath.length() > 1960) {
					simplified = halveTrailPoints(simplified);
					encodedTrailPath = URLEncoder.encode(PolylineEncoder.encode(simplified, 10), "UTF-8");
				}
			} catch (Exception e) {
			}
			Intent elevationIntent = new Intent(this, GraphScreen.class);
			elevationIntent.putExtra("googleLatLngString", encodedTrailPath);
			elevationIntent.putExtra("trimmedTrailSize", trimmedTrailSize);
			elevationIntent.putExtra("trailWasTrimmed", trailWasTrimmed);
			elevationIntent.putExtra("trailName", trailName);
			elevationIntent.putExtra("tableName", tableName);

			startActivity(elevationIntent);
			break;
		case WAYPOINTS_ID:
			// onPause closes the database, so it is reopened if needed before use.
			if (database == null || !database.isOpen()) {
				database = openOrCreateDatabase("waypointDb",
						Context.MODE_PRIVATE, null);
			}
			database.execSQL("CREATE TABLE IF NOT EXISTS "
					+ "WAYPOINTS (WaypointName TEXT, Latitude FLOAT,"
					+ " Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

			Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, "
					+ "Longitude FROM WAYPOINTS ORDER BY WaypointName", null);

			// With three or more stored waypoints, the limit notice is shown instead of the name
			// dialog. Its OK button opens Upgrade and its cancel button uses
			// TwoWaypointCancelListener.
			if (cursor.getCount() > 2) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setIcon(R.drawable.icon);
				String title = getApplicationContext().getResources()
						.getString(R.string.app_name);
				alertBuilder.setTitle(title);
				String message = getApplicationContext().getResources()
						.getString(R.string.two_waypoint_limit);
				alertBuilder.setMessage(message);
				alertBuilder.setCancelable(false);
				String okString = getApplicationContext().getResources()
						.getString(R.string.ok);
				alertBuilder.setPositiveButton(okString,
						new TwoWaypointOkListener(this));
				String cancelString = getApplicationContext().getResources()
						.getString(R.string.cancel);
				alertBuilder.setNegativeButton(cancelString,
						new TwoWaypointCancelListener(this));
				AlertDialog alert = alertBuilder.create();
				alert.show();
				cursor.close();
				break;
			}

			// Without a fix there are no coordinates to store, so a waiting notice is shown.
			if (rawLat == 999 || rawLng == 999) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setIcon(R.drawable.icon);
				String title = getApplicationContext().getResources()
						.getString(R.string.app_name);
				alertBuilder.setTitle(title);
				String message = getApplicationContext().getResources()
						.getString(R.string.waiting_for_satellite);
				alertBuilder.setMessage(message);
				alertBuilder.setCancelable(false);
				String okString = getApplicationContext().getResources()
						.getString(R.string.ok);
				alertBuilder.setNeutralButton(okString,
						new WaitingSatelliteOkListener(this));
				AlertDialog alert = alertBuilder.create();
				alert.show();
				cursor.close();
				break;
			}

			waypointDialog = new Dialog(this);
			waypointDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			waypointDialog.setContentView(R.layout.waypoint_name_dialog);
			waypointDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.icon);
			String dialogTitle = getApplicationContext().getResources()
					.getString(R.string.enter_waypoint_name);
			waypointDialog.setTitle(dialogTitle);
			ViewGroup accuracyLayout = (ViewGroup) waypointDialog
					.findViewById(R.id.accuracy_title);
			ViewGroup.LayoutParams dlayout = accuracyLayout.getLayoutParams();
			dlayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			Button waypointButton = (Button) waypointDialog.findViewById(
					R.id.save_waypoint_name_button);
			waypointButton.setOnClickListener(new SaveWaypointNameListener(this,
		            waypointDialog));
			waypointDialog.show();

			cursor.close();
			break;
		case RECORD_ID:
			// Recording needs a fix and a trail to continue; without either, the
			// waiting-for-satellite dialog appears.
			if (rawLat != 999 && lastTrailPoint != null) {
				if (!isRecording) {
					if (Build.VERSION.SDK_INT >= 21) {
						try {
							PowerManager powerManager = (PowerManager) this
									.getSystemService(Context.POWER_SERVICE);
							// On API 21 and above, power-save mode shows a warning and returns
							// true without calling super. An exception from the check is ignored
							// and the start goes on.
							if (powerManager.isPowerSaveMode()) {
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
										this);
								alertBuilder.setIcon(R.drawable.icon);
								String title = getString(R.string.warning);
								alertBuilder.setTitle(title);
								String message = getString(R.string.turn_off_power_saver);
								alertBuilder.setMessage(message);
								String cancelString = getString(R.string.cancel);

								alertBuilder.setNegativeButton(cancelString,
										new PowerSaverCancelListener(this));
								String okString = getString(R.string.ok);
								alertBuilder
										.setPositiveButton(okString,
												new PowerSaverOkListener(this));
								AlertDialog alert = alertBuilder.show();
								return true;
							}
						} catch (Exception e) {
						}
					}

					if (trailPoints != null && trailPoints.size() > 1) {
						lastTrailPoint = trailPoints.get(trailPoints.size() - 1);
					}

					// Get the new table name
					if (canResumeRecording)
						tableName = inProgressTableName;
					
					tableHasAltitude = tableHasColumn(tableName, "Altitude");
					// The fix must be less than 50 m from the trail's last point: a fix 30 m away
					// starts recording, one 80 m away shows the too-far dialog.
					if (GeoUtils.distanceBetween(rawLat, rawLng,
							lastTrailPoint.getLatitudeE6() / 1E6,
							lastTrailPoint.getLongitudeE6() / 1E6) < 50) {

						if (tableHasAltitude) {
							database.execSQL("CREATE TABLE IF NOT EXISTS "
									+ tableName + " (Name TEXT, "
									+ "Lat REAL, " + "Lng REAL, "
									+ "Altitude FLOAT);");
							// The current fix is inserted at once as rounded microdegrees, with
							// altitude rounded to 0.1 m (123.46 gives 1235 and then 123.5). The
							// row is skipped while the altitude is still unknown. The trail name
							// is bound as a parameter.
							if (rawLat != 999 && rawLng != 999 && lastAltitude!= -1000.0) {
								database.execSQL("INSERT INTO " + tableName
										+ " Values(?,"
										+ Math.round(rawLat * 1E6) + ","
										+ Math.round(rawLng * 1E6) + ","
										+ (double)Math.round(lastAltitude * 10)/10 + ")",
										new Object[] { String.valueOf(trailName) });
							}
						} else {
							database.execSQL("CREATE TABLE IF NOT EXISTS "
									+ tableName + " (Name TEXT, "
									+ "Lat REAL, " + "Lng REAL);");
							if (rawLat != 999 && rawLng != 999) {
								database.execSQL("INSERT INTO " + tableName
										+ " Values(?,"
										+ Math.round(rawLat * 1E6) + ","
										+ Math.round(rawLng * 1E6) + ")",
										new Object[] { String.valueOf(trailName) });
							}
						}

						// Store a boolean to allow resuming background
						// recording
						Context appContext = getApplicationContext();
						SharedPreferences tempPrefs = PreferenceManager
								.getDefaultSharedPreferences(appContext);
						SharedPreferences.Editor tempEditor = tempPrefs.edit();
						tempEditor.putBoolean("allow_background_recording",
								true);
						tempEditor.commit();

						needsMapRefresh = true;
						// TrailRecordingService is started by class name with tableName and
						// trailName in its extras.
						Bundle vars = new Bundle();
						Intent intent = new Intent();
						vars.putString("tableName", tableName);
						vars.putString("trailName", trailName);
						intent.putExtras(vars);

						intent.setClassName(getApplicationContext(),
								"com.torlenex.android.polarisnavigation.TrailRecordingService");
						startService(intent);

						// Flag that a background recording is in progress
						Context serviceContext = getApplicationContext();
						// The InProgress flag in the BACKGROUND_RECORDING_IN_PROGRESS preferences
						// marks that the service is recording.
						SharedPreferences recordingPrefs = serviceContext
								.getSharedPreferences(
										"BACKGROUND_RECORDING_IN_PROGRESS", 0);
						SharedPreferences.Editor editor = recordingPrefs.edit();
						editor.putBoolean("InProgress", true);
						editor.commit();

						String stopRecording = getResources().getString(
								R.string.stop_recording);
						isRecording = true;
						recordMenuItem.setTitle(stopRecording);
						recordMenuItem
								.setIcon(R.drawable.stop_recording);
						database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable "
								+ "(TableName TEXT, Recording INTEGER);");
						@SuppressLint("Recycle")
						Cursor cursor2 = database.rawQuery(
								"SELECT TableName FROM ActiveTable", null);

						// Because ActiveTable is empty, add table
						if (cursor2.getCount() == 0) {
							database.execSQL("INSERT INTO ActiveTable Values('"
									+ tableName + "'," + 1 + ")");
						} else {

							// there is an existing value stored in ActiveTable,
							// so update it
							ContentValues newInfo = new ContentValues();
							newInfo.put("TableName", tableName);
							newInfo.put("Recording", 1);
							database.update("ActiveTable", newInfo, "", null);
						}
						// activeTableName now equals tableName, so GpsLocationListener2 starts
						// extending trailPoints with each fix.
						activeTableName = tableName;
						cursor2.close();
					} else {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
								this);
						String title = getString(R.string.app_name);
						alertBuilder.setTitle(title);
						String message = getString(R.string.trail_end_to_far);
						alertBuilder.setMessage(message);
						String okString = getString(R.string.ok);
						alertBuilder.setPositiveButton(okString,
								new TrailTooFarOkListener(this));
						AlertDialog alert = alertBuilder.show();
					}
				} else {
					// Stopping remembers the table and sets canResumeRecording, so the next start
					// appends to it.
					isRecording = false;
					inProgressTableName = tableName;
					canResumeRecording = true;

					Intent intent = new Intent();
					intent.setClassName(this,
							"com.torlenex.android.polarisnavigation.TrailRecordingService");
					stopService(intent);

					// Flag that no background recording is in progress
					Context serviceContext = getApplicationContext();
					SharedPreferences recordingPrefs1 = serviceContext
							.getSharedPreferences(
									"BACKGROUND_RECORDING_IN_PROGRESS", 0);
					SharedPreferences.Editor editor1 = recordingPrefs1.edit();
					editor1.putBoolean("InProgress", false);
					editor1.commit();

					String addToTrailString = getResources().getString(
							R.string.add_to_trail);
					recordMenuItem.setTitle(addToTrailString);
					recordMenuItem.setIcon(R.drawable.record);

					if (database == null || !database.isOpen()) {
						database = openOrCreateDatabase("waypointDb",
								Context.MODE_PRIVATE, null);
					}
					@SuppressLint("Recycle")
					Cursor cursor2 = database.rawQuery(
							"SELECT Recording FROM ActiveTable", null);

					// Because ActiveTable is empty, add table
					if (cursor2.getCount() == 0) {
						database.execSQL("INSERT INTO ActiveTable Values('"
								+ tableName + "'," + 0 + ")");
					} else {

						// there is an existing value stored in ActiveTable, so
						// update it
						ContentValues newInfo = new ContentValues();
						newInfo.put("TableName", tableName);
						newInfo.put("Recording", 0);
						database.update("ActiveTable", newInfo, "", null);
					}
					// The light is switched off here because updateRecordingLight changes it only
					// while recording.
					recordingLight.setImageDrawable(recordOffIcon);

					cursor2.close();
				}
			} else {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				String title = getString(R.string.app_name);
				alertBuilder.setTitle(title);
				String message = getString(R.string.waiting_for_satellite);
				alertBuilder.setMessage(message);
				String okString = getString(R.string.ok);
				alertBuilder.setPositiveButton(okString,
						new SatelliteWaitOkListener(this));
				AlertDialog alert = alertBuilder.show();
			}
			break;

		case R.id.openstreetmap:
			usingMbTiles = false;
			OpenStreetMapSource openStreetMapSource = new OpenStreetMapSource(
					this);
			// A new provider is built from the source, the source is set, the scroll limit is
			// cleared, and every chart and hike-bike overlay is removed and detached.
			setOverlayItems( openStreetMapSource.getTileSource());
			mapView.setTileSource(openStreetMapSource.getTileSource());
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			mapView.getController().scrollBy(1, 1);

			prefs.edit().putString("map_pref", "openstreetmap").commit();
			showBearingArrowFading();
			noaaCopyright.setText("© OpenStreetMap contributors");
			List mapOverlays = mapView
					.getOverlays();
			if (mapOverlays != null) {

				if (noaaOverlay != null) {
					mapOverlays.remove(noaaOverlay);
					noaaOverlay.onDetach(mapView);
				}
				if (operationalOverlay != null) {
					mapOverlays.remove(operationalOverlay);
					operationalOverlay.onDetach(mapView);
				}
				if (hikeBikeOverlay != null) {
					mapOverlays.remove(hikeBikeOverlay);
					hikeBikeOverlay.onDetach(mapView);
				}
			}
			// Leaving the Canada or Europe map while savedCenter lies outside that map's bounds
			// moves the view back to savedCenter, the trail's first point.
			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
						.contains(savedCenter))
						|| (currentMapName.equals("europe_map") && !europeBounds
								.contains(savedCenter))) {
					mapView.getController()
							.setCenter(savedCenter);

				}
			}
			currentMapName = "openstreetmap";
			break;
		case R.id.hikebike:
			// The true argument makes selectHikeBikeMap also start the bearing arrow fade.
			selectHikeBikeMap(noaaCopyright, true);		
			
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
                    .contains(savedCenter)) || (currentMapName.equals("europe_map") && 
						!europeBounds.contains(savedCenter))) {
					mapView.getController()
							.setCenter(savedCenter);

				}
			}
			currentMapName = "hikebike";
			break;

		case R.id.cycle:
			usingMbTiles = false;
			CycleMapSource cycleMapSource = new CycleMapSource(this);
			setOverlayItems(cycleMapSource.getTileSource());
			mapView.setTileSource(cycleMapSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(item.getItemId(), mapView);
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			mapView.getController().scrollBy(1, 1);

			prefs.edit().putString("map_pref", "cycle").commit();
			showBearingArrowFading();
			noaaCopyright.setText("© OpenStreetMap contributors");
			
			mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {

				if (noaaOverlay != null) {
					mapOverlays.remove(noaaOverlay);
					noaaOverlay.onDetach(mapView);
				}
				if (operationalOverlay != null) {
					mapOverlays.remove(operationalOverlay);
					operationalOverlay.onDetach(mapView);
				}
				if (hikeBikeOverlay != null) {
					mapOverlays.remove(hikeBikeOverlay);
					hikeBikeOverlay.onDetach(mapView);
				}
			}
			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
						.contains(savedCenter))
						|| (currentMapName.equals("europe_map") && !europeBounds
								.contains(savedCenter))) {
					mapView.getController().setCenter(savedCenter);
				}
			}
			currentMapName = "cycle";
			break;
		case R.id.usgstopo:
			usingMbTiles = false;
			UsgsTopoSource usgsTopoSource = new UsgsTopoSource(this, false);
			setOverlayItems(usgsTopoSource.getTileSource());
			mapView.setTileSource(usgsTopoSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(item.getItemId(), mapView);
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			mapView.getController().scrollBy(1, 1);

			prefs.edit().putString("map_pref", "usgstopo").commit();
			noaaCopyright.setText("© USGS: The National Map");
			
			mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {

				if (noaaOverlay != null) {
					mapOverlays.remove(noaaOverlay);
					noaaOverlay.onDetach(mapView);
				}
				if (operationalOverlay != null) {
					mapOverlays.remove(operationalOverlay);
					operationalOverlay.onDetach(mapView);
				}
				if (hikeBikeOverlay != null) {
					mapOverlays.remove(hikeBikeOverlay);
					hikeBikeOverlay.onDetach(mapView);
				}
			}
			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
						.contains(savedCenter))
						|| (currentMapName.equals("europe_map") && !europeBounds
								.contains(savedCenter))) {
					mapView.getController().setCenter(savedCenter);
				}
			}
			currentMapName = "usgstopo";
			break;
		case R.id.usgstopoimagery:
			usingMbTiles = false;
			UsgsTopoSource usgsTopoSource2 = new UsgsTopoSource(this, true);
			setOverlayItems(usgsTopoSource2.getTileSource());
			mapView.setTileSource(usgsTopoSource2.getTileSource());
			
			MapSelectionHelper.applyMapSelection(item.getItemId(), mapView);
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			mapView.getController().scrollBy(1, 1);

			prefs.edit().putString("map_pref", "usgstopoimagery").commit();
			noaaCopyright.setText("© USGS: The National Map");
			
			mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {

				if (noaaOverlay != null) {
					mapOverlays.remove(noaaOverlay);
					noaaOverlay.onDetach(mapView);
				}
				if (operationalOverlay != null) {
					mapOverlays.remove(operationalOverlay);
					operationalOverlay.onDetach(mapView);
				}
				if (hikeBikeOverlay != null) {
					mapOverlays.remove(hikeBikeOverlay);
					hikeBikeOverlay.onDetach(mapView);
				}
			}
			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
						.contains(savedCenter))
						|| (currentMapName.equals("europe_map") && !europeBounds
								.contains(savedCenter))) {
					mapView.getController().setCenter(savedCenter);
				}
			}
			currentMapName = "usgstopoimagery";
			break;
		// Clearing the whole list also drops the markers that onCreate added directly and the
		// location overlay. Then the chart overlay, the scale bar, waypointOverlay and
		// locationOverlay are added back in that order.
		case R.id.noaa_nautical_charts:
			usingMbTiles = false;

			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
			showBearingArrowFading();
			noaaCopyright.setText("© ESRI, NOAA, USGS");

			mapOverlays = mapView.getOverlays();
			mapOverlays.clear();
			if (noaaOverlay != null) noaaOverlay.onDetach(mapView);
			if (operationalOverlay != null) operationalOverlay.onDetach(mapView);
			if (hikeBikeOverlay != null) hikeBikeOverlay.onDetach(mapView);

			NoaaChartsSource source = new NoaaChartsBuilder(this, "NOAA_Charts")
					.getTileSource();

			org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, source);
			noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(tileProvider, this);
			noaaOverlay.setLoadingBackgroundColor(0);
			mapOverlays.add(noaaOverlay);
			
			MapSelectionHelper.applyMapSelection(item.getItemId(), mapView);

			// Re-add the scale bar
			if (scaleBarOverlay != null) {
				mapOverlays.add(scaleBarOverlay);
			}

			mapOverlays.add(waypointOverlay);

			if (locationOverlay != null) {
				mapOverlays.add(locationOverlay);
			}

			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
						.contains(savedCenter))
						|| (currentMapName.equals("europe_map") && !europeBounds
								.contains(savedCenter))) {
					mapView.getController().setCenter(savedCenter);
				}
			}
			// Coming from the Europe map, the base under the charts becomes the NASA satellite
			// source; from any other map the previous base stays.
			if (currentMapName.equals("europe_map")) {
				NasaSatelliteSource nasaSatelliteSource = new NasaSatelliteSource(
						this);
				setOverlayItems(nasaSatelliteSource.getTileSource());
				mapView.setTileSource(nasaSatelliteSource.getTileSource());
			}
			currentMapName = "noaa_nautical_charts";
			break;
		// Same pattern as the NOAA case, with the World Operational Charts overlay.
		case R.id.operational_charts:
			usingMbTiles = false;

			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "operational_charts").commit();
			showBearingArrowFading();
			noaaCopyright.setText("© ESRI, NOAA, USGS");

			mapOverlays = mapView.getOverlays();
			mapOverlays.clear();
			if (operationalOverlay != null) operationalOverlay.onDetach(mapView);
			if (noaaOverlay != null) noaaOverlay.onDetach(mapView);
			if (hikeBikeOverlay != null) hikeBikeOverlay.onDetach(mapView);
			OperationalChartsSource operationalChartSource = new OperationalChartsBuilder(
					this, "World Operational Charts").getTileSource();

			org.osmdroid.tileprovider.MapTileProviderBasic operationalChartsProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(
					this, operationalChartSource);
			operationalOverlay = new org.osmdroid.views.overlay.TilesOverlay(
					operationalChartsProvider, this);
			operationalOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(operationalOverlay);

			// Re-add the scale bar
			if (scaleBarOverlay != null) {
				mapOverlays.add(scaleBarOverlay);
			}

			mapOverlays.add(waypointOverlay);

			if (locationOverlay != null) {
				mapOverlays.add(locationOverlay);
			}

			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
						.contains(savedCenter))
						|| (currentMapName.equals("europe_map") && !europeBounds
								.contains(savedCenter))) {
					mapView.getController().setCenter(savedCenter);
				}
			}
			currentMapName = "operational_charts";
			break;
		case R.id.nasasatellite:
			usingMbTiles = false;
			NasaSatelliteSource nasaSatelliteSource = new NasaSatelliteSource(
					this);
			setOverlayItems(nasaSatelliteSource.getTileSource());
			mapView.setTileSource(nasaSatelliteSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(item.getItemId(), mapView);
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "nasasatellite").commit();
			showBearingArrowFading();
			noaaCopyright.setText("© US Government - NASA");

			mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {

				if (noaaOverlay != null) {
					mapOverlays.remove(noaaOverlay);
					noaaOverlay.onDetach(mapView);
				}
				if (operationalOverlay != null) {
					mapOverlays.remove(operationalOverlay);
					operationalOverlay.onDetach(mapView);
				}
				if (hikeBikeOverlay != null) {
					mapOverlays.remove(hikeBikeOverlay);
					hikeBikeOverlay.onDetach(mapView);
				}
			}
			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
						.contains(savedCenter))
						|| (currentMapName.equals("europe_map") && !europeBounds
								.contains(savedCenter))) {
					mapView.getController()
							.setCenter(savedCenter);
				}
			}
			currentMapName = "nasasatellite";
			break;
		case R.id.worldatlas:
			usingMbTiles = false;
			WorldAtlasSource worldAtlasSource = new WorldAtlasSource(this);
			setOverlayItems(worldAtlasSource.getTileSource());
			mapView.setTileSource(worldAtlasSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(item.getItemId(), mapView);
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "worldatlas").commit();
			showBearingArrowFading();
			noaaCopyright.setText("© Openstreetmap contributors, ESRI");

			mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {

				if (noaaOverlay != null) {
					mapOverlays.remove(noaaOverlay);
					noaaOverlay.onDetach(mapView);
				}
				if (operationalOverlay != null) {
					mapOverlays.remove(operationalOverlay);
					operationalOverlay.onDetach(mapView);
				}
				if (hikeBikeOverlay != null) {
					mapOverlays.remove(hikeBikeOverlay);
					hikeBikeOverlay.onDetach(mapView);
				}
			}
			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
						.contains(savedCenter))
						|| (currentMapName.equals("europe_map") && !europeBounds
								.contains(savedCenter))) {
					mapView.getController()
							.setCenter(savedCenter);
				}
			}
			currentMapName = "worldatlas";
			break;
		case R.id.canada_toporama:
			usingMbTiles = false;
			// Order: clear the limit, switch the source, test the trail, jump to the fallback
			// point if the trail is outside Canada, clamp the zoom (above 17 to 16, below 1 to 3),
			// recentre, and set canadaBounds as the scroll limit last.
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			CanadaTopoSource canadaTopoSource = new CanadaTopoSource(this);
			setOverlayItems( canadaTopoSource.getTileSource());
			mapView.setTileSource(canadaTopoSource.getTileSource());
			
			MapSelectionHelper.applyMapSelection(item.getItemId(), mapView);
			mapView.getController().scrollBy(1, 1);
			boolean trailInCanada = isTrailWithinBounds(canadaBounds);
			if (!trailInCanada) {
				org.osmdroid.util.GeoPoint canadaPoint = new org.osmdroid.util.GeoPoint(
						43625544, -79387391);
				mapView.getController().setCenter(canadaPoint);
			}
			prefs.edit().putString("map_pref", "canada_toporama").commit();
			showBearingArrowFading();
			noaaCopyright.setText("© Canadian Government, Toporama");

			mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {

				if (noaaOverlay != null) {
					mapOverlays.remove(noaaOverlay);
					noaaOverlay.onDetach(mapView);
				}
				if (operationalOverlay != null) {
					mapOverlays.remove(operationalOverlay);
					operationalOverlay.onDetach(mapView);
				}
				if (hikeBikeOverlay != null) {
					mapOverlays.remove(hikeBikeOverlay);
					hikeBikeOverlay.onDetach(mapView);
				}
			}

			if (mapView.getZoomLevel() > 17) {
				mapView.getController().setZoom(16);
			}
			if (mapView.getZoomLevel() < 1) {
				mapView.getController().setZoom(3);
			}

			if (savedCenter != null) {
				// && binds tighter than ||: the map recentres on savedCenter when the trail is in
				// Canada and either the Europe map is being left or the current centre lies
				// outside canadaBounds.
				if (currentMapName.equals("europe_map")
						&& trailInCanada
						|| (!currentMapName.equals("europe_map")
								&& !canadaBounds.contains(mapView.getMapCenter()) && (trailInCanada))) {
					mapView.getController()
							.setCenter(savedCenter);
				}
			}
			mapView.setScrollableAreaLimitDouble(canadaBounds);
			currentMapName = "canada_toporama";
			break;
		case R.id.europe_map:
			usingMbTiles = false;
			// The same order as the Canada case; the zoom is clamped above 17 to 16 and below 5 to
			// 5, and europeBounds becomes the scroll limit at the end.
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			EuropeMapSource europeMapSource = new EuropeMapSource(this);
			setOverlayItems(europeMapSource.getTileSource());
			mapView.setTileSource(europeMapSource.getTileSource());
			mapView.getController().scrollBy(1, 1);
			boolean trailInEurope = isTrailWithinBounds(europeBounds);
			if (!trailInEurope) {
				org.osmdroid.util.GeoPoint europePoint = new org.osmdroid.util.GeoPoint(
						47366091, 8541226);
				mapView.getController().setCenter(europePoint);
			}
			prefs.edit().putString("map_pref", "europe_map").commit();
			showBearingArrowFading();
			noaaCopyright.setText("© Openstreetmap contributors, Map1.eu");

			mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {

				if (noaaOverlay != null) {
					mapOverlays.remove(noaaOverlay);
					noaaOverlay.onDetach(mapView);
				}
				if (operationalOverlay != null) {
					mapOverlays.remove(operationalOverlay);
					operationalOverlay.onDetach(mapView);
				}
				if (hikeBikeOverlay != null) {
					mapOverlays.remove(hikeBikeOverlay);
					hikeBikeOverlay.onDetach(mapView);
				}
			}

			if (mapView.getZoomLevel() > 17) {
				mapView.getController().setZoom(16);
			}
			if (mapView.getZoomLevel() < 5) {
				mapView.getController().setZoom(5);
			}

			if (savedCenter != null) {
				// Recentres on savedCenter when the trail is in Europe and either the Canada map
				// is being left or the current centre lies outside europeBounds.
				if ((currentMapName.equals("canada_toporama") && trailInEurope)
						|| (!currentMapName.equals("canada_toporama")
								&& !europeBounds.contains(mapView.getMapCenter()) && (trailInEurope))) {
					mapView.getController().setCenter(savedCenter);
				}
			}
			mapView.setScrollableAreaLimitDouble(europeBounds);
			currentMapName = "europe_map";
			break;

		case MBTILES_ID:
			usingMbTiles = true;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			// loadMbTiles installs its own providers, so this case skips setOverlayItems. The
			// current centre decides whether that method recentres.
			loadMbTiles((org.osmdroid.util.GeoPoint) mapView.getMapCenter());
			mapView.invalidate();
			mapView.getController().scrollBy(1, 1);
			noaaCopyright.setText("© OpenStreetMap contributors");
			prefs.edit().putString("map_pref", "mbtiles").commit();
			mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {
				if (noaaOverlay != null) {
					mapOverlays.remove(noaaOverlay);
					noaaOverlay.onDetach(mapView);
				}
				if (operationalOverlay != null) {
					mapOverlays.remove(operationalOverlay);
					operationalOverlay.onDetach(mapView);
				}
				if (hikeBikeOverlay != null) {
					mapOverlays.remove(hikeBikeOverlay);
					hikeBikeOverlay.onDetach(mapView);
				}
			}

			if (savedCenter != null) {
				if ((currentMapName.equals("canada_toporama") && !canadaBounds
						.contains(savedCenter))
						|| (currentMapName.equals("europe_map") && !europeBounds
								.contains(savedCenter))) {
					mapView.getController()
							.setCenter(savedCenter);
				}
			}
			currentMapName = "mbtiles";
			break;
		// This static item remains only when no known downloaded map was found. Its OK button uses
		// NoMapsOkListener, a MapDownloaderOpener.
		case R.id.downloadedmaps:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.there_are_no_maps);
			String noString = getString(R.string.no);
			builder.setNegativeButton(noString, new NoMapsNegativeListener(this));
			String yesString = getString(R.string.ok);

			builder.setPositiveButton(yesString, new NoMapsOkListener(this));
			AlertDialog alert = builder.show();
			break;
		case R.id.googlemap:
			prefs.edit().putString("map_pref", "googlemap").commit();
			Intent intent = new Intent(this, TrailII.class);
			Bundle bundle = new Bundle();
			bundle.putString("trailName", trailName);
			bundle.putString("tableName", tableName);
			int zoom = mapView.getZoomLevel();
			// The zoom passed on is raised by getDensityScale: zoom 15 at density 2.625 becomes
			// 17.
			zoom = zoom + getDensityScale();
			bundle.putInt("zoom_level", zoom);
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		// Every path through the switch reaches this line, apart from the power-saver return and
		// the downloaded-map return above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();		
	
		// GPS and NMEA updates stop while paused; onResume registers them again.
		locationManager.removeUpdates(locationListener);
		locationManager.removeNmeaListener(nmeaListener);

		// With a stored position, the segment from the previous to the current position is added
		// to totalDistance.
		if (currentLat != 999 && currentLng != 999) {
			lastSegmentDistance = GeoUtils.distanceBetween(currentLat,
					currentLng, previousLat, previousLng);
			totalDistance += lastSegmentDistance;

		}

		
		database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE "
				+ "(TotalDistance REAL, Lat REAL, Lng REAL);");
		ContentValues cv = new ContentValues();
		cv.put("TotalDistance", totalDistance);
		cv.put("Lat", rawLat);
		cv.put("Lng", rawLng);
		// The empty where clause updates every row. An empty table stays empty here; its first row
		// is inserted by saveTrailTotals.
		database.update("TOTALDISTANCETABLE", cv, "", null);

		database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, "
				+ "MINUTES INTEGER, SECONDS INTEGER);");
		@SuppressLint("Recycle")
		Cursor cursor = database.rawQuery("SELECT HOURS, MINUTES, SECONDS "
				+ "FROM TIMETABLE", null);
		if (cursor.getCount() == 0) {
			database.execSQL("INSERT INTO TIMETABLE Values(" + hours + ","
					+ minutes + "," + seconds + ")");
		} else if (cursor.getCount() != 0) {
			ContentValues newInfo = new ContentValues();
			newInfo.put("HOURS", hours);
			newInfo.put("MINUTES", minutes);
			newInfo.put("SECONDS", seconds);
			database.update("TIMETABLE", newInfo, "", null);

		}
		cursor.close();

		// After close, onResume, saveTrailTotals, tableHasColumn, hasWaypointNamed and the
		// waypoint and record cases reopen the database before use.
		database.close();
		// gpsTimer is created in onResume, so this relies on onResume having run first, as the
		// lifecycle guarantees.
		gpsTimer.cancel(); 
		isResumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();		

		// load preference
		trailMarkersEnabled = prefs.getBoolean(
				"enable_trail_markers", true);
		gpsFrequencyPref = prefs.getString("gps_sampling_frequency_pref", "1000");
		// parseInt of the preference string: "5000" gives a 5000 ms minimum interval.
		gpsSamplingInterval = Integer.parseInt(gpsFrequencyPref);
		bearingArrowContainer.setVisibility(View.VISIBLE);
		showBearingArrowFading();
		needsMapRefresh = true;
		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE "
				+ "(TotalDistance REAL, Lat REAL, Lng REAL);");
		database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, "
				+ "MINUTES INTEGER, SECONDS INTEGER);");
		
		Cursor cursor = database.rawQuery("SELECT TotalDistance, " + "Lat, Lng "
				+ "FROM TOTALDISTANCETABLE", null);

		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("TotalDistance");
			totalDistance = cursor.getDouble(columnIndex);
			columnIndex = cursor.getColumnIndex("Lat");
			currentLat = cursor.getDouble(columnIndex);
			columnIndex = cursor.getColumnIndex("Lng");
			currentLng = cursor.getDouble(columnIndex);
			// previous is set equal to current, so the first segment that onPause adds starts from
			// the stored position.
			previousLat = currentLat;
			previousLng = currentLng;
		}
		cursor.close();

		
		Cursor cursor2 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS "
				+ "FROM TIMETABLE", null);

		if (cursor2.moveToFirst()) {
			int columnIndex = cursor2.getColumnIndex("SECONDS");
			seconds = cursor2.getInt(columnIndex);
			columnIndex = cursor2.getColumnIndex("MINUTES");
			minutes = cursor2.getInt(columnIndex);
			columnIndex = cursor2.getColumnIndex("HOURS");
			hours = cursor2.getInt(columnIndex);
		}
		cursor2.close();


		try {
			// Updates come from the GPS provider no faster than gpsSamplingInterval ms, with a
			// minimum distance of 0. Any exception leaves the screen without location updates.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					gpsSamplingInterval, 0, locationListener);
			if (nmeaListener == null) nmeaListener = new NmeaListener(this); 
			locationManager.addNmeaListener(nmeaListener);
		    
		   
		} catch (Exception e) { 
		}
		

		
		// 999999999 ms is about 11.6 days of one-second ticks; a new timer replaces the one
		// onPause cancelled.
		gpsTimer = new ElapsedTimer(999999999L, 1000, this);
		gpsTimer.start();
		// A synthetic ACTION_DOWN runs the touch logic, which takes its time from SystemClock, so
		// the controls reappear when the last touch was more than 2750 ms ago.
		fadeControlsOnTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {

			// These keys are read back in onCreate. latE6 and lngE6 matter only when the trail has
			// points.
			outState.putInt("zoom_level", mapView.getZoomLevel());
			org.osmdroid.util.GeoPoint center = (org.osmdroid.util.GeoPoint)mapView.getMapCenter();
			int latE6 = center.getLatitudeE6();
			int lngE6 = center.getLongitudeE6();
			outState.putInt("latE6", latE6);
			outState.putInt("lngE6", lngE6);
			outState.putString("nameOfTrailTableInProgress", inProgressTableName);
			outState.putBoolean("mayResumeRecordingWithoutExiting",
					canResumeRecording);
			outState.putInt("checkedRadioButton", trailRadioGroup
					.getCheckedRadioButtonId());
			outState.putString("tableNameFromExtras", savedTableName);
			outState.putBoolean("usingMbTiles", usingMbTiles);
			outState.putString("lastMapSelection", currentMapName);

			outState.putString("waypointName", waypointName);
			outState.putDouble("rawLat", rawLat);
			outState.putDouble("rawLng", rawLng);
			outState.putString("pathToPictureFile", photoPath);
		}
		return;
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// On screens larger than LARGE, the size bits read as LARGE while the super call opens the
		// menu, and the original layout value is restored right after.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Registers a new BatteryReceiver for battery-change broadcasts on each call. A registration
	 * failure is ignored.
	 */
	final void registerBatteryReceiver() {
		BatteryReceiver batteryReceiver = new BatteryReceiver(this);
		IntentFilter batteryFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		try {
			registerReceiver(batteryReceiver, batteryFilter);
		} catch (Exception e) {			
		}
	}

	/**
	 * Called by isTrailWithinBounds each time it returns false; the dialog is titled with the
	 * trail name.
	 */
	private void showTrailNotOnMapDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				this);
		String title = trailName;
		alertBuilder.setTitle(title);
		String message = getString(R.string.trail_not_on_this_map_abbrev);
		alertBuilder.setMessage(message);
		String okString = getString(R.string.ok);
		alertBuilder.setPositiveButton(okString,
				new NotOnMapOkListener(this));
		AlertDialog alert = alertBuilder.show();
	}
	
	
	/**
	 * Holds the arrow at the current bearing, since the rotation starts and ends at the same
	 * angle, while a 3000 ms fade-out runs. The pending ArrowFadeOutTask is removed and a new one
	 * is posted for 3000 ms later.
	 */
	public void showBearingArrowFading() {

		bearingArrow.setVisibility(View.VISIBLE);

		// Time to fade!
		RotateAnimation rotation = new RotateAnimation(bearing, bearing,
				Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		rotation.setFillAfter(true);
		rotation.setFillEnabled(true);
		rotation.setFillBefore(true);
		

		animationSet = new AnimationSet(false);
		animationSet.setFillAfter(true);
		animationSet.addAnimation(rotation);
		animationSet.addAnimation(slowFadeOut);

		bearingArrow.startAnimation(animationSet);

		if (bearingFadeHandler != null && arrowFadeOutTask != null)
			bearingFadeHandler.removeCallbacks(arrowFadeOutTask);		
		
		arrowFadeOutTask = new ArrowFadeOutTask(this, bearingArrow);
		bearingFadeHandler.postDelayed(arrowFadeOutTask, 3000);
	}

	/**
	 * Called from BatteryReceiver at low charge. It reopens the database if closed and stores
	 * totalDistance, the fix and the elapsed time, inserting the first row of each table or
	 * updating every row after that.
	 */
	protected void saveTrailTotals() {
		if (database == null || !database.isOpen())
			database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE,
					null);
		database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE "
				+ "(TotalDistance REAL," + " Lat REAL, Lng REAL);");
		Cursor cursor = database.rawQuery("SELECT TotalDistance, "
				+ "Lat, Lng FROM TOTALDISTANCETABLE", null);

		if (cursor.getCount() == 0) {
			database.execSQL("INSERT INTO TOTALDISTANCETABLE Values("
					+ totalDistance + "," + rawLat + "," + rawLng + ")");
		}

		else if (cursor.getCount() != 0) {
			ContentValues newInfo = new ContentValues();
			newInfo.put("TotalDistance", totalDistance);
			newInfo.put("Lat", rawLat);
			newInfo.put("Lng", rawLng);
			database.update("TOTALDISTANCETABLE", newInfo, "", null);
		}

		database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE "
				+ "(HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
		if (!cursor.isClosed()) {
			cursor.close();
		}
		Cursor cursor2 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS "
				+ "FROM TIMETABLE", null);

		if (cursor2.getCount() == 0) {
			database.execSQL("INSERT INTO TIMETABLE Values(" + hours + ","
					+ minutes + "," + seconds + ")");
		} else if (cursor2.getCount() != 0) {
			ContentValues newInfo = new ContentValues();
			newInfo.put("HOURS", hours);
			newInfo.put("MINUTES", minutes);
			newInfo.put("SECONDS", seconds);
			database.update("TIMETABLE", newInfo, "", null);
		}
		cursor2.close();
	}

	/**
	 * Fades the arrow in over 3000 ms at the current bearing and posts ArrowFadeInTask for 3000 ms
	 * later. That task calls showBearingArrowFading, so the arrow fades in and then fades out
	 * again.
	 */
	public void showBearingArrowBriefly() {
		bearingArrow.setVisibility(View.VISIBLE);

		// Time to fade!
		RotateAnimation rotation = new RotateAnimation(bearing, bearing,
				Animation.RELATIVE_TO_SELF,
				0.5F, Animation.RELATIVE_TO_SELF,
				0.5F);
		rotation.setFillAfter(true);
		rotation.setFillEnabled(true);
		rotation.setFillBefore(true);

		animationSet = new AnimationSet(false);
		animationSet.setFillAfter(true);
		animationSet.addAnimation(rotation);
		animationSet.addAnimation(slowFadeIn);

		bearingArrow.startAnimation(animationSet);

		if (arrowFadeHandler != null && arrowFadeInTask != null)
			arrowFadeHandler.removeCallbacks(arrowFadeInTask);		
		arrowFadeInTask = new ArrowFadeInTask(this);
		arrowFadeHandler.postDelayed(arrowFadeInTask, 3000);
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean isNetworkAvailable() {
		@SuppressLint("ServiceCast")
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Keeps the points at even indices: 7 points become 4 (indices 0, 2, 4, 6), 1 stays 1, and an
	 * empty list stays empty. trailWasTrimmed is set even when nothing is dropped.
	 */
	protected ArrayList<org.osmdroid.util.GeoPoint> halveTrailPoints(ArrayList<org.osmdroid.util.GeoPoint> trailPoints) {
		ArrayList<org.osmdroid.util.GeoPoint> reducedTrail = new ArrayList<org.osmdroid.util.GeoPoint>();
		int index = 0;
		for (org.osmdroid.util.GeoPoint p : trailPoints) {
			if ((index % 2) == 0) {
				reducedTrail.add(trailPoints.get(index));
			}
			index++;
		}
		trailWasTrimmed = true;
		return reducedTrail;
	}

	/**
	 * Same mapping as onCreate: "U.S." gives imperial, "S.I." metric and anything else nautical.
	 * Nothing happens before the scale bar exists.
	 */
	static void updateScaleBarUnits(OsmdroidTrail trail) {
		if (trail.scaleBarOverlay != null) {
			if (trail.unitPref.equals("U.S.")) {
				trail.scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
			} else if (trail.unitPref.equals("S.I.")) {
				trail.scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
			} else {
				trail.scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
			}
		}
	}

	/**
	 * Display density truncated to an int, with a minimum of 1: 0.75 and 1.5 give 1, 2.625 gives
	 * 2, and 3.5 gives 3.
	 */
	public int getDensityScale() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float pixels = metrics.density;
		if (pixels >= 1)
			pixels = (float) ((int) pixels);
		if (pixels < 1)
			pixels = 1;
		return (int) pixels;
	}

	/**
	 * Reformats trailDistanceMeters with the same unit choice as onCreate, through the UnitUtils
	 * formatters; GpsLocationListener2 calls it after each recorded segment.
	 */
	static void updateDistanceReport(OsmdroidTrail trail) {
		if (trail.distanceReport != null) {
			String distanceText = trail.unitPref.equals("U.S.")
					? UnitUtils.formatMiles(trail.trailDistanceMeters) + " mi"
					: trail.unitPref.equals("S.I.")
							? UnitUtils.formatKilometers(trail.trailDistanceMeters) + " km"
							: UnitUtils.formatNauticalMiles(trail.trailDistanceMeters) + " M";
			trail.distanceReport.setText(distanceText);
		}
	}

	/**
	 * Static bridge that lets SaveWaypointNameListener reach the private createPhotoUri.
	 */
	static Uri getPhotoUri(OsmdroidTrail trail, int media) {
		return trail.createPhotoUri(media);
	}
	
	public void fadeControlsOnTouch(MotionEvent ev) {
		final int action = ev.getActionMasked();
		switch (action) {
		// A press more than 2750 ms after the previous press cancels the pending hide, fades in
		// hidden controls and schedules a new hide. Presses closer together leave the schedule to
		// ACTION_UP.
		case MotionEvent.ACTION_DOWN: {
			previousTouchTime = lastTouchTime;
			lastTouchTime = SystemClock.elapsedRealtime();

			if (lastTouchTime - previousTouchTime > 2750L) {

				if (uiHandler != null && controlsHideTask != null)
					uiHandler.removeCallbacks(controlsHideTask);				

				if (controlsVisible == false) {
					radioButtonsHolder.setVisibility(View.VISIBLE);
					radioButtonsHolder.startAnimation(fadeInAnimation);
					menuButton.startAnimation(fadeInAnimation);
					rotationControl.startAnimation(fadeInAnimation);
					controlsVisible = true;
				}
				// The views are held weakly so a queued hide task does not keep them alive.
				controlsHideTask = new ControlsFadeTask(this,
						new WeakReference[] {
						new WeakReference<View>(radioButtonsHolder),
				        new WeakReference<View>(menuButton),
				        new WeakReference<View>(rotationControl) });
				uiHandler.postDelayed(controlsHideTask,
						2750L);
			}

			break;
		}

		case MotionEvent.ACTION_UP: {

			// Lifting the finger while the controls are shown restarts the 2750 ms hide countdown.
			if (controlsVisible) {
				if (uiHandler != null && controlsHideTask != null)
					uiHandler.removeCallbacks(controlsHideTask);				
				controlsHideTask = new ControlsFadeTask(this,
						new WeakReference[] {
						new WeakReference<View>(radioButtonsHolder),
						new WeakReference<View>(menuButton),
						new WeakReference<View>(rotationControl) });
				uiHandler.postDelayed(controlsHideTask,
						2750L);
			}
			break;

		}

		case MotionEvent.ACTION_MOVE: {

			previousTouchX = lastTouchX;
			lastTouchX = ev.getX();
			previousTouchY = lastTouchY;
			lastTouchY = ev.getY();

			if (previousTouchX != -99999.0F
					&& previousTouchY != -99999.0F) {
				// Movement of more than 4 px on either axis between two move samples counts as a
				// drag: it shows the controls and restarts the countdown.
				if (Math.abs(previousTouchX - lastTouchX) > 4
						|| Math.abs(previousTouchY - lastTouchY) > 4) {

					if (uiHandler != null && controlsHideTask != null)
						uiHandler.removeCallbacks(controlsHideTask);
					
					if (controlsVisible == false) {
						radioButtonsHolder.startAnimation(fadeInAnimation);
						menuButton.startAnimation(fadeInAnimation);
						rotationControl.startAnimation(fadeInAnimation);
						controlsVisible = true;
					}

					controlsHideTask = new ControlsFadeTask(this,
						new WeakReference[] {
                        new WeakReference<View>(radioButtonsHolder),
                        new WeakReference<View>(menuButton),
                        new WeakReference<View>(rotationControl) });
					uiHandler.postDelayed(controlsHideTask,
							2750L);
				}

			}
			break;
		}

		}
	}

	/**
	 * Returns the input list itself when it has fewer than 510 points. Otherwise it keeps the even
	 * indices and recurses: 1200 points become 600, then 300, and 300 is returned.
	 */
	protected ArrayList<org.osmdroid.util.GeoPoint> trimTrailToLimit(ArrayList<org.osmdroid.util.GeoPoint> trailPoints) {
		ArrayList<org.osmdroid.util.GeoPoint> reducedTrail = new ArrayList<org.osmdroid.util.GeoPoint>();
		if (trailPoints.size() < 510)
			return trailPoints;
		int index = 0;
		for (int i = 0; i < trailPoints.size(); i++) {
			if ((index % 2) == 0) {
				reducedTrail.add(trailPoints.get(i));
			}
			index++;
		}
		trailWasTrimmed = true;
		return trimTrailToLimit(reducedTrail);
	}

	/**
	 * Each call adds a new ImageView to the map at point and stores it in markerView, and
	 * MarkerLayoutTask is posted on it. Only the flashing_location image rotates from
	 * previousBearing toward bearing over 800 ms.
	 */
	public void addLocationMarker(MapView mapView, int resId, org.osmdroid.util.GeoPoint point,
			float bearing, float previousBearing) {		
		ImageView mv = new ImageView(mapView.getContext());
		mv.setImageResource(resId);
		mv.post(new MarkerLayoutTask(mv));
		markerView = mv;
		mapView.addView(mv);
		mv.setLayoutParams(new org.osmdroid.views.MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, point,
				5, 0, 0));
		
		if (resId == R.drawable.flashing_location) {
			// Turns are kept under 180 degrees. From 10 to 350 the difference is 340, so the arrow
			// goes from 10 to -(360 % 340 - 10) = -10. From 350 to 10 the difference is -340, so
			// it goes from -(360 - 350) = -10 to 10. Both are 20-degree turns.
			float angleDifference = (bearing - previousBearing);
			if (angleDifference > 180) {
				RotateAnimation rotate = new RotateAnimation(previousBearing * 1.0F, (360F % angleDifference - previousBearing) * -1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				rotate.setFillAfter(true);				
				rotate.setDuration(800);
				mv.startAnimation(rotate);
			} else if (angleDifference < -180) {
				RotateAnimation rotate = new RotateAnimation((360F - previousBearing) * -1.0F, bearing * 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				rotate.setFillAfter(true);				
				rotate.setDuration(800);
				mv.startAnimation(rotate);
			} else {
				RotateAnimation rotate = new RotateAnimation(previousBearing * 1.0F, bearing * 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				rotate.setFillAfter(true);				
				rotate.setDuration(800);
				mv.startAnimation(rotate);
			} 
		}
	}

	/**
	 * Uses the same turn rules as addLocationMarker with the difference passed in, and acts only
	 * while the arrow is visible.
	 */
	public void rotateBearingArrow(float angleDiff, float previousBearing, float bearing) {
		if (bearingArrow.getVisibility() == View.VISIBLE) {
			if (angleDiff > 180) {
				bearingAnimation = new RotateAnimation(previousBearing * 1.0F, (360F % (bearing - previousBearing) - previousBearing) * -1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				bearingAnimation.setFillAfter(true);				
				bearingAnimation.setDuration(800);
				bearingArrow.startAnimation(bearingAnimation);
			} else if (angleDiff < -180) {
				bearingAnimation = new RotateAnimation((360F - previousBearing) * -1.0F, bearing * 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				bearingAnimation.setFillAfter(true);				
				bearingAnimation.setDuration(800);
				bearingArrow.startAnimation(bearingAnimation);
			} else {
				bearingAnimation = new RotateAnimation(previousBearing * 1.0F, bearing * 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				bearingAnimation.setFillAfter(true);				
				bearingAnimation.setDuration(800);
				bearingArrow.startAnimation(bearingAnimation);
			} 
		}		
	}

	public void updateRecordingLight() {		
		if (isRecording) {			
			// The light blinks once per second: on for even seconds, off for odd ones. Since
			// seconds advance only while recording, the light stays as it is otherwise.
			if ((seconds % 2) == 0) {
				recordingLight.setImageDrawable(recordOnIcon);
			} else {
				recordingLight.setImageDrawable(recordOffIcon);
			}
		}
	}


	/**
	 * Exact-match query with the name bound as a parameter; any matching row makes it true.
	 */
	public boolean hasWaypointNamed(String waypointName) {
		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS ("
				+ "WaypointName TEXT, Latitude FLOAT," + " "
				+ "Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

		Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, "
				+ "Longitude FROM " + "WAYPOINTS WHERE " + "WaypointName = ?",
				new String[] { String.valueOf(waypointName) });

		int cursor2Count = cursor.getCount();

		cursor.close();
		if (cursor2Count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only media 1 produces a file, IMG_<waypointName>.png in the Waypoint_Photos folder, and sets
	 * photoPath. Storage not mounted, a failed mkdirs or any other media value returns null. The
	 * URI comes from FileProvider with this app's authority.
	 */
	private Uri createPhotoUri(int media) {
		File mediaStorageDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
					"Polaris_Navigation/Waypoints/").toString(),
					"Waypoint_Photos");

			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					Log.d("Waypoint_Photos", "failed to create directory");
					return null;
				}
			}

			// Create a media file name
			if (media == 1) {
				mediaStorageDir = new File(mediaStorageDir.getPath()
                    + File.separator + "IMG_" + waypointName + ".png");
				photoPath = mediaStorageDir.getAbsolutePath();
			} else {
				mediaStorageDir = null;
			}
		} else {
			mediaStorageDir = null;
		}

		if (mediaStorageDir != null) {
			return FileProvider.getUriForFile(OsmdroidTrail.this, "com.torlenex.android.polarisnavigation.fileprovider",
					mediaStorageDir);
		}
		return null;
	}

	public String formatCoordinates(double currentLat, double currentLng) {
		String upperText = getResources().getString(
                R.string.latitude_label);
		String lowerText = getResources().getString(
                R.string.longitude_label);
		String coordinates = "";
		if (coordinatePref.equals("degminsec")) {
			// Location.convert with FORMAT_SECONDS gives degrees:minutes:seconds and
			// FORMAT_MINUTES gives degrees:minutes; the degminsec and degmin branches end with
			// "(WGS84)".
			String latitude = Location.convert(currentLat, Location.FORMAT_SECONDS);
			String longitude = Location.convert(currentLng, Location.FORMAT_SECONDS);
			coordinates = upperText + " " + latitude + '\n' + lowerText + " " + longitude
					+ '\n' + "(WGS84)";
		} else if (coordinatePref.equals("degmin")) {
			String latitude = Location.convert(currentLat, Location.FORMAT_MINUTES);
			String longitude = Location.convert(currentLng, Location.FORMAT_MINUTES);
			coordinates = upperText + " " + latitude + '\n' + lowerText + " " + longitude
					+ '\n' + "(WGS84)";
		} else if (coordinatePref.equals("degrees")) {
			// Six decimals: 45.1234567 gives round(45123456.7) = 45123457 and then 45.123457. The
			// UTM, MGRS and OSGR branches fall back to this text when conversion fails.
			double roundedLat = (double) Math.round(currentLat * 1E6);
			double lat = roundedLat / 1E6;
			double roundedLng = (double) Math.round(currentLng * 1E6);
			double lng = roundedLng / 1E6;
			coordinates = upperText + " " + lat + "°" + '\n' + lowerText + " " + lng
					+ "°" + '\n' + "(WGS84)";
		} else if (coordinatePref.equals("utm")) {
			String utmCoordinates = "UTM";
			try {
				geo.coords.conversion.core.Angle latP =
						geo.coords.conversion.core.Angle.fromDegrees(currentLat);
				geo.coords.conversion.core.Angle lngP =
						geo.coords.conversion.core.Angle.fromDegrees(currentLng);
				// The UTM conversion takes its zone from the MGRS conversion of the same point.
				utmCoordinates = utmCoordinates + '\n'
						+ geo.coords.conversion.core.grid.UtmCoord
								.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(
										latP, lngP).zone, latP, lngP, false)
								.toString();

			} catch (Exception e) {
				// Unable to convert coordinates to UTM format
				double roundedLat = (double) Math.round(currentLat * 1E6);
				double lat = roundedLat / 1E6;
				double roundedLng = (double) Math.round(currentLng * 1E6);
				double lng = roundedLng / 1E6;
				coordinates = upperText + " " + lat + "°" + '\n' + lowerText
						+ " " + lng + "°" + '\n' + "(WGS84)";
				return coordinates;

			}
			coordinates = utmCoordinates;

		} else if (coordinatePref.equals("mgrs")) {
			try {
				geo.coords.conversion.core.Angle latP = geo.coords.conversion.core.Angle.fromDegrees(currentLat);
				geo.coords.conversion.core.Angle lngP = geo.coords.conversion.core.Angle.fromDegrees(currentLng);
				// The MGRS text has its newlines removed, so it appears on one line under the
				// heading.
				coordinates = "MGRS" + '\n' + geo.coords.conversion.core.grid.MgrsCoord
						.fromLatLon(latP, lngP).toString().replace("\n", "");

			} catch (Exception e) {
				// Unable to convert coordinates to MGRS format
				double roundedLat = (double) Math.round(currentLat * 1E6);
				double lat = roundedLat / 1E6;
				double roundedLng = (double) Math.round(currentLng * 1E6);
				double lng = roundedLng / 1E6;
				coordinates = upperText + " " + lat + "°" + '\n' + lowerText
						+ " " + lng + "°" + '\n' + "(WGS84)";
				return coordinates;

			}

		} else if (coordinatePref.equals("osgr")) {

			geo.OsGridReference osRef = null;
			boolean hasOSGRCoordinates = false;
			try {
				geo.LatLonPoint latLng = geo.LatLonPoint.fromWgs84(currentLat, currentLng);
				// The WGS84 point is converted to another datum before the grid reference is
				// taken. An IllegalArgumentException leaves osRef null and selects the decimal
				// fallback.
				latLng.convertDatum();
				osRef = latLng.toGridReference();
				hasOSGRCoordinates = true;
			} catch (IllegalArgumentException e) {
				// unable to get OSGR coordinates
			}

			if (!hasOSGRCoordinates || osRef == null) {
				double roundedLat = (double) Math.round(currentLat * 1E6);
				double lat = roundedLat / 1E6;
				double roundedLng = (double) Math.round(currentLng * 1E6);
				double lng = roundedLng / 1E6;
				coordinates = upperText + " " + lat + "°" + '\n' + lowerText
						+ " " + lng + "°" + '\n' + "(WGS84)";
				return coordinates;
			} else {
				String easting = String.valueOf((int) (double) Math
						.round(osRef.getEasting()));
				String northing = String.valueOf((int) (double) Math
						.round(osRef.getNorthing()));
				String tenDigitSixFigitString = osRef.format(geo.OsGridReference.Precision.TEN_DIGITS);
				// Lines read northing, then easting, rounded to whole units, then the ten-digit
				// reference. A coordinatePref outside the six handled values returns the empty
				// string.
				coordinates = "OSGS" + '\n' + northing + ", " + easting + "\n"
						+ tenDigitSixFigitString;
			}

		}
		return coordinates;
	}

	/**
	 * Reverse lookup: the key of the first entry whose value equals mapName, or null. HashMap
	 * order is unspecified, so with duplicate values any one of their keys may be returned.
	 */
	public Integer findMapIdByName(HashMap map, String mapName) {
		Integer returnId = null;

		for (Map.Entry e : (Set<Map.Entry>) map.entrySet()) {
			if (mapName.equals(e.getValue())) {
				returnId = (Integer) e.getKey();
				break;
			}
		}

		return returnId;
	}

	@SuppressWarnings("deprecation")
	public Drawable viewToDrawable(Context context, View view) {
		int spec = view.getMeasuredWidth();
		spec = View.MeasureSpec.getSize(spec);
		view.measure(spec,
				View.MeasureSpec.getSize(view.getMeasuredHeight()));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		BitmapDrawable bd = new BitmapDrawable(context.getResources(),
				Bitmap.createBitmap(view.getDrawingCache()));
		view.getDrawingCache();
		view.setDrawingCacheEnabled(false);
		return bd;
	}

	/**
	 * Linear scan for the trail point closest to geopoint, which must be a GeoPoint. Ties keep the
	 * earliest index, and an empty trail returns -1.
	 */
	public int nearestTrailIndex(org.osmdroid.api.IGeoPoint geopoint) {
		double min = Double.MAX_VALUE;
		int nearestIndex = -1;
		int index = 0;
		for (org.osmdroid.util.GeoPoint point : trailPoints) {
			double lat1 = point.getLatitudeE6() / 1E6, lng1 = point.getLongitudeE6() / 1E6;
			double lat2 = ((org.osmdroid.util.GeoPoint)geopoint).getLatitudeE6() / 1E6, lng2 = ((org.osmdroid.util.GeoPoint)geopoint).getLongitudeE6() / 1E6;
            double distance = GeoUtils.distanceBetween(lat1, lng1, lat2, lng2);
			if (distance < min) {
				nearestIndex = index;
				min = distance;
			}
			index++;
		}
		return nearestIndex;
	}

	/**
	 * Replaces the map's provider with a new instance built from the given source.
	 */
	public void setOverlayItems(org.osmdroid.tileprovider.tilesource.ITileSource originalSource) {

				org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(
						this, originalSource);
				// Callers set the same source with setTileSource right after, and the cache is
				// cleared so that no tiles from the old provider are shown.
				mapView.setTileProvider(tileProvider);
				mapView.getTileProvider().clearTileCache();
				mapView.invalidate();
	}
	
	/**
	 * isInstantiated is false when called from onCreate, before bearingArrow has been looked up,
	 * so the arrow fade is skipped there. The map case passes true.
	 */
	private void selectHikeBikeMap(TextView noaaCopyright, boolean isInstantiated) {
		usingMbTiles = false;

		HikeBikeSource hikeBikeSource = new HikeBikeSource(this);
		setOverlayItems(hikeBikeSource.getTileSource());
		mapView.setTileSource(hikeBikeSource.getTileSource());
		
		if (isInstantiated) showBearingArrowFading();
		mapView.getController().scrollBy(1, 1);

		prefs.edit().putString("map_pref", "hikebike").commit();
		noaaCopyright.setText("© OpenStreetMap contributors");

		List mapOverlays = mapView.getOverlays();
		if (mapOverlays != null) {

			if (noaaOverlay != null) {
				mapOverlays.remove(noaaOverlay);
				noaaOverlay.onDetach(mapView);
			}
			if (operationalOverlay != null) {
				mapOverlays.remove(operationalOverlay);
				operationalOverlay.onDetach(mapView);
			}
			if (hikeBikeOverlay != null) {
				mapOverlays.remove(hikeBikeOverlay);
				hikeBikeOverlay.onDetach(mapView);
			}
		}
		// Both chart overlays are released so later cases do not detach them again; the new
		// hike-bike overlay then goes on top of the base tiles.
		noaaOverlay = operationalOverlay = null;
		
		HikeBikeOverlayTileSource hikeBikeOverlaySource = new HikeBikeOverlaySource(this).getTileSource();
				

		org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(
				this, hikeBikeOverlaySource);
		hikeBikeOverlay = new org.osmdroid.views.overlay.TilesOverlay(
				tileProvider, this);
		
		hikeBikeOverlay.setLoadingBackgroundColor(0);
		mapOverlays
				.add(hikeBikeOverlay);
	}


	/**
	 * Tests seven sample points at 0, 25, 33, 50, 67 and 75 percent and the last index: for 10
	 * points these are 0, 2, 3, 5, 6, 7 and 9. Any sample inside returns true. A false result also
	 * shows the not-on-this-map dialog, including for an empty trail.
	 */
	public boolean isTrailWithinBounds(org.osmdroid.util.BoundingBox bounds) {
		if (trailPoints == null || trailPoints.size() < 1) {
			// the trail has no points
			showTrailNotOnMapDialog();
			return false;

		} else {
			int pointCount = trailPoints.size();
			org.osmdroid.util.GeoPoint a = trailPoints.get(0);
			org.osmdroid.util.GeoPoint b = trailPoints.get((int) (0.25 * pointCount));
			org.osmdroid.util.GeoPoint c = trailPoints.get((int) (0.33 * pointCount));
			org.osmdroid.util.GeoPoint d = trailPoints.get((int) (0.5 * pointCount));
			org.osmdroid.util.GeoPoint e = trailPoints.get((int) (0.67 * pointCount));
			org.osmdroid.util.GeoPoint f = trailPoints.get((int) (0.75 * pointCount));
			org.osmdroid.util.GeoPoint g = trailPoints.get(pointCount - 1);
			ArrayList<org.osmdroid.util.GeoPoint> trailSamples = new ArrayList<org.osmdroid.util.GeoPoint>();
			trailSamples.add(a);
			trailSamples.add(b);
			trailSamples.add(c);
			trailSamples.add(d);
			trailSamples.add(e);
			trailSamples.add(f);
			trailSamples.add(g);
			for (org.osmdroid.util.GeoPoint sourceP : trailSamples) {

				if (bounds.contains(sourceP)) {
					return true;
				}
			}
			showTrailNotOnMapDialog();
			return false;
		}

	}
	
	private boolean tableHasColumn(String tableName, String columnName) {
		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}

		Cursor c = database.rawQuery("PRAGMA table_info(" + tableName + ")",
				null);
		if (c.moveToFirst()) {
			do {
				String columnHeader = c.getString(1);
				boolean hasColumn = columnHeader.equals(columnName);
				if (hasColumn) {
					c.close();
					return true;
				}
			} while (c.moveToNext());
		}
		c.close();
		return false;
	}


	/**
	 * Draws the trail (trailPoints, in trailPaint) and, once there is one, the current GPS fix
	 * (rawLat, rawLng) as a dot.
	 */
	static class CurrentLocationOverlay extends org.osmdroid.views.overlay.Overlay {
		private final OsmdroidTrail trail;
		private final Paint paint = new Paint();

		CurrentLocationOverlay(OsmdroidTrail trail) {
			this.trail = trail;
			paint.setColor(0xff0000ff);
			paint.setAntiAlias(true);
		}

		@Override
		public void draw(android.graphics.Canvas canvas, org.osmdroid.views.Projection projection) {
			// p is reused for each projection, so previous must be a copy to keep the last point.
			android.graphics.Point p = new android.graphics.Point(), previous = null;
			for (org.osmdroid.util.GeoPoint point : trail.trailPoints) {
				projection.toPixels(point, p);
				if (previous != null) canvas.drawLine(previous.x, previous.y, p.x, p.y, trail.trailPaint);
				previous = new android.graphics.Point(p);
			}
			// The blue dot, 5 dp in radius, is drawn only once a fix exists.
			if (trail.rawLat == 999 || trail.rawLng == 999) return;
			projection.toPixels(new org.osmdroid.util.GeoPoint(trail.rawLat, trail.rawLng), p);
			canvas.drawCircle(p.x, p.y, UnitUtils.dpToPixels(5, trail), paint);
		}
	}

	/**
	 * GPS fixes: the position, altitude and bearing are kept, the flashing position marker moves
	 * to the fix, and with auto-centre on the map follows it. While recording, the fix also
	 * extends the drawn trail and its length (the rows are written by TrailRecordingService).
	 */
	static class GpsLocationListener2 extends OldMapScreenListeners.FixListener {
		private final OsmdroidTrail trail;

		GpsLocationListener2(OsmdroidTrail trail) {
			this.trail = trail;
		}

		@Override
		public void onLocationChanged(Location location) {
			trail.rawLat = location.getLatitude();
			trail.rawLng = location.getLongitude();
			if (location.hasAltitude()) {
				trail.lastAltitude = location.getAltitude();
			}
			// The old bearing is kept before the new one is stored, so the rotate animations know
			// where to start.
			trail.lastBearing = trail.bearing;
			trail.bearing = location.getBearing();
			org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(trail.rawLat, trail.rawLng);
			trail.lastGeoPoint = point;
			// A fix extends the drawn trail and its length only while the screen's own table is
			// the one being recorded.
			if (trail.isRecording && trail.activeTableName.equals(trail.tableName) && trail.trailPoints != null) {
				if (trail.lastTrailPoint != null) {
					trail.trailDistanceMeters += GeoUtils.distanceBetween(trail.lastTrailPoint.getLatitude(),
							trail.lastTrailPoint.getLongitude(), trail.rawLat, trail.rawLng);
				}
				trail.trailPoints.add(point);
				trail.lastTrailPoint = point;
				updateDistanceReport(trail);
			}
			if (trail.markerView != null) {
				// The previous position view is removed before a new one is added, so only one
				// marker shows.
				trail.mapView.removeView(trail.markerView);
			}
			trail.addLocationMarker(trail.mapView, R.drawable.flashing_location, point, trail.bearing, trail.lastBearing);
			if (trail.autoCenterOn && trail.mapController != null) {
				trail.mapController.animateTo(point);
			}
			trail.mapView.invalidate();
		}
	}

	/** GGA sentences: their altitude above sea level (field 9) becomes lastAltitude. */
	static class NmeaListener implements android.location.OnNmeaMessageListener {
		private final OsmdroidTrail trail;

		NmeaListener(OsmdroidTrail trail) {
			this.trail = trail;
		}

		@Override
		public void onNmeaMessage(String message, long timestamp) {
			// Only GGA sentences are read. Fewer than 10 fields are ignored, and an empty or
			// non-numeric altitude field leaves lastAltitude unchanged.
			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				String[] fields = message.split(",");
				if (fields.length < 10) return;
				try {
					trail.lastAltitude = Double.parseDouble(fields[9]);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/** Every second: counts the recording time and blinks the recording light. */
	static class ElapsedTimer extends android.os.CountDownTimer {
		private final OsmdroidTrail trail;

		ElapsedTimer(long millisInFuture, long countDownInterval, OsmdroidTrail trail) {
			super(millisInFuture, countDownInterval);
			this.trail = trail;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (trail.isRecording) {
				// Seconds roll over at 60 and minutes at 60: 0:59:59 becomes 1:00:00 on the next
				// tick.
				if (trail.seconds < 59) {
					trail.seconds++;
				} else {
					trail.seconds = 0;
					trail.minutes++;
				}
				if (trail.minutes == 60) {
					trail.minutes = 0;
					trail.hours++;
				}
			}
			trail.updateRecordingLight();
		}

		@Override
		public void onFinish() {
		}
	}

	/** Battery changes: at 5 % or less the trail's totals are saved. */
	static class BatteryReceiver extends android.content.BroadcastReceiver {
		private final OsmdroidTrail trail;

		BatteryReceiver(OsmdroidTrail trail) {
			this.trail = trail;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
			// Integer percentage: level 5 of scale 100 gives 5, level 11 of 200 gives 1100 / 200 =
			// 5, and both trigger a save. Missing extras (-1) never do.
			if (level >= 0 && scale > 0 && level * 100 / scale <= 5) {
				trail.saveTrailTotals();
			}
		}
	}

	/**
	 * The waypoint name dialog: stores the current fix under the typed name (quotes and commas
	 * stripped, parentheses turned into underscores) unless the name is taken, then opens the
	 * camera for its photo (request 100, handled in onActivityResult).
	 */
	static class SaveWaypointNameListener implements View.OnClickListener {
		private final OsmdroidTrail trail;
		private final Dialog dialog;

		SaveWaypointNameListener(OsmdroidTrail trail, Dialog dialog) {
			this.trail = trail;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			android.widget.EditText nameField = (android.widget.EditText) dialog.findViewById(R.id.waypoint_name);
			// Example: "Bob's (camp), 2" becomes "Bobs _camp_ 2". An empty result does nothing,
			// and the dialog stays open.
			String name = nameField.getText().toString().replace("'", "").replace("\"", "")
					.replace(",", "").replace('(', '_').replace(')', '_');
			if (name.length() == 0) return;
			if (trail.hasWaypointNamed(name)) {
				android.widget.Toast.makeText(trail, name + " " + trail.getString(R.string.trail_exists), android.widget.Toast.LENGTH_LONG).show();
				return;
			}
			trail.database.execSQL("INSERT INTO WAYPOINTS Values(?,?,?,?,?)",
					new Object[] {name, trail.rawLat, trail.rawLng, trail.lastAltitude, System.currentTimeMillis()});
			// waypointName is set before getPhotoUri because the photo file name is built from it.
			trail.waypointName = name;
			dialog.dismiss();
			Uri photoUri = getPhotoUri(trail, 1);
			Intent camera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera opens only if a photo URI was created and some app can take the picture;
			// its result comes back as request 100.
			if (photoUri != null && camera.resolveActivity(trail.getPackageManager()) != null) {
				camera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
				camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				trail.startActivityForResult(camera, 100);
			}
		}
	}

	/** The auto-centre radio button turns following the GPS position on or off. */
	static class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
		private final OsmdroidTrail trail;

		RadioCheckListener(OsmdroidTrail trail) {
			this.trail = trail;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			trail.autoCenterOn = checkedId == R.id.auto_center_on;
		}
	}

	/** After 2750 ms without touches: the map controls fade out. */
	static class ControlsFadeTask implements Runnable {
		private final OsmdroidTrail trail;
		private final WeakReference<View>[] views;

		ControlsFadeTask(OsmdroidTrail trail, WeakReference<View>[] views) {
			this.trail = trail;
			this.views = views;
		}

		@Override
		public void run() {
			for (WeakReference<View> ref : views) {
				View view = ref.get();
				if (view != null) {
					view.startAnimation(trail.fadeOutAnimation);
				}
			}
			// Once visible is cleared, the next touch fades the controls back in;
			// fadeOutAnimation's fill-after keeps them at zero alpha until then.
			trail.controlsVisible = false;
		}
	}

	/**
	 * Posted by showBearingArrowFading 3000 ms after the arrow's fade-out starts.
	 */
	static class ArrowFadeOutTask extends OldMapScreenListeners.HideView {
		ArrowFadeOutTask(OsmdroidTrail trail, View view) {
			super(trail, view);
		}
	}

	/** After the bearing arrow's fade-in: the arrow fades out again. */
	static class ArrowFadeInTask implements Runnable {
		private final OsmdroidTrail trail;

		ArrowFadeInTask(OsmdroidTrail trail) {
			this.trail = trail;
		}

		@Override
		public void run() {
			trail.showBearingArrowFading();
		}
	}

	/**
	 * Posted on each new position view by addLocationMarker.
	 */
	static class MarkerLayoutTask extends OldMapScreenListeners.StartMarkerAnimation {
		MarkerLayoutTask(ImageView markerView) {
			super(markerView);
		}
	}

	static class MenuButtonClickListener extends OldMapScreenListeners.OpenOptionsMenu {
		MenuButtonClickListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	static class MenuDotsClickListener2 extends OldMapScreenListeners.ShowPopup {
		MenuDotsClickListener2(OsmdroidTrail trail, PopupMenu popupMenu) {
			super(trail, popupMenu);
		}
	}

	static class PopupMenuItemListener2 extends OldMapScreenListeners.ExitItem {
		PopupMenuItemListener2(OsmdroidTrail trail) {
			super(trail);
		}
	}

	static class InternetRequiredOkListener extends OldMapScreenListeners.Dismiss {
		InternetRequiredOkListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	/**
	 * The dialog listeners from here down to TwoWaypointCancelListener add nothing to
	 * InternetRequiredOkListener; each only gives its dialog a type of its own.
	 */
	static class TrailTooShortOkListener extends InternetRequiredOkListener {
		TrailTooShortOkListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	static class WaitingSatelliteOkListener extends InternetRequiredOkListener {
		WaitingSatelliteOkListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	static class SatelliteWaitOkListener extends InternetRequiredOkListener {
		SatelliteWaitOkListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	static class TrailTooFarOkListener extends InternetRequiredOkListener {
		TrailTooFarOkListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	static class NotOnMapOkListener extends InternetRequiredOkListener {
		NotOnMapOkListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	static class NoMapsNegativeListener extends InternetRequiredOkListener {
		NoMapsNegativeListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	static class PowerSaverCancelListener extends InternetRequiredOkListener {
		PowerSaverCancelListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	static class TwoWaypointCancelListener extends InternetRequiredOkListener {
		TwoWaypointCancelListener(OsmdroidTrail trail) {
			super(trail);
		}
	}

	/** The waypoint limit notice: OK opens the upgrade screen. */
	static class TwoWaypointOkListener implements android.content.DialogInterface.OnClickListener {
		private final OsmdroidTrail trail;

		TwoWaypointOkListener(OsmdroidTrail trail) {
			this.trail = trail;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent goPremium = new Intent(trail, Upgrade.class);
			// The extras tell Upgrade which limit was reached: limits true and limit_type 1.
			goPremium.putExtra("limits", true);
			goPremium.putExtra("limit_type", 1);
			trail.startActivity(goPremium);
		}
	}

	/** The power-saver warning: OK opens the battery saver settings. */
	static class PowerSaverOkListener implements android.content.DialogInterface.OnClickListener {
		private final OsmdroidTrail trail;

		PowerSaverOkListener(OsmdroidTrail trail) {
			this.trail = trail;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
			trail.startActivity(new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS));
		}
	}

	static class NoMapsOkListener extends MapDownloaderOpener {
		NoMapsOkListener(OsmdroidTrail trail) {
			super(trail);
		}
	}
}
