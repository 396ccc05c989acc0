package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.oscim.android.MapView;
import org.oscim.renderer.GLViewport;

/**
 * Shows one stored trail on the vector map. It loads the trail's first and last points from
 * waypointDb, resumes an active recording when ActiveTable says so, and handles sensor, NMEA and
 * menu events.
 */
public class MapsforgeTrail3D extends AppCompatActivity implements SensorEventListener, MapViewListener, FontSizeDialog.FontSizeListener { 

	public org.oscim.map.Map map;

    private org.oscim.layers.tile.vector.VectorTileLayer overlayLayer;
    
    public MapView mapView;
    private MapFileTileSource mapFile;
	private MapFileTileSource bearingLayer;
    
	public Context activityContext;
	/**
	 * Iteration works on a snapshot, so readers never see a ConcurrentModificationException, while
	 * every add copies the whole array.
	 */
	public CopyOnWriteArrayList<org.oscim.core.GeoPoint> trailPoints;
	public AlphaAnimation fadeAnimation;
	public AlphaAnimation fadeAnimation2;
	public org.oscim.core.GeoPoint startPoint;
	public org.oscim.core.GeoPoint currentPoint;
    public org.oscim.core.GeoPoint destinationPoint;
    /**
     * 999 is outside any valid latitude or longitude and marks "no fix yet". A restore keeps the
     * current value when the saved key is absent.
     */
    public double latitude = 999;
    public double longitude = 999;
    
    private boolean active = false;
    
    public Handler handler;
   
    public String coordinateFormat = "degrees";
    
    public Sensor accelerometer;
	public Sensor magnetometer;
	public float[] accelValues;
	public int counter = 0;
	public long lastUpdateTime2 = 0;
	public float azimuth = 0.0f;
	public float pitch = 0.0f;
	
	public float lastHeading = -99999;
	
	public Drawable markerDrawable;
	
	public boolean autoCenterOn = false;
	public boolean animating = false;
	public boolean notOnMapMessage = false;
	public boolean firstTime = true;

	public org.oscim.core.GeoPoint center = null;
	public String caption = "";
    
    private Display display;
    private ArrayList<org.oscim.core.GeoPoint> routePoints;
    public CopyOnWriteArrayList<Integer> altitudes;
    public Drawable arrowDrawable;
    public ImageView arrowImage;
   
    private MultiMapFileTileSource locationOverlay;
    
    public SensorManager sensorManager;
   
    public MenuItem recordMenuItem;
    
    private String unitSystem = "U.S.";
	private boolean drafting = false;
	private boolean firstRun = true;
	public ThemeFile renderTheme = VtmThemes.OSMARENDER;
	private SQLiteDatabase database;

	public String trailName; 
	public String tableName;
	public String label;
	public Float[] coordinateCache = new Float[2];
	private boolean rotationSensorActive = false;
	private Sensor sensor;
	private boolean magneticSensorAvailable = false;
	
	private boolean magneticMapControl = false;
	private int altitude = -999;
	
	private int mapOrientation = 0;
	
	private float density;
	
	private float compassRotation = 0f;
	private View compassView;
	
    private double defaultZoom = 13;
	private TextView distanceText;
	private TextView distanceReport;
    
    public boolean recording = false;
    public String activeTable = "";
    public String currentTableName = "";
    public boolean mayResumeRecording= false;
    public String noTrailCode = "NoTrail_code_3763";
    public String waypointName = "";
    public boolean altitudeKnown = false;
	public boolean hasAltitude = true;
	private boolean waypointPictureTaken = false;
	private String pathToPictureFile = null;
    public boolean coordsVisible = true;
    private boolean mapCorrupted = false;
    private LoadTrailTask dataTask;
    private LoadingHandler loadingHandler;
    private BubbleBuildTask mapOptions;
   
    public SharedPreferences prefs;

	public ImageView mapIcon2;
    
	private View[] animatedViews;

	private View panelTop;
	private View[] fadeViews;

	public LocationManager locationManager;
	public LocationUpdateListener locationListener;

	public LegacyNmeaListener legacyNmeaListener;

