/*
 * Runs a full-screen osmdroid map that marks a fixed destination, follows the device's GPS fix and
 * shows the distance and bearing to the destination in a header line. The base map and any chart
 * overlays come from the map-layers context menu or from the saved map_pref preference; each
 * choice rebuilds the tile provider through applyTileSource, detaches earlier chart overlays and
 * may limit scrolling to a bounded area. Fixes go to LocationHandler, which moves the position
 * arrow or marker, rotates the map in heading-up mode and rewrites the header, while
 * onSensorChanged turns the compass and map when magnetic control is on. Touches restart a timer
 * that fades the control buttons out, and background tasks load saved waypoints and trails from
 * the local SQLite database onto the map. Much state is shared across these paths, notably
 * myLatitude/myLongitude, where 999 means no fix yet.
 */
package com.torlenex.android.polarisnavigation;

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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.view.animation.Interpolator;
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

import app.maps.tiles.SatelliteImageryProvider;
import app.maps.tiles.TileOverlayList;
import app.maps.tiles.ToporamaProvider;
import app.maps.tiles.LayeredTileProvider;
import app.maps.tiles.CycleOsmProvider;
import app.maps.tiles.UsgsTopoProvider;
import app.maps.tiles.WikimediaOsmProvider;
import app.maps.tiles.ArcGisTopoProvider;
import app.maps.tiles.LabelsOverlayProvider;
import app.maps.tiles.LabelsOverlayTileSource;
import app.maps.tiles.MapnikProvider;
import app.maps.tiles.Refreshable;
import app.maps.tiles.NoaaChartTileSource;
import app.maps.tiles.NoaaEncTileSource;
import app.maps.tiles.NatGeoSourceFactory;
import app.maps.tiles.NoaaChartSourceFactory;
import app.maps.tiles.NoaaEncSourceFactory;
import app.maps.tiles.NavChartSourceFactory;
import app.maps.tiles.NavChartTileSource;
import app.maps.tiles.LineOverlay;
import app.maps.tiles.MbTilesProvider;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Shows a waypoint on an osmdroid map together with the current position,
 * a compass and the map tools.
 */
