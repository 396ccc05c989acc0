/*
 * Shows one waypoint on an osmdroid map, together with a pin marker, a scale bar, the device's
 * live GPS position and a distance-and-bearing readout. onCreate reads the waypoint, zoom and
 * auto-centre flag from the intent extras, or from saved state after recreation. It builds the
 * base tile source from the "map_pref" preference and adds the chart, marker and scale-bar
 * overlays. The options menu swaps tile sources and overlays and saves the choice back to
 * "map_pref". It also limits scrolling for the Canada and Europe maps, or hands off to another map
 * activity and finishes. Touch handling fades the controls in and schedules their fade-out on
 * Handlers. onResume and onPause start and stop GPS updates, which LocationUpdateListener feeds
 * back into the marker, the readout and auto-centring.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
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
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;

import map.tiles.custom.sources.MbTilesArchive;
import app.maps.tiles.MbTilesProvider;
import map.tiles.custom.sources.OpenStreetMapSource;
import map.tiles.custom.sources.NoaaChartsSource;
import map.tiles.custom.sources.NoaaChartsBuilder;
import map.tiles.custom.sources.OperationalChartsBuilder;
import map.tiles.custom.sources.OperationalChartsSource;
import map.tiles.custom.sources.NasaSatelliteSource;
import map.tiles.custom.sources.UsgsTopoSource;
import map.tiles.custom.sources.WorldAtlasSource;
import map.tiles.custom.sources.CycleMapSource;
import map.tiles.custom.sources.CanadaTopoSource;
import map.tiles.custom.sources.EuropeMapSource;
import map.tiles.custom.sources.HikeBikeSource;
import map.tiles.custom.sources.HikeBikeOverlaySource;
import app.maps.tiles.HikeBikeOverlayTileSource;

/**
 * The MapListener callbacks onScroll and onZoom, near the end of the class, only return true. Map
 * state is instead changed by the menu, touch and GPS code.
 */
public class OsmdroidViewWaypoint extends Activity implements org.osmdroid.events.MapListener, org.osmdroid.tileprovider.IRegisterReceiver {
	/**
	 * Read from the "name" extra. It is shown in the header text and as the marker title, and it
	 * is passed on whenever another map activity is started.
	 */
	private String waypointName = ""; 
	String coordinatePref = "degrees";
	/**
	 * 999 means "no position known", since a real latitude lies within ±90. The value comes from
	 * the "myLat"/"myLng" extras and is then replaced by each GPS fix. updateDistanceReport does
	 * nothing while either value is still 999.
	 */
	double myLatitude = 999;
	double myLongitude = 999;
	
	/**
	 * The ImageView of the latest GPS marker. LocationUpdateListener removes it before adding the
	 * next one, so only the newest fix is drawn.
	 */
	ImageView flashingLocationView;
	/**
	 * The minimum time in milliseconds between GPS updates. onResume parses it from the preference
	 * string.
	 */
	private int gpsSamplingFrequency = 0;
	MapView mapView;
	org.osmdroid.views.MapController mapController;
	/**
	 * The waypoint in millionths of a degree, for example 45.5 becomes 45500000. The marker, the
	 * coordinate snippet and the menu's recentring and bounds checks all use these values rather
	 * than targetPoint.
	 */
	private int latitudeE6;
	private int longitudeE6;
	/**
	 * The point the map is first centred on. This is the waypoint on a fresh start and the saved
	 * map centre after recreation. It becomes a fixed fallback point when the Canada or Europe map
	 * is chosen and the waypoint lies outside that map's box.
	 */
	private org.osmdroid.util.GeoPoint targetPoint;
	private org.osmdroid.views.overlay.Marker waypointMarker;
	
	RadioGroup trailRadioGroup;
	private TextView menuButton;
	private ViewGroup radioButtonsHolder;
	private ImageView rotationControl;
	/**
	 * Shared with ControlsHideTask. Because fillAfter is set, the controls stay transparent once
	 * the fade ends.
	 */
	AlphaAnimation fadeOutAnimation;
	private Handler fadeHandler;
	private Runnable hideRunnable;
	/**
	 * The elapsedRealtime values of the last two ACTION_DOWN events. handleTouchMotion compares
	 * them against 2750 ms.
	 */
	private long previousTouchTime = 0, lastTouchTime = 0;
	/**
	 * -99999 marks "no earlier move". touchX and touchY start at 0, so after the first ACTION_MOVE
	 * the previous values are real positions and the drag test can run.
	 */
	private float touchX = 0, touchY = 0, previousTouchX = -99999, previousTouchY = -99999;
	private AlphaAnimation fadeInAnimation;
	/**
	 * Becomes true when the controls fade in and false when ControlsHideTask fades them out. It
	 * keeps repeated touches from restarting the fade-in.
	 */
	boolean controlsVisible = false;
	
	float bearingArrowAngle = 0;
	float bearingOffset = 0;
	/**
	 * The last GPS bearing in degrees. The bearing arrow is held at this angle, and
	 * LocationUpdateListener keeps the previous value so the flashing marker can rotate from it.
	 */
	float bearing = 0;
	TextView distanceReport;
	boolean gpsActive = false;
	ImageView bearingArrow;
	/**
	 * Read from "marker_animation_pref", which defaults to true. onCreate adds the splash marker
	 * only when this is false.
	 */
	private boolean markerAnimationEnabled = false;
	private ViewGroup bearingArrowContainer;

	boolean auto_center_on = false;   // Whether the "auto center on" radio button is checked.
	float mapRotationAngle = 0;
	private ImageView markerView;
	/**
	 * The hide and show tasks use separate handlers and fields, so each pending task can be
	 * cancelled on its own. onDestroy removes both.
	 */
	private ArrowHideTask arrowHideRunnable;
	private Handler arrowHideHandler = new Handler();
	private Handler arrowShowHandler = new Handler();
	private ArrowShowTask arrowShowRunnable;

	/**
	 * Looks for MBTiles archives in two places and loads them. The first check scans the public
	 * "Polaris_Navigation/mbtiles" folder for a name ending in "mbtiles" or "MBTILES". The second
	 * lists the same folder built from the external storage root. The method returns false if
	 * either check finds nothing. Otherwise it installs the archives as the map's tile provider,
	 * sets zoom and centre from the archive's range and bounds, and returns true.
	 */
	public boolean loadMbTiles(org.osmdroid.util.GeoPoint targetPoint) {
		boolean mbTilesExist = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File myDir = new File(
					Environment
							.getExternalStoragePublicDirectory("Polaris_Navigation/"),
					"mbtiles");
			// File.list returns null when the folder is missing or is not a directory, so both the
			// null test and the length test guard the loop.
			if ((myDir.list() != null && myDir.list().length != 0)) {
				for (String fileName : myDir.list()) {
					if (fileName.endsWith("mbtiles")
							|| fileName.endsWith("MBTILES")) {
						mbTilesExist = true;
						break;
					}
				}
			}
		}
		if (!mbTilesExist) {
			return false; // No mbTiles exist.
		}

		File directory = new File(
				Environment.getExternalStorageDirectory() + "/Polaris_Navigation/mbtiles/");
		if ((directory.list() == null || directory.list().length == 0)) {
			// the directory is empty. MbTiles not found.
			return false;
		}

		double density = getResources().getDisplayMetrics().density;
		// The tile buffer scales 256 pixels by the screen density, for example 1.5 gives 384 and
		// 2.0 gives 512.
		int buffer = (int) (256 * density);
		
		org.osmdroid.tileprovider.MapTileProviderArray packedTileSource = null;
		boolean firstTime = true;
		// Every child whose name ends in "mbtiles" or "MBTILES" is opened as an archive. The map's
		// provider is replaced only by the first archive and appended to afterwards, so entries
		// from all archives accumulate rather than replace each other.
		for (File childFile : directory.listFiles()) {
			// Only these two exact suffixes count, so a file named "chart.MbTiles" is skipped.
			if (!childFile.getName().endsWith("mbtiles") && !childFile.getName().endsWith("MBTILES")) {
				continue;
			}
			MbTilesArchive archive = new MbTilesArchive(this, childFile, buffer);
			
			// We now apply this tilesource to the mapview..
					if (firstTime) {
						mapView.setTileProvider(archive);
						firstTime = false;
					} else {
						((MbTilesArchive) mapView.getTileProvider()).getTileProviderList().addAll(archive.getTileProviderList());
					}
			// After the loop this holds the last archive opened, and its tile source supplies the
			// zoom range used below.
			packedTileSource = archive;
		}
			
		// Drops tiles cached from the previous provider and redraws, so the archive's tiles
		// replace them.
		mapView.getTileProvider().clearTileCache();
		mapView.invalidate();

		if (packedTileSource != null) {
			// We calculate a level of zoom that is halfway between the minimum
			// and maximum levels of zoom
			// for the mbtiles file.
			MbTilesProvider source = (MbTilesProvider) packedTileSource.getTileSource();
			int minZoom = source.getMinimumZoomLevel();
			// For example, a minimum of 8 and a maximum of 15 give 23 / 2 = 11 in integer
			// division, plus 1, so zoom 12.
			int zoom = (source.getMaximumZoomLevel() + minZoom) / 2 + 1;
			mapView.getController().setZoom(zoom);

			// The covered area is read from a static field of MbTilesProvider after all archives
			// have been opened.
			org.osmdroid.util.BoundingBox mbBounds = MbTilesProvider.bounds;

			// There are three outcomes. If the waypoint is outside the archive, the map keeps its
			// current centre when that is inside, otherwise it moves to the box's centre, and in
			// both cases the not-on-map dialog is shown. If the waypoint is inside but the current
			// centre is not, the map centres on the waypoint. Otherwise the centre is left alone.
			if (!mbBounds.contains(targetPoint)) {
				if (mbBounds.contains(mapView.getMapCenter())) {
					mapView.getController().setCenter(mapView.getMapCenter());
				} else {
					mapView.getController().setCenter(mbBounds.getCenterWithDateLine());
				}
				showWaypointNotOnMapDialog();
			} else if (!mbBounds.contains(mapView.getMapCenter())) {
				mapView.getController().setCenter(targetPoint);
			}
		}
		// True is returned even when no child matched the suffix test. In that case the zoom and
		// centre are left unchanged.
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		
		handleTouchMotion(event);

