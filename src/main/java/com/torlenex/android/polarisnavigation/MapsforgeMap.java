/*
 * Shows an offline vector map file from the Polaris_Navigation/Maps folder with mapsforge, draws
 * the GPS position and a movable pin on it, and saves the pin's position as a named waypoint in a
 * local SQLite table. onCreate builds the map view, tile cache, dialogs and menus once, while
 * onStart builds the tile layer, pin and GPS marker each time the activity becomes visible and
 * onStop removes them again. GPS updates arrive through onLocationChanged between onResume and
 * onPause, and the waypoint database is opened and closed on the same pair of calls. Taps store
 * display coordinates that updateMapMessage, run through a Handler, formats in the coordinate
 * system picked in the popup menu. Options-menu choices record the chosen map in shared
 * preferences and then either hand over to another map activity or restart this one with another
 * map file.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.util.geo.GeoUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

/**
 * Each instance shows exactly one map file, named by the mapName intent extra; switching to
 * another file starts a new instance and finishes this one.
 */
public class MapsforgeMap extends Activity implements LocationListener {

    /**
     * Set by the first onStart so that the message task is posted automatically only once; the tap
     * handlers also check it before posting.
     */
    boolean initialized = false;
    final Handler handler = new Handler();
    private MapView mapView;
    private TileCache tileCache;
    private TileRendererLayer mapLayer;
    Layers layers;
    private String mapName = "";
    private LatLong mapCenter;
    /**
     * Default zoom, replaced by the saved value after a configuration change and applied in
     * onStart.
     */
    private int zoomLevel = 14;
    private MapTheme mapTheme = MapTheme.basic;
    SharedPreferences prefs;
    SQLiteDatabase waypointDb;
    String coordinateFormat = "degrees";
    /**
     * Cleared in onStart when the map file cannot be opened, so that onDestroy and onStop skip
     * teardown of parts that were never built.
     */
    private boolean mapLoaded = true;
    /**
     * Holds the ids of the map files found in the Maps folder; onCreateOptionsMenu fills it and
     * onOptionsItemSelected matches selected item ids against it.
     */
    private ArrayList downloadedMapIds;
    private Marker locationMarker;
    private Marker pin; // The pin that a tap places; a saved waypoint takes its position.
    private double currentLatitude = 999; // 999 means that no GPS fix has been received yet.
    private double currentLongitude = 999;
    /**
     * These start at 0, and updateMapMessage treats 0, 0 as having no point to show, so the
     * message stays blank until the first tap.
     */
    double displayLatitude; // Used to display a known location in the map message.
    double displayLongitude;
    Runnable locationTask; // Shows the display coordinates in the map message.
    View adImage;
    AdView adView;