public class OsmdroidViewWaypointII extends AppCompatActivity implements IRegisterReceiver, TrailDialogListener,
        SensorEventListener, FontSizeSlider.OnArrowVisibilityListener, TileOverlayList, Refreshable {

    /**
     * The osmdroid view that every overlay, marker, tile provider, child view and rotation
     * animation is attached to. It is looked up in onCreate, and most public helpers return early
     * while it is still null so that calls arriving during creation do nothing.
     */
    private MapView mapView;
    /**
     * Live overlay list of mapView, fetched in onCreate only after the saved base map and its
     * chart overlays have been set up; menu handlers therefore check it for null. Inserting at
     * index 0 puts a chart layer first in the list, so it is drawn before the markers, lines and
     * scale bar added later.
     */
    private List<Overlay> overlayList;
    private IMapController mapController;
    private TextView titleText, positionText, distanceText;
    /**
     * Most recently started trail loader. When several trails are restored after recreation, each
     * loop pass overwrites this field, so onDestroy cancels only the last one started.
     */
    private TrailLoadTask myTask;
    /**
     * The open trail picker, if any. Its closed flag is set before a new picker replaces it and in
     * onDestroy, and its dismiss listener clears this reference.
     */
    private AddTrailDialog2 mDialog;
    /**
     * myPosition is the origin for measuring and is replaced with each fix; mapCenter is read back
     * from the view before every measurement; targetPoint is where the map is first centred, taken
     * from the intent's destination or from the saved view centre after recreation.
     */
    private GeoPoint myPosition, mapCenter, targetPoint;
    /**
     * One of degrees, degmin, degminsec, utm, mgrs or osgr. The popup menu writes it and
     * formatCoordinates reads it; a value outside that set makes formatCoordinates return an empty
     * string.
     */
    private String coordinateFormat = "degrees";
    private SharedPreferences prefs;
    private Marker positionMarker;
    /**
     * Saved-waypoint markers added by MarkerLoadTask. showHideMarkers toggles their enabled state
     * instead of removing them, and only starts a new load while this list is empty.
     */
    private ArrayList<Marker> markers;
    private MarkerLoadTask markerLoadTask;
    private LocationManager locationManager;
    private LocationHandler locationListener;
    private Location lastLocation;
    /**
     * 999 is the no-fix value for both coordinates. A real latitude or longitude can never reach
     * it, so every consumer tests against 999 before drawing, measuring or recentring.
     */
    private double myLatitude = 999;
    private double myLongitude = 999;
    /**
     * Copy of the latest fix, written by LocationHandler together with myLatitude and myLongitude.
     */
    private double lastLatitude, lastLongitude;
    /**
     * Minimum time in milliseconds between GPS updates, parsed in onResume from the
     * gps_sampling_frequency_pref text preference, default 1000.
     */
    private int sampleFrequency = 0;
    private LinearCompassView compass;
    private CompassArrowView arrowOverlay;
    private Marker compassMarker;
    private ImageView reticuleView;
    private Drawable arrowDrawable;
    private View compassNeedle;
    /**
     * Times from elapsedRealtime of the last two ACTION_DOWN events; their difference decides
     * whether a new tap restarts the control-hiding timer.
     */
    private long previousTouchTime = 0;
    private long touchTime = 0;
    private Handler handler;
    private AlphaAnimation fadeOutAnim, fadeInAnim;
    /**
     * Coordinates of the latest and the previous ACTION_MOVE events; handleTouch compares them to
     * detect a drag of more than 4 pixels on either axis.
     */
    private float touchX = 0, touchY = 0, previousTouchX = -99999f, previousTouchY = -99999f;
    private Display display;
    /**
     * U.S. selects miles and S.I. selects kilometres; every unit switch in this class treats any
     * other value, such as Nautical, as nautical miles.
     */
    private String unitPref = "U.S.";
    private org.osmdroid.views.overlay.ScaleBarOverlay scaleBar;
    /**
     * Pending fade-out task posted on handler. handleTouch removes the queued one before posting a
     * replacement, so touches do not pile up several hides.
     */
    private Runnable hideControlsRunnable;
    /**
     * Names of trails currently drawn, saved in onSaveInstanceState so that TrailLoadTask can
     * redraw each one after recreation; set to null by onTrailsRemoved.
     */
    private ArrayList<String> trailNames;
    private AlphaAnimation slowFadeOutAnim, slowFadeInAnim;
    private boolean usingMbTiles = false;
    /**
     * bearing is the GPS course in degrees from the latest fix; lastBearing keeps the course of
     * the last fix that reported one.
     */
    private float lastBearing = 0, bearing = 0;
    /**
     * Bounds are given as north, east, south, west. They limit scrolling on the canada_toporama
     * map and decide whether the fix lies on it; a no-fix point with latitude 999 always falls
     * outside.
     */
    private final org.osmdroid.util.BoundingBox canadaBounds = new org.osmdroid.util.BoundingBox(85.029282, -14.00000, 33.797408, -179.90000);
    private final org.osmdroid.util.BoundingBox europeBounds = new org.osmdroid.util.BoundingBox(70.680575, 45.00000, 36.586127, -10.473632);
    /**
     * Holds the previously chosen bounded map (canada_toporama or europe_map) or an empty string.
     * Menu handlers use it to recentre on the fix when leaving a bounded map that did not contain
     * the fix, then reset it.
     */
    private String mapSelection = "openstreetmap";
    /**
     * When true, sensor events drive the compass and map rotation and LocationHandler only moves
     * the position graphic; when false, the GPS course is used instead.
     */
    private boolean magneticControl = false;
    private boolean autoCenter = false;
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;
    private float[] gravity, geomagnetic;
    /**
     * Slot 1 holds the newest heading and slot 0 the previous one, copied after each processed
     * sensor event. The rotation-vector path stores degrees here while the accelerometer path
     * stores radians.
     */
    private Float[] azimuth = new Float[2];
    private Sensor rotationSensor;
    private boolean rotationSensorActive = false;
    /**
     * Latest TYPE_ROTATION_VECTOR values, replaced by a copy of each such event's values.
     */
    private float[] rotationVector = new float[5];
    /**
     * Weight of each new reading in lowPass: 0.09 moves the filtered value 9 percent of the way
     * toward every new sample, trading lag for steadiness.
     */
    private float smoothingFactor = 0.09f;
    /**
     * trueheading adds the magnetic declination to the sensor heading once a fix exists; any other
     * value, or no fix yet, leaves the magnetic heading unchanged.
     */
    private String headingMode = "trueheading";
    /**
     * Magnetic declination in whole degrees, computed once per activity from the first fix that
     * also has an altitude.
     */
    private float declination = 0f;
    private boolean declinationComputed = false;
    private GeomagneticField geoField;
    private boolean hasMagnetometer = false;
    /**
     * Stays -999 until a fix arrives; the declination is not computed before a real altitude is
     * known.
     */
    private int altitude = -999;
    /**
     * 0 keeps the map north up and draws the position with arrowOverlay; 1 rotates the map to the
     * heading and draws the position with compassMarker. Persisted as map_orientation.
     */
    private int mapOrientation = 0;
    /**
     * Current needle rotation in degrees, used as the start angle by rotateCompassNeedle.
     */
    private float compassRotation = 0;
    /**
     * elapsedRealtime of the last sensor-driven map rotation; new rotations start only when more
     * than 1500 ms have passed.
     */
    private long lastRotateTime;
    /**
     * handleTouch sets this true right after fading the controls in, and ControlsHideTask sets it
     * false after fading them out; while true, lifting a finger restarts the hide delay.
     */
    private boolean controlsHidden = false;
    private boolean compassVisible = true;
    /**
     * 1 shows the reticule, centre-to-fix line and distance report of the measuring tool; 0 hides
     * them. Persisted as tool_set and reread in onResume.
     */
    private int toolSet = 0; //Measuring tool
    /**
     * Two points reused by updateMeasurement: the map centre followed by the fix.
     */
    private ArrayList<GeoPoint> routePoints;
    private LineOverlay measureOverlay;
    private org.osmdroid.views.overlay.TilesOverlay operationalOverlay;
    private org.osmdroid.views.overlay.TilesOverlay noaaOverlay;
    private org.osmdroid.views.overlay.TilesOverlay satelliteOverlay;
    private RelativeLayout progressOverlay;
    /**
     * Tile overlay lists stored through the TileOverlayList callbacks and handed back unchanged by
     * getPendingOverlays and getOverlays.
     */
    private ArrayList<org.osmdroid.views.overlay.TilesOverlay> primaryOverlays;
    private ArrayList<org.osmdroid.views.overlay.TilesOverlay> secondaryOverlays;
    private NumberFormat numberFormat;
    /**
     * controlViews lists the eight buttons and holders that fade together; compassViews lists the
     * compass, its background and its bevel, with the compass first so animateControls can skip it
     * by index.
     */
    private View[] controlViews, compassViews;
    private boolean initialCenterPending = true; // ensures auto-center happens at least once on fresh load
    /**
     * LocationHandler stamps this at the end of every call, and its 600 ms gate compares the
     * current time against it.
     */
    private long lastLocationUpdate = 0; // time stamp of the last handled location update
    private boolean markerAnimation = true; // pulse animation of the position marker
    /**
     * Stay 999 when the intent has no coordinates; the header's distance and bearing are measured
     * from the fix to this point.
     */
    private double destLatitude = 999, destLongitude = 999; // waypoint navigation targets
    private String waypointName = "";
    private boolean compassLayoutFixed = false; // position text layout params are applied once

    /**
     * Animates the view to the last fix. It does nothing before mapView exists or while either
     * coordinate still holds the no-fix value 999.
     */
    public void centerMap(View v) {
        if (mapView == null) {
            return;
        }
        if (myLatitude == 999 || myLongitude == 999) {
            return;
        }
        GeoPoint location = new GeoPoint(myLatitude, myLongitude);
        mapView.getController().animateTo(location);
    }

    /**
     * Sees every touch before any child view, so any gesture anywhere restarts the control-hiding
     * timer, and refreshes the measuring line during drags so it follows the panned centre. The
     * event is then passed on unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        this.handleTouch(ev);
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            updateMeasurement();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Toggles the screen-rotation lock, using the button's tag as the current mode. Locking picks
     * the orientation the display shows now so the screen does not flip: portrait for rotations 0
     * and 180, landscape for 90 and reverse landscape for 270. Unlocking returns to sensor
     * orientation. The button gives a 40 ms vibration first.
     */
    public void handleRotation(View v) {
        Vibrator vibes = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        vibes.vibrate(40);
        ImageView rotImage = (ImageView) v;
        String rotString = (String) rotImage.getTag();
        int screenOrientation = display.getRotation();

        // Collapses the four display rotations into two families: 0 for rotations 0 and 180, 90
        // for rotations 90 and 270.
        int orientation = 90;
        if (screenOrientation == Surface.ROTATION_0 || screenOrientation == Surface.ROTATION_180) {
            orientation = 0;
        }

        switch (orientation) {
            case 0:
                if (rotString.equals("allow_rotation")) {
                    rotImage.setTag("dont_allow_rotation");
                    rotImage.setImageResource(R.drawable.dont_rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    rotImage.setTag("allow_rotation");
                    rotImage.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
            case 90:
                if (rotString.equals("allow_rotation")) {
                    rotImage.setTag("dont_allow_rotation");
                    rotImage.setImageResource(R.drawable.dont_rotate_screen);
                    // Rotation 90 locks to landscape; the only other value reaching here is 270,
                    // which locks to reverse landscape.
                    if (screenOrientation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                } else {
                    rotImage.setTag("allow_rotation");
                    rotImage.setImageResource(R.drawable.rotate_screen);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the base map picked from the map-layers context menu. Most cases share one order:
     * build the source, rebuild the provider with applyTileSource, let MapTileHelper add its
     * layers for that menu id, scroll by one pixel, persist map_pref, set the attribution text,
     * detach the three chart overlays and, when the previous map was bounded and did not contain
     * the fix, recentre on the fix. mapSelection is then cleared unless the new map is bounded
     * itself.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Attribution label that every map case rewrites.
        TextView credits = (TextView) this.findViewById(R.id.credits);
        switch (item.getItemId()) {
            case R.id.openstreetmap:
                usingMbTiles = false;
                // The source is created twice: one instance goes into the provider built by
                // applyTileSource and a second one is handed to mapView.setTileSource.
                MapnikProvider mnprovider = new MapnikProvider(this);
                applyTileSource(mnprovider.createSource());
                mapView.setTileSource(mnprovider.createSource());
                MapTileHelper.addMapOverlays(R.id.openstreetmap, mapView, this);
                // Removes any scroll limit left by a bounded map such as canada_toporama.
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1,1);
                prefs.edit().putString("map_pref", "openstreetmap").commit();
                credits.setText("© OpenStreetMap contributors");
                // Chart overlays from an earlier selection are removed from the list and detached
                // from the view before their references are cleared, so none of them keeps drawing
                // over the new base map.
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                GeoPoint osmPoint = new GeoPoint(myLatitude, myLongitude);
                // Precedence groups this as: fix known and ((came from canada_toporama and fix
                // outside canadaBounds) or (came from europe_map and fix outside europeBounds)).
                // Only then does the view jump to the fix; otherwise the current centre is kept.
                if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(osmPoint)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(osmPoint))))) {
                    mapView.getController().setCenter(osmPoint);
                }
                // An unbounded map clears the record of the last bounded one, so later selections
                // do not recentre.
                mapSelection = "";
                break;
            case R.id.worldatlas:
                usingMbTiles = false;
                WikimediaOsmProvider topoOsmprovider = new WikimediaOsmProvider(this);
                applyTileSource(topoOsmprovider.createSource());
                mapView.setTileSource(topoOsmprovider.createSource());
                MapTileHelper.addMapOverlays(R.id.worldatlas, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1,1);
                prefs.edit().putString("map_pref", "worldatlas").commit();
                credits.setText("© Openstreetmap contributors, ESRI");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                GeoPoint atlasPoint = new GeoPoint(myLatitude, myLongitude);
                if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(atlasPoint)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(atlasPoint))))) {
                    mapView.getController().setCenter(atlasPoint);
                }
                mapSelection = "";
                break;

            case R.id.cycle:
                usingMbTiles = false;
                // Same flow as the openstreetmap case; only the source, the persisted name cycle
                // and the attribution differ.
                ArcGisTopoProvider topoOArcprovider = new ArcGisTopoProvider(this, "CycleMap");
                applyTileSource(topoOArcprovider.createSource());
                mapView.setTileSource(topoOArcprovider.createSource());
                MapTileHelper.addMapOverlays(R.id.cycle, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1,1);
                prefs.edit().putString("map_pref", "cycle").commit();
                credits.setText("© OpenStreetMap contributors");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                GeoPoint point = new GeoPoint(myLatitude, myLongitude);
                if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(point)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(point))))) {
                    mapView.getController().setCenter(point);
                }
                mapSelection = "";
                break;
            case R.id.usgstopo:
                usingMbTiles = false;
                mapView.setScrollableAreaLimitDouble(null);
                // The boolean argument separates this map from the usgstopoimagery case below,
                // which passes true; the rest of the flow matches the other base maps.
                UsgsTopoProvider topoUsgsprovider = new UsgsTopoProvider(this, false);
                applyTileSource(topoUsgsprovider.createSource());
                mapView.setTileSource(topoUsgsprovider.createSource());
                MapTileHelper.addMapOverlays(R.id.usgstopo, mapView, this);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "usgstopo").commit();
                credits.setText("© USGS: The National Map");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                GeoPoint mypoint3 = new GeoPoint(myLatitude, myLongitude);
                if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(mypoint3)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(mypoint3))))) {
                    mapView.getController().setCenter(mypoint3);
                }
                mapSelection = "";
                break;

            case R.id.usgstopoimagery:
                usingMbTiles = false;
                mapView.setScrollableAreaLimitDouble(null);
                UsgsTopoProvider topoUsgsImageryprovider = new UsgsTopoProvider(this, true);
                applyTileSource(topoUsgsImageryprovider.createSource());
                mapView.setTileSource(topoUsgsImageryprovider.createSource());
                MapTileHelper.addMapOverlays(R.id.usgstopoimagery, mapView, this);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "usgstopoimagery").commit();
                credits.setText("© USGS: The National Map");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                GeoPoint mypoint5 = new GeoPoint(myLatitude, myLongitude);
                if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(mypoint5)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(mypoint5))))) {
                    mapView.getController().setCenter(mypoint5);
                }
                mapSelection = "";
                break;
            // Offline archives replace the whole provider: loadMbTiles opens the first readable
            // .mbtiles file in the app's external mbtiles folder and adjusts zoom and centre to
            // it, or shows an error dialog. The map_pref is written before loading, so mbtiles
            // stays the saved choice even when loading fails.
            case R.id.mb_tiles:
                prefs.edit().putString("map_pref", "mbtiles").commit();
                usingMbTiles = true;
                GeoPoint mapPoint = new GeoPoint(myLatitude, myLongitude);
                mapView.setScrollableAreaLimitDouble(null);
                loadMbTiles(mapPoint);
                // Helper layers and the chart cleanup below run whether or not loadMbTiles
                // succeeded, since its result is not checked.
                MapTileHelper.addMapOverlays(R.id.mb_tiles, mapView, this);
                mapView.invalidate();
                mapView.getController().scrollBy(1,1);
                credits.setText("© OpenStreetMap contributors");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                mapSelection = "";
                break;

            // The chart layer is added as a tile overlay above the current base map instead of
            // replacing it, so previous chart overlays are removed first and the new one goes in
            // at index 0.
            case R.id.operational_charts:
                usingMbTiles = false;
                mapView.getController().scrollBy(1,1);
                prefs.edit().putString("map_pref", "operational_charts").commit();
                credits.setText("© ESRI, NOAA, USGS");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                MapTileHelper.addMapOverlays(R.id.operational_charts, mapView, this);
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                NavChartSourceFactory operationalChartsFactory = new NavChartSourceFactory(this, "World Operational Charts");
                NavChartTileSource operationalChartsSource = operationalChartsFactory.create();
                MapTileProviderBasic operationalChartsProvider = new MapTileProviderBasic(this, operationalChartsSource);
                operationalOverlay = new org.osmdroid.views.overlay.TilesOverlay(operationalChartsProvider, this);
                // A loading background of 0 leaves tiles that have not arrived yet transparent, so
                // the base map shows through while the chart loads.
                operationalOverlay.setLoadingBackgroundColor(0);
                overlayList.add(0, operationalOverlay);
                mapView.setScrollableAreaLimitDouble(null);
                // This bounded-map test has no fix guard; when it holds, the base reverts to the
                // standard source, the view recentres on the fix only if one is known, and
                // mapSelection is cleared. When it does not hold, mapSelection keeps its value.
                if ((mapSelection.equals("canada_toporama") && (!canadaBounds.contains(myLatitude, myLongitude)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(myLatitude, myLongitude))))) {
                    MapnikProvider mnprovider2 = new MapnikProvider(this);
                    applyTileSource(mnprovider2.createSource());
                    mapView.setTileSource(mnprovider2.createSource());
                    if (myLatitude != 999 && myLongitude != 999) mapView.getController().setCenter(new GeoPoint(myLatitude, myLongitude));
                    mapSelection = "";
                }
                break;

            case R.id.nasasatellite:
                usingMbTiles = false;
                // Satellite imagery as the base, with a separate labels tile overlay kept in
                // satelliteOverlay. The labels layer is built only when overlayList exists, and
                // satelliteOverlay is not cleared afterwards like the other two chart fields.
                SatelliteImageryProvider satelliteProvider = new SatelliteImageryProvider(this);
                applyTileSource(satelliteProvider.createSource());
                mapView.setTileSource(satelliteProvider.createSource());
                MapTileHelper.addMapOverlays(R.id.nasasatellite, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "nasasatellite").commit();
                credits.setText("© US Government - NASA, ESRI");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                    /* Labels */
                    LabelsOverlayProvider labelsOverlayProvider = new LabelsOverlayProvider(this);
                    LabelsOverlayTileSource tilesource = labelsOverlayProvider.createSource();
                    MapTileProviderBasic labelsProvider = new MapTileProviderBasic(this, tilesource);
                    satelliteOverlay = new org.osmdroid.views.overlay.TilesOverlay(labelsProvider, this);
                    satelliteOverlay.setLoadingBackgroundColor(0);
                    overlayList.add(0, satelliteOverlay);
                }
                operationalOverlay = null;
                noaaOverlay = null;
                GeoPoint mypoint = new GeoPoint(myLatitude, myLongitude);
                if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(mypoint)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(mypoint))))) {
                    mapView.getController().setCenter(mypoint);
                }
                mapSelection = "";
                break;
            case R.id.nat_geo:
                usingMbTiles = false;
                NatGeoSourceFactory natGeoFactory = new NatGeoSourceFactory(this);
                applyTileSource(natGeoFactory.create());
                mapView.setTileSource(natGeoFactory.create());
                MapTileHelper.addMapOverlays(R.id.nat_geo, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "nat_geo").commit();
                credits.setText("© National Geographic");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                GeoPoint mypoint6 = new GeoPoint(myLatitude, myLongitude);
                if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(mypoint6)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(mypoint6))))) {
                    mapView.getController().setCenter(mypoint6);
                }
                mapSelection = "";
                break;
            // Besides installing the raster chart overlay, this choice turns
            // marine_navigation_pref on. It ends by showing the raster-chart warning dialog over
            // the map.
            case R.id.noaa_nautical_charts:
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("marine_navigation_pref", true).commit();
                usingMbTiles = false;
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
                credits.setText("© ESRI, NOAA, USGS");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                // The chart overlay goes in at index 0 after the old ones were removed, drawn
                // above the unchanged base source.
                NoaaChartTileSource noaaChartSource = new NoaaChartSourceFactory(this, "NOAA_Charts").create();
                MapTileProviderBasic noaaProvider = new MapTileProviderBasic(this, noaaChartSource);
                noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(noaaProvider, this);
                noaaOverlay.setLoadingBackgroundColor(0);
                overlayList.add(0, noaaOverlay);
                MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts, mapView, this);
                GeoPoint mypoint2 = new GeoPoint(myLatitude, myLongitude);
                if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(mypoint2)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(mypoint2))))) {
                    mapView.getController().setCenter(mypoint2);
                }
                mapSelection = "";
                NoaaWarningDialog.showRasterWarningWithCallback(this, mapView, R.string.noaa_raster_warning);
                break;
            // The ENC chart path is shared with the Refreshable callback, so refresh() performs
            // the whole switch.
            case R.id.noaa_nautical_charts_enc:
                refresh();
                break;
            // Bounded map. If the fix lies outside canadaBounds, including the no-fix value 999,
            // the view moves to a fixed point inside them and a dialog says the position is not on
            // this map. Zoom is then kept within 1 to 17, and the scroll limit is applied last,
            // after all recentring.
            case R.id.canada_toporama:
                usingMbTiles = false;
                mapView.setScrollableAreaLimitDouble(null);
                ToporamaProvider toporamaProvider = new ToporamaProvider(this);
                applyTileSource(toporamaProvider.createSource());
                mapView.setTileSource(toporamaProvider.createSource());
                MapTileHelper.addMapOverlays(R.id.canada_toporama, mapView, this);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "canada_toporama").commit();
                credits.setText("© Canadian Government, Toporama");
                if (overlayList != null) {
                    if (noaaOverlay != null) {
                        overlayList.remove(noaaOverlay);
                        noaaOverlay.onDetach(mapView);
                    }
                    if (operationalOverlay != null) {
                        overlayList.remove(operationalOverlay);
                        operationalOverlay.onDetach(mapView);
                    }
                    if (satelliteOverlay != null) {
                        overlayList.remove(satelliteOverlay);
                        satelliteOverlay.onDetach(mapView);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                satelliteOverlay = null;
                if (!canadaBounds.contains(myLatitude, myLongitude)) {
                    mapView.getController().setCenter(new GeoPoint(43.625544, -79.387391));
                    showNotOnMapDialog();
                }
                // Example: zoom 18 is reset to 16 and zoom 0.5 is reset to 3; values from 1 to 17
                // pass unchanged.
                if (mapView.getZoomLevelDouble() > 17) {
                    mapView.getController().setZoom(16.0);
                }
                if (mapView.getZoomLevelDouble() < 1) {
                    mapView.getController().setZoom(3.0);
                }
                // Only relevant when coming from europe_map: a fix inside Canada becomes the
                // centre.
                if ((mapSelection.equals("europe_map") && canadaBounds.contains(myLatitude, myLongitude))) {
                    mapView.getController().setCenter(new GeoPoint(myLatitude, myLongitude));
                }
                mapSelection = "canada_toporama";
                mapView.setScrollableAreaLimitDouble(canadaBounds);
                break;

            // setHikeBikeMap handles the source, preference, attribution and chart cleanup; this
            // case adds only the helper layers and the bounded-map recentre.
            case R.id.hikebike:
                mapView.setScrollableAreaLimitDouble(null);
                setHikeBikeMap(credits);
                MapTileHelper.addMapOverlays(R.id.hikebike, mapView, this);
                GeoPoint mypoint4 = new GeoPoint(myLatitude, myLongitude);

                if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(mypoint4)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(mypoint4))))) {
                    mapView.getController().setCenter(mypoint4);
                }
                mapSelection = "";
                break;
            // Offers maps stored on external storage: MapChooserDialog receives the fix and the
            // destination as two waypoints. When no map files exist, the user may open
            // MapDownloader, which also finishes this activity.
            case R.id.downloadedmaps:
                String state = Environment.getExternalStorageState();
                // Requires mounted external storage; otherwise only an informational dialog
                // appears and the map stays as it is.
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    Waypoint waypoint = new Waypoint(waypointName, destLatitude, destLongitude);
                    Waypoint mHere = new Waypoint(this.getString(R.string.current_position), myLatitude, myLongitude);
                    Waypoint[] wpArray = new Waypoint[]{mHere, waypoint};
                    MapChooserDialog mcDialog = new MapChooserDialog(this, 5, wpArray, null, null);
                    boolean hasMapFiles = mcDialog.loadMapFiles();
                    if (hasMapFiles) {
                        mcDialog.setUpList();
                        mcDialog.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(R.string.there_are_no_maps);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                Intent i = new Intent(OsmdroidViewWaypointII.this,
                                        MapDownloader.class);
                                startActivity(i);
                                finish();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.sd_card_required_for_download);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                        }
                    });
                    builder.show();
                }
                break;
            // Hands the same state to ViewWaypointII, records googlemap as the saved map and
            // finishes this activity so only one map screen stays on the stack.
            case R.id.googlemap:
                Intent intent = new Intent(this, ViewWaypointII.class);
                Bundle waypointbundle = new Bundle();
                // Zoom handed over is the current zoom plus getDensityScale, truncated: zoom 13.6
                // on a screen of density 2.75 gives (int)(13.6 + 2) = 15.
                int zoomLevel = (int) (mapView.getZoomLevelDouble() + getDensityScale());
                waypointbundle.putInt("zoom_level", zoomLevel);
                waypointbundle.putBoolean("autoCenterOn", autoCenter);
                waypointbundle.putDouble("myLat", myLatitude);
                waypointbundle.putDouble("myLng", myLongitude);
                waypointbundle.putDouble("latitude", destLatitude);
                waypointbundle.putDouble("longitude", destLongitude);
                waypointbundle.putString("name", waypointName);
                intent.putExtras(waypointbundle);
                prefs.edit().putString("map_pref", "googlemap").commit();
                startActivity(intent);
                finish();
                break;
        }
        // Every selection, handled or not, still returns the superclass result.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // osmdroid configuration
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.torlenex.android.polarisnavigation");

        // Needed this early for the language; the same SharedPreferences object serves every
        // handler in this class.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply user-chosen language before inflating any UI
        String langPref = prefs.getString("language_pref", "system");
        // Language is applied before setContentView so the inflated views use the chosen locale.
        new LanguageSetter(this).setLanguage(langPref);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.setNavigationBarColor(Color.BLACK);
        }

        // The security provider update is attempted on each creation; any failure is ignored and
        // the map still loads.
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (Exception e) {
        }

        // Zoom 13 applies unless the intent or saved state supply another value.
        double zoom_level = 13;
        Bundle extras = getIntent().getExtras();

        // Missing intent coordinates read as 999, the no-fix value. Without any extras, myPosition
        // and targetPoint share one fixed default point while myLatitude and myLongitude stay 999.
        if (extras != null) {
            myLatitude = extras.getDouble("myLat", 999);
            myLongitude = extras.getDouble("myLng", 999);
            destLatitude = extras.getDouble("latitude", 999);
            destLongitude = extras.getDouble("longitude", 999);
            waypointName = extras.getString("name", "");

            autoCenter = extras.getBoolean("autoCenterOn", false);
            myPosition = new GeoPoint(myLatitude, myLongitude);
            // The intent carries the zoom as an int while the saved state below stores it as a
            // double.
            zoom_level = extras.getInt("zoom_level", 13);
            targetPoint = new GeoPoint(destLatitude, destLongitude);
        } else {
            targetPoint = myPosition = new GeoPoint(33, -106);
        }

        // Restore state if the activity is being recreated (e.g. orientation change)
        if (savedInstanceState != null) {
            // Saved state overrides the intent: zoom, auto-centre, the MBTiles flag, the last fix
            // and the visible centre, which becomes targetPoint so the view reopens where it was
            // before recreation.
            zoom_level = savedInstanceState.getDouble("zoom_level", 13);
            autoCenter = savedInstanceState.getBoolean("autoCenterOn", false);
            usingMbTiles = savedInstanceState.getBoolean("usingMbTiles");

            double centerLat = savedInstanceState.getDouble("centerLat");
            double centerLng = savedInstanceState.getDouble("centerLng");
            // Restore last known GPS fix
            myLatitude = savedInstanceState.getDouble("myLatitude", 999);
            myLongitude = savedInstanceState.getDouble("myLongitude", 999);
            if (myLatitude != 999 && myLongitude != 999) {
                myPosition = new GeoPoint(myLatitude, myLongitude);
            }

            targetPoint = new GeoPoint(centerLat, centerLng);
            // A null map selection from an older bundle is normalised to empty, since later code
            // calls equals on it.
            mapSelection = savedInstanceState.getString("lastMapSelection");
            if (mapSelection == null) {
                mapSelection = "";
            }
        }

        // Result code 2 is reported to the caller unless something sets another result before
        // finishing.
        setResult(2);
        // The platform requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.osmdroid_view_waypoint_2);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // LocationHandler holds only a weak reference to this activity; it is registered for GPS
        // in onResume and removed in onPause.
        locationListener = new LocationHandler(this);
        this.mapView = (MapView) this.findViewById(R.id.mapview);
        positionText = (TextView) this.findViewById(R.id.waypoint_position);
        routePoints = new ArrayList<>(2);
        // Persisted settings are read before the handlers are wired so every switch starts from
        // the saved state; onResume reads several of them again.
        mapOrientation = prefs.getInt("map_orientation", 0);
        toolSet = prefs.getInt("tool_set", 0);
        magneticControl = prefs.getBoolean("magnetic_map_control", false);
        unitPref = prefs.getString("unit_pref", "U.S.");
        markers = new ArrayList<>();
        distanceText = (TextView) findViewById(R.id.distance_report);
        compassNeedle = findViewById(R.id.compass_needle);

        reticuleView = (ImageView) findViewById(R.id.reticule);
        compass = (LinearCompassView) findViewById(R.id.linear_compass);
        // Compass views fade as a group in animateControls; the compass itself must stay at index
        // 0 for the partial fade to skip it.
        compassViews = new View[3];
        compassViews[0] = compass;
        compassViews[1] = findViewById(R.id.linear_compass_background);
        compassViews[2] = findViewById(R.id.linear_compass_bevel);

        final View mapLayersButton = findViewById(R.id.map_layers_button);
        View settingsButton = findViewById(R.id.settings_icon);
        View gpsButton = findViewById(R.id.gps_button);
        View zoomLayout = findViewById(R.id.zoom_holder);
        ImageView rotationControl = (ImageView) this.findViewById(R.id.rotation_control);
        View markerButton = this.findViewById(R.id.show_hide_markers_button);
        View trailsButton = this.findViewById(R.id.add_trails_button);
        View radioButtonHolder = this.findViewById(R.id.radio_buttons_holder);

        // showControls animates each of these eight views without a null check, so every id must
        // exist in the layout.
        this.controlViews = new View[8];
        this.controlViews[0] = mapLayersButton;
        this.controlViews[1] = settingsButton;
        this.controlViews[2] = gpsButton;
        this.controlViews[3] = zoomLayout;
        this.controlViews[4] = rotationControl;
        this.controlViews[5] = markerButton;
        this.controlViews[6] = trailsButton;
        this.controlViews[7] = radioButtonHolder;

        // A normal click opens the context menu as well as a long press, so map choice always
        // flows through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(mapLayersButton);
        mapLayersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapLayersButton.showContextMenu();

            }

        });

        // Distances show at least three decimals, e.g. 1.2 km prints as 1.200 km in an English
        // locale.
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(3);

        handler = new Handler();
        // Quick 600 ms fades with fillAfter, so faded-out controls stay transparent once the
        // animation ends; these shared instances are used by showControls and ControlsHideTask.
        fadeOutAnim = new AlphaAnimation(1, 0);
        fadeOutAnim.setFillAfter(true);
        fadeOutAnim.setDuration(600);
        fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setFillAfter(true);
        fadeInAnim.setDuration(600);
        display = getWindowManager().getDefaultDisplay();
        TextView credits = (TextView) this.findViewById(R.id.credits);
        // Slow 3000 ms fades prepared alongside the quick ones.
        slowFadeOutAnim = new AlphaAnimation(1, 0);
        slowFadeOutAnim.setDuration(3000);
        slowFadeOutAnim.setFillAfter(true);
        slowFadeInAnim = new AlphaAnimation(0, 1);
        slowFadeInAnim.setDuration(3000);
        slowFadeInAnim.setFillAfter(true);

        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        // Persisted preference for marker animation pulsing
        markerAnimation = prefs.getBoolean("marker_animation_pref", true);
        // Restores the saved base map. Each branch starts from the standard source installed just
        // before, so openstreetmap or an unknown name simply keeps it.
        String mapChoice = prefs.getString("map_pref", "openstreetmap");

        /*  ***************        INITIATE MAP IN VIEW    ***************    */
        MapnikProvider mnProvider = new MapnikProvider(this);
        // Installing the standard source first gives the view a working provider before any saved
        // choice replaces it or adds overlays on top.
        applyTileSource(mnProvider.createSource());
        mapView.setTileSource(mnProvider.createSource());

        if (mapChoice.equals("worldatlas")) {
            WikimediaOsmProvider topoOsmprovider = new WikimediaOsmProvider(this);
            applyTileSource(topoOsmprovider.createSource());
            mapView.setTileSource(topoOsmprovider.createSource());
            MapTileHelper.addMapOverlays(R.id.worldatlas, mapView, this);

        } else if (mapChoice.equals("cycle")) {
            ArcGisTopoProvider topoOArcprovider = new ArcGisTopoProvider(this, "CycleMap");
            applyTileSource(topoOArcprovider.createSource());
            mapView.setTileSource(topoOArcprovider.createSource());
            MapTileHelper.addMapOverlays(R.id.cycle, mapView, this);

        } else if (mapChoice.equals("nasasatellite")) {
            // Unlike the menu path, overlays are added straight to mapView.getOverlays() here,
            // since overlayList is only fetched further down in onCreate.
            SatelliteImageryProvider satelliteProvider = new SatelliteImageryProvider(this);
            applyTileSource(satelliteProvider.createSource());
            mapView.setTileSource(satelliteProvider.createSource());
            /* Labels */
            LabelsOverlayProvider labelsOverlayProvider = new LabelsOverlayProvider(this);
            LabelsOverlayTileSource tilesource = labelsOverlayProvider.createSource();
            MapTileProviderBasic labelsProvider = new MapTileProviderBasic(this, tilesource);
            satelliteOverlay = new org.osmdroid.views.overlay.TilesOverlay(labelsProvider, this);
            satelliteOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, satelliteOverlay);
            MapTileHelper.addMapOverlays(R.id.nasasatellite, mapView, this);
            credits.setText("© US Government - NASA");

        } else if (mapChoice.equals("usgstopo")) {
            UsgsTopoProvider topoUsgsprovider = new UsgsTopoProvider(this, false);
            applyTileSource(topoUsgsprovider.createSource());
            mapView.setTileSource(topoUsgsprovider.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopo, mapView, this);
            credits.setText("© USGS: The National Map");

        } else if (mapChoice.equals("usgstopoimagery")) {
            UsgsTopoProvider topoUsgsprovider = new UsgsTopoProvider(this, true);
            applyTileSource(topoUsgsprovider.createSource());
            mapView.setTileSource(topoUsgsprovider.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopoimagery, mapView, this);
            credits.setText("© USGS: The National Map");
        } else if (mapChoice.equals("noaa_nautical_charts")) {
            NoaaChartTileSource noaaChartSource = new NoaaChartSourceFactory(this, "NOAA_Charts").create();
            MapTileProviderBasic noaaProvider = new MapTileProviderBasic(this, noaaChartSource);
            noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(noaaProvider, this);
            noaaOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, noaaOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts, mapView, this);
            credits.setText("ESRI, NOAA, USGS");
        } else if (mapChoice.equals("operational_charts")) {
            // Only the chart overlay is added; the base keeps the standard source.
            NavChartSourceFactory operationalChartsFactory = new NavChartSourceFactory(this, "World Operational Charts");
            NavChartTileSource operationalChartsSource = operationalChartsFactory.create();
            MapTileProviderBasic operationalChartsProvider = new MapTileProviderBasic(this, operationalChartsSource);
            operationalOverlay = new org.osmdroid.views.overlay.TilesOverlay(operationalChartsProvider, this);
            operationalOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, operationalOverlay);
        } else if (mapChoice.equals("mbtiles")) {
            // Only the flag is set here; loadMbTiles runs after the map is centred so it can
            // compare that centre with the archive's bounds.
            usingMbTiles = true;
        } else if (mapChoice.equals("hikebike")) {
            setHikeBikeMap(credits);
        } else if (mapChoice.equals("canada_toporama")) {
            // The zoom clamp and bounds test act on the pending zoom_level and targetPoint before
            // they reach the view: zoom 18 becomes 16, zoom 0.5 becomes 2, and a target outside
            // canadaBounds is replaced by a fixed point inside them.
            ToporamaProvider toporamaProvider = new ToporamaProvider(this);
            applyTileSource(toporamaProvider.createSource());
            mapView.setTileSource(toporamaProvider.createSource());
            MapTileHelper.addMapOverlays(R.id.canada_toporama, mapView, this);
            mapView.setScrollableAreaLimitDouble(canadaBounds);
            credits.setText("© Canadian Government, Toporama");
            mapSelection = "canada_toporama";
            //Ensure that mapcenter is on canada_toporama background
            if (zoom_level > 17) {
                zoom_level = 16;
            }
            if (zoom_level < 1) {
                zoom_level = 2;
            }
            if (!canadaBounds.contains(targetPoint)) {
                targetPoint = new GeoPoint(43.625544, -79.387391);
                showNotOnMapDialog();
            }
        } else if (mapChoice.equals("nat_geo")) {
            NatGeoSourceFactory natGeoFactory = new NatGeoSourceFactory(this);
            applyTileSource(natGeoFactory.create());
            mapView.setTileSource(natGeoFactory.create());
            MapTileHelper.addMapOverlays(R.id.nat_geo, mapView, this);
            credits.setText("© National Geographic");
        } else if (mapChoice.equals("noaa_nautical_charts_enc")) {
            // ENC charts follow the same overlay pattern as the raster charts, with the standard
            // source kept underneath.
            NoaaEncSourceFactory encFactory = new NoaaEncSourceFactory(this);
            NoaaEncTileSource noaaEncSource = encFactory.create();
            MapTileProviderBasic encProvider = new MapTileProviderBasic(this, noaaEncSource);
            noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(encProvider, this);
            noaaOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, noaaOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);
            credits.setText("ESRI, NOAA, USGS");
        }

        // The built-in zoom buttons stay hidden because the layout provides its own, handled by
        // zoomIn and zoomOut; pinch zoom stays on.
        mapView.getZoomController().setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(true);
        titleText = (TextView)this.findViewById(R.id.waypoint_title);
        titleText.setText(waypointName);
        // Apply saved title text size to both title and position fields
        float textSize = prefs.getFloat("map_title_font_size", 20f);
        titleText.setTextSize(textSize);
        positionText.setTextSize(textSize);
        // A saved size of exactly 6.8 hides the position line entirely.
        if (textSize == 6.8f) {
            positionText.setVisibility(View.GONE);
        }
        mapController = mapView.getController();
        mapController.setZoom(zoom_level);
        if (targetPoint == null) {
            mapController.setCenter(new GeoPoint(destLatitude, destLongitude));
        } else {
            mapController.setCenter(targetPoint);
        }

        // Runs after setCenter so loadMbTiles can move a centre that lies outside the archive.
        if (usingMbTiles) {
            loadMbTiles(targetPoint);
        }

        // overlayList is the view's live list, so everything later added through it appears on the
        // map.
        mapCenter = (GeoPoint) this.mapView.getMapCenter();
        overlayList = this.mapView.getOverlays();

        // Scale bar in an opaque colour, left-aligned and offset by dpToPx(22) horizontally and
        // 1.5 times that vertically, e.g. 44 px across gives 66 px down. Only the latitude scale
        // is drawn, in the unit from unitPref.
        if (Build.VERSION.SDK_INT > 10) {
            Paint lineOutline = new Paint();
            lineOutline.setColor(0xffff0000);
            lineOutline.setAntiAlias(true);
            lineOutline.setAlpha(255);
            lineOutline.setStyle(Paint.Style.STROKE);
            lineOutline.setStrokeWidth(DisplayUtils.dpToPx(3, this));

            TextPaint scaleTextPaint = new TextPaint();
            scaleTextPaint.setStyle(Paint.Style.FILL);
            scaleTextPaint.setAlpha(255);
            scaleTextPaint.setAntiAlias(true);
            scaleTextPaint.setColor(0xffff0000);
            scaleTextPaint.setFakeBoldText(true);
            scaleTextPaint.setTextSize(DisplayUtils.dpToPx(17, this));

            scaleBar = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
            scaleBar.setTextPaint(scaleTextPaint);
            scaleBar.setBarPaint(lineOutline);
            scaleBar.setCentred(false);
            scaleBar.drawLatitudeScale(true);
            scaleBar.drawLongitudeScale(false);
            int x = DisplayUtils.dpToPx(22, this);
            scaleBar.setScaleBarOffset(x, (int) (x * 1.5));
            // Initialize units from current preference
            if (unitPref.equals("U.S.")) {
                scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
            } else if (unitPref.equals("S.I.")) {
                scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
            } else {
                scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
            }
            mapView.getOverlayManager().add(scaleBar);
        }
        // Both slots start at 0 so the first sensor event already has a previous heading to copy
        // over.
        azimuth[1] = azimuth[0] = 0f;
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // hasMagnetometer later decides whether the settings dialog offers the magnetic-control
        // switch.
        if (magnetometer != null) {
            hasMagnetometer = true;
        }
        // rotationSensor stays null unless GridGPS reports one, and onResume then falls back to
        // the accelerometer and magnetometer.
        if (GridGPS.hasRotationSensor(this)) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        // *****************Handle popup menu*******************//
        View b = findViewById(R.id.menu_dots);
        // Popup for coordinate format, font size and units; every choice is persisted at once and
        // applied to open labels.
        final PopupMenu menu = new PopupMenu(this, b);
        menu.inflate(R.menu.current_position_2_popup_menu);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.mgrs:
                        prefs.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat = "mgrs";
                        // refreshMarkerLabels reformats only markers whose bubble is open; closed
                        // ones pick up the new format on their next tap.
                        refreshMarkerLabels();
                        break;
                    case R.id.osgr:
                        prefs.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat = "osgr";
                        refreshMarkerLabels();
                        break;
                    case R.id.degrees:
                        prefs.edit().putString("coordinate_pref", "degrees").commit();
                        coordinateFormat = "degrees";
                        refreshMarkerLabels();
                        break;
                    case R.id.deg_min:
                        prefs.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat = "degmin";
                        refreshMarkerLabels();
                        break;
                    case R.id.deg_min_sec:
                        prefs.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat = "degminsec";
                        refreshMarkerLabels();
                        break;
                    case R.id.font_size:
                        FontSizeSlider fontSliderDialog = new FontSizeSlider(OsmdroidViewWaypointII.this, OsmdroidViewWaypointII.this, OsmdroidViewWaypointII.this.findViewById(R.id.menu_dots), (TextView) OsmdroidViewWaypointII.this.findViewById(R.id.waypoint_title), (TextView) OsmdroidViewWaypointII.this.findViewById(R.id.waypoint_position), null);
                        fontSliderDialog.showFontSizeDialog();
                        break;
                    case R.id.utm:
                        prefs.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat = "utm";
                        refreshMarkerLabels();
                        break;
                    case R.id.us:
                        unitPref = "U.S.";
                        prefs.edit().putString("unit_pref", unitPref).commit();
                        //Update the measuring tool's distance report if it is on screen
                        try {
                            if (toolSet == 1) {
                                updateDistanceText();
                            }
                        } catch (Exception e) {

                        }
                        // Scale bar units follow the same preference as the text reports.
                        updateScaleBarUnits();
                        break;
                    case R.id.metric:
                        unitPref = "S.I.";
                        prefs.edit().putString("unit_pref", unitPref).commit();
                        //Update the measuring tool's distance report if it is on screen
                        try {
                            if (toolSet == 1) {
                                updateDistanceText();
                            }
                        } catch (Exception e) {

                        }
                        updateScaleBarUnits();
                        break;
                    case R.id.nautical:
                        unitPref = "Nautical";
                        prefs.edit().putString("unit_pref", unitPref).commit();
                        //Update the measuring tool's distance report if it is on screen
                        try {
                            if (toolSet == 1) {
                                updateDistanceText();
                            }
                        } catch (Exception e) {

                        }
                        updateScaleBarUnits();
                        break;
                }

                // Replaying the last fix through LocationHandler rewrites the header with the new
                // format or unit right away; font size changes are applied by the slider itself.
                if (menuItem.getItemId() != R.id.font_size) {
                    // Re-apply latest location so marker/labels reflect new units/coords
                    if (lastLocation != null && locationListener != null) {
                        locationListener.onLocationChanged(lastLocation);
                    }
                }
                return true;
            }
        });
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menu.show();

            }
        });

        // Builds a new settings dialog on each tap, reading current state for four switches:
        // heading-up rotation, measuring tool, marker pulse and magnetic control.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog settingsDialog = new Dialog(OsmdroidViewWaypointII.this);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.osmdroid_map_settings_dialog_layout);
                settingsDialog.setCancelable(true);

                // Without a magnetometer the magnetic-control row is hidden.
                if (!hasMagnetometer) {
                    View switchHolder6 = (View) settingsDialog.findViewById(R.id.switch_holder6);
                    switchHolder6.setVisibility(View.GONE);
                }

                final SwitchCompat rotateSwitch = (SwitchCompat) settingsDialog.findViewById(R.id.switch_map_rotates);
                final TextView rotateText = (TextView) settingsDialog.findViewById(R.id.switch_map_rotates_text_right);
                rotateSwitch.setTrackResource(R.drawable.switch_track);
                mapOrientation = prefs.getInt("map_orientation", 0);

                if (mapOrientation == 1) {
                    rotateSwitch.setChecked(true);
                    rotateText.setTextColor(0xff00ff00);
                } else {
                    rotateSwitch.setChecked(false);
                    rotateText.setTextColor(0xff757575);
                }
                // Heading-up on removes the arrow view and prepares compassMarker, which
                // LocationHandler then positions at the fix. Turning it off resets the map and
                // needle rotation to 0, removes compassMarker and lets LocationHandler redraw the
                // arrow.
                rotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            rotateText.setTextColor(0xff00ff00);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putInt("map_orientation", 1).commit();
                            edit.putString("orientation_pref", "heading_up").commit();
                            mapOrientation = 1;

                            if (arrowOverlay != null) {
                                mapView.removeView(arrowOverlay);
                            }

                            if (compassMarker == null) {
                                compassMarker = new Marker(mapView);
                                compassMarker.setInfoWindow((MarkerInfoWindow) null);
                                compassMarker.setIcon(getResources().getDrawable(R.drawable.here_on));
                                compassMarker.setAnchor(0.5f, 0.5f);
                            }

                            //Redraw the position marker for the new orientation
                            if (lastLocation != null && locationListener != null) {
                                locationListener.onLocationChanged(lastLocation);
                            }
                            return;
                        } else {
                            rotateText.setTextColor(0xff757575);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putInt("map_orientation", 0).commit();
                            edit.putString("orientation_pref", "north_up").commit();
                            mapOrientation = 0;
                            if (mapView != null) {
                                // Controller animation and the view's running rotation animation
                                // are cleared before the orientation is set to 0.
                                mapView.getController().stopAnimation(false);
                                mapView.clearAnimation();
                                mapView.setMapOrientation(0);
                                mapView.invalidate();
                                if (compassNeedle != null) {
                                    compassNeedle.clearAnimation();
                                    compassNeedle.setRotation(0);
                                    compassRotation = 0;
                                }
                            }

                            if (compassMarker != null && overlayList.contains(compassMarker)) {
                                overlayList.remove(compassMarker);
                                mapView.invalidate();
                                compassMarker = null;
                            }
                            //Redraw the position marker for the new orientation
                            if (lastLocation != null && locationListener != null) {
                                locationListener.onLocationChanged(lastLocation);
                            }
                        }
                    }
                });

                final SwitchCompat toolSwitch = (SwitchCompat) settingsDialog.findViewById(R.id.switch_measuring_tool_1);
                toolSwitch.setTrackResource(R.drawable.switch_track);
                final TextView measureTxt = (TextView) settingsDialog.findViewById(R.id.switch_measuring_tool_1_text_right);

                if (toolSet == 1) {
                    toolSwitch.setChecked(true);
                    measureTxt.setTextColor(0xff00ff00);
                } else {
                    toolSwitch.setChecked(false);
                    measureTxt.setTextColor(0xff757575);
                }

                // Turning the tool on shows the reticule and report and draws the line at once;
                // turning it off removes the line overlay and hides both views.
                toolSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            measureTxt.setTextColor(0xff00ff00);
                            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                            distanceText.setVisibility(View.VISIBLE);
                            toolSet = 1;
                            prefs.edit().putInt("tool_set", 1).commit();
                            updateMeasurement();
                            if (mapView != null) {
                                mapView.invalidate();
                            }
                        } else {
                            measureTxt.setTextColor(0xff757575);
                            toolSet = 0;
                            if (mapView != null) {
                                mapView.getOverlays().remove(measureOverlay);
                                mapView.invalidate();
                            }
                            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                            distanceText.setVisibility(View.INVISIBLE);
                            prefs.edit().putInt("tool_set", 0).commit();
                        }
                    }
                });

                // This switch is inverted relative to the preference: checked means
                // marker_animation_pref is false, so the position marker stops pulsing.
                final SwitchCompat animationSwitch = (SwitchCompat) settingsDialog.findViewById(R.id.switch_map_animations);
                animationSwitch.setTrackResource(R.drawable.switch_track);
                final TextView animationTxt = (TextView) settingsDialog.findViewById(R.id.switch_map_animations_text_right);
                markerAnimation = prefs.getBoolean("marker_animation_pref", true);
                if (arrowOverlay != null) {
                    arrowOverlay.pulseEnabled = markerAnimation;
                }
                if (markerAnimation) {
                    animationSwitch.setChecked(false);
                    animationTxt.setTextColor(0xff757575);
                } else {
                    animationSwitch.setChecked(true);
                    animationTxt.setTextColor(0xff00ff00);
                }

                animationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.edit().putBoolean("marker_animation_pref", !isChecked).commit();
                        markerAnimation = !isChecked;
                        if (arrowOverlay != null) {
                            arrowOverlay.pulseEnabled = !isChecked;
                        }
                        if (isChecked) {
                            animationTxt.setTextColor(0xff00ff00);
                        } else {
                            animationTxt.setTextColor(0xff757575);
                        }
                    }
                });

                final SwitchCompat masterSwitch = (SwitchCompat) settingsDialog.findViewById(R.id.switch_controls);
                masterSwitch.setTrackResource(R.drawable.switch_track);
                if (prefs.getBoolean("magnetic_map_control", false)) {
                    masterSwitch.setChecked(true);
                }

                // Magnetic control on registers the rotation vector at game rate, or the
                // accelerometer and magnetometer at UI rate when it is absent or fails to
                // register, then fades the compass in. Off unregisters every sensor of this
                // listener and returns the map to north up.
                masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        magneticControl = isChecked;
                        prefs.edit().putBoolean("magnetic_map_control", isChecked).commit();
                        if (compassNeedle != null) {
                            compassNeedle.clearAnimation();
                            compassNeedle.setRotation(0);
                            compassRotation = 0;
                        }

                        if (isChecked) {
                            //Make sure compass and map are rotating
                            if (rotationSensor != null) {
                                rotationSensorActive = sensorManager.registerListener(OsmdroidViewWaypointII.this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
                            }
                            if (!rotationSensorActive) {
                                sensorManager.registerListener(OsmdroidViewWaypointII.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                                sensorManager.registerListener(OsmdroidViewWaypointII.this, magnetometer, SensorManager.SENSOR_DELAY_UI);

                            }

                            if (!compass.drawingEnabled) {
                                compass.drawingEnabled = true;
                                animateControls(true, false, 500);
                            }
                        } else {
                            //Disable SensorManager
                            sensorManager.unregisterListener(OsmdroidViewWaypointII.this);
                            if (mapView != null) {
                                mapView.getController().stopAnimation(false);
                                mapView.clearAnimation();
                                mapView.setMapOrientation(0);
                                mapView.invalidate();
                                //Fade out the compass if it is showing
                                if (compass.drawingEnabled) {
                                    animateControls(false, false, 500);
                                }
                            }
                        }
                    }
                });
                settingsDialog.show();
                // Background is set after show() to colour 0, leaving the window transparent
                // behind the dialog layout.
                settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        });

        // The destination marker uses the gps_marker bitmap scaled to a width of dpToPx(28) and
        // 1.4875 times that height, e.g. 56 px wide gives (int)83.3 = 83 px tall. The
        // bottom-centre anchor puts the tip on the destination.
        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gps_marker);
        int markerWidth = DisplayUtils.dpToPx(28, this);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, markerWidth, (int) (markerWidth * 1.4875), false);
        Drawable markerIcon = new BitmapDrawable(getResources(), scaledBitmap);
        positionMarker = new Marker(mapView);
        positionMarker.setPosition(new GeoPoint(destLatitude, destLongitude));
        positionMarker.setIcon(markerIcon);
        positionMarker.setAnchor(0.5F, 1.0F);
        positionMarker.setTitle(waypointName);

        // Tapping the destination closes every waypoint bubble first, then opens its own with
        // coordinates in the current format. Returning false reports the tap as not consumed.
        positionMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {

                //Hide all of the plain markers that may be on screen
                if (markers != null && markers.size() > 0) {
                    for (Marker customMarker : markers) {
                        customMarker.getInfoWindow().close();
                    }
                }

                String coordinates = formatCoordinates(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
                MarkerInfoWindow infoWindow = new MarkerInfoWindow(R.layout.bonuspack_bubble, mapView);
                marker.setSnippet(coordinates);
                marker.setInfoWindow(infoWindow);
                marker.showInfoWindow();
                return false;
            }
        });

        mapView.getOverlays().add(positionMarker);
        mapView.invalidate();

        // Restore overlay markers and trails after recreation
        if (savedInstanceState != null) {
            // Waypoints and trails are not saved in the bundle; they are reloaded from the
            // database, waypoints if the button showed them and one TrailLoadTask for each saved
            // trail name.
            if (savedInstanceState.getBoolean("showMarkers", false)) {
                markerLoadTask = new MarkerLoadTask(this);
                markerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            trailNames = savedInstanceState.getStringArrayList("addedTrails");
            if (trailNames != null && trailNames.size() > 0) {
                for (String name : trailNames) {
                    myTask = new TrailLoadTask(this, name);
                    myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        // Once the map is laid out, feed the known position to the location listener
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs once after the first layout, then removes itself.
            @Override
            public void onGlobalLayout() {
                // setBearing marks the synthetic location as having a course, so LocationHandler
                // takes its compass branch with heading 0 and the arrow and header appear before
                // the first real fix.
                if (initialCenterPending && myLongitude != 999 && myLatitude != 999) {
                    Location l = new Location("POLARIS");
                    l.setLatitude(myLatitude);
                    l.setLongitude(myLongitude);
                    l.setBearing(0f);
                    // handled as if a location update came in, before any GPS fix has occurred
                    locationListener.onLocationChanged(l);
                }
                initialCenterPending = false;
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
        // Radio buttons mirror autoCenter, which LocationHandler reads on every fix to decide
        // whether the view follows the position.
        RadioGroup rGroup = (RadioGroup) this.findViewById(R.id.auto_center_radio_group);
        if (autoCenter) {
            rGroup.check(R.id.auto_center_on);
        } else {
            rGroup.check(R.id.auto_center_off);
        }
        // Attach listener so toggling auto center works
        rGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.auto_center_on) {
                autoCenter = true;
            } else {
                autoCenter = false;
            }
        });
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu on each opening, choosing the variant with the MBTiles entry only when
        // at least one .mbtiles file exists, so newly copied files show up without restarting.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        if (hasMbTilesFiles()) {
            inflater.inflate(R.menu.osm_map_menu_with_mb_tiles, menu);
        } else {
            inflater.inflate(R.menu.osm_map_menu, menu);
        }
        View titleView = getLayoutInflater().inflate(R.layout.context_menu_title_layout, null);
        TextView tv = (TextView) titleView.findViewById(R.id.title);
        tv.setText(R.string.select_map_type);
        menu.setHeaderView(titleView);
    }

    @Override
    public void onDestroy() {
        // Cancels loaders, marks the trail dialog closed, then releases tiles: the provider loses
        // its source and is detached, each chart overlay is detached and both overlay collections
        // are emptied before the pending hide task is removed.
        if (markerLoadTask != null) {
            markerLoadTask.cancel(true);
        }
        if (myTask != null) {
            myTask.cancel(true);
        }

        if (mDialog != null) {
            mDialog.closed = true;
        }

        // Release the tile provider and clear the map overlays
        org.osmdroid.tileprovider.MapTileProviderBase tileProvider = (org.osmdroid.tileprovider.MapTileProviderBase) mapView.getTileProvider();
        if (tileProvider != null) {
            tileProvider.setTileSource((org.osmdroid.tileprovider.tilesource.ITileSource) null);
            tileProvider.detach();
        }
        if (noaaOverlay != null) noaaOverlay.onDetach(mapView);
        if (operationalOverlay != null) operationalOverlay.onDetach(mapView);
        if (satelliteOverlay != null) satelliteOverlay.onDetach(mapView);
        mapView.getOverlays().clear();
        mapView.getOverlayManager().clear();

        // make sure any pending hide-control callbacks don't leak
        if (handler != null && hideControlsRunnable != null) {
            handler.removeCallbacks(hideControlsRunnable);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first removes the waypoint loading panel when one is showing; only a later Back
        // reaches the default handling. The loader itself keeps running.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (progressOverlay != null)) {
            ViewGroup v = (ViewGroup) this.findViewById(R.id.root);
            v.removeView(progressOverlay);
            progressOverlay = null;
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public void onPause() {
        // Sensors and GPS stop while paused; onResume registers them again.
        sensorManager.unregisterListener(this);
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Hides the compass strip in either landscape rotation, and shows the raster-chart warning
        // when that chart is the saved map, matching what selecting it from the menu does.
        super.onPostCreate(savedInstanceState);
        View compassContainer = this.findViewById(R.id.linear_container);
        //Hide compass if phone is in landscape mode
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            compassContainer.setVisibility(View.GONE);
        }

        // show the NOAA disclaimer if the current preference is the raster chart layer
        String mapChoice = prefs.getString("map_pref", "openstreetmap");
        if (mapChoice.equals("noaa_nautical_charts")) {
            NoaaWarningDialog.showRasterWarningWithCallback(this, mapView, R.string.noaa_raster_warning);
        }
    }

    @Override
    public void onResume() {
        // Rereads preferences that the settings dialog or another screen may have changed while
        // paused, restores the measuring tool views and heading-up marker, restarts the hide timer
        // and registers GPS and sensors.
        super.onResume();
        // Reload preferences that may have changed while this activity was paused
        unitPref = prefs.getString("unit_pref", "U.S.");
        mapOrientation = prefs.getInt("map_orientation", 0);
        toolSet = prefs.getInt("tool_set", 0);
        // make sure the marker pulse matches the last saved preference
        markerAnimation = prefs.getBoolean("marker_animation_pref", true);
        if (arrowOverlay != null) {
            arrowOverlay.pulseEnabled = markerAnimation;
        }
        // Restore visibility of measurement tools based on saved preference
        if (toolSet == 1) {
            distanceText.setVisibility(View.VISIBLE);
            reticuleView.setVisibility(View.VISIBLE);
        } else {
            distanceText.setVisibility(View.INVISIBLE);
            reticuleView.setVisibility(View.INVISIBLE);
        }
        // If in heading-up mode, ensure compass marker is prepared; otherwise clear any existing compass marker.
        if (mapOrientation == 1) {
            // The arrow view is removed in heading-up mode because compassMarker represents the
            // position there.
            if (arrowOverlay != null) {
                mapView.removeView(arrowOverlay);
            }
            if (compassMarker == null) {
                compassMarker = new Marker(mapView);
                compassMarker.setInfoWindow((MarkerInfoWindow) null);
                compassMarker.setIcon(getResources().getDrawable(R.drawable.here_on));
                compassMarker.setAnchor(0.5f, 0.5f);
            }
        } else {
            if (compassMarker != null && overlayList.contains(compassMarker)) {
                overlayList.remove(compassMarker);
                mapView.invalidate();
                compassMarker = null;
            }
        }
        // The preference stores milliseconds as text, default 1000.
        sampleFrequency = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref", "1000"));
        // A synthetic touch-down restarts the auto-hide timer of the on-screen controls
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        handleTouch(touch);
        touch.recycle();
        // Minimum distance 0, so updates are limited only by time; any exception, such as a
        // missing location permission, leaves the screen without GPS updates.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, sampleFrequency, 0, locationListener);
        } catch (Exception e) {
            //do nothing;
        }
        // Register the sensors: rotation vector, or accelerometer and magnetometer
        magneticControl = prefs.getBoolean("magnetic_map_control", false);
        // magneticControl is cleared when neither the rotation vector nor the magnetometer
        // registered, so sensor events are ignored and LocationHandler uses the GPS course.
        // Registering only the accelerometer also clears it.
        boolean magnetometerRegistered = false;
        if (magneticControl) {
            if (rotationSensor != null) {
                rotationSensorActive = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if (!rotationSensorActive) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                magnetometerRegistered = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        if (!rotationSensorActive && !magnetometerRegistered) {
            magneticControl = false;
        }
    }

    // Persist mapView state (zoom / center / tile source etc.) across screen rotations
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Map state is written only when mapView exists. Marker visibility is read from the button
        // tag, which must hold a String here.
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            outState.putDouble("zoom_level", mapView.getZoomLevelDouble());
            outState.putBoolean("usingMbTiles", usingMbTiles);

            GeoPoint c = (GeoPoint) mapView.getMapCenter();
            double cLat = c.getLatitude();
            double cLng = c.getLongitude();
            outState.putDouble("centerLat", cLat);
            outState.putDouble("centerLng", cLng);
            outState.putString("lastMapSelection", mapSelection);
            outState.putBoolean("autoCenterOn", autoCenter);
            // Persist last known GPS position and marker visibility
            outState.putDouble("myLatitude", myLatitude);
            outState.putDouble("myLongitude", myLongitude);
            View markerButton = findViewById(R.id.show_hide_markers_button);
            // Tag showing means waypoints are on the map; onCreate starts a MarkerLoadTask when
            // this was true.
            boolean markerVisible = ((String) markerButton.getTag()).equals("showing");
            outState.putBoolean("showMarkers", markerVisible);
            if (trailNames != null) {
                outState.putStringArrayList("addedTrails", trailNames);
            }
        }
    }

    // Rotates the compass (and the map in heading-up mode) from the device sensors
    @Override
    public void onSensorChanged(SensorEvent se) {
        // Events can arrive before onCreate finishes wiring the views; these checks drop them
        // until mapView and compass exist.
        if (mapView == null) {
            return;
        }

        if (compass == null) {
            //Check to see that onCreate has finished and all variables are initialized.
            return;
        }

        // Only translate sensor data into movements when magnetic mode is enabled
        if (!magneticControl) return;

        // the arrow marker is not drawn as a dot in magnetic mode
        if (arrowOverlay != null) {
            arrowOverlay.dotMode = false;
        }
        long currentTime = SystemClock.elapsedRealtime();

        // Compute the magnetic declination once position and altitude are known
        if (myLatitude != 999 && myLongitude != 999 && altitude != -999 && !declinationComputed) {
            // Declination comes from the first event after a fix with altitude and is rounded to
            // whole degrees, e.g. 12.6 becomes 13. Later movement does not update it.
            long millisSinceEpoch = new Date().getTime();
            geoField = new GeomagneticField((float) myLatitude, (float) myLongitude, altitude, millisSinceEpoch);
            declination = Math.round(geoField.getDeclination());
            declinationComputed = true;
        }

        // Rotation-vector path, working in degrees. Events from other registered sensors still
        // come through here and reuse the stored vector.
        if (rotationSensor != null && rotationSensorActive) {
            if (se.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationVector = se.values.clone();
            }

            if (rotationVector != null) {
                float[] remappedR = new float[16];
                float[] matrix = new float[16];
                float[] orientation = new float[3];

                //Calculate azimuth directly from the rotation vector
                SensorManager.getRotationMatrixFromVector(matrix, rotationVector);

                // Remapping keeps the azimuth relative to the top of the screen in each display
                // rotation; portrait uses the matrix as it is.
                int screenOrientation = display.getRotation();
                switch (screenOrientation) {
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedR);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedR);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedR);
                        break;
                    default:
                        //Basically, if the device is in portrait orientation;
                        remappedR = matrix.clone();
                }

                SensorManager.getOrientation(remappedR, orientation);
                // Radians to degrees within 0 to 360: orientation[0] = -0.5 gives 360 - 28.65 =
                // 331.35.
                float newAzimuth = (orientation[0] >= 0) ? orientation[0] * 57.29578f : 360 + orientation[0] * 57.29578f;
                azimuth[1] = newAzimuth;

                // North-up: the arrow and compass strip show the heading, with declination added
                // only once a fix exists.
                if (mapOrientation == 0) {
                    // mapView not rotating, so show this in compass view
                    if (headingMode.equals("trueheading") && myLatitude != 999) {
                        if (headingMode.equals("trueheading") && myLatitude != 999) {
                            float heading = azimuth[1] + declination;
                            if (arrowOverlay != null) arrowOverlay.setBearing(heading);
                            compass.setHeading(heading, 0);
                        }
                    } else {
                        float heading = azimuth[1];
                        if (arrowOverlay != null) arrowOverlay.setBearing(heading);
                        compass.setHeading(heading, 0);
                    }
                } else {
                    // Heading-up: the arrow stays at 0 because the map itself turns by minus the
                    // heading. Map rotation starts at most once per 1500 ms and lasts 500 ms,
                    // while the compass strip and needle follow every event.
                    if (arrowOverlay != null) arrowOverlay.setBearing(0);
                    if (mapView != null) {
                        if (headingMode.equals("trueheading") && myLatitude != 999) {
                            if (headingMode.equals("trueheading") && myLatitude != 999) {
                                float heading = azimuth[1] + declination;
                                if ((currentTime - lastRotateTime) > 1500) {
                                    Animation mapRotateAnimation = new MapRotateAnimation(mapView, (heading * -1));
                                    mapRotateAnimation.setFillAfter(true);
                                    mapRotateAnimation.setDuration(500);
                                    Interpolator ix = new LinearInterpolator();
                                    mapRotateAnimation.setInterpolator(ix);
                                    mapView.startAnimation(mapRotateAnimation);
                                    lastRotateTime = currentTime;
                                }
                                compass.setHeading(heading, 0);
                                if (compassNeedle != null) {
                                    float rotationAngle = heading * -1;
                                    compassNeedle.setRotation(rotationAngle);
                                    compassRotation = rotationAngle;
                                }
                            }
                        } else {//headingMode is magnetic
                            float heading = azimuth[1]; //this is the magnetic version
                            if ((currentTime - lastRotateTime) > 1500) {
                                // In the magnetic branch any running controller animation is
                                // stopped before the rotation starts.
                                mapView.getController().stopAnimation(false);
                                Animation mapRotateAnimation = new MapRotateAnimation(mapView, (heading * -1));
                                mapRotateAnimation.setFillAfter(true);
                                mapRotateAnimation.setDuration(500);
                                Interpolator ix = new LinearInterpolator();
                                mapRotateAnimation.setInterpolator(ix);
                                mapView.startAnimation(mapRotateAnimation);
                                lastRotateTime = currentTime;
                            }
                            if (compassNeedle != null) {
                                float rotationAngle = heading * -1;
                                compassNeedle.setRotation(rotationAngle);
                                compassRotation = rotationAngle;
                            }
                            compass.setHeading(heading, 0);
                        }
                    }
                }
                // The processed heading becomes the previous one for the next event.
                azimuth[0] = azimuth[1];
            }
            // While the rotation vector is active, events never reach the accelerometer path
            // below.
            return;
        }

        // Use the accelerometer and magnetometer if the rotation vector isn't available
        if (se.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each sensor's readings are smoothed by lowPass; a copy is passed so the first sample
            // can seed the filter.
            gravity = lowPass(se.values.clone(), gravity);
        }

        if (se.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = lowPass(se.values.clone(), geomagnetic);
        }

        // Needs at least one smoothed reading from each sensor before a heading exists.
        if (gravity != null && geomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            float remappedR[] = new float[9];
            // getRotationMatrix reports failure for unusable readings, such as free fall, and
            // those events change nothing.
            boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);

            if (success) {
                int screenOrientation = display.getRotation();
                switch (screenOrientation) {
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedR);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedR);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedR);
                        break;
                    default:
                        remappedR = R.clone();

                }

                float[] orientation = new float[3];
                SensorManager.getOrientation(remappedR, orientation);
                // This path keeps radians and shifts negatives by 2π: -0.5 becomes 5.783, which
                // converts to 331.35 degrees below.
                azimuth[1] = orientation[0];
                if (azimuth[1] < 0) {
                    azimuth[1] = (float) (azimuth[1] + 2 * Math.PI);
                }

                if (mapOrientation == 0) {
                    if (headingMode.equals("trueheading") && myLatitude != 999) {
                        if (headingMode.equals("trueheading") && myLatitude != 999) {
                            // Conversion to degrees happens here, with the declination added in
                            // degrees afterwards.
                            float heading = (float) ((azimuth[1] * 180) / Math.PI + declination);
                            if (arrowOverlay != null) arrowOverlay.setBearing(heading);
                            compass.setHeading(heading, 0);
                        }
                    } else {
                        float heading = (float) ((azimuth[1] * 180) / Math.PI);
                        if (arrowOverlay != null) arrowOverlay.setBearing(heading);
                        compass.setHeading(heading, 0);
                    }
                } else {
                    if (arrowOverlay != null) arrowOverlay.setBearing(0);
                    if (mapView != null) {
                        if (headingMode.equals("trueheading") && myLatitude != 999) {
                            if (headingMode.equals("trueheading") && myLatitude != 999) {
                                float heading = (float) ((azimuth[1] * 180) / Math.PI + declination);
                                if ((currentTime - lastRotateTime) > 1500) {
                                    Animation mapRotateAnimation = new MapRotateAnimation(mapView, (heading * -1));
                                    mapRotateAnimation.setFillAfter(true);
                                    mapRotateAnimation.setDuration(500);
                                    Interpolator ix = new LinearInterpolator();
                                    mapRotateAnimation.setInterpolator(ix);
                                    mapView.startAnimation(mapRotateAnimation);
                                    lastRotateTime = currentTime;
                                }
                                compass.setHeading(heading, 0);
                                if (compassNeedle != null) {
                                    float rotationAngle = heading * -1;
                                    compassNeedle.setRotation(rotationAngle);
                                    compassRotation = rotationAngle;
                                }
                            }
                        } else {
                            float heading = (float) ((azimuth[1] * 180) / Math.PI);
                            if ((currentTime - lastRotateTime) > 1500) {
                                mapView.getController().stopAnimation(false);
                                Animation mapRotateAnimation = new MapRotateAnimation(mapView, (heading * -1));
                                mapRotateAnimation.setFillAfter(true);
                                mapRotateAnimation.setDuration(500);
                                Interpolator ix = new LinearInterpolator();
                                mapRotateAnimation.setInterpolator(ix);
                                mapView.startAnimation(mapRotateAnimation);
                                lastRotateTime = currentTime;
                            }
                            if (compassNeedle != null) {
                                float rotationAngle = heading * -1;
                                compassNeedle.setRotation(rotationAngle);
                                compassRotation = rotationAngle;
                            }
                            compass.setHeading(heading, 0);
                        }
                    }
                }
                azimuth[0] = azimuth[1];
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void openOptionsMenu() {
        // Screens of a size class larger than large are reported as large while the menu opens,
        // and the original value is put back right after.
        Configuration config = getResources().getConfiguration();
        int originalScreenLayout = config.screenLayout;
        if ((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    public void showHideMarkers(View view) {
        // Uses the button tag as state. From showing, markers are disabled and their bubbles
        // closed. Otherwise loaded markers are re-enabled, or, if none exist, a new loader starts
        // after cancelling any running one. The tag becomes showing before the loader finishes.
        if (markers == null || mapView == null) {
            return; // not yet initialized
        }
        if (((String) view.getTag()).equals("showing")) {
            if (markers.size() > 0) {
                for (Marker m : markers) {
                    m.setEnabled(false);
                    m.getInfoWindow().close();
                }
                mapView.invalidate();
            }
            view.setTag("hiding");

        } else {
            if (markers.size() > 0) {
                for (Marker m : markers) {
                    m.setEnabled(true);
                }
                mapView.invalidate();

            } else {
                if (markerLoadTask != null) {
                    markerLoadTask.cancel(true);
                }
                markerLoadTask = new MarkerLoadTask(this);
                markerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            view.setTag("showing");
        }
    }

    public void showHideTrails(View view) {
        // Each tap builds a new trail dialog; the previous one, if still referenced, is marked
        // closed first.
        if (mapView == null) {
            return;
        }
        if (mDialog != null) {
            mDialog.closed = true;
        }
        mDialog = new AddTrailDialog2(this, mapView);

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                mDialog = null;
            }
        });

        mDialog.show();
    }

    public void showInfoToast(View v) {
        // Long toast naming the tapped element, placed near the top of the map container. Offsets
        // default to dpToPx(32) across and the container top plus dpToPx(4) down; the bevel toast
        // appears only while the compass draws, and any other view gets an empty text with gravity
        // 0.
        int xOffset = DisplayUtils.dpToPx(32, this);
        int yOffset = this.findViewById(R.id.map_container).getTop() + DisplayUtils.dpToPx(4, this);
        int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        Toast toast;
        String str;
        switch (v.getId()) {
            case R.id.north_indicator:
                str = this.getString(R.string.map_orientation).toUpperCase();
                xOffset = 0;
                break;

            case R.id.waypoint_position:
                str = this.getString(R.string.waypoint_location).toUpperCase();
                yOffset = DisplayUtils.dpToPx(40, this);
                xOffset = 0;
                break;
            case R.id.linear_compass_bevel:
                if (!compass.drawingEnabled) {
                    return;
                }
                str = this.getString(R.string.direction_of_travel).toUpperCase();
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            default:
                str = "";
                gravity = 0;
                break;
        }
        toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }


    public void zoomIn(View view) {
        if (mapView == null) {
            // not yet initialized
            return;
        }
        mapView.getController().zoomIn();
    }

    public void zoomOut(View view) {
        if (mapView == null) {
            return; // not yet initialized
        }
        mapView.getController().zoomOut();
    }

    private Drawable createArrowDrawable() {
        // Draws the dot used in heading-up mode without a course: a square bitmap of side
        // dpToPx(20) with an outer circle of radius side/2 and an inner one of side/2.4, e.g. a 48
        // px side gives radii 24 and 20.
        int len = DisplayUtils.dpToPx(20, this);
        Bitmap bm = Bitmap.createBitmap(len, len, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(0xffffff00);
        p.setAlpha(255);

        Paint p2 = new Paint();
        p2.setAntiAlias(true);
        p2.setColor(0xff0000ff);
        p2.setAlpha(255);
        canvas.drawCircle(len/2, len/2, len/2, p);
        canvas.drawCircle(len/2, len/2, (len/2.4f), p2);
        return new BitmapDrawable(this.getResources(), bm);
    }

    private void updateDistanceText() {
        // Same report as updateMeasurement without touching the line: distance and initial bearing
        // from the fix to the map centre, e.g. 1234 m in S.I. shows 1.234 km over a rounded
        // bearing such as 87°.
        if (mapView == null || titleText == null) {
            return;
        }
        if (myLatitude == 999 || myLongitude == 999) {
            return;
        }
        mapCenter = (GeoPoint) mapView.getMapCenter();
        double meters = GeoMath.distanceMeters(myPosition.getLatitude(), myPosition.getLongitude(), mapCenter.getLatitude(), mapCenter.getLongitude());

        double degrees = GeoMath.bearingDegrees(myPosition.getLatitude(), myPosition.getLongitude(), mapCenter.getLatitude(), mapCenter.getLongitude());
        String degString = (int) Math.round(degrees) + "\u00B0";

        String label;
        if (unitPref.equals("S.I.")) {
            label = numberFormat.format(DisplayUtils.metersToKilometers(meters)) + " km";
        } else if (unitPref.equals("U.S.")) {
            label = numberFormat.format(DisplayUtils.metersToMiles(meters)) + " mi";
        } else {
            label = numberFormat.format(DisplayUtils.metersToNauticalMiles(meters)) + " M";
        }
        String message = label + "\n" + degString;
        distanceText.setText(message);
    }

    private void refreshMarkerLabels() {
        // update standard markers
        if (markers != null && markers.size() > 0) {
            for (Marker marker : markers) {
                if (marker.isInfoWindowShown()) {
                    marker.getInfoWindow().close();
                    GeoPoint markerPoint = marker.getPosition();
                    String updated = formatCoordinates(markerPoint.getLatitude(), markerPoint.getLongitude());
                    marker.setSnippet(updated);
                    marker.showInfoWindow();
                }
            }
        }

        // update the waypoint marker if its info window is shown
        if (positionMarker != null) {
            if (positionMarker.isInfoWindowShown()) {
                positionMarker.getInfoWindow().close();
                GeoPoint pos = positionMarker.getPosition();
                String updated = formatCoordinates(pos.getLatitude(), pos.getLongitude());
                positionMarker.setSnippet(updated);
                positionMarker.showInfoWindow();
            }
        }
    }



    /**
     * Loads every saved waypoint as a marker off the UI thread and adds them in onPostExecute. The
     * constructor runs on the calling thread and counts the rows first so the progress panel knows
     * its total; the panel is attached only when at least one row exists. A weak reference keeps a
     * running task from holding the activity.
     */
    public static class MarkerLoadTask extends AsyncTask<Void, Integer, Marker[]> {
        private RelativeLayout progressDialog;
        private ProgressBar progressBar;
        private TextView progressText;
        /**
         * Row count taken in the constructor; progress is shown against it.
         */
        private int totalWaypoints;

        private WeakReference<OsmdroidViewWaypointII> activityRef;
        public MarkerLoadTask(OsmdroidViewWaypointII activity) {
            activityRef = new WeakReference<>(activity);
            setupProgressDialog();
        }

        /**
         * The panel is dpToPx(258) wide, bottom-centred dpToPx(80) above the edge. The table is
         * created if absent so a fresh install counts 0 rows.
         */
        private void setupProgressDialog() {
            OsmdroidViewWaypointII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            progressDialog = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(258, activity),
                                                                             RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl.bottomMargin = DisplayUtils.dpToPx(80, activity);
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressDialog.setLayoutParams(rl);
            SQLiteDatabase db = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            String query = "SELECT WaypointName FROM WAYPOINTS";
            Cursor cursor = db.rawQuery(query, null);
            totalWaypoints = cursor.getCount();
            cursor.close();
            db.close();
            TextView totalWps = (TextView) progressDialog.findViewById(R.id.total_waypoints);
            totalWps.setText(String.valueOf(totalWaypoints));
            progressBar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);
            progressBar.setMax(totalWaypoints);
            progressText = (TextView) progressDialog.findViewById(R.id.waypoint_progress_tv);
            if (totalWaypoints > 0) {
                RelativeLayout rl1 = (RelativeLayout) activity.findViewById(R.id.root);
                try {
                    rl1.addView(progressDialog);
                    // Registering the panel as progressOverlay lets Back remove it.
                    activity.progressOverlay = progressDialog;
                } catch (Exception ignored) {}
            }
        }

        @Override
        public void onPostExecute(Marker[] myMarkers) {
            // Adds markers one at a time, stopping if the task was cancelled in between; each
            // addition invalidates the map. The button tag ends as showing on both the finished
            // and the cancelled exit.
            OsmdroidViewWaypointII activity = activityRef.get();
            if (activity == null) return;
            if (activity.mapView == null) {
                return;
            }
            // A null or empty result adds nothing and leaves the tag as showHideMarkers set it.
            if (myMarkers == null || myMarkers.length <= 0) {
                return; // nothing to show, skip any further work
            }
            for (Marker marker : myMarkers) {
                if (isCancelled()) {
                    // update marker visibility button state if available
                    try {
                        View iconButton = activity.findViewById(R.id.show_hide_markers_button);
                        if (iconButton != null) iconButton.setTag("showing");
                    } catch (Exception ignored) {}
                    return;
                }
                activity.mapView.getOverlays().add(marker);
                activity.markers.add(marker);
                activity.mapView.invalidate();
            }
            // update icon tag when markers shown
            try {
                View iconButton = activity.findViewById(R.id.show_hide_markers_button);
                if (iconButton != null) iconButton.setTag("showing");
            } catch (Exception ignored) {}
        }

        @Override
        public Marker[] doInBackground(Void... arg0) {
            // Reads name, position and timestamp for every row; a timestamp of -1 means no date
            // line. All markers share one icon drawable dpToPx(26) wide. Progress is published
            // after each marker, and on cancellation it returns null, after which AsyncTask calls
            // onCancelled instead of onPostExecute.
            OsmdroidViewWaypointII activity = activityRef.get();
            if (activity == null) return null;

            SQLiteDatabase db = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            String query = "SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS";
            Cursor cursor = db.rawQuery(query, null);
            int len = cursor.getCount();
            Marker[] listedMarkers = new Marker[len];
            // Decode the original image.
            Bitmap originalBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gps_marker);
            int markerWidth = DisplayUtils.dpToPx(26, activity);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, markerWidth, (int) (markerWidth * 1.4875), false);
            DateFormat dateFormat = DateFormat.getDateTimeInstance();

            // Convert the scaled bitmap into a Drawable object.
            Drawable markerIcon = new BitmapDrawable(activity.getResources(), scaledBitmap);

            // An empty table returns the zero-length array without building any marker.
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();
                return listedMarkers;
            }

            double lati, longi;
            long timeMillis;
            String wpName;
            int counter = 0;

            do {
                lati = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                longi = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                wpName = cursor.getString(cursor.getColumnIndex("WaypointName"));
                timeMillis = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
                // Markers are created on the worker thread but only added to the map in
                // onPostExecute.
                Marker waypoint = new Marker(activity.mapView);
                waypoint.setPosition(new GeoPoint(lati, longi));
                waypoint.setIcon(markerIcon);
                waypoint.setAnchor(0.5f, 1.0f);
                waypoint.setTitle(wpName);
                if (timeMillis != -1) {
                    Date date = new Date(timeMillis);
                    String str = dateFormat.format(date);
                    waypoint.setSubDescription(str);
                }

                // Waypoint bubble: closes every waypoint bubble and the destination bubble, then
                // opens this one with coordinates in the current format.
                waypoint.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {

                        //Hide all of the plain markers that may be on screen
                        if (activity.markers != null && activity.markers.size() > 0) {
                            for (Marker customMarker : activity.markers) {
                                customMarker.getInfoWindow().close();
                            }
                        }
                        //Hide all other popups
                        if (activity.positionMarker != null) {
                            activity.positionMarker.getInfoWindow().close();
                        }

                        String coordinates = activity.formatCoordinates(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
                        MarkerInfoWindow infoWindow = new MarkerInfoWindow(R.layout.bonuspack_bubble, mapView);
                        marker.setSnippet(coordinates);
                        marker.setInfoWindow(infoWindow);
                        marker.showInfoWindow();
                        return false;
                    }
                });
                listedMarkers[counter] = waypoint; //add marker to array

                counter++;
                // Counts completed markers, so progress runs from 1 to the row total.
                publishProgress(counter);
                if (isCancelled()) {
                    cursor.close();
                    db.close();
                    return null;
                }
            } while (cursor.moveToNext());
            cursor.close();
            db.close();
            return listedMarkers;
        }

        @Override
        public void onProgressUpdate(Integer... counts) {
            // Shows n/total and removes the panel once the count reaches the total, e.g. at 12/12.
            OsmdroidViewWaypointII activity = activityRef.get();
            if (activity == null) return;
            int progress = counts[0];
            progressText.setText(progress + "/" + totalWaypoints);
            progressBar.setProgress(progress);
            if (progress >= totalWaypoints) {
                ViewGroup rl = (ViewGroup) activity.findViewById(R.id.root);
                rl.removeView(progressDialog);
                activity.progressOverlay = null;
            }
        }

        @Override
        public void onCancelled(Marker[] markers) {
            // Cancellation still marks the button as showing.
            OsmdroidViewWaypointII activity = activityRef.get();
            if (activity == null) return;
            try {
                View iconButton = activity.findViewById(R.id.show_hide_markers_button);
                if (iconButton != null) {
                    iconButton.setTag("showing");
                }
            } catch (Exception ignored) {}
        }
    }

    public void updateMeasurement() {
        // Keeps a two-point line from the map centre to the fix and writes distance and bearing
        // into distanceText. A new LineOverlay is built whenever the current one is missing from
        // the overlay list, for example after the tool switch removed it. Does nothing without a
        // fix or while the tool is off.
        if (overlayList == null || mapView == null) {
            return; // bail out, possibly called prematurely during onCreate
        }
        if (myLatitude == 999 || myLongitude == 999) {
            return;
        }
        mapCenter = (GeoPoint) mapView.getMapCenter();
        if (toolSet == 1) {
            routePoints.clear();
            if (measureOverlay == null || !overlayList.contains(measureOverlay)) {
                measureOverlay = new LineOverlay(this, mapView);
                routePoints.add(mapCenter);
                routePoints.add(new GeoPoint(myLatitude, myLongitude));
                measureOverlay.setPoints(routePoints);
                overlayList.add(measureOverlay);
            } else {
                routePoints.add(mapCenter);
                routePoints.add(new GeoPoint(myLatitude, myLongitude));
                measureOverlay.setPoints(routePoints);
            }
            // Distance and bearing use myPosition, which LocationHandler replaces with each fix;
            // the line endpoint uses myLatitude and myLongitude, which hold the same values.
            double meters = GeoMath.distanceMeters(myPosition.getLatitude(), myPosition.getLongitude(), mapCenter.getLatitude(), mapCenter.getLongitude());

            double degrees = GeoMath.bearingDegrees(myPosition.getLatitude(), myPosition.getLongitude(), mapCenter.getLatitude(), mapCenter.getLongitude());
            String degString = (int) Math.round(degrees) + "\u00B0";

            String label;
            if (unitPref.equals("S.I.")) {
                label = this.numberFormat.format(DisplayUtils.metersToKilometers(meters)) + " km";
            } else if (unitPref.equals("U.S.")) {
                label = this.numberFormat.format(DisplayUtils.metersToMiles(meters)) + " mi";
            } else {
                label = this.numberFormat.format(DisplayUtils.metersToNauticalMiles(meters)) + " M";
            }
            String message = label + "\n" + degString;
            distanceText.setText(message);
        }
    }

    public int randomColor() {
        // Picks one of the 18 entries uniformly at random, so two trails may get the same colour.
        Random r = new Random();
        int index = r.nextInt(18);

        int[] colors = new int[]{
                0xffff0000, 0xff0000ff, 0xffffff00, 0xffff00ff, 0xff00ff00, 0xff00ffff, 0xffffc600,
                0xff81c19b, 0xfff6c19b, 0xff47789b, 0xff008200, 0xff4763b6, 0xff9e6343, 0xffd787ff,
                0xffa9f8f3, 0xff9c00ff, 0xff84ffbb, 0xffb82d2d
        };
        return colors[index];
    }

    public int getDensityScale() {
        // Integer part of the screen density, or 0 at density 1 or below: 0.75 and 1.0 give 0,
        // 2.75 gives 2.
        DisplayMetrics metrics = new DisplayMetrics();
        OsmdroidViewWaypointII.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.density <= 1) {
            return 0;
        }
        return (int) metrics.density;
    }

    public boolean hasMbTilesFiles() {
        // True when the app's external mbtiles folder holds any name ending in mbtiles; false when
        // storage is not mounted or the folder is missing or empty.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        File dir = getExternalFilesDir("mbtiles");
        if (!dir.exists() || dir.list() == null || dir.list().length == 0) {
            return false;
        }
        for (String name : dir.list()) {
            if (name.endsWith("mbtiles")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<org.osmdroid.views.overlay.TilesOverlay> getOverlays() {
        // Returns what addOverlays last stored; null before that.
        return secondaryOverlays;
    }

    @Override
    public ArrayList<org.osmdroid.views.overlay.TilesOverlay> getPendingOverlays() {
        return primaryOverlays;
    }

    public void showControls() {
        // Starts the shared 600 ms fade-in on all control views; using one animation object makes
        // them fade in together.
        if (fadeInAnim == null) {
            return;
        }
        if (controlViews == null) {
            return;
        }
        for (View buttonView : controlViews) {
            buttonView.startAnimation(fadeInAnim);
        }

    }

    public boolean loadMbTiles(GeoPoint center) {
        // Switches to offline MBTiles archives. The first file that opens becomes the tile source,
        // and every readable file joins one archive list served by a single file-archive provider
        // that replaces the old one. Returns false when no file qualifies, showing an error dialog
        // if files exist but none opens, and true once the new provider is set.
        if (!hasMbTilesFiles()) {
            return false;
        }
        File dir = getExternalFilesDir("mbtiles");
        if (dir == null || dir.list() == null || dir.list().length == 0) {
            return false;
        }
        org.osmdroid.tileprovider.MapTileProviderArray tileProvider = (org.osmdroid.tileprovider.MapTileProviderArray) mapView.getTileProvider();

        MbTilesProvider archiveTileSource = null;
        boolean usingDefaultArchive = true;
        ArrayList<org.osmdroid.tileprovider.modules.IArchiveFile> archiveList = new ArrayList<org.osmdroid.tileprovider.modules.IArchiveFile>();
        float density = this.getResources().getDisplayMetrics().density;
        // Tile size scales with density: 256 px at density 1, 512 px at density 2.
        int tileSize = (int) (256.0 * density);
        for (File map : dir.listFiles()) {
            if (map.getName().toLowerCase().endsWith("mbtiles")) {
                if (usingDefaultArchive) {
                    try {
                        archiveTileSource = MbTilesProvider.open(map, tileSize);
                        mapView.setTileSource(archiveTileSource);
                        usingDefaultArchive = false;
                    } catch (SQLiteException e) {

                    }

                }
                try {
                    archiveList.add(org.osmdroid.tileprovider.modules.MBTilesFileArchive.getDatabaseFileArchive(map));
                } catch (SQLiteException e) {

                }
            }
        }
        if (archiveTileSource == null || archiveList.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(
                    R.string.file_failed_use_other_source);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return false;
        }
        // The old provider is cleared and detached only after at least one archive is known to
        // open.
        tileProvider.clearTileCache();
        tileProvider.detach();
        org.osmdroid.tileprovider.modules.IArchiveFile[] archives = archiveList.toArray(new org.osmdroid.tileprovider.modules.IArchiveFile[0]);

        org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider databaseTileProvider = new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider(this, archiveTileSource, archives);
        LayeredTileProvider initialTileProvider = new LayeredTileProvider(archiveTileSource, this, new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider[]{databaseTileProvider});
        mapView.setTileProvider(initialTileProvider);
        mapView.invalidate();
        if (archiveTileSource != null) {
            // Zoom goes one level above the middle of the archive's range: levels 4 to 14 give 10.
            double avgZoom = (archiveTileSource.getMinimumZoomLevel() + archiveTileSource.getMaximumZoomLevel()) / 2 + 1;
            mapView.getController().setZoom(avgZoom);
            org.osmdroid.util.BoundingBox boundingBox = archiveTileSource.getBounds();
            if (boundingBox != null) {
                // When the requested centre is outside the archive, the view keeps its current
                // centre if that is inside, otherwise moves to the middle of the bounds, and the
                // not-on-map dialog appears. When it is inside, the view moves to it only if the
                // current centre is outside.
                if (!boundingBox.contains(center)) {
                    if (boundingBox.contains(mapView.getMapCenter())) {
                        mapView.getController().setCenter(mapView.getMapCenter());
                    } else {
                        mapView.getController().setCenter(boundingBox.getCenterWithDateLine()); //center on the map's bounding box
                    }
                    this.showNotOnMapDialog();
                } else {
                    if (!boundingBox.contains(mapView.getMapCenter())) {
                        mapView.getController().setCenter(center);
                    }
                }
            }

            // The maximum zoom is set to 20 whatever the archive declares.
            archiveTileSource.maxZoomLevel = 20;
        }

        return true;
    }

    public void animateArrow(GeoPoint target, float bearing, float lastBearing, boolean compassMode) {

        // Places the position arrow view at target as a child of mapView; compassMode chooses the
        // arrow graphic, otherwise a dot, and the bearing is applied with animation. The view is
        // created once and keeps the pulse setting current at that moment.
        if (mapView == null) {
            return;
        }
        if (arrowOverlay == null) {
            arrowOverlay = new CompassArrowView(this);
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            }
            arrowOverlay.pulseEnabled = markerAnimation;
        }

        MapView.LayoutParams arrowParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, target, 5, 0, 0);
        arrowOverlay.setLayoutParams(arrowParams);

        if (!compassMode) {
            arrowOverlay.setArrowGraphicToDot(true);
        } else {
            arrowOverlay.setArrowGraphicToDot(false);
        }

        arrowOverlay.setBearingWithAnimation(bearing, true);

        try {
            // addView throws when the arrow already has a parent, so callers remove it first; any
            // exception is ignored.
            mapView.addView(arrowOverlay);
        } catch (Exception e) {
            //do nothing
        }
    }

    public String formatCoordinates(double lati, double longi) {
        // Builds a multi-line label in the chosen format. Degree formats show labelled latitude
        // and longitude plus a WGS84 line; UTM, MGRS and OS grid fall back to six-decimal degrees
        // when conversion throws or the point is outside the grid. An unknown format yields an
        // empty string.
        String position = "";
        String latitude = this.getResources().getString(R.string.latitude_label);
        String longitude = this.getResources().getString(R.string.longitude_label);
        if (coordinateFormat.equals("degminsec")) {
            position = latitude + " " + Location.convert(lati, Location.FORMAT_SECONDS) + "\n" + longitude + " " + Location.convert(longi, Location.FORMAT_SECONDS) + "\n(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            position = latitude + " " + Location.convert(lati, Location.FORMAT_MINUTES) + "\n" + longitude + " " + Location.convert(longi, Location.FORMAT_MINUTES) + "\n(WGS84)";
        } else if (coordinateFormat.equals("degrees")) {
            // Rounds to six decimals: 45.1234567 becomes 45.123457.
            lati = (double) Math.round(lati * 1000000) / 1000000;
            longi = (double) Math.round(longi * 1000000) / 1000000;
            position = latitude + " " + lati + "\u00B0" + "\n" + longitude + " " + longi + "\u00B0" + "\n(WGS84)";
        } else if (coordinateFormat.equals("utm")) {
            try {
                geo.coords.conversion.core.Angle latDMS = geo.coords.conversion.core.Angle.fromDegrees(lati);
                geo.coords.conversion.core.Angle lonDMS = geo.coords.conversion.core.Angle.fromDegrees(longi);
                // UTM uses the zone found by the MGRS conversion of the same point.
                String utm = geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latDMS, lonDMS).zone, latDMS, lonDMS, false).toString();
                position = "UTM\n" + utm;
            } catch (Exception err) {
                lati = (double) Math.round(lati * 1000000) / 1000000;
                longi = (double) Math.round(longi * 1000000) / 1000000;
                position = latitude + " " + lati + "\u00B0" + "\n" + longitude + " " + longi + "\u00B0" + "\n(WGS84)";
            }

        } else if (coordinateFormat.equals("mgrs")) {
            try {
                String mgrs = geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(geo.coords.conversion.core.Angle.fromDegrees(lati), geo.coords.conversion.core.Angle.fromDegrees(longi)).toString();
                // Line breaks in the MGRS text are removed so the reference reads as one line.
                position = "MGRS\n" + mgrs.replace("\n", "");
            } catch (Exception err) {
                lati = (double) Math.round(lati * 1000000) / 1000000;
                longi = (double) Math.round(longi * 1000000) / 1000000;
                position = latitude + " " + lati + "\u00B0" + "\n" + longitude + " " + longi + "\u00B0" + "\n(WGS84)";
            }

        } else if (coordinateFormat.equals("osgr")) {
            boolean isLatLonInRange = true;
            geo.OsGridReference gridRef = null;
            try {
                geo.LatLonPoint latLongWGS84 = new geo.LatLonPoint(lati, longi);
                latLongWGS84.convertDatum();
                gridRef = latLongWGS84.toOsGridReference();
            } catch (IllegalArgumentException ex) {
                isLatLonInRange = false;
            }
            if (!isLatLonInRange || gridRef == null) {
                lati = (double) Math.round(lati * 1000000) / 1000000;
                longi = (double) Math.round(longi * 1000000) / 1000000;
                position = latitude + " " + lati + "\u00B0" + "\n" + longitude + " " + longi + "\u00B0" + "\n(WGS84)";
            } else {
                // Easting and northing are rounded to whole units and shown northing first,
                // followed by the ten-digit reference.
                String easting = String.valueOf((int) (double) Math.round(gridRef.getEasting()));
                String northing = String.valueOf((int) (double) Math.round(gridRef.getNorthing()));
                String tenDigitRef = gridRef.format(geo.OsGridReference.Precision.TEN_DIGITS);
                String convertedCoordinates = northing + ", " + easting;
                position = "OSGS\n" + convertedCoordinates + "\n" + tenDigitRef;
            }
        }
        return position;

    }

    public boolean hasTrail(String trailName) {
        // Linear scan; an empty or null list means no trail is shown.
        if (trailNames == null || trailNames.size() == 0) {
            return false;
        }
        for (String name : trailNames) {
            if (trailName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTrailSelected(String trailName) {
        // Records each selected trail name once so onSaveInstanceState can restore it; this method
        // only records the name.
        if (trailNames == null) {
            trailNames = new ArrayList<String>();
        }
        if (!hasTrail(trailName)) {
            trailNames.add(trailName);
        }
    }

    @Override
    public void onTrailsRemoved() {
        // Forgets every trail name, so nothing is restored after recreation.
        if (trailNames == null) {
            return;
        }
        trailNames.clear();
        trailNames = null;
    }

    @Override
    public void destroy() {
    }

    /**
     * Reads one trail's points from its own table in the waypoint database and draws the trail as
     * two polylines. Coordinates are stored as integers in millionths of a degree.
     */
    private static class TrailLoadTask extends AsyncTask<Void, Void, ArrayList<GeoPoint>> {

        private WeakReference<OsmdroidViewWaypointII> activityRef;
        private String trailName;

        public TrailLoadTask(OsmdroidViewWaypointII activity, String trailName) {
            activityRef = new WeakReference<>(activity);
            this.trailName = trailName;
        }


        @Override
        public ArrayList<GeoPoint> doInBackground(Void... args) {
            ArrayList<GeoPoint> allPoints = new ArrayList<>();
            OsmdroidViewWaypointII activity = activityRef.get();
            if (activity == null) return allPoints;
            Context appContext = activity.getApplicationContext();
            SQLiteDatabase db = appContext.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            // The table is created if absent, with or without an Altitude column to match an
            // existing table, so the select below always finds Name, Lat and Lng.
            if (TrailListDialog.tableHasColumn(trailName, "Altitude", db, appContext)) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL);");
            }
            String query = "SELECT Name, Lat, Lng FROM " + trailName;
            Cursor c = db.rawQuery(query, null);

            // An empty trail returns an empty list, which still produces two empty polylines.
            if (!c.moveToFirst()) {
                //This trail database may be empty
                c.close();
                db.close();
                return allPoints; //allPoints may still be empty (size = 0).
            }
            double lat, lng;
            do {
                // Stored values are read as ints and scaled: 45123456 becomes 45.123456.
                lat = (double) c.getInt(c.getColumnIndex("Lat"));
                lng = (double) c.getInt(c.getColumnIndex("Lng"));
                allPoints.add(new GeoPoint(lat / 1000000, lng / 1000000));
            } while (c.moveToNext());

            c.close();
            db.close();
            return allPoints;
        }

        @Override
        public void onPostExecute(ArrayList<GeoPoint> points) {
            OsmdroidViewWaypointII activity = activityRef.get();
            if (activity == null || isCancelled()) {
                return;
            }
            // An outline polyline 1.5 times the width of dpToPx(4) is added before a randomly
            // coloured line of that width, so the colour draws on top with a border around it.
            float density = DisplayUtils.dpToPx(4, activity); // scale stroke width by device density
            org.osmdroid.views.overlay.PolyOverlayWithIW outline = new org.osmdroid.views.overlay.Polyline();
            outline.setPoints(points);
            outline.getOutlinePaint().setColor(0xff000000);
            outline.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
            outline.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
            outline.getOutlinePaint().setStrokeWidth((density*1.5f));
            outline.getOutlinePaint().setAntiAlias(true);
            outline.setGeodesic(false);
            org.osmdroid.views.overlay.PolyOverlayWithIW innerColor = new org.osmdroid.views.overlay.Polyline();
            innerColor.setPoints(points);
            innerColor.getOutlinePaint().setColor(activity.randomColor()); //Ensure that each trail gets random color
            innerColor.getOutlinePaint().setAntiAlias(true);
            innerColor.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
            innerColor.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
            innerColor.getOutlinePaint().setStrokeWidth(density);
            innerColor.setGeodesic(false);
            activity.mapView.getOverlays().add(outline);
            activity.mapView.getOverlays().add(innerColor);
            activity.mapView.invalidate();
        }
    }


    private void showNotOnMapDialog() {
        // Informational dialog shown when the fix or the requested centre lies outside the
        // selected map.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.current_position);
        builder.setMessage(R.string.position_not_on_this_map);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

            }
        });
        builder.show();
    }

    public void updateScaleBarUnits() {
        // The scale bar exists only when onCreate built it; the map is invalidated so the new
        // units draw at once.
        if (scaleBar == null) {
            return; // scale bar not available on old APIs
        }
        if (unitPref.equals("U.S.")) {
            scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
        } else if (unitPref.equals("S.I.")) {
            scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
        } else {
            scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
        }
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    @Override
    public void addOverlays(ArrayList<org.osmdroid.views.overlay.TilesOverlay> newOverlays) {
        // Stores the list without touching the map; getOverlays returns it.
        secondaryOverlays = newOverlays;
    }

    @Override
    public void removeOverlays(ArrayList<org.osmdroid.views.overlay.TilesOverlay> overlaysToRetain) {
        // Stores the list without touching the map; getPendingOverlays returns it.
        primaryOverlays = overlaysToRetain;
    }

    public void handleTouch(MotionEvent event) {
        // Auto-hiding controls. A tap more than 2750 ms after the previous tap, or a drag of more
        // than 4 px, cancels any pending hide, fades the controls in if needed and schedules a
        // hide 2750 ms later; lifting a finger while controls are shown restarts that delay.
        // Example: taps at 0 s and 1 s schedule from the first down only, a tap at 5 s schedules
        // again.
        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                previousTouchTime = touchTime;
                touchTime = SystemClock.elapsedRealtime();
                //Check to see if two taps occurred more than 2.75 seconds apart
                if ((touchTime - previousTouchTime) > 2750) {
                    if (handler != null) {
                        if (hideControlsRunnable != null) {
                            handler.removeCallbacks(hideControlsRunnable);
                        }
                    }
                    if (!controlsHidden) {
                        showControls();
                        controlsHidden = true;
                    }

                    if (mapOrientation == 0) {
                        hideControlsRunnable = new ControlsHideTask(this, controlViews);
                    } else {
                        hideControlsRunnable = new ControlsHideTask(this, controlViews);
                    }
                    handler.postDelayed(hideControlsRunnable, 2750);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                previousTouchX = touchX;
                touchX = event.getX();
                previousTouchY = touchY;
                touchY = event.getY();
                if (previousTouchX != -99999f && previousTouchY != -99999f) {
                    // A move of more than 4 px on either axis since the previous move counts as a
                    // drag.
                    if (Math.abs(previousTouchX - touchX) > 4 || Math.abs(previousTouchY - touchY) > 4) {
                        if (handler != null) {
                            if (hideControlsRunnable != null) {
                                handler.removeCallbacks(hideControlsRunnable);
                            }
                        }

                        if (!controlsHidden) {
                            showControls();
                            controlsHidden = true;
                        }

                        if (mapOrientation == 0) {
                            hideControlsRunnable = new ControlsHideTask(this, controlViews);
                        } else {
                            hideControlsRunnable = new ControlsHideTask(this, controlViews);
                        }
                        handler.postDelayed(hideControlsRunnable, 2750);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger while controls are shown pushes the hide 2750 ms past the end
                // of the gesture.
                if (controlsHidden) {
                    if (handler != null) {
                        if (hideControlsRunnable != null) {
                            handler.removeCallbacks(hideControlsRunnable);
                        }
                    }

                    if (mapOrientation == 0) {
                        hideControlsRunnable = new ControlsHideTask(this, controlViews);
                    } else {
                        hideControlsRunnable = new ControlsHideTask(this, controlViews);
                    }
                    handler.postDelayed(hideControlsRunnable, 2750);

                }
                break;
        }
    }

    public void applyTileSource(org.osmdroid.tileprovider.tilesource.ITileSource newTileSource) {
        // make sure mapView exists before touching the tile provider
        if (mapView == null) {
            return;
        }
        org.osmdroid.tileprovider.MapTileProviderBase oldProvider = (org.osmdroid.tileprovider.MapTileProviderBase) mapView.getTileProvider();
        if (oldProvider == null) {
            // map hasn't been initialized yet
            return;
        }
        // Clean up the prior provider
        oldProvider.clearTileCache();
        oldProvider.detach();
        org.osmdroid.tileprovider.util.SimpleRegisterReceiver metricsHelper = new org.osmdroid.tileprovider.util.SimpleRegisterReceiver(this);
        org.osmdroid.tileprovider.modules.IArchiveFile[] emptyArchives = new org.osmdroid.tileprovider.modules.IArchiveFile[0];
        org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider mbProvider = new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider(metricsHelper, newTileSource, emptyArchives);
        org.osmdroid.tileprovider.modules.MapTileModuleProviderBase[] providers = new org.osmdroid.tileprovider.modules.MapTileModuleProviderBase[5];
        providers[0] = new org.osmdroid.tileprovider.modules.MapTileAssetsProvider(metricsHelper, this.getAssets(), newTileSource);
        providers[1] = new org.osmdroid.tileprovider.modules.MapTileFilesystemProvider(metricsHelper, newTileSource);
        providers[2] = mbProvider;
        providers[3] = new MapTileApproximater();
        org.osmdroid.tileprovider.modules.IFilesystemCache fileSelector;
        // Devices below SDK 10 cache downloaded tiles with TileWriter, newer ones with
        // SqlTileWriter.
        if (Build.VERSION.SDK_INT < 10) {
            fileSelector = new TileWriter();
        } else {
            fileSelector = new org.osmdroid.tileprovider.modules.SqlTileWriter();
        }
        providers[4] = new org.osmdroid.tileprovider.modules.MapTileDownloader(newTileSource, fileSelector, new org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck(this));
        LayeredTileProvider newTileProvider = new LayeredTileProvider(newTileSource, this, providers);

        mapView.setTileSource(newTileSource);
        mapView.setTileProvider(newTileProvider);
        mapView.invalidate();
    }

    private void setHikeBikeMap(TextView credits) {
        // Shared by the menu and onCreate: installs the hike-and-bike source, saves it as
        // map_pref, sets the attribution and detaches the three chart overlays.
        usingMbTiles = false;
        CycleOsmProvider hikeBikeProvider = new CycleOsmProvider(this);
        applyTileSource(hikeBikeProvider.createSource());
        mapView.setTileSource(hikeBikeProvider.createSource());
        mapView.setTileSource(hikeBikeProvider.createSource());
        mapView.getController().scrollBy(1,1);
        prefs.edit().putString("map_pref", "hikebike").commit();
        credits.setText("© OpenStreetMap contributors, CyclOsm");
        if (overlayList != null ) {
            if (noaaOverlay != null) {
                overlayList.remove(noaaOverlay);
                noaaOverlay.onDetach(mapView);
            }
            if (operationalOverlay != null) {
                overlayList.remove(operationalOverlay);
                operationalOverlay.onDetach(mapView);
            }
            if (satelliteOverlay != null) {
                overlayList.remove(satelliteOverlay);
                satelliteOverlay.onDetach(mapView);
            }
        }
        operationalOverlay = null;
        noaaOverlay = null;
        satelliteOverlay = null;
    }

    protected float[] lowPass( float[] input, float[] output ) {
        // Exponential smoothing in place: each output moves smoothingFactor of the way to the
        // input, e.g. output 10 and input 20 give 10.9. With no earlier output the input array
        // itself becomes the filter state, so callers pass a copy.
        if ( output == null ) {
            return input;
        }
        for ( int i=0; i<input.length; i++ ) {
            output[i] = output[i] + smoothingFactor * (input[i] - output[i]);
        }
        return output;
    }

    private void animateControls(boolean reveal, boolean partial, int delay) {
        // Fades the compass group in or out over delay ms and keeps compass.drawingEnabled in
        // step: a fade-in turns drawing on only at the end, a fade-out turns it off only at the
        // end. compassVisible is false only while the animation runs. With partial the loop skips
        // the compass, which still gets the animation from the direct call before the loop.
        AlphaAnimation animation;
        if (reveal) {
            animation = new AlphaAnimation(0, 1);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    compassVisible = false;
                    compass.drawingEnabled = false;

                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    compass.drawingEnabled = true;
                    compassVisible = true;
                }

                @Override
                public void onAnimationRepeat(Animation arg0) { }


            });
        } else {
            animation = new AlphaAnimation(1, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    compass.drawingEnabled = true;
                    compassVisible = false;
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    compass.drawingEnabled = false;
                    compassVisible = true;
                }

                @Override
                public void onAnimationRepeat(Animation arg0) { }


            });
        }

        animation.setDuration(delay);
        animation.setFillAfter(true);
        Interpolator ix = new LinearInterpolator();
        animation.setInterpolator(ix);

        compass.startAnimation(animation);
        int counter = 0;
        for (View v : compassViews) {
            if (partial && counter == 0) {
                counter += 1;
                continue; //Skip the compass itself when only a partial animation is required
            }
            counter += 1;
            v.startAnimation(animation);
        }
    }

    public void rotateCompassNeedle(float targetRotation) {
        // Animates the needle over 600 ms from compassRotation to targetRotation, picking other
        // start and end values when the difference exceeds 180 degrees either way. Examples: from
        // 10 to 200 it runs from 10 to -160; from 200 to 10 it runs from -160 to 10. The caller
        // stores the new angle in compassRotation.
        if (targetRotation - compassRotation > 180) {
            float fromAngle = compassRotation;
            // For 10 to 200: 360 % 190 = 170, minus 10 gives 160, and the end angle is -160.
            float toAngle = (360 % (targetRotation - compassRotation)) - compassRotation;
            RotateAnimation rotateAnimation = new RotateAnimation(fromAngle, toAngle * -1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(600);
            compassNeedle.startAnimation(rotateAnimation);
        } else if (targetRotation - compassRotation < -180) {
            // alternative rotation direction is quicker
            float fromAngle = (360 - compassRotation) * -1;
            float toAngle = targetRotation;
            RotateAnimation rotateAnimation = new RotateAnimation(fromAngle, toAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(600);
            compassNeedle.startAnimation(rotateAnimation);
        } else {
            RotateAnimation rotateAnimation = new RotateAnimation(compassRotation, targetRotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(600);
            compassNeedle.startAnimation(rotateAnimation);
        }
    }

    public void placeArrowAt(GeoPoint target) {
        // Same placement as animateArrow without changing graphic or bearing; used in magnetic
        // mode, where onSensorChanged sets the bearing.
        if (mapView == null) {
            return; // not yet initialized
        }
        if (arrowOverlay == null) {
            arrowOverlay = new CompassArrowView(this);
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            }
            arrowOverlay.pulseEnabled = markerAnimation;
        }

        MapView.LayoutParams arrowParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, target, 5, 0, 0);
        arrowOverlay.setLayoutParams(arrowParams);

        try {
            mapView.addView(arrowOverlay);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void onMarkerAdded(com.google.android.gms.maps.model.Polyline marker) {
    }

    @Override
    public void onArrowVisibilityChanged(boolean restored) {
    }

    // Switches the map to the NOAA ENC chart overlay
    @Override
    public void refresh() {
        // Used by the ENC menu entry and the Refreshable interface; it only replaces chart
        // overlays and leaves the current base source in place, then applies the same bounded-map
        // recentre as the menu cases.
        usingMbTiles = false;
        mapView.setScrollableAreaLimitDouble(null);
        mapView.getController().scrollBy(1,1);
        prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
        ((TextView) findViewById(R.id.credits)).setText("© ESRI, NOAA, USGS");
        if (overlayList != null) {
            if (noaaOverlay != null) {
                overlayList.remove(noaaOverlay);
                noaaOverlay.onDetach(mapView);
            }
            if (operationalOverlay != null) {
                overlayList.remove(operationalOverlay);
                operationalOverlay.onDetach(mapView);
            }
            if (satelliteOverlay != null) {
                overlayList.remove(satelliteOverlay);
                satelliteOverlay.onDetach(mapView);
            }
        }
        operationalOverlay = null;
        noaaOverlay = null;
        satelliteOverlay = null;
        NoaaEncSourceFactory encFactory = new NoaaEncSourceFactory(this);
        NoaaEncTileSource noaaChartSource = encFactory.create();
        MapTileProviderBasic noaaProvider = new MapTileProviderBasic(this, noaaChartSource);
        noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(noaaProvider, this);
        noaaOverlay.setLoadingBackgroundColor(0);
        overlayList.add(0, noaaOverlay);
        MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);
        GeoPoint mapPoint = new GeoPoint(myLatitude, myLongitude);
        if (myLatitude != 999 && myLongitude != 999 && (mapSelection.equals("canada_toporama") && (!canadaBounds.contains(mapPoint)) || (mapSelection.equals("europe_map") && (!europeBounds.contains(mapPoint))))) {
            mapView.getController().setCenter(mapPoint);
        }
        mapSelection = "";
    }

    /**
     * Receives GPS fixes and the synthetic one from onCreate, stores them in the activity's
     * fields, then updates the position graphic, map rotation and the destination header. A weak
     * reference lets the activity be collected while the listener is still registered.
     */
    private static class LocationHandler implements LocationListener {
        public WeakReference<OsmdroidViewWaypointII> activityRef;

        public LocationHandler(OsmdroidViewWaypointII activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLocationChanged(Location location) {

            OsmdroidViewWaypointII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.lastLocation = location;
            activity.lastLatitude = activity.myLatitude = location.getLatitude();
            activity.lastLongitude = activity.myLongitude = location.getLongitude();
            activity.myPosition = new GeoPoint(activity.myLatitude, activity.myLongitude);
            // A fix with a course draws the direction arrow and the compass strip; one without
            // draws a dot and fades the compass out.
            boolean compassMode = location.hasBearing();
            boolean fadeCompass = false;
            GeoPoint position = new GeoPoint(activity.myLatitude, activity.myLongitude);
            activity.altitude = (int) location.getAltitude();
            long currentTime = SystemClock.elapsedRealtime();
            activity.bearing = location.getBearing();
            if (!activity.magneticControl) {
                if (compassMode) {
                    // handle at most one location change per 600ms in compass mode
                    if ((currentTime - activity.lastLocationUpdate) > 600) {
                        // compassVisible is false only during a fade, so this fades the compass in
                        // after a completed fade-out left it visible but not drawing.
                        boolean compassIsVisible = activity.compassVisible;
                        if (compassIsVisible && !activity.compass.drawingEnabled) {
                            //The compass must be faded in
                            activity.animateControls(true, true, 500);
                            fadeCompass = true;
                        }

                        if (activity.compass != null) {
                            if (compassIsVisible || fadeCompass) {
                                if (activity.compass.drawingEnabled && !fadeCompass) {
                                    //compass was visible and will remain visible without animation
                                    activity.compass.setHeading(activity.bearing, 1);
                                } else if (!activity.compass.drawingEnabled && fadeCompass) {
                                    //compass was not visible and must be animated in
                                    activity.compass.setHeadingAnimated(activity.bearing, 1, true);
                                }
                            }
                        }

                        // Heading-up with a course: needle and map turn to the course, the arrow
                        // view is removed and compassMarker is put back at the fix. Example:
                        // course 90 rotates the map to 270.
                        if (activity.mapOrientation == 1) {
                            if (activity.mapView != null) {
                                if (activity.compassNeedle != null) {
                                    float newRotationAngle = activity.bearing * -1;
                                    activity.rotateCompassNeedle(newRotationAngle);
                                    activity.compassRotation = newRotationAngle;
                                }

                                Animation mapRotateAnimation = new MapRotateAnimation(activity.mapView, (360 - activity.bearing));
                                mapRotateAnimation.setFillAfter(true);
                                mapRotateAnimation.setDuration(500);
                                activity.mapView.startAnimation(mapRotateAnimation);

                                if (activity.autoCenter) {
                                    activity.mapView.getController().animateTo(position);
                                }
                                if (activity.arrowOverlay != null) {
                                    activity.mapView.removeView(activity.arrowOverlay);
                                }
                                // Removing and re-adding moves the marker to the end of the
                                // overlay list, so it draws above the other overlays.
                                if (activity.compassMarker != null) {
                                    activity.overlayList.remove(activity.compassMarker);
                                    activity.compassMarker.setIcon(activity.getResources().getDrawable(R.drawable.here_on));
                                    activity.compassMarker.setPosition(position);
                                    try {
                                        activity.overlayList.add(activity.compassMarker);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            //mapOrientation is 0
                            if (activity.mapView != null) {
                                if (activity.arrowOverlay != null) {
                                    activity.mapView.removeView(activity.arrowOverlay);
                                }
                            }
                            // North-up: the arrow view is removed and re-added at the fix with the
                            // course as its bearing.
                            activity.animateArrow(position, activity.bearing, activity.lastBearing, compassMode);

                            if (activity.mapView != null) {
                                if (activity.autoCenter) {
                                    activity.mapView.getController().animateTo(position);
                                }
                            }
                        }
                    }
                } else {
                    if ((currentTime - activity.lastLocationUpdate) > 600) {
                        // Without a course the arrow becomes a dot and a fully shown compass strip
                        // fades out.
                        if (activity.arrowOverlay != null) {
                            activity.arrowOverlay.setArrowGraphicToDot(true);
                        }
                        boolean dotIsVisible = activity.compassVisible;
                        if (dotIsVisible && activity.compass.drawingEnabled) {
                            activity.animateControls(false, false, 500);
                        }
                        if (activity.mapView != null) {
                            if (activity.autoCenter) {
                                activity.mapView.getController().animateTo(position);
                            }
                        }
                        if (activity.mapOrientation == 0) {
                            if (activity.mapView != null) {
                                if (activity.arrowOverlay != null) {
                                    activity.mapView.removeView(activity.arrowOverlay);
                                }
                            }
                            activity.animateArrow(position, activity.bearing, activity.lastBearing, compassMode);
                        } else {
                            // Drawing an icon on map directly
                            if (activity.mapView != null) {
                                if (activity.arrowOverlay != null) {
                                    activity.mapView.removeView(activity.arrowOverlay);
                                }
                            }
                            if (activity.compassMarker != null) {
                                activity.overlayList.remove(activity.compassMarker);
                                activity.compassMarker.setPosition(position);
                                // The dot bitmap is created once and reused for every later fix.
                                if (activity.arrowDrawable == null) {
                                    activity.arrowDrawable = activity.createArrowDrawable();
                                }
                                activity.compassMarker.setIcon(activity.arrowDrawable);
                                try {
                                    activity.overlayList.add(activity.compassMarker);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            } else {//magnetic control is on
                // With magnetic control the sensors own the bearing; here only the position moves.
                if (activity.arrowOverlay!= null) {
                    activity.arrowOverlay.dotMode = false;
                }
                if (activity.mapOrientation == 0) {
                    // removeView followed by placeArrowAt re-adds the arrow at the new position.
                    activity.mapView.removeView(activity.arrowOverlay);
                    activity.placeArrowAt(position);
                } else {
                    if (activity.compassMarker != null) {
                        activity.overlayList.remove(activity.compassMarker);
                        activity.compassMarker.setPosition(position);
                        activity.compassMarker.setIcon(activity.getResources().getDrawable(R.drawable.here_on));
                        try {
                            activity.overlayList.add(activity.compassMarker);
                        } catch (Exception e) {
                        }
                    }
                }
                if (activity.autoCenter) {
                    if (activity.mapView != null) {
                        activity.mapView.getController().animateTo(position);
                    }
                }
            }
            // Only fixes with a course update lastBearing.
            if (compassMode) {
                activity.lastBearing = activity.bearing;
            }

            // Applied once, on the first update: the position text fills the width and wraps its
            // content.
            if (!activity.compassLayoutFixed) {
                LinearLayout.LayoutParams myParams = (LinearLayout.LayoutParams) activity.positionText.getLayoutParams();
                myParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                myParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                activity.positionText.setLayoutParams(myParams);
                activity.compassLayoutFixed = true;
            }

            // Distance to the destination rounded to three decimals in the chosen unit. For
            // 1234.5678 m: U.S. gives round(1234567.8 × 0.000621371) / 1000 = 0.767 mi, S.I. gives
            // round(1234.5678) / 1000 = 1.235 km, nautical gives round(1234567.8 × 0.000539957) /
            // 1000 = 0.667 M.
            double distance = GeoMath.distanceMeters(activity.myLatitude, activity.myLongitude, activity.destLatitude, activity.destLongitude);
            String distanceText;
            double constant;
            if (activity.unitPref.equals("U.S.")) {
                distance *= 1000;
                constant = 0.0006213710;
                distance = Math.round(distance * constant);
                distance /= 1000;
                distanceText = distance + " mi";

            } else if (activity.unitPref.equals("S.I.")) {

                distance *= 1000;
                distance = Math.round(distance / 1000);
                distance /= 1000;
                distanceText = distance + " km";

            } else {
                constant = 0.000539957;
                distance *= 1000;
                distance = Math.round(distance * constant);
                distance /= 1000;
                distanceText = distance + " M";

            }
            // Initial bearing from the fix to the destination, shown rounded to a whole degree.
            double degrees = GeoMath.bearingDegrees(activity.myLatitude, activity.myLongitude, activity.destLatitude, activity.destLongitude);
            String degString = Math.round(degrees) + "\u00B0";
            String coordinates = activity.formatCoordinates(activity.destLatitude, activity.destLongitude);
            // Grid references are joined onto one line in the header.
            if (activity.coordinateFormat.equals("utm") || activity.coordinateFormat.equals("mgrs")) {
                coordinates = coordinates.replace("\n", " ");
            }

            activity.positionText.setText(distanceText + "  @ " + degString + "\n" + coordinates);
            if (activity.mapView != null) {
                activity.mapView.invalidate();
            }
            // Stamped on every call, gated or not, so the 600 ms gate measures from the previous
            // call of any kind.
            activity.lastLocationUpdate = currentTime;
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
    }

    /**
     * Runs 2750 ms after the last qualifying touch and fades the controls out with the shared 600
     * ms fade-out. Both references are weak so a queued task does not keep the activity alive, and
     * clearing controlsHidden lets the next touch fade the controls back in.
     */
    private static class ControlsHideTask implements Runnable {

        private WeakReference<View[]> viewsRef;
        private WeakReference<OsmdroidViewWaypointII> activityRef;

        public ControlsHideTask(OsmdroidViewWaypointII activity, View[] views) {
            viewsRef = new WeakReference<View[]>(views);
            activityRef = new WeakReference<OsmdroidViewWaypointII>(activity);
        }

        @Override
        public void run() {
            OsmdroidViewWaypointII activity = activityRef.get();
            View[] views = viewsRef.get();
            if (activity == null || views == null) {
                return;
            }

            for (View buttonView : views) {
                if (buttonView != null) {
                    buttonView.startAnimation(activity.fadeOutAnim);
                }
            }

            activity.controlsHidden = false;
        }
    }
}
