/*
 * Shows a Mapsforge vector map from a file under Polaris_Navigation/Maps with the GPS position
 * marked, and in survey mode draws a dashed line from that position to the map centre under the
 * reticule, reporting its distance and heading. onCreate reads intent extras and any saved
 * rotation state and builds views and listeners; onStart opens the map file and adds the pin;
 * onResume starts GPS updates, onPause stops them and onStop clears every layer for the next
 * onStart to rebuild. Each location update reaches PositionLocationListener, which writes the
 * shared position and bearing fields, then redraws marker, bubble and reticule line. Coordinates
 * equal to 999 mean no position.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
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
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.map.android.view.MapView;

import app.util.geo.GeoUtils;

/**
 * Implements MapsforgeScreen, whose overrides near the end of the class let other objects clear
 * controlsVisible, restart the arrow fade-out, reach the marker Handler, change the coordinate
 * format and set auto-centering.
 */
public class MapsforgeCurrentPosition extends Activity implements MapsforgeScreen {

	// Menu
	private static final int downloadedmap = 219020;

	// Preferences related
	SharedPreferences preferences;
	/**
	 * Minimum time between GPS updates in milliseconds, read from the
	 * "gps_sampling_frequency_pref" string in onResume and passed to requestLocationUpdates.
	 */
	private int gpsIntervalMs = 0;

	// GPS related
	private LocationManager locationManager;
	/**
	 * Created in onCreate but only registered in onResume and removed in onPause, so updates
	 * arrive only while the screen is in the foreground.
	 */
	private PositionLocationListener locationListener;
	/**
	 * Timestamp of the latest location, taken from Location.getTime(), so it is in milliseconds
	 * since the epoch.
	 */
	long lastUpdateTime = 0;
	/**
	 * With lastTouchTime, holds the elapsedRealtime of the last two ACTION_DOWN events;
	 * handleControlsTouch compares them against 2750 ms.
	 */
	private long previousTouchTime = 0;
	private long lastTouchTime = 0;
	float heading = 0;
	/**
	 * Last GPS bearing in degrees, 0 until a location with a bearing arrives; it is the start
	 * angle for animateBearing, the fixed angle of the arrow fades and the rotation of the
	 * blinking marker.
	 */
	float bearing = 0;
	/**
	 * Set true by each location update and false in onPause.
	 */
	boolean locationActive = false;
	/**
	 * Stays true through the first onStart, so the off-map case centres on the map's own centre;
	 * onResume then clears it, and later onStart calls use savedCenter instead.
	 */
	private boolean firstLaunch = true; // The first time a map is drawn in this session

	// Maps
	MapView mapView;
	/**
	 * Saved by ordinal in onSaveInstanceState and turned back into a constant by the numeric
	 * switch in onCreate.
	 */
	private MapTheme mapStyle = MapTheme.basic;
	private org.mapsforge.map.layer.cache.TileCache tileCache;
	private org.mapsforge.map.layer.renderer.TileRendererLayer rendererLayer;
	/**
	 * Bare file name, resolved against Polaris_Navigation/Maps by getMapFile.
	 */
	private String mapName = "";
	private org.mapsforge.core.graphics.Paint reticulePaint;
	/**
	 * Raw list of Integer map ids, null until onCreateOptionsMenu finds the Maps folder non-empty;
	 * onOptionsItemSelected skips the id check while it is null or empty.
	 */
	private ArrayList downloadedMapIds;
	/**
	 * Saved across rotation so the not-on-this-map dialog appears once per session.
	 */
	private boolean offMapWarningShown = false;
	/**
	 * Cleared in onStart when the map file fails to open; onStop and onDestroy then skip the
	 * renderer, tile cache and map view teardown.
	 */
	private boolean mapReady = true;

	// Ui
	private GestureDetector gestureDetector;
	private Display display;
	boolean autoCenterOn = false;
	/**
	 * True once the controls have faded in; onControlsHidden sets it back to false.
	 */
	boolean controlsVisible = false;
	TextView headingReport; // Used for reporting heading to user when in survey mode
	TextView distanceReport; // Used for reporting distance to user when in survey mode (from GPS position to touch point under reticule)
	private Runnable hideControlsTask;
	private Handler hideControlsHandler;
	/**
	 * Holds exactly two points once drawn: the target position first, then the map centre, rebuilt
	 * by toggleReticule and updateReticule.
	 */
	org.mapsforge.map.layer.overlay.Polyline reticuleLine;
	/**
	 * Pin at the GPS position; its bubble field carries the coordinate balloon that
	 * refreshDistanceBubble swaps out.
	 */
	private WaypointMarker hereOverlay;
	AnimationSet arrowAnimationSet;
	private RotateAnimation bearingRotation;
	/**
	 * Short fade-out, 600 ms; the long fades are 3000 ms and the fill-after flag keeps each view
	 * at its final alpha.
	 */
	AlphaAnimation fadeOutShort;
	private AlphaAnimation fadeInShort;
	private AlphaAnimation fadeOutLong;
	private AlphaAnimation fadeInLong;

	// Location
	double latitude = 999;
	/**
	 * Latitude and longitude start at 999, outside any real range, and every guard in the class
	 * compares against that value to detect a missing position.
	 */
	double longitude = 999;
	String coordinateFormat = "degrees";

	// Target location, used when reticule is active
	double targetLatitude = 999;
	/**
	 * Start point of the reticule line; set from the intent and then overwritten with every
	 * location update, so it follows the GPS position.
	 */
	double targetLongitude = 999;

	// Touch event detection
	private float touchX = 0f;
	private float touchY = 0f;
	/**
	 * -99999 marks a touch position that was never recorded.
	 */
	private float previousTouchX = -99999f;
	private float previousTouchY = -99999f;
	float scrollOffsetX = 0f;
	float scrollOffsetY = 0f;

	// Other
	private int zoomLevel = 14;
	/**
	 * Filled from the bundle in onCreate and from the live map in onSaveInstanceState; onStart
	 * uses it only when the position is off the map and firstLaunch is false.
	 */
	private org.mapsforge.core.model.LatLong savedCenter; // Used to remember the position of the center of the map during
	// phone rotation.
	Handler redrawHandler;
	/**
	 * Created lazily by drawHereMarker, so redrawHandler stays null until the first location
	 * update and getMarkerHandler can return null before then.
	 */
	Runnable redrawTask;
	/**
	 * Posts BearingArrowHideTask 3000 ms after a fade-out starts; fadeHandler does the same for
	 * BearingArrowFadeInTask after a fade-in.
	 */
	private Handler arrowHandler = new Handler();
	private BearingArrowFadeInTask fadeTask;
	private BearingArrowHideTask arrowTask;
	private Handler fadeHandler = new Handler();
	/**
	 * Height in pixels of the pin bitmap, 0 until onStart runs; refreshDistanceBubble does nothing
	 * while it is 0.
	 */
	private int markerOffsetY = 0;

	/**
	 * "S.I." gives kilometres and "U.S." miles; any other value makes updateDistanceReport print
	 * nautical miles with an "M" suffix.
	 */
	String unitSystem = "U.S."; // Default value for unit system. Other possible value is "S.I."
	/**
	 * Restored from the bundle; dispatchTouchEvent feeds the gesture detector, and so
	 * updateReticule on scroll, only while this is true.
	 */
	boolean reticuleEnabled = true; // Tells whether the reticule is being used