	@TargetApi(Build.VERSION_CODES.N)
	public NmeaMessageListener nmeaListener;

	private LinearCompassView compassView2;
	private View arrowHolder;

	private org.oscim.layers.vector.PathLayer measureOverlay;

	private View gpsButton;
	private View mapLayersButton;
	private View panelRight;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    activityContext = this;
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    loadingHandler = new LoadingHandler(this);
    
    // setNavigationBarColor exists only from API 21.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		Window window = this.getWindow();
		window.setNavigationBarColor(Color.BLACK);
	}
    
    // Proportionality constant for conversion of dp to pixels
  	density = PixelConverter.dpToPixels(1f, this);
    
    // Get coordinate format, trail marker and language preferences
   	coordinateFormat = prefs.getString("coordinate_pref", "degrees");
   	coordsVisible = prefs.getBoolean("enable_trail_markers", true);
   	String language = prefs.getString("language_pref", "system");
	new LanguageConfigurator(this).applyLanguage(language);
    
    // This must be called before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Result code 2 reaches the caller unless a later setResult replaces it.
    setResult(2);
    setContentView(R.layout.mapsforge_trail_3d);
    
    routePoints = new ArrayList<org.oscim.core.GeoPoint>(2);
    
    altitudes = new CopyOnWriteArrayList<Integer>();
    
    // Callers must pass extras with trailName, tableName and mapName. "zoom_level" is optional and
    // defaults to 13.
    Bundle bundle01 = getIntent().getExtras();
    trailName = bundle01.getString("trailName");
    label = trailName;
    // Create table names
    tableName = bundle01.getString("tableName");
    currentTableName = tableName;
    defaultZoom = bundle01.getInt("zoom_level", 13);

    // Get currently used map file path
    String mapName = bundle01.getString("mapName");
    caption = this.getExternalFilesDir("Maps").getAbsolutePath() + File.separator + mapName;
	
    NumberFormat.getInstance();
    
    database = this.openOrCreateDatabase("waypointDb", 0, null);
    // This decides whether the trail tables created below include the Altitude column.
    hasAltitude = tableHasColumn(tableName, "Altitude");
    
    trailPoints = new CopyOnWriteArrayList<org.oscim.core.GeoPoint>();
   
   // Create Active Table database of active trail or waypoint recording
    String createActiveTableString = "CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);";
	database.execSQL(createActiveTableString); //creates the new table
	
	// Get active table name if any
	Cursor cursor10 = database.rawQuery("SELECT TableName, Recording FROM ActiveTable", null);
	String nameOfTrailTableInProgress;
	// Only the first ActiveTable row is read. A nonzero Recording value means recording is in
	// progress, and its TableName becomes activeTable.
	if (cursor10.moveToFirst()) {
		nameOfTrailTableInProgress = cursor10.getString(cursor10.getColumnIndex("TableName"));
		activeTable = nameOfTrailTableInProgress;
		int x = cursor10.getInt(cursor10.getColumnIndex("Recording"));
		if (x == 0) {
			recording = false;
		} else {
			recording = true;
			// While recording, trailName is replaced by the Name in the first row of tableName.
			// label keeps the value from the extras, so the two can differ.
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
    if (cursor12.getCount() > 0) {
    	cursor12.moveToFirst();
    
    	// Lat and Lng are stored as integer micro-degrees: 40123456 becomes 40.123456. An empty
    	// table leaves both the start and destination points at (0, 0).
    	latt = cursor12.getInt(cursor12.getColumnIndex("Lat"));
    	latt = latt / 1E6;
    	lngg = cursor12.getInt(cursor12.getColumnIndex("Lng"));
    	lngg = lngg / 1E6;
    	// The last row is taken as the destination. With a single row, the start and destination
    	// are the same point.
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
    
    String workingDirectoryPath = this.getExternalFilesDir(null).getAbsolutePath();
    String vectorBasePath = workingDirectoryPath + File.separator + "Vector_Base";
	String worldMapPath = vectorBasePath + File.separator + "world.map";
	String worldMapPath2 = vectorBasePath + File.separator + "world_oceans.map";
    
    if (savedInstanceState != null) {
    	// The restored zoom replaces the one from the intent extras.
    	defaultZoom = (double)savedInstanceState.getDouble("zoom_level", 14.0);
     	autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", false);
    	notOnMapMessage = savedInstanceState.getBoolean("notOnMapMessage");
    	firstTime = savedInstanceState.getBoolean("firstTime");
    	double lat1 = savedInstanceState.getDouble("centerLat", 999);
    	double lng1 = savedInstanceState.getDouble("centerLng", 999);
    	// 999 stands for "absent". If either coordinate is missing, center becomes (0, 0), not
    	// null. After any restore the map therefore opens at center with the restored zoom
    	// (default 14.0) instead of at the trail start.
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
    
    map = mapView.a();
    
    ProgressBar bar = (ProgressBar) findViewById(R.id.progress_loading);
    bar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
    
    // Recording indicator light
    arrowImage = (ImageView) findViewById(R.id.recording_light);
    arrowImage.setVisibility(View.VISIBLE);
  
    arrowDrawable = (Drawable) MapsforgeTrail3D.this.getApplicationContext().getResources().getDrawable(R.drawable.record_on);
    markerDrawable = (Drawable) MapsforgeTrail3D.this.getApplicationContext().getResources().getDrawable(R.drawable.record_off);
    arrowHolder = findViewById(R.id.arrow_holder);    
    
  	// Get display info. 
    display = getWindowManager().getDefaultDisplay();
    
    compassView2 = (LinearCompassView)findViewById(R.id.linear_compass);
    View backgroundV = findViewById(R.id.linear_compass_background);
    View bevelV = findViewById(R.id.linear_compass_bevel);
    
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
    
    fadeViews = new View[]{panelTop, panelBottomRight, panelBottomLeft, rightPanel, gpsButton, mapLayersButton, panelRight, mapIcon2};
    
    // Both slots start at 0f because a Float[] begins filled with nulls, and unboxing a null
    // throws.
    coordinateCache[1] = 0f;
    coordinateCache[0] = 0f;
	
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	if (magnetometer != null)
		magneticSensorAvailable = true;
	
	if (GridGPS.hasRotationSensor(this))
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
	
	  map.e().a(false);
	  mapFile = new MapFileTileSource();
	  bearingLayer = new MapFileTileSource();
	  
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
	
	// Everything up to the BubbleBuildTask runs only when mapFile.b(caption) returns true.
	// Otherwise control falls through to the second f() check below.
	if (mapFile.b(caption)) {
	  
      boolean success1 = bearingLayer.b(worldMapPath);
      boolean success = vectorFile2.b(worldMapPath2);
      
      locationOverlay = new MultiMapFileTileSource();
      locationOverlay.a(mapFile);
      // The two world layers are added only as a pair. If either file fails, neither is added and
      // only the main map file is used.
      if (success1 && success) {
    	    locationOverlay.a(bearingLayer);
            locationOverlay.a(vectorFile2);
      }
        
      overlayLayer = map.a(locationOverlay);
    
      // When f() is null the corrupted-map screen is shown and the activity finishes. The return
      // stops the rest of onCreate from building on the map.
      if (this.mapFile.f() == null) {
		  mapCorrupted = true;
		  Intent intent = new Intent(this, ShowCorruptedMapMessageActivity.class);
		  intent.putExtra("map_path", caption);
		  startActivity(intent);
		  finish();
		  return;
	  }
	  
      String language0 = Locale.getDefault().getLanguage();
	  locationOverlay.a(language0);
      
      loadMapFile(renderTheme);	
	   
      if (firstRun) {
	        org.oscim.layers.tile.buildings.S3DBLayer locationRenderer = new org.oscim.layers.tile.buildings.S3DBLayer(map, overlayLayer, true);
	        locationRenderer.a(true);
	        locationRenderer.b(false);
	        map.k().add(locationRenderer);
      } else {
    	  org.oscim.layers.tile.buildings.BuildingLayer locationRenderer = new org.oscim.layers.tile.buildings.BuildingLayer(map, overlayLayer);
	       
    	  map.k().add(locationRenderer);
      }
      
      org.oscim.layers.tile.vector.labeling.LabelLayer compass = new org.oscim.layers.tile.vector.labeling.LabelLayer(map, overlayLayer);
      map.k().add(compass);
      compass.a();
     
      org.oscim.scalebar.DefaultMapScaleBar scaleBar = new org.oscim.scalebar.DefaultMapScaleBar(map);
      
      scaleBar.a(org.oscim.scalebar.DefaultMapScaleBar.ScaleBarMode.BOTH); 
      scaleBar.b(org.oscim.scalebar.MetricUnitAdapter.INSTANCE);
      scaleBar.c(org.oscim.scalebar.ImperialUnitAdapter.INSTANCE);
      scaleBar.a(org.oscim.scalebar.MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);
      MapScaleBarLayer scaleBarLayer = new MapScaleBarLayer(map, scaleBar);
      org.oscim.renderer.BitmapRenderer renderer2 = scaleBarLayer.c();
      
      renderer2.a(GLViewport.Position.BOTTOM_LEFT);
      float scale = org.oscim.backend.CanvasAdapter.getScale();
      // The scale bar is shifted 5 scaled units from the left edge. A scale of 2 gives 10.
      float dx = 5 * scale;
      renderer2.a(dx, 0);
      map.k().add(scaleBarLayer);
      
      org.oscim.core.MapPosition mapPosition = new org.oscim.core.MapPosition();
      mapPosition.a(32768.0);
      mapPosition.e = 0f;
	 
      // Only a fresh start reaches this branch. The view opens at the first trail point, zoom 14
      // when containsPoint accepts it, otherwise 13.
      if (center == null) {
	    	mapPosition.a(currentPoint);
	    	if (containsPoint(currentPoint.g(), currentPoint.h()))
	    		mapPosition.a(14);
	    	else
	    		mapPosition.a(13);
	    	
	      } else {
	    	mapPosition.a(center);
	    	mapPosition.b(defaultZoom);
	      }
	     
	      map.b(mapPosition);
      
      map.b(true);
      
      dataTask = new LoadTrailTask(this);
      
     // The thread-pool executor lets the trail load run alongside other AsyncTasks instead of
     // queuing behind them on the default serial executor.
     dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      
     mapOrientation = prefs.getInt("map_orientation", 0);
     mapOptions = new BubbleBuildTask(this, map, arrowHolder);
	} 
	
	// This check also runs when the map-file block above was skipped.
	if (this.mapFile.f() == null) {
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
	
	float titleFontSize = this.prefs.getFloat("map_title_font_size", 20.0f);
	title.setTextSize(titleFontSize);
	distanceText.setTextSize(titleFontSize);
	// The comparison is exact, so only a stored size of exactly 6.8f hides the stats line.
	if (titleFontSize == 6.8f)
		distanceText.setVisibility(View.GONE);
	
	compassView = findViewById(R.id.compass_needle);
	coordinateFormat = prefs.getString("coordinate_pref", "degrees");
	// Only tool_set 1 enables measuring mode. Any other stored value disables it.
	int toolSet = prefs.getInt("tool_set", 0);
	if (toolSet == 1)
		drafting = true;
	else
		drafting = false;
	
	View reticule = findViewById(R.id.reticule);
	if (drafting) {
		reticule.setVisibility(View.VISIBLE);
		 if (map != null)
 			 map.e().b(false);
		 distanceReport.setVisibility(View.VISIBLE);
	} else {
		reticule.setVisibility(View.INVISIBLE);
		if (map != null)
 			 map.e().b(true);
		distanceReport.setVisibility(View.INVISIBLE);
	}
	
	if (map != null)
		measureOverlay = new org.oscim.layers.vector.PathLayer(map, Color.RED, 2.5f * org.oscim.backend.CanvasAdapter.getScale());
	                
    handler = new Handler();
    
    fadeAnimation = new AlphaAnimation(1.0f,0.0f);
    fadeAnimation.setFillAfter(true);
    fadeAnimation.setDuration(600);
    
    fadeAnimation2 = new AlphaAnimation(0.0f,1.0f);
    fadeAnimation2.setFillAfter(true);
    fadeAnimation2.setDuration(600);
    
    locationListener = new LocationUpdateListener(this);
    
    // OnNmeaMessageListener exists only from API 24. Exactly one of the two listener fields is
    // non-null.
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
	            case R.id.deg_min_sec:
	            	// Each coordinate choice is saved before trails are refreshed, so the refresh
	            	// and later sessions use the same format.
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
	            	FontSizeDialog dialog = new FontSizeDialog(
							MapsforgeTrail3D.this,
							MapsforgeTrail3D.this,
							findViewById(R.id.menu_dots),
							(TextView) findViewById(R.id.trail_title),
							(TextView) findViewById(R.id.trail_stats),
							null
					);
	            	dialog.showFontSizeDialog();
	            	return true;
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
	            	saveWaypoint();
	           	 
	            	 return true;
	           	 
	            case R.id.map_all_trails:
	            	loadTrails();
	            	return true;
	            case R.id.profile:
	            	showGraphScreen();
	            	return true;
            }
            // Item ids not listed above are still reported as handled.
            return true;
        }
    });
    
    menu.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Force the popup menu to show its item icons
			try {
		            // Works through reflection on the private "mPopup" field and its
		            // "setForceShowIcon" method. If any step fails, the trace is printed and the
		            // menu still opens, without icons.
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
			// The record item's title and icon are reset on every open, so they follow the current
			// recording flag.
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
    
    registerForContextMenu(mapLayersButton);
    mapLayersButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mapLayersButton.showContextMenu();	
		}
    	
    });
	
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
			// The orientation preference is read again on each dialog open, so the switch matches
			// any change made elsewhere.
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
					// map_orientation and orientation_pref are written together: 1 goes with
					// "heading_up" and 0 with "north_up". Change them as a pair.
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
						map.a().a();
						 
						org.oscim.core.MapPosition mapPosition = map.g();
						 // Returning to north-up zeroes the map bearing and the compass needle
						 // together, so the two agree.
						 mapPosition.d = 0f;
						 map.b(mapPosition);
						 map.b(true);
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
					
					findViewById(R.id.reticule).setVisibility(View.VISIBLE);
					distanceReport.setVisibility(View.VISIBLE);
					
					if (map != null) {
						map.e().b(true);
						map.g().b(0f);
						map.o().b(0f);
						map.b(true);
						map.e().b(false);
						
					}
					
					drafting = true;
					// Persisted as tool_set 1, which onCreate reads back as measuring mode. Any
					// other value means off.
					prefs.edit().putInt("tool_set", 1).commit();
					
				}
				
				else {
					measuringToolText.setTextColor(0xff757575);
					drafting = false;
		
					if (map != null) {
						// Turning measuring off also removes the measuring overlay from the map's
						// layers.
						if (measureOverlay != null)
							map.k().remove(measureOverlay);
						map.e().b(true);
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
				magneticMapControl = isChecked;
				prefs.edit().putBoolean("magnetic_map_control", isChecked).commit();
				if (compassView != null) {	 
					 compassView.clearAnimation();
					 compassView.setRotation(0);
					 compassRotation = 0;
				 }
				if (isChecked) {
					
					// The rotation-vector sensor at game rate is tried first. If it is absent or
					// registration fails, the accelerometer and magnetometer are registered at UI
					// rate instead.
					if (sensor != null)
						rotationSensorActive = sensorManager.registerListener(MapsforgeTrail3D.this, sensor, SensorManager.SENSOR_DELAY_GAME);
					// Fall back to accelerometer and magnetometer without a rotation vector sensor
					if (!rotationSensorActive) {
						sensorManager.registerListener(MapsforgeTrail3D.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
						sensorManager.registerListener(MapsforgeTrail3D.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
					}
					// The compass strip animates in only when it is not already drawing, so
					// repeated toggles do not replay the animation.
					if (!compassView2.drawingEnabled) {
						compassView2.drawingEnabled = true;
						
						animateViews(true, false, 500);
					}
					
				} else {
					// Unregisters every sensor bound to this activity, including whichever of the
					// two registration paths was used.
					sensorManager.unregisterListener(MapsforgeTrail3D.this);
					if (map != null) {
						 org.oscim.core.MapPosition mapPosition = map.g();
						 mapPosition.a(0f);
						 map.b(mapPosition);
						 map.b(true);
						 
						 if (compassView2.drawingEnabled)
							 animateViews(false, false, 500);
						
					}
					
				}
			
				}});
		
		dialog.show();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			
		}});
	
	RadioGroup radioGroup = (RadioGroup)findViewById(R.id.auto_center_radio_group);
	// Auto-centering is on only while the auto_center_on button is checked.
	radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
		if( checkedId == R.id.auto_center_on)
			autoCenterOn = true;
		else
			autoCenterOn = false;});

}