		return false;
	}		
		
		
	/**
	 * Records the last bounded map: "canada_toporama" or "europe_map". Most other menu choices set
	 * it to "". Menu cases use it to recentre on the waypoint when leaving a map whose box
	 * excludes it. It is saved and restored as "lastMapSelection".
	 */
	private String selectedMap = "openstreetmap";
	
	
	/**
	 * Receives the rotation button itself, whose tag holds the current mode. Each call flips the
	 * tag and the icon. Locking fixes the orientation the screen is in now, and unlocking hands
	 * control back to the sensor.
	 */
	public void handleRotation(View referencedView) {
		ImageView rotationButton = (ImageView) referencedView;
		String deviceMode = (String) rotationButton.getTag();
		
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		// Every rotation other than 0 and 180 degrees is handled as landscape.
		boolean isLandscape = rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180;

		// In portrait, at 0 or 180 degrees, locking requests normal portrait.
		if (!isLandscape) {
			if (deviceMode.equals("allow_rotation")) {
				rotationButton.setTag("dont_allow_rotation");
				rotationButton.setImageResource(R.drawable.dont_rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				rotationButton.setTag("allow_rotation");
				rotationButton.setImageResource(R.drawable.rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		} else {
			if (deviceMode.equals("allow_rotation")) {
				rotationButton.setTag("dont_allow_rotation");
				rotationButton.setImageResource(R.drawable.dont_rotate_screen);
				
				// ROTATION_90 locks to landscape and any other landscape rotation (270) locks to
				// reverse landscape, so the lock keeps the side the device is held on.
				if (rotation == Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			} else {
				rotationButton.setTag("allow_rotation");
				rotationButton.setImageResource(R.drawable.rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Apply the user's language preference.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String language = preferences.getString("language_pref", "system");
		LocaleApplier localeApplier = new LocaleApplier(this);
		localeApplier.apply(language);
		
		// getExtras is dereferenced directly below, so callers must start this activity with
		// extras.
		Bundle bundle = getIntent().getExtras();
		auto_center_on = bundle.getBoolean("autoCenterOn", false);
		int zoom_level = bundle.getInt("zoom_level", 13);
		
		// Saved state overrides the zoom, the auto-centre flag (taken from the saved checked radio
		// id), the MBTiles flag and selectedMap.
		if (savedInstanceState != null) {
			zoom_level = savedInstanceState.getInt("zoom_level", 13);
			auto_center_on = savedInstanceState.getInt("checkedRadioButton") == R.id.auto_center_on;
			usingMbTiles = savedInstanceState.getBoolean("usingMbTiles");
			selectedMap = savedInstanceState.getString("lastMapSelection");
		}
		
		// Result code 2 is returned to the caller unless something later changes it.
		setResult(2);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.osmdroid_map_no_touch_events);
		
		TextView credit = (TextView)findViewById(R.id.open_street_maps_credit);
		mapView = (MapView) findViewById(R.id.mapview);
		rotationControl = (ImageView) findViewById(R.id.rotation_control);
		
		distanceReport = (TextView) findViewById(R.id.distance_report);
		distanceReport.setVisibility(View.VISIBLE);
		// Always four fraction digits, so 1.5 is formatted as "1.5000" with the locale's decimal
		// separator.
		decimalFormat = NumberFormat.getInstance();
		decimalFormat.setMinimumFractionDigits(4);
		decimalFormat.setMaximumFractionDigits(4);
		coordinatePref = preferences.getString("coordinate_pref", "degrees");
		markerAnimationEnabled = preferences.getBoolean("marker_animation_pref", true); 
		unitPref = preferences.getString("unit_pref", "U.S.");

		menuButton = (TextView) findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new MenuOpenListener(this));
		
		radioButtonsHolder = (ViewGroup) findViewById(R.id.radio_buttons_holder);
		trailRadioGroup = (RadioGroup) findViewById(R.id.trail_radio_group);
		if (auto_center_on) {
			trailRadioGroup.check(R.id.auto_center_on);
		}
		// The listener is attached after the initial check, so restoring the checked state does
		// not go through it.
		trailRadioGroup.setOnCheckedChangeListener(new TrailCheckedListener(this));		
		
		fadeHandler = new Handler();
		// The controls fade over 600 ms, and fillAfter keeps the final alpha after each animation.
		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setDuration(600);
		
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setDuration(600);
		
		bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);		
		bearingArrowContainer = (ViewGroup) findViewById(R.id.bearing_arrow_container);
		
		// The 3000 ms arrow fades match the 3000 ms delays that showBearingArrow and
		// revealBearingArrow post.
		arrowFadeOut = new AlphaAnimation(1, 0);
		arrowFadeOut.setDuration(3000);
		arrowFadeOut.setFillAfter(true);
		
		arrowFadeIn = new AlphaAnimation(0, 1);
		arrowFadeIn.setDuration(3000);
		arrowFadeIn.setFillAfter(true);
		
		arrowAnimationSet = new AnimationSet(false);

		String map_pref = preferences.getString("map_pref", "openstreetmap");
		
		// OpenStreetMap is installed first as the base for every preference. The branches below
		// replace the source or add overlays on top of it. For "openstreetmap" or an unrecognised
		// value, nothing further changes.
		applyTileSource(new OpenStreetMapSource(this).getTileSource());
	
		org.osmdroid.tileprovider.MapTileProviderBasic chartOverlay;

		// Most branches call setTileSource on the provider built at 312. Europe instead rebuilds
		// the provider through applyTileSource.
		if (map_pref.equals("worldatlas")) {
			mapView.setTileSource(new WorldAtlasSource(this).getTileSource());
			ChartOverlayHelper.configure(R.id.worldatlas, mapView);
			credit.setText("© Openstreetmap contributors, ESRI");
		} else if (map_pref.equals("cycle")) {
			mapView.setTileSource(new CycleMapSource(this).getTileSource());
			ChartOverlayHelper.configure(R.id.cycle, mapView);
		} else if (map_pref.equals("nasasatellite")) {
			mapView.setTileSource(new NasaSatelliteSource(this).getTileSource());
			ChartOverlayHelper.configure(R.id.nasasatellite, mapView);
			credit.setText("© US Government - NASA");
		} else if (map_pref.equals("usgstopo")) {
			mapView.setTileSource(new UsgsTopoSource(this, false).getTileSource());
			ChartOverlayHelper.configure(R.id.usgstopo, mapView);
			credit.setText("© USGS: The National Map");
		} else if (map_pref.equals("usgstopoimagery")) {
			mapView.setTileSource(new UsgsTopoSource(this, true).getTileSource());
			ChartOverlayHelper.configure(R.id.usgstopoimagery, mapView);
			credit.setText("© USGS: The National Map");
		} else if (map_pref.equals("noaa_nautical_charts")) {
			NoaaChartsSource noaaSource = new NoaaChartsBuilder(this, "NOAA_Charts").getTileSource();
			// The NOAA charts are drawn as a TilesOverlay above the OpenStreetMap base. A loading
			// background colour of 0 keeps unloaded areas transparent so the base shows through.
			chartOverlay = new org.osmdroid.tileprovider.MapTileProviderBasic(this, noaaSource);
			noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartOverlay, this);
			noaaChartsOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(noaaChartsOverlay);
			ChartOverlayHelper.configure(R.id.noaa_nautical_charts, mapView);
			credit.setText("ESRI, NOAA, USGS");
		} else if (map_pref.equals("operational_charts")) {
			OperationalChartsSource operationalSource = new OperationalChartsBuilder(this, "World Operational Charts").getTileSource();
			chartOverlay = new org.osmdroid.tileprovider.MapTileProviderBasic(this, operationalSource);
			operationalChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartOverlay, this);
			operationalChartsOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(operationalChartsOverlay);
		} else if (map_pref.equals("mbtiles")) {
			// This only sets the flag. The archives are loaded at 475, after the marker and scale
			// bar exist.
			usingMbTiles = true;
		} else if (map_pref.equals("hikebike")) {
			switchToHikeBike(credit, false);
		} else if (map_pref.equals("canada_toporama")) {
			mapView.setTileSource(new CanadaTopoSource(this).getTileSource());
			ChartOverlayHelper.configure(R.id.canada_toporama, mapView);
			// Scrolling is limited to canadaBounds. The zoom is clamped so that 18 or more becomes
			// 16 and 0 or less becomes 2.
			mapView.setScrollableAreaLimitDouble(canadaBounds);
			if (zoom_level > 17) {
				zoom_level = 16;
			}
			if (zoom_level < 1) {
				zoom_level = 2;
			}
			credit.setText("© Canadian Government, Toporama");
		} else if (map_pref.equals("europe_map")) {
			EuropeMapSource europeSource = new EuropeMapSource(this);
			applyTileSource(europeSource.getTileSource());
			mapView.setTileSource(europeSource.getTileSource());
			mapView.setScrollableAreaLimitDouble(europeBounds);
			credit.setText("© Openstreetmap contributors, map1.eu");
			if (zoom_level > 17) {
				zoom_level = 16;
			}
			// For Europe, zooms above 17 become 16 and zooms below 5 become 5.
			if (zoom_level < 5) {
				zoom_level = 5;
			}
		}
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);

		// If the caller omits these extras, the 999 defaults carry through to the E6 values and
		// the marker.
		latitude = bundle.getDouble("latitude", 999);
		longitude = bundle.getDouble("longitude", 999);
		myLatitude = bundle.getDouble("myLat", 999);
		myLongitude = bundle.getDouble("myLng", 999);

		// Math.round gives the nearest millionth, for example 45.1234567 becomes 45123456.7 and
		// then 45123457. The long result fits in an int for any coordinate within ±180.
		latitudeE6 = (int) (Math.round(latitude * 1e6));
		longitudeE6 = (int) (Math.round(longitude * 1e6));
		
		waypointName = bundle.getString("name");
		((TextView) findViewById(R.id.map_message)).setText(waypointName);
		
		// The readout is filled at once only when the caller passed a known own position.
		// Otherwise the first GPS fix fills it.
		if (myLatitude != 999 && myLongitude != 999) {
			updateDistanceReport();
		}

		// After recreation the map reopens on the centre saved in onSaveInstanceState, not on the
		// waypoint.
		if (savedInstanceState == null) {
			targetPoint = new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6);
		} else {
			int savedLatitudeE6 = savedInstanceState.getInt("latE6");
			int savedLongitudeE6 = savedInstanceState.getInt("lonE6");
			targetPoint = new org.osmdroid.util.GeoPoint(savedLatitudeE6, savedLongitudeE6);
		}

		if (map_pref.equals("canada_toporama")) {
			selectedMap = "canada_toporama";
			if (!canadaBounds.contains(targetPoint)) {
				// The fallback is a fixed point, in E6 units, at latitude 43.625544 and longitude
				// -79.387391, which lies inside canadaBounds.
				targetPoint = new org.osmdroid.util.GeoPoint(43625544, -79387391);
				showWaypointNotOnMapDialog();
			}
		}

		if (map_pref.equals("europe_map")) {
			selectedMap = "europe_map";
			if (!europeBounds.contains(targetPoint)) {
				// The fallback is a fixed point at latitude 47.366091 and longitude 8.541226,
				// which lies inside europeBounds.
				targetPoint = new org.osmdroid.util.GeoPoint(47366091, 8541226);
				showWaypointNotOnMapDialog();
			}
		}
		
		findViewById(R.id.save_waypoint_from_map).setVisibility(View.INVISIBLE);

		// The zoom is set before the centre, and both happen after the bounds fallbacks above have
		// settled targetPoint.
		mapController = (org.osmdroid.views.MapController) mapView.getController();
		mapController.setZoom(zoom_level);
		mapController.setCenter(targetPoint);

		if (!markerAnimationEnabled) {
			addSplashMarker(mapView, R.drawable.splash_animation, targetPoint, 0, 0);
		}
				
		// Add the marker.
		
		waypointMarker = new org.osmdroid.views.overlay.Marker(mapView);
		// The marker is built from the E6 waypoint, so it stays on the waypoint even when the map
		// centre was restored or moved to a fallback.
		double latCoordinate = (double) latitudeE6 / 1e6;
		double lngCoordinate = (double) longitudeE6 / 1e6;
		String formattedCoords = formatCoordinates(latCoordinate, lngCoordinate);
		waypointMarker.setSnippet(formattedCoords);
		waypointMarker.setTitle(waypointName);		
		waypointMarker.setIcon(getResources().getDrawable(R.drawable.pin2));
		waypointMarker.setPosition(new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6));
		// An anchor of (0.5, 1.0) places the bottom centre of the pin icon on the waypoint.
		waypointMarker.setAnchor(0.5f, 1.0f);
		waypointMarker.setInfoWindowAnchor(0.5f, 0.5f);
		mapView.getOverlays().add(waypointMarker);
		
		mapView.setMapListener(this);
		
		
		// The listener is created here, registered in onResume and removed in onPause.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationListener = new LocationUpdateListener(this, null);
		
		final int sdkVersion = android.os.Build.VERSION.SDK_INT;
		