	/**
	 * Every touch reaches handleControlsTouch before the view hierarchy sees it, so the controls
	 * reappear even when the map consumes the event. The same detector is also installed on
	 * mapView in onCreate.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Show the map controls on touch and schedule hiding them again
		handleControlsTouch(event);
		if (gestureDetector != null && reticuleEnabled) {
			gestureDetector.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Toggles between locking the current orientation and following the sensor; the ImageView tag
	 * records which state is active and is flipped on each tap.
	 */
	public void handleRotation(View v) {

		ImageView rotate = (ImageView) v;
		String tag = (String) rotate.getTag();

		// What the phone is doing
		int rotation = display.getRotation();
		// Groups the four Surface rotations into 0 for portrait and 90 for landscape; only a value
		// outside those constants would leave 999, and then neither switch case runs.
		int whatTheScreenIsDoing = 999;
		if (rotation == android.view.Surface.ROTATION_0 || rotation == android.view.Surface.ROTATION_180) {
			whatTheScreenIsDoing = 0;
		} else if (rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270) {
			whatTheScreenIsDoing = 90;
		}

		switch (whatTheScreenIsDoing) {
			case 0: // Portrait only
				// The view must carry a String tag, since switching on a null String throws
				// NullPointerException. Any tag other than "allow_rotation" counts as locked, so
				// such a tap unlocks rotation.
				switch (tag) {
					case "allow_rotation":
						rotate.setTag("dont_allow_rotation");
						rotate.setImageResource(R.drawable.dont_rotate_screen);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
					default:
						rotate.setTag("allow_rotation");
						rotate.setImageResource(R.drawable.rotate_screen);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						break;
				}

				break;
			case 90: // Landscape
				switch (tag) {
					case "allow_rotation":
						rotate.setTag("dont_allow_rotation");
						rotate.setImageResource(R.drawable.dont_rotate_screen);
						// Keeps the side the device is turned to: ROTATION_90 locks LANDSCAPE,
						// ROTATION_270 locks REVERSE_LANDSCAPE, so a locked screen does not flip
						// upside down.
						if (rotation == android.view.Surface.ROTATION_90) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
					default:
						rotate.setTag("allow_rotation");
						rotate.setImageResource(R.drawable.rotate_screen);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						break;
				}
				break;
		}

	}

