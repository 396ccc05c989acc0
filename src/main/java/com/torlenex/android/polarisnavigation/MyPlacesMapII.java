/*
 * Shows a Google map around a start position passed in the launching intent, searches place
 * services near it, and shows each result both as a map marker and as a row in a sliding list
 * sorted by distance. onMapReady starts the Foursquare search, and each search task that gets no
 * usable answer starts the next service in the chain: Foursquare, then TomTom, then Mapbox, then
 * HERE. Whichever task finds results fills the shared venues array and markers list. GPS fixes
 * reach onLocationChanged and sensor readings reach onSensorChanged; both update the compass
 * arrow, the linear compass and the camera bearing according to mapOrientation and
 * magneticMapControl, which onResume reloads from shared preferences. Camera callbacks call
 * updateMeasurement on every move, which redraws the measuring line and re-places the compass
 * overlay, while handleTouch fades the control buttons in and schedules their fade-out.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MotionEventCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import com.torlenex.android.polarisnavigation.geodesy.Ellipsoid;
import com.torlenex.android.polarisnavigation.geodesy.GeoCoordinate;
import com.torlenex.android.polarisnavigation.geodesy.VincentyDirectSolver;

import geo.LatLonPoint;
import geo.OsGridReference;
import geo.coords.conversion.core.Angle;
import geo.coords.conversion.core.grid.MgrsCoord;
import geo.coords.conversion.core.grid.UtmCoord;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map showing the user's position and nearby venues found through place search services.
 */