/**
 * A marker layer type whose only addition is a public constructor taking the map and renderer.
 */
public static class BubbleLayer extends org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> {
 public BubbleLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol renderer) {
   super(map, renderer);
 }
}

/**
 * Holds the activity only weakly, so a GPS callback arriving after the activity is gone returns
 * early instead of keeping it in memory. Below API 24 this is the only NMEA route; see
 * NmeaMessageListener for newer devices.
 */
private static class LegacyNmeaListener implements GpsStatus.NmeaListener {

	public WeakReference<MapsforgeTrail3D> activityRef;

	public LegacyNmeaListener(MapsforgeTrail3D activity) {

		activityRef = new WeakReference<MapsforgeTrail3D>(activity);

	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		
		MapsforgeTrail3D activity = activityRef.get();

		if (activity == null) {
			return;
		}
		
		// Altitude is the tenth field of a GGA sentence
		if (nmea.contains("$GPGGA") || nmea.contains("$GNGGA")) {
			// In a standard GGA sentence such as
			// "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,...", index 9 is "545.4". A
			// sentence with fewer than ten fields is dropped before indexing. contains() matches
			// the tag anywhere in the string, not only at its start.
			String[] units_per_field = nmea.split(",");
			if (units_per_field.length < 10)
				return;
			String altitudeString = units_per_field[9];
			try {
				activity.lastAltitude = Double.parseDouble(altitudeString);
				activity.altitudeKnown = true;
			} catch (NumberFormatException e){
				return;
			}

		}
		
	}
}