	/**
	 * The order matters: the language is applied and the title feature requested before
	 * setContentView, and the Mapsforge graphic factory is created before the layout inflates the
	 * MapView and before createPaint uses its INSTANCE.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Unit system, language and coordinate format come from the default shared preferences; a
		// missing unit preference falls back to "U.S.".
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		unitSystem = preferences.getString("unit_pref", "U.S.");
		String lang = preferences.getString("language_pref", "system");
		LocaleApplier languageApplier = new LocaleApplier(this);
		languageApplier.applyLanguage(lang);

		// Get extras from calling intent
		Bundle extras = getIntent().getExtras();
		// Both the position and the target start at the caller's coordinates. A missing key reads
		// as 0.0, not the 999 sentinel, and a null extras bundle would throw here, so callers must
		// pass these extras.
		targetLatitude = latitude = extras.getDouble("latitude");
		targetLongitude = longitude = extras.getDouble("longitude");
		mapName = extras.getString("mapName");
		autoCenterOn = extras.getBoolean("autoCenterOn", false);


		// Restore data bundle if screen has been rotated
		if (savedInstanceState != null) {
			// Saved values override the intent after a rotation; a missing "checkedRadioButton"
			// reads as 0, which never matches the auto_center_on id, so auto-centering is then
			// off.
			zoomLevel = savedInstanceState.getInt("zoom_level", 14);
			autoCenterOn = savedInstanceState.getInt("checkedRadioButton") == R.id.auto_center_on;

			offMapWarningShown = savedInstanceState.getBoolean("notOnMapMessage"); // So the user
			// isn't keep
			// getting this
			// message when
			// you turn the
			// phone

			firstLaunch = savedInstanceState.getBoolean("firstTime");
			// A missing "mapTheme" reads as 0, which maps back to the basic style.
			int mapTheme = savedInstanceState.getInt("mapTheme");
			double centerLat = savedInstanceState.getDouble("centerLat"); // Lat of center
			// position of the
			// map
			double centerLng = savedInstanceState.getDouble("centerLng"); // Lng of center
			// position of the
			// map
			savedCenter = new org.mapsforge.core.model.LatLong(centerLat, centerLng);

			// Numbers must match the declaration order of MapTheme, because onSaveInstanceState
			// stores mapStyle.ordinal(). An unknown number leaves the default basic style.
			switch (mapTheme) {
				case 0:
					mapStyle = MapTheme.basic;
					break;
				case 1:
					mapStyle = MapTheme.night;
					break;
				case 2:
					mapStyle = MapTheme.driving;
					break;
			}

			// We restore the state of the reticule (either on or off)
			reticuleEnabled = savedInstanceState.getBoolean("useReticule");
		}

		// Initialize mapsforge
		org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(getApplication());

		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Result code 2 is what the calling activity receives whenever this screen closes.
		setResult(2);

		setContentView(R.layout.mapsforge_current_position);

		mapView = (MapView) findViewById(R.id.mapview);

		// Show (or hide) reticule at the center of the map
		View reticuleOverlay = findViewById(R.id.reticule);
		// Only the off state sets the tripod's tag here; toggleReticule treats any tag other than
		// "reticule_on" as off.
		ImageView tri = (ImageView) findViewById(R.id.survey_tripod);
		if (reticuleEnabled) {
			tri.setImageResource(R.drawable.survey_tripod_on);
			reticuleOverlay.setVisibility(View.VISIBLE);
		} else {
			tri.setImageResource(R.drawable.survey_tripod_off);
			tri.setTag("reticule_off");
			reticuleOverlay.setVisibility(View.INVISIBLE);
		}

		display = getWindowManager().getDefaultDisplay();
		coordinateFormat = preferences.getString("coordinate_pref", "degrees");
		preferences.getBoolean("marker_animation_pref", true);

		// Set up paint style for reticule
		reticulePaint = org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE.createPaint();
		// Red, round-capped dashed stroke: 10 dp dashes, 7.5 dp gaps and 4 dp width, converted to
		// pixels for this screen.
		reticulePaint.setColor(Color.RED);
		reticulePaint.setStyle(org.mapsforge.core.graphics.Style.STROKE);
		reticulePaint.setStrokeCap(org.mapsforge.core.graphics.Cap.ROUND);
		reticulePaint.setStrokeJoin(org.mapsforge.core.graphics.Join.ROUND);
		reticulePaint.setDashPathEffect(new float[]{UnitUtils.dpToPx(10, this), UnitUtils.dpToPx(7.5f, this)});
		reticulePaint.setStrokeWidth(UnitUtils.dpToPx(4, this));

		// Line indicating the angle between the GPS position and the reticule
		reticuleLine = new org.mapsforge.map.layer.overlay.Polyline(reticulePaint, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE);

		// The polyline starts empty and is added to the layers only when a target exists and the
		// reticule is shown.
		final TextView menuButton = (TextView) findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new MenuButtonClickListener(this));
		final RadioGroup trailGroup = (RadioGroup) findViewById(R.id.trail_radio_group);
		if (autoCenterOn) trailGroup.check(R.id.auto_center_on);
		trailGroup.setOnCheckedChangeListener(new AutoCenterChangeListener(this));

		// Initialize fading animations for the navigational arrow and fade in and fade out
		// animations for the map controls.
		fadeOutLong = new AlphaAnimation(1.0f, 0.0f);
		// Long fades run for 3000 ms, matching the 3000 ms delay used to post the arrow's
		// follow-up tasks.
		fadeOutLong.setDuration(3000);
		fadeOutLong.setFillAfter(true);
		fadeInLong = new AlphaAnimation(0.0f, 1.0f);
		fadeInLong.setDuration(3000);
		fadeInLong.setFillAfter(true);
		// Replaced each time the arrow fades in or out, so this first set is never started.
		arrowAnimationSet = new AnimationSet(false);
		hideControlsHandler = new Handler(); // So we can hide the map controls
		// Short 600 ms fades bring the menu, radio buttons, rotation control and tripod in and
		// out.
		fadeOutShort = new AlphaAnimation(1.0f, 0.0f);
		fadeOutShort.setFillAfter(true);
		fadeOutShort.setDuration(600);
		fadeInShort = new AlphaAnimation(0.0f, 1.0f);
		fadeInShort.setFillAfter(true);
		fadeInShort.setDuration(600);

		// Distance and heading reports display the distance and heading from the position
		// to the center of the map.
		distanceReport = (TextView) findViewById(R.id.distance_report);
		// The distance report starts by showing the "your current position" text;
		// updateDistanceReport replaces it with a distance once the reticule is active.
		Resources res = getApplicationContext().getResources();
		String yourPosition = res.getString(R.string.your_current_position);
		distanceReport.setText(yourPosition);
		distanceReport.setOnClickListener(new ReportClickListener(this));
		headingReport = (TextView) findViewById(R.id.heading_report);
		headingReport.setVisibility(View.VISIBLE);
		headingReport.setOnClickListener(new ReportClickListener(this));

		// The save-waypoint button isn't shown on this screen
		findViewById(R.id.save_waypoint_from_map).setVisibility(View.INVISIBLE);

		// Initialize map.
		mapView.setClickable(true);
		// Scale bar and zoom controls are shown, with zoom limited to levels 6 through 20.
		mapView.getMapScaleBar().setVisible(true);
		mapView.setBuiltInZoomControls(true);
		mapView.getMapZoomControls().setZoomLevelMin((byte) 6); // Limit max zoom out

		mapView.getMapZoomControls().setZoomLevelMax((byte) 20); // Limit max zoom in

		// The detector's MapGestureListener turns scroll gestures into updateReticule calls.
		gestureDetector = new GestureDetector(this, new MapGestureListener(this));
		mapView.setGestureDetector(gestureDetector);

		// Set up tile cache
		tileCache = org.mapsforge.map.android.util.AndroidUtil.createTileCache(this, "mapcache", mapView.getModel().displayModel.getTileSize(), 1.0f, mapView.getModel().frameBufferModel.getOverdrawFactor());

		// Tell the phone what to do with location info
		locationListener = new PositionLocationListener(this);
		// Only the service is fetched here; updates are requested in onResume.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// The menu dots are the buttons which popup a choice of menu items.  Its the three
		// vertical dots
		// at the upper right side of the screen.
		final View menuDots = findViewById(R.id.menu_dots);
		// Popup holding the coordinate-format choices, anchored to the three-dot view and shown by
		// its click listener.
		PopupMenu mPopupMenu = new PopupMenu(this, menuDots);
		mPopupMenu.inflate(R.menu.coordinate_format_popup_menu);
		mPopupMenu.setOnMenuItemClickListener(new PopupMenuItemClickListener(this));

		menuDots.setOnClickListener(new MenuDotsClickListener(this, mPopupMenu));

	}

	// ****** Create a menu ******
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the menu from resources, then appends the mbtiles item and a submenu of
		// downloaded vector maps found on external storage.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mapsforge_menu, menu);

		// Look for any *.mbtiles files in /Polaris_Navigation/mbtiles. If at least one is found
		// we turn on the mbtiles menu item.
		boolean mbtilesEnabled = false;
		// Both scans run only when external storage is mounted.
		String mStorageState = Environment.getExternalStorageState();
		if (mStorageState.equals(Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStoragePublicDirectory("Polaris_Navigation/"), "mbtiles");
			// list() returns null when the folder is missing or not a directory, which the check
			// covers before iterating.
			if (file.list() != null && file.list().length != 0) {
				String[] files = file.list();
				for (String f : files) {
					// Only the lower-case and all-upper-case endings match; a file ending
					// "MbTiles" does not.
					if (f.endsWith("mbtiles") || f.endsWith("MBTILES")) {
						mbtilesEnabled = true;
						break;
					}
				}
			}
		}
		if (mbtilesEnabled) {
			// The item uses menu.size() - 1 as its order value, and its id is the downloadedmap
			// constant.
			menu.add(0, downloadedmap, menu.size() - 1, getString(R.string.mbTiles));
		}

		// Add a submenu with any downloaded vector maps
		int order = menu.findItem(R.id.noaa_nautical_charts).getOrder();
		String path = Environment.getExternalStorageDirectory() + "/Polaris_Navigation/Maps";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File f = new File(path);
			String[] files = f.list();
			if (files != null && files.length > 0) {
				int fileCount = 0;
				// Rebuilt on every menu creation, so it always reflects the files present at that
				// moment.
				downloadedMapIds = new ArrayList();
				HashMap<Integer, String> namesMap = GeoUtils.getMapNames();
				for (int i = 0; i < files.length; i++) {
					// A file counts only when its name exactly equals one of the map names from
					// GeoUtils.getMapNames; other files in the folder are skipped.
					Integer key = findMapIdByName(namesMap, files[i]);
					if (key != null) {
						fileCount++;
						downloadedMapIds.add(key);
					}
				}
				if (fileCount > 0) {
					// Placed at the order of the noaa_nautical_charts item, which must exist in
					// the menu resource or findItem returns null. Each map key is used both as the
					// item id and as the title's string resource id.
					SubMenu sub = menu.addSubMenu(0, R.string.downloaded_maps, order, R.string.vector_maps);
					for (Integer id : (ArrayList<Integer>) downloadedMapIds) {
						sub.add(0, id, sub.size(), id);
					}
				}
			}

		}

		return true;
	}

	/**
	 * super.onDestroy runs first, then Mapsforge objects are released only if the map opened, and
	 * pending callbacks are removed so none run against a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		// Clean up Mapsforge stuff, if needed
		super.onDestroy();
		if (mapReady) {
			tileCache.destroy();
			((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).destroy();
			mapView.destroy();
		}
		// Runs even when the map failed to open, to release the shared resource bitmaps.
		org.mapsforge.map.android.graphics.AndroidResourceBitmap.clearResourceBitmaps();

		// Clean up remaining Handlers and Runnables, if needed
		if (redrawHandler != null && redrawTask != null) {
			// Each removal is guarded because the handler or task may never have been created, for
			// example when no location arrived.
			redrawHandler.removeCallbacks(redrawTask);
		}
		if (hideControlsHandler != null && hideControlsTask != null) {
			hideControlsHandler.removeCallbacks(hideControlsTask);
		}
		if (arrowHandler != null && arrowTask != null) {
			arrowHandler.removeCallbacks(arrowTask);
		}
		if (fadeTask != null && fadeHandler != null) {
			fadeHandler.removeCallbacks(fadeTask);
		}
	}

	// ****** Respond to menu choice ******
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Downloaded-map ids are checked before the switch, since they are not resource ids the
		// switch knows.
		int menuId = item.getItemId();

		// Picking a downloaded map stores it as the preferred map and restarts this activity on
		// the new file, passing the current target position and auto-center state.
		if (downloadedMapIds != null && downloadedMapIds.size() > 0) {
			for (int id : (ArrayList<Integer>) downloadedMapIds) {
				if (item.getItemId() == id) {
					HashMap<Integer, String> bigMap = GeoUtils.getMapNames();
					String name = bigMap.get(id);
					SharedPreferences.Editor ed = preferences.edit();
					ed.putString("map_pref", "downloadedmaps").putString("map_name", name);
					// commit writes synchronously, so the preference is stored before the new
					// activity starts.
					ed.commit();
					Intent intent = new Intent(MapsforgeCurrentPosition.this, MapsforgeCurrentPosition.class);
					Bundle bundle = new Bundle();
					bundle.putDouble("latitude", targetLatitude);
					bundle.putDouble("longitude", targetLongitude);
					bundle.putString("mapName", name);
					bundle.putBoolean("autoCenterOn", autoCenterOn);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					// Returns at once so the switch below is not evaluated for a map id.
					return super.onOptionsItemSelected(item);
				}
			}
		}

		// Unmatched ids fall through and the method still reports the item as handled.
		switch (menuId) {
			case R.id.basic_style:
				try {
					// mapStyle changes only if setRenderTheme returns without throwing; a failure
					// keeps the previous style and is ignored.
					setRenderTheme(org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER);
					mapStyle = MapTheme.basic;
				} catch (Exception e) {
				}
				break;
			case R.id.driving_style:
				try {
					setRenderTheme(new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/driving.xml"));
					mapStyle = MapTheme.driving;
				} catch (Exception e) {
				}
				break;
			case R.id.night_style:
				try {
					setRenderTheme(new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/grey_detailed.xml"));
					mapStyle = MapTheme.night;
				} catch (Exception e) {
				}
				break;
			case R.id.google_maps:
				// Switching to Google Maps starts CurrentPositionII at zoom 8 with the raw GPS
				// coordinates; the Osmdroid branches below differ only in the map_pref value
				// committed first.
				preferences.edit().putString("map_pref", "googlemap").commit();
				double[] coordinates = new double[]{latitude, longitude};
				Intent intent = new Intent(this, CurrentPositionII.class);
				Bundle bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.osm_map:
				preferences.edit().putString("map_pref", "openstreetmap").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.topo_map:
				preferences.edit().putString("map_pref", "cycle").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.europe_map:
				preferences.edit().putString("map_pref", "europe_map").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.hikebike:
				preferences.edit().putString("map_pref", "hikebike").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.worldatlas:
				preferences.edit().putString("map_pref", "worldatlas").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.noaa_nautical_charts:
				preferences.edit().putString("map_pref", "noaa_nautical_charts").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.operational_charts:
				preferences.edit().putString("map_pref", "operational_charts").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.canada_toporama:
				preferences.edit().putString("map_pref", "canada_toporama").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.usgstopo:
				preferences.edit().putString("map_pref", "usgstopo").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.usgstopoimagery:
				preferences.edit().putString("map_pref", "usgstopoimagery").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case R.id.nasasatellite:
				preferences.edit().putString("map_pref", "nasasatellite").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case downloadedmap:
				preferences.edit().putString("map_pref", "mbtiles").commit();
				coordinates = new double[]{latitude, longitude};
				intent = new Intent(this, OsmdroidCurrentPosition.class);
				bundle = new Bundle();
				bundle.putDoubleArray("coordinates", coordinates);
				bundle.putInt("zoom_level", 8);
				bundle.putBoolean("autoCenterOn", autoCenterOn);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
		}
		// Every branch that started another screen has already called finish.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Turn off the GPS feed.
		if (locationManager != null && locationListener != null) {
			// Stops GPS updates so no location reaches the activity while paused.
			locationManager.removeUpdates(locationListener);
		}

		// Cleared because no updates arrive until onResume requests them again.
		locationActive = false;

		// Stop the redrawing of the custom position marker
		if (redrawHandler != null && redrawTask != null) {
			redrawHandler.removeCallbacks(redrawTask);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();


		// The preference is stored as text; a non-numeric value makes parseInt throw
		// NumberFormatException.
		gpsIntervalMs = Integer.parseInt(preferences.getString("gps_sampling_frequency_pref", "1000"));

		// Initialize the fading bearing navigation arrow.
		ViewGroup bearingArrowContainer = (ViewGroup) findViewById(R.id.bearing_arrow_container);
		bearingArrowContainer.setVisibility(View.VISIBLE);
		// The arrow shows at the current bearing and fades out over 3000 ms, after which
		// BearingArrowHideTask runs.
		showBearingArrowFadeOut();

		// Fade out menu and radio buttons after a few seconds if they are currently visible.
		// Passing a dummy MotionEvent into this method results in the controls hiding.
		MotionEvent event = MotionEvent.obtain(0, 0, 0, (float) 0.0, (float) 0.0, 0);
		// Action 0 is ACTION_DOWN. On the first resume lastTouchTime is 0, so the gap exceeds 2750
		// ms, the controls fade in if hidden, and a hide task is posted for 2750 ms later.
		handleControlsTouch(event);

		// This here is how we turn on the GPS feed once again.
		try {
			// Minimum distance 0 means every update due by time is delivered; a failure, such as a
			// missing permission, is swallowed and the screen runs without updates.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsIntervalMs, (float) 0, locationListener);
		} catch (Exception e) {
			// Location updates could not be started.
		}

		// Cleared after onStart has already used it, so only the first start centres on the map's
		// own centre.
		firstLaunch = false;

	}

	// Save the state of the map so it can be restored after the phone is rotated.
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// Nothing is saved when mapView is null; onCreate then restores only defaults for the
		// missing keys.
		if (mapView != null) {
			// Save the values we will need in order to restore the map to it current state.
			// In onCreate, we check for a null bundle in order to retrieve these values.
			savedInstanceState.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			RadioGroup group = (RadioGroup) findViewById(R.id.trail_radio_group);
			savedInstanceState.putInt("checkedRadioButton", group.getCheckedRadioButtonId());
			// Stored as an ordinal, so the numeric cases in onCreate must follow MapTheme's
			// declaration order.
			savedInstanceState.putInt("mapTheme", mapStyle.ordinal());
			savedInstanceState.putBoolean("notOnMapMessage", offMapWarningShown);
			savedInstanceState.putBoolean("firstTime", firstLaunch);
			// Also refreshes the field, so a later onStart in this instance centres on the last
			// viewed point.
			savedCenter = ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getCenter();
			savedInstanceState.putDouble("centerLat", savedCenter.latitude);
			savedInstanceState.putDouble("centerLng", savedCenter.longitude);
			savedInstanceState.putBoolean("useReticule", reticuleEnabled);
		}
	}

	/**
	 * Rebuilds everything onStop removed: zoom, renderer layer, theme and pin, then centres on the
	 * position or, off the map, on the map centre or the saved view.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();

		// Restore the zoom level
		((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).setZoomLevel((byte) zoomLevel, true);

		// Now we initialize the layer which renders the tiles that make up the map
		try {
			// Opening the map file throws IllegalArgumentException for a damaged or unreadable
			// file, which leads to the dialog below.
			rendererLayer = new org.mapsforge.map.layer.renderer.TileRendererLayer(tileCache, new org.mapsforge.map.reader.MapFile(getMapFile()), mapView.getModel().mapViewPosition, false, true, false, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE);
		} catch (IllegalArgumentException iae) {
			// There is a problem with this map. The user will be informed.

			mapReady = false; // Prevents an error when the activity is destroyed

			// The dialog cannot be dismissed by back; Cancel only closes it, OK closes the screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.damaged_map_file);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.cancel, new DismissDialogListener(MapsforgeCurrentPosition.this));
			builder.setPositiveButton(R.string.ok, new CloseScreenListener(MapsforgeCurrentPosition.this));
			builder.show();
			// Returns before the pin is added and before centring, leaving an empty map behind the
			// dialog.
			return;
		}

		// Set the map style
		org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme;
		// The saved style becomes a render theme; an unreadable asset theme falls back to the
		// built-in OSMARENDER.
		switch (mapStyle) {
			case basic:
				renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
				break;
			case driving:
				try {
					renderTheme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/driving.xml");
				} catch (IOException e) {
					renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
				}
				break;
			case night:
				try {
					renderTheme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/grey_detailed.xml");
				} catch (IOException e) {
					renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
				}
				break;
			default:
				renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
		}

		if (rendererLayer != null) {
			rendererLayer.setXmlRenderTheme(renderTheme);
			// The renderer is added before the pin so the pin draws above the map tiles.
			mapView.getLayerManager().getLayers().add(rendererLayer);
		}

		// Add the overlay which draws the current position on the map
		org.mapsforge.core.graphics.Bitmap bitmap = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.pin2_4mapforge));
		// The pin is shifted up by half its height; for a 48 px pin the offset is -24, so its
		// lower edge meets the point.
		markerOffsetY = ((org.mapsforge.map.android.graphics.AndroidBitmap) bitmap).getHeight();
		org.mapsforge.core.model.LatLong point = new org.mapsforge.core.model.LatLong(latitude, longitude);
		hereOverlay = new WaypointMarker(point, bitmap, 0, -markerOffsetY / 2, this);
		mapView.getLayerManager().getLayers().add(hereOverlay);

		// Add a text balloon
		ViewGroup bubbleViewGroup = (ViewGroup) this.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
		TextView bubbleTextView = bubbleViewGroup.findViewById(R.id.mapsforge_bubble);
		String coords = formatCoordinates(latitude, longitude);
		bubbleTextView.setText(coords);
		org.mapsforge.core.graphics.Bitmap bubbleBitmap = createViewLayer(this, bubbleViewGroup);
		// The balloon sits above the pin: for a 60 px balloon and a 48 px pin the offset is -30 -
		// 24 = -54 px.
		BubbleMarker bubbleMarker = new BubbleMarker(point, bubbleBitmap, 0, -((org.mapsforge.map.android.graphics.AndroidBitmap) bubbleBitmap).getHeight() / 2 - ((org.mapsforge.map.android.graphics.AndroidBitmap) bitmap).getHeight() / 2, this);
		// Only attached to the pin here; refreshDistanceBubble first adds a balloon to the layers
		// once a location is known.
		hereOverlay.bubble = bubbleMarker;

		// Get things going by either centering on the current position or displaying a warning
		if (isPointOnMap(latitude, longitude)) {
			// We are on this map, so center on the current position
			org.mapsforge.core.model.LatLong saveMe = new org.mapsforge.core.model.LatLong(latitude, longitude);
			((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).setCenter(saveMe);
		} else {
			// We aren't on this map. So turn off auto centering and center on the center of the
			// map
			autoCenterOn = false;
			RadioGroup rg = (RadioGroup) findViewById(R.id.trail_radio_group);
			rg.getChildAt(0).setEnabled(false);
			rg.check(R.id.auto_center_off); // Turn center trail off by selecting the
			// auto_center_off radio button
			rg.getChildAt(1).setEnabled(false);

			// However, if the phone has been rotated then we want to keep the same view.
			// If the map has been just been launched for the first time then we center
			// the map in the
			// map's center.
			org.mapsforge.core.model.LatLong saveMe = firstLaunch ? getMapCenter() : savedCenter;
			((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).setCenter(saveMe);


			// Notify the user that the current position is not available on this map.
			// A boolean keeps this message from showing up again if the screen is rotated.
			if (!offMapWarningShown) {
				// OK keeps the screen open, No closes it; the flag is set even before the user
				// answers.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.your_position_is_not_on_this_map);
				builder.setNegativeButton(R.string.no, new CloseScreenListener(MapsforgeCurrentPosition.this));
				builder.setPositiveButton(R.string.ok, new DismissDialogListener(MapsforgeCurrentPosition.this));
				builder.show();
				offMapWarningShown = true;
			}
		}
	}

	/**
	 * Removes and destroys the renderer only when the map opened, then clears all layers,
	 * including the pin, balloon and reticule line, since onStart adds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (mapReady) {
			mapView.getLayerManager().getLayers().remove(rendererLayer);
			if (rendererLayer != null) rendererLayer.onDestroy();
		}
		mapView.getLayerManager().getLayers().clear();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	// On extra large screens, temporarily report a large screen while opening the options menu.
	@Override
	public void openOptionsMenu() {
		// XLARGE screens report LARGE while the options menu opens, and the original layout bits
		// are restored afterward.
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			// The whole screenLayout value, not just its size bits, is replaced during the call
			// and restored from originalScreenLayout after it.
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}


	// This pops up toasts that identify various map controls when they are used in survey
	// mode.
	public void showInfoToast(View view) {
		// Toasts appear only in survey mode; any other view id shows an empty toast.
		if (!reticuleEnabled) return;
		String text = "";
		switch (view.getId()) {
			case R.id.distance_report:
				text = getString(R.string.distance);
				break;
			case R.id.heading_report:
				text = getString(R.string.heading_label);
				// Drops the last character of the heading label; an empty label would make
				// substring throw StringIndexOutOfBoundsException.
				text = text.substring(0, text.length() - 1);
				break;
		}

		Toast toast = Toast.makeText(MapsforgeCurrentPosition.this, text, Toast.LENGTH_LONG);
		// Shown at the top centre, 70 dp down.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, UnitUtils.dpToPx(70, this));
		toast.show();
	}

	/**
	 * The tag must be a String; "reticule_on" switches survey mode off, any other value switches
	 * it on.
	 */
	public void toggleReticule(View v) {
		String tag = (String) v.getTag();
		ImageView iv = (ImageView) v;
		View reticule = findViewById(R.id.reticule);
		if (tag.equals("reticule_on")) {
			v.setTag("reticule_off");
			reticuleEnabled = false;
			iv.setImageResource(R.drawable.survey_tripod_off);
			// Turning off removes the line layer, hides the crosshair and resets the reports to
			// their plain texts.
			removeReticule();
			reticule.setVisibility(View.INVISIBLE);
			if (distanceReport != null) {
				distanceReport.setText(getString(R.string.your_current_position));
			}
			if (headingReport != null) headingReport.setText("");
		} else {
			v.setTag("reticule_on");
			reticuleEnabled = true;
			iv.setImageResource(R.drawable.survey_tripod_on);
			reticule.setVisibility(View.VISIBLE);
			// The line needs a known target; with targetLatitude still 999 the crosshair appears
			// but no line is drawn.
			org.mapsforge.core.model.LatLong target = null;
			if (targetLatitude != 999) {
				target = new org.mapsforge.core.model.LatLong(targetLatitude, targetLongitude);
			}
			// Returns before the reports update when there is no map view.
			if (mapView == null) return;

			org.mapsforge.map.layer.Layers mOverlays = mapView.getLayerManager().getLayers();

			if (target != null && mOverlays != null && reticuleLine != null) {
				// The line is rebuilt from the target to the current map centre, for example from
				// the GPS point to whatever lies under the crosshair.
				org.mapsforge.core.model.LatLong gp = ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getCenter();
				List<org.mapsforge.core.model.LatLong> geoPoints = reticuleLine.getLatLongs();
				// Without a point list there is nothing to redraw, so the reports are left
				// unchanged.
				if (geoPoints == null) return;
				geoPoints.clear();
				reticuleLine.getLatLongs().add(target);
				reticuleLine.getLatLongs().add(gp);

				// Added only once, so repeated toggles do not stack duplicate lines.
				if (!mOverlays.contains(reticuleLine)) {
					mOverlays.add(reticuleLine);
				}
			}
			updateDistanceReport();
			updateHeadingReport();
		}
	}