public class MyPlacesMapII extends AppCompatActivity implements OnMapReadyCallback, LocationListener,
        SensorEventListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
        OnMapsSdkInitializedCallback {

    private GoogleMap googleMap;
    private Polyline measureLine;
    private Polyline measureBorderLine;
    private ArrayList<LatLng> linePoints;
    private MapView mapView;
    private LatLng currentLocation;
    private View compassNeedle;
    /**
     * Seven control views that handleTouch fades in together and ControlsFadeRunnable fades out
     * together. The array is filled at the very end of onCreate, after every view it holds has
     * been looked up.
     */
    private View buttons[];

    /**
     * Refreshed from the map at the start of every updateMeasurement call. positionCompassView
     * reads it to turn currentLocation into screen pixels, so it only holds a usable value after
     * updateMeasurement has run at least once with a ready map.
     */
    private Projection projection;
    private CompassArrowView compassArrowView;
    /**
     * Side length of the compass arrow overlay in pixels, converted from 124 dp in onCreate.
     * positionCompassView subtracts half of it from both margins so the overlay is centred on the
     * user's screen position.
     */
    private int compassSize;
    private SharedPreferences prefs;
    private TileOverlay tileOverlay;
    private LinearCompassView linearCompass;
    /**
     * The linear compass, its background and its bevel, which animateControls fades as a group.
     * Index 0 is the compass itself; animateControls can skip that slot because it already starts
     * the animation on the compass directly.
     */
    private View compassViews[];
    /**
     * Results of the latest successful search, sorted by ascending distance with skipped slots
     * removed. The list adapter shows rows in this order and the row click handlers index into
     * this same array by position.
     */
    MyPlacesMapII.Venue venues[];
    // The place-search services, tried in this order.
    static String foursquareSearchUrl = "https://api.foursquare.com/v2/venues/search";
    static String tomTomSearchUrl = "https://api.tomtom.com/search/2/search/";
    static String mapboxPlacesUrl = "https://api.mapbox.com/geocoding/v5/mapbox.places/";
    static String hereDiscoverUrl = "https://discover.search.hereapi.com/v1/discover";

    private TextView distanceText;

    /**
     * 0 keeps the map facing north and turns the arrow overlay instead; 1 turns the camera to the
     * heading and keeps the arrow pointing up. Persisted under map_orientation and reloaded in
     * onResume.
     */
    private int mapOrientation = 0;
    private ArrayList<Marker> markers;
    /**
     * 0 means kilometres, 1 means miles, and any other value means nautical miles. It is mapped
     * from the unit_pref strings "S.I." and "U.S."; every other stored string becomes 2.
     */
    private int unitSystem = 1;
    /**
     * One of degrees, degmin, degminsec, utm, mgrs or osgr. formatCoordinates matches these
     * strings exactly and returns an empty string for any other value.
     */
    private String coordinateFormat = "degrees";

    public boolean markerAnimations = true;

    /**
     * URL templates for the custom map layers that setTileLayer picks by map type 5 to 11. The
     * placeholder fields are handed unchanged to the tile provider; the type-10 entry is a
     * bounding-box request prefix used with WmsTileProvider rather than a placeholder template.
     */
    private String topoTileUrl = "http://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String osmTileUrl = "http://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String hikeBikeTileUrl = "https://a.tiles.wmflabs.org/hikebike/{z}/{x}/{y}.png";
    private String wikimediaTileUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String openTopoTileUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    private String canadaTopoTileUrl = "http://wms.ess-ws.nrcan.gc.ca/wms/toporama_en?REQUEST=GetMap&SERVICE=wms&VERSION=1.1.1&SRS=epsg:4269&BBOX=";
    private String usgsTopoTileUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";

    /**
     * The search tasks of the fallback chain. Each field is set when the task is started, either
     * in onMapReady or by the previous task giving up, so onDestroy can cancel whichever tasks
     * exist.
     */
    private HereSearchTask hereTask;
    private MapboxSearchTask mapboxTask;
    private TomTomSearchTask tomtomTask;
    private FoursquareSearchTask foursquareTask;

    /**
     * Shared 600 ms alpha animations with fill-after, so the control buttons stay fully shown or
     * fully transparent once the animation ends instead of snapping back.
     */
    private AlphaAnimation fadeIn, fadeOut;
    private Display display;
    private Handler handler;
    public float[] accelerometerValues;
    public float[] magnetometerValues;
    /**
     * Index 1 holds the newest heading and index 0 the previous one. The rotation-vector path
     * stores degrees here, while the accelerometer and magnetometer path stores radians and
     * converts them to degrees when it uses them.
     */
    public Float headings[] = new Float[2];
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    private Sensor rotationSensor;
    private boolean rotationRegistered = false;
    /**
     * Last rotation-vector reading. It is cloned from each event so that later events do not
     * overwrite a shared array while it is in use.
     */
    private float[] rotationVector = new float[5];
    private float currentBearing = 0f;
    /**
     * Weight of each new reading in lowPass. At 0.09, a jump in a reading from 10 to 20 moves the
     * filtered value only to 10.9 on the first event, which damps needle jitter.
     */
    public float lowPassAlpha = .09f;
    private LocationManager locationManager;
    /**
     * 999 marks a latitude or longitude not yet known, and -999 marks an unknown altitude.
     * onSensorChanged waits until all three are known before it computes the magnetic declination.
     */
    public double latitude = 999;
    public double longitude = 999;
    public double altitude = -999;

    public GeomagneticField geomagneticField;
    public String headingMode = "trueheading";
    /**
     * Magnetic declination in degrees, rounded to a whole number, which is added to a magnetic
     * heading to give a true heading. It is computed only once, on the sensor event that sets
     * declinationReady.
     */
    public float declination = 0f;
    public boolean declinationReady = false;
    private boolean hasMagnetometer = false;
    private boolean cameraInitialized = false;
    private boolean autoCenter = false;
    /**
     * Altitude in metres from the last GGA sentence that parsed, or -999 until one has.
     * onLocationChanged uses it in preference to the altitude carried by the Location.
     */
    public double nmeaAltitude = -999;
    private String reverseGeocoded = null;
    /**
     * 0 means no measuring tool, 1 draws a line from the map centre under the reticule to the
     * user, and 2 shows a draggable pair of markers. Persisted as tool_set.
     */
    private int measuringTool = 0;

    private Marker measureStartMarker, measureEndMarker;

    /**
     * Previous and current pointer positions from ACTION_MOVE events. handleTouch treats a change
     * of more than 4 pixels on either axis as real movement.
     */
    private float previousX = -99999;
    private float previousY = -99999;
    private float currentX = 0, currentY = 0;
    private View zoomHolder;
    private View rotationButton;
    private View mapLayersButton;
    private View settingsButton;
    private View showHideMarkersButton;
    private View gpsButton;
    /**
     * True while the control buttons are faded in: handleTouch sets it right after starting
     * fadeIn, and ControlsFadeRunnable clears it after starting fadeOut, so the next qualifying
     * touch fades them back in.
     */
    private boolean controlsHidden = false;
    /**
     * The pending fade-out. It is removed from the handler and replaced on each qualifying touch,
     * so only the newest 2750 ms delay ends up firing.
     */
    private ControlsFadeRunnable hideControlsTask;

    /**
     * Last rotation in degrees applied to the north needle. rotateCompassNeedle starts its
     * animation from this value, and callers store the new angle here afterwards.
     */
    private float compassRotation = 0f;
    /**
     * False while an animateControls fade is running in either direction and true otherwise.
     * onLocationChanged checks it so that it does not start a second fade on top of one already in
     * progress.
     */
    private boolean controlsVisible = true;
    private long lastTouchTime = 0;

    /**
     * When true, sensor headings drive the arrow, the linear compass and the camera bearing, and
     * onLocationChanged only recentres the map. When false, the bearing carried by each GPS fix
     * does that work.
     */
    private boolean magneticMapControl = false;
    /**
     * Search origin. It starts at 999, is set from the intent, and then follows every fix in
     * onLocationChanged, so search tasks and directions started later use the newest position.
     */
    private double startLatitude = 999;
    private double startLongitude = 999;
    private String query = "";
    private String categoryId = "";
    /**
     * Text shown in the results label. fallbackCategory is sent as the HERE query, and searchTerm
     * is used for the TomTom and Mapbox requests.
     */
    private String enteredQuery = "";
    private String fallbackCategory = "";
    private String searchTerm = "";
    private int zoomLevel = 13;
    /**
     * Search radius in metres. The intent supplies kilometres, so a value of 25 becomes 25000; the
     * 25000 default applies only when the intent has no extras.
     */
    private int searchRadius;
    /**
     * Set while centerMap's camera animation runs. onLocationChanged skips its own camera
     * animations meanwhile, because starting a new animation would cancel the running one. It is
     * cleared on finish, on cancel, and when auto-centre changes.
     */
    private boolean cameraAnimating = false;

    /**
     * Exactly one of these two is created in onCreate, depending on the API level, and onResume
     * and onPause add and remove that one.
     */
    private LegacyNmeaListener legacyNmeaListener;
    @TargetApi(24)
    private Api24NmeaListener nmeaListener;


    /**
     * Fades the given views out with the activity's shared fadeOut animation when the handler runs
     * it. Both references are weak, so the task does nothing once the activity or the view array
     * has been collected.
     */
    private static class ControlsFadeRunnable implements Runnable {

        private WeakReference<View[]> viewsRef;
        private WeakReference<MyPlacesMapII> activityRef;

        public ControlsFadeRunnable(MyPlacesMapII activity, View[] views) {
            viewsRef = new WeakReference<View[]>(views);
            activityRef = new WeakReference<MyPlacesMapII>(activity);
        }


        @Override
        public void run() {
            MyPlacesMapII activity = activityRef.get();
            View[] views = viewsRef.get();
            if (activity == null || views == null) {
                return;
            }

            for (View v : views) {
                if (v != null) {
                    v.startAnimation(activity.fadeOut);
                }
            }

            // Clearing the flag lets the next qualifying touch in handleTouch fade the buttons in
            // again.
            activity.controlsHidden = false;
        }
    }

    /**
     * Animates the camera to the last known position in 300 ms. It does nothing until both the map
     * and a first position exist.
     */
    public void centerMap(View v) {
        if (googleMap != null && currentLocation != null) {

            if (magneticMapControl) {
                // Backdating lastCameraMove by 500 ms holds off heading-driven camera moves:
                // onSensorChanged moves the camera only once more than 1000 ms have passed since
                // lastCameraMove, which here is 500 ms from now. That leaves this 300 ms animation
                // time to finish.
                lastCameraMove = SystemClock.elapsedRealtime() - 500;
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLocation), 300, null);
                return;
            }

            // The flag stays set until the callback reports finish or cancel, and
            // onLocationChanged skips its own camera animations while it is set.
            cameraAnimating = true;
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLocation), 300, new GoogleMap.CancelableCallback() {

                @Override
                public void onCancel() {
                    cameraAnimating = false;
                }

                @Override
                public void onFinish() {
                    cameraAnimating = false;
                }
            });

        }
    }


    /**
     * Toggles the result panel between expanded and collapsed, and leaves other panel states
     * alone. Touch is re-enabled in both directions because the panel listener turns touch off
     * whenever the panel expands.
     */
    public void closeSlidingPanel(View v) {
        SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if (layout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            layout.setTouchEnabled(true);
            layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        } else if (layout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            layout.setTouchEnabled(true);
            layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }


    /**
     * Dispatches the event normally first, then passes it to handleTouch, so every touch anywhere
     * on screen, including drags on the map, resets the control fade timer. The return value does
     * not report whether any view consumed the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        handleTouch(ev);

        return false;
    }


    /**
     * Toggles between locking the screen to its current orientation and following the sensor,
     * keyed on the button's tag. When locking in landscape, the current rotation chooses between
     * landscape and reverse landscape, so the screen stays the way the device is being held.
     */
    public void handleRotation(View v) {
        // Vibrate!
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);

        ImageView b = (ImageView) v;
        String tag = (String) b.getTag();
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        // ROTATION_0 and ROTATION_180 count as portrait; ROTATION_90 and ROTATION_270 count as
        // landscape.
        int orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? 0 : 90;

        switch (orientation) {

            case 0: // portrait

                if (tag.equals("allow_rotation")) {
                    b.setTag("dont_allow_rotation");
                    b.setImageResource(R.drawable.dont_rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else {
                    b.setTag("allow_rotation");
                    b.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                }
                break;

            case 90: //landscape
                if (tag.equals("allow_rotation")) {
                    b.setTag("dont_allow_rotation");
                    b.setImageResource(R.drawable.dont_rotate_screen);
                    if (rotation == Surface.ROTATION_90) {
                        //fix landscape
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    } else { // Fix reverse landscape
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                    }
                } else {
                    b.setTag("allow_rotation");
                    b.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                }
                break;
        }

    }

    /**
     * Applies the map type chosen in the layers menu and saves it as map_type, which onMapReady
     * and onLocationChanged read back. IDs 1 to 4 are the built-in Google map types; 5, 6, 7, 10
     * and 11 are custom tile overlays drawn by setTileLayer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {


        if (googleMap == null) {
            return true;
        }

        int mapType = GoogleMap.MAP_TYPE_NORMAL;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());


        // The previous overlay is removed before any choice is applied, so at most one custom
        // layer is on the map. The built-in cases then only need to set the map type.
        if (tileOverlay != null) {
            tileOverlay.remove();
        }

        switch (item.getItemId()) {
            case R.id.google_map:

                mapType = GoogleMap.MAP_TYPE_NORMAL;
                googleMap.setMapType(mapType);
                prefs.edit().putInt("map_type", mapType).commit();

                // -1 matches no case in setCreditsText, so the attribution label is cleared for
                // the built-in maps.
                setCreditsText(-1);


                return true;
            case R.id.google_map_terrain:

                mapType = GoogleMap.MAP_TYPE_TERRAIN;
                googleMap.setMapType(mapType);
                prefs.edit().putInt("map_type", mapType).commit();
                setCreditsText(-1);
                return true;

            case R.id.google_map_satellite:

                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                googleMap.setMapType(mapType);
                prefs.edit().putInt("map_type", mapType).commit();
                setCreditsText(-1);
                return true;

            case R.id.google_map_hybrid:

                mapType = GoogleMap.MAP_TYPE_HYBRID;
                googleMap.setMapType(mapType);
                prefs.edit().putInt("map_type", mapType).commit();
                setCreditsText(-1);
                return true;

            case R.id.cycle:

                // setTileLayer also sets the attribution text and switches the built-in base layer
                // off.
                mapType = 5;
                setTileLayer(mapType);
                prefs.edit().putInt("map_type", mapType).commit();
                return true;

            case R.id.openstreetmap:
                mapType = 6;
                setTileLayer(mapType);
                prefs.edit().putInt("map_type", mapType).commit();
                return true;

            case R.id.hikebike:
                mapType = 7;
                setTileLayer(mapType);
                prefs.edit().putInt("map_type", mapType).commit();
                return true;

            case R.id.canada_toporama:
                mapType = 10;
                setTileLayer(mapType);
                prefs.edit().putInt("map_type", mapType).commit();
                return true;

            case R.id.usgstopo:
                mapType = 11;
                setTileLayer(mapType);
                prefs.edit().putInt("map_type", mapType).commit();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }


    /**
     * Reads the search request from the intent, loads display and tool preferences, wires the
     * settings dialog, the layers menu, the units popup and the auto-centre radio group, and then
     * starts loading the map asynchronously. The map does not exist yet at this point; work that
     * needs it waits for onMapReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Asks for the latest renderer. onMapsSdkInitialized reports which renderer the SDK
        // actually chose.
        MapsInitializer.initialize(getApplicationContext(),
                MapsInitializer.Renderer.LATEST, this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String language = prefs.getString("language_pref", "system");
        LanguageConfigurator configurator = new LanguageConfigurator(this);
        configurator.apply(language);

        Bundle extras = getIntent().getExtras();
        searchRadius = 25000;
        // Without extras the start position stays at 999, so the synthetic first fix further down
        // is skipped and onMapReady does not place the camera from it.
        if (extras != null) {
            zoomLevel = extras.getInt("zoom_level", 13);
            query = extras.getString("query");
            startLatitude = extras.getDouble("latitude");
            startLongitude = extras.getDouble("longitude");

            enteredQuery = extras.getString("enteredQuery");
            categoryId = extras.getString("categoryId");
            fallbackCategory = extras.getString("fallBack1Category");
            // An empty fallback category is replaced by the raw query, and searchTerm copies the
            // result for the TomTom and Mapbox requests.
            if (fallbackCategory.equals("")) fallbackCategory = query;
            searchTerm = fallbackCategory;

            // The intent gives kilometres, so a radius of 5 becomes 5000 m. A missing radius extra
            // reads as 0 and stays 0.
            searchRadius = extras.getInt("radius");
            searchRadius = searchRadius * 1000;
        }
        // A zoom level saved across recreation takes precedence over the one in the intent.
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getInt("zoom_level", 13);
        }

        // Sets result code 2 for the launching activity; no other call in this class changes it.
        setResult(2);

        // Window features have to be requested before setContentView, which comes next.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.venue_map2);

        compassArrowView = new CompassArrowView(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        autoCenter = prefs.getBoolean("autoCenterOn", false);
        magneticMapControl = prefs.getBoolean("magnetic_map_control", false);
        String unitSetting = prefs.getString("unit_pref", "U.S.");
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        // "S.I." gives 0 and "U.S." gives 1, and every other stored value gives 2 (nautical).
        // onResume repeats this mapping after the popup may have changed the preference.
        if (unitSetting.equals("S.I.")) {
            unitSystem = 0;
        } else if (unitSetting.equals("U.S.")) {
            unitSystem = 1;
        } else {
            unitSystem = 2;
        }

        handler = new Handler();

        fadeOut = new AlphaAnimation(1f, 0.0f);
        fadeOut.setFillAfter(true);
        fadeOut.setDuration(600);

        fadeIn = new AlphaAnimation(0.0f, 1f);
        fadeIn.setFillAfter(true);
        fadeIn.setDuration(600);

        zoomHolder = findViewById(R.id.zoom_holder);
        rotationButton = findViewById(R.id.rotation_control);
        showHideMarkersButton = findViewById(R.id.show_hide_markers_button);
        gpsButton = findViewById(R.id.gps_button);
        compassNeedle = findViewById(R.id.compass_needle);

        linePoints = new ArrayList<LatLng>();

        headings[1] = 0f;
        headings[0] = 0f;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null) {
            hasMagnetometer = true;
        }


        // Without the rotation-vector sensor, rotationSensor stays null and the heading code uses
        // the accelerometer and magnetometer pair instead.
        if (GridGPS.hasRotationSensor(this)) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }


        int dp = 124;
        compassSize = DensityUtil.dpToPx(dp, this);

        new Handler();


        // Tool 2 is never carried into a new launch: a stored 2 is reset to 0 here, and onPause
        // does the same when the screen is left.
        measuringTool = prefs.getInt("tool_set", 0);
        if (measuringTool == 2) {
            prefs.edit().putInt("tool_set", 0).commit();
            if (googleMap != null) {
                if (measureStartMarker != null) {
                    measureStartMarker.remove();
                    measureStartMarker = null;
                }
                if (measureEndMarker != null) {
                    measureEndMarker.remove();
                    measureEndMarker = null;
                }
                if (measureBorderLine != null) {
                    measureBorderLine.remove();
                }
            }
            measuringTool = 0;
        }


        settingsButton = findViewById(R.id.settings_icon);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap. Each switch is set from the current state
                // when the dialog opens and writes its change to preferences as soon as it is
                // toggled.
                final Dialog dialog = new Dialog(MyPlacesMapII.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.map_settings_dialog_layout);
                dialog.setCancelable(true);

                // Without a magnetometer, hide this option
                if (!hasMagnetometer) {
                    dialog.findViewById(R.id.switch_holder6).setVisibility(View.GONE);
                }

                // Switch for setting map rotation
                final SwitchCompat switchCompat = (SwitchCompat) dialog.findViewById(R.id.switch_map_rotates);
                final TextView switchCompatText = (TextView) dialog.findViewById(R.id.switch_map_rotates_text_right);
                switchCompat.setTrackResource(R.drawable.switch_track);
                // Re-read from preferences so that the switch matches the value onResume last
                // loaded.
                mapOrientation = prefs.getInt("map_orientation", 0);
                if (mapOrientation == 1) {
                    switchCompat.setChecked(true);
                    switchCompatText.setTextColor(Color.GREEN);
                } else {
                    switchCompat.setChecked(false);
                    switchCompatText.setTextColor(0xff757575);
                }
                switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            switchCompatText.setTextColor(Color.GREEN);
                            // Both preferences are written, the numeric map_orientation read here
                            // and in onResume, and the orientation_pref string.
                            prefs.edit().putInt("map_orientation", 1).commit();
                            prefs.edit().putString("orientation_pref", "heading_up").commit();
                            MyPlacesMapII.this.mapOrientation = 1;
                            if (compassArrowView == null) {
                                return;
                            }

                            // Reset the arrow; the rotating map keeps it pointing up
                            compassArrowView.setBearing(0);

                        } else {
                            switchCompatText.setTextColor(0xff757575);
                            prefs.edit().putInt("map_orientation", 0).commit();
                            prefs.edit().putString("orientation_pref", "north_up").commit();
                            mapOrientation = 0;
                            if (googleMap == null) {
                                return;
                            }

                            // Face the map north
                            CameraPosition.Builder builder = new CameraPosition
                                    .Builder(googleMap.getCameraPosition());
                            builder.bearing(0f);
                            googleMap.moveCamera(CameraUpdateFactory
                                    .newCameraPosition(builder.build()));

                            if (compassNeedle != null) {
                                compassNeedle.clearAnimation();
                                compassNeedle.setRotation(0f);
                                compassRotation = 0f;
                            }


                        }

                    }

                });


                // Switch for turning on measuring tool 1
                final SwitchCompat switchCompatMeasuringTool1 = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_1);
                switchCompatMeasuringTool1.setTrackResource(R.drawable.switch_track);
                final TextView switchCompatTextTool1 = (TextView) dialog.findViewById(R.id.switch_measuring_tool_1_text_right);
                // Switch for turning on measuring tool 2
                final SwitchCompat switchCompatMeasuringTool2 = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_2);
                switchCompatMeasuringTool2.setTrackResource(R.drawable.switch_track);
                final TextView switchCompatTextTool2 = (TextView) dialog.findViewById(R.id.switch_measuring_tool_2_text_right);

                // Shows which tool is active when the dialog opens; the two tool switches are kept
                // mutually exclusive by their listeners below.
                if (measuringTool == 1) {
                    switchCompatMeasuringTool1.setChecked(true);
                    switchCompatTextTool1.setTextColor(Color.GREEN);
                } else {
                    switchCompatMeasuringTool1.setChecked(false);
                    switchCompatTextTool1.setTextColor(0xff757575);
                }
                switchCompatMeasuringTool1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            switchCompatTextTool1.setTextColor(Color.GREEN);

                            switchCompatTextTool2.setTextColor(0xff757575);
                            // Unchecking the other switch runs its listener, which resets tool_set
                            // and measuringTool to 0. Doing that before the writes below means
                            // this tool's value is the one left in place.
                            switchCompatMeasuringTool2.setChecked(false);
                            prefs.edit().putInt("tool_set", 1).commit();
                            measuringTool = 1;
                            // Tool 1 shows the reticule and the distance text; the line itself is
                            // drawn by updateMeasurement on the next camera move or fix.
                            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                            distanceText.setVisibility(View.VISIBLE);

                            if (measureStartMarker != null) {
                                measureStartMarker.remove();
                                measureStartMarker = null;
                            }
                            if (measureEndMarker != null) {
                                measureEndMarker.remove();
                                measureEndMarker = null;
                            }

                        } else {
                            // Remove reticule circle and measuring line and distance report
                            switchCompatTextTool1.setTextColor(0xff757575);
                            prefs.edit().putInt("tool_set", 0).commit();
                            measuringTool = 0;
                            // Both polylines of tool 1 are removed: the red line and the black
                            // border drawn under it.
                            if (measureLine != null) {
                                measureLine.remove();
                            }
                            if (measureBorderLine != null) {
                                measureBorderLine.remove();
                            }
                            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                            distanceText.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                // Opening the dialog with tool 2 off also clears any leftover tool-2 markers and
                // line from the map.
                if (measuringTool == 2) {
                    switchCompatMeasuringTool2.setChecked(true);
                    switchCompatTextTool2.setTextColor(Color.GREEN);

                } else {
                    switchCompatMeasuringTool2.setChecked(false);
                    switchCompatTextTool2.setTextColor(0xff757575);

                    if (measureStartMarker != null) {
                        measureStartMarker.remove();
                        measureStartMarker = null;
                    }
                    if (measureEndMarker != null) {
                        measureEndMarker.remove();
                        measureEndMarker = null;
                    }
                    if (measureBorderLine != null) {
                        measureBorderLine.remove();
                    }

                }

                switchCompatMeasuringTool2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {


                            switchCompatTextTool2.setTextColor(Color.GREEN);

                            switchCompatTextTool1.setTextColor(0xff757575);
                            // Same ordering as for tool 1: unchecking tool 1 first lets its
                            // listener zero the tool state before tool 2 stores 2 and places its
                            // markers through startMeasuring.
                            switchCompatMeasuringTool1.setChecked(false);
                            prefs.edit().putInt("tool_set", 2).commit();
                            measuringTool = 2;
                            startMeasuring();
                        } else {
                            // Remove the measuring markers, line and distance report
                            distanceText.setVisibility(View.INVISIBLE);
                            switchCompatTextTool2.setTextColor(0xff757575);
                            prefs.edit().putInt("tool_set", 0).commit();
                            measuringTool = 0;
                            if (measureStartMarker != null) {
                                measureStartMarker.remove();
                                measureStartMarker = null;
                            }
                            if (measureEndMarker != null) {
                                measureEndMarker.remove();
                                measureEndMarker = null;
                            }
                            if (measureBorderLine != null) {
                                measureBorderLine.remove();
                            }


                        }
                    }
                });


                // Switch for turning map marker animation on or off
                final SwitchCompat switchCompatMarkerAnimation = (SwitchCompat) dialog.findViewById(R.id.switch_map_animations);
                switchCompatMarkerAnimation.setTrackResource(R.drawable.switch_track);
                final TextView switchCompatTextMarkerAnimation = (TextView) dialog.findViewById(R.id.switch_map_animations_text_right);
                // This switch is inverted: checked means animations are off. The preference and
                // markerAnimations hold the opposite of the switch state.
                markerAnimations = prefs.getBoolean("marker_animation_pref", true);
                if (compassArrowView != null) {
                    compassArrowView.pulseEnabled = markerAnimations;
                }
                if (markerAnimations) {
                    switchCompatMarkerAnimation.setChecked(false);
                    switchCompatTextMarkerAnimation.setTextColor(0xff757575);
                } else {
                    switchCompatMarkerAnimation.setChecked(true);
                    switchCompatTextMarkerAnimation.setTextColor(Color.GREEN);
                }
                switchCompatMarkerAnimation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        prefs.edit().putBoolean("marker_animation_pref", !isChecked).commit();
                        markerAnimations = !isChecked;
                        if (compassArrowView != null) {
                            compassArrowView.pulseEnabled = !isChecked;
                        }
                        if (isChecked) {
                            switchCompatTextMarkerAnimation.setTextColor(Color.GREEN);
                        } else {
                            switchCompatTextMarkerAnimation.setTextColor(0xff757575);
                        }

                    }

                });


                // Switch for rotating the map with the device
                final SwitchCompat switchCompatRotateWithMobile = (SwitchCompat) dialog.findViewById(R.id.switch_controls);
                switchCompatRotateWithMobile.setTrackResource(R.drawable.switch_track);
                // Checked when sensor-driven map rotation is stored as on.
                if (prefs.getBoolean("magnetic_map_control", false)) {
                    switchCompatRotateWithMobile.setChecked(true);

                }

                switchCompatRotateWithMobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // The needle is reset to 0 in both directions, so it starts from north
                        // whichever heading source takes over.
                        magneticMapControl = isChecked;
                        prefs.edit().putBoolean("magnetic_map_control", isChecked).commit();
                        if (compassNeedle != null) {
                            compassNeedle.clearAnimation();
                            compassNeedle.setRotation(0f);
                            compassRotation = 0f;
                        }


                        if (isChecked) {
                            // The rotation-vector sensor is preferred. The accelerometer and
                            // magnetometer pair is registered only when that sensor is missing or
                            // its registration fails.
                            if (rotationSensor != null) {
                                rotationRegistered = sensorManager.registerListener(MyPlacesMapII.this, rotationSensor,
                                        SensorManager.SENSOR_DELAY_GAME);

                            }
                            if (!rotationRegistered) {
                                sensorManager.registerListener(MyPlacesMapII.this,
                                        accelerometer,
                                        SensorManager.SENSOR_DELAY_UI);

                                sensorManager.registerListener(MyPlacesMapII.this,
                                        magnetometer,
                                        SensorManager.SENSOR_DELAY_UI);

                            }
                            // Fades the linear compass in if it is not already drawing, so sensor
                            // headings have a visible scale.
                            if (!linearCompass.drawingEnabled) {

                                linearCompass.drawingEnabled = true;
                                // Animate the compass in
                                animateControls(true, false, 500);

                            }
                        } else {
                            // Removes every sensor registration of this activity, then turns the
                            // camera back to north and fades the linear compass out.
                            sensorManager.unregisterListener(MyPlacesMapII.this);

                            // Face the map north
                            if (googleMap != null) {
                                CameraPosition.Builder builder = new CameraPosition
                                        .Builder(googleMap.getCameraPosition());
                                builder.bearing(0f);
                                googleMap.moveCamera(CameraUpdateFactory
                                        .newCameraPosition(builder.build()));

                                if (linearCompass.drawingEnabled) {

                                    animateControls(false, false, 500);
                                }

                            }

                            // With sensor rotation off, the arrow returns to 0 and shows as a dot
                            // until a fix with a bearing arrives.
                            if (compassArrowView != null) {
                                compassArrowView.setBearing(0f);
                                compassArrowView.dotMode = true;
                            }
                        }


                    }

                });

                dialog.show();
                // The transparent background is set on the dialog's window after it is shown, so
                // only the layout's own drawing is visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }
        });


        markers = new ArrayList<Marker>();
        // A tap opens the context menu registered for this button; it is built in
        // onCreateContextMenu and handled in onContextItemSelected.
        mapLayersButton = findViewById(R.id.map_layers_button);
        registerForContextMenu(mapLayersButton);
        mapLayersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapLayersButton.showContextMenu();
            }
        });

        distanceText = (TextView) findViewById(R.id.distance_report);
        TextView reverse_geocoded = (TextView) findViewById(R.id.reverse_geocoded);

        linearCompass = (LinearCompassView) findViewById(R.id.linear_compass);
        compassViews = new View[3];
        compassViews[0] = linearCompass;
        compassViews[1] = findViewById(R.id.linear_compass_background);
        compassViews[2] = findViewById(R.id.linear_compass_bevel);

        display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Initialize NMEA listener
        if (Build.VERSION.SDK_INT < 24) {
            legacyNmeaListener = new LegacyNmeaListener(this);
        } else {
            nmeaListener = new Api24NmeaListener(this);
        }


        // The MapView needs the activity's lifecycle calls. onCreate is forwarded here; onResume,
        // onPause, onLowMemory, onSaveInstanceState and onDestroy forward the others.
        mapView = (MapView) findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);


        // With a start position from the intent, a synthetic fix is fed to onLocationChanged so
        // the position state is set before GPS reports. The map is still null here, so only the
        // non-map parts take effect; with sensor rotation off, the fix has no bearing, so the
        // arrow is switched to its dot graphic.
        if (startLatitude != 999) {
            currentLocation = new LatLng(startLatitude, startLongitude);
            Location temp = new Location("SatelliteCheck");
            temp.setLatitude(startLatitude);
            temp.setLongitude(startLongitude);
            onLocationChanged(temp);
        }


        // Initialize the popup menu that is summoned by 3 vertical dots.
        // This popup menu allows the user to select units of distance measure
        // and coordinate formats
        View view1 = findViewById(R.id.menu_dots);
        final PopupMenu popup = new PopupMenu(this, view1);
        popup.inflate(R.menu.compass_popup_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.metric:
                        unitSystem = 0;
                        prefs.edit().putString("unit_pref", "S.I.").commit();
                        refreshVenueList();
                        break;

                    case R.id.us:
                        unitSystem = 1;
                        prefs.edit().putString("unit_pref", "U.S.").commit();
                        refreshVenueList();
                        break;

                    case R.id.nautical:
                        unitSystem = 2;
                        prefs.edit().putString("unit_pref", "Nautical").commit();
                        refreshVenueList();
                        break;

                    case R.id.degrees:
                        prefs.edit().putString("coordinate_pref", "degrees").commit();
                        coordinateFormat = "degrees";
                        refreshMarkers();
                        break;

                    case R.id.deg_min:
                        prefs.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat = "degmin";
                        refreshMarkers();
                        break;

                    case R.id.deg_min_sec:
                        prefs.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat = "degminsec";
                        refreshMarkers();
                        break;

                    case R.id.osgr:
                        prefs.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat = "osgr";
                        refreshMarkers();
                        break;

                    case R.id.utm:
                        prefs.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat = "utm";
                        refreshMarkers();
                        break;

                    case R.id.mgrs:
                        prefs.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat = "mgrs";
                        refreshMarkers();
                        break;

                }
                return true;
            }
        });

        // When the 3 vertical dots are pressed, show a popup menu for selecting the user's
        // preferred distance units and location format
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.show();
            }
        });


        RadioGroup autoCenterRadioGroup = (RadioGroup)findViewById(R.id.auto_center_radio_group);
        // The radio group starts from the stored autoCenterOn value.
        long id = (autoCenter) ? R.id.auto_center_on: R.id.auto_center_off;
        autoCenterRadioGroup.check((int)id);
        autoCenterRadioGroup.setOnCheckedChangeListener(((group, checkedId) -> {
            // checkedId is the RadioButton selected
            if (checkedId == R.id.auto_center_on) {
                // The choice changes autoCenter in memory only; onResume reloads it from
                // autoCenterOn, which this listener does not write. cameraAnimating is cleared so
                // the next fix may move the camera at once.
                cameraAnimating = false;
                autoCenter = true;
            } else {
                cameraAnimating = false;
                autoCenter = false;
            }

        }));


        // Every slot must be a view that exists, because handleTouch starts an animation on each
        // entry without a null check.
        buttons = new View[7];
        buttons[0] = rotationButton;
        buttons[1] = settingsButton;
        buttons[2] = zoomHolder;
        buttons[3] = findViewById(R.id.radio_buttons_holder);
        buttons[4] = gpsButton;
        buttons[5] = mapLayersButton;
        buttons[6] = showHideMarkersButton;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.my_places_context_menu, menu);

        // Use a custom view as the title at the top of the menu
        LayoutInflater inflater1 = getLayoutInflater();
        // The title layout is inflated with no parent because it becomes the menu's header view.
        View vTitle = inflater1.inflate(R.layout.context_menu_title_layout, null);
        ((TextView) vTitle.findViewById(R.id.title)).setText(R.string.select_map_type);
        menu.setHeaderView(vTitle);

    }


    /**
     * cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a search answer
     * arriving after this point never adds markers or list rows to a finished screen.
     */
    @Override
    public void onDestroy() {

        if (foursquareTask != null) {
            foursquareTask.cancel(true);
        }

        if (hereTask != null) {
            hereTask.cancel(true);
        }

        if (tomtomTask != null) {
            tomtomTask.cancel(true);
        }

        if (mapboxTask != null) {
            mapboxTask.cancel(true);
        }

        if (mapView != null) {
            try {
                // A NullPointerException thrown while the map view is torn down is swallowed, so
                // super.onDestroy still runs.
                mapView.onDestroy();
            } catch (NullPointerException e) {
            }
        }


        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Back collapses an expanded result panel and is consumed; in every other case the default
        // back handling applies.
        if (layout != null && (keyCode == KeyEvent.KEYCODE_BACK) && layout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Starts GPS and NMEA updates, reloads every preference that the settings dialog or the popup
     * may have changed, and registers heading sensors when map rotation is on. onPause undoes the
     * registrations.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        if (reverseGeocoded != null) {
            ((TextView) findViewById(R.id.reverse_geocoded)).setText(reverseGeocoded);
        }


        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // Any failure here, such as a missing location permission, is swallowed and leaves the
        // screen without GPS or NMEA updates.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            if (Build.VERSION.SDK_INT < 24) {
                Class[] parameters = new Class[1];
                parameters[0] = GpsStatus.NmeaListener.class;
                // The pre-24 addNmeaListener overload is looked up by its GpsStatus.NmeaListener
                // parameter type and invoked reflectively.
                Method method = LocationManager.class.getMethod("addNmeaListener", parameters);
                method.invoke(locationManager, legacyNmeaListener);

            } else {
                locationManager.addNmeaListener(nmeaListener);
            }
        } catch (Exception e) {
        }


        String unitSetting = prefs.getString("unit_pref", "U.S.");
        if (unitSetting.equals("S.I.")) {
            unitSystem = 0;
        } else if (unitSetting.equals("U.S.")) {
            unitSystem = 1;
        } else {
            unitSystem = 2;
        }
        prefs.getBoolean("n_s_pref", false);


        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        autoCenter = prefs.getBoolean("autoCenterOn", false);

        mapOrientation = prefs.getInt("map_orientation", 0);


        measuringTool = prefs.getInt("tool_set", 0);
        // Tool 1 is the only tool that survives a pause, so its reticule and distance text are
        // restored here; tool 2 was reset in onPause.
        if (measuringTool == 1) {
            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
            distanceText.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
            distanceText.setVisibility(View.INVISIBLE);
        }


        markerAnimations = prefs.getBoolean("marker_animation_pref", true);
        if (compassArrowView != null) {
            compassArrowView.pulseEnabled = markerAnimations;
        }


        // The camera bearing is reset to north on every resume, and heading updates then turn it
        // again if heading-up mode is active.
        if (googleMap != null) {
            CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
            builder.bearing(0f);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
        }


        magneticMapControl = prefs.getBoolean("magnetic_map_control", false);

        // Set only on the fallback path. Together with rotationRegistered it tells whether any
        // heading source is actually running.
        boolean magnetometerRegistered = false;
        if (magneticMapControl) {
            if (rotationSensor != null) {
                rotationRegistered = sensorManager.registerListener(this, rotationSensor,
                        SensorManager.SENSOR_DELAY_GAME);

            }

            // Fallback if the rotation sensor registration fails
            if (!rotationRegistered) {
                sensorManager.registerListener(this,
                        accelerometer,
                        SensorManager.SENSOR_DELAY_UI);

                magnetometerRegistered = sensorManager.registerListener(this,
                        magnetometer,
                        SensorManager.SENSOR_DELAY_UI);

            }
        }

        // Without any working heading sensor the map can't follow the device
        if (!rotationRegistered && !magnetometerRegistered) {
            // Turning the flag off here makes onLocationChanged drive the bearing from GPS
            // instead.
            magneticMapControl = false;
        }

        // This is a dummy touch event to initialize some timers for fading out controls
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // The synthetic ACTION_DOWN at time 0 fades the buttons in and schedules their fade-out,
        // provided more than 2750 ms of uptime have passed since lastTouchTime.
        handleTouch(ev);

        if (!magneticMapControl) {
            // Without sensor rotation the linear compass fades out over 1.5 s; a fix carrying a
            // bearing fades it back in.
            animateControls(false, false, 1500);
        }


    }

    @Override
    protected void onPause() {

        if (mapView != null) {
            mapView.onPause();
        }
        // All sensor registrations of this activity end here, whichever path registered them.
        sensorManager.unregisterListener(this);
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        locationManager.removeUpdates(this);
        try {
            if (Build.VERSION.SDK_INT < 24) {
                Class[] parameters = new Class[1];
                parameters[0] = GpsStatus.NmeaListener.class;
                Method method = LocationManager.class.getMethod("removeNmeaListener", parameters);
                method.invoke(locationManager,
                        legacyNmeaListener);
            } else {
                locationManager.removeNmeaListener(nmeaListener);
            }
        } catch(Exception e){}


        // A tool 2 session ends on pause: the preference goes back to 0 and its markers, line and
        // distance text are removed.
        measuringTool = prefs.getInt("tool_set", 0);
        if (measuringTool == 2) {
            prefs.edit().putInt("tool_set", 0).commit();
            distanceText.setVisibility(View.INVISIBLE);
            if (googleMap != null) {
                if (measureStartMarker != null) {
                    measureStartMarker.remove();
                    measureStartMarker = null;
                }
                if (measureEndMarker != null) {
                    measureEndMarker.remove();
                    measureEndMarker = null;
                }
                if (measureBorderLine != null) {
                    measureBorderLine.remove();
                }
            }
        }


        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    /**
     * The button's tag holds the state. "showing" removes every marker from the map but keeps the
     * Marker objects in markers; any other tag adds a new marker for each with the same position,
     * title and snippet and swaps the list over to the new objects.
     */
    public void showHideMarkers(View v) {
        if (markers == null || markers.size() == 0 || googleMap == null) {
            return;
        }

        String tag = (String) v.getTag();
        if (tag.equals("showing")) {
            for (Marker marker : markers) {
                marker.remove();
            }
            v.setTag("hiding");
        } else {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.gps_marker);
            int w = DensityUtil.dpToPx(26, this);
            // 1.4875 keeps the icon's proportions: 26 dp at density 2 is 52 px wide, which gives a
            // height of 77 px. The anchor at the bottom centre puts the pin's tip on the position.
            bm = Bitmap.createScaledBitmap(bm, w, (int) (w * 1.4875), false);


            ArrayList<Marker> replacements = new ArrayList<Marker>();
            for (Marker marker : markers) {
                MarkerOptions options = new MarkerOptions();
                options.anchor(.5f, 1.0f);
                options.icon(BitmapDescriptorFactory.fromBitmap(bm));
                options.position(marker.getPosition());
                options.title(marker.getTitle());
                options.snippet(marker.getSnippet());
                replacements.add(googleMap.addMarker(options));
            }

            markers.clear();


            for (Marker m1 : replacements) {
                markers.add(m1);
            }
            v.setTag("showing");
        }
    }

    /**
     * Shows a long toast naming the tapped control, placed just below the top of the view that was
     * tapped. For the compass bevel nothing is shown while the linear compass is not drawing.
     */
    public void showInfoToast(View v) {

        String info = "";
        int toastX = DensityUtil.dpToPx(32, this);
        int toastY = v.getTop() + DensityUtil.dpToPx(12, this);
        int gravity = 0;
        switch (v.getId()) {

            case R.id.north_indicator:

                info = getString(R.string.map_orientation).toUpperCase();

                gravity = Gravity.TOP + Gravity.CENTER_HORIZONTAL;
                toastX = 0;

                break;


            case R.id.linear_compass_bevel:
                if (!linearCompass.drawingEnabled) {
                    return;
                }
                info = getString(R.string.direction_of_travel).toUpperCase();
                gravity = Gravity.TOP + Gravity.LEFT;
                break;

        }

        Toast toast = Toast.makeText(MyPlacesMapII.this, info, Toast.LENGTH_LONG);
        toast.setGravity(gravity, toastX, toastY);
        toast.show();
    }

    /**
     * Stores the fix as both the current and the start position. With sensor rotation off, it uses
     * the fix's bearing to drive the linear compass, the arrow or needle, and in heading-up mode
     * the camera; with sensor rotation on, it only recentres. Then it chooses the altitude,
     * refreshes the measurement and, once, places the camera on the first fix after the map is
     * ready.
     */
    @Override
    public void onLocationChanged(Location location) {

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        currentLocation = new LatLng(latitude, longitude);
        // startLatitude follows every fix, so searches started later and directions use the latest
        // position rather than the one from the intent.
        startLatitude = latitude;
        startLongitude = longitude;


        float bearing = location.getBearing();


        if (!magneticMapControl) {
            // Without a bearing the arrow becomes a dot and the linear compass fades out, because
            // no direction of travel is known.
            if (location.hasBearing()) {
                boolean controlsAnimated = false;
                // If the linear compass is not drawing it is faded in first, with skipFirst set
                // because animateControls already starts the animation on the compass directly.
                if (controlsVisible && !linearCompass.drawingEnabled) {
                    animateControls(true, true, 500);
                    controlsAnimated = true;
                }

                // Update the linear compass. Update the needle angle immediately if the compass
                // is already visible. If it is not already visible, animate to the position
                if (linearCompass != null && (controlsVisible || controlsAnimated)) {
                    if (linearCompass.drawingEnabled && !controlsAnimated) {
                        linearCompass.setHeading(bearing, 1);
                    } else if (!linearCompass.drawingEnabled && controlsAnimated) {
                        linearCompass.setHeadingAnimated(bearing, 1, true);
                    }
                }

                if (mapOrientation == 1) { // Heading up

                    if (googleMap != null) {
                        if (compassNeedle != null) {
                            // The needle gets the negated bearing: when the map is turned to 90
                            // degrees, north on screen lies at -90.
                            float needleRotation = -1f * bearing; // Apply negative rotation
                            rotateCompassNeedle(needleRotation);
                            compassRotation = needleRotation;
                        }

                        CameraPosition.Builder builder = new CameraPosition.Builder(
                                googleMap.getCameraPosition());
                        builder.bearing(bearing);
                        if (autoCenter) {
                            builder.target(currentLocation);
                        }
                        // Skipped while centerMap's animation runs, because starting another
                        // camera animation would cancel that one.
                        if (!cameraAnimating) {
                            googleMap.animateCamera(CameraUpdateFactory
                                    .newCameraPosition(builder.build()));
                        }

                        if (compassArrowView != null) {
                            compassArrowView.setArrowGraphicToDot(false);
                        }

                    }

                } else { // North up

                    if (compassArrowView != null) {
                        compassArrowView.dotMode = false;
                        // In north-up mode the map stays fixed and the overlay arrow turns to the
                        // bearing instead.
                        compassArrowView.setBearingWithAnimation(bearing, true);
                    }


                    if (googleMap != null && autoCenter && !cameraAnimating) {
                        googleMap.animateCamera(CameraUpdateFactory
                                .newLatLng(currentLocation));
                    }


                }

            } else { // no bearing
                if (compassArrowView != null) {
                    compassArrowView.setArrowGraphicToDot(true);
                }
                if (controlsVisible && linearCompass.drawingEnabled) {
                    animateControls(false, false, 500);
                }


                if (googleMap != null && autoCenter && !cameraAnimating) {
                    googleMap.animateCamera(CameraUpdateFactory
                            .newLatLng(currentLocation));
                }

            }
        }

        else {
            // With sensor rotation on, the bearing comes from currentBearing set by
            // onSensorChanged. The camera keeps its zoom and turns only in heading-up mode.
            compassArrowView.dotMode = false;
            if (autoCenter && googleMap != null) {

                CameraPosition.Builder builder = new CameraPosition
                        .Builder();
                builder.target(currentLocation);
                builder.zoom(googleMap.getCameraPosition().zoom);
                if (mapOrientation == 1) {
                        builder.bearing(currentBearing);
                }


                googleMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(builder.build()), 500, null);

            }
        }

        // A parsed NMEA altitude wins over the fix's own altitude; onSensorChanged needs an
        // altitude before it can compute the declination.
        if (nmeaAltitude != -999) {
            altitude = nmeaAltitude;
        } else {
            altitude = location.getAltitude();
        }

        updateMeasurement();


        // Runs only once: cameraInitialized blocks later fixes, and onMapReady sets it too when it
        // places the camera from the start position.
        if (googleMap != null && !cameraInitialized) {
            int zoom = 12;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int mapType = prefs.getInt("map_type", 1);
            LatLng point = currentLocation;

            // Case 10 falls through to default. Outside the Canada box, the point becomes the same
            // fixed view at zoom 4 that setTileLayer uses for type 10 and a notice is shown;
            // default then moves the camera to whichever point is left.
            switch (mapType) {
                case 10: // Canada
                    if (!isInCanada(point.latitude, point.longitude)) {
                        point = new LatLng(51.179513, -97.993014);
                        zoom = 4;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setIcon(R.drawable.icon);
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(getString(R.string.position_not_on_this_map));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });

                        builder.show();

                    }
                default:
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));

            }
            cameraInitialized = true;
        }


    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Whole degrees from 0 to 360 inclusive, since nextInt(361) returns 0 to 360; 0 and 360 point
     * the same way.
     */
    private double randomBearing() {
        double angle;
        Random r = new Random();
        angle = r.nextInt(361);
        return angle;
    }

    /**
     * Metres from 100 to 300 inclusive, because nextInt(201) returns 0 to 200.
     */
    private int randomDistance() {
        Random r = new Random();
        return 100 + r.nextInt(201);
    }

    /**
     * Centres the arrow overlay on the user's screen position using layout margins. With the user
     * at screen point (540, 960) and compassSize 372 px, the margins are 774 at the top and 354 on
     * the left.
     */
    public void positionCompassView() {
        if (googleMap == null || mapView == null || currentLocation == null || compassArrowView == null) {
            return;
        }

        // Uses the projection cached by updateMeasurement, which calls this method right after
        // refreshing it.
        Point screenPosition = projection.toScreenLocation(currentLocation);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = screenPosition.y - (compassSize / 2);
        params.leftMargin = screenPosition.x - (compassSize / 2);
        compassArrowView.setLayoutParams(params);

        // updateMeasurement removes the overlay just before calling this, so each call re-adds it
        // with the new layout params.
        if (compassArrowView.getParent() == null) {
            mapView.addView(compassArrowView);
        }
    }


    /**
     * Called on every camera move start, move and idle, on each fix, and once in onMapReady, so
     * tool 1's line and the arrow overlay follow both panning and the user.
     */
    public void updateMeasurement() {
        if (googleMap == null) {
            return;
        }


        projection = googleMap.getProjection();


        if (measuringTool == 1) {

            // The old polylines are removed first so that only one line pair is on the map at a
            // time.
            if (measureLine != null) {
                measureLine.remove();
            }
            if (measureBorderLine != null) {
                measureBorderLine.remove();
            }

            if (currentLocation != null) {
                LatLng center = googleMap.getCameraPosition().target;
                linePoints.clear();
                linePoints.add(center);
                linePoints.add(currentLocation);


                // A black 8 dp line under a red 4 dp line leaves a 2 dp dark border on each side
                // of the red line.
                PolylineOptions options2 = new PolylineOptions();
                options2.width((float) DensityUtil.dpToPx(8, this));
                options2.color(Color.BLACK);
                options2.addAll(linePoints);
                measureBorderLine = googleMap.addPolyline(options2);

                PolylineOptions options = new PolylineOptions();
                options.width((float) DensityUtil.dpToPx(4, this));
                options.color(Color.RED);
                options.addAll(linePoints);
                measureLine = googleMap.addPolyline(options);

                double distance = GeoMath.distanceMeters(
                        currentLocation.latitude,
                        currentLocation.longitude, center.latitude,
                        center.longitude);


                Location loc1 = new Location("SatelliteCheck");
                loc1.setLatitude(currentLocation.latitude);
                loc1.setLongitude(currentLocation.longitude);
                Location loc2 = new Location("center");
                loc2.setLatitude(center.latitude);
                loc2.setLongitude(center.longitude);

                // bearingTo returns -180 to 180. Adding 360 to negative values gives 0 to 359, so
                // -90 becomes 270.
                int bearing = Math.round(loc1.bearingTo(loc2));


                if (bearing < 0) {
                    bearing += 360;
                }
                String angle = bearing + "\u00B0";
                String distanceStr = null;
                switch (unitSystem) {
                    case 0: // S.I.
                        distanceStr = DensityUtil.formatKilometers(distance) + " km | " + angle;
                        break;
                    case 1: // U.S.
                        distanceStr = DensityUtil.formatMiles(distance) + " mi | " + angle;
                        break;
                    default: // Nautical
                        distanceStr = DensityUtil.formatNauticalMiles(distance) + " M | " + angle;
                }

                distanceText.setText(distanceStr);

            }
        }


        // The overlay is removed and re-added so that it takes the new screen position.
        removeCompassView();
        positionCompassView();
    }


    /**
     * Rebuilds every marker with the coordinate block of its snippet re-formatted in the current
     * coordinateFormat, keeping the separator, address and phone that follow it. Does nothing
     * before the map or any markers exist.
     */
    public void refreshMarkers() {
        if (googleMap == null) {
            return;
        }

        if (markers == null || markers.size() == 0) {
            return;
        }

        for (Marker marker : markers) {
            marker.remove();
        }

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.gps_marker);
        int w = DensityUtil.dpToPx(26, this);
        bm = Bitmap.createScaledBitmap(bm, w, (int) (w * 1.4875), false);
        ArrayList<Marker> replacements = new ArrayList<Marker>();
        try {
            for (Marker marker : markers) {
                String description = marker.getSnippet();
                // This keeps what follows the last '.' before the first separator.
                // formatCoordinates ends every block with '.', so the old coordinates are dropped
                // and the separator, address and phone remain. If there is no '.' there,
                // lastIndexOf gives -1 and the whole text is kept.
                description = description.substring(description.lastIndexOf(".", description.indexOf("lpxvxz")) + 1);
                LatLng position = marker.getPosition();
                // The new block is prepended to the kept tail, so a snippet made of an old block,
                // the separator, an address, the separator and a phone becomes the new block
                // followed by that same tail.
                description = formatCoordinates(position.latitude, position.longitude) + description;
                MarkerOptions options = new MarkerOptions();
                options.anchor(.5f, 1.0f);
                options.icon(BitmapDescriptorFactory.fromBitmap(bm));
                options.position(marker.getPosition());
                options.title(marker.getTitle());
                options.snippet(description);
                replacements.add(googleMap.addMarker(options));
            }
        } catch (Exception e) { // In case of a null pointer exception or something
            replacements = new ArrayList<Marker>();

            for (Marker marker : markers) {
                MarkerOptions options = new MarkerOptions();
                options.anchor(.5f, 1.0f);
                options.icon(BitmapDescriptorFactory.fromBitmap(bm));
                options.position(marker.getPosition());
                options.title(marker.getTitle());
                options.snippet(marker.getSnippet());
                replacements.add(googleMap.addMarker(options));
            }

        }

        // Markers hidden with the show/hide button stay hidden until it is pressed again.
        if (showHideMarkersButton != null && "hiding".equals(showHideMarkersButton.getTag())) {
            for (Marker m : replacements) {
                m.remove();
            }
        }

        markers.clear();


        for (Marker m1 : replacements) {
            markers.add(m1);
        }

    }


    public void removeCompassView() {
        if (mapView != null && compassArrowView != null) {
            mapView.removeView(compassArrowView);
        }
    }


    /**
     * Replacing the adapter makes every row format its distance again in the current unitSystem.
     * Does nothing before a search has produced results.
     */
    public void refreshVenueList() {


        if (venues != null && venues.length != 0) {
            ListView listView = (ListView) findViewById(android.R.id.list);
            listView.setAdapter(new VenueListAdapter(venues, this));
            listView.invalidate();
        }
    }


    /**
     * Places two draggable markers, one at the map centre and one 100 dp to its right on screen,
     * joins them with a red line, and shows their ground distance. Dragging either marker updates
     * the line and the text in onMarkerDragEnd.
     */
    public void startMeasuring() {

        if (googleMap == null) {
            return;
        }

        distanceText.setVisibility(View.VISIBLE);


        Projection projection = googleMap.getProjection();
        int capStringOffSet = DensityUtil.dpToPx(100, this);

        LatLng center = googleMap
                .getCameraPosition().target;
        Point point1 = projection.toScreenLocation(center);
        int x = point1.x + capStringOffSet;
        // Converting a screen offset back to a LatLng gives the first segment the same on-screen
        // length at any zoom, while its ground length shrinks as the zoom increases.
        LatLng capPoint = projection.fromScreenLocation(new Point(x, point1.y));

        PolylineOptions options1 = new PolylineOptions();
        options1.color(Color.RED);
        options1.add(center, capPoint);
        options1.width((float) DensityUtil.dpToPx(3, this));

        measureBorderLine = googleMap.addPolyline(options1);


        double distance = GeoMath.distanceMeters(center.latitude,
                center.longitude, capPoint.latitude, capPoint.longitude);
        MarkerOptions options = new MarkerOptions();
        options.position(center);
        options.draggable(true);
        // Both markers are draggable; onMarkerDragEnd reads their positions once a drag ends.
        measureStartMarker = googleMap.addMarker(options);

        options = new MarkerOptions();
        options.position(capPoint);
        options.draggable(true);
        measureEndMarker = googleMap.addMarker(options);


        String distanceStr = null;
        switch (unitSystem) {
            case 0: // S.I.
                distanceStr = DensityUtil.formatKilometers(distance) + " km";
                break;
            case 1: // U.S.
                distanceStr = DensityUtil.formatMiles(distance) + " mi";
                break;
            default: // Nautical
                distanceStr = DensityUtil.formatNauticalMiles(distance) + " M";
        }

        distanceText.setText(distanceStr);


        // A tap anywhere on the dialog's content view dismisses it.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.measure_dialog_layout);
        final View view = ((ViewGroup) dialog.getWindow().getDecorView())
                .getChildAt(0);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Returning null keeps the default info window frame and asks getInfoContents for the inner
     * view.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Splits the snippet on the separator. One part fills only the address field; two give the
     * coordinates and the address; three give the coordinates, then the address with the phone on
     * a second line; more than three leave the address blank.
     */
    @Override
    public View getInfoContents(Marker marker) {


        String description = marker.getSnippet();

        if (description == null) {
            return null;
        }


        View view = getLayoutInflater().inflate(
                R.layout.info_window_layout, null);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(marker.getTitle());


        // String.split drops trailing empty strings, so a venue without a phone yields two parts
        // and one with neither address nor phone yields one, which then lands in the address
        // field.
        String[] segments = description.split("lpxvxz");
        if(segments.length == 0) {
            return view;
        } else if(segments.length == 1) {
            TextView my_address = (TextView) view
                    .findViewById(R.id.my_address);
            my_address.setText(segments[0]);
            return view;
        }

        String address = "";
        String coordinates = segments[0];
        switch(segments.length) {
            case 2:
                address = segments[1];
                break;
            case 3:
                address = segments[1] + "\n" + segments[2];
                break;
        }

        TextView my_address = (TextView) view
                .findViewById(R.id.coordinates);
        my_address.setText(coordinates);


        my_address = (TextView) view
                .findViewById(R.id.my_address);
        my_address.setText(address);


        return view;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // A tap on the info window closes it.
        marker.hideInfoWindow();
    }

    /**
     * Switches off the built-in base layer and adds a tile overlay for custom types 5 to 11; an
     * unknown type gets an empty URL. Tile sizes scale with screen density, so at density 2.0 the
     * 256 base becomes 512 px.
     */
    private void setTileLayer(int type) {
        if (googleMap == null) {
            return;
        }
        // set density variable
        double density = getResources().getDisplayMetrics().density;
        setCreditsText(type);

        String url = "";

        switch (type) {
            case 5:
                url = topoTileUrl;
                break;
            case 6:
                url = osmTileUrl;
                break;
            case 7:
                url = hikeBikeTileUrl;
                break;
            case 8:
                url = wikimediaTileUrl;
                break;
            case 9:
                url = openTopoTileUrl;
                break;
            case 10:
                url = canadaTopoTileUrl;
                break;

            case 11:
                url = usgsTopoTileUrl;
                break;


        }

        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE); // hide built in map layer

        TileProvider tileProvider = null;

        // Type 10 uses WmsTileProvider with the bounding-box URL and also moves the camera to a
        // fixed point at zoom 4. Every other type uses MarkerItem with a template URL.
        if (type == 10) {
            tileProvider = new WmsTileProvider((int) (256.0f * density), (int) (256.0f * density), url);
            LatLng latLng = new LatLng(51.179513, -97.993014);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 4f));
        } else {
            tileProvider = new MarkerItem((int) (256 * density), (int) (256 * density), url);
        }

        TileOverlayOptions overlayOptions = new TileOverlayOptions();
        overlayOptions.tileProvider(tileProvider);
        overlayOptions.zIndex(-1f);
        tileOverlay = googleMap.addTileOverlay(overlayOptions);


    }


    /**
     * Finishes the setup that needs the map: listeners, the stored map type, UI settings, the
     * first camera position from the start point, the zoom and GPS buttons, and finally the first
     * search of the chain.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        // Set the HTTP user agent
        System.setProperty("http.agent", "com.torlenex.android.polarisnavigation");

        googleMap = map;
        map.setInfoWindowAdapter(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnMarkerClickListener(this);
        // All three camera callbacks redraw the measurement and the compass overlay, so tool 1's
        // line and the arrow follow panning and zooming.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                updateMeasurement();
            }

        });
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                updateMeasurement();

            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                updateMeasurement();
            }
        });


        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragEnd(Marker marker) {
                if (map == null) {
                    return;
                }
                // Returns unless tool 2's markers and line all exist.
                if (measureBorderLine == null || measureStartMarker == null || measureEndMarker == null) {
                    return;
                }

                measureBorderLine.getPoints().clear();
                ArrayList<LatLng> newPoints = new ArrayList<>();
                newPoints.add(measureStartMarker.getPosition());
                newPoints.add(measureEndMarker.getPosition());
                measureBorderLine.setPoints(newPoints);
                double distance = GeoMath.distanceMeters(measureStartMarker.getPosition().latitude,
                        measureStartMarker.getPosition().longitude, measureEndMarker.getPosition().latitude,
                        measureEndMarker.getPosition().longitude);

                String distanceStr = null;
                switch (unitSystem) {
                    case 0: // S.I.
                        distanceStr = DensityUtil.formatKilometers(distance) + " km";
                        break;
                    case 1: // U.S.
                        distanceStr = DensityUtil.formatMiles(distance) + " mi";
                        break;
                    default: // Nautical
                        distanceStr = DensityUtil.formatNauticalMiles(distance) + " M";
                }

                distanceText.setText(distanceStr);

            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }
        });


        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        int mapType = prefs.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
        // Values 1 to 4 are the built-in Google map types; larger values are the custom tile
        // types, which setTileLayer draws over MAP_TYPE_NONE.
        if (mapType <= 4) { // Standard Google map types
            map.setMapType(mapType);
        } else {
            setTileLayer(mapType);
        }



        // Repeats what setTileLayer already did for custom types; for types 1 to 4 no case
        // matches, so the attribution label ends up empty.
        setCreditsText(mapType);
        UiSettings settings = map.getUiSettings();
        // Rotation and tilt gestures are off, so the camera bearing changes only through this
        // class. The built-in compass is hidden while the custom needle and arrow show direction.
        settings.setCompassEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setMapToolbarEnabled(false);


        // Find the width and height of the map space in pixels
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // The start position from the intent places the camera right away. Case 10 falls through
        // to default just as in onLocationChanged, here changing zoomLevel instead of a local
        // zoom.
        if (startLatitude != 999) {


            LatLng point = currentLocation;
            switch (mapType) {
                case 10: // Canada
                    if (!isInCanada(point.latitude, point.longitude)) {
                        point = new LatLng(51.179513, -97.993014);
                        zoomLevel = 4;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setIcon(R.drawable.icon);
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(getString(R.string.position_not_on_this_map));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });

                        builder.show();

                    }
                default:
                    // The overlay is positioned with the projection from before the move; the
                    // camera callbacks redraw it after the move.
                    updateMeasurement();
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoomLevel));

            }
            cameraInitialized = true;
        }
        // Handle zoom in and zoom out button functionality
        findViewById(R.id.zoom_in).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        zoomIn();

                    }

                });
        findViewById(R.id.zoom_out).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        zoomOut();
                    }

                });
        findViewById(R.id.gps_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        centerMap(null);

                    }

                });


        // Start the venue search; the other services are tried in turn when it finds nothing
        String query1 = foursquareSearchUrl + "?ll="
                + startLatitude + "," + startLongitude
                + "&query=" + query + "&radius=" + searchRadius + "&categoryId=" + categoryId +
                "&limit=20" +
                "&client_id=YOUR_FOURSQUARE_CLIENT_ID&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET&v=20150330&m=swarm";

        foursquareTask = (FoursquareSearchTask) new FoursquareSearchTask(this).execute(
                new String[]{query1});
    }


    /**
     * Returning true consumes the click, so the map does not apply its default camera move; the
     * info window is opened here instead.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }


    public void zoomIn() {
        if (googleMap == null) {
            return;
        }

        // zoomIn and zoomOut each animate the camera by one zoom level.
        googleMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    public void zoomOut() {
        if (googleMap == null) {
            return;
        }
        googleMap.animateCamera(CameraUpdateFactory.zoomOut());
    }


    // Time of the last camera move made to follow the compass heading
    private long lastCameraMove = 0;

    /**
     * Turns each sensor event into a heading in degrees and applies it. In north-up mode it turns
     * the arrow and the linear compass; in heading-up mode it keeps the arrow at 0 and turns the
     * needle and, at most once a second, the camera. The rotation-vector path is used when it is
     * registered; otherwise smoothed accelerometer and magnetometer readings are combined.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Return if called before the map and views are ready
        if (compassArrowView == null) {
            return;
        }
        if (googleMap == null) {
            return;
        }
        if (linearCompass == null) {
            return;
        }

        if (!magneticMapControl) {
            return;
        }

        compassArrowView.dotMode = false;


        long currentTime = SystemClock.elapsedRealtime();


        // GeomagneticField takes degrees, metres and milliseconds since the epoch. The result is
        // rounded, so a declination of -3.6 becomes -4.
        if (latitude != 999 && longitude != 999 && altitude != -999 && !declinationReady) {
            long time = new Date().getTime();
            geomagneticField = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, time);
            declination = Math.round(geomagneticField.getDeclination());
            declinationReady = true;
        }


        if (rotationSensor != null && rotationRegistered) {

            // Events from other sensors reuse the last rotation vector, so the heading is still
            // recomputed from it.
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationVector = event.values.clone();
            }

            float[] rotationMatrix = null;

            if (rotationVector != null) {

                float[] rotationMatrixAdjusted = new float[16];
                rotationMatrix = new float[16];
                float[] orientation = new float[3];

                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

                // Remaps the device axes to the screen axes for the current display rotation, so
                // the heading follows the top of the screen rather than the device's natural top.
                switch (display.getRotation()) {

                    case Surface.ROTATION_0:
                        rotationMatrixAdjusted = rotationMatrix.
                                clone();
                        break;

                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(rotationMatrix,
                                SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                                rotationMatrixAdjusted);
                        break;

                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(rotationMatrix,
                                SensorManager.AXIS_MINUS_X,
                                SensorManager.AXIS_MINUS_Y,
                                rotationMatrixAdjusted);
                        break;

                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(rotationMatrix,
                                SensorManager.AXIS_MINUS_Y,
                                SensorManager.AXIS_X,
                                rotationMatrixAdjusted);
                        break;

                }

                SensorManager.getOrientation(rotationMatrixAdjusted, orientation);

                // Converts the azimuth from radians in -π to π into degrees from 0 to 360: -1.5708
                // rad gives -90, which becomes 270.
                float heading = orientation[0]
                        * ((float) 180.0f / (float) Math.PI) >= 0 ? orientation[0]
                        * ((float) 180.0f / (float) Math.PI) : (float) 360.0f
                        + (orientation[0] * ((float) 180.0f / (float) Math.PI));

                headings[1] = heading;

                if (mapOrientation == 0) { // north up

                    if (headingMode.equals("trueheading") && latitude != 999) {
                        if (headingMode.equals("trueheading") && latitude != 999) {
                            float oldVal = headings[1];
                            // Adding the declination turns the magnetic heading into a true
                            // heading: magnetic 80 with declination -4 gives 76.
                            float newVal2 = ((oldVal + declination));
                            currentBearing = newVal2;
                            compassArrowView.setBearing(currentBearing);
                            linearCompass.setHeading(currentBearing, 0);
                        }
                    } else {
                        currentBearing = headings[1];
                        compassArrowView.setBearing(currentBearing);
                        linearCompass.setHeading(currentBearing, 0);
                    }

                } else { // Heading up

                    compassArrowView.setBearing(0f);

                    if (googleMap == null) {
                        return;
                    }

                    if (headingMode.equals("trueheading") && latitude != 999) {
                        if (headingMode.equals("trueheading") && latitude != 999) {
                            float oldVal = headings[1];
                            float newVal2 = ((oldVal + declination));
                            currentBearing = newVal2;

                            // The camera turns at most once per second, with a 500 ms animation,
                            // while the needle and the linear compass update on every event.
                            if (currentTime - lastCameraMove > 1000) { // Update every second

                                CameraPosition.Builder builder = new CameraPosition
                                        .Builder(googleMap.getCameraPosition());
                                builder.bearing(currentBearing);

                                if (autoCenter && currentLocation != null) {
                                    builder.target(currentLocation);

                                }
                                googleMap.animateCamera(CameraUpdateFactory
                                        .newCameraPosition(builder.build()), 500, null);
                                lastCameraMove = currentTime;

                            }

                            linearCompass.setHeading(currentBearing, 0);

                            if (compassNeedle != null) {
                                float result = -1 * currentBearing;
                                compassNeedle.setRotation(result); // Apply negative rotation
                                compassRotation = result;
                            }

                        }

                    } else { // regular bearing
                        currentBearing = headings[1];

                        if (currentTime - lastCameraMove > 1000) { // Update every second
                            CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                            builder.bearing(currentBearing);

                            if (autoCenter && currentLocation != null) {
                                builder.target(currentLocation);

                            }
                            googleMap.animateCamera(CameraUpdateFactory
                                    .newCameraPosition(builder.build()), 500, null);
                            lastCameraMove = currentTime;

                        }

                        if (compassNeedle != null) {
                            float result = -1 * currentBearing;
                            compassNeedle.setRotation(result); // Apply negative rotation
                            compassRotation = result;
                        }

                        linearCompass.setHeading(currentBearing, 0);
                    }
                }

                headings[0] = headings[1];
            }
            // While the rotation-vector sensor is registered, the accelerometer and magnetometer
            // path below never runs.
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Cloning matters because the first lowPass call returns the input array itself as the
            // filtered state, and the sensor event's values array must not become that state.
            accelerometerValues = lowPass(event.values.clone(),
                    accelerometerValues);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = lowPass(event.values.clone(),
                    magnetometerValues);

        }

        if (accelerometerValues != null && magnetometerValues != null) {

            float[] Rot1 = new float[9];
            float[] I = new float[9];
            float[] Rot2 = new float[9];
            float[] orientation = new float[3];

            // getRotationMatrix returns false when the readings cannot give a matrix, such as in
            // free fall, and that event changes nothing.
            if (SensorManager.getRotationMatrix(Rot1, I, accelerometerValues,
                    magnetometerValues)) {

                switch (display.getRotation()) {

                    case Surface.ROTATION_0:
                        Rot2 = Rot1.clone();
                        break;

                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(Rot1,
                                SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                                Rot2);
                        break;

                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(Rot1,
                                SensorManager.AXIS_MINUS_X,
                                SensorManager.AXIS_MINUS_Y, Rot2);
                        break;

                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(Rot1,
                                SensorManager.AXIS_MINUS_Y,
                                SensorManager.AXIS_X, Rot2);
                        break;

                }


                SensorManager.getOrientation(Rot2, orientation);

                headings[1] = orientation[0];

                // The azimuth is wrapped into 0 to 2π radians, so -0.5 becomes about 5.78.
                if (headings[1] < 0) {
                    headings[1] = (float) ((2.0f * Math.PI) + headings[1]);
                }


                if (mapOrientation == 0) { // North Up

                    if (headingMode.equals("trueheading") && latitude != 999) {
                        if (headingMode.equals("trueheading") && latitude != 999) {
                            // Radians are converted to degrees before the declination is added:
                            // 1.0 rad is about 57.3 degrees.
                            float newVal2 = (float) (headings[1] * 180.0f / Math.PI + declination);
                            currentBearing = newVal2;
                            compassArrowView.setBearing(currentBearing);
                            linearCompass.setHeading(currentBearing, 0);
                        }
                    } else {
                        float heading = (float) (headings[1] * 180.0f / Math.PI);
                        currentBearing = heading;

                        compassArrowView.setBearing(currentBearing);
                        linearCompass.setHeading(currentBearing, 0);

                    }

                } else { // Heading up

                    compassArrowView.setBearing(0f);

                    if (googleMap == null) {
                        return;
                    }

                    if (headingMode.equals("trueheading") && latitude != 999) { // true heading
                        if (headingMode.equals("trueheading") && latitude != 999) {
                            float newVal2 = (float) (headings[1] * 180.0f / Math.PI + declination);
                            currentBearing = newVal2;

                            if (currentTime - lastCameraMove > 1000) {

                                CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                                builder.bearing(currentBearing);

                                if (autoCenter && currentLocation != null) {
                                    builder.target(currentLocation);

                                }
                                // Uses the default animation duration, unlike the 500 ms of the
                                // rotation-vector path.
                                googleMap.animateCamera(CameraUpdateFactory
                                        .newCameraPosition(builder.build()));
                                lastCameraMove = currentTime;

                            }


                            linearCompass.setHeading(currentBearing, 0);

                            if (compassNeedle != null) {
                                float result = -1 * currentBearing;
                                compassNeedle.setRotation(result); // Apply negative rotation
                                compassRotation = result;
                            }

                        }

                    } else { // regular bearing
                        float heading = (float) (headings[1] * 180.0f / Math.PI);
                        currentBearing = heading;

                        if (currentTime - lastCameraMove > 1000) { // Update every second
                            CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                            builder.bearing(currentBearing);
                            if (autoCenter && currentLocation != null) {
                                builder.target(currentLocation);

                            }
                            googleMap.animateCamera(CameraUpdateFactory
                                    .newCameraPosition(builder.build()));
                            lastCameraMove = currentTime;
                        }


                        if (compassNeedle != null) {
                            float result = -1 * currentBearing;
                            compassNeedle.setRotation(result); // Apply negative rotation
                            compassRotation = result;
                        }

                        linearCompass.setHeading(currentBearing, 0);
                    }
                }

                headings[0] = headings[1];

            }

        }


    }

    /**
     * Animates the needle from compassRotation to newValue over 600 ms about its centre, with
     * fill-after so it stays there. When the difference exceeds 180 degrees in either direction,
     * the start or end angle is adjusted so the needle takes the shorter way round.
     */
    public void rotateCompassNeedle(float newValue) {

        float start = compassRotation;
        if (newValue - start > 180) {

            // From -170 to 20 the difference is 190: 360 % 190 is 170, so the end becomes -(170 +
            // 170) = -340, the same direction as 20, reached by a 170 degree turn.
            RotateAnimation animation = new RotateAnimation(start, (360 % (newValue - start) - start) * -1, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);

            animation.setFillAfter(true);
            animation.setDuration(600);
            compassNeedle.startAnimation(animation);

        } else if (newValue - start < -180) {
            // From 170 to -20 the difference is -190: the start becomes -190, the same direction
            // as 170, so the needle turns 170 degrees up to -20.
            float swap = -1 * (360 - start);

            RotateAnimation animation = new RotateAnimation(swap, newValue, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);


            animation.setFillAfter(true);
            animation.setDuration(600);
            compassNeedle.startAnimation(animation);

        } else {
            RotateAnimation animation = new RotateAnimation(start, newValue, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);

            animation.setFillAfter(true);
            animation.setDuration(600);
            compassNeedle.startAnimation(animation);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Reads altitude from GGA sentences, the NMEA fix sentences from GPS or combined receivers,
     * into the activity's nmeaAltitude. After splitting on commas, field 9 is the altitude in
     * metres.
     */
    @TargetApi(24)
    private static class Api24NmeaListener implements OnNmeaMessageListener {

        private WeakReference<MyPlacesMapII> activityRef;

        public Api24NmeaListener(MyPlacesMapII activity) {
            activityRef = new WeakReference<MyPlacesMapII>(activity);
        }

        @Override
        public void onNmeaMessage(String s, long l) {
            MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (s.contains("$GPGGA") || s.contains("$GNGGA")) {
                String[] values = s.split(",");
                // Fewer than 10 fields leaves no altitude field to read. An empty altitude field
                // throws NumberFormatException and keeps the previous value.
                if (values.length < 10) {
                    return;
                }
                String test = values[9];
                try {
                    activity.nmeaAltitude = Double.parseDouble(test);
                } catch (NumberFormatException e) {
                }

            }
        }
    }

    /**
     * The same GGA parsing as Api24NmeaListener, through the pre-24 listener interface with its
     * arguments in the other order.
     */
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {

        private WeakReference<MyPlacesMapII> activityRef;

        public LegacyNmeaListener(MyPlacesMapII activity) {
            activityRef = new WeakReference<MyPlacesMapII>(activity);

        }
        @Override
        public void onNmeaReceived(long l, String s) {
            MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (s.contains("$GPGGA") || s.contains("$GNGGA")) {
                String[] values = s.split(",");
                if (values.length < 10) {
                    return;
                }
                String test = values[9];
                try {
                    activity.nmeaAltitude = Double.parseDouble(test);
                } catch (NumberFormatException e) {
                }

            }
        }
    }

    /**
     * Exponential smoothing in place: each output value moves lowPassAlpha of the way towards the
     * input. With alpha 0.09, output 10 and input 20, the result is 10.9. A null output returns
     * the input array itself, which then becomes the state.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null) {
            return input;
        }

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + lowPassAlpha * (input[i] - output[i]);
        }
        return output;
    }


    // A point 100 to 300 m away from the given one in a random direction
    private double[] randomDestination(double lat, double lon) {

        // solveDirect on the WGS84 ellipsoid gives the point at the random bearing and distance.
        // The TomTom and Mapbox requests use that point as their search centre, so their results
        // can differ from run to run.
        VincentyDirectSolver calculator = new VincentyDirectSolver();

        final GeoCoordinate originPointWGS = new GeoCoordinate(lat, lon);

        double[] geodesicCoordinatesWGS = new double[2];

        int distance = randomDistance();
        double bearing = randomBearing();

        final GeoCoordinate endPointWGS_VD = calculator.solveDirect(
                Ellipsoid.WGS84, originPointWGS, bearing, distance,
                geodesicCoordinatesWGS);

        double[] coordinates = new double[2];
        coordinates[0] = endPointWGS_VD.getLatitude();
        coordinates[1] = endPointWGS_VD.getLongitude();

        return coordinates;
    }


    /**
     * Sets the attribution line for each custom tile type. Type 8 and the built-in types 1 to 4
     * fall to the default and get an empty label.
     */
    public void setCreditsText(int mapType) {
        TextView credits = (TextView) findViewById(R.id.credits);
        switch (mapType) {
            case 5:
                credits.setText("\u00a9 OpenStreetMap contributors | ESRI");
                break;
            case 6:
                credits.setText("\u00a9 OpenStreetMap contributors");
                break;
            case 7:
                credits.setText("\u00a9 OpenStreetMap contributors | ESRI");
                break;
            case 9:
                credits.setText("\u00a9 OSM contributors | OpenTopoMap (CC-BY-SA)");
                break;
            case 10:
                credits.setText("\u00a9 Government of Canada | Toporama");
                break;
            case 11:
                credits.setText("\u00a9 US Government, National Map | ESRI");
                break;
            default:
                credits.setText("");
                break;
        }
    }


    /**
     * Sorts in ascending order of distance, so a venue whose distance stayed at -999 sorts first.
     */
    public static class VenueDistanceComparator implements
            Comparator<Venue> {
        @Override
        public int compare(Venue vendor1, Venue vendor2) {
            return ((Double) vendor1.distance).compareTo(vendor2.distance);
        }
    }

    /**
     * Binds venues to rows. Distances are formatted with the activity's unitSystem at bind time,
     * which is why refreshVenueList builds a new adapter after a unit change.
     */
    private static class VenueListAdapter extends ArrayAdapter<Venue> {
        private Venue venues[];
        private WeakReference<MyPlacesMapII> activityRef;

        VenueListAdapter(Venue venues[], MyPlacesMapII activity) {
            super(activity, R.layout.venues_list_row_source, R.id.rowlayout,
                    venues);
            this.venues = venues;
            activityRef = new WeakReference<MyPlacesMapII>(activity);
        }


        private String formatDistance(double distance) {
            MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return "";
            }

            String distanceStr = "";
            NumberFormat nf = NumberFormat.getInstance();
            if (activity.unitSystem == 0) { // S.I.
                // The distance is rounded to four decimals and then formatted by the default
                // NumberFormat for the locale, which shows at most three fraction digits: 1234 m
                // gives 1.234 km.
                distanceStr = nf.format((double) Math.round(((distance / 1000) * (double) 10000)) / (double) 10000) + " km";
            } else if (activity.unitSystem == 1) { // U.S.
                distanceStr = nf.format((double) Math.round((distance * 0.000621371) * (double) 10000) / (double) 10000) + " mi";
            } else { // Nautical
                distanceStr = nf.format((double) Math.round((distance * 0.000539957) * (double) 10000) / (double) 10000) + " M";
            }

            return distanceStr;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return null;
            }


            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.venues_list_row_source,
                        null);
            }

            TextView textView = ((TextView) convertView
                    .findViewById(R.id.rowlayout));
            textView.setSelected(true);
            Venue venue = venues[position];
            textView.setText(venue.name);

            textView = (TextView) convertView.findViewById(R.id.address);
            // Venue's constructor stores empty strings for a null address or phone, so these
            // equals calls always have a string to compare. An empty value hides its line.
            if (!venue.address.equals("")) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(venue.address);
            } else {
                textView.setVisibility(View.GONE);
            }

            textView = (TextView) convertView.findViewById(R.id.phone);
            if (!venue.phone.equals("")) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(venue.phone);
            } else {
                textView.setVisibility(View.GONE);
            }

            // distance
            if (venue.distance != -999) {
                textView = (TextView) convertView
                        .findViewById(R.id.distance);
                textView.setVisibility(View.VISIBLE);

                textView.setText(formatDistance(venue.distance));
            } else {
                textView = (TextView) convertView.findViewById(R.id.distance);
                textView.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * -999 marks a coordinate or distance that was never set. Null address and phone become empty
     * strings; name and id are stored as given.
     */
    static class Venue {

        public double latitude = -999, longitude = -999, distance = -999;
        public String address = "", phone = "", name = "", id = "";

        public Venue(String name, String address, String phone, double latitude, double longitude, double distance, String id) {
            this.latitude = latitude;
            this.longitude = longitude;
            if (address != null) this.address = address;
            if (phone != null) this.phone = phone;
            this.name = name;
            this.distance = distance;
            this.id = id;
        }

    }


    /**
     * Third step of the chain. It queries the Mapbox geocoder for searchTerm near a random point
     * 100 to 300 m from the start, and starts the HERE task when there is no answer or no
     * features.
     */
    static class MapboxSearchTask extends AsyncTask<Void, Void, JSONObject> {
        private WeakReference<MyPlacesMapII> activityRef;

        public MapboxSearchTask(MyPlacesMapII activity) {
            activityRef = new WeakReference<MyPlacesMapII>(activity);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            double[] coordinates = activity.randomDestination(activity.startLatitude, activity.startLongitude);
            double lat = coordinates[0];
            double lon = coordinates[1];
            String term = activity.searchTerm;
            // "Recreation" is sent as "Trailhead". The proximity parameter is written longitude
            // first.
            return fetchJson(mapboxPlacesUrl + (term.equals("Recreation") ? "Trailhead" : term)
                    + ".json?limit=10&proximity=" + lon + "%2C" + lat
                    + "&fuzzyMatch=true&language=en&access_token=YOUR_MAPBOX_ACCESS_TOKEN");
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            final MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.googleMap == null) {
                return;
            }
            if (result == null) {
                activity.hereTask = (HereSearchTask) new HereSearchTask(activity).execute();
                return;
            }

            JSONArray features = null;
            try {
                features = result.getJSONArray("features");
            } catch (JSONException e) {
                Log.i("JSON Error", e.getMessage());
            }
            if (features == null || features.length() == 0) {
                activity.hereTask = (HereSearchTask) new HereSearchTask(activity).execute();
                return;
            }

            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gps_marker);
            int w = DensityUtil.dpToPx(26, activity);
            bm = Bitmap.createScaledBitmap(bm, w, (int) (w * 1.4875), false);

            // One slot per feature. Features that are skipped leave null slots, which are removed
            // before the list is built.
            activity.venues = new Venue[features.length()];
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature;
                try {
                    feature = features.getJSONObject(i);
                    if (feature == null) {
                        continue;
                    }
                } catch (JSONException e) {
                    continue;
                }

                double latitude = -999;
                double longitude = -999;
                double distance = -999;
                try {
                    JSONArray center = feature.getJSONArray("center");
                    if (center != null && center.length() > 1) {
                        // The center array is read as longitude at index 0 and latitude at index
                        // 1.
                        latitude = center.getDouble(1);
                        longitude = center.getDouble(0);
                        distance = GeoMath.distanceMeters(activity.startLatitude, activity.startLongitude, latitude, longitude);
                    }
                } catch (JSONException e) {
                }

                String id = "";
                try {
                    id = feature.getString("id");
                } catch (JSONException e) {
                }

                String name = "";
                try {
                    name = feature.getString("text");
                } catch (JSONException e) {
                }

                String address = "";
                try {
                    address = feature.getString("place_name");
                } catch (JSONException e) {
                }

                // Only features with a usable center get a venue and a marker.
                if (latitude != -999 && longitude != -999) {
                    Venue venue = new Venue(name, address, "", latitude, longitude, distance, id);
                    activity.venues[i] = venue;
                    // The same separator joins the coordinates, address and phone. The info window
                    // built in getInfoContents(Marker) and refreshMarkers both depend on this layout.
                    String snippet = activity.formatCoordinates(venue.latitude, venue.longitude) + "lpxvxz" + venue.address + "lpxvxz" + venue.phone;
                    MarkerOptions options = new MarkerOptions();
                    options.title(venue.name);
                    options.snippet(snippet);
                    options.position(new LatLng(venue.latitude, venue.longitude));
                    options.icon(BitmapDescriptorFactory.fromBitmap(bm));
                    options.anchor(.5f, 1.0f);
                    activity.markers.add(activity.googleMap.addMarker(options));
                }
            }

            ListView listView = (ListView) activity.findViewById(android.R.id.list);
            // The list is a copy of venues without the skipped slots, and the sorted copy becomes
            // venues.
            List<Venue> list = new ArrayList<Venue>(Arrays.asList(activity.venues));
            list.removeAll(Collections.singleton(null));
            Collections.sort(list, new VenueDistanceComparator());
            activity.venues = list.toArray(new Venue[0]);
            listView.setAdapter(new VenueListAdapter(activity.venues, activity));
            listView.setDivider(activity.getResources().getDrawable(R.drawable.list_divider));
            activity.findViewById(R.id.progressHolder).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.results_label))
                    .setText(activity.enteredQuery + " " + activity.getString(R.string.results));
            final SlidingUpPanelLayout layout = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
            // While the panel is expanded, panel dragging is turned off and the closer view is
            // shown; collapsing reverses both and swaps the arrow image back.
            layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelExpanded(View panel) {
                    layout.setTouchEnabled(false);
                    activity.findViewById(R.id.panel_closer).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.results_label_holder).setClickable(true);
                    ((ImageView) activity.findViewById(R.id.arrow_open_close)).setImageResource(R.drawable.arrow_close);
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    activity.findViewById(R.id.panel_closer).setVisibility(View.INVISIBLE);
                    layout.setTouchEnabled(true);
                    activity.findViewById(R.id.results_label_holder).setClickable(false);
                    ((ImageView) activity.findViewById(R.id.arrow_open_close)).setImageResource(R.drawable.arrow_open);
                }

                @Override
                public void onPanelAnchored(View panel) {
                }

                @Override
                public void onPanelHidden(View panel) {
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }
            });
            // The row position indexes the sorted venues array, which is the same array and order
            // the adapter shows.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                    Venue venue = activity.venues[position];
                    if (venue != null) {
                        openDirections(venue.latitude, venue.longitude);
                    }
                }
            });
        }

        /**
         * Returns the parsed body, or null on any failure: a bad URL, a connection error, a
         * timeout after 2.5 s on connect or read, a body that is not JSON, or a plain-http URL
         * that fails the cast to HttpsURLConnection.
         */
        protected JSONObject fetchJson(String address) {
            URL url;
            try {
                url = new URL(address);
            } catch (MalformedURLException e) {
                return null;
            }
            JSONObject result = null;
            HttpsURLConnection connection = null;
            InputStream stream = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(2500);
                connection.setConnectTimeout(2500);
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                connection.connect();
                stream = connection.getInputStream();
                if (stream != null) {
                    StringBuffer buffer = new StringBuffer();
                    int read;
                    // The body is decoded as UTF-8 and read one char at a time.
                    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                    while ((read = reader.read()) != -1) {
                        buffer.append((char) read);
                    }
                    stream.close();
                    try {
                        result = new JSONObject(buffer.toString());
                    } catch (JSONException e) {
                    }
                }
            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
            return result;
        }

        /**
         * With the Maps app installed, opens directions from the start position to the venue.
         * Otherwise, or if starting the app fails, a dialog offers to open the app's store
         * listing.
         */
        protected void openDirections(double latitude, double longitude) {
            final MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (Navigate.isPackageInstalled("com.google.android.apps.maps", activity)) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + activity.startLatitude + "," + activity.startLongitude
                                + "&daddr=" + latitude + "," + longitude));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setIcon(R.drawable.icon);
                    alertDialog.setTitle(activity.getResources().getString(R.string.google_maps_is_not_installed));
                    alertDialog.setMessage(activity.getResources().getString(R.string.instruct_to_install_google_maps));
                    alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                            activity.startActivity(storeIntent);
                        }
                    });
                    alertDialog.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setIcon(R.drawable.icon);
                alertDialog.setTitle(activity.getResources().getString(R.string.google_maps_is_not_installed));
                alertDialog.setMessage(activity.getResources().getString(R.string.instruct_to_install_google_maps));
                alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                        activity.startActivity(storeIntent);
                    }
                });
                alertDialog.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        }

        @Override
        public void onCancelled(JSONObject result) {
        }
    }


    /**
     * Second step of the chain. It runs a TomTom search for searchTerm within searchRadius around
     * a random point 100 to 300 m from the start, and starts the Mapbox task when there is no
     * answer or no results.
     */
    static class TomTomSearchTask extends AsyncTask<Void, Void, JSONObject> {
        private WeakReference<MyPlacesMapII> activityRef;

        public TomTomSearchTask(MyPlacesMapII activity) {
            activityRef = new WeakReference<MyPlacesMapII>(activity);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            double[] coordinates = activity.randomDestination(activity.startLatitude, activity.startLongitude);
            double lat = coordinates[0];
            double lon = coordinates[1];
            return fetchJson(tomTomSearchUrl + activity.searchTerm
                    + ".json?key=YOUR_TOMTOM_API_KEY&language=en-US&limit=20&lat=" + lat + "&lon=" + lon
                    + "&radius=" + activity.searchRadius);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            final MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.googleMap == null) {
                return;
            }
            if (result == null) {
                activity.mapboxTask = (MapboxSearchTask) new MapboxSearchTask(activity).execute();
                return;
            }

            JSONArray results;
            try {
                results = result.getJSONArray("results");
            } catch (JSONException e) {
                Log.i("JSON Error", e.getMessage());
                results = null;
            }
            if (results == null || results.length() == 0) {
                activity.mapboxTask = (MapboxSearchTask) new MapboxSearchTask(activity).execute();
                return;
            }

            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gps_marker);
            int w = DensityUtil.dpToPx(26, activity);
            bm = Bitmap.createScaledBitmap(bm, w, (int) (w * 1.4875), false);

            activity.venues = new Venue[results.length()];
            for (int i = 0; i < results.length(); i++) {
                JSONObject item;
                double distance = -999;
                String id = "";
                try {
                    item = results.getJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    try {
                        // The service's own distance field is used when present; otherwise it
                        // stays -999.
                        distance = item.getDouble("dist");
                    } catch (JSONException e) {
                    }
                    try {
                        id = item.getString("id");
                    } catch (JSONException e) {
                    }
                } catch (JSONException e) {
                    continue;
                }

                String name;
                String phone;
                JSONObject poi = null;
                try {
                    poi = item.getJSONObject("poi");
                } catch (JSONException e) {
                }
                if (poi == null) {
                    name = "";
                    phone = "";
                } else {
                    // If the name is missing, the phone also ends up empty, because both reads
                    // share one try; a missing phone keeps the name.
                    name = "";
                    try {
                        name = poi.getString("name");
                        phone = poi.getString("phone");
                    } catch (Exception e) {
                        phone = "";
                    }
                }

                try {
                    JSONObject position = null;
                    try {
                        position = item.getJSONObject("position");
                    } catch (JSONException e) {
                    }
                    if (position != null) {
                        double lat = position.getDouble("lat");
                        double lon = position.getDouble("lon");
                        // getJSONObject and getDouble throw when the address or coordinates are
                        // missing, and the outer catch then skips that result.
                        JSONObject addressObject = item.getJSONObject("address");
                        String address;
                        if (addressObject == null || (address = addressObject.getString("freeformAddress")) == null) {
                            address = "";
                        }
                        Venue venue = new Venue(name, address, phone, lat, lon, distance, id);
                        activity.venues[i] = venue;
                        String snippet = activity.formatCoordinates(venue.latitude, venue.longitude) + "lpxvxz" + venue.address + "lpxvxz" + venue.phone;
                        MarkerOptions options = new MarkerOptions();
                        options.title(venue.name);
                        options.snippet(snippet);
                        options.position(new LatLng(venue.latitude, venue.longitude));
                        options.icon(BitmapDescriptorFactory.fromBitmap(bm));
                        options.anchor(.5f, 1.0f);
                        activity.markers.add(activity.googleMap.addMarker(options));
                    }
                } catch (JSONException e) {
                }
            }

            ListView listView = (ListView) activity.findViewById(android.R.id.list);
            List<Venue> list = new ArrayList<Venue>(Arrays.asList(activity.venues));
            list.removeAll(Collections.singleton(null));
            Collections.sort(list, new VenueDistanceComparator());
            activity.venues = list.toArray(new Venue[0]);
            listView.setAdapter(new VenueListAdapter(activity.venues, activity));
            listView.setDivider(activity.getResources().getDrawable(R.drawable.list_divider));
            activity.findViewById(R.id.progressHolder).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.results_label))
                    .setText(activity.enteredQuery + " " + activity.getString(R.string.results));
            final SlidingUpPanelLayout layout = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
            layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelExpanded(View panel) {
                    layout.setTouchEnabled(false);
                    activity.findViewById(R.id.panel_closer).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.results_label_holder).setClickable(true);
                    ((ImageView) activity.findViewById(R.id.arrow_open_close)).setImageResource(R.drawable.arrow_close);
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    activity.findViewById(R.id.panel_closer).setVisibility(View.INVISIBLE);
                    layout.setTouchEnabled(true);
                    activity.findViewById(R.id.results_label_holder).setClickable(false);
                    ((ImageView) activity.findViewById(R.id.arrow_open_close)).setImageResource(R.drawable.arrow_open);
                }

                @Override
                public void onPanelAnchored(View panel) {
                }

                @Override
                public void onPanelHidden(View panel) {
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                    Venue venue = activity.venues[position];
                    if (venue != null) {
                        openDirections(venue.latitude, venue.longitude);
                    }
                }
            });
        }

        protected JSONObject fetchJson(String address) {
            URL url;
            try {
                url = new URL(address);
            } catch (MalformedURLException e) {
                return null;
            }
            JSONObject result = null;
            HttpsURLConnection connection = null;
            InputStream stream = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(2500);
                connection.setConnectTimeout(2500);
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                connection.connect();
                stream = connection.getInputStream();
                if (stream != null) {
                    StringBuffer buffer = new StringBuffer();
                    int read;
                    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                    while ((read = reader.read()) != -1) {
                        buffer.append((char) read);
                    }
                    stream.close();
                    try {
                        result = new JSONObject(buffer.toString());
                    } catch (JSONException e) {
                    }
                }
            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
            return result;
        }

        protected void openDirections(double latitude, double longitude) {
            final MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (Navigate.isPackageInstalled("com.google.android.apps.maps", activity)) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + activity.startLatitude + "," + activity.startLongitude
                                + "&daddr=" + latitude + "," + longitude));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setIcon(R.drawable.icon);
                    alertDialog.setTitle(activity.getResources().getString(R.string.google_maps_is_not_installed));
                    alertDialog.setMessage(activity.getResources().getString(R.string.instruct_to_install_google_maps));
                    alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                            activity.startActivity(storeIntent);
                        }
                    });
                    alertDialog.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setIcon(R.drawable.icon);
                alertDialog.setTitle(activity.getResources().getString(R.string.google_maps_is_not_installed));
                alertDialog.setMessage(activity.getResources().getString(R.string.instruct_to_install_google_maps));
                alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                        activity.startActivity(storeIntent);
                    }
                });
                alertDialog.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        }

        @Override
        public void onCancelled(JSONObject result) {
        }
    }


    /**
     * Last step of the chain. It runs a HERE discover search inside a circle of searchRadius
     * around the start, with fallbackCategory as the query. If this finds nothing the chain ends
     * without drawing anything.
     */
    static class HereSearchTask extends AsyncTask<Void, Void, JSONObject> {
        private WeakReference<MyPlacesMapII> activityRef;

        public HereSearchTask(MyPlacesMapII activity) {
            activityRef = new WeakReference<MyPlacesMapII>(activity);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            return fetchJson(hereDiscoverUrl + "?apiKey=YOUR_HERE_API_KEY&lang=en&in=circle:"
                    + activity.startLatitude + "," + activity.startLongitude + ";r=" + activity.searchRadius
                    + "&limit=20&q=" + activity.fallbackCategory);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            final MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.googleMap == null) {
                return;
            }
            if (result == null) {
                return;
            }

            JSONArray items;
            try {
                items = result.getJSONArray("items");
            } catch (JSONException e) {
                Log.i("JSON Error", e.getMessage());
                items = null;
            }
            if (items == null || items.length() == 0) {
                return;
            }

            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gps_marker);
            int w = DensityUtil.dpToPx(26, activity);
            bm = Bitmap.createScaledBitmap(bm, w, (int) (w * 1.4875), false);

            activity.venues = new Venue[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item;
                try {
                    item = items.getJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                } catch (JSONException e) {
                    continue;
                }

                String title = "";
                try {
                    title = item.getString("title");
                } catch (JSONException e) {
                }

                String id = "";
                try {
                    id = item.getString("id");
                } catch (JSONException e) {
                }

                try {
                    JSONArray contacts = null;
                    try {
                        contacts = item.getJSONArray("contacts");
                    } catch (JSONException e) {
                    }
                    String phone;
                    // The first phone value of the first contact is used; any missing level leaves
                    // the phone empty.
                    if (contacts != null && contacts.length() > 0) {
                        try {
                            JSONObject contact = contacts.getJSONObject(0);
                            JSONArray phones;
                            if (contact != null
                                    && (phones = contact.getJSONArray("phone")) != null
                                    && phones.length() > 0) {
                                phone = phones.getJSONObject(0).getString("value");
                            } else {
                                phone = "";
                            }
                        } catch (Exception e) {
                            phone = "";
                        }
                    } else {
                        phone = "";
                    }

                    JSONObject position = item.getJSONObject("position");
                    if (position != null) {
                        double lat = position.getDouble("lat");
                        double lng = position.getDouble("lng");
                        // The distance is read with getInt, so any fraction is dropped.
                        double distance = item.getInt("distance");
                        JSONObject addressObject = item.getJSONObject("address");
                        String address;
                        if (addressObject == null || (address = addressObject.getString("label")) == null) {
                            address = "";
                        }
                        Venue venue = new Venue(title, address, phone, lat, lng, distance, id);
                        activity.venues[i] = venue;
                        String snippet = activity.formatCoordinates(venue.latitude, venue.longitude) + "lpxvxz" + venue.address + "lpxvxz" + venue.phone;
                        MarkerOptions options = new MarkerOptions();
                        options.title(venue.name);
                        options.snippet(snippet);
                        options.position(new LatLng(venue.latitude, venue.longitude));
                        options.icon(BitmapDescriptorFactory.fromBitmap(bm));
                        options.anchor(.5f, 1.0f);
                        activity.markers.add(activity.googleMap.addMarker(options));
                    }
                } catch (JSONException e) {
                }
            }

            ListView listView = (ListView) activity.findViewById(android.R.id.list);
            List<Venue> list = new ArrayList<Venue>(Arrays.asList(activity.venues));
            list.removeAll(Collections.singleton(null));
            Collections.sort(list, new VenueDistanceComparator());
            activity.venues = list.toArray(new Venue[0]);
            listView.setAdapter(new VenueListAdapter(activity.venues, activity));
            listView.setDivider(activity.getResources().getDrawable(R.drawable.list_divider));
            activity.findViewById(R.id.progressHolder).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.results_label))
                    .setText(activity.enteredQuery + " " + activity.getString(R.string.results));
            final SlidingUpPanelLayout layout = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
            layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelExpanded(View panel) {
                    layout.setTouchEnabled(false);
                    activity.findViewById(R.id.panel_closer).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.results_label_holder).setClickable(true);
                    ((ImageView) activity.findViewById(R.id.arrow_open_close)).setImageResource(R.drawable.arrow_close);
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    activity.findViewById(R.id.panel_closer).setVisibility(View.INVISIBLE);
                    layout.setTouchEnabled(true);
                    activity.findViewById(R.id.results_label_holder).setClickable(false);
                    ((ImageView) activity.findViewById(R.id.arrow_open_close)).setImageResource(R.drawable.arrow_open);
                }

                @Override
                public void onPanelAnchored(View panel) {
                }

                @Override
                public void onPanelHidden(View panel) {
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                    Venue venue = activity.venues[position];
                    if (venue != null) {
                        openDirections(venue.latitude, venue.longitude);
                    }
                }
            });
        }

        protected JSONObject fetchJson(String address) {
            URL url;
            try {
                url = new URL(address);
            } catch (MalformedURLException e) {
                return null;
            }
            JSONObject result = null;
            HttpsURLConnection connection = null;
            InputStream stream = null;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(2500);
                connection.setConnectTimeout(2500);
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                connection.connect();
                stream = connection.getInputStream();
                if (stream != null) {
                    StringBuffer buffer = new StringBuffer();
                    int read;
                    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                    while ((read = reader.read()) != -1) {
                        buffer.append((char) read);
                    }
                    stream.close();
                    try {
                        result = new JSONObject(buffer.toString());
                    } catch (JSONException e) {
                    }
                }
            } catch (IOException e) {
                Log.i("respEx1", e.getMessage());
            } catch (Exception e) {
                Log.i("respEx", e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
            return result;
        }

        protected void openDirections(double latitude, double longitude) {
            final MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (Navigate.isPackageInstalled("com.google.android.apps.maps", activity)) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + activity.startLatitude + "," + activity.startLongitude
                                + "&daddr=" + latitude + "," + longitude));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setIcon(R.drawable.icon);
                    alertDialog.setTitle(activity.getResources().getString(R.string.google_maps_is_not_installed));
                    alertDialog.setMessage(activity.getResources().getString(R.string.instruct_to_install_google_maps));
                    alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                            activity.startActivity(storeIntent);
                        }
                    });
                    alertDialog.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setIcon(R.drawable.icon);
                alertDialog.setTitle(activity.getResources().getString(R.string.google_maps_is_not_installed));
                alertDialog.setMessage(activity.getResources().getString(R.string.instruct_to_install_google_maps));
                alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                        activity.startActivity(storeIntent);
                    }
                });
                alertDialog.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        }

        @Override
        public void onCancelled(JSONObject result) {
        }
    }


    /**
     * First step of the chain, started by onMapReady with a fully built URL. It starts the TomTom
     * task when there is no answer or no venues.
     */
    static class FoursquareSearchTask extends AsyncTask<String, Void, JSONObject> {
        private WeakReference<MyPlacesMapII> activityRef;

        public FoursquareSearchTask(MyPlacesMapII activity) {
            activityRef = new WeakReference<MyPlacesMapII>(activity);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return fetchJson(urls[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            final MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.googleMap == null) {
                return;
            }
            if (result == null) {
                activity.tomtomTask = (TomTomSearchTask) new TomTomSearchTask(activity).execute();
                return;
            }

            JSONObject response;
            try {
                response = result.getJSONObject("response");
            } catch (JSONException e) {
                Log.i("JSON Error", e.getMessage());
                response = null;
            }
            // Venues are looked up under "response" when that object exists, and at the top level
            // otherwise.
            JSONArray venueArray = null;
            try {
                if (response == null) {
                    venueArray = result.getJSONArray("venues");
                } else {
                    venueArray = response.getJSONArray("venues");
                }
            } catch (JSONException e) {
            }
            if (venueArray == null || venueArray.length() == 0) {
                activity.tomtomTask = (TomTomSearchTask) new TomTomSearchTask(activity).execute();
                return;
            }

            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gps_marker);
            int w = DensityUtil.dpToPx(26, activity);
            bm = Bitmap.createScaledBitmap(bm, w, (int) (w * 1.4875), false);

            activity.venues = new Venue[venueArray.length()];
            for (int i = 0; i < venueArray.length(); i++) {
                JSONObject venueObject;
                try {
                    venueObject = venueArray.getJSONObject(i);
                    if (venueObject == null) {
                        continue;
                    }
                } catch (JSONException e) {
                    continue;
                }

                String name = "";
                try {
                    name = venueObject.getString("name");
                } catch (JSONException e) {
                }

                String id = "";
                try {
                    id = venueObject.getString("id");
                } catch (JSONException e) {
                }

                try {
                    JSONObject contact = null;
                    try {
                        contact = venueObject.getJSONObject("contact");
                    } catch (JSONException e) {
                    }
                    String phone;
                    if (contact != null) {
                        try {
                            phone = contact.getString("formattedPhone");
                        } catch (JSONException e) {
                            phone = "";
                        }
                    } else {
                        phone = "";
                    }

                    JSONObject location = venueObject.getJSONObject("location");
                    if (location != null) {
                        double lat = location.getDouble("lat");
                        double lng = location.getDouble("lng");
                        // The distance is read with getInt, so any fraction is dropped.
                        double distance = location.getInt("distance");
                        JSONArray formattedAddress = location.getJSONArray("formattedAddress");
                        String address = "";
                        if (formattedAddress != null) {
                            // The address lines are joined with a space after each, including the
                            // last one.
                            for (int j = 0; j < formattedAddress.length(); j++) {
                                address = address + formattedAddress.getString(j) + " ";
                            }
                        }
                        // Dots become spaces so that the only '.' left in this marker's text is
                        // the one closing the coordinate block. refreshMarkers cuts the text at
                        // the last '.' before the first separator.
                        address = address.replace(".", " ");
                        Venue venue = new Venue(name, address, phone, lat, lng, distance, id);
                        activity.venues[i] = venue;
                        String snippet = activity.formatCoordinates(venue.latitude, venue.longitude) + "lpxvxz" + venue.address + "lpxvxz" + venue.phone;
                        MarkerOptions options = new MarkerOptions();
                        options.title(venue.name);
                        options.snippet(snippet);
                        options.position(new LatLng(venue.latitude, venue.longitude));
                        options.icon(BitmapDescriptorFactory.fromBitmap(bm));
                        options.anchor(.5f, 1.0f);
                        activity.markers.add(activity.googleMap.addMarker(options));
                    }
                } catch (JSONException e) {
                }
            }

            ListView listView = (ListView) activity.findViewById(android.R.id.list);
            List<Venue> list = new ArrayList<Venue>(Arrays.asList(activity.venues));
            list.removeAll(Collections.singleton(null));
            Collections.sort(list, new VenueDistanceComparator());
            activity.venues = list.toArray(new Venue[0]);
            listView.setAdapter(new VenueListAdapter(activity.venues, activity));
            listView.setDivider(activity.getResources().getDrawable(R.drawable.list_divider));
            activity.findViewById(R.id.progressHolder).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.results_label))
                    .setText(activity.enteredQuery + " " + activity.getString(R.string.results));
            final SlidingUpPanelLayout layout = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
            layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelExpanded(View panel) {
                    layout.setTouchEnabled(false);
                    activity.findViewById(R.id.panel_closer).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.results_label_holder).setClickable(true);
                    ((ImageView) activity.findViewById(R.id.arrow_open_close)).setImageResource(R.drawable.arrow_close);
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    activity.findViewById(R.id.panel_closer).setVisibility(View.INVISIBLE);
                    layout.setTouchEnabled(true);
                    activity.findViewById(R.id.results_label_holder).setClickable(false);
                    ((ImageView) activity.findViewById(R.id.arrow_open_close)).setImageResource(R.drawable.arrow_open);
                }

                @Override
                public void onPanelAnchored(View panel) {
                }

                @Override
                public void onPanelHidden(View panel) {
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                    Venue venue = activity.venues[position];
                    if (venue != null) {
                        openDirections(venue.latitude, venue.longitude);
                    }
                }
            });
        }

        protected JSONObject fetchJson(String address) {
            URL url;
            try {
                url = new URL(address);
            } catch (MalformedURLException e) {
                return null;
            }
            JSONObject result = null;
            java.net.HttpURLConnection connection = null;
            InputStream stream = null;
            try {
                connection = (java.net.HttpURLConnection) url.openConnection();
                connection.setReadTimeout(2500);
                connection.setConnectTimeout(2500);
                // An https URL gets the default SSL socket factory; an http URL is opened plain.
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                }
                connection.connect();
                stream = connection.getInputStream();
                if (stream != null) {
                    StringBuffer buffer = new StringBuffer();
                    int read;
                    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                    while ((read = reader.read()) != -1) {
                        buffer.append((char) read);
                    }
                    stream.close();
                    try {
                        result = new JSONObject(buffer.toString());
                    } catch (JSONException e) {
                    }
                }
            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
            return result;
        }

        protected void openDirections(double latitude, double longitude) {
            final MyPlacesMapII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (Navigate.isPackageInstalled("com.google.android.apps.maps", activity)) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + activity.startLatitude + "," + activity.startLongitude
                                + "&daddr=" + latitude + "," + longitude));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setIcon(R.drawable.icon);
                    alertDialog.setTitle(activity.getResources().getString(R.string.google_maps_is_not_installed));
                    alertDialog.setMessage(activity.getResources().getString(R.string.instruct_to_install_google_maps));
                    alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                            activity.startActivity(storeIntent);
                        }
                    });
                    alertDialog.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setIcon(R.drawable.icon);
                alertDialog.setTitle(activity.getResources().getString(R.string.google_maps_is_not_installed));
                alertDialog.setMessage(activity.getResources().getString(R.string.instruct_to_install_google_maps));
                alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                        activity.startActivity(storeIntent);
                    }
                });
                alertDialog.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        }

        @Override
        public void onCancelled(JSONObject result) {
        }
    }


    /**
     * Returns a multi-line block with a label line for each axis or grid format, ending in a '.',
     * which is what refreshMarkers looks for when it replaces a block in a snippet. An unknown
     * format gives an empty string.
     */
    public String formatCoordinates(double latitude, double longitude) {


        String lat = getResources().getString(R.string.latitude_label);
        String lon = getResources().getString(R.string.longitude_label);

        String coordinates = "";

        if (coordinateFormat.equals("degminsec")) {
            // 2 is Location.FORMAT_SECONDS and 1 is FORMAT_MINUTES, giving colon-separated
            // degrees, minutes and seconds, or degrees and minutes.
            coordinates = lat + " " + Location.convert(latitude, 2) + "\n" + lon + " " + Location.convert(longitude, 2) + "\n(WGS84).";

        } else if (coordinateFormat.equals("degmin")) {
            coordinates = lat + " " + Location.convert(latitude, 1) + "\n" + lon + " " + Location.convert(longitude, 1) + "\n(WGS84).";

        } else if (coordinateFormat.equals("degrees")) {

            // Rounded to six decimals: 12.3456789 gives 12.345679.
            coordinates = lat + " " + (double) Math.round(latitude * 1000000d) / 1000000d + "\u00B0" + "\n" + lon + " " + (double) Math.round(longitude * 1000000d) / 1000000d + "\u00B0" + "\n(WGS84).";

        } else if (coordinateFormat.equals("utm")) {
            try {
                Angle lat1 = Angle.fromDegrees(latitude);
                Angle lon1 = Angle.fromDegrees(longitude);

                // The UTM zone is taken from the MGRS conversion of the same point. A failure in
                // either conversion falls back to the decimal-degree block.
                coordinates = "UTM" + "\n" + UtmCoord.fromLatLon(MgrsCoord.fromLatLon(lat1, lon1).zone, lat1, lon1, false).toString() + "\n(WGS84).";
            } catch (Exception ex) {
                coordinates = lat + " " + (double) Math.round(latitude * 1000000d) / 1000000d + "\u00B0" + "\n" + lon + " " + (double) Math.round(longitude * 1000000d) / 1000000d + "\u00B0" + "\n(WGS84).";

            }

        } else if (coordinateFormat.equals("mgrs")) {
            try {
                // The newlines inside the MGRS text are removed so that the grid reference fits on
                // one line.
                coordinates = "MGRS" + "\n" + MgrsCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude)).toString().replace("\n", "") + "\n(WGS84).";

            } catch (Exception ex) {
                coordinates = lat + " " + (double) Math.round(latitude * 1000000d) / 1000000d + "\u00B0" + "\n" + lon + " " + (double) Math.round(longitude * 1000000d) / 1000000d + "\u00B0" + "\n(WGS84).";

            }
        } else if (coordinateFormat.equals("osgr")) {

            OsGridReference OSGPoint = null;
            boolean correctPoint = false;
            try {
                LatLonPoint point = LatLonPoint.fromWgs84(latitude, longitude);
                // The point is converted to the grid's datum before the grid reference is made. An
                // IllegalArgumentException, such as for a point off the grid, falls back to
                // decimal degrees.
                point.convertDatum();
                OSGPoint = point.toOsGridReference();
                correctPoint = true;
            } catch (IllegalArgumentException ex) {
            }
            if (correctPoint && OSGPoint != null) {
                String easting = String.valueOf((int) Math.round(OSGPoint.getEasting()));
                String northing = String.valueOf((int) Math.round(OSGPoint.getNorthing()));

                String p = OSGPoint.format(OsGridReference.Precision.TEN_DIGITS);
                String q = northing + ", " + easting;

                // Rounded northing and easting, northing first, followed by the ten-digit grid
                // reference.
                coordinates = "OSGS" + "\n" + q + "\n" + p + ".";
            } else {
                coordinates = lat + " " + (double) Math.round(latitude * 1000000d) / 1000000d + "\u00B0" + "\n" + lon + " " + (double) Math.round(longitude * 1000000d) / 1000000d + "\u00B0" + "\n(WGS84).";

            }
        }

        return coordinates;

    }


    /**
     * Fades the control buttons in on a touch and schedules their fade-out 2750 ms later. A move
     * of more than 4 px restarts the timer, and a lift restarts it while the buttons are shown.
     */
    public void handleTouch(MotionEvent ev) {

        int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                long time = SystemClock.elapsedRealtime();
                // Down events are throttled: a down within 2750 ms of the last one accepted is
                // ignored. Downs at 0 and 2000 ms accept only the first; a down at 3000 ms is
                // accepted.
                if (time - lastTouchTime > 2750) {
                    if (handler != null && hideControlsTask != null) {
                        handler.removeCallbacks(hideControlsTask);
                    }

                    if (!controlsHidden) {
                        for (View v : buttons) {
                            v.startAnimation(fadeIn);

                        }
                        controlsHidden = true;
                    }

                    hideControlsTask = new ControlsFadeRunnable(this, buttons);
                    handler.postDelayed(hideControlsTask, 2750);
                    lastTouchTime = time;
                }
                break;

            case (MotionEvent.ACTION_MOVE):

                previousX = currentX;
                currentX = ev.getX();
                previousY = currentY;
                currentY = ev.getY();
                float minMove = 4f;
                // A move counts only if it shifts more than 4 px on either axis since the previous
                // move sample.
                if (previousX != -99999f && previousY != -99999 && (Math.abs(previousX - currentX) > minMove || Math.abs(previousY - currentY) > minMove)) {

                    if (handler != null && hideControlsTask != null) {
                        handler.removeCallbacks(hideControlsTask);
                    }

                    if (!controlsHidden) {
                        for (View v : buttons) {
                            v.startAnimation(fadeIn);

                        }
                        controlsHidden = true;
                    }

                    hideControlsTask = new ControlsFadeRunnable(this, buttons);
                    handler.postDelayed(hideControlsTask, 2750);

                }


                break;
            case (MotionEvent.ACTION_UP):
                if (controlsHidden) {
                    if (handler != null && hideControlsTask != null) {
                        handler.removeCallbacks(hideControlsTask);
                    }
                    hideControlsTask = new ControlsFadeRunnable(this, buttons);
                    handler.postDelayed(hideControlsTask, 2750);
                }

                break;
        }

    }

    /**
     * Fades the linear compass and its background and bevel in or out together. Fading in turns
     * drawing off at the start and on at the end; fading out leaves drawing on during the
     * animation and turns it off at the end. controlsVisible is false while either fade runs.
     */
    private void animateControls(final boolean fadeIn, boolean skipFirst, int duration) {
        AlphaAnimation animation = null;
        if (fadeIn) {

            animation = new AlphaAnimation(0f, 1f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    controlsVisible = false;
                    linearCompass.drawingEnabled = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = true;
                    controlsVisible = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            animation = new AlphaAnimation(1f, 0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    linearCompass.drawingEnabled = true;
                    controlsVisible = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = false;
                    controlsVisible = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());
        // One animation object is started on the compass and on each grouped view, so they fade in
        // step.
        linearCompass.startAnimation(animation);

        int count = 0;
        for (View v : compassViews) {
            if (skipFirst && count == 0) {
                count++;
                continue;
            }
            v.startAnimation(animation);
            count++;
        }
    }

    /**
     * Logs which renderer the Maps SDK chose after the initialize call in onCreate.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
    }

    /**
     * A rectangular latitude and longitude box test: the north, south and west edges are inclusive
     * and the east edge is exclusive.
     */
    private boolean isInCanada(double lat, double lon) {
        return lat <= 83.076256 && lat >= 41.755615 && lon >= -141.040384 && lon < -52.689889;
    }

}