    /**
     * Toggles between following the sensor and locking the screen to its current orientation,
     * using the button's tag to know which state is active.
     */
    public void handleRotation(View v) {
        ImageView rotateScreen = (ImageView) v;
        String tag = (String) rotateScreen.getTag();
        // The current rotation picks the locked orientation: 0 and 180 lock to portrait, 90 locks
        // to landscape and 270 to reverse landscape.
        int rotationState = getWindowManager().getDefaultDisplay().getRotation();
        int degrees;
        if (rotationState == Surface.ROTATION_0 || rotationState == Surface.ROTATION_180) {
            degrees = 0;
        } else {
            degrees = 90;
        }

        switch (degrees) {
            case 0:
                // The tag "allow_rotation" means rotation is currently free, so this press locks
                // it and swaps the icon.
                if (tag.equals("allow_rotation")) {
                    rotateScreen.setTag("dont_allow_rotation");
                    rotateScreen.setImageResource(R.drawable.dont_rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    rotateScreen.setTag("allow_rotation");
                    rotateScreen.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
            case 90:
                if (tag.equals("allow_rotation")) {
                    rotateScreen.setTag("dont_allow_rotation");
                    rotateScreen.setImageResource(R.drawable.dont_rotate_screen);
                    if (rotationState == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                } else {
                    rotateScreen.setTag("allow_rotation");
                    rotateScreen.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
        }
    }

    /**
     * Centres the map on the last GPS fix, but only when that fix lies inside the loaded map
     * file's bounding box.
     */
    public void moveToCurrentPosition(View v) {
        // 999 is the value the fields hold before the first fix, so this branch runs only once
        // onLocationChanged has stored a real position.
        if (currentLatitude != 999) {
            if (isPointInMap(currentLatitude, currentLongitude)) { // Check if the point is on the map.
                MapViewPosition ma = (MapViewPosition) mapView.getModel().mapViewPosition;
                LatLong centerOnPos = new LatLong(currentLatitude, currentLongitude);
                ma.animateTo(centerOnPos);
            } else {
                // The point is not on the map, so show a message.
                AlertDialog.Builder dialog = new AlertDialog.Builder(MapsforgeMap.this);
                dialog.setTitle(R.string.current_position);
                dialog.setMessage(R.string.position_not_on_this_map);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }
        } else {
            // With no fix yet, the user only gets a short notice and the map stays where it is.
            String msgWaitingForSats = getString(R.string.waiting_for_satellite);
            Toast toast = Toast.makeText(MapsforgeMap.this, msgWaitingForSats, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs on the main thread through the handler, so it can update the message TextView
        // directly.
        locationTask = new Runnable() { // Show the display coordinates in the map message.
            public void run() {
                updateMapMessage();
            }
        };
        // Apply the chosen language.
        String language = prefs.getString("language_pref", "system");
        // The language is applied before setContentView so that the inflated layout uses the
        // chosen locale's strings.
        LocaleApplier mApplier = new LocaleApplier(this);
        mApplier.applyLanguage(language);

        setResult(2);
        // Restore the map state saved before a configuration change.
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getInt("zoom_level", 14);
            int passedMapTheme = savedInstanceState.getInt("mapTheme");
            double centerLat = savedInstanceState.getDouble("centerLat");
            double centerLng = savedInstanceState.getDouble("centerLng");
            mapCenter = new LatLong(centerLat, centerLng);
            // Ordinals 0, 1 and 2 map to basic, night and driving; any other value leaves the
            // basic default in place.
            switch (passedMapTheme) {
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

        // The mapsforge graphic factory must exist before any bitmap conversion or layer creation,
        // which onStart relies on.
        AndroidGraphicFactory.createInstance(this.getApplication());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mapsforge_map);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The starting intent must carry a mapName extra; it names the file under
        // Polaris_Navigation/Maps that onStart opens.
        mapName = extras.getString("mapName");

        mapView = (MapView) findViewById(R.id.mapview);

        Button zoom_plus = (Button) findViewById(R.id.zoom_plus);
        zoom_plus.setVisibility(View.VISIBLE);
        Button zoom_minus = (Button) findViewById(R.id.zoom_minus);
        zoom_minus.setVisibility(View.VISIBLE);
        Button move_to_current_position = (Button) findViewById(R.id.move_to_current_position);
        move_to_current_position.setVisibility(View.VISIBLE);

        waypointDb = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        // The same schema is created again in hasWaypoint, so either path leaves the table ready
        // before it is read or written.
        waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, "
                + "Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        // Zoom is driven by the zoomIn and zoomOut buttons instead; the limits below keep both
        // between levels 6 and 20.
        mapView.setBuiltInZoomControls(false);
        ((MapViewPosition) mapView.getModel().mapViewPosition).setZoomLevelMax((byte) 20);
        ((MapViewPosition) mapView.getModel().mapViewPosition).setZoomLevelMin((byte) 6);

        // The cache is created once here and shared by each tile layer built in onStart; onDestroy
        // frees it.
        tileCache = AndroidUtil.createTileCache(this, "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());
        layers = mapView.getLayerManager().getLayers();
        // Starts from an empty layer list; onStart adds the tile layer and the pin on top of it.
        layers.clear();

        // Waypoint dialog.
        final Dialog dialog = new Dialog(MapsforgeMap.this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.waypoint_name_dialog);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        dialog.setTitle(getApplicationContext().getResources().getString(R.string.enter_waypoint_name));
        final Button saveButton = (Button) dialog.findViewById(R.id.save_waypoint_name_button);

        Button save_waypoint_from_map = (Button) findViewById(R.id.save_waypoint_from_map);
        save_waypoint_from_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() { // Add a waypoint on the map view.
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) dialog.findViewById(R.id.waypoint_name);
                String waypointName = editText.getText().toString();
                // A name is accepted only when it is non-empty and not already in the table; a
                // duplicate or blank name keeps the dialog open and shows a toast.
                if (!hasWaypoint(waypointName) && !waypointName.equals("")) {
                    Calendar cal = Calendar.getInstance();
                    // Stored in milliseconds, as the waypoint list reads it.
                    long timestamp = cal.getTimeInMillis();
                    // The waypoint is stored at the pin, which starts at the centre of the map
                    // file's bounding box and moves to each tap. ALTITUDE is left null.
                    waypointDb.execSQL("INSERT INTO WAYPOINTS "
                            + "(WaypointName, Latitude, Longitude, TIMESTAMP) VALUES (?, ?, ?, ?)",
                            new Object[] {waypointName, pin.getLatLong().latitude,
                                    pin.getLatLong().longitude, timestamp});
                    dialog.dismiss();
                } else {
                    Toast toast = Toast.makeText(MapsforgeMap.this, R.string.invalid_waypoint_name, Toast.LENGTH_SHORT);
                    // The toast is placed at the left of the screen, shifted 80 px across and 180
                    // px down from the vertical centre.
                    toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.START, 80, 180);
                    toast.show();
                }
            }
        });

        // Ad view start
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        adLayout.addView(adView);
        adImage = findViewById(R.id.ad_image);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adView.setVisibility(View.GONE);
                adImage.setVisibility(View.GONE);
            }
        });
        // The banner and its close image stay as the layout sets them until an ad loads; the close
        // image hides both again.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adImage.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
            }
        });

        TextView map_message_view = (TextView) findViewById(R.id.map_message);
        map_message_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

        View menu_dots = findViewById(R.id.menu_dots);
        final PopupMenu menu = new PopupMenu(this, menu_dots);
        menu.inflate(R.menu.coordinate_format_popup_menu);
        // Each choice is saved to coordinate_pref, which onResume reads back, and also applied at
        // once to the field so the refresh below uses it.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_degrees:
                        prefs.edit().putString("coordinate_pref", "degrees").commit();
                        coordinateFormat = "degrees";
                        break;
                    case R.id.menu_deg_min:
                        prefs.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat = "degmin";
                        break;
                    case R.id.menu_deg_min_sec:
                        prefs.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat = "degminsec";
                        break;
                    case R.id.menu_osgr:
                        prefs.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat = "osgr";
                        break;
                    case R.id.menu_mgrs:
                        prefs.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat = "mgrs";
                        break;
                    case R.id.menu_utm:
                        prefs.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat = "utm";
                }
                updateMapMessage();
                return true;
            }
        });

        menu_dots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mapsforge_menu, menu);
        boolean mbtilesDetected = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mbtilesDirectory = new File(Environment.getExternalStoragePublicDirectory("Polaris_Navigation/"), "mbtiles");
            // If an mbtiles directory is present, list the contents.
            if (mbtilesDirectory.list() != null && mbtilesDirectory.list().length != 0) {
                for (String temp : mbtilesDirectory.list()) {
                    if (temp.endsWith("mbtiles") || temp.endsWith("MBTILES")) {
                        mbtilesDetected = true;
                        break;
                    }
                }
            }
        }

        if (mbtilesDetected) { // The third parameter is the order of the entry in the menu.
            // 662813 is the item id that onOptionsItemSelected recognises for this entry;
            // menu.size() - 1 places it before the last existing item.
            menu.add(0, 662813, menu.size() - 1, getString(R.string.mbTiles));
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Show a submenu of the user's downloaded maps.
            File file = new File(Environment.getExternalStorageDirectory().toString()
                    + "/Polaris_Navigation/Maps");
            String[] contents = file.list();

            if (contents != null && contents.length > 0) {
                downloadedMapIds = new ArrayList();
                // Only files whose names appear as values in this map count as downloaded maps;
                // other files in the folder are ignored.
                HashMap<Integer, String> namesMap = GeoUtils.getMapNames();
                int fileTally = 0; // Start out with 0 and increase the value in the loop.
                for (int n = 0; n < contents.length; n++) {
                    Integer mapResource = findMapIdByName(namesMap, contents[n]);
                    if (mapResource != null) {
                        fileTally++;  // Add 1 to the tally for every map discovered.
                        downloadedMapIds.add(mapResource); // Add the id to the arraylist.
                    }
                }
                if (fileTally > 0) { // If there is anything at all in the tally...
                    // The submenu is added only when at least one known map file was found, so an
                    // empty folder shows no submenu.
                    SubMenu subMenu = menu.addSubMenu(0, R.string.downloaded_maps, menu.size(), R.string.vector_maps);
                    for (Integer id : (ArrayList<Integer>) downloadedMapIds) {
                        // Each id serves both as the item id and as the string resource for its
                        // title, so keys in the names map must be string resource ids.
                        subMenu.add(0, id, subMenu.size(), id);
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // The tile cache and map view are only released when the map file opened; resource bitmaps
        // are cleared in either case.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (this.mapLoaded) {
            this.tileCache.destroy();
            ((MapViewPosition) this.mapView.getModel().mapViewPosition).destroy();
            this.mapView.destroyAll();
        }
        AndroidResourceBitmap.clearResourceBitmaps();
    }

    @Override
    public void onLocationChanged(Location location) { // Show the user's position on the map.
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        if (layers != null) {
            // Removing first keeps the marker from appearing twice in the list before it is added
            // back at the new position.
            if (layers.contains(locationMarker)) {
                layers.remove(locationMarker);
            }
            locationMarker.setLatLong(new LatLong(currentLatitude, currentLongitude));
            layers.add(locationMarker);
            mapView.invalidate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu options for downloaded maps.
        if (downloadedMapIds != null && downloadedMapIds.size() > 0) {
            int selectedId = item.getItemId();

            for (Integer id : (ArrayList<Integer>) downloadedMapIds) {
                // A match restarts this activity with the chosen file and saves it as map_name so
                // the choice persists across launches.
                if (selectedId == id) {
                    HashMap<Integer, String> namesMap = GeoUtils.getMapNames();
                    String mapName = namesMap.get(id);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("map_pref", "downloadedmaps")
                            .putString("map_name", mapName);
                    editor.commit();
                    Intent intent = new Intent(MapsforgeMap.this, MapsforgeMap.class);
                    Bundle extras = new Bundle();
                    extras.putString("mapName", mapName);
                    intent.putExtras(extras);
                    startActivity(intent);
                    MapsforgeMap.this.finish();
                    return super.onOptionsItemSelected(item);
                }
            }
        }

        // Continue with the rest of the options menu.
        switch (item.getItemId()) {
            case R.id.operational_charts:
                prefs.edit().putString("map_pref", "operational_charts").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.noaa_nautical_charts:
                prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.osm_map:
                prefs.edit().putString("map_pref", "openstreetmap").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.hikebike:
                prefs.edit().putString("map_pref", "hikebike").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.topo_map:
                prefs.edit().putString("map_pref", "cycle").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.worldatlas:
                prefs.edit().putString("map_pref", "worldatlas").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.europe_map:
                prefs.edit().putString("map_pref", "europe_map").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.canada_toporama:
                prefs.edit().putString("map_pref", "canada_toporama").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            // Only this choice hands over to MapII; the other map choices go to OsmdroidMap and
            // differ only in the map_pref value saved.
            case R.id.google_maps:
                prefs.edit().putString("map_pref", "googlemap").commit();
                startActivity(new Intent(MapsforgeMap.this, MapII.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.usgstopo:
                prefs.edit().putString("map_pref", "usgstopo").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.usgstopoimagery:
                prefs.edit().putString("map_pref", "usgstopoimagery").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            case R.id.nasasatellite:
                prefs.edit().putString("map_pref", "nasasatellite").commit();
                startActivity(new Intent(MapsforgeMap.this, OsmdroidMap.class));
                MapsforgeMap.this.finish();
                break;
            // The style choices set mapTheme only if no exception is thrown; onSaveInstanceState
            // stores it and the next onStart applies it when building the tile layer.
            case R.id.basic_style:
                try {
                    InternalRenderTheme render = InternalRenderTheme.OSMARENDER;
                    applyRenderTheme();
                    mapTheme = MapTheme.basic;
                } catch (Exception e) {
                }
                break;
            case R.id.night_style:
                try {
                    AssetsRenderTheme render = new AssetsRenderTheme(this, "", "renderthemes/grey_detailed.xml");
                    applyRenderTheme();
                    mapTheme = MapTheme.night;
                } catch (Exception e) {
                }
                break;
            case R.id.driving_style:
                try {
                    AssetsRenderTheme render = new AssetsRenderTheme(this, "", "renderthemes/driving.xml");
                    applyRenderTheme();
                    mapTheme = MapTheme.driving;
                } catch (Exception e) {
                }
                break;
            // Matches the id given to the mbtiles entry in onCreateOptionsMenu.
            case 662813:
                prefs.edit().putString("map_pref", "mbtiles").commit();
                Intent intent4 = new Intent(MapsforgeMap.this, OsmdroidMap.class);
                startActivity(intent4);
                MapsforgeMap.this.finish();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(MapsforgeMap.this);
        if (waypointDb != null && waypointDb.isOpen()) {
            waypointDb.close();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onResume() {
        super.onResume();

        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        if (adView != null) {
            adView.resume();
        }
        if (waypointDb == null || !waypointDb.isOpen()) {
            waypointDb = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this); // Switch to GPS.
        } catch (Exception e) {
        }

        // Menu Button
        TextView menuButton = (TextView) findViewById(R.id.menu_button);
        // The listener is set again on every resume; it opens the options menu through the
        // override below.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mapView != null) {
            // save the current location of the mapView.
            outState.putInt("zoom_level", ((MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
            outState.putInt("mapTheme", mapTheme.ordinal());
            // The centre is also kept in the field, and onStart prefers it over the map file's
            // centre.
            mapCenter = ((MapViewPosition) this.mapView.getModel().mapViewPosition).getCenter();
            outState.putDouble("centerLat", mapCenter.latitude);
            outState.putDouble("centerLng", mapCenter.longitude);
            outState.putInt("mapTheme", mapTheme.ordinal());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The first start shows the message at once; later starts rely on taps to refresh it.
        if (!initialized) {
            handler.post(locationTask);
            initialized = true;
        }

        Drawable drawable = getResources().getDrawable(R.drawable.pin2_4mapforge);
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        // Both markers start at this fixed position; the pin is moved to the map's centre at the
        // end of this method and the GPS marker on the first fix.
        LatLong defaultPosition = new LatLong(33.0, -106);
        // The vertical offset of minus half the height shifts the bitmap up so its lower edge sits
        // on the marked position; the pin is kept in a field so the save dialog can read its
        // position.
        final Marker marker = pin = new Marker(defaultPosition, bitmap, 0, -((AndroidBitmap) bitmap).getHeight() / 2);

        // Scale the GPS marker to the screen density.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap gps_markerFinal;
        Bitmap gps_marker = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.gps_marker));
        AndroidBitmap markerBitmap = (AndroidBitmap) gps_marker;
        gps_markerFinal = gps_marker;
        // Scales by density divided by 2.5; for example, a 100 px wide bitmap on a 3.0 density
        // screen becomes 120 px. The same object is used for the marker below, so it gets the
        // scaled size.
        markerBitmap.scaleTo((int) (markerBitmap.getWidth() * metrics.density / 2.5),
                (int) (markerBitmap.getHeight() * metrics.density / 2.5));
        locationMarker = new Marker(defaultPosition, gps_markerFinal, 0, -((AndroidBitmap) gps_markerFinal).getHeight() / 2);
        try {
            MapFile mapFile = new MapFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Polaris_Navigation/Maps", this.mapName));
            this.mapLayer = new TileRendererLayer(tileCache, mapFile,
                    this.mapView.getModel().mapViewPosition, false, true, false, AndroidGraphicFactory.INSTANCE) {
                // A long press only refreshes the message after 100 ms, without moving the pin.
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    if (initialized) {
                        handler.postDelayed(locationTask, 100);
                    }
                    return true;
                }

                // A tap moves the pin to the tapped point and stores that point as the display
                // coordinates, then refreshes the message.
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    displayLatitude = tapLatLong.latitude;
                    displayLongitude = tapLatLong.longitude;
                    marker.setLatLong(tapLatLong);
                    marker.requestRedraw();
                    if (initialized) {
                        handler.post(locationTask);
                    }
                    return true;
                }
            };
        } catch (IllegalArgumentException e) { // The map file may be damaged. Show a message.
            this.mapLoaded = false;
            AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
            messageDialog.setTitle(R.string.app_name);
            messageDialog.setMessage(R.string.damaged_map_file);
            messageDialog.setCancelable(false);
            messageDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            messageDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MapsforgeMap.this.finish();
                }
            });
            messageDialog.show();
            return;
        }
        if (this.mapLayer != null) {
            this.mapLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
        }
        XmlRenderTheme theme;
        // The night and driving themes load from assets; if a file cannot be read, the built-in
        // theme is used instead.
        switch (mapTheme) {
            case basic:
                theme = InternalRenderTheme.OSMARENDER;
                break;
            case night:
            try{
                theme = new AssetsRenderTheme(this, "", "renderthemes/grey_detailed.xml");
            } catch(IOException e) {
            	theme = InternalRenderTheme.OSMARENDER;
            }
                break;
            case driving:
            try{ 
            	theme = new AssetsRenderTheme(this, "", "renderthemes/driving.xml");
            } catch(IOException e) {
            	theme = InternalRenderTheme.OSMARENDER;
            }
                break;
            default:
                theme = InternalRenderTheme.OSMARENDER;
        }

        if (this.mapLayer != null) {
            this.mapLayer.setXmlRenderTheme(theme);
            this.layers.add(this.mapLayer);
        }

        ((MapViewPosition) this.mapView.getModel().mapViewPosition).setCenter(mapCenter != null ? mapCenter : this.getMapCenter());
        ((MapViewPosition) this.mapView.getModel().mapViewPosition).setZoomLevel((byte) zoomLevel, true);
        // The pin starts at the file's centre, so a waypoint saved before any tap is stored there.
        marker.setLatLong(this.getMapCenter());
        this.layers.add(marker);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(locationTask);
        if (this.mapLoaded && mapLayer != null) {
            this.mapView.getLayerManager().getLayers().remove(this.mapLayer);
            this.mapLayer.onDestroy();
        }
        this.mapView.getLayerManager().getLayers().clear();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // For example, an xlarge layout has size bits 4, which is above large at 3, so this branch
        // runs.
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
     * Zooms in one level with animation; the 6 to 20 limits set in onCreate bound the result.
     */
    public void zoomIn(View v) {
        MapViewPosition ma = (MapViewPosition) mapView.getModel().mapViewPosition;
        byte myZoom = (byte) 1;
        ma.zoom(myZoom, true);
    }

    public void zoomOut(View v) {
        MapViewPosition ma = (MapViewPosition) mapView.getModel().mapViewPosition;
        byte myZoom = (byte) -1;
        ma.zoom(myZoom, true);
    }

    /**
     * Returns false whenever no tile layer exists, so a map file that failed to open counts as
     * containing no point.
     */
    public boolean isPointInMap(double userlatitude,
                                double userlongitude) {

        BoundingBox mapBoundingBox;
        if (this.mapLayer == null) {
            return false;
        } else {
            mapBoundingBox = this.mapLayer.getMapDataStore().boundingBox();
        }

        LatLong point = new LatLong(userlatitude, userlongitude);
        return (mapBoundingBox.contains(point));
    }

    /**
     * Returns the middle of the file's bounding box, or 0, 0 with no layer; for example, latitudes
     * 50 to 52 and longitudes -2 to 0 give 51, -1.
     */
    public LatLong getMapCenter() {
        if (this.mapLayer == null) {
            return new LatLong(0D, 0D);
        }
        BoundingBox mapBoundingBox = this.mapLayer.getMapDataStore().boundingBox();
        double mapCenterLatitude = (mapBoundingBox.minLatitude + mapBoundingBox.maxLatitude) / 2.0d;
        double mapCenterLongitude = (mapBoundingBox.minLongitude + mapBoundingBox.maxLongitude) / 2.0d;
        return new LatLong(mapCenterLatitude, mapCenterLongitude);
    }

    /**
     * Shows the last tapped point, or nothing if none has been stored yet.
     */
    public void updateMapMessage() {
        if (displayLatitude == 0 && displayLongitude == 0) {
            return;
        }
        TextView mapMessage = (TextView) findViewById(R.id.map_message);
        mapMessage.setText(formatCoordinates(displayLatitude, displayLongitude));
    }

    /**
     * Formats a point in the system named by coordinateFormat; the UTM, MGRS and OS grid branches
     * fall back to decimal degrees when their conversion fails, and an unknown format gives an
     * empty string.
     */
    public String formatCoordinates(double latitude, double longitude) {
        String format;
        String translatedLatLng = getResources().getString(R.string.aLat);
        String translatedLng = getResources().getString(R.string.aLng);
        if (coordinateFormat.equals("degminsec")) {
            format = translatedLatLng + " " + Location.convert(latitude, Location.FORMAT_SECONDS) + ", " + translatedLng + " " + Location.convert(longitude, Location.FORMAT_SECONDS);
        } else if (coordinateFormat.equals("degmin")) {
            format = translatedLatLng + " " + Location.convert(latitude, Location.FORMAT_MINUTES) + ", " + translatedLng + " " + Location.convert(longitude, Location.FORMAT_MINUTES);
        } else if (coordinateFormat.equals("degrees")) {
            // Rounds to six decimals; for example, 51.12345678 becomes 51123456.78, which rounds
            // to 51123457 and prints as 51.123457.
            double decimalLat = Math.round(latitude * 1000000);
            double decimalLng = Math.round(longitude * 1000000);
            format = translatedLatLng + " " + decimalLat / 1000000 + "°, " + translatedLng + " " + decimalLng / 1000000 + "°";
        } else if (coordinateFormat.equals("utm")) {
            try {
                geo.coords.conversion.core.Angle latitudeValue = geo.coords.conversion.core.Angle.fromDegrees(latitude);
                geo.coords.conversion.core.Angle longitudeValue = geo.coords.conversion.core.Angle.fromDegrees(longitude);
                // The UTM zone is taken from the MGRS conversion of the same point before the UTM
                // coordinate is built.
                format = "UTM " + geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latitudeValue, longitudeValue).zone, latitudeValue, longitudeValue, false).toString();
            } catch (Exception e) {
                double decimalLat = Math.round(latitude * 1000000);
                double decimalLng = Math.round(longitude * 1000000);
                format = translatedLatLng + " " + decimalLat / 1000000 + "°, " + translatedLng + " " + decimalLng / 1000000 + "°";
            }
        } else if (coordinateFormat.equals("mgrs")) {
            try {
                geo.coords.conversion.core.Angle latitudeValue = geo.coords.conversion.core.Angle.fromDegrees(latitude);
                geo.coords.conversion.core.Angle longitudeValue = geo.coords.conversion.core.Angle.fromDegrees(longitude);
                // Line breaks in the MGRS text are removed so it fits the single-line message.
                String mgrs = "MGRS " + geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latitudeValue, longitudeValue).toString().replace("\n", "");
                format = mgrs;
            } catch (Exception e) { // The point is outside the UTM range.
                double decimalLat = Math.round(latitude * 1000000);
                double decimalLng = Math.round(longitude * 1000000);
                format = translatedLatLng + " " + decimalLat / 1000000 + "°, " + translatedLng + " " + decimalLng / 1000000 + "°";
            }
        } else if (coordinateFormat.equals("osgr")) {
            boolean isPointOKForOSGridRef = true;
            geo.OsGridReference osGrid = null;
            try {
                geo.LatLonPoint outPt = geo.LatLonPoint.fromWgs84(latitude, longitude);
                // The WGS84 point is converted to the grid's datum before the grid reference is
                // taken; an IllegalArgumentException from either step selects the fallback.
                outPt.convertDatum();
                osGrid = outPt.toOsGridReference();
            } catch (IllegalArgumentException e) {
                isPointOKForOSGridRef = false;
            }
            if (isPointOKForOSGridRef && osGrid != null) {
                format = "OSGS " + osGrid.format(geo.OsGridReference.Precision.TEN_DIGITS);
            } else {
                double decimalLat = Math.round(latitude * 1000000);
                double decimalLng = Math.round(longitude * 1000000);
                format = translatedLatLng + " " + decimalLat / 1000000 + "°, " + translatedLng + " " + decimalLng / 1000000 + "°";
            }
        } else {
            format = "";
        }
        return format;
    }

    /**
     * Scans the entries and returns the key of the first value equal to the file name, or null
     * when none matches; if two keys share a name, which one wins depends on HashMap iteration
     * order.
     */
    public Integer findMapIdByName(HashMap<Integer, String> map, String mapName) {
        Set<Map.Entry<Integer, String>> mapContents = map.entrySet();
        for (Map.Entry<Integer, String> entry : mapContents) {
            if (mapName.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Reopens the database if onPause closed it and makes sure the table exists, then reports
     * whether any row already has this exact name.
     */
    public boolean hasWaypoint(String waypoint) {
        boolean hasPoint = false;
        if (waypointDb == null || !waypointDb.isOpen()) {
            waypointDb = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        }

        waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, "
                + "Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        // The name is passed as a bound argument, so quotes in it are matched as plain text.
        Cursor cursor = waypointDb.rawQuery("SELECT " + "WaypointName"
                + ", Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?",
                new String[] {String.valueOf(waypoint)});
        if (cursor.getCount() > 0) {
            hasPoint = true;
        }
        cursor.close();
        return hasPoint;
    }

    public void applyRenderTheme() {
    }
}