	// The map file selected for this screen
	private File getMapFile() {
		// The map file lives under the Polaris_Navigation/Maps folder on external storage.
		return new File(Environment.getExternalStorageDirectory() + "/Polaris_Navigation/Maps", mapName);
	}

	/**
	 * Removes only the line layer; the points stay in reticuleLine for the next redraw.
	 */
	public void removeReticule() {
		// Remove the line traveling from the current GPS position to the point
		// the reticule is over.
		if (mapView == null || reticuleLine == null) return;
		org.mapsforge.map.layer.Layers mOverlays = mapView.getLayerManager().getLayers();
		if (mOverlays == null) return;
		mOverlays.remove(reticuleLine);
	}

	/**
	 * A zero-length rotation at the current bearing, with fill before and after, keeps the arrow
	 * pointing the right way while only its alpha changes over 3000 ms.
	 */
	public void showBearingArrowFadeIn() {
		ImageView arrow = (ImageView) findViewById(R.id.bearing_arrow);
		arrow.setVisibility(View.VISIBLE);
		RotateAnimation arrowRotation = new RotateAnimation(bearing, bearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		arrowRotation.setFillAfter(true);
		arrowRotation.setFillEnabled(true);
		arrowRotation.setFillBefore(true);
		// AnimationSet(false) lets each animation keep its own interpolator.
		arrowAnimationSet = new AnimationSet(false);
		arrowAnimationSet.setFillAfter(true);
		arrowAnimationSet.addAnimation(arrowRotation);
		arrowAnimationSet.addAnimation(fadeInLong);
		arrow.startAnimation(arrowAnimationSet);
		// Cancels any pending fade-in task so only one runs, 3000 ms after the newest fade-in.
		if (fadeTask != null && fadeHandler != null) fadeHandler.removeCallbacks(fadeTask);
		fadeTask = new BearingArrowFadeInTask(this);
		fadeHandler.postDelayed(fadeTask, 3000);
	}

	public void showBearingArrowFadeOut() {
		ImageView arrow = (ImageView) findViewById(R.id.bearing_arrow);
		arrow.setVisibility(View.VISIBLE);
		RotateAnimation arrowRotation = new RotateAnimation(bearing, bearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		arrowRotation.setFillAfter(true);
		arrowRotation.setFillEnabled(true);
		arrowRotation.setFillBefore(true);
		arrowAnimationSet = new AnimationSet(false);
		arrowAnimationSet.setFillAfter(true);
		arrowAnimationSet.addAnimation(arrowRotation);
		arrowAnimationSet.addAnimation(fadeOutLong);
		arrow.startAnimation(arrowAnimationSet);
		// Cancels any earlier hide task, so the arrow hides 3000 ms after the last fade-out began.
		if (arrowHandler != null && arrowTask != null) arrowHandler.removeCallbacks(arrowTask);
		arrowTask = new BearingArrowHideTask(this, arrow);
		arrowHandler.postDelayed(arrowTask, 3000);
	}

	// ************ Redraw the coordinate bubble above the position marker *******************
	public void refreshDistanceBubble() {
		// Needs a map view, a pin, a real position and a measured pin height; any missing one
		// leaves the current balloon unchanged.
		if (mapView == null || hereOverlay == null) return;
		else if (latitude == 999 || longitude == 999) return;
		else if (markerOffsetY == 0) return;
		ViewGroup bubbleViewGroup = (ViewGroup) this.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
		TextView bubbleTextView = bubbleViewGroup.findViewById(R.id.mapsforge_bubble);
		String coords = formatCoordinates(latitude, longitude);
		bubbleTextView.setText(coords);
		org.mapsforge.core.model.LatLong point = new org.mapsforge.core.model.LatLong(latitude, longitude);
		org.mapsforge.core.graphics.Bitmap bitmap = createViewLayer(this, bubbleViewGroup);
		org.mapsforge.map.layer.Layers mOverlays = mapView.getLayerManager().getLayers();
		if (mOverlays == null) return;
		// The old balloon is removed before the new one is added, so at most one balloon from this
		// method is on the map.
		mOverlays.remove(hereOverlay.bubble);
		// Same offset rule as in onStart: half the new balloon's height plus half the pin height
		// above the position.
		BubbleMarker bubbleMarker = new BubbleMarker(point, bitmap, 0, -((org.mapsforge.map.android.graphics.AndroidBitmap) bitmap).getHeight() / 2 - markerOffsetY / 2, this);
		hereOverlay.bubble = bubbleMarker;
		mOverlays.add(hereOverlay.bubble);
	}

	/**
	 * Reports the compass bearing from the target position to the map centre, for example 87.6
	 * becomes "88°".
	 */
	public void updateHeadingReport() {
		if (targetLatitude == 999 || targetLongitude == 999 || mapView == null || headingReport == null)
			return;
		org.mapsforge.core.model.LatLong mapCenter = ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getCenter();
		double heading = GeoUtils.bearing(targetLatitude, targetLongitude, mapCenter.latitude, mapCenter.longitude);
		headingReport.setText(Math.round(heading) + "°");
	}

	public boolean isPointOnMap(double lat, double lng) {
		if (rendererLayer == null) return false;
		// The bounding box comes from the open map file, so a point just outside its extent counts
		// as off the map.
		org.mapsforge.core.model.BoundingBox mapBoudingBox = rendererLayer.getMapDataStore().boundingBox();
		return mapBoudingBox.contains(new org.mapsforge.core.model.LatLong(lat, lng));
	}

	// This hides the radio buttons and menu when the user isnt touching the screen for
	// a few seconds.  When the user starts touching the screen the radio buttons return.
	public void handleControlsTouch(MotionEvent event) {
		// Shows the controls on touch and schedules ControlsHideTask to hide them 2750 ms after
		// the last relevant event.
		int action = event.getActionMasked();
		final TextView menuButton = (TextView) findViewById(R.id.menu_button);
		ImageView rc = (ImageView) findViewById(R.id.rotation_control);
		ViewGroup me = (ViewGroup) findViewById(R.id.radio_buttons_holder);
		ImageView tri = (ImageView) findViewById(R.id.survey_tripod);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// ACTION_DOWN reschedules only when more than 2750 ms passed since the previous
				// down; two downs 2000 ms apart leave the existing task in place.
				previousTouchTime = lastTouchTime;
				lastTouchTime = SystemClock.elapsedRealtime();
				if (lastTouchTime - previousTouchTime > 2750) {
					if (hideControlsHandler != null && hideControlsTask != null) {
						hideControlsHandler.removeCallbacks(hideControlsTask);
					}
					if (!controlsVisible) {
						// Only ACTION_DOWN makes the radio-button holder visible; ACTION_MOVE just
						// restarts the fade-in.
						me.setVisibility(View.VISIBLE);
						menuButton.startAnimation(fadeInShort);
						me.startAnimation(fadeInShort);
						rc.startAnimation(fadeInShort);
						tri.startAnimation(fadeInShort);
						controlsVisible = true;
					}

					// The task holds weak references to the four controls, so a pending hide does
					// not keep the views alive.
					hideControlsTask = new ControlsHideTask(this, new WeakReference[]{new WeakReference<>(me),
							new WeakReference<>(menuButton), new WeakReference<>(rc), new WeakReference<>(tri)});
					hideControlsHandler.postDelayed(hideControlsTask, 2750); // Hide the radio
					// buttons and menu icon after 2.75 seconds.
				}
				break;
			case MotionEvent.ACTION_MOVE:
				previousTouchX = touchX;
				touchX = event.getX();
				previousTouchY = touchY;
				touchY = event.getY();
				// A move counts only when it shifts more than 4 px on either axis from the
				// previous sample; smaller jitter does not postpone hiding.
				if (previousTouchX != -99999 && previousTouchY != -99999 && (Math.abs(previousTouchX - touchX) > 4 || Math.abs(previousTouchY - touchY) > 4)) {
					if (hideControlsHandler != null && hideControlsTask != null) {
						hideControlsHandler.removeCallbacks(hideControlsTask);
					}
					if (!controlsVisible) {
						me.startAnimation(fadeInShort);
						menuButton.startAnimation(fadeInShort);
						rc.startAnimation(fadeInShort);
						tri.startAnimation(fadeInShort);
						controlsVisible = true;
					}
					hideControlsTask = new ControlsHideTask(this, new WeakReference[]{new WeakReference<>(me),
							new WeakReference<>(menuButton), new WeakReference<>(rc), new WeakReference<>(tri)});
					hideControlsHandler.postDelayed(hideControlsTask, 2750);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger restarts the 2750 ms countdown only while the controls are
				// visible.
				if (controlsVisible) {
					if (hideControlsHandler != null && hideControlsTask != null) {
						hideControlsHandler.removeCallbacks(hideControlsTask);
					}
					hideControlsTask = new ControlsHideTask(this, new WeakReference[]{new WeakReference<>(me),
							new WeakReference<>(menuButton), new WeakReference<>(rc), new WeakReference<>(tri)});
					hideControlsHandler.postDelayed(hideControlsTask, 2750);
				}
		}
	}

	public void updateDistanceReport() {
		if (distanceReport == null || targetLatitude == 999 || targetLongitude == 999) return;
		org.mapsforge.core.model.LatLong mapCenter = ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getCenter();
		// The factors below are miles and nautical miles per metre, so the distance from GeoUtils
		// is handled as metres.
		double distance = GeoUtils.distance(targetLatitude, targetLongitude, mapCenter.latitude, mapCenter.longitude);
		if (unitSystem.equals("S.I.")) {
			// Rounds to two decimals of a kilometre: 12345 m gives round(1234.5) = 1235, then
			// 12.35 km.
			distance = Math.round(distance * 100 / 1000);
			distance /= 100;
			distanceReport.setText(distance + " km");
		} else if (unitSystem.equals("U.S.")) {
			// 12345 m times 0.000621371 is 7.6708 miles; times 100, rounded, divided by 100 gives
			// 7.67 mi.
			distance = Math.round(distance * 0.000621371 * 100);
			distance /= 100;
			distanceReport.setText(distance + " mi");
		} else {
			// Any unit system other than S.I. or U.S. lands here and reports nautical miles.
			distance = Math.round(distance * 0.000539957 * 100);
			distance /= 100;
			distanceReport.setText(distance + " M");
		}
	}

	/**
	 * Builds on and off versions of the position icon rotated by the bearing and hands both
	 * markers to HereMarkerBlinker.
	 */
	public void drawHereMarker(org.mapsforge.core.model.LatLong point, float bearing) {
		BitmapDrawable icon = (BitmapDrawable) this.getResources().getDrawable(R.drawable.here_on_4mapforge);
		Bitmap source = icon.getBitmap();
		BitmapDrawable icon2 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.here_off_4mapforge);
		Bitmap source2 = icon2.getBitmap();
		Bitmap bitmap;
		Bitmap bitmap2;
		Matrix matrix = new Matrix();
		Rect origRect = icon.copyBounds();
		// Both icons use the same rotation about the centre of the first icon's bounds.
		matrix.setRotate(bearing, origRect.exactCenterX(), origRect.exactCenterY());
		bitmap = Bitmap.createBitmap(source, origRect.left, origRect.top, source.getWidth(), source.getHeight(), matrix, false);
		origRect = icon2.copyBounds();
		bitmap2 = Bitmap.createBitmap(source2, origRect.left, origRect.top, source2.getWidth(), source2.getHeight(), matrix, false);
		BitmapDrawable bd = new BitmapDrawable(this.getResources(), bitmap);
		org.mapsforge.core.graphics.Bitmap bitmap3 = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(bd);
		bd = new BitmapDrawable(this.getResources(), bitmap2);
		org.mapsforge.core.graphics.Bitmap bitmap4 = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(bd);
		// The markers are not added to the layers here; they go to the blinker task.
		WaypointMarker m1 = new WaypointMarker(point, bitmap3, 0, 0);
		WaypointMarker m2 = new WaypointMarker(point, bitmap4, 0, 0);

		if (redrawHandler == null) redrawHandler = new Handler();
		// Cancels the previous blinker so only markers for the newest position are drawn.
		if (redrawHandler != null && redrawTask != null) redrawHandler.removeCallbacks(redrawTask);
		redrawTask = new HereMarkerBlinker(this, m1, m2);
		// Posted without delay, so the blinker starts on the next pass of the main looper.
		redrawHandler.post(redrawTask);

	}

	// ********** We convert the latitude and longitude values to the preferred string format ***********
	public String formatCoordinates(double lat, double lng) {
		// Returns a multi-line label in the coordinateFormat style; an unknown format yields an
		// empty string.
		Resources res = getResources();
		String latStr = res.getString(R.string.latitude_label);
		String longStr = res.getString(R.string.longitude_label);
		String textString = "";
		if (coordinateFormat.equals("degminsec")) {
			// Location.convert with FORMAT_SECONDS writes degrees, minutes and seconds separated
			// by colons; negative values keep a leading minus sign.
			String latitude = Location.convert(lat, Location.FORMAT_SECONDS);
			String longitude = Location.convert(lng, Location.FORMAT_SECONDS);
			textString = latStr + " " + latitude + "\n" + longStr + " " + longitude + "\n(WGS84)";
		} else if (coordinateFormat.equals("degmin")) {
			String latitude = Location.convert(lat, Location.FORMAT_MINUTES);
			String longitude = Location.convert(lng, Location.FORMAT_MINUTES);
			textString = latStr + " " + latitude + "\n" + longStr + " " + longitude + "\n(WGS84)";
		} else if (coordinateFormat.equals("degrees")) {
			// Rounds to six decimals: 51.5007292 becomes 51.500729.
			textString = latStr + " " + Math.round(lat * 1000000) / (double) 1000000 + "°\n" + longStr + " "
					+ Math.round(lng * 1000000) / (double) 1000000 + "°\n(WGS84)";
		} else if (coordinateFormat.equals("utm")) {
			try {
				geo.coords.conversion.core.Angle latitud = geo.coords.conversion.core.Angle.fromDegrees(lat);
				geo.coords.conversion.core.Angle longitud = geo.coords.conversion.core.Angle.fromDegrees(lng);
				// The UTM zone is taken from the MGRS conversion of the same point; any exception
				// falls back to decimal degrees.
				textString = "UTM\n" + geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latitud, longitud).zone, latitud, longitud, false)
						.toString();
			} catch (Exception e) {
				textString = latStr + " " + Math.round(lat * 1000000) / (double) 1000000 + "°\n"
						+ longStr + " " + Math.round(lng * 1000000) / (double) 1000000 + "°\n"
						+ "(WGS84)";
			}
		} else if (coordinateFormat.equals("mgrs")) {
			try {
				geo.coords.conversion.core.Angle latitud = geo.coords.conversion.core.Angle.fromDegrees(lat);
				geo.coords.conversion.core.Angle longitud = geo.coords.conversion.core.Angle.fromDegrees(lng);
				String mgrs = geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latitud, longitud).toString();
				// Line breaks in the MGRS text are removed so it fits on one line under the
				// heading.
				textString = "MGRS\n" + mgrs.replace("\n", "");
			} catch (Exception e) {
				textString = latStr + " " + Math.round(lat * 1000000) / (double) 1000000 + "°\n"
						+ longStr + " " + Math.round(lng * 1000000) / (double) 1000000 + "°\n"
						+ "(WGS84)";
			}
		} else if (coordinateFormat.equals("osgr")) {
			geo.OsGridReference gbGrid = null;
			geo.LatLonPoint point;

			boolean success = true;
			point = null;
			// Only IllegalArgumentException is caught; a null grid reference also falls back to
			// decimal degrees.
			try {
				point = geo.LatLonPoint.fromWgs84(lat, lng);
				point.convertDatum();
				gbGrid = point.toOsGridReference();
			} catch (IllegalArgumentException exc) {
				success = false;
			}

			if (!success || gbGrid == null) {
				textString = latStr + " " + Math.round(lat * 1000000) / (double) 1000000 + "°\n"
						+ longStr + " " + Math.round(lng * 1000000) / (double) 1000000 + "°\n"
						+ "(WGS84)";
			} else {
				// Math.round of a double returns a long, so the double cast followed by the int
				// cast yields a whole number of metres.
				int easting = (int) (double) Math.round(gbGrid.getEasting());
				int northing = (int) (double) Math.round(gbGrid.getNorthing());
				// Prints the rounded northing first, then the easting.
				textString = "OSGS\n"
						+ (String.valueOf(northing) + ", " + String.valueOf(easting))
						+ "\n" + gbGrid.format(geo.OsGridReference.Precision.TEN_DIGITS);
			}
		}


		return textString;
	}


	// This animates the bearing arrow
	public void animateBearing(float delta, float bearingFrom, float bearingTo) {
		// delta is the new bearing minus the old one; a hidden arrow gets no animation, though the
		// caller still stores the new bearing.
		ImageView bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
		if (bearingArrow.getVisibility() == View.VISIBLE) {
			// When we reach 180 degrees, the shortest path shifts from
			// clockwise to counterclockwise
			// or vice-verse. This block accounts for that shift.
			if (delta > 180) {
				// Turning the short way through north: from 10 to 350, delta is 340, and 360 % 340
				// - 10 = 10, so the arrow turns from 10 to -10 over 800 ms.
				bearingRotation = new RotateAnimation(bearingFrom * 1, -1 * (360f % (bearingTo - bearingFrom) - bearingFrom), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				bearingRotation.setFillAfter(true);
				bearingRotation.setDuration(800);
				bearingArrow.startAnimation(bearingRotation);
			} else if (delta < -180) {
				// The other direction: from 350 to 10, delta is -340, so the arrow turns from
				// -(360 - 350) = -10 up to 10.
				bearingRotation = new RotateAnimation(-1 * (360f - bearingFrom), bearingTo * 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				bearingRotation.setFillAfter(true);
				bearingRotation.setDuration(800);
				bearingArrow.startAnimation(bearingRotation);
			} else {
				// A change within 180 degrees animates straight from the old to the new bearing.
				bearingRotation = new RotateAnimation(bearingFrom * 1, bearingTo * 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				bearingRotation.setFillAfter(true);
				bearingRotation.setDuration(800);
				bearingArrow.startAnimation(bearingRotation);
			}
		}
	}

	/**
	 * Swaps the renderer for one using the new theme; without a renderer, as when the map file
	 * failed to open, nothing happens.
	 */
	public void setRenderTheme(org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme) {
		if (rendererLayer == null) return;
		org.mapsforge.map.layer.Layers layers = mapView.getLayerManager().getLayers();

		// The old layer is removed and destroyed and the tile cache emptied, so tiles drawn with
		// the previous theme are not reused.
		layers.remove(rendererLayer);
		rendererLayer.onDestroy();
		tileCache.destroy();

		// Opening the map file again can throw, which the menu handlers catch, leaving mapStyle
		// unchanged.
		rendererLayer = org.mapsforge.map.android.util.AndroidUtil.createTileRendererLayer(tileCache, mapView.getModel().mapViewPosition, new org.mapsforge.map.reader.MapFile(getMapFile()), renderTheme);
		rendererLayer.setXmlRenderTheme(renderTheme);
		// Inserted at index 0 so the tiles stay beneath the pin, balloon and reticule line.
		layers.add(0, rendererLayer);
		mapView.getLayerManager().redrawLayers();
	}

	/**
	 * Centre of the map file's bounding box, or 0,0 when no renderer exists.
	 */
	public org.mapsforge.core.model.LatLong getMapCenter() {
		if (rendererLayer == null) return new org.mapsforge.core.model.LatLong(0, 0);
		org.mapsforge.core.model.BoundingBox bBox = rendererLayer.getMapDataStore().boundingBox();
		// A box from latitude 40 to 42 and longitude -75 to -73 gives a centre of 41, -74.
		double centerLatitude = (bBox.minLatitude + bBox.maxLatitude) / 2;
		double centerLongitude = (bBox.minLongitude + bBox.maxLongitude) / 2;
		return new org.mapsforge.core.model.LatLong(centerLatitude, centerLongitude);
	}

	public org.mapsforge.core.graphics.Bitmap createViewLayer(Context context, View view) {
		// The balloons passed in are freshly inflated, so their measured sizes are still 0.
		int w = View.MeasureSpec.getSize(view.getMeasuredWidth());
		int h = View.MeasureSpec.getSize(view.getMeasuredHeight());
		// A spec of 0 means MeasureSpec.UNSPECIFIED with size 0, so the view measures itself to
		// its content.
		view.measure(w, h);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		// Enable caching.
		view.setDrawingCacheEnabled(true);

		// Copy the cached bitmap.
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());

		// Disable caching and return a wrapped version of the Bitmap.
		view.setDrawingCacheEnabled(false);
		// The copied bitmap is wrapped in a drawable so Mapsforge can convert it into its own
		// bitmap type.
		BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
		return org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(bd);
	}

	/**
	 * Returns the key of the first entry, in HashMap iteration order, whose value equals name, or
	 * null if none does; name must be non-null.
	 */
	public Integer findMapIdByName(HashMap<Integer, String> map, String name) {
		Integer number = null;
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			if (name.equals(entry.getValue())) return entry.getKey();
		}
		return number;
	}

	@Override
	public void onControlsHidden() {
		controlsVisible = false;
	}

	@Override
	public void fadeOutBearingArrow() {
		showBearingArrowFadeOut();
	}

	/**
	 * Null until drawHereMarker has run at least once.
	 */
	@Override
	public Handler getMarkerHandler() {
		return redrawHandler;
	}

	/**
	 * A new format redraws the balloon at once with the current position.
	 */
	@Override
	public void setCoordinateFormat(String format) {
		coordinateFormat = format;
		refreshDistanceBubble();
	}

	@Override
	public void setAutoCenter(boolean autoCenter) {
		autoCenterOn = autoCenter;
	}

	/** Redraws the line from the position to the reticule (the map centre) and the reports. */
	void updateReticule() {
		// Does nothing outside survey mode or before a target is known.
		if (!reticuleEnabled || mapView == null || reticuleLine == null || targetLatitude == 999) return;
		List<org.mapsforge.core.model.LatLong> points = reticuleLine.getLatLongs();
		// The list is cleared and refilled in place, so it always holds the target then the
		// centre.
		points.clear();
		points.add(new org.mapsforge.core.model.LatLong(targetLatitude, targetLongitude));
		// The centre is read at call time, so during a scroll the line ends under the crosshair.
		points.add(((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getCenter());
		org.mapsforge.map.layer.Layers layers = mapView.getLayerManager().getLayers();
		// The layer is added if absent, as after onStop cleared all layers.
		if (!layers.contains(reticuleLine)) {
			layers.add(reticuleLine);
		}
		reticuleLine.requestRedraw();
		updateDistanceReport();
		updateHeadingReport();
	}

	/** A GPS fix moves the "you are here" marker, its bubble and, with auto-center on, the map. */
	static class PositionLocationListener extends SatelliteGraph.NullLocationListener {
		/**
		 * Holds the activity strongly; onPause unregisters the listener so no updates arrive in
		 * the background.
		 */
		private final MapsforgeCurrentPosition activity;

		PositionLocationListener(MapsforgeCurrentPosition activity) {
			this.activity = activity;
		}

		/**
		 * The order matters: position fields first, then bearing, marker, centring, balloon and
		 * reticule, each reading the fields just written.
		 */
		@Override
		public void onLocationChanged(Location location) {
			MapsforgeCurrentPosition a = activity;
			// The target follows every update, so the reticule line always starts at the latest
			// position.
			a.latitude = a.targetLatitude = location.getLatitude();
			a.longitude = a.targetLongitude = location.getLongitude();
			a.lastUpdateTime = location.getTime();
			a.locationActive = true;
			org.mapsforge.core.model.LatLong point = new org.mapsforge.core.model.LatLong(a.latitude, a.longitude);
			// Locations without a bearing keep the previous bearing for the arrow and the marker
			// rotation.
			if (location.hasBearing()) {
				float newBearing = location.getBearing();
				// Animation runs before the field is overwritten, because animateBearing needs the
				// old bearing as its start.
				a.animateBearing(newBearing - a.bearing, a.bearing, newBearing);
				a.bearing = newBearing;
			}
			// The pin moves only once onStart has created it.
			if (a.hereOverlay != null) a.hereOverlay.setLatLong(point);
			a.drawHereMarker(point, a.bearing);
			// Auto-centering moves the map to each new position, which also moves the reticule end
			// of the line.
			if (a.autoCenterOn) {
				((org.mapsforge.map.model.MapViewPosition) a.mapView.getModel().mapViewPosition).setCenter(point);
			}
			a.refreshDistanceBubble();
			a.updateReticule();
		}
	}

	/** In survey mode, moving the map moves the reticule, so its line and reports follow. */
	static class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Holds the activity to forward each scroll to updateReticule.
		 */
		private final MapsforgeCurrentPosition activity;

		MapGestureListener(MapsforgeCurrentPosition activity) {
			this.activity = activity;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			activity.updateReticule();
			// Returns false, reporting the scroll as not consumed; dispatchTouchEvent ignores the
			// result.
			return false;
		}
	}

	/** The distance and heading reports name themselves in a toast. */
	static class ReportClickListener implements View.OnClickListener {
		/**
		 * Both report views share this listener; showInfoToast decides the text from the view id.
		 */
		private final MapsforgeCurrentPosition activity;

		ReportClickListener(MapsforgeCurrentPosition activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showInfoToast(v);
		}
	}
}
