/*
 * Shows every row of the local SQLite WAYPOINTS table as a marker on an offline Mapsforge vector
 * map, and moves a rotated position marker as GPS fixes arrive. onCreate takes the map name from
 * the launching Intent's data URI or extras, restores any saved zoom, center and theme, and builds
 * the view, tile cache, listeners and menus. onStart opens the map file, adds the tile renderer
 * layer with the chosen theme, then adds one marker layer per waypoint and centers the view;
 * onStop clears every layer, so each restart rebuilds them. onResume registers for GPS updates and
 * onPause removes them, cancels pending callbacks and closes the database, which onResume and
 * onStart reopen. Menu items either swap the render theme in place or store a map preference and
 * hand over to another map screen, finishing this one, while touches fade the on-screen controls
 * in and a delayed task fades them out.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mapsforge.map.android.view.MapView;

/**
 * The MapsforgeScreen methods near the end are the small callbacks this activity exposes to the
 * helper objects it builds with a reference to itself.
 */
public class MapsforgeViewAllWaypoints extends Activity implements MapsforgeScreen {
    /**
     * Static, so a change made through setCoordinateFormat is seen by every instance;
     * formatWaypointLabel recognises degrees, degmin, degminsec, utm, mgrs and osgr and returns an
     * empty label for any other value.
     */
    static String coordinateFormat = "degrees";

    MapView mapView;
    private org.mapsforge.map.layer.cache.TileCache tileCache;
    private org.mapsforge.map.layer.renderer.TileRendererLayer tileLayer;
    private String mapName = "";
    private AlphaAnimation fadeOutAnimation;
    private AlphaAnimation fadeInAnimation;
    AnimationSet bearingAnimationSet;
    /**
     * Raw list of Integer map ids, rebuilt each time the options menu is created; each id is used
     * directly as a menu item id and matched again in onOptionsItemSelected.
     */
    private ArrayList downloadedMapIds;
    /**
     * The task most recently posted by showHereMarker; each new fix replaces it after removing the
     * old one, and onPause and onDestroy remove it.
     */
    Runnable hereMarkerRunnable;
    private SQLiteDatabase waypointDb;
    private LocationManager locationManager;
    /**
     * Created in onCreate, registered with the GPS provider in onResume and unregistered in
     * onPause.
     */
    private GpsLocationListener locationListener;

    // For hiding controls when not needed
    private Handler hideControlsHandler;
    /**
     * The ControlsHideTask currently pending on hideControlsHandler; handleControlsVisibility
     * removes and reposts it so that only one hide is ever queued.
     */
    private Runnable hideControlsRunnable;
    AlphaAnimation fadeOutShortAnimation;
    private AlphaAnimation fadeInShortAnimation;


    // Bearing arrow animation
    private RotateAnimation bearingRotation;
    /**
     * Posted 3000 ms after each fade-out starts; showBearingArrowFadingOut removes the previous
     * task before posting a new one.
     */
    private BearingArrowHideTask arrowFadeOutTask;
    private BearingArrowFadeInTask arrowFadeInTask;


    /**
     * 999 lies outside any valid latitude or longitude; both fields are overwritten by every GPS
     * fix.
     */
    double lastLatitude = 999d;
    double lastLongitude = 999d;


    /**
     * Minimum time between GPS updates in milliseconds, parsed from the preference string in
     * onResume, where it defaults to 1000.
     */
    private int gpsSamplingFrequency = 0;
    /**
     * previousTapTime holds the elapsedRealtime of the latest ACTION_DOWN and lastTapTime the one
     * before it; their difference decides whether a tap restarts the controls timer.
     */
    private long previousTapTime = 0;
    private long lastTapTime = 0;

    private float lastX = 0f;
    private float lastY = 0f;

    /**
     * -99999 is the sentinel that ACTION_MOVE checks before it trusts the delta between two move
     * samples.
     */
    private float previousX = -99999f;
    private float previousY = -99999f;


    SharedPreferences prefs;
    /**
     * Set from the launch extras, overridden by the saved radio-button state, changed through
     * setAutoCenter, and forwarded to whichever map screen the menu opens next.
     */
    boolean autoCenterOn = false;
    boolean controlsShown = false;

    /**
     * Degrees from the two most recent fixes that carried a bearing; rotateBearingArrow animates
     * between them and showHereMarker rotates the marker by bearing.
     */
    float previousBearing = 0f;
    float bearing = 0f;


    /**
     * True once a fix has arrived; onPause sets it back to false.
     */
    boolean active = false;
    /**
     * Created on the main thread and handed out through getMarkerHandler, so tasks posted on it
     * run on the UI thread.
     */
    final Handler mainHandler = new Handler();

    long lastUpdateTime = 0;


    /**
     * Applied in onStart; the value is 14 unless a saved state restores the zoom the user had.
     */
    private int zoomLevel = 14;

    /**
     * When non-null, onStart centers on this instead of on the waypoint-derived center; it is
     * filled from the saved state in onCreate and from the live map center in onSaveInstanceState.
     */
    private org.mapsforge.core.model.LatLong mapCenter;
    /**
     * Its ordinal is what gets saved and read back, with 0 basic, 1 night and 2 driving.
     */
    private MapTheme mapStyle = MapTheme.basic;
    private boolean notOnMapShown = false;
    /**
     * Saved and restored with the instance state, and cleared at the end of every onResume.
     */
    private boolean firstTime = true;
    long lastGpsTime = 0L;
    boolean pendingScroll = false;
    /**
     * Cleared when no map name is given or the map file cannot be opened; onResume then skips GPS
     * updates and onStop skips removing the tile layer.
     */
    boolean mapReady = true;
    /**
     * Makes the back key open the main menu screen instead of returning to the app that sent the
     * file.
     */
    private boolean openedFromUri = false;
    /**
     * Holds the URI path only when the screen was opened from a URI; getMapFile falls back to it
     * when the file is not in the Maps folder.
     */
    private String mapFilePath = "";
    float offsetX = 0f;
    float offsetY = 0f;
    /**
     * Separate handlers for the fade-out task and the fade-in task, so each can be cancelled
     * without touching the other.
     */
    private Handler arrowHandler = new Handler();
    private Handler arrowTaskHandler = new Handler();