@TargetApi(Build.VERSION_CODES.N)
private static class NmeaMessageListener implements OnNmeaMessageListener {

	public WeakReference<MapsforgeTrail3D> activityRef;

	public NmeaMessageListener(MapsforgeTrail3D activity) {

		activityRef = new WeakReference<MapsforgeTrail3D>(activity);

	}

	@Override
	public void onNmeaMessage(String nmea, long timestamp) {
		
		MapsforgeTrail3D activity = activityRef.get();

		if (activity == null) {
			return;
		}
		
		// Altitude is the tenth field of a GGA sentence
		if (nmea.contains("$GPGGA") || nmea.contains("$GNGGA")) {
			String[] units_per_field = nmea.split(",");
			if (units_per_field.length < 10)
				return;
			String altitudeString = units_per_field[9];
			try {
				activity.lastAltitude = Double.parseDouble(altitudeString);
				activity.altitudeKnown = true;
			} catch (NumberFormatException e){
				return;
			}

		}
		
	}
}

	/**
	 * Holds the activity weakly and hides the loading scrim on any message. A missing view or a
	 * finished activity is ignored.
	 */
	private static class LoadingHandler extends Handler {

		private WeakReference<MapsforgeTrail3D> activityRef;

		public LoadingHandler(MapsforgeTrail3D activity) {

			activityRef = new WeakReference<MapsforgeTrail3D>(activity);

		}

		@Override
		public void handleMessage(@NonNull Message message) {

			super.handleMessage(message);

			MapsforgeTrail3D activity = activityRef.get();

			if (activity == null) {
				return;
			}

			// A lookup or visibility failure here is swallowed, so a late message cannot crash the
			// app.
			try {
				View scrim = activity.findViewById(R.id.loading_scrim);
				scrim.setVisibility(View.GONE);
			} catch (Exception e) {

			}

		}

	}

}
