/*
 * Shows one waypoint on an offline vector map read from a map file, with a pin, a coordinate
 * bubble above it, a blinking "you are here" marker and a line giving distance and bearing to the
 * waypoint. onCreate reads preferences and the intent extras, where 999 marks an unknown
 * coordinate, and builds the animations and controls. onStart opens the map file, picks a render
 * theme and adds the map, pin and bubble layers; onStop removes them again, so layers exist only
 * between start and stop. onResume starts GPS updates, which WaypointLocationListener turns into
 * marker, arrow and distance updates, and onPause stops them. The options menu either swaps the
 * render theme in place or saves a map preference and relaunches this or another map screen with
 * the waypoint in the extras.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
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

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.mapsforge.map.android.view.MapView;

import app.util.geo.GeoUtils;
import helpers.text.build.outline.StringConcat;

public class MapsforgeViewWaypoint extends Activity implements MapsforgeScreen {
	private String mapName = "";
	/**
	 * Waypoint position as read from the extras. 999 means unknown, and every reader compares
	 * against 999 before using the value.
	 */
	double latitude = 999, longitude = 999;

	/**
	 * Matched in formatCoordinates against degminsec, degmin, degrees, utm, mgrs and osgr; any
	 * other value leaves the label there empty.
	 */
	String coordinateFormat = "degrees";
	/**
	 * Filled from the extras and then from each GPS fix; 999 until a position is known, which
	 * keeps the distance line and bearing label blank.
	 */
	double myLatitude = 999, myLongitude = 999; //location of user
	/**
	 * Minimum time between GPS updates in milliseconds, parsed from a string preference on every
	 * onResume.
	 */
	private int gpsFrequency = 0;
	/**
	 * Elapsed-realtime stamps of the last two touch downs; their gap decides whether a down
	 * re-shows the controls.
	 */
	private long previousTouchTime = 0, touchTime = 0;
	private float touchX = 0, touchY = 0;
	private float previousTouchX = -99999, previousTouchY = -99999;
	/**
	 * autoCenterOn makes each GPS fix recenter the map. controlsVisible records whether the
	 * overlay controls are shown; onControlsHidden resets it so the next touch fades them in
	 * again.
	 */
	boolean autoCenterOn = false, controlsVisible = false;


	/**
	 * Last GPS bearing in degrees, used to rotate both the bearing arrow and the here marker. A
	 * fix without a bearing leaves it unchanged, so the marker keeps its old heading.
	 */
	float bearing = 0;
	float compassBearing = 0;
	/**
	 * Height of the pin bitmap in pixels, set in onStart. While it is still 0, refreshBubble does
	 * nothing.
	 */
	int pinHeight;
	boolean locationActive = false;
	Handler handler = new Handler();
	Runnable hereBlinkRunnable;
	long lastEventTime = 0;
	/**
	 * Zoom applied in onStart: 14 unless the saved instance state supplies another value.
	 */
	private int zoomLevel = 14;
	private MapTheme mapTheme = MapTheme.basic;
	/**
	 * Kept in the instance state so the not-on-map dialog appears once per screen, even when the
	 * activity is recreated.
	 */
	private boolean notOnMapShown = false;
	/**
	 * True until the first onResume. onStart uses it to choose the map file's centre rather than
	 * the saved centre for a waypoint off the map.
	 */
	private boolean firstTime = true;
	/**
	 * Position the pin, distance and bearing refer to; copied from latitude and longitude in
	 * onCreate and passed on whenever another map screen is launched.
	 */
	double targetLatitude = 999, targetLongitude = 999;
	private String waypointName = "";
	long lastFixTime = 0;
	String unitSystem = "U.S.";
	boolean wasLocated = false;
	float lastBearing = 0, lastCompassBearing = 0;

	MapView mapView;
	private org.mapsforge.map.layer.renderer.TileRendererLayer mapLayer;
	private org.mapsforge.map.layer.cache.TileCache tileCache;
	private LocationManager locationManager;
	private WaypointLocationListener locationListener;
	private Runnable hideControlsTask;

	private Handler controlsHandler;
	private org.mapsforge.core.model.LatLong savedCenter;
	SharedPreferences prefs;
	AlphaAnimation fadeOutShortAnimation;
	private AlphaAnimation fadeInAnimation;
	WaypointMarker markerOverlay;
	private NumberFormat  numberFormat;
	/**
	 * Cleared when the map file cannot be opened. It then stops onResume from requesting location
	 * updates and makes onStop and onDestroy skip the map-layer and map-position teardown.
	 */
	boolean mapEnabled = true;

	// rebuilds the coordinate bubble shown above the waypoint pin
	static void refreshBubble(MapsforgeViewWaypoint activity) {
		// Runs only after onStart has built the pin, so markerOverlay and pinHeight exist, and
		// only for a known waypoint position. The bubble is rendered again from a freshly inflated
		// layout, so a changed coordinate format appears at once.
		if (activity.mapView != null && activity.markerOverlay != null && activity.latitude != 999
				&& activity.longitude != 999 && activity.pinHeight != 0) {
			ViewGroup coordinateBubble = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
			((TextView) coordinateBubble.findViewById(R.id.mapsforge_bubble))
			.setText(activity.formatCoordinates(activity.latitude, activity.longitude));
			org.mapsforge.core.model.LatLong geoPoint = new org.mapsforge.core.model.LatLong(activity.latitude, activity.longitude);
			org.mapsforge.core.graphics.Bitmap bubble = activity.createViewBitmap(activity, coordinateBubble);
			org.mapsforge.map.layer.Layers mapOverlays = activity.mapView.getLayerManager().getLayers();
			if (mapOverlays != null) {
				// The old bubble layer is removed before the new one is added, so exactly one
				// bubble is drawn after each refresh.
				mapOverlays.remove(activity.markerOverlay.bubble);
				// The vertical offset lifts the bubble by half its own height plus half the pin
				// height: a 60 px bubble over a 40 px pin gets -30 - 20 = -50.
				BubbleMarker bubbleItem = new BubbleMarker(geoPoint, 
						bubble, 0, -((org.mapsforge.map.android.graphics.AndroidBitmap) bubble).getHeight() / 2 - activity.pinHeight / 2, activity);
				activity.markerOverlay.bubble = bubbleItem;
				mapOverlays.add(activity.markerOverlay.bubble);
			}
		}
	}

	/**
	 * Writes the distance and bearing line. Nothing changes until both the user and the waypoint
	 * position are known, so the text set in onCreate stays until the first fix.
	 */
	static void refreshDistanceReport(MapsforgeViewWaypoint activity) {
		if (activity.mapView != null && activity.myLatitude != 999 && activity.myLongitude != 999
				&& activity.targetLatitude != 999 && activity.targetLongitude != 999) {
			((TextView) activity.findViewById(R.id.distance_report)).setText(
					activity.formatDistance(activity.myLatitude, activity.myLongitude,
							activity.targetLatitude, activity.targetLongitude)
					+ ",    " + activity.getDistanceLabel());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event reaches the views first, so the map still pans and zooms, and then drives the
		// control fading. The return value is false whatever the views did with the event.
		super.dispatchTouchEvent(event);
		updateControlsVisibility(event);
		return false;
	}

	/**
	 * Toggles rotation locking from the rotation button and keeps the current state in the view's
	 * tag, allow_rotation or dont_allow_rotation. Display rotation 0 or 2 goes to the first case,
	 * any other rotation to the second.
	 */
	public void handleRotation(View view) {

		ImageView imageView = (ImageView) view;
		String tag = (String) imageView.getTag();

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int normalOrientation, reverseOrientation;
		if (rotation == 0 || rotation == 2) {
			normalOrientation = 0;
			reverseOrientation = 1;
		}
		else {
			normalOrientation = 90;
			reverseOrientation = 9;
		}
		// Only 0 and 90 are ever assigned above, so exactly one of the two cases runs.
		switch (normalOrientation) {

		case 0:
			// Locking at rotation 0 or 2 requests reverseOrientation, which is 1 in this case.
			// Unlocking requests 4 in both cases and swaps the icon back.
			if (tag.equals("allow_rotation")) {
				imageView.setTag("dont_allow_rotation");
				imageView.setImageResource(R.drawable.dont_rotate_screen);
				setRequestedOrientation(reverseOrientation);
			} else {
				imageView.setTag("allow_rotation");
				imageView.setImageResource(R.drawable.rotate_screen);
				setRequestedOrientation(4);
			}
			break;
		case 90:
			if (tag.equals("allow_rotation")) {
				imageView.setTag("dont_allow_rotation");
				imageView.setImageResource(R.drawable.dont_rotate_screen);
				// Rotation 1 and the remaining landscape rotation lock to different fixed values,
				// 0 and 8.
				if (rotation == 1) {
					setRequestedOrientation(0);
				}
				else{
					setRequestedOrientation(8);
				}
			} else {
				imageView.setTag("allow_rotation");
				imageView.setImageResource(R.drawable.rotate_screen);
				setRequestedOrientation(4);
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Coordinate format, unit system and language come from the default preferences, and
		// LocaleApplier receives the language before any layout is inflated.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		coordinateFormat =  prefs.getString("coordinate_pref", "degrees");
		unitSystem = prefs.getString("unit_pref", "U.S.");
		String language = prefs.getString("language_pref", "system");
		new LocaleApplier(this).apply(language);
		
		// Coordinates missing from the extras default to 999, the unknown value. The target takes
		// the waypoint position.
		Bundle extras = getIntent().getExtras();
		latitude = extras.getDouble("latitude", 999);
		longitude = extras.getDouble("longitude", 999);
		myLatitude = extras.getDouble("myLat", 999);
		myLongitude = extras.getDouble("myLng", 999);
		mapName = extras.getString("mapName");
		waypointName = extras.getString("name");
		autoCenterOn = extras.getBoolean("autoCenterOn", false);
		targetLatitude = latitude;
		targetLongitude = longitude;

		// On recreation the saved zoom, auto-center choice, dialog flags, theme and map centre
		// replace the values from the extras. The theme number is the ordinal written by
		// onSaveInstanceState; a number outside 0 to 2 leaves the basic default.
		if (savedInstanceState != null) {
			zoomLevel = savedInstanceState.getInt("zoom_level", 14);
			autoCenterOn = (savedInstanceState.getInt("checkedRadioButton") 
					== R.id.auto_center_on);
			notOnMapShown = savedInstanceState.getBoolean("notOnMapMessage");
			firstTime = savedInstanceState.getBoolean("firstTime");
			int tempMapTheme = savedInstanceState.getInt("mapTheme");
			double lat = savedInstanceState.getDouble("centerLat");
			double lng = savedInstanceState.getDouble("centerLng");
			savedCenter = new org.mapsforge.core.model.LatLong(lat, lng);
			switch(tempMapTheme) {
			case 0:
				mapTheme = MapTheme.basic;
				break;
			case 1:
				mapTheme = MapTheme.night;
				break;
			case 2:
				mapTheme = MapTheme.driving;
				break;
			}
		}

		// The mapsforge graphic factory is created before the layout holding the MapView is
		// inflated, and the title feature is requested before setContentView, which the platform
		// requires.
		org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(getApplication());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Result code 2 is what the caller receives unless it is changed later.
		setResult(2);
		setContentView(R.layout.mapsforge_map_no_touch_events);
		mapView = (MapView) findViewById(R.id.mapview);
		TextView distanceReport = (TextView) findViewById(R.id.distance_report);
		distanceReport.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.map_message)).setText(waypointName);
		// Distances show exactly four fraction digits, so 1.5 is displayed as 1.5000 in the
		// locale's format.
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(4);
		numberFormat.setMaximumFractionDigits(4);

		// With a user position already in the extras the distance line is filled now rather than
		// waiting for the first GPS fix.
		if (myLatitude != 999 && myLongitude != 999){
			String report = formatDistance(myLatitude, myLongitude, targetLatitude, targetLongitude);
			distanceReport.setText(report + ",    " + getDistanceLabel());
		}
		
		prefs.getBoolean("marker_animation_pref", true);

		((TextView) findViewById(R.id.menu_button)).setOnClickListener(
				new MenuButtonClickListener(this));

		// The auto-center button is checked before the change listener is attached, so restoring
		// the saved choice does not reach that listener.
		RadioGroup trailRadioGroup = (RadioGroup) findViewById(R.id.trail_radio_group);
		if (autoCenterOn) {
			trailRadioGroup.check(R.id.auto_center_on);
		}

		trailRadioGroup
		.setOnCheckedChangeListener(new AutoCenterChangeListener(this));

		// Three-second fades for the bearing arrow; fill-after keeps the final alpha once an
		// animation ends.
		fadeOutAnimation = new AlphaAnimation(1f, 0f);
		fadeOutAnimation.setDuration(3000);
		fadeOutAnimation.setFillAfter(true);

		fadeInLongAnimation = new AlphaAnimation(0f, 1f);
		fadeInLongAnimation.setDuration(3000);
		fadeInLongAnimation.setFillAfter(true);

		bearingAnimationSet = new AnimationSet(false);

		controlsHandler = new Handler();

		// Shorter 600 ms fades used for the overlay controls in updateControlsVisibility.
		fadeOutShortAnimation = new AlphaAnimation(1f, 0f);
		fadeOutShortAnimation.setFillAfter(true);
		fadeOutShortAnimation.setDuration(600);
		fadeInAnimation = new AlphaAnimation(0f, 1f);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setDuration(600);
		findViewById(R.id.save_waypoint_from_map).setVisibility(View.INVISIBLE);

		mapView.setClickable(true);
		mapView.getMapScaleBar().setVisible(true);
		mapView.setBuiltInZoomControls(true);
		// The built-in zoom controls are limited to levels 6 through 20.
		mapView.getMapZoomControls().setZoomLevelMin((byte) 6);
		mapView.getMapZoomControls().setZoomLevelMax((byte) 20);

		// create the tile cache
		tileCache = org.mapsforge.map.android.util.AndroidUtil.createTileCache(this, "mapcache", mapView.getModel().displayModel.getTileSize(),
				1f, mapView.getModel().frameBufferModel.getOverdrawFactor());

		// The listener is built here but registered with the location manager only in onResume.
		locationListener = new WaypointLocationListener(this);

		//location based stuff
		locationManager = (LocationManager) getSystemService(Context.
				LOCATION_SERVICE);

		final View menuDots = findViewById(R.id.menu_dots);
		// The popup is created once here and reused on every click of the three-dots button.
		final PopupMenu popup = new PopupMenu(this, menuDots);
		popup.inflate(R.menu.coordinate_format_popup_menu);
		popup.setOnMenuItemClickListener(new PopupMenuItemClickListener(this)); 

		menuDots.setOnClickListener(new MenuDotsClickListener(this, popup));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mapsforge_menu, menu);
		// An MBTiles entry is offered only when the mbtiles folder holds at least one file ending
		// in mbtiles or MBTILES; the loop stops at the first such file.
		boolean hasMbtiles = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			final File mbTileFile;

			File root = Environment.getExternalStoragePublicDirectory("Polaris_Navigation/");
			mbTileFile = new File(root, "mbtiles");

			if (mbTileFile.list() != null && mbTileFile.list().length != 0) {
				for (String fileName : mbTileFile.list()) {
					if (fileName.endsWith("mbtiles") || fileName.endsWith("MBTILES")) {
						hasMbtiles = true;
						break;
					}
				}
			}
		}
		if (hasMbtiles) {
			// 446198 is the item id that onOptionsItemSelected matches for this entry; the entry
			// takes order size minus one.
			menu.add(0,446198,
					menu.size() - 1, 
					getString(R.string.mbTiles));
		}
		// The vector-map submenu is placed at the same order value as the USGS imagery item.
		int orderPosition = menu.findItem(R.id.usgstopoimagery).getOrder();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// Lists the same maps folder that getMapFile opens. Only file names equal to a value
			// of GeoUtils.getMapNames() become entries, and aa counts those matches.
			File mapsFile =  new File(StringConcat.concat(new StringBuilder(), "/Polaris_Navigation/Maps"));
			String[] mapFileList = mapsFile.list();
			int aa = 0;
			if (mapFileList != null && mapFileList.length > 0){

				// The id list is rebuilt each time the menu is created while the maps folder is
				// not empty.
				downloadedMapIds = new ArrayList<Integer>();
				HashMap<Integer, String >mapIds = GeoUtils.getMapNames();
				for (int i=0; i<mapFileList.length; i++){
					Integer key = findMapId(mapIds, mapFileList[i]);
					if (key != null) {
						downloadedMapIds.add(key);
						aa++;
					}
				}
				// The submenu appears only when at least one downloaded file matches a known map
				// name.
				if (aa > 0) {
					SubMenu submenu = menu.addSubMenu(0, R.string.downloaded_maps, 
							orderPosition, R.string.vector_maps);
					for (Integer mapNumber : downloadedMapIds) {
						// The map id is passed both as the item id and as the title resource, so
						// every key returned by GeoUtils.getMapNames() must also be a valid string
						// resource id. onOptionsItemSelected matches the same id to relaunch with
						// that map.
						submenu.add(0, mapNumber, submenu.size(), mapNumber);
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tile cache and map view are always released, the map position only when the map
		// file opened. Afterwards every pending runnable is removed so none fires on a destroyed
		// activity.
		tileCache.destroy();
		if (mapEnabled){
			((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).destroy();
		}
		mapView.destroy();
		org.mapsforge.map.android.graphics.AndroidResourceBitmap.clearResourceBitmaps();
		if (handler != null && hereBlinkRunnable != null) {
			handler.removeCallbacks(hereBlinkRunnable);
		}
		if (controlsHandler != null && hideControlsTask != null) {
			controlsHandler.removeCallbacks(hideControlsTask);
		}
		if (bearingHandler != null && bearingHideTask != null) {
			bearingHandler.removeCallbacks(bearingHideTask);
		}
		if (bearingFadeTask != null && fadeHandler != null) {
			fadeHandler.removeCallbacks(bearingFadeTask);
		}
	}

	/**
	 * Ids of the downloaded vector maps listed in the submenu; null until the menu has been
	 * created with a non-empty maps folder.
	 */
	private ArrayList<Integer> downloadedMapIds;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Downloaded-map ids are only known at run time and cannot be case labels, so they are
		// matched in this loop before the switch over fixed ids.
		if (downloadedMapIds != null && downloadedMapIds.size() > 0) {
			for (Integer downloaded_maps_id : downloadedMapIds) {
				if (item.getItemId() == downloaded_maps_id) {
					HashMap<Integer, String> ids = GeoUtils.getMapNames();
					final String _mapName = ids.get(downloaded_maps_id);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					// The chosen map is stored as the map preference and this screen restarts on
					// it. The new instance gets the waypoint, name and auto-center flag but no
					// user position, so its distance line waits for a fix.
					prefsEditor.putString("map_pref", "downloadedmaps").putString("map_name", _mapName);
					prefsEditor.commit();
					Intent myIntent = new Intent(this, MapsforgeViewWaypoint.class);
					Bundle bundle = new Bundle();
					bundle.putDouble("latitude", targetLatitude);
					bundle.putDouble("longitude", targetLongitude);
					bundle.putString("mapName", _mapName);
					bundle.putString("name", waypointName);
					bundle.putBoolean("autoCenterOn", autoCenterOn);
					myIntent.putExtras(bundle);
					startActivity(myIntent);
					finish();

					return super.onOptionsItemSelected(item);
				}
			}

		}
		
		Bundle bundle;
		Intent myIntent;

		// Each tile-source case stores its own value under map_pref, passes the waypoint, user
		// position, name, current zoom and auto-center flag, and hands over to
		// OsmdroidViewWaypoint while this screen finishes.
		switch (item.getItemId()) {
		case R.id.nasasatellite:
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "nasasatellite");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		case R.id.osm_map:
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "openstreetmap");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;
			
		case R.id.noaa_nautical_charts :
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "noaa_nautical_charts");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;
			
		case R.id.operational_charts:
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "operational_charts");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		case R.id.worldatlas:
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "worldatlas");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		// Theme changes stay on this screen. A failure while loading a theme is swallowed, and
		// mapTheme is updated only when setMapTheme returns, which includes its early return when
		// no map layer exists.
		case R.id.driving_style:
			try {
				setMapTheme(new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(MapsforgeViewWaypoint.this,
						"", "renderthemes/driving.xml"));
				mapTheme = MapTheme.driving;
			} catch (Exception e) {

			}
			return true;
		case R.id.basic_style:
			try {
				setMapTheme(org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER);
				mapTheme = MapTheme.basic;
			} catch (Exception e) {

			}
			return true;
		case R.id.night_style:
			try {
				setMapTheme(new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(MapsforgeViewWaypoint.this,
						"", "renderthemes/grey_detailed.xml"));
				mapTheme = MapTheme.night;
			} catch (Exception e) {

			}
			return true;
			
		// Same id as the MBTiles entry added in onCreateOptionsMenu.
		case 446198: //mbtiles
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "mbtiles");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		case R.id.usgstopo:  //USGS Topo map
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "usgstopo");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		case R.id.hikebike: //OSM HikeBike Topo map
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "hikebike");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		case R.id.usgstopoimagery: //USGSimagery topo
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "usgstopoimagery");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		case R.id.topo_map:
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "cycle");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		case R.id.canada_toporama:
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "canada_toporama");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;
		
		case R.id.europe_map:
			bundle = StringConcat.savePrefAndCreateBundle(prefs, "map_pref", "europe_map");
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			myIntent=new Intent(this, OsmdroidViewWaypoint.class);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		// The Google map screen receives a fixed zoom of 8 rather than the current mapsforge zoom.
		case R.id.google_maps:
			prefs.edit().putString("map_pref", "googlemap").commit();
			myIntent = new Intent(this, ViewWaypointII.class);
			bundle = new Bundle();
			bundle.putInt("zoom_level", 8);
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			bundle.putDouble("latitude", targetLatitude);
			bundle.putDouble("longitude", targetLongitude);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName);
			myIntent.putExtras(bundle);
			startActivity(myIntent);
			finish();
			return true;

		// Items no case handles are still reported as handled.
		default:
			return true;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// GPS updates and the blinking here marker stop while the screen is not in front; onResume
		// starts the updates again and the next fix restarts the blinking.
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationActive = false;
		if (handler != null && hereBlinkRunnable != null) {
			handler.removeCallbacks(hereBlinkRunnable);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sampling interval is stored as a string, 1000 ms by default, and parsed on every
		// resume so a changed preference takes effect.
		gpsFrequency = Integer.parseInt(
				prefs.getString("gps_sampling_frequency_pref","1000"));
		((ViewGroup) findViewById(R.id.bearing_arrow_container)).setVisibility(View.VISIBLE);
		showBearingArrow();
		// A synthetic event with every field 0 goes through the touch logic, so the controls fade
		// in and their hide timer starts as after a touch.
		updateControlsVisibility(MotionEvent.obtain(0,0,0,0,0,0));
		try {
			// Updates arrive no faster than gpsFrequency with no minimum distance. Nothing is
			// requested when the map file failed to open, and any exception from the request is
			// swallowed.
			if (mapEnabled)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
						gpsFrequency, 0, locationListener);
		} catch (Exception e) {
		}
		// From now on onStart uses the saved centre rather than the map file's centre for a
		// waypoint off the map.
		firstTime = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate. The centre is also kept in savedCenter
		// for the next onStart.
		if (mapView != null) {
			outState.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
			outState.putInt("checkedRadioButton", 
					((RadioGroup) findViewById(R.id.trail_radio_group))
					.getCheckedRadioButtonId());
			// onCreate turns 0, 1 and 2 back into basic, night and driving, so this ordinal
			// round-trips only while MapTheme keeps that order.
			outState.putInt("mapTheme", mapTheme.ordinal());
			outState.putBoolean("notOnMapMessage", notOnMapShown);
			outState.putBoolean("firstTime", firstTime);
			savedCenter = ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getCenter();
			outState.putDouble("centerLat", savedCenter.latitude);
			outState.putDouble("centerLng", savedCenter.longitude);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).setZoomLevel((byte)zoomLevel, true);

		// The zoom is set first, then the map file opens. An invalid file raises
		// IllegalArgumentException, which shows a dialog and returns before any layer, pin or
		// bubble exists, so markerOverlay and pinHeight stay unset.
		try {
			final org.mapsforge.map.reader.MapFile mapDatabase = new org.mapsforge.map.reader.MapFile(getMapFile());
			mapLayer = new org.mapsforge.map.layer.renderer.TileRendererLayer(tileCache, mapDatabase, mapView.getModel().mapViewPosition, false, true, false, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE);
		} catch (IllegalArgumentException ex) {
			// With mapEnabled false, onResume requests no location updates and onDestroy skips the
			// map position teardown.
			mapEnabled = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.damaged_map_file);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.cancel, 
					new DismissDialogListener(this));
			builder.setPositiveButton(R.string.ok, 
					new CloseScreenListener(this));
			builder.show();
			return;
		}


		// OSMARENDER is the starting value, so a night or driving theme that fails to load falls
		// back to it.
		org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
		//setting map style
		switch (mapTheme) {
		case basic:
			break;
		case night:
			try {
				renderTheme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this,
						"", "renderthemes/grey_detailed.xml");
			} catch (IOException e) {
			}
			break;
		case driving:
			try {
				renderTheme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this,
						"", "renderthemes/driving.xml");
			} catch (IOException e) {
			}
			break;
		}

		// The map layer is added before the pin, so the pin is drawn over the tiles.
		if (mapLayer != null) {
			mapLayer.setXmlRenderTheme(renderTheme);
			mapView.getLayerManager().getLayers().add(mapLayer);
		}

		//Add the waypoint
		org.mapsforge.core.graphics.Bitmap markerDrawable, markerDrawable2;
		Drawable pin = getResources().getDrawable(R.drawable.pin2_4mapforge);

		markerDrawable = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(pin);
		markerDrawable2 = markerDrawable;
		// Stored for refreshBubble, which places later bubbles from this height.
		pinHeight = ((org.mapsforge.map.android.graphics.AndroidBitmap) markerDrawable).getHeight();

		org.mapsforge.core.model.LatLong geoPoint = new org.mapsforge.core.model.LatLong(targetLatitude, targetLongitude); // lat and lng

		// The pin is offset upward by half its height; a 40 px pin gets -20.
		markerOverlay = new WaypointMarker(geoPoint, 
				markerDrawable2, 0, -((org.mapsforge.map.android.graphics.AndroidBitmap) markerDrawable2).getHeight() / 2, this);

		mapView.getLayerManager().getLayers().add(markerOverlay);

		//create name box
		ViewGroup coordinateBubble = (ViewGroup) getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
		TextView textView = (TextView) coordinateBubble.findViewById(R.id.mapsforge_bubble);
		textView.setText(formatCoordinates(targetLatitude, targetLongitude));
		org.mapsforge.core.graphics.Bitmap bubble = createViewBitmap(this, coordinateBubble);
		// Same offset rule as refreshBubble: half the bubble height plus half the pin height above
		// the point.
		BubbleMarker itemOne = new BubbleMarker(geoPoint, 
				bubble, 0, -((org.mapsforge.map.android.graphics.AndroidBitmap) bubble).getHeight() / 2  - 
				(((org.mapsforge.map.android.graphics.AndroidBitmap) markerDrawable).getHeight() / 2), this);
		markerOverlay.setBubble(itemOne);
		// A waypoint inside the map's bounding box centres the map. Otherwise the first start uses
		// the centre of that bounding box, later starts use the centre saved in
		// onSaveInstanceState, and the not-on-map dialog is shown once.
		boolean onMap = isOnMap(targetLatitude, targetLongitude);
		if (onMap) {
			((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).setCenter(
					new org.mapsforge.core.model.LatLong(targetLatitude, targetLongitude));
		}
		else {
			org.mapsforge.core.model.LatLong center;
			if (firstTime) {
				center = getMapCenter();
			}
			else {
				center = savedCenter;
			}
			((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).setCenter(center);

			if (!notOnMapShown){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.waypoint_not_on_map);
				builder.setNegativeButton(R.string.no, 
						new CloseScreenListener(this));
				builder.setPositiveButton(R.string.ok, 
						new DismissDialogListener(this));
				builder.show();
				notOnMapShown = true;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The map layer is destroyed and every layer cleared, so the next onStart rebuilds map,
		// pin and bubble from scratch.
		if (mapEnabled) {
			if (mapLayer != null) {
				mapView.getLayerManager().getLayers().remove(mapLayer);
				mapLayer.onDestroy();
			}
		}
		mapView.getLayerManager().getLayers().clear();

	}

	/**
	 * Runs the delayed fade-in task posted by showBearingArrowFadeIn; onDestroy removes that task
	 * from it.
	 */
	private Handler fadeHandler = new Handler();
	private BearingArrowFadeInTask bearingFadeTask;
	private AlphaAnimation fadeInLongAnimation;
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				> Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Joins mapName onto the same maps folder that onCreateOptionsMenu lists.
	 */
	private File getMapFile() {

		File file = new File(StringConcat.concat(new StringBuilder(), "/Polaris_Navigation/Maps"), mapName);
		return file;
	}

	private AlphaAnimation fadeOutAnimation;
	private RotateAnimation bearingRotation;
	/**
	 * Rounds the bearing from the user to the waypoint to whole degrees and adds a degree sign, so
	 * 87.6 becomes 88°. Gives an empty string while either position is unknown or the map view is
	 * missing.
	 */
	final String getDistanceLabel() {
		if (myLatitude != 999 && myLongitude != 999 
				&& targetLatitude != 999 && targetLongitude != 999) {
			if (mapView != null) {
				return Math.round(GeoUtils.bearing(myLatitude, myLongitude, targetLatitude, targetLongitude))
						+ "\u00B0"; // add degree symbol
			} else {
				return "";
			}
		} else {
			return "";
		}
	}


	AnimationSet bearingAnimationSet;

	/**
	 * Shows the arrow held at the current bearing, since the rotation starts and ends at the same
	 * angle, while it fades out over 3 s. AnimationSet(false) lets each child keep its own
	 * interpolator.
	 */
	public void showBearingArrow() {
		ImageView bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
		bearingArrow.setVisibility(View.VISIBLE);
		Animation a;
		float bearing = this.bearing;
		a = new RotateAnimation(bearing, bearing, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		a.setFillAfter(true);
		a.setFillEnabled(true);
		a.setFillBefore(true);

		bearingAnimationSet = new AnimationSet(false);
		bearingAnimationSet.setFillAfter(true);
		bearingAnimationSet.addAnimation(a);
		bearingAnimationSet.addAnimation(fadeOutAnimation);
		bearingArrow.startAnimation(bearingAnimationSet);

		// Any earlier hide task is cancelled so only one stays pending; the new one runs after
		// 3000 ms, when the fade-out ends.
		if (bearingHandler != null && bearingHideTask != null) {
			bearingHandler.removeCallbacks(bearingHideTask);
		}
		bearingHideTask = new BearingArrowHideTask(this, bearingArrow);
		bearingHandler.postDelayed(bearingHideTask, 3000);
	}

	/**
	 * Same as showBearingArrow but fading in; a fresh BearingArrowFadeInTask is posted after 3000
	 * ms and any earlier one is cancelled first.
	 */
	public void showBearingArrowFadeIn() {
		ImageView bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
		bearingArrow.setVisibility(View.VISIBLE);
		Animation a;
		float bearing = this.bearing;
		a = new RotateAnimation(bearing, bearing, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		a.setFillAfter(true);
		a.setFillEnabled(true);
		a.setFillBefore(true);

		bearingAnimationSet = new AnimationSet(false);
		bearingAnimationSet.setFillAfter(true);
		bearingAnimationSet.addAnimation(a);
		bearingAnimationSet.addAnimation(fadeInLongAnimation);
		bearingArrow.startAnimation(bearingAnimationSet);

		if (bearingFadeTask != null && fadeHandler != null) {
			fadeHandler.removeCallbacks(bearingFadeTask);
		}
		bearingFadeTask = new BearingArrowFadeInTask(this);
		fadeHandler.postDelayed(bearingFadeTask, 3000);
	}


	/**
	 * Each touch restarts a 2750 ms timer that hides the menu button, rotation button and radio
	 * group, fading them in first when they are hidden.
	 */
	public void updateControlsVisibility(MotionEvent event) {
		int action = event.getActionMasked();
		TextView menuButton = (TextView) findViewById(R.id.menu_button);
		ImageView rotateButton = (ImageView) findViewById(R.id.rotation_control);
		ViewGroup controlContainer = (ViewGroup) findViewById(R.id.radio_buttons_holder);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			previousTouchTime = touchTime;
			touchTime = SystemClock.elapsedRealtime();

			// A down within 2750 ms of the previous down changes nothing: taps at 10.0 s and 11.0
			// s are 1000 ms apart, so the second is ignored. A first touch normally passes because
			// previousTouchTime starts at 0.
			if (touchTime - previousTouchTime > 2750) {
				if (controlsHandler != null && hideControlsTask != null) {
					controlsHandler.removeCallbacks(hideControlsTask);
				}

				if (!controlsVisible) {
					controlContainer
					.setVisibility(View.VISIBLE);
					menuButton.startAnimation(fadeInAnimation);
					controlContainer.startAnimation(fadeInAnimation);
					rotateButton.startAnimation(fadeInAnimation);
					controlsVisible = true;
				}
				// The hide task holds the three views only through weak references.
				hideControlsTask = new ControlsHideTask(this, 
						new WeakReference[] {
								new WeakReference<View>(controlContainer),
								new WeakReference<View>(menuButton),
								new WeakReference<View>(rotateButton)
						});
				controlsHandler.postDelayed(hideControlsTask, 2750);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			previousTouchX = touchX;
			touchX = event.getX();
			previousTouchY = touchY;
			touchY = event.getY();
			// Movement of more than 4 px on either axis since the last move event counts as
			// activity and restarts the hide timer.
			if (previousTouchX != -99999 && previousTouchY != -99999 
				&& 
				(Math.abs(previousTouchX - touchX) > 4 || 
				Math.abs(previousTouchY - touchY) > 4)) {
				if (controlsHandler != null && hideControlsTask != null) {
					controlsHandler.removeCallbacks(hideControlsTask);
				}

				if (!controlsVisible) {
					controlContainer.startAnimation(fadeInAnimation);
					menuButton.startAnimation(fadeInAnimation);
					rotateButton.startAnimation(fadeInAnimation);
					controlsVisible = true;
				}
				hideControlsTask = new ControlsHideTask(this, 
						new WeakReference[] {
								new WeakReference<View>(controlContainer),
								new WeakReference<View>(menuButton),
								new WeakReference<View>(rotateButton)
						});
				controlsHandler.postDelayed(hideControlsTask, 2750);
			}
			break;

		case MotionEvent.ACTION_UP:
			// On lift the timer restarts only while the controls are shown, so they stay up 2750
			// ms after the finger leaves.
			if (controlsVisible) {
				if (controlsHandler != null && hideControlsTask != null) {
					controlsHandler.removeCallbacks(hideControlsTask);
				}
				hideControlsTask = new ControlsHideTask(this, 
						new WeakReference[] {
								new WeakReference<View>(controlContainer),
								new WeakReference<View>(menuButton),
								new WeakReference<View>(rotateButton)
						});
				controlsHandler.postDelayed(hideControlsTask, 2750);
			}
			break;
		}
	}

	/**
	 * False when no map layer exists, as after a failed map file; otherwise tests the point
	 * against the map file's bounding box.
	 */
	public boolean isOnMap(double latitude, double longitude) {
		if (mapLayer == null) {
			return false;
		}
		return mapLayer.getMapDataStore().boundingBox().contains(new org.mapsforge.core.model.LatLong(latitude, longitude));
	}

	private Handler bearingHandler = new Handler();
	private BearingArrowHideTask bearingHideTask;

	public void showHereMarker(org.mapsforge.core.model.LatLong point, float bearing) {

		BitmapDrawable bd1 = (BitmapDrawable) getResources().getDrawable(R.drawable.here_on_4mapforge);
		Bitmap hereOn = bd1.getBitmap();
		BitmapDrawable bd2 = (BitmapDrawable) getResources().getDrawable(R.drawable.here_off_4mapforge);

		Bitmap hereOff = bd2.getBitmap();

		Matrix matrix = new Matrix();
		Rect bounds = bd1.copyBounds();

		// One matrix rotates both here bitmaps by the GPS bearing around the centre of the on
		// drawable's bounds.
		matrix.setRotate(bearing, bounds.exactCenterX(),
				bounds.exactCenterY());

		hereOn = Bitmap.createBitmap(hereOn, bounds.left, bounds.top,
				hereOn.getWidth(), hereOn.getHeight(), matrix, false);
		BitmapDrawable rotatedDrawable1 = 
				new BitmapDrawable(getResources(), hereOn);
		org.mapsforge.core.graphics.Bitmap markerDrawable2 = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(rotatedDrawable1);

		Rect bounds2 = bd2.copyBounds();

		hereOff = Bitmap.createBitmap(hereOff, bounds2.left, bounds2.top,
				hereOff.getWidth(), hereOff.getHeight(), matrix, false);

		BitmapDrawable rotatedDrawable2 = new BitmapDrawable(getResources(), hereOff);
		org.mapsforge.core.graphics.Bitmap markerDrawable1 = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(rotatedDrawable2);

		// Two markers at the same point without offsets, one per bitmap, handed to the blinker.
		WaypointMarker hereOnItem = new WaypointMarker(point, 
				markerDrawable2, 0, 0);
		WaypointMarker hereOffItem = new WaypointMarker(point, 
				markerDrawable1, 0, 0);

		// Any running blinker is cancelled before the new one is posted, so one blinker runs at a
		// time.
		if (handler == null) {
			handler = new Handler();
		} else{
			if (handler != null && hereBlinkRunnable != null) {
				handler.removeCallbacks(hereBlinkRunnable);
			}
		}
		hereBlinkRunnable = new HereMarkerBlinker(this, 
				hereOnItem, hereOffItem);
		handler.post(hereBlinkRunnable);
	}

	/**
	 * Builds the bubble text for the current coordinateFormat. UTM, MGRS and OS grid fall back to
	 * the decimal-degree label when their conversion fails.
	 */
	public String formatCoordinates(double latitude, double longitude) {
		String label = "";
		String latitudeLabel = this.getResources().
				getString(R.string.latitude_label);
		String longitudeLabel = this.getResources().
				getString(R.string.longitude_label);
		// Seconds and minutes formats convert each axis with Location.convert and end with the
		// datum line.
		if (coordinateFormat.equals("degminsec")) {
			String latitudeString = Location.convert(latitude, Location.FORMAT_SECONDS);
			String longitudeString = Location.convert(longitude, Location.FORMAT_SECONDS);

			label = StringConcat.concat(StringConcat.concat(
					latitudeLabel, " ", latitudeString, "\n", longitudeLabel),
					" ", longitudeString, "\n(WGS84)");

		} else {
			if (coordinateFormat.equals("degmin")) {
				String latitudeString = Location.convert(latitude, Location.FORMAT_MINUTES);
				String longitudeString = Location.convert(longitude, Location.FORMAT_MINUTES);
				label = StringConcat.concat(StringConcat.concat(
						latitudeLabel, " ", latitudeString, "\n", longitudeLabel),
						" ", longitudeString, "\n(WGS84)");
			} else {

				if (coordinateFormat.equals("degrees")) {
					// decimal degrees rounded to six places
					StringBuilder builder = StringConcat.newBuilder(latitudeLabel, " ");
					// Rounds to millionths of a degree: 45.12345678 becomes 45123457 before the
					// helpers receive it with the 1E06 scale.
					double roundedLatitude = Math.round(latitude * 1E06);
					double roundedLongitude = StringConcat.appendScaled(roundedLatitude, roundedLatitude, 1E06,
							builder, "\u00B0\n", longitudeLabel, " ", longitude, 1E06);
					label = StringConcat.appendScaledAndBuild(roundedLongitude, roundedLongitude, 1E06,
							builder, "\u00B0\n(WGS84)");
				} else if (coordinateFormat.equals("utm")) {
					// UTM takes its zone from the MGRS conversion; any exception falls back to
					// decimal degrees.
					try {
						geo.coords.conversion.core.Angle lat = geo.coords.conversion.core.Angle.fromDegrees(latitude);
						geo.coords.conversion.core.Angle lng = geo.coords.conversion.core.Angle.fromDegrees(longitude);
						label = "UTM\n" + geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(lat, lng).zone, lat, lng, false).toString();
					} catch (Exception e) {
						StringBuilder builder = StringConcat.newBuilder(latitudeLabel, " ");
						double roundedLatitude = Math.round(latitude * 1E06);
						double roundedLongitude = StringConcat.appendScaled(roundedLatitude, roundedLatitude, 1E06,
								builder, "\u00B0\n", longitudeLabel, " ", longitude, 1E06);
						label = StringConcat.appendScaledAndBuild(roundedLongitude, roundedLongitude, 1E06,
								builder, "\u00B0\n(WGS84)");
					}
				} else if (coordinateFormat.equals("mgrs")) {
					try {
						geo.coords.conversion.core.Angle lat = geo.coords.conversion.core.Angle.fromDegrees(latitude);
						geo.coords.conversion.core.Angle lng = geo.coords.conversion.core.Angle.fromDegrees(longitude);

						// The MGRS text is joined onto a single line.
						label = "MGRS\n" + geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(lat, lng).toString().replace("\n", "");
					} catch (Exception e) {
						StringBuilder builder = StringConcat.newBuilder(latitudeLabel, " ");
						double roundedLatitude = Math.round(latitude * 1E06);
						double roundedLongitude = StringConcat.appendScaled(roundedLatitude, roundedLatitude, 1E06,
								builder, "\u00B0\n", longitudeLabel, " ", longitude, 1E06);
						label = StringConcat.appendScaledAndBuild(roundedLongitude, roundedLongitude, 1E06,
								builder, "\u00B0\n(WGS84)");
					}
				}
				else if (coordinateFormat.equals("osgr")) {
					// The WGS84 point is converted to the grid's datum first. An
					// IllegalArgumentException leaves success false, which gives the
					// decimal-degree label.
					geo.OsGridReference osgsRef = null;
					boolean success = false;
					try {
						geo.LatLonPoint osgsCoordinate = geo.LatLonPoint.fromWgs84(latitude, longitude);
						osgsCoordinate.convertDatum();
						osgsRef = osgsCoordinate.toOsGridReference();

						success = true; 
					} catch (IllegalArgumentException iae) {
					}
					if (success && osgsRef != null) {
						// Northing and easting are rounded to whole units, so 530034.7 gives
						// 530035, and are shown before the ten-digit grid reference.
						String easting = String.valueOf((int) (double) Math.round(osgsRef.getEasting()));
						String northing = String.valueOf((int) (double) Math.round(osgsRef.getNorthing()));

						String osgr = osgsRef.format(geo.OsGridReference.Precision.TEN_DIGITS);
						label = StringConcat.concat("OSGS\n", StringConcat.concat(northing, ", ", easting), "\n", osgr);
					} else {
						StringBuilder builder = StringConcat.newBuilder(latitudeLabel, " ");
						double roundedLatitude = Math.round(latitude * 1E06);
						double roundedLongitude = StringConcat.appendScaled(roundedLatitude, roundedLatitude, 1E06,
								builder, "\u00B0\n", longitudeLabel, " ", longitude, 1E06);
						label = StringConcat.appendScaledAndBuild(roundedLongitude, roundedLongitude, 1E06,
								builder, "\u00B0\n(WGS84)");
					}
				}
			}
		}
		return label;
	}

	/**
	 * Called from the location listener with the change in bearing first, the old bearing second
	 * and the new absolute bearing third. Nothing animates unless the arrow is visible; each turn
	 * lasts 800 ms and holds its end angle.
	 */
	public void animateBearing(float newBearing, float oldBearing, float bearingDiff){
		final ImageView bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
		if (bearingArrow.getVisibility() == View.VISIBLE){
			// For a change between 180 and 360, 360 modulo the change is 360 minus the change, so
			// the end angle is the new bearing minus 360. From 10 to 350: change 340, end -(20 -
			// 10) = -10, a short backward turn through north.
			if (newBearing > 180) {
				bearingRotation = new RotateAnimation(1 * oldBearing, 
						-1 * (360 % (bearingDiff - oldBearing) - oldBearing), 
						Animation.RELATIVE_TO_SELF, 0.5f, 
						Animation.RELATIVE_TO_SELF, 0.5f); 
				bearingRotation.setFillAfter(true);
				bearingRotation.setDuration(800);
				bearingArrow.startAnimation(bearingRotation);
			}
			else if (newBearing < -180){
				bearingRotation = new RotateAnimation( 
						-1 * (360 - oldBearing), 1 * bearingDiff, 
						Animation.RELATIVE_TO_SELF, 0.5f, 
						Animation.RELATIVE_TO_SELF, 0.5f); 
				bearingRotation.setFillAfter(true);
				bearingRotation.setDuration(800);

				bearingArrow.startAnimation(bearingRotation);
			}
			else {
				bearingRotation = new RotateAnimation(1 * oldBearing, 
						1 * bearingDiff, 
						Animation.RELATIVE_TO_SELF, 0.5f, 
						Animation.RELATIVE_TO_SELF, 0.5f); 
				bearingRotation.setFillAfter(true);
				bearingRotation.setDuration(800);

				bearingArrow.startAnimation(bearingRotation);
			}
		}
	}


	/**
	 * Does nothing without a map layer. Otherwise the old layer is destroyed and the tile cache
	 * cleared so no tiles from the old theme remain. A new layer over the same map file goes in at
	 * index 0, below the pin and bubble, then everything redraws.
	 */
	public void setMapTheme(org.mapsforge.map.rendertheme.XmlRenderTheme theme) {
		if (mapLayer == null) {
			return;
		}
		org.mapsforge.map.layer.Layers mapOverlays = mapView.getLayerManager().getLayers();
		mapOverlays.remove(mapLayer);

		mapLayer.onDestroy();

		tileCache.destroy();
		org.mapsforge.map.reader.MapFile mapDatabase = new org.mapsforge.map.reader.MapFile(getMapFile());
		mapLayer = new org.mapsforge.map.layer.renderer.TileRendererLayer(tileCache, mapDatabase, mapView.getModel().mapViewPosition, false, true, false, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE);
		mapLayer.setXmlRenderTheme(theme);
		mapOverlays.add(0, mapLayer);
		mapView.getLayerManager().redrawLayers();
	}

	/**
	 * Midpoint of the map file's bounding box, e.g. latitudes 40 to 42 give 41; 0, 0 when no map
	 * layer exists.
	 */
	public org.mapsforge.core.model.LatLong getMapCenter() {
		if (mapLayer == null) {
			return new org.mapsforge.core.model.LatLong(0, 0);
		}
		org.mapsforge.core.model.BoundingBox boundingBox = mapLayer.getMapDataStore().boundingBox();
		double minLat = boundingBox.minLatitude;
		double maxLat = boundingBox.maxLatitude;
		double minLng = boundingBox.minLongitude;
		double maxLng = boundingBox.maxLongitude;
		double latitude = (minLat + maxLat) / 2.;
		double longitude = (minLng + maxLng) / 2.;
		return new org.mapsforge.core.model.LatLong(latitude, longitude);
	}

	/**
	 * Converts the distance to km, statute miles or nautical miles, scaled to ten-thousandths and
	 * rounded before formatting with numberFormat. Any unit value other than S.I. or U.S. gives
	 * nautical miles.
	 */
	final String formatDistance(double startLatitude, double startLongitude,
			double endLatitude, double endLongitude) {
		double distance = GeoUtils.distance(startLatitude, startLongitude, endLatitude, endLongitude);
		String report;
		if (unitSystem.equals("S.I.")) {
			StringBuilder builder = new StringBuilder();
			// Kilometres: 12345.6 divided by 1000 is 12.3456, which scales to 123456.
			double scaled = Math.round(distance / 1000.0 * 10000.0);
			report = StringConcat.formatScaled(scaled, scaled, 10000.0, numberFormat, builder, " km");
		} else if (unitSystem.equals("U.S.")) {
			StringBuilder builder = new StringBuilder();
			// 0.000621371 converts metres to statute miles.
			double scaled = StringConcat.roundScaled(distance, 0.000621371, 10000.0);
			report = StringConcat.formatScaled(scaled, scaled, 10000.0, numberFormat, builder, " mi");
		} else {
			// nautical miles
			StringBuilder builder = new StringBuilder();
			// 0.000539957 converts metres to nautical miles.
			double scaled = StringConcat.roundScaled(distance, 0.000539957, 10000.0);
			report = StringConcat.formatScaled(scaled, scaled, 10000.0, numberFormat, builder, " M");
		}
		return report;
	}


	public org.mapsforge.core.graphics.Bitmap createViewBitmap(Context context, View view) {
		// A freshly inflated view has measured sizes of 0, so both specs are 0, an unspecified
		// spec that lets the view take its own preferred size before it is laid out.
		int widthSpec = View.MeasureSpec.getSize(view.getMeasuredWidth());
		int heightSpec = View.MeasureSpec.getSize(view.getMeasuredHeight());
		view.measure(widthSpec, heightSpec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		// The drawing cache is copied into a new bitmap before the cache is switched off, since
		// switching it off releases the cached bitmap.
		view.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);
		view.setDrawingCacheEnabled(false);

		return org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(d);
	}

	/**
	 * Linear scan that returns the key of the first entry whose name equals mapName, or null when
	 * none matches; with duplicate names the choice follows HashMap iteration order.
	 */
	public Integer findMapId(HashMap<Integer, String> myHash, String mapName) {
		for (Map.Entry<Integer, String> entry : myHash.entrySet()) {
			if (mapName.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	@Override
	public void onControlsHidden() {
		controlsVisible = false;
	}

	@Override
	public void fadeOutBearingArrow() {
		showBearingArrow();
	}

	@Override
	public Handler getMarkerHandler() {
		return handler;
	}

	@Override
	public void setCoordinateFormat(String format) {
		coordinateFormat = format;
		refreshBubble(this);
	}

	@Override
	public void setAutoCenter(boolean autoCenter) {
		autoCenterOn = autoCenter;
	}

	/**
	 * A GPS fix moves the "you are here" marker, updates the distance and bearing to the waypoint
	 * and, with auto-center on, moves the map.
	 */
	static class WaypointLocationListener extends SatelliteGraph.NullLocationListener {
		private final MapsforgeViewWaypoint activity;

		WaypointLocationListener(MapsforgeViewWaypoint activity) {
			this.activity = activity;
		}

		@Override
		public void onLocationChanged(Location location) {
			MapsforgeViewWaypoint a = activity;
			a.myLatitude = location.getLatitude();
			a.myLongitude = location.getLongitude();
			a.lastFixTime = location.getTime();
			a.wasLocated = a.locationActive = true;
			org.mapsforge.core.model.LatLong point = new org.mapsforge.core.model.LatLong(a.myLatitude, a.myLongitude);
			// Without a bearing the arrow does not move and the marker is drawn with the last
			// bearing.
			if (location.hasBearing()) {
				a.lastBearing = a.bearing;
				a.bearing = location.getBearing();
				a.animateBearing(a.bearing - a.lastBearing, a.lastBearing, a.bearing);
			}
			a.showHereMarker(point, a.bearing);
			if (a.autoCenterOn) {
				((org.mapsforge.map.model.MapViewPosition) a.mapView.getModel().mapViewPosition).setCenter(point);
			}
			refreshDistanceReport(a);
		}
	}
}
