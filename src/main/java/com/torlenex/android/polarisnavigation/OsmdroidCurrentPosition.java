/*
 * Shows an osmdroid map around a position handed over in the launch intent, lets the user switch
 * the tile source from the options menu, follows GPS fixes with a flashing marker, and draws a
 * reticule line from a target point to the map centre, with distance and heading readouts.
 * onCreate reads the intent extras and any saved state, picks the tile source named by the
 * "map_pref" preference, and builds the overlay list. Each menu choice swaps the source, rewrites
 * "map_pref", rebuilds the overlays and nulls the tile-overlay fields of the other sources.
 * dispatchTouchEvent rebuilds the overlays and readouts on every touch. onResume starts GPS
 * updates and onPause stops them, while Handler tasks fade the controls and bearing arrow and are
 * cancelled in onDestroy.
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
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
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
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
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

public class OsmdroidCurrentPosition extends Activity implements org.osmdroid.events.MapListener, org.osmdroid.tileprovider.IRegisterReceiver {
	
	MapView mapView;
	SharedPreferences preferences;
	private Display display;
	private TextView menuButton;
	private org.osmdroid.util.GeoPoint savedCenter;
	ImageView locationMarkerView;
	org.osmdroid.views.MapController mapController;
	/**
	 * Launch position in microdegrees, rounded from the intent's "coordinates" extra; both stay 0
	 * when the intent has no extras, and the marker, menu recentring and hand-offs to other
	 * screens all use this pair.
	 */
	private int initialLatE6, initialLngE6;
	/**
	 * 999 marks "no coordinates received"; onCreate overwrites both only when the intent carries
	 * extras, and they are passed on unchanged when another map screen is opened.
	 */
	private double initialLatitude = 999.0, initialLongitude = 999d;
	private org.osmdroid.views.overlay.Marker hereOverlay;
	private AlphaAnimation fadeOutLong, fadeInLong;
	AlphaAnimation fadeOutShort;
	private AlphaAnimation fadeInShort;
	AnimationSet arrowAnimationSet;
	private ViewGroup radioButtonsHolder, bearingArrowContainer;
	private Paint reticulePaint, reticuleLine;
	private ReticuleOverlay reticuleOverlay;
	/**
	 * The MapView's own overlay list, taken in onCreate, so clearing or adding here changes what
	 * the map draws; list order is draw order, later entries on top.
	 */
	private List mapOverlays;
	ImageView bearingArrow;
	private ImageView rotationControl;
	private Handler hideControlsHandler;
	RadioGroup trailRadioGroup;
	private BearingArrowHideTask  arrowHideTask;
	private BearingArrowShowTask arrowShowTask;
	private Runnable hideControlsTask;
	private ImageView surveyTripod;
	private TextView headingReport, distanceReport;
	private String distanceLabel;
	private org.osmdroid.views.overlay.ScaleBarOverlay scaleBarOverlay;
	/**
	 * Charts drawn as a TilesOverlay above the base tiles; non-null only while that chart source
	 * is selected, and every menu switch detaches and nulls it unless it is being rebuilt.
	 */
	private org.osmdroid.views.overlay.TilesOverlay noaaChartsOverlay;
	private org.osmdroid.views.overlay.TilesOverlay operationalChartsOverlay;
	private org.osmdroid.views.overlay.TilesOverlay hikeBikeOverlay;
	/**
	 * "S.I." selects km, "U.S." selects miles, any other value nautical miles; onCreate replaces
	 * the default with the "unit_pref" preference.
	 */
	String unitSystem = "U.S.";
	private boolean markerAnimationEnabled = false;
	/**
	 * Static, so every instance of this screen shares one value; read by formatCoordinates and
	 * replaced from "coordinate_pref" in onCreate.
	 */
	static String coordinateFormat = "degrees";
	/**
	 * 999 marks "no target"; while latitude holds it, dispatchTouchEvent anchors the reticule at
	 * savedCenter and both update*Report methods return without touching their views.
	 */
	double targetLatitude = 999d, targetLongitude = 999d;
	private RotateAnimation bearingRotation;
	private int gpsIntervalMs = 0;
	/**
	 * Elapsed-realtime stamps of the last two ACTION_DOWN events; handleControlsTouch compares
	 * their gap with 2750 ms.
	 */
	private long previousTouchTime = 0, lastTouchTime = 0;
	/**
	 * Last two ACTION_MOVE coordinates in view pixels; a change of more than 4 on either axis
	 * counts as a real drag.
	 */
	private float x = 0, y = 0, previousX = -99999, previousY = -99999;
	private LocationUpdateListener locationListener;
	private LocationManager locationManager;
	/**
	 * Catalog ids of downloaded map files found on storage; filled by onCreateOptionsMenu and
	 * matched against item ids in onOptionsItemSelected, so it stays null until the menu has been
	 * built.
	 */
	private ArrayList<Integer> downloadedMapIds;
	boolean autoCenterOn = false;
	boolean controlsVisible = false;
	/**
	 * GPS bearings in degrees: LocationUpdateListener copies bearing into lastBearing before
	 * storing the new fix's bearing, so the marker can turn from one to the other.
	 */
	float lastBearing= 0, bearing = 0;
	boolean locationActive = false;
	/**
	 * When true, onCreate loads the MBTiles archives after centring; saved and restored through
	 * the instance state.
	 */
	private boolean usingMbTiles = false;
	float scrollOffsetX = 0, scrollOffsetY = 0;
	private Handler arrowHandler = new Handler();
	private Handler arrowShowHandler = new Handler();
	/**
	 * Box passed as north, east, south, west degrees from microdegree integers; it limits
	 * scrolling for the Canada source and decides whether a position lies on that map.
	 */
	private final org.osmdroid.util.BoundingBox canadaBounds = new 
			org.osmdroid.util.BoundingBox(85029282 / 1E6, -14000000 / 1E6, 33797408 / 1E6, -179900000 / 1E6);
	private final org.osmdroid.util.BoundingBox europeBounds = new 
			org.osmdroid.util.BoundingBox(70680575 / 1E6, 45000000 / 1E6, 36586127 / 1E6, -10473632 / 1E6);
	private org.osmdroid.util.BoundingBox mbTilesBounds;
	/**
	 * Holds "canada_toporama" or "europe_map" while one of the bounded sources is shown, otherwise
	 * an empty string; menu switches read it to decide whether the view must be moved back to the
	 * launch position.
	 */
	private String lastMapSelection = "openstreetmap";
	boolean reticuleEnabled = true;
	
	/*
	 * Rebuilds the overlay list on every touch so that the reticule line and the
	 * distance and heading reports follow the map center.
	 */
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	
    	// Lets the map handle the gesture first, so the centre read below already reflects this
    	// touch.
    	super.dispatchTouchEvent(ev);
    	handleControlsTouch(ev);
    	
    
    	// With the reticule off only the control timers react; the overlays and readouts are left
    	// as they are.
    	if (reticuleEnabled && mapOverlays != null) {
    		// Rebuilt from scratch in a fixed order: tile overlays, reticule, position marker,
    		// scale bar, so later entries draw over earlier ones.
    		mapOverlays.clear();
    		if (operationalChartsOverlay != null) {
    			mapOverlays.add(operationalChartsOverlay);
    		}
    		if (noaaChartsOverlay != null) {
    			mapOverlays.add(noaaChartsOverlay);
    		}
    		if (hikeBikeOverlay != null) {
    			mapOverlays.add(hikeBikeOverlay);
    		}
			// Current map centre, which is where the reticule sits on screen; both readouts
			// measure from the anchor point to here.
			org.osmdroid.util.GeoPoint screenCenter = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
	        org.osmdroid.util.GeoPoint centerPoint;
			
			
			// A real target wins; with the 999 sentinel the reticule is anchored at savedCenter,
			// the restored or launch centre.
			double latitude = targetLatitude;
			if (latitude != 999d) {
				centerPoint = new org.osmdroid.util.GeoPoint((int)(latitude * 1e6), (int)(targetLongitude * 1e6));
			} else {
				centerPoint = savedCenter;
			}
	        // A new overlay each touch; the previous instance was dropped by the clear above.
	        reticuleOverlay = new ReticuleOverlay(this, mapView, centerPoint, new Paint[]{reticuleLine, reticulePaint});
	        mapOverlays.add(reticuleOverlay);
	        mapOverlays.add(hereOverlay);
			if (scaleBarOverlay != null) mapOverlays.add(scaleBarOverlay);
			
			
			
			org.osmdroid.util.GeoPoint marker = centerPoint;
			
			// The unit conversions below treat this as metres, and every branch rounds to two
			// decimals.
			double distance = GeoUtils.distance((double) marker.getLatitudeE6()/1E6, 
					(double) marker.getLongitudeE6()/1E6, (double) screenCenter.getLatitudeE6()/1E6,
					(double) screenCenter.getLongitudeE6()/1E6);
			

			
			// Example: 2345 m gives 2345 / 1000 × 100 = 234.5, rounded to 235, shown as "2.35 km";
			// 1609.344 m in the "U.S." branch gives 1.0 mi, and 1852 m in the last branch gives
			// 99.99 rounded to 100, shown as "1.0 M".
			if (unitSystem.equals("S.I.")) {
				distanceReport.setText((double) (Math.round(distance / 1000d * 100.0)) / 100.0d 
						+ " km");
			} else if (unitSystem.equals("U.S.")) {
				distance = distance * 0.000621371d;
				distanceReport.setText((double)
						(Math.round(distance * 100.0)) / 100.0d + " mi");
			} else {
				distance = distance * 0.000539957d;
				distanceReport.setText((double) (Math.round(distance * 100.0)) / 100.0d 
						+ " M");
			}
			
	     
			org.osmdroid.util.GeoPoint marker2 = centerPoint;
			double d = GeoUtils.bearing((double) marker2.getLatitudeE6()/1E6, 
					(double) marker2.getLongitudeE6()/1E6, (double) screenCenter.getLatitudeE6()/1E6, (double) screenCenter.getLongitudeE6()/1E6);
			// Rounded to whole degrees, so 87.6 shows as "88°".
			long   heading = Math.round(d);
			headingReport.setText(heading + "\u00B0");			    
    		
    	}
        
        // Returns false for every event, whatever the views returned from the dispatch above.
        return false;
    }
    
    /**
     * Toggles the rotation lock; the button's tag must be "allow_rotation" or
     * "dont_allow_rotation" and is flipped with its icon.
     */
    public void handleRotation(View v) {
        	
    	ImageView button = (ImageView) v;	
    	String tag = (String) button.getTag();
    	
    	// Reduces the four surface rotations to 0 for portrait (0 and 180) and 90 for landscape
    	// (90 and 270).
    	int rotation = display.getRotation();
        int w = rotation;
        
        if (w == Surface.ROTATION_0 || w == Surface.ROTATION_180) {
            w = (byte) 0;
        } else if (w == Surface.ROTATION_90 || w == Surface.ROTATION_270) {              
            w = (byte) 90;
        }
        
        if (w != 0) {
            if (w == 90) {
            	if (tag.equals("allow_rotation")) {
            		button.setTag("dont_allow_rotation");
            		button.setImageResource(R.drawable.dont_rotate_screen);  
            		// Locking keeps the side the device is on: ROTATION_90 maps to LANDSCAPE,
            		// ROTATION_270 to REVERSE_LANDSCAPE.
            		if (rotation == Surface.ROTATION_90) {
            			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            		} else {
            			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            		}
            	} else {
            		button.setTag("allow_rotation");
            		button.setImageResource(R.drawable.rotate_screen); 
            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            	}
            }
        } else {
        	if (tag.equals("allow_rotation")) {
        		button.setTag("dont_allow_rotation");
        		button.setImageResource(R.drawable.dont_rotate_screen); 
        		// Portrait locks always use plain PORTRAIT, including from ROTATION_180.
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	} else {
        		button.setTag("allow_rotation");
        		button.setImageResource(R.drawable.rotate_screen); 
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	}	
        }  
    	
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        // The language is applied before any layout or string resource is loaded further down.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String language = preferences.getString("language_pref", "system");
  		
  		// Change the default language if necessary.
  		LocaleApplier localeApplier = new LocaleApplier(this);
  		localeApplier.applyLanguage(language);
        
        int zoomLevel = 13;
        Intent intent = getIntent();
        // When any extras exist, a "coordinates" double array with latitude at index 0 and
        // longitude at index 1 must be among them; 45.5 becomes 45500000 microdegrees.
        Bundle b = intent.getExtras();
		if (b != null) {
			zoomLevel = b.getInt("zoom_level", 13);
			autoCenterOn = b.getBoolean("autoCenterOn", false);
			double[] coordinates = b.getDoubleArray("coordinates");
			initialLatitude = coordinates[0];
			initialLongitude = coordinates[1];
			initialLatE6 = (int) Math.round(initialLatitude * 1E6);
			initialLngE6 = (int) Math.round(initialLongitude * 1E6);
		}
		
		// Saved state takes precedence over the intent; the keys mirror those written in
		// onSaveInstanceState, and auto-centre is on only if the saved checked button is
		// auto_center_on.
		if (savedInstanceState != null) {
			zoomLevel = savedInstanceState.getInt("zoom_level", 13);
			autoCenterOn = savedInstanceState.getInt("checkedRadioButton") == R.id.auto_center_on;
			usingMbTiles = savedInstanceState.getBoolean("usingMbTiles");
			lastMapSelection = savedInstanceState.getString("lastMapSelection");
			if (lastMapSelection == null) lastMapSelection = "";
			int savedCenterE6X = savedInstanceState.getInt("latE6");
			int savedCenterE6Y = savedInstanceState.getInt("lngE6");
			savedCenter = new org.osmdroid.util.GeoPoint(savedCenterE6X, savedCenterE6Y);
			reticuleEnabled = savedInstanceState.getBoolean("useReticule");
		} else {
			// First start centres on the launch position, which is (0, 0) when the intent carried
			// no extras.
			savedCenter = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
		}
		
        
        // The platform requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setResult(2);
        setContentView(R.layout.osmdroid_current_position);
		mapView = (MapView) findViewById(R.id.mapview);
		display = getWindowManager().getDefaultDisplay();
		mapOverlays = mapView.getOverlays();
		headingReport = (TextView) findViewById(R.id.heading_report);
		distanceReport = (TextView) findViewById(R.id.distance_report);
		distanceLabel = getResources().getString(R.string.distance_label);
		// Drops the label's last character before it is kept for later use.
		distanceLabel = distanceLabel.substring(0, distanceLabel.length() - 1);
		TextView openStreetMapsCredit = (TextView) findViewById(R.id.open_street_maps_credit);
		ViewGroup mapParent = (ViewGroup) findViewById(R.id.map_parent);
		
		coordinateFormat = preferences.getString("coordinate_pref", "degrees");
		markerAnimationEnabled = preferences.getBoolean("marker_animation_pref", true);
        unitSystem = preferences.getString("unit_pref", "U.S.");
		menuButton = (TextView) findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new MenuButtonClickListener3(this));	
		rotationControl = (ImageView) findViewById(R.id.rotation_control);
		radioButtonsHolder = (ViewGroup) findViewById(R.id.radio_buttons_holder);		
		trailRadioGroup = (RadioGroup) findViewById(R.id.trail_radio_group);
		surveyTripod = (ImageView) findViewById(R.id.survey_tripod);
		View reticule = findViewById(R.id.reticule);
		// The tripod icon and the on-screen reticule mirror reticuleEnabled; toggleReticule later
		// reads the tag set here to pick the next state.
		if (reticuleEnabled) {
			surveyTripod.setImageResource(R.drawable.survey_tripod_on);
			reticule.setVisibility(View.VISIBLE);
		} else {
			surveyTripod.setImageResource(R.drawable.survey_tripod_off);
			surveyTripod.setTag("reticule_off");
			reticule.setVisibility(View.INVISIBLE);
		}
		if (autoCenterOn) {
			trailRadioGroup.check(R.id.auto_center_on);
		}  
		
		trailRadioGroup.setOnCheckedChangeListener(new TrailRadioCheckListener(this));
		
		bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
		bearingArrowContainer = (ViewGroup) findViewById(R.id.bearing_arrow_container);
		fadeOutLong = new AlphaAnimation(1.0f, 0.0f);
		fadeOutLong.setDuration(3000); 
		fadeOutLong.setFillAfter(true);
		fadeInLong = new AlphaAnimation(0.0f, 1.0f);
		fadeInLong.setDuration(3000); 
		fadeInLong.setFillAfter(true);
		arrowAnimationSet = new AnimationSet(false);
		hideControlsHandler = new Handler();	
		fadeOutShort = new AlphaAnimation(1.0f, 0.0f);
		fadeOutShort.setFillAfter(true);
		fadeOutShort.setDuration(600);
		fadeInShort = new AlphaAnimation(0.0f, 1.0f);
		fadeInShort.setFillAfter(true);
		fadeInShort.setDuration(600); 
		
		String mapSelection = preferences.getString("map_pref", "openstreetmap");
		
		// The street-map source is installed first, so any "map_pref" value without its own branch
		// below, including "mbtiles", keeps it as the base.
		OpenStreetMapSource source = new OpenStreetMapSource(this);
		
		applyTileSource(source.getTileSource());
		mapView.setTileSource(source.getTileSource());
		
		if (mapSelection.equals("worldatlas")) {
			WorldAtlasSource source2 = new WorldAtlasSource(this);
			applyTileSource(source2.getTileSource());
			mapView.setTileSource(source2.getTileSource());
			MapTypeSettings.apply(R.id.worldatlas, mapView);
		} else if (mapSelection.equals("cycle")) {
			CycleMapSource source3 = new CycleMapSource(this);
			applyTileSource(source3.getTileSource());
			mapView.setTileSource(source3.getTileSource());
			MapTypeSettings.apply(R.id.cycle, mapView);
		} else if (mapSelection.equals("nasasatellite")) {
			NasaSatelliteSource source4 = new NasaSatelliteSource(this);
			applyTileSource(source4.getTileSource());
			mapView.setTileSource(source4.getTileSource());
			MapTypeSettings.apply(R.id.nasasatellite, mapView);
			openStreetMapsCredit.setText("\u00A9 US Government - NASA");
		} else if (mapSelection.equals("usgstopo")) {
			UsgsTopoSource source5 = new UsgsTopoSource(this, false);
			applyTileSource(source5.getTileSource());
			mapView.setTileSource(source5.getTileSource());
			MapTypeSettings.apply(R.id.usgstopo, mapView);
			openStreetMapsCredit.setText("\u00A9 USGS: The National Map");
		} else if (mapSelection.equals("usgstopoimagery")) {
			UsgsTopoSource source6 = new UsgsTopoSource(this, true);
			applyTileSource(source6.getTileSource());
			mapView.setTileSource(source6.getTileSource());
			MapTypeSettings.apply(R.id.usgstopoimagery, mapView);
			openStreetMapsCredit.setText("\u00A9 USGS: The National Map");
		} else if (mapSelection.equals("noaa_nautical_charts")) {	
			
			// The chart source is added as a tile overlay over that base rather than replacing it;
			// colour 0 makes the loading background transparent.
			NoaaChartsSource nauticalMapSource = new NoaaChartsBuilder(this, "NOAA_Charts").getTileSource();
			
			org.osmdroid.tileprovider.MapTileProviderBasic chartProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, nauticalMapSource);
			noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartProvider, this);
			noaaChartsOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(noaaChartsOverlay);
			MapTypeSettings.apply(R.id.noaa_nautical_charts, mapView);	
			openStreetMapsCredit.setText("ESRI, NOAA, USGS");
		} else if (mapSelection.equals("operational_charts")) {
			
			OperationalChartsSource operationalSource = new OperationalChartsBuilder(this, "World Operational Charts").getTileSource();

			org.osmdroid.tileprovider.MapTileProviderBasic chartProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, operationalSource);
			operationalChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartProvider, this);
			operationalChartsOverlay.setLoadingBackgroundColor(0);
			mapView.getOverlays().add(operationalChartsOverlay);
			
		} else if (mapSelection.equals("mbtiles")) {
			// Only flagged here; the archives are loaded after the map has been centred, further
			// down.
			usingMbTiles = true;
			
		} else if (mapSelection.equals("hikebike")) {
			switchToHikeBike(openStreetMapsCredit);
		} else if (mapSelection.equals("canada_toporama")) {
			CanadaTopoSource source10 = new CanadaTopoSource(this);	
			applyTileSource(source10.getTileSource());
			mapView.setTileSource(source10.getTileSource());
			mapView.setScrollableAreaLimitDouble(canadaBounds);
			MapTypeSettings.apply(R.id.canada_toporama, mapView);
			openStreetMapsCredit.setText("\u00A9 Canadian Government, Toporama");	
			lastMapSelection = "canada_toporama";
			// Zoom is kept within 2..16 for this source: 18 becomes 16 and 0 becomes 2.
			if (zoomLevel > 17) zoomLevel = 16;
			if (zoomLevel < 1) zoomLevel = 2;
			// A centre outside the Canada box is replaced by a fixed point inside it, and the user
			// is told the position is not on this map.
			if (!canadaBounds.contains(savedCenter)) {
				savedCenter = new org.osmdroid.util.GeoPoint(43625544, -79387391);
				showNotOnMapDialog();
			}
		} else if (mapSelection.equals("europe_map")) {
			EuropeMapSource europeSource = new EuropeMapSource(this);	
			applyTileSource(europeSource.getTileSource());
			mapView.setTileSource(europeSource.getTileSource());
			mapView.setScrollableAreaLimitDouble(europeBounds);
			openStreetMapsCredit.setText("\u00A9 Openstreetmap contributors, map1.eu");	
			// Zoom is kept within 5..16 for this source: 18 becomes 16 and 3 becomes 5.
			if (zoomLevel > 17) zoomLevel = 16;
			if (zoomLevel < 5) zoomLevel = 5;
			lastMapSelection = "europe_map";
			// Same rule as the Canada source, using a fixed point inside the Europe box.
			if (!europeBounds.contains(savedCenter)) {
				savedCenter = new org.osmdroid.util.GeoPoint(47366091, 8541226);
				showNotOnMapDialog();
			}
		} 
		
		int apiVersion = Build.VERSION.SDK_INT; 
		
		// One red paint serves both bar and text; the unit mapping matches updateScaleBarUnits.
		scaleBarOverlay = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
		Paint barPaint = new Paint();
		barPaint.setColor(Color.RED);
		scaleBarOverlay.setBarPaint(barPaint);
		scaleBarOverlay.setTextPaint(barPaint);
		scaleBarOverlay.setTextSize(UnitUtils.dpToPx(14, this));
		if (unitSystem.equals("U.S.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
		} else if (unitSystem.equals("S.I.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
		} else {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
		}
		
		scaleBarOverlay.setLineWidth(UnitUtils.dpToPx(2, this));
		
		// Bar placed half the screen's horizontal dpi from the left and 46 dp from the top.
		scaleBarOverlay.setScaleBarOffset((int) (scaleBarOverlay.xdpi / 2.0), UnitUtils.dpToPx(46, this));
        scaleBarOverlay.drawLongitudeScale(false);
        mapView.getOverlays().add(scaleBarOverlay);
		
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		
		Resources resources = getApplicationContext().getResources();
		String yourPosition = resources.getString(R.string.your_current_position);
		distanceReport.setText(yourPosition);
		View waypointButton = findViewById(R.id.save_waypoint_from_map);
		waypointButton.setVisibility(View.INVISIBLE);
      
		mapController = (org.osmdroid.views.MapController) mapView.getController();
        // Zoom and centre are set before any MBTiles load, because loadMbTilesMap compares the
        // requested centre with the current one and may override both.
        mapController.setZoom(zoomLevel);
        mapController.setCenter(savedCenter);
        
        if (usingMbTiles) {
        	loadMbTilesMap(savedCenter);
        }
		
        // The static splash marker is shown only when marker animation is switched off in the
        // preferences.
        if (!markerAnimationEnabled) {
        	addMarkerView(mapView, R.drawable.splash_animation, savedCenter, 0f, 0f);
        }
        
      
    	
		// The pin always sits on the launch position, not on savedCenter; anchor (0.5, 1.0) puts
		// the bottom centre of the icon on the point.
		hereOverlay = new org.osmdroid.views.overlay.Marker(mapView);
		double lat = initialLatE6;
		double lat2 = lat /1E6;
		double lon = initialLngE6;
		double lon2 = lon / 1E6;
		String coord = formatCoordinates(lat2, lon2);
		
		hereOverlay.setSnippet(coord);
		hereOverlay.setTitle(yourPosition);
		hereOverlay.setIcon(getResources().getDrawable(R.drawable.pin2));
		hereOverlay.setPosition(new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6));
        hereOverlay.setAnchor(0.5f, 1.0f);
        hereOverlay.setInfoWindowAnchor(0.5f, 0.5f);
        
        mapView.getOverlays().add(hereOverlay);
        mapView.setMapListener(this);
        
		// Only created here; location updates are requested in onResume and removed in onPause.
		locationListener = new LocationUpdateListener(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Paint index 0 of a ReticuleOverlay: a 4 dp red line.
		reticuleLine = new Paint();
        reticuleLine.setDither(true);
        reticuleLine.setColor(Color.RED);
        reticuleLine.setStyle(Paint.Style.FILL_AND_STROKE);
        reticuleLine.setStrokeJoin(Paint.Join.ROUND);
        reticuleLine.setStrokeCap(Paint.Cap.ROUND);
        int w = UnitUtils.dpToPx(4, this);
        reticuleLine.setStrokeWidth(w);
        
        // Paint index 1: an 8 dp cyan dot drawn at the anchor point.
        reticulePaint = new Paint();
        reticulePaint.setDither(true);
        reticulePaint.setColor(Color.CYAN);
        reticulePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        reticulePaint.setStrokeJoin(Paint.Join.ROUND);
        reticulePaint.setStrokeCap(Paint.Cap.ROUND);
        w = UnitUtils.dpToPx(8, this);
        reticulePaint.setStrokeWidth(w);
        
        View menuDots = findViewById(R.id.menu_dots);      
        // The popup is attached to the three-dots view and opened by its click listener.
        final PopupMenu popupMenu = new PopupMenu(this, menuDots);
        popupMenu.inflate(R.menu.exit_popup_menu);
         
        popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener(this));
         
        menuDots.setOnClickListener(new MenuDotsClickListener(this, popupMenu));
    }
     
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
    	getMenuInflater().inflate(R.menu.osm_map_menu, menu);     
    	
    	// The MBTiles entry appears only when hasMbTiles finds an archive when the menu is built.
    	if (hasMbTiles()) {
    		// 59340 is the item id of the MBTiles menu entry
    		menu.add(0, 59340, menu.size(), getString(R.string.mbTiles));
    	}
    	
    	boolean mediaExists = true;
  		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
  			mediaExists = false;
  		}
  		
        if (mediaExists) {
        	File folder = new File(Environment.getExternalStorageDirectory() 
    				+ "/Polaris_Navigation/Maps");
        	String[] maps = folder.list();
        	// Only file names that appear as values in the map from DownloadedMapCatalog.getMapNames() count; other
        	// files are ignored. If none match, the downloadedmaps item stays, and picking it
        	// shows the "no maps" dialog.
        	if (maps != null && maps.length > 0) {
        		downloadedMapIds = new ArrayList<>();
            	int mapCount = 0;
            	HashMap ids = DownloadedMapCatalog.getMapNames();
            	
            	// Each file name is looked up by value in the catalog; names with no match are
            	// skipped.
            	for (int i = 0; i < maps.length; i++) {
            		Integer id = findMapIdByName(ids, maps[i]);
            		if (id != null) {
            			mapCount++;
            			downloadedMapIds.add(id);
            		}
            	}
            	
            	// Matching files replace the single downloadedmaps item with a submenu; each
            	// catalog id is used both as the item id and as the title's string resource id.
            	if (mapCount > 0) {
            		menu.removeItem(R.id.downloadedmaps);
            		SubMenu mapList = menu.addSubMenu(0, R.string.downloaded_maps, menu.size(), R.string.vector_maps);
            		for (Integer menuId : downloadedMapIds) {
                    	mapList.add(0, menuId, mapList.size(), menuId);
                    }
            	}

        	}
        }
        return true;
    }
    
    @Override
    public void onDestroy() {
    	
    	// Pending control and bearing-arrow tasks are removed so none of them runs after the
    	// activity is destroyed.
    	super.onDestroy();
    	
    	if (hideControlsHandler != null && hideControlsTask != null) {
    		hideControlsHandler.removeCallbacks(hideControlsTask);
    	}
    	
    	if (arrowHandler != null && arrowHideTask != null) {
    		arrowHandler.removeCallbacks(arrowHideTask);
    	}
    	
    	if (arrowShowHandler != null && arrowShowTask != null) {
    		arrowShowHandler.removeCallbacks(arrowShowTask);
    	}
    	
    	// Clearing the list lets go of the overlays held by the map view.
    	if (mapView != null && mapView.getOverlays() != null  ) {
    		mapView.getOverlays().clear();
    	}
    	
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {    
    	return true;
    }



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Downloaded-map entries are checked first: the choice is written to the preferences and
		// the launch position, map name and auto-centre flag are handed to
		// MapsforgeCurrentPosition.
		if (downloadedMapIds != null && downloadedMapIds.size() > 0) {
			for (Integer id : downloadedMapIds) {
				if (item.getItemId() == id) {
					// finish only schedules the close, so the preference writes and the new
					// activity start below still run.
					this.finish();
					HashMap ids = DownloadedMapCatalog.getMapNames();	
					String url = (String) ids.get(id);	
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("map_pref", "downloadedmaps").putString("map_name", url);
					editor.commit();
					Intent intent = new Intent(this, MapsforgeCurrentPosition.class);
					Bundle b = new Bundle();
					b.putDouble("latitude", initialLatitude);
					b.putDouble("longitude", initialLongitude);
					b.putString("mapName", url);
					b.putBoolean("autoCenterOn", autoCenterOn);
					intent.putExtras(b);
					startActivity(intent);	
					return true;
				}
			}
		}
		
		// Event Handling for Individual menu item selected
        // Identify item using id
		TextView openStreetMapsCredit = (TextView) findViewById(R.id.open_street_maps_credit);
        switch (item.getItemId()) {
           
        // Chart cases clear the whole overlay list and re-add the rest in order, so the chart
        // overlay draws under the scale bar, pin and reticule.
        case R.id.operational_charts: {
        	usingMbTiles = false;

            mapView.getController().scrollBy(1, 1);	            
            preferences.edit().putString("map_pref", "operational_charts").commit();
            hideBearingArrowAfterDelay();
            openStreetMapsCredit.setText("© ESRI, NOAA, USGS");

            
            List mapOverlays = mapView.getOverlays();
    		mapOverlays.clear();
    		if (noaaChartsOverlay != null) noaaChartsOverlay.onDetach(mapView);
    		if (operationalChartsOverlay != null) operationalChartsOverlay.onDetach(mapView);
    		if (hikeBikeOverlay != null) hikeBikeOverlay.onDetach(mapView);
    		noaaChartsOverlay = null;
    		hikeBikeOverlay = null;

    		OperationalChartsSource operationalSource = new OperationalChartsBuilder(this, "World Operational Charts").getTileSource();

    		org.osmdroid.tileprovider.MapTileProviderBasic chartProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, operationalSource);
    		operationalChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartProvider, this);
    		operationalChartsOverlay.setLoadingBackgroundColor(0);
    		mapOverlays.add(operationalChartsOverlay);
    		// The chart is not limited to a box, so any limit left by a bounded source is lifted.
    		mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);

    		if (scaleBarOverlay != null) mapOverlays.add(scaleBarOverlay);  
            if (hereOverlay != null) mapOverlays.add(hereOverlay);
            if (reticuleEnabled && reticuleOverlay != null) mapOverlays.add(reticuleOverlay);

    		// When leaving a bounded source whose box does not contain the launch position, the
    		// view still sits on that map's fixed point; the base is reset to the street map and
    		// recentred on the launch position.
    		if ((lastMapSelection.equals("canada_toporama") 
    				&& !canadaBounds.contains(initialLatE6 / 1E6, initialLngE6 / 1E6)) || (lastMapSelection.equals("europe_map") 
    						&& !europeBounds.contains(initialLatE6 / 1E6, initialLngE6 / 1E6))) {

    			OpenStreetMapSource source = new OpenStreetMapSource(this);
    			applyTileSource(source.getTileSource());
    			mapView.setTileSource(source.getTileSource());
    			mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6));

    			lastMapSelection = "";
    		}
    		
			break;
        }
			
        // Item id added in onCreateOptionsMenu; the preference is written before loading so the
        // next onCreate takes the MBTiles path.
        case 59340: {
        	SharedPreferences.Editor editor = preferences.edit();
    		editor.putString("map_pref", "mbtiles");
    		editor.commit();
    		
    		usingMbTiles = true;
    		
    		// The launch position is the requested centre; loadMbTilesMap moves the view inside
    		// the archive bounds if it lies outside.
    		org.osmdroid.util.GeoPoint mbCenter = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
    		mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
    		loadMbTilesMap(mbCenter);
    		mapView.invalidate();
            mapView.getController().scrollBy(1, 1);
    		openStreetMapsCredit.setText("© OpenStreetMap contributors");
    		
    		// Only the tile overlays are removed, so the pin, scale bar and reticule stay in
    		// place.
    		List mbOverlays = mapView.getOverlays();
    		if (mbOverlays != null) {
    			if (noaaChartsOverlay != null) { mbOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
    			if (operationalChartsOverlay != null) { mbOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
    			if (hikeBikeOverlay != null) { mbOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
    		}
    		
    		operationalChartsOverlay = null;
    		noaaChartsOverlay = null;
    		hikeBikeOverlay = null;
    		lastMapSelection = "";
    		
			break;
        }

        // Base-source cases share one sequence: install the source, lift any scroll limit, save
        // "map_pref", detach and null all chart or trail overlays, then recentre if needed.
        case R.id.openstreetmap: {
        	usingMbTiles = false;
        	OpenStreetMapSource source = new OpenStreetMapSource(this);
			
			applyTileSource(source.getTileSource());
			mapView.setTileSource(source.getTileSource());
			
        	mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
            mapView.getController().scrollBy(1, 1);	            
            preferences.edit().putString("map_pref", "openstreetmap").commit();
            hideBearingArrowAfterDelay();
            openStreetMapsCredit.setText("© OpenStreetMap contributors");

            List mapOverlays = mapView.getOverlays();
    		if (mapOverlays != null) {
    			if (noaaChartsOverlay != null) { mapOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
    			if (operationalChartsOverlay != null) { mapOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
    			if (hikeBikeOverlay != null) { mapOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
    		}
    		
    		operationalChartsOverlay = null;
    		noaaChartsOverlay = null;
    		hikeBikeOverlay = null;

    		org.osmdroid.util.GeoPoint centerPoint = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
    		// Example: with "europe_map" last and a launch position outside the Europe box, the
    		// view shows that map's fixed point, so it is moved back to the launch position; in
    		// any other case the view stays where it is.
    		if ((lastMapSelection.equals("canada_toporama") 
    				&& !canadaBounds.contains(centerPoint)) || (lastMapSelection.equals("europe_map") 
    						&& !europeBounds.contains(centerPoint))) {
    			mapView.getController().setCenter(centerPoint);
    		}
    		lastMapSelection = "";
			break;   	
        }

        // switchToHikeBike does the source change, preference write and overlay rebuild; the
        // recentring rule is the same as for the other sources.
        case R.id.hikebike: {
        	mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
        	switchToHikeBike(openStreetMapsCredit);
        	MapTypeSettings.apply(R.id.hikebike, mapView);
        	org.osmdroid.util.GeoPoint centerPoint = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
        	if ((lastMapSelection.equals("canada_toporama") 
    				&& !canadaBounds.contains(centerPoint)) || (lastMapSelection.equals("europe_map") 
    						&& !europeBounds.contains(centerPoint))) {
    			mapView.getController().setCenter(centerPoint);
    		}
        	lastMapSelection = "";
        	break;
        }
	            		
        case R.id.worldatlas: {
    		
    		usingMbTiles = false;
    		WorldAtlasSource source = new WorldAtlasSource(this);
			
			applyTileSource(source.getTileSource());
			mapView.setTileSource(source.getTileSource());
			MapTypeSettings.apply(R.id.worldatlas, mapView);
			
        	mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
        	mapView.getController().scrollBy(1, 1);
		    preferences.edit().putString("map_pref", "worldatlas").commit();
		    hideBearingArrowAfterDelay();
		    openStreetMapsCredit.setText("© Openstreetmap contributors, ESRI");	 
		   
			List mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {
				if (noaaChartsOverlay != null) { mapOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { mapOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (hikeBikeOverlay != null) { mapOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;

			org.osmdroid.util.GeoPoint centerPoint = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
			if ((lastMapSelection.equals("canada_toporama") 
    				&& !canadaBounds.contains(centerPoint)) || (lastMapSelection.equals("europe_map") 
    						&& !europeBounds.contains(centerPoint))) {
    			mapView.getController().setCenter(centerPoint);
    		}
			lastMapSelection = "";
    		break;
        }
	        		
	        		
        case R.id.usgstopo: {
        	usingMbTiles = false;
        	mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
        	UsgsTopoSource source = new UsgsTopoSource(this, false);
			applyTileSource(source.getTileSource());
			MapTypeSettings.apply(R.id.usgstopo, mapView);
			mapView.setTileSource(source.getTileSource());
			
          
        	mapView.getController().scrollBy(1, 1);
    		preferences.edit().putString("map_pref", "usgstopo").commit();
    		hideBearingArrowAfterDelay();
    		openStreetMapsCredit.setText("© USGS: The National Map");	     	
    		
    		
			List mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {
				if (noaaChartsOverlay != null) { mapOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { mapOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (hikeBikeOverlay != null) { mapOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;

			org.osmdroid.util.GeoPoint centerPoint = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
			if ((lastMapSelection.equals("canada_toporama") 
    				&& !canadaBounds.contains(centerPoint)) || (lastMapSelection.equals("europe_map") 
    						&& !europeBounds.contains(centerPoint))) {
    			mapView.getController().setCenter(centerPoint);
    		}
			lastMapSelection = "";
    		break;
        }
	        		
        case R.id.usgstopoimagery: {
        	usingMbTiles = false;
        	mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
        	UsgsTopoSource source = new UsgsTopoSource(this, true);
			applyTileSource(source.getTileSource());
			mapView.setTileSource(source.getTileSource());
			MapTypeSettings.apply(R.id.usgstopoimagery, mapView);

        	mapView.getController().scrollBy(1, 1);
    		preferences.edit().putString("map_pref", "usgstopoimagery").commit();
    		hideBearingArrowAfterDelay();
    		openStreetMapsCredit.setText("© USGS: The National Map");	        
			
    		List mapOverlays = mapView.getOverlays();
    		if (mapOverlays != null) {
    			if (noaaChartsOverlay != null) { mapOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
    			if (operationalChartsOverlay != null) { mapOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
    			if (hikeBikeOverlay != null) { mapOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
    		}
    		
    		operationalChartsOverlay = null;
    		noaaChartsOverlay = null;
    		hikeBikeOverlay = null;

    		org.osmdroid.util.GeoPoint centerPoint = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
    		if ((lastMapSelection.equals("canada_toporama") 
    				&& !canadaBounds.contains(centerPoint)) || (lastMapSelection.equals("europe_map") 
    						&& !europeBounds.contains(centerPoint))) {
    			mapView.getController().setCenter(centerPoint);
    		}
    		lastMapSelection = "";
    		break;
        }

        // The chart overlay is rebuilt on a cleared list; the base source is kept except after the
        // Europe map, where it becomes the topo source.
        case R.id.noaa_nautical_charts: {
        	usingMbTiles = false;
        	mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
        	mapView.getController().scrollBy(1, 1);
		    preferences.edit().putString("map_pref", "noaa_nautical_charts").commit();
		    hideBearingArrowAfterDelay();
		    openStreetMapsCredit.setText("© ESRI, NOAA, USGS");	
		    List mapOverlays = mapView.getOverlays();
		    mapOverlays.clear();
		    if (noaaChartsOverlay != null) noaaChartsOverlay.onDetach(mapView);
		    if (operationalChartsOverlay != null) operationalChartsOverlay.onDetach(mapView);
		    if (hikeBikeOverlay != null) hikeBikeOverlay.onDetach(mapView);
		    operationalChartsOverlay = null;
		    hikeBikeOverlay = null;
		   
		    NoaaChartsSource nauticalSource = new NoaaChartsBuilder(this, "NOAA_Charts").getTileSource();
		    
		    org.osmdroid.tileprovider.MapTileProviderBasic noaaProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, nauticalSource);
			noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(noaaProvider, this);
			noaaChartsOverlay.setLoadingBackgroundColor(0);
			mapOverlays.add(noaaChartsOverlay);
			
			MapTypeSettings.apply(R.id.noaa_nautical_charts, mapView);
			    
			if (scaleBarOverlay != null) mapOverlays.add(scaleBarOverlay);               
	        if (hereOverlay != null) mapOverlays.add(hereOverlay);
	        if (reticuleEnabled && reticuleOverlay != null) mapOverlays.add(reticuleOverlay);
	        if (lastMapSelection.equals("europe_map")) {
	        	UsgsTopoSource source = new UsgsTopoSource(this, false);
	        	applyTileSource(source.getTileSource());
    			mapView.setTileSource(source.getTileSource());
	        }

		    org.osmdroid.util.GeoPoint centerPoint = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
		    if ((lastMapSelection.equals("canada_toporama") 
				&& !canadaBounds.contains(centerPoint)) || (lastMapSelection.equals("europe_map") 
						&& !europeBounds.contains(centerPoint))) {
		    	mapView.getController().setCenter(centerPoint);
		    }
		    lastMapSelection = "";
		    break;
        }
	        	
        case R.id.cycle: {
        	usingMbTiles = false;
        	CycleMapSource source = new CycleMapSource(this);
			
			applyTileSource(source.getTileSource());
			mapView.setTileSource(source.getTileSource());
			
			MapTypeSettings.apply(R.id.cycle, mapView);
        	mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
    		mapView.getController().scrollBy(1, 1);
    		preferences.edit().putString("map_pref", "cycle").commit();
    		hideBearingArrowAfterDelay();
    		openStreetMapsCredit.setText("© OpenStreetMap contributors");	        	         		
    		
    		List mapOverlays = mapView.getOverlays();
    		if (mapOverlays != null) {
    			if (noaaChartsOverlay != null) { mapOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
    			if (operationalChartsOverlay != null) { mapOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
    			if (hikeBikeOverlay != null) { mapOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
    		}
    		
    		operationalChartsOverlay = null;
    		noaaChartsOverlay = null;
    		hikeBikeOverlay = null;

    		org.osmdroid.util.GeoPoint centerPoint = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
    		
    		
    		if ((lastMapSelection.equals("canada_toporama") 
    				&& !canadaBounds.contains(centerPoint)) || (lastMapSelection.equals("europe_map") 
    						&& !europeBounds.contains(centerPoint))) {
    			mapView.getController().setCenter(centerPoint);
    		}
    		
    		lastMapSelection = "";
            
    		break;
        }

        case R.id.nasasatellite: {
        	usingMbTiles = false;
        	NasaSatelliteSource source = new NasaSatelliteSource(this);
			
			applyTileSource(source.getTileSource());
			mapView.setTileSource(source.getTileSource());
			MapTypeSettings.apply(R.id.nasasatellite, mapView);
			
        	mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox) null);
        	mapView.getController().scrollBy(1, 1);
    		preferences.edit().putString("map_pref", "nasasatellite").commit();
    		hideBearingArrowAfterDelay();
    		openStreetMapsCredit.setText("© US Government - NASA, ESRI");	        
    		  		
        	List mapOverlays = mapView.getOverlays();
        	if (mapOverlays != null) {
				if (noaaChartsOverlay != null) { mapOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { mapOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (hikeBikeOverlay != null) { mapOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
			}
        	
        	operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;
        	
        	org.osmdroid.util.GeoPoint centerPoint1 = new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6);
    		
    		if ((lastMapSelection.equals("canada_toporama") 
    				&& !canadaBounds.contains(centerPoint1)) || (lastMapSelection.equals("europe_map") 
    						&& !europeBounds.contains(centerPoint1))) {
    			mapView.getController().setCenter(centerPoint1);
    		}
    		
    		lastMapSelection = "";
            
    		break;
        }

        // The old limit is lifted first, and the Canada box is applied only after the centre and
        // zoom have been fixed.
        case R.id.canada_toporama: {
        	usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			CanadaTopoSource source = new CanadaTopoSource(this);
			applyTileSource(source.getTileSource());
			
			mapView.setTileSource(source.getTileSource());
			MapTypeSettings.apply(R.id.canada_toporama, mapView);
    				
        	mapView.getController().scrollBy(1, 1);
        	preferences.edit().putString("map_pref", "canada_toporama").commit();
            hideBearingArrowAfterDelay();
            openStreetMapsCredit.setText("© Canadian Government, Toporama");
            List mapOverlays = mapView.getOverlays();
            if (mapOverlays != null) {
				if (noaaChartsOverlay != null) { mapOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { mapOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (hikeBikeOverlay != null) { mapOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
			}
            
            operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;

            // A launch position outside the box sends the view to the same fixed point used in
            // onCreate, with the same notice.
            if (!canadaBounds.contains(initialLatE6 / 1E6, initialLngE6 / 1E6)) {
    			mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(43625544, -79387391));
    			showNotOnMapDialog();
            }
            
            // Zoom is forced into 3..16 here, while onCreate uses 2..16 for this source.
            if (mapView.getZoomLevel() > 17) {
            	mapView.getController().setZoom(16);
            }
            
            if (mapView.getZoomLevel() < 1) {
            	mapView.getController().setZoom(3);
            }
            
            // Coming from the Europe map with the launch position inside Canada, the view is
            // brought back onto that position.
            if (lastMapSelection.equals("europe_map") 
        				&& canadaBounds.contains(initialLatE6 / 1E6, initialLngE6 / 1E6)) {
        			mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6));
    		}
    			
        	lastMapSelection = "canada_toporama";
        	mapView.setScrollableAreaLimitDouble(canadaBounds);
            break;
        }
	                
	             
        // Mirrors the Canada case: lift the limit, install the source, recentre on a fixed point
        // when outside, clamp zoom to 5..16, then apply the box.
        case R.id.europe_map: {
        	usingMbTiles = false;
			mapView.setScrollableAreaLimitDouble((org.osmdroid.util.BoundingBox)null);
			EuropeMapSource source = new EuropeMapSource(this);
			
			applyTileSource(source.getTileSource());
			mapView.setTileSource(source.getTileSource());
			
        	mapView.getController().scrollBy(1, 1);
        	preferences.edit().putString("map_pref", "europe_map").commit();
            hideBearingArrowAfterDelay();
            openStreetMapsCredit.setText("© Openstreetmap contributors, map1.eu");
            List mapOverlays = mapView.getOverlays();
            if (mapOverlays != null) {
				if (noaaChartsOverlay != null) { mapOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { mapOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (hikeBikeOverlay != null) { mapOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
			}
            
            operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			hikeBikeOverlay = null;

            if (!europeBounds.contains(initialLatE6 / 1E6, initialLngE6 / 1E6)) {
    			mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(47366091, 8541226));
    			showNotOnMapDialog();
            }
            
            if (mapView.getZoomLevel() > 17) {
            	mapView.getController().setZoom(16);
            }
            
            if (mapView.getZoomLevel() < 5) {
            	mapView.getController().setZoom(5);
            }
            
            // Coming from the Canada map with the launch position inside Europe, the view is
            // brought back onto that position.
            if (lastMapSelection.equals("canada_toporama") 
            		&& europeBounds.contains(initialLatE6 / 1E6, initialLngE6 / 1E6)) {
            	mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(initialLatE6, initialLngE6));
            }
        	
        	lastMapSelection = "europe_map";
        	mapView.setScrollableAreaLimitDouble(europeBounds);
            break;
        }
	                
        // Hands the same extras this screen reads ("coordinates", "zoom_level", "autoCenterOn") to
        // CurrentPositionII, then closes.
        case R.id.googlemap: {
        	SharedPreferences.Editor editor = preferences.edit();
    		editor.putString("map_pref", "googlemap");
    		editor.commit();
            double lat = initialLatitude;
            double lng = initialLongitude;
        	double[] coordinates = new double[]{lat, lng};
        	Intent intent = new Intent(this, CurrentPositionII.class);
            Bundle b = new Bundle();
            b.putDoubleArray("coordinates", coordinates);
            int zoom_level = mapView.getZoomLevel();
            // Adds getDensityScale to the zoom: at density 2.0, zoom 13 is sent as 15.
            zoom_level = zoom_level + getDensityScale();
            b.putInt("zoom_level", zoom_level);
            b.putBoolean("autoCenterOn", autoCenterOn);
            intent.putExtras(b);
            startActivity(intent);
            finish();
            break;
        }
		           
        // Reached only while no downloaded map file matched the catalog; the dialog's positive
        // button goes to MapDownloaderOpener.
        case R.id.downloadedmaps: {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.there_are_no_maps);
			builder.setNegativeButton(R.string.no, new DialogNegativeListener(this));
			builder.setPositiveButton(R.string.ok, new DialogPositiveListener(this));
			builder.show();		
            break;
        }

        default:
        	break;
        }
 
        // Every path that does not return early falls through to the superclass result.
        return super.onOptionsItemSelected(item);  
        
    }  
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Stopping updates here pairs with the request in onResume, so no GPS fixes arrive while
    	// paused.
    	if (locationManager != null && locationListener != null) {
    		locationManager.removeUpdates(locationListener);	
    	}
    	locationActive = false;
    }    
    
    @Override
   	public void onResume() {
    	super.onResume();
    	
    	// The preference is stored as a string and must hold a decimal integer of milliseconds;
    	// 1000 when unset.
    	gpsIntervalMs = Integer.parseInt(preferences.getString("gps_sampling_frequency_pref", "1000"));
    	
    	// The arrow is made visible and then starts its three-second fade-out.
    	bearingArrowContainer.setVisibility(View.VISIBLE);
		
		hideBearingArrowAfterDelay();
		
		//This fakes a screen touch which will re-activate the controls even if they are currently hidden.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0);
		handleControlsTouch(e);
		
		// Any exception from the request is swallowed, leaving the screen without GPS updates
		// until the next resume.
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsIntervalMs, 0, locationListener);		
		} catch (Exception e2) {}
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
		// Keys must match the reads in onCreate. None of these keys is saved when mapView is null.
		if (mapView != null) {
			outState.putInt("zoom_level", mapView.getZoomLevel());
			org.osmdroid.util.GeoPoint center = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
			int latE6 = center.getLatitudeE6();
			int lngE6 = center.getLongitudeE6();
			outState.putInt("latE6", latE6);
			outState.putInt("lngE6", lngE6);
			// getCheckedRadioButtonId gives -1 when nothing is checked, which onCreate reads as
			// auto-centre off.
			int checkedRadioButton = trailRadioGroup.getCheckedRadioButtonId();
			outState.putInt("checkedRadioButton", checkedRadioButton);
			outState.putBoolean("usingMbTiles", usingMbTiles);
			outState.putString("lastMapSelection", lastMapSelection);
			outState.putBoolean("useReticule", reticuleEnabled);
		}

	}
    
    @Override
    public void openOptionsMenu() {
    	
        Configuration config = getResources().getConfiguration();
        // On screens bigger than LARGE the configuration is made to report LARGE while the menu
        // opens, then restored.
        if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
             > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
    
    public void showInfoToast(View view) {
    	
    	// The hints only apply while the reticule readouts are shown; other view ids give an empty
    	// toast.
    	if (!reticuleEnabled) return;
    	String report = "";
    	switch (view.getId()) {
    	case R.id.distance_report:
    		report = getString(R.string.distance);
    		break;
    	case R.id.heading_report:
    		report = getString(R.string.heading_label);
    		// Drops the label's last character, as is done for the distance label in onCreate.
    		report = report.substring(0, report.length() - 1);
    	}
    	
    	Toast toast = Toast.makeText(this, report, Toast.LENGTH_LONG);
    	// Shown centred horizontally, 70 dp below the top edge.
    	toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, UnitUtils.dpToPx(70, this));
    	toast.show();
        
    }
    
    /**
     * The tag must be non-null; "reticule_on" turns the reticule off, and any other value turns it
     * on.
     */
    public void toggleReticule(View v) {
    	
    	String tag = (String) v.getTag();
    	ImageView surveyTripod = (ImageView) v; 
    	View reticule = findViewById(R.id.reticule);
    	
    	if (tag.equals("reticule_on")) {
    		v.setTag("reticule_off");
    		reticuleEnabled = false;
    		surveyTripod.setImageResource(R.drawable.survey_tripod_off);
    		// Turning off removes the overlay and resets the readouts to the position caption and
    		// an empty heading.
    		removeReticule();
    		reticule.setVisibility(View.INVISIBLE);
    		if (distanceReport != null) distanceReport.setText(getString(R.string.your_current_position));
    		if (headingReport != null) headingReport.setText("");
    		return;
    	}
    	
    	else {
    		v.setTag("reticule_on");
    		reticuleEnabled = true;
    		surveyTripod.setImageResource(R.drawable.survey_tripod_on);
    		reticule.setVisibility(View.VISIBLE);
    	}
    	
    	
        org.osmdroid.util.GeoPoint centerPoint = null;
		
		
		double latitude = targetLatitude;
		// A reticule overlay is added only when a real target exists; without one the readouts
		// below also return at once.
		if (latitude != 999d) {
			centerPoint = new org.osmdroid.util.GeoPoint((int)(latitude * 1e6), (int)(targetLongitude * 1e6));
		}
		
		if (centerPoint != null  && mapOverlays != null 
				&& reticuleLine != null && reticulePaint != null) {
			ReticuleOverlay rl = 
	                     new ReticuleOverlay(this, mapView, centerPoint, 
	                    		 new Paint[]{reticuleLine, reticulePaint});
	        mapOverlays.add(rl);
		}
		
		updateDistanceReport();
		updateHeadingReport();
    }
    
    final void updateDistanceReport() {
    	
    	// Nothing is shown until a target is set and the views exist.
    	if (mapView == null || distanceReport == null || targetLatitude == 999d || targetLongitude == 999d) return;

		org.osmdroid.util.GeoPoint screenCenter = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
		
		// Unlike the touch path, the target is used at full double precision, with the same unit
		// rounding.
		double distance = GeoUtils.distance(targetLatitude, 
				targetLongitude, (double) screenCenter.getLatitudeE6()/1E6,
				(double) screenCenter.getLongitudeE6()/1E6);
		

		
		if (unitSystem.equals("S.I.")) {
			distanceReport.setText((double) (Math.round(distance / 1000d * 100.0)) / 100.0d 
					+ " km");
		} else if (unitSystem.equals("U.S.")) {
			distance = distance * 0.000621371d;
			distanceReport.setText((double)
					(Math.round(distance * 100.0)) / 100.0d + " mi");
		} else {
			distance = distance * 0.000539957d;
			distanceReport.setText((double) (Math.round(distance * 100.0)) / 100.0d 
					+ " M");
		}
    }
    
    /**
     * Used whenever the position lies outside the chosen map's area; the OK button only closes the
     * dialog.
     */
    private void showNotOnMapDialog() {
		
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.current_position);
        builder.setMessage(R.string.position_not_on_this_map);
        builder.setPositiveButton(R.string.ok, new PositionDialogOkListener(this));
        builder.show();

	}
    
    public void removeReticule() {
    	
    	if (mapView == null) {
    		return;
    	}
    	
    	// Only the first ReticuleOverlay found is removed; the loop stops at the first match.
    	ReticuleOverlay r = null;
    	List mapOverlays = mapView.getOverlays();
    	if (mapOverlays == null || mapOverlays.size() < 1) return;
    	Iterator<org.osmdroid.views.overlay.Overlay> iterator = mapOverlays.iterator();
    	while (iterator.hasNext()) {
    		org.osmdroid.views.overlay.Overlay o = iterator.next();
    		if (o instanceof ReticuleOverlay) {
    			r = (ReticuleOverlay) o;
    			break;
    		}
    	}
    	
    	
    	if (r != null) {
    		mapOverlays.remove(r);
    	}
    	
    	
   }
    
    
   /**
    * Same unit mapping as onCreate; call after unitSystem changes so the scale bar follows it.
    */
   public void updateScaleBarUnits() {
	   if (scaleBarOverlay == null) {
		   return;
	   }
	   if (unitSystem.equals("U.S.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
		} else if (unitSystem.equals("S.I.")) {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
		} else {
			scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
		}
   }
   
   public void showBearingArrow() {
		 
		 bearingArrow.setVisibility(View.VISIBLE);
		 
		 // Start and end angles are equal, so the arrow holds the current bearing while the
		 // three-second fade-in runs.
		 RotateAnimation bearingRotation = new RotateAnimation(bearing, bearing , 
						Animation.RELATIVE_TO_SELF, 0.5f,
						 Animation.RELATIVE_TO_SELF, 0.5f); 
		
		 bearingRotation.setFillAfter(true);
		 bearingRotation.setFillEnabled(true);
		 bearingRotation.setFillBefore(true);
		 
		 arrowAnimationSet = new AnimationSet(false);
		 arrowAnimationSet.setFillAfter(true);
		 arrowAnimationSet.addAnimation(bearingRotation);
		 arrowAnimationSet.addAnimation(fadeInLong);		 
		 bearingArrow.startAnimation(arrowAnimationSet);
		 
		 // An earlier pending show task is cancelled so only the latest one fires.
		 if (arrowShowHandler != null && arrowShowTask != null) {
			 arrowShowHandler.removeCallbacks(arrowShowTask);
		 }
		
		 arrowShowTask = new BearingArrowShowTask(this);
		 // After 3000 ms BearingArrowShowTask calls hideBearingArrowAfterDelay, so the arrow fades
		 // in and then back out.
		 arrowShowHandler.postDelayed(arrowShowTask, 3000);
	 }	
	 
	 public void hideBearingArrowAfterDelay() {
		 
		 bearingArrow.setVisibility(View.VISIBLE);
		 
		 // Same fixed-angle rotation, combined here with the three-second fade-out.
		 RotateAnimation bearingRotation = new RotateAnimation(bearing, bearing , 
						Animation.RELATIVE_TO_SELF, 0.5f,
						 Animation.RELATIVE_TO_SELF, 0.5f); 
		
		 bearingRotation.setFillAfter(true);
		 bearingRotation.setFillEnabled(true);
		 bearingRotation.setFillBefore(true);
		 
		 arrowAnimationSet = new AnimationSet(false);
		 arrowAnimationSet.setFillAfter(true);
		 arrowAnimationSet.addAnimation(bearingRotation);
		 arrowAnimationSet.addAnimation(fadeOutLong);		 
		 bearingArrow.startAnimation(arrowAnimationSet);
		 
		 if (arrowHandler != null && arrowHideTask != null) {
			 arrowHandler.removeCallbacks(arrowHideTask);
		 }
		 
		 arrowHideTask = new BearingArrowHideTask(this, bearingArrow);
		 // The hide task runs 3000 ms later, when the fade has finished; a newer call cancels the
		 // pending one first.
		 arrowHandler.postDelayed(arrowHideTask, 3000);
	 }	
	 
	 /**
	  * Closing and reopening the info window makes the pin show the coordinate text in the current
	  * coordinateFormat; the pin's position itself is not changed.
	  */
	 public void refreshMarkerLabel() {
	    
	    	
	    	if (hereOverlay != null) {
	    		hereOverlay.closeInfoWindow();
	    		
	    		double lat = initialLatE6;
				double lat2 = lat /1E6;
				double lon = initialLngE6;
				double lon2 = lon / 1E6;
				String coord = formatCoordinates(lat2, lon2);
	    		
	    		hereOverlay.setSnippet(coord);
	    		hereOverlay.showInfoWindow();
	    		
	    	}
	        
	    }
	 
	 public void updateHeadingReport() {
	    	
	    	if (mapView == null || headingReport == null || targetLatitude == 999d || targetLongitude == 999d) return;
	    	
	    	
	    	
	    	double latitude = targetLatitude;
			double longitude2 = targetLongitude;
			// The target is truncated to microdegrees before use: 45.1234567 becomes 45123456,
			// i.e. 45.123456.
			org.osmdroid.util.GeoPoint marker = new org.osmdroid.util.GeoPoint((int)(latitude * 1e6), (int)(longitude2 * 1e6));
			org.osmdroid.util.GeoPoint screenCenter = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
			double d = GeoUtils.bearing((double) marker.getLatitudeE6()/1E6, 
					(double) marker.getLongitudeE6()/1E6, (double) screenCenter.getLatitudeE6()/1E6, (double) screenCenter.getLongitudeE6()/1E6);
			long   heading = Math.round(d);
			headingReport.setText(heading + "\u00B0");	  
	    	
	    }
	 
	 public boolean hasMbTiles() {
		 
		// Check that external storage is mounted.
	 	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return false;
	 	
	 	
					
			File sd = new File(Environment.getExternalStorageDirectory() 
				+ "/Polaris_Navigation/mbtiles");
			
			// False when the folder is missing, cannot be listed or is empty.
			if (!(sd.exists() && sd.list() != null && sd.list().length != 0)) {
				return false;
			}
			
			
			String[] fileList = sd.list();
			for (int j = 0; j < fileList.length; j++) {
		
				// Case-sensitive suffix test without a dot: "area.mbtiles" matches, "area.MBTILES"
				// does not.
				if (fileList[j].endsWith("mbtiles")) {
					return true;
				}
			}
			
			return false;
		 
		 
	 }
	 
	 public void handleControlsTouch(MotionEvent event) {
			    
	    		
	    		int action = event.getActionMasked();
	    		
	    		switch (action) {

	    		// The controls are re-shown and their hide timer rescheduled only when more than
	    		// 2750 ms passed since the previous down: downs at 1000 and 3000 ms do nothing, a
	    		// further one at 6000 ms does.
	    		case MotionEvent.ACTION_DOWN: {
	    			// Handle the hiding behavior for the controls
	    			previousTouchTime = lastTouchTime;
	    			lastTouchTime = SystemClock.elapsedRealtime();
	    			if (lastTouchTime - previousTouchTime > 2750) {
	    				
	    				if(hideControlsHandler != null && hideControlsTask != null) {
	    		    		hideControlsHandler.removeCallbacks(hideControlsTask);
	    		    	}
	    					    				
	    				if (!controlsVisible) {
	    					radioButtonsHolder.setVisibility(View.VISIBLE);
	    					menuButton.startAnimation(fadeInShort);
	    					radioButtonsHolder.startAnimation(fadeInShort);
	    					rotationControl.startAnimation(fadeInShort);
	    					surveyTripod.startAnimation(fadeInShort);
	    					controlsVisible = true;
	    				}
	    		    	
	    				// Weak references let the pending hide task run without keeping the views
	    				// alive.
	    				@SuppressWarnings("unchecked")
	    				WeakReference<View>[] viewArray = new WeakReference[4];
	                	viewArray[0] = new WeakReference<View>(radioButtonsHolder);
	                	viewArray[1] = new WeakReference<View>(menuButton);	
	                	viewArray[2] = new WeakReference<View>(rotationControl);
	                	viewArray[3] = new WeakReference<View>(surveyTripod);
	    				hideControlsTask = new ControlsAutoHideTask(this, viewArray);
	    				// The controls fade out 2750 ms after this touch unless a later event
	    				// reschedules the task.
	    				hideControlsHandler.postDelayed(hideControlsTask, 2750);
	    			}
	    			break;
	    		}
	    		
	    		// Lifting the finger restarts the 2750 ms countdown, but only while the controls
	    		// are showing.
	    		case MotionEvent.ACTION_UP:  {
	    			 //Handle the behavior for the controls hiding
	    			if (controlsVisible) {
	    		    
	    			if (hideControlsHandler != null && hideControlsTask != null) {
			    		hideControlsHandler.removeCallbacks(hideControlsTask);
			    	}
	    					    				
	    					@SuppressWarnings("unchecked")
	    					WeakReference<View>[] viewArray = new WeakReference[4];
		                	viewArray[0] = new WeakReference<View>(radioButtonsHolder);
		                	viewArray[1] = new WeakReference<View>(menuButton);	
		                	viewArray[2] = new WeakReference<View>(rotationControl);
		                	viewArray[3] = new WeakReference<View>(surveyTripod);
		    				hideControlsTask = new ControlsAutoHideTask(this, viewArray);
		    				hideControlsHandler.postDelayed(hideControlsTask, 2750);
		    			}
	    			break;
	    			
	    		}
	    		
	    		case MotionEvent.ACTION_MOVE: {
	    			
	    			// show the controls again when the finger moves far enough
	    			previousX = x;
	    			x = event.getX();
	    			previousY = y;
	    			y = event.getY();
	    			
	    			// Only moves of more than 4 pixels on either axis count, so small jitter does
	    			// not bring the controls back.
	    			if (previousX != -99999 && previousY != -99999 && (Math.abs(previousX - x) > 4 || Math.abs(previousY - y) > 4)) {
	    				if (hideControlsHandler != null && hideControlsTask != null) {
	    					hideControlsHandler.removeCallbacks(hideControlsTask);
	    				}
	    				
	    				if (!controlsVisible) {
	    					radioButtonsHolder.startAnimation(fadeInShort);
	    					menuButton.startAnimation(fadeInShort);	
	    					rotationControl.startAnimation(fadeInShort);
	    					surveyTripod.startAnimation(fadeInShort);
	    					controlsVisible = true;
	    				}
	    				
	    				hideControlsTask = new ControlsAutoHideTask(this, 
	    						new WeakReference[]{ new WeakReference<View>(radioButtonsHolder), 
	    						new WeakReference<View>(menuButton),
	    						new WeakReference<View>(rotationControl),
	    						new WeakReference<View>(surveyTripod)});
		                
	    				hideControlsHandler.postDelayed(hideControlsTask, 2750);
		    			
	    			}
	    			
	    			break;
	    			
	    		}
	    		}
	    	}
	 
	 /**
	  * The view's parameters are (toDegrees, fromDegrees); the GPS listener passes the new bearing
	  * first and the previous one second.
	  */
	 public void addMarkerView(MapView mapView, int drawableId, org.osmdroid.util.GeoPoint 
	    		geoPoint, float toDegrees, float fromDegrees) {
			 
			    ImageView image = new ImageView(mapView.getContext());
			    
			    image.setImageResource(drawableId);
			    
			    
			    // Starting the marker animation is deferred until the image is attached and laid
			    // out.
			    image.post(new LocationMarkerStarter(image));
			    
			    // The flashing marker is kept so the next fix can remove it before adding a new
			    // one.
			    if (drawableId == R.drawable.flashing_location) {
			    	locationMarkerView = image;
			    }
			    
			    
			    mapView.addView(image);
			    // The image is added as a child of the map and pinned to geoPoint, so it moves
			    // with the map.
			    org.osmdroid.views.MapView.LayoutParams params = 
			        new org.osmdroid.views.MapView.LayoutParams(
			        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
			                geoPoint, 5,
			                0, 0);
			    
			    image.setLayoutParams(params);
			    
			    if (drawableId == R.drawable.flashing_location) {
		    		// The branch depends on the turn size: more than 180°, less than -180°, or
		    		// otherwise a direct 800 ms turn, e.g. from 10° to 40°.
		    		if (toDegrees - fromDegrees > 180) {
		    			RotateAnimation initial = new RotateAnimation(1 * fromDegrees, 
		    					(float) ((360 % (toDegrees - fromDegrees) - fromDegrees) * -1), Animation.RELATIVE_TO_SELF, 0.5f,
									 Animation.RELATIVE_TO_SELF, 0.5f); 
		    					
							initial.setFillAfter(true);
							initial.setDuration(800);
							image.startAnimation(initial);
		    		} else if (toDegrees - fromDegrees < -180) {
		    			RotateAnimation initial = new RotateAnimation(1 * 
		    					(float) (360 - fromDegrees) * -1, toDegrees * 1, Animation.RELATIVE_TO_SELF, 0.5f,
									 Animation.RELATIVE_TO_SELF, 0.5f); 
							initial.setFillAfter(true);
							initial.setDuration(800);
							image.startAnimation(initial);
		    		} else {
		    			RotateAnimation initial = new RotateAnimation(1 * fromDegrees, toDegrees * 1, Animation.RELATIVE_TO_SELF, 0.5f,
									 Animation.RELATIVE_TO_SELF, 0.5f); 
							initial.setFillAfter(true);
							initial.setDuration(800);
							image.startAnimation(initial);
		    		}
		    	}
		}
	  
	 public String formatCoordinates(double latitude, double longitude) {
	    	
	    	String latitudeLabel = getResources().getString(
					R.string.latitude_label);
	    	String longitudeLabel = getResources().getString(
					R.string.longitude_label);
	    	
			// "degminsec" and "degmin" use the platform's sexagesimal formats, "degrees" rounds to
			// six decimals, and an unknown format returns an empty string.
			if (coordinateFormat.equals("degminsec")) {
				String lat = Location.convert(latitude, Location.FORMAT_SECONDS);
				String lng = Location.convert(longitude, Location.FORMAT_SECONDS);
				return latitudeLabel + " " + lat + "\n" + longitudeLabel + " " + lng + "\n(WGS84)";
			} else if (coordinateFormat.equals("degmin")) {
				String lat = Location.convert(latitude, Location.FORMAT_MINUTES);
				String lng = Location.convert(longitude, Location.FORMAT_MINUTES);
				return latitudeLabel + " " + lat + "\n" + longitudeLabel + " " + lng + "\n(WGS84)";
			} else if (coordinateFormat.equals("degrees")) {
				
				// Example: 45.12345678 × 1E6 = 45123456.78, rounded to 45123457, shown as
				// 45.123457°.
				double latitude2 = (double) Math.round(latitude * 1E6) / 1E6;
				double longitude2 = (double) Math.round(longitude * 1E6) / 1E6;
				return latitudeLabel + " " + latitude2 + 
						"\u00B0\n" + longitudeLabel + " " + longitude2 + "\u00B0" + "\n(WGS84)";
			} else if (coordinateFormat.equals("utm")) {
				try {
					geo.coords.conversion.core.Angle latitude2 = geo.coords.conversion.core.Angle.fromDegrees(latitude);
					geo.coords.conversion.core.Angle longitude2 = geo.coords.conversion.core.Angle.fromDegrees(longitude);
					// The UTM zone is taken from the MGRS conversion and then used for the UTM
					// coordinate; any failure falls back to decimal degrees.
					int zone = geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latitude2, longitude2).zone;
					geo.coords.conversion.core.grid.UtmCoord utm = geo.coords.conversion.core.grid.UtmCoord.fromLatLon(zone, latitude2, longitude2, false);
					return "UTM\n" + utm.toString();   								
				} catch (Exception e) {
					
					double latitude2 = (double) Math.round(latitude * 1E6) / 1E6;
					double longitude2 = (double) Math.round(longitude * 1E6) / 1E6;
					
					return latitudeLabel + " " + latitude2 + 
							"\u00B0\n" + longitudeLabel + " " + longitude2 + "\u00B0" + "\n(WGS84)";
					
					
				}
				
			} else if (coordinateFormat.equals("mgrs")) {
				try {
					geo.coords.conversion.core.Angle latitude2 = geo.coords.conversion.core.Angle.fromDegrees(latitude);
					geo.coords.conversion.core.Angle longitude2 = geo.coords.conversion.core.Angle.fromDegrees(longitude);
					geo.coords.conversion.core.grid.MgrsCoord mgrs = geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latitude2, longitude2);
					
					// Newlines are removed from the grid text so it fits on one line below the
					// heading.
					return "MGRS\n" + mgrs.toString().replace("\n", "");   								
				} catch (Exception e) {
					
					double latitude2 = (double) Math.round(latitude * 1E6) / 1E6;
					double longitude2 = (double) Math.round(longitude * 1E6) / 1E6;
					
					return latitudeLabel + " " + latitude2 + 
							"\u00B0\n" + longitudeLabel + " " + longitude2 + "\u00B0" + "\n(WGS84)";
				}
				
			} else if (coordinateFormat.equals("osgr")) {
				geo.OsGridReference osgr = null;
				boolean pointIsOnIsland = true; 
				try {
					geo.LatLonPoint ll = geo.LatLonPoint.fromWgs84(latitude, longitude);
					// The datum is converted before computing the grid reference; an
					// IllegalArgumentException or a null result falls back to decimal degrees.
					ll.convertDatum();
					osgr = ll.toGridReference();
				} catch (java.lang.IllegalArgumentException e) {
					 pointIsOnIsland = false;
				}
				
				if (!pointIsOnIsland || osgr == null) {
					double latitude2 = (double) Math.round(latitude * 1E6) / 1E6;
					double longitude2 = (double) Math.round(longitude * 1E6) / 1E6;
					
					return latitudeLabel + " " + latitude2 + 
							"\u00B0\n" + longitudeLabel + " " + longitude2 + "\u00B0" + "\n(WGS84)";	
				}
				
				String mEasting = String.valueOf( (int) (double) Math.round( osgr.getEasting() ) );
				String mNorthing = String.valueOf( (int) (double) Math.round( osgr.getNorthing() ) );
				String mGridRef = osgr.format( geo.OsGridReference.Precision.TEN_DIGITS );
				
				// Northing comes before easting, both rounded to whole units, followed by the
				// ten-digit grid reference.
				return "OSGS\n" + mNorthing + ", " + mEasting + "\n" + mGridRef;
				
			} else {
				return "";
			} 
	    }
	 
	 /**
	  * The first argument picks the branch: above 180, below -180, or else a direct 800 ms turn
	  * from previousBearing to newBearing; nothing happens while the arrow is hidden.
	  */
	 public void animateBearing(float bearing, float previousBearing, 
				float newBearing) {
			
			if (bearingArrow.getVisibility() == View.VISIBLE) {
				if (bearing > 180) {
					bearingRotation = new RotateAnimation(previousBearing * 1,
							(float) ((360 % (newBearing - previousBearing) - previousBearing) * -1), Animation.RELATIVE_TO_SELF, 0.5f,
								 Animation.RELATIVE_TO_SELF, 0.5f); 
					bearingRotation.setFillAfter(true);
					bearingRotation.setDuration(800);
					bearingArrow.startAnimation(bearingRotation);	
				} else if (bearing < -180) {
					bearingRotation = new RotateAnimation((float) (360 - previousBearing) * -1, 
							newBearing * 1, Animation.RELATIVE_TO_SELF, 0.5f,
							 Animation.RELATIVE_TO_SELF, 0.5f); 
					bearingRotation.setFillAfter(true);
					bearingRotation.setDuration(800);
					bearingArrow.startAnimation(bearingRotation);
				} else {
					bearingRotation = new RotateAnimation(previousBearing * 1, newBearing * 1, 
							Animation.RELATIVE_TO_SELF, 0.5f,
							 Animation.RELATIVE_TO_SELF, 0.5f); 
					bearingRotation.setFillAfter(true);
					bearingRotation.setDuration(800);
					bearingArrow.startAnimation(bearingRotation);
				}
	    	}
		}
	 
	 /**
	  * Integer part of the screen density, never below 1: 2.625 gives 2 and 0.75 gives 1.
	  */
	 public int getDensityScale() {	 
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float density = metrics.density;
			if (density >= 1) 
				return (int) density; 
			else return 1;
		}
	 
	 /**
	  * Linear scan by value; the key of the first match is returned, or null when no entry
	  * matches; mapName must not be null.
	  */
	 public Integer findMapIdByName(HashMap ids, String mapName) {
			Iterator<Map.Entry<Integer, String>> i = ids.entrySet().iterator();
	    	while (i.hasNext()) {
	    		Map.Entry e = i.next();
	    		if (mapName.equals(e.getValue())) {
	    			return (Integer) e.getKey();
	    		}
	    	}
	    	return null;
	 }

	 /**
	  * Returns false when no archive is found or the folder cannot be listed, otherwise true once
	  * the files have been loaded.
	  */
	 public boolean loadMbTilesMap(org.osmdroid.util.GeoPoint center) {
		 
		 if (!hasMbTiles()) 
	    	{
	    		return false;
	    	}
			
			
		 File sd = new File(Environment.getExternalStorageDirectory() 
					+ "/Polaris_Navigation/mbtiles/");
					
			double density = getResources().getDisplayMetrics().density;
			// Tiles are scaled to the screen: density 2.0 gives 512-pixel tiles.
			int tileSize = (int) (density * 256.0);
			boolean mbTilesSearchFailed = false;
			
			if (sd.list() == null | sd.length() == 0) {
				mbTilesSearchFailed = true;
			}

			if (!mbTilesSearchFailed) {
				File[] files = sd.listFiles();
				MbTilesArchive source = null;
				boolean tilesCleared = false;
				Log.i("File Count = " , files.length + " files");
				
				for (File file : files) {
					Log.i("File Path", file.getPath());
				}
				
				// Every file in the folder is handed to MbTilesArchive; the first becomes the
				// map's provider and later ones add their providers to it.
				for (File f : files) {
					source = new MbTilesArchive(this, f, tileSize);
							if (!tilesCleared) {
								tilesCleared = true;
								mapView.setTileProvider(source);
							} else {
								((MbTilesArchive) mapView.getTileProvider()).getTileProviderList().addAll(source.getTileProviderList());
							}
				} 
				
				mapView.getTileProvider().clearTileCache();
				mapView.invalidate();

				if (source != null) {
					MbTilesProvider tileSource = (MbTilesProvider) source.getTileSource();
					// Zoom is set to one above the midpoint of the last archive's range: min 4 and
					// max 14 give 10.
					int zoom = (tileSource.getMinimumZoomLevel() + tileSource.getMaximumZoomLevel()) / 2 + 1;
					mapView.getController().setZoom(zoom);
					mbTilesBounds = MbTilesProvider.bounds;
					// A requested centre outside the bounds keeps the current centre if it lies
					// inside, or else uses the bounds' centre, and the notice is shown; a
					// requested centre inside is used only when the current centre lies outside.
					if (!mbTilesBounds.contains(center)) {
						if (mbTilesBounds.contains(mapView.getMapCenter())) {
	     					mapView.getController().setCenter(mapView.getMapCenter());
	     				} else {
	     					mapView.getController().setCenter(mbTilesBounds.getCenterWithDateLine());
	     				}
						showNotOnMapDialog();
					} else {
						if (!mbTilesBounds.contains(mapView.getMapCenter())) {
	     					mapView.getController().setCenter(center);
	     				}
					}
				}
				
				return true;
			}

		return false;
	 }
	 
	 /**
	  * Replaces the map's tile provider with a fresh org.osmdroid.tileprovider.MapTileProviderBasic built for tileSource.
	  */
	 public void applyTileSource(org.osmdroid.tileprovider.tilesource.ITileSource tileSource) {
				// Callers follow this with mapView.setTileSource on the same source.
				org.osmdroid.tileprovider.MapTileProviderBasic newPack = new org.osmdroid.tileprovider.MapTileProviderBasic(this, tileSource);
				mapView.setTileProvider(newPack);
				mapView.getTileProvider().clearTileCache();
				mapView.invalidate();
		 
	 }
	 
	 private void switchToHikeBike(TextView credit) {
		 
			usingMbTiles = false;
			HikeBikeSource source = new HikeBikeSource(this);
			
			applyTileSource(source.getTileSource());
			mapView.setTileSource(source.getTileSource());
			
			mapView.getController().scrollBy(1, 1);
			preferences.edit().putString("map_pref", "hikebike").commit();
			hideBearingArrowAfterDelay();
			credit.setText("© OpenStreetMap contributors");	   	               		
			
			// Only the tile overlays are detached, so the pin, scale bar and reticule can be
			// re-added afterwards.
			List mapOverlays = mapView.getOverlays();
			if (mapOverlays != null) {
				if (noaaChartsOverlay != null) { mapOverlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { mapOverlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (hikeBikeOverlay != null) { mapOverlays.remove(hikeBikeOverlay); hikeBikeOverlay.onDetach(mapView); }
			}
			
			operationalChartsOverlay = null;
			noaaChartsOverlay = null;
			// The scale bar, pin and reticule are taken out and re-added after the trail overlay
			// so they draw on top of it.
			if (scaleBarOverlay != null) mapOverlays.remove(scaleBarOverlay);
			if (hereOverlay != null) mapOverlays.remove(hereOverlay);
			if (reticuleOverlay != null) mapOverlays.remove(reticuleOverlay);

	        HikeBikeOverlayTileSource hikeBikeSource = new HikeBikeOverlaySource(this).getTileSource();	        		
	        org.osmdroid.tileprovider.MapTileProviderBasic hikeBikeProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(this, hikeBikeSource);
			hikeBikeOverlay = new org.osmdroid.views.overlay.TilesOverlay(hikeBikeProvider, this);
			hikeBikeOverlay.setLoadingBackgroundColor(0);
			mapOverlays.add(hikeBikeOverlay);

			if (scaleBarOverlay != null) mapOverlays.add(scaleBarOverlay);  

	        if (hereOverlay != null) mapOverlays.add(hereOverlay);
	        if (reticuleEnabled && reticuleOverlay != null) mapOverlays.add(reticuleOverlay);
	        
	 }

	/**
	 * Scroll and zoom events are accepted and ignored; the reticule readouts are refreshed from
	 * dispatchTouchEvent instead.
	 */
	@Override
	public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
				
		return true;
	}

	@Override
	public boolean onZoom(org.osmdroid.events.ZoomEvent event) {
		
		return true;
		
	}
	

	/**
	 * Draws the line from the map point it is given (the target, or the launch centre) to the
	 * middle of the map, where the reticule sits: paints[0] for the line, paints[1] for the dot at
	 * the point.
	 */
	static class ReticuleOverlay extends org.osmdroid.views.overlay.Overlay {
		/**
		 * Only the anchor point and paints are kept; the activity and map view passed in are not
		 * stored.
		 */
		private final org.osmdroid.util.GeoPoint point;
		private final Paint[] paints;

		ReticuleOverlay(OsmdroidCurrentPosition activity, MapView mapView, org.osmdroid.util.GeoPoint point, Paint[] paints) {
			this.point = point;
			this.paints = paints;
		}

		@Override
		public void draw(android.graphics.Canvas canvas, org.osmdroid.views.Projection projection) {
			// The anchor is projected to pixels each draw, so the line follows pans and zooms; its
			// other end is the exact centre of the screen rectangle.
			android.graphics.Point pixel = projection.toPixels(point, null);
			android.graphics.Rect screen = projection.getIntrinsicScreenRect();
			canvas.drawLine(pixel.x, pixel.y, screen.exactCenterX(), screen.exactCenterY(), paints[0]);
			canvas.drawPoint(pixel.x, pixel.y, paints[1]);
		}
	}

	/**
	 * GPS fixes: the flashing position marker moves to each fix, turned from the last bearing to
	 * the new one, the reports are updated, and with auto-centre on the map follows the fix.
	 */
	static class LocationUpdateListener extends OldMapScreenListeners.FixListener {
		private final OsmdroidCurrentPosition activity;

		LocationUpdateListener(OsmdroidCurrentPosition activity) {
			this.activity = activity;
		}

		@Override
		public void onLocationChanged(Location location) {
			activity.locationActive = true;
			// The old bearing is kept before being overwritten so the new marker turns from it.
			activity.lastBearing = activity.bearing;
			activity.bearing = location.getBearing();
			org.osmdroid.util.GeoPoint fix = new org.osmdroid.util.GeoPoint(location.getLatitude(), location.getLongitude());
			if (activity.locationMarkerView != null) {
				// Removing the previous marker view keeps only one flashing marker on the map.
				activity.mapView.removeView(activity.locationMarkerView);
			}
			activity.addMarkerView(activity.mapView, R.drawable.flashing_location, fix, activity.bearing, activity.lastBearing);
			// With auto-centre on the map pans smoothly to each fix; the pin at the launch
			// position stays where it is.
			if (activity.autoCenterOn) {
				activity.mapController.animateTo(fix);
			}
			activity.updateDistanceReport();
			activity.updateHeadingReport();
		}
	}

	/** The auto-centre radio button turns following the GPS position on or off. */
	static class TrailRadioCheckListener implements RadioGroup.OnCheckedChangeListener {
		private final OsmdroidCurrentPosition activity;

		TrailRadioCheckListener(OsmdroidCurrentPosition activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any other checked id, including -1, turns following off.
			activity.autoCenterOn = checkedId == R.id.auto_center_on;
		}
	}

	/** After 2750 ms without touches: the map controls fade out. */
	static class ControlsAutoHideTask implements Runnable {
		private final OsmdroidCurrentPosition activity;
		private final WeakReference<View>[] views;

		ControlsAutoHideTask(OsmdroidCurrentPosition activity, WeakReference<View>[] views) {
			this.activity = activity;
			this.views = views;
		}

		@Override
		public void run() {
			for (WeakReference<View> ref : views) {
				View view = ref.get();
				// Views that have already been collected are skipped.
				if (view != null) {
					view.startAnimation(activity.fadeOutShort);
				}
			}
			// Cleared so the next qualifying touch fades the controls back in.
			activity.controlsVisible = false;
		}
	}

	/**
	 * Posted by hideBearingArrowAfterDelay with the arrow view and run 3000 ms later, after the
	 * fade-out.
	 */
	static class BearingArrowHideTask extends OldMapScreenListeners.HideView {
		BearingArrowHideTask(OsmdroidCurrentPosition activity, View view) {
			super(activity, view);
		}
	}

	/** After the bearing arrow's fade-in: the arrow fades out again. */
	static class BearingArrowShowTask implements Runnable {
		private final OsmdroidCurrentPosition activity;

		BearingArrowShowTask(OsmdroidCurrentPosition activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Chains the show into the delayed hide, so a shown arrow fades in and then back out.
			activity.hideBearingArrowAfterDelay();
		}
	}

	/**
	 * Posted from addMarkerView for each marker image it creates.
	 */
	static class LocationMarkerStarter extends OldMapScreenListeners.StartMarkerAnimation {
		LocationMarkerStarter(ImageView image) {
			super(image);
		}
	}

	/**
	 * Attached to the menu button in onCreate.
	 */
	static class MenuButtonClickListener3 extends OldMapScreenListeners.OpenOptionsMenu {
		MenuButtonClickListener3(OsmdroidCurrentPosition activity) {
			super(activity);
		}
	}

	/**
	 * Opens the popup menu built in onCreate when the three-dots view is clicked.
	 */
	static class MenuDotsClickListener extends OldMapScreenListeners.ShowPopup {
		MenuDotsClickListener(OsmdroidCurrentPosition activity, PopupMenu popupMenu) {
			super(activity, popupMenu);
		}
	}

	/**
	 * Handles the items of the popup inflated from exit_popup_menu.
	 */
	static class PopupMenuItemListener extends OldMapScreenListeners.ExitItem {
		PopupMenuItemListener(OsmdroidCurrentPosition activity) {
			super(activity);
		}
	}

	/**
	 * OK button of the "position not on this map" dialog.
	 */
	static class PositionDialogOkListener extends OldMapScreenListeners.Dismiss {
		PositionDialogOkListener(OsmdroidCurrentPosition activity) {
			super(activity);
		}
	}

	/**
	 * Negative button of the "no downloaded maps" dialog.
	 */
	static class DialogNegativeListener extends OldMapScreenListeners.Dismiss {
		DialogNegativeListener(OsmdroidCurrentPosition activity) {
			super(activity);
		}
	}

	/**
	 * Positive button of the "no downloaded maps" dialog.
	 */
	static class DialogPositiveListener extends MapDownloaderOpener {
		DialogPositiveListener(OsmdroidCurrentPosition activity) {
			super(activity);
		}
	}
}