//      This next section is for creating the scale bar. 
		scaleBarOverlay = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
		final Paint barPaint = new Paint();
		barPaint.setColor(Color.RED);
		scaleBarOverlay.setBarPaint(barPaint);
		scaleBarOverlay.setTextPaint(barPaint);
		scaleBarOverlay.setTextSize(UnitUtils.dpToPixels(14f, this));
		
		// Parse the scale units from the preferences.
		if (unitPref.equals("U.S.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
		} else if (unitPref.equals("S.I.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
		} else {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
		}
		
		scaleBarOverlay.setLineWidth(UnitUtils.dpToPixels(3f, this));

		// Only the latitude scale is drawn.
		scaleBarOverlay.drawLongitudeScale(false);

		mapView.getOverlays().add(scaleBarOverlay);
		
		if (usingMbTiles) {
			// This runs after the base source and overlays are in place, so the archive provider
			// replaces the base and its zoom and centre override those set above.
			loadMbTiles(targetPoint);
		}
		
		// If there is a current NOAA nautical charts or Operational Charts overlay, force the zoom to 9.
		if (mapView.getOverlays().contains(noaaChartsOverlay) || mapView.getOverlays().contains(operationalChartsOverlay)) {
			// This runs after the MBTiles step, so a chart overlay's zoom of 9 wins over any
			// earlier zoom.
			mapView.getController().setZoom(9);
		}
		
		
		// Create the PopupMenu shown by the menu dots.
		final View menuDots = findViewById(R.id.menu_dots);
		// The popup is anchored to the three-dot view, and the dot listener receives it to show
		// it.
		PopupMenu popupMenu = new PopupMenu(this, menuDots);
		popupMenu.inflate(R.menu.exit_popup_menu);					
		popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener(this));
		menuDots.setOnClickListener(new MenuDotsClickListener(this, popupMenu));

		final ViewGroup mapParent = (ViewGroup) findViewById(R.id.map_parent);
		// The listener removes itself on its first call, so it runs once after the first layout.
		mapParent.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this, mapParent));		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.osm_map_menu, menu);
		
		// We look for mbtiles on the SD card. If we have any, we create a menu item
		// so the user can load them onto the map.
		boolean mbTilesExist = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File myDir = new File(
					Environment
							.getExternalStoragePublicDirectory("Polaris_Navigation/"),
					"mbtiles");
			if ((myDir.list() != null && myDir.list().length != 0)) {
				for (String fileName : myDir.list()) {
					if (fileName.endsWith("mbtiles")
							|| fileName.endsWith("MBTILES")) {
						mbTilesExist = true;
						break;
					}
				}
			}
		}
		if (mbTilesExist) {
			// Item id 59340 is the value matched by the first case of onOptionsItemSelected. Using
			// menu.size() as the order places the item last.
			menu.add(0, 59340, menu.size(), getString(R.string.mbTiles));
		}
		
		
        
		// If the user has downloaded maps, we want to inflate the 'Downloaded Maps' selection.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File directory = new File(
					Environment.getExternalStorageDirectory() + "/Polaris_Navigation/Maps");
			// Each file name in the Maps folder is looked up among the catalogue's values. Names
			// that are not in the catalogue are ignored.
			String[] children = directory.list();
			if (children != null && children.length > 0) {
				// This list is rebuilt here, and onOptionsItemSelected checks it before its switch
				// because these ids are catalogue keys, not R.id values.
				downloadedMapIds = new ArrayList<Integer>();
				int numberOfMaps = children.length;
				HashMap mapIds = DownloadedMapCatalog.getMapFileNames();
				int realNumberOfMaps = 0;
				Integer mapId;
				for (int i = 0; i < numberOfMaps; i++) {
					mapId = findMapIdByName(mapIds, children[i]);
					if (mapId != null) {
						realNumberOfMaps++;
						downloadedMapIds.add(mapId);
					}
				}
				if (realNumberOfMaps > 0) {
					// The static entry is replaced only when at least one catalogued map is
					// present. Otherwise it stays and opens the no-maps dialog.
					menu.removeItem(R.id.downloadedmaps);					
					SubMenu subMenu = menu.addSubMenu(0, R.string.downloaded_maps,
							menu.size(), R.string.vector_maps);
					int menuItemNumber = 0;
					for (Integer id : downloadedMapIds) {
						menuItemNumber = id;
						// The map id is used both as the item id and, through the int-title
						// overload of add, as the title's string resource id.
						subMenu.add(0, menuItemNumber, subMenu.size(), menuItemNumber);
					}
				}
			}
		}
        return true;
	}
	
	private NumberFormat decimalFormat;
	org.osmdroid.views.overlay.ScaleBarOverlay scaleBarOverlay;

	private ArrayList<Integer> downloadedMapIds;

	private LocationManager locationManager;

	private double latitude = 999;
	private double longitude = 999;

	String unitPref = "U.S.";
	
	long lastUpdateTime = 0;
	private LocationUpdateListener locationListener;
	
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downloadedMapIds != null) {
			downloadedMapIds.clear();
		}
		if (fadeHandler != null && hideRunnable != null) {
			fadeHandler.removeCallbacks(hideRunnable);
		}
		
		if (arrowHideHandler != null && arrowHideRunnable != null) {
			arrowHideHandler.removeCallbacks(arrowHideRunnable);
		}
		
		if (arrowShowHandler != null && arrowShowRunnable != null) {
			arrowShowHandler.removeCallbacks(arrowShowRunnable);
		}
		
		if (mapView != null && mapView.getOverlays() != null) {
			detachTileOverlays();
			mapView.getOverlays().clear();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids of downloaded maps are tested first. A match saves "downloadedmaps" and the file
		// name as the map preference, then starts MapsforgeViewWaypoint with the raw intent
		// coordinates and the own position, and finishes this activity.
		if (downloadedMapIds != null && downloadedMapIds.size() > 0) {
			int menuItemId = 0;
			for (Integer id : downloadedMapIds) {
				menuItemId = id;
				if (item.getItemId() == menuItemId) {
					String mapName = (String) DownloadedMapCatalog.getMapFileNames().get(menuItemId);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("map_pref", "downloadedmaps")
							.putString("map_name", mapName);
					editor.commit();
					Intent intent = new Intent(this, MapsforgeViewWaypoint.class);
					Bundle bundle = new Bundle();
					bundle.putDouble("latitude", latitude);
					bundle.putDouble("longitude", longitude);
					bundle.putDouble("myLat", myLatitude);
					bundle.putDouble("myLng", myLongitude);
					bundle.putString("mapName", mapName);
					bundle.putString("name", waypointName); 
					bundle.putBoolean("autoCenterOn", auto_center_on);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					return super.onOptionsItemSelected(item);
				}
			}
		}
		
		SharedPreferences.Editor editor;
		
		 TextView credit = (TextView) findViewById(R.id.open_street_maps_credit);
		// Most tile cases follow the same pattern. They clear the scroll limit, install the
		// source, save "map_pref" and set the credit. They detach, remove and null the three
		// overlay fields. If the previous bounded map's box excludes the waypoint, they recentre
		// on it. Finally they set selectedMap.
		switch (item.getItemId()) {
		case 59340:
			// Load MbTiles if they exist.
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			editor = preferences.edit();
			editor.putString("map_pref", "mbtiles");
			editor.commit();
			usingMbTiles = true;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			// The archives are loaded against the waypoint, so the centring rules in loadMbTiles
			// compare the archive box with it.
			loadMbTiles(new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6));
			mapView.invalidate();
			mapView.getController().scrollBy(1, 1);
			credit.setText("© OpenStreetMap contributors");
			
			detachTileOverlays();
			List overlays5 = mapView.getOverlays();
			if (overlays5 != null) {
				if (noaaChartsOverlay != null) {
					overlays5.remove(noaaChartsOverlay);
				}
				
				if (operationalChartsOverlay != null) {
					overlays5.remove(operationalChartsOverlay);
				}
				
				if (hikeBikeOverlay != null) {
					overlays5.remove(hikeBikeOverlay);
				}
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			// Clearing selectedMap means later menu choices skip the bounded-map recentring.
			selectedMap = "";
			break;
		case R.id.hikebike:
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
			switchToHikeBike(credit, true);
			
			final org.osmdroid.util.GeoPoint hike_bike_point = new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6);				
			if (selectedMap.equals("canada_toporama")) {
				if (!canadaBounds.contains(hike_bike_point)) {
					mapView.getController().setCenter(hike_bike_point);
				}
			}
			
			if (selectedMap.equals("europe_map")) {
				if (!europeBounds.contains(hike_bike_point)) {
					mapView.getController().setCenter(hike_bike_point);
				}
			}
			
			break;
		case R.id.googlemap:
			editor = preferences.edit();
			editor.putString("map_pref", "googlemap")
					.commit();
			Bundle bundle = new Bundle();
			bundle.putDouble("latitude", (double) latitudeE6 / 1e6);
			bundle.putDouble("longitude", (double) longitudeE6 / 1e6);
			bundle.putDouble("myLat", myLatitude);
			bundle.putDouble("myLng", myLongitude);
			bundle.putString("name", waypointName); 
			// The zoom handed to ViewWaypointII is increased by getDensityScale, so zoom 12 on a
			// density-2.0 screen is sent as 14.
			int zoomLevel = mapView.getZoomLevel();
			bundle.putInt("zoom_level",
					zoomLevel + getDensityScale());
			bundle.putBoolean("autoCenterOn", auto_center_on);
			Intent intent = new Intent(this, ViewWaypointII.class);
			intent.putExtras(bundle);
			startActivity(intent);
			// The activity finishes after handing off, so the new map replaces this one.
			finish();
			break;
		case R.id.openstreetmap:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			applyTileSource(new OpenStreetMapSource(this).getTileSource());
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "openstreetmap");
			editor.commit();
			showBearingArrow();
			credit.setText("© OpenStreetMap contributors");
			
			detachTileOverlays();
			List overlays = mapView.getOverlays();
			if (overlays != null) {
				if (noaaChartsOverlay != null) {
					overlays.remove(noaaChartsOverlay);
				}
				
				if (operationalChartsOverlay != null) {
					overlays.remove(operationalChartsOverlay);
				}
				
				if (hikeBikeOverlay != null) {
					overlays.remove(hikeBikeOverlay);
				}
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			
			
			final org.osmdroid.util.GeoPoint openStreetMapPoint = new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6);				
			if (selectedMap.equals("canada_toporama")) {
				if (!canadaBounds.contains(openStreetMapPoint)) {
					mapView.getController().setCenter(openStreetMapPoint);
				}
			}
			
			if (selectedMap.equals("europe_map")) {
				if (!europeBounds.contains(openStreetMapPoint)) {
					mapView.getController().setCenter(openStreetMapPoint);
				}
			}
			
			selectedMap = "";
			break;
		case R.id.cycle:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			applyTileSource(new CycleMapSource(this).getTileSource());
			ChartOverlayHelper.configure(R.id.cycle, mapView);
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "cycle");
			editor.commit();
			showBearingArrow();
			credit.setText("© OpenStreetMap contributors");
			
			detachTileOverlays();
			List overlays3 = mapView.getOverlays();
			if (overlays3 != null) {
				if (noaaChartsOverlay != null) {
					overlays3.remove(noaaChartsOverlay);
				}
				
				if (operationalChartsOverlay != null) {
					overlays3.remove(operationalChartsOverlay);
				}
				
				if (hikeBikeOverlay != null) {
					overlays3.remove(hikeBikeOverlay);
				}
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			
			
			org.osmdroid.util.GeoPoint cyclePoint = new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6);
			if (selectedMap.equals("canada_toporama")) {
				if (!canadaBounds.contains(cyclePoint)) {
					mapView.getController().setCenter(cyclePoint);
				}
			}
			
			if (selectedMap.equals("europe_map")) {
				if (!europeBounds.contains(cyclePoint)) {
					mapView.getController().setCenter(cyclePoint);
				}
			}	
			
			selectedMap = "";
			break;
		case R.id.noaa_nautical_charts:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "noaa_nautical_charts");
			editor.commit();
			showBearingArrow();
			credit.setText("© ESRI, NOAA, USGS");

			// This chart case empties the whole overlay list, including the marker and scale bar.
			// It re-adds the chart first, then the scale bar, then the marker, so the chart is
			// drawn beneath them. View-based markers such as the flashing position are not in this
			// list and are kept.
			detachTileOverlays();
			List overlays6 = mapView.getOverlays();
			overlays6.clear();
			
			operationalChartsOverlay = null;
			hikeBikeOverlay = null;
			NoaaChartsSource source2 = new NoaaChartsBuilder(this, "NOAA_Charts").getTileSource();
			org.osmdroid.tileprovider.MapTileProviderBasic chartOverlay2 =  new org.osmdroid.tileprovider.MapTileProviderBasic(this, source2);		
			noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartOverlay2, this);
			noaaChartsOverlay.setLoadingBackgroundColor(0);
			overlays6.add(noaaChartsOverlay);
			ChartOverlayHelper.configure(R.id.noaa_nautical_charts, mapView);

			if (scaleBarOverlay != null) {
				overlays6.add(scaleBarOverlay);
			}
			
			if (waypointMarker != null) {
				overlays6.add(waypointMarker);
			}
			
			// When coming from the Europe map, the base becomes USGS topo. In every other case the
			// previous base stays under the chart.
			if (selectedMap.equals("europe_map")) {
				UsgsTopoSource source3 = new UsgsTopoSource(this, false);
				applyTileSource(source3.getTileSource());
				mapView.setTileSource(source3.getTileSource());
			}
			
			org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6);
			if (selectedMap.equals("canada_toporama")) {
				if (!canadaBounds.contains(point)) {
					mapView.getController().setCenter(point);
				}
			}
			
			if (selectedMap.equals("europe_map")) {
				if (!europeBounds.contains(point)) {
					mapView.getController().setCenter(point);
				}
			}


			selectedMap = "";
			break;
		case R.id.operational_charts:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "operational_charts");
			editor.commit();
			showBearingArrow();
			credit.setText("© ESRI, NOAA, USGS");

			detachTileOverlays();
			List overlays7 = mapView.getOverlays();
			overlays7.clear();
			
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			OperationalChartsSource source4 = new OperationalChartsBuilder(this, "World Operational Charts").getTileSource();
			org.osmdroid.tileprovider.MapTileProviderBasic chartOverlay3 =  new org.osmdroid.tileprovider.MapTileProviderBasic(this, source4);		
			operationalChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartOverlay3, this);
			operationalChartsOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(operationalChartsOverlay);

			if (scaleBarOverlay != null) {
				overlays7.add(scaleBarOverlay);
			}
			
			if (waypointMarker != null) {
				overlays7.add(waypointMarker);
			}
			
			// The base is reset to OpenStreetMap and centred on the waypoint only when the
			// previous bounded map's box excludes the waypoint. Only in that case is selectedMap
			// cleared.
			if ((selectedMap.equals("canada_toporama") && !canadaBounds.contains(latitudeE6 / 1E6, longitudeE6 / 1E6)) || (selectedMap.equals("europe_map") && !europeBounds.contains(latitudeE6 / 1E6, longitudeE6 / 1E6))) {
				OpenStreetMapSource source5 = new OpenStreetMapSource(this);
				applyTileSource(source5.getTileSource());
				mapView.setTileSource(source5.getTileSource());
			    mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6));
				selectedMap = "";
			}
			
			break;
		case R.id.canada_toporama:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			applyTileSource(new CanadaTopoSource(this).getTileSource());
			ChartOverlayHelper.configure(R.id.canada_toporama, mapView);
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "canada_toporama");
			editor.commit();
			showBearingArrow();
			credit.setText("© Canadian Government, Toporama");

			detachTileOverlays();
			List overlays2 = mapView.getOverlays();
			if (overlays2 != null) {
				if (noaaChartsOverlay != null) {
					overlays2.remove(noaaChartsOverlay);
				}
				
				if (operationalChartsOverlay != null) {
					overlays2.remove(operationalChartsOverlay);
				}
				
				if (hikeBikeOverlay != null) {
					overlays2.remove(hikeBikeOverlay);
				}
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			
			// Integer E6 values divided by 1E6 give double degrees, for example 45500000 / 1E6 =
			// 45.5.
			if (!canadaBounds.contains(latitudeE6 / 1E6, longitudeE6 / 1E6)) {
				mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(43625544, -79387391));
				showWaypointNotOnMapDialog();
			}
			// The zoom is clamped into the Canada map's range, with above 17 becoming 16 and below
			// 1 becoming 3.
			if (mapView.getZoomLevel() > 17) {
				mapView.getController().setZoom(16);
			}

			if (mapView.getZoomLevel() < 1) {
				mapView.getController().setZoom(3);
			}
			
			// When switching from Europe to Canada with the waypoint inside Canada, the map moves
			// to the waypoint.
			if (selectedMap.equals("europe_map")) {
				if (canadaBounds.contains(latitudeE6 / 1E6, longitudeE6 / 1E6)) {
					mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6));
				}
			}

			// The limit cleared at the top of this case is applied again only after the centre and
			// zoom are settled.
			mapView.setScrollableAreaLimitDouble(canadaBounds);
			selectedMap = "canada_toporama";
			break;
			
		case R.id.europe_map:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			applyTileSource(new EuropeMapSource(this).getTileSource());
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "europe_map");
			editor.commit();
			showBearingArrow();
			credit.setText("© Openstreetmap contributors, Map1.eu");

			detachTileOverlays();
			List overlays4 = mapView.getOverlays();
			if (overlays4 != null) {
				if (noaaChartsOverlay != null) {
					overlays4.remove(noaaChartsOverlay);
				}
				
				if (operationalChartsOverlay != null) {
					overlays4.remove(operationalChartsOverlay);
				}
				
				if (hikeBikeOverlay != null) {
					overlays4.remove(hikeBikeOverlay);
				}
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			
			// If the waypoint lies outside Europe, the map centres on the same fixed Europe point
			// used in onCreate and shows the not-on-map dialog.
			if (!europeBounds.contains(latitudeE6 / 1E6, longitudeE6 / 1E6)) {
				mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(47366091, 8541226));
				showWaypointNotOnMapDialog();
			}
			if (mapView.getZoomLevel() > 17) {
				mapView.getController().setZoom(16);
			}

			if (mapView.getZoomLevel() < 1) {
				mapView.getController().setZoom(3);
			}
			
			if (selectedMap.equals("canada_toporama")) {
				if (europeBounds.contains(latitudeE6 / 1E6, longitudeE6 / 1E6)) {
					mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6));
				}
			}

			mapView.setScrollableAreaLimitDouble(europeBounds);
			selectedMap = "europe_map";
			
			break;
		case R.id.worldatlas:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			applyTileSource(new WorldAtlasSource(this).getTileSource());
			ChartOverlayHelper.configure(R.id.worldatlas, mapView);
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "worldatlas");
			editor.commit();
			showBearingArrow();
			credit.setText("© OpenStreetMap contributors, ESRI");
			
			detachTileOverlays();
			List overlays8 = mapView.getOverlays();
			if (overlays8 != null) {
				if (noaaChartsOverlay != null) {
					overlays8.remove(noaaChartsOverlay);
				}
				
				if (operationalChartsOverlay != null) {
					overlays8.remove(operationalChartsOverlay);
				}
				
				if (hikeBikeOverlay != null) {
					overlays8.remove(hikeBikeOverlay);
				}
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			
			
			org.osmdroid.util.GeoPoint worldAtlasPoint = new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6);
			if (selectedMap.equals("canada_toporama")) {
				if (!canadaBounds.contains(worldAtlasPoint)) {
					mapView.getController().setCenter(worldAtlasPoint);
				}
			}
			
			if (selectedMap.equals("europe_map")) {
				if (!europeBounds.contains(worldAtlasPoint)) {
					mapView.getController().setCenter(worldAtlasPoint);
				}
			}	
			
			selectedMap = "";
			break;
		case R.id.nasasatellite:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			applyTileSource(new NasaSatelliteSource(this).getTileSource());
			ChartOverlayHelper.configure(R.id.nasasatellite, mapView);
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "nasasatellite");
			editor.commit();
			showBearingArrow();
			credit.setText("© US Government - NASA");
			
			detachTileOverlays();
			List overlays9 = mapView.getOverlays();
			if (overlays9 != null) {
				if (noaaChartsOverlay != null) {
					overlays9.remove(noaaChartsOverlay);
				}
				
				if (operationalChartsOverlay != null) {
					overlays9.remove(operationalChartsOverlay);
				}
				
				if (hikeBikeOverlay != null) {
					overlays9.remove(hikeBikeOverlay);
				}
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			
			org.osmdroid.util.GeoPoint nasaPoint = new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6);
			if (selectedMap.equals("canada_toporama")) {
				if (!canadaBounds.contains(nasaPoint)) {
					mapView.getController().setCenter(nasaPoint);
				}
			}
			
			if (selectedMap.equals("europe_map")) {
				if (!europeBounds.contains(nasaPoint)) {
					mapView.getController().setCenter(nasaPoint);
				}
			}	
			
			selectedMap = "";
			break;
			
		case R.id.usgstopo:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			applyTileSource(new UsgsTopoSource(this,false).getTileSource());
			ChartOverlayHelper.configure(R.id.usgstopo, mapView);
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "usgstopo");
			editor.commit();
			credit.setText("© USGS: The National Map");
			
			detachTileOverlays();
			List overlays10 = mapView.getOverlays();
			if (overlays10 != null) {
				if (noaaChartsOverlay != null) {
					overlays10.remove(noaaChartsOverlay);
				}
				
				if (operationalChartsOverlay != null) {
					overlays10.remove(operationalChartsOverlay);
				}
				
				if (hikeBikeOverlay != null) {
					overlays10.remove(hikeBikeOverlay);
				}
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			
			org.osmdroid.util.GeoPoint usgsTopoEuropePoint = new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6);
			if (selectedMap.equals("canada_toporama")) {
				if (!canadaBounds.contains(usgsTopoEuropePoint)) {
					mapView.getController().setCenter(usgsTopoEuropePoint);
				}
			}
			
			if (selectedMap.equals("europe_map")) {
				if (!europeBounds.contains(usgsTopoEuropePoint)) {
					mapView.getController().setCenter(usgsTopoEuropePoint);
				}
			}	
			
			selectedMap = "";
			break;	
			
		case R.id.usgstopoimagery:
			usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			applyTileSource(new UsgsTopoSource(this,true).getTileSource());
			ChartOverlayHelper.configure(R.id.usgstopoimagery, mapView);
			mapView.getController().scrollBy(1,1);
			editor = preferences.edit();
			editor.putString("map_pref", "usgstopoimagery");
			editor.commit();
			credit.setText("© USGS: The National Map");
			
			detachTileOverlays();
			List overlays11 = mapView.getOverlays();
			if (overlays11 != null) {
				if (noaaChartsOverlay != null) {
					overlays11.remove(noaaChartsOverlay);
				}
				
				if (operationalChartsOverlay != null) {
					overlays11.remove(operationalChartsOverlay);
				}
				
				if (hikeBikeOverlay != null) {
					overlays11.remove(hikeBikeOverlay);
				}
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
			
			org.osmdroid.util.GeoPoint usgsTopoImageryPoint = new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6);
			if (selectedMap.equals("canada_toporama")) {
				if (!canadaBounds.contains(usgsTopoImageryPoint)) {
					mapView.getController().setCenter(usgsTopoImageryPoint);
				}
			}
			
			if (selectedMap.equals("europe_map")) {
				if (!europeBounds.contains(usgsTopoImageryPoint)) {
					mapView.getController().setCenter(usgsTopoImageryPoint);
				}
			}	
			
			selectedMap = "";
			break;
			
		case R.id.downloadedmaps:
			// This is reached only while the static entry is still in the menu, meaning no
			// catalogued maps were found. The dialog's buttons either dismiss it or open the map
			// downloader.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.app_name);
			alert.setMessage(R.string.there_are_no_maps);
			alert.setNegativeButton(R.string.no, new NoMapsNegativeListener(this));
			alert.setPositiveButton(R.string.ok, new NoMapsPositiveListener(this));
			alert.show();
			break;
		
		}
		
		// Every switch case falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Chooses the output by the "coordinate_pref" value. The three grid formats fall back to plain
	 * degrees when conversion fails. An unrecognised preference returns an empty string.
	 */
	public String formatCoordinates(double latitude, double longitude) {
		String latLabel = getResources().getString(R.string.latitude_label);
		String lngLabel = getResources().getString(R.string.longitude_label);
		String formattedCoords = "";

		if (coordinatePref.equals("degminsec")) {
			String latCoord = Location.convert(latitude, Location.FORMAT_SECONDS);
			String lngCoord = Location.convert(longitude, Location.FORMAT_SECONDS);
			formattedCoords = latLabel + " " + latCoord + "\n" + lngLabel + " " + lngCoord + "\n(WGS84)";
		} else if (coordinatePref.equals("degmin")) {
			String latCoord = Location.convert(latitude, Location.FORMAT_MINUTES);
			String lngCoord = Location.convert(longitude, Location.FORMAT_MINUTES);
			formattedCoords = latLabel + " " + latCoord + "\n" + lngLabel + " " + lngCoord + "\n(WGS84)";
		} else if (coordinatePref.equals("degrees")) {
			// Rounding to six places, for example 43.12345678 becomes 43123456.78, then 43123457,
			// then 43.123457.
			formattedCoords = latLabel + " " + Math.round(latitude * 1E6) / 1E6 + "°\n" + lngLabel + " " + Math.round(longitude * 1E6) / 1E6 + "°\n(WGS84)";
		} else if (coordinatePref.equals("mgrs")) {
			try {
				// Line breaks in the library's MGRS text are removed so it fits on one line of the
				// snippet.
				formattedCoords = "MGRS" + "\n" + geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(geo.coords.conversion.core.Angle.fromDegrees(latitude), geo.coords.conversion.core.Angle.fromDegrees(longitude)).toString().replace("\n", "");
			} catch (Exception e) {
				formattedCoords = latLabel + " " + Math.round(latitude * 1E6) / 1E6 + "°\n" + lngLabel + " " + Math.round(longitude * 1E6) / 1E6 + "°\n(WGS84)";
			}
		} else if (coordinatePref.equals("utm")) {
			try {
				geo.coords.conversion.core.Angle lat = geo.coords.conversion.core.Angle.fromDegrees(latitude);
				geo.coords.conversion.core.Angle lng = geo.coords.conversion.core.Angle.fromDegrees(longitude);
				// The UTM zone is taken from the MGRS conversion of the same point, then passed to
				// the UTM conversion.
				formattedCoords = "UTM\n" + geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(lat, lng).zone, lat, lng, false).toString();
			} catch (Exception e) {
				formattedCoords = latLabel + " " + Math.round(latitude * 1E6) / 1E6 + "°\n" + lngLabel + " " + Math.round(longitude * 1E6) / 1E6 + "°\n(WGS84)";
			}
		} else if (coordinatePref.equals("osgr")) {
			boolean performedConversion = false;
			geo.OsGridReference gridRef = null;
			try {
				// The WGS84 point is converted to the British datum before the grid reference is
				// taken. An IllegalArgumentException or a null result leads to the degrees text
				// below.
				geo.LatLonPoint gbCoords = geo.LatLonPoint.fromWgs84(latitude, longitude);
				gbCoords.convertDatum();
				gridRef = gbCoords.toGridReference();
				performedConversion = true;
			} catch (IllegalArgumentException e) {

			}

			if (!performedConversion || gridRef == null) {
				formattedCoords = latLabel + " " + Math.round(latitude * 1E6) / 1E6 + "°\n" + lngLabel + " " + Math.round(longitude * 1E6) / 1E6 + "°\n(WGS84)";
			} else {
				double easting = gridRef.getEasting();
				double northing = gridRef.getNorthing();
				int easting_int = (int) (double) Math.round(easting);
				int northing_int = (int) (double) Math.round(northing);
				String enEasting = String.valueOf(easting_int);
				String enNorthing = String.valueOf(northing_int);
				formattedCoords = gridRef.format(geo.OsGridReference.Precision.TEN_DIGITS);
				// The output is a header line, then whole-metre northing and easting in that
				// order, then the ten-digit grid reference.
				formattedCoords = "OSGS" + "\n" + enNorthing + ", " + enEasting + "\n" + formattedCoords;
			}
		}
		return formattedCoords;
	}

	/**
	 * Shared by onCreate and the menu. invalidateTrail decides whether the bearing arrow is
	 * reshown: onCreate passes false, and onResume shows the arrow anyway. The hike and bike
	 * overlay is rebuilt after the other overlays are removed.
	 */
	private void switchToHikeBike(TextView credit, boolean invalidateTrail) {
		usingMbTiles = false;
		
		applyTileSource(new HikeBikeSource(this).getTileSource());
		if (invalidateTrail) {
			showBearingArrow();
		}
		mapView.getController().scrollBy(1, 1);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("map_pref", "hikebike");
		editor.commit();
		credit.setText("© OpenStreetMap contributors");

		detachTileOverlays();
		List overlays = mapView.getOverlays();
		if (overlays != null) {
			if (noaaChartsOverlay != null) {
				overlays.remove(noaaChartsOverlay);
			}

			if (operationalChartsOverlay != null) {
				overlays.remove(operationalChartsOverlay);
			}

			if (hikeBikeOverlay != null) {
				overlays.remove(hikeBikeOverlay);
			}
		}

		operationalChartsOverlay = null;
		noaaChartsOverlay = null;
		
		HikeBikeOverlayTileSource source = new HikeBikeOverlaySource(this).getTileSource();
		org.osmdroid.tileprovider.MapTileProviderBasic chartOverlay = new org.osmdroid.tileprovider.MapTileProviderBasic(this, source);
		hikeBikeOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartOverlay, this);
		hikeBikeOverlay.setLoadingBackgroundColor(0);
		// The overlay is appended last, so it is drawn after the marker and scale bar already in
		// the list.
		overlays.add(hikeBikeOverlay);
	}

	@Override
	public void onPause() {
		super.onPause();	
		// GPS updates stop while the activity is paused, and onResume requests them again.
		locationManager.removeUpdates(locationListener); 
		gpsActive = false;
	}
	
	SharedPreferences preferences;
	
	@Override
	public void onResume() {
		super.onResume();
		
		// An event with every argument 0 has action ACTION_DOWN. Because lastTouchTime is then far
		// more than 2750 ms old, the controls fade in and their hide is scheduled, just as for a
		// real first touch.
		MotionEvent motionEvent = MotionEvent.obtain(0, 0, 0, 0, 0, 0);
		handleTouchMotion(motionEvent);
		
		// The preference is stored as a string, for example "1000" gives 1000 ms between updates.
		gpsSamplingFrequency = Integer.parseInt(preferences.getString("gps_sampling_frequency_pref", "1000"));
		
		bearingArrowContainer.setVisibility(View.VISIBLE);
		showBearingArrow();

//		This next section turns on the GPS receiver. Any failure is ignored.
		try {
			// A minimum distance of 0 means fixes are limited only by time.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsSamplingFrequency, 0, locationListener);	
		} catch (Exception e) {
        }   										
		
	}

	/* --------------------------- onSaveInstanceState ---------------------------- */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves what onCreate restores: the zoom, the checked radio id (-1 when none), the MBTiles
		// flag, selectedMap and the current map centre in E6.
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			outState.putInt("zoom_level", mapView.getZoomLevel());
			outState.putInt("checkedRadioButton", trailRadioGroup.getCheckedRadioButtonId());
			outState.putBoolean("usingMbTiles", usingMbTiles);
			outState.putString("lastMapSelection", selectedMap);
			org.osmdroid.util.GeoPoint center = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
			outState.putInt("latE6", center.getLatitudeE6());
			outState.putInt("lonE6", center.getLongitudeE6());
		}
	}
	
	@Override
	public void openOptionsMenu() {
		// On screens whose size bits exceed "large", the configuration's screenLayout is set to
		// "large" only for the superclass call and then restored. Smaller screens open the menu
		// unchanged.
		Configuration config = getResources().getConfiguration();
		int originalScreenLayout = config.screenLayout;
		if ((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
	
	
	/**
	 * True while MBTiles archives drive the map. It is saved with the instance state, and onCreate
	 * reloads the archives when it is restored as true.
	 */
	private boolean usingMbTiles = false;

	/**
	 * The raw intent coordinates of the waypoint are used here, not the E6 copies. For S.I., 12345
	 * m becomes 1234.5, rounds to 1235 and gives 12.35 km. For U.S. the same distance gives 767
	 * hundredths, so 7.67 mi.
	 */
	final void updateDistanceReport() {
		if (mapView != null && distanceReport != null) {
			if (myLatitude != 999 && myLongitude != 999) {
				final double complaintLatitude = latitude;
				final double complaintLongitude = longitude;
				double rawDistanceInMeters = GeoUtils.distance(myLatitude, myLongitude, complaintLatitude, complaintLongitude);
				String bearingLabel = formatBearing(myLatitude, myLongitude, complaintLatitude, complaintLongitude);
				if (unitPref.equals("S.I.")) {
					double distance = Math.round(rawDistanceInMeters * 100 / 1000);   // Distance in km, rounded to two decimals.
					double distanceInKm = distance / 100d;
					distanceReport.setText(distanceInKm + " km, " + "   " + bearingLabel);
					return;
				} else if (unitPref.equals("U.S.")) {
					double distance = Math.round(rawDistanceInMeters * 0.000621371 * 100);   // Distance in miles, rounded to two decimals.
					double distanceInMi = distance / 100d;
					distanceReport.setText(distanceInMi + " mi, " + "   " + bearingLabel);
					return;
				} else {
					double distance = Math.round(rawDistanceInMeters * 0.000539957 * 100);   // Distance in nautical miles, rounded to two decimals.
					double distanceInNauticalMiles = distance / 100d;
					distanceReport.setText(distanceInNauticalMiles + " M, " + "   " + bearingLabel);
					return;
				}
			}
		}
	}

	
	/**
	 * The OK button's listener is PositionDialogOkListener. The dialog is shown whenever a chosen
	 * map does not cover the waypoint.
	 */
	private void showWaypointNotOnMapDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.current_position);
		alert.setMessage(R.string.waypoint_not_on_map_abbrev);
		alert.setPositiveButton(R.string.ok, new PositionDialogOkListener(this));
		alert.show();			
	}

	public String formatBearing(double myLatitude,
			double myLongitude, double complaintLatitude,
			double complaintLongitude) {
		// The bearing is rounded to whole degrees but kept as a double, so 123.6 is shown as
		// "124.0°".
		double degrees = (double) Math.round(GeoUtils.bearing(myLatitude, myLongitude,
				complaintLatitude, complaintLongitude));

		return degrees + "°";
	}
	
	
	
	
	
	
	
	//This next method is for handling the bearing arrow.
	/*------------------------- showBearingArrow ------------------------------*/
	private RotateAnimation bearingRotation;
	private AlphaAnimation arrowFadeOut;
	AnimationSet arrowAnimationSet;
	private AlphaAnimation arrowFadeIn;
	/**
	 * The rotation from bearing to bearing holds the arrow at the current bearing while the 3000
	 * ms fade-out plays. Any earlier hide task is cancelled, so only one is pending, and
	 * ArrowHideTask runs 3000 ms later.
	 */
	public void showBearingArrow() {
		bearingArrow.setVisibility(View.VISIBLE);
		RotateAnimation rotation = new RotateAnimation(bearing, bearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setFillAfter(true);
		rotation.setFillEnabled(true);
		rotation.setFillBefore(true);
		arrowAnimationSet = new AnimationSet(false);
		arrowAnimationSet.setFillAfter(true);
		arrowAnimationSet.addAnimation(rotation);
		arrowAnimationSet.addAnimation(arrowFadeOut);
		bearingArrow.startAnimation(arrowAnimationSet);
		
		if (arrowHideHandler != null && arrowHideRunnable != null) {
			arrowHideHandler.removeCallbacks(arrowHideRunnable);
		}
		
		arrowHideRunnable = new ArrowHideTask(this, bearingArrow);
		arrowHideHandler.postDelayed(arrowHideRunnable, 3000);		
	}
	
	/**
	 * The mirror of showBearingArrow with a fade-in. After 3000 ms, ArrowShowTask calls
	 * showBearingArrow, so the arrow fades in and then out again.
	 */
	public void revealBearingArrow() {
		bearingArrow.setVisibility(View.VISIBLE);
		RotateAnimation rotation = new RotateAnimation(bearing, bearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setFillAfter(true);
		rotation.setFillEnabled(true);
		rotation.setFillBefore(true);
		arrowAnimationSet = new AnimationSet(false);
		arrowAnimationSet.setFillAfter(true);
		arrowAnimationSet.addAnimation(rotation);
		arrowAnimationSet.addAnimation(arrowFadeIn);
		bearingArrow.startAnimation(arrowAnimationSet);
		
		if (arrowShowHandler != null && arrowShowRunnable != null) {
			arrowShowHandler.removeCallbacks(arrowShowRunnable);
		}
		
		arrowShowRunnable = new ArrowShowTask(this);
		arrowShowHandler.postDelayed(arrowShowRunnable, 3000);		
	}

	/**
	 * Repeats onCreate's unit choice for the existing scale bar. It returns early when the bar has
	 * not been built yet.
	 */
	public void refreshScaleBar() {
		if (scaleBarOverlay == null) {
			return;
		}

		// Parse the scale units from the preferences.
		if (unitPref.equals("U.S.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
		} else if (unitPref.equals("S.I.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
		} else {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
		}
	}

	// Refreshes the coordinate text shown by the waypoint marker.
	public void updateMarkerPosition() {
		if (waypointMarker == null) {
			return;
		}

		// The info window is closed before the snippet changes and reopened after, so it appears
		// with the text in the current coordinate format.
		waypointMarker.closeInfoWindow();
		double latCoordinate = (double) latitudeE6 / 1e6;
		double lngCoordinate = (double) longitudeE6 / 1e6;
		String formattedCoords = formatCoordinates(latCoordinate, lngCoordinate);
		waypointMarker.setSnippet(formattedCoords);
		waypointMarker.showInfoWindow();
	}

	/**
	 * Drives control visibility. A touch down, a drag of more than 4 pixels on either axis, or a
	 * release while visible each restart a 2750 ms hide timer. Only the first two can fade hidden
	 * controls back in.
	 */
	public void handleTouchMotion(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			previousTouchTime = lastTouchTime;
			lastTouchTime = SystemClock.elapsedRealtime();
			// A down event acts only if the previous down was more than 2750 ms earlier. Downs at
			// 10000 and 12000 ms differ by 2000 and are ignored. A further down at 15000 ms
			// differs by 3000 and acts.
			if (lastTouchTime - previousTouchTime > 2750) {
				if (fadeHandler != null && hideRunnable != null) {
					fadeHandler.removeCallbacks(hideRunnable);
				}

				if (!controlsVisible) {
					radioButtonsHolder.setVisibility(View.VISIBLE);
					radioButtonsHolder.startAnimation(fadeInAnimation);
					menuButton.startAnimation(fadeInAnimation);
					rotationControl.startAnimation(fadeInAnimation);
					controlsVisible = true;
				}

				// Any pending hide was removed above, so only this new task is pending.
				hideRunnable = new ControlsHideTask(this,
						new WeakReference[] {
								new WeakReference<ViewGroup>(radioButtonsHolder),
								new WeakReference<View>(menuButton),
								new WeakReference<View>(rotationControl)});
				fadeHandler.postDelayed(hideRunnable, 2750);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			previousTouchX = touchX;
			touchX = event.getX();
			previousTouchY = touchY;
			touchY = event.getY();

			// A drag has taken place when the previous x and y positions are defined and
			// differ from the current position by more than 4.
			if (previousTouchX != -99999 && previousTouchY != -99999) {
				// For example, moving from (100, 200) to (103, 206) counts as a drag, because 6 >
				// 4 on the y axis.
				if (Math.abs((previousTouchX - touchX)) > 4
						|| Math.abs(previousTouchY - touchY) > 4) {
					if (fadeHandler != null && hideRunnable != null) {
						fadeHandler.removeCallbacks(hideRunnable);
					}

					if (!controlsVisible) {
						radioButtonsHolder.startAnimation(fadeInAnimation);
						menuButton.startAnimation(fadeInAnimation);
						rotationControl.startAnimation(fadeInAnimation);
						controlsVisible = true;
					}
					hideRunnable = new ControlsHideTask(this,
							new WeakReference[] {
									new WeakReference<ViewGroup>(
											radioButtonsHolder),
									new WeakReference<View>(menuButton),
									new WeakReference<View>(rotationControl)});
					fadeHandler.postDelayed(hideRunnable, 2750);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A release while the controls are shown starts the 2750 ms hide countdown from the
			// moment the finger lifts.
			if (controlsVisible) {
				if (fadeHandler != null && hideRunnable != null) {
					fadeHandler.removeCallbacks(hideRunnable);
				}

				hideRunnable = new ControlsHideTask(this,
						new WeakReference[] {
								new WeakReference<ViewGroup>(radioButtonsHolder),
								new WeakReference<View>(menuButton),
								new WeakReference<View>(rotationControl)});
				fadeHandler.postDelayed(hideRunnable, 2750);
			}
			break;
		}
	}
	
	// This next method adds an animated marker image to the map at the given position.
	public void addSplashMarker(MapView mapView, int resource, org.osmdroid.util.GeoPoint newPosition, float newBearing, float oldBearing) {
		markerView = new ImageView(mapView.getContext());
		markerView.setImageResource(resource);
		MarkerPositionTask task = new MarkerPositionTask(markerView);
		// The task is posted, so it runs on a later pass of the UI thread, after the view has been
		// added below.
		markerView.post(task);
		if (resource == R.drawable.flashing_location) {
			// Remembering the flashing view lets the next GPS fix remove it.
			flashingLocationView = markerView;
		}
		mapView.addView(markerView);
		org.osmdroid.views.MapView.LayoutParams params = new org.osmdroid.views.MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, newPosition, 5, 0, 0);
		markerView.setLayoutParams(params);
		
		if (resource == R.drawable.flashing_location) {
			final ImageView flashingView = markerView;
			float oldBearingProxy = oldBearing;
			float newBearingProxy = newBearing;
			float bearingIncrement = newBearingProxy - oldBearingProxy;
			
			// From 10° to 350° the increment is 340, so the view turns from 10 to -(360 % 340 -
			// 10) = -10, a 20° turn.
			if (bearingIncrement > 180) {
				RotateAnimation animation = new RotateAnimation(oldBearingProxy * 1, (360%bearingIncrement - oldBearingProxy) * -1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setFillAfter(true);
				animation.setDuration(800);
				flashingView.startAnimation(animation);				
			} else if (bearingIncrement < -180) {
				// From 350° to 10° the increment is -340, so the view turns from -(360 - 350) =
				// -10 to 10.
				RotateAnimation animation = new RotateAnimation((360 - oldBearingProxy) * -1, newBearingProxy * 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setFillAfter(true);
				animation.setDuration(800);
				flashingView.startAnimation(animation);				
				
			} else {
				RotateAnimation animation = new RotateAnimation(oldBearingProxy * 1, newBearingProxy * 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setFillAfter(true);
				animation.setDuration(800);
				flashingView.startAnimation(animation);				
			}
		}
	}

	
	/**
	 * Each call builds a fresh provider for the source, installs it, drops cached tiles and
	 * redraws. This replaces any MBTiles provider as well.
	 */
	public void applyTileSource(org.osmdroid.tileprovider.tilesource.ITileSource source) {
				org.osmdroid.tileprovider.MapTileProviderBasic chartOverlay = new org.osmdroid.tileprovider.MapTileProviderBasic(this, source);
				mapView.setTileProvider(chartOverlay);

				mapView.getTileProvider().clearTileCache();
				mapView.invalidate();

				mapView.setTileSource(source);
	}


	
	private org.osmdroid.views.overlay.TilesOverlay operationalChartsOverlay;



	private org.osmdroid.views.overlay.TilesOverlay noaaChartsOverlay;
	private org.osmdroid.views.overlay.TilesOverlay hikeBikeOverlay;

	/**
	 * Runs onDetach for each chart overlay that exists but keeps the fields set. Callers remove
	 * the overlays from the list and null the fields afterwards.
	 */
	private void detachTileOverlays() {
		if (noaaChartsOverlay != null) {
			noaaChartsOverlay.onDetach(mapView);
		}
		if (operationalChartsOverlay != null) {
			operationalChartsOverlay.onDetach(mapView);
		}
		if (hikeBikeOverlay != null) {
			hikeBikeOverlay.onDetach(mapView);
		}
	}

	
	/**
	 * Animates only while the arrow is visible. The caller supplies the increment, and the three
	 * branches follow the same short-way rules as addSplashMarker over 800 ms.
	 */
	public void rotateBearingArrow(float bearingIncrement, float oldBearing,
			float newBearing) {
		if (bearingArrow.getVisibility() == View.VISIBLE) {
			if (bearingIncrement > 180) {
				bearingRotation = new RotateAnimation(oldBearing * 1, (360%(newBearing - oldBearing) - oldBearing) * -1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				bearingRotation.setFillAfter(true);
				bearingRotation.setDuration(800);
				bearingArrow.startAnimation(bearingRotation);				
			} else if (bearingIncrement < -180) {
				bearingRotation = new RotateAnimation((360 - oldBearing) * -1, newBearing * 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				bearingRotation.setFillAfter(true);
				bearingRotation.setDuration(800);
				bearingArrow.startAnimation(bearingRotation);				
				
			} else {
				bearingRotation = new RotateAnimation(oldBearing * 1, newBearing * 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				bearingRotation.setFillAfter(true);
				bearingRotation.setDuration(800);
				bearingArrow.startAnimation(bearingRotation);				
			}
		}

	}
	
	
	/**
	 * The density is truncated to an int with a floor of 1, so 0.75 gives 1, 1.5 gives 1 and 3.0
	 * gives 3.
	 */
	public int getDensityScale() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;
		if (density >= 1) {
			return (int) density;
		}
		return 1;
	}

	/**
	 * A reverse lookup that scans the entries for the first value equal to the file name and
	 * returns its key, or null when none matches. With duplicate values, which key wins depends on
	 * HashMap iteration order.
	 */
	public Integer findMapIdByName(HashMap mapIds, String mapFile) {
		Iterator it = mapIds.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry) it.next();
	        if (mapFile.equals(pairs.getValue())) {
	            return (Integer) pairs.getKey();
	        }
	    }
		return null;
	}
	
	
		// Areas covered by the Canada Toporama and Europe map sources.
		private final org.osmdroid.util.BoundingBox canadaBounds = new org.osmdroid.util.BoundingBox(
		 			85029282 / 1E6, -14000000 / 1E6, 33797408 / 1E6, -179900000 / 1E6);
		/**
		 * The boxes take north, east, south and west in degrees. Canada spans latitudes 33.797408
		 * to 85.029282 and longitudes -179.9 to -14.0. Europe spans latitudes 36.586127 to
		 * 70.680575 and longitudes -10.473632 to 45.0.
		 */
		private final org.osmdroid.util.BoundingBox europeBounds = new org.osmdroid.util.BoundingBox(
		 			70680575 / 1E6, 45000000 / 1E6, 36586127 / 1E6, -10473632 / 1E6);
	
	@Override
	public boolean onScroll(org.osmdroid.events.ScrollEvent arg0) {
		return true;
	}


	@Override
	public boolean onZoom(org.osmdroid.events.ZoomEvent arg0) {
		return true;
	}

	/**
	 * GPS fixes: the distance and bearing to the waypoint are updated, the flashing position
	 * marker moves to the fix, and with auto-centre on the map follows it.
	 */
	static class LocationUpdateListener extends OldMapScreenListeners.FixListener {
		private final OsmdroidViewWaypoint activity;

		LocationUpdateListener(OsmdroidViewWaypoint activity, Location lastFix) {
			this.activity = activity;
		}

		@Override
		public void onLocationChanged(Location location) {
			// gpsActive turns true on the first fix, and onPause sets it false again.
			activity.gpsActive = true;
			activity.myLatitude = location.getLatitude();
			activity.myLongitude = location.getLongitude();
			// The old bearing is captured before it is overwritten, so the marker can rotate from
			// it.
			float oldBearing = activity.bearing;
			activity.bearing = location.getBearing();
			org.osmdroid.util.GeoPoint here = new org.osmdroid.util.GeoPoint(activity.myLatitude, activity.myLongitude);
			if (activity.flashingLocationView != null) {
				// The previous flashing marker is removed before the new one is added, leaving one
				// on the map.
				activity.mapView.removeView(activity.flashingLocationView);
			}
			activity.addSplashMarker(activity.mapView, R.drawable.flashing_location, here, activity.bearing, oldBearing);
			activity.updateDistanceReport();
			if (activity.auto_center_on) {
				// The map follows the fix only while auto-centre is checked. Otherwise it stays
				// where the user left it.
				activity.mapController.animateTo(here);
			}
		}
	}

	/** The auto-centre radio button turns following the GPS position on or off. */
	static class TrailCheckedListener implements RadioGroup.OnCheckedChangeListener {
		private final OsmdroidViewWaypoint activity;

		TrailCheckedListener(OsmdroidViewWaypoint activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any other checked id, including a cleared group (-1), turns following off.
			activity.auto_center_on = checkedId == R.id.auto_center_on;
		}
	}

	/** After 2750 ms without touches: the map controls fade out. */
	static class ControlsHideTask implements Runnable {
		private final OsmdroidViewWaypoint activity;
		private final WeakReference<View>[] views;

		ControlsHideTask(OsmdroidViewWaypoint activity, WeakReference<View>[] views) {
			this.activity = activity;
			this.views = views;
		}

		@Override
		public void run() {
			// The views are held through weak references, so a view already collected is skipped.
			for (WeakReference<View> ref : views) {
				View view = ref.get();
				if (view != null) {
					view.startAnimation(activity.fadeOutAnimation);
				}
			}
			// Resetting the flag lets the next qualifying touch fade the controls back in.
			activity.controlsVisible = false;
		}
	}

	/**
	 * Posted by showBearingArrow 3000 ms after the arrow's fade-out starts.
	 */
	static class ArrowHideTask extends OldMapScreenListeners.HideView {
		ArrowHideTask(OsmdroidViewWaypoint activity, View view) {
			super(activity, view);
		}
	}

	/** After the bearing arrow's fade-in: the arrow fades out again. */
	static class ArrowShowTask implements Runnable {
		private final OsmdroidViewWaypoint activity;

		ArrowShowTask(OsmdroidViewWaypoint activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Posted by revealBearingArrow 3000 ms after the fade-in starts, so the fade-out
			// follows the fade-in.
			activity.showBearingArrow();
		}
	}

	/**
	 * Posted on each new marker view by addSplashMarker.
	 */
	static class MarkerPositionTask extends OldMapScreenListeners.StartMarkerAnimation {
		MarkerPositionTask(ImageView markerView) {
			super(markerView);
		}
	}

	/** Once, after the first layout: the map panel and distance report come to the front. */
	static class GlobalLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
		private final OsmdroidViewWaypoint activity;
		private final ViewGroup mapParent;

		GlobalLayoutListener(OsmdroidViewWaypoint activity, ViewGroup mapParent) {
			this.activity = activity;
			this.mapParent = mapParent;
		}

		@Override
		public void onGlobalLayout() {
			// The listener unregisters itself before acting, so later layouts do not repeat this.
			mapParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			activity.distanceReport.bringToFront();
		}
	}

	/**
	 * Attached to the menu button in onCreate.
	 */
	static class MenuOpenListener extends OldMapScreenListeners.OpenOptionsMenu {
		MenuOpenListener(OsmdroidViewWaypoint activity) {
			super(activity);
		}
	}

	/**
	 * Attached to the three-dot view together with the popup menu built in onCreate.
	 */
	static class MenuDotsClickListener extends OldMapScreenListeners.ShowPopup {
		MenuDotsClickListener(OsmdroidViewWaypoint activity, PopupMenu popupMenu) {
			super(activity, popupMenu);
		}
	}

	/**
	 * Handles items of the popup menu inflated from R.menu.exit_popup_menu.
	 */
	static class PopupMenuItemListener extends OldMapScreenListeners.ExitItem {
		PopupMenuItemListener(OsmdroidViewWaypoint activity) {
			super(activity);
		}
	}

	/**
	 * The OK button of the dialog shown by showWaypointNotOnMapDialog.
	 */
	static class PositionDialogOkListener extends OldMapScreenListeners.Dismiss {
		PositionDialogOkListener(OsmdroidViewWaypoint activity) {
			super(activity);
		}
	}

	/**
	 * The "no" button of the no-downloaded-maps dialog.
	 */
	static class NoMapsNegativeListener extends OldMapScreenListeners.Dismiss {
		NoMapsNegativeListener(OsmdroidViewWaypoint activity) {
			super(activity);
		}
	}

	/**
	 * The OK button of the no-downloaded-maps dialog.
	 */
	static class NoMapsPositiveListener extends MapDownloaderOpener {
		NoMapsPositiveListener(OsmdroidViewWaypoint activity) {
			super(activity);
		}
	}
}
