/*
 * Shows every row of the local WAYPOINTS table as a marker on an osmdroid map, drawn over a base
 * tile source chosen from the "map_pref" preference, together with a scale bar, a GPS position
 * marker and a bearing arrow. onCreate settles zoom and auto-centre from intent extras and saved
 * state, then builds the source and markers and centres the map; local MBTiles archives load last
 * so they can centre on a waypoint. The options menu swaps sources, writes the choice back to
 * "map_pref", and uses lastMapPref to undo a fallback centre, or hands off to another activity.
 * Touches fade the controls in and Handler runnables fade them out again; onResume starts GPS
 * updates and onPause stops them.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.maps.tiles.HikeBikeOverlayTileSource;
import app.maps.tiles.MbTilesProvider;
import org.osmdroid.views.MapView;

import map.tiles.custom.sources.CanadaTopoSource;
import map.tiles.custom.sources.CycleMapSource;
import map.tiles.custom.sources.EuropeMapSource;
import map.tiles.custom.sources.HikeBikeOverlaySource;
import map.tiles.custom.sources.HikeBikeSource;
import map.tiles.custom.sources.MbTilesArchive;
import map.tiles.custom.sources.NasaSatelliteSource;
import map.tiles.custom.sources.NoaaChartsBuilder;
import map.tiles.custom.sources.NoaaChartsSource;
import map.tiles.custom.sources.OpenStreetMapSource;
import map.tiles.custom.sources.OperationalChartsBuilder;
import map.tiles.custom.sources.OperationalChartsSource;
import map.tiles.custom.sources.UsgsTopoSource;
import map.tiles.custom.sources.WorldAtlasSource;

/**
 * Activity already supplies registerReceiver and unregisterReceiver, so implementing
 * IRegisterReceiver adds no code here; the MapListener callbacks onScroll and onZoom only return
 * true.
 */
public class OsmdroidViewAllWaypoints extends Activity implements org.osmdroid.events.MapListener, org.osmdroid.tileprovider.IRegisterReceiver {
	
	/**
	 * Holds one Marker per database row, filled in onCreate. findWaypointInBounds and
	 * refreshWaypointSnippets walk it in row order, and the chart branches of
	 * onOptionsItemSelected add it back as a whole after clearing the overlay list.
	 */
	org.osmdroid.views.overlay.FolderOverlay waypointOverlay;
	/**
	 * Position ImageView most recently added to the MapView by addLocationMarker.
	 * MyLocationListener removes it before adding the next one, so at most one is attached at a
	 * time.
	 */
	ImageView flashingLocationView;
	SharedPreferences pref;
	org.osmdroid.views.MapController controller;
	org.osmdroid.views.overlay.ScaleBarOverlay lViewOverlay;
	RadioGroup trailRadioGroup;
	/**
	 * Same list object the MapView draws from, so adding to it puts an overlay on screen; overlays
	 * are drawn in list order.
	 */
	private List overlays;
	MapView mapView;
	private SQLiteDatabase myDB;
	private LocationManager lm;
	private MyLocationListener ll;
	/**
	 * Menu item ids of downloaded maps, rebuilt in onCreateOptionsMenu from the Maps folder and
	 * matched first in onOptionsItemSelected. Stays null when that folder is empty or missing.
	 */
	private ArrayList existingMaps;
	private TextView menuButton;
	/**
	 * The three tile overlays are kept in fields so a later source switch can remove them from the
	 * overlay list and detach them. Each stays null until its source is chosen.
	 */
	private org.osmdroid.views.overlay.TilesOverlay operationalChartsOverlay;
	private org.osmdroid.views.overlay.TilesOverlay noaaChartsOverlay;
	private org.osmdroid.views.overlay.TilesOverlay hikeBikeOverlay;
	/**
	 * mHandler and runnable form the hide-controls timer. Each qualifying touch cancels the
	 * pending HideControlsRunnable and posts a new one, so only the latest one can fire.
	 */
	private Handler mHandler;
	private Runnable runnable;
	private ViewGroup radioButtonsHolder;
    private ImageView rotationControl;
    String coordinateFormat = "degrees";
    /**
     * Both start at 999, outside any valid degree range, and are overwritten by every GPS fix in
     * MyLocationListener.
     */
    double lastLatitude = 999;
    double lastLongitude = 999;
    /**
     * Minimum time between GPS updates in milliseconds. onResume reads it from
     * gps_sampling_frequency_pref (default "1000") and passes it to requestLocationUpdates.
     */
    private int sf = 0;
    /**
     * Elapsed-realtime stamps of the last two ACTION_DOWN events; the gap between them decides
     * whether a press shows the controls again.
     */
    private long previousTime = 0;
    private long thisTime = 0;
    private float touchX = 0;
    private float touchY = 0;
    private float previousX = -99999;
    private float previousY = -99999;
    /**
     * True while the controls are faded in. handleTouchEvent sets it and HideControlsRunnable
     * clears it, so a fade-in starts only from the hidden state.
     */
    boolean controlsInView = false;
	AlphaAnimation mFadeOut;
	private AlphaAnimation mFadeIn;
	/**
	 * bearing holds the heading of the latest fix and oldBearing the one before it; together they
	 * set the start and end angles of the position marker's rotation.
	 */
	float oldBearing = 0f;
	float bearing = 0f;
	boolean isListening = false;
    ImageView bearingArrow;
	AnimationSet animSet;
    private ViewGroup bearingHolder;
	private RotateAnimation rotateAnimation;
	private AlphaAnimation fadeInAnimation;
    /**
     * mHandler3 runs the HideViewRunnable posted by fadeOutBearingArrow, and mHandler4 runs the
     * BearingFadeRunnable posted by fadeInBearingArrow. Each fade method cancels its own pending
     * runnable before posting a new one.
     */
    private Handler mHandler3 = new Handler();
    private Handler mHandler4 = new Handler();
    private HideViewRunnable runnable2;
    private BearingFadeRunnable runnable3;
    private AlphaAnimation fadeOutAnimation;
	/**
	 * Set from the autoCenterOn extra, from the saved radio button, or by the radio group
	 * listener. When true, each GPS fix animates the map to the new position.
	 */
	boolean autoCenter = false;
    /**
     * osmdroid's BoundingBox takes north, east, south and west in degrees; the values are written
     * as millionths divided by 1E6. The box limits scrolling for the Canada source and is searched
     * for a waypoint before the map is centred.
     */
    private final org.osmdroid.util.BoundingBox canadaBoundingBox = new org.osmdroid.util.BoundingBox(85029282 / 1E6, -14000000 / 1E6, 33797408 / 1E6, -179900000 / 1E6);
    private final org.osmdroid.util.BoundingBox europeBoundingBox = new org.osmdroid.util.BoundingBox(70680575 / 1E6, 45000000 / 1E6, 36586127 / 1E6, -10473632 / 1E6);
    /**
     * Previous source choice. Menu switches keep only "canada_toporama", "europe_map", "hikebike"
     * and "mbtiles" here and reset other sources to "". A later switch checks it to replace a
     * fallback centre left behind by a region-limited map.
     */
    private String lastMapPref = "openstreetmap";
    /**
     * Read from unit_pref. "U.S." gives imperial units on the scale bar, "S.I." gives metric, and
     * any other value gives nautical units.
     */
    String unitPref = "U.S.";
    /**
     * True while the base tiles come from local MBTiles archives. It is saved across recreation as
     * usingMbTiles so that onCreate loads them again.
     */
    private boolean myMbTiles = false;
    /**
     * Half the position icon's width and height, filled after its first layout by the Runnable
     * posted in addLocationMarker.
     */
    float pivotX = 0f;
    float pivotY = 0f;

    // Refreshes the coordinate text of every waypoint marker and redraws open info windows.
    static void refreshWaypointSnippets(OsmdroidViewAllWaypoints activity) {
    	org.osmdroid.views.overlay.FolderOverlay folder = activity.waypointOverlay;
    	// Does nothing when the folder is null or empty, and skips items that are not Markers.
    	// Each snippet is rebuilt with the current coordinateFormat, so calling this after the
    	// format changes updates every existing marker.
    	if (folder != null) {
    		List items = folder.getItems();
    		if (items != null && items.size() >= 1) {
    			for (Object item : items) {
    				if (item instanceof org.osmdroid.views.overlay.Marker) {
    					org.osmdroid.views.overlay.Marker marker = (org.osmdroid.views.overlay.Marker) item;
    					org.osmdroid.util.GeoPoint position = marker.getPosition();
    					marker.setSnippet(activity.formatCoordinates(position.getLatitude(), position.getLongitude()));
    					// An open info window is closed and reopened so that it shows the new
    					// snippet; closed windows get the new text the next time they open.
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
     * Uses the same mapping as the block in onCreate that first sets the units. Does nothing
     * before lViewOverlay exists, and any unitPref other than the two names gives nautical units.
     */
    static void applyUnitPreference(OsmdroidViewAllWaypoints activity) {
    	if (activity.lViewOverlay != null) {
    		if (activity.unitPref.equals("U.S.")) {
    			activity.lViewOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
    		} else if (activity.unitPref.equals("S.I.")) {
    			activity.lViewOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
    		} else {
    			activity.lViewOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
    		}
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The language preference is applied before any view is inflated or any string is read;
		// "system" is the default.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		String language = pref.getString("language_pref", "system");
		new LanguageHelper(this).setLocale(language);

		Intent incomingIntent = getIntent();
		Bundle bun = incomingIntent.getExtras();
		boolean showWorld = incomingIntent.getBooleanExtra("showWorld", false);
		// Zoom precedence: showWorld forces 0, otherwise the zoom_level extra is used (default
		// 13), and saved state overrides both. Example: showWorld false with extra 10 gives 10;
		// after a rotation that saved 12, it gives 12.
		int myZoom;
		
		if (showWorld) {
			myZoom = 0;
		} else {
			myZoom = 13;
		}
		
		if (bun != null) {			
			if (!showWorld) {
				myZoom = bun.getInt("zoom_level", 13);
			}
			
			autoCenter = bun.getBoolean("autoCenterOn", false);
		}		
		
	    if (savedInstanceState != null) {
			myZoom = savedInstanceState.getInt("zoom_level", 13);
			// Saved state wins here too: the restored checked radio id equals auto_center_on only
			// when auto-centre was on.
			autoCenter = savedInstanceState.getInt("checkedRadioButton") == R.id.auto_center_on;
			myMbTiles = savedInstanceState.getBoolean("usingMbTiles");
			lastMapPref = savedInstanceState.getString("lastMapSelection");
		}	

		// Result code 2 goes back to the caller unless the popup's exit item replaces it with
		// RESULT_OK.
		setResult(2);
		// requestWindowFeature must come before setContentView; Android throws if a feature is
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.osmdroid_map_no_touch_events);
		
		TextView openStreetMapCredit = (TextView) findViewById(R.id.open_street_maps_credit);
        
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        rotationControl = (ImageView) findViewById(R.id.rotation_control);
        
	    menuButton = (TextView) findViewById(R.id.menu_button);
	    menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();		
			}	    	
	    });
		
		radioButtonsHolder = (ViewGroup) findViewById(R.id.radio_buttons_holder);
		trailRadioGroup = (RadioGroup) findViewById(R.id.trail_radio_group);
		
		// The initial check happens before the listener is attached, so it sets the button without
		// running onCheckedChanged.
		if (autoCenter) {
			trailRadioGroup.check(R.id.auto_center_on);
		}
		
		trailRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group,
					int checkedId) {
				if (checkedId == R.id.auto_center_on) {
					autoCenter = true;
				} else {
					autoCenter = false;
				}		
			}
		});
	
