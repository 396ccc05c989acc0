/*
 * Shows one waypoint on an offline vector map built from a downloaded map file, backed by world
 * and ocean base files when both open, and tracks the user's position, heading and distance to the
 * waypoint. onCreate wires the map layers, menus and dialogs. LocationTracker feeds GPS fixes into
 * shared fields such as myLat, myLng, bearing and heading, while onSensorChanged turns
 * rotation-vector or accelerometer-plus-magnetometer readings into a heading; both pass positions
 * to HereMarkerOverlay under one 500 ms throttle on lastUpdateTime. Background tasks load saved
 * waypoints and trails from the waypointDb SQLite database into map layers, holding the activity
 * only weakly. Sensors and GPS are registered in onResume and released in onPause.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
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
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.oscim.android.MapView;
import org.oscim.renderer.GLViewport;

/** A version of ViewWaypoint that uses an offline vector map package with optional waypoint overlay
 */
public class MapsforgeViewWaypoint3D extends AppCompatActivity implements SensorEventListener,
        TrailDialogListener, FontSizeSlider.OnArrowVisibilityListener {
    /**
     * Host view of the VTM map and its map object; map is assigned right after the layout is set,
     * before the map file is opened, so it is non-null even when the file later proves unusable.
     */
    public MapView mapView;
    public org.oscim.map.Map map;
    public Context context;
    public LocationTracker locationListener;
    public LocationManager locationManager;
    public String coordinateFormat = "degrees";
    /**
     * Latitude and longitude of the latest fix; 999 is the sentinel for no fix yet and is tested
     * before any distance, bearing, arrow or measuring-line work is done.
     */
    public double myLat = 999, myLng = 999;
    public SensorManager sensorManager;
    public Sensor accelerometer, magnetometer;
    /**
     * Minimum time in milliseconds between GPS updates, parsed in onResume from the string
     * preference gps_sampling_frequency_pref, which defaults to "1000".
     */
    public int samplingFrequency = 0;
    public Handler handler;
    /**
     * Times of the last two ACTION_DOWN events; handleTouch subtracts them to decide whether a new
     * tap should bring the controls back and restart their fade timer.
     */
    public long previousTouchTime = 0, touchTime = 0;
    /**
     * The -99999 start values lie far from any screen coordinate, so the first measuring move in
     * dispatchTouchEvent always exceeds the move threshold and draws the line at once.
     */
    public float touchX = 0, touchY = 0, previousTouchX = -99999, previousTouchY = -99999;
    /**
     * Set only from the auto-center radio group, passed to every positionArrow call and saved
     * across recreation under autoCenterOn.
     */
    public boolean autoCenter = false;
    public AlphaAnimation fadeIn, fadeOut;
    public ImageView rotationControl;
    /**
     * True while the controls are faded in; handleTouch sets it when it starts a fade-in and
     * ControlsFadeTask clears it when it starts the fade-out.
     */
    public boolean controlsShown = false;
    public Runnable controlsFadeTask;
    public float bearing = 0;
    /**
     * Throttle shared by the sensor and GPS paths: after each arrow update it is set 500 ms into
     * the future, and the next update needs elapsedRealtime at least 500 ms past it. Example: an
     * update at t=0 stores 500; at t=999 the gap is 499 and the update is skipped; at t=1000 it
     * passes, so the arrow moves at most about once a second.
     */
    public long lastUpdateTime = 0;
    public boolean showNotOnMapMessage = false;
    /**
     * Restored from saved state in onCreate and set to false at the end of every onResume.
     */
    public boolean firstTime = true;
    /**
     * Map center restored from saved state; while it is null, onCreate centers on the waypoint and
     * picks the zoom from the map bounds instead.
     */
    public org.oscim.core.GeoPoint initialCenter = null;
    public String mapPath = "";
    public float heading = 0;
    public float gpsBearing = 0;
    /**
     * Low-pass filtered accelerometer and magnetometer readings; each stays null until its first
     * sample arrives, and the fallback heading is computed only once both are non-null.
     */
    public float[] accelValues;
    public float[] magValues;
    public SharedPreferences prefs;
    /**
     * Holds only the most recently started trail task, so onDestroy can cancel that one task.
     */
    private WaypointLoadTask waypointLoadTask;
    private MapFileTileSource baseMap, worldMap;
    /**
     * Saved-waypoint layer, stored by MarkerLoader.onPostExecute only when it holds at least one
     * marker; with an empty table it stays null and every show request in showHideMarkers starts a
     * new load.
     */
    private org.oscim.layers.marker.ItemizedLayer markerLayer;
    private View compassNeedle;
    private VectorTileLayer mapLayer;
    private MarkerLoader markerLoadTask;
    private TextView distanceReport, waypointPosition;
    /**
     * Red two-point line from the user's fix to the map center, 2.5 times the canvas scale wide;
     * it is created in onCreate but only added to the map by the first measuring move or by
     * handleDrafting.
     */
    private org.oscim.layers.vector.PathLayer measureLine;
    /**
     * One of U.S., S.I. or Nautical; the distance formatters treat any value other than the first
     * two as nautical. Reread from unit_pref in onResume.
     */
    private String unitPref = "U.S.";
    /**
     * Mirrors the tool_set preference, where 1 means the measuring tool is on; onCreate and
     * onResume read it and every toggle writes it back.
     */
    private boolean measuringEnabled = false;
    private boolean useBuildingLayer = true;
    public ThemeFile renderTheme = VtmThemes.OSMARENDER;
    /**
     * Index 1 holds the newest compass azimuth and index 0 the previous one. The rotation-vector
     * path stores degrees here while the accelerometer path stores radians, so the two paths
     * convert at different points.
     */
    public Float[] headingHistory = new Float[2];
    /**
     * True only when registering the rotation-vector sensor succeeded; while false, the
     * accelerometer and magnetometer are registered and onSensorChanged uses its fallback path.
     */
    private boolean rotationVectorRegistered = false;
    private float[] rotationValues = new float[5];
    /**
     * Weight of each new sample in lowPassFilter: every output value moves 9% of the way toward
     * the new reading, which damps jitter at the cost of lag.
     */
    public float smoothingFactor = .09f;
    public String headingMode = "trueheading";
    /**
     * Magnetic declination in whole degrees, added to each magnetic heading; declinationComputed
     * makes onSensorChanged compute it only once per activity instance.
     */
    public float declination = 0;
    public boolean declinationComputed = false;
    public GeomagneticField geomagneticField;
    private HereMarkerOverlay hereMarker;
    private TrailsDialog addTrailDialog;
    private boolean hasMagnetometer = false;
    private Sensor rotationVectorSensor;
    private boolean magneticControl = false;
    /**
     * altitude is -999 until LocationTracker stores a fix's altitude truncated to an int.
     * mapOrientation is 0 for north-up and 1 for heading-up, read from map_orientation.
     */
    private int altitude = -999, mapOrientation = 0;
    /**
     * needleRotation tracks the needle angle that rotateNeedle animates from; touchThreshold is 1
     * dp in pixels, a quarter of which is the minimum move that redraws the measuring line.
     */
    private float needleRotation = 0, touchThreshold;
    /**
     * False while a compass fade animation runs; LocationTracker starts a new fade only while it
     * is true, so fades are not stacked.
     */
    private boolean compassIdle = true;
    private LinearCompassView linearCompass;
    /**
     * The linear compass with its background and bevel, faded together by animateCompass; the
     * compass must stay at index 0 because the clearFirstOne flag skips that slot.
     */
    private View[] compassViews;
    private Display display;
    /**
     * Waypoint position from the intent extras; 999 is stored when the caller passed none.
     */
    private double waypointLat = 999, waypointLng = 999;
    private String waypointName = "";
    /**
     * Latest fix, replayed through LocationTracker after a display format or unit change so every
     * position and distance text is rebuilt.
     */
    private Location lastLocation = null;
    private View arrowHolder;
    /**
     * Set when the map file cannot be opened or has no map info; onPostCreate, onResume, onPause
     * and onDestroy return early while it is set because the rest of onCreate never ran.
     */
    private boolean mapCorrupted = false;
    /**
     * The views that handleTouch fades in and ControlsFadeTask fades out together after 2750 ms
     * without touches.
     */
    private View[] controls;
    private View settingsIcon, gpsButton, mapLayersButton, showHideMarkersButton;
    private SelectionLayer selectionLayer;
    /**
     * Names of the trails on the map, without duplicates; onSaveInstanceState saves it so
     * onPostCreate can start one WaypointLoadTask per name after recreation.
     */
    private ArrayList<String> addedTrails;
    /**
     * Reused two-entry list of user position and map center that dispatchTouchEvent clears and
     * refills before handing it to measureLine.
     */
    private ArrayList<org.oscim.core.GeoPoint> routePoints;
    private MultiMapFileTileSource multiMap;
    /**
     * The waypoint loading progress view while it is attached to the root layout; onKeyDown
     * removes it on back and onProgressUpdate removes it at the end of loading.
     */
    private RelativeLayout loadingLayout;
    /**
     * Connection to waypointDb shared by MarkerLoader and onPostCreate, opened on first need and
     * closed in onDestroy.
     */
    private SQLiteDatabase database;
    /**
     * Builds the whole screen in one pass: preferences and intent extras, the saved view state,
     * the map files, then layers, menus, dialogs and listeners. Every map-dependent step lies
     * inside the branch where the downloaded map opens; otherwise the corrupted-map screen is
     * started and this activity finishes, leaving mapCorrupted set for the lifecycle methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Created before any theme is applied, because applyRenderTheme returns without doing
        // anything while loadingHandler is still null.
        loadingHandler = new LoadingHandler(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        // One density-independent pixel in screen pixels, e.g. 3 px on a density-3 screen, which
        // gives a 0.75 px threshold for redrawing the measuring line.
        touchThreshold = DensityUtil.dpToPx(1, this);

        routePoints = new ArrayList<>(2);

        /*
        Fetch the user's preference for coordinate display and retrieve the activity's
        intent's extras.
         */
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        magneticControl = prefs.getBoolean("magnetic_map_control", false);
        String language = prefs.getString("language_pref", "system");

        /*
        Set the display language in accordance with the users' preference.
         */
        LanguageSetter languageSetter = new LanguageSetter(this);
        languageSetter.setLanguage(language);

        // getExtras() is used without a null check, so callers must start this activity with
        // extras. Waypoint latitude and longitude fall back to the 999 sentinel when missing.
        Bundle bundle = getIntent().getExtras();

        waypointName = bundle.getString("name");
        myLat = bundle.getDouble("myLat");
        myLng = bundle.getDouble("myLng");
        waypointLat = bundle.getDouble("latitude", 999);
        waypointLng = bundle.getDouble("longitude", 999);
        final String mapName = bundle.getString("mapName");
        File file = getExternalFilesDir("Maps");
        // The selected map lives in the app's external Maps folder; the world and ocean base maps
        // are expected in the Vector_Base folder of the app's external files directory.
        mapPath = file.getAbsolutePath() + File.separator + mapName;
        String vb = getExternalFilesDir(null).getAbsolutePath() + File.separator + "Vector_Base";
        final String worldPath = vb + File.separator + "world.map";
        final String worldOceansPath = vb + File.separator + "world_oceans.map";
        double zoomLevel = 14;
        // On recreation the saved zoom, center and flags replace the defaults; a center is
        // restored only when both saved coordinates differ from their 999 default.
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getDouble("zoom_level", 14);
            autoCenter = savedInstanceState.getBoolean("autoCenterOn", false);
            showNotOnMapMessage = savedInstanceState.getBoolean("notOnMapMessage");
            firstTime = savedInstanceState.getBoolean("firstTime");
            double savedLat = savedInstanceState.getDouble("centerLat", 999);
            double savedLng = savedInstanceState.getDouble("centerLng", 999);
            if (savedLat != 999 && savedLng != 999) {
                initialCenter = new org.oscim.core.GeoPoint(savedLat, savedLng);
            }
        }

        /*
        Load the layout and obtain a handle for the map and its associated map object.
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Result code 2 is set up front so it is what the caller receives whenever this activity
        // finishes.
        setResult(2);
        setContentView(R.layout.mapsforge_view_waypoint_3d);
        mapView = findViewById(R.id.mapview);
        mapView.setClickable(true);
        map = mapView.map();

        ProgressBar progressBar = findViewById(R.id.progress_loading);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        /*
        Get the views for the arrow holder, the linear compass and the waypoint position
         */
        arrowHolder = findViewById(R.id.arrow_holder);
        display = getWindowManager().getDefaultDisplay();
        linearCompass = findViewById(R.id.linear_compass);
        waypointPosition = findViewById(R.id.waypoint_position);

        compassViews = new View[] {
                linearCompass,
                findViewById(R.id.linear_compass_background),
                findViewById(R.id.linear_compass_bevel)};

        // Get the objects associated with the various buttons
        settingsIcon = findViewById(R.id.settings_icon);
        gpsButton = findViewById(R.id.gps_button);
        mapLayersButton = findViewById(R.id.map_layers_button);
        showHideMarkersButton = findViewById(R.id.show_hide_markers_button);
        rotationControl = findViewById(R.id.rotation_control);
        View zoomHolder = findViewById(R.id.zoom_holder);
        View addTrailsButton = findViewById(R.id.add_trails_button);
        View radioHolder = findViewById(R.id.radio_buttons_holder);

        controls = new View[]{
                settingsIcon,
                zoomHolder,
                addTrailsButton,
                gpsButton,
                mapLayersButton,
                showHideMarkersButton,
                rotationControl,
                radioHolder};

        // Set the waypoint name and other text items
        final TextView waypointTitle = findViewById(R.id.waypoint_title);
        waypointTitle.setText(waypointName);
        // Title and position text share one stored size in sp, defaulting to 20.
        float fontSize = prefs.getFloat("map_title_font_size", 20);
        waypointTitle.setTextSize(fontSize);
        waypointPosition.setTextSize(fontSize);
        // Hide the position text at this font size
        if (fontSize == 6.8f) {
            waypointPosition.setVisibility(View.GONE);
        }

        // Both heading slots start at 0 so the first compass sample has a defined previous value
        // to copy over.
        headingHistory[1] = (float)0;
        headingHistory[0] = (float)0;

        /*
        Get the sensor service and the compass sensors
         */
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // hasMagnetometer decides later whether the settings dialog shows the magnetic control
        // switch at all.
        if (magnetometer != null) {
            hasMagnetometer = true;
        }
        // The rotation-vector sensor is looked up only when GridGPS reports one; otherwise
        // rotationVectorSensor stays null and magnetic control uses accelerometer plus
        // magnetometer.
        if(GridGPS.hasRotationSensor(this)) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        // Tilt gestures are turned off so the user cannot tilt the 3D view by hand.
        map.getEventLayer().enableTilt(false);

        baseMap = new MapFileTileSource();
        worldMap = new MapFileTileSource();

        /*
        Initialize render theme
         */
        int theme = prefs.getInt("mapsforge_theme_3d", 0);
        // Only a fresh start resets the night theme (2) to the hiking theme (0) and stores that; a
        // recreation keeps whatever theme was active.
        if (savedInstanceState == null && theme == 2) {
            // We will not be starting out with a night theme.
            theme = 0;
            prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
        }
        // 0 selects the bundled hiking style from assets, 1 the library default and 2 the night
        // style; any other stored value keeps the OSMARENDER default of the field.
        switch (theme) {
            case 0:
                renderTheme = new org.oscim.android.theme.AssetsRenderTheme(getAssets(), "", "renderthemes/hiking_style.xml");
                break;
            case 1:
                renderTheme = VtmThemes.DEFAULT;
                break;
            case 2:
                renderTheme = VtmThemes.NEWTRON;
        }
        MapFileTileSource oceanMap = new MapFileTileSource();

        /*
        Connect the map sources, add a map layer, add label (text) and marker layers, and
        display the map.
         */
        // Only proceed if the map loads correctly
        if (baseMap.setMapFile(mapPath)) {
            boolean worldOk = true;
            boolean oceansOk = true;
            worldOk = worldMap.setMapFile(worldPath);
            oceansOk = oceanMap.setMapFile(worldOceansPath);

            multiMap = new MultiMapFileTileSource();
            multiMap.add(baseMap);
            // The world and ocean maps are added only as a pair; if either fails to open, the map
            // shows the downloaded file alone.
            if (worldOk && oceansOk) {
                multiMap.add(worldMap);
                multiMap.add(oceanMap);
            }
            // setBaseMap returns the vector tile layer that the building and label layers below
            // are built on.
            mapLayer = map.setBaseMap(multiMap);

            // Check for the special case where a map file will pre-load, but its map area is null
            if (baseMap.getMapInfo() == null) {
                mapCorrupted = true;
                Intent intent = new Intent(this, ShowCorruptedMapMessageActivity.class);
                intent.putExtra("map_path", mapPath);
                startActivity(intent);
                finish();
                // Returning here skips all remaining setup, which is why the lifecycle methods
                // test mapCorrupted before touching the map or sensors.
                return;
            }

            // Map labels are requested in the device's language code, such as "de" or "fr".
            String deviceLanguage = Locale.getDefault().getLanguage();
            multiMap.setPreferredLanguage(deviceLanguage);

            // The theme loads on a background thread behind the loading scrim; see
            // applyRenderTheme.
            applyRenderTheme(renderTheme);

            // With useBuildingLayer set, the S3DB layer draws colored, opaque 3D buildings;
            // otherwise the plain building layer is used.
            if (useBuildingLayer) {
                // Apply a building layer to the map
                org.oscim.layers.tile.buildings.S3DBLayer renderLayer = new org.oscim.layers.tile.buildings.S3DBLayer(map, mapLayer, true);
                renderLayer.setColored(true);
                renderLayer.setTransparent(false);
                map.layers().add(renderLayer);
            } else {
                // Proceed without using a building layer
                org.oscim.layers.tile.buildings.BuildingLayer renderLayer = new org.oscim.layers.tile.buildings.BuildingLayer(map, mapLayer);
                map.layers().add(renderLayer);
            }

            // The label layer is added after the building layer so labels are drawn over the
            // buildings.
            org.oscim.layers.tile.vector.labeling.LabelLayer tmpLabelLayer = new org.oscim.layers.tile.vector.labeling.LabelLayer(map, mapLayer);
            map.layers().add(tmpLabelLayer);
            tmpLabelLayer.update();

            // The scale bar shows metric units with imperial as the second line and sits bottom
            // left, offset by 5 pixels times the canvas scale.
            org.oscim.scalebar.DefaultMapScaleBar mapScaleBar = new org.oscim.scalebar.DefaultMapScaleBar(map);
            mapScaleBar.setScaleBarMode(org.oscim.scalebar.DefaultMapScaleBar.ScaleBarMode.BOTH);
            mapScaleBar.setDistanceUnitAdapter(org.oscim.scalebar.MetricUnitAdapter.INSTANCE);
            mapScaleBar.setSecondaryDistanceUnitAdapter(org.oscim.scalebar.ImperialUnitAdapter.INSTANCE);
            mapScaleBar.setScaleBarPosition(org.oscim.scalebar.MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);
            MapScaleBarLayer mapScaleBarLayer = new MapScaleBarLayer(map, mapScaleBar);
            org.oscim.renderer.BitmapRenderer scaleBarRenderer = mapScaleBarLayer.getRenderer();
            scaleBarRenderer.setPosition(GLViewport.Position.BOTTOM_LEFT);
            scaleBarRenderer.setOffset(5 * org.oscim.backend.CanvasAdapter.getScale(), 0.0F);
            map.layers().add(mapScaleBarLayer);
            // Draws the waypoint pin and its bubble before the map position is set.
            updateWaypointMarker();

            // Center the map on the saved center or on the waypoint
            org.oscim.core.MapPosition options = new org.oscim.core.MapPosition();
            // 32768 is 2 to the 15th, i.e. zoom 15, but both branches below set their own zoom
            // afterwards and replace it.
            options.setScale(32768.0);
            options.tilt = 0;
            if (initialCenter == null) {
                options.setPosition(waypointLat, waypointLng);
                // A waypoint inside the downloaded map's bounding box opens at zoom 17; one
                // outside it, or a map without bounds, opens at zoom 4 so a wide area is visible.
                boolean withinMap = isWithinMapBounds(waypointLat, waypointLng);
                if (withinMap) {
                    options.setZoomLevel(17);
                } else {
                    options.setZoomLevel(4);
                }
            } else {
                options.setPosition(initialCenter);
                options.setZoom(zoomLevel);
            }
            map.setMapPosition(options);
            mapOrientation = prefs.getInt("map_orientation", 0);
            hereMarker = new HereMarkerOverlay(this, map, arrowHolder);
            distanceReport = findViewById(R.id.distance_report);
            compassNeedle = findViewById(R.id.compass_needle);
            coordinateFormat = prefs.getString("coordinate_pref", "degrees");
            // A stored tool_set of 1 means measuring was left on; the reticule, distance readout
            // and rotation lock are restored to match.
            measuringEnabled = prefs.getInt("tool_set", 0) == 1 ? true : false;
            View tmpview = findViewById(R.id.reticule);
            if (measuringEnabled) {
                tmpview.setVisibility(View.VISIBLE);
                // Prevent the main map's sensitivity to touches so that the map will not
                // move while in the middle of a measurement operation.
                if (map != null) {
                    map.getEventLayer().enableRotation(false);
                }

                distanceReport.setVisibility(View.VISIBLE);
            } else {
                tmpview.setVisibility(View.INVISIBLE);
                // Allow the main map to be touched.
                if (map != null) {
                    map.getEventLayer().enableRotation(true);
                }
                distanceReport.setVisibility(View.INVISIBLE);
            }
            // The measuring line layer is created here but added to the map only when measuring
            // draws its first line.
            measureLine = new org.oscim.layers.vector.PathLayer(map, Color.RED, org.oscim.backend.CanvasAdapter.getScale() * 2.5f);
            
            // Handler created on the main thread, used to post and cancel ControlsFadeTask.
            handler = new Handler();
            // 600 ms fades that keep their end state, so faded-out controls stay invisible until
            // the next fade-in.
            fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setFillAfter(true);
            fadeOut.setDuration(600);
            fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setFillAfter(true);
            fadeIn.setDuration(600);

            locationListener = new LocationTracker(this);
            locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            // Instantiate and configure a settings (popup) menu for the user's position
            View dotsView = findViewById(R.id.menu_dots);
            // Popup menu on the dots view that switches the coordinate format, distance units and
            // font size; each format or unit choice is committed to preferences so onResume reads
            // the same value later.
            final PopupMenu menu = new PopupMenu(MapsforgeViewWaypoint3D.this, dotsView);
            menu.inflate(R.menu.current_position_2_popup_menu);
            PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.degrees:
                            prefs.edit().putString("coordinate_pref", "degrees").commit();
                            coordinateFormat = "degrees";
                            // updateCoordinateText rebuilds the waypoint bubble with the newly
                            // chosen format.
                            updateCoordinateText();
                            break;
                        case R.id.deg_min:
                            prefs.edit().putString("coordinate_pref", "degmin").commit();
                            coordinateFormat = "degmin";
                            updateCoordinateText();
                            break;
                        case R.id.deg_min_sec:
                            prefs.edit().putString("coordinate_pref", "degminsec").commit();
                            coordinateFormat = "degminsec";
                            updateCoordinateText();
                            break;
                        case R.id.utm:
                            prefs.edit().putString("coordinate_pref", "utm").commit();
                            coordinateFormat = "utm";
                            updateCoordinateText();
                            break;

                        case R.id.mgrs:
                            prefs.edit().putString("coordinate_pref", "mgrs").commit();
                            coordinateFormat = "mgrs";
                            updateCoordinateText();
                            break;

                        case R.id.osgr:
                            prefs.edit().putString("coordinate_pref", "osgr").commit();
                            coordinateFormat = "osgr";
                            updateCoordinateText();
                            break;

                        case R.id.us:
                            // A unit change refreshes the measuring readout at once; the waypoint
                            // distance text follows through the replay after the switch.
                            unitPref = "U.S.";
                            prefs.edit().putString("unit_pref", "U.S.").commit();
                            try {
                                if (measuringEnabled) {
                                    updateDistanceText();
                                }
                            } catch (Exception e) {
                            }
                            break;

                        case R.id.nautical:
                            unitPref = "Nautical";
                            prefs.edit().putString("unit_pref", "Nautical").commit();
                            try {
                                if (measuringEnabled) {
                                    updateDistanceText();
                                }
                            } catch (Exception e) {
                            }

                            break;
                        case R.id.metric:
                            unitPref = "S.I.";
                            prefs.edit().putString("unit_pref", "S.I.").commit();
                            try {
                                if (measuringEnabled) {
                                    updateDistanceText();
                                }
                            } catch (Exception e) {
                            }

                            break;
                        // Opens FontSizeSlider on the title and position texts; this item is left
                        // out of the replay below because it changes no position text.
                        case R.id.font_size:
                            View popupMenuView = findViewById(R.id.menu_dots);
                            new FontSizeSlider(MapsforgeViewWaypoint3D.this,
                                    MapsforgeViewWaypoint3D.this, popupMenuView,
                                    (TextView) findViewById(R.id.waypoint_title),
                                    (TextView) findViewById(R.id.waypoint_position), null).
                                    showFontSizeDialog();
                            break;
                    }
                    // In case the user changed the position's display format,
                    // update the View
                    if (lastLocation != null && item.getItemId() != R.id.font_size) {
                        if (locationListener != null) {
                            // Replaying the last fix reruns LocationTracker, which rebuilds the
                            // distance, bearing and position text with the new setting.
                            locationListener.onLocationChanged(lastLocation);
                        }
                    }

                    return true;
                }
            };
            menu.setOnMenuItemClickListener(menuItemClickListener);
            dotsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.show();
                }
            });

            // Make a context menu for the map layer button
            registerForContextMenu(mapLayersButton);
            mapLayersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapLayersButton.showContextMenu();
                }
            });

            /*
            Instantiate a Dialog for the settings menu and configure it with
            the layout that contains its switches.
             */

            settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on every tap, and each switch takes its starting state
                    // from preferences or fields at that moment, so the dialog always reflects the
                    // current settings.
                    final Dialog dialog = new Dialog(MapsforgeViewWaypoint3D.this);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setContentView(R.layout.mapsforge_map_settings_dialog_layout);

                    dialog.setCancelable(true);

                    // Don't show magnetic control if there's no magnetometer.
                    if (!hasMagnetometer) {
                        View tmpview3 = (View) dialog.findViewById(R.id.switch_holder6);
                        tmpview3.setVisibility(View.GONE);
                    }

                    /*
                    Handle the map rotate switch
                     */
                    SwitchCompat mapRotateSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_map_rotates);
                    final TextView mapRotateSwitchTextRight = (TextView)dialog.findViewById(R.id.switch_map_rotates_text_right);
                    mapRotateSwitch.setTrackResource(R.drawable.switch_track);

                    // Reread so the switch reflects the stored orientation, not the value read
                    // when onCreate ran.
                    mapOrientation = prefs.getInt("map_orientation", 0);
                    if (mapOrientation == 1) {
                        mapRotateSwitch.setChecked(true);
                        mapRotateSwitchTextRight.setTextColor(Color.GREEN);
                    } else {
                        mapRotateSwitch.setChecked(false);
                        mapRotateSwitchTextRight.setTextColor(Color.rgb(0x75, 0x75, 0x75));
                    }

                    mapRotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Heading-up is stored both as map_orientation 1 and as
                            // orientation_pref heading_up, so both keys agree.
                            if (b) {
                                mapRotateSwitchTextRight.setTextColor(Color.GREEN);
                                prefs.edit().putInt("map_orientation", 1).commit();
                                prefs.edit().putString("orientation_pref", "heading_up").commit();
                                mapOrientation = 1;
                            } else {
                                // Set the map orientation back to 'north up' and
                                // reset the map rotation to 0
                                mapRotateSwitchTextRight.setTextColor(Color.rgb(0x75, 0x75, 0x75));
                                prefs.edit().putInt("map_orientation", 0).commit();
                                prefs.edit().putString("orientation_pref", "north_up").commit();
                                mapOrientation = 0;
                                if (map != null) {
                                    // Cancelling the animator first stops a running rotation from
                                    // overwriting the bearing reset that follows.
                                    map.animator().cancel();
                                    org.oscim.core.MapPosition labelOptions = map.getMapPosition();
                                    labelOptions.bearing = 0;
                                    map.setMapPosition(labelOptions);
                                    map.updateMap(true);
                                    if (compassNeedle != null) {
                                        compassNeedle.clearAnimation();
                                        compassNeedle.setRotation(0);
                                        needleRotation = 0;
                                    }
                                }
                            }
                        }
                    });

                    /*
                    Handle the measuring tool activation switch
                     */
                    SwitchCompat measuringToolSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_1);
                    measuringToolSwitch.setTrackResource(R.drawable.switch_track);
                    final TextView measuringToolSwitchTextRight= (TextView)dialog.findViewById(R.id.switch_measuring_tool_1_text_right);
                    if (measuringEnabled) {
                        measuringToolSwitch.setChecked(true);
                        measuringToolSwitchTextRight.setTextColor(Color.GREEN);
                    } else {
                        measuringToolSwitch.setChecked(false);
                        measuringToolSwitchTextRight.setTextColor(Color.rgb(0x75, 0x75, 0x75));
                    }

                    measuringToolSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Turning measuring on: rotation is enabled only long enough to reset
                            // tilt and rotation to a flat north-up view, then disabled so
                            // measuring gestures cannot rotate the map.
                            if (b) {
                                measuringToolSwitchTextRight.setTextColor(Color.GREEN);

                                View reticule = findViewById(R.id.reticule);
                                reticule.setVisibility(View.VISIBLE);
                                distanceReport.setVisibility(View.VISIBLE);
                                if (map != null) {
                                    // Prevent the main map's sensitivity to touches so that the map will not
                                    // move while in the middle of a measurement operation.
                                    map.getEventLayer().enableRotation(true);
                                    map.getMapPosition().setTilt(0.0F);
                                    map.viewport().setRotation(0.0F);
                                    map.updateMap(true);
                                    map.getEventLayer().enableRotation(false);
                                }
                                measuringEnabled = true;
                                // Only tool_set is written here; handleDrafting also writes
                                // map_drafting.
                                prefs.edit().putInt("tool_set", 1).commit();

                            } else {
                                measuringToolSwitchTextRight.setTextColor(Color.rgb(0x75, 0x75, 0x75));
                                // Turning measuring off removes the line from the map but keeps
                                // the layer object for the next measurement.
                                measuringEnabled = false;
                                if (map != null) {
                                    if (measureLine != null){
                                        map.layers().remove(measureLine);
                                    }
                                    // Allow the main map sensitivity to touches again.
                                    map.getEventLayer().enableRotation(true);
                                }
                                View reticule = findViewById(R.id.reticule);
                                reticule.setVisibility(View.INVISIBLE);
                                distanceReport.setVisibility(View.INVISIBLE);
                                prefs.edit().putInt("tool_set", 0).commit();
                            }
                        }
                    });

                    /*
                    Handle the magnetic control toggle switch
                     */
                    SwitchCompat magneticControlSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_controls);
                    magneticControlSwitch.setTrackResource(R.drawable.switch_track);
                    boolean magneticPref = prefs.getBoolean("magnetic_map_control", false);
                    if (magneticPref) {
                        magneticControlSwitch.setChecked(true);
                    }
                    magneticControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // The needle is reset first so neither compass mode starts from the
                            // rotation the other mode left.
                            magneticControl = b;
                            prefs.edit().putBoolean("magnetic_map_control", b).commit();
                            if (compassNeedle != null) {
                                compassNeedle.clearAnimation();
                                compassNeedle.setRotation(0);
                                needleRotation = 0;
                            }
                            if (b) {  // User wants magnetic control
                                if (rotationVectorSensor != null) {
                                    // Prefers the rotation-vector sensor at game rate; if it is
                                    // missing or registration fails, the accelerometer and
                                    // magnetometer are registered at UI rate instead.
                                    rotationVectorRegistered = sensorManager.registerListener(MapsforgeViewWaypoint3D.this,
                                            rotationVectorSensor,
                                            SensorManager.
                                                    SENSOR_DELAY_GAME);
                                }

                                if (!rotationVectorRegistered) {
                                    sensorManager.registerListener(MapsforgeViewWaypoint3D.this,
                                            accelerometer, SensorManager.SENSOR_DELAY_UI);
                                    sensorManager.registerListener(MapsforgeViewWaypoint3D.this,
                                            magnetometer, SensorManager.SENSOR_DELAY_UI);
                                }
                                if (!linearCompass.showing) {
                                    linearCompass.showing = true;
                                    animateCompass(true, false, 500);
                                }

                            } else {
                                sensorManager.unregisterListener(MapsforgeViewWaypoint3D.this);  //turns all sensors off
                                // Without sensor control the map bearing returns to 0, so the map
                                // is north-up again, and a visible compass strip fades out.
                                if (map != null) {
                                    org.oscim.core.MapPosition labelOptions = map.getMapPosition();
                                    labelOptions.setBearing(0.0F);
                                    map.setMapPosition(labelOptions);
                                    map.updateMap(true);

                                    if (linearCompass.showing) {
                                        animateCompass(false, false, 500);
                                    }
                                }
                            }

                        }
                    });

                    dialog.show();
                    // The dialog window background is made transparent after show(), so only the
                    // layout's own background is drawn.
                    Window window = dialog.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            });

            // Feed the starting position to the location listener
            if (myLat != 999 && myLng != 999) {
                Location tmplocation = new Location("GPS_WPN_IMMEDIATE");
                tmplocation.setLatitude(myLat);
                tmplocation.setLongitude(myLng);
                locationListener.onLocationChanged(tmplocation);
            }

            // Instantiate the auto-center radio buttons, and
            // handle clicks.
            RadioGroup autoCenterRBG = (RadioGroup) findViewById(R.id.auto_center_radio_group);
            // Only changes of the radio group update autoCenter.
            autoCenterRBG.setOnCheckedChangeListener((RadioGroup radioGroup, int i) -> {
                if (i == R.id.auto_center_on) {
                    autoCenter = true;
                } else {
                    autoCenter = false;
                }
            });
        } else {
            // The map could not be loaded for some reason, or it is corrupted.
            mapCorrupted = true;
            Intent intent = new Intent(this, ShowCorruptedMapMessageActivity.class);
            intent.putExtra("map_path", mapPath);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Centers the map on the user's GPS location
     *
     * @param v A View object. The button that caused this method to be invoked.
     */
    public void centerMap(View v) {
        // Does nothing without a map or without a fix.
        if (map == null || myLng == 999 || myLat == 999) {
            return;
        } else {
            org.oscim.core.GeoPoint mapPoint = new org.oscim.core.GeoPoint(myLat, myLng);
            // Pushes lastUpdateTime 550 ms ahead, so sensor and GPS arrow updates pause until
            // about 1050 ms from now while the 300 ms pan runs undisturbed.
            lastUpdateTime = SystemClock.elapsedRealtime() + 550;
            map.animator().animateTo(300, mapPoint);
        }
    }

    /**
     * Shows the controls on touch and, in measuring mode, updates the measuring
     * line and the distance text.
     *
     * @param motionEvent A MotionEvent object representing a generic touch event
     * @return Always returns false
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The superclass dispatches to the views first, so the map still pans; its result is
        // discarded and false is returned in every case.
        super.dispatchTouchEvent(motionEvent);
            handleTouch(motionEvent);

            // Only moves update the measuring line; downs and ups only drive the fading of the
            // controls in handleTouch.
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // Handle measuring line
                if (!measuringEnabled) {
                    return false;
                }
                if (map == null) {
                    return false;
                }
                if (myLat == 999 || myLng == 999) {
                    return false;
                }
                if (measureLine == null) {
                    return false;
                }
                // Raw screen coordinates; the line is recomputed only after a move larger than a
                // quarter of touchThreshold, e.g. more than 0.75 px when 1 dp is 3 px.
                float yy = motionEvent.getRawY();
                float xx = motionEvent.getRawX();
                if (Math.abs(previousTouchX - xx) > touchThreshold / 4
                        || Math.abs(previousTouchY - yy) > touchThreshold / 4) {
                    previousTouchX = xx;
                    previousTouchY = yy;

                    // The measured point is the current map center, which follows the user's
                    // panning.
                    org.oscim.core.GeoPoint mapCenter = getMapCenter();
                    org.oscim.core.GeoPoint myPos = new org.oscim.core.GeoPoint(myLat, myLng);
                    if (measuringEnabled) {
                        routePoints.clear();
                        routePoints.add(myPos);
                        routePoints.add(mapCenter);

                        measureLine.setPoints(routePoints);
                        // The layer is added on the first qualifying move and simply updated
                        // afterwards.
                        if (!map.layers().contains(measureLine)) {
                            map.layers().add(measureLine);
                        }
                    }

                    // Great-circle distance in meters and rounded initial bearing from the user to
                    // the map center.
                    double distance = GeoMath.distanceMeters(myLat, myLng, mapCenter.getLatitude(), mapCenter.getLongitude());
                    int bearing = (int) Math.round(GeoMath.bearingDegrees(myLat, myLng, mapCenter.getLatitude(), mapCenter.getLongitude()));


                    // Two decimals in the chosen unit: 12345 m gives round(1234.5)/100 = 12.35 km,
                    // 767.08 rounded to 7.67 mi with factor .000621371, or 666.58 rounded to 6.67
                    // M with factor .000539957.
                    if (unitPref.equals("S.I.")) {
                        distanceReport.setText(Math.round(distance * 100 / 1000) / (double) 100 + " km" + "\n" + bearing + "\u00b0");
                    } else if (unitPref.equals("U.S.")) {
                        distanceReport.setText(Math.round(distance * .000621371 * 100.00) / (double) 100 + " mi" + "\n" + bearing + "\u00b0");
                    } else {
                        distanceReport.setText(Math.round(distance * .000539957 * 100.00) / (double) 100 + " M" + "\n" + bearing + "\u00b0");
                    }
                }
            }
        return false;
    }

    /**
     * Handles widget interactions for the Drafting button and activates or
     * deactivates the measuring tool.
     *
     * @param v A View object. The drafting button.
     */
    public void handleDrafting(View v) {
        // The drafting button's tag carries its state, drafting_on or drafting_off, and each click
        // flips the tag and swaps the image to match.
        String isOn = (String) v.getTag();
        ImageView myImageView = (ImageView) v;
        View reticule = findViewById(R.id.reticule);
        TextView googleMapMessage = (TextView)findViewById(R.id.map_message);
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // Turning off removes the line, hides the reticule and readout, restores the position
        // message and map rotation, and writes both measuring preferences as off.
        if (isOn.equals("drafting_on")) {
            v.setTag("drafting_off");
            measuringEnabled = false;
            myImageView.setImageResource(R.drawable.compass_drafting_off);
            removeMeasureLine();
            reticule.setVisibility(View.INVISIBLE);
            prefs.edit().putBoolean("map_drafting", false).commit();
            prefs.edit().putInt("tool_set", 0).commit();
            googleMapMessage.setText(getString(R.string.your_current_position));
            if (distanceReport != null) {
                distanceReport.setText("");
                distanceReport.setVisibility(View.INVISIBLE);
            }
            // Allow the main map to be touched
            if (map != null) {
                map.getEventLayer().enableRotation(true);
            }
        } else {
            // Turning on flattens and un-rotates the map as the settings switch does, then draws
            // the line from the fix to the map center at once instead of waiting for a move.
            v.setTag("drafting_on");
            measuringEnabled = true;
            googleMapMessage.setText("");
            // Prevent the main map's sensitivity to touches so that the map will not
            // move while in the middle of a measurement operation.
            if (map != null) {
                map.getEventLayer().enableRotation(true);
                map.getMapPosition().setTilt(0.0F);
                map.viewport().setRotation(0.0F);
                map.updateMap(true);
                map.getEventLayer().enableRotation(false);
            }
            myImageView.setImageResource(R.drawable.compass_drafting);
            reticule.setVisibility(View.VISIBLE);
            if (distanceReport != null) {
                distanceReport.setVisibility(View.VISIBLE);
            }
            prefs.edit().putBoolean("map_drafting", true).commit();
            prefs.edit().putInt("tool_set", 1).commit();
            org.oscim.core.GeoPoint myPos = null;
            // Without a fix myPos stays null and no line is drawn; updateDistanceText at the end
            // checks for a fix itself.
            if (myLat != 999) {
                myPos = new org.oscim.core.GeoPoint(myLat, myLng);
            }
            if (map == null) return;
            org.oscim.map.Layers oList = map.layers();
            if (myPos != null && oList != null && measureLine != null) {
                org.oscim.core.GeoPoint mapCenter = getMapCenter();
                List<org.oscim.core.GeoPoint> routePoints = new ArrayList<>();
                // A fresh list is used, so the layer's own point list is left untouched.
                if (routePoints == null) {
                    routePoints = new ArrayList<>();
                }
                routePoints.clear();
                routePoints.add(myPos);
                routePoints.add(mapCenter);
                measureLine.setPoints(routePoints);
                if (!oList.contains(measureLine)) {
                    oList.add(measureLine);
                }
            }
            updateDistanceText();
        }
    }

    /**
     * Handles widget interactions for the rotate screen (portrait or landscape) button.
     *
     * @param v A View object. The screen rotation button.
     */
    public void handleRotation(View v) {
        ImageView myImageView = (ImageView) v;
        String isOn = (String) myImageView.getTag();

        // Display rotations 0 and 180 count as portrait (mode 0); 90 and 270 count as landscape
        // (mode 90).
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int mode = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                mode = 0;
                break;
            case Surface.ROTATION_90:
                mode = 90;
                break;
            default:
                mode = 90;
        }

        switch (mode) {
            case 0:
                // In portrait, locking always requests normal portrait, even when the display is
                // at ROTATION_180; unlocking hands orientation back to the sensor.
                if (isOn.equals("allow_rotation")) {
                    v.setTag("dont_allow_rotation");
                    myImageView.setImageResource(R.drawable.dont_rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    v.setTag("allow_rotation");
                    myImageView.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
            case 90:
                if (isOn.equals("allow_rotation")) {
                    v.setTag("dont_allow_rotation");
                    myImageView.setImageResource(R.drawable.dont_rotate_screen);
                    // A landscape lock keeps the side the device is on: ROTATION_90 gives
                    // landscape and ROTATION_270 reverse landscape.
                    switch (rotation) {
                        case Surface.ROTATION_90:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case Surface.ROTATION_270:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                } else {
                    v.setTag("allow_rotation");
                    myImageView.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
        }
    }

    /**
     * Cancels pending tasks and releases the map view.
     */
    @Override
    protected void onDestroy() {
        // After a corrupted-map exit the tasks, handler and database below were never set up, so
        // only the superclass runs.
        if (mapCorrupted) {
            super.onDestroy();
            return;
        }
        // Cancel all pending tasks
        if (markerLoadTask != null) {
            markerLoadTask.cancel(true);
        }
        if (waypointLoadTask != null) {
            waypointLoadTask.cancel(true);
        }
        if (addTrailDialog != null) {
            // Any open trails dialog gets its dismissed flag set, the same way showHideTrails
            // retires an older dialog.
            addTrailDialog.dismissed = true;
        }
        if (handler != null && controlsFadeTask != null) {
            // Removing the pending fade keeps ControlsFadeTask from being run after the views are
            // torn down.
            handler.removeCallbacks(controlsFadeTask);
        }
        // Closes the shared connection used by MarkerLoader and onPostCreate; WaypointLoadTask
        // opens and closes its own.
        if (database != null && database.isOpen()) {
            database.close();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Removes the waypoint loading progress view on back, if it is showing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the waypoint loading progress is showing, the first back press only removes that
        // view and is consumed; the next back press gets the default handling. The loading itself
        // keeps running.
        if (keyCode == KeyEvent.KEYCODE_BACK && loadingLayout != null) {
            ((ViewGroup) findViewById(R.id.root)).removeView(loadingLayout);
            loadingLayout = null;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Overridden method CallSuper for housekeeping chores
     */
    @Override
    protected void onPause() {
        // The superclass is paused first; a corrupted-map exit has nothing registered, so it
        // returns here.
        super.onPause();
        if (mapCorrupted) {
            return;
        }
        if (mapView != null) {
            mapView.onPause();
        }
        // Removes every sensor registration of this activity at once; onResume registers again as
        // needed.
        sensorManager.unregisterListener(this);

        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Runs after onCreate and state restore, and uses the saved bundle to rebuild what is slow to
     * load: the saved waypoint markers and every trail that was on the map.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mapCorrupted) {
            return;
        }

        View linearCompass = findViewById(R.id.linear_container);
        int rotation = display.getRotation();
        // The linear compass strip is hidden whenever the display is in landscape.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            linearCompass.setVisibility(View.GONE);
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("showMarkers", false)) {
                // showOnFinish true puts the markers on the map as soon as loading ends and marks
                // the button as showing.
                markerLoadTask = new MarkerLoader(this, true);
                markerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            addedTrails = savedInstanceState.getStringArrayList("addedTrails");
            if (addedTrails != null && addedTrails.size() > 0) {
                // The shared connection is opened first; each WaypointLoadTask still opens its
                // own.
                if (database == null || !database.isOpen()) {
                    database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
                }
                // One task per trail runs on the thread pool, so trails may finish in any order;
                // waypointLoadTask keeps only the last one started.
                for (String tmpFilename : addedTrails) {
                    waypointLoadTask = new WaypointLoadTask(this, tmpFilename);
                    waypointLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Overridden method CallSuper for housekeeping chores
     */
    @Override
    protected void onResume() {
        // Rereads every preference another screen may have changed, resumes the map, restarts GPS
        // and, when magnetic control is on, the compass sensors.
        super.onResume();
        if (mapCorrupted) {
            return;
        }

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        unitPref = prefs.getString("unit_pref", "U.S.");
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");

        prefs.getBoolean("n_s_pref", false);

        // Read the map orientation preference.
        mapOrientation = prefs.getInt("map_orientation", 0);

        if (mapView != null) {
            mapView.onResume();
        }

        // Set gps sampling frequency in milliseconds
        samplingFrequency = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref", "1000"));

        // Show the controls when we resume
        MotionEvent motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                0, 0, 0);
        // A synthetic ACTION_DOWN runs the normal show-and-fade path; it brings the controls back
        // only if the last real down was more than 2750 ms ago.
        handleTouch(motionEvent);
        motionEvent.recycle();

        // Register the locationListener with the system's locationService
        try {
            // A minimum distance of 0 asks for updates by time alone; any exception, such as from
            // a missing location permission, is caught and leaves the screen without live fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, samplingFrequency, 0, locationListener);
        } catch (Exception e) {
            // We won't be able to get the location
        }

        measuringEnabled = prefs.getInt("tool_set", 0) == 1 ? true : false;
        if (!measuringEnabled) {
            View reticule = findViewById(R.id.reticule);
            reticule.setVisibility(View.GONE);
        }

        // Resume regular compass functionality
        magneticControl = prefs.getBoolean("magnetic_map_control", false);
        // Register the compass sensors if magnetic control is on
        boolean m = false;
        // Same registration order as the settings switch; m records whether the magnetometer
        // registered on the fallback path.
        if (magneticControl) {
            if (rotationVectorSensor != null) {
                rotationVectorRegistered = sensorManager.registerListener(MapsforgeViewWaypoint3D.this,
                        rotationVectorSensor,
                        SensorManager.
                                SENSOR_DELAY_GAME);
            }

            if (!rotationVectorRegistered) {
                sensorManager.registerListener(MapsforgeViewWaypoint3D.this,
                        accelerometer, SensorManager.SENSOR_DELAY_UI);
                m = sensorManager.registerListener(MapsforgeViewWaypoint3D.this,
                        magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // If neither the rotation vector nor the magnetometer registered, magnetic control is
        // turned off for this session without changing the stored preference. When the rotation
        // vector registered, m stays false but the first test already fails, so control stays on.
        if (!rotationVectorRegistered && !m) {
            this.magneticControl = false;
        }

        if (!this.magneticControl) {
            // Without magnetic control the compass strip fades out over 1.5 s; LocationTracker
            // fades it back in when a fix carries a bearing.
            animateCompass(false, false, 1500);
        }

        firstTime = false;
    }

    /**
     * Saves the currently set zoom level and map state
     *
     * @param savedInstanceState A Bundle object containing the activity's previous state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys match those read in onCreate and onPostCreate; nothing is saved when there is no
        // map.
        if (map != null) {
            savedInstanceState.putDouble("zoom_level", map.getMapPosition().getZoom());
            savedInstanceState.putBoolean("notOnMapMessage", showNotOnMapMessage);
            savedInstanceState.putBoolean("firstTime", firstTime);
            // Also refreshes the initialCenter field as a side effect.
            initialCenter = getMapCenter();
            savedInstanceState.putDouble("centerLat", initialCenter.getLatitude());
            savedInstanceState.putDouble("centerLng", initialCenter.getLongitude());
            savedInstanceState.putBoolean("autoCenterOn", autoCenter);
            // Marker visibility is read from the button tag, which showHideMarkers and
            // MarkerLoader keep as showing or hiding.
            savedInstanceState.putBoolean("showMarkers", ((String)findViewById(R.id.show_hide_markers_button).
                    getTag()).equals("showing"));
            if (addedTrails != null) {
                savedInstanceState.putStringArrayList("addedTrails", addedTrails);
            }
        }
    }

    /**
     * Updates the compass and the map heading from the orientation sensors.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Turns each sensor sample into a compass heading in degrees, moves the position arrow at
        // most about once a second, turns the needle and feeds the linear compass. The
        // rotation-vector path is used whenever that sensor is registered; otherwise accelerometer
        // and magnetometer samples are filtered and combined below.
        if (map == null) return;
        if (linearCompass == null) return;
        if (!magneticControl) return;
        if (display == null) return;
        // Computed once, at the first sample after a fix with an altitude, and rounded to whole
        // degrees; e.g. a field declination of 12.6 becomes 13, which is then added to every
        // magnetic heading.
        if (!declinationComputed && altitude != -999 && myLat != 999 && myLng != 999) {
            long date = new Date().getTime();
            geomagneticField = new GeomagneticField((float) myLat,
                    (float) myLng, altitude, date);
            declination = Math.round(geomagneticField.getDeclination());
            declinationComputed = true;
        }

        if (rotationVectorSensor != null && rotationVectorRegistered) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // The values are copied because the sensor framework may reuse the event object
                // and its array for later samples.
                rotationValues = event.values.clone();
            }

            if (rotationValues != null) {
                // 16-element (4x4) matrices, a form that getRotationMatrixFromVector,
                // remapCoordinateSystem and getOrientation all accept.
                float[] rMat = new float[16];
                float[] rMatm = new float[16];
                float[] orientation = new float[3];

                SensorManager.getRotationMatrixFromVector(rMat, rotationValues);
                int rotation = display.getRotation();
                // Remaps the device axes to the current screen rotation so the azimuth follows the
                // top edge of the screen rather than the device's natural orientation.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        rMatm = rMat.clone();
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rMat, SensorManager.AXIS_Y,
                                SensorManager.AXIS_MINUS_X, rMatm);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rMat, SensorManager.AXIS_MINUS_X,
                                SensorManager.AXIS_MINUS_Y, rMatm);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rMat, SensorManager.AXIS_MINUS_Y,
                                SensorManager.AXIS_X, rMatm);
                }
                SensorManager.getOrientation(rMatm, orientation);
                // getOrientation gives the azimuth in radians from -pi to pi; negative values are
                // wrapped, e.g. -0.5 rad is -28.65 degrees and becomes 331.35.
                if (orientation[0] >= 0) {
                    headingHistory[1] = orientation[0] * 57.29578f;  // conversion from radians to degrees
                } else {
                    headingHistory[1] = 360 + orientation[0] * 57.29578f;
                }

                float headingDegrees = 0;

                // In north-up mode the needle is held at 0 and only the arrow receives the
                // heading.
                if (mapOrientation == 0) {  // north-up mode
                    if (headingMode.equals("trueheading") && myLat != 999) {
                        // Apply magnetic declination to the magnetic heading, which yields the true
                        // heading
                        headingDegrees = headingHistory[1] + declination;

                        // Shares the lastUpdateTime throttle with the GPS path, so the arrow is
                        // repositioned at most about once a second from either source.
                        if (SystemClock.elapsedRealtime() - lastUpdateTime >= 500) {
                            if (hereMarker != null) {
                                hereMarker.positionArrow(
                                        map, mapOrientation, myLat, myLng,
                                        headingDegrees, heading, true, autoCenter);
                            }
                            lastUpdateTime = SystemClock.elapsedRealtime() + 500;
                        }
                        // heading is assigned after the call, so positionArrow receives the
                        // previous heading beside the new one.
                        heading = headingDegrees;

                        // Set the compass needle to 0 rotation
                        if (compassNeedle != null) {
                            compassNeedle.setRotation(0);
                            needleRotation = 0;
                        }
                    }
                } else if (map != null) {   // heading-up mode
                    // Heading-up: the needle is set to the negative heading, e.g. a heading of 30
                    // degrees shows the needle at -30.
                    if (this.headingMode.equals("trueheading") && myLat != 999) {
                        // Apply magnetic declination to the magnetic heading, which yields the true
                        // heading
                        headingDegrees = headingHistory[1] + declination;

                        if (SystemClock.elapsedRealtime() - lastUpdateTime >= 500) {
                            if (hereMarker != null) {
                                hereMarker.positionArrow(
                                        map, mapOrientation, myLat, myLng,
                                        headingDegrees, heading, true, autoCenter);
                            }
                            lastUpdateTime = SystemClock.elapsedRealtime() + 500;
                        }
                        // Rotate the compass needle by the heading
                        // but in the reverse direction
                        if (compassNeedle != null) {
                            compassNeedle.setRotation(-1 * headingDegrees);
                            needleRotation = headingDegrees;
                        }
                    }
                }
                // If no true heading was computed, because there is no fix or headingMode is not
                // trueheading, headingDegrees stays 0 and the linear compass shows 0.
                linearCompass.setDirection(headingDegrees, 0);
                headingHistory[0] = headingHistory[1];
            }
            // Returning keeps rotation-vector samples out of the fallback path below.
            return;
        }
        // Each sensor feeds its own filtered array, so one sample updates only one of the two.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {  //low-pass filter
            accelValues = lowPassFilter(event.values.clone(), accelValues);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {  //low-pass filter
            magValues = lowPassFilter(event.values.clone(), magValues);
        }

        if (accelValues != null && magValues != null) {
            float[] rMat = new float[9];
            float[] iMat = new float[9];
            float[] rMatm = new float[9];
            float[] orientation = new float[3];
            // getRotationMatrix returns false when the readings cannot produce a matrix, for
            // example in free fall, and such a sample is skipped.
            if (SensorManager.getRotationMatrix(rMat, iMat, accelValues, magValues)) {
                int rotation = display.getRotation();
                switch (rotation) {
                    case Surface.ROTATION_0:
                        rMatm = rMat.clone();
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rMat, SensorManager.AXIS_Y,
                                SensorManager.AXIS_MINUS_X, rMatm);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rMat, SensorManager.AXIS_MINUS_X,
                                SensorManager.AXIS_MINUS_Y, rMatm);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rMat, SensorManager.AXIS_MINUS_Y,
                                SensorManager.AXIS_X, rMatm);
                        break;
                }
                SensorManager.getOrientation(rMatm, orientation);
                // Here the azimuth stays in radians and is wrapped by 2 pi: -1.0 becomes 5.283,
                // which converts to 302.7 degrees below before the declination is added.
                headingHistory[1] = orientation[0];
                if (headingHistory[1] < 0) {
                    headingHistory[1] = (float) (headingHistory[1] + 2 * Math.PI);
                }
                float headingDegrees = 0;

                if (mapOrientation == 0) {  // north-up mode
                    if (headingMode.equals("trueheading") && myLat != 999) {
                        // Apply magnetic declination to the magnetic heading, which yields the true
                        // heading
                        headingDegrees = (float) (headingHistory[1] * 180 / Math.PI + (double) declination);

                        if (SystemClock.elapsedRealtime() - lastUpdateTime >= 500) {
                            // hereMarker is set in onCreate's map branch, before onResume can
                            // register any sensor.
                            hereMarker.positionArrow(
                                    map, mapOrientation, myLat, myLng,
                                    headingDegrees, heading, true, autoCenter);
                            lastUpdateTime = SystemClock.elapsedRealtime() + 500;
                        }
                        heading = headingDegrees;

                        // Set the compass needle to 0 rotation
                        if (compassNeedle != null) {
                            compassNeedle.setRotation(0);
                            needleRotation = 0;
                        }
                    }
                } else if (map != null) {   // heading-up mode
                    if (headingMode.equals("trueheading") && myLat != 999) {
                        // Apply magnetic declination to the magnetic heading, which yields the true
                        // heading
                        headingDegrees = (float) (headingHistory[1] * 180 / Math.PI + (double) declination);

                        if (SystemClock.elapsedRealtime() - lastUpdateTime >= 500) {
                            hereMarker.positionArrow(
                                    map, mapOrientation, myLat, myLng,
                                    headingDegrees, heading, true, autoCenter);
                            lastUpdateTime = SystemClock.elapsedRealtime() + 500;
                        }

                        // Rotate the compass needle by the heading
                        // but in the reverse direction
                        if (compassNeedle != null) {
                            compassNeedle.setRotation(-1 * headingDegrees);
                            needleRotation = headingDegrees;
                        }
                    }
                }
                linearCompass.setDirection(headingDegrees, 0);
                headingHistory[0] = headingHistory[1];
            }
        }
    }

    /**
     * This method is part of an interface and cannot be ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * This method is part of an interface and cannot be ignored.
     */
    @Override
    public void onMarkerAdded(com.google.android.gms.maps.model.Polyline marker) {
    }

    /**
     * Overridden method CallSuper for housekeeping chores
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Handles widget interactions for the marker visibility button
     *
     * @param view A view object. The marker visibility button.
     */
    public void showHideMarkers(View view) {
        // The button tag holds the state: hiding means the markers are off and this click shows
        // them.
        if (map == null) return;
        String isOn = (String) view.getTag();

        if (isOn.equals("hiding")) {   // Markers are not showing
            // The first show loads from the database in the background; later shows reuse the
            // stored layer.
            if (markerLayer == null) {
                markerLoadTask = new MarkerLoader(this, true);
                markerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (!map.layers().contains(markerLayer)) {
                    map.layers().add(markerLayer);
                }
            }
            view.setTag("showing"); // the next touch will cause the markers to be removed.
        } else {                                // Markers are showing
            if (markerLayer != null) {
                map.layers().remove(markerLayer);
            }
            // Hiding also removes any waypoint bubbles opened by tapping a saved marker.
            removeMarkerLayers();
            view.setTag("hiding");
        }
        map.updateMap(true);
    }

    public void showHideTrails(View view) {
        if (map == null) return;
        // An older dialog still referenced gets its dismissed flag before the new one replaces it;
        // the dismiss listener clears the field so onDestroy does not touch a closed dialog.
        if (addTrailDialog != null) {
            addTrailDialog.dismissed = true;
        }
        addTrailDialog = new TrailsDialog(this, map);
        addTrailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                addTrailDialog = null;
            }
        });
        addTrailDialog.show();
    }

    public void showInfoToast(View view) {
        int xOffset = 0;
        int yOffset = 0;
        String text = "";
        int gravity = Gravity.NO_GRAVITY;

        // Default placement: horizontally centered near the top, 32 dp across and 4 dp below the
        // top of the map container.
        xOffset = DensityUtil.dpToPx(32f, this);
        yOffset = findViewById(R.id.map_container).
                getTop() + DensityUtil.dpToPx(4f, this);
        gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Each known view gets its own label; the compass label appears only while the strip is
        // showing, and the waypoint label only after a fix.
        switch (view.getId()) {
            case R.id.linear_compass_bevel:
                if (!linearCompass.showing) return;
                text = getString(R.string.direction_of_travel).toUpperCase();
                gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case R.id.waypoint_position:
                if (myLat == 999 || myLng == 999) {
                    return;
                } else {
                    yOffset = DensityUtil.dpToPx(36f, this);
                    xOffset = 0;
                }
                text = (waypointName + " " + getString(R.string.coordinates)).toUpperCase();
                break;
            case R.id.north_indicator:
                text = getString(R.string.map_orientation).toUpperCase();
                xOffset = 0;
                break;
            // Any other view shows an empty toast with no gravity.
            default:
                text = "";
                gravity = Gravity.NO_GRAVITY;
                break;
        }
        Toast toast = Toast.makeText(this, text,
                Toast.LENGTH_LONG);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }
    public void zoomIn(View view) {
        if (map == null) return;
        // Steps one zoom level up from the current value, so a fractional zoom such as 14.6
        // becomes 15.6.
        double zoomLevel = map.getMapPosition().getZoom();
        org.oscim.core.MapPosition labelOptions = map.getMapPosition();
        labelOptions.setZoom(zoomLevel + 1);
        map.setMapPosition(labelOptions);
    }
    public void zoomOut(View view) {
        if (map == null) return;
        double zoomLevel = map.getMapPosition().getZoom();
        // Only an exact zoom of 0 is treated as the lower limit.
        if (zoomLevel == 0) {
            // We are at the zoom limit
        } else {
            org.oscim.core.MapPosition labelOptions = map.getMapPosition();
            labelOptions.setZoom(zoomLevel - 1);
            map.setMapPosition(labelOptions);
        }
    }

    public org.oscim.core.GeoPoint getMapCenter() {
        // Reads a fresh MapPosition on each call; callers check that map is not null first.
        return this.map.getMapPosition().getGeoPoint();
    }

    /**
     * Creates a context menu to display map options for user to switch maps
     *
     * @param menu the actual Menu
     * @param v the View that was pressed
     * @param menuInfo information about the menu to be returned
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the map-type menu from resources, appends an mbtiles entry when such files exist,
        // and sets a custom title view.
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mapsforge_menu_3d, menu);

        if (hasMbtilesFiles()) {
            // Uses the same id that onContextItemSelected matches for the mbtiles choice; order
            // menu.size() - 1 places it among the last entries.
            menu.add(0, 8540186, menu.size() - 1, getString(R.string.mbTiles));
        }

        // Prepare the context menu title
        LayoutInflater inflater2 = getLayoutInflater();
        View titleView = inflater2.inflate(R.layout.context_menu_title_layout, null);
        ((TextView)titleView.findViewById(R.id.title)).setText(R.string.select_map_type);
        menu.setHeaderView(titleView);
    }

    /**
     * Handles context menu item selection
     *
     * @param item the MenuItem object that represents the user's selection
     * @return the result of the superclass handler
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every map source other than this vector map stores map_pref, hands the waypoint, user
        // position, zoom and auto-center to another activity and finishes this one; the three
        // style items re-theme this map in place.
        int id = item.getItemId();
        // The current zoom truncated to an int, e.g. 14.7 gives 14; 3 is used only when there is
        // no map.
        int tmpZoomLevel = 3;
        if (map != null) {
            tmpZoomLevel = (int) map.getMapPosition().getZoom();
        }
        switch (id) {
            // The cycle, openstreetmap, USGS, hike-bike, atlas, satellite, chart and toporama
            // choices all open OsmdroidViewWaypointII with identical extras and differ only in the
            // stored map_pref.
            case R.id.topo_map:
                prefs.edit().putString("map_pref", "cycle").commit();
                Bundle bundle2 = new Bundle();
                bundle2.putDouble("latitude", waypointLat);
                bundle2.putDouble("longitude", waypointLng);
                bundle2.putDouble("myLat", myLat);
                bundle2.putDouble("myLng", myLng);
                bundle2.putString("name", waypointName);
                bundle2.putInt("zoom_level", tmpZoomLevel);
                bundle2.putBoolean("autoCenterOn", autoCenter);
                Intent intent2 = new Intent(this, OsmdroidViewWaypointII.class);
                intent2.putExtras(bundle2);
                startActivity(intent2);
                finish();
                break;
            case R.id.osm_map:
                prefs.edit().putString("map_pref", "openstreetmap").commit();
                Bundle bundle23 = new Bundle();
                bundle23.putDouble("latitude", waypointLat);
                bundle23.putDouble("longitude", waypointLng);
                bundle23.putDouble("myLat", myLat);
                bundle23.putDouble("myLng", myLng);
                bundle23.putString("name", waypointName);
                bundle23.putInt("zoom_level", tmpZoomLevel);
                bundle23.putBoolean("autoCenterOn", autoCenter);
                Intent intent23 = new Intent(this, OsmdroidViewWaypointII.class);
                intent23.putExtras(bundle23);
                startActivity(intent23);
                finish();
                break;
            case R.id.usgstopo:
                prefs.edit().putString("map_pref", "usgstopo").commit();
                Bundle bundle5 = new Bundle();
                bundle5.putDouble("latitude", waypointLat);
                bundle5.putDouble("longitude", waypointLng);
                bundle5.putDouble("myLat", myLat);
                bundle5.putDouble("myLng", myLng);
                bundle5.putString("name", waypointName);
                bundle5.putInt("zoom_level", tmpZoomLevel);
                bundle5.putBoolean("autoCenterOn", autoCenter);
                Intent intent5 = new Intent(this, OsmdroidViewWaypointII.class);
                intent5.putExtras(bundle5);
                startActivity(intent5);
                finish();
                break;
            case R.id.usgstopoimagery:
                prefs.edit().putString("map_pref", "usgstopoimagery").commit();
                Bundle bundle6 = new Bundle();
                bundle6.putDouble("latitude", waypointLat);
                bundle6.putDouble("longitude", waypointLng);
                bundle6.putDouble("myLat", myLat);
                bundle6.putDouble("myLng", myLng);
                bundle6.putString("name", waypointName);
                bundle6.putInt("zoom_level", tmpZoomLevel);
                bundle6.putBoolean("autoCenterOn", autoCenter);
                Intent intent6 = new Intent(this, OsmdroidViewWaypointII.class);
                intent6.putExtras(bundle6);
                startActivity(intent6);
                finish();
                break;
            case R.id.hikebike:
                prefs.edit().putString("map_pref", "hikebike").commit();
                Bundle bundle_hb = new Bundle();
                bundle_hb.putDouble("latitude", waypointLat);
                bundle_hb.putDouble("longitude", waypointLng);
                bundle_hb.putDouble("myLat", myLat);
                bundle_hb.putDouble("myLng", myLng);
                bundle_hb.putString("name", waypointName);
                bundle_hb.putInt("zoom_level", tmpZoomLevel);
                bundle_hb.putBoolean("autoCenterOn", autoCenter);
                Intent intent_hb = new Intent(this, OsmdroidViewWaypointII.class);
                intent_hb.putExtras(bundle_hb);
                startActivity(intent_hb);
                finish();
                break;
            case R.id.worldatlas:
                prefs.edit().putString("map_pref", "worldatlas").commit();
                Bundle bundle_wa = new Bundle();
                bundle_wa.putDouble("latitude", waypointLat);
                bundle_wa.putDouble("longitude", waypointLng);
                bundle_wa.putDouble("myLat", myLat);
                bundle_wa.putDouble("myLng", myLng);
                bundle_wa.putString("name", waypointName);
                bundle_wa.putInt("zoom_level", tmpZoomLevel);
                bundle_wa.putBoolean("autoCenterOn", autoCenter);
                Intent intent_wa = new Intent(this, OsmdroidViewWaypointII.class);
                intent_wa.putExtras(bundle_wa);
                startActivity(intent_wa);
                finish();
                break;
            case R.id.nasasatellite:
                prefs.edit().putString("map_pref", "nasasatellite").commit();
                Bundle bundle_ns = new Bundle();
                bundle_ns.putDouble("latitude", waypointLat);
                bundle_ns.putDouble("longitude", waypointLng);
                bundle_ns.putDouble("myLat", myLat);
                bundle_ns.putDouble("myLng", myLng);
                bundle_ns.putString("name", waypointName);
                bundle_ns.putInt("zoom_level", tmpZoomLevel);
                bundle_ns.putBoolean("autoCenterOn", autoCenter);
                Intent intent_ns = new Intent(this, OsmdroidViewWaypointII.class);
                intent_ns.putExtras(bundle_ns);
                startActivity(intent_ns);
                finish();
                break;
            case R.id.nat_geo:
                prefs.edit().putString("map_pref", "nat_geo").commit();
                Bundle bundle_ng = new Bundle();
                bundle_ng.putDouble("latitude", waypointLat);
                bundle_ng.putDouble("longitude", waypointLng);
                bundle_ng.putDouble("myLat", myLat);
                bundle_ng.putDouble("myLng", myLng);
                bundle_ng.putString("name", waypointName);
                bundle_ng.putInt("zoom_level", tmpZoomLevel);
                bundle_ng.putBoolean("autoCenterOn", autoCenter);
                Intent intent_ng = new Intent(this, OsmdroidViewWaypointII.class);
                intent_ng.putExtras(bundle_ng);
                startActivity(intent_ng);
                finish();
                break;
            case R.id.operational_charts:
                prefs.edit().putString("map_pref", "operational_charts").commit();
                Bundle bundle_oc = new Bundle();
                bundle_oc.putDouble("latitude", waypointLat);
                bundle_oc.putDouble("longitude", waypointLng);
                bundle_oc.putDouble("myLat", myLat);
                bundle_oc.putDouble("myLng", myLng);
                bundle_oc.putString("name", waypointName);
                bundle_oc.putInt("zoom_level", tmpZoomLevel);
                bundle_oc.putBoolean("autoCenterOn", autoCenter);
                Intent intent_oc = new Intent(this, OsmdroidViewWaypointII.class);
                intent_oc.putExtras(bundle_oc);
                startActivity(intent_oc);
                finish();
                break;
            case R.id.noaa_nautical_charts:
                prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
                Bundle bundle_nnc = new Bundle();
                bundle_nnc.putDouble("latitude", waypointLat);
                bundle_nnc.putDouble("longitude", waypointLng);
                bundle_nnc.putDouble("myLat", myLat);
                bundle_nnc.putDouble("myLng", myLng);
                bundle_nnc.putString("name", waypointName);
                bundle_nnc.putInt("zoom_level", tmpZoomLevel);
                bundle_nnc.putBoolean("autoCenterOn", autoCenter);
                Intent intent_nnc = new Intent(this, OsmdroidViewWaypointII.class);
                intent_nnc.putExtras(bundle_nnc);
                startActivity(intent_nnc);
                finish();
                break;
            case R.id.noaa_nautical_charts_enc:
                prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
                Bundle bundle_nncenc = new Bundle();
                bundle_nncenc.putDouble("latitude", waypointLat);
                bundle_nncenc.putDouble("longitude", waypointLng);
                bundle_nncenc.putDouble("myLat", myLat);
                bundle_nncenc.putDouble("myLng", myLng);
                bundle_nncenc.putString("name", waypointName);
                bundle_nncenc.putInt("zoom_level", tmpZoomLevel);
                bundle_nncenc.putBoolean("autoCenterOn", autoCenter);
                Intent intent_nncenc = new Intent(this, OsmdroidViewWaypointII.class);
                intent_nncenc.putExtras(bundle_nncenc);
                startActivity(intent_nncenc);
                finish();
                break;
            case R.id.google_maps:
                prefs.edit().putString("map_pref", "googlemap").commit();
                // The google_maps choice opens ViewWaypointII at a fixed zoom of 8 rather than the
                // current zoom.
                Intent intent26 = new Intent(this, ViewWaypointII.class);
                Bundle bundle26 = new Bundle();
                bundle26.putInt("zoom_level", 8);
                bundle26.putBoolean("autoCenterOn", autoCenter);
                bundle26.putDouble("latitude", waypointLat);
                bundle26.putDouble("longitude", waypointLng);
                bundle26.putDouble("myLat", myLat);
                bundle26.putDouble("myLng", myLng);
                bundle26.putString("name", waypointName);
                intent26.putExtras(bundle26);
                startActivity(intent26);
                finish();
                break;
            case R.id.canada_toporama:
                prefs.edit().putString("map_pref", "canada_toporama").commit();
                Bundle bundle24 = new Bundle();
                bundle24.putDouble("latitude", waypointLat);
                bundle24.putDouble("longitude", waypointLng);
                bundle24.putDouble("myLat", myLat);
                bundle24.putDouble("myLng", myLng);
                bundle24.putString("name", waypointName);
                bundle24.putInt("zoom_level", tmpZoomLevel);
                bundle24.putBoolean("autoCenterOn", autoCenter);
                Intent intent24 = new Intent(this, OsmdroidViewWaypointII.class);
                intent24.putExtras(bundle24);
                startActivity(intent24);
                finish();
                break;
            case 8540186:
                // The mbtiles menu item added in onCreateContextMenu
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // Checked again because the files may have been removed since the menu was
                    // built.
                    if (hasMbtilesFiles()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("map_pref", "mbtiles");
                            editor.commit();
                            Intent intent = new Intent(this, OsmdroidViewWaypointII.class);
                            Bundle bundle_mb = new Bundle();
                            bundle_mb.putDouble("latitude", waypointLat);
                            bundle_mb.putDouble("longitude", waypointLng);
                            bundle_mb.putDouble("myLat", myLat);
                            bundle_mb.putDouble("myLng", myLng);
                            bundle_mb.putString("name", waypointName);
                            bundle_mb.putInt("zoom_level", tmpZoomLevel);
                            bundle_mb.putBoolean("autoCenterOn", autoCenter);
                            intent.putExtras(bundle_mb);
                            startActivity(intent);
                            finish();
                    }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.app_name);
                    alert.setMessage(R.string.sd_card_required_for_download);
                    alert.setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    alert.show();
                }
                break;
            case R.id.day_style_hiking:
                // Style changes apply in place and are stored in mapsforge_theme_3d with the same
                // numbers onCreate reads: 0 hiking, 1 driving, 2 night.
                if (map == null) break;
                renderTheme = new org.oscim.android.theme.AssetsRenderTheme(getAssets(), "", "renderthemes/hiking_style.xml");
                applyRenderTheme(renderTheme);
                prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
                break;
            case R.id.day_style_driving:
                if (map == null) break;
                renderTheme = VtmThemes.DEFAULT;
                applyRenderTheme(renderTheme);
                prefs.edit().putInt("mapsforge_theme_3d", 1).commit();
                break;
            case R.id.night_style:
                if (map == null) break;
                renderTheme = VtmThemes.NEWTRON;
                applyRenderTheme(renderTheme);
                prefs.edit().putInt("mapsforge_theme_3d", 2).commit();
                break;
            case R.id.downloadedmaps:
                // The chooser receives the current position first and the waypoint second.
                Waypoint newWaypoint = new Waypoint(waypointName, waypointLat, waypointLng);
                Waypoint currentPos = new Waypoint(getString(R.string.current_position), myLat, myLng);
                Waypoint[] wpArr = {currentPos, newWaypoint};
                MapChooserDialog mapChooser = new MapChooserDialog(this, 5, wpArr, null, null);
                boolean hasMaps = mapChooser.loadMapFiles();
                // loadMapFiles reports whether any map is downloaded; if none is, the user may go
                // to MapDownloader, which also finishes this screen.
                if (hasMaps) {
                    mapChooser.setUpList();
                    mapChooser.show();
                } else {
                    // There are no maps loaded
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.app_name);
                    alert.setMessage(R.string.there_are_no_maps);
                    alert.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MapsforgeViewWaypoint3D.this,
                                            MapDownloader.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    alert.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    alert.show();
                }
                break;
            default:
                break;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns a random color from a fixed palette
     *
     * @return random color
     */
    public int randomColor() {
        int[] colorArray = {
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
                -4707027
        };
        // nextInt(18) matches the 18 entries, so every index from 0 to 17 is valid and each color
        // is equally likely to be picked.
        Random random = new Random();
        int randIndex = random.nextInt(18);
        return colorArray[randIndex];
    }

    /**
     * check if mbTiles map files exist
     *
     * @return boolean indicating true or false
     */
    public boolean hasMbtilesFiles() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        File f = getExternalFilesDir("mbtiles");
        if (!f.exists() || f.list() == null || f.list().length == 0) {
            return false;
        }
        for (String tmpString : f.list()) {
            // Matches file names ending in mbtiles in any letter case, e.g. area.MBTiles.
            if (tmpString.toLowerCase().endsWith("mbtiles")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates distance text
     */
    public void updateDistanceText() {
        // Produces the same text as the measuring readout in dispatchTouchEvent; called when units
        // change or measuring starts so the readout does not wait for a move.
        if (map != null && distanceReport != null && myLat != 999 && myLng != 999) {
            org.oscim.core.GeoPoint mapCenter = getMapCenter();
            double distance = GeoMath.distanceMeters(myLat, myLng, mapCenter.getLatitude(), mapCenter.getLongitude());
            int bearing = (int) Math.round(GeoMath.bearingDegrees(myLat, myLng, mapCenter.getLatitude(), mapCenter.getLongitude()));
            if (unitPref.equals("S.I.")) {
                distanceReport.setText(Math.round(distance * 100 / 1000) / (double) 100 + " km" + "\n" + bearing + "\u00b0");
            } else if (unitPref.equals("U.S.")) {
                distanceReport.setText(Math.round(distance * .000621371 * 100.00) / (double) 100 + " mi" + "\n" + bearing + "\u00b0");
            } else {
                distanceReport.setText(Math.round(distance * .000539957 * 100.00) / (double) 100 + " M" + "\n" + bearing + "\u00b0");
            }
        }
    }

    /**
     * Updates the text associated with the user's selected position display
     */
    public void updateCoordinateText() {
        updateWaypointMarker();
    }

    /**
     * Displays the waypoint on the map using a marker and a bubble.
     */
    public void updateWaypointMarker() {
        // Rebuilds the waypoint pin and its bubble from scratch, which also serves to refresh the
        // bubble text after a coordinate-format change.
        if (map == null) return;
        org.oscim.map.Layers oList = map.layers();

        // The old pin and its bubble are removed first so repeated calls do not stack layers.
        if (selectionLayer != null && oList.contains(selectionLayer)) {
            if (selectionLayer.infoLayer != null && oList.contains(selectionLayer.infoLayer)) {
                oList.remove(selectionLayer.infoLayer);
            }
            map.layers().remove(selectionLayer);
            selectionLayer.getItemList().clear();
            selectionLayer.infoLayer = null;
        }
        org.oscim.backend.canvas.Bitmap bitmapSymbol = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(getResources().
                getDrawable(R.drawable.gps_marker_4mapforge));
        // 28 dp wide and 1.4875 times as tall: at density 2 that is 56 by 83 px (56 × 1.4875 =
        // 83.3).
        int markerWidth = DensityUtil.dpToPx(28, this);
        int markerHeight = (int) (markerWidth * 1.4875);
        bitmapSymbol.scaleTo(markerWidth, markerHeight);
        org.oscim.core.GeoPoint tmpGeopoint = new org.oscim.core.GeoPoint(waypointLat, waypointLng);

        // Show the bubble
        ViewGroup bubble = (ViewGroup) getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
        ((TextView) bubble.findViewById(R.id.mapsforge_bubble)).
                setText(waypointName + "\n\n" + formatPosition(waypointLat, waypointLng, false));

        // The inflated bubble is rendered to a bitmap because marker layers draw bitmaps, not
        // views.
        org.oscim.backend.canvas.Bitmap bitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap((viewToDrawable(context, bubble)));
        // The relative hotspot (0.5, 1.35) centers the bubble horizontally and anchors it 35% of
        // its height below its bottom edge, so it floats above the pin.
        org.oscim.layers.marker.MarkerSymbol markerSymbol = new org.oscim.layers.marker.MarkerSymbol(bitmap, 0.5f, 1.35f);
        org.oscim.layers.marker.ItemizedLayer infoLayer = new org.oscim.layers.marker.ItemizedLayer(map, markerSymbol);
        org.oscim.layers.marker.MarkerItem mapItem = new org.oscim.layers.marker.MarkerItem(waypointName, formatPosition(waypointLat, waypointLng, false), tmpGeopoint);
        infoLayer.addItem(mapItem);
        // Tapping the bubble closes it.
        infoLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
            @Override
            public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface itemMarker) {
                org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                map.layers().remove(infoLayer);
                return true;
            }

            @Override
            public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface itemMarker) {
                org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                return true;
            }
        });



        // The pin's hotspot is its bottom center, so the tip of the pin sits on the waypoint.
        markerSymbol = new org.oscim.layers.marker.MarkerSymbol(bitmapSymbol, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

        // Tapping the pin toggles the bubble on and off.
        selectionLayer = new SelectionLayer(
                map, markerSymbol, infoLayer, new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
            @Override
            public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface itemMarker) {
                org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                // Toggle the bubble layer
                if (infoLayer != null) {
                    if (map.layers().contains(infoLayer)) {
                        map.layers().remove(infoLayer);
                    } else {
                        map.layers().add(infoLayer);
                    }
                }
                return true;
            }

            @Override
            public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface itemMarker) {
                org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                return true;
            }
        });

        org.oscim.layers.marker.MarkerItem mapItem2 = new org.oscim.layers.marker.MarkerItem(waypointName, formatPosition(waypointLat, waypointLng, false), tmpGeopoint);
        selectionLayer.addItem(mapItem2);


        oList = map.layers();
            // The bubble layer is added after the pin layer so it is drawn over the pin.
            oList.add(selectionLayer);
            oList.add(infoLayer);
        map.updateMap(true);
    }

    /**
     * Removes waypoint bubble layers from the map
     */
    public void removeMarkerLayers() {
        if (map == null) return;
        org.oscim.map.Layers oList = map.layers();

        // Removes only MarkerLayer instances, the bubbles opened from saved waypoints; the
        // waypoint pin, its bubble and the saved-waypoint layer are other layer types and stay.
        // The bound shrinks with each removal because later layers shift down.
        int listSizeTmp = oList.size();
        if (oList.size() == 0) return;
        for (int i = 0; i < listSizeTmp; i++) {
            org.oscim.layers.Layer test = oList.get(i);
            if (test instanceof MarkerLayer) {
                oList.remove(test);
                listSizeTmp--;
            }
        }
    }

    /**
     * Removes measure lines from the map
     */
    public void removeMeasureLine() {
        if (map == null || measureLine == null) return;
        org.oscim.map.Layers oList = map.layers();
        if (oList == null) return;

        oList.remove(measureLine);
    }

    /**
     * Clears all stored trail names.
     * This method is part of the TrailDialogListener interface.
     */
    @Override
    public void onTrailsRemoved() {
        // Clearing the list stops trails from being restored after recreation; hasTrail treats
        // null and empty alike.
        if (addedTrails == null) return;
        addedTrails.clear();
        addedTrails = null;
    }

    /**
     * Checks for the existence of the passed-in track name in the list of
     * previously added track names.
     *
     * @param tName A String representing a track name.
     * @return boolean True if the track name has previously been added; else, false.
     */
    public boolean hasTrail(String tName) {
        // Exact, case-sensitive match; tName must not be null once the list has entries.
        if (addedTrails == null || addedTrails.size() == 0) return false;
        for (String tmpString : addedTrails) {
            if (tName.equals(tmpString)) return true;
        }
        return false;
    }

    /**
     * Stores the name of a trail added to the map, if it is not stored yet.
     *
     * @param trailName A String representing a track name.
     */
    @Override
    public void onTrailSelected(String trailName) {
        // Adds the name only once, however often the same trail is selected.
        if (addedTrails == null) {
            addedTrails = new ArrayList<>();
        }
        if (!hasTrail(trailName)) {
            addedTrails.add(trailName);
        }
    }

    /**
     * This method is part of an interface and cannot be ignored.
     */
    @Override
    public void onArrowVisibilityChanged(boolean changed) {

    }

    /**
     * Formats the Lat/Lng coordinates according to user preferences for display.
     *
     * @param lat Double value for latitude
     * @param lng Double value for longitude
     * @param includeTitle Whether to prefix the "current position" title
     * @return A complete localized position string
     */
    public String formatPosition(double lat, double lng, boolean includeTitle) {
        // Formats according to coordinateFormat; an unrecognized value leaves the position text
        // empty. The UTM, MGRS and OSGR branches fall back to decimal degrees when conversion
        // fails.
        Resources r = getResources();
        String latString = r.getString(R.string.latitude_label);
        String lngString = r.getString(R.string.longitude_label);

        String position = "";

        if (coordinateFormat.equals("degminsec")) {
            // Location.convert produces colon-separated degree, minute and second fields.
            position = latString + " " + Location.convert(lat, Location.FORMAT_SECONDS) + "\n"
                    + lngString + " " + Location.convert(lng, Location.FORMAT_SECONDS) + "\n(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            position = latString + " " + Location.convert(lat, Location.FORMAT_MINUTES) + "\n"
                    + lngString + " " + Location.convert(lng, Location.FORMAT_MINUTES) + "\n(WGS84)";

        } else if (coordinateFormat.equals("degrees")) {
            // Rounded to six decimals, e.g. 45.12345678 becomes 45.123457.
            double latDecimalFraction = Math.round(lat * 1000000) / (double) 1000000;
            double lngDecimalFraction = Math.round(lng * 1000000) / (double) 1000000;
            position = latString + " " + latDecimalFraction + (char) 0x00B0 + "\n"
                    + lngString + " " + lngDecimalFraction + (char) 0x00B0 + "\n(WGS84)";

        } else if (coordinateFormat.equals("utm")) {
            try {
                // The WorldWind coordinate classes take angles in degrees; any exception from the
                // conversion falls back to decimal degrees.
                gov.nasa.worldwind.geom.Angle latitudeAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(lat);
                gov.nasa.worldwind.geom.Angle longitudeAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(lng);
                gov.nasa.worldwind.geom.coords.MGRSCoord gridCoord = gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon(latitudeAngle, longitudeAngle);
                gov.nasa.worldwind.geom.coords.UTMCoord utmCoordRef = gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(latitudeAngle, longitudeAngle);
                position = "UTM " + utmCoordRef.toString() + "\n(WGS84)";
            } catch (Exception e) {
                double latDecimalFraction = Math.round(lat * 1000000) / (double) 1000000;
                double lngDecimalFraction = Math.round(lng * 1000000) / (double) 1000000;
                position = latString + " " + latDecimalFraction + (char) 0x00B0 + "\n"
                        + lngString + " " + lngDecimalFraction + (char) 0x00B0 + "\n(WGS84)";

            }
        } else if (coordinateFormat.equals("mgrs")) {
            try {
                gov.nasa.worldwind.geom.Angle latitudeAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(lat);
                gov.nasa.worldwind.geom.Angle longitudeAngle = gov.nasa.worldwind.geom.Angle.fromDegrees(lng);
                gov.nasa.worldwind.geom.coords.MGRSCoord mgrsCoordRef = gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon(latitudeAngle, longitudeAngle);
                // Line breaks are removed so the MGRS reference stays on one line.
                position = "MGRS " + mgrsCoordRef.toString().replace("\n", "") + "\n(WGS84)";
            } catch (Exception e) {
                double latDecimalFraction = Math.round(lat * 1000000) / (double) 1000000;
                double lngDecimalFraction = Math.round(lng * 1000000) / (double) 1000000;
                position = latString + " " + latDecimalFraction + (char) 0x00B0 + "\n"
                        + lngString + " " + lngDecimalFraction + (char) 0x00B0 + "\n(WGS84)";

            }
        } else if (coordinateFormat.equals("osgr")) {
            geo.OsGridReference osgrCoord = null;
            boolean osgrPosValid = true;
            try {
                // The WGS84 point is converted to the grid's datum before the reference is
                // computed; points outside the grid throw IllegalArgumentException and fall back
                // to decimal degrees.
                geo.LatLonPoint latLng = geo.LatLonPoint.fromWgs84(lat, lng);
                latLng.convertDatum();
                osgrCoord = latLng.toOsGridReference();
            } catch (IllegalArgumentException iae) {
                osgrPosValid = false;   // fail gracefully
            }
            if (osgrPosValid && osgrCoord != null) {
                // Northing is printed before easting, each rounded to whole meters, e.g. an
                // easting of 530034.7 gives 530035.
                String easting = String.valueOf((int)(double) Math.round(osgrCoord.getEasting()));
                String northing = String.valueOf((int)(double) Math.round(osgrCoord.getNorthing()));
                String tenDigits = osgrCoord.format(geo.OsGridReference.Precision.TEN_DIGITS);
                String eastingNorthing = northing + ", " + easting;
                position = "OSGS\n" + eastingNorthing + "\n" + tenDigits;
            } else {
                double latDecimalFraction = Math.round(lat * 1000000) / (double) 1000000;
                double lngDecimalFraction = Math.round(lng * 1000000) / (double) 1000000;
                position = latString + " " + latDecimalFraction + (char) 0x00B0 + "\n"
                        + lngString + " " + lngDecimalFraction + (char) 0x00B0 + "\n(WGS84)";
            }
        }
        // The title variant prefixes the localized current-position label on its own line.
        if (includeTitle) {
            return getString(R.string.your_current_position) + "\n" + position;
        } else {
            return position;
        }
    }

    /**
     * This method handles ActionDown, ActionMove and ActionUp touch events which cause
     * the controls to be shown and then faded away.  It is called
     * every time the user touches the screen in a noticeable way, i.e.,
     * slides his/her finger, touches down or taps up.
     */
    public void handleTouch(MotionEvent motionEvent) {
        // Each accepted event cancels the pending fade, fades the controls in if they are hidden,
        // and schedules a new fade 2750 ms later.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                previousTouchTime = touchTime;
                touchTime = SystemClock.elapsedRealtime();

                long timeSpan = touchTime - previousTouchTime;
                // A down counts only if the previous down was more than 2750 ms earlier; quicker
                // taps leave the running timer untouched.
                if (timeSpan > 2750) {
                    if (handler != null && controlsFadeTask != null) {
                        handler.removeCallbacks(controlsFadeTask);
                    }
                    if (controlsShown == false) {
                        for (View v : controls) {
                            v.startAnimation(fadeIn);
                        }
                        controlsShown = true;
                    }
                    controlsFadeTask = new ControlsFadeTask(this, controls);
                    handler.postDelayed(controlsFadeTask, 2750);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                previousTouchX = touchX;
                touchX = motionEvent.getX();
                previousTouchY = touchY;
                touchY = motionEvent.getY();
                if (previousTouchX == -99999 || previousTouchY == -99999) break;
                // A move counts once it exceeds 4 px on either axis compared with the previous
                // move event.
                if (Math.abs(previousTouchX - touchX) > 4 ||
                        Math.abs(previousTouchY - touchY) > 4) {
                    if (handler != null && controlsFadeTask != null) {
                        handler.removeCallbacks(controlsFadeTask);
                    }
                    if (controlsShown == false) {
                        for (View v : controls) {
                            v.startAnimation(fadeIn);
                        }
                        controlsShown = true;
                    }
                    controlsFadeTask = new ControlsFadeTask(this, controls);
                    handler.postDelayed(controlsFadeTask, 2750);
                }
                break;
            case MotionEvent.ACTION_UP:
                // An up only restarts the 2750 ms timer, and only while the controls are shown.
                if (controlsShown == false) {
                    return;
                } else {
                    if (handler != null && controlsFadeTask != null) {
                        handler.removeCallbacks(controlsFadeTask);
                    }
                    controlsFadeTask = new ControlsFadeTask(this, controls);
                    handler.postDelayed(controlsFadeTask, 2750);
                }
        }
    }
    public boolean isWithinMapBounds(double lat, double lng) {
        // Returns false whenever the map file or its info or bounds are unavailable, which makes
        // onCreate open at zoom 4.
        if (baseMap == null) return false;
        if (baseMap.getMapInfo() == null) return false;
        org.oscim.core.BoundingBox bb = baseMap.getMapInfo().boundingBox;
        if (bb == null) return false;
        org.oscim.core.GeoPoint gp = new org.oscim.core.GeoPoint(lat, lng);
        return bb.contains(gp);
    }

    public BitmapDrawable viewToDrawable(Context context, View view) {

        // For a freshly inflated view the measured sizes are 0, and a 0 spec is UNSPECIFIED mode,
        // so the view measures to its natural size before layout.
        view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()),
                View.MeasureSpec.getSize(view.getMeasuredHeight()));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        // createBitmap copies the drawing cache, so the bitmap stays valid after the cache is
        // disabled on the next line.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(view.getDrawingCache()));
        view.setDrawingCacheEnabled(false);
        return drawable;
    }

    /**
     * A low-pass filter for accelerometer and magnetometer signals.
     *
     * @param input  New sensor data
     * @param output Previous output data array
     * @return Blended input and output arrays as float[]
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        // The first sample is returned as is and becomes the state array; later samples update
        // that array in place. Example with factor .09: old 10, new 20 gives 10 + 0.09 × 10 =
        // 10.9.
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + smoothingFactor * (input[i] - output[i]);
        }
        return output;
    }


    public void rotateNeedle(float direction) {
        // The difference picks one of three animations: from 10 to 200 (difference 190) the end
        // angle is -(360 % 190 - 10) = -160; from 200 to 10 (difference -190) it starts at -(360 -
        // 200) = -160 and ends at 10; smaller differences animate straight from needleRotation to
        // direction.
        float difference = direction - needleRotation;
        if (difference > 180) {
            RotateAnimation rotateAnimation =
                    new RotateAnimation(needleRotation, (360 % (direction - needleRotation) - needleRotation) * -1,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f);
            // The animation lasts 600 ms and keeps its end state; callers update needleRotation
            // themselves.
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(600);
            compassNeedle.startAnimation(rotateAnimation);
        } else if (difference < -180) {
            RotateAnimation rotateAnimation =
                    new RotateAnimation((360 - needleRotation) * -1,
                            direction,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(600);
            compassNeedle.startAnimation(rotateAnimation);
        } else {
            RotateAnimation rotateAnimation =
                    new RotateAnimation(needleRotation, direction,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f,
                            RotateAnimation.RELATIVE_TO_SELF,
                            0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(600);
            compassNeedle.startAnimation(rotateAnimation);
        }
    }

    /**
     * Fades the linear compass with its background and bevel in or out over duration ms. showing
     * flips at the start and end of the fade and compassIdle is false in between, which
     * LocationTracker checks before starting another fade.
     */
    private void animateCompass(boolean on, boolean clearFirstOne, int duration) {
        AlphaAnimation animation;
        if (on) {
            animation = new AlphaAnimation(0, 1);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    compassIdle = false;
                    linearCompass.showing = false;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.showing = true;
                    compassIdle = true;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            animation = new AlphaAnimation(1, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    linearCompass.showing = true;
                    compassIdle = false;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.showing = false;
                    compassIdle = true;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());
        linearCompass.startAnimation(animation);
        int i = 0;
        for (View view : compassViews) {
            // clearFirstOne skips index 0 of compassViews, the linear compass, which already
            // received the animation above.
            if (clearFirstOne && i == 0) {
                i++;
                continue;
            } else {
                i++;
                view.startAnimation(animation);
            }
        }
    }

    /**
     * Fades out the controls when posted by handleTouch; the views and the activity are held
     * weakly so a pending post does not keep a destroyed activity alive.
     */
    private static class ControlsFadeTask implements Runnable {
        private WeakReference<View[]> viewsRef;
        private WeakReference<MapsforgeViewWaypoint3D> activityRef;

        public ControlsFadeTask(MapsforgeViewWaypoint3D activity, View[] views) {
            viewsRef = new WeakReference<View[]>(views);
            activityRef = new WeakReference<MapsforgeViewWaypoint3D>(activity);
        }
        @Override
        public void run() {
            View[] views = viewsRef.get();
            MapsforgeViewWaypoint3D activity = activityRef.get();
            if (views == null || activity == null) return;
            if (views != null) {
                for (View view : views) {
                    if (view == null) {
                        continue;
                    } else {
                        view.startAnimation(activity.fadeOut);
                    }
                }
            }
            // Cleared so the next qualifying touch fades the controls back in.
            activity.controlsShown = false;
        }
    }

    /**
     * Pin layer for the waypoint that also keeps its bubble layer, so updateWaypointMarker can
     * remove both together.
     */
    public static class SelectionLayer extends org.oscim.layers.marker.ItemizedLayer {
        public org.oscim.layers.marker.ItemizedLayer infoLayer;
        public SelectionLayer(org.oscim.map.Map map,
                              org.oscim.layers.marker.MarkerSymbol defaultMarker,
                              org.oscim.layers.marker.ItemizedLayer infoLayer,
                              org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> listener) {
            super(map, defaultMarker);
            setOnItemGestureListener(listener);
            this.infoLayer = infoLayer;
        }
    }

    /**
     * An AsyncTask extension that loads the saved waypoints from the
     * database onto the map as markers.
     */
    public static class MarkerLoader extends AsyncTask<Void, Integer, org.oscim.layers.marker.ItemizedLayer> {
        /**
         * Row count of WAYPOINTS read when the task is constructed, used as the progress maximum
         * and the end point for removing the progress view.
         */
        private int totalWaypoints;
        private RelativeLayout progressLayout;
        private ProgressBar progressBar;
        private TextView progressText;
        private WeakReference<MapsforgeViewWaypoint3D> activityRef;
        private boolean showOnFinish = false;

        /**
         * Built on the UI thread, so the row count query and the progress view setup run there
         * before the task is executed.
         */
        public MarkerLoader(MapsforgeViewWaypoint3D activity, boolean showOnFinish) {
            activityRef = new WeakReference<MapsforgeViewWaypoint3D>(activity);
            this.showOnFinish = showOnFinish;
            initProgressLayout();
        }

        private void initProgressLayout() {
            MapsforgeViewWaypoint3D activity = activityRef.get();
            if (activity == null) return;
            progressLayout = (RelativeLayout)
                    activity.getLayoutInflater().
                            inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    DensityUtil.dpToPx(258, activity), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Placed bottom center, 258 dp wide and 80 dp above the bottom of the root layout.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = DensityUtil.dpToPx(80, activity);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            progressLayout.setLayoutParams(params);
            if (activity.database == null || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }
            // The table is created if missing, so an empty database yields a count of 0 instead of
            // an error.
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS " +
                    "(WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            Cursor cursor = activity.database.rawQuery(
                    "SELECT WaypointName FROM WAYPOINTS", null);
            totalWaypoints = cursor.getCount();
            cursor.close();
            ((TextView)progressLayout.findViewById(R.id.total_waypoints)).setText(String.valueOf(totalWaypoints));
            progressBar = (ProgressBar)progressLayout.findViewById(R.id.progress_bar);
            progressBar.setMax(totalWaypoints);
            progressText = (TextView)progressLayout.findViewById(R.id.waypoint_progress_tv);
            // The progress view is shown only when there are waypoints to load.
            if (totalWaypoints > 0) {
                RelativeLayout root = (RelativeLayout)activity.findViewById(R.id.root);
                try {
                    root.addView(progressLayout);
                    activity.loadingLayout = progressLayout;
                } catch (Exception e) {
                }
            }
        }

        /**
         * Reads the saved waypoints from the database and adds each one as a
         * marker to a new marker layer.
         *
         * @param dummy A required Void object.
         * @return the marker layer, or null if the activity or its map is gone
         */
        @Override
        public org.oscim.layers.marker.ItemizedLayer doInBackground(Void... dummy) {
            // Builds all markers off the UI thread through the activity's shared database
            // connection; returns null when the activity or its map is gone.
            MapsforgeViewWaypoint3D activity = activityRef.get();
            if (activity == null || activity.map == null) return null;
            if (activity.database == null || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS " +
                    "(WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

            org.oscim.backend.canvas.Bitmap bitmapSymbol = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.getResources().
                    getDrawable(R.drawable.gps_marker_4mapforge));
            int markerWidth = DensityUtil.dpToPx(28, activity);
            int markerHeight = (int) (markerWidth * 1.4875);
            bitmapSymbol.scaleTo(markerWidth, markerHeight);
            org.oscim.layers.marker.MarkerSymbol markerSymbol = new org.oscim.layers.marker.MarkerSymbol(bitmapSymbol,
                    org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            // The layer is built here and returned to onPostExecute, which stores it on the
            // activity.
            org.oscim.layers.marker.ItemizedLayer markerLayer = new org.oscim.layers.marker.ItemizedLayer(activity.map, markerSymbol);

            Cursor cursor = activity.database.rawQuery(
                    "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);

            // Progress is published after each row; a cancel stops the loop only after the current
            // row has been added.
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    double tmpLat = cursor.getDouble(cursor.
                            getColumnIndex("Latitude"));
                    double tmpLng = cursor.getDouble(cursor.
                            getColumnIndex("Longitude"));
                    String tmpName = cursor.getString(cursor.
                            getColumnIndex("WaypointName"));
                    org.oscim.core.GeoPoint tmpGeopoint = new org.oscim.core.GeoPoint(tmpLat, tmpLng);
                    org.oscim.layers.marker.MarkerItem mapItem = new org.oscim.layers.marker.MarkerItem(tmpName, activity.formatPosition(
                            tmpLat, tmpLng, false), tmpGeopoint);
                    markerLayer.addItem(mapItem);
                    if (isCancelled()) break;
                    i++;
                    publishProgress(i);

                } while (cursor.moveToNext());
            }
            cursor.close();
            // Tap handling is attached only when the layer has items.
            if (markerLayer.size() > 0) {
                markerLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface iitemMarker) {
                        // Tapping a saved waypoint builds a bubble layer for it, removes any other
                        // open bubble and shows the new one; tapping the bubble closes it.
                        org.oscim.layers.marker.MarkerItem iitem = (org.oscim.layers.marker.MarkerItem) iitemMarker;
                        MapsforgeViewWaypoint3D activity = activityRef.get();
                        if (activity == null) return false;

                        org.oscim.core.GeoPoint tmpGeopoint = iitem.getPoint();
                        String tmpName = iitem.getTitle();
                        final String tmpLatLngString = activity.formatPosition(
                                tmpGeopoint.getLatitude(), tmpGeopoint.getLongitude(), false);

                        // Show the bubble layer
                        ViewGroup bubble = (ViewGroup) activity.getLayoutInflater().
                                inflate(R.layout.mapsforge_bubble, null);
                        ((TextView) bubble.
                                findViewById(R.id.mapsforge_bubble)).
                                setText(tmpName + "\n\n" + tmpLatLngString);
                        org.oscim.backend.canvas.Bitmap bitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.viewToDrawable(activity, bubble));
                        org.oscim.layers.marker.MarkerSymbol markerSymbol = new org.oscim.layers.marker.MarkerSymbol(bitmap,
                                0.5f, 1.35f);

                        MarkerLayer temploc = new MarkerLayer(activity.map, markerSymbol);
                        org.oscim.layers.marker.MarkerItem tmpItem = new org.oscim.layers.marker.MarkerItem(tmpName, activity.formatPosition(
                                tmpGeopoint.getLatitude(), tmpGeopoint.getLongitude(), false), tmpGeopoint);
                        temploc.addItem(tmpItem);
                        temploc.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                            @Override
                            public boolean onItemSingleTapUp(int i, org.oscim.layers.marker.MarkerInterface itemMarker) {
                                org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                                MapsforgeViewWaypoint3D activity = activityRef.get();
                                if (activity == null) return false;

                                if (activity.map.layers().contains(temploc)) {
                                    activity.map.layers().remove(temploc);
                                }
                                return true;
                            }
                            @Override
                            public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface itemMarker) {
                                org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                                return false;
                            }
                        });
                        removeMarkerOverlays();
                        activity.map.layers().add(temploc);
                        return true;
                    }
                    @Override
                    public boolean onItemLongPress(int i, org.oscim.layers.marker.MarkerInterface iitemMarker) {
                        org.oscim.layers.marker.MarkerItem iitem = (org.oscim.layers.marker.MarkerItem) iitemMarker;
                        return false;
                    }
                });
            }
            return markerLayer;
        }

        /**
         * Updates the waypoint progress dialog,  when the number of waypoints
         * reaches its maximum value, the dialog is removed.
         *
         * @param progress An int representing the number of processed waypoints.
         */
        @Override
        public void onProgressUpdate(Integer... progress) {
            // The progress view is removed once the count reaches the total; if back already
            // removed it, removing a view that is no longer a child does nothing.
            MapsforgeViewWaypoint3D activity = activityRef.get();
            if (activity == null) return;
            int progressInt = progress[0];
            progressText.setText(progressInt + "/" + totalWaypoints);
            progressBar.setProgress(progressInt);
            if (progressInt >= totalWaypoints) {
                ViewGroup mapContainer = (ViewGroup) activity.findViewById(R.id.root);
                mapContainer.removeView(progressLayout);
                activity.loadingLayout = null;
            }
        }

        @Override
        public void onPostExecute(org.oscim.layers.marker.ItemizedLayer markerLayer) {
            // Stores the layer only when it has items and the task was not cancelled, so an empty
            // table leaves markerLayer null and a later show reloads. With showOnFinish the layer
            // is added and the button tag set to showing, matching showHideMarkers.
            MapsforgeViewWaypoint3D activity = activityRef.get();
            if (activity == null) return;
            if (activity.map == null || markerLayer == null || markerLayer.size() <= 0) return;
            if (activity.map == null) return;
            if (isCancelled()) return;
            activity.markerLayer = markerLayer;
            if (showOnFinish) {
                org.oscim.map.Layers oList = activity.map.layers();
                if (!oList.contains(markerLayer)) {
                    oList.add(markerLayer);
                }

                View showHideMarkersButton = activity.findViewById(R.id.show_hide_markers_button);
                if (showHideMarkersButton != null) {
                    showHideMarkersButton.setTag("showing");
                }
            }
        }

        /**
         * Same removal as the activity's removeMarkerLayers, reached through the weak reference.
         */
        public void removeMarkerOverlays() {
            MapsforgeViewWaypoint3D activity = activityRef.get();
            if (activity == null) return;
            if (activity.map == null) return;
            org.oscim.map.Layers oList = activity.map.layers();

            int listSizeTmp = oList.size();
            if (oList.size() == 0) return;
            for (int i = 0; i < listSizeTmp; i++) {
                org.oscim.layers.Layer tempMarker = oList.get(i);
                if (tempMarker instanceof MarkerLayer) {
                    oList.remove(tempMarker);
                    listSizeTmp--;
                }
            }
        }
    }

    /**
     * A marker layer that shows a waypoint's bubble.
     */
    public static class MarkerLayer extends org.oscim.layers.marker.ItemizedLayer {

        /**
         * A separate subclass so bubble layers can be found by instanceof and removed without
         * touching other marker layers.
         */
        public MarkerLayer(
                org.oscim.map.Map trailMap, org.oscim.layers.marker.MarkerSymbol defaultMarker) {
            super(trailMap, defaultMarker);
        }
    }

    /**
     * Loads individual track layers for saved trails from the database.
     */
    private static class WaypointLoadTask extends AsyncTask<Void, Void, ArrayList<org.oscim.core.GeoPoint>> {
        /**
         * The trail name is also the name of its table in waypointDb.
         */
        private String trailName;
        private WeakReference<MapsforgeViewWaypoint3D> activityRef;

        public WaypointLoadTask(MapsforgeViewWaypoint3D activity, String trailName) {
            activityRef = new WeakReference<MapsforgeViewWaypoint3D>(activity);
            this.trailName = trailName;
        }

        @Override
        public ArrayList<org.oscim.core.GeoPoint> doInBackground(Void... dummy) {
            ArrayList<org.oscim.core.GeoPoint> geoPoints = new ArrayList<>();
            MapsforgeViewWaypoint3D activity = activityRef.get();
            if (activity == null) return geoPoints;
            // Opens its own connection through the application context and closes it before
            // returning the points.
            Context context = activity.getApplicationContext();
            SQLiteDatabase trailsDb = context.openOrCreateDatabase(
                    "waypointDb", Context.MODE_PRIVATE, null);

            // The table is created if missing, with or without an Altitude column as TrailsDialog
            // reports, so the select that follows finds a table.
            if (TrailsDialog.hasColumn(trailName, "Altitude", trailsDb, context)) {
                trailsDb.execSQL("CREATE TABLE IF NOT EXISTS " + trailName +
                        " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                trailsDb.execSQL("CREATE TABLE IF NOT EXISTS " + trailName +
                        " (Name TEXT, Lat REAL, Lng REAL);");
            }
            Cursor cursor = trailsDb.rawQuery("SELECT Name, Lat, Lng FROM " + trailName, null);
            if (cursor.moveToFirst()) {
                do {
                    // Coordinates are read as integers and divided by 1,000,000, e.g. 45123456
                    // becomes 45.123456 degrees.
                    double tmpLat = cursor.getInt(cursor.
                            getColumnIndex("Lat"));
                    double tmpLng = cursor.getInt(cursor.
                            getColumnIndex("Lng"));
                    org.oscim.core.GeoPoint geoPoint = new org.oscim.core.GeoPoint(tmpLat / 1000000, tmpLng / 1000000);
                    geoPoints.add(geoPoint);
                } while (cursor.moveToNext());
            }
            cursor.close();
            trailsDb.close();
            return geoPoints;
        }
        @Override
        public void onPostExecute(ArrayList<org.oscim.core.GeoPoint> geoPoints) {
            // Draws the trail as a colored line from the palette over a black line twice as wide,
            // e.g. at density 3 a 6 px line over a 12 px outline. The outline is added first so
            // the colored line is drawn on top; the name is recorded so the trail is restored
            // after recreation.
            MapsforgeViewWaypoint3D activity = activityRef.get();
            if (activity == null) return;
            org.oscim.map.Map map = activity.map;

            if (map == null) return;
            if (isCancelled()) return;
            int tmpColor = activity.randomColor();
            // Creates the actual track layers
            org.oscim.layers.vector.PathLayer trail = new org.oscim.layers.vector.PathLayer(
                    map, tmpColor,
                    DensityUtil.dpToPx(2, activity));
            org.oscim.layers.vector.PathLayer outliner = new org.oscim.layers.vector.PathLayer(
                    map, Color.BLACK, DensityUtil.dpToPx(2, activity) * 2.0f);
            trail.setPoints(geoPoints);
            outliner.setPoints(geoPoints);
            org.oscim.map.Layers tmpList = map.layers();
            tmpList.add(outliner);
            tmpList.add(trail);
            map.updateMap(true);
            // Recorded without duplicates, the same way onTrailSelected does.
            if (trailName != null) {
                if (activity.addedTrails == null) {
                    activity.addedTrails = new ArrayList<>();
                }
                if (!activity.hasTrail(trailName)) {
                    activity.addedTrails.add(trailName);
                }
            }
        }
    }

    /**
     * Receives GPS fixes and updates the map, the compass and the waypoint distance.
     */
    public static class LocationTracker implements LocationListener {
        /**
         * Held weakly so the location service, which keeps this listener registered, does not keep
         * the activity alive.
         */
        public WeakReference<MapsforgeViewWaypoint3D> activityRef;

        public LocationTracker(MapsforgeViewWaypoint3D activity) {
            activityRef = new WeakReference<MapsforgeViewWaypoint3D>(activity);
        }
         /**
          * Updates the position of the acquired-position marker, waypoint marker etc. relative
          * to the user's current position as acquired from the System's GPS service.
          *
          * @param location A Location object as passed in by the system.
          */
        @Override
        public void onLocationChanged(Location location) {
            // Stores the fix in the activity's shared fields; unless magnetic control drives the
            // compass, it shows or hides the linear compass from the GPS bearing and moves the
            // arrow. Finally it rewrites the distance, bearing and position text for the waypoint.
            MapsforgeViewWaypoint3D activity = activityRef.get();
            if (activity == null) return;
            activity.lastLocation = location;

            // Cache myLat and myLng
            activity.myLat = location.getLatitude();
            activity.myLng = location.getLongitude();
            // Any fix moves altitude off its -999 start value, which lets onSensorChanged compute
            // the declination.
            activity.altitude = (int)location.getAltitude();
            boolean hasBearing = location.hasBearing();
            if (hasBearing) activity.bearing = location.getBearing();

            if (!activity.magneticControl) {
                // Put the map in compass mode and/or rotate the compass
                int rotate = 0;
                if (hasBearing) {
                    if (activity.map != null) {
                        // A GPS bearing with the compass hidden and idle starts a fade-in; rotate
                        // records this so the direction is set through the three-argument
                        // setDirection during that fade.
                        if (activity.compassIdle && !activity.linearCompass.showing) {
                            activity.animateCompass(true, true, 500);
                            rotate = 1;
                        }
                        if (activity.linearCompass != null) {
                            if (activity.compassIdle || rotate != 0) {
                                if (activity.linearCompass.showing && rotate == 0) {
                                    activity.linearCompass.setDirection(location.getBearing(), 1);
                                } else if (!activity.linearCompass.showing && rotate != 0) {
                                    activity.linearCompass.setDirection(location.getBearing(), 1, true);
                                 }
                            }
                        }
                        // Handles rotation of the map if in heading up mode
                        if (activity.mapOrientation == 1) {
                            // Heading-up: the arrow gets the GPS bearing and the needle animates
                            // to the negative bearing, e.g. a bearing of 90 turns it to -90.
                            if (SystemClock.elapsedRealtime() - activity.lastUpdateTime >= 500) {
                                activity.hereMarker.positionArrow(activity.map,
                                        activity.mapOrientation,
                                        activity.myLat,
                                        activity.myLng,
                                        activity.bearing,
                                        activity.heading,
                                        true,
                                        activity.autoCenter);
                                activity.lastUpdateTime = SystemClock.elapsedRealtime() + 500;
                            }
                            if (activity.compassNeedle != null) {
                                activity.rotateNeedle(activity.bearing * -1);
                                activity.needleRotation = activity.bearing * -1;
                            }
                        } else {
                            // North-up: the needle is reset to 0 only on throttled updates.
                            if (SystemClock.elapsedRealtime() - activity.lastUpdateTime >= 500) {
                                activity.hereMarker.positionArrow(activity.map,
                                        activity.mapOrientation,
                                        activity.myLat,
                                        activity.myLng,
                                        activity.bearing,
                                        activity.heading,
                                        hasBearing,
                                        activity.autoCenter);
                                activity.lastUpdateTime = SystemClock.elapsedRealtime() + 500;
                                // Set the compass needle to 0 rotation
                                    if (activity.compassNeedle != null) {
                                        activity.compassNeedle.clearAnimation();
                                        activity.compassNeedle.setRotation(0);
                                        activity.needleRotation = 0;
                                    }
                            }
                        }
                    }
                } else {  // No bearing; return to and/or keep north in map-orientation mode
                    if (activity.map != null) {
                        if (SystemClock.elapsedRealtime() - activity.lastUpdateTime >= 500) {
                            activity.hereMarker.positionArrow(activity.map,
                                    activity.mapOrientation,
                                    activity.myLat,
                                    activity.myLng,
                                    activity.bearing,
                                    activity.heading,
                                    hasBearing,
                                    activity.autoCenter);
                            activity.lastUpdateTime = SystemClock.elapsedRealtime() + 500;
                        }

                        // Without a bearing, a visible and idle compass strip fades out.
                        if (activity.compassIdle && activity.linearCompass.showing) {
                            activity.animateCompass(false, false, 500);
                        }
                    }
                }
            }
            // gpsBearing and heading keep the last GPS bearing; fixes without a bearing leave both
            // unchanged.
            if (hasBearing) {
                activity.gpsBearing = location.getBearing(); // for heading-up mode
            }
            if (hasBearing) {
                activity.heading = activity.gpsBearing;
            }
            // Distance to the waypoint with three decimals: 12345 m gives 7670.8 rounded to 7.671
            // mi, 12.345 km, or 6665.8 rounded to 6.666 M.
            double distance = GeoMath.distanceMeters(activity.myLat, activity.myLng, activity.waypointLat, activity.waypointLng);
            String distanceString = "";
            if (activity.unitPref.equals("U.S.")) {
                distanceString = Math.round((distance * 1000) * .000621371) / (double) 1000 + " mi";
            } else if (activity.unitPref.equals("S.I.")) {
                distanceString = Math.round((distance * 1000) / 1000) / (double) 1000 + " km";
            } else {
                distanceString = Math.round((distance * 1000) * .000539957) / (double) 1000 + " M";
            }
            // Initial bearing to the waypoint rounded to whole degrees.
            String bearing = Math.round(GeoMath.bearingDegrees(activity.myLat, activity.myLng, activity.waypointLat, activity.waypointLng)) + "\u00b0";
            String position = activity.formatPosition(activity.waypointLat, activity.waypointLng, false);
            activity.waypointPosition.setText(distanceString + "  @ " + bearing + "\n" +
                    position);
        }

         /**
          * This method is part of an interface and cannot be ignored.
          */
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

         /**
          * This method is part of an interface and cannot be ignored.
          */
        @Override
        public void onProviderEnabled(String s) {
        }

         /**
          * This method is part of an interface and cannot be ignored.
          */
        @Override
        public void onProviderDisabled(String s) {
        }
    }

    private void applyRenderTheme(ThemeFile renderTheme) {
        // The scrim covers the map while the theme loads on a new thread; the thread then posts
        // message 3 to loadingHandler, which hides the scrim on the main thread. With no theme,
        // map or handler nothing happens.
        if (renderTheme == null || map == null || loadingHandler == null) return;
        View scrim = findViewById(R.id.loading_scrim);
        scrim.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                map.setTheme(renderTheme);
                loadingHandler.obtainMessage(3).sendToTarget();
            }
        }).start();
    }

    /**
     * Created in onCreate on the main thread, so its messages are handled there.
     */
    private LoadingHandler loadingHandler;

    /**
     * Hides the loading scrim for any message without checking msg.what; the activity is held
     * weakly so queued messages do not keep it alive.
     */
    private static class LoadingHandler extends Handler {
        private WeakReference<MapsforgeViewWaypoint3D> activityRef;

        public LoadingHandler(MapsforgeViewWaypoint3D activity) {
            activityRef = new WeakReference<MapsforgeViewWaypoint3D>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            final AppCompatActivity activity = activityRef.get();
            if (activity == null) return;
            try {
                // Any exception while hiding the scrim, such as a missing view, is ignored.
                activity.findViewById(R.id.loading_scrim).setVisibility(View.GONE);
            } catch (Exception e) {}
        }
    }
}
