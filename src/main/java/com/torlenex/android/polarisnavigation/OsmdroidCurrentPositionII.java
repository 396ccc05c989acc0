/*
 * Shows a tile map with the device's live position, switches base maps and chart overlays from a
 * context menu, and stores the choice in shared preferences. GPS fixes reach PositionListener,
 * which moves the position marker, rewrites the coordinate text and starts a throttled
 * reverse-geocode task. That task's address returns through MessageHandler on the main thread.
 * With magnetic control on, onSensorChanged turns sensor readings into a heading that turns the
 * marker or the whole map. Controls reappear on touch and FadeOutRunnable hides them after a
 * delay, while background loaders draw saved waypoints and trails and hold the activity only
 * weakly.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MotionEventCompat;

import app.maps.tiles.ArcGisTopoProvider;
import app.maps.tiles.CycleOsmProvider;
import app.maps.tiles.LabelsOverlayProvider;
import app.maps.tiles.LabelsOverlayTileSource;
import app.maps.tiles.LayeredTileProvider;
import app.maps.tiles.LineOverlay;
import app.maps.tiles.MapnikProvider;
import app.maps.tiles.MbTilesProvider;
import app.maps.tiles.NatGeoSourceFactory;
import app.maps.tiles.NavChartSourceFactory;
import app.maps.tiles.NavChartTileSource;
import app.maps.tiles.NoaaChartSourceFactory;
import app.maps.tiles.NoaaChartTileSource;
import app.maps.tiles.NoaaEncSourceFactory;
import app.maps.tiles.NoaaEncTileSource;
import app.maps.tiles.Refreshable;
import app.maps.tiles.SatelliteImageryProvider;
import app.maps.tiles.TileOverlayList;
import app.maps.tiles.ToporamaProvider;
import app.maps.tiles.UsgsTopoProvider;
import app.maps.tiles.WikimediaOsmProvider;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.MapTileAssetsProvider;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Besides being the map screen, the activity serves as the sensor listener, the trail dialog and
 * font slider callback target, and the tile overlay list holder. Most handlers use views and the
 * MapView looked up in onCreate, so onCreate must have run before any of them is called.
 */
