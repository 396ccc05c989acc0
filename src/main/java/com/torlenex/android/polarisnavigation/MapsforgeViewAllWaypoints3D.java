/*
 * Shows the rows of the on-device WAYPOINTS table as tappable markers on an offline vector map
 * drawn with the VTM (org.oscim) library, along with added trails, a GPS position marker, optional
 * compass-driven rotation and a measuring tool. onCreate builds the tile source, layers and
 * control listeners. onPostCreate starts MarkerLoadTask and reloads saved trails through
 * TrailLoadTask. onResume starts GPS through LocationTracker and, when compass control is on,
 * sensor updates into onSensorChanged. Both feed HereMarkerOverlay.updateMap, throttled by the
 * shared lastMapUpdate time, while currentLatitude and currentLongitude hold 999 until the first
 * fix.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MotionEventCompat;

import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.oscim.android.MapView;
import org.oscim.renderer.GLViewport;

/**
 * Activity that owns the map, its layers and every listener. It receives GPS fixes through the
 * nested LocationTracker, compass readings as a SensorEventListener, trail picks from TrailsDialog
 * as a TrailDialogListener, and font-slider callbacks as an OnArrowVisibilityListener. The nested
 * tasks and handlers hold it only through WeakReference fields and read or write its private state
 * directly.
 */