    /**
     * The event goes to super first so the map and widgets get it, then drives the controls timer;
     * false is returned whether or not super consumed the event.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        handleControlsVisibility(ev);
        return false;
    }


    // Toggles between locking the current orientation and following the sensor
    public void handleRotation(View view) {
        // The view's tag must already be allow_rotation or dont_allow_rotation, because equals is
        // called on it directly.
        ImageView iv = (ImageView) view;
        String imgTag = (String) iv.getTag();
        int rotation;
        rotation = getWindowManager().getDefaultDisplay().getRotation();
        int screenOrientation = Configuration.ORIENTATION_UNDEFINED;
        // getRotation returns 0 or 2 for the two upright rotations and 1 or 3 for the two sideways
        // ones, so 0 and 2 are treated as portrait.
        if (rotation == 0 || rotation == 2) {
            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        if (screenOrientation != Configuration.ORIENTATION_UNDEFINED) {
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (imgTag.equals("allow_rotation")) {
                    iv.setTag("dont_allow_rotation");
                    iv.setImageResource(R.drawable.dont_rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    iv.setTag("allow_rotation");
                    iv.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } else {
                if (imgTag.equals("allow_rotation")) {
                    iv.setTag("dont_allow_rotation");
                    iv.setImageResource(R.drawable.dont_rotate_screen);
                    // Locking keeps the side the device is on: rotation 1 locks landscape and
                    // rotation 3 locks reverse landscape, so a device turned the other way is not
                    // flipped.
                    if (rotation == 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                } else {
                    iv.setTag("allow_rotation");
                    iv.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved language is applied before any layout is inflated, so the strings set later
        // come from that locale.
        String language = prefs.getString("language_pref", "system");

        // Change language, if necessary
        LocaleApplier localeApplier = new LocaleApplier(this);
        localeApplier.applyLanguage(language);

        // Opened here and reopened in onResume and onStart, because onPause closes it.
        waypointDb = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);

        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        // The following block is for map files not downloaded to usual directory
        Uri uri = i.getData();
        // Reset to null so getMapFile uses only the Maps folder unless a URI supplies a path.
        mapFilePath = null;
        if (uri != null) {
            mapFilePath = uri.getPath();
            mapName = uri.getLastPathSegment();
            openedFromUri = true;
        }

        // With a URI, the mapName extra is ignored and the name comes from the last segment of the
        // path.
        if (bundle != null && mapFilePath == null) {
            mapName = bundle.getString("mapName");
        }
        if (bundle != null) {
            autoCenterOn = bundle.getBoolean("autoCenterOn", false);
        }
        // mapReady is cleared before finishing. finish() inside onCreate goes straight to
        // onDestroy without onStart or onResume, and the tile cache has not been built yet, so
        // onDestroy skips the map teardown.
        if (mapName == null || mapName.equals("")) {
            mapReady = false;
            finish();
            return;
        }
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getInt("zoom_level", 14);
            // The saved radio-button id wins over the extra: auto-center is on only when the
            // checked id is auto_center_on.
            autoCenterOn = savedInstanceState.getInt("checkedRadioButton") == R.id.auto_center_on;
            notOnMapShown = savedInstanceState.getBoolean("notOnMapMessage");
            firstTime = savedInstanceState.getBoolean("firstTime");
            // mapTheme holds the MapTheme ordinal written by onSaveInstanceState. These cases must
            // follow the same order as the switch in onStart: 0 basic, 1 night, 2 driving.
            int md = savedInstanceState.getInt("mapTheme");
            // A missing key reads as 0.0; mapCenter becomes non-null here, so onStart will center
            // on it instead of on a waypoint.
            double clat = savedInstanceState.getDouble("centerLat");
            double clon = savedInstanceState.getDouble("centerLng");
            mapCenter = new org.mapsforge.core.model.LatLong(clat, clon);
            // Any other ordinal keeps mapStyle at basic.
            switch (md) {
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
        }

        // Initialize the Android Graphics library
        org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(getApplication());

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before any exit path so that a caller that started this screen for a result receives
        // code 2.
        setResult(2);
        setContentView(R.layout.mapsforge_map_no_touch_events);

        // Collapse the distance report
        View tv = findViewById(R.id.distance_report);
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        // A height of 0 keeps the distance report in the layout but takes up no space on this
        // screen.
        lp.height = 0;
        tv.setLayoutParams(lp);

        mapView = (MapView) findViewById(R.id.mapview);
        ((TextView) findViewById(R.id.map_message)).setText(R.string.all_waypoints);
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ((TextView) findViewById(R.id.menu_button)).setOnClickListener(new MenuButtonClickListener(this));

        // Checked before the listener is attached, so restoring auto-center here does not fire
        // AutoCenterChangeListener.
        RadioGroup rg = (RadioGroup) findViewById(R.id.trail_radio_group);
        if (autoCenterOn) {
            rg.check(R.id.auto_center_on);
        }
        rg.setOnCheckedChangeListener(new AutoCenterChangeListener(this));


        // Initialize fade out animation
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        // Both 3000 ms fades use fillAfter so the bearing arrow keeps its end opacity;
        // showBearingArrowFadingIn and showBearingArrowFadingOut reuse them in new animation sets.
        fadeOutAnimation.setDuration(3000);
        fadeOutAnimation.setFillAfter(true);
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(3000);
        fadeInAnimation.setFillAfter(true);
        bearingAnimationSet = new AnimationSet(false);

        hideControlsHandler = new Handler();
        // The 600 ms fades are for the menu button, rotation control and radio group that
        // handleControlsVisibility shows and hides.
        fadeOutShortAnimation = new AlphaAnimation(1f, 0f);
        fadeOutShortAnimation.setFillAfter(true);
        fadeOutShortAnimation.setDuration(600);
        fadeInShortAnimation = new AlphaAnimation(0f, 1f);
        fadeInShortAnimation.setFillAfter(true);
        fadeInShortAnimation.setDuration(600);


        final View markerButton = findViewById(R.id.save_waypoint_from_map);
        // The save-waypoint button is not used on this screen, so it starts invisible.
        markerButton.setVisibility(View.INVISIBLE);

        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(true);


        // Sets the minimum and maximum zoom levels
        mapView.getMapZoomControls().setZoomLevelMin((byte) 6);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 20);

        // Create a tile cache of suitable size
        tileCache = org.mapsforge.map.android.util.AndroidUtil.createTileCache(this, "mapcache",
                mapView.getModel().displayModel.getTileSize(),
                1f, mapView.getModel().frameBufferModel.getOverdrawFactor());


        locationListener = new GpsLocationListener(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Load up the Popup Menu (3-dots) for menu access
        final View menuDots = findViewById(R.id.menu_dots);
        // The popup is anchored to the three-dots view and opened by its click listener; item
        // clicks go to PopupMenuItemClickListener.
        final PopupMenu menu = new PopupMenu(this, menuDots);
        menu.inflate(R.menu.coordinate_format_popup_menu);
        menu.setOnMenuItemClickListener(new PopupMenuItemClickListener(this));
        menuDots.setOnClickListener(new MenuDotsClickListener(this, menu));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mapsforge_menu, menu);

        // If an mbtiles file is found, this addition to the "other maps" menu is made
        boolean isMbtileFileFound = false;

        // The labelled block lets the first matching file leave the loop and both enclosing ifs
        // with a single break.
        search:
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File esriMbtilesDir = new File(Environment.getExternalStoragePublicDirectory("Polaris_Navigation/"), "mbtiles");
                // list returns null when the directory is missing or unreadable, which the null
                // check covers; a name such as area.mbtiles matches, and so does one ending in
                // MBTILES, but not one in mixed case.
                if (esriMbtilesDir.list() != null && esriMbtilesDir.list().length != 0) {
                    for (String filename : esriMbtilesDir.list()) {
                        if (filename.endsWith("mbtiles") || filename.endsWith("MBTILES")) {
                            isMbtileFileFound = true;
                            break search;
                        }
                    }
                }
            }
        }
        if (isMbtileFileFound) {
            // 754721 is the item id that onOptionsItemSelected matches for the mbtiles choice, so
            // the two values must stay equal.
            menu.add(0, 754721, menu.size(), getString(R.string.mbTiles));
        }
        // Now add other downloaded maps, if they exist
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String mapsFolder = Environment.getExternalStorageDirectory() + "/Polaris_Navigation/Maps";
            String mapsList[] = new File(mapsFolder).list();
            if (mapsList != null && mapsList.length > 0) {
                downloadedMapIds = new ArrayList();
                boolean oneOrMoreMapsDownloaded = false;
                // getMapNames maps Integer ids to file names; findMapIdByName reverses that
                // lookup, and files in the folder with no matching name are skipped.
                HashMap mapNames = app.util.geo.GeoUtils.getMapNames();
                for (int i = 0; i < mapsList.length; i++) {
                    Integer mapId = findMapIdByName(mapNames, mapsList[i]);
                    if (mapId != null) {
                        oneOrMoreMapsDownloaded = true;
                        downloadedMapIds.add(mapId);
                    }
                }
                if (oneOrMoreMapsDownloaded) {
                    // The submenu's own id is R.string.downloaded_maps; only its child items carry
                    // map ids.
                    SubMenu downloadsSubmenu = menu.addSubMenu(Menu.NONE, R.string.downloaded_maps, menu.size(),
                            R.string.vector_maps);
                    for (Object id : downloadedMapIds) {
                        int idInt = (Integer) id;
                        // The map id serves as the item id and, through the int overload of add,
                        // as the title resource id as well.
                        downloadsSubmenu.add(Menu.NONE, idInt, downloadsSubmenu.size(), (Integer) id);
                    }
                }
            }
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waypointDb != null && waypointDb.isOpen()) {
            // Closed here as well as in onPause, because onResume or onStart may have reopened it.
            waypointDb.close();
        }
        // Skipped when the tile cache was never built.
        if (this.tileCache != null) {
            // Clear the tile cache
            this.tileCache.destroy();
            ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).destroy();
            this.mapView.destroy();
        }
        // Frees the bitmaps that Mapsforge caches statically for resources.
        org.mapsforge.map.android.graphics.AndroidResourceBitmap.clearResourceBitmaps();

        // Each pending task is removed so that none runs on views of a destroyed activity.
        if (mainHandler != null && hereMarkerRunnable != null) {
            mainHandler.removeCallbacks(hereMarkerRunnable);
        }

        if (hideControlsHandler != null && hideControlsRunnable != null) {
            hideControlsHandler.removeCallbacks(hideControlsRunnable);
        }

        if (arrowHandler != null && arrowFadeOutTask != null) {
            arrowHandler.removeCallbacks(arrowFadeOutTask);
        }
        if (arrowFadeInTask != null && arrowTaskHandler != null) {
            arrowTaskHandler.removeCallbacks(arrowFadeInTask);
        }
    }


    // Returns to the main screen if the map was opened from a file
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key has been pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the map was opened from a file, back goes to the main menu rather than returning to
            // the launching app.
            if (openedFromUri) {
                finish();
                startActivity(new Intent(this, PolarisMenuScreen.class));
                return true;
            }
        }
        // Other keys, and back when the map was not opened from a URI, keep the default handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle;
        Intent intent;
        // Downloaded map ids are made at runtime rather than being R.id constants, so they cannot
        // be switch cases and are checked first.
        if (downloadedMapIds != null && downloadedMapIds.size() > 0) {
            for (Object i : downloadedMapIds) {
                int id = (Integer) i;
                if (item.getItemId() == id) {
                    String mapNameFromMap = (String) app.util.geo.GeoUtils.getMapNames().get(id);
                    // commit writes the map choice synchronously before the next screen starts.
                    prefs.edit().putString("map_pref", "downloadedmaps").putString("map_name", mapNameFromMap).commit();
                    // The same screen is relaunched for the chosen downloaded map, carrying the
                    // current auto-center setting; this instance then finishes.
                    intent = new Intent(this, MapsforgeViewAllWaypoints.class);
                    Bundle extras = new Bundle();
                    extras.putString("mapName", mapNameFromMap);
                    extras.putBoolean("autoCenterOn", autoCenterOn);
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();
                    // This path returns whatever super returns, while every other path returns
                    // true.
                    return super.onOptionsItemSelected(item);
                }
            }
        }
        switch (item.getItemId()) {

            // Every tile-source case follows the same steps: store its map_pref key, pass the
            // current zoom and auto-center, open OsmdroidViewAllWaypoints and finish; only the
            // stored key differs.
            case R.id.usgstopo:
                prefs.edit().putString("map_pref", "usgstopo").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.usgstopoimagery:
                prefs.edit().putString("map_pref", "usgstopoimagery").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.operational_charts:
                prefs.edit().putString("map_pref", "operational_charts").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.noaa_nautical_charts:
                prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.canada_toporama:
                prefs.edit().putString("map_pref", "canada_toporama").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.worldatlas:
                prefs.edit().putString("map_pref", "worldatlas").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.europe_map:
                prefs.edit().putString("map_pref", "europe_map").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.nasasatellite:
                prefs.edit().putString("map_pref", "nasasatellite").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.hikebike:
                prefs.edit().putString("map_pref", "hikebike").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.osm_map:
                prefs.edit().putString("map_pref", "openstreetmap").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.topo_map:
                // This item stores the key cycle rather than a key matching its id.
                prefs.edit().putString("map_pref", "cycle").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            // The runtime id added for mbtiles in onCreateOptionsMenu.
            case 754721:
                prefs.edit().putString("map_pref", "mbtiles").commit();
                bundle = new Bundle();
                bundle.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent = new Intent(this, OsmdroidViewAllWaypoints.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            // mapStyle changes only if setRenderTheme returns normally; any exception is dropped
            // and leaves the previous style in place.
            case R.id.basic_style:
                try {
                    this.setRenderTheme(org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER);
                    mapStyle = MapTheme.basic;
                } catch (Exception e) {
                }
                break;
            case R.id.driving_style:
                try {
                    // AssetsRenderTheme throws IOException when the asset cannot be read, which
                    // the catch absorbs.
                    this.setRenderTheme(new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/driving.xml"));
                    mapStyle = MapTheme.driving;
                } catch (Exception e) {
                }
                break;
            case R.id.night_style:
                try {
                    this.setRenderTheme(new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/grey_detailed.xml"));
                    mapStyle = MapTheme.night;
                } catch (Exception e) {
                }
                break;
            case R.id.google_maps:
                prefs.edit().putString("map_pref", "googlemap").commit();
                intent = new Intent(this, ViewAllWaypointsII.class);
                bundle = new Bundle();
                // This screen is always opened at zoom 8 instead of at the current Mapsforge zoom.
                bundle.putInt("zoom_level", 8);
                bundle.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
        }
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null && locationListener != null) {
            // GPS updates stop while the screen is not in the foreground; onResume registers them
            // again.
            locationManager.removeUpdates(locationListener);
        }
        active = false;
        if (mainHandler != null && hereMarkerRunnable != null) {
            mainHandler.removeCallbacks(hereMarkerRunnable);
        }

        if (hideControlsHandler != null && hideControlsRunnable != null) {
            hideControlsHandler.removeCallbacks(hideControlsRunnable);
        }
        // Closed on every pause; onResume and onStart reopen it before any query.
        if (waypointDb != null && waypointDb.isOpen()) {
            waypointDb.close();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (waypointDb == null || !waypointDb.isOpen()) {
            waypointDb = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
        }

        // A preference value that is not numeric makes parseInt throw NumberFormatException here.
        gpsSamplingFrequency = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref", "1000"));


        ViewGroup arrowContainer = (ViewGroup) findViewById(R.id.bearing_arrow_container);
        arrowContainer.setVisibility(View.VISIBLE);
        // Each resume shows the bearing arrow and starts its 3000 ms fade-out.
        showBearingArrowFadingOut();

        // A synthetic ACTION_DOWN timed at 0 shows the controls and schedules their hiding: with
        // previousTapTime starting at 0 and elapsedRealtime at, say, 50000, the gap is far above
        // 2750.
        handleControlsVisibility(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        try {
            // Location updates are requested only when the map opened; a failure such as a missing
            // location permission, which raises SecurityException, is dropped.
            if (mapReady)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsSamplingFrequency, 0, locationListener);
        } catch (Exception e) {
        }
        firstTime = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            outState.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
            // The checked radio id is saved, and onCreate turns it back into autoCenterOn by
            // comparing it with auto_center_on.
            outState.putInt("checkedRadioButton", ((RadioGroup) findViewById(R.id.trail_radio_group)).getCheckedRadioButtonId());
            // Stored as the ordinal, so reordering MapTheme changes how saved states are read back
            // in onCreate and onStart.
            outState.putInt("mapTheme", (mapStyle.ordinal()));
            outState.putBoolean("notOnMapMessage", notOnMapShown);
            outState.putBoolean("firstTime", firstTime);
            // Also stored in the field, so when the activity is stopped and restarted without
            // being recreated, onStart still centers on where the user left the map.
            mapCenter = ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getCenter();
            outState.putDouble("centerLat", mapCenter.latitude);
            outState.putDouble("centerLng", mapCenter.longitude);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        org.mapsforge.map.model.MapViewPosition mapModel = (org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition;
        // zoomLevel stays between 6 and 20 through the zoom controls, so the byte cast keeps its
        // value; true animates the change.
        byte zoom = (byte) zoomLevel;
        mapModel.setZoomLevel(zoom, true);

        // Apply the style of map selected by user
        org.mapsforge.map.reader.MapFile mapFile = null;
        try {
            mapFile = new org.mapsforge.map.reader.MapFile(getMapFile());
            this.tileLayer = new org.mapsforge.map.layer.renderer.TileRendererLayer(tileCache, mapFile, this.mapView.getModel().mapViewPosition, false, true, false, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE);

        } catch (IllegalArgumentException e) { //This happens if the map is not for mapsforge
            // A false mapReady makes onStop skip removing the tile layer and onResume skip GPS
            // updates. Returning here also means no waypoints are loaded.
            mapReady = false;
            // The dialog cannot be cancelled, so the user must pick one of its two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.damaged_map_file);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel,
                    new DismissDialogListener(this));
            builder.setPositiveButton(R.string.ok, new CloseScreenListener(this));
            builder.show();
            return;
        }
        // OSMARENDER is the start value and the fallback when an asset theme fails to load; an
        // ordinal other than 0, 1 or 2 also leaves it in place.
        org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
        switch (mapStyle.ordinal()) {
            case 0:
                renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
                break;
            case 1:
                try {
                    renderTheme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/grey_detailed.xml");
                } catch (IOException ex) {
                    renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
                }
                break;
            case 2:
                try {
                    renderTheme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/driving.xml");
                } catch (IOException ex) {
                    renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
                }
        }

        if (this.tileLayer != null) {
            tileLayer.setXmlRenderTheme(renderTheme);
            // The tile layer is added before the markers, so they are drawn above it.
            this.mapView.getLayerManager().getLayers().add(this.tileLayer);
        }

        if (waypointDb == null || !waypointDb.isOpen()) {
            waypointDb = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
        }
        // Creating the table if needed lets the query below run on a fresh database, where it
        // simply returns no rows.
        waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        // Without ORDER BY the row order is whatever SQLite returns, and that order decides which
        // in-bounds waypoint becomes the center.
        Cursor c = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
        // Initialize mapCenter to the center of map just in case some of the waypoints are 
        // not within the bounds of the map.  This also sets it to a valid value in case there are
        // no waypoints at all.
        org.mapsforge.core.model.LatLong mapCenter = getMapBoundsCenter();

        // moveToFirst is false for an empty table, so the loop is skipped and the center stays at
        // the middle of the map bounds.
        if (c.moveToFirst()) {
            do {
                double lat = c.getDouble(c.getColumnIndex("Latitude"));
                double lon = c.getDouble(c.getColumnIndex("Longitude"));
                String markerName = c.getString(c.getColumnIndex("WaypointName"));
                org.mapsforge.core.model.LatLong point = new org.mapsforge.core.model.LatLong(lat, lon);

                // Check if waypoint is inside bounds of map, and mark mapCenter if so
                boolean isInsideMapBounds = isInsideMapBounds(lat, lon);
                // Each in-bounds waypoint overwrites the previous one: with rows A and B both
                // inside the bounds, B becomes the center.
                if (isInsideMapBounds) mapCenter = point;

                org.mapsforge.core.graphics.Bitmap rm = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.gps_marker_4mapforge));

                ViewGroup rlv = (ViewGroup) getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                TextView tv = (TextView) rlv.findViewById(R.id.mapsforge_bubble);
                tv.setText(formatWaypointLabel(lat, lon, markerName));
                org.mapsforge.core.graphics.Bitmap bubbleIcon = viewToMarker(this, rlv);

                // Offsets stack the bubble on the marker: for a 40 px marker and a 100 px bubble
                // the marker offset is -20, covering 0 to 40 px above the point, and the bubble
                // offset is -50 - 40 = -90, covering 40 to 140 px above it.
                BubbleMarker rtb = new BubbleMarker(point, (org.mapsforge.map.android.graphics.AndroidBitmap) bubbleIcon, 0,
                        -((org.mapsforge.map.android.graphics.AndroidBitmap) bubbleIcon).getHeight() / 2 - ((org.mapsforge.map.android.graphics.AndroidBitmap) rm).getHeight(), markerName, this);

                // Only the marker becomes a layer here; its bubble is held by the marker and is
                // not added to the layers in this loop.
                WaypointMarker rds = new WaypointMarker(point, rm, 0, -((org.mapsforge.map.android.graphics.AndroidBitmap) rm).getHeight() / 2, rtb, this);
                org.mapsforge.map.layer.Layers o = mapView.getLayerManager().getLayers();
                o.add(rds);

            } while (c.moveToNext());
        }


        c.close();
        // Center the view
        ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).setCenter(this.mapCenter != null ? this.mapCenter : mapCenter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The tile layer exists only when mapReady is still true after onStart, so the guard skips
        // removing a layer that was never built.
        if (mapReady && this.tileLayer != null) {
            mapView.getLayerManager().getLayers().remove(this.tileLayer);
            this.tileLayer.onDestroy();
        }
        // Remove any remaining overlays
        mapView.getLayerManager().getLayers().clear();
    }


    // Opens the options menu with the screen size reported as at most "large"
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // The Configuration object is changed in place for the duration of the call: an xlarge
        // layout, which is above large, is reported as large, and since the whole field is
        // replaced its other layout flags are cleared until the saved value is put back.
        int sysLayout = config.screenLayout;
        if ((sysLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = sysLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    private File getMapFile() {
        File downloadedMapFile = new File(Environment.getExternalStorageDirectory() + "/Polaris_Navigation/Maps", mapName);
        // The Maps folder is preferred: a file there named mapName is returned even when a URI
        // path exists, and the URI path is used only when that file is missing.
        if (downloadedMapFile.exists() || mapFilePath == null) return downloadedMapFile;
        else return new File(mapFilePath);
    }

    public void showBearingArrowFadingIn() {
        ImageView arrow = (ImageView) findViewById(R.id.bearing_arrow);
        arrow.setVisibility(View.VISIBLE);
        // Rotating from bearing to bearing holds the arrow at the current heading while the fade
        // runs in the same set; a new set is built on each call because the previous one has
        // already run.
        RotateAnimation rotateAnimation = new RotateAnimation(bearing, bearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setFillBefore(true);
        bearingAnimationSet = new AnimationSet(false);
        bearingAnimationSet.setFillAfter(true);
        bearingAnimationSet.addAnimation(rotateAnimation);
        bearingAnimationSet.addAnimation(fadeInAnimation);
        arrow.startAnimation(bearingAnimationSet);

        // Replace any pending task with a new one
        if (arrowFadeInTask != null && arrowTaskHandler != null) {
            arrowTaskHandler.removeCallbacks(arrowFadeInTask);
        }
        arrowFadeInTask = new BearingArrowFadeInTask(this);
        // The fade-in task is posted after 3000 ms, the length of the fade, replacing any that is
        // still pending.
        arrowTaskHandler.postDelayed(arrowFadeInTask, 3000);
    }


    public void showBearingArrowFadingOut() {
        ImageView arrow = (ImageView) findViewById(R.id.bearing_arrow);
        arrow.setVisibility(View.VISIBLE);

        // Same hold-at-bearing rotation as in the fade-in, combined with the 3000 ms fade-out.
        RotateAnimation rotateAnimation = new RotateAnimation(bearing, bearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setFillBefore(true);
        bearingAnimationSet = new AnimationSet(false);
        bearingAnimationSet.setFillAfter(true);
        bearingAnimationSet.addAnimation(rotateAnimation);
        bearingAnimationSet.addAnimation(fadeOutAnimation);
        arrow.startAnimation(bearingAnimationSet);

        // Replace any pending task with a new one
        if (arrowHandler != null && arrowFadeOutTask != null) {
            arrowHandler.removeCallbacks(arrowFadeOutTask);
        }
        // The hide task gets the arrow view and runs when the fade-out ends, after any earlier
        // hide task has been removed.
        arrowFadeOutTask = new BearingArrowHideTask(this, arrow);
        arrowHandler.postDelayed(arrowFadeOutTask, 3000);
    }

    // Rebuilds every waypoint bubble and re-adds the one currently shown
    public void refreshWaypointBubbles() {
        if (mapView == null) return;
        org.mapsforge.map.layer.Layers o = mapView.getLayerManager().getLayers();
        if (o == null || o.size() == 0) return;
        BubbleMarker bubble = null;
        WaypointMarker marker = null;
        for (Object l : o) {
            if (l instanceof WaypointMarker) {
                WaypointMarker rm = (WaypointMarker) l;
                if (rm.bubble != null) {
                    // The marker whose bubble is currently on the map is remembered; if several
                    // are shown, the last one in layer order wins.
                    if (o.contains(rm.bubble) == true) {
                        bubble = rm.bubble;
                        marker = rm;
                    }
                    // Fetch bubble info
                    ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                    TextView tv = (TextView) v.findViewById(R.id.mapsforge_bubble);
                    org.mapsforge.core.model.LatLong point = rm.getLatLong();
                    double lat = point.latitude;
                    double lon = point.longitude;
                    String waypointName = rm.bubble.waypointName;
                    org.mapsforge.core.graphics.Bitmap icon = rm.getBitmap();

                    tv.setText(formatWaypointLabel(lat, lon, waypointName));
                    org.mapsforge.core.graphics.Bitmap bubbleIcon = viewToMarker(this, v);
                    // rm.bubble is replaced, but the old bubble object may still be in the layers,
                    // which the step after the loop handles.
                    rm.bubble = new BubbleMarker(point, (org.mapsforge.map.android.graphics.AndroidBitmap) bubbleIcon, 0,
                            -((org.mapsforge.map.android.graphics.AndroidBitmap) bubbleIcon).getHeight() / 2 - ((org.mapsforge.map.android.graphics.AndroidBitmap) icon).getHeight(), waypointName, this);
                }
            }
        }
        // Now refresh overall bubble
        if (bubble != null && marker != null) {
            // Layers are changed only after the loop ends: the stale bubble is swapped for the
            // rebuilt one, so exactly one bubble stays shown.
            o.remove(bubble);
            if (o.contains(marker.bubble) == false) o.add(marker.bubble);
        }
    }


    // This makes the controls fade in and out
    public void handleControlsVisibility(MotionEvent event) {
        int action = event.getActionMasked();
        TextView ll = (TextView) findViewById(R.id.menu_button);
        ImageView img = (ImageView) findViewById(R.id.rotation_control);
        ViewGroup vg = (ViewGroup) findViewById(R.id.radio_buttons_holder);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTapTime = previousTapTime;
                previousTapTime = SystemClock.elapsedRealtime();
                // A touch within 2750 ms of the previous one is ignored: with downs at 10000 and
                // 11000 the gap is 1000, so the hide timer from the first tap keeps running.
                if (previousTapTime - lastTapTime > 2750) {
                    if (hideControlsHandler != null && hideControlsRunnable != null) {
                        hideControlsHandler.removeCallbacks(hideControlsRunnable);
                    }
                    if (!controlsShown) {
                        // Only the radio group has its visibility set; all three controls fade in
                        // over 600 ms.
                        vg.setVisibility(View.VISIBLE);
                        ll.startAnimation(fadeInShortAnimation);
                        vg.startAnimation(fadeInShortAnimation);
                        img.startAnimation(fadeInShortAnimation);
                        controlsShown = true;
                    }
                    // The hide task gets weak references to the views, so a pending task does not
                    // keep them alive.
                    WeakReference[] controls = new WeakReference[3];
                    controls[0] = new WeakReference(vg);
                    controls[1] = new WeakReference(ll);
                    controls[2] = new WeakReference(img);
                    hideControlsRunnable = new ControlsHideTask(this, controls);
                    hideControlsHandler.postDelayed(hideControlsRunnable, 2750);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                previousX = lastX;
                lastX = event.getX();
                previousY = lastY;
                lastY = event.getY();
                // A move restarts the timer only when it shifts more than 4 pixels on either axis
                // between two consecutive samples.
                if (previousX != -99999f && previousY != -99999f && (Math.abs(previousX - lastX) > 4 || Math.abs(previousY - lastY) > 4)) {
                    if (hideControlsHandler != null && hideControlsRunnable != null) {
                        hideControlsHandler.removeCallbacks(hideControlsRunnable);
                    }
                    if (!controlsShown) {
                        vg.startAnimation(fadeInShortAnimation);
                        ll.startAnimation(fadeInShortAnimation);
                        img.startAnimation(fadeInShortAnimation);
                        controlsShown = true;
                    }
                    WeakReference[] controls = new WeakReference[3];
                    controls[0] = new WeakReference(vg);
                    controls[1] = new WeakReference(ll);
                    controls[2] = new WeakReference(img);
                    hideControlsRunnable = new ControlsHideTask(this, controls);
                    hideControlsHandler.postDelayed(hideControlsRunnable, 2750);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger restarts the 2750 ms timer only while the controls are
                // showing, so they stay visible for that long after the last touch.
                if (!controlsShown) return;
                if (hideControlsHandler != null && hideControlsRunnable != null) {
                    hideControlsHandler.removeCallbacks(hideControlsRunnable);
                }
                WeakReference[] controls = new WeakReference[3];
                controls[0] = new WeakReference(vg);
                controls[1] = new WeakReference(ll);
                controls[2] = new WeakReference(img);
                hideControlsRunnable = new ControlsHideTask(this, controls);
                hideControlsHandler.postDelayed(hideControlsRunnable, 2750);
                break;
        }
    }


    public void showHereMarker(org.mapsforge.core.model.LatLong point, float bearing) {
        BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.here_on_4mapforge);
        Bitmap b = d.getBitmap();

        BitmapDrawable d2 = (BitmapDrawable) getResources().getDrawable(R.drawable.here_off_4mapforge);
        Bitmap b2 = d2.getBitmap();

        // The same rotation is applied to both marker bitmaps
        Matrix matrix = new Matrix();
        // One matrix rotates both bitmaps about the centre of the on-state drawable's bounds, so
        // the two states line up.
        matrix.setRotate(bearing, d.copyBounds().exactCenterX(), d.copyBounds().exactCenterY());
        Bitmap bmpRotated = Bitmap.createBitmap(b, d.copyBounds().left, d.copyBounds().top,
                b.getWidth(), b.getHeight(), matrix, false);
        // The on and off states each become a Mapsforge bitmap.
        org.mapsforge.core.graphics.Bitmap bmdScaled = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(getResources(), bmpRotated));

        Bitmap bmpRotated2 = Bitmap.createBitmap(b2, d2.copyBounds().left, d2.copyBounds().top,
                b2.getWidth(), b2.getHeight(), matrix, false);
        org.mapsforge.core.graphics.Bitmap rightMarkerOff = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(getResources(), bmpRotated2));

        // Offsets of 0 center each state's bitmap on the fix.
        WaypointMarker rm = new WaypointMarker(point, bmdScaled, 0, 0);
        WaypointMarker rmOff = new WaypointMarker(point, rightMarkerOff, 0, 0);
        // The previous task is cancelled before the new one is posted, so only the latest fix's
        // markers are handled.
        if (mainHandler != null && hereMarkerRunnable != null)
            mainHandler.removeCallbacks(hereMarkerRunnable);
        hereMarkerRunnable = new HereMarkerBlinker(this, rm, rmOff);
        mainHandler.post(hereMarkerRunnable);
    }


    public String formatWaypointLabel(double lat, double lon, String waypointName) {
        // Stays empty and is returned as is when coordinateFormat matches none of the branches.
        String labelString = "";

        String latitudeString = getResources().getString(R.string.latitude_label);
        String longitudeString = getResources().getString(R.string.longitude_label);

        if (coordinateFormat.equals("degminsec")) {
            // Location.convert writes colon-separated degrees, minutes and seconds and keeps the
            // minus sign for south or west.
            String latLabel = Location.convert(lat, Location.FORMAT_SECONDS);
            String lonLabel = Location.convert(lon, Location.FORMAT_SECONDS);
            labelString = waypointName + "\n" + latitudeString + " " + latLabel +
                    "\n" + longitudeString + " " + lonLabel + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            String latLabel = Location.convert(lat, Location.FORMAT_MINUTES);
            String lonLabel = Location.convert(lon, Location.FORMAT_MINUTES);
            labelString = waypointName + "\n" + latitudeString + " " + latLabel +
                    "\n" + longitudeString + " " + lonLabel + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("degrees")) {
            // Rounds to six decimals: 45.12345678 becomes 45123456.78, then 45123457 after
            // rounding, then 45.123457 after division.
            labelString = waypointName + "\n" + latitudeString + " " + Math.round(lat * 1E6) / 1E6 + "°\n" + longitudeString + " " + Math.round(lon * 1E6) / 1E6 + "°" +
                    "\n(WGS84)";
        } else if (coordinateFormat.equals("utm")) {
            try {
                geo.coords.conversion.core.Angle lat2 = geo.coords.conversion.core.Angle.fromDegrees(lat);
                geo.coords.conversion.core.Angle lon2 = geo.coords.conversion.core.Angle.fromDegrees(lon);
                // The UTM zone is taken from the MGRS conversion of the same point; any exception
                // falls back to the decimal-degree label.
                labelString = waypointName
                        + "\nUTM"
                        +
                        "\n"
                        + geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(lat2, lon2).zone, lat2, lon2,
                        false).toString();
            } catch (Exception mae) {
                labelString = waypointName + "\n" + latitudeString + " " + Math.round(lat * 1E6) / 1E6 + "°\n" + longitudeString + " " + Math.round(lon * 1E6) / 1E6 + "°" +
                        "\n(WGS84)";
            }
        } else if (coordinateFormat.equals("mgrs")) {
            // MGRS
            try {
                geo.coords.conversion.core.Angle lat2 = geo.coords.conversion.core.Angle.fromDegrees(lat);
                geo.coords.conversion.core.Angle lon2 = geo.coords.conversion.core.Angle.fromDegrees(lon);
                // Line breaks in the MGRS text are removed so the reference sits on one line of
                // the bubble.
                labelString = waypointName + "\nMGRS\n" + geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(lat2, lon2).toString().replace("\n", "");
            } catch (Exception rme) {
                labelString = waypointName + "\n" + latitudeString + " " + Math.round(lat * 1E6) / 1E6 + "°\n" + longitudeString + " " + Math.round(lon * 1E6) / 1E6 + "°" +
                        "\n(WGS84)";
            }
        } else if (coordinateFormat.equals("osgr")) {
            //UK Ordnance Survey
            boolean success = false;
            geo.LatLonPoint lloc = null;
            geo.OsGridReference gr = null;
            try {
                // The WGS84 point is converted to another datum before the grid reference is
                // computed; only IllegalArgumentException is caught, so other exceptions from
                // these calls propagate.
                lloc = geo.LatLonPoint.fromWgs84(lat, lon);
                lloc.convertDatum();
                gr = lloc.toOsGridReference();
                success = true;
            } catch (IllegalArgumentException e) {
            }
            if (success && gr != null) {
                String easting = String.valueOf((int) Math.round(gr.getEasting()));
                String northing = String.valueOf((int) Math.round(gr.getNorthing()));
                String tenFig = gr.format(geo.OsGridReference.Precision.TEN_DIGITS);
                // This label has no waypoint name; it lists the rounded northing, then the
                // easting, then the ten-digit reference.
                labelString = "OSGS\n" + northing + ", " + easting + "\n" + tenFig;
            } else {
                labelString = waypointName + "\n" + latitudeString + " " + Math.round(lat * 1E6) / 1E6 + "°\n" + longitudeString + " " + Math.round(lon * 1E6) / 1E6 + "°" +
                        "\n(WGS84)";
            }
        }
        return labelString;
    }


    public void rotateBearingArrow(float bearingChange, float previousBearing, float newBearing) {
        ImageView arrow = (ImageView) findViewById(R.id.bearing_arrow);
        if (arrow.getVisibility() == View.VISIBLE) {
            // Changes past 180 degrees take the short way round: from 10 to 350 the change is 340,
            // 360 % 340 is 20, and the target becomes -(20 - 10) = -10, a 20 degree turn
            // counter-clockwise.
            if (bearingChange > 180f) {
                bearingRotation = new RotateAnimation(previousBearing * 1f, -1f * (360f % (newBearing - previousBearing) - previousBearing), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                bearingRotation.setFillAfter(true);
                bearingRotation.setDuration(800);
                arrow.startAnimation(bearingRotation);
            } else if (bearingChange < -180f) {
                // The opposite wrap: from 350 to 10 the change is -340, so the arrow turns from
                // -(360 - 350) = -10 up to 10, a 20 degree turn clockwise.
                bearingRotation = new RotateAnimation(-1f * (360f - previousBearing), newBearing * 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                bearingRotation.setFillAfter(true);
                bearingRotation.setDuration(800);
                arrow.startAnimation(bearingRotation);
            } else {
                // Changes within 180 degrees rotate directly; each case lasts 800 ms and keeps the
                // final angle.
                bearingRotation = new RotateAnimation(previousBearing * 1f, newBearing * 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                bearingRotation.setFillAfter(true);
                bearingRotation.setDuration(800);
                arrow.startAnimation(bearingRotation);
            }
        }
    }

    //Set the render theme (basic, night or driving)
    public void setRenderTheme(org.mapsforge.map.rendertheme.XmlRenderTheme theTheme) {
        // Does nothing when the map never opened, so the theme menu items do not touch a missing
        // layer.
        if (this.tileLayer == null) return;
        // Remove old layer and replace with requested map style
        org.mapsforge.map.layer.Layers o = mapView.getLayerManager().getLayers();
        o.remove(this.tileLayer);
        this.tileLayer.onDestroy();
        // The old layer and cache are torn down before a new layer is built over the same map
        // file.
        tileCache.destroy();

        org.mapsforge.map.reader.MapFile mapFile;
        // Building a MapFile can throw; the theme menu cases catch Exception, so mapStyle then
        // stays unchanged.
        mapFile = new org.mapsforge.map.reader.MapFile(getMapFile());
        this.tileLayer = new org.mapsforge.map.layer.renderer.TileRendererLayer(tileCache, mapFile, this.mapView.getModel().mapViewPosition, false, true, false, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE);
        tileLayer.setXmlRenderTheme(theTheme);
        // Inserted at index 0 so the tiles stay beneath the waypoint markers and bubbles already
        // in the list.
        o.add(0, this.tileLayer);
        mapView.getLayerManager().redrawLayers();
    }

    public org.mapsforge.core.model.LatLong getMapBoundsCenter() {
        // Returns (0, 0) when no map is loaded, which onStart uses when the map failed to open.
        if (this.tileLayer == null) return new org.mapsforge.core.model.LatLong(0, 0);
        org.mapsforge.core.model.BoundingBox b = this.tileLayer.getMapDataStore().boundingBox();
        // The plain midpoint of the bounds: latitudes 47 to 55 and longitudes 5 to 15 give a
        // center of (51, 10).
        double lat = (b.minLatitude + b.maxLatitude) / 2d;
        double lon = (b.minLongitude + b.maxLongitude) / 2d;
        return new org.mapsforge.core.model.LatLong(lat, lon);
    }

    public boolean isInsideMapBounds(double lat, double lon) {
        // Without a tile layer no waypoint counts as inside, so onStart keeps its fallback center.
        if (this.tileLayer == null) return false;
        org.mapsforge.core.model.BoundingBox mapBounds = this.tileLayer.getMapDataStore().boundingBox();
        org.mapsforge.core.model.LatLong markerLatLng = new org.mapsforge.core.model.LatLong(lat, lon);
        boolean isInsideBounds = mapBounds.contains(markerLatLng);
        return isInsideBounds;
    }

    public org.mapsforge.core.graphics.Bitmap viewToMarker(Context context, View view) {
        // A freshly inflated view has a measured size of 0, so both specs are 0, which is
        // MeasureSpec.UNSPECIFIED; the view then measures to fit its text.
        view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec.getSize(view.getMeasuredHeight()));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        // The bitmap is made from the drawing cache while caching is on, and caching is switched
        // off right after.
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
        view.setDrawingCacheEnabled(false);
        return org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(bd);
    }

    public Integer findMapIdByName(HashMap map, String mapName) {
        // Linear scan of the entries; since HashMap order is not defined, when two ids share a
        // name either may be returned.
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            // Calling equals on the file name means a null value in the map simply does not match.
            if (mapName.equals(pairs.getValue())) {
                return (Integer) pairs.getKey();
            }
        }
        // Returned for a file name with no id, which onCreateOptionsMenu skips.
        return null;
    }

    @Override
    public void onControlsHidden() {
        // Lets the next touch fade the controls in again.
        controlsShown = false;
    }

    @Override
    public void fadeOutBearingArrow() {
        showBearingArrowFadingOut();
    }

    @Override
    public Handler getMarkerHandler() {
        return mainHandler;
    }

    @Override
    public void setCoordinateFormat(String format) {
        // Changing the static format and then rebuilding the bubbles makes the open bubble show
        // the new format at once.
        coordinateFormat = format;
        refreshWaypointBubbles();
    }

    @Override
    public void setAutoCenter(boolean autoCenter) {
        autoCenterOn = autoCenter;
    }

    /** A GPS fix moves the "you are here" marker and, with auto-center on, the map. */
    static class GpsLocationListener extends SatelliteGraph.NullLocationListener {
        /**
         * Holds the activity strongly and writes its package-visible fields directly.
         */
        private final MapsforgeViewAllWaypoints activity;

        GpsLocationListener(MapsforgeViewAllWaypoints activity) {
            this.activity = activity;
        }

        @Override
        public void onLocationChanged(Location location) {
            MapsforgeViewAllWaypoints a = activity;
            a.lastLatitude = location.getLatitude();
            a.lastLongitude = location.getLongitude();
            // lastUpdateTime and lastGpsTime both get the fix time in UTC milliseconds.
            a.lastUpdateTime = a.lastGpsTime = location.getTime();
            a.active = true;
            org.mapsforge.core.model.LatLong point = new org.mapsforge.core.model.LatLong(a.lastLatitude, a.lastLongitude);
            // A fix without bearing leaves bearing as it was, so the position marker keeps its
            // last rotation.
            if (location.hasBearing()) {
                a.previousBearing = a.bearing;
                a.bearing = location.getBearing();
                a.rotateBearingArrow(a.bearing - a.previousBearing, a.previousBearing, a.bearing);
            }
            a.showHereMarker(point, a.bearing);
            if (a.autoCenterOn) {
                ((org.mapsforge.map.model.MapViewPosition) a.mapView.getModel().mapViewPosition).setCenter(point);
            }
        }
    }
}