public class OsmdroidCurrentPositionII extends AppCompatActivity
        implements IRegisterReceiver, TrailDialogListener, SensorEventListener,
        FontSizeSlider.OnArrowVisibilityListener, TileOverlayList, Refreshable {

    /**
     * Read by both formatCoordinates and formatCoordinate; the popup menu changes it and persists
     * it under coordinate_pref, and an unrecognised value makes formatCoordinates return an empty
     * string.
     */
    private String coordinateFormat = "degrees"; // "degrees" "degmin" "degminsec" "utm" "mgrs" "osgr"
    /**
     * Minimum time between GPS updates in milliseconds, parsed in onResume from a preference
     * stored as a string, with 1000 as the default.
     */
    private int gpsSamplingFrequency;
    /**
     * 999 is the "no fix yet" sentinel for both coordinates; centering, the distance report, the
     * first-layout marker and the declination step all test for it before using the value.
     */
    private double myLatitude = 999;
    private double myLongitude = 999;
    /**
     * Copies of each fix kept beside myLatitude and myLongitude; they are the coordinates handed
     * to the alternative map activity when the user switches to it from the layers menu.
     */
    private double initialLatitude;
    private double initialLongitude;
    private TextView coordinatesView;
    private TextView reverseGeocodedView;
    private TextView distanceText;
    private boolean useHemisphereLetters = false;
    private ImageView reticuleImage;
    /**
     * The last two move coordinates seen by handleTouch; the difference between them decides
     * whether a drag moved far enough, more than 4 pixels on either axis, to show the controls.
     */
    private float touchX = 0f;
    private float touchY = 0f;
    private float previousTouchX = -99999f;
    private float previousTouchY = -99999f;
    /**
     * currentBearing holds the GPS bearing of the newest fix, and lastBearing is copied from it
     * only when that fix actually carried a bearing.
     */
    private float lastBearing = 0.0f;
    private float currentBearing = 0.0f;
    private String unitPref = "U.S.";
    /**
     * Controls that fade in and out together; showViews animates them in and FadeOutRunnable
     * animates them out, both iterating this array.
     */
    private View[] mapButtons;
    /**
     * Index 0 is the linear compass itself, which animateCompassRise starts directly and can skip
     * in its loop when asked to reset.
     */
    private View[] compassViews;
    private View compassNeedle;
    /**
     * Scroll limit while the Canada topo map is active; tests against it decide whether switching
     * maps recenters on the user or shows the not-on-map dialog.
     */
    private final BoundingBox canadaBounds = new BoundingBox(85.029282, -14.000000, 33.797408, -179.9);
    /**
     * Region tested when mapChoice is europe_map, so that leaving that map recenters on the user
     * if their position lies outside it.
     */
    private final BoundingBox europeBounds = new BoundingBox(70.680575, 45.000000, 36.586127, -10.473632);
    /**
     * Names the region-limited map in use (canada_toporama or europe_map) or is empty; every map
     * switch reads it to decide on recentering and then resets it, and it is saved and restored
     * across recreation.
     */
    private String mapChoice = "openstreetmap";
    /**
     * Set in onCreate to at least three fraction digits, so a distance of 1.5 km shows as 1.500 km
     * in the distance report.
     */
    private NumberFormat numberFormat;
    private Handler handler;
    /**
     * The fade-out currently posted on handler; it is kept so the next qualifying touch can cancel
     * it before scheduling a new one, and onDestroy removes it.
     */
    private Runnable hideControlsRunnable;
    /**
     * fadeInAnimation runs alpha from 1 to 0 and hides the controls, fadeOutAnimation runs from 0
     * to 1 and shows them; both keep their end alpha after finishing.
     */
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    private Display display;
    /**
     * Elapsed-realtime stamps of the last two ACTION_DOWN events; only a down more than 2750 ms
     * after the previous one restarts the show-and-fade cycle.
     */
    private long touchTime = 0;
    private long previousTouchTime = 0;
    private String reverseGeocodedText = "";
    /**
     * Set true by handleTouch after showViews and false by FadeOutRunnable, so true means the
     * controls are currently visible and a finger lift should restart the countdown.
     */
    private boolean viewsFaded = false;
    /**
     * Elapsed realtime of the last reverse-geocode request; PositionListener waits at least 45000
     * ms between requests.
     */
    private long lastGeocodeTime;
    /**
     * When true each handled fix animates the map to the new position; the radio group sets it,
     * and it travels through saved state and through intents to and from the other map activity.
     */
    private boolean autoCenterOn = false;
    /**
     * Cleared in landscape, at one exact font size and by the font slider callback;
     * PositionListener starts geocoding only while it is true.
     */
    private boolean geocodingEnabled = true;
    /**
     * True while tiles come from local mbtiles archives; saved in instance state so recreation
     * reloads them after centering.
     */
    private boolean usingMbTiles = false;
    /**
     * Start point of the measuring line and distance text; PositionListener replaces it with every
     * fix, and onCreate uses 33, -106 when the intent carried no coordinates.
     */
    private GeoPoint fallbackCenter;
    /**
     * Point the map is centered on when onCreate finishes: the saved center after recreation, else
     * a known position, else fallbackCenter.
     */
    private GeoPoint centerPoint;
    private AlphaAnimation creditFadeInAnimation;
    private AlphaAnimation creditFadeOutAnimation;
    /**
     * Waypoint markers added by MarkerLoader; an empty list tells showHideMarkers that nothing has
     * been loaded yet and a database read is needed.
     */
    private ArrayList<Marker> markers;
    /**
     * Reused two-point list for the measuring line: the map center first, then the user's
     * position, rebuilt on every updateDistanceReport call.
     */
    private ArrayList<GeoPoint> measurePoints;
    private LineOverlay measureLine;
    private SharedPreferences preferences;
    /**
     * Overlay marker used instead of the userMarker view while the map is heading-up; created
     * lazily and removed and nulled when north-up returns.
     */
    private Marker headingMarker;
    /**
     * Cached dot icon from createArrowDrawable, given to headingMarker for heading-up fixes that
     * carry no bearing.
     */
    private Drawable arrowDrawable;
    /**
     * When true, sensor headings drive the marker and map rotation instead of the GPS bearing;
     * onResume turns it off again if no sensor could be registered.
     */
    private boolean magneticMapControl = false;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor rotationVectorSensor;
    /**
     * Index 1 holds the newest azimuth and index 0 the previous one; the rotation-vector path
     * stores degrees while the accelerometer path stores radians.
     */
    private Float[] headings = new Float[2];
    /**
     * True only when registering the rotation-vector sensor succeeded; while false the
     * accelerometer and magnetometer pair feeds the heading instead.
     */
    private boolean rotationVectorActive = false;
    /**
     * Replaced with a clone of each rotation-vector event, and read again on every call to rebuild
     * the rotation matrix.
     */
    private float[] rotationVector = new float[5];// values from the rotation sensor
    /**
     * Low-pass filtered accelerometer and magnetometer readings; null until the first event of
     * each kind, and no heading is computed until both exist.
     */
    private float[] accelValues;
    private float[] magnetValues;
    /**
     * Elapsed realtime of the last map rotation animation; a new one starts only when more than
     * 1500 ms have passed.
     */
    private long lastRotateTime;
    /**
     * Each new reading moves the stored value 9 percent of the way toward it, trading response
     * speed for a steadier compass.
     */
    private float lowPassAlpha = 0.09f;// Low pass filter alpha value for compass data
    /**
     * "trueheading" adds the declination to the sensor azimuth once a latitude exists; any other
     * value would use the raw magnetic azimuth.
     */
    private String headingMode = "trueheading";
    /**
     * Whole degrees added for true heading; computed once, the first time a sensor event arrives
     * after position and altitude are both known, and 0 until then.
     */
    private float declination = 0;
    private boolean declinationComputed = false;
    private boolean hasMagnetometer = false;
    /**
     * -999 means no altitude yet; PositionListener stores the altitude of each fix truncated to
     * whole meters, which the declination step needs.
     */
    private int altitude = -999;
    private AddTrailDialog2 trailsDialog;
    /**
     * 0 is north-up and 1 heading-up, mirroring the map_orientation preference that the settings
     * switch writes.
     */
    private int mapOrientation = 0;
    /**
     * Last rotation given to the compass needle in degrees; rotateCompassNeedle starts its
     * animation from this value and callers store the new one.
     */
    private float needleRotation = 0;
    /**
     * False while a compass fade animation runs and true once it ends in either direction, so
     * listeners treat false as "busy".
     */
    private boolean compassShown = true;
    /**
     * 1 shows the measuring line, reticule and distance text, 0 hides them; mirrored in the
     * tool_set preference.
     */
    private int toolSet = 0;
    private LocationManager locationManager;
    private GeomagneticField geoField;
    /**
     * True until the first global layout of the map, when a known position is fed to the listener
     * once.
     */
    private boolean firstLayout = true;

    /**
     * Registered for GPS updates in onResume and removed in onPause; menus and the settings dialog
     * also call it directly to redraw from the last fix.
     */
    private PositionListener locationListener;

    /**
     * Lists handed in through addOverlays and removeOverlays and returned unchanged by getOverlays
     * and getPendingOverlays.
     */
    private ArrayList<TilesOverlay> trailOverlays;
    private ArrayList<TilesOverlay> markerOverlays;
    /**
     * Waypoint loading progress panel while it is attached to the root view; onKeyDown lets Back
     * remove it instead of leaving the screen.
     */
    private RelativeLayout progressLayout;
    /**
     * The same list object as mapView.getOverlays(), captured in onCreate once the tile source and
     * chart overlay are in place.
     */
    private List<Overlay> overlayList;
    /**
     * Chart and label overlays that belong to particular base maps; each map switch removes all
     * three from the map and nulls them before adding its own.
     */
    private TilesOverlay operationalChartsOverlay;
    private TilesOverlay noaaChartsOverlay;
    private LinearCompassView linearCompass;
    private TilesOverlay satelliteOverlay;
    /**
     * Names of trails drawn on the map, kept free of duplicates by onTrailSelected and saved so
     * recreation can redraw them.
     */
    private ArrayList<String> addedTrails;
    /**
     * Elapsed realtime of the last fix; drawing for a fix is skipped when it arrives within 600 ms
     * of this value.
     */
    private long lastLocationTime = 0l;
    private boolean markerAnimation = true;
    private CompassArrowView userMarker;// the view that shows my current position
    private IMapController mapController;
    private GeoPoint mapCenter; // the center of the map.
    private MapView mapView; // the view that shows the map
    private Location lastLocation;
    private ScaleBarOverlay scaleBarOverlay;
    private MarkerLoader markerLoader;
    private TrailWaypointLoader trailLoader;
    
    /**
     * Repositions the map so that it centers on the user's location
     * @param v View of the button pressed.
     */
    public void centerMap(View v) {
        // Animates to the position only when a fix exists; 999 in either coordinate means none has
        // arrived yet and the tap does nothing.
        if (mapView == null) return;
        if (myLatitude != 999 && myLongitude != 999) {
            GeoPoint point = new GeoPoint(myLatitude, myLongitude);
            mapView.getController().animateTo(point);
        }
    }
    
    /**
    * Override dispatchTouchevent to intercept touch events.
    */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before the map receives the event, so every touch anywhere, including drags over
        // the map, restarts the control fade timer.
        this.handleTouch(event);
        
        // update the distance report if the mapcenter has moved...
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The map center follows the finger while dragging, so the line and distance text are
            // recomputed on each move event.
            updateDistanceReport();
        }
        
        // Passing the event on keeps the map's own pan, zoom and button handling working.
        return super.dispatchTouchEvent(event);
    }
   
    /**
     * Locks or unlocks the screen orientation
     * @param v
     */
    public void handleRotation(View v) {
        // vibrate for the tactile feedback
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(40);

        // The button's tag records whether rotation is currently allowed and flips on each press,
        // together with its image.
        ImageView imageView = (ImageView) v;
        String tag = (String) imageView.getTag();
        // Rotations 0 and 2 are the portrait orientations and 1 and 3 the landscape ones, matching
        // Surface.ROTATION_0 through ROTATION_270.
        int rotation = display.getRotation();
        int mode;

        if (rotation == 0 || rotation == 2) {
            mode = 0;
        } else {
            mode = 90;
        }

        // Locking picks the orientation the screen shows right now; unlocking hands orientation
        // back to the sensor.
        if (mode == 0) {
            if (tag.equals("allow_rotation")) {
                imageView.setTag("dont_allow_rotation");
                imageView
                        .setImageResource(R.drawable.dont_rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                imageView.setTag("allow_rotation");
                imageView
                        .setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else if (mode == 90) {
            if (tag.equals("allow_rotation")) {
                imageView.setTag("dont_allow_rotation");
                imageView
                        .setImageResource(R.drawable.dont_rotate_screen);
                // Rotation 1 locks normal landscape; rotation 3 locks reverse landscape so the
                // screen does not flip when locking.
                if (rotation == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }

            } else {
                imageView.setTag("allow_rotation");
                imageView
                        .setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The attribution line under the map is rewritten for each base map picked below.
        TextView attributionView = (TextView) findViewById(R.id.open_street_maps_credit);

        switch (item.getItemId()) {
            // Each base-map case keeps the same order: clear the mbtiles flag, install the source,
            // add that map's extra overlays, lift the scroll limit, nudge the map, store the
            // choice, set the attribution, drop chart overlays, then recenter if leaving a region
            // map.
            case R.id.cycle:
                usingMbTiles = false;
                // setMapSource builds the full provider chain for the source; setTileSource then
                // points the view at a second instance made by the same provider.
                ArcGisTopoProvider arcGis = new ArcGisTopoProvider(this, "CycleMap");
                setMapSource(arcGis.createSource());
                mapView.setTileSource(arcGis.createSource());
                MapTileHelper.addMapOverlays(R.id.cycle, mapView, this);
                // A null limit removes the bounds left over from the Canada map, if it was the
                // previous choice.
                mapView.setScrollableAreaLimitDouble(null);
                // Scrolling one pixel each way moves the view, which makes it redraw with tiles
                // from the new source.
                mapView.getController().scrollBy(1, 1);
                // commit writes the preference synchronously, so onCreate loads this map next time
                // even if the process ends soon after.
                preferences.edit().putString("map_pref", "cycle").commit();
                attributionView.setText("© OpenStreetMap contributors");

                // Chart and label overlays belong to specific base maps and would otherwise stay
                // drawn over the new one.
                List<Overlay> overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;

                // myLatitude may still be 999 here; the recenter below only happens when leaving a
                // region map with the point outside that region.
                GeoPoint gp = new GeoPoint(myLatitude, myLongitude);
                // && binds tighter than ||, so this reads as (Canada map and outside Canada) or
                // (Europe map and outside Europe).
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
                    mapView.getController().setCenter(gp); // center on current position
                }
                // Empty means no region-limited map is in force, so the next switch does not
                // recenter.
                mapChoice = "";
                break;

            // Same sequence as the cycle map, using the topographic provider without imagery.
            case R.id.usgstopo:
                usingMbTiles = false;
                mapView.setScrollableAreaLimitDouble(null);
                UsgsTopoProvider usgsTopo = new UsgsTopoProvider(this, false); // false: no imagery
                setMapSource(usgsTopo.createSource());
                mapView.setTileSource(usgsTopo.createSource());
                MapTileHelper.addMapOverlays(R.id.usgstopo, mapView, OsmdroidCurrentPositionII.this);
                mapView.getController().scrollBy(1, 1);
                preferences.edit().putString("map_pref", "usgstopo").commit();
                attributionView.setText("© USGS: The National Map"); // change the copyright text info accordingly

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;

                gp = new GeoPoint(myLatitude, myLongitude);
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
                    mapView.getController().setCenter(gp); // center on current position
                }
                mapChoice = "";
                break;
            // Same sequence, with the imagery flag set on the topographic provider.
            case R.id.usgstopoimagery:
                usingMbTiles = false;
                mapView.setScrollableAreaLimitDouble(null);
                UsgsTopoProvider usgsTopoImagery = new UsgsTopoProvider(this, true); // true: includes imagery
                setMapSource(usgsTopoImagery.createSource());
                mapView.setTileSource(usgsTopoImagery.createSource());
                MapTileHelper.addMapOverlays(R.id.usgstopoimagery, mapView, OsmdroidCurrentPositionII.this);
                mapView.getController().scrollBy(1, 1);
                preferences.edit().putString("map_pref", "usgstopoimagery").commit();
                attributionView.setText("© USGS: The National Map"); // change the copyright text info accordingly

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;

                gp = new GeoPoint(myLatitude, myLongitude);
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
                    mapView.getController().setCenter(gp); // center on current position
                }
                mapChoice = "";
                break;
            // Same sequence with the street map, which is also the default installed by onCreate.
            case R.id.openstreetmap:
                usingMbTiles = false;
                final MapnikProvider mapnik = new MapnikProvider(this);
                setMapSource(mapnik.createSource());
                mapView.setTileSource(mapnik.createSource());
                MapTileHelper.addMapOverlays(R.id.openstreetmap, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                preferences.edit().putString("map_pref", "openstreetmap").commit();
                attributionView.setText("© OpenStreetMap contributors");

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;

                gp = new GeoPoint(myLatitude, myLongitude);
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
                    mapView.getController().setCenter(gp); // center on current position
                }
                mapChoice = "";
                break;

            // Same sequence with the world atlas source.
            case R.id.worldatlas:
                usingMbTiles = false;
                WikimediaOsmProvider world = new WikimediaOsmProvider(this);
                setMapSource(world.createSource());
                mapView.setTileSource(world.createSource());
                MapTileHelper.addMapOverlays(R.id.worldatlas, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                preferences.edit().putString("map_pref", "worldatlas").commit();
                attributionView.setText("© Openstreetmap contributors, ESRI");

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;

                gp = new GeoPoint(myLatitude, myLongitude);
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
                    mapView.getController().setCenter(gp); // center on current position
                }
                mapChoice = "";
                break;

            // Unlike the other cases this one limits scrolling to canadaBounds, clamps the zoom
            // and records itself in mapChoice.
            case R.id.canada_toporama:
                usingMbTiles = false;
                mapView.setScrollableAreaLimitDouble(null);
                ToporamaProvider toporama = new ToporamaProvider(this);
                setMapSource(toporama.createSource());
                mapView.setTileSource(toporama.createSource());
                MapTileHelper.addMapOverlays(R.id.canada_toporama, mapView, OsmdroidCurrentPositionII.this);
                mapView.getController().scrollBy(1, 1);
                preferences.edit().putString("map_pref", "canada_toporama").commit();
                attributionView.setText("© Canadian Government, Toporama");

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;

                // Outside the region the map jumps to a fixed point inside it and the user is told
                // their position is not on this map.
                if (!canadaBounds.contains(myLatitude, myLongitude)) {
                    mapView.getController().setCenter(new GeoPoint(43.625544, -79.387391)); // center on Toronto
                    showNotOnMapDialog();
                }
                // Zoom above 17 drops to 16 and below 1 rises to 3, so zoom 18.5 becomes 16 and
                // 0.5 becomes 3.
                if (mapView.getZoomLevelDouble() > 17) {
                    mapView.getController().setZoom(16d);
                }
                if (mapView.getZoomLevelDouble() < 1) {
                    mapView.getController().setZoom(3d);
                }
                // Coming from the Europe map with the user inside Canada, the view moves onto the
                // user.
                if (mapChoice.equals("europe_map") && canadaBounds.contains(myLatitude, myLongitude)) {
                    mapView.getController().setCenter(new GeoPoint(myLatitude, myLongitude));
                }
                mapChoice = "canada_toporama";
                // The limit is applied last, after any recentering, so the center is already
                // inside the bounds when it takes effect.
                mapView.setScrollableAreaLimitDouble(canadaBounds);
                break;

            // The ENC chart setup lives in refresh(), which this case reuses.
            case R.id.noaa_nautical_charts_enc:
                refresh();
                break;
            case R.id.noaa_nautical_charts:
                // Choosing the raster charts also turns on the marine navigation preference,
                // before any other step.
                preferences.edit().putBoolean("marine_navigation_pref", true).commit();
                usingMbTiles = false;

                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                preferences.edit().putString("map_pref", "noaa_nautical_charts").commit();
                attributionView.setText("© ESRI, NOAA, USGS"); // change the copyright text info accordingly

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;

                // Chart tiles come from their own provider in a separate TilesOverlay above the
                // current base map; the transparent loading color keeps the base map visible while
                // tiles load.
                NoaaChartTileSource noaa6 = new NoaaChartSourceFactory(this, "NOAA_Charts").create();
                MapTileProviderBasic noaaProv6 = new MapTileProviderBasic(this, noaa6);
                noaaChartsOverlay = new TilesOverlay(noaaProv6, OsmdroidCurrentPositionII.this);
                noaaChartsOverlay.setLoadingBackgroundColor(0);
                // Index 0 puts the chart under every other overlay, such as markers, trails and
                // the scale bar.
                overlays.add(0, noaaChartsOverlay);
                MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts, mapView, OsmdroidCurrentPositionII.this);

                gp = new GeoPoint(myLatitude, myLongitude);
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
                    mapView.getController().setCenter(gp); // center on current position
                }
                mapChoice = "";

                // The raster chart warning is shown each time this map is picked; onPostCreate
                // shows it on start as well.
                NoaaWarningDialog.showRasterWarningWithCallback(
                        this,
                        mapView,
                        R.string.noaa_raster_warning);

                break;
            // This case keeps the current base map and only adds the chart overlay, unless the
            // user leaves a region map from outside its region, when the street map replaces it.
            case R.id.operational_charts:
                usingMbTiles = false;
                mapView.getController().scrollBy(1, 1);
                preferences.edit().putString("map_pref", "operational_charts").commit();
                attributionView.setText("© ESRI, NOAA, USGS"); // change the copyright text info accordingly

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;

                NavChartTileSource noaa7 = new NavChartSourceFactory(this, "World Operational Charts").create();
                MapTileProviderBasic noaaProv7 = new MapTileProviderBasic(this, noaa7);
                operationalChartsOverlay = new TilesOverlay(noaaProv7, OsmdroidCurrentPositionII.this);
                operationalChartsOverlay.setLoadingBackgroundColor(0);
                overlays.add(0, operationalChartsOverlay);
                // The scroll limit is lifted here, after the chart overlay is added and before the
                // possible base-map swap.
                mapView.setScrollableAreaLimitDouble(null);
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(myLatitude, myLongitude) || mapChoice.equals("europe_map") && !europeBounds.contains(myLatitude, myLongitude)) {
                    MapnikProvider mapnik2 = new MapnikProvider(OsmdroidCurrentPositionII.this);
                    setMapSource(mapnik2.createSource());
                    mapView.setTileSource(mapnik2.createSource());
                    mapView.getController().setCenter(new GeoPoint(myLatitude, myLongitude)); // center on current position
                    mapChoice = "";
                }
                MapTileHelper.addMapOverlays(R.id.operational_charts, mapView, OsmdroidCurrentPositionII.this);

                break;
            // loadMbTiles replaces the provider and may change center and zoom; it shows its own
            // dialog when the files fail to load.
            case R.id.mb_tiles:
                // try to load the *.mbtiles files from the storage...
                preferences.edit().putString("map_pref", "mbtiles").commit();
                // The flag and preference are set before loading, so they record the mbtiles
                // choice even when loading fails.
                usingMbTiles = true;
                GeoPoint gp2 = new GeoPoint(myLatitude, myLongitude);
                mapView.setScrollableAreaLimitDouble(null);
                loadMbTiles(gp2);
                MapTileHelper.addMapOverlays(R.id.mb_tiles, mapView, this);
                mapView.invalidate();
                mapView.getController().scrollBy(1, 1);

                attributionView.setText("© OpenStreetMap contributors");

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;
                mapChoice = "";
                break;
            // Hands the initial coordinates, zoom and auto-center state to the alternative map
            // activity, stores that choice and closes this screen.
            case R.id.googlemap:
                double[] coords = new double[2];
                coords[0] = initialLatitude;
                coords[1] = initialLongitude;
                Intent googleMap = new Intent(this, CurrentPositionII.class);
                Bundle b2 = new Bundle();
                b2.putDoubleArray("coordinates", coords);
                // The density scale is added to the zoom, so zoom 13.4 on a density-2 screen sends
                // (int) 15.4 = 15.
                b2.putInt("zoom_level", (int) (mapView.getZoomLevelDouble() + getDensityScale()));
                b2.putBoolean("autoCenterOn", autoCenterOn);
                googleMap.putExtras(b2);
                preferences.edit().putString("map_pref", "googlemap").commit();
                startActivity(googleMap);
                finish();
                break;
            // setHikeBikeMap does the source, preference, attribution and overlay cleanup steps;
            // the recenter check stays here.
            case R.id.hikebike:
                mapView.setScrollableAreaLimitDouble(null);
                setHikeBikeMap(attributionView);
                MapTileHelper.addMapOverlays(R.id.hikebike, mapView, this);
                gp = new GeoPoint(myLatitude, myLongitude);
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
                    mapView.getController().setCenter(gp); // center on current position
                }
                mapChoice = "";
                break;
            case R.id.nat_geo:
                usingMbTiles = false;
                NatGeoSourceFactory natGeo = new NatGeoSourceFactory(this);
                setMapSource(natGeo.create());
                mapView.setTileSource(natGeo.create());
                MapTileHelper.addMapOverlays(R.id.nat_geo, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                preferences.edit().putString("map_pref", "nat_geo").commit();
                attributionView.setText("© National Geographic");

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);
                }
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;
                satelliteOverlay = null;

                gp = new GeoPoint(myLatitude, myLongitude);
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
                    mapView.getController().setCenter(gp); // center on current position
                }
                mapChoice = "";
                break;
            // The satellite base map gets a labels overlay drawn on top of the imagery, built only
            // when the overlay list exists.
            case R.id.nasasatellite:
                usingMbTiles = false;
                SatelliteImageryProvider imageryProvider = new SatelliteImageryProvider(this);
                setMapSource(imageryProvider.createSource());
                mapView.setTileSource(imageryProvider.createSource());
                MapTileHelper.addMapOverlays(R.id.nasasatellite, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                preferences.edit().putString("map_pref", "nasasatellite").commit();
                attributionView.setText("© US Government - NASA, ESRI");

                overlays = mapView.getOverlays();
                if (overlays != null) {
                    if (noaaChartsOverlay != null)
                        overlays.remove(noaaChartsOverlay);
                    if (operationalChartsOverlay != null)
                        overlays.remove(operationalChartsOverlay);
                    if (satelliteOverlay != null)
                        overlays.remove(satelliteOverlay);

                    LabelsOverlayTileSource labels = new LabelsOverlayProvider(this).createSource();
                    MapTileProviderBasic tph = new MapTileProviderBasic(this, labels);
                    satelliteOverlay = new TilesOverlay(tph, this);
                    satelliteOverlay.setLoadingBackgroundColor(0);
                    overlays.add(0, satelliteOverlay);
                }
                // satelliteOverlay is not nulled here, because it now holds the new labels
                // overlay.
                operationalChartsOverlay = null;
                noaaChartsOverlay = null;

                gp = new GeoPoint(myLatitude, myLongitude);
                if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
                    mapView.getController().setCenter(gp); // center on current position
                }
                mapChoice = "";
                break;
            // Downloaded maps need mounted external storage; the chooser is seeded with the
            // current position as its only waypoint.
            case R.id.downloadedmaps:
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    Waypoint wp = new Waypoint(getString(R.string.current_position), myLatitude, myLongitude);
                    MapChooserDialog helper = new MapChooserDialog(this, 0, new Waypoint[]{wp}, null, null);
                    // loadMapFiles reports whether any map file was found; only then is the list
                    // built and the dialog shown.
                    boolean mapsExist = helper.loadMapFiles();
                    if (mapsExist) {
                        helper.setUpList();
                        helper.show();
                    } else { // There are no map files.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(R.string.there_are_no_maps);
                        builder.setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Accepting closes this screen and opens the map
                                        // downloader instead.
                                        dialog.dismiss();
                                        // go to MapDownloader
                                        Intent i = new Intent(OsmdroidCurrentPositionII.this,
                                                MapDownloader.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                } else {
                    // tell user that external storage is required to have downloaded maps
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    // Without mounted external storage the user is only told why the option is
                    // unavailable.
                    builder.setMessage(R.string.sd_card_required_for_download);
                    builder.setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
                break;
            default:
                break;
        }
        // The result of the default handling is returned for every item, including those handled
        // above.
        return super.onContextItemSelected(item);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // osmdroid sends this value as the User-Agent of tile downloads, so it is set before any
        // tile provider is created.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.torlenex.android.polarisnavigation");
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The language setting is applied ahead of setContentView further down.
        String lang_code = preferences.getString(
            "language_pref",
            "system"
        );

        LanguageSetter langSetter = new LanguageSetter(this);
        langSetter.applyLanguage(lang_code);

        // Only Lollipop and later can color the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This targets Lollipop and beyond to set the color of the virtual keys.
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Stored title font size used for the coordinate and address lines, 20 by default.
        float fontSize = preferences.getFloat("map_title_font_size", 20f);
        // Tries to update the platform security provider; any failure is ignored and startup
        // continues with the existing provider.
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (Exception e) {
        }
        // Intent extras carry a two-element array of latitude then longitude; without extras the
        // map starts at 33, -106 and no position is known.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            double[] coords = b.getDoubleArray("coordinates");
            myLatitude = initialLatitude = coords[0];
            myLongitude = initialLongitude = coords[1];
            fallbackCenter = new GeoPoint(myLatitude, myLongitude);
            centerPoint = fallbackCenter;
        } else {
            fallbackCenter = new GeoPoint(33d, -106d);
            centerPoint = fallbackCenter;
        }

        // Zoom sources in rising priority: the default 13, the caller's zoom_level, then the zoom
        // saved before a recreation.
        double zoom = 13;
        if (b != null) {
            zoom = b.getInt("zoom_level", 13);
            autoCenterOn = b.getBoolean("autoCenterOn", false);
        }

        // After recreation the saved map center wins over the position, so the user returns to
        // where they had panned.
        if (savedInstanceState != null) {
            zoom = savedInstanceState.getDouble("zoom_level", 13);
            autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", false);
            usingMbTiles = savedInstanceState.getBoolean("usingMbTiles");
            double lat = savedInstanceState.getDouble("centerLat");
            double lng = savedInstanceState.getDouble("centerLng");
            myLatitude = savedInstanceState.getDouble("myLatitude", 999d);
            myLongitude = savedInstanceState.getDouble("myLongitude", 999d);
            centerPoint = new GeoPoint(lat, lng);
            // Restoring the region-map name keeps later map switches recentering correctly; a
            // missing value becomes empty.
            mapChoice = savedInstanceState.getString("lastMapSelection");
            if (mapChoice == null) {
                mapChoice = "";
            }
        } else if (myLatitude != 999 && myLongitude != 999) {
            centerPoint = new GeoPoint(myLatitude, myLongitude);
        }

        // Result code 2 is set once up front, so the caller receives it however this activity
        // ends.
        setResult(2);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.osmdroid_current_position2);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // One listener instance serves the GPS registration and the redraws triggered from menus,
        // dialogs and the first layout.
        locationListener = new PositionListener(this);

        mapView = (MapView) findViewById(R.id.mapview);
        // Capacity 2 matches the two points of the measuring line.
        measurePoints = new ArrayList<GeoPoint>(2);
        markers = new ArrayList<Marker>();

        mapOrientation = preferences.getInt("map_orientation", 0);

        // 0 hides the measuring tool and 1 shows it; onResume reads the same preference again.
        toolSet = preferences.getInt("tool_set", 0); // 0: nothing shown, 1: Distance & bearing
        magneticMapControl = preferences.getBoolean("magnetic_map_control", false);
        unitPref = preferences.getString("unit_pref", "U.S.");
        distanceText = (TextView) findViewById(R.id.distance_report);
        compassNeedle = findViewById(R.id.compass_needle);
        reticuleImage = (ImageView) findViewById(R.id.reticule);

        linearCompass = (LinearCompassView) findViewById(R.id.linear_compass);
        // The compass, its background and bevel fade together; the compass must stay first for the
        // reset logic in animateCompassRise.
        compassViews = new View[]{linearCompass, findViewById(R.id.linear_compass_background), findViewById(R.id.linear_compass_bevel)};

        final View mapLayersButton = findViewById(R.id.map_layers_button);
        final View popupMenuButton = findViewById(R.id.settings_icon);
        View gpsButton = findViewById(R.id.gps_button);
        View zoomHolder = findViewById(R.id.zoom_holder);
        ImageView rotationControl = (ImageView) findViewById(R.id.rotation_control);
        // These views fade together; handleTouch, showViews and FadeOutRunnable all act on this
        // array.
        mapButtons = new View[]{mapLayersButton, popupMenuButton, gpsButton, zoomHolder, rotationControl, findViewById(R.id.show_hide_markers_button), findViewById(R.id.add_trails_button), findViewById(R.id.radio_buttons_holder)};

        // Registering lets the layers button own a context menu, and the click listener opens it
        // on a normal tap, not only on a long press.
        registerForContextMenu(mapLayersButton);
        mapLayersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayersButton.showContextMenu();
            }
        });
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(3);
        handler = new Handler();
        // Both control animations take 600 ms and hold their final alpha once done.
        fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(600);

        fadeOutAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(600);

        // Display used to read the current rotation for orientation locking, sensor remapping and
        // the landscape layout check.
        display = getWindowManager().getDefaultDisplay();

        TextView openStreetMapsAttribution = (TextView) findViewById(R.id.open_street_maps_credit);

        // Attribution fades take 3000 ms and hold their final alpha.
        creditFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        creditFadeOutAnimation.setDuration(3000);
        creditFadeOutAnimation.setFillAfter(true);

        creditFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        creditFadeInAnimation.setDuration(3000);
        creditFadeInAnimation.setFillAfter(true);

        coordinateFormat = preferences.getString("coordinate_pref", "degrees");
        markerAnimation = preferences.getBoolean("marker_animation_pref", true);

        // Load the default map...
        String defaultMap = preferences.getString("map_pref", "openstreetmap");
        // The street map is installed first as a base; the checks below replace it for other
        // stored choices, and an unknown value keeps it.
        MapnikProvider oMap = new MapnikProvider(OsmdroidCurrentPositionII.this);
        setMapSource(oMap.createSource());
        mapView.setTileSource(oMap.createSource());

        // switch to the correct map tile source if needed...
        if (defaultMap.equals("worldatlas")) {
            WikimediaOsmProvider world = new WikimediaOsmProvider(OsmdroidCurrentPositionII.this);
            setMapSource(world.createSource());
            mapView.setTileSource(world.createSource());
            MapTileHelper.addMapOverlays(R.id.worldatlas, mapView, OsmdroidCurrentPositionII.this);
        } else if (defaultMap.equals("cycle")) {
            ArcGisTopoProvider arcGisMap = new ArcGisTopoProvider(OsmdroidCurrentPositionII.this, "CycleMap");
            setMapSource(arcGisMap.createSource());
            mapView.setTileSource(arcGisMap.createSource());
            MapTileHelper.addMapOverlays(R.id.cycle, mapView, OsmdroidCurrentPositionII.this);
        } else if (defaultMap.equals("nasasatellite")) {
            // The satellite choice also adds the labels overlay at the bottom of the overlay list.
            SatelliteImageryProvider agm = new SatelliteImageryProvider(OsmdroidCurrentPositionII.this);
            setMapSource(agm.createSource());
            mapView.setTileSource(agm.createSource());

            LabelsOverlayTileSource labels = new LabelsOverlayProvider(this).createSource();
            MapTileProviderBasic tph = new MapTileProviderBasic(this, labels);
            satelliteOverlay = new TilesOverlay(tph, this);
            satelliteOverlay.setLoadingBackgroundColor(0);
            List<Overlay> overlays = mapView.getOverlays();
            overlays.add(0, satelliteOverlay);

            MapTileHelper.addMapOverlays(R.id.nasasatellite, mapView, OsmdroidCurrentPositionII.this);
            openStreetMapsAttribution.setText("© US Government - NASA");
        } else if (defaultMap.equals("usgstopo")) {
            UsgsTopoProvider usgsTopo = new UsgsTopoProvider(OsmdroidCurrentPositionII.this, false); // does not include imagery
            setMapSource(usgsTopo.createSource());
            mapView.setTileSource(usgsTopo.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopo, mapView, OsmdroidCurrentPositionII.this);
            openStreetMapsAttribution.setText("© USGS: The National Map");
        } else if (defaultMap.equals("usgstopoimagery")) {
            UsgsTopoProvider usgsTopo = new UsgsTopoProvider(OsmdroidCurrentPositionII.this, true); // includes imagery
            setMapSource(usgsTopo.createSource());
            mapView.setTileSource(usgsTopo.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopoimagery, mapView, OsmdroidCurrentPositionII.this);
            openStreetMapsAttribution.setText("© USGS: The National Map");
        } else if (defaultMap.equals("noaa_nautical_charts")) {
            // Stored raster charts are restored as an overlay above the street map base installed
            // above.
            NoaaChartTileSource noaa = new NoaaChartSourceFactory(OsmdroidCurrentPositionII.this, "NOAA_Charts").create();
            MapTileProviderBasic noaaProv = new MapTileProviderBasic(OsmdroidCurrentPositionII.this, noaa);
            noaaChartsOverlay = new TilesOverlay(noaaProv, OsmdroidCurrentPositionII.this);
            noaaChartsOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, noaaChartsOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts, mapView, OsmdroidCurrentPositionII.this);
            openStreetMapsAttribution.setText("ESRI, NOAA, USGS");
        } else if (defaultMap.equals("operational_charts")) {
            // Stored operational charts also sit above the street map base.
            NavChartTileSource noaa2 = new NavChartSourceFactory(OsmdroidCurrentPositionII.this, "World Operational Charts").create();
            MapTileProviderBasic noaaProv2 = new MapTileProviderBasic(OsmdroidCurrentPositionII.this, noaa2);
            operationalChartsOverlay = new TilesOverlay(noaaProv2, OsmdroidCurrentPositionII.this);
            operationalChartsOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, operationalChartsOverlay);
        } else if (defaultMap.equals("mbtiles")) {
            // Only the flag is set here; loadMbTiles runs after the center and zoom are applied
            // below, so it can test them.
            usingMbTiles = true;
        } else if (defaultMap.equals("hikebike")) {
            setHikeBikeMap(openStreetMapsAttribution);
        } else if (defaultMap.equals("canada_toporama")) {
            // Restores the Canada map with its scroll limit and region name, and adjusts zoom and
            // center before they are applied.
            ToporamaProvider toporamaMap = new ToporamaProvider(this);
            setMapSource(toporamaMap.createSource());
            mapView.setTileSource(toporamaMap.createSource());
            MapTileHelper.addMapOverlays(R.id.canada_toporama, mapView, this);
            mapView.setScrollableAreaLimitDouble(canadaBounds);
            openStreetMapsAttribution.setText("© Canadian Government, Toporama");
            mapChoice = "canada_toporama";
            // Same zoom clamps as the menu case, except that zoom below 1 becomes 2 here.
            if (zoom > 17) {
                zoom = 16;
            }
            if (zoom < 1) {
                zoom = 2;
            }
            // centerPoint is replaced before it is applied, so the map opens inside the region and
            // the user is told why.
            if (!canadaBounds.contains(centerPoint)) {
                centerPoint = new GeoPoint(43.625544, -79.387391);
                showNotOnMapDialog();
            }
        } else if(defaultMap.equals("nat_geo")){
            // The stored National Geographic map caps zoom at 16 when the start zoom is above 17.
            NatGeoSourceFactory natGeo = new NatGeoSourceFactory(this);
            setMapSource(natGeo.create());
            mapView.setTileSource(natGeo.create());
            openStreetMapsAttribution.setText("© National Geographic");
            if (zoom > 17) {
                zoom = 16;
            }
        } else if (defaultMap.equals("noaa_nautical_charts_enc")) {
            // Stored ENC charts are restored as an overlay, as refresh() would build them.
            NoaaEncTileSource noaa8 = new NoaaEncSourceFactory(this).create();
            MapTileProviderBasic noaaProv8 = new MapTileProviderBasic(this, noaa8);
            noaaChartsOverlay = new TilesOverlay(noaaProv8, this);
            noaaChartsOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, noaaChartsOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);
            openStreetMapsAttribution.setText("ESRI, NOAA, USGS");
        }

        // Built-in zoom buttons are hidden; the layout's own buttons call zoomIn and zoomOut, and
        // pinch zoom comes from multi-touch.
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(true);
        

        String defaultMessage = getApplicationContext().getResources()
                .getString(R.string.your_current_position);

        coordinatesView = (TextView) findViewById(R.id.my_cooridnates);
        coordinatesView.setText(defaultMessage);
        coordinatesView.setTextSize(fontSize);
        reverseGeocodedView = (TextView) findViewById(R.id.reverse_geocoded);
        reverseGeocodedView.setTextSize(fontSize);
        
        // When the stored title size equals this exact value the address line is hidden and
        // geocoding is turned off.
        if (fontSize == 6.8f) {
            reverseGeocodedView.setVisibility(View.GONE);
            geocodingEnabled = false;
        }

        // Zoom and center on your position
        mapController = mapView.getController();
        // Zoom and center are applied after the map source was chosen, so the Canada clamps and
        // fallback point are already in effect.
        mapController.setZoom(zoom);
        if (centerPoint == null) {
            mapController.setCenter(fallbackCenter);
        } else {
            mapController.setCenter(centerPoint);
        }
        
        // Loading mbtiles after centering lets it test the start point against the archive bounds
        // and move the view when needed.
        if (usingMbTiles) {
            loadMbTiles(centerPoint);
        }

        // Snapshot of the center after setup; the distance methods refresh it whenever they run.
        mapCenter = (GeoPoint) mapView.getMapCenter();

        // Captured after the chart overlays were added, so it is the live overlay list for
        // markers, lines and the heading marker.
        overlayList = mapView.getOverlays();
        
        // The scale bar is built only above API 10; updateScaleBar returns early when it is
        // absent.
        if (Build.VERSION.SDK_INT > 10) {
            // Paint for the border
            Paint paintBorder = new Paint();
            paintBorder.setColor(Color.RED);
            paintBorder.setAntiAlias(true);
            paintBorder.setAlpha(255);
            paintBorder.setStyle(Paint.Style.STROKE);
            paintBorder.setStrokeWidth(DisplayUtils.dpToPx(3f, this));
            
            // Paint for the scale bar text
            TextPaint paintText = new TextPaint();
            paintText.setStyle(Paint.Style.FILL);
            paintText.setAlpha(255);
            paintText.setAntiAlias(true);
            paintText.setColor(Color.RED);
            paintText.setFakeBoldText(true);
            paintText.setTextSize(DisplayUtils.dpToPx(17f, this));
            
            scaleBarOverlay = new ScaleBarOverlay(mapView);
            scaleBarOverlay.setTextPaint(paintText);
            scaleBarOverlay.setBarPaint(paintBorder);
            scaleBarOverlay.setCentred(false);
            scaleBarOverlay.drawLatitudeScale(true);
            scaleBarOverlay.drawLongitudeScale(false);
            int px = DisplayUtils.dpToPx(22f, this);
            // Offset 22 dp from the left and 33 dp from the top, the vertical offset being 1.5
            // times the horizontal one.
            scaleBarOverlay.setScaleBarOffset(px, (int)(px * 1.5));
            
            // U.S. gives imperial units, S.I. metric, and any other value nautical, the same
            // mapping updateScaleBar uses.
            if (unitPref.equals("U.S.")) {
                scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
            } else if (unitPref.equals("S.I.")) {
                scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
            } else {
                scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.nautical);
            }
            mapView.getOverlayManager().add(scaleBarOverlay); 
        }
        
        // Initialize the headings values
        headings[1] = 0f;
        // Both heading slots start at zero so the first sensor event has a previous value to
        // replace.
        headings[0] = 0f;

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks a sensor; hasMagnetometer records
        // that so the settings dialog can hide the magnetic control switch.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null) {
            hasMagnetometer = true;
        }
        // The rotation-vector sensor is looked up only when GridGPS reports one; otherwise it
        // stays null and the accelerometer path is used.
        if (GridGPS.hasRotationSensor(this)) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        final View menuDots = findViewById(R.id.menu_dots);
        final PopupMenu menu = new PopupMenu(this, menuDots);

        // The three-dot menu offers unit and coordinate format choices and the font size slider.
        menu.inflate(R.menu.current_position_2_popup_menu);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                
                int id = item.getItemId();
                switch (id) {
                    // A unit change refreshes the distance text only while the measuring tool
                    // shows, then redraws the scale bar; errors from the text update are ignored.
                    case R.id.metric:
                        unitPref = "S.I.";
                        preferences.edit().putString("unit_pref", "S.I.").commit();
                        try {
                            if (toolSet == 1) { // The distance report line is visible
                                updateDistanceText();
                            }
                        } catch (Exception e2) {
                        }
                        updateScaleBar();
                        break;
                    case R.id.us:
                        unitPref = "U.S.";
                        preferences.edit().putString("unit_pref", "U.S.").commit();
                        try {
                            if (toolSet == 1) { // The ruler is showing
                                updateDistanceText();
                            }
                        } catch (Exception e2) {
                        }
                        updateScaleBar();
                        break;
                    case R.id.nautical:
                        unitPref = "Nautical";
                        preferences.edit().putString("unit_pref", "Nautical").commit();
                        try {
                            if (toolSet == 1) { // The ruler is showing
                                updateDistanceText();
                            }
                        } catch (Exception e2) {
                        }
                        updateScaleBar();
                        break;
                    // A format change reformats open marker bubbles; the coordinate line itself is
                    // redrawn by the replayed fix below.
                    case R.id.degrees:
                        preferences.edit().putString("coordinate_pref", "degrees").commit();
                        coordinateFormat = "degrees";
                        refreshMarkers(); // Refresh all markers
                        break;
                    case R.id.deg_min:
                        preferences.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat = "degmin";
                        refreshMarkers();
                        break;
                    case R.id.deg_min_sec:
                        preferences.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat = "degminsec";
                        refreshMarkers();
                        break;
                    case R.id.utm:
                        preferences.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat = "utm";
                        refreshMarkers();
                        break;
                    case R.id.mgrs:
                        preferences.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat = "mgrs";
                        refreshMarkers();
                        break;
                    case R.id.osgr:
                        preferences.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat = "osgr";
                        refreshMarkers();
                        break;
                    case R.id.font_size:
                        // The slider gets the menu anchor and both text lines so it can resize
                        // them directly, and reports arrow visibility back to this activity.
                        FontSizeSlider slider = new FontSizeSlider(
                                OsmdroidCurrentPositionII.this,
                                OsmdroidCurrentPositionII.this,
                                findViewById(R.id.menu_dots),
                                (TextView) findViewById(R.id.my_cooridnates),
                                (TextView) findViewById(R.id.reverse_geocoded),
                                null
                        );
                        slider.showFontSizeDialog();
                        break;
                    default:
                        break;
                }
                // Replaying the last fix through the listener rewrites the coordinate and accuracy
                // text in the new units or format; the font slider is excluded.
                if (lastLocation != null && locationListener != null && id != R.id.font_size) {// Need to refresh in order to display correctly
                    locationListener.onLocationChanged(lastLocation);
                }
                return true;
            }
        });

        menuDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });

        // Show the map settings dialog when the settings icon is pressed.
        popupMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new dialog is built on each press, so every switch starts from the current
                // preferences.
                final Dialog settingsDialog = new Dialog(OsmdroidCurrentPositionII.this);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.osmdroid_map_settings_dialog_layout);
                settingsDialog.setCancelable(true);
                
                // Hide settings requiring a magnetometer when necessary...
                if (!hasMagnetometer) {
                    settingsDialog.findViewById(R.id.switch_holder6).setVisibility(View.GONE);
                }
                
                SwitchCompat mapRotates = (SwitchCompat) settingsDialog
                        .findViewById(R.id.switch_map_rotates);
                final TextView rightMapRotates = (TextView) settingsDialog
                        .findViewById(R.id.switch_map_rotates_text_right);

                mapRotates.setTrackResource(R.drawable.switch_track);
                // Reread here because onResume or an earlier dialog may have changed it since
                // onCreate.
                mapOrientation = preferences.getInt("map_orientation", 0);
                if (mapOrientation == 1) {
                    mapRotates.setChecked(true);
                    rightMapRotates.setTextColor(Color.GREEN);
                } else {
                    mapRotates.setChecked(false);
                    rightMapRotates.setTextColor(0xff757575);
                }
                
                mapRotates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                        // Heading-up: the position view leaves the map and headingMarker takes its
                        // place, centered on the position; replaying the last fix adds it to the
                        // overlays.
                        if (isChecked) {
                            rightMapRotates.setTextColor(Color.GREEN);
                            preferences.edit().putInt("map_orientation", 1).commit();
                            preferences.edit().putString("orientation_pref", "heading_up").commit();
                            mapOrientation = 1;
                            
                            // The map will rotate, so the position view is replaced by the heading marker.
                            if (userMarker != null) {
                                mapView.removeView(userMarker);
                            }
                            if (headingMarker == null) {
                                headingMarker = new Marker(mapView);
                                headingMarker.setInfoWindow((MarkerInfoWindow) null); // Prevent from coming up when clicked.
                                headingMarker.setIcon(getResources().getDrawable(R.drawable.here_on));
                                headingMarker.setAnchor(0.5f, 0.5f); 
                            }
                            if (lastLocation != null && locationListener != null) {
                                locationListener.onLocationChanged(lastLocation);
                            }
                        } else {
                            // North-up: stop any map animation, turn the map and needle back to 0
                            // degrees, then drop headingMarker so the listener places the position
                            // view again.
                            rightMapRotates.setTextColor(0xff757575);
                            preferences.edit().putInt("map_orientation", 0).commit();
                            preferences.edit().putString("orientation_pref", "north_up").commit();
                            mapOrientation = 0;
                            
                            if (mapView != null) {
                                mapView.getController().stopAnimation(false);
                                mapView.clearAnimation();
                                mapView.setMapOrientation(0);
                                mapView.invalidate();
                                if (compassNeedle != null) {
                                    compassNeedle.clearAnimation();
                                    compassNeedle.setRotation(0);
                                    needleRotation = 0f;
                                }
                            }
                            
                            // headingMarker is nulled only when it was in the overlay list;
                            // otherwise the old instance stays for reuse.
                            if (headingMarker != null && overlayList.contains(headingMarker)) {
                                overlayList.remove(headingMarker);
                                mapView.invalidate();
                                headingMarker = null;
                            }
                            if (lastLocation != null && locationListener != null) {
                                locationListener.onLocationChanged(lastLocation);
                            }
                        }
                    }
                });

                SwitchCompat measurTool = (SwitchCompat) settingsDialog.findViewById(R.id.switch_measuring_tool_1);
                measurTool.setTrackResource(R.drawable.switch_track);
                final TextView rightMeasureTool = (TextView) settingsDialog
                        .findViewById(R.id.switch_measuring_tool_1_text_right);

                // The switch shows the tool's stored state; green label text marks it on.
                if (toolSet == 1) {
                    measurTool.setChecked(true);
                    rightMeasureTool.setTextColor(Color.GREEN);
                } else {
                    measurTool.setChecked(false);
                    rightMeasureTool.setTextColor(0xff757575);
                }
                
                measurTool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning the tool on draws the line at once instead of waiting for the
                        // next drag.
                        if (isChecked) {
                            rightMeasureTool.setTextColor(Color.GREEN);
                            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                            distanceText.setVisibility(View.VISIBLE);
                            toolSet = 1;
                            preferences.edit().putInt("tool_set", 1).commit();
                            updateDistanceReport();
                            if (mapView != null) {
                                mapView.invalidate();
                            }
                        } else {
                            rightMeasureTool.setTextColor(0xff757575);
                            toolSet = 0;
                            if (mapView != null) {
                                // The line overlay is removed here; updateDistanceReport builds a
                                // new one when the tool returns, because it checks whether the
                                // line is still in the list.
                                mapView.getOverlays().remove(measureLine);
                                mapView.invalidate();
                            }
                            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                            distanceText.setVisibility(View.INVISIBLE);
                            preferences.edit().putInt("tool_set", 0).commit();
                        }
                    }
                });

                SwitchCompat markerTool = (SwitchCompat) settingsDialog.findViewById(R.id.switch_map_animations);
                markerTool.setTrackResource(R.drawable.switch_track);
                final TextView markerRight = (TextView) settingsDialog.findViewById(R.id.switch_map_animations_text_right);
                // The switch is labelled as turning animation off, so it is checked when the
                // preference is false and the stored value is the inverse of the switch.
                markerAnimation = preferences.getBoolean("marker_animation_pref", true);

                if (userMarker != null) {
                    userMarker.pulseEnabled = markerAnimation;
                }
                if (markerAnimation) {
                    markerTool.setChecked(false);
                    markerRight.setTextColor(0xff757575);
                } else {
                    markerTool.setChecked(true);
                    markerRight.setTextColor(Color.GREEN);
                }
                
                markerTool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The switch turns the animation off, so the stored preference is the inverse of isChecked.
                        preferences.edit().putBoolean("marker_animation_pref", !isChecked).commit();
                        markerAnimation = !isChecked;
                        if (userMarker != null) {
                            userMarker.pulseEnabled = !isChecked;
                        }
                        if (isChecked) {
                            markerRight.setTextColor(Color.GREEN);
                        } else {
                            markerRight.setTextColor(0xff757575);
                        }
                    }
                });

                SwitchCompat mapController = (SwitchCompat) settingsDialog.findViewById(R.id.switch_controls);
                mapController.setTrackResource(R.drawable.switch_track);
                // Reflects the stored magnetic control setting; the switch starts unchecked
                // otherwise.
                if (preferences.getBoolean("magnetic_map_control", false)) {
                    mapController.setChecked(true);
                }
                
                mapController.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Any change resets the needle to 0 degrees before a new heading arrives.
                        magneticMapControl = isChecked;
                        preferences.edit().putBoolean("magnetic_map_control", isChecked).commit();
                        if (compassNeedle != null) {
                            compassNeedle.clearAnimation();
                            compassNeedle.setRotation(0f);
                            needleRotation = 0f;
                        }
                        if (isChecked) {
                            // The rotation-vector sensor is preferred at game rate; the
                            // accelerometer and magnetometer pair is registered only when it is
                            // absent or its registration failed.
                            if (rotationVectorSensor != null) {
                                rotationVectorActive = sensorManager.registerListener(OsmdroidCurrentPositionII.this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
                            }
                            if (!rotationVectorActive) {
                                sensorManager.registerListener(OsmdroidCurrentPositionII.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                                sensorManager.registerListener(OsmdroidCurrentPositionII.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                            }
                            // The compass fades in only when it was not already drawing.
                            if (!linearCompass.drawingEnabled) {
                                linearCompass.drawingEnabled = true;
                                animateCompassRise(true, false, 500);
                            }
                        } else {
                            // Unregistering removes every sensor this activity listens to; the map
                            // then returns to north-up and the compass fades out if it was
                            // drawing.
                            sensorManager.unregisterListener(OsmdroidCurrentPositionII.this);
                            
                            if (mapView != null) {
                                mapView.getController().stopAnimation(false);
                                mapView.clearAnimation();
                                mapView.setMapOrientation(0);
                                mapView.invalidate();
                                if (linearCompass.drawingEnabled) {
                                    animateCompassRise(false, false, 500);
                                }
                            }
                        }
                    }
                });

                settingsDialog.show();
                // A transparent window background lets the dialog layout's own shape show.
                settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });

        // After recreation, waypoints and trails that were on screen are loaded again in the
        // background.
        if (savedInstanceState != null) {
            boolean showMarkers = savedInstanceState.getBoolean("showMarkers", false);
            if (showMarkers) {
                markerLoader = new MarkerLoader(this);
                markerLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            addedTrails = savedInstanceState.getStringArrayList("addedTrails");
            if (addedTrails != null && addedTrails.size() > 0) {
                // One loader runs per trail name; trailLoader ends up referring to the last one
                // started.
                for (String s : addedTrails) {
                    trailLoader = new TrailWaypointLoader(this, s);
                    trailLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        // The first layout pass gives the map its size, so a known position is fed to the listener
        // then to draw the marker; the listener then unregisters itself.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (firstLayout) {
                    if (myLongitude != 999 && myLatitude != 999) {
                        // setBearing also marks the location as having a bearing, so this
                        // synthetic fix takes the listener's bearing branch with 0 degrees.
                        Location l = new Location("GPS_WPN");
                        l.setLatitude(myLatitude);
                        l.setLongitude(myLongitude);
                        l.setBearing(0);
                        locationListener.onLocationChanged(l);
                    }
                }
                // Cleared before removal so a second layout callback, should one arrive, does
                // nothing.
                firstLayout = false;
                ViewTreeObserver obs = mapView.getViewTreeObserver();
                if (obs.isAlive()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        // The radio group shows the auto-center state from the intent or saved state and writes
        // back to it on change.
        RadioGroup autoCenterGroup = (RadioGroup) findViewById(R.id.auto_center_radio_group);
        if (autoCenterOn) {
            autoCenterGroup.check(R.id.auto_center_on);
        } else {
            autoCenterGroup.check(R.id.auto_center_off);
        }
        autoCenterGroup.setOnCheckedChangeListener(
                (group, checkedId) -> {
                    if (checkedId == R.id.auto_center_on) {
                        autoCenterOn = true;
                    } else {
                        autoCenterOn = false;
                    }
                });
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The menu with the mbtiles entry is used only when the mbtiles folder holds a matching
        // file.
        if (hasMbTilesFiles()) {
            inflater.inflate(R.menu.osm_map_menu_with_mb_tiles, menu);
        } else {
            inflater.inflate(R.menu.osm_map_menu, menu);
        }
        
        // A custom header view replaces the plain context menu title.
        View headerView = getLayoutInflater().inflate(R.layout.context_menu_title_layout, null);
        TextView title = (TextView) headerView.findViewById(R.id.title);
        title.setText(R.string.select_map_type);
        menu.setHeaderView(headerView);
    }

    @Override
    public void onDestroy() {
        // Cancel all tasks and close the AddTrailDialog if it is open.
        if (geocodeTask != null) geocodeTask.cancel(true);
        // Loaders are cancelled and an open trail dialog is marked closed, so no late result
        // touches this activity.
        if (markerLoader != null) markerLoader.cancel(true);
        if (trailLoader != null) trailLoader.cancel(true);
        if (trailsDialog != null) trailsDialog.closed = true;

        // Detach sources & stop provider work
        MapTileProviderArray base = (MapTileProviderArray) mapView.getTileProvider();
        // Setting a null source and detaching stops tile work; the cast requires the current
        // provider to be a MapTileProviderArray.
        if (base != null) {
            base.setTileSource((ITileSource) null);
            base.detach();
        }

        // Clear overlays
        mapView.getOverlays().clear();
        // Both the overlay list and the overlay manager are cleared, the latter also dropping the
        // scale bar.
        mapView.getOverlayManager().clear();

        // Removing the pending fade stops it running after the activity is gone.
        if (handler != null && hideControlsRunnable != null) {
            handler.removeCallbacks(hideControlsRunnable);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the waypoint progress panel shows, Back removes it instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && progressLayout != null) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.root);
            vg.removeView(progressLayout);
            progressLayout = null;
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        // Sensors and GPS are released whenever the activity leaves the foreground; onResume
        // registers them again.
        sensorManager.unregisterListener(this);
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View cp = findViewById(R.id.my_cooridnates);
        View go = findViewById(R.id.reverse_geocoded);
        // In landscape the coordinate, address and menu views are hidden and geocoding is turned
        // off.
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            cp.setVisibility(View.GONE);
            go.setVisibility(View.GONE);
            findViewById(R.id.menu_dots).setVisibility(View.GONE);
            geocodingEnabled = false;
        }

        String mapPref = preferences.getString("map_pref", "openstreetmap");
        // The raster chart warning also appears on start when that map was the stored choice.
        if (mapPref.equals("noaa_nautical_charts")) {
            NoaaWarningDialog.showRasterWarningWithCallback(
                    this,
                    mapView,
                    R.string.noaa_raster_warning);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Preferences are reread because the settings dialog or another screen may have changed
        // them while paused.
        unitPref = preferences.getString("unit_pref", "U.S.");
        mapOrientation = preferences.getInt("map_orientation", 0);
        toolSet = preferences.getInt("tool_set", 0); // 0: default none, 1:show distance and bearing text
        markerAnimation = preferences.getBoolean("marker_animation_pref", true);
        if (userMarker != null) {
            userMarker.pulseEnabled = markerAnimation;
        }
        
        // The reticule and distance text follow the stored tool state.
        if (toolSet == 1) {
            distanceText.setVisibility(View.VISIBLE);
            reticuleImage.setVisibility(View.VISIBLE);
        } else {
            distanceText.setVisibility(View.INVISIBLE);
            reticuleImage.setVisibility(View.INVISIBLE);
        }
        // Heading-up uses headingMarker instead of the position view; the listener adds it to the
        // overlays on the next fix.
        if (mapOrientation == 1) {
            if (userMarker != null) {
                mapView.removeView(userMarker);
            }
            if (headingMarker == null) {
                headingMarker = new Marker(mapView);
                headingMarker.setInfoWindow((MarkerInfoWindow) null);// Prevent from coming up when clicked.
                headingMarker.setIcon(getResources().getDrawable(R.drawable.here_on));
                headingMarker.setAnchor(0.5f, 0.5f);

            }
        } else {
            if (headingMarker != null && overlayList.contains(headingMarker)) {
                overlayList.remove(headingMarker);
                mapView.invalidate();
                headingMarker = null;
            }
        }

        // The preference must hold an integer string in milliseconds, with 1000 as the default.
        gpsSamplingFrequency = Integer.parseInt(preferences.getString("gps_sampling_frequency_pref", "1000"));

        // Simulated touch so the controls are shown and scheduled to fade out.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // handleTouch reads the clock itself, so the zero times in the event do not matter; the
        // controls show if the last down was over 2750 ms ago.
        handleTouch(event);
        // Events from obtain are pooled and must be recycled once used.
        event.recycle();

        // A missing provider or permission makes this throw; the exception is ignored and no fixes
        // arrive.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsSamplingFrequency, 0, locationListener);

        } catch (Exception e) {
        }

        // Sensors are registered the same way as in the settings switch.
        magneticMapControl = preferences.getBoolean("magnetic_map_control", false);

        // regResult records only the magnetometer registration; if neither it nor the rotation
        // vector registered, magnetic control is off for this session while the preference keeps
        // its value.
        boolean regResult = false;
        if (magneticMapControl) {
            if (rotationVectorSensor != null) {
                rotationVectorActive = sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if (!rotationVectorActive) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                regResult = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        if (!(rotationVectorActive || regResult)) {
            magneticMapControl = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (mapView != null) {
            outState.putDouble("zoom_level", mapView.getZoomLevelDouble());
            outState.putBoolean("usingMbTiles", usingMbTiles);
            // The saved center is where the user panned, which onCreate restores ahead of the
            // position.
            GeoPoint c = (GeoPoint) mapView.getMapCenter();
            double lat = c.getLatitude();
            double lng = c.getLongitude();
            outState.putDouble("centerLat", lat);
            outState.putDouble("centerLng", lng);
            outState.putString("lastMapSelection", mapChoice);
            outState.putBoolean("autoCenterOn", autoCenterOn);
            outState.putDouble("myLatitude", myLatitude);
            outState.putDouble("myLongitude", myLongitude);
            
            // The markers button tag is "showing" once markers were loaded or shown, so onCreate
            // knows to load them again.
            View markersButton = findViewById(R.id.show_hide_markers_button);
            String markersButtonTag = (String) markersButton.getTag();
            boolean markersButtonIsShowing = markersButtonTag.equals("showing");
            outState.putBoolean("showMarkers", markersButtonIsShowing);
            
            // Trail names are saved only when trails are on the map; onCreate redraws each one.
            if (addedTrails != null) {
                outState.putStringArrayList("addedTrails", addedTrails);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        
        // Events are ignored until the map and compass exist and unless magnetic control is on.
        if (mapView == null) return;
        if (linearCompass == null) return;
        if (!magneticMapControl) return;
        
        // Sensor headings now drive the marker, so its dot mode is cleared.
        if (userMarker != null) {
            userMarker.dotMode = false;
        }
        
        // Elapsed realtime used to throttle map rotations below.
        long currentUpdateTime = SystemClock.elapsedRealtime();
        
        // Compute the magnetic declination once a position and altitude are known
        if (myLatitude != 999 && myLongitude != 999 && altitude != -999 && !declinationComputed) {
            // GeomagneticField takes position, altitude in meters and time in milliseconds; the
            // declination is rounded, so 9.6 degrees becomes 10.
            Date date = new Date();
            long millis = date.getTime();
            geoField = new GeomagneticField((float) myLatitude, (float) myLongitude,
                    (float) altitude, millis);
            declination = Math.round(geoField.getDeclination());
            declinationComputed = true;
        }
        
        // Rotation animation shared by the heading-up branches of both sensor paths.
        Animation rotationAnimation;
        // If a rotation sensor is available, create a rotation matrix
        if (rotationVectorSensor != null && rotationVectorActive) {
            // Only rotation-vector events update the stored vector; the matrix is rebuilt from it
            // on every call.
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationVector = event.values.clone();
            }
            if (rotationVector != null) {
                // 16-element matrices are the 4x4 form accepted by getRotationMatrixFromVector and
                // getOrientation.
                float[] mRotationMatrix = new float[16];
                // Matrix remapped for the current display rotation
                float[] outputMatrix = new float[16];
                float[] orientation = new float[3];
                // The matrix is remapped so the azimuth follows the top of the screen in each
                // display rotation rather than the device's natural orientation.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        SensorManager.getRotationMatrixFromVector(mRotationMatrix, rotationVector);
                        outputMatrix = mRotationMatrix.clone();
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.getRotationMatrixFromVector(mRotationMatrix, rotationVector);
                        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outputMatrix);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.getRotationMatrixFromVector(mRotationMatrix, rotationVector);
                        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, outputMatrix);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.getRotationMatrixFromVector(mRotationMatrix, rotationVector);
                        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, outputMatrix);
                        break;
                }
                // orientation[0] is the azimuth in radians, from -pi to pi.
                SensorManager.getOrientation(outputMatrix, orientation);
                float bearing; 
                // 57.29578 converts radians to degrees; negative values are wrapped, so -0.5 rad
                // becomes 360 - 28.6 = 331.4 degrees.
                if (orientation[0] >= 0) {
                    bearing = orientation[0] * 57.29578f;
                } else {
                    bearing = 360f + orientation[0] * 57.29578f;
                }
                headings[1] = bearing;
                // North-up: the map stays still and the marker and linear compass show the
                // heading.
                if (mapOrientation == 0) {
                    // True heading adds the declination once a latitude exists; 331.4 with 10
                    // degrees of declination gives 341.4, and before the declination is computed
                    // it adds 0.
                    if (headingMode.equals("trueheading") && myLatitude != 999) {
                        // Using true coordinates. Need to use locations to find the declination.
                        if (headingMode.equals("trueheading") && myLatitude != 999) {
                            float declinedBearing = headings[1]
                                    .floatValue() + declination;
                            if (userMarker != null) {
                                userMarker.setBearing(declinedBearing);
                            }
                            linearCompass.setHeading(declinedBearing, 0);
                        }
                    } else {
                        float value = headings[1].floatValue();
                        if (userMarker != null) {
                            userMarker.setBearing(value);
                        }
                        linearCompass.setHeading(value, 0);
                    }
                } else {// mapOrientation equals heading up
                    // Heading-up: the marker points straight up and the map turns by the negative
                    // heading instead.
                    if (userMarker != null) {
                        userMarker.setBearing(0);
                    }
                    if (mapView != null) {
                        if (headingMode.equals("trueheading")
                                && myLatitude != 999) {
                            // Using true coordinates. Need to use locations to find the declination.
                            if (headingMode.equals("trueheading") && myLatitude != 999) {
                                float declinedBearing = headings[1].floatValue() + declination;
                                // Map rotations start at most every 1500 ms and run 500 ms, so the
                                // map is not restarted on every event while the compass still
                                // updates each time.
                                if (currentUpdateTime - lastRotateTime > 1500) {
                                    rotationAnimation = new MapRotateAnimation(mapView,
                                            declinedBearing * -1.0f);
                                    rotationAnimation.setFillAfter(true);
                                    rotationAnimation.setDuration(500);
                                    rotationAnimation
                                            .setInterpolator(new LinearInterpolator());
                                    mapView.startAnimation(rotationAnimation);
                                    lastRotateTime = currentUpdateTime;
                                }
                                linearCompass.setHeading(declinedBearing, 0);
                                if (compassNeedle != null) {
                                    compassNeedle.setRotation(declinedBearing * -1f);
                                    needleRotation = declinedBearing * -1.0f;
                                }
                            }
                        } else {// using magnetic coordinates
                            // Magnetic heading in degrees, used without the declination.
                            Float value = Float
                                    .valueOf(headings[1]);
                            if (currentUpdateTime - lastRotateTime > 1500) {
                                // Any running controller animation is stopped before the map
                                // rotation starts.
                                mapView.getController().stopAnimation(false);
                                rotationAnimation = new MapRotateAnimation(mapView,
                                        value.floatValue() * -1.0f);
                                rotationAnimation.setFillAfter(true);
                                rotationAnimation.setDuration(500);
                                rotationAnimation.setInterpolator(new LinearInterpolator());
                                mapView.startAnimation(rotationAnimation);
                                lastRotateTime = currentUpdateTime;
                            }
                            if (compassNeedle != null) {
                                compassNeedle.setRotation(value.floatValue() * -1.0f);
                                needleRotation = value.floatValue() * -1.0f;
                            }
                            linearCompass.setHeading(value, 0);
                        }
                    }
                }
                // store current heading for use later...
                headings[0] = headings[1];
            }
        } else {
            // Get values from the magnetometer and accelerometer
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Readings are cloned before filtering so the stored state is independent of the
                // event's array; the first sample passes through unfiltered.
                accelValues = lowPassFilter(event.values.clone(), accelValues);
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetValues = lowPassFilter(event.values.clone(), magnetValues);
            }

            // A heading needs both filtered readings; until each sensor has reported, events only
            // update the filters.
            if (accelValues != null && magnetValues != null) {
                // Use the accelerometer and magnetometer to find the rotation matrix
                float[] rotationMatrix = new float[9];
                float[] inclinationMatrix = new float[9];

                // getRotationMatrix returns false when the readings cannot give a matrix, such as
                // in free fall, and that event is skipped.
                if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magnetValues)) {
                    // Remap the matrix based on the current device/activity rotation
                    float[] outR = new float[9];
                    // Same remapping as the rotation-vector path, on 3x3 matrices.
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            outR = rotationMatrix.clone();
                            break;
                        case Surface.ROTATION_90:
                            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR);
                            break;
                        case Surface.ROTATION_180:
                            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, outR);
                            break;
                        case Surface.ROTATION_270:
                            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, outR);
                            break;
                    }

                    // getOrientation fills azimuth, pitch and roll in radians; only the azimuth is
                    // used.
                    float[] orientation2 = new float[3];
                    SensorManager.getOrientation(outR, orientation2);
                    // azimuth in radians
                    headings[1] = orientation2[0];

                    // The azimuth stays in radians here and is wrapped to 0..2pi, so -0.5 becomes
                    // 5.78, which is 331.4 degrees after conversion below.
                    if (headings[1] < 0) {
                        headings[1] = (float) (headings[1] + 2 * Math.PI);
                    }
                    // Same north-up and heading-up split as the rotation-vector path, converting
                    // radians to degrees first.
                    if (mapOrientation == 0) {
                        if (headingMode.equals("trueheading")
                                && myLatitude != 999) {
                            // Using true coordinates. Need to use locations to find the declination.
                            if (headingMode.equals("trueheading") && myLatitude != 999) {
                                // Radians to degrees plus declination: 5.78 rad with 10 degrees of
                                // declination gives about 341.4.
                                float bearing = (float) (((headings[1].floatValue() * 180) / (Math.PI)) + declination);

                                if (userMarker != null) {
                                    userMarker.setBearing(bearing);
                                }
                                linearCompass.setHeading(bearing, 0);
                            }
                        } else {
                            float bearing = (float) ((headings[1].floatValue() * 180) / (Math.PI));

                            if (userMarker != null) {
                                userMarker.setBearing(bearing);
                            }
                            linearCompass.setHeading(bearing, 0);
                        }
                    } else {// headingUp
                        // The marker points straight up while the map turns beneath it.
                        if (userMarker != null) {
                            userMarker.setBearing(0);
                        }
                        float value;
                        if (mapView != null) {
                            // True heading with declination, throttled map rotation and a needle
                            // turned the opposite way.
                            if (headingMode.equals("trueheading") && myLatitude != 999) {
                                if (headingMode.equals("trueheading") && myLatitude != 999) {
                                    value = (float) (((headings[1].floatValue() * 180) / (Math.PI)) + declination);
                                    if (currentUpdateTime - lastRotateTime > 1500) {
                                        rotationAnimation = new MapRotateAnimation(mapView, value * -1.0f);
                                        rotationAnimation.setFillAfter(true);
                                        rotationAnimation.setDuration(500);
                                        rotationAnimation.setInterpolator(new LinearInterpolator());
                                        mapView.startAnimation(rotationAnimation);
                                        lastRotateTime = currentUpdateTime;
                                    }

                                    linearCompass.setHeading(value, 0);
                                    if (compassNeedle != null) {
                                        compassNeedle.setRotation(value * -1);
                                        needleRotation = value * -1;
                                    }
                                }
                            } else {// using magnetic coordinates.
                                // Magnetic heading in degrees, without declination.
                                value = (float) (((headings[1].floatValue() * 180) / (Math.PI)));
                                if (currentUpdateTime - lastRotateTime > 1500) {
                                    mapView.getController().stopAnimation(false);
                                    rotationAnimation = new MapRotateAnimation(mapView, value * -1.0f);
                                    rotationAnimation.setFillAfter(true);
                                    rotationAnimation.setDuration(500);
                                    rotationAnimation.setInterpolator(new LinearInterpolator());
                                    mapView.startAnimation(rotationAnimation);
                                    lastRotateTime = currentUpdateTime;
                                }

                                if (compassNeedle != null) {
                                    compassNeedle.setRotation(value * -1.0f);
                                    needleRotation = value * -1.0f;
                                }
                                linearCompass.setHeading(value, 0);
                            }
                        }
                    }

                    // store current heading for use later...
                    headings[0] = headings[1];
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor,int accuracy) {}

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens the options menu, temporarily limiting the screen size class on extra large screens.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        int screenLayout = config.screenLayout;
        // On screens above the large size class, the class is lowered to large while super opens
        // the menu, then restored right after.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = screenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
    
    /**
     * Show and hide the saved waypoints markers on the map
     * @param v
     */
    public void showHideMarkers(View v){
        // Does nothing before onCreate has built the marker list and map.
        if (markers == null || mapView == null) return;
        
        String tag =  (String) v.getTag();
        // The tag "showing" means markers are visible; pressing hides them by disabling each
        // marker and closing its bubble.
        if(tag.equals("showing")){
            if (markers.size() > 0) {
                for (Marker m : markers) {
                    m.setEnabled(false);
                    m.getInfoWindow().close();
                }
                mapView.invalidate();
            }
            v.setTag("hiding");
        } else{
            // Markers are read from the database only the first time; later presses just enable
            // the existing ones.
            if (markers.size() > 0) {// Markers already exist
                for (Marker m : markers) {
                    m.setEnabled(true);
                }
                mapView.invalidate();
            } else {// Haven't loaded them before...
                // Any earlier loader is cancelled first, so only the new loader adds markers.
                if (markerLoader != null) {
                    markerLoader.cancel(true);
                }
                markerLoader = new MarkerLoader(this);
                markerLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // The tag flips before loading finishes; MarkerLoader also sets it to "showing" when
            // done or cancelled.
            v.setTag("showing");
        }
    }
    
    /**
     * Add or remove recorded trails from the map
     * @param v
     */
    public void showHideTrails(View v) {
        if (mapView == null) return;
        // The previous dialog is marked closed before being replaced, and the field is cleared
        // when the new one is dismissed.
        if (trailsDialog != null) trailsDialog.closed = true;
        trailsDialog = new AddTrailDialog2(this, mapView);
        trailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the reference lets onDestroy and the next press see that no dialog is
                // open.
                trailsDialog = null;
            }
        });
        trailsDialog.show();
    }
    
    /**
     * Show hint-style toast that explains clicked view
     * @param v
     */
    public void showInfoToast(View v) {
        String info = "";
        // Default placement is near the top of the map area, 32 dp right of center and 4 dp below
        // the map's top; each case overrides parts of it.
        int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        int xOffSet = DisplayUtils.dpToPx(32f, this);
        int mapTop = findViewById(R.id.map_container).getTop();
        int margin = DisplayUtils.dpToPx(4f, this);
        int yOffset = mapTop + margin;
        switch(v.getId()) {
            case R.id.my_cooridnates:
                info = getString(R.string.your_current_position);
                xOffSet = 0;
                yOffset = DisplayUtils.dpToPx(40f, this);
                info = info.toUpperCase();
                break;
            case R.id.north_indicator:
                info = getString(R.string.map_orientation);
                xOffSet = 0;
                info = info.toUpperCase();
                break;
            case R.id.linear_compass_bevel:
                if (!linearCompass.drawingEnabled) return;
                info = getString(R.string.direction_of_travel);
                gravity = Gravity.TOP | Gravity.LEFT;
                info = info.toUpperCase();
                break;
            default:
                info = "";
                gravity = 0;
                break;
        }
        // Duration 1 is Toast.LENGTH_LONG; an unknown view gives an empty message with gravity 0.
        Toast toast = Toast.makeText(this, info, 1);
        toast.setGravity(gravity, xOffSet, yOffset);
        toast.show();
    }
    
    /**
     * Zooms the map in 1 step
     * @param v
     */
    public void zoomIn(View v) {
        if (mapView == null) return;
        mapView.getController().zoomIn();
    }
    
    /**
     * Zooms the map out 1 step
     * @param v
     */
    public void zoomOut(View v) {
        if (mapView == null) return;
        mapView.getController().zoomOut();
    }
    
    /**
     * Creates the dot drawn at the current position when no bearing is available.
     */
    private Drawable createArrowDrawable() {

        // Convert dp to pixels since createBitmap reads dimensions in pixels
        int size = DisplayUtils.dpToPx(20f, this);

        // Create Bitmap
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The canvas draws straight into the new bitmap.
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.YELLOW);
        paint.setAlpha(255);
        
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(Color.BLUE);
        paint2.setAlpha(255);
        
        // A yellow disc of radius size/2 under a blue disc of radius size/2.4 leaves a yellow
        // ring; at 60 px the radii are 30 and 25, a 5 px ring.
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        canvas.drawCircle(size / 2, size / 2, size / 2.4f, paint2);

        // Convert to Drawable
        return new BitmapDrawable(getResources(), bitmap);
    }
    
    /**
     * Updates the distance and bearing text from our position to the map center.
     */
    private void updateDistanceText() {
        // Returns early before setup or before any fix.
        if (mapView == null || coordinatesView == null) return;
        
        if (myLatitude == 999 || myLongitude == 999) return;

        mapCenter = (GeoPoint) mapView.getMapCenter();

        // Distance and bearing run from fallbackCenter, which the listener keeps at the latest
        // fix, to the current map center.
        double distance = GeoMath.distanceMeters(fallbackCenter.getLatitude(),
                fallbackCenter.getLongitude(), mapCenter.getLatitude(),
                mapCenter.getLongitude());

        // The bearing is rounded to whole degrees, so 47.6 shows as 48°.
        String bearingString = (int) Math.round(GeoMath.bearingDegrees(fallbackCenter.getLatitude(),
                fallbackCenter.getLongitude(), mapCenter.getLatitude(),
                mapCenter.getLongitude())) + "\u00b0";

        String distanceString;
        // S.I. shows km, U.S. miles, and any other setting nautical miles marked M.
        if (unitPref.equals("S.I.")) {
            double kilometers = DisplayUtils.metersToKilometers(distance);
            distanceString = numberFormat.format(kilometers) + " km";
        } else if (unitPref.equals("U.S.")) {
            double miles = DisplayUtils.metersToMiles(distance);
            distanceString = numberFormat.format(miles) + " mi";
        } else {
            double nauticalMiles = DisplayUtils.metersToNauticalMiles(distance);
            distanceString = numberFormat.format(nauticalMiles) + " M";
        }
        // Distance on the first line, bearing on the second.
        distanceText.setText(distanceString + "\n" + bearingString);
    }
    
    /**
     * Refresh the markers if the user changes coordinate formats.
     */
    private void refreshMarkers() {
        // Nothing to refresh before markers are loaded.
        if (markers == null || markers.size() == 0) return;

        // Set the open marker's description to the coordinates and refresh it
        for (Marker m : markers) {
            // Only open bubbles are rebuilt; closed ones get the new format when clicked, since
            // the click listener formats on demand.
            if (m.isInfoWindowShown()) {// Info window is showing
                m.getInfoWindow().close();// First close the info window so that we can change the text
                GeoPoint gp = m.getPosition();
                String coordinates = formatCoordinates(gp.getLatitude(),
                        gp.getLongitude());
                m.setSnippet(coordinates);
                m.showInfoWindow();
            }
        }
    }

    /**
     * Plain OK dialog telling the user their position lies outside the current map.
     */
    private void showNotOnMapDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(OsmdroidCurrentPositionII.this);
        builder.setTitle(R.string.current_position);
        builder.setMessage(R.string.position_not_on_this_map);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    
    public void showViews(){// Shows all of the interface views
        // Returns quietly if called before onCreate built the animations and button array.
        if (fadeOutAnimation == null) return;
        if (mapButtons == null) return;
        
        // Each control runs the 0-to-1 alpha animation and reappears.
        for (View v : mapButtons) {
            v.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Draws the measuring line from the user's position to the map center and
     * updates the distance and bearing text while the measuring tool is on.
     */
    public void updateDistanceReport() {
        // Needs the map, the overlay list and a fix.
        if (overlayList == null || mapView == null) return;
        if (myLatitude == 999 || myLongitude == 999) return;
        
        mapCenter = (GeoPoint)mapView.getMapCenter();
        
        // Create and show a line from the user's location to the center of the map 
        if (toolSet == 1) {
            // The point list is rebuilt on each call: map center first, then the user's position.
            measurePoints.clear();
            // A new line is made when none exists or the switch removed it from the overlays;
            // otherwise the existing line gets the new points.
            if (measureLine == null || !overlayList.contains(measureLine)) {
                measureLine = new LineOverlay(this, mapView);
                measurePoints.add(mapCenter);
                measurePoints.add(new GeoPoint(myLatitude, myLongitude));
                measureLine.setPoints(measurePoints);
                overlayList.add(measureLine);
            } else {
                measurePoints.add(mapCenter);
                measurePoints.add(new GeoPoint(myLatitude, myLongitude));
                measureLine.setPoints(measurePoints);
            }

            // the bearing and the distance text...
            double distance = GeoMath.distanceMeters(
                    fallbackCenter.getLatitude(),
                    fallbackCenter.getLongitude(),
                    mapCenter.getLatitude(),
                    mapCenter.getLongitude()
            );
            // Bearing from the start point to the map center in degrees; rounding gives e.g. 271.4
            // to 271°.
            double bearing = GeoMath.bearingDegrees(
                    fallbackCenter.getLatitude(),
                    fallbackCenter.getLongitude(),
                    mapCenter.getLatitude(),
                    mapCenter.getLongitude()
            );

            String bearingString = (int)Math.round(bearing) + "\u00b0";

            // Same unit choice and layout as updateDistanceText.
            if (unitPref.equals("S.I.")) {
                double kilometers = DisplayUtils.metersToKilometers(distance);
                String text = numberFormat.format(kilometers);
                distanceText.setText(text + " km" + "\n" + bearingString);
            } else if (unitPref.equals("U.S.")) {
                double miles = DisplayUtils.metersToMiles(distance);
                String text = numberFormat.format(miles);
                distanceText.setText(text + " mi" + "\n" + bearingString);
            } else {
                double nauticalMiles = DisplayUtils.metersToNauticalMiles(distance);
                String text = numberFormat.format(nauticalMiles);
                distanceText.setText(text + " M" + "\n" + bearingString);
            }
        }
    }

    /**
     * Used by TrailWaypointLoader to give each drawn trail its own color.
     */
    public int randomColor() {
        // Pick a random color for the trail
        int index = new Random().nextInt(18);
        // nextInt(18) picks 0 to 17, one index for each entry of this 18-color table.
        int[] colors = {
                Color.RED, Color.BLUE, Color.YELLOW, Color.MAGENTA,
                Color.GREEN, Color.CYAN, -14848, -8273509, -605797,
                -12093285, -16743936, -12098634, -6397117, -2652161,
                -5637901, -6553345, -8060997, -4707027
        };
        return colors[index];
    }
    
    public int getDensityScale(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Whole part of the density when above 1, so 2.625 gives 2; densities of 1 or less give 0.
        float f = displayMetrics.density;
        if(f > 1){           
            return (int)f;
        }else{
            return 0;
        }
        
    }
    
    public boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) 
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means none; the result gates reverse geocoding.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean hasMbTilesFiles() {// Checks to see if there are any mbtiles files to use
        // Without mounted storage the mbtiles folder cannot be read.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false; // storage not accessible
        }
        
        // "mbtiles" directory path
        File mbTilesDir = getExternalFilesDir("mbtiles");

        // The folder must exist and list at least one entry; list() returns null when it cannot be
        // read.
        if (!mbTilesDir.exists() || mbTilesDir.list() == null || mbTilesDir.list().length == 0) {
            return false;
        }

        String[] mbtiles = mbTilesDir.list();
        boolean hasMbTilesFiles = false;

        for (String name : mbtiles) {
            // Matching is case-sensitive on the end of the name, so a file ending in "mbtiles"
            // counts.
            if (!name.endsWith("mbtiles")) continue;
            hasMbTilesFiles = true;
            break;
        }
        return hasMbTilesFiles;
    }
    

    /** 
     * Updates the units of the scale bar to the current unit preference.
     */
    public void updateScaleBar() {
        // Returns early when the scale bar was never built.
        if (scaleBarOverlay == null) return; // don't do anything if scale bar not showing.
        
        // Set the new scale bar units.
        if (unitPref.equals("U.S.")) {
            scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
        } else if (unitPref.equals("S.I.")) {
            scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
        } else {
            scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.nautical);
        }
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    @Override
    public ArrayList<TilesOverlay> getOverlays() {
        // Returns whatever addOverlays last stored.
        return trailOverlays;
    }

    @Override
    public ArrayList<TilesOverlay> getPendingOverlays() {
        // Returns whatever removeOverlays last stored.
        return markerOverlays;
    }

    /**
     * Replaces the tile provider with one serving the archives in the app's mbtiles folder;
     * returns true only when a tile source and at least one archive opened.
     */
    public boolean loadMbTiles(GeoPoint startPoint) {
        // Without any matching file it returns false and leaves the current provider untouched.
        if (hasMbTilesFiles() == false) {
            return false;
        }

        // "mbtiles" directory path
        File mbTilesDir = getExternalFilesDir("mbtiles");

        if (mbTilesDir != null && mbTilesDir.list() != null & mbTilesDir.length() != 0) {
            // The current provider's cache is cleared and it is detached before the new one is
            // built.
            MapTileProviderBase base = mapView.getTileProvider();
            base.clearTileCache();
            base.detach();

            MbTilesProvider source = null;
            List<IArchiveFile> mbArchives = new ArrayList<IArchiveFile>();

            // Loop through all the files in the mbtiles directory
            int mbSize = (int) (getResources().getDisplayMetrics().density * 256.0);// adjust tile size based on density...
            boolean sourceSet = false;
            
            // The first file that opens sets the tile source, with tiles scaled by density so
            // density 2 gives 512 px; every readable file is also added as an archive, and files
            // that fail to open are skipped.
            for (File f : mbTilesDir.listFiles()) {
                if (!(f.getName().toLowerCase().endsWith("mbtiles"))) {
                    continue;
                }

                if (sourceSet == false) {// the first readable file provides the tile source
                    try {
                        source = MbTilesProvider.open(f, mbSize);
                        mapView.setTileSource(source);
                        sourceSet = true;
                    } catch (SQLiteException sqle) {
                    }
                }
                // Each archive is opened separately, so one unreadable file does not stop the
                // rest.
                try {
                    mbArchives.add(org.osmdroid.tileprovider.modules.MBTilesFileArchive.getDatabaseFileArchive(f));
                } catch (SQLiteException sqle) {
                }
            }

            // The layered provider serves tiles from all archives through a single archive module.
            if (source != null && mbArchives.size() != 0) {
                IArchiveFile[] archives = mbArchives.toArray(new IArchiveFile[0]);
                MapTileFileArchiveProvider archiveProvider = new MapTileFileArchiveProvider(this, source, archives);
                LayeredTileProvider tp = new LayeredTileProvider(source, this,
                        new MapTileFileArchiveProvider[]{archiveProvider});
                mapView.setTileProvider(tp);
                mapView.invalidate();
                
                if (source != null) {                 
                    // Zoom starts one level above the middle of the archive's range: min 4 and max
                    // 14 give 18 / 2 + 1 = 10.
                    double midway = (source.getMinimumZoomLevel() + source.getMaximumZoomLevel()) / 2 + 1;
                    mapView.getController().setZoom(midway);
                    BoundingBox bb = source.getBounds();
                    if (bb != null) {
                        // Start point outside the archive: keep the current center if it is
                        // inside, else use the archive's center, and tell the user. Start point
                        // inside: move there only when the current center is outside.
                        if (!bb.contains(startPoint)) {
                            if (bb.contains(mapView.getMapCenter())) {
                                mapView.getController().setCenter(mapView.getMapCenter());
                            } else {
                                mapView.getController().setCenter(bb.getCenterWithDateLine());
                            } 
                            showNotOnMapDialog();
                        } else {// The user's position is on the map.
                            if (!bb.contains(mapView.getMapCenter())) {
                                mapView.getController().setCenter(startPoint);
                            }
                        }
                    }
                    // The maximum zoom is raised to 20 after the start zoom was chosen from the
                    // archive's range.
                    source.maxZoomLevel = 20;
                }
                return true;
            }

            // No archive was loaded
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Reached when no source or no archive opened; the earlier provider was already
            // detached at this point.
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.file_failed_use_other_source);
            builder
                    .setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
            builder.show();
        }
        return false;
    }


    
    /**
     * Places the position marker view at the given point, showing an arrow when
     * a bearing is known and a dot otherwise.
     * @param point
     * @param bearing
     * @param oldBearing 
     * @param hasBearing 
     */
    public void placeArrowMarker(GeoPoint point, float bearing, float oldBearing, boolean hasBearing) {
        // Returns early before the map exists.
        if (mapView == null) return;
        // The view is created on first use and reused; its pulse follows the marker animation
        // setting.
        if (userMarker == null) {
            userMarker = new CompassArrowView(this);
            if (preferences == null) preferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());

            userMarker.pulseEnabled = markerAnimation;
        }
        // Map layout params tie the view to a geo point, so it stays over the position as the map
        // pans.
        MapView.LayoutParams mapParams = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT,
                point,
                MapView.LayoutParams.CENTER, 0, 0);// This allows the marker to move as the view moves

        userMarker.setLayoutParams(mapParams);
        // Without a bearing the arrow graphic becomes a dot.
        if (!hasBearing) {
            userMarker.setArrowGraphicToDot(true);
        } else {
            userMarker.setArrowGraphicToDot(false);
        }
        
        // Turns the arrow to the bearing with animation.
        userMarker.setBearingWithAnimation(bearing, true);
        
        // addView throws when the view already has a parent; callers remove it first, and the
        // catch absorbs the case where it is still attached.
        try {
            mapView.addView(userMarker);
        } catch (Exception e) {
        }
    }

    /**
     * Returns a string containing the given position in the selected
     * coordinate format.
     * 
     * @param myLatitude
     * @param myLongitude
     * @return
     */
    public String formatCoordinates(double myLatitude, double myLongitude) {

        String nOrS = getResources().getString(R.string.latitude_label);
        String eOrW = getResources().getString(R.string.longitude_label);
        String coord = "";

        // Each branch builds a multi-line string; a format not listed here returns an empty
        // string.
        if(coordinateFormat.equals("degminsec")) {
            coord = nOrS + " " + Location.convert(myLatitude, Location.FORMAT_SECONDS)
                    + "\n" + eOrW + " " + Location.convert(myLongitude, Location.FORMAT_SECONDS)
                    + "\n(WGS84)";
        } else if(coordinateFormat.equals("degmin")) {
            coord = nOrS + " " + Location.convert(myLatitude, Location.FORMAT_MINUTES)
                    + "\n" + eOrW + " " + Location.convert(myLongitude, Location.FORMAT_MINUTES)
                    + "\n(WGS84)";
        } else if(coordinateFormat.equals("degrees")) {
            // Rounding to six decimals: 12.3456789 becomes 12.345679.
            double named1 = Math.round((myLatitude * 1E6));
            named1 /= 1E6;
            double named2 = Math.round((myLongitude * 1E6));
            named2 /= 1E6;

            coord = nOrS + " " + named1 + "\u00b0"
                    + "\n" + eOrW + " " + named2 + "\u00b0"
                    + "\n(WGS84)";
        } else if(coordinateFormat.equals("utm")) {

            // The UTM zone comes from the MGRS conversion of the same point; any conversion
            // failure falls back to decimal degrees.
            try {
                geo.coords.conversion.core.Angle lat = geo.coords.conversion.core.Angle.fromDegrees(myLatitude);
                geo.coords.conversion.core.Angle lng = geo.coords.conversion.core.Angle.fromDegrees(myLongitude);
                coord = "UTM" + "\n" + geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(lat, lng).zone, lat, lng, false).toString();
            } catch (Exception ex) {
                double named1 = Math.round((myLatitude * 1E6));
                named1 /= 1E6;
                double named2 = Math.round((myLongitude * 1E6));
                named2 /= 1E6;

                coord = nOrS + " " + named1 + "\u00b0"
                        + "\n" + eOrW + " " + named2 + "\u00b0"
                        + "\n(WGS84)";
            }

        } else if(coordinateFormat.equals("mgrs")) {
            try {
                // Line breaks inside the MGRS text are removed so it sits on one line under the
                // label; failures fall back to decimal degrees.
                String gr = geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(geo.coords.conversion.core.Angle.fromDegrees(myLatitude), geo.coords.conversion.core.Angle.fromDegrees(myLongitude))
                        .toString().replace("\n","");
                coord = "MGRS\n" + gr;
            } catch (Exception ex) {
                double named1 = Math.round((myLatitude * 1E6));
                named1 /= 1E6;
                double named2 = Math.round((myLongitude * 1E6));
                named2 /= 1E6;

                coord = nOrS + " " + named1 + "\u00b0"
                        + "\n" + eOrW + " " + named2 + "\u00b0"
                        + "\n(WGS84)";
            }
        } else if(coordinateFormat.equals("osgr")) {

            // convertDatum runs before toOsGridReference; an IllegalArgumentException from either
            // marks failure and the text falls back to decimal degrees.
            geo.OsGridReference osgr = null;
            boolean success = true;
            try {
                geo.LatLonPoint llp = new geo.LatLonPoint(myLatitude, myLongitude);
                llp.convertDatum();
                osgr = llp.toOsGridReference();
            } catch (IllegalArgumentException ex) {
                success = false;
            }

            if(success && osgr != null) {
                // we are within the OSGR region.
                String easting = String.valueOf((int) Math.round(osgr.getEasting()));
                String northing = String.valueOf((int) Math.round(osgr.getNorthing()));
                String nearest = osgr.format(geo.OsGridReference.Precision.TEN_DIGITS);
                String simple = northing + ", " + easting;

                coord = "OSGS\n" + simple + "\n" + nearest;
            } else {
                double named1 = Math.round((myLatitude * 1E6));
                named1 /= 1E6;
                double named2 = Math.round((myLongitude * 1E6));
                named2 /= 1E6;

                coord = nOrS + " " + named1 + "\u00b0"
                        + "\n" + eOrW + " " + named2 + "\u00b0"
                        + "\n(WGS84)";
            }
        }

        return coord;
    }
    
    /*
     * Method to determine if a trail has been added 
     */
    public boolean hasTrail(String s){
        // No trails added means false without scanning.
        if(addedTrails == null || addedTrails.size() == 0) return false;
        
        boolean hasTrail = false;        
        for(String trail : addedTrails){
            if(s.equals(trail)){
                hasTrail = true;
                break;
            }
        }
        return hasTrail;
    }

    @Override
    public void onMarkerAdded(com.google.android.gms.maps.model.Polyline overLay) {
    }

    @Override
    public void onTrailsRemoved() {
        if(addedTrails == null){
            return;
        }
        // The list is cleared and nulled, so saved state no longer lists trails and hasTrail
        // returns false.
        addedTrails.clear();
        addedTrails = null;
    }

    @Override
    public void onTrailSelected(String trailName) {
        if (addedTrails == null) {
            addedTrails = new ArrayList<String>();
        }
        // Duplicates are skipped, so each name is redrawn once after recreation.
        if (!hasTrail(trailName)) {
            addedTrails.add(trailName);
        }
    }

    @Override
    public void onArrowVisibilityChanged(boolean enable) {
        // The font slider's callback switches reverse geocoding on or off.
        geocodingEnabled = enable;
    }

    @Override
    public void addOverlays(ArrayList<TilesOverlay> overlays) {
        // Stores the list as is; getOverlays returns it.
        this.trailOverlays = overlays;
        
    }

    @Override
    public void removeOverlays(ArrayList<TilesOverlay> overlays) {
        // Stores the list as is; getPendingOverlays returns it.
        this.markerOverlays = overlays;
    }

    @Override
    public void refresh() {
        // Installs the ENC chart overlay above the current base map, with the same cleanup and
        // recentering steps as the other chart choices in the layers menu.
        usingMbTiles = false;
        mapView.setScrollableAreaLimitDouble(null);
        mapView.getController().scrollBy(1, 1);
        preferences.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
        ((TextView) findViewById(R.id.open_street_maps_credit)).setText("© ESRI, NOAA, USGS");

        List<Overlay> overlays = mapView.getOverlays();
        if (overlays != null) {
            if (noaaChartsOverlay != null)
                overlays.remove(noaaChartsOverlay);
            if (operationalChartsOverlay != null)
                overlays.remove(operationalChartsOverlay);
            if (satelliteOverlay != null)
                overlays.remove(satelliteOverlay);
        }
        operationalChartsOverlay = null;
        noaaChartsOverlay = null;
        satelliteOverlay = null;

        NoaaEncTileSource encSource = new NoaaEncSourceFactory(this).create();
        MapTileProviderBasic encProvider = new MapTileProviderBasic(this, encSource);
        noaaChartsOverlay = new TilesOverlay(encProvider, this);
        noaaChartsOverlay.setLoadingBackgroundColor(0);
        // Index 0 keeps the chart beneath markers, trails and the scale bar.
        overlays.add(0, noaaChartsOverlay);
        MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);

        GeoPoint gp = new GeoPoint(myLatitude, myLongitude);
        // Same region check as the other map switches, then the region name is cleared.
        if (mapChoice.equals("canada_toporama") && !canadaBounds.contains(gp) || mapChoice.equals("europe_map") && !europeBounds.contains(gp)) {
            mapView.getController().setCenter(gp); // center on current position
        }
        mapChoice = "";
    }

    @Override
    public void destroy() {
        
    }

    /**
     * Reads one trail's points from the waypoint database off the UI thread and draws them as an
     * outlined line; it holds the activity only weakly and does nothing once it is gone.
     */
    private static class TrailWaypointLoader extends AsyncTask<Void, Void, ArrayList<GeoPoint>>{

        private WeakReference<OsmdroidCurrentPositionII> activityRef;
        private String trailName;
        
        public TrailWaypointLoader(OsmdroidCurrentPositionII activity, String trailName) {
            activityRef = new WeakReference<OsmdroidCurrentPositionII>(activity);
            this.trailName = trailName;
        }
        
        @Override
        protected ArrayList<GeoPoint> doInBackground(Void... params) {
            ArrayList<GeoPoint> gpArray = new ArrayList<GeoPoint>();
            
            // A gone activity yields an empty list.
            Activity activity = activityRef.get();
            if (activity == null) {
                return gpArray;
            }
            
            Context context = activity.getApplicationContext();
            
            // The database is opened from the application context; the trail name is quoted by
            // doubling inner quotes, so My"Trail becomes "My""Trail" as one identifier.
            SQLiteDatabase db = context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            // Quote the table name so it is always read as an identifier
            String table = "\"" + trailName.replace("\"", "\"\"") + "\"";
            // The create statement includes an Altitude column when tableHasColumn reports one;
            // for an existing table it has no effect either way.
            if (TrailListDialog.tableHasColumn(trailName, "Altitude", db, context)) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                        + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            }else{
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                        + " (Name TEXT, Lat REAL, Lng REAL);");
            }
            
            // Only Name, Lat and Lng are read, each row becoming one point in table order.
            Cursor c = db.rawQuery("SELECT Name, Lat, Lng FROM " + table, null);
            if(c.moveToFirst()){
                do {
                    double lat = c.getInt(c.getColumnIndex("Lat"))/1e6;
                    double lng = c.getInt(c.getColumnIndex("Lng"))/1e6;
                    
                    GeoPoint gp = new GeoPoint(lat, lng);
                    gpArray.add(gp);
                } while (c.moveToNext());
            }
            // Cursor and database are closed before the points go back to the UI thread.
            c.close();
            db.close();
            return gpArray;
        }
        
        @Override
        protected void onPostExecute(ArrayList<GeoPoint> gpArray) {
            OsmdroidCurrentPositionII activity = activityRef.get();
            
            // Nothing is drawn if the activity is gone or the task was cancelled.
            if (activity != null && !isCancelled()) {
                // The outline is 1.5 times the line width, so a 4 dp colored line lies over a 6 dp
                // black outline.
                float strokeWidth = DisplayUtils.dpToPx(4f, activity);
                org.osmdroid.views.overlay.PolyOverlayWithIW outLine = new org.osmdroid.views.overlay.Polyline();
                outLine.setPoints(gpArray);
                outLine.getOutlinePaint().setColor(Color.BLACK);
                outLine.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
                outLine.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
                outLine.getOutlinePaint().setStrokeWidth(strokeWidth * 1.5f); // outline
                outLine.getOutlinePaint().setAntiAlias(true);
                outLine.setGeodesic(false);
                
                // The colored line uses the same points and sits on top of the outline, since
                // overlays draw in list order.
                org.osmdroid.views.overlay.PolyOverlayWithIW pathOverLay = new org.osmdroid.views.overlay.Polyline();
                pathOverLay.setPoints(gpArray);
                pathOverLay.getOutlinePaint().setColor(activity.randomColor());
                pathOverLay.getOutlinePaint().setAntiAlias(true);
                pathOverLay.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
                pathOverLay.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
                pathOverLay.getOutlinePaint().setStrokeWidth(strokeWidth);
                pathOverLay.setGeodesic(false);
                
                activity.mapView.getOverlays().add(outLine); // Need to add the outline first
                activity.mapView.getOverlays().add(pathOverLay);
                activity.mapView.invalidate();
            }
            
        }
    }
    
    /**
     * Loads every saved waypoint as a map marker: the constructor counts rows and shows a progress
     * panel, doInBackground builds markers and reports progress, and onPostExecute adds them to
     * the map.
     */
    public static class MarkerLoader extends AsyncTask<Void, Integer, Marker[]> {

        private WeakReference<OsmdroidCurrentPositionII> activityRef;
        private RelativeLayout layout;
        private ProgressBar progressBar;
        private TextView progressText;
        private int total;

        public MarkerLoader(OsmdroidCurrentPositionII activity) {
            activityRef = new WeakReference<OsmdroidCurrentPositionII>(activity);
            // Runs in the constructor, on the thread that creates the task; it touches views, so
            // that must be the UI thread.
            setupProgressDialog();
        }
        
        private void setupProgressDialog() {
            OsmdroidCurrentPositionII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            layout = (RelativeLayout) activity.getLayoutInflater().inflate(
                    R.layout.add_waypoint_to_map_progress_dialog, null);
            // Panel 258 dp wide, centered horizontally, 80 dp above the bottom of the root.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(258f, activity), RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = DisplayUtils.dpToPx(80f, activity);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.setLayoutParams(params);

            SQLiteDatabase db = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            // Creates the waypoint table when missing, so a first run counts zero rows instead of
            // failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, "
                    + "ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            Cursor cursor = db.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
            // The row count sets the progress maximum and the total shown.
            total = cursor.getCount();
            cursor.close();
            db.close();

            TextView totalTextView = (TextView) layout.findViewById(R.id.total_waypoints);
            totalTextView.setText(String.valueOf(total));
            progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
            progressBar.setMax(total);
            progressText = (TextView) layout.findViewById(R.id.waypoint_progress_tv);
            
            // The panel is attached only when there is something to load; with zero rows no
            // progress would arrive to remove it.
            if (total > 0) {
                RelativeLayout parent = (RelativeLayout) activity.findViewById(R.id.root);
                try {
                    parent.addView(layout);
                    activity.progressLayout = layout;
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPostExecute(Marker[] markers) {
            OsmdroidCurrentPositionII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            
            if (activity.mapView == null) return;
            // A null result means the activity was gone or the load was cancelled; an empty array
            // means no waypoints.
            if (markers == null || markers.length <= 0) {
                return;
            }

            // The loop checks for cancellation before each marker and stops adding if set.
            for (Marker m : markers) {
                if (isCancelled()) {
                    try {
                        View view = activity.findViewById(R.id.show_hide_markers_button);
                        if (view != null) view.setTag("showing");
                    } catch (Exception e) {
                        
                    }
                    return;
                }
                // Each marker goes into both the map overlays and activity.markers, which
                // showHideMarkers and refreshMarkers use.
                activity.mapView.getOverlays().add(m);
                activity.markers.add(m);
                activity.mapView.invalidate();
            }
            
            try {
                View view = activity.findViewById(R.id.show_hide_markers_button);
                if (view != null) view.setTag("showing");
            } catch (Exception e) {
                
            }
        }

        @Override
        protected Marker[] doInBackground(Void... nothing) {
            
            final OsmdroidCurrentPositionII activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            
            // Same table creation as the constructor, so the query always has a table to read.
            SQLiteDatabase db = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, "
                    + "ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            // The marker array is sized from the row count up front.
            Cursor cursor = db.rawQuery("SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS", null);
            int size = cursor.getCount();
            Marker[] markers = new Marker[size];

            // One scaled icon drawable is shared by all markers.
            Bitmap markerBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gps_marker);
            int size_big = DisplayUtils.dpToPx(26f, activity);
            // The marker image is 1.4875 times as high as it is wide
            markerBitmap = Bitmap.createScaledBitmap(markerBitmap, size_big, (int)(size_big * 1.4875), false);

            // Timestamps are shown as date and time in the device's default format.
            DateFormat df = DateFormat.getDateTimeInstance();
            BitmapDrawable markerBitmapDrawable = new BitmapDrawable(activity.getResources(),
                    markerBitmap);

            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    double latitude = cursor.getDouble(cursor
                            .getColumnIndex("Latitude"));
                    double longitude = cursor.getDouble(cursor
                            .getColumnIndex("Longitude"));
                    String waypointName = cursor.getString(cursor
                            .getColumnIndex("WaypointName"));
                    long timeStamp = cursor.getLong(cursor
                            .getColumnIndex("TIMESTAMP"));

                    GeoPoint gp = new GeoPoint(latitude, longitude);

                    Marker m = new Marker(activity.mapView);
                    m.setPosition(gp);
                    m.setIcon(markerBitmapDrawable);
                    m.setAnchor(0.5f, 1.0f); // Anchors the point at the center of the bottom side of the marker image.
                    m.setTitle(waypointName);

                    // -1 in TIMESTAMP means no time was stored, so the sub-description is left
                    // empty.
                    if (timeStamp != -1) {
                        m.setSubDescription(df.format(new Date(timeStamp)));
                    }
                    
                    // A click closes every open bubble, then formats the position in the current
                    // coordinate format, so a format change applies on the next click.
                    m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker clicked, MapView view) {
                            if (activity.markers != null && activity.markers.size() > 0) {
                                for (Marker marker : activity.markers) {
                                    marker.getInfoWindow().close();
                                }
                            }

                            String coord = activity.formatCoordinates(clicked.getPosition()
                                    .getLatitude(), clicked.getPosition()
                                    .getLongitude());
                            MarkerInfoWindow iw = new MarkerInfoWindow(
                                    R.layout.bonuspack_bubble, view);
                            clicked.setSnippet(coord);
                            clicked.setInfoWindow(iw);

                            clicked.showInfoWindow();

                            return false;
                        }
                    });

                    markers[i] = m;
                    
                    i++;
                    // Progress is published after each marker, so the panel counts 1 up to the
                    // total.
                    publishProgress(i);
                    
                    // A cancelled run closes the database and returns null, and onCancelled runs
                    // instead of onPostExecute.
                    if (isCancelled()) {
                        cursor.close();
                        db.close();
                        return null;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return markers;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            
            OsmdroidCurrentPositionII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            
            int progress = values[0];
            // Shown as count over total, e.g. 37/120.
            progressText.setText(progress + "/" + total);
            progressBar.setProgress(progress);

            
            // The panel removes itself once the count reaches the total.
            if (progress >= total) {
                ViewGroup parent = (ViewGroup) activity.findViewById(R.id.root);
                parent.removeView(layout);
                activity.progressLayout = null;
            }
        }

        @Override
        protected void onCancelled(Marker[] result) {
            
            OsmdroidCurrentPositionII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            
            // The button is tagged "showing" even when loading was cancelled.
            try {
                View view = activity.findViewById(R.id.show_hide_markers_button);
                if (view != null) view.setTag("showing");
            } catch (Exception e) {
                
            }
        }
    }

    /**
     * Shows the map controls on touch and schedules them to fade out again.
     * 
     * @param event
     */
    public void handleTouch(MotionEvent event) {

        // getActionMasked strips pointer index bits from the action code before matching.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                previousTouchTime = touchTime;
                touchTime = SystemClock.elapsedRealtime();

                // A down less than 2750 ms after the previous down leaves the pending fade alone;
                // two taps 1 s apart only act on the first.
                long difference = touchTime - previousTouchTime;
                if (difference > 2750) {
                    if (handler != null 
                            && hideControlsRunnable != null) {
                        handler.removeCallbacks(hideControlsRunnable);
                    }
                    // Controls are animated in only when they are not already visible.
                    if (!viewsFaded) {
                        showViews();
                        viewsFaded = true;
                    }
                    if (mapOrientation == 0) {// NorthUp
                        hideControlsRunnable = new FadeOutRunnable(
                                this,
                                mapButtons);
                    } else {// heading-up
                        hideControlsRunnable = new FadeOutRunnable(
                                this,
                                mapButtons);
                    }

                    // The controls fade 2750 ms after the latest qualifying touch.
                    handler.postDelayed(hideControlsRunnable, 2750);
                }
            }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting a finger restarts the 2750 ms countdown while the controls are visible.
                if (viewsFaded) {
                    if (handler != null 
                            && hideControlsRunnable != null) {
                        handler.removeCallbacks(hideControlsRunnable);
                    }
                    if (mapOrientation == 0) {// NorthUp
                        hideControlsRunnable = new FadeOutRunnable(
                                this,
                                mapButtons);
                    } else {// heading-up
                        hideControlsRunnable = new FadeOutRunnable(
                                this,
                                mapButtons);
                    }

                    handler.postDelayed(hideControlsRunnable, 2750);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous coordinates are taken from the last move before the new ones are
                // read.
                previousTouchX = touchX;

                touchX = event.getX();
                float deltaX = Math.abs(previousTouchX - touchX);

                previousTouchY = touchY;
                touchY = event.getY();
                float deltaY = Math.abs(previousTouchY - touchY);

                // Moves of more than 4 px on either axis count as a drag, showing the controls and
                // restarting the countdown.
                if (previousTouchX != -99999f && previousTouchY != -99999f
                        && (deltaX > 4 || deltaY > 4)) {
                    if (handler != null 
                            && hideControlsRunnable != null ) {
                        handler.removeCallbacks(hideControlsRunnable);
                    }
                    if (!viewsFaded) {
                        showViews();
                        viewsFaded = true;
                    }
                    if (mapOrientation == 0) {// NorthUp
                        hideControlsRunnable = new FadeOutRunnable(
                                this,
                                mapButtons);
                    } else {// heading-up
                        hideControlsRunnable = new FadeOutRunnable(
                                this,
                                mapButtons);
                    }

                    handler.postDelayed(hideControlsRunnable, 2750);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the map's tile provider with one built for the given tile source.
     */
    public void setMapSource(ITileSource tile_source) {
        // Returns quietly before the map exists.
        if (mapView == null) return;
        
        // The cast requires the current provider to be a MapTileProviderArray, as osmdroid's
        // default provider is.
        MapTileProviderArray base = (MapTileProviderArray) mapView.getTileProvider();
        if (base != null) {
            // Cached tiles of the old source are dropped and its work stopped before the new chain
            // replaces it.
            base.clearTileCache();
            base.detach();

            SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(this);
            MapTileFileArchiveProvider archiveProvider = new MapTileFileArchiveProvider(receiver, tile_source, new IArchiveFile[0]);

            // Five modules in lookup order: bundled assets, tiles cached on disk, archives (none
            // here), an approximater that scales tiles from other zoom levels, then the network
            // downloader.
            MapTileModuleProviderBase[] providers = new MapTileModuleProviderBase[5];
            providers[0] = new MapTileAssetsProvider(receiver, getAssets(), tile_source);
            providers[1] = new org.osmdroid.tileprovider.modules.MapTileFilesystemProvider(receiver, tile_source);
            providers[2] = archiveProvider;
            providers[3] = new MapTileApproximater();
            // Below API 10 downloads are cached as files, otherwise in the SQLite cache.
            IFilesystemCache cache = Build.VERSION.SDK_INT < 10 ? new TileWriter() : new SqlTileWriter();
            // The network check lets the downloader skip requests while offline.
            providers[4] = new MapTileDownloader(tile_source, cache, new NetworkAvailabliltyCheck(this));

            // The layered provider wraps the module chain for this source.
            final LayeredTileProvider provider = new LayeredTileProvider(tile_source, this, providers);

            // The view gets the source, then the new provider, then a redraw.
            mapView.setTileSource(tile_source);
            mapView.setTileProvider(provider);
            mapView.invalidate();
        }
    }

    /**
     * @param openstreetmapsattribution
     */
    private void setHikeBikeMap(TextView openstreetmapsattribution) {
        // Shared by the menu and startup: installs the cycle map, stores hikebike as the choice,
        // sets the attribution and removes chart overlays; recentering is left to the caller.
        usingMbTiles = false;
        CycleOsmProvider hikebike = new CycleOsmProvider(this);
        setMapSource(hikebike.createSource());
        mapView.setTileSource(hikebike.createSource());
        mapView.setTileSource(hikebike.createSource());
        mapView.getController().scrollBy(1, 1);
        preferences.edit().putString("map_pref", "hikebike").commit();
        openstreetmapsattribution.setText("© OpenStreetMap contributors, CyclOsm");

        List<Overlay> overlays = mapView.getOverlays();
        if (overlays != null) {
            if (noaaChartsOverlay != null)
                overlays.remove(noaaChartsOverlay);
            if (operationalChartsOverlay != null)
                overlays.remove(operationalChartsOverlay);
            if (satelliteOverlay != null)
                overlays.remove(satelliteOverlay);
        }
        operationalChartsOverlay = null;
        noaaChartsOverlay = null;
        satelliteOverlay = null;
    }
    
    private void reverseGeocode(Location location) {
        // Each call replaces geocodeTask; MessageHandler shows a result only while the current
        // task is not cancelled.
        geocodeTask = new ReverseGeocodeTask(this, this);
        geocodeTask.execute(location);
    }

    /**
     * The latest reverse-geocode task, cancelled in onDestroy and checked by MessageHandler before
     * showing text.
     */
    private ReverseGeocodeTask geocodeTask;

    /**
     * Receives GPS fixes, or replayed and synthetic ones, and redraws the position, marker,
     * compass and coordinate text; it reaches the activity only through a weak reference.
     */
    private static class PositionListener implements LocationListener {

        public WeakReference<OsmdroidCurrentPositionII> activityRef;

        public PositionListener(OsmdroidCurrentPositionII activity) {
            activityRef = new WeakReference<OsmdroidCurrentPositionII>(activity);
        }

        @Override
        public void onLocationChanged(Location location) {
            
            OsmdroidCurrentPositionII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            
            // Each fix updates the position fields, the initial coordinates and the measuring
            // start point before any drawing.
            activity.lastLocation = location;
            activity.myLatitude = activity.initialLatitude = location.getLatitude();
            activity.myLongitude = activity.initialLongitude = location.getLongitude();
            activity.fallbackCenter = new GeoPoint(activity.myLatitude, activity.myLongitude);
            
            // Whether the fix carries a bearing picks the arrow or the dot below.
            boolean hasBearing = location.hasBearing();

            GeoPoint gp = new GeoPoint(activity.myLatitude, activity.myLongitude);

            float bearing = location.getBearing();
            // Altitude is truncated to whole meters, so 1523.8 becomes 1523; the declination waits
            // for it.
            activity.altitude = (int) location.getAltitude(); // Needed for the magnetic declination
            long currentTime = SystemClock.elapsedRealtime();

            // Geocoding runs only when enabled, a platform geocoder exists and a network is
            // connected, and no more than every 45 seconds.
            if (activity.geocodingEnabled && Geocoder.isPresent() && activity.isNetworkConnected()) {
                if ((currentTime - activity.lastGeocodeTime) > 45000) {
                    // The handler is created on this callback's thread; updates were requested
                    // from onResume, so that is the main thread.
                    if (activity.geocodeHandler == null) {
                        activity.geocodeHandler = new MessageHandler(activity);
                    }
                    activity.reverseGeocode(location);
                    activity.lastGeocodeTime = currentTime;
                }
            }
            
            // Stored even when the fix has no bearing, in which case the value is the location's
            // default.
            activity.currentBearing = bearing;
            
            // With magnetic control off, the GPS bearing drives the marker, the compass and map
            // rotation.
            if (!activity.magneticMapControl) {
                if (hasBearing) {
                    
                    // Fixes within 600 ms of the last one skip this drawing; the coordinate text
                    // below still updates.
                    if (currentTime - activity.lastLocationTime > 600) {
                        boolean autoRevealComass = false;
                        // If the compass is hidden and not mid-animation it fades back in, and its
                        // heading is then set with animation instead.
                        if (activity.compassShown && !activity.linearCompass.drawingEnabled) {// The view is currently hidden, but should be visible...
                            
                            activity.animateCompassRise(true, true, 500);
                            autoRevealComass = true;
                        }
                        
                        // A visible compass takes the bearing directly.
                        if (activity.linearCompass != null && (activity.compassShown || autoRevealComass)) {
                            if (activity.linearCompass.drawingEnabled && !autoRevealComass) {
                                activity.linearCompass.setHeading(bearing, 1);
                            } else if (!activity.linearCompass.drawingEnabled && autoRevealComass) {
                                activity.linearCompass.setHeadingAnimated(bearing, 1, true);
                            }
                        }
                        // Heading-up: the needle and the map turn, and headingMarker marks the
                        // position.
                        if (activity.mapOrientation == 1) {// heading-up
                            if (activity.mapView != null) {
                                if (activity.compassNeedle != null) {
                                    // The needle turns opposite to the bearing, so a 90 degree
                                    // bearing gives -90.
                                    activity.rotateCompassNeedle(bearing * -1f);
                                    activity.needleRotation = -1f * bearing;
                                }   
                                // The map turns to 360 minus the bearing, so travel at 90 degrees
                                // rotates it to 270 and the direction of travel points up.
                                MapRotateAnimation animation = new MapRotateAnimation(activity.mapView,(360 - bearing));
                                animation.setFillAfter(true);
                                animation.setDuration(500);
                                activity.mapView.startAnimation(animation);

                                if (activity.autoCenterOn) {
                                    activity.mapView.getController().animateTo(gp);
                                }
                                // In heading-up the position is drawn by headingMarker, so the
                                // position view is removed.
                                if (activity.userMarker != null) {
                                    activity.mapView.removeView(activity.userMarker);
                                }

                                // Removing and adding again moves headingMarker to the end of the
                                // overlay list, so it draws over the rest.
                                if (activity.headingMarker != null) {
                                    activity.overlayList.remove(activity.headingMarker);
                                    activity.headingMarker.setIcon(activity.getResources().getDrawable(R.drawable.here_on));
                                    activity.headingMarker.setPosition(gp);
                                    try {
                                        activity.overlayList.add(activity.headingMarker);
                                    } catch (Exception e) {
                                        
                                    }
                                }
                            }

                        } else {// NorthUp
                            // North-up: the position view is moved to the new point with the new
                            // bearing.
                            if (activity.mapView != null && activity.userMarker != null) {
                                activity.mapView.removeView(activity.userMarker);
                            }
                            // Removing the view first lets placeArrowMarker add it again without
                            // the already-attached failure.
                            activity.placeArrowMarker(gp, activity.currentBearing, activity.lastBearing, hasBearing);
                            if (activity.mapView != null && activity.autoCenterOn) {
                                activity.mapView.getController().animateTo(gp);
                            }
                        }
                    }
                } else {// The location does not have a bearing value. . . .
                    // Same 600 ms spacing as the bearing branch.
                    if (currentTime - activity.lastLocationTime > 600) {
                        if (activity.userMarker != null) {
                            // Without a bearing the marker becomes a dot and a visible compass
                            // fades out.
                            activity.userMarker.setArrowGraphicToDot(true);
                        }
                        if (activity.compassShown && activity.linearCompass.drawingEnabled) {// Hide the compass, there is no bearing to show.
                            
                            activity.animateCompassRise(false, false, 500);
                        }
                        if (activity.mapView != null && activity.autoCenterOn) {
                            activity.mapView.getController().animateTo(gp);
                        }
                        
                        // North-up places the position view as a dot; heading-up gives
                        // headingMarker the cached dot icon.
                        if (activity.mapOrientation == 0) {// NorthUp
                            // Remove previous arrow
                            if (activity.mapView != null && activity.userMarker != null) {
                                activity.mapView.removeView(activity.userMarker);
                            }
                            activity.placeArrowMarker(gp, activity.currentBearing, activity.lastBearing, hasBearing);
                        } else { // heading-up
                            if (activity.mapView != null && activity.userMarker != null) {
                                activity.mapView.removeView(activity.userMarker);
                            }

                            // headingMarker exists only after heading-up was turned on in onResume
                            // or the settings dialog.
                            if (activity.headingMarker != null) {
                                activity.overlayList.remove(activity.headingMarker);
                                
                                activity.headingMarker.setPosition(gp);
                                // The dot icon is built once and reused for later fixes.
                                if (activity.arrowDrawable == null) {
                                    activity.arrowDrawable = activity.createArrowDrawable();
                                }
                                activity.headingMarker.setIcon(activity.arrowDrawable);

                                try {
                                    activity.overlayList.add(activity.headingMarker);
                                } catch (Exception e) {
                                    
                                }
                            }
                        }
                    }
                } 
            } else {// magnetic map control is enabled.
                // With magnetic control on, onSensorChanged sets the bearing; fixes only move the
                // marker.
                if (activity.userMarker != null) {
                    activity.userMarker.dotMode = false;
                }
                if (activity.mapOrientation == 0) {// NorthUp
                    activity.mapView.removeView(activity.userMarker);
                    // placeDotMarker moves the view without changing its graphic or bearing.
                    activity.placeDotMarker(gp);
                } else {
                    // Heading-up moves headingMarker to the fix and puts it back at the end of the
                    // overlays.
                    if (activity.headingMarker != null) {
                        // Remove previous marker
                        activity.overlayList.remove(activity.headingMarker);
                        activity.headingMarker.setPosition(gp);

                        activity.headingMarker.setIcon(activity.getResources().getDrawable(R.drawable.here_on));
                        try {
                            activity.overlayList.add(activity.headingMarker);
                        } catch (Exception e) {
                            
                        }
                    }
                }
                // Auto-centering applies here regardless of the 600 ms spacing.
                if (activity.autoCenterOn) {
                    if (activity.mapView != null) {
                        activity.mapView.getController().animateTo(gp);
                    }
                }
            }

            // store the current bearing for use next time around.
            if (hasBearing) {
                // lastBearing stays at the last real bearing when a fix has none.
                activity.lastBearing = activity.currentBearing;
            }

            // Display the user's position & accuracy in the selected coordinate format.
            String nOrS = activity.getResources().getString(R.string.latitude_);
            String eOrW = activity.getResources().getString(R.string.linebreak_longitude);

            // Accuracy is rounded to 0.1 m; for U.S. units it then becomes whole feet, e.g. 4.56 m
            // to 4.6 to 15.09 to 15.0 ft.
            double accuracy = Math.round(location.getAccuracy() * 10.0) / 10.0;

            // use feet or meters, as appropriate
            String accuracyString;
            // Only U.S. units convert to feet; S.I. and nautical both show meters.
            if (activity.unitPref.equals("U.S.")) {
                accuracy = Math.round(accuracy * 3.28084D);
                accuracyString = " ft";
            } else {
                accuracyString = " m";
            }

            String accuracyText = activity.getResources().getString(R.string.accuracy_);
            
            // Degree formats use formatCoordinate with this screen's labels; grid formats use the
            // multi-line text of formatCoordinates.
            if (activity.coordinateFormat.equals("degrees") || activity.coordinateFormat.equals("degmin") || activity.coordinateFormat.equals("degminsec")) {
                String latitude = activity.formatCoordinate(activity.myLatitude, "", true);
                String longitude = activity.formatCoordinate(activity.myLongitude, "", false);
    
                String coord = nOrS + latitude + eOrW + " " + longitude;
                activity.coordinatesView.setText(coord + "\n" + accuracyText + ":  +/- "+ accuracy + accuracyString);
            } else {
                   
                String coordinates = activity.formatCoordinates(activity.myLatitude, activity.myLongitude);
                activity.coordinatesView.setText(coordinates + "\n" + accuracyText + ":  +/- " + accuracy + accuracyString);
            }
            
            if (activity.mapView != null) activity.mapView.invalidate();
            // Updated for every fix, drawn or skipped, so the 600 ms gap is measured from the
            // latest fix.
            activity.lastLocationTime = currentTime;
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
     * Builds one coordinate for the degree formats, appending to the given prefix; hemisphere
     * letters replace the sign only when useHemisphereLetters is set.
     */
    private String formatCoordinate(double value, String hemisphere, boolean isNorthSouth) {
        // Rounded to six decimals first, so each format starts from the same value.
        double coordinate = Math.round((value * 1E6));
        coordinate /= 1E6;
        if (coordinateFormat.equals("degrees")) {
            // output with solitary degree symbol
            if (useHemisphereLetters) {
                // output coordinates in hemisphere format
                if (coordinate < 0) {
                    // A negative value drops its sign and gains a letter, so -105.1234567 as a
                    // longitude gives 105.123457° W.
                    if (isNorthSouth) {
                        hemisphere += String.valueOf(coordinate * -1) + "\u00b0 S";
                    } else {
                        hemisphere += String.valueOf(coordinate * -1) + "\u00b0 W";
                    }
                } else {
                    if (isNorthSouth) {
                        hemisphere += String.valueOf(coordinate) + "\u00b0 N";
                    } else {
                        hemisphere += String.valueOf(coordinate) + "\u00b0 E";
                    }
                }
            } else {// use latitude and longitude
                hemisphere += String.valueOf(coordinate) + "\u00b0";
            }
        } else if (coordinateFormat.equals("degmin")) {
            // output with degrees and minutes symbols
            if (useHemisphereLetters) {
                // output coordinates in hemisphere format
                if (coordinate < 0) {
                    if (isNorthSouth) {
                        hemisphere += Location.convert(coordinate * -1, Location.FORMAT_MINUTES) + " S";
                    } else {
                        hemisphere += Location.convert(coordinate * -1, Location.FORMAT_MINUTES) + " W";
                    }
                } else {
                    if (isNorthSouth) {
                        hemisphere += Location.convert(coordinate, Location.FORMAT_MINUTES) + " N";
                    } else {
                        hemisphere += Location.convert(coordinate, Location.FORMAT_MINUTES) + " E";
                    }
                }
            } else {// use latitude and longitude
                // Location.convert with FORMAT_MINUTES gives degrees:minutes, so 40.5 becomes
                // 40:30.
                hemisphere += Location.convert(coordinate, Location.FORMAT_MINUTES);
            }
        } else {// degminsec
            // output with degrees, minutes and seconds
            if (useHemisphereLetters) {
                // output coordinates in hemisphere format
                if (coordinate < 0) {
                    if (isNorthSouth) {
                        hemisphere += Location.convert(coordinate * -1, Location.FORMAT_SECONDS) + " S";
                    } else {
                        hemisphere += Location.convert(coordinate * -1, Location.FORMAT_SECONDS) + " W";
                    }
                } else {
                    if (isNorthSouth) {
                        hemisphere += Location.convert(coordinate, Location.FORMAT_SECONDS) + " N";
                    } else {
                        hemisphere += Location.convert(coordinate, Location.FORMAT_SECONDS) + " E";
                    }
                }
            } else {// use latitude and longitude
                // Any format other than degrees and degmin falls here and gets degrees, minutes
                // and seconds.
                hemisphere += Location.convert(coordinate, Location.FORMAT_SECONDS);
            }
        }
        return hemisphere;
    }

    /**
     * Exponential smoothing of sensor readings toward each new sample.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        // The first call returns the input array itself, which then becomes the stored state.
        if (output == null) return input;
        
        // Updates the stored array in place: with alpha 0.09, stored 10 and reading 20 give 10 +
        // 0.09 * 10 = 10.9.
        for (int i=0; i < input.length; i++) {
            output[i] = output[i] + lowPassAlpha * (input[i] - output[i]);
        }
        return output;
    }
    
    /**
     * Posted by handleTouch; when it runs it hides the controls and clears viewsFaded, doing
     * nothing if the activity or array is gone.
     */
    private static class FadeOutRunnable implements Runnable {

        private WeakReference<View[]> viewsRef;
        private WeakReference<OsmdroidCurrentPositionII> activityRef;

        public FadeOutRunnable(OsmdroidCurrentPositionII activity, View[] views) {
            viewsRef = new WeakReference<View[]>(views);
            activityRef = new WeakReference<OsmdroidCurrentPositionII>(activity);
        }

        @Override
        public void run() {
            
            OsmdroidCurrentPositionII activity = activityRef.get();
            View[] views = viewsRef.get();
            // Both weak references must still hold a value to act.
            if (activity == null || views == null) return;
            
            for (View v : views) {
                if (v != null) {
                    // Each control runs the 1-to-0 alpha animation and keeps zero alpha.
                    v.startAnimation(activity.fadeInAnimation);
                }
            }
            // Marks the controls hidden, so the next touch shows them again.
            activity.viewsFaded = false;
        }  
    }

    /**
     * Fades the compass views in or out; the listeners keep compassShown false during the
     * animation and set drawingEnabled to its final state at the end.
     */
    private void animateCompassRise(boolean fadeIn, boolean reset, int duration) {
        AlphaAnimation animation;
        // Fade-in: drawing stays off until the animation ends, then both flags become true.
        if (fadeIn) {
            animation = new AlphaAnimation(0f, 1f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    compassShown = false;
                    linearCompass.drawingEnabled = false;
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = true;
                    compassShown = true;
                }
            });
        } else {
            animation = new AlphaAnimation(1f, 0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    // drawingEnabled stays true during fade-out so the compass keeps drawing while
                    // it disappears.
                    linearCompass.drawingEnabled = true;
                    compassShown = false;
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = false;
                    compassShown = true;
                }
            });
        }
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());

        // compassViews[0] is linearCompass, already started here; with reset it is skipped in the
        // loop, otherwise the same animation is started on it again.
        linearCompass.startAnimation(animation);
        // i tracks the position in compassViews so index 0 can be recognised.
        int i = 0;
        for (View v : compassViews) {
            if (reset && (i == 0)) {// skip the first view when resetting
                i++;
                continue;
            }
            v.startAnimation(animation);
            i++;
        }
    }
    
    /**
     * Animates the needle about its center from needleRotation to the target over 600 ms; the
     * caller stores the new value in needleRotation.
     */
    public void rotateCompassNeedle(float toValue) {
        // Animate the needle from its current rotation to the new value
        if (toValue - needleRotation > 180) {
            // A gap above 180: from 0 to 200 the remainder is 360 % 200 = 160, and the animation
            // runs from 0 to -160.
            float remainder = 360f % (toValue - needleRotation); 
            RotateAnimation a = new RotateAnimation(needleRotation, (remainder - needleRotation) * -1f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            a.setFillAfter(true);
            a.setDuration(600);
            
            compassNeedle.startAnimation(a);
        } else if (toValue - needleRotation < -180) {
            // A gap below -180: from 170 to -30 the start becomes -360 + 170 = -190, so the needle
            // turns 160 degrees to -30.
            RotateAnimation a = new RotateAnimation(-360f + needleRotation, toValue, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            a.setFillAfter(true);
            a.setDuration(600);
            
            compassNeedle.startAnimation(a);
        } else {
            // Gaps of 180 degrees or less animate directly from the current value to the target.
            RotateAnimation a = new RotateAnimation(needleRotation, toValue, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            a.setFillAfter(true);
            a.setDuration(600);
            
            compassNeedle.startAnimation(a);
        }
    }
    
    /**
     * Returns quietly before the map exists.
     */
    public void placeDotMarker(GeoPoint point) {
        if (mapView == null) return;
        
        // Same view creation and placement as placeArrowMarker, but the graphic and bearing are
        // left as they are.
        if (userMarker == null) {
            userMarker = new CompassArrowView(this);
            if (preferences == null) preferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            
            userMarker.pulseEnabled = markerAnimation;
        }
        MapView.LayoutParams mapParams = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT,
                point,
                MapView.LayoutParams.CENTER, 0, 0);// This allows the marker to move as the view moves
        
        userMarker.setLayoutParams(mapParams);
        
        try {
            mapView.addView(userMarker);
        } catch (Exception e) {
        }
    }
    
    /**
     * Delivers reverse-geocode text from the background task to the address view on the handler's
     * thread.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<OsmdroidCurrentPositionII> activityRef;

        private MessageHandler(OsmdroidCurrentPositionII activity) {
            this.activityRef = new WeakReference<OsmdroidCurrentPositionII>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            OsmdroidCurrentPositionII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // what 1 is the address message; results are dropped once the current task is
            // cancelled.
            if (message.what == 1 && activity.geocodeTask != null && !activity.geocodeTask.isCancelled()) {
                try {
                    activity.reverseGeocodedText = (String) message.obj;
                    activity.reverseGeocodedView.setVisibility(View.VISIBLE);
                    activity.reverseGeocodedView.setText(activity.reverseGeocodedText);
                } catch (Exception e) {
                    
                }
            }
        }
    }
    /**
     * Created by the listener on the first geocode and used as the target of result messages.
     */
    private MessageHandler geocodeHandler;

    /**
     * Looks up an address for one fix: first the platform Geocoder, then, on any failure, a web
     * geocoding request whose XML reply is searched for the first formatted address.
     */
    private static class ReverseGeocodeTask extends AsyncTask<Location, Void, Void> {
        // The web geocoding service.
        static String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/xml?latlng=";
        WeakReference<Context> contextRef;
        WeakReference<OsmdroidCurrentPositionII> activityRef;

        public ReverseGeocodeTask(Context context, OsmdroidCurrentPositionII activity) {
            this.contextRef = new WeakReference<Context>(context);
            this.activityRef = new WeakReference<OsmdroidCurrentPositionII>(activity);
        }

        @Override
        protected Void doInBackground(Location... locations) {
            // Both references must still hold a value to do any work.
            Context context = contextRef.get();
            if (context == null) return null;
            OsmdroidCurrentPositionII activity = activityRef.get();
            if (activity == null) return null;

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            Location gpsLocation = locations[0];
            List<Address> addresses;
            try {
                if (!Geocoder.isPresent()) {
                    throw new Exception("Geocoder backend not implemented here");
                }

                // Only one result is requested.
                addresses = geocoder.getFromLocation(
                        gpsLocation.getLatitude(),
                        gpsLocation.getLongitude(),
                        1);

                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String addressText;

                    // -1 means the address has no lines, so city and country are used instead.
                    if (address.getMaxAddressLineIndex() > -1) {
                        addressText = address.getAddressLine(0);
                    } else {
                        addressText = "";
                    }

                    // With no address line the text becomes "city, country", or ", country" when
                    // the locality is missing.
                    if (addressText == null || addressText.equals("")) {
                        String city = (address.getLocality() == null ? "" : address.getLocality()) + ", ";
                        String country = address.getCountryName() == null ? "" : address.getCountryName();
                        addressText = city + country;
                    }

                    // Removes leftover "null ," pieces and double separators.
                    addressText = addressText.replace("null ,", "");
                    addressText = addressText.replace(", ,", ",");

                    // Remove leading comma if present
                    if (addressText.charAt(0) == ',') {
                        // Drops a leading comma, so ", France" becomes " France".
                        addressText = addressText.replaceFirst(",", "");
                    }

                    // Shortens the country name in the final text.
                    addressText = addressText.replace("United States", "U.S.A.");

                    // A cancelled task sends nothing.
                    if (!isCancelled()) {
                        Message.obtain(activity.geocodeHandler, 1, addressText).sendToTarget();
                    }
                }
            } catch (Exception e) {
                // Any exception from the geocoder step, including a missing backend, falls through
                // to the web lookup.
                e.printStackTrace();
                String urlBeg = geocodeUrl;
                // Coordinates are appended as latitude,longitude to the query string.
                String mycoord = gpsLocation.getLatitude() + "," + gpsLocation.getLongitude();
                String path = urlBeg + mycoord + "&key=YOUR_API_KEY";
                URL retrievedPage;
                try {
                    retrievedPage = new URL(path);
                } catch (MalformedURLException e1) {
                    return null;
                }

                java.net.HttpURLConnection connection = null;
                InputStream is = null;

                try {
                    connection = (java.net.HttpURLConnection) retrievedPage.openConnection();
                    // Two-second connect and read timeouts bound the lookup.
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    // An https URL gets the pinned host check and the default SSL socket factory; an
                    // http URL is opened plain.
                    if (connection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) connection).setHostnameVerifier(new PinnedHostnameVerifier());
                        ((HttpsURLConnection) connection).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    }

                    // Connection problems land in the catch blocks below and end the lookup with
                    // no text.
                    connection.connect();
                    is = connection.getInputStream();

                    if (is != null) {
                        // The whole reply is read as UTF-8, one character at a time.
                        StringBuffer html = new StringBuffer();
                        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                        int c;
                        while ((c = reader.read()) != -1) {
                            html.append((char) c);
                        }
                        // 19 is the length of "<formatted_address>", so the substring starts right
                        // after that tag and ends at the first closing tag.
                        if (html.indexOf("<formatted_address>") != -1) {
                            int h = html.indexOf("<formatted_address>");
                            int j = html.indexOf("</formatted_address>");
                            String unit = html.substring(h + 19, j);
                            if (!isCancelled()) {
                                Message.obtain(activity.geocodeHandler, 1, unit).sendToTarget();
                            }
                        }
                        is.close();
                    }
                } catch (IOException e1) {
                    
                } catch (Exception e2) {
                    
                } finally {
                    // The connection and stream are closed whether or not an address was found.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {}
                    }
                }
            }

            return null;
        }
    }
}