public class MapsforgeViewAllWaypoints3D extends AppCompatActivity
        implements SensorEventListener, TrailDialogListener, FontSizeSlider.OnArrowVisibilityListener {
    /**
     * Becomes true on the first GPS fix and is not reset afterwards. showInfoToast shows the
     * position tooltip only once this is true, because until then the coordinates text has nothing
     * to describe.
     */
    private boolean hasLocationFix = false;
    public double gpsLatitude;
    public double gpsLongitude;
    public LocationManager locationManager;
    public LocationTracker locationListener;
    private TextView coordinatesText;
    public  ImageView rotationControl;
    private LinearCompassView linearCompass;
    private View compassNeedle;
    private Display display;
    /**
     * False while a fadeCompass animation is running and true between animations. LocationTracker
     * starts a new fade or pushes a heading into the linear compass only when this is true, so
     * overlapping fades are not started.
     */
    private boolean compassIdle = true;
    /**
     * Set when the map file cannot be opened or yields no map info. onPause, onResume and
     * onPostCreate then return at once, and onDestroy skips most of its teardown, because the
     * views, layers and handler they touch were never set up.
     */
    private boolean corruptedMap = false;
    /**
     * Distance unit key. "S.I." gives km and metres, "U.S." gives miles and feet, and any other
     * value is treated as nautical miles in the distance report and as metres for GPS accuracy.
     */
    private String unitPref = "U.S.";
    public MapView mapView;
    public org.oscim.map.Map map;
    private boolean measuringTool = false;
    /**
     * Views faded together by fadeCompass. onCreate fills it with linearCompass first, followed by
     * its background and bevel, and fadeCompass depends on that order when it skips index 0.
     */
    private View[] compassViews;
    private VectorTileLayer tileLayer;
    /**
     * Chooses between the S3DB building layer and the plain BuildingLayer in onCreate. Nothing in
     * this class assigns it again after this declaration.
     */
    private boolean useVectorLayer = true;
    public SharedPreferences prefs;
    private View arrowHolder;
    public ThemeFile mapTheme = VtmThemes.OSMARENDER;
    private boolean useNorthSouth = false;
    /**
     * Two-slot azimuth store. Slot 1 takes the newest reading and slot 0 receives a copy of it at
     * the end of each handled sensor event. The rotation-vector path stores degrees here, while
     * the accelerometer fallback stores radians.
     */
    public Float[] headings = new Float[2];
    public Sensor accelerometer;
    public Sensor magnetometer;
    private Sensor rotationSensor;
    private boolean rotationSensorRegistered = false;
    /**
     * Latest TYPE_ROTATION_VECTOR values. onSensorChanged replaces the array with a clone of each
     * such event's values before building the rotation matrix from it.
     */
    private float[] rotationVector = new float[5];
    /**
     * Low-pass filtered accelerometer and magnetometer vectors. Each stays null until its first
     * reading arrives, which lowPassFilter then returns unchanged as the seed for later smoothing.
     */
    public float[] accelSmoothed;
    public float[] magnetSmoothed;
    /**
     * Weight given to each new sample in lowPassFilter. With a stored 10.0 and a new reading of
     * 20.0 the output becomes 10 + 0.09 × 10 = 10.9, so the compass follows slowly and jitters
     * less.
     */
    public float smoothingFactor = 0.09f;
    public SensorManager sensorManager;
    private boolean hasMagnetometer = false;

    public String headingMode = "trueheading";
    public GeomagneticField geomagneticField;
    /**
     * Declination in whole degrees, added to the magnetic azimuth to give true heading.
     * onSensorChanged computes it once, after both altitude and position are known, and then sets
     * declinationComputed so it is not computed again.
     */
    public float magneticDeclination = 0;
    public boolean declinationComputed = false;
    private boolean magneticMapControl = false;
    /**
     * -999 means no GPS altitude has been received yet. onSensorChanged waits for a real value
     * before building the GeomagneticField.
     */
    private int altitude = -999;
    /**
     * Zoom used for the first map position. It defaults to 3, is restored from saved state, and
     * becomes 8 when the activity is opened fresh from the map manager.
     */
    public double zoomLevel = 3;
    public boolean notOnMapMessage = false;
    public boolean firstTime = true;
    public org.oscim.core.GeoPoint centerPoint = null;
    /**
     * Last heading handed to HereMarkerOverlay.updateMap, passed back in on the next call. It
     * comes from the GPS bearing or, in north-up compass mode, from the sensor heading.
     */
    public float lastHeading = 0;
    public float lastLocationBearing = 0;
    public boolean autoCenter = false;
    public boolean controlsVisible = false;
    public float bearing = 0;
    /**
     * Holds a time 500 ms in the future after each update, so the check "now − lastMapUpdate ≥
     * 500" lets the next updateMap run only about 1000 ms later. For example, an update at t=2000
     * stores 2500, and the next passes at t=3000.
     */
    public long lastMapUpdate = 0;
    public String coordinateFormat = "degrees";
    public AlphaAnimation fadeOutAnimation, fadeInAnimation;
    public Runnable hideControlsTask;
    public Handler handler;
    /**
     * 999 is the "no fix yet" sentinel for both coordinates. It can be seeded from the starting
     * intent and is then overwritten by LocationTracker on every GPS fix.
     */
    public double currentLatitude = 999;
    public double currentLongitude = 999;
    /**
     * GPS update interval in milliseconds, parsed from a string preference in onResume.
     */
    public int gpsIntervalMs = 0;
    public long previousTouchDownTime = 0, touchDownTime = 0;
    /**
     * prevTouchX and prevTouchY start at -99999 so handleTouchActivity ignores the first move,
     * which has no earlier point to compare against.
     */
    public float lastTouchX = 0, lastTouchY = 0, prevTouchX = -99999, prevTouchY = -99999;
    private org.oscim.layers.marker.ItemizedLayer waypointLayer;
    private SQLiteDatabase waypointDb;
    /**
     * Reused two-element list holding the GPS fix and the map centre for the measuring line.
     */
    private ArrayList<org.oscim.core.GeoPoint> draftPoints;
    private org.oscim.layers.vector.PathLayer draftLine;
    private TrailsDialog trailsDialog;
    /**
     * Names of trail tables currently drawn. It is saved in onSaveInstanceState and replayed by
     * onPostCreate, so trails survive recreation. It is null when no trails are drawn.
     */
    private ArrayList<String> addedTrails;
    private TextView distanceReport;
    /**
     * The waypoint-loading progress panel while it is attached to the root layout, and null once
     * it is removed. onKeyDown checks this to decide whether Back closes the panel.
     */
    private RelativeLayout progressOverlay;
    private TrailLoadTask trailLoadTask;
    private MarkerLoadTask markerLoadTask;
    private View showHideMarkersButton;
    private View settingsButton;
    private View gpsButton;
    private View mapLayersButton;
    /**
     * Buttons faded in on touch and out by HideControlsTask after 2750 ms without touch activity.
     */
    private View[] controlViews;
    /**
     * Pixels per dp, used as the unit for the movement threshold in dispatchTouchEvent.
     */
    private float dpScale;
    /**
     * Handler made on the UI thread in onCreate. It receives the "theme applied" message from
     * setMapTheme's worker thread and hides the loading scrim.
     */
    private MapsforgeViewAllWaypoints3D.MapHandler mapHandler;
    /**
     * Combined tile source. The selected map file is always added first, and the world and ocean
     * base maps are added only when both open.
     */
    private MultiMapFileTileSource tileSource;
    private MapFileTileSource primaryMapStore;
    private MapFileTileSource worldMapStore;
    /**
     * Receives every position and heading update from both the GPS and the sensor paths, and moves
     * the map and position arrow.
     */
    private HereMarkerOverlay mapPositionUpdater;
    public String mapFilePath = "";

    /**
     * Sets up the whole screen in a fixed order. It reads preferences and the starting intent,
     * opens the waypoint database, picks the start centre, inflates the layout, then builds the
     * tile source and layers and wires every control. If the map file cannot be opened or has no
     * map info, it launches ShowCorruptedMapMessageActivity and finishes before any listener is
     * set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mapHandler = new MapHandler(this);
        // Converting 1 dp gives the device's pixel density, for example 3.0 on a 480-dpi screen.
        // That makes the measuring redraw threshold 0.75 px.
        dpScale = DensityUtil.dpToPx(1f, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.setNavigationBarColor(Color.BLACK);
        }
        draftPoints = new ArrayList<>(2);
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        String language = prefs.getString("language_pref", "system");
        new LanguageConfigurator(this).applyLanguage(language);

        // The table is created if missing so that the centre query below and MarkerLoadTask's
        // queries work on a first run with no saved waypoints.
        if (waypointDb == null || !waypointDb.isOpen()) {
            waypointDb = this.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        }
        waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

        // The starting intent must carry extras. Without them bundle is null and the next line
        // throws.
        bundle = getIntent().getExtras();
        currentLatitude = bundle.getDouble("latitude", 999d);
        currentLongitude = bundle.getDouble("longitude", 999d);
        boolean openFromMapManager = bundle.getBoolean("open_from_map_manager", false);
        String mapName = bundle.getString("mapName");
        // The map name from the intent is resolved inside the app's external "Maps" folder. A
        // missing name or file makes setMapFile fail below, which leads to the corrupted-map
        // screen.
        mapFilePath = getExternalFilesDir("Maps").getAbsolutePath() + File.separator + mapName;
        String vectorFilesFolderPath = getExternalFilesDir(null).getAbsolutePath() + File.separator + "Vector_Base";
        String worldMapFilePath = vectorFilesFolderPath + File.separator + "world.map";
        String oceanMapFilePath = vectorFilesFolderPath + File.separator + "world_oceans.map";

        // Saved state from a recreation takes priority over the intent, so rotating the screen
        // keeps the current zoom, auto-centre choice and view centre.
        if (savedInstanceState != null)
        {
            zoomLevel = savedInstanceState.getDouble("zoom_level", 3d);
            autoCenter = savedInstanceState.getBoolean("autoCenterOn", false);
            notOnMapMessage = savedInstanceState.getBoolean("notOnMapMessage");
            firstTime = savedInstanceState.getBoolean("firstTime");
            double centerLat = savedInstanceState.getDouble("centerLat", 999d);
            double centerLng = savedInstanceState.getDouble("centerLng", 999d);

            // 999 in either coordinate means no centre was saved. centerPoint then stays null and
            // the database fallback below chooses one.
            if (centerLat != 999d && centerLng != 999d)
            {
                centerPoint = new org.oscim.core.GeoPoint(centerLat, centerLng);
            }

        }

        // With no saved centre, the view starts on the first waypoint row the query returns, or on
        // 0,0 when the table is empty.
        if (centerPoint == null) {
            Cursor cursor = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);

            if (cursor.moveToFirst()) {
                float lat = cursor.getFloat(cursor.getColumnIndex("Latitude"));
                float lng = cursor.getFloat(cursor.getColumnIndex("Longitude"));
                centerPoint = new org.oscim.core.GeoPoint(lat, lng);
            } else {
                centerPoint = new org.oscim.core.GeoPoint(0d, 0d);
            }
            cursor.close();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Result code 2 is set before any early finish, so the caller receives it on every path
        // through the rest of onCreate.
        this.setResult(2);
        setContentView(R.layout.mapsforge_view_all_waypoints_3d);
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setClickable(true);
        map = mapView.map();


        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_loading);
        // Tints the indeterminate spinner white so it shows up on the dark loading scrim.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        arrowHolder = findViewById(R.id.arrow_holder);
        display = getWindowManager().getDefaultDisplay();

        settingsButton = findViewById(R.id.settings_icon);

        gpsButton = findViewById(R.id.gps_button);
        mapLayersButton = findViewById(R.id.map_layers_button);
        showHideMarkersButton = findViewById(R.id.show_hide_markers_button);
        rotationControl = (ImageView) findViewById(R.id.rotation_control);
        View zoomHolder = findViewById(R.id.zoom_holder);
        View addTrailsButton = findViewById(R.id.add_trails_button);
        View radioButtonsHolder = findViewById(R.id.radio_buttons_holder);
        // All views listed here fade in and out as one group in handleTouchActivity and
        // HideControlsTask.
        controlViews = new View[] {settingsButton, zoomHolder, addTrailsButton,
                gpsButton, mapLayersButton, showHideMarkersButton, rotationControl, radioButtonsHolder};

        linearCompass = (LinearCompassView) findViewById(R.id.linear_compass);
        // linearCompass must stay first, because fadeCompass can skip index 0 to leave the compass
        // itself out of the loop.
        compassViews = new View[] {linearCompass, findViewById(R.id.linear_compass_background),
        findViewById(R.id.linear_compass_bevel)};
        headings[1] = 0f;
        headings[0] = 0f;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // hasMagnetometer later decides whether the settings dialog shows the compass-control
        // switch.
        if (magnetometer != null)
        {
            hasMagnetometer = true;
        }

        // rotationSensor stays null when GridGPS reports no rotation sensor. onSensorChanged then
        // uses the accelerometer and magnetometer fallback.
        if (GridGPS.hasRotationSensor(this))
        {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        // Tilt gestures are turned off, so the map is only panned, zoomed and, when allowed,
        // rotated.
        map.getEventLayer().enableTilt(false);

        primaryMapStore = new MapFileTileSource();
        worldMapStore = new MapFileTileSource();
        // Stored theme values are 0 for the hiking asset theme, 1 for the default theme and 2 for
        // the night theme. onContextItemSelected writes the same values.
        int themePref = prefs.getInt("mapsforge_theme_3d", 0);
        // the night style is not restored on a fresh start
        if (savedInstanceState == null && themePref == 2)
        {
            prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
            themePref = 0;
        }

        switch(themePref)
        {

        case 0:
            mapTheme = new org.oscim.android.theme.AssetsRenderTheme(this.getAssets(), "", "renderthemes/hiking_style.xml");
            break;

        case 1:
            mapTheme = VtmThemes.DEFAULT;
            break;

        case 2:
            mapTheme = VtmThemes.NEWTRON;
            break;

        }

        // The ocean map lives in the same Vector_Base folder as the world map. It is only used
        // when both base maps open.
        MapFileTileSource oceanMapStore = new MapFileTileSource();

        // setMapFile returns false when the file cannot be opened. That sends control to the else
        // branch at the end, which shows the corrupted-map screen.
        if (primaryMapStore.setMapFile(mapFilePath))
        {
            boolean worldMapIsReady = worldMapStore.setMapFile(worldMapFilePath);
            boolean ocearnMapIsReady = oceanMapStore.setMapFile(oceanMapFilePath);
            tileSource = new MultiMapFileTileSource();
            tileSource.add(primaryMapStore);

            // The base maps are added only as a pair, so the map never shows one without the
            // other. If either is missing, only the selected map file is drawn.
            if (worldMapIsReady && ocearnMapIsReady)
            {
                tileSource.add(worldMapStore);
                tileSource.add(oceanMapStore);
            }

            // setBaseMap returns the vector tile layer. The building and label layers below are
            // built on it.
            tileLayer = map.setBaseMap(tileSource);
            org.oscim.tiling.source.mapfile.MapInfo mapFileInfo = primaryMapStore.getMapInfo();

           // A map file that opens but has no map info is treated the same as one that cannot be
           // opened. The activity exits before any layers or listeners exist.
           if (mapFileInfo == null)
           {
               corruptedMap = true;
               Intent graphicsResultsReveiver = new Intent(this, ShowCorruptedMapMessageActivity.class);
               graphicsResultsReveiver.putExtra("map_path", mapFilePath);
               startActivity(graphicsResultsReveiver);
               this.finish();
               return;
           }

            // Only on a fresh open from the map manager is the view moved to the centre of the map
            // file's bounding box at zoom 8. A recreation keeps the saved centre instead.
            if (savedInstanceState == null && openFromMapManager)
            {
                centerPoint = resolveMapCenter(centerPoint);
                zoomLevel = 8;
            }

            // Names are requested in the device language. setMapTheme then loads the theme on a
            // worker thread.
            final String language1 = Locale.getDefault().getLanguage();
            tileSource.setPreferredLanguage(language1);
            setMapTheme(mapTheme);


            // The S3DB layer draws coloured, opaque 3D buildings. The else branch, unused while
            // useVectorLayer keeps its initial value, would add flat building outlines instead.
            if (useVectorLayer)
            {
                org.oscim.layers.tile.buildings.S3DBLayer vectorLayer = new org.oscim.layers.tile.buildings.S3DBLayer(map, tileLayer, true);
                vectorLayer.setColored(true);
                vectorLayer.setTransparent(false);
                map.layers().add(vectorLayer);
            }
            else
            {
                org.oscim.layers.tile.buildings.BuildingLayer bitmapLayer = new org.oscim.layers.tile.buildings.BuildingLayer(map, tileLayer);
                map.layers().add(bitmapLayer);
            }

            // The label layer is added after the building layer, so it comes later in the map's
            // layer list.
            org.oscim.layers.tile.vector.labeling.LabelLayer labelLayer = new org.oscim.layers.tile.vector.labeling.LabelLayer(map, tileLayer);
            map.layers().add(labelLayer);
            labelLayer.update();

            // The scale bar shows metric as the primary unit and imperial as the secondary unit,
            // in the bottom-left corner.
            org.oscim.scalebar.DefaultMapScaleBar mapScaleBar = new org.oscim.scalebar.DefaultMapScaleBar(map);
            mapScaleBar.setScaleBarMode(org.oscim.scalebar.DefaultMapScaleBar.ScaleBarMode.BOTH);
            mapScaleBar.setDistanceUnitAdapter(org.oscim.scalebar.MetricUnitAdapter.INSTANCE);
            mapScaleBar.setSecondaryDistanceUnitAdapter(org.oscim.scalebar.ImperialUnitAdapter.INSTANCE);
            mapScaleBar.setScaleBarPosition(org.oscim.scalebar.MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);
            MapScaleBarLayer scaleBarLayer = new MapScaleBarLayer(map, mapScaleBar);
            org.oscim.renderer.BitmapRenderer renderer = scaleBarLayer.getRenderer();
            renderer.setPosition(GLViewport.Position.BOTTOM_LEFT);
            // The horizontal offset is 5 scaled pixels. With a canvas scale of 2 the bar sits 10
            // px from the left edge.
            float xOffset = org.oscim.backend.CanvasAdapter.getScale() * 5;
            renderer.setOffset(xOffset, 0);
            map.layers().add(scaleBarLayer);

            // The start position uses the chosen centre and zoom with no tilt.
            org.oscim.core.MapPosition mapPosition = new org.oscim.core.MapPosition();
            mapPosition.setPosition(centerPoint);
            mapPosition.setScale(32768.0);
            mapPosition.tilt = 0;
            mapPosition.setZoom(zoomLevel);
            map.setMapPosition(mapPosition);
            mapOrientation = prefs.getInt("map_orientation", 0);
            mapPositionUpdater = new HereMarkerOverlay(this, map, arrowHolder);
            distanceReport = (TextView) findViewById(R.id.distance_report);
            coordinatesText = (TextView) findViewById(R.id.my_cooridnates);
            float fontSize = prefs.getFloat("map_title_font_size", 20f);
            coordinatesText.setTextSize(fontSize);
            compassNeedle = findViewById(R.id.compass_needle);
            coordinateFormat = prefs.getString("coordinate_pref", "degrees");
            // tool_set 1 means the measuring tool was left on. The reticule and distance report
            // are shown, and rotation gestures are disabled so the map stays north-up while
            // measuring.
            measuringTool = prefs.getInt("tool_set", 0) == 1;
            final View reticule = findViewById(R.id.reticule);

            if (measuringTool)
            {
                reticule.setVisibility(View.VISIBLE);

                if (map != null)
                {
                    map.getEventLayer().enableRotation(false);
                }

                distanceReport.setVisibility(View.VISIBLE);
            }
            else
            {
                reticule.setVisibility(View.INVISIBLE);

                if (map != null)
                {
                    map.getEventLayer().enableRotation(true);
                }

                distanceReport.setVisibility(View.INVISIBLE);
            }

            // The measuring line is red and 2.5 scaled pixels wide. It is created here but only
            // added to the map once a move or the drafting button gives it two points.
            draftLine = new org.oscim.layers.vector.PathLayer(map, Color.RED, org.oscim.backend.CanvasAdapter.getScale() * 2.5f);
            handler = new Handler();
            // fillAfter keeps each control at its end opacity, so faded-out controls stay
            // invisible until the next fade-in.
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setFillAfter(true);
            fadeOutAnimation.setDuration(600);
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setFillAfter(true);
            fadeInAnimation.setDuration(600);
            // The listener is only created here. Location updates are requested in onResume and
            // removed in onPause.
            locationListener = new LocationTracker(this);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            View menuDots = findViewById(R.id.menu_dots);
            final PopupMenu coordinateMenu = new PopupMenu(this, menuDots);
            coordinateMenu.inflate(R.menu.current_position_2_popup_menu);
            coordinateMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    // Each coordinate-format item stores its choice in preferences and in
                    // coordinateFormat. Each unit item stores unitPref and refreshes the distance
                    // report when measuring, and any exception from that refresh is ignored.
                    switch (menuItem.getItemId())
                    {
                    case R.id.deg_min:
                        prefs.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat = "degmin";
                        refreshOverlays();
                        break;

                    case R.id.deg_min_sec:
                        prefs.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat = "degminsec";
                        refreshOverlays();
                        break;

                    case R.id.degrees:
                        prefs.edit().putString("coordinate_pref", "degrees").commit();
                        coordinateFormat = "degrees";
                        refreshOverlays();
                        break;

                    case R.id.font_size:
                        // The slider changes the text size of the coordinates view, which onCreate
                        // reads back from map_title_font_size on the next start.
                        FontSizeSlider fDialog = new FontSizeSlider(MapsforgeViewAllWaypoints3D.this,
                                MapsforgeViewAllWaypoints3D.this,
                                findViewById(R.id.menu_dots),
                                (TextView) findViewById(R.id.my_cooridnates),
                                null,
                                null);
                        fDialog.showFontSizeDialog();
                        break;

                    case R.id.metric:
                        unitPref = "S.I.";
                        prefs.edit().putString("unit_pref", unitPref).commit();
                        try {

                            if (measuringTool)
                            {
                                updateDistanceReport();
                            }
                        }catch(Exception e){

                        }
                        break;

                    case R.id.mgrs:
                        prefs.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat = "mgrs";
                        refreshOverlays();
                        break;

                    case R.id.nautical:
                        unitPref = "Nautical";
                        prefs.edit().putString("unit_pref", unitPref).commit();
                        try {
                            if (measuringTool)
                            {
                                updateDistanceReport();
                            }
                        } catch(Exception e){

                        }
                        break;

                    case R.id.osgr:
                        prefs.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat = "osgr";
                        refreshOverlays();
                        break;

                    case R.id.us:
                        unitPref = "U.S.";
                        prefs.edit().putString("unit_pref", unitPref).commit();
                        try {
                            if (measuringTool){
                                updateDistanceReport();
                            }
                        } catch(Exception e){

                        }
                        break;

                    case R.id.utm:
                        prefs.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat = "utm";
                        refreshOverlays();
                        break;


                    }

                    return true;
                }
            });

            menuDots.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    coordinateMenu.show();
                }
            });

            //Add contextual menu to the mapLayersButton
            registerForContextMenu(mapLayersButton);
            mapLayersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapLayersButton.showContextMenu();
                }
            });
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh dialog is built on each tap, so every switch is set from the current
                    // fields and preferences.
                    final Dialog settingsDialog = new Dialog(MapsforgeViewAllWaypoints3D.this);
                    settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    settingsDialog.setContentView(R.layout.mapsforge_map_settings_dialog_layout);
                    settingsDialog.setCancelable(true);

                    // Without a magnetometer the compass-control switch row is hidden, so
                    // sensor-driven rotation cannot be turned on.
                    if (!hasMagnetometer)
                    {
                        settingsDialog.findViewById(R.id.switch_holder6).setVisibility(View.GONE);
                    }

                    final SwitchCompat mapRotates = (SwitchCompat) settingsDialog.findViewById(R.id.switch_map_rotates);
                    final TextView mapRotatesText = (TextView) settingsDialog.findViewById(R.id.switch_map_rotates_text_right);
                    mapRotates.setTrackResource(R.drawable.switch_track);
                    // Re-read so the switch reflects a value that another screen may have written.
                    mapOrientation = prefs.getInt("map_orientation", 0);

                    if (mapOrientation == 1)
                    {
                        mapRotates.setChecked(true);
                        mapRotatesText.setTextColor(0xff00ff00);
                    } else
                    {
                        mapRotates.setChecked(false);
                        mapRotatesText.setTextColor(0xff757575);
                    }

                    mapRotates.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {

                            // Both an int and a string preference are written. The int drives
                            // mapOrientation here, and the string form is stored for other
                            // readers.
                            if (isChecked)
                            {
                                mapRotatesText.setTextColor(0xff00ff00);
                                prefs.edit().putInt("map_orientation", 1).commit();
                                prefs.edit().putString("orientation_pref", "heading_up").commit();
                                mapOrientation = 1;
                            }
                            else
                            {
                                mapRotatesText.setTextColor(0xff757575);
                                prefs.edit().putInt("map_orientation", 0).commit();
                                prefs.edit().putString("orientation_pref", "north_up").commit();
                                mapOrientation = 0;

                                // Switching to north-up cancels running map animations, sets the
                                // bearing back to 0 and resets the compass needle. compassRotation
                                // is reset too, so the next needle animation starts from 0.
                                if (map != null)
                                {
                                    map.animator().cancel();
                                    org.oscim.core.MapPosition oldPosition = map.getMapPosition();
                                    oldPosition.bearing = 0f;
                                    map.setMapPosition(oldPosition);
                                    map.updateMap(true);

                                    if (compassNeedle != null)
                                    {
                                        compassNeedle.clearAnimation();
                                        compassNeedle.setRotation(0);
                                        compassRotation = 0;
                                    }
                                }
                            }
                        }
                    });

                    final SwitchCompat measuringToolSwitch = (SwitchCompat) settingsDialog.findViewById(R.id.switch_measuring_tool_1);
                    measuringToolSwitch.setTrackResource(R.drawable.switch_track);
                    final TextView measuringToolSwitchText = (TextView) settingsDialog.findViewById(R.id.switch_measuring_tool_1_text_right);

                    if (measuringTool)
                    {
                        measuringToolSwitch.setChecked(true);
                        measuringToolSwitchText.setTextColor(0xff00ff00);
                    } else
                    {
                        measuringToolSwitch.setChecked(false);
                        measuringToolSwitchText.setTextColor(0xff757575);
                    }

                    measuringToolSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {

                            if (isChecked)
                            {
                                measuringToolSwitchText.setTextColor(0xff00ff00);
                                findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                                distanceReport.setVisibility(View.VISIBLE);

                                // Rotation is enabled just long enough to reset the viewport
                                // rotation and tilt, then disabled, leaving the map north-up while
                                // measuring.
                                if (map != null)
                                {
                                    map.getEventLayer().enableRotation(true);
                                    org.oscim.core.MapPosition mapPosition = map.getMapPosition();
                                    mapPosition.setTilt(0f);
                                    map.viewport().setRotation(0);
                                    map.updateMap(true);
                                    map.getEventLayer().enableRotation(false);
                                }

                                measuringTool = true;
                                prefs.edit().putInt("tool_set", 1).commit();
                            }
                            else
                            {
                                measuringToolSwitchText.setTextColor(0xff757575);
                                measuringTool = false;

                                // Turning measuring off removes the line from the map and restores
                                // rotation gestures.
                                if (map != null)
                                {

                                    if (draftLine != null)
                                    {
                                        map.layers().remove(draftLine);
                                    }

                                    map.getEventLayer().enableRotation(true);
                                }

                                findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                                distanceReport.setVisibility(View.INVISIBLE);
                                prefs.edit().putInt("tool_set", 0).commit();
                            }
                        }
                    });

                    final SwitchCompat showMapsSwitch = (SwitchCompat) settingsDialog.findViewById(R.id.switch_controls);
                    showMapsSwitch.setTrackResource(R.drawable.switch_track);

                    // This switch reflects and stores the magnetic_map_control preference that
                    // onResume also reads.
                    if (prefs.getBoolean("magnetic_map_control", false))
                    {
                        showMapsSwitch.setChecked(true);
                    }

                    showMapsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            magneticMapControl = isChecked;
                            prefs.edit().putBoolean("magnetic_map_control", isChecked).commit();

                            if (compassNeedle != null)
                            {
                                compassNeedle.clearAnimation();
                                compassNeedle.setRotation(0);
                                compassRotation = 0;
                            }

                            // The same sensor choice as onResume: the rotation vector at game rate
                            // when it registers, otherwise the accelerometer and magnetometer at
                            // UI rate.
                            if (isChecked)
                            {

                                if (rotationSensor != null)
                                {
                                    rotationSensorRegistered = sensorManager.registerListener(MapsforgeViewAllWaypoints3D.this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
                                }

                                if (!rotationSensorRegistered)
                                {
                                    sensorManager.registerListener(MapsforgeViewAllWaypoints3D.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                                    sensorManager.registerListener(MapsforgeViewAllWaypoints3D.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                                }

                                // The compass is faded in only if it is not already drawing, so an
                                // already visible compass does not restart its animation.
                                if (!linearCompass.drawingEnabled)
                                {
                                    linearCompass.drawingEnabled = true;
                                    fadeCompass(true, false, 500);
                                }
                            }
                            else
                            {
                                // unregisterListener(this) removes every sensor registered for
                                // this activity. The map bearing is then reset to 0 and the
                                // compass fades out if it was drawing.
                                sensorManager.unregisterListener(MapsforgeViewAllWaypoints3D.this);

                                if (map != null)
                                {
                                    org.oscim.core.MapPosition oldPosition = map.getMapPosition();
                                    oldPosition.setBearing(0f);
                                    map.setMapPosition(oldPosition);
                                    map.updateMap(true);

                                    if (linearCompass.drawingEnabled)
                                    {
                                        fadeCompass(false, false, 500);
                                    }

                                }
                            }

                        }
                    });

                    settingsDialog.show();
                    // The transparent window background is set after show(), once the dialog
                    // window exists.
                    settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                }
            });

            RadioGroup timeGroup = (RadioGroup) this.findViewById(R.id.auto_center_radio_group);
            // The auto_center_on button turns on auto-centering, and any other checked button
            // turns it off. autoCenter is passed to every HereMarkerOverlay.updateMap call.
            timeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {

                    if (checkedId == R.id.auto_center_on)
                    {
                        autoCenter = true;
                    } else
                    {
                        autoCenter = false;
                    }
                }
            });
        }
        else
        {
            // The file failed to open. The same corrupted-map screen is shown and onCreate returns
            // before any listener is wired.
            corruptedMap = true;
            Intent graphicsResultsReveiver = new Intent(this, ShowCorruptedMapMessageActivity.class);
            graphicsResultsReveiver.putExtra("map_path", mapFilePath);
            startActivity(graphicsResultsReveiver);
            this.finish();
            return;
        }
    }

    /**
     * Lets the views handle the event first, then updates control fading. On a move with the
     * measuring tool on, a known GPS fix and a built line, it redraws the line from the fix to the
     * map centre and rewrites the distance and bearing. It returns false in every case.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        super.dispatchTouchEvent(ev);
        handleTouchActivity(ev);

        if (ev.getAction() == MotionEvent.ACTION_MOVE)
        {

            if (!measuringTool)
            {
                // Each guard returns false. The event has already been dispatched by the super
                // call above, so only the redraw is skipped.
                return false;
            }

            if (map == null)
            {
                return false;
            }

            if (currentLatitude == 999 || currentLongitude == 999)
            {
                return false;
            }

            if (draftLine == null)
            {
                return false;
            }

            // handleTouchActivity has already run for this event and moved lastTouchX and
            // lastTouchY into prevTouchX and prevTouchY. This check compares those with the raw
            // screen position, then overwrites them.
            float y2 = ev.getRawY();
            float x2 = ev.getRawX();

            // only redraw once the finger has moved a quarter dp or more
            if (Math.abs(prevTouchX - x2) > (dpScale/4) || Math.abs(prevTouchY - y2) > (dpScale/4))
            {
                prevTouchX = x2;
                prevTouchY = y2;
                // p2 is the map centre, which sits under the reticule. The line runs from the GPS
                // fix p1 to that point.
                org.oscim.core.GeoPoint p2 = currentCenter();
                org.oscim.core.GeoPoint p1 = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);

                if (measuringTool)
                {
                    draftPoints.clear();
                    draftPoints.add(p1);
                    draftPoints.add(p2);
                    draftLine.setPoints(draftPoints);

                    if (!map.layers().contains(draftLine))
                    {
                        map.layers().add(draftLine);
                    }
                }

                // The distance is in metres and the bearing from the fix to the centre is rounded
                // to whole degrees. The same conversions as updateDistanceReport follow.
                double distanceInMeters = GeoMath.distanceMeters(currentLatitude, currentLongitude, p2.getLatitude(), p2.getLongitude());
                int bearing = (int) Math.round(GeoMath.bearingDegrees(currentLatitude, currentLongitude, p2.getLatitude(), p2.getLongitude()));

                if (unitPref.equals("S.I."))
                {
                    // Kilometres to two decimals. 12345 m gives round(1234.5) = 1235, then 1235 /
                    // 100 = 12.35 km.
                    distanceReport.setText(Math.round(distanceInMeters * 100 / 1000) / 100d + " km" + "\n" + bearing + "\u00B0");
                } else if (unitPref.equals("U.S."))
                {
                    // Metres times 0.000621371 gives miles. 12345 m is 7.6707 mi, ×100 rounds to
                    // 767, shown as 7.67 mi.
                    distanceReport.setText(Math.round((distanceInMeters * 0.000621371) * 100) / 100d + " mi" + "\n" + bearing  + "\u00B0");
                } else
                {
                    // Metres times 0.000539957 gives nautical miles. 12345 m is 6.6658, ×100
                    // rounds to 667, shown as 6.67 M.
                    distanceReport.setText(Math.round((distanceInMeters * 0.000539957) * 100) / 100d + " M" + "\n" + bearing + "\u00B0");
                }
            }
        }
        return false;
    }

    /** defines what to do when drafting button is pressed */
    public void handleDrafting(View view)
    {
        // The tag "drafting_on" or "drafting_off" is the state.
        String tag = (String) view.getTag();
        // The clicked view must be an ImageView whose tag is a string, because both casts depend
        // on it.
        ImageView background = (ImageView) view;
        View reticule = findViewById(R.id.reticule);
        TextView mapMessage = (TextView) findViewById(R.id.map_message);

        if (prefs == null)
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        }

        // Turning measuring off stores both preferences, removes the line, blanks and hides the
        // report, restores the position message and re-enables rotation gestures.
        if (tag.equals("drafting_on"))
        {
            view.setTag("drafting_off");
            measuringTool = false;
            background.setImageResource(R.drawable.compass_drafting_off);
            removeDraftingLine();
            reticule.setVisibility(View.INVISIBLE);
            prefs.edit().putBoolean("map_drafting", false).commit();
            prefs.edit().putInt("tool_set", 0).commit();
            mapMessage.setText(getString(R.string.your_current_position));

            if (distanceReport != null)
            {
                distanceReport.setText("");
                distanceReport.setVisibility(View.INVISIBLE);
            }

            if (map != null)
            {
                map.getEventLayer().enableRotation(true);
            }

        }
        else
        {
            // Turning measuring on resets the map to north-up with no tilt and then locks
            // rotation, so bearings read from the line are not mixed with map rotation.
            view.setTag("drafting_on");
            measuringTool = true;
            mapMessage.setText("");

            if (map != null)
            {
                map.getEventLayer().enableRotation(true);
                map.getMapPosition().setTilt(0f);
                map.viewport().setRotation(0f);
                map.updateMap(true);
                map.getEventLayer().enableRotation(false);
            }

            background.setImageResource(R.drawable.compass_drafting);
            reticule.setVisibility(View.VISIBLE);
            if (distanceReport != null)
            {
                distanceReport.setVisibility(View.VISIBLE);
            }
            org.oscim.core.GeoPoint p1 = null;
            prefs.edit().putBoolean("map_drafting", true).commit();
            prefs.edit().putInt("tool_set", 1).commit();

            // A start point exists only after a GPS fix. Without one the line is not drawn and
            // updateDistanceReport returns early.
            if (currentLatitude != 999d)
            {
                p1 = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);
            }

            if (map == null)
            {
                return;
            }

            org.oscim.map.Layers overlays = map.layers();

            // Both points are set on the shared draftLine, which is added to the layers only if it
            // is not already there, so repeated toggles don't stack copies.
            if (p1 != null && overlays != null && draftLine != null)
            {
                org.oscim.core.GeoPoint p2 = currentCenter();
                List<org.oscim.core.GeoPoint> line = new ArrayList<>();

                if (line == null)
                {
                    line = new ArrayList<>();
                }

                line.clear();
                line.add(p1);
                line.add(p2);
                draftLine.setPoints(line);

                if (!overlays.contains(draftLine))
                {
                    overlays.add(draftLine);
                }
            }

            updateDistanceReport();
        }
    }

    /** defines what to do when screen rotation control/button is pressed */
    public void handleRotation(View view)
    {
        // Locks the screen to its current orientation or releases it to follow the sensor,
        // toggling the view's "allow_rotation" / "dont_allow_rotation" tag and its icon.
        ImageView imageView = (ImageView) view;
        String tag = (String) imageView.getTag();
        Display display = this.getWindowManager().getDefaultDisplay();
        int screenRotation = display.getRotation();
        int rotation = 0;

        // Display rotations 0 and 2 (0° and 180°) count as portrait, and 1 and 3 (90° and 270°)
        // count as landscape.
        switch (screenRotation)
        {

        case 0:
        case 2:
            rotation = 0;
            break;

        case 1:
        case 3:
            rotation = 90;
            break;
        }

        switch (rotation)
        {

        case 0:// is portrait
            // A portrait lock uses SCREEN_ORIENTATION_PORTRAIT even when the device is held at
            // 180°.
            if (tag.equals("allow_rotation"))
            {
                imageView.setTag("dont_allow_rotation");
                imageView.setImageResource(R.drawable.dont_rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else
            {
                imageView.setTag("allow_rotation");
                imageView.setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            break;

        case 90:// is landscape
            if (tag.equals("allow_rotation"))
            {
                imageView.setTag("dont_allow_rotation");
                imageView.setImageResource(R.drawable.dont_rotate_screen);

                // ROTATION_90 maps to LANDSCAPE and ROTATION_270 to REVERSE_LANDSCAPE, so the lock
                // keeps the side the user is currently holding.
                if (screenRotation == Surface.ROTATION_90)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }

            }
            else
            {
                imageView.setTag("allow_rotation");
                imageView.setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            break;
        }
    }

    /**
     * 0 means north-up and 1 means heading-up. The settings switch writes this, and the GPS and
     * sensor paths choose their branch on it.
     */
    private int mapOrientation = 0;
    /**
     * Needle rotation in degrees after the last update. animateCompassRotation starts from this
     * value, so it must be updated whenever the needle is set directly.
     */
    private float compassRotation = 0;

    /**
     * Handles the map-layers context menu. Each online source item stores map_pref and starts
     * OsmdroidViewAllWaypointsII with the current integer zoom and auto-centre flag, then finishes
     * this activity. Theme items restyle in place, downloaded maps opens a chooser, and the
     * dynamic mbtiles item switches source when tiles exist. The super call's result is returned
     * after every case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent graphicsResultsReveiver;
        Bundle bundle;

        switch (item.getItemId())
        {

        case R.id.topo_map:
            prefs.edit().putString("map_pref", "cycle").commit();
            bundle = new Bundle();
            // getZoomLevel is the integer zoom, so a fractional zoom such as 12.7 is passed on as
            // 12.
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.hikebike:
            prefs.edit().putString("map_pref", "hikebike").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.osm_map:
            prefs.edit().putString("map_pref", "openstreetmap").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.nat_geo:
            prefs.edit().putString("map_pref", "nat_geo").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.operational_charts:
            prefs.edit().putString("map_pref", "operational_charts").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.noaa_nautical_charts:
            prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.noaa_nautical_charts_enc:
            prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        // The Google map screen is started at a fixed zoom of 8 instead of the current zoom.
        case R.id.google_maps:
            prefs.edit().putString("map_pref", "googlemap").commit();
            Intent instantiationReceiver;
            instantiationReceiver = new Intent(this, ViewAllWaypointsII.class);

            bundle = new Bundle();
            bundle.putInt("zoom_level", 8);
            bundle.putBoolean("autoCenterOn", autoCenter);
            instantiationReceiver.putExtras(bundle);
            startActivity(instantiationReceiver);
            this.finish();
            break;

        case R.id.worldatlas:
            prefs.edit().putString("map_pref", "worldatlas").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.canada_toporama:
            prefs.edit().putString("map_pref", "canada_toporama").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.usgstopo:
            prefs.edit().putString("map_pref", "usgstopo").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.usgstopoimagery:
            prefs.edit().putString("map_pref", "usgstopoimagery").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.nasasatellite:
            prefs.edit().putString("map_pref", "nasasatellite").commit();
            bundle = new Bundle();
            bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
            bundle.putBoolean("autoCenterOn", autoCenter);
            graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
            graphicsResultsReveiver.putExtras(bundle);
            startActivity(graphicsResultsReveiver);
            this.finish();
            break;

        case R.id.day_style_hiking:

            // Theme items do nothing if the map was never built. Otherwise the theme is applied
            // and its number is stored for the next start.
            if (map == null)
            {
                break;
            }

            mapTheme = new org.oscim.android.theme.AssetsRenderTheme(this.getAssets(), "", "renderthemes/hiking_style.xml");
            setMapTheme(mapTheme);
            prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
            break;

        case R.id.day_style_driving:

            if (map == null)
            {
                break;
            }

            mapTheme = VtmThemes.DEFAULT;
            setMapTheme(mapTheme);
            prefs.edit().putInt("mapsforge_theme_3d", 1).commit();
            break;

        case R.id.night_style:
            if (map == null)
            {
                break;
            }

            mapTheme = VtmThemes.NEWTRON;
            setMapTheme(mapTheme);
            prefs.edit().putInt("mapsforge_theme_3d", 2).commit();
            break;

        case R.id.downloadedmaps:
           MapChooserDialog dialog = new MapChooserDialog(this, 3, null);

           // loadMapFiles returns false when there are no downloaded maps. The user is then
           // offered to open MapDownloader, which finishes this activity.
           if (dialog.loadMapFiles()) {
               dialog.setUpList();
               dialog.show();
           } else //if there are no downloaded maps
           {
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle(R.string.app_name);
               builder.setMessage(R.string.there_are_no_maps);
               builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                   @Override
                   public void onClick(final DialogInterface dialog, final int which) {
                       dialog.dismiss();
                       Intent restart = new Intent(MapsforgeViewAllWaypoints3D.this, MapDownloader.class);
                       MapsforgeViewAllWaypoints3D.this.startActivity(restart);
                       MapsforgeViewAllWaypoints3D.this.finish();
                   }

               }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                   @Override
                   public void onClick(final DialogInterface dialog, final int which) {
                       dialog.dismiss();
                   }
               });
               builder.show();
           }
            break;

        // id of the mbtiles item added in onCreateContextMenu
        case 8540186:

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {

                // The mbtiles source is chosen only when storage is mounted and the folder holds
                // an .mbtiles file. With storage unmounted, an alert is shown instead.
                if (hasMbtiles())
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("map_pref", "mbtiles");
                    editor.commit();
                    bundle = new Bundle();
                    bundle.putInt("zoom_level", map.getMapPosition().getZoomLevel());
                    bundle.putBoolean("autoCenterOn", autoCenter);
                    graphicsResultsReveiver = new Intent(this, OsmdroidViewAllWaypointsII.class);
                    graphicsResultsReveiver.putExtras(bundle);
                    startActivity(graphicsResultsReveiver);
                    this.finish();
                }

            } else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.sd_card_required_for_download);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }

                });
                builder.show();
            }
            break;


        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the map-source menu each time it opens. The mbtiles item is added only when
     * hasMbtiles finds a file, and the id it uses is the one onContextItemSelected matches.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mapsforge_menu_3d, menu);

        if (hasMbtiles())
        {
            // The order value menu.size() − 1 is taken after inflation, so the item is sorted near
            // the end of the inflated items.
            menu.add(0, 8540186, menu.size() - 1, getString(R.string.mbTiles));
        }

        // Setup a custom title.
        LayoutInflater titleInflater = this.getLayoutInflater();
        View titleView = titleInflater.inflate(R.layout.context_menu_title_layout, null);
        TextView titleTv = (TextView) titleView.findViewById(R.id.title);
        titleTv.setText(R.string.select_map_type);
        menu.setHeaderView(titleView);
    }

    /**
     * Cancels the marker task and closes the database before the corrupted-map check, because the
     * database is opened in onCreate even when map setup fails. The remaining teardown needs the
     * views and map that only a healthy start builds.
     */
    @Override
    protected void onDestroy()
    {
        if (markerLoadTask != null)
        {
            markerLoadTask.cancel(true);
        }

        if (waypointDb != null && waypointDb.isOpen())
        {
            waypointDb.close();
        }

        if (corruptedMap)
        {
            super.onDestroy();
            return;
        }

        if (trailsDialog != null)
        {
            // Setting dismissed tells an open trails dialog that this activity is going away.
            trailsDialog.dismissed = true;
        }

        if (trailLoadTask != null)
        {
            trailLoadTask.cancel(true);
        }

        if (handler != null)
        {
            // Removing the pending hide stops HideControlsTask from running against views of a
            // destroyed activity.
            if (hideControlsTask != null)
            {
                handler.removeCallbacks(hideControlsTask);
            }
        }

        if (mapView != null)
        {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // back first closes the waypoint loading progress panel
        if (keyCode == KeyEvent.KEYCODE_BACK && progressOverlay != null)
        {
            ((ViewGroup) findViewById(R.id.root)).removeView(progressOverlay);
            progressOverlay = null;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses the map and stops all sensor and GPS updates so none arrive while the activity is in
     * the background. onResume re-registers them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (corruptedMap)
        {
            return;
        }

        if (mapView != null)
        {
            mapView.onPause();
        }

        sensorManager.unregisterListener(this);

        if (locationManager != null)
        {
            if (locationListener != null)
            {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Runs after onCreate and restore. It marks markers as showing, starts loading them on the
     * thread pool, collapses the position texts in landscape, and redraws each trail name saved in
     * the instance state with its own TrailLoadTask.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (corruptedMap)
        {
            return;
        }

        // The tag is set before the task starts, because showHideMarkers and onSaveInstanceState
        // read it as the current state.
        findViewById(R.id.show_hide_markers_button).setTag("showing");
        markerLoadTask = new MarkerLoadTask(this, true);
        markerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        View coordinatesView = findViewById(R.id.my_cooridnates);
        LinearLayout.LayoutParams coordinatesParams = (LinearLayout.LayoutParams) coordinatesView.getLayoutParams();
        View reverseGeocoded = findViewById(R.id.reverse_geocoded);
        LinearLayout.LayoutParams reverseGeocodedParams = (LinearLayout.LayoutParams) reverseGeocoded.getLayoutParams();
        int rotation = display.getRotation();

        // in landscape the position texts and their menu are collapsed
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
        {
            // Height 0 plus INVISIBLE removes the texts' space from the layout, leaving more room
            // for the map in landscape.
            coordinatesParams.height = 0;
            coordinatesView.setLayoutParams(coordinatesParams);
            coordinatesView.setVisibility(View.INVISIBLE);
            reverseGeocodedParams.height = 0;
            reverseGeocoded.setLayoutParams(reverseGeocodedParams);
            reverseGeocoded.setVisibility(View.INVISIBLE);
            findViewById(R.id.menu_dots).setVisibility(View.GONE);
        }

        if (savedInstanceState != null)
        {
            addedTrails = savedInstanceState.getStringArrayList("addedTrails");

            if (addedTrails != null && addedTrails.size() > 0)
            {

                // The database may have been closed, so it is reopened before trail loading,
                // although each TrailLoadTask opens its own connection.
                if (waypointDb == null || !waypointDb.isOpen())
                {
                    waypointDb = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
                }

                for (String trailName : addedTrails)
                {
                    trailLoadTask = new TrailLoadTask(this, trailName);
                    trailLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Re-reads preferences, resumes the map, requests GPS updates, and registers compass sensors
     * when compass control is on. If no compass sensor registers, compass control is turned off
     * for this session and the compass fades out. A synthetic touch shows the controls and
     * schedules their fade.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (corruptedMap)
        {
            return;
        }

        if (prefs == null)
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        unitPref = prefs.getString("unit_pref", "U.S.");
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        useNorthSouth = prefs.getBoolean("n_s_pref", false);
        mapOrientation = prefs.getInt("map_orientation", 0);

        if (mapView != null)
        {
            mapView.onResume();
        }

        // The preference holds a string. A non-numeric value makes parseInt throw, and nothing
        // here catches it.
        gpsIntervalMs = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref", "1000"));
        // a synthetic touch shows the controls and schedules their fade-out
        MotionEvent touch = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0f, 0f, 0);
        handleTouchActivity(touch);
        touch.recycle();

        // Any failure to request GPS, such as a missing location permission, is swallowed. No
        // fixes then arrive, and the coordinates keep their 999 sentinel.
        try
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsIntervalMs, 0f, locationListener);
        } catch (Exception ignored)
        {
        }

        measuringTool = prefs.getInt("tool_set", 0) == 1;

        if (!measuringTool)
        {
            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
        }

        magneticMapControl = prefs.getBoolean("magnetic_map_control", false);
        boolean magnetometerRegistered = false;

        if (magneticMapControl)
        {

            if (rotationSensor != null)
            {
                rotationSensorRegistered = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
            }

            // The accelerometer and magnetometer are used only when the rotation vector sensor is
            // absent or fails to register. Only the magnetometer's result counts as success.
            if (!rotationSensorRegistered)
            {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                magnetometerRegistered = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }

        // With neither the rotation sensor nor the magnetometer registered, the compass cannot
        // work, so magneticMapControl is cleared for this session while the stored preference is
        // left unchanged.
        if (!rotationSensorRegistered && !magnetometerRegistered)
        {
            magneticMapControl = false;
        }

        // The 1500 ms fade hides the linear compass whenever sensor heading is off. GPS bearing
        // can fade it back in later through LocationTracker.
        if (!magneticMapControl)
        {
            fadeCompass(false, false, 1500);
        }

        firstTime = false;
    }

    /**
     * Saves zoom, centre, auto-centre, marker visibility and the added trail names under the keys
     * onCreate and onPostCreate read back. Nothing is saved when the map was never built.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (map != null)
        {
            outState.putDouble("zoom_level", map.getMapPosition().getZoom());
            outState.putBoolean("notOnMapMessage", notOnMapMessage);
            outState.putBoolean("firstTime", firstTime);
            // The live map centre replaces centerPoint, so the restored view matches where the
            // user left it rather than the start point.
            centerPoint = currentCenter();
            outState.putDouble("centerLat", centerPoint.getLatitude());
            outState.putDouble("centerLng", centerPoint.getLongitude());
            outState.putBoolean("autoCenterOn", autoCenter);
            outState.putBoolean("showMarkers",
                    ((String) findViewById(R.id.show_hide_markers_button).getTag()).equals("showing"));

            if (addedTrails != null)
            {
                outState.putStringArrayList("addedTrails", addedTrails);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Toggles waypoint markers using the button's tag. Showing reuses the loaded layer or starts a
     * new MarkerLoadTask when none exists. Hiding removes the layer and any open bubbles. The map
     * is redrawn at the end either way.
     */
    public void showHideMarkers(View view)
    {
        if (map == null)
        {
            return;
        }

        String tag = (String) view.getTag();

        if (tag.equals("hiding"))
        {

            // waypointLayer is null until a MarkerLoadTask has built it, so the first show after a
            // failed or cancelled load starts a new load.
            if (waypointLayer == null)
            {
                markerLoadTask = new MarkerLoadTask(this, true);
                markerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (!map.layers().contains(waypointLayer))
            {
                map.layers().add(waypointLayer);
                map.updateMap(true);
            }

            view.setTag("showing");

        } else
        {

            if (waypointLayer != null)
            {
                map.layers().remove(waypointLayer);
                map.updateMap(true);
            }

            removeBubbleMarkers();
            view.setTag("hiding");
        }

        map.updateMap(true);
    }

    /**
     * Opens a new TrailsDialog each time. A previous dialog is marked dismissed first, and the
     * dismiss listener clears the field so onDestroy only flags a dialog that is still open.
     */
    public void showHideTrails(View view)
    {
        if (map == null)
        {
            return;
        }

        if (trailsDialog != null)
        {
            trailsDialog.dismissed = true;
        }

        trailsDialog = new TrailsDialog(this, map);
        trailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                trailsDialog = null;
            }
        });
        trailsDialog.show();
    }

    /**
     * Shows a tooltip naming the tapped control. The default position is 32 dp in from the side
     * and 4 dp below the top of the map container. The compass and position tooltips are skipped
     * while those views show nothing.
     */
    public void showInfoToast(View view)
    {
        int x = DensityUtil.dpToPx((float) 32, this);
        int y = this.findViewById(R.id.map_container).getTop() + DensityUtil.dpToPx((float) 4, this);
        int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        String text = "";

        switch (view.getId())
        {

        case R.id.linear_compass_bevel:

            if (!linearCompass.drawingEnabled)
            {
                return;
            }

            gravity = Gravity.TOP | Gravity.LEFT;
            text = getString(R.string.direction_of_travel).toUpperCase();
            break;

        case R.id.north_indicator:
            x = 0;
            text = getString(R.string.map_orientation).toUpperCase();
            break;

        case R.id.my_cooridnates:

            if (!hasLocationFix)
            {
                return;
            }

            gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            x = 0;
            y = DensityUtil.dpToPx((float) 15, this);
            text = getString(R.string.your_current_position).toUpperCase();
            break;

        default:
            // Views not listed here get gravity 0 and an empty toast text.
            gravity = 0;
            text = "";
            break;

        }

        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.setGravity(gravity, x, y);
        toast.show();
    }


    /**
     * Animates the view to the GPS fix over 300 ms when one exists. lastMapUpdate is set 550 ms
     * ahead, which holds off throttled updateMap calls for at least 1050 ms so they don't fight
     * the animation.
     */
    public void centerMap(View view)
    {

        if (map != null )
        {

            if (currentLongitude != 999 && currentLatitude != 999)
            {
                org.oscim.core.GeoPoint current = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);
                lastMapUpdate = SystemClock.elapsedRealtime() + 500 + 50;
                map.animator().animateTo(300, current);
            }
        }

    }

    /**
     * Adds one zoom level to the current position. For example, 12.4 becomes 13.4 and the
     * fractional part is kept.
     */
    public void zoomIn(View view)
    {
        if (map == null)
        {
            return;
        }

        double zoom = map.getMapPosition().getZoom();
        org.oscim.core.MapPosition mapPosition = map.getMapPosition();
        zoom++;
        mapPosition.setZoom(zoom);
        map.setMapPosition(mapPosition);
    }

    /**
     * Subtracts one zoom level. It stops only when the zoom is exactly 0, so 1.0 becomes 0.0 and a
     * further tap does nothing.
     */
    public void zoomOut(View view)
    {

        if (map == null)
        {
            return;
        }

        double zoom = map.getMapPosition().getZoom();

        if (zoom == 0)
        {
            return;
        }
        org.oscim.core.MapPosition mapPosition = map.getMapPosition();
        zoom--;
        mapPosition.setZoom(zoom);
        map.setMapPosition(mapPosition);
    }


    /**
     * Called by TrailsDialog for a picked trail. The name is recorded once so it is saved and
     * reloaded on recreation.
     */
    @Override
    public void onTrailSelected(String trailName)
    {

        if (addedTrails == null)
        {
            addedTrails = new ArrayList<String>();
        }

        //----check to see that the trail does not already exist---------------------------------------------------------
        if (!hasAddedTrail(trailName))
        {
            addedTrails.add(trailName);
        }

    }

    /**
     * Clears the list and sets it to null, so onSaveInstanceState stores no trails after they are
     * all removed.
     */
    @Override
    public void onTrailsRemoved()
    {

        if (addedTrails == null)
        {
            return;
        }

        addedTrails.clear();
        addedTrails = null;
    }

    /**
     * Required by TrailDialogListener. This map has no Google polylines, so the callback does
     * nothing.
     */
    @Override
    public void onMarkerAdded(com.google.android.gms.maps.model.Polyline mapItem)
    {
    }

    /**
     * Required by FontSizeSlider's listener. Arrow visibility needs no reaction here.
     */
    @Override
    public void onArrowVisibilityChanged(boolean isVisible) {

    }

    /**
     * Called after each coordinate-format change. The body is empty; the new format shows on the
     * next GPS fix and the next bubble tap, since both format coordinates at that time.
     */
    public void refreshOverlays()
    {

    }

    /**
     * The map centre, which is where the reticule points and what the measuring tool uses as its
     * far end.
     */
    public org.oscim.core.GeoPoint currentCenter()
    {
        return map.getMapPosition().getGeoPoint();
    }

    /**
     * Picks one of the 18 listed ARGB values. nextInt(18) returns 0 to 17, which matches the array
     * length, so every index is valid.
     */
    public int randomColor()
    {
        Random random = new Random();
        int num = random.nextInt(18);
        final int[] colors = {-65536, -16776961, -256, -65281,
                -16711936, -16711681, -14848, -8273509, -605797, -12093285,
                -16743936, -12098634, -6397117, -2652161, -5637901, -6553345,
                -8060997, -4707027
        };

        return colors[num];
    }

    /**
     * Returns true only when external storage is mounted and the app's mbtiles folder holds a file
     * whose lower-cased name ends in "mbtiles". An empty or unreadable folder gives false.
     */
    public boolean hasMbtiles()
    {
        boolean hasMbtiles = false;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return hasMbtiles;
        }

        File mbTilesDirectory = getExternalFilesDir("mbtiles");

        if (mbTilesDirectory.exists())
        {

            if (mbTilesDirectory.list() == null)
            {
                return hasMbtiles;
            }

            if (mbTilesDirectory.list().length != 0)
            {
                String[] mbTilesList = mbTilesDirectory.list();

                for (String f : mbTilesList)
                {

                    if (f.toLowerCase().endsWith("mbtiles"))
                    {
                        hasMbtiles = true;
                        break;
                    }
                }
            }
        }

        return hasMbtiles;
    }

    /**
     * Rewrites the distance and bearing from the GPS fix to the map centre, using the same unit
     * conversions as dispatchTouchEvent. It does nothing without a map, the report view or a fix.
     */
    public void updateDistanceReport()
    {

        if (map == null)
        {
            return;
        }

        if (distanceReport == null)
        {
            return;
        }

        if (currentLatitude == 999 || currentLongitude == 999)
        {
            return;
        }

        org.oscim.core.GeoPoint p2 = currentCenter();
        double distanceInMeters = GeoMath.distanceMeters(currentLatitude, currentLongitude, p2.getLatitude(), p2.getLongitude());
        int bearing = (int) Math.round(GeoMath.bearingDegrees(currentLatitude, currentLongitude, p2.getLatitude(), p2.getLongitude()));

        if (unitPref.equals("S.I."))
        {
            distanceReport.setText(Math.round(distanceInMeters * 100 / 1000) / 100d + " km" + "\n" + bearing + "\u00B0");
        } else if (unitPref.equals("U.S."))
        {
            distanceReport.setText(Math.round((distanceInMeters * 0.000621371) * 100) / 100d + " mi" + "\n" + bearing  + "\u00B0");
        } else
        {
            distanceReport.setText(Math.round((distanceInMeters * 0.000539957) * 100) / 100d + " M" + "\n" + bearing + "\u00B0");
        }
    }

    /**
     * Removes BubbleLayer instances from the map's layers. size is decremented on each removal so
     * the loop bound tracks the shrinking list, and the map redraws afterwards.
     */
    public void removeBubbleMarkers()
    {

        if (map == null)
        {
            return;
        }
        //---remove all bubbles---------------------------------------------------------------------------------------------
        org.oscim.map.Layers allMarkers = map.layers();
        int size = allMarkers.size();

        if (allMarkers.size() == 0)
        {
            return;
        }

        for (int i = 0; i < size; i++)
        {
            org.oscim.layers.Layer nextOverlay = allMarkers.get(i);

            if (nextOverlay instanceof BubbleLayer)
            {
                allMarkers.remove(nextOverlay);
                size--;
            }
        }

        map.updateMap(true);
    }

    /**
     * Removes the measuring line from the map if both exist. The line object is kept, so measuring
     * can add it again.
     */
    public void removeDraftingLine()
    {

        if (map != null && draftLine != null)
        {
            org.oscim.map.Layers layers = map.layers();

            if (layers == null)
            {
                return;
            }

            layers.remove(draftLine);
        }
    }

    /**
     * Returns true when addedTrails holds an equal name. It is false for a null or empty list,
     * which keeps onTrailSelected and TrailLoadTask from recording a trail twice.
     */
    public boolean hasAddedTrail(String trailName)
    {

        if (addedTrails == null || addedTrails.size() == 0)
        {
            return false;
        }


        boolean matchFound = false;
        String nextTrail = "";
        Iterator<String> it = addedTrails.iterator();

        while (it.hasNext())
        {
            nextTrail = it.next();

            if (trailName.equals(nextTrail))
            {
                matchFound = true;
                break;
            }
        }

        return matchFound;
    }

    /**
     * Renders a view offscreen into a BitmapDrawable. A freshly inflated view has measured size 0,
     * so both specs become 0, which is UNSPECIFIED mode, and the view measures to its content. The
     * bitmap is taken from the drawing cache before caching is turned off again.
     */
    public BitmapDrawable captureViewAsDrawable(Context context, View v)
    {
        int measuredWidth = View.MeasureSpec.getSize(v.getMeasuredWidth());
        int measuredHeight = View.MeasureSpec.getSize(v.getMeasuredHeight());
        v.measure(measuredWidth, measuredHeight);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bmp);
        v.setDrawingCacheEnabled(false);
        return bitmapDrawable;
    }

    /**
     * Keeps controls visible while the user interacts. A down more than 2750 ms after the previous
     * down, a move of more than 4 px, or any up while visible cancels the pending hide and
     * schedules a new one 2750 ms out. Faded controls are faded back in first.
     */
    public void handleTouchActivity(MotionEvent ev)
    {
        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action)
        {

        case MotionEvent.ACTION_DOWN:
            previousTouchDownTime = touchDownTime;
            touchDownTime = SystemClock.elapsedRealtime();

            // Taps closer together than 2750 ms don't restart the timer. For example, downs at
            // t=1000 and t=3000 differ by 2000, so only the first reschedules.
            if (touchDownTime - previousTouchDownTime > 2750)
            {

                if (handler != null)
                {
                    if (hideControlsTask != null)
                    {
                        handler.removeCallbacks(hideControlsTask);
                    }
                }

                if (!controlsVisible)
                {
                    for (View view : controlViews)
                    {
                        view.startAnimation(fadeInAnimation);
                    }

                    controlsVisible = true;
                }

                hideControlsTask = new HideControlsTask(this, controlViews);
                handler.postDelayed(hideControlsTask, 2750);
            }

            break;

        case MotionEvent.ACTION_MOVE:
            prevTouchX = lastTouchX;
            lastTouchX = ev.getX();
            prevTouchY = lastTouchY;
            lastTouchY = ev.getY();

            // The -99999 sentinel skips the first move. A later move must shift more than 4 px on
            // either axis to count as activity.
            if ((prevTouchX != -99999 && prevTouchY != -99999) && (Math.abs(prevTouchX - lastTouchX) > 4 || Math.abs(prevTouchY - lastTouchY) > 4))
            {

                if (handler != null)
                {
                    if (hideControlsTask != null)
                    {
                        handler.removeCallbacks(hideControlsTask);
                    }
                }

                if (!controlsVisible)
                {
                    for (View view : controlViews)
                    {
                        view.startAnimation(fadeInAnimation);
                    }

                    controlsVisible = true;
                }


                hideControlsTask = new HideControlsTask(this, controlViews);
                handler.postDelayed(hideControlsTask, 2750);
            }

            break;

        case MotionEvent.ACTION_UP:

            // Lifting a finger restarts the 2750 ms countdown, so controls stay up for that long
            // after the last touch.
            if (controlsVisible)
            {

                if (handler != null)
                {
                    if (hideControlsTask != null)
                    {
                        handler.removeCallbacks(hideControlsTask);
                    }
                }


                hideControlsTask = new HideControlsTask(this, controlViews);
                handler.postDelayed(hideControlsTask, 2750);
            }

            break;
        }
    }

    /**
     * Builds a multi-line position string in the current coordinateFormat, optionally under a
     * "current position" header. UTM, MGRS and OSGR fall back to decimal degrees when conversion
     * fails. An unknown format gives an empty body, or only the header when includeHeader is set.
     */
    public String formatCoordinates(double latitude, double longitude, boolean includeHeader)
    {
        final String latitude_label = this.getResources().getString(R.string.latitude_label);
        final String longitude_label = this.getResources().getString(R.string.longitude_label);
        String coordinates = "";

        if (coordinateFormat.equals("degminsec"))
        {
            coordinates = latitude_label + " " + Location.convert(latitude, Location.FORMAT_SECONDS) + "\n" + longitude_label + " " + Location.convert(longitude, Location.FORMAT_SECONDS) + "\n" + "(WGS84)";
        }
        else if (coordinateFormat.equals("degmin"))
        {
            coordinates = latitude_label + " " + Location.convert(latitude, Location.FORMAT_MINUTES) + "\n" + longitude_label + " " + Location.convert(longitude, Location.FORMAT_MINUTES) + "\n" + "(WGS84)";
        }
        else if (coordinateFormat.equals("degrees"))
        {
            // Rounds to six decimals. 45.1234567 × 1e6 rounds to 45123457, giving 45.123457.
            final double roundedLat = (double) Math.round(latitude * 1000000) / 1000000d;
            final double roundedLon = (double) Math.round(longitude * 1000000) / 1000000d;
            coordinates = latitude_label + " " + roundedLat + "\u00B0" + "\n" + longitude_label + " " + roundedLon + "\u00B0" + "\n" + "(WGS84)";
        }
        else if (coordinateFormat.equals("utm"))
        {

            try
            {
                gov.nasa.worldwind.geom.Angle geoLatitude = gov.nasa.worldwind.geom.Angle.fromDegrees(latitude);
                gov.nasa.worldwind.geom.Angle geoLongitude = gov.nasa.worldwind.geom.Angle.fromDegrees(longitude);
                // Any exception from the UTM conversion, such as a latitude outside its range, is
                // caught and the decimal-degree text below is used instead.
                coordinates = "UTM\n" + gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(geoLatitude, geoLongitude).toString();
            } catch (Exception ignored)
            {
                final double roundedLat = (double) Math.round(latitude * 1000000) / 1000000d;
                final double roundedLon = (double) Math.round(longitude * 1000000) / 1000000d;
                coordinates = latitude_label + " " + roundedLat + "\u00B0" + "\n" + longitude_label + " " + roundedLon + "\u00B0" + "\n" + "(WGS84)";
            }
        }
        else if (coordinateFormat.equals("mgrs"))
        {
            try
            {
                // The MGRS text is joined onto one line by removing its line breaks.
                coordinates = "MGRS" + "\n" + gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon(gov.nasa.worldwind.geom.Angle.fromDegrees(latitude), gov.nasa.worldwind.geom.Angle.fromDegrees(longitude)).toString().replace("\n", "");
            } catch (Exception ignored)
            {
                final double roundedLat = (double) Math.round(latitude * 1000000) / 1000000d;
                final double roundedLon = (double) Math.round(longitude * 1000000) / 1000000d;
                coordinates = latitude_label + " " + roundedLat + "\u00B0" + "\n" + longitude_label + " " + roundedLon + "\u00B0" + "\n" + "(WGS84)";
            }
        }
        else if (coordinateFormat.equals("osgr"))
        {
            geo.OsGridReference ogr = null;
            boolean isOSGR = false;

            try
            {
                // The WGS84 point is converted to the OS datum before the grid reference is built.
                // An IllegalArgumentException leaves isOSGR false, and the decimal-degree text is
                // shown.
                geo.LatLonPoint mll = geo.LatLonPoint.fromWgs84(latitude, longitude);
                mll.convertDatum();
                ogr = mll.toOsGridReference();
                isOSGR = true;
            } catch (IllegalArgumentException ignored)
            {
            }

            if (isOSGR && ogr != null)
            {

                // Easting and northing are rounded to whole units and shown northing first,
                // followed by the ten-digit grid reference.
                String eastingKm = String.valueOf((int) (double) Math.round(ogr.getEasting()));
                String northingKm = String.valueOf((int) (double) Math.round(ogr.getNorthing()));
                String osref = ogr.format(geo.OsGridReference.Precision.TEN_DIGITS);
                String prettyCoords = northingKm + ", " + eastingKm;
                coordinates = "OSGS" + "\n" + prettyCoords + "\n" + osref;

            } else
            {
                final double roundedLat = (double) Math.round(latitude * 1000000) / 1000000d;
                final double roundedLon = (double) Math.round(longitude * 1000000) / 1000000d;
                coordinates = latitude_label + " " + roundedLat + "\u00B0" + "\n" + longitude_label + " " + roundedLon + "\u00B0" + "\n" + "(WGS84)";
            }
        }

        String header = this.getString(R.string.your_current_position);
        return includeHeader ? header + "\n" + coordinates : coordinates;
    }

    /** formats one coordinate in degrees, deg-min or deg-min-sec, with N/S/E/W suffixes if enabled */
    private String formatCoordinate(double coordinate, String prefix, boolean isLatitude)
    {
        // Rounds to six decimals, then formats as degrees, degree-minutes, or
        // degree-minutes-seconds for any other format. With useNorthSouth the sign becomes a
        // hemisphere letter: -33.8688 as a latitude gives "33.8688° S". Callers pass only degrees,
        // degmin or degminsec.
        double rounded = Math.round(coordinate * 1E06) / 1E06;
        String formatted;

        if (coordinateFormat.equals("degrees"))
        {

            if (useNorthSouth)
            {

                if (rounded < 0.0)
                {
                    formatted = isLatitude ? String.valueOf(rounded * -1.0) + "\u00B0 S" : String.valueOf(rounded * -1.0) + "\u00B0 W";
                } else
                {
                    formatted = isLatitude ? String.valueOf(rounded) + "\u00B0 N" : String.valueOf(rounded) + "\u00B0 E";
                }
            } else
            {
                formatted = String.valueOf(rounded) + "\u00B0";
            }
        }
        else if (coordinateFormat.equals("degmin"))
        {

            if (useNorthSouth)
            {

                if (rounded < 0.0)
                {
                    formatted = isLatitude ? Location.convert(rounded * -1.0, Location.FORMAT_MINUTES) + " S" : Location.convert(rounded * -1.0, Location.FORMAT_MINUTES) + " W";
                } else
                {
                    formatted = isLatitude ? Location.convert(rounded, Location.FORMAT_MINUTES) + " N" : Location.convert(rounded, Location.FORMAT_MINUTES) + " E";
                }
            } else
            {
                formatted = Location.convert(rounded, Location.FORMAT_MINUTES);
            }
        }
        else
        {

            if (useNorthSouth)
            {

                if (rounded < 0.0)
                {
                    formatted = isLatitude ? Location.convert(rounded * -1.0, Location.FORMAT_SECONDS) + " S" : Location.convert(rounded * -1.0, Location.FORMAT_SECONDS) + " W";
                } else
                {
                    formatted = isLatitude ? Location.convert(rounded, Location.FORMAT_SECONDS) + " N" : Location.convert(rounded, Location.FORMAT_SECONDS) + " E";
                }
            } else
            {
                formatted = Location.convert(rounded, Location.FORMAT_SECONDS);
            }
        }

        return prefix + formatted;
    }

    /**
     * GPS listener. It holds the activity weakly, so the LocationManager's reference does not keep
     * a finished activity reachable, and it returns quietly once the activity is gone.
     */
    public static class LocationTracker implements LocationListener {
        public WeakReference<MapsforgeViewAllWaypoints3D> activityRef;

        public LocationTracker(MapsforgeViewAllWaypoints3D activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Stores the fix in both the gps and current fields, then, unless sensor compass control
         * is on, drives the compass and map from the GPS bearing. Map moves are throttled to about
         * one per second. It then records the bearing as lastHeading and rewrites the coordinates
         * and accuracy text.
         */
        @Override
        public void onLocationChanged(Location location) {

            MapsforgeViewAllWaypoints3D activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.hasLocationFix = true;
            activity.gpsLatitude = activity.currentLatitude = location.getLatitude();
            activity.gpsLongitude = activity.currentLongitude = location.getLongitude();
            activity.altitude = (int) location.getAltitude();
            boolean hasBearing = location.hasBearing();

            if (hasBearing) {
                activity.bearing = location.getBearing();
            }

            // With sensor compass control on, onSensorChanged moves the map, so this block is
            // skipped and only the stored fix and text change.
            if (!activity.magneticMapControl) {
                boolean compassJustFaded = false;

                if (hasBearing) {

                    if (activity.map != null) {

                        // When a bearing first appears and the compass is hidden and idle, it
                        // fades in with its first heading animated. Later fixes set the heading
                        // directly once the compass is drawing.
                        if (activity.compassIdle && !activity.linearCompass.drawingEnabled) {
                            activity.fadeCompass(true, true, 500);
                            compassJustFaded = true;
                        }

                        if (activity.linearCompass != null) {

                            if (activity.compassIdle || compassJustFaded) {
                                if (activity.linearCompass.drawingEnabled && !compassJustFaded) {
                                    activity.linearCompass.setHeading(location.getBearing(), 1);
                                } else if (!activity.linearCompass.drawingEnabled && compassJustFaded) {
                                    activity.linearCompass.setHeadingAnimated(location.getBearing(), 1, true);
                                }
                            }
                        }

                        // Heading-up rotates the map to the GPS bearing and turns the north needle
                        // by the negated bearing. Its update call always passes true for the
                        // bearing flag, because this branch only runs with a bearing.
                        if (activity.mapOrientation == 1) {
                            if (SystemClock.elapsedRealtime() - activity.lastMapUpdate >= 500) {
                                activity.mapPositionUpdater.updateMap(activity.map, activity.mapOrientation, activity.currentLatitude, activity.currentLongitude, activity.bearing, activity.lastHeading, true, activity.autoCenter);
                                activity.lastMapUpdate = SystemClock.elapsedRealtime() + 500;
                            }

                            if (activity.compassNeedle != null) {
                                activity.animateCompassRotation(activity.bearing * -1);
                                activity.compassRotation = activity.bearing * -1;
                            }
                        } else {

                            // North-up moves the map without rotation and resets the needle to 0
                            // only when the throttle lets an update through.
                            if (SystemClock.elapsedRealtime() - activity.lastMapUpdate >= 500) {
                                activity.mapPositionUpdater.updateMap(activity.map, activity.mapOrientation, activity.currentLatitude, activity.currentLongitude, activity.bearing, activity.lastHeading, hasBearing, activity.autoCenter);
                                activity.lastMapUpdate = SystemClock.elapsedRealtime() + 500;

                                if (activity.compassNeedle != null) {
                                    activity.compassNeedle.clearAnimation();
                                    activity.compassNeedle.setRotation(0);
                                    activity.compassRotation = 0;
                                }

                            }
                        }
                    }
                } else {

                    // Without a bearing the map still follows the fix, and an idle, visible
                    // compass fades out because it has no direction to show.
                    if (activity.map != null) {

                        if (SystemClock.elapsedRealtime() - activity.lastMapUpdate >= 500) {
                            activity.mapPositionUpdater.updateMap(activity.map, activity.mapOrientation, activity.currentLatitude, activity.currentLongitude, activity.bearing, activity.lastHeading, hasBearing, activity.autoCenter);
                            activity.lastMapUpdate = SystemClock.elapsedRealtime() + 500;
                        }


                        if (activity.compassIdle && activity.linearCompass.drawingEnabled) {
                            activity.fadeCompass(false, false, 500);
                        }
                    }
                }
            }

            if (hasBearing) {
                activity.lastLocationBearing = location.getBearing();
            }

            if (hasBearing) {
                activity.lastHeading = activity.lastLocationBearing;
            }

            String latitude_ = activity.getResources().getString(R.string.latitude_);
            String longitude_ = activity.getResources().getString(R.string.linebreak_longitude);
            // Accuracy is rounded to one decimal metre. In U.S. units 4.4 m × 3.28084 = 14.44,
            // rounded to 14 ft.
            double accuracy = Math.round(location.getAccuracy() * 10.0) / 10.0;
            String units = " m";

            if (activity.unitPref.equals("U.S.")) {
                units = " ft";
                accuracy = (double) Math.round(accuracy * 3.28084);
            }

            String accuracyText = activity.getResources().getString(R.string.accuracy_);

            // The three degree formats are built here from formatCoordinate with hemisphere
            // letters. Grid formats use formatCoordinates with its header instead.
            if (activity.coordinateFormat.equals("degrees") || activity.coordinateFormat.equals("degmin") || activity.coordinateFormat.equals("degminsec")) {
                String lat = activity.formatCoordinate(activity.currentLatitude, "", true);
                String lng = activity.formatCoordinate(activity.currentLongitude, "", false);
                activity.coordinatesText.setText(latitude_ + lat + longitude_ + " " + lng + "\n" + accuracyText + ":  +/- " + accuracy + units);
            } else {
                String coordUTM = activity.formatCoordinates(activity.currentLatitude, activity.currentLongitude, true);
                activity.coordinatesText.setText(coordUTM + "\n" + accuracyText + ":  +/- " + accuracy + units);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    /**
     * Runnable posted by handleTouchActivity to fade out the controls. It holds the views and
     * activity weakly, fades each non-null view, and marks controls hidden so the next touch fades
     * them back in.
     */
    private static class HideControlsTask implements Runnable {
        private WeakReference<View[]> viewsRef;
        private WeakReference<MapsforgeViewAllWaypoints3D> activityRef;

        public HideControlsTask(MapsforgeViewAllWaypoints3D activity, View[] views) {
            viewsRef = new WeakReference<>(views);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            View[] views = viewsRef.get();
            MapsforgeViewAllWaypoints3D activity = activityRef.get();
            if (views == null || activity == null) {
                return;
            }

            if (views != null) {
                for (View view : views) {
                    if (view != null) {
                        view.startAnimation(activity.fadeOutAnimation);
                    }
                }
            }
            activity.controlsVisible = false;
        }
    }

    /**
     * Turns sensor readings into a heading when compass control is on. The rotation vector path is
     * used when that sensor is registered, otherwise a low-pass filtered accelerometer and
     * magnetometer pair. Heading-up rotates the map and needle, and north-up only moves the map.
     * The linear compass is updated at the end of either path.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {

        if (map == null)
        {
            return;
        }

        if (linearCompass == null)
        {
            return;
        }

        if (!magneticMapControl)
        {
            return;
        }

        if (display == null)
        {
            return;
        }

        if (!declinationComputed)
        {

            // The GeomagneticField needs position, altitude and time. Until all are known, the
            // declination stays 0 and headings are magnetic.
            if (altitude != -999 && currentLatitude != 999 && currentLongitude != 999)
            {
                long time = new Date().getTime();
                geomagneticField = new GeomagneticField((float) currentLatitude, (float) currentLongitude, altitude, time);
                magneticDeclination = Math.round(geomagneticField.getDeclination());
                declinationComputed = true;
            }
        }

        // When the rotation sensor is registered, this branch handles the event and returns, so
        // the fallback below is reached only without it.
        if (rotationSensor != null && rotationSensorRegistered) {

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationVector = event.values.clone();
            }

            if (rotationVector == null) {
                return;
            }

            float[] remappedMatrix = new float[16];
            float[] rotationMatrix = new float[16];
            float[] orientation = new float[3];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
            // The device-frame rotation matrix is remapped to the current screen rotation, so the
            // azimuth follows the top of the display rather than the top of the device.
            switch (display.getRotation()) {
                case Surface.ROTATION_0:
                    remappedMatrix = rotationMatrix.clone();
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                            remappedMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
                            remappedMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
                            remappedMatrix);
                    break;
            }

            SensorManager.getOrientation(remappedMatrix, orientation);
            // azimuth in degrees, 0..360
            headings[1] = orientation[0] >= 0.0f ? orientation[0] * 57.29578f : 360.0f + orientation[0] * 57.29578f;
            float heading;

            // North-up: the map moves with a true heading only when a fix exists, and the needle
            // stays at 0. Without a fix the heading is 0 and the map is not moved.
            if (mapOrientation == 0) {
                if (headingMode.equals("trueheading") && currentLatitude != 999) {
                    heading = headings[1] + magneticDeclination;

                    if (SystemClock.elapsedRealtime() - lastMapUpdate >= 500) {
                        if (mapPositionUpdater != null) {
                            mapPositionUpdater.updateMap(map, mapOrientation, currentLatitude,
                                    currentLongitude, heading, lastHeading, true, autoCenter);
                        }
                        lastMapUpdate = SystemClock.elapsedRealtime() + 500;
                    }
                    lastHeading = heading;

                    if (compassNeedle != null) {
                        compassNeedle.setRotation(0);
                        compassRotation = 0;
                    }
                } else {
                    heading = 0f;
                }
            } else if (map != null && headingMode.equals("trueheading") && currentLatitude != 999) {
                heading = headings[1] + magneticDeclination;

                if (SystemClock.elapsedRealtime() - lastMapUpdate >= 500) {
                    if (mapPositionUpdater != null) {
                        mapPositionUpdater.updateMap(map, mapOrientation, currentLatitude,
                                currentLongitude, heading, lastHeading, true, autoCenter);
                    }
                    lastMapUpdate = SystemClock.elapsedRealtime() + 500;
                }

                if (compassNeedle != null) {
                    compassNeedle.setRotation(heading * -1);
                    compassRotation = heading;
                }
            } else {
                heading = 0f;
            }

            linearCompass.setHeading(heading, 0);
            headings[0] = headings[1];
            return;
        }

        // fallback: accelerometer and magnetometer with a low-pass filter
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each sensor updates only its own smoothed vector. A heading is computed once both
            // have had at least one reading.
            accelSmoothed = lowPassFilter(event.values.clone(),  accelSmoothed);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetSmoothed = lowPassFilter(event.values.clone(), magnetSmoothed);
        }

        if (accelSmoothed != null && magnetSmoothed != null) {
            float[] rotationMatrix = new float[9];
            float[] inclinationMatrix = new float[9];
            float[] remappedMatrix = new float[9];
            // getRotationMatrix returns false when the readings cannot produce a matrix. The event
            // is then ignored and the previous heading stays.
            boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelSmoothed, magnetSmoothed);

            if (success) {
                double rawHeading;
                float heading;

                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        remappedMatrix = rotationMatrix.clone();
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rotationMatrix,
                                SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                                remappedMatrix);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rotationMatrix,
                                SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
                                remappedMatrix);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rotationMatrix,
                                SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
                                remappedMatrix);
                        break;
                }

                float[] orientation = new float[3];
                SensorManager.getOrientation(remappedMatrix, orientation);
                // This path keeps radians. A negative azimuth is shifted by 2π, so -π/2 becomes
                // 3π/2, which the code below turns into 270°.
                headings[1] = orientation[0];

                if (headings[1] < 0) {
                    headings[1] = (float) (headings[1] + Math.PI * 2);
                }

                // Same branches as the rotation-vector path. Here, north-up without a fix still
                // moves the map using the magnetic heading.
                if (mapOrientation == 0) {
                    if (headingMode.equals("trueheading") && currentLatitude != 999) {
                        rawHeading = (180 * headings[1]) / Math.PI;
                        rawHeading += magneticDeclination;
                        heading = (float) rawHeading;

                        if (SystemClock.elapsedRealtime() - lastMapUpdate >= 500) {
                            mapPositionUpdater.updateMap(map, mapOrientation, currentLatitude,
                                    currentLongitude, heading, lastHeading, true, autoCenter);
                            lastMapUpdate = SystemClock.elapsedRealtime() + 500;
                        }
                        lastHeading = heading;
                    } else {
                        rawHeading = (180 * headings[1]) / Math.PI;
                        heading = (float) rawHeading;

                        if (SystemClock.elapsedRealtime() - lastMapUpdate >= 500) {
                            mapPositionUpdater.updateMap(map, mapOrientation, currentLatitude,
                                    currentLongitude, heading, lastHeading, true, autoCenter);
                            lastMapUpdate = SystemClock.elapsedRealtime() + 500;
                        }
                        lastHeading = heading;
                    }

                    if (compassNeedle != null) {
                        compassNeedle.setRotation(0);
                        compassRotation = 0;
                    }
                } else if (map != null) {
                    if (!headingMode.equals("trueheading") || currentLatitude == 999) {
                        rawHeading = (180 * headings[1]) / Math.PI;
                        heading = (float) rawHeading;

                        if (SystemClock.elapsedRealtime() - lastMapUpdate >= 500) {
                            mapPositionUpdater.updateMap(map, mapOrientation, currentLatitude,
                                    currentLongitude, heading, lastHeading, true, autoCenter);
                            lastMapUpdate = SystemClock.elapsedRealtime() + 500;
                        }
                    } else {
                        rawHeading = (180 * headings[1]) / Math.PI;
                        rawHeading += magneticDeclination;
                        heading = (float) rawHeading;

                        if (SystemClock.elapsedRealtime() - lastMapUpdate >= 500) {
                            mapPositionUpdater.updateMap(map, mapOrientation, currentLatitude,
                                    currentLongitude, heading, lastHeading, true, autoCenter);
                            lastMapUpdate = SystemClock.elapsedRealtime() + 500;
                        }
                    }

                    if (compassNeedle != null) {
                        compassNeedle.setRotation(heading * -1);
                        compassRotation = heading;
                    }
                } else {
                    heading = 0f;
                }

                linearCompass.setHeading(heading, 0);
                headings[0] = headings[1];
            }
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Marker layer type for a single tapped waypoint's bubble. Its own class lets
     * removeBubbleMarkers find and remove bubbles among the map's layers by type.
     */
    public static class BubbleLayer extends org.oscim.layers.marker.ItemizedLayer {

        public BubbleLayer(final org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol bubble) {
            super(map, bubble);
        }
    }

    /**
     * Loads every WAYPOINTS row into a new marker layer on the thread pool. A progress panel
     * counts rows as they are added, and the layer goes onto the map on the UI thread when
     * showOnComplete is set and the task was not cancelled.
     */
    public static class MarkerLoadTask extends AsyncTask<Void, Integer, org.oscim.layers.marker.ItemizedLayer> {
        private TextView progressText;
        private int waypointTotal;
        private ProgressBar progressBar;
        private RelativeLayout progressLayout;
        private boolean showOnComplete;
        private WeakReference<MapsforgeViewAllWaypoints3D> activityRef;

        public MarkerLoadTask(MapsforgeViewAllWaypoints3D activity, boolean showOnComplete) {
            activityRef = new WeakReference<>(activity);
            this.showOnComplete = showOnComplete;
            setupProgressDialog();
        }

        /**
         * Runs from the constructor on the calling thread. It counts the rows, builds the progress
         * panel sized to that total, and attaches it to the root only when there is at least one
         * waypoint.
         */
        private void setupProgressDialog() {
            MapsforgeViewAllWaypoints3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            progressLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(258, activity), RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressParams.bottomMargin = DensityUtil.dpToPx(80, activity);
            progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressLayout.setLayoutParams(progressParams);
            if (activity.waypointDb == null || !activity.waypointDb.isOpen()) {
                activity.waypointDb = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }
            activity.waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            Cursor cursor = activity.waypointDb.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
            waypointTotal = cursor.getCount();
            cursor.close();
            TextView total = (TextView) progressLayout.findViewById(R.id.total_waypoints);
            total.setText(String.valueOf(waypointTotal));
            progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_bar);
            progressBar.setMax(waypointTotal);
            progressText = (TextView) progressLayout.findViewById(R.id.waypoint_progress_tv);
            if (waypointTotal > 0){
                RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
                try {
                    root.addView(progressLayout);
                    activity.progressOverlay = progressLayout;
                } catch (Exception ignored) {}
            }
        }

        /**
         * Builds the marker symbol and one marker per row, with the formatted coordinates as each
         * marker's description. Progress is published after each row, and cancellation is checked
         * after each add. The layer is stored on the activity, so showHideMarkers can reuse it.
         */
        @Override
        public org.oscim.layers.marker.ItemizedLayer doInBackground(Void... nothing) {
            MapsforgeViewAllWaypoints3D activity = activityRef.get();
            if (activity == null || activity.map == null) {
                return null;
            }

            if (activity.waypointDb == null || !activity.waypointDb.isOpen()) {
                activity.waypointDb = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }

            activity.waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

            Drawable symbolDrawable = activity.getResources().getDrawable(R.drawable.gps_marker_4mapforge);
            org.oscim.backend.canvas.Bitmap symbolBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(symbolDrawable);
            // The symbol is 28 dp wide and 1.4875 times as tall. At density 3 that is 84 px by
            // (int) 124.95 = 124 px.
            int iconSize = DensityUtil.dpToPx((float) 28, activity);
            double iconHeight = iconSize * 1.4875d;
            symbolBitmap.scaleTo(iconSize, (int) iconHeight);
            org.oscim.layers.marker.MarkerSymbol symbol = new org.oscim.layers.marker.MarkerSymbol(symbolBitmap,
                    org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER,
                    true);
            activity.waypointLayer = new org.oscim.layers.marker.ItemizedLayer(activity.map, symbol);

            Cursor cursor = activity.waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    double lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    double lng = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    String label = cursor.getString(cursor.getColumnIndex("WaypointName"));
                    org.oscim.core.GeoPoint gp = new org.oscim.core.GeoPoint(lat, lng);
                    org.oscim.layers.marker.MarkerItem item = new org.oscim.layers.marker.MarkerItem(label,
                            activity.formatCoordinates(lat, lng, false),
                            gp);
                    activity.waypointLayer.addItem(item);
                    if (isCancelled()) {
                        break;
                    }
                    i++;
                    publishProgress(i);
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Tapping a waypoint builds a bubble with its name and coordinates, removes earlier
            // bubbles and shows the new one. Tapping the bubble removes it. Long presses are not
            // handled.
            if (activity.waypointLayer.size() > 0) {
                // tapping a waypoint shows a bubble; tapping the bubble removes it
                activity.waypointLayer.setOnItemGestureListener(
                        new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {

                            @Override
                            public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                                org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                                MapsforgeViewAllWaypoints3D activity = activityRef.get();
                                if (activity == null) {
                                    return false;
                                }
                                org.oscim.core.GeoPoint gp = item.getPoint();
                                String label = item.getTitle();
                                String coordinates = activity.formatCoordinates(gp.getLatitude(), gp.getLongitude(), false);
                                ViewGroup viewGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);

                                TextView textView = (TextView) viewGroup
                                        .findViewById(R.id.mapsforge_bubble);

                                textView.setText(label + "\n\n" + coordinates);
                                org.oscim.backend.canvas.Bitmap viewBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.captureViewAsDrawable(activity, viewGroup));
                                // The bubble bitmap is anchored at 0.5 horizontally, so it is
                                // centred on the waypoint.
                                org.oscim.layers.marker.MarkerSymbol symbol = new org.oscim.layers.marker.MarkerSymbol(viewBitmap, 0.5f, 1.35f);
                                final BubbleLayer bubble = new BubbleLayer(activity.map, symbol);
                                bubble.addItem(new org.oscim.layers.marker.MarkerItem(label, coordinates, gp));
                                bubble.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                                    @Override
                                    public boolean onItemSingleTapUp(int index2, org.oscim.layers.marker.MarkerInterface item2Marker) {
                                        final org.oscim.layers.marker.MarkerItem item2 = (org.oscim.layers.marker.MarkerItem) item2Marker;
                                        MapsforgeViewAllWaypoints3D activity = activityRef.get();
                                        if (activity == null) {
                                            return false;
                                        }
                                        if (activity.map.layers().contains(bubble)) {
                                            activity.map.layers().remove(bubble);
                                        }
                                        return true;
                                    }

                                    @Override
                                    public boolean onItemLongPress(int index2, org.oscim.layers.marker.MarkerInterface item2Marker) {
                                        final org.oscim.layers.marker.MarkerItem item2 = (org.oscim.layers.marker.MarkerItem) item2Marker;
                                        return false;
                                    }

                                });
                                removeBubbleMarkers();
                                activity.map.layers().add(bubble);
                                activity.map.updateMap(true);
                                return true;
                            }

                            @Override
                            public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                                final org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                                return false;
                            }

                        });
                }

            return activity.waypointLayer;
        }

        /**
         * Updates the count and bar. When the count reaches the total, the panel is removed and
         * progressOverlay is cleared, so Back no longer targets it.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            MapsforgeViewAllWaypoints3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            int i = values[0];
            progressText.setText(i + "/" + waypointTotal);
            progressBar.setProgress(i);
            if (i >= waypointTotal){
                ViewGroup root = (ViewGroup) activity.findViewById(R.id.root);
                root.removeView(progressLayout);
                activity.progressOverlay = null;
            }
        }

        /**
         * Adds the layer if it holds markers, the task was not cancelled and showOnComplete is
         * set. The button tag is set back to "showing" to match, and an existing copy is not added
         * again.
         */
        @Override
        public void onPostExecute(org.oscim.layers.marker.ItemizedLayer result) {
            MapsforgeViewAllWaypoints3D activity = activityRef.get();
            if (activity == null || activity.map == null) {
                return;
            }
            if (result != null && result.size() > 0 && activity.map != null) {
                if (!isCancelled() && showOnComplete) {
                    org.oscim.map.Layers allOverlays = activity.map.layers();

                    if (!allOverlays.contains(result)) {
                        allOverlays.add(result);
                    }
                    View showHideMarkersButton = activity.findViewById(R.id.show_hide_markers_button);
                    if (showHideMarkersButton != null) {
                        showHideMarkersButton.setTag("showing");
                    }
                    activity.map.updateMap(true);
                }

            }

        }

        /**
         * Same removal as the activity's removeBubbleMarkers, reached through the weak reference,
         * so the bubble tap listener can use it.
         */
        public void removeBubbleMarkers() {
            MapsforgeViewAllWaypoints3D activity = activityRef.get();
            if (activity == null || activity.map == null) {
                return;
            }
            //---remove all bubbles---------------------------------------------------------------------------------------------
            org.oscim.map.Layers allMarkers = activity.map.layers();
            int size = allMarkers.size();

            if (allMarkers.size() == 0) {
                return;
            }

            for (int i = 0; i < size; i++) {
                org.oscim.layers.Layer nextOverlay = allMarkers.get(i);

                if (nextOverlay instanceof BubbleLayer) {
                    allMarkers.remove(nextOverlay);
                    size--;
                }
            }

            activity.map.updateMap(true);
        }
    }

    /**
     * Reads one trail table's points on the thread pool and draws them on the UI thread as a
     * coloured line over a black outline twice as wide. The trail name is then recorded so it
     * survives recreation.
     */
    private static class TrailLoadTask extends AsyncTask<Void, Void, ArrayList<org.oscim.core.GeoPoint>> {
        private String trailName;
        private WeakReference<MapsforgeViewAllWaypoints3D> activityRef;

        public TrailLoadTask(MapsforgeViewAllWaypoints3D activity, String trailName) {
            activityRef = new WeakReference<>(activity);
            this.trailName = trailName;
        }

        /**
         * Opens its own connection through the application context and closes it when done. The
         * table is created if missing, with or without an Altitude column as hasColumn reports, so
         * an absent trail yields an empty list.
         */
        @Override
        public ArrayList<org.oscim.core.GeoPoint> doInBackground(Void... nothing) {
            ArrayList<org.oscim.core.GeoPoint> pointList = new ArrayList<>();
            MapsforgeViewAllWaypoints3D activity = activityRef.get();

            if (activity == null) {
                return pointList;
            }

            Context con = activity.getApplicationContext();
            SQLiteDatabase trailsDb = con.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);

            if (TrailsDialog.hasColumn(trailName, "Altitude", trailsDb, con))
            {
                trailsDb.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            }
            else
            {
                trailsDb.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL);");
            }

            Cursor cursor = trailsDb.rawQuery("SELECT Name, Lat, Lng FROM " + trailName, null);

            if (cursor.moveToFirst())
            {
                do {
                    // points are stored as microdegrees
                    double lat = (double) cursor.getInt(cursor.getColumnIndex("Lat"))/1000000d;
                    double lng = (double) cursor.getInt(cursor.getColumnIndex("Lng"))/1000000d;
                    org.oscim.core.GeoPoint trailPoint = new org.oscim.core.GeoPoint(lat, lng);
                    pointList.add(trailPoint);
                } while (cursor.moveToNext());
            }

            cursor.close();
            trailsDb.close();
            return pointList;
        }

        @Override
        public void onPostExecute(ArrayList<org.oscim.core.GeoPoint> result) {
            MapsforgeViewAllWaypoints3D activity = activityRef.get();
            if (activity == null) {
                return;
            }
            org.oscim.map.Map map = activity.map;
            if (map == null) {
                return;
            }
            if (this.isCancelled()) {
                return;
            }

            // The outline is added before the coloured line, so the line sits above it in the
            // layer list. Each trail gets a random colour from randomColor.
            int color = activity.randomColor();
            float lineWidth = DensityUtil.dpToPx(2, activity);
            org.oscim.layers.vector.PathLayer line = new org.oscim.layers.vector.PathLayer(map, color, lineWidth);
            org.oscim.layers.vector.PathLayer blackOutline = new org.oscim.layers.vector.PathLayer(map, 0xff000000, lineWidth*2);
            line.setPoints(result);
            blackOutline.setPoints(result);
            org.oscim.map.Layers ov = map.layers();
            ov.add(blackOutline);
            ov.add(line);
            map.updateMap(true);
            if (trailName != null) {
                if (activity.addedTrails == null) {
                    activity.addedTrails = new ArrayList<String>();
                }
                if (!activity.hasAddedTrail(trailName)) {
                    activity.addedTrails.add(trailName);
                }
            }
        }
    }

    /**
     * Returns the centre of the primary map file's bounding box. If the store, its info or its
     * bounds are missing, it returns the given point, or 0,0 when that is null.
     */
    public org.oscim.core.GeoPoint resolveMapCenter(org.oscim.core.GeoPoint defaultPoint) {
        if (defaultPoint == null) {
            defaultPoint = new org.oscim.core.GeoPoint(0d, 0d);
        }

        if (primaryMapStore == null) {
            return defaultPoint;
        }

        org.oscim.tiling.source.mapfile.MapInfo mapFileInfo = primaryMapStore.getMapInfo();

        if (mapFileInfo == null) {
            return defaultPoint;
        }

        org.oscim.core.BoundingBox mapBounds = mapFileInfo.boundingBox;

        if (mapBounds == null) {
            return defaultPoint;
        }

        return mapBounds.getCenterPoint();
    }


    /**
     * Exponential smoothing in place: each output moves smoothingFactor of the way toward the
     * input. A null output returns the input array itself as the seed.
     */
    protected float[] lowPassFilter(float[] input, float[] output)
    {
        if ( output == null ) return input;

        for ( int i=0; i<input.length; i++ )
        {
            output[i] = output[i] + smoothingFactor * (input[i] - output[i]);
        }

        return output;
    }

    /**
     * Animates the needle over 600 ms from compassRotation to the new angle along the shorter way
     * round. From -350 to -10 it animates -350 → -370, which is -10 less a full turn. From -10 to
     * -350 it animates -370 → -350. fillAfter holds the end angle, and the caller stores the new
     * value.
     */
    public void animateCompassRotation(float bearing) {
        float oldRotation = compassRotation;
        float rotationDifference = bearing - oldRotation;

        if (rotationDifference > 180) {
            float remainder = 360 % (bearing - oldRotation);
            float endedRotation = (remainder - oldRotation) * -1;
            RotateAnimation rotateAnimation = new RotateAnimation(oldRotation, endedRotation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(600);
            compassNeedle.startAnimation(rotateAnimation);
        } else if (rotationDifference < - 180){
            float remainder = (360 - oldRotation) * -1;
            RotateAnimation rotateAnimation = new RotateAnimation(remainder, bearing, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(600);
            compassNeedle.startAnimation(rotateAnimation);
        } else {
            RotateAnimation rotateAnimation = new RotateAnimation(oldRotation, bearing, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(600);
            compassNeedle.startAnimation(rotateAnimation);
        }
    }


    /**
     * Fades the linear compass and its frame in or out over durationMs. Listeners mark the compass
     * busy while animating and set drawingEnabled at the end. With displayFullOpacityMomentarily,
     * the loop skips compassViews[0], the compass itself.
     */
    private void fadeCompass(boolean fadeIn, boolean displayFullOpacityMomentarily, int durationMs){
        AlphaAnimation fadeInAnimation, fadeOutAnimation;
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

        if (fadeIn){
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Drawing stays off during the fade-in and turns on at the end. The fade-out
                    // keeps drawing on until its end, so the compass stays visible while it fades.
                    compassIdle = false;
                    linearCompass.drawingEnabled = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = true;
                    compassIdle = true;
                }
            });
        } else {
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    linearCompass.drawingEnabled = true;
                    compassIdle = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = false;
                    compassIdle = true;
                }
            });
        }

        fadeInAnimation.setDuration(durationMs);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setInterpolator(new LinearInterpolator());
        fadeOutAnimation.setDuration(durationMs);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setInterpolator(new LinearInterpolator());

        if (fadeIn){
            linearCompass.startAnimation(fadeInAnimation);
        } else {
            linearCompass.startAnimation(fadeOutAnimation);
        }

        // optionally skip the first view (the compass itself)
        int index = 0;
        for (View view : compassViews){

            if (displayFullOpacityMomentarily && index == 0){
                index++;
            } else {
                index++;

                if (fadeIn){
                    view.startAnimation(fadeInAnimation);
                }else{
                    view.startAnimation(fadeOutAnimation);
                }

            }

        }

    }

    private void setMapTheme(ThemeFile theme)
    {

        // Does nothing before the map and handler exist. The scrim is shown before the worker
        // thread starts and hidden by MapHandler afterwards.
        if (theme == null || map == null || mapHandler == null) {
            return;
        }

        findViewById(R.id.loading_scrim).setVisibility(View.VISIBLE);

        // the theme is applied off the UI thread; the handler hides the scrim afterwards
        new Thread(new Runnable() {

            @Override
            public void run() {
                map.setTheme(theme);
                // Message 3 goes to MapHandler on the UI thread. Its handler hides the scrim for
                // any message.
                mapHandler.obtainMessage(3).sendToTarget();
            }
        }).start();
    }

    /**
     * UI-thread handler created in onCreate, so its messages run on the main looper. It holds the
     * activity weakly and hides the loading scrim, ignoring any failure to find the view.
     */
    private static class MapHandler extends Handler {
        private WeakReference<MapsforgeViewAllWaypoints3D> activityRef;

        public MapHandler(MapsforgeViewAllWaypoints3D activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            MapsforgeViewAllWaypoints3D activity = activityRef.get();
            if (activity == null) {
                return;
            }

            try {
                activity.findViewById(R.id.loading_scrim).setVisibility(View.GONE);
            } catch (Exception ignored) {
            }
        }
    }

}