		mHandler = new Handler() ;
		// 600 ms fades for the map controls. fillAfter keeps the final alpha once the animation
		// ends, so faded-out controls stay invisible.
		mFadeOut = new AlphaAnimation(1.0f, 0.0f);
		mFadeOut.setFillAfter(true);
		mFadeOut.setDuration(600);
		mFadeIn = new AlphaAnimation(0.0f, 1.0f);
		mFadeIn.setFillAfter(true);
		mFadeIn.setDuration(600);
		// Animations for "flash" display of bearing info.
		bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);   
		bearingHolder = (ViewGroup) findViewById(R.id.bearing_arrow_container);

		// The 3000 ms bearing-arrow fades match the 3000 ms delays posted in fadeOutBearingArrow
		// and fadeInBearingArrow.
		fadeOutAnimation = new AlphaAnimation(1f, 0);
		fadeOutAnimation.setDuration(3000);
		fadeOutAnimation.setFillAfter(true);
		
		fadeInAnimation = new AlphaAnimation(0, 1f);
		fadeInAnimation.setDuration(3000);
		fadeInAnimation.setFillAfter(true);

		animSet = new AnimationSet(false);
		
		coordinateFormat = pref.getString("coordinate_pref", "degrees");
		unitPref = pref.getString("unit_pref", "U.S.");
		// overlays is the MapView's live list; removeAll with the list itself as the argument
		// empties it before the markers and scale bar are added.
		overlays = mapView.getOverlays();
		overlays.removeAll(overlays);

		String mapPref = pref.getString("map_pref", "openstreetmap");
		// The OpenStreetMap source is set first as the default base. Branches that only add an
		// overlay, the mbtiles case and any unmatched preference value all draw on top of it.
		OpenStreetMapSource osmSource = new OpenStreetMapSource(this);
		mapView.setTileSource(osmSource.getTileSource());
		
		if (mapPref.equals("worldatlas")) {
			WorldAtlasSource atlasSource = new WorldAtlasSource(this);
			mapView.setTileSource(atlasSource.getTileSource());
			MapSourceSettings.apply(R.id.worldatlas, mapView);
			openStreetMapCredit.setText("\u00A9 Openstreetmap contributors, ESRI");

		} else if (mapPref.equals("cycle")) {
			CycleMapSource cycleSource = new CycleMapSource(this);
			mapView.setTileSource(cycleSource.getTileSource());
			MapSourceSettings.apply(R.id.cycle, mapView);
			
		} else if (mapPref.equals("nasasatellite")) {
			NasaSatelliteSource nasaSource = new NasaSatelliteSource(this);				
			mapView.setTileSource(nasaSource.getTileSource());
			MapSourceSettings.apply(R.id.nasasatellite, mapView);
			openStreetMapCredit.setText("\u00A9 US Government - NASA");

		} else if (mapPref.equals("usgstopo")) {
			UsgsTopoSource topoSource = new UsgsTopoSource(this, false);				
			mapView.setTileSource(topoSource.getTileSource());
			MapSourceSettings.apply(R.id.usgstopo, mapView);
			openStreetMapCredit.setText("\u00A9 USGS: The National Map");

		} else if (mapPref.equals("usgstopoimagery")) {
			UsgsTopoSource imagerySource = new UsgsTopoSource(this, true);				
			mapView.setTileSource(imagerySource.getTileSource());
			MapSourceSettings.apply(R.id.usgstopoimagery, mapView);
			openStreetMapCredit.setText("\u00A9 USGS: The National Map");
			
		} else if (mapPref.equals("noaa_nautical_charts")) {
			// The chart source is drawn as an overlay above the base. A loading background of 0,
			// which is fully transparent, lets the base show through tiles that have not loaded
			// yet.
			NoaaChartsSource ochartsTileSource = new NoaaChartsBuilder(OsmdroidViewAllWaypoints.this, "NOAA_Charts").getTileSource();
			org.osmdroid.tileprovider.MapTileProviderBasic oChartsTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, ochartsTileSource);
			noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(oChartsTileProvider, this);
			noaaChartsOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(noaaChartsOverlay);
			MapSourceSettings.apply(R.id.noaa_nautical_charts, mapView);
			openStreetMapCredit.setText("ESRI, NOAA, USGS");

		} else if (mapPref.equals("operational_charts")) {
			OperationalChartsSource oChartsTileSource = new OperationalChartsBuilder(OsmdroidViewAllWaypoints.this, "World Operational Charts").getTileSource();
			org.osmdroid.tileprovider.MapTileProviderBasic oChartsTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, oChartsTileSource);
			operationalChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(oChartsTileProvider, this);
			operationalChartsOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(operationalChartsOverlay);

		} else if (mapPref.equals("mbtiles")) {
			// MBTiles are only flagged here. loadMbTiles runs after the markers exist so that it
			// can centre on a waypoint inside the archive's bounds.
			myMbTiles = true;
			
		} else if (mapPref.equals("hikebike")) {
			// false skips the bearing-arrow fade that the menu path runs.
			showHikeBikeMap(openStreetMapCredit, false);
			
		} else if (mapPref.equals("canada_toporama")) {
			CanadaTopoSource canadaSource = new CanadaTopoSource(this);
			mapView.setTileSource(canadaSource.getTileSource());
			MapSourceSettings.apply(R.id.canada_toporama, mapView);
			// Scrolling is limited to canadaBoundingBox and the zoom is clamped: above 17 becomes
			// 16 and below 1 becomes 2, so showWorld's 0 is raised to 2. Setting lastMapPref lets
			// a later menu switch re-centre if the fallback centre is used.
			mapView.setScrollableAreaLimitDouble(canadaBoundingBox);
			if (myZoom > 17) myZoom = 16;
			if (myZoom < 1) myZoom = 2;
			lastMapPref = "canada_toporama";
			openStreetMapCredit.setText("\u00A9 Canadian Government, Toporama");

		} else if (mapPref.equals("europe_map")) {
			EuropeMapSource europeSource = new EuropeMapSource(this);
			mapView.setTileSource(europeSource.getTileSource());
			// Same handling for Europe, but with a floor of 5: a requested zoom of 3 becomes 5 and
			// 18 becomes 16.
			mapView.setScrollableAreaLimitDouble(europeBoundingBox);
			if (myZoom > 17) myZoom = 16;
			if (myZoom < 5) myZoom = 5;
			lastMapPref = "europe_map";
			openStreetMapCredit.setText("\u00A9 Openstreetmap contributors, map1.eu");
		}	
		
		TextView map_message = (TextView) findViewById(R.id.map_message);
		map_message.setText(getResources().getString(R.string.all_waypoints));
		View add_waypoint = (View) findViewById(R.id.save_waypoint_from_map);
		// The save-waypoint view is hidden on this screen.
		add_waypoint.setVisibility(View.INVISIBLE);
		controller = (org.osmdroid.views.MapController) mapView.getController();
		// myZoom already carries the clamps from the region branches above.
		controller.setZoom(myZoom);
		mapView.setMapListener(this);
		// The table is created if it is absent, so the query below returns no rows instead of
		// failing when no waypoint was ever saved.
		myDB = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		myDB.execSQL("CREATE TABLE IF NOT EXISTS " + "WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, " +
				"ALTITUDE FLOAT, TIMESTAMP INTEGER)");

		Cursor c = myDB.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
        // Scale the marker bitmap by the screen density so that it keeps
        // the same size on devices with different densities.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap bm_i = BitmapFactory.decodeResource(getResources(), R.drawable.gps_marker);
        double width_i = bm_i.getWidth() * metrics.density;
        double height_i = bm_i.getHeight() * metrics.density;
        // Example: a bitmap 40 pixels wide at density 2 becomes 80 pixels, and dividing by 2.5
        // gives 32; the int casts truncate any fraction.
        double reductionFactor_i = 2.5;                                   
        Bitmap bm = Bitmap.createScaledBitmap(bm_i, (int)(width_i / reductionFactor_i), 
        		(int)(height_i / reductionFactor_i), false);
        BitmapDrawable flag_icon_big = new BitmapDrawable(getResources(), bm);
        
        waypointOverlay = new org.osmdroid.views.overlay.FolderOverlay(this);
        org.osmdroid.util.GeoPoint centerOfNorthAmerica = new org.osmdroid.util.GeoPoint(43625544, -79387391);
        
        // Markers are built in cursor order. An empty table adds none and leaves the centre
        // unchanged.
        if (c.moveToFirst()) {
    		do {
    			double lt = c.getDouble(c.getColumnIndex("Latitude"));
    			double ln = c.getDouble(c.getColumnIndex("Longitude"));
    			String London = c.getString(c.getColumnIndex("WaypointName"));
    			// Coordinates are rounded to millionths of a degree for the int GeoPoint
    			// constructor; for example, 45.1234567 becomes 45123457.
    			int latE6 = (int) Math.round(lt * 1E6);
    			int lonE6 = (int) Math.round(ln * 1E6);
    			org.osmdroid.util.GeoPoint goodWindPoint = new org.osmdroid.util.GeoPoint(latE6, lonE6);
    			org.osmdroid.views.overlay.Marker mark = new org.osmdroid.views.overlay.Marker(mapView);
    			mark.setSnippet(formatCoordinates(lt,ln));
    			mark.setTitle(London);
    			mark.setIcon(flag_icon_big);
    			mark.setPosition(goodWindPoint);
    			// Anchor 0.5, 1.0 puts the bottom centre of the icon on the point, and the info
    			// window opens at the icon's top edge.
    			mark.setAnchor(0.5f, 1.0f);
    			mark.setInfoWindowAnchor(0.5f, 0.0f);
             	// Each marker goes into both lists: overlays draws it directly, and
             	// waypointOverlay is what later searches and the chart branches use.
             	overlays.add(mark);
             	waypointOverlay.add(mark);
             	// Only the last row centres the map, so without saved state the view opens on the
             	// last waypoint the query returned.
             	if (c.isLast()) {
		    		controller.setCenter(goodWindPoint);
		    	}
    		} while (c.moveToNext());
    	}
        c.close();

        // After recreation, a saved centre replaces the centre taken from the last waypoint.
        if (savedInstanceState != null) {        	
        	int latE6 = savedInstanceState.getInt("latE6");
        	int lonE6 = savedInstanceState.getInt("lonE6");
        	org.osmdroid.util.GeoPoint centerOfScreen = new org.osmdroid.util.GeoPoint(latE6, lonE6);
        	controller.setCenter(centerOfScreen);
        } else  {
        	// Without saved state, a region-limited source needs a waypoint inside its box. If
        	// there is none, the map is centred on a fixed fallback point and the dialog from
        	// errorMsg is shown. If one is inside, the centre from the last row is left as it is.
        	if (mapPref.equals("canada_toporama")) {
        		org.osmdroid.util.GeoPoint goodPoint = findWaypointInBounds(canadaBoundingBox);
        		if (goodPoint == null) {
	        		goodPoint = new org.osmdroid.util.GeoPoint(43625544, -79387391);
		    		errorMsg();
		    		controller.setCenter(goodPoint);
	        	}
        	} else if (mapPref.equals("europe_map")) {
        		org.osmdroid.util.GeoPoint goodPoint = findWaypointInBounds(europeBoundingBox);
        		if (goodPoint == null) {
	        		goodPoint = new org.osmdroid.util.GeoPoint(47366091, 8541226);
		    		errorMsg();
		    		controller.setCenter(goodPoint);
	        	}
        	}
        }
        
        // Runs after the markers are built and the map is centred, so loadMbTiles can pick a
        // waypoint inside the archive bounds.
        if (myMbTiles) {
        	loadMbTiles();
        }
         
        // Listen for GPS location updates
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        ll = new MyLocationListener(this, null);
        final int sdkVersion = Build.VERSION.SDK_INT;
        // The red bar and text are sized in dp through UnitUtils.dpToPixels, so the scale bar
        // keeps its size across densities. It is added after the markers and is therefore drawn
        // over them.
        lViewOverlay = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
		Paint paint = new Paint();
        paint.setColor(0xffff0000);
        lViewOverlay.setBarPaint(paint);
        lViewOverlay.setTextPaint(paint);
        lViewOverlay.setTextSize(UnitUtils.dpToPixels(14.0f, this));
        if (unitPref.equals("U.S.")) {
    		lViewOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
        } else if (unitPref.equals("S.I.")) {
    		lViewOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
        } else {
        	lViewOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
        }
        lViewOverlay.setLineWidth(UnitUtils.dpToPixels(3.0f, this));
	    lViewOverlay.drawLongitudeScale(false);
        overlays.add(lViewOverlay);
        
	    View iv = findViewById(R.id.menu_dots);
        // The exit item sets RESULT_OK before finishing. Every other item does nothing but still
        // reports the click as handled.
        final PopupMenu popup = new PopupMenu(this, iv);
        popup.inflate(R.menu.exit_popup_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {  
                
            	switch (item.getItemId()) {       
	            	case R.id.menu_exit:
	                	OsmdroidViewAllWaypoints.this.setResult(RESULT_OK);
	                	OsmdroidViewAllWaypoints.this.finish();
	                	break;
            	}

                return true;
            }
        });
        
        iv.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				popup.show();				
			}
		});
        
		final View distanceReport = findViewById(R.id.distance_report);
		final ViewGroup mapContainer = (ViewGroup) findViewById(R.id.map_parent);
		// The listener removes itself on its first call, so the panel ordering runs once, after
		// the first layout. removeGlobalOnLayoutListener is the older name used before JELLY_BEAN.
		mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {		
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver observer = mapContainer.getViewTreeObserver();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
		            observer.removeOnGlobalLayoutListener(this);
		        } else {
		            observer.removeGlobalOnLayoutListener(this);
		        }

				// Raising map_panel and distance_report keeps them above the map container's other
				// children; the distance report is then hidden.
				findViewById(R.id.map_panel).bringToFront();
				distanceReport.bringToFront();
				distanceReport.setVisibility(View.INVISIBLE);
			}	    	
		});
    }
    
    /**
     * Returns false when storage isn't mounted, the folder is missing or empty, or no name ends in
     * "mbtiles" or "MBTILES" (mixed case doesn't match). Otherwise every entry returned by
     * listFiles whose name ends that way is opened.
     */
    public boolean loadMbTiles() {
	    // The first check looks in the public-directory path. The later listing uses
	    // getExternalStorageDirectory()/Polaris_Navigation/mbtiles/, and both must list files.
	    String mbTilesDirectory = Environment.getExternalStoragePublicDirectory("Polaris_Navigation/") 
	    		+ "/" + "mbtiles";
        boolean hasMbTiles = false;  // assume false unless a map is found
	    File f = new File(mbTilesDirectory);
	    
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        if (f.list() != null && f.list().length != 0) {
		    	for (String fName : f.list()) {
			    	if (fName.endsWith("mbtiles") || fName.endsWith("MBTILES")) {
			    		hasMbTiles = true;
			    		break;
			    	}
		    	}
		    }
	    }
	    
	    if (!hasMbTiles) {
	    	return false;
	    }

	    String destinationTodir = Environment.getExternalStorageDirectory() + "/Polaris_Navigation/mbtiles/";
	    File mbTilesDir = new File(destinationTodir);
	    
	    // A directory that exists but lists nothing, or a listing that fails and returns null,
	    // ends the load here with false.
	    if (mbTilesDir.list() == null || mbTilesDir.list().length == 0) {
	    	return false;
	    }
	    
		double scale = getResources().getDisplayMetrics().density;
		// pixels = dps * (density / DEFAULT_DENSITY) , where DEFAULT_DENSITY = 160.
		double mapSize = 256f * scale;
	    // Tile size in pixels is 256 scaled by density: density 2 gives 512 and density 1.5 gives
	    // 384.
	    final int onePixels = (int) mapSize;
	    MbTilesArchive mbName = null;
		boolean haveShownWaypoints = false;
	    
		// Names are checked again in this listing, and each matching file becomes its own
		// MbTilesArchive.
		for (File mbFile:mbTilesDir.listFiles()) {
			String mbFileName = mbFile.getName();
			if (!mbFileName.endsWith("mbtiles") && !mbFileName.endsWith("MBTILES")) {
				continue;
			}
			mbName = new MbTilesArchive(OsmdroidViewAllWaypoints.this, mbFile, onePixels);
			
					// The map's provider is replaced only for the first file. Every later file
					// appends its entries, so all tile files in the folder contribute tiles.
					if (!haveShownWaypoints) {
						mapView.setTileProvider(mbName);
						haveShownWaypoints = true;
					} else {
						((MbTilesArchive) mapView.getTileProvider()).getTileProviderList().addAll(mbName.getTileProviderList());
					}
		}
		
		// Clears the provider's tile cache and then redraws the map with it.
		mapView.getTileProvider().clearTileCache();
		mapView.invalidate(); 
		
		// mbName is the archive built from the last matching file, so the zoom limits come from
		// that file's tile source.
		if (mbName != null) {
			MbTilesProvider tileSource = (MbTilesProvider) mbName.getTileSource();
			int low = tileSource.getMinimumZoomLevel();	
			int top = tileSource.getMaximumZoomLevel();
			// The zoom sits one above the middle of the range, using integer division: levels 8 to
			// 15 give 11 + 1 = 12.
			int average = (low + top) / 2;
			int bestZoom = average + 1;
			mapView.getController().setZoom(bestZoom);
			// then center the map
			org.osmdroid.util.BoundingBox mbBB = MbTilesProvider.bounds;
			org.osmdroid.util.GeoPoint thisBB = findWaypointInBounds(mbBB);
			
			// If no waypoint is inside MbTilesProvider.bounds, the current center is kept when it is inside
			// that box; otherwise mbBB.a() is used. The dialog is shown either way. If a waypoint
			// is inside and the center is outside, the first such waypoint is used. If both are
			// inside, nothing moves.
			if (thisBB == null) {
				if (mbBB.contains(mapView.getMapCenter())) {
					mapView.getController().setCenter(mapView.getMapCenter());
				} else {
					mapView.getController().setCenter(mbBB.getCenterWithDateLine());
				}
				errorMsg();
			} else if (!mbBB.contains(mapView.getMapCenter())) {
				mapView.getController().setCenter(findWaypointInBounds(mbBB));
			}
		}
	    
	    // Returns true once the first check found a matching name, even if the second listing
	    // yields no archive.
	    return true;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// The normal dispatch runs first so the map still pans and zooms. handleTouchEvent then
    	// sees every event, and the method returns false whatever the views did.
    	super.dispatchTouchEvent(ev);
	    handleTouchEvent(ev);
		return false;
    }
	    
    /**
     * Toggles an orientation lock kept in the view's tag. ROTATION_0 and ROTATION_180 both reduce
     * to 0 (portrait), and ROTATION_90 and ROTATION_270 both reduce to 90. Locking picks portrait,
     * landscape for ROTATION_90, or reverse landscape for ROTATION_270; unlocking returns to
     * SCREEN_ORIENTATION_SENSOR. Example: at ROTATION_270 with the tag allow_rotation, the tag
     * becomes dont_allow_rotation and the screen is held in reverse landscape.
     */
    public void handleRotation(View v) {
    	ImageView tb = (ImageView) v;
	    String s = (String) tb.getTag();
	    int degrees = 90;
	    final Display d = getWindowManager().getDefaultDisplay(); 
	    int rotation = d.getRotation();
	    
	    switch(rotation) { 
	    	case Surface.ROTATION_0: 
	    		degrees = 0;
	    		break;
	    	case Surface.ROTATION_90: 
	    		degrees = 90;
	    		break;                
	    	case Surface.ROTATION_180: 
	    		degrees = 0;
	    		break;
	    	case Surface.ROTATION_270: 
	    		degrees = 90;
	    		break;
	    }
	    
	    switch (degrees) {
	    	case 0:
	    		// The view must carry a String tag; any value other than "allow_rotation" is
	    		// treated as the locked state.
	    		if (s.equals("allow_rotation")) {
	    			tb.setTag("dont_allow_rotation");
	    			tb.setImageResource(R.drawable.dont_rotate_screen);
	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    		} else {
	    			tb.setTag("allow_rotation");
	    			tb.setImageResource(R.drawable.rotate_screen);
	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    		}
	    		break;
	    	case 90:
	    		if (s.equals("allow_rotation")) {
	    			tb.setTag("dont_allow_rotation");
	    			tb.setImageResource(R.drawable.dont_rotate_screen);
	    			if (rotation == Surface.ROTATION_90) {
	    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    			} else {
	    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    			}
	    		} else {
	    			tb.setTag("allow_rotation");
	    			tb.setImageResource(R.drawable.rotate_screen);
	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    		}
	    		break;
	    }	
    }
	    
	/**
	 * Cancels all three pending runnables so none of them fires on a destroyed activity. Then
	 * detaches the tile overlays and empties the overlay list and the marker folder.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (existingMaps != null) {
			existingMaps.clear();
		}
		if (mHandler != null && runnable != null) {
			mHandler.removeCallbacks(runnable);
		}
		if (mHandler3 != null && runnable2 != null) {
			mHandler3.removeCallbacks(runnable2);
		}
		if (mHandler4 != null && runnable3 != null) {
			mHandler4.removeCallbacks(runnable3);
		}
		if (mapView != null && mapView.getOverlays() != null) {
			if (noaaChartsOverlay != null) noaaChartsOverlay.onDetach(mapView);
			if (operationalChartsOverlay != null) operationalChartsOverlay.onDetach(mapView);
			if (hikeBikeOverlay != null) hikeBikeOverlay.onDetach(mapView);
			mapView.getOverlays().clear();
		}
		if (waypointOverlay != null && waypointOverlay.getItems() != null) {
			waypointOverlay.getItems().clear();
		}
	}

	/**
	 * Adds item 921183 for MBTiles when the mbtiles folder holds a matching name. Then lists the
	 * Maps folder and turns each file name found among the DownloadedMapCatalog values into a menu
	 * id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.osm_map_menu, menu);	  
	    boolean hasMbTiles = false;  // assume false unless a map is found
	    File f_ = new File(Environment.getExternalStoragePublicDirectory("Polaris_Navigation/") 
	    		+ "/" + "mbtiles");	    
	    
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        
	    	if (f_.list() != null && f_.list().length != 0) {
		    	for (String fName : f_.list()) {
			    	if (fName.endsWith("mbtiles") || fName.endsWith("MBTILES")) {
			    		hasMbTiles = true;
			    		break;
			    	}
		    	}
		    }
	    }
	    
	    if (hasMbTiles) {
	    	menu.add(0, 921183, menu.size(), getString(R.string.mbTiles));  
	    }
	    
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	String filePath = Environment.getExternalStorageDirectory() + "/Polaris_Navigation/Maps";
	    	File f = new File(filePath);
	    	String[] tiles = f.list();
	    	
	    	if (tiles != null && tiles.length > 0) {
	    		existingMaps = new ArrayList();
	    		int numberDownloaded = 0;
	    		// findMapId is a reverse lookup: file names are catalog values, and the matching
	    		// key becomes the menu id.
	    		HashMap listMap = DownloadedMapCatalog.getMapNames();
	    		
	    		for (int i = 0; i < tiles.length; i++) {
	    			Integer forReal = findMapId(listMap, tiles[i]);
	    			if (forReal != null) {
		    			numberDownloaded++;
		    			existingMaps.add(forReal);
		    		}
	    		}
	    		
	    		if (numberDownloaded > 0) {	    			
	    			// When at least one map matched, the static downloadedmaps item, which only
	    			// shows the no-maps dialog, is replaced by a submenu.
	    			menu.removeItem(R.id.downloadedmaps);
	    			SubMenu sub = menu.addSubMenu(0, R.string.downloaded_maps, menu.size(), R.string.vector_maps);
	    			
			        for (Integer i2 : (ArrayList<Integer>) existingMaps) {					        	
			        	// The catalog key serves both as the item id and as the title string
			        	// resource.
			        	sub.add(0, i2, sub.size(), i2);
			        }
	    		}
	    	}
	    }
	    
	    return true;    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Downloaded-map ids are matched first. A match stores the map name in preferences, starts
		// MapsforgeViewAllWaypoints with the map name and the auto-centre flag, and finishes this
		// activity.
		if (existingMaps != null && existingMaps.size() > 0) {
			for (int x : (ArrayList<Integer>) existingMaps) {
				if (item.getItemId() == x) {
					// Switch to the MapsforgeViewAllWaypoints activity
				    String mapSelection = (String) DownloadedMapCatalog.getMapNames().get(x);
				    SharedPreferences.Editor editor  = pref.edit();
				    editor.putString("map_pref", "downloadedmaps").putString("map_name", mapSelection);
				    editor.commit();
				    
					Intent incomingIntent = new Intent(this, MapsforgeViewAllWaypoints.class);
					Bundle bun = new Bundle();
					bun.putString("mapName", mapSelection);
					bun.putBoolean("autoCenterOn", autoCenter);
					incomingIntent.putExtras(bun);
					startActivity(incomingIntent);
					finish();
					return super.onOptionsItemSelected(item);
				}
			}
		}
		
		TextView tv = (TextView) findViewById(R.id.open_street_maps_credit);
		
	    switch (item.getItemId()) {	    
	    	// 921183 is the item added in onCreateOptionsMenu. Scroll limits are lifted before
	    	// loading so loadMbTiles can centre anywhere, and the one-pixel scroll makes the view
	    	// redraw.
	    	case 921183:
				myMbTiles = true;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				org.osmdroid.util.GeoPoint current = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
				loadMbTiles();
				mapView.invalidate(); 
				mapView.getController().scrollBy(1, 1);
				tv.setText("\u00A9 OpenStreetMap contributors");
				
				Editor e = pref.edit();
				e.putString("map_pref", "mbtiles");
				e.commit();
				
				// The chart and hike/bike overlays are removed from the list and detached, but
				// their fields keep the old objects; the same block recurs in most branches below.
				List o = mapView.getOverlays();
				if (o != null) {
					if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
					if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
					if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
				}
				
				lastMapPref = "mbtiles";
				break;
			case R.id.cycle:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				setTileSource(new CycleMapSource(this).getTileSource());
				MapSourceSettings.apply(R.id.cycle, mapView);
				mapView.getController().scrollBy(1, 1);
				Editor e_ = pref.edit();
				e_.putString("map_pref", "cycle");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 OpenStreetMap contributors");
				
				o = mapView.getOverlays();
				if (o != null) {
					if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
					if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
					if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
				}
				
				// If the previous source was region-limited and no waypoint lies in its box, the
				// map was left on a fallback point, so it moves to the last marker in the folder.
				// Example: after europe_map with every waypoint outside Europe, the map jumps to
				// the last waypoint read.
				if ((lastMapPref.equals("canada_toporama") && findWaypointInBounds(canadaBoundingBox) == null)
						|| (lastMapPref.equals("europe_map") && findWaypointInBounds(europeBoundingBox) == null)
						) {
					if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
						org.osmdroid.views.overlay.Marker wp = (org.osmdroid.views.overlay.Marker) waypointOverlay.getItems().get(waypointOverlay.getItems().size() - 1);
						org.osmdroid.util.GeoPoint markerPoint = wp.getPosition();
						mapView.getController().setCenter(markerPoint);
					}
				}
				
				// An empty lastMapPref means the next switch has no region fallback to undo.
				lastMapPref = "";
				break;
			// showHikeBikeMap performs the source swap, the preference write, the myMbTiles reset
			// and the overlay replacement.
			case R.id.hikebike:
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				showHikeBikeMap(tv, true);
				
				if ((lastMapPref.equals("canada_toporama") && findWaypointInBounds(canadaBoundingBox) == null)
						|| (lastMapPref.equals("europe_map") && findWaypointInBounds(europeBoundingBox) == null)
						) {
					if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
						org.osmdroid.views.overlay.Marker wp = (org.osmdroid.views.overlay.Marker) waypointOverlay.getItems().get(waypointOverlay.getItems().size() - 1);
						org.osmdroid.util.GeoPoint markerPoint = wp.getPosition();
						mapView.getController().setCenter(markerPoint);
					}
				}

				lastMapPref = "hikebike";
				break;
			case R.id.noaa_nautical_charts:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				mapView.getController().scrollBy(1, 1);
				e_ = pref.edit();
				e_.putString("map_pref", "noaa_nautical_charts");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 ESRI, NOAA, USGS");
				
				// Clearing removes every overlay, including the markers added one by one in
				// onCreate. The chart overlay, scale bar and marker folder are then added back in
				// that order, so the markers are drawn on top through the folder.
				o = mapView.getOverlays();
				o.clear();
				NoaaChartsSource ochartsTileSource = new NoaaChartsBuilder(OsmdroidViewAllWaypoints.this, "NOAA_Charts").getTileSource();
				org.osmdroid.tileprovider.MapTileProviderBasic oChartsTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, ochartsTileSource);
				noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(oChartsTileProvider, this);
				noaaChartsOverlay.setLoadingBackgroundColor(0);
				o.add(noaaChartsOverlay);
				MapSourceSettings.apply(R.id.noaa_nautical_charts, mapView);
				if (lViewOverlay != null) o.add(lViewOverlay);
				o.add(waypointOverlay);
				// When coming from europe_map, the base becomes UsgsTopoSource and lastMapPref is
				// cleared at once, so the re-centre check below can then only match a
				// canada_toporama predecessor.
				if (lastMapPref.equals("europe_map")) {
					UsgsTopoSource x_ = new UsgsTopoSource(this, false);	
					setTileSource(x_.getTileSource());
					mapView.setTileSource(x_.getTileSource());
					lastMapPref = "";
				}
				
				if ((lastMapPref.equals("canada_toporama") && findWaypointInBounds(canadaBoundingBox) == null)
						|| (lastMapPref.equals("europe_map") && findWaypointInBounds(europeBoundingBox) == null)
						) {
					if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
						org.osmdroid.views.overlay.Marker wp = (org.osmdroid.views.overlay.Marker) waypointOverlay.getItems().get(waypointOverlay.getItems().size() - 1);
						org.osmdroid.util.GeoPoint markerPoint = wp.getPosition();
						mapView.getController().setCenter(markerPoint);
					}
				}
				
				lastMapPref = "";
				break;
			case R.id.openstreetmap:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				setTileSource(new OpenStreetMapSource(this).getTileSource());
				mapView.getController().scrollBy(1, 1);
				e_ = pref.edit();
				e_.putString("map_pref", "openstreetmap");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 OpenStreetMap contributors");
				
				o = mapView.getOverlays();
				if (o != null) {
					if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
					if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
					if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
				}
				
				if ((lastMapPref.equals("canada_toporama") && findWaypointInBounds(canadaBoundingBox) == null)
						|| (lastMapPref.equals("europe_map") && findWaypointInBounds(europeBoundingBox) == null)
						) {
					if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
						org.osmdroid.views.overlay.Marker wp = (org.osmdroid.views.overlay.Marker) waypointOverlay.getItems().get(waypointOverlay.getItems().size() - 1);
						org.osmdroid.util.GeoPoint markerPoint = wp.getPosition();
						mapView.getController().setCenter(markerPoint);
					}
				}
				
				lastMapPref = "";
				break;
			case R.id.operational_charts:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				mapView.getController().scrollBy(1, 1);
				e_ = pref.edit();
				e_.putString("map_pref", "operational_charts");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 ESRI, NOAA, USGS");
				
				// Same rebuild as the chart branch above, but without MapSourceSettings and
				// without any change to the base source.
				o = mapView.getOverlays();
				o.clear();
				OperationalChartsSource operationalChartsSource = new OperationalChartsBuilder(OsmdroidViewAllWaypoints.this, "World Operational Charts").getTileSource();
				org.osmdroid.tileprovider.MapTileProviderBasic o_ChartsTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, operationalChartsSource);
				operationalChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(o_ChartsTileProvider, this);
				operationalChartsOverlay.setLoadingBackgroundColor(0);
				mapView.getOverlays().add(operationalChartsOverlay);
				if (lViewOverlay != null) o.add(lViewOverlay);
				o.add(waypointOverlay);
				
				if ((lastMapPref.equals("canada_toporama") && findWaypointInBounds(canadaBoundingBox) == null)
						|| (lastMapPref.equals("europe_map") && findWaypointInBounds(europeBoundingBox) == null)
						) {
					if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
						org.osmdroid.views.overlay.Marker wp = (org.osmdroid.views.overlay.Marker) waypointOverlay.getItems().get(waypointOverlay.getItems().size() - 1);
						org.osmdroid.util.GeoPoint markerPoint = wp.getPosition();
						mapView.getController().setCenter(markerPoint);
					}
				}
				
				lastMapPref = "";
				break;
			case R.id.usgstopo:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				UsgsTopoSource usgsTopoSource = new UsgsTopoSource(this, false);	
				setTileSource(usgsTopoSource.getTileSource());
				MapSourceSettings.apply(R.id.usgstopo, mapView);
				mapView.getController().scrollBy(1, 1);
				e_ = pref.edit();
				e_.putString("map_pref", "usgstopo");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 USGS: The National Map");
				
				o = mapView.getOverlays();
				if (o != null) {
					if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
					if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
					if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
				}
				
				if ((lastMapPref.equals("canada_toporama") && findWaypointInBounds(canadaBoundingBox) == null)
						|| (lastMapPref.equals("europe_map") && findWaypointInBounds(europeBoundingBox) == null)
						) {
					if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
						org.osmdroid.views.overlay.Marker wp = (org.osmdroid.views.overlay.Marker) waypointOverlay.getItems().get(waypointOverlay.getItems().size() - 1);
						org.osmdroid.util.GeoPoint markerPoint = wp.getPosition();
						mapView.getController().setCenter(markerPoint);
					}
				}
				
				lastMapPref = "";
				break;
			case R.id.worldatlas:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				WorldAtlasSource worldAtlasSource = new WorldAtlasSource(this);	
				setTileSource(worldAtlasSource.getTileSource());
				MapSourceSettings.apply(R.id.worldatlas, mapView);
				mapView.getController().scrollBy(1, 1);
				e_ = pref.edit();
				e_.putString("map_pref", "worldatlas");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 OpenStreetMap contributors, ESRI");
				
				o = mapView.getOverlays();
				if (o != null) {
					if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
					if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
					if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
				}
				
				if ((lastMapPref.equals("canada_toporama") && findWaypointInBounds(canadaBoundingBox) == null)
						|| (lastMapPref.equals("europe_map") && findWaypointInBounds(europeBoundingBox) == null)
						) {
					if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
						org.osmdroid.views.overlay.Marker wp = (org.osmdroid.views.overlay.Marker) waypointOverlay.getItems().get(waypointOverlay.getItems().size() - 1);
						org.osmdroid.util.GeoPoint markerPoint = wp.getPosition();
						mapView.getController().setCenter(markerPoint);
					}
				}
				
				lastMapPref = "";
				break;
			case R.id.canada_toporama:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				CanadaTopoSource canadaSource = new CanadaTopoSource(this);	
				setTileSource(canadaSource.getTileSource());
				MapSourceSettings.apply(R.id.canada_toporama, mapView);
				mapView.getController().scrollBy(1,1);
				e_ = pref.edit();
				e_.putString("map_pref", "canada_toporama");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 Canadian Government, Toporama");
				
				o = mapView.getOverlays();
				if (o != null) {
					if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
					if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
					if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
				}
				
				// The zoom is lowered to 16 above 17 and raised to 3 below 1 before the scroll
				// limit is applied.
				if (mapView.getZoomLevel() > 17)  {
					mapView.getController().setZoom(16);               		
				}
				
				if (mapView.getZoomLevel() < 1)  {
					mapView.getController().setZoom(3);               		
				}
				
				// With no waypoint in the box, the map moves to the fixed fallback point and shows
				// the dialog; otherwise the centre stays where it was. The scroll limit is set
				// last, after any re-centre.
				org.osmdroid.util.GeoPoint goodPoint = findWaypointInBounds(canadaBoundingBox);
				if (goodPoint == null) {
					mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(43625544, -79387391));
					errorMsg();
				}
				
				mapView.setScrollableAreaLimitDouble(canadaBoundingBox);
				lastMapPref = "canada_toporama";
				break;
			case R.id.europe_map:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				EuropeMapSource europeSource = new EuropeMapSource(this);	
				setTileSource(europeSource.getTileSource());
				mapView.getController().scrollBy(1,1);
				e_ = pref.edit();
				e_.putString("map_pref", "europe_map");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 Openstreetmap contributors, map1.eu");
				
				o = mapView.getOverlays();
				if (o != null) {
					if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
					if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
					if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
				}
				
				// The zoom is kept between 5 and 16; for example, 3 becomes 5.
				if (mapView.getZoomLevel() > 17)  {
					mapView.getController().setZoom(16);               		
				}
				
				if (mapView.getZoomLevel() < 5)  {
					mapView.getController().setZoom(5);               		
				}
				
				goodPoint = findWaypointInBounds(europeBoundingBox);
				if (goodPoint == null) {
					org.osmdroid.util.GeoPoint rome = new org.osmdroid.util.GeoPoint(47366091, 8541226);
					mapView.getController().setCenter(rome);
					errorMsg();
				}
				
				mapView.setScrollableAreaLimitDouble(europeBoundingBox);
				lastMapPref = "europe_map";
				break;
			case R.id.nasasatellite:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				NasaSatelliteSource nasaSource = new NasaSatelliteSource(this);	
				setTileSource(nasaSource.getTileSource());
				MapSourceSettings.apply(R.id.nasasatellite, mapView);
				mapView.getController().scrollBy(1, 1);
				e_ = pref.edit();
				e_.putString("map_pref", "nasasatellite");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 US Government - NASA");
				
				o = mapView.getOverlays();
				if (o != null) {
					if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
					if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
					if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
				}
				
				if ((lastMapPref.equals("canada_toporama") && findWaypointInBounds(canadaBoundingBox) == null)
						|| (lastMapPref.equals("europe_map") && findWaypointInBounds(europeBoundingBox) == null)
						) {
					if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
						org.osmdroid.views.overlay.Marker wp = (org.osmdroid.views.overlay.Marker) waypointOverlay.getItems().get(waypointOverlay.getItems().size() - 1);
						org.osmdroid.util.GeoPoint markerPoint = wp.getPosition();
						mapView.getController().setCenter(markerPoint);
					}
				}

				lastMapPref = "";
				break;
			case R.id.usgstopoimagery:
				myMbTiles = false;
				mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
				UsgsTopoSource usgsImagerySource = new UsgsTopoSource(this, true);	
				setTileSource(usgsImagerySource.getTileSource());
				MapSourceSettings.apply(R.id.usgstopoimagery, mapView);
				mapView.getController().scrollBy(1, 1);
				e_ = pref.edit();
				e_.putString("map_pref", "usgstopoimagery");
				e_.commit();
				c_fadeOutCall();
				tv.setText("\u00A9 USGS: The National Map");
				
				o = mapView.getOverlays();
				if (o != null) {
					if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
					if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
					if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
				}
				
				if ((lastMapPref.equals("canada_toporama") && findWaypointInBounds(canadaBoundingBox) == null)
						|| (lastMapPref.equals("europe_map") && findWaypointInBounds(europeBoundingBox) == null)
						) {
					if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
						org.osmdroid.views.overlay.Marker wp = (org.osmdroid.views.overlay.Marker) waypointOverlay.getItems().get(waypointOverlay.getItems().size() - 1);
						org.osmdroid.util.GeoPoint markerPoint = wp.getPosition();
						mapView.getController().setCenter(markerPoint);
					}
				}
				
				lastMapPref = "";
				break;		
			// Hands over to ViewAllWaypointsII. The zoom passed is the current zoom plus
			// getDisplayDensity(); for example, zoom 12 on a density-2 screen sends 14.
			case R.id.googlemap:
				Editor editor = pref.edit();
				editor.putString("map_pref", "googlemap");
				editor.commit();
		    	Intent i_ = new Intent(OsmdroidViewAllWaypoints.this, ViewAllWaypointsII.class);
		    	Bundle bun = new Bundle();
		    	int myZoom = mapView.getZoomLevel();
		    	bun.putInt("zoom_level", getDisplayDensity() + myZoom);
		    	bun.putBoolean("autoCenterOn", autoCenter);
				i_.putExtras(bun);
				startActivity(i_);
 			    finish();
	            break;
	     	// Reached only while the static item is still in the menu, that is, when no downloaded
	     	// map matched. Both buttons just dismiss the dialog.
	     	case R.id.downloadedmaps:
	     		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
		    	downloadDialog.setTitle(R.string.app_name);
		    	downloadDialog.setMessage(R.string.there_are_no_maps);
		    	downloadDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
				         dialog.dismiss(); 
				      }
		    	});
		    	downloadDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {	     
				         dialog.dismiss();   
				      }
			      });
			    downloadDialog.show();
			    break;
	    }

        // Every handled item still falls through to the superclass.
        return super.onOptionsItemSelected(item);
	}

	/**
	 * Only forwards to fadeOutBearingArrow.
	 */
	private void c_fadeOutCall() {
		fadeOutBearingArrow();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A synthetic ACTION_DOWN runs the show-controls path, so on return the controls fade in
		// when more than 2750 ms have passed since the last press. Only the event's action is
		// used.
		handleTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		
		// The sampling preference is a string holding milliseconds; "1000" is the default.
		sf = Integer.parseInt(pref.getString("gps_sampling_frequency_pref", "1000"));
		
		// Makes the arrow holder visible, then fades the arrow out over 3 s.
		bearingHolder.setVisibility(View.VISIBLE);
		fadeOutBearingArrow();

		// onPause closes the database, so it is reopened here when the activity returns.
		if (myDB == null || !myDB.isOpen()) {
			myDB = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}

		// Any exception from the request, such as a SecurityException when location permission is
		// missing, is swallowed, and the map then works without fixes.
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, sf, 0, ll);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bun) {
		super.onSaveInstanceState(bun);
		// Every key written here is read back in onCreate. Nothing is saved while mapView is null.
		if (mapView != null) {
			int zoomLevel = mapView.getZoomLevel();
			bun.putInt("zoom_level", zoomLevel);
			bun.putInt("checkedRadioButton", trailRadioGroup.getCheckedRadioButtonId());
			bun.putBoolean("usingMbTiles", myMbTiles);
			// Save center point and zoom
	    	org.osmdroid.util.GeoPoint pointy = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
	    	// Saved under latE6 and lonE6 and read back into a org.osmdroid.util.GeoPoint in onCreate.
	    	int latE61 = pointy.getLatitudeE6();
	    	int lonE61 = pointy.getLongitudeE6();
	    	bun.putInt("latE6", latE61);
	    	bun.putInt("lonE6", lonE61);
	    	// Restoring lastMapSelection keeps the re-centre check in onOptionsItemSelected
	    	// working after recreation.
	    	bun.putString("lastMapSelection", lastMapPref);
		}	    	
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the GPS updates started in onResume. isListening stays false until the next fix.
		lm.removeUpdates(ll);
		isListening = false;
		if (myDB != null && myDB.isOpen()) {
			myDB.close();
		}
	}

	@Override
	public void openOptionsMenu() {     
	     Configuration config = getResources().getConfiguration();
	     int originalScreenLayout = config.screenLayout;
	     // On screens larger than SCREENLAYOUT_SIZE_LARGE, the size bits are set to LARGE only
	     // while the menu opens and are then restored. The shared Configuration object is edited
	     // in place.
	     if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
	     Configuration.SCREENLAYOUT_SIZE_LARGE) {
	         config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;           
	         super.openOptionsMenu();
	         config.screenLayout = originalScreenLayout;
	     } else {
	         super.openOptionsMenu();
	     }
	}
	
	/**
	 * Tells the user that no waypoint lies on the chosen map. It is called wherever a region box
	 * or archive box contains no marker.
	 */
	private void errorMsg() {
    	AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
		errorDialog.setTitle(R.string.all_waypoints);
		errorDialog.setMessage(R.string.waypoint_not_on_map_abbrev);

		errorDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		         dialog.dismiss();   
		      }
	      });
	    errorDialog.show();
	}
    
    /**
     * The rotation runs from bearing to the same bearing, which holds the arrow at the current
     * heading while the 3 s fade plays. AnimationSet(false) lets each child keep its own
     * interpolator. The pending HideViewRunnable is replaced, so only the latest fade's runnable
     * fires after 3000 ms.
     */
    public void fadeOutBearingArrow() {
		bearingArrow.setVisibility(View.VISIBLE);
		RotateAnimation rotation_ = new RotateAnimation(bearing * 1.0f,
				             bearing * 1.0f,
				             Animation.RELATIVE_TO_SELF, 0.5f,
				             Animation.RELATIVE_TO_SELF, 0.5f);
		rotation_.setFillAfter(true);
		rotation_.setFillEnabled(true);
		rotation_.setFillBefore(true);
		animSet = new AnimationSet(false);
	    animSet.setFillAfter(true);
	    animSet.addAnimation(rotation_);
	    animSet.addAnimation(fadeOutAnimation);
	    bearingArrow.startAnimation(animSet);
	    if (mHandler3 != null && runnable2 != null) {
	    	mHandler3.removeCallbacks(runnable2);
	    }
	    runnable2 = new HideViewRunnable(this, bearingArrow);
	    mHandler3.postDelayed(runnable2, 3000);
	}

    /**
     * Uses the same hold-at-bearing set with the fade-in instead. 3000 ms later,
     * BearingFadeRunnable calls fadeOutBearingArrow, so each fade-in is followed by a fade-out.
     */
    public void fadeInBearingArrow() {
		bearingArrow.setVisibility(View.VISIBLE);
		RotateAnimation rotation_ = new RotateAnimation(bearing * 1.0f,
				             bearing * 1.0f,
				             Animation.RELATIVE_TO_SELF, 0.5f,
				             Animation.RELATIVE_TO_SELF, 0.5f);
		rotation_.setFillAfter(true);
		rotation_.setFillEnabled(true);
		rotation_.setFillBefore(true);
		animSet = new AnimationSet(false);
	    animSet.setFillAfter(true);
	    animSet.addAnimation(rotation_);
	    animSet.addAnimation(fadeInAnimation);
	    bearingArrow.startAnimation(animSet);
	    if (mHandler4 != null && runnable3 != null) {
	    	mHandler4.removeCallbacks(runnable3);
	    }
	    runnable3 = new BearingFadeRunnable(this);
	    mHandler4.postDelayed(runnable3, 3000);
	}
    
    public void handleTouchEvent(MotionEvent event) {
    	  // Show the map controls when the screen is touched and restart
    	  // the timer that hides them again.
	    int motionType = event.getActionMasked();
	    
	    switch (motionType) { 
	    	// A press counts only if more than 2750 ms have passed since the previous press.
	    	// Example: presses at 10,000 and 12,000 ms are 2,000 apart, so the second does
	    	// nothing; a third at 13,000 is only 1,000 after the second and is skipped too.
	    	case MotionEvent.ACTION_DOWN:   
        	 	previousTime = thisTime;
        	 	thisTime = SystemClock.elapsedRealtime();
        	 	if (thisTime - previousTime > 2750) {
        	 		if (mHandler != null && runnable != null) {
	            		mHandler.removeCallbacks(runnable);
	            	}
        	 		if (!controlsInView) {
        	 			radioButtonsHolder.setVisibility(View.VISIBLE);
	        	 		radioButtonsHolder.startAnimation(mFadeIn);
	        	 		menuButton.startAnimation(mFadeIn);
	        	 		rotationControl.startAnimation(mFadeIn);
	        	        controlsInView = true;
        	 		}
        	 		// The hide timer holds the controls through weak references, so a pending
        	 		// runnable does not keep the views alive.
        	 		runnable = new HideControlsRunnable(this, new WeakReference[]{new WeakReference<View>(radioButtonsHolder),
        	        		new WeakReference<View>(menuButton), new WeakReference<View>(rotationControl)});
        	        mHandler.postDelayed(runnable, 2750);
        	 	}
                break;
	    	// Lifting a finger restarts the 2750 ms countdown, but only while the controls are
	    	// shown.
	    	case MotionEvent.ACTION_UP:
	    		if (controlsInView) {
	    			if (mHandler != null && runnable != null) {
	            		mHandler.removeCallbacks(runnable);
	            	}
		    		runnable = new HideControlsRunnable(this, new WeakReference[]{new WeakReference<View>(radioButtonsHolder),
		        		new WeakReference<View>(menuButton), new WeakReference<View>(rotationControl)});
		        	mHandler.postDelayed(runnable, 2750);
	    	    }
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		// ignore movements of 4 pixels or less
	    	    previousX = touchX;
	    	    touchX = event.getX();
	    	    previousY = touchY;
	    	    touchY = event.getY();
	    	    // Example: x moving from 100 to 103 is ignored, while moving to 106 shows the
	    	    // controls. Unlike ACTION_DOWN, this path does not make radioButtonsHolder
	    	    // visible.
	    	    if (previousX != -99999 && previousY != -99999 && (Math.abs(previousX - touchX) > 4 || Math.abs(previousY - touchY) > 4)) {
	    	    	if (mHandler != null && runnable != null) {
	            		mHandler.removeCallbacks(runnable);
	            	}
		    		if (!controlsInView) {
		    			radioButtonsHolder.startAnimation(mFadeIn);
	        	 		menuButton.startAnimation(mFadeIn);
	        	 		rotationControl.startAnimation(mFadeIn);
		    	        controlsInView = true;
		    		}
		    		runnable = new HideControlsRunnable(this, new WeakReference[]{new WeakReference<View>(radioButtonsHolder),
		        		new WeakReference<View>(menuButton), new WeakReference<View>(rotationControl)});
		        	mHandler.postDelayed(runnable, 2750);
	    	    }
	    	    break;	    	
	    }
    }
    
	/**
	 * Scroll and zoom events are accepted and otherwise ignored.
	 */
	@Override
	public boolean onScroll(org.osmdroid.events.ScrollEvent arg0) {
		return true;
	}

	@Override
	public boolean onZoom(org.osmdroid.events.ZoomEvent arg0) {
		return true;
	}

	/**
	 * Animates the arrow over 800 ms from previousOrientInt to orientation, picking one of three
	 * start and end pairs by the value of northDegreesFloat. Nothing happens while the arrow is
	 * not visible.
	 */
	public void rotateBearingArrow(float northDegreesFloat, float previousOrientInt, float orientation) {
		if (bearingArrow.getVisibility() == View.VISIBLE) {
    		
			// Example: from 10 to 350 with northDegreesFloat 340, 360 % 340 is 20, so the end
			// angle is -(20 - 10) = -10 and the arrow turns 20 degrees backwards through 0.
			if (northDegreesFloat > 180) {
	    		rotateAnimation = new RotateAnimation(1f * previousOrientInt,
	    				 -1f * (360 % (orientation - previousOrientInt) - previousOrientInt),
	    				 Animation.RELATIVE_TO_SELF, 0.5f,
	    				 Animation.RELATIVE_TO_SELF, 0.5f);
		    	rotateAnimation.setFillAfter(true);
		    	rotateAnimation.setDuration(800);
		    	bearingArrow.startAnimation(rotateAnimation);
			} else if (northDegreesFloat < -180) {
				rotateAnimation = new RotateAnimation(-1f * (360 - previousOrientInt),
	    				 1f * orientation,
	    				 Animation.RELATIVE_TO_SELF, 0.5f,
	    				 Animation.RELATIVE_TO_SELF, 0.5f);
		    	rotateAnimation.setFillAfter(true);
		    	rotateAnimation.setDuration(800);
		    	bearingArrow.startAnimation(rotateAnimation);
			} else {
				// Within 180 degrees the arrow turns directly; for example, from 30 to 90.
				rotateAnimation = new RotateAnimation(1f * previousOrientInt,
	    				 1f * orientation,
	    				 Animation.RELATIVE_TO_SELF, 0.5f,
	    				 Animation.RELATIVE_TO_SELF, 0.5f);
		    	rotateAnimation.setFillAfter(true);
		    	rotateAnimation.setDuration(800);
		    	bearingArrow.startAnimation(rotateAnimation);
			}
		}
	}

	/**
	 * Builds a marker snippet for the current coordinateFormat. A format matching none of the
	 * branches returns an empty string.
	 */
	public String formatCoordinates(double lat, double lon) {
		String latLabel = getResources().getString(R.string.latitude_label);
		String lonLabel = getResources().getString(R.string.longitude_label);
		String coordinates = "";
		// Location.convert with FORMAT_SECONDS or FORMAT_MINUTES gives degrees followed by
		// colon-separated minutes or seconds, with a minus sign for south and west.
		if (coordinateFormat.equals("degminsec")) {
			String degLat = Location.convert(lat, Location.FORMAT_SECONDS);
			String degLon = Location.convert(lon, Location.FORMAT_SECONDS);
			coordinates = latLabel + " " + degLat + "\n" + lonLabel + " " + degLon +"\n(WGS84)";
			
		} else if (coordinateFormat.equals("degmin")) {
    		String degLat = Location.convert(lat, Location.FORMAT_MINUTES);
    		String degLon = Location.convert(lon, Location.FORMAT_MINUTES);
    		coordinates = latLabel + " " + degLat + "\n" + lonLabel + " " + degLon +"\n(WGS84)";
    		
    	} else if (coordinateFormat.equals("degrees")) {
    		// Decimal degrees are printed unrounded here, unlike in the fallback branches below.
    		coordinates = latLabel + " " + lat + "\u00b0\n" + lonLabel + " " + lon +"\u00b0\n(WGS84)";
    		
    	} else if (coordinateFormat.equals("utm")) {
			try {
			    geo.coords.conversion.core.Angle latA = geo.coords.conversion.core.Angle.fromDegrees(lat);
			    geo.coords.conversion.core.Angle lonA = geo.coords.conversion.core.Angle.fromDegrees(lon);
		    	// The UTM zone is taken from the MGRS conversion of the same point. Any exception
		    	// falls back to decimal degrees rounded to six places; for example, 45.12345678
		    	// becomes 45.123457.
		    	geo.coords.conversion.core.grid.UtmCoord utm2 = geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latA, lonA).zone, latA, lonA, false);
		    	coordinates = "UTM\n" + utm2.toString();
			} catch (Exception e) {
		    	coordinates = latLabel + " " + Math.round(lat*1E6)/1E6 + "\u00b0\n" + lonLabel +
		    	" " + Math.round(lon*1E6)/1E6 + "\u00b0\n(WGS84)";
		    }
		} else if (coordinateFormat.equals("mgrs")) {
			
			try {
				geo.coords.conversion.core.Angle latA = geo.coords.conversion.core.Angle.fromDegrees(lat);
			    geo.coords.conversion.core.Angle lonA = geo.coords.conversion.core.Angle.fromDegrees(lon);
				// Line breaks are removed from the MGRS text so it sits on one line under the
				// heading.
				coordinates = "MGRS\n" + geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latA, lonA).toString().replace("\n", "");
			} catch (Exception e) {
		    	coordinates = latLabel + " " + Math.round(lat*1E6)/1E6 + "\u00b0\n" + lonLabel +
		    	" " + Math.round(lon*1E6)/1E6 + "\u00b0\n(WGS84)";
		    }
		} else if (coordinateFormat.equals("osgr")) {
			geo.OsGridReference latLon = null;
			boolean isValid = false;
			// Only IllegalArgumentException is caught here. A null grid reference also takes the
			// decimal fallback.
			try {
				geo.LatLonPoint latLonTmp = geo.LatLonPoint.fromWgs84(lat, lon);
				latLonTmp.convertDatum();
				latLon = latLonTmp.toGridReference();
			    isValid = true;
			} catch (IllegalArgumentException e) {
				// will be handled in _else_ conditional
		    }
			if (!isValid || latLon == null) {
				coordinates = latLabel + " " + Math.round(lat*1E6)/1E6 + "\u00b0\n" + lonLabel + 
		    	" " + Math.round(lon*1E6)/1E6 + "\u00b0\n(WGS84)";
			} else {
				// Easting and northing are rounded to whole units and printed northing first,
				// followed by the ten-digit grid reference.
				String mEasting = String.valueOf((int)  Math.round(latLon.getEasting()));
				String mNorthing  = String.valueOf((int) Math.round(latLon.getNorthing()));
				String grid = latLon.format(geo.OsGridReference.Precision.TEN_DIGITS);
				coordinates = "OSGS" + "\n" + mNorthing + ", " + mEasting + "\n" + grid;
			}
		}
		
		return coordinates;
	}

	
	/**
	 * This is used for every base source. The map's provider is replaced by a fresh
	 * org.osmdroid.tileprovider.MapTileProviderBasic for the source, then the map is refreshed and given the source.
	 */
	public void setTileSource(final org.osmdroid.tileprovider.tilesource.ITileSource aUSGSCNMTileSource) {
				// The new provider's cache is cleared before the view is invalidated and given the
				// source.
				org.osmdroid.tileprovider.MapTileProviderBasic TP = new org.osmdroid.tileprovider.MapTileProviderBasic(this, aUSGSCNMTileSource);
				mapView.setTileProvider(TP);
				mapView.getTileProvider().clearTileCache();
				mapView.invalidate();
				mapView.setTileSource(aUSGSCNMTileSource);
	}
	
	/**
	 * Adds an ImageView as a child of the MapView, anchored at currentLocation through
	 * MapView.LayoutParams; the caller removes the previous one. Only the flashing_location icon
	 * is rotated, using the same three-way rule as rotateBearingArrow, with the change computed
	 * here.
	 */
	public void addLocationMarker(final MapView mapview, final int resource_id, final org.osmdroid.util.GeoPoint currentLocation, float bearingFloat, float previousOrientInt) {
		final ImageView iv = new ImageView(mapview.getContext());  
		iv.setImageResource(resource_id);
		// Width and height are zero until layout, so the pivot is read in a posted Runnable.
		iv.post(new Runnable() {
			public void run() {
				pivotX = iv.getWidth() * 0.5f;
				pivotY = iv.getHeight() * 0.5f;
			}            
		});
		flashingLocationView = iv;
		mapview.addView(iv);
		iv.setLayoutParams(new org.osmdroid.views.MapView.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, 
			ViewGroup.LayoutParams.WRAP_CONTENT, currentLocation, 5, 0, 0));
		
		if (resource_id == R.drawable.flashing_location) {
			// Example: previous 350 and new 10 give a change of -340, so the animation runs from
			// -10 to 10.
			float rotationChange = bearingFloat - previousOrientInt;

			if (rotationChange > 180) {
		    	final Animation rotateAnimation = new RotateAnimation(1f * previousOrientInt, 
		    			 -1f * (360 % rotationChange - previousOrientInt), Animation.RELATIVE_TO_SELF, 
		    			 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		    	rotateAnimation.setFillAfter(true);
		    	rotateAnimation.setDuration(800);
		    	iv.startAnimation(rotateAnimation);
			} else if (rotationChange < -180) {
		    	final Animation rotateAnimation = new RotateAnimation(-1f * (360 - previousOrientInt), 
		    			 1f * bearingFloat, Animation.RELATIVE_TO_SELF, 
		    			 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		    	rotateAnimation.setFillAfter(true);
		    	rotateAnimation.setDuration(800);
		    	iv.startAnimation(rotateAnimation);
			} else {
		    	final Animation rotateAnimation = new RotateAnimation(1f * previousOrientInt, 
		    			 1f * bearingFloat, Animation.RELATIVE_TO_SELF, 
		    			 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		    	rotateAnimation.setFillAfter(true);
		    	rotateAnimation.setDuration(800);
		    	iv.startAnimation(rotateAnimation);
			}
		}
    }
	
	/**
	 * Truncates the density to an int, with a floor of 1: 2.625 gives 2, 1.5 gives 1 and 0.75
	 * gives 1.
	 */
	public int getDisplayDensity() {
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    if (metrics.density >= 1) {
	    	return (int) metrics.density;
	    } else {
	    	return 1;
	    }
	}
	
	/**
	 * Returns the first key whose value equals mapName, or null if none does. HashMap iteration
	 * order is unspecified, so with duplicate values either key may come back.
	 */
	public Integer findMapId(HashMap map, String mapName){
        for (Object o:map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (mapName.equals(entry.getValue()))
                return (Integer) entry.getKey();
        }
        return null;   //not found
    }

	/**
	 * Hike/bike tiles are a base source with a transparent overlay on top. Earlier overlays are
	 * removed and detached, the two chart fields are nulled, and each call builds a new overlay
	 * that replaces any previous hike/bike overlay.
	 */
	private void showHikeBikeMap(TextView creditView, boolean fadeBearingArrow) {
		myMbTiles = false;
		setTileSource(new HikeBikeSource(this).getTileSource());
		if (fadeBearingArrow) {
			fadeOutBearingArrow();
		}
		mapView.getController().scrollBy(1, 1);
		Editor e = pref.edit();
		e.putString("map_pref", "hikebike");
		e.commit();
		creditView.setText("\u00A9 OpenStreetMap contributors");
		
		List o = mapView.getOverlays();
		if (o != null) {
			if (noaaChartsOverlay != null) { o.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
			if (operationalChartsOverlay != null) { o.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
			if (hikeBikeOverlay != null) { o.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
		}
		operationalChartsOverlay = null;
		noaaChartsOverlay = null;
		
		HikeBikeOverlayTileSource hikeBikeSource = new HikeBikeOverlaySource(this).getTileSource();
		org.osmdroid.tileprovider.MapTileProviderBasic hikeBikeTileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, hikeBikeSource);
		hikeBikeOverlay = new org.osmdroid.views.overlay.TilesOverlay(hikeBikeTileProvider, this);
		hikeBikeOverlay.setLoadingBackgroundColor(0);
		o.add(hikeBikeOverlay);
	}

	/**
	 * Returns the position of the first marker inside boundingBox, in database row order; returns
	 * null when the folder is empty or no marker is inside.
	 */
	private org.osmdroid.util.GeoPoint findWaypointInBounds(org.osmdroid.util.BoundingBox boundingBox) {
		if (waypointOverlay != null && waypointOverlay.getItems().size() > 0) {
			for (Object item : waypointOverlay.getItems()) {
				if (item instanceof org.osmdroid.views.overlay.Marker) {
					org.osmdroid.views.overlay.Marker marker = (org.osmdroid.views.overlay.Marker) item;
					if (boundingBox.contains(marker.getPosition())) {
						return marker.getPosition();
					}
				}
			}
		}
		return null;
	}


	/**
	 * GPS fixes: the flashing position marker moves to each fix, turned from the last bearing to
	 * the new one, and with auto-centre on the map follows it.
	 */
	static class MyLocationListener extends OldMapScreenListeners.FixListener {
		private final OsmdroidViewAllWaypoints activity;

		/**
		 * The lastFix argument is not stored.
		 */
		MyLocationListener(OsmdroidViewAllWaypoints activity, Location lastFix) {
			this.activity = activity;
		}

		@Override
		public void onLocationChanged(Location location) {
			activity.isListening = true;
			activity.lastLatitude = location.getLatitude();
			activity.lastLongitude = location.getLongitude();
			org.osmdroid.util.GeoPoint here = new org.osmdroid.util.GeoPoint(activity.lastLatitude, activity.lastLongitude);
			if (activity.flashingLocationView != null) {
				// The previous position view is removed first, so only one is ever attached.
				activity.mapView.removeView(activity.flashingLocationView);
			}
			// oldBearing takes the previous heading before it is overwritten, which gives the
			// animation its start angle.
			activity.oldBearing = activity.bearing;
			activity.bearing = location.getBearing();
			activity.addLocationMarker(activity.mapView, R.drawable.flashing_location, here, activity.bearing, activity.oldBearing);
			// With auto-centre on, the map animates to each new fix.
			if (activity.autoCenter) {
				activity.controller.animateTo(here);
			}
		}
	}

	/** After the 2750 ms without touches: the map controls fade out. */
	static class HideControlsRunnable implements Runnable {
		private final OsmdroidViewAllWaypoints activity;
		private final WeakReference<View>[] views;

		HideControlsRunnable(OsmdroidViewAllWaypoints activity, WeakReference<View>[] views) {
			this.activity = activity;
			this.views = views;
		}

		@Override
		public void run() {
			// Views that have already been collected are skipped. controlsInView goes false so the
			// next touch fades the controls in again.
			for (WeakReference<View> ref : views) {
				View view = ref.get();
				if (view != null) {
					view.startAnimation(activity.mFadeOut);
				}
			}
			activity.controlsInView = false;
		}
	}

	/**
	 * Passes the activity and view to the OldMapScreenListeners.HideView base class.
	 * fadeOutBearingArrow posts it 3000 ms after the arrow starts fading.
	 */
	static class HideViewRunnable extends OldMapScreenListeners.HideView {
		HideViewRunnable(OsmdroidViewAllWaypoints activity, View view) {
			super(activity, view);
		}
	}

	/** After the bearing arrow's fade-in: the arrow fades out again. */
	static class BearingFadeRunnable implements Runnable {
		private final OsmdroidViewAllWaypoints activity;

		BearingFadeRunnable(OsmdroidViewAllWaypoints activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// fadeOutBearingArrow posts its own HideViewRunnable, so the cycle ends there.
			activity.fadeOutBearingArrow();
		}
	}
}
