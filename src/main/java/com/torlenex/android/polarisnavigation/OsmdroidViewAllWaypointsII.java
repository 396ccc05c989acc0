/*
 * Shows the user's waypoints, added trails and current GPS position on an osmdroid map, with a
 * choice of online tile sources, chart and label overlays, and downloaded MBTiles files. onCreate
 * reads launch extras, saved state and preferences, installs the tile source, starts
 * WaypointMarkerTask to build markers off the UI thread, and wires up the settings dialog, the
 * popup menu and the map-type context menu. onResume and onPause register and release GPS updates
 * and compass sensors. LocationTracker and onSensorChanged share the position, bearing and heading
 * fields, and together they drive the position arrow, the heading marker, the linear compass and
 * map rotation. Every touch passes through handleMapTouch, which shows the controls and schedules
 * ControlsFadeRunnable to fade them out again.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import app.maps.tiles.LabelsOverlayProvider;
import app.maps.tiles.LabelsOverlayTileSource;
import app.maps.tiles.LayeredTileProvider;
import app.maps.tiles.LineOverlay;
import app.maps.tiles.MbTilesProvider;
import app.maps.tiles.NavChartSourceFactory;
import app.maps.tiles.NavChartTileSource;
import app.maps.tiles.NatGeoSourceFactory;
import app.maps.tiles.NoaaChartSourceFactory;
import app.maps.tiles.NoaaChartTileSource;
import app.maps.tiles.NoaaEncSourceFactory;
import app.maps.tiles.NoaaEncTileSource;
import app.maps.tiles.Refreshable;
import app.maps.tiles.SatelliteImageryProvider;
import app.maps.tiles.TileOverlayList;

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

public class OsmdroidViewAllWaypointsII extends AppCompatActivity implements IRegisterReceiver, TrailDialogListener,
		SensorEventListener, FontSizeSlider.OnArrowVisibilityListener, TileOverlayList, Refreshable{

	private MapView mapView;
	/**
	 * When true, each GPS fix animates the map to the new position. The radio group sets it, and
	 * it is carried through launch extras and saved state.
	 */
	private boolean autoCenterOn = false;
	private NumberFormat numberFormat;
	/**
	 * 999 is the "no fix yet" value. Every method that uses the position compares latitude and
	 * longitude with 999 before building a GeoPoint from them.
	 */
	private double latitude = 999.0;
	private double longitude = 999.0;
	/**
	 * Low-pass-filtered accelerometer and magnetic readings for the fallback heading path. Each
	 * stays null until the first event of its type arrives.
	 */
	private float[] gravityValues;
	private float[] magneticValues;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private Sensor rotationSensor;
	private SensorManager sensorManager;
	/**
	 * GPS update interval in milliseconds, parsed in onResume from a string preference.
	 */
	private int gpsInterval = 0;
	/**
	 * Map centre captured each time the measuring tool or the distance report runs. It is the far
	 * end of the measuring line.
	 */
	private GeoPoint mapCenterPoint;
	/**
	 * The list the MapView returns from getOverlays. The heading marker and the measuring line are
	 * added to and removed from the map through it.
	 */
	private List<Overlay> mapOverlays;
	/**
	 * Most recent fix. It is replayed into LocationTracker when display settings change, so the
	 * coordinate text and markers redraw without waiting for GPS.
	 */
	private Location lastLocation;
	private SharedPreferences prefs;
	private double lastLatitude;
	private double lastLongitude;
	/**
	 * Elapsed-realtime stamps of the previous and the latest ACTION_DOWN. handleMapTouch ignores a
	 * down that comes within 2750 ms of the one before it.
	 */
	private long lastTouchTime = 0;
	private long touchTime = 0;
	private float touchX = 0;
	private float touchY = 0;
	/**
	 * -99999 means "no previous move position", so handleMapTouch skips its movement test until
	 * two ACTION_MOVE events have arrived.
	 */
	private float prevTouchX = -99999;
	private float prevTouchY = -99999;
	/**
	 * True while the controls are showing after a touch. ControlsFadeRunnable clears it when it
	 * fades them, so the next touch fades them back in.
	 */
	private boolean touchPending = false;
	private Handler handler;
	/**
	 * The fade runnable currently posted on handler. Each qualifying touch removes it and posts a
	 * new one, and onDestroy removes the last one.
	 */
	private Runnable pendingRunnable;
	private IMapController mapController;
	/**
	 * One of "U.S.", "S.I." or "Nautical". The distance text and the scale bar treat any value
	 * other than the first two as nautical.
	 */
	private String unitSystem = "U.S.";
	private ImageView reticuleView;
	/**
	 * True while tiles come from MBTiles files rather than an online source. Saved and restored
	 * under "usingMbTiles".
	 */
	private boolean mbTilesActive = false;
	private float lastBearing = 0;
	private float bearing = 0;
	/**
	 * osmdroid's BoundingBox takes north, east, south, west. Each box limits scrolling on its
	 * region-limited map and is tested on leaving that map to decide whether to re-centre on the
	 * user.
	 */
	private final org.osmdroid.util.BoundingBox canadaBounds = new org.osmdroid.util.BoundingBox(85.029282, -14.000000, 33.797408, -179.900000);
	private final org.osmdroid.util.BoundingBox europeBounds = new org.osmdroid.util.BoundingBox(70.680575, 45.000000, 36.586127, -10.473632);
	/**
	 * Name of the last region-limited map ("canada_toporama" or "europe_map"), or "" otherwise.
	 * Each menu branch reads it for the region test and then resets it.
	 */
	private String mapSelection = "openstreetmap";
	private boolean useCardinalSuffix = false;
	private ArrayList<String> folderWaypoints;
	private boolean magneticControl = false;
	private GeomagneticField geomagneticField;
	/**
	 * Index 1 holds the newest compass azimuth and index 0 the previous one, copied at the end of
	 * each sensor pass. The rotation-vector path stores degrees here, while the accelerometer path
	 * stores radians.
	 */
	private Float[] orientationValues = new Float[2];
	private Display display;
	private boolean rotationSensorActive = false;
	/**
	 * Last rotation-vector reading. It starts as an array of zeros and is replaced only by
	 * TYPE_ROTATION_VECTOR events.
	 */
	private float[] rotationVectorValues = new float[5];
	/**
	 * Weight given to a new sample in lowPassFilter. Each step moves the filtered value 9 percent
	 * of the way toward the new reading.
	 */
	private float smoothingFactor = 0.09f;
	/**
	 * "trueheading" makes the sensor paths add declination to the azimuth. This class never
	 * assigns another value, so the true-heading branches run whenever latitude is known.
	 */
	private String headingReference = "trueheading";
	/**
	 * Magnetic declination in whole degrees. It is computed once from GeomagneticField when
	 * position and altitude are both known, and declinationReady stops it being recomputed.
	 */
	private float declination = 0;
	private boolean declinationReady = false;
	/**
	 * Set when a magnetometer exists. When it is false, the settings dialog hides the
	 * magnetic-control switch.
	 */
	private boolean hasRotationSensor = false;
	/**
	 * -999 means unknown. onSensorChanged waits for a real altitude from a fix before it computes
	 * declination.
	 */
	private int altitude = -999;
	/**
	 * Rotation currently applied to the compass needle, in degrees. animateCompassRotation uses it
	 * as the start angle when choosing the shorter way round.
	 */
	private float compassRotation = 0;
	private TextView coordinatesView;
	private String coordinateFormat = "degrees";
	/**
	 * Elapsed time of the previous fix. LocationTracker skips marker, compass and map-rotation
	 * work when a new fix comes within 600 ms of it.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Elapsed time of the last map-rotation animation. onSensorChanged starts at most one such
	 * animation every 1500 ms.
	 */
	private long lastRotationTime;
	/**
	 * Latest GPS position as a GeoPoint, used as the near end of the measuring line.
	 * LocationTracker sets it, and onCreate rebuilds it from saved state.
	 */
	private GeoPoint lastGeoPoint;
	/**
	 * Names of trail tables shown on the map. They are saved under "addedTrails" and reloaded by
	 * TrailLoaderTask after recreation.
	 */
	private ArrayList<String> addedTrails;
	/**
	 * 0 keeps north up and shows the position arrow. 1 rotates the map to the heading and shows
	 * headingMarker instead. Mirrors the "map_orientation" preference.
	 */
	private int orientationMode = 0;
	private WaypointMarkerTask markerLoadTask;
	private TrailLoaderTask trailLoadTask;
	/**
	 * Point the map opens on. onCreate chooses it and loadMbTilesFile may replace it; the
	 * first-layout listener animates to it.
	 */
	private GeoPoint centerPoint;
	/**
	 * Position arrow view, added as a child view of the MapView while the map is north up or under
	 * magnetic control.
	 */
	private CompassArrowView arrowOverlay;
	private TextView distanceView;
	private View compassNeedle;
	/**
	 * 1 while the measuring tool (reticule, line and distance text) is on, 0 otherwise. Mirrors
	 * "tool_set".
	 */
	private int toolSet = 0;
	/**
	 * Position marker used in heading-up mode. It is created lazily, and each fix removes and
	 * re-adds it to the overlay list, so it sits at the end of that list.
	 */
	private Marker headingMarker;
	/**
	 * Line from the map centre to the current position. It is reused while it is still in the
	 * overlay list and rebuilt after it has been removed.
	 */
	private LineOverlay measuringOverlay;
	/**
	 * Reused two-point list for measuringOverlay: the map centre first, then the position.
	 */
	private ArrayList<GeoPoint> trailPoints;
	/**
	 * The eight controls that touch handling fades in and out together. Slot 1 is the settings
	 * icon, which onCreate looks up by index.
	 */
	private View[] controlViews;
	/**
	 * Linear compass, its background and its bevel. animateCompassVisibility fades all three
	 * together.
	 */
	private View[] compassViews;
	private AlphaAnimation fadeOutAnimation;
	private AlphaAnimation fadeInAnimation;
	private AlphaAnimation textFadeOut;
	private AlphaAnimation textFadeIn;
	/**
	 * True until the first global layout. At that layout, a position restored from saved state is
	 * replayed through LocationTracker.
	 */
	private boolean firstLayout = true;
	private LinearCompassView compassView;
	/**
	 * False while a compass fade is running. LocationTracker only updates or reveals the compass
	 * while this is true.
	 */
	private boolean compassVisible = true;
	/**
	 * Waypoint markers added by WaypointMarkerTask. Used to show and hide them and to refresh
	 * their info windows.
	 */
	private ArrayList<Marker> markers;
	private org.osmdroid.views.overlay.ScaleBarOverlay scaleBar;
	private boolean markerAnimation = true;
	/**
	 * Dot icon for headingMarker when a fix has no bearing. createLocationDrawable builds it once.
	 */
	private Drawable locationDrawable;
	private LocationTracker locationTracker;
	private LocationManager locationManager;
	private AddTrailDialog2 trailsDialog;
	private double defaultLatitude = 33.0;
	private double defaultLongitude = -107;
	/**
	 * Path of one MBTiles file, taken from the launch extras or saved state. When it is set, it
	 * overrides the map preference at start-up.
	 */
	private String mbTilesPath = null;
	/**
	 * Error-dialog runnable posted 700 ms after an MBTiles load fails. onDestroy removes its
	 * pending callbacks.
	 */
	private MapFileErrorRunnable mbTilesRetry;
	/**
	 * Waypoint-loading progress view while it is attached to the root layout. Back removes it
	 * before anything else.
	 */
	private RelativeLayout progressView;
	/**
	 * Lists handed over through the TileOverlayList interface and returned by getOverlays and
	 * getPendingOverlays.
	 */
	private ArrayList<org.osmdroid.views.overlay.TilesOverlay> layerOverlays;
	private ArrayList<org.osmdroid.views.overlay.TilesOverlay> toolOverlays;
	/**
	 * Tile overlays for the labels, the charts and the operational charts. Each map change
	 * detaches all three, nulls them and then creates only the one it needs.
	 */
	private org.osmdroid.views.overlay.TilesOverlay nasaOverlay;
	private org.osmdroid.views.overlay.TilesOverlay noaaChartsOverlay;
	private org.osmdroid.views.overlay.TilesOverlay operationalChartsOverlay;

	/**
	 * Shows an error dialog after an MBTiles file fails to open. It holds the activity weakly, so
	 * a pending post does not keep a finished activity alive, and it swallows any exception from
	 * building or showing the dialog.
	 */
	private static class MapFileErrorRunnable implements Runnable {
		 /**
		  * The handler this runnable was posted on, kept so onDestroy can remove the pending post.
		  */
		 public Handler handler;
		 private WeakReference<OsmdroidViewAllWaypointsII> activityRef;

		 public MapFileErrorRunnable(OsmdroidViewAllWaypointsII activity, Handler h)
		      {
			 this.activityRef = new WeakReference<>(activity);
			 this.handler = h;
		      }

		    @Override
		    public void run() {
		    	OsmdroidViewAllWaypointsII activity = activityRef.get();
		    	// The activity may have been collected before the delay ran; in that case nothing
		    	// is shown.
		    	if (activity == null) return;
		    	try {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.file_failed_use_other_source);
				builder.setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.show();
		    	} catch (Exception e) {
		    		//Do nothing.//
		    	}
		    }

	}



	/**
	 * Center the map on the user's location.
	 * @param b The button pressed.
	 */
		public void centerMap(View b) {
			// Does nothing before the first fix, while both coordinates still hold the 999 value.
			// Otherwise the map animates to the position instead of jumping.
			if (mapView == null) return;
			if (latitude != 999 && longitude != 999) {
				GeoPoint point = new GeoPoint(latitude, longitude);
				mapView.getController().animateTo(point);
			}

		}


	/**
	 * Sees every touch before any child view, so control fading works wherever the user touches.
	 * On each move the measuring line is redrawn, because panning changes the map centre. The
	 * event still goes to super, so the map pans as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		handleMapTouch(ev);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			updateMeasuringTool();
		}
		return super.dispatchTouchEvent(ev);
	}


	/**
	 * Fades all control views out after a quiet period. Weak references let the activity and the
	 * view array be collected while a post is pending, and null entries in the array are skipped.
	 */
	private static class ControlsFadeRunnable implements Runnable {

	 	private WeakReference<View[]> viewsRef;
	 	private WeakReference<OsmdroidViewAllWaypointsII> activityRef;

	 	public ControlsFadeRunnable(OsmdroidViewAllWaypointsII activity, View[] controlViews) {
	 		this.viewsRef = new WeakReference<>(controlViews);
	 		this.activityRef = new WeakReference<>(activity);
	 	}

	    @Override
	    public void run() {

	        OsmdroidViewAllWaypointsII activity = activityRef.get();
	        View[] controlViews = viewsRef.get();

	        if (activity == null || controlViews == null) return;

	        for (View view : controlViews) {
	            if (view == null) continue;
	            view.startAnimation(activity.fadeOutAnimation);
	        }

	        // Clearing the flag lets the next touch in handleMapTouch fade the controls back in.
	        activity.touchPending = false;
	    }
	}

	/**
	 * Locks or unlocks the screen orientation.
	 * @param v the view pressed
	 */
	public void handleRotation(View v) {

		// A short vibration confirms the press. The button's tag holds the state: "allow_rotation"
		// means the next press locks, and any other tag means the next press unlocks back to
		// sensor orientation.
		Vibrator v1 = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v1.vibrate(40);

		ImageView rotationView = (ImageView) v;
		String state = (String)rotationView.getTag();
		// 0 stands for the portrait rotations (0 and 180) and 90 for the landscape ones. A
		// portrait lock always uses plain portrait, even at rotation 180.
		int compatBuild = 0;
		if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) compatBuild = 0;
		else compatBuild = 90;
		switch (compatBuild) {
		case 0:
			if (state.equals("allow_rotation")) {
				rotationView.setTag("dont_allow_rotation");
				rotationView.setImageResource(R.drawable.dont_rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				rotationView.setTag("allow_rotation");
				rotationView.setImageResource(R.drawable.rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			break;
		case 90:
			if (state.equals("allow_rotation")) {
				rotationView.setTag("dont_allow_rotation");
				rotationView.setImageResource(R.drawable.dont_rotate_screen);
				// Rotation 90 locks to landscape; any other landscape rotation locks to reverse
				// landscape.
				int displayRotation = display.getRotation();
				if (displayRotation == Surface.ROTATION_90) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				rotationView.setTag("allow_rotation");
				rotationView.setImageResource(R.drawable.rotate_screen);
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
	 * Applies a choice from the map-type context menu. Most branches run the same steps: clear
	 * mbTilesActive, build the tile source, add the helper overlays, store "map_pref", set the
	 * credit line, and detach and drop the three layer overlays. If the previous map was
	 * region-limited and the user is outside its box, the map re-centres on the user. Whatever the
	 * branch, the method returns the super call's value.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		TextView openStreetMapsCredit = (TextView) findViewById(R.id.open_street_maps_credit);

		switch (item.getItemId()) {

		case R.id.googlemap:

			// Hands off to the other map activity with zoom fixed at 8, passes autoCenterOn and
			// the folder waypoint list, and finishes this activity.
			prefs.edit().putString("map_pref", "googlemap").commit();

			Intent intent = new Intent(this, ViewAllWaypointsII.class);
			Bundle bundle = new Bundle();
			bundle.putInt("zoom_level", 8);
			bundle.putBoolean("autoCenterOn", autoCenterOn);
			bundle.putStringArrayList("folder_waypoints", folderWaypoints);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();

			break;

		case R.id.cycle:

			mbTilesActive = false;
			// setCustomTileSource replaces the tile provider. setTileSource is then called on the
			// map again with a fresh source from the same provider object.
			app.maps.tiles.ArcGisTopoProvider arcGis = new app.maps.tiles.ArcGisTopoProvider(this, "CycleMap");
	        setCustomTileSource(arcGis.createSource());
			mapView.setTileSource(arcGis.createSource());
			MapTileHelper.addMapOverlays(R.id.cycle, mapView, this);
			// Removes any scroll limit left by a region-limited map.
			mapView.setScrollableAreaLimitDouble(null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "cycle").commit();
			openStreetMapsCredit.setText("\u00a9 OpenStreetMap contributors");

			List<Overlay> overlays = mapView.getOverlays();
			if (overlays != null) {
				// Each layer overlay is removed from the map list and detached, which releases its
				// tile provider. The field is then nulled so a later branch does not detach it a
				// second time.
				if (noaaChartsOverlay != null) { overlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;

			// Ensure we aren't outside the restricted area
			GeoPoint p = new GeoPoint(latitude, longitude);
			// Region test for leaving a region-limited map. Example: leaving canada_toporama while
			// the user is at 48.8, 2.3 fails canadaBounds (its east edge is -14), so the map
			// re-centres on the user. The 999 check prevents re-centring before any fix.
			boolean reset = false;
			if (mapSelection.equals("canada_toporama") && !canadaBounds.contains(p)) {
				reset = true;
			}

			if (mapSelection.equals("europe_map") && !europeBounds.contains(p)) {
				reset = true;
			}

			if (reset && latitude != 999 && longitude != 999) {
				mapView.getController().setCenter(p);
			}
			// Clears the record so the next map change does not repeat the region test.
			mapSelection = "";

			break;
		// ENC charts are handled entirely by refresh(), which the Refreshable interface also
		// exposes.
		case R.id.noaa_nautical_charts_enc:
			refresh();
			break;
		case R.id.noaa_nautical_charts:
			// Picking these charts also turns the marine navigation preference on.
			prefs.edit().putBoolean("marine_navigation_pref", true).commit();
			mbTilesActive = false;
			mapView.setScrollableAreaLimitDouble(null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
			openStreetMapsCredit.setText("\u00a9 ESRI, NOAA, USGS");
			List<Overlay> overlays7 = mapView.getOverlays();
			if (overlays7 != null) {
				if (noaaChartsOverlay != null) { overlays7.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays7.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays7.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;
			NoaaChartSourceFactory chartFactory =
			        new NoaaChartSourceFactory(this, "NOAA_Charts");

			NoaaChartTileSource chartSource = chartFactory.create();

			MapTileProviderBasic chartOverlay = new MapTileProviderBasic(this, chartSource);
			noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartOverlay, this);
			noaaChartsOverlay.setLoadingBackgroundColor(0);
			// Inserted at index 0 so the chart is drawn first, beneath markers, trails and the
			// scale bar.
			overlays7.add(0, noaaChartsOverlay);
			MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts, mapView, this);
			GeoPoint p7 = new GeoPoint(latitude, longitude);
			boolean reset7 = false;
			if (mapSelection.equals("canada_toporama") && !canadaBounds.contains(p7)) {
				reset7 = true;
			}

			if (mapSelection.equals("europe_map") && !europeBounds.contains(p7)) {
				reset7 = true;
			}

			if (reset7 && latitude != 999 && longitude != 999) {
				mapView.getController().setCenter(p7);
			}
			mapSelection = "";
			// Shows the raster-chart warning each time this map is picked; onPostCreate shows the
			// same warning at start-up.
			NoaaWarningDialog.showRasterWarningWithCallback(this, mapView, R.string.noaa_raster_warning);

			break;
		// Unlike most branches, this one leaves the base tile source in place. It only switches
		// the base to the MapnikProvider source, and re-centres, when the user is outside the
		// previous region.
		case R.id.operational_charts:
			mbTilesActive = false;
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "operational_charts").commit();
			openStreetMapsCredit.setText("\u00a9 ESRI, NOAA, USGS");
			List<Overlay> overlays8 = mapView.getOverlays();
			if (overlays8 != null) {
				if (noaaChartsOverlay != null) { overlays8.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays8.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays8.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			MapTileHelper.addMapOverlays(R.id.operational_charts, mapView, this);

			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;

			NavChartSourceFactory navFactory =
			        new NavChartSourceFactory(this, "World Operational Charts");

			NavChartTileSource navSource = navFactory.create();

			MapTileProviderBasic navOverlay = new MapTileProviderBasic(
			        this,
			        navSource
			);

			operationalChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(navOverlay, this);

			operationalChartsOverlay.setLoadingBackgroundColor(0);
			overlays8.add(0, operationalChartsOverlay);
				mapView.setScrollableAreaLimitDouble(null);
			// Region test uses the coordinate form of contains. A 999 position always fails both
			// boxes, so the base switches, but setCenter is skipped.
			if ((mapSelection.equals("canada_toporama") && !canadaBounds.contains(latitude, longitude))
					|| (mapSelection.equals("europe_map") && !europeBounds.contains(latitude, longitude))) {

				app.maps.tiles.MapnikProvider osm = new app.maps.tiles.MapnikProvider(this);
				setCustomTileSource(osm.createSource());
				mapView.setTileSource(osm.createSource());

				if (latitude != 999 && longitude != 999) mapView.getController().setCenter(new GeoPoint(latitude, longitude));
				mapSelection = "";

			}

			break;
		case R.id.canada_toporama:

			// Clears any previous scroll limit first, so the centring and zoom changes below are
			// not clamped by an old box.
			mbTilesActive = false;
			mapView.setScrollableAreaLimitDouble(null);

			app.maps.tiles.ToporamaProvider topo = new app.maps.tiles.ToporamaProvider(this);
	        setCustomTileSource(topo.createSource());
			mapView.setTileSource(topo.createSource());
			MapTileHelper.addMapOverlays(R.id.canada_toporama, mapView, this);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "canada_toporama").commit();
			openStreetMapsCredit.setText("\u00a9 Canadian Government, Toporama");

			List<Overlay> overlays2 = mapView.getOverlays();
			if (overlays2 != null) {
				if (noaaChartsOverlay != null) { overlays2.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays2.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays2.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;

			// A user outside the Canadian box is sent to a fixed point inside it. Example: a user
			// at 51.5, -0.1 is east of the box's -14 edge, so the map moves to 43.625544,
			// -79.387391.
			if (!canadaBounds.contains(latitude, longitude)) {
				GeoPoint startPoint = new GeoPoint(43.625544, -79.387391);
				mapView.getController().setCenter(startPoint);
			}

			// Zoom is clamped: above 17 drops to 16, and below 1 rises to 3.
			if (mapView.getZoomLevelDouble() > 17) {
				mapView.getController().setZoom(16.0);
			}

			if (mapView.getZoomLevelDouble() < 1) {
				mapView.getController().setZoom(3.0);
			}

			// Coming from europe_map while inside the Canadian box, the map centres on the user.
			if (mapSelection.equals("europe_map") && canadaBounds.contains(latitude, longitude)) {
				mapView.getController().setCenter(new GeoPoint(latitude, longitude));
			}


			// Recorded so the next map change can test the position against canadaBounds. The
			// scroll limit is applied last, after any re-centring.
			mapSelection = "canada_toporama";
			mapView.setScrollableAreaLimitDouble(canadaBounds);
			break;
		case R.id.hikebike:

			// selectHikeBikeMap does the common source, preference, credit and overlay work, so
			// only the scroll limit and the region test are handled here.
			mapView.setScrollableAreaLimitDouble(null);
			selectHikeBikeMap(openStreetMapsCredit);
			MapTileHelper.addMapOverlays(R.id.hikebike, mapView, this);
			GeoPoint p2 = new GeoPoint(latitude, longitude);
			boolean reset2 = false;
			if (mapSelection.equals("canada_toporama") && !canadaBounds.contains(p2)) {
				reset2 = true;
			}

			if (mapSelection.equals("europe_map") && !europeBounds.contains(p2)) {
				reset2 = true;
			}

			if (reset2 && latitude != 999 && longitude != 999) {
				mapView.getController().setCenter(p2);
			}

			mapSelection = "";


			break;
		case R.id.mb_tiles:

			// Only the preference is stored before loading. If no file opens,
			// loadDownloadedMbTiles posts the error dialog and leaves the previous provider in
			// place.
			prefs.edit().putString("map_pref", "mbtiles").commit();
			mbTilesActive = true;
			// The centre may still be the 999 value. loadDownloadedMbTiles only moves there when
			// the point lies inside the files' bounds.
			GeoPoint center = new GeoPoint(latitude, longitude);
			mapView.setScrollableAreaLimitDouble(null);
			loadDownloadedMbTiles(center);
			MapTileHelper.addMapOverlays(R.id.mb_tiles, mapView, this);
			mapView.invalidate();
			mapView.getController().scrollBy(1, 1);
			openStreetMapsCredit.setText("\u00a9 OpenStreetMap contributors");
			List<Overlay> overlays5 = mapView.getOverlays();
			if (overlays5 != null) {
				if (noaaChartsOverlay != null) { overlays5.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays5.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays5.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;
			mapSelection = "";

			break;
		case R.id.openstreetmap:

			mbTilesActive = false;
		app.maps.tiles.MapnikProvider osm = new app.maps.tiles.MapnikProvider(this);
	        setCustomTileSource(osm.createSource());
			mapView.setTileSource(osm.createSource());
			MapTileHelper.addMapOverlays(item.getItemId(), mapView, this);
			mapView.setScrollableAreaLimitDouble(null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "openstreetmap").commit();
			openStreetMapsCredit.setText("\u00a9 OpenStreetMap contributors");

			List<Overlay> overlays4 = mapView.getOverlays();
			if (overlays4 != null) {
				if (noaaChartsOverlay != null) { overlays4.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays4.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays4.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;

			GeoPoint p3 = new GeoPoint(latitude, longitude);
			boolean reset3 = false;
			if (mapSelection.equals("canada_toporama") && !canadaBounds.contains(p3)) {
				reset3 = true;
			}

			if (mapSelection.equals("europe_map") && !europeBounds.contains(p3)) {
				reset3 = true;
			}

			if (reset3 && latitude != 999 && longitude != 999) {
				mapView.getController().setCenter(p3);
			}
			mapSelection = "";

			break;
		case R.id.worldatlas:

			mbTilesActive = false;

			app.maps.tiles.WikimediaOsmProvider wikimedia = new app.maps.tiles.WikimediaOsmProvider(this);
	        setCustomTileSource(wikimedia.createSource());
			mapView.setTileSource(wikimedia.createSource());
			MapTileHelper.addMapOverlays(R.id.worldatlas, mapView, this);
			mapView.setScrollableAreaLimitDouble(null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "worldatlas").commit();
			openStreetMapsCredit.setText("\u00a9 Openstreetmap contributors, ESRI");

			List<Overlay> overlays3 = mapView.getOverlays();
			if (overlays3 != null) {
				if (noaaChartsOverlay != null) { overlays3.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays3.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays3.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;

			GeoPoint p5 = new GeoPoint(latitude, longitude);
			boolean reset5 = false;
			if (mapSelection.equals("canada_toporama") && !canadaBounds.contains(p5)) {
				reset5 = true;
			}

			if (mapSelection.equals("europe_map") && !europeBounds.contains(p5)) {
				reset5 = true;
			}

			if (reset5 && latitude != 999 && longitude != 999) {
				mapView.getController().setCenter(p5);
			}
			mapSelection = "";

			break;
		case R.id.nat_geo:

			mbTilesActive = false;
			NatGeoSourceFactory natGeo = new NatGeoSourceFactory(this);
			setCustomTileSource(natGeo.create());
			mapView.setTileSource(natGeo.create());

			MapTileHelper.addMapOverlays(R.id.nat_geo, mapView, this);
			mapView.setScrollableAreaLimitDouble(null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "nat_geo").commit();
			openStreetMapsCredit.setText("\u00a9 National Geographic");

			List<Overlay> overlays6 = mapView.getOverlays();
			if (overlays6 != null) {
				if (noaaChartsOverlay != null) { overlays6.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays6.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays6.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;

			GeoPoint p6 = new GeoPoint(latitude, longitude);
			boolean reset6 = false;
			if (mapSelection.equals("canada_toporama") && !canadaBounds.contains(p6)) {
				reset6 = true;
			}

			if (mapSelection.equals("europe_map") && !europeBounds.contains(p6)) {
				reset6 = true;
			}

			if (reset6 && latitude != 999 && longitude != 999) {
				mapView.getController().setCenter(p6);
			}
			mapSelection = "";

			break;
		case R.id.usgstopo:

			mbTilesActive = false;

			mapView.setScrollableAreaLimitDouble(null);

			app.maps.tiles.UsgsTopoProvider usgs = new app.maps.tiles.UsgsTopoProvider(this, false);
	        setCustomTileSource(usgs.createSource());
			mapView.setTileSource(usgs.createSource());
			MapTileHelper.addMapOverlays(R.id.usgstopo, mapView, this);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "usgstopo").commit();
			openStreetMapsCredit.setText("\u00a9 USGS: The National Map");

			List<Overlay> overlays1 = mapView.getOverlays();
			if (overlays1 != null) {
				if (noaaChartsOverlay != null) { overlays1.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays1.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays1.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;

			GeoPoint p1 = new GeoPoint(latitude, longitude);
			boolean reset1 = false;
			if (mapSelection.equals("canada_toporama") && !canadaBounds.contains(p1)) {
				reset1 = true;
			}

			if (mapSelection.equals("europe_map") && !europeBounds.contains(p1)) {
				reset1 = true;
			}

			if (reset1 && latitude != 999 && longitude != 999) {
				mapView.getController().setCenter(p1);
			}
			mapSelection = "";

			break;
		case R.id.usgstopoimagery:

			mbTilesActive = false;
			mapView.setScrollableAreaLimitDouble(null);

			app.maps.tiles.UsgsTopoProvider usgs2 = new app.maps.tiles.UsgsTopoProvider(this, true);
	        setCustomTileSource(usgs2.createSource());
			mapView.setTileSource(usgs2.createSource());
			MapTileHelper.addMapOverlays(R.id.usgstopoimagery, mapView, this);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "usgstopoimagery").commit();
			openStreetMapsCredit.setText("\u00a9 USGS: The National Map");

			List<Overlay> overlays9 = mapView.getOverlays();
			if (overlays9 != null) {
				if (noaaChartsOverlay != null) { overlays9.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays9.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays9.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;
			nasaOverlay = null;

			GeoPoint p9 = new GeoPoint(latitude, longitude);
			boolean reset9 = false;
			if (mapSelection.equals("canada_toporama") && !canadaBounds.contains(p9)) {
				reset9 = true;
			}

			if (mapSelection.equals("europe_map") && !europeBounds.contains(p9)) {
				reset9 = true;
			}

			if (reset9 && latitude != 999 && longitude != 999) {
				mapView.getController().setCenter(p9);
			}
			mapSelection = "";

			break;
		case R.id.nasasatellite:

			mbTilesActive = false;
			// Satellite imagery with a separate labels layer on top of it.
			SatelliteImageryProvider imagery = new SatelliteImageryProvider(this);
	        setCustomTileSource(imagery.createSource());
			mapView.setTileSource(imagery.createSource());
			MapTileHelper.addMapOverlays(R.id.nasasatellite, mapView, this);
			mapView.setScrollableAreaLimitDouble(null);
			mapView.getController().scrollBy(1, 1);
			prefs.edit().putString("map_pref", "nasasatellite").commit();
			openStreetMapsCredit.setText("\u00a9 US Government - NASA, ESRI");

			List<Overlay> overlays10 = mapView.getOverlays();
			if (overlays10 != null) {
				if (noaaChartsOverlay != null) { overlays10.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
				if (operationalChartsOverlay != null) { overlays10.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
				if (nasaOverlay != null) { overlays10.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }

		        // The labels overlay is only created when the overlay list is available, and
		        // unlike the other branches nasaOverlay is not nulled afterwards.
		        LabelsOverlayProvider labels = new LabelsOverlayProvider(this);
		        LabelsOverlayTileSource labelsSource = labels.createSource();
		        MapTileProviderBasic labelsOverlay = new MapTileProviderBasic(this, labelsSource);
		        nasaOverlay = new org.osmdroid.views.overlay.TilesOverlay(labelsOverlay, this);
		        nasaOverlay.setLoadingBackgroundColor(0);
				overlays10.add(0, nasaOverlay);
			}
			noaaChartsOverlay = null;
			operationalChartsOverlay = null;

			GeoPoint p10 = new GeoPoint(latitude, longitude);
			boolean reset10 = false;
			if (mapSelection.equals("canada_toporama") && !canadaBounds.contains(p10)) {
				reset10 = true;
			}

			if (mapSelection.equals("europe_map") && !europeBounds.contains(p10)) {
				reset10 = true;
			}

			if (reset10 && latitude != 999 && longitude != 999) {
				mapView.getController().setCenter(p10);
			}
			mapSelection = "";

			break;
		case R.id.downloadedmaps:

			// Needs mounted external storage. If map files exist, a chooser dialog opens; if not,
			// the user is offered the downloader, and accepting it finishes this activity.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				MapChooserDialog mts = new MapChooserDialog(this, 3, folderWaypoints);

				boolean fileFound = mts.loadMapFiles();
				if (fileFound) {
					mts.setUpList();
					mts.show();
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle(R.string.app_name);
					alertDialog.setMessage(R.string.there_are_no_maps);
					alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(OsmdroidViewAllWaypointsII.this, MapDownloader.class);
							startActivity(intent);
							finish();
						}
					});
					alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			} else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.app_name);
				alertDialog.setMessage(R.string.sd_card_required_for_download);
				alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();

			}

			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// osmdroid sends this user agent with its tile requests. It is set before any tile
		// provider is created below.
		org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.torlenex.android.polarisnavigation");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// setNavigationBarColor only exists from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.setNavigationBarColor(Color.BLACK);
		}


				String language_pref = prefs.getString("language_pref", "system");
				LanguageSetter languageSetter = new LanguageSetter(this);
				languageSetter.setLanguage(language_pref);
				// Updates the platform security provider if the installer is available. Any
				// failure is ignored and the map still loads.
				try {
					com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
				} catch (Exception e) {
					//no-op//
				}


				// Zoom and centre come from four sources in rising priority: the defaults, the
				// last waypoint, the launch extras, then saved state. -999 means the extras gave
				// no centre.
				double zoom = 13;
				Bundle extras = getIntent().getExtras();
				double lat = -999;
				double lon = -999;
				if (extras != null) {
					zoom = extras.getInt  ("zoom_level", 13);
					autoCenterOn = extras.getBoolean("autoCenterOn", false);
					mbTilesPath  = extras.getString("file_system_mb_path");
					folderWaypoints = extras.getStringArrayList("folder_waypoints");
					boolean showWorld = extras.getBoolean("showWorld", false);
					// centerZoom overrides zoom_level unless it is -1, and showWorld overrides
					// both with zoom 2.
					double zoomLevel = extras.getInt("centerZoom", -1);
					if (zoomLevel != -1) zoom = zoomLevel;
					if (showWorld) zoom = 2;
					lat  = extras.getDouble("mapCenterLat", -999);
					lon  = extras.getDouble("mapCenterLon", -999);
					if (lat != -999 && lon != -999) centerPoint = new GeoPoint(lat, lon);
				}

				// Fallback centre before the database is read.
				if (lat == -999 && lon == -999) centerPoint = new GeoPoint(defaultLatitude, defaultLongitude);

				// Creating the table if it is missing lets the query below run on a fresh install.
				SQLiteDatabase waypointDatabase = openOrCreateDatabase("waypointDb" , Context.MODE_PRIVATE, null);
				waypointDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
						+ "WAYPOINTS"
						+ " (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
				Cursor wpCursor = null;
				// Without a folder list, the last row of the whole table gives the default centre.
				// With a list, only the last name in it is looked up.
				if (folderWaypoints == null || folderWaypoints.size() == 0) {
					wpCursor = waypointDatabase.rawQuery("SELECT WaypointName, Latitude, Longitude FROM " + "WAYPOINTS", null);
				} else {
					wpCursor = waypointDatabase.rawQuery("SELECT WaypointName, Latitude, Longitude FROM " + "WAYPOINTS" +
							" where WaypointName = ?",
							new String[]{String.valueOf(folderWaypoints.get(folderWaypoints.size() - 1))});
				}
				// moveToLast selects the final matching row. That waypoint becomes the centre only
				// when the extras gave none. Example: no mapCenterLat in the extras and a last
				// waypoint at 40.0, -105.0 open the map at 40.0, -105.0.
				if (wpCursor.moveToLast()) {
					defaultLatitude = wpCursor.getDouble(wpCursor.getColumnIndex("Latitude"));
					defaultLongitude = wpCursor.getDouble(wpCursor.getColumnIndex("Longitude"));
					if (lat == -999 && lon == -999) {
						centerPoint = new GeoPoint(defaultLatitude, defaultLongitude);
					}
				}
				wpCursor.close();
				waypointDatabase.close();

				// Saved state overrides everything above, including the user's position. The
				// restored position is replayed after the first global layout.
				if (savedInstanceState != null) {
					zoom = savedInstanceState.getDouble("zoom_level", 13);
					autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", false);
					mbTilesActive = savedInstanceState.getBoolean("usingMbTiles");
					mbTilesPath = savedInstanceState.getString("fileSystemMbTilePath", null);

					double mapLatitude = savedInstanceState.getDouble("centerLat");
					double mapLongitude = savedInstanceState.getDouble("centerLng");
					latitude = savedInstanceState.getDouble("myLatitude", 999.0);
					longitude = savedInstanceState.getDouble("myLongitude", 999.0);
					centerPoint = new GeoPoint(mapLatitude, mapLongitude);
					mapSelection = savedInstanceState.getString("lastMapSelection");
					if (mapSelection == null) mapSelection = "";
					if (latitude != 999.0 && longitude != 999.0) {
			        	lastGeoPoint = new GeoPoint(latitude, longitude);
			        }
				}

				this.setResult(2);

				// The window feature must be requested before setContentView.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.osmdroid_view_all_waypoints2);

				mapView = (MapView) findViewById(R.id.mapview);
				locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
				// Created before anything can request location updates; onResume and the menus
				// pass fixes to it.
				locationTracker = new LocationTracker(this);
				// WaypointMarkerTask's constructor inflates its progress view into R.id.root, so
				// it must be created after setContentView.
				markerLoadTask = new WaypointMarkerTask(this, folderWaypoints);
				markerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				trailPoints = new ArrayList<GeoPoint>(2);
				orientationMode = prefs.getInt("map_orientation", 0);
				toolSet = prefs.getInt("tool_set", 0);
				magneticControl = prefs.getBoolean("magnetic_map_control", false);
				unitSystem = prefs.getString("unit_pref", "U.S.");
				markers = new ArrayList<Marker>();
				distanceView = (TextView) findViewById(R.id.distance_report);
				compassNeedle = findViewById(R.id.compass_needle);
				reticuleView = (ImageView) findViewById(R.id.reticule);
				compassView = (LinearCompassView) findViewById(R.id.linear_compass);
				compassViews = new View[3];
				compassViews[0] = (View) compassView;
				compassViews[1] = findViewById(R.id.linear_compass_background);
				compassViews[2] = findViewById(R.id.linear_compass_bevel);
				View mapChoiceButton = this.findViewById(R.id.map_layers_button);
				View settings = findViewById(R.id.settings_icon);
				controlViews = new View[8];
				controlViews[0] = mapChoiceButton;
				controlViews[1] = settings;
				controlViews[2] = findViewById(R.id.gps_button);
				controlViews[3] = findViewById(R.id.zoom_holder);
				controlViews[4] = (ImageView) findViewById(R.id.rotation_control);
				controlViews[5] = findViewById(R.id.show_hide_markers_button);
				controlViews[6] = findViewById(R.id.add_trails_button);
				controlViews[7] = findViewById(R.id.radio_buttons_holder);

				// The map-type menu is a context menu, opened by a normal click as well as by a
				// long press.
				registerForContextMenu(mapChoiceButton);
			    mapChoiceButton.setOnClickListener(new View.OnClickListener() {

			        @Override
			        public void onClick(View v) {
			        	mapChoiceButton.showContextMenu();
			        }
			    });


				// Set the number format for reporting measurements.//
				numberFormat = NumberFormat.getInstance();
				// Distances show at least three decimals; for example, 1.5 km reads "1.500 km".
				numberFormat.setMinimumFractionDigits(3);

				handler = new Handler();

				fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
				// fillAfter keeps the final alpha, so faded controls stay invisible until
				// fadeInAnimation runs on them.
				fadeOutAnimation.setFillAfter(true);
				fadeOutAnimation.setDuration(600);
				fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
				fadeInAnimation.setFillAfter(true);
				fadeInAnimation.setDuration(600);

				display = this.getWindowManager().getDefaultDisplay();
				TextView openStreetMapsCredit = (TextView) findViewById(R.id.open_street_maps_credit);
				// Slower three-second fades, kept alongside the control fades.
				textFadeOut = new AlphaAnimation(1.0f, 0.0f);
				textFadeOut.setDuration(3000);
				textFadeOut.setFillAfter(true);
				textFadeIn = new AlphaAnimation(0.0f, 1.0f);
				textFadeIn.setDuration(3000);
				textFadeIn.setFillAfter(true);
				coordinateFormat = prefs.getString("coordinate_pref", "degrees");
				markerAnimation = prefs.getBoolean("marker_animation_pref", true);
				String mapPref = prefs.getString("map_pref", "openstreetmap");

				// When a file path was passed, loadMbTilesFile below supplies the tiles and the
				// preference is ignored. Otherwise the street source is installed first as the
				// default and is then replaced if the preference names another map.
				if (mbTilesPath == null) {
					app.maps.tiles.MapnikProvider osm = new app.maps.tiles.MapnikProvider(this);
			        setCustomTileSource(osm.createSource());

					mapView.setTileSource(osm.createSource());

					if (mapPref.equals("worldatlas")) {
						app.maps.tiles.WikimediaOsmProvider wikimedia = new app.maps.tiles.WikimediaOsmProvider(this);
				        setCustomTileSource(wikimedia.createSource());
						mapView.setTileSource(wikimedia.createSource());
						MapTileHelper.addMapOverlays(R.id.worldatlas, mapView, this);
					} else if (mapPref.equals("cycle")) {
						app.maps.tiles.ArcGisTopoProvider arcgis = new app.maps.tiles.ArcGisTopoProvider(this, "CycleMap");
				        setCustomTileSource(arcgis.createSource());
						mapView.setTileSource(arcgis.createSource());
						MapTileHelper.addMapOverlays(R.id.cycle, mapView, this);
					} else if (mapPref.equals("nasasatellite")) {
						SatelliteImageryProvider imagery = new SatelliteImageryProvider(this);
				        setCustomTileSource(imagery.createSource());
						mapView.setTileSource(imagery.createSource());

				        // Labels go in at index 0, above the imagery but beneath the other
				        // overlays.
				        LabelsOverlayProvider labels = new LabelsOverlayProvider(this);
				        LabelsOverlayTileSource labelsSource = labels.createSource();
				        MapTileProviderBasic labelsOverlay = new MapTileProviderBasic(this, labelsSource);
				        nasaOverlay = new org.osmdroid.views.overlay.TilesOverlay(labelsOverlay, this);
				        nasaOverlay.setLoadingBackgroundColor(0);
						mapView.getOverlays().add(0, nasaOverlay);

						MapTileHelper.addMapOverlays(R.id.nasasatellite, mapView, this);
						openStreetMapsCredit.setText("\u00a9 US Government - NASA");
					} else if (mapPref.equals("usgstopo")) {
						app.maps.tiles.UsgsTopoProvider usgs = new app.maps.tiles.UsgsTopoProvider(this, false);
				        setCustomTileSource(usgs.createSource());
						mapView.setTileSource(usgs.createSource());
						MapTileHelper.addMapOverlays(R.id.usgstopo, mapView, this);
						openStreetMapsCredit.setText("\u00a9 USGS: The National Map");
					} else if (mapPref.equals("usgstopoimagery")) {
						app.maps.tiles.UsgsTopoProvider usgs2 = new app.maps.tiles.UsgsTopoProvider(this, true);
				        setCustomTileSource(usgs2.createSource());
						mapView.setTileSource(usgs2.createSource());
						MapTileHelper.addMapOverlays(R.id.usgstopoimagery, mapView, this);
						openStreetMapsCredit.setText("\u00a9 USGS: The National Map");
					} else if (mapPref.equals("noaa_nautical_charts")) {


						NoaaChartSourceFactory chartFactory =
						        new NoaaChartSourceFactory(this, "NOAA_Charts");

						NoaaChartTileSource chartSource = chartFactory.create();

						MapTileProviderBasic chartOverlay = new MapTileProviderBasic(this, chartSource);
						noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(chartOverlay, this);
						noaaChartsOverlay.setLoadingBackgroundColor(0);
						mapView.getOverlays().add(0, noaaChartsOverlay);
						MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts, mapView, this);
						openStreetMapsCredit.setText("ESRI, NOAA, USGS");

					} else if (mapPref.equals("operational_charts")) {

						NavChartSourceFactory navFactory =
						        new NavChartSourceFactory(this, "World Operational Charts");

						NavChartTileSource navSource = navFactory.create();

						MapTileProviderBasic navOverlay = new MapTileProviderBasic(
						        this,
						        navSource
						);

						operationalChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(navOverlay, this);

						operationalChartsOverlay.setLoadingBackgroundColor(0);
						mapView.getOverlays().add(0, operationalChartsOverlay);
					} else if (mapPref.equals("mbtiles")) {
						// Only the flag is set here. The files are loaded below, once the
						// controller has a centre.
						mbTilesActive = true;
					} else if (mapPref.equals("hikebike")) {
						selectHikeBikeMap(openStreetMapsCredit);
					} else if (mapPref.equals("canada_toporama")) {

						app.maps.tiles.ToporamaProvider topo = new app.maps.tiles.ToporamaProvider(this);
				        setCustomTileSource(topo.createSource());
						mapView.setTileSource(topo.createSource());
						MapTileHelper.addMapOverlays(R.id.canada_toporama, mapView, this);
						// The scroll limit, the zoom clamp and the fallback centre mirror the
						// canada_toporama branch of onContextItemSelected.
						mapView.setScrollableAreaLimitDouble(canadaBounds);
						openStreetMapsCredit.setText("\u00a9 Canadian Government, Toporama");
						mapSelection = "canada_toporama";
						if (zoom > 17) zoom = 16;
						if (zoom < 1) zoom = 2;
						if (!canadaBounds.contains(centerPoint)) centerPoint = new GeoPoint(43.625544, -79.387391);
					} else if (mapPref.equals("nat_geo")) {
						NatGeoSourceFactory natGeo = new NatGeoSourceFactory(this);
				        setCustomTileSource(natGeo.create());
						mapView.setTileSource(natGeo.create());
						MapTileHelper.addMapOverlays(R.id.nat_geo, mapView, this);
						openStreetMapsCredit.setText("\u00a9 National Geographic");
					} else if (mapPref.equals("noaa_nautical_charts_enc")) {
						NoaaEncTileSource encSource = new NoaaEncSourceFactory(this).create();
						MapTileProviderBasic encOverlay = new MapTileProviderBasic(this, encSource);
						noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(encOverlay, this);
						noaaChartsOverlay.setLoadingBackgroundColor(0);
						mapView.getOverlays().add(0, noaaChartsOverlay);
						MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);
						openStreetMapsCredit.setText("ESRI, NOAA, USGS");
					}
				}

				// Hides the built-in zoom buttons, so zoomIn and zoomOut serve the layout's own
				// buttons; pinch zoom stays on.
				mapView.getZoomController().setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER);
				mapView.setMultiTouchControls(true);
				coordinatesView = (TextView) findViewById(R.id.my_cooridnates);
				float preferredFontSize = prefs.getFloat("map_title_font_size", 20.0f);
				coordinatesView.setTextSize(preferredFontSize);
				String waitingForSatellite = getString(R.string.waiting_for_satellite);
				coordinatesView.setText(waitingForSatellite);
				mapController = mapView.getController();
				mapController.setZoom(zoom);
				mapController.setCenter(centerPoint);

				// Re-center on the start point once the map has been laid out
				mapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {


					@Override
					public void onFirstLayout(View v, int left, int top, int right, int bottom) {

						mapView.getController().animateTo(centerPoint);

					}
				});

				// With the mbtiles preference and no path, the downloaded files are loaded. With a
				// path, that file is loaded, and z = -1 on a first launch lets loadMbTilesFile
				// choose a zoom from the file.
				if (mbTilesActive && mbTilesPath == null) {
					loadDownloadedMbTiles(centerPoint);
				} else if (mbTilesPath != null) {
					double z = zoom;
					if (savedInstanceState == null) z = -1;
					loadMbTilesFile(centerPoint, mbTilesPath, z);
				}
				// Read after any MBTiles load, because that load may have moved the centre.
				mapCenterPoint = (GeoPoint) mapView.getMapCenter();
				mapOverlays = mapView.getOverlays();

		// Establish scale bar//

				if (Build.VERSION.SDK_INT > 10) {

						// The scale bar is drawn in red with bold red text, offset 22 dp from the
						// left and 1.5 times that from the top.
						Paint paint = new Paint();
						paint.setColor(Color.RED);
						paint.setAntiAlias(true);
						paint.setAlpha(255);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(DisplayUtils.dpToPx(3, this));

						TextPaint textPaint = new TextPaint();
						textPaint.setStyle(Paint.Style.FILL);
						textPaint.setAlpha(255);
						textPaint.setAntiAlias(true);
						textPaint.setColor(Color.RED);
						textPaint.setFakeBoldText(true);
						textPaint.setTextSize(DisplayUtils.dpToPx(17, this));
						scaleBar = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
						scaleBar.setTextPaint(textPaint);
						scaleBar.setBarPaint(paint);
						scaleBar.setCentred(false);
						scaleBar.drawLatitudeScale(true);
						scaleBar.drawLongitudeScale(false);
						int scaleBarPx = DisplayUtils.dpToPx(22, this);
						scaleBar.setScaleBarOffset(scaleBarPx, (int) (scaleBarPx * 1.5));

						// "U.S." maps to imperial, "S.I." to metric, and anything else to
						// nautical; updateScaleBarUnits uses the same mapping.
						if (unitSystem.equals("U.S.")) {
							scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
						} else if (unitSystem.equals("S.I.")) {
							scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
						} else {
							scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
						}
						mapView.getOverlayManager().add(scaleBar);
				}

				// Both slots start at 0, so the first heading has a defined previous value.
				orientationValues[1] = 0.0f;
				orientationValues[0] = 0.0f;
				sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				// A magnetometer is enough to offer magnetic control in the settings dialog.
				if (magnetometer != null) hasRotationSensor = true;

				// rotationSensor stays null unless GridGPS.canUseRotationVector allows it. When it
				// is null, onSensorChanged uses the filtered accelerometer and magnetometer
				// instead.
				if (GridGPS.canUseRotationVector(this)) {
					rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
				}


		// Popup menu for coordinate format, units and font size//

				final View menuHolder = findViewById(R.id.menu_dots);
				// Popup menu: each coordinate-format choice is stored and rewrites any open marker
				// info windows, and each unit choice updates the distance text and the scale bar.
				PopupMenu popup = new PopupMenu(this, menuHolder);
				popup.inflate(R.menu.current_position_2_popup_menu);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();
						switch(id) {

						case R.id.degrees:
							prefs.edit().putString("coordinate_pref", "degrees").commit();
							coordinateFormat = "degrees";
							refreshMarkerPositions();
							break;
						case R.id.deg_min:
							prefs.edit().putString("coordinate_pref", "degmin").commit();
							coordinateFormat = "degmin";
							refreshMarkerPositions();
							break;
						case R.id.deg_min_sec:
							prefs.edit().putString("coordinate_pref", "degminsec").commit();
							coordinateFormat = "degminsec";
							refreshMarkerPositions();
							break;
						case R.id.utm:
							prefs.edit().putString("coordinate_pref", "utm").commit();
							coordinateFormat = "utm";
							refreshMarkerPositions();
							break;
						case R.id.mgrs:
							prefs.edit().putString("coordinate_pref", "mgrs").commit();
							coordinateFormat = "mgrs";
							refreshMarkerPositions();
							break;
						case R.id.osgr:
							prefs.edit().putString("coordinate_pref", "osgr").commit();
							coordinateFormat = "osgr";
							refreshMarkerPositions();
							break;
						case R.id.us:
							unitSystem = "U.S.";
							prefs.edit().putString("unit_pref", "U.S.").commit();
							// An exception from the distance update is ignored, so the unit change
							// still reaches the scale bar.
							try {
								if (toolSet == 1) updateDistanceReport();
							} catch (Exception e) {
								// No-op//
							}
							updateScaleBarUnits();
							break;
						case R.id.metric:
							unitSystem = "S.I.";
							prefs.edit().putString("unit_pref", "S.I.").commit();
							try {
								if (toolSet == 1) updateDistanceReport();
							} catch (Exception e) {
								// No-op//
							}
							updateScaleBarUnits();
							break;
						case R.id.nautical:
							unitSystem = "Nautical";
							prefs.edit().putString("unit_pref", "Nautical").commit();
							try {
								if (toolSet == 1) updateDistanceReport();
							} catch (Exception e) {
								// No-op//
							}
							updateScaleBarUnits();
							break;
						case R.id.font_size:
							FontSizeSlider dialog = new FontSizeSlider(OsmdroidViewAllWaypointsII.this,
									OsmdroidViewAllWaypointsII.this,
									findViewById(R.id.menu_dots), (TextView) findViewById(R.id.my_cooridnates), null, null);
							dialog.showFontSizeDialog();
							break;
						}

						// Replays the last fix so the coordinate line redraws in the new format or
						// units. The font-size choice skips the replay.
						if (lastLocation != null && locationTracker != null && id != R.id.font_size) {
							locationTracker.onLocationChanged(lastLocation);
						}
						return true;

					}

				});

				menuHolder.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popup.show();
					}
				});


		// Settings dialog with four switches: heading up, measuring tool, marker animation and
		// magnetic control. Each switch shows its current preference, writes it when flipped and
		// applies the change at once.
		controlViews[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button1) {

				final Dialog dialog = new Dialog(OsmdroidViewAllWaypointsII.this);

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.osmdroid_map_settings_dialog_layout);
				dialog.setCancelable(true);

				// The magnetic control switch is hidden when there is no magnetometer.

				if (!hasRotationSensor) dialog.findViewById(R.id.switch_holder6).setVisibility(View.GONE);

				SwitchCompat switch1 = (SwitchCompat) dialog.findViewById(R.id.switch_map_rotates);
				final TextView rotate_text_right = (TextView) dialog.findViewById(R.id.switch_map_rotates_text_right);
				switch1.setTrackResource(R.drawable.switch_track);
				// Reread from preferences so the switch matches the stored value.
				orientationMode = prefs.getInt("map_orientation", 0);
				if (orientationMode == 1) {
					switch1.setChecked(true);
					rotate_text_right.setTextColor(Color.GREEN);
				} else {
					switch1.setChecked(false);
					rotate_text_right.setTextColor(-9079435);
				}
				switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if (isChecked) {
							rotate_text_right.setTextColor(Color.GREEN);
							prefs.edit().putInt("map_orientation", 1).commit();
							prefs.edit().putString("orientation_pref", "heading_up").commit();
							orientationMode = 1;
							// Heading up: the arrow view is removed and headingMarker is created
							// if needed. Replaying the last fix then places the marker.
							if (arrowOverlay != null) mapView.removeView(arrowOverlay);
							if (headingMarker == null) {
								headingMarker = new Marker(mapView);
								headingMarker.setInfoWindow((MarkerInfoWindow) null);
								headingMarker.setIcon(getResources().getDrawable(R.drawable.here_on));
								headingMarker.setAnchor(0.5f, 0.5f);
							}
							if (lastLocation != null && locationTracker != null) {
								locationTracker.onLocationChanged(lastLocation);
							}
						} else {
							rotate_text_right.setTextColor(-9079435);
							prefs.edit().putInt("map_orientation", 0).commit();
							prefs.edit().putString("orientation_pref", "north_up").commit();
							orientationMode = 0;

							if (mapView != null) {
								// North up: any running rotation is stopped, the map and the
								// needle are reset to 0, and the heading marker is dropped.
								mapView.getController().stopAnimation(false);
								mapView.clearAnimation();
								mapView.setMapOrientation(0.0f);
								mapView.invalidate();
								if (compassNeedle != null) {
									compassNeedle.clearAnimation();
									compassNeedle.setRotation(0.0f);
									compassRotation = 0.0f;
								}
							}
							if (headingMarker != null && mapOverlays.contains(headingMarker)) {
								mapOverlays.remove(headingMarker);
								mapView.invalidate();
								headingMarker = null;
							}
							if (lastLocation != null && locationTracker != null) {
								locationTracker.onLocationChanged(lastLocation);
							}
						}

					}
				});

				final SwitchCompat switch2 = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_1);
				switch2.setTrackResource(R.drawable.switch_track);
				final TextView measureToggle_text_right = (TextView) dialog.findViewById(R.id.switch_measuring_tool_1_text_right);
				if (toolSet == 1) {
					switch2.setChecked(true);
					measureToggle_text_right.setTextColor(Color.GREEN);
				} else {
					switch2.setChecked(false);
					measureToggle_text_right.setTextColor(-9079435);
				}
				switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if (isChecked) {
							measureToggle_text_right.setTextColor(Color.GREEN);
							findViewById(R.id.reticule).setVisibility(View.VISIBLE);
							distanceView.setVisibility(View.VISIBLE);
							toolSet = 1;
							prefs.edit().putInt("tool_set", 1).commit();
							// Draws the line at once if a fix exists; otherwise
							// updateMeasuringTool returns and the line appears after the first
							// fix.
							updateMeasuringTool();
							if (mapView != null) mapView.invalidate();
						} else {
							measureToggle_text_right.setTextColor(-9079435);
							toolSet = 0;
							if (mapView != null) {
								// Removing the overlay from the list makes updateMeasuringTool
								// build a new one the next time the tool is turned on.
								mapView.getOverlays().remove(measuringOverlay);
								mapView.invalidate();
							}
							findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
							distanceView.setVisibility(View.INVISIBLE);
							prefs.edit().putInt("tool_set", 0).commit();
						}

					}
				});

				SwitchCompat switch3 = (SwitchCompat) dialog.findViewById(R.id.switch_map_animations);
				switch3.setTrackResource(R.drawable.switch_track);
				final TextView markerAnimationText = (TextView) dialog.findViewById(R.id.switch_map_animations_text_right);
				// The switch is inverted: checked means animations off, so the stored value is the
				// opposite of the switch state.
				markerAnimation = prefs.getBoolean("marker_animation_pref", true);
				if (arrowOverlay != null) arrowOverlay.pulseEnabled = markerAnimation;
				if (markerAnimation) {
					switch3.setChecked(false);
					markerAnimationText.setTextColor(-9079435);
				} else {
					switch3.setChecked(true);
					markerAnimationText.setTextColor(Color.GREEN);
				}
				switch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						prefs.edit().putBoolean("marker_animation_pref", !isChecked).commit();
						markerAnimation = !isChecked;
						if (arrowOverlay != null) arrowOverlay.pulseEnabled = !isChecked;
						if (isChecked) {
							markerAnimationText.setTextColor(Color.GREEN);
						} else {
							markerAnimationText.setTextColor(-9079435);
						}
					}
				});

				SwitchCompat switch4 = (SwitchCompat) dialog.findViewById(R.id.switch_controls);
				switch4.setTrackResource(R.drawable.switch_track);
				if (prefs.getBoolean("magnetic_map_control", false)) switch4.setChecked(true);
				switch4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						magneticControl = isChecked;
						prefs.edit().putBoolean("magnetic_map_control", isChecked).commit();
						if (compassNeedle != null) {
							compassNeedle.clearAnimation();
							compassNeedle.setRotation(0);
							compassRotation = 0;
						}

						// The rotation vector is preferred. The accelerometer and magnetometer are
						// only registered when the rotation vector could not be.
						if (isChecked) {
							if (rotationSensor != null) {
								rotationSensorActive = sensorManager.registerListener(OsmdroidViewAllWaypointsII.this, rotationSensor,
										SensorManager.SENSOR_DELAY_GAME);
							}
							if (!rotationSensorActive) {
								sensorManager.registerListener(OsmdroidViewAllWaypointsII.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
								sensorManager.registerListener(OsmdroidViewAllWaypointsII.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
							}

							// Fades the compass in if it is not already being drawn.
							if (!compassView.drawingEnabled) {
								compassView.drawingEnabled = true;
								animateCompassVisibility(true, false, 500);
							}
						} else {
							// Turning magnetic control off unregisters every sensor from this
							// listener, then resets map rotation and hides the compass.
							sensorManager.unregisterListener(OsmdroidViewAllWaypointsII.this);

							if (mapView != null) {
								mapView.getController().stopAnimation(false);
								mapView.clearAnimation();
								mapView.setMapOrientation(0.0f);
								mapView.invalidate();

								if (compassView.drawingEnabled) animateCompassVisibility(false, false, 500);
							}
						}
					}
				});
				dialog.show();
		        // Set after show, when the dialog window exists.
		        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		});





		//Checking to see if the activity is being restored//


				if (savedInstanceState != null) {

					// Each saved trail reloads in its own task. trailLoadTask ends up holding the
					// last task started.
					addedTrails = savedInstanceState.getStringArrayList("addedTrails");

					if (addedTrails != null && addedTrails.size() > 0) {

						for (String trail : addedTrails) {
							trailLoadTask = new TrailLoaderTask(this, trail);
							trailLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}

					}

				}

		        // One-shot layout listener. After the first layout, a restored position is
		        // replayed through LocationTracker with bearing 0, so the position shows before
		        // GPS reports. The listener then removes itself, using the older removal method
		        // below API 16.
		        mapView.getViewTreeObserver().addOnGlobalLayoutListener(
		                new ViewTreeObserver.OnGlobalLayoutListener() {
		                   @SuppressWarnings("deprecation")
		                @Override
		                   public void onGlobalLayout() {
		                       if (firstLayout && longitude != 999.0 && latitude != 999.0) {
		                    	   Location location = new Location("POLARIS");
		                    	   location.setLatitude(latitude);
		                    	   location.setLongitude(longitude);
		                    	   location.setBearing(0);
		                    	   locationTracker.onLocationChanged(location);
		                       }
		                       firstLayout = false;



		                       ViewTreeObserver obs = mapView.getViewTreeObserver();
		                       if (obs.isAlive()) {
		                            if (Build.VERSION.SDK_INT >= 16) {
		                               obs.removeOnGlobalLayoutListener(this);
		                            } else {
		                               obs.removeGlobalOnLayoutListener(this);
		                            }
		                        }
		                   }
		               });

		        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.auto_center_radio_group);
		        // The radio group starts from autoCenterOn and from then on only writes it.
		        if (autoCenterOn) {
		        	radioGroup.check(R.id.auto_center_on);
		        } else {
		        	radioGroup.check(R.id.auto_center_off);
		        }

		        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.auto_center_on) {
							autoCenterOn = true;
						} else {
							autoCenterOn = false;
						}
					}
		        });


	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Uses the menu with an MBTiles entry only when hasMbTilesFiles finds a file, and sets a
		// custom title view as the header.
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = this.getMenuInflater();
		if (hasMbTilesFiles()) {
			inflater.inflate(R.menu.osm_map_menu_with_mb_tiles, menu);
		} else {
			inflater.inflate(R.menu.osm_map_menu, menu);
		}

		View titleView = getLayoutInflater().inflate(R.layout.context_menu_title_layout, null);
		TextView title = (TextView) titleView.findViewById(R.id.title);
		title.setText(R.string.select_map_type);
		menu.setHeaderView(titleView);
	}




	@Override
	public void onDestroy() {

		// Cancelling the loaders keeps their results off the map. The trails dialog is marked
		// closed, the tile provider is detached after its source is cleared, the layer overlays
		// are detached, all overlays are cleared and pending posts are removed. super runs last.
		if(markerLoadTask != null){
			markerLoadTask.cancel(true);
		}
		if (trailLoadTask != null){
			trailLoadTask.cancel(true);
		}
	    if (trailsDialog != null) {
	        trailsDialog.closed = true;
	    }

	    org.osmdroid.tileprovider.MapTileProviderBase tp = (org.osmdroid.tileprovider.MapTileProviderBase) mapView.getTileProvider();
	    if (tp != null) {
	        tp.setTileSource((org.osmdroid.tileprovider.tilesource.ITileSource) null);
	        tp.detach();
	    }

	    if (noaaChartsOverlay != null) noaaChartsOverlay.onDetach(mapView);
	    if (operationalChartsOverlay != null) operationalChartsOverlay.onDetach(mapView);
	    if (nasaOverlay != null) nasaOverlay.onDetach(mapView);
	    mapView.getOverlays().clear();
	    mapView.getOverlayManager().clear();

	    if (handler != null && pendingRunnable != null) {
	        handler.removeCallbacks(pendingRunnable);
	    }

	    if (mbTilesRetry != null) {
	        // The retry handler is the one the runnable was posted on, so removing from it cancels
	        // a pending error dialog.
	        mbTilesRetry.handler.removeCallbacks(mbTilesRetry, null);
	    }

	    super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the waypoint progress view is showing, Back removes the view and consumes the key.
		// The load task keeps running.
		if (keyCode == KeyEvent.KEYCODE_BACK && progressView != null) {
			ViewGroup parent = (ViewGroup) this.findViewById(R.id.root);
			parent.removeView(progressView);
			progressView = null;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// Releases all sensor listeners and GPS updates; onResume registers them again.
		sensorManager.unregisterListener(this);
		if (locationManager != null && locationTracker != null) locationManager.removeUpdates(locationTracker);
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {


		super.onPostCreate(savedInstanceState);

		View coordView = findViewById(R.id.my_cooridnates);
		View reverseGeocode = findViewById(R.id.reverse_geocoded);
		// At rotations 90 and 270 the coordinate text, the address line and the menu dots are
		// hidden.
		int  mDisplayRotation  = display.getRotation();
		switch (mDisplayRotation) {
        case Surface.ROTATION_90:
        	coordView.setVisibility(View.GONE);
        	reverseGeocode.setVisibility(View.GONE);
        	findViewById(R.id.menu_dots).setVisibility(View.GONE);
            break;
        case Surface.ROTATION_270:
        	coordView.setVisibility(View.GONE);
        	reverseGeocode.setVisibility(View.GONE);
        	findViewById(R.id.menu_dots).setVisibility(View.GONE);
            break;
		}


		String mapPref = prefs.getString("map_pref", "openstreetmap");

		// Shows the raster-chart warning at start-up when NOAA charts are the saved map.
		if (mapPref.equals("noaa_nautical_charts")) {
			NoaaWarningDialog.showRasterWarningWithCallback( this, mapView, R.string.noaa_raster_warning);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings are reloaded from preferences on every resume, then the distance views and the
		// heading marker are made to match them.
		unitSystem = prefs.getString("unit_pref", "U.S.");
		orientationMode = prefs.getInt("map_orientation", 0);
		toolSet = prefs.getInt("tool_set", 0);
		markerAnimation = prefs.getBoolean("marker_animation_pref", true);
		if (arrowOverlay != null) arrowOverlay .pulseEnabled=markerAnimation;
		if (toolSet == 1) {

			distanceView.setVisibility(View.VISIBLE);
			reticuleView.setVisibility(View.VISIBLE);
		} else {
			distanceView.setVisibility(View.INVISIBLE);
			reticuleView.setVisibility(View.INVISIBLE);
		}

		if (orientationMode == 1) {
			if (arrowOverlay != null) mapView.removeView(arrowOverlay);
			if (headingMarker == null) {
				headingMarker = new Marker(mapView);
				headingMarker.setInfoWindow((MarkerInfoWindow) null);
				headingMarker.setIcon(getResources().getDrawable(R.drawable.here_on));
				headingMarker.setAnchor(0.5f, 0.5f);
			}
		} else {
			if (headingMarker != null && mapOverlays.contains(headingMarker)) {
				mapOverlays.remove(headingMarker);
				mapView.invalidate();
				headingMarker = null;
			}
		}


		// Interval in milliseconds, stored as a string with a default of "1000".
		gpsInterval = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref", "1000"));

		// A synthetic ACTION_DOWN runs the touch logic, which shows the controls and schedules
		// their fade when the previous down was more than 2750 ms earlier.
		MotionEvent dummyEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		handleMapTouch(dummyEvent);
		dummyEvent.recycle();

		try {
			// Any failure to register is ignored; the map then receives no fixes.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval, 0, locationTracker);
		} catch (Exception e) {
			//no-op
		}

		boolean deviceHasMagnetometer = false;
		magneticControl = prefs.getBoolean("magnetic_map_control", false);


		if (magneticControl) {
			// Same sensor choice as the settings switch. deviceHasMagnetometer only becomes true
			// on the fallback path, when the magnetometer registers.
			if (rotationSensor != null) rotationSensorActive = sensorManager.registerListener(this, rotationSensor,
					SensorManager.SENSOR_DELAY_GAME);
				if (!rotationSensorActive) {
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
				deviceHasMagnetometer = sensorManager.registerListener(this, magnetometer,SensorManager.SENSOR_DELAY_UI);
			}
		}

		// If neither the rotation vector nor the magnetometer registered, magnetic control is off
		// for this session, but the preference itself stays on.
		if (!rotationSensorActive && !deviceHasMagnetometer) {
			magneticControl = false;
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys written here match the reads in onCreate: zoom, MBTiles flag and path, map centre,
		// region selection, auto-centre, position and trails.
		if (mapView != null) {
			double zoomLevel = mapView.getZoomLevelDouble();
			outState.putDouble("zoom_level", zoomLevel);
			outState.putBoolean("usingMbTiles", mbTilesActive);
			outState.putString("fileSystemMbTilePath", mbTilesPath);
			GeoPoint mapCenterPoint = (GeoPoint) mapView.getMapCenter();
			double mapLatitude = mapCenterPoint.getLatitude();
			double mapLongitude = mapCenterPoint.getLongitude();
			outState.putDouble("centerLat", mapLatitude);
			outState.putDouble("centerLng", mapLongitude);
			outState.putString("lastMapSelection", mapSelection);
			outState.putBoolean("autoCenterOn", autoCenterOn);
			outState.putDouble("myLatitude", latitude);
			outState.putDouble("myLongitude", longitude);
			// The marker button's tag ("showing" or "hiding") is saved as a flag.
			boolean showMarkers = ((String)findViewById(R.id.show_hide_markers_button).getTag()).equals("showing");
			outState.putBoolean("showMarkers", showMarkers);
			if (addedTrails != null) outState.putStringArrayList("addedTrails", addedTrails);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {


	}

	/**
	 * Turns compass sensor events into a heading. The rotation vector is used when it is active;
	 * otherwise filtered accelerometer and magnetometer readings go through getRotationMatrix.
	 * Both paths remap axes to the display rotation and convert azimuth to degrees. North up turns
	 * the arrow and the linear compass; heading up rotates the map and the needle.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (mapView == null) return;
		if (compassView == null) return;

		// Events are ignored unless magnetic control is on, and while it is on the arrow shows its
		// arrow graphic rather than the dot.
		if (!magneticControl) {
			return;
		} else {
			if (arrowOverlay != null) arrowOverlay.dotMode = false;
		}

		long currentTime = SystemClock.elapsedRealtime();


		if (latitude != 999 && longitude != 999 && altitude != -999) {
			if (!declinationReady) {
				Date date = new Date();
				long time = date.getTime();
				// GeomagneticField takes altitude in metres and time in milliseconds. The
				// declination is rounded to whole degrees, so -7.6 becomes -8.
				geomagneticField = new GeomagneticField((float) latitude, (float) longitude, altitude, time);
				declination = Math.round(geomagneticField.getDeclination());
				declinationReady = true;

			}
		}

		// This path ends with a return, so the accelerometer path below only runs when the
		// rotation vector is not active.
		if (rotationSensor != null && rotationSensorActive) {

			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) { // Rotation vector
				rotationVectorValues = event.values.clone();
			}

			if (rotationVectorValues != null) {
				float[] matrix2 = new float[16];
				float[] matrix1 = new float[16];
				float[] orientation = new float[3];
				 // Get the rotation matrix.
				SensorManager.getRotationMatrixFromVector(matrix1, rotationVectorValues);

				// Remap the coordinate system to the display rotation.
				switch (display.getRotation()) {
				case Surface.ROTATION_0:
					matrix2 = matrix1.clone();
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(matrix1,SensorManager.AXIS_Y,
							SensorManager.AXIS_MINUS_X, matrix2);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(matrix1,SensorManager.AXIS_MINUS_X,
							SensorManager.AXIS_MINUS_Y, matrix2);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(matrix1,SensorManager.AXIS_MINUS_Y,
							SensorManager.AXIS_X, matrix2);
				}

				// Get the orientation (azimuth, pitch, roll).
				SensorManager.getOrientation(matrix2, orientation);
				float azimuth = 0;
				if (orientation[0] >= 0) {
					// Converts radians to a 0–360 degree azimuth; 57.29578 is degrees per radian.
					// Example: -1.0 rad gives 360 - 57.3 = 302.7.
					azimuth = orientation[0] * 57.29578f;
				} else {
					azimuth = 360 + orientation[0] * 57.29578f;
				}


				orientationValues[1] = azimuth;

				// North up: the arrow and the linear compass follow the heading while the map
				// stays still. Heading up: the arrow is reset to 0 and the map turns by the
				// negative heading.
				if (orientationMode == 0) {

					if (headingReference.equals("trueheading") && latitude != 999) {
						if (headingReference.equals("trueheading") && latitude != 999) {
							float trueHeading = orientationValues[1];
					        // True heading adds declination: an azimuth of 302.7 with a
					        // declination of -8 gives 294.7.
					        trueHeading += declination;
							if (arrowOverlay != null) arrowOverlay.setBearing(trueHeading);
							compassView.setHeading(trueHeading, 0);

						}
					} else {
						float	magneticHeading = orientationValues[1];
						if (arrowOverlay != null) arrowOverlay.setBearing(magneticHeading);
				    	compassView.setHeading(magneticHeading, 0);
					}

				} else {
					if (arrowOverlay != null) arrowOverlay.setBearing(0);
					if (mapView != null) {
						if (headingReference.equals("trueheading") && latitude != 999) {
							if (headingReference.equals("trueheading") && latitude != 999) {
								float trueHeading = orientationValues[1];
								trueHeading += declination;
								// Map rotations start at most every 1500 ms and last 500 ms each,
								// while the compass strip and the needle follow every event.
								if ((currentTime - lastRotationTime) > 1500) {
									MapRotateAnimation anim = new MapRotateAnimation(mapView, trueHeading * -1);
									anim.setFillAfter(true);
									anim.setDuration(500);
									anim.setInterpolator(new LinearInterpolator());
									mapView.startAnimation(anim);
									lastRotationTime = currentTime;
								}
								compassView.setHeading(trueHeading, 0);
								if (compassNeedle != null) {
									compassNeedle.setRotation(trueHeading * -1);
									compassRotation = trueHeading * -1;
								}

							}
						} else {
							float magneticHeading = orientationValues[1];
							if ((currentTime - lastRotationTime) > 1500) {
								mapView.getController().stopAnimation(false);
								MapRotateAnimation anim = new MapRotateAnimation(mapView, magneticHeading * -1);
								anim.setFillAfter(true);
								anim.setDuration(500);
								anim.setInterpolator(new LinearInterpolator());
								mapView.startAnimation(anim);
								lastRotationTime = currentTime;
							}

							if (compassNeedle != null) {
								compassNeedle.setRotation(magneticHeading * -1);
								compassRotation = magneticHeading * -1;
							}

							compassView.setHeading(magneticHeading, 0);
						}

					}

				}
				orientationValues[0] = orientationValues[1];
			}
			return;
		}




		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Both vectors are smoothed; the first reading of each type is taken as it is.
			gravityValues = lowPassFilter(event.values.clone(), gravityValues);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues = lowPassFilter(event.values.clone(), magneticValues);
		}

		// A heading is only produced once both filtered vectors exist and getRotationMatrix
		// succeeds.
		if (gravityValues != null && magneticValues != null) {

			float[] matrix1 = new float[9];
			float[] I = new float[9];
			float[] matrix2 = new float[9];
			boolean success = SensorManager.getRotationMatrix(matrix1, I, gravityValues, magneticValues);
			 if (success) {

				 // Remap the coordinate system to the display rotation.
				 switch (display.getRotation()) {
					case Surface.ROTATION_0:
						matrix2 = matrix1.clone();
						break;
					case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(matrix1,SensorManager.AXIS_Y,
								SensorManager.AXIS_MINUS_X, matrix2);
						break;
					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(matrix1,SensorManager.AXIS_MINUS_X,
								SensorManager.AXIS_MINUS_Y, matrix2);
						break;
					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(matrix1,SensorManager.AXIS_MINUS_Y,
								SensorManager.AXIS_X, matrix2);
					}

				 float[] orientation = new float[3];
				 SensorManager.getOrientation(matrix2, orientation);
				 orientationValues[1] = orientation[0];
				 // Wraps the radian azimuth into 0 to 2π; for example, -0.5 becomes 5.783.
				 if (orientationValues[1] < 0) orientationValues[1] = (float) (orientationValues[1] + 2 * Math.PI);
				 if (orientationMode == 0) {

						if (headingReference.equals("trueheading") && latitude != 999) {
							if (headingReference.equals("trueheading") && latitude != 999) {
								// Radians to degrees plus declination: 5.783 rad is about 331.4
								// degrees before declination is added.
								float trueHeading = (float) ((orientationValues[1] * 180.0f) / Math.PI + declination);
								if (arrowOverlay != null) arrowOverlay.setBearing(trueHeading);
								compassView.setHeading(trueHeading, 0);
							}
						} else {
							float magneticHeading = (float) ((orientationValues[1] * 180.0f) / Math.PI);
							if (arrowOverlay != null) arrowOverlay.setBearing(magneticHeading);
							compassView.setHeading(magneticHeading, 0);
						}

					} else {
						if (arrowOverlay != null) arrowOverlay.setBearing(0);
						if (mapView != null) {
							if (headingReference.equals("trueheading") && latitude != 999) {
								if (headingReference.equals("trueheading") && latitude != 999) {
									float trueHeading = (float) ((orientationValues[1] * 180.0f) / Math.PI + declination);
									if ((currentTime - lastRotationTime) > 1500) {
										MapRotateAnimation anim = new MapRotateAnimation(mapView, trueHeading * -1);
										anim.setFillAfter(true);
										anim.setDuration(500);
										anim.setInterpolator(new LinearInterpolator());
										mapView.startAnimation(anim);
										lastRotationTime = currentTime;
									}
									compassView.setHeading(trueHeading, 0);
									if (compassNeedle != null) {
										compassNeedle.setRotation(trueHeading * -1);
										compassRotation = trueHeading * -1;
									}

								}
							} else {
								float magneticHeading = (float) ((orientationValues[1] * 180.0f) / Math.PI);
								if ((currentTime - lastRotationTime) > 1500) {
									mapView.getController().stopAnimation(false);
									MapRotateAnimation anim = new MapRotateAnimation(mapView, magneticHeading * -1);
									anim.setFillAfter(true);
									anim.setDuration(500);
									anim.setInterpolator(new LinearInterpolator());
									mapView.startAnimation(anim);
									lastRotationTime = currentTime;
								}
								if (compassNeedle != null) {
									compassNeedle.setRotation(magneticHeading * -1);
									compassRotation = magneticHeading * -1;
								}

								compassView.setHeading(magneticHeading, 0);
							}
						}
					}
				 orientationValues[0] = orientationValues[1];
	             }
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void openOptionsMenu() {
	    // On screens larger than LARGE, the configuration briefly reports LARGE while the super
	    // call opens the menu, and the original layout value is restored right after.
	    Configuration config = getResources().getConfiguration();
	    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	            > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        config.screenLayout = originalScreenLayout;
	    } else {
	        super.openOptionsMenu();
	    }
	}

	 @Override
	 public void onMarkerAdded(com.google.android.gms.maps.model.Polyline marker) {
	 }

	@Override
	public void onArrowVisibilityChanged(boolean value) {

	}

	@Override
	public void destroy() {
	}

	/**
	 * Toggles on the button's tag. Hiding disables every marker and closes its info window.
	 * Showing enables them, or, if none are loaded yet, starts a new load task, which sets the tag
	 * itself when it finishes.
	 */
	public void showHideMarkers(View view) {
		if (markers == null || mapView == null) return;
		String state = (String) view.getTag();
		if (state.equals("showing")) {
			if (markers.size() > 0) {
				for (Marker marker : markers) {
					marker.setEnabled(false);
					marker.getInfoWindow().close();
				}
				mapView.invalidate();
			}
			view.setTag("hiding");
		} else {
			if (markers.size() > 0) {
				for (Marker marker : markers) {
					marker.setEnabled(true);
				}
				mapView.invalidate();
			} else {
				if (markerLoadTask != null) markerLoadTask.cancel(true);
				markerLoadTask = new WaypointMarkerTask( this, folderWaypoints);
				markerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			view.setTag("showing");
		}
		return;
	}



	public void showHideTrails(View view) {

	    // Any open trails dialog is marked closed before a new one replaces it, and the field is
	    // cleared when the new dialog is dismissed.
	    if (mapView == null) return;

	    if (trailsDialog != null) {
	        trailsDialog.closed = true;
	    }

	    this.trailsDialog = new AddTrailDialog2(this, mapView);

	    this.trailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        @Override
	        public void onDismiss(DialogInterface dialog) {
	            trailsDialog = null;
	        }
	    });

	    this.trailsDialog.show();
	}


	/**
	 * Displays the info toast.
	 * @param view
	 */
	public void showInfoToast(View view) {
		// A long toast names the tapped control, placed just below the top of the map container.
		// The bevel toast shows only while the compass is drawn and sits at the top left. The
		// north indicator and coordinate toasts are centred, the coordinate one 40 dp from the
		// top. Any other view gets an empty message with gravity 0.
		int x = DisplayUtils.dpToPx(32, this);
		int offsetFromTop =
		        findViewById(R.id.map_container).getTop() + DisplayUtils.dpToPx(4, this);
		int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		String message;
		Toast toast;

		switch (view.getId()) {

		case R.id.linear_compass_bevel:

		    if (!compassView.drawingEnabled) return;

		    message = getString(R.string.direction_of_travel).toUpperCase();
		    gravity  = Gravity.TOP | Gravity.LEFT;
		    break;

		case R.id.north_indicator:

		    message = getString(R.string.map_orientation).toUpperCase();
		    x        = 0;
		    break;

		case R.id.my_cooridnates:

		    message = getString(R.string.your_current_position).toUpperCase();
		    offsetFromTop = DisplayUtils.dpToPx(40, this);
		    x = 0;
		    break;

		default:
		    message = "";
		    gravity = 0;
		    break;
		}

		toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.setGravity(gravity, x, offsetFromTop);
		toast.show();
	}

	/**
	 * Zoom the map in one level.
	 * @param v The view pressed
	 */
	public void zoomIn(View v) {
		if (mapView == null) return;
		// One zoom step through the controller, which animates the change.
		mapView.getController().zoomIn();
	}

	/**
	 * Zoom the map out one level.
	 * @param v The view pressed.
	 */
	public void zoomOut(View v) {
		if (mapView == null) return;
		mapView.getController().zoomOut();
	}

	private Drawable createLocationDrawable() {
	    // A 20 dp square with a yellow disc and a smaller blue disc on top. Example: at 60 px the
	    // radii are 30 and 25, leaving a 5 px yellow ring.
	    int size = DisplayUtils.dpToPx(20, this);

	    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);

	    Paint yellowPaint = new Paint();
	    yellowPaint.setAntiAlias(true);
	    yellowPaint.setColor(Color.YELLOW);
	    yellowPaint.setAlpha(255);

	    Paint bluePaint = new Paint();
	    bluePaint.setAntiAlias(true);
	    bluePaint.setColor(Color.BLUE);
	    bluePaint.setAlpha(255);

	    // Integer halving: a 61 px bitmap gives a centre of 30.
	    float cx = size / 2;
	    float cy = size / 2;

	    canvas.drawCircle(cx, cy, size / 2, yellowPaint);
	    canvas.drawCircle(cx, cy, size / 2.4f, bluePaint);

	    return new BitmapDrawable(getResources(), bitmap);
	}

	private void updateDistanceReport() {
	    // Distance and bearing from the latest fix to the map centre. Example: 1.5 km at bearing
	    // 44.6 in S.I. units shows "1.500 km" and "45°" on two lines.
	    if (mapView == null || coordinatesView == null ||
	        latitude == 999 || longitude == 999) {
	        return;
	    }

	    mapCenterPoint = (GeoPoint) mapView.getMapCenter();

	    double m = GeoMath.distanceMeters(
	            lastGeoPoint.getLatitude(), lastGeoPoint.getLongitude(),
	            mapCenterPoint.getLatitude(), mapCenterPoint.getLongitude()
	    );

	    String heading =
	            (int) Math.round(GeoMath.bearingDegrees(
	                    lastGeoPoint.getLatitude(), lastGeoPoint.getLongitude(),
	                    mapCenterPoint.getLatitude(), mapCenterPoint.getLongitude()
	            )) + "\u00b0";

	    String distance;
	    if (unitSystem.equals("S.I.")) {
	        distance = numberFormat.format(DisplayUtils.toKilometers(m)) + " km";
	    } else if (unitSystem.equals("U.S.")) {
	        distance = numberFormat.format(DisplayUtils.toMiles(m)) + " mi";
	    } else {
	        distance = numberFormat.format(DisplayUtils.toNauticalMiles(m)) + " M";
	    }

	    distanceView.setText(distance + "\n" + heading);
	}

	private void refreshMarkerPositions() {
		// Only markers with an open info window are rewritten. Closing and reopening the bubble
		// makes it show the new snippet in the current coordinate format.
		if (markers == null || markers.size() == 0) return;
		for (Marker marker : markers) {
			if (marker.isInfoWindowShown()) {
				marker.getInfoWindow().close();
				GeoPoint point = marker.getPosition();
				String coordinates = formatCoordinates(point.getLatitude(), point.getLongitude());
				marker.setSnippet(coordinates);
				marker.showInfoWindow();
			}
		}

	}

	public void showControls() {
		// Starts the fade-in on every control view. Because the fades use fillAfter, this restores
		// controls faded by ControlsFadeRunnable.
		if (fadeInAnimation == null) return;
    	if (controlViews == null) return;
        for (View view : controlViews) {
            view.startAnimation(fadeInAnimation);
        }
	}



	/**
	 * Draws the measuring line from the current position to the map center and reports
	 * the distance and bearing between them.
	 */
	public void updateMeasuringTool() {

	    // Needs the overlay list, the map and a fix. The line and the text are only touched while
	    // the tool is on.
	    if (mapOverlays == null || mapView == null) return;
	    if (latitude == 999 || longitude == 999) return;

	    mapCenterPoint = (GeoPoint) mapView.getMapCenter();

	    if (toolSet == 1) {

	        // The point list is rebuilt each time: map centre first, then position.
	        trailPoints.clear();

	        // An overlay removed when the tool was turned off fails this check, so a new one is
	        // built and added.
	        if (measuringOverlay != null && mapOverlays.contains(measuringOverlay)) {
	            trailPoints.add(mapCenterPoint);
	            trailPoints.add(new GeoPoint(latitude, longitude));
	            measuringOverlay.setPoints(trailPoints);
	        } else {
	            measuringOverlay = new LineOverlay(this, mapView);
	            trailPoints.add(mapCenterPoint);
	            trailPoints.add(new GeoPoint(latitude, longitude));
	            measuringOverlay.setPoints(trailPoints);
	            mapOverlays.add(measuringOverlay);
	        }

	        double m = GeoMath.distanceMeters(
	                lastGeoPoint.getLatitude(), lastGeoPoint.getLongitude(),
	                mapCenterPoint.getLatitude(), mapCenterPoint.getLongitude()
	        );

	        String heading =
	                (int) Math.round(GeoMath.bearingDegrees(
	                        lastGeoPoint.getLatitude(), lastGeoPoint.getLongitude(),
	                        mapCenterPoint.getLatitude(), mapCenterPoint.getLongitude()
	                )) + "\u00b0";

	        String distance;
	        if (unitSystem.equals("S.I.")) {
	            distance = numberFormat.format(DisplayUtils.toKilometers(m)) + " km";
	        } else if (unitSystem.equals("U.S.")) {
	            distance = numberFormat.format(DisplayUtils.toMiles(m)) + " mi";
	        } else {
	            distance = numberFormat.format(DisplayUtils.toNauticalMiles(m)) + " M";
	        }

	        distanceView.setText(distance + "\n" + heading);
	    }
	}


	/**
	 * The array has 18 colours and nextInt(18) gives 0 to 17, so every index is valid.
	 */
	public int randomColor() {

		Random random = new Random();
		int index = random.nextInt(18);
		int[] colors = {Color.RED, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.GREEN, Color.CYAN, -14848, -8273509, -605797, -12093285, -16743936, -12098634, -6397117, -2652161, -5637901, -6553345, -8060997, -4707027};
		int result = colors[index];
		return result;
	}

	public boolean hasMbTilesFiles() {
		// True only when external storage is mounted and the app's "mbtiles" folder holds a name
		// ending in "mbtiles". The suffix check here is case-sensitive.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		File mbTiles = this.getExternalFilesDir("mbtiles");

		if (mbTiles == null || !mbTiles.exists() || mbTiles.list() == null || mbTiles.list().length == 0) {
			return false;
		} else {
			String[] fileNames = mbTiles.list();
			for (String name : fileNames) {
				if (name.endsWith("mbtiles")) return true;
			}
		}
		return false;
	}

	public void updateScaleBarUnits() {
	    // Uses the same unit mapping as onCreate and redraws the map so the bar changes at once.
	    if (scaleBar == null) return;

	    if (unitSystem.equals("U.S.")) {
	        scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
	    } else if (unitSystem.equals("S.I.")) {
	        scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
	    } else {
	        scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
	    }

	    if (mapView != null) mapView.invalidate();
	}


	/**
	 * TileOverlayList accessors: they return the lists stored by addOverlays and removeOverlays,
	 * and are null until those have run.
	 */
	@Override
	public ArrayList<org.osmdroid.views.overlay.TilesOverlay> getOverlays() {
		return layerOverlays;
	}

	@Override
	public ArrayList<org.osmdroid.views.overlay.TilesOverlay> getPendingOverlays() {
		return toolOverlays;
	}

	public boolean loadDownloadedMbTiles(GeoPoint point) {
	    // Installs the downloaded MBTiles files as the tile provider. It returns false when no
	    // files exist or none open, and it posts the error dialog only when the folder has entries
	    // that all fail to open.
	    if (!hasMbTilesFiles()) return false;

	    File mbTilesDirectory = getExternalFilesDir("mbtiles");
	    boolean tilesFound = false;

	    if (mbTilesDirectory != null &&
	        mbTilesDirectory.list() != null && mbTilesDirectory.list().length != 0) {

	        org.osmdroid.tileprovider.MapTileProviderArray currentProvider = (org.osmdroid.tileprovider.MapTileProviderArray) mapView.getTileProvider();

	        ArrayList<org.osmdroid.tileprovider.modules.IArchiveFile> receivers = new ArrayList<>();
	        MbTilesProvider dbSource = null;

	        double density = getResources().getDisplayMetrics().density;
	        // Preview size is 256 px scaled by display density; at density 2.0 it is 512.
	        int maxPreviewSize = (int) (density * 256.0);

	        for (File file : mbTilesDirectory.listFiles()) {
	            if (!file.getName().toLowerCase().endsWith("mbtiles")) continue;

	            // The first file that opens becomes the tile source, and every file that opens
	            // also joins the archive list.
	            if (!tilesFound) {
	                try {
	                    dbSource = MbTilesProvider.open(file, maxPreviewSize);
	                    mapView.setTileSource(dbSource);
	                    tilesFound = true;
	                } catch (SQLiteException e) {
	                    // no-op
	                }
	            }

	            try {
	                receivers.add(org.osmdroid.tileprovider.modules.MBTilesFileArchive.getDatabaseFileArchive(file));
	            } catch (SQLiteException ignored) {}
	        }

	        // Without a source or any archive, the error dialog is posted after 700 ms and the old
	        // provider is kept.
	        if (dbSource == null || receivers.size() == 0) {
	            Handler handler = new Handler();
	            mbTilesRetry = new MapFileErrorRunnable(this, handler);
	            handler.postDelayed(mbTilesRetry, 700);
	            return false;
	        }

	        org.osmdroid.tileprovider.modules.IArchiveFile[] receiverArray =
	                receivers.toArray(new org.osmdroid.tileprovider.modules.IArchiveFile[0]);

	        org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider customProvider =
	                new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider(this, dbSource, receiverArray);

	        org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider[] providers =
	                new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider[]{ customProvider };

	        LayeredTileProvider tileProvider =
	                new LayeredTileProvider(dbSource, this, providers);

	        // The old provider's cache is cleared and it is detached before the new layered
	        // provider replaces it.
	        currentProvider.clearTileCache();
	        currentProvider.detach();
	        mapView.setTileProvider(tileProvider);
	        mapView.invalidate();

	        if (dbSource != null) {
	            // Opens midway through the file's zoom range plus one; a range of 4 to 14 gives
	            // zoom 10.
	            double zoom = (dbSource.getMinimumZoomLevel() + dbSource.getMaximumZoomLevel()) / 2 + 1;
	            mapView.getController().setZoom(zoom);

	            org.osmdroid.util.BoundingBox bounds = dbSource.getBounds();
	            if (bounds != null) {
	                // If the point is outside the bounds, the map keeps its current centre when
	                // that is inside, or else moves to the bounds' centre. If the point is inside
	                // but the map centre is not, the map moves to the point.
	                if (!bounds.contains(point)) {
	                    if (bounds.contains(mapView.getMapCenter())) {
	                        mapView.getController().setCenter(mapView.getMapCenter());
	                    } else {
	                        mapView.getController().setCenter(bounds.getCenterWithDateLine());
	                    }
	                } else if (!bounds.contains(mapView.getMapCenter())) {
	                    mapView.getController().setCenter(point);
	                }
	            }

	            // Raised to 20 after the opening zoom has been chosen from the file's own range.
	            dbSource.maxZoomLevel = 20;
	        }
	    }

	    return tilesFound;
	}


	public void showPositionArrow(GeoPoint point, float _bearing, float _lastBearing, boolean hasBearing) {
	    if (mapView == null) return;

	    // Created on first use, with the pulse taken from the marker-animation setting.
	    if (arrowOverlay == null) {
	        arrowOverlay = new CompassArrowView(this);

	        if (prefs == null) {
	            prefs = PreferenceManager.getDefaultSharedPreferences(
	                    getApplicationContext());
	        }

	        arrowOverlay.pulseEnabled = markerAnimation;
	    }

	    // Position marker on the map
	    MapView.LayoutParams layoutParams =
	            new MapView.LayoutParams(
	                    ViewGroup.LayoutParams.WRAP_CONTENT,
	                    ViewGroup.LayoutParams.WRAP_CONTENT,
	                    point,
	                    5, // center
	                    0,
	                    0
	            );

	    arrowOverlay.setLayoutParams(layoutParams);

	    // Dot vs arrow
	    if (!hasBearing) {
	        // Without a bearing the view shows a dot; with one it shows an arrow turned by
	        // setBearingWithAnimation.
	        arrowOverlay.setArrowGraphicToDot(true);
	    } else {
	        arrowOverlay.setArrowGraphicToDot(false);
	    }

	    arrowOverlay.setBearingWithAnimation(_bearing, true);

	    // addView throws if the view already has a parent. Callers remove the arrow first, and the
	    // exception is ignored.
	    try {
	        mapView.addView(arrowOverlay);
	    } catch (Exception e) {
	        // no-op
	    }
	}

	public String formatCoordinates(double lat, double lng) {
		// Returns "" for an unknown format. Each grid format falls back to the decimal-degree text
		// when its conversion fails.
		String result = "";
		Resources res = this.getResources();
		String latText = res.getString(R.string.latitude_label);
		String lngText = res.getString(R.string.longitude_label);

		if (coordinateFormat.equals("degminsec")) {
			String latValMinSec = Location.convert(lat, Location.FORMAT_SECONDS);
			String lngValMinSec = Location.convert(lng, Location.FORMAT_SECONDS);
			result =  latText + " " +  latValMinSec + "\n" + lngText + " " + lngValMinSec + "\n(WGS84)";

		} else if (coordinateFormat.equals("degmin")) {
			String latValMin = Location.convert(lat, Location.FORMAT_MINUTES);
			String lngValMin = Location.convert(lng, Location.FORMAT_MINUTES);
			result = latText + " " + latValMin + "\n" + lngText + " " + lngValMin + "\n(WGS84)";
		} else if (coordinateFormat.equals("degrees")) {
			// Rounds to six decimals: 12.3456789 becomes 12.345679.
			lat = Math.round(lat * 1000000.0);
			lat /= 1000000.0;
			lng = Math.round(lng * 1000000.0);
			lng /= 1000000.0;
			result = latText + " " + lat + "\u00B0" + "\n" + lngText + " " + lng + "\u00B0" + "\n(WGS84)";
		} else if (coordinateFormat.equals("utm")) {

			try {
				geo.coords.conversion.core.Angle utmLatitude = geo.coords.conversion.core.Angle.fromDegrees(lat);
				geo.coords.conversion.core.Angle utmLongitude = geo.coords.conversion.core.Angle.fromDegrees(lng);
				// The MGRS object is only used for its zone, which is passed to the UTM
				// conversion.
				geo.coords.conversion.core.grid.MgrsCoord utm = geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(utmLatitude, utmLongitude);
				geo.coords.conversion.core.grid.UtmCoord p = geo.coords.conversion.core.grid.UtmCoord.fromLatLon(utm.zone, utmLatitude,
						utmLongitude, false);
				String utmString = p.toString();
				result = "UTM" + "\n" + utmString;
			} catch (Exception ex) {
				lat = Math.round(lat * 1000000.0);
				lat /= 1000000.0;
				lng = Math.round(lng * 1000000.0);
				lng /= 1000000.0;
				result = latText + " " + lat + "\u00B0" + "\n" + lngText + " " + lng + "\u00B0" + "\n(WGS84)";
			}
		} else if (coordinateFormat.equals("mgrs")) {
			try {

				geo.coords.conversion.core.Angle latitudeObj = geo.coords.conversion.core.Angle.fromDegrees(lat);
				geo.coords.conversion.core.Angle longitudeObj = geo.coords.conversion.core.Angle.fromDegrees(lng);
				geo.coords.conversion.core.grid.MgrsCoord utm =
					    geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latitudeObj, longitudeObj);
				String mgrsString = utm.toString();
				// Newlines from the MGRS string are removed so it fits on one line below the
				// label.
				result = "MGRS\n" + mgrsString.replace("\n", "");

			} catch (Exception ex) {
				lat = Math.round(lat * 1000000.0);
				lat /= 1000000.0;
				lng = Math.round(lng * 1000000.0);
				lng /= 1000000.0;
				result = latText + " " + lat + "\u00B0" + "\n" + lngText + " " + lng + "\u00B0" + "\n(WGS84)";
			}
		} else if (coordinateFormat.equals("osgr")) {
			boolean success = false;
			geo.OsGridReference osgr = null;
			try {
				geo.LatLonPoint latLon = new geo.LatLonPoint(lat, lng);
				// The datum is converted before the grid reference is taken. The output holds
				// northing, easting and the ten-digit reference under the label "OSGS".
				latLon.convertDatum();
				osgr = latLon.toOsGridReference();
				success = true;
			} catch(IllegalArgumentException ex) {
				//no-op
			}

			if (success && osgr != null) {
			    String easting2 = String.valueOf((int) (double) Math.round(osgr.getEasting()));
			    String northing2 = String.valueOf((int) (double) Math.round(osgr.getNorthing()));
		        String sixFig = osgr.format(geo.OsGridReference.Precision.TEN_DIGITS);
		        String xAndY = northing2 + ", " + easting2;
		        result = "OSGS" + "\n" + xAndY + "\n" + sixFig;
			} else {
				lat = Math.round(lat * 1000000.0);
		        lat /= 1000000.0;
		        lng = Math.round(lng * 1000000.0);
		        lng /= 1000000.0;
		        result = latText + " " + lat + "\u00B0" + "\n" + lngText + " " + lng + "\u00B0" + "\n(WGS84)";
			}

		}
		return result;
	}

	public boolean hasAddedTrail(String name) {
		// Exact, case-sensitive name match.
		if (addedTrails == null || addedTrails.size() == 0) return false;
		for (String trail : addedTrails) {
			if (name.equals(trail)) return true;
		}
		return false;
	}

	@Override
	public void onTrailSelected(String name) {
		// The list is created on first use and keeps one entry per name.
		if (addedTrails == null) addedTrails = new ArrayList<String>();
		if (!hasAddedTrail(name)) {
			addedTrails.add(name);
		}
	}

	@Override
	public void onTrailsRemoved() {
		// Drops the list entirely, so nothing is saved under "addedTrails" afterwards.
		if (addedTrails == null) return;
		addedTrails.clear();
		addedTrails = null;
	}


	/**
	 * Loads one trail table on a worker thread and draws it as two polylines. It holds the
	 * activity weakly and draws nothing once cancelled or after the activity is gone.
	 */
	private static class TrailLoaderTask extends AsyncTask<Void, Void, ArrayList<GeoPoint>> {

		private WeakReference<OsmdroidViewAllWaypointsII> activityRef;
		private String folderName;

		public TrailLoaderTask(OsmdroidViewAllWaypointsII activity, String folder) {
			this.activityRef = new WeakReference<>(activity);
			this.folderName = folder;
		}

		@Override
	    public ArrayList<GeoPoint> doInBackground(Void... arg0) {
	        ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

	        OsmdroidViewAllWaypointsII activity = activityRef.get();
	        if (activity == null) return geoPoints;

	        Context context = activity.getApplicationContext();
	        SQLiteDatabase wpDb = context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);

	        // The table is created if missing, with or without an Altitude column as
	        // tableHasColumn reports. The folder name is placed directly into the SQL text.
	        if (TrailListDialog.tableHasColumn(folderName, "Altitude", wpDb, context)) {
	            wpDb.execSQL("CREATE TABLE IF NOT EXISTS "
	                    + folderName
	                    + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
	        } else {
	            wpDb.execSQL("CREATE TABLE IF NOT EXISTS "
	                    + folderName
	                    + " (Name TEXT, Lat REAL, Lng REAL);");
	        }

	        Cursor wpCursor = wpDb.rawQuery("SELECT Name, Lat, Lng FROM " + folderName, null);

	        if (wpCursor.moveToFirst()) {
	            do {
	                // Lat and Lng are read as integers and divided by 1E6; for example, 40123456
	                // becomes 40.123456.
	                double latitude = wpCursor.getInt(wpCursor.getColumnIndex("Lat")) ;
	                double longitude = wpCursor.getInt(wpCursor.getColumnIndex("Lng")) ;
	                GeoPoint geoPoint = new GeoPoint(latitude / 1E6, longitude / 1E6);
	                geoPoints.add(geoPoint);
	            } while (wpCursor.moveToNext());
	        }
	        wpCursor.close();
	        wpDb.close();
	        return geoPoints;
	    }

		@Override
	    public void onPostExecute(ArrayList<GeoPoint> points) {

			OsmdroidViewAllWaypointsII activity = activityRef.get();
			if (activity == null || isCancelled()) return;

	        // Despite its name this is 4 dp in pixels, the coloured line's width; the black
	        // outline is 1.5 times wider.
	        final float density = DisplayUtils.dpToPx(4,activity);

	        // The black outline is added first, so the random-coloured line is drawn on top of it
	        // and appears edged in black.
	        org.osmdroid.views.overlay.PolyOverlayWithIW bandPolygon = new org.osmdroid.views.overlay.Polyline();
	        bandPolygon.setPoints(points);
	        bandPolygon.getOutlinePaint().setColor(Color.BLACK);
	        bandPolygon.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
	        bandPolygon.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
	        bandPolygon.getOutlinePaint().setStrokeWidth(density * 1.5f);
	        bandPolygon.getOutlinePaint().setAntiAlias(true);
	        bandPolygon.setGeodesic(false);

	        org.osmdroid.views.overlay.PolyOverlayWithIW band = new org.osmdroid.views.overlay.Polyline();
	        band.setPoints(points);
	        band.getOutlinePaint().setColor(activity.randomColor());
	        band.getOutlinePaint().setAntiAlias(true);
	        band.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
	        band.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
	        band.getOutlinePaint().setStrokeWidth(density);
	        band.setGeodesic(false);

	        activity.mapView.getOverlays().add(bandPolygon);
	        activity.mapView.getOverlays().add(band);
	        activity.mapView.invalidate();
	    }
	}


	/**
	 * Loads the waypoints from the database as map markers, showing a progress view while loading.
	 */
	public static class WaypointMarkerTask extends AsyncTask<Void, Integer, Marker[]> {

		/**
		 * Progress view and counts, created on the UI thread by the constructor before the task
		 * runs.
		 */
		private RelativeLayout progressLayout;
		private ProgressBar progressBar;
		private TextView progressText;
		private int totalWaypoints;
		private WeakReference<OsmdroidViewAllWaypointsII> activityRef;
		private ArrayList<String> waypointNames;

		public WaypointMarkerTask(OsmdroidViewAllWaypointsII activity, ArrayList<String> names) {
			activityRef = new WeakReference<>(activity);
			waypointNames = names;
			createProgressView();
		}

		/**
		 * Builds the progress panel, 258 dp wide, pinned 80 dp above the bottom and centred, and
		 * counts the waypoints to load: every row of WAYPOINTS, or the size of the name list.
		 */
		private void createProgressView() {
			OsmdroidViewAllWaypointsII activity = activityRef.get();
			if (activity == null) return;

			progressLayout = (RelativeLayout) activity.getLayoutInflater()
					.inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					DisplayUtils.dpToPx(258, activity), RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = DisplayUtils.dpToPx(80, activity);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressLayout.setLayoutParams(params);

			if (waypointNames == null) {
				SQLiteDatabase wpDb = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
				wpDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
				Cursor countCursor = wpDb.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
				totalWaypoints = countCursor.getCount();
				countCursor.close();
				wpDb.close();
			} else {
				totalWaypoints = waypointNames.size();
			}

			((TextView) progressLayout.findViewById(R.id.total_waypoints)).setText(String.valueOf(totalWaypoints));
			progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_bar);
			progressBar.setMax(totalWaypoints);
			progressText = (TextView) progressLayout.findViewById(R.id.waypoint_progress_tv);

			// Attached only when there is something to load; onProgressUpdate removes it when the
			// count reaches the total.
			if (totalWaypoints > 0) {
				RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
				try {
					root.addView(progressLayout);
					activity.progressView = progressLayout;
				} catch (Exception e) {
					//no-op//
				}
			}
		}

		@Override
		public void onPostExecute(Marker[] loadedMarkers) {
			// Adds markers on the UI thread, checking for cancellation before each one. It skips
			// null slots left by names that were not found and marks the button "showing" at the
			// end.
			OsmdroidViewAllWaypointsII activity = activityRef.get();
			if (activity == null) return;
			if (activity.mapView == null) return;

			if (loadedMarkers != null && loadedMarkers.length > 0) {
				for (Marker marker : loadedMarkers) {
					if (isCancelled()) {
						try {
							View button = activity.findViewById(R.id.show_hide_markers_button);
							if (button != null) button.setTag("showing");
						} catch (Exception e) {
							//no-op//
						}
						return;
					}
					if (marker == null) continue;
					activity.mapView.getOverlays().add(marker);
					activity.markers.add(marker);
					activity.mapView.invalidate();
				}
				try {
					View button = activity.findViewById(R.id.show_hide_markers_button);
					if (button != null) button.setTag("showing");
				} catch (Exception e) {
					//no-op//
				}
			}
		}

		@Override
		public Marker[] doInBackground(Void... params) {
			// Builds one marker per waypoint off the UI thread, reporting progress after each one.
			// All markers share a single scaled icon drawable.
			final OsmdroidViewAllWaypointsII activity = activityRef.get();
			if (activity == null) return null;

			Bitmap markerBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gps_marker);
			int markerWidth = DisplayUtils.dpToPx(26, activity);
			// The icon is 26 dp wide and 1.4875 times as tall.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(markerBitmap, markerWidth, (int) (markerWidth * 1.4875), false);
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			BitmapDrawable markerDrawable = new BitmapDrawable(activity.getResources(), scaledBitmap);

			SQLiteDatabase wpDb = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
			wpDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

			Marker[] loadedMarkers;
			if (waypointNames == null) {
				Cursor wpCursor = wpDb.rawQuery("SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS", null);
				loadedMarkers = new Marker[wpCursor.getCount()];
				if (wpCursor.moveToFirst()) {
					int count = 0;
					do {
						double lat = wpCursor.getDouble(wpCursor.getColumnIndex("Latitude"));
						double lng = wpCursor.getDouble(wpCursor.getColumnIndex("Longitude"));
						String name = wpCursor.getString(wpCursor.getColumnIndex("WaypointName"));
						long timestamp = wpCursor.getLong(wpCursor.getColumnIndex("TIMESTAMP"));
						Marker marker = new Marker(activity.mapView);
						marker.setPosition(new GeoPoint(lat, lng));
						marker.setIcon(markerDrawable);
						marker.setAnchor(0.5f, 1.0f);
						marker.setTitle(name);
						// A stored TIMESTAMP of 0 or less (such as the sample row) means no time is
						// shown for the waypoint.
						if (timestamp > 0) {
							marker.setSubDescription(dateFormat.format(new Date(timestamp)));
						}
						// Clicking a marker closes every other info window, then opens a fresh
						// bubble whose snippet shows the position in the current coordinate
						// format.
						marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(Marker clicked, MapView view) {
								if (activity.markers != null && activity.markers.size() > 0) {
									for (Marker other : activity.markers) {
										other.getInfoWindow().close();
									}
								}
								String coordinates = activity.formatCoordinates(clicked.getPosition().getLatitude(), clicked.getPosition().getLongitude());
								MarkerInfoWindow infoWindow = new MarkerInfoWindow(R.layout.bonuspack_bubble, view);
								clicked.setSnippet(coordinates);
								clicked.setInfoWindow(infoWindow);
								clicked.showInfoWindow();
								return false;
							}
						});
						loadedMarkers[count] = marker;
						count++;
						publishProgress(count);
						if (isCancelled()) {
							wpCursor.close();
							wpDb.close();
							return null;
						}
					} while (wpCursor.moveToNext());
				}
				wpCursor.close();
			} else {
				// One slot per name. A name with no row leaves its slot null, but the count still
				// advances, so progress still reaches the total.
				loadedMarkers = new Marker[waypointNames.size()];
				int count = 0;
				for (String waypointName : waypointNames) {
					Cursor wpCursor = wpDb.rawQuery("SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS where WaypointName = ?",
							new String[]{String.valueOf(waypointName)});
					if (wpCursor.moveToFirst()) {
						double lat = wpCursor.getDouble(wpCursor.getColumnIndex("Latitude"));
						double lng = wpCursor.getDouble(wpCursor.getColumnIndex("Longitude"));
						String name = wpCursor.getString(wpCursor.getColumnIndex("WaypointName"));
						long timestamp = wpCursor.getLong(wpCursor.getColumnIndex("TIMESTAMP"));
						Marker marker = new Marker(activity.mapView);
						marker.setPosition(new GeoPoint(lat, lng));
						marker.setIcon(markerDrawable);
						marker.setAnchor(0.5f, 1.0f);
						marker.setTitle(name);
						if (timestamp > 0) {
							marker.setSubDescription(dateFormat.format(new Date(timestamp)));
						}
						marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(Marker clicked, MapView view) {
								if (activity.markers != null && activity.markers.size() > 0) {
									for (Marker other : activity.markers) {
										other.getInfoWindow().close();
									}
								}
								String coordinates = activity.formatCoordinates(clicked.getPosition().getLatitude(), clicked.getPosition().getLongitude());
								MarkerInfoWindow infoWindow = new MarkerInfoWindow(R.layout.bonuspack_bubble, view);
								clicked.setSnippet(coordinates);
								clicked.setInfoWindow(infoWindow);
								clicked.showInfoWindow();
								return false;
							}
						});
						loadedMarkers[count] = marker;
					}
					count++;
					publishProgress(count);
					// On cancellation the cursor and database are closed before returning null.
					if (isCancelled()) {
						wpCursor.close();
						wpDb.close();
						return null;
					}
					wpCursor.close();
				}
			}
			wpDb.close();
			return loadedMarkers;
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			OsmdroidViewAllWaypointsII activity = activityRef.get();
			if (activity == null) return;

			int progress = values[0];
			// Shows progress as "3/10"; at the total, the panel is removed from the root layout.
			progressText.setText(progress + "/" + totalWaypoints);
			progressBar.setProgress(progress);
			if (progress >= totalWaypoints) {
				((ViewGroup) activity.findViewById(R.id.root)).removeView(progressLayout);
				activity.progressView = null;
			}
		}

		@Override
		public void onCancelled(Marker[] loadedMarkers) {
			// Cancellation still marks the button "showing", matching the state a completed load
			// leaves.
			OsmdroidViewAllWaypointsII activity = activityRef.get();
			if (activity == null) return;
			try {
				View button = activity.findViewById(R.id.show_hide_markers_button);
				if (button != null) button.setTag("showing");
			} catch (Exception e) {
				//no-op//
			}
		}
	}


	// Loads a single MBTiles file from the given path as the map's tile source.
	public void loadMbTilesFile(GeoPoint point, String path, double zoom) {

		// A null path makes the File constructor throw, which ends the method here.
		File file = null;
		try {
		 file = new File(path);
		} catch (Exception e) {
			return;
		}
		if (file == null) return;

		org.osmdroid.tileprovider.MapTileProviderArray currentProvider = (org.osmdroid.tileprovider.MapTileProviderArray) mapView.getTileProvider();

		ArrayList<org.osmdroid.tileprovider.modules.IArchiveFile> receivers = new ArrayList<>();
        MbTilesProvider dbSource = null;

		double density = getResources().getDisplayMetrics().density;
		int maxPreviewSize = (int) (density * 256.0);

		// The source and the archive are opened separately; either can fail without stopping the
		// other.
		try {
			dbSource = MbTilesProvider.open(file, maxPreviewSize);
			mapView.setTileSource(dbSource);
		} catch (SQLiteException e) {}

		try {
			receivers.add(org.osmdroid.tileprovider.modules.MBTilesFileArchive.getDatabaseFileArchive(file));
		 } catch (SQLiteException e2) {}

		// If either failed, the error dialog is posted after 700 ms and the current provider stays
		// in place.
		if (dbSource == null || receivers.size() == 0) {

			Handler handler = new Handler();
			mbTilesRetry = new MapFileErrorRunnable(this, handler);
			handler.postDelayed(mbTilesRetry, 700);
		} else {

			currentProvider.clearTileCache();
			currentProvider.detach();
			org.osmdroid.tileprovider.modules.IArchiveFile[] receiverArray = receivers.toArray(new org.osmdroid.tileprovider.modules.IArchiveFile[0]);
			org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider customProvider = new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider(this, dbSource, receiverArray);
			org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider[] providers = new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider[] { customProvider };

			LayeredTileProvider tileProvider = new LayeredTileProvider(dbSource, this, providers);
			mapView.setTileProvider(tileProvider);
			mapView.invalidate();

			// A zoom of -1 means "choose one". A bounds centre of exactly 0,0 is treated like
			// missing bounds: the map uses the given point at zoom 3. Otherwise the bounds' centre
			// is used at mid-range zoom plus one.
			if (dbSource != null) {
				org.osmdroid.util.BoundingBox bounds = dbSource.getBounds();
				if (bounds != null) {
					GeoPoint center = bounds.getCenterWithDateLine();
					if (center != null) {
						if (center.getLatitude() == 0.0 && center.getLongitude() == 0.0) {
							centerPoint = point;
							mapView.getController().setCenter(point);
						    if (zoom == -1) zoom = 3;
						    mapView.getController().setZoom(zoom);
						} else {
							centerPoint = center;
							mapView.getController().setCenter(center);
							if (zoom == -1) zoom = (dbSource.getMinimumZoomLevel() + dbSource.getMaximumZoomLevel()) / 2 + 1;
							mapView.getController().setZoom(zoom);
						}
					} else {
						centerPoint = point;
						mapView.getController().setCenter(point);
						if (zoom == -1) zoom = 3;
						mapView.getController().setZoom(zoom);
					}
				} else {
					centerPoint = point;
					mapView.getController().setCenter(point);
					if (zoom == -1) zoom = 3;
					mapView.getController().setZoom(zoom);
				}
			} else {
				centerPoint = point;
				mapView.getController().setCenter(point);
				if (zoom == -1) zoom = 3;
				mapView.getController().setZoom(zoom);
			}
			// Raised to 20 after the opening zoom has been set.
			dbSource.maxZoomLevel = 20;
		}

	}

	/**
	 * Replaces the map's tile provider with a chain built for the given source: assets,
	 * file-system cache, an archive provider with no files, the approximater and the network
	 * downloader. Does nothing while there is no map or provider.
	 */
	public void setCustomTileSource(org.osmdroid.tileprovider.tilesource.ITileSource customTileSource) {

		MapView mapView = this.mapView;
		if (mapView == null) return;

		// Tear down the current tile provider and replace it with one for the new source
		org.osmdroid.tileprovider.MapTileProviderBase currentProvider = (org.osmdroid.tileprovider.MapTileProviderBase) mapView.getTileProvider();
		if (currentProvider != null) {
			currentProvider.clearTileCache();
			currentProvider.detach();

			org.osmdroid.tileprovider.util.SimpleRegisterReceiver registerReceiver = new org.osmdroid.tileprovider.util.SimpleRegisterReceiver(this);
			org.osmdroid.tileprovider.modules.IArchiveFile[] emptyReceivers = new org.osmdroid.tileprovider.modules.IArchiveFile[0];
			org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider newProvider = new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider(
			        registerReceiver,
			        customTileSource,
			        emptyReceivers
			);

		    org.osmdroid.tileprovider.modules.MapTileModuleProviderBase[] providers = new org.osmdroid.tileprovider.modules.MapTileModuleProviderBase[]{
		            new org.osmdroid.tileprovider.modules.MapTileAssetsProvider(
		                    registerReceiver,
		                    this.getAssets(),
		                    customTileSource
		            ),
		            new org.osmdroid.tileprovider.modules.MapTileFilesystemProvider(
		                    registerReceiver,
		                    customTileSource
		            ),
		            newProvider,
		            new MapTileApproximater(),
		            new org.osmdroid.tileprovider.modules.MapTileDownloader(
		                    customTileSource,
		                    (Build.VERSION.SDK_INT < 10
		                            ? new TileWriter()
		                            : new org.osmdroid.tileprovider.modules.SqlTileWriter()),
		                    new org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck(this)
		            )
		    };

			 LayeredTileProvider t = new LayeredTileProvider(customTileSource, this, providers);
	         mapView.setTileSource(customTileSource);
	         mapView.setTileProvider(t);
	         mapView.invalidate();
		}
	}

	/**
	 * Installs the hike and bike source, stores the preference, sets the credit line and drops the
	 * three layer overlays, leaving scroll limits and the region test to the caller.
	 */
	private void selectHikeBikeMap(TextView credit) {

		mbTilesActive = false;
		app.maps.tiles.CycleOsmProvider cycle = new app.maps.tiles.CycleOsmProvider(this);
        setCustomTileSource(cycle.createSource());
		mapView.setTileSource(cycle.createSource());
		mapView.setTileSource(cycle.createSource());
		mapView.getController().scrollBy(1, 1);
		prefs.edit().putString("map_pref", "hikebike").commit();
		credit.setText("\u00a9 OpenStreetMap contributors, CyclOsm");

		List<Overlay> overlays = mapView.getOverlays();
		if (overlays != null) {
			if (noaaChartsOverlay != null) { overlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
			if (operationalChartsOverlay != null) { overlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
			if (nasaOverlay != null) { overlays.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
		}
		noaaChartsOverlay = null;
		operationalChartsOverlay = null;
		nasaOverlay = null;

	}

	private String formatLatitudeOrLongitude(double latOrLng, String text, boolean isLatitude) {

	    // Rounds to six decimals first, so every format works on the rounded value.
	    latOrLng = Math.round(latOrLng * 1000000.0);
	    latOrLng /= 1000000.0;
	    if (coordinateFormat.equals("degrees")) {
		    // The first else pairs with "latOrLng < 0" and the last with useCardinalSuffix. With
		    // the suffix, -33.5 gives "33.5° S" and 151.2 gives "151.2° E"; without it the signed
		    // value is printed.
		    if (useCardinalSuffix) if (latOrLng < 0) {
		    	latOrLng *= -1;
		    	if (isLatitude) {
		    		text += String.valueOf(latOrLng) + "\u00B0 S";
		    	} else {
		    		text += String.valueOf(latOrLng) + "\u00B0 W";
		    	}
		    	return text;
		    } else {
		    	if (isLatitude) {
		    		text += String.valueOf(latOrLng) + "\u00B0 N";
		    	} else {
		    		text += String.valueOf(latOrLng) + "\u00B0 E";
		    	}
		    	return text;

		    }
	    	else {
			    	text += String.valueOf(latOrLng) + "\u00B0";
			    	return text;
			    }
	    } else if (coordinateFormat.equals("degmin")) {
    	  if (useCardinalSuffix) if (latOrLng < 0) {
			    	latOrLng *= -1;
			    	if (isLatitude) {
			    		text += Location.convert(latOrLng, Location.FORMAT_MINUTES) + " S";
			    	} else {
			    		text += Location.convert(latOrLng, Location.FORMAT_MINUTES) + " W";
			    	}
			    	return text;
			    } else {
			    	if (isLatitude) {
			    		text += Location.convert(latOrLng, Location.FORMAT_MINUTES) + " N";
			    	} else {
			    		text += Location.convert(latOrLng, Location.FORMAT_MINUTES) + " E";
			    	}
			    	return text;

			    }
	    		else {
			    	text += Location.convert(latOrLng, Location.FORMAT_MINUTES);
			    	return text;
			    }
	      } else {
	    	  // Any format other than degrees or degmin is printed with seconds; LocationTracker
	    	  // only calls this for the three degree formats.
	    	  if (useCardinalSuffix) if (latOrLng < 0) {
			    	latOrLng *= -1;
			    	if (isLatitude) {
			    		text += Location.convert(latOrLng, Location.FORMAT_SECONDS) + " S";
			    	} else {
			    		text += Location.convert(latOrLng, Location.FORMAT_SECONDS) + " W";
			    	}
			    	return text;
			    } else {
			    	if (isLatitude) {
			    		text += Location.convert(latOrLng, Location.FORMAT_SECONDS) + " N";
			    	} else {
			    		text += Location.convert(latOrLng, Location.FORMAT_SECONDS) + " E";
			    	}
			    	return text;

			    }
	    		else {
			    	text += Location.convert(latOrLng, Location.FORMAT_SECONDS);
			    	return text;
			    }
	      }


	   }

	protected float[] lowPassFilter(float[] input, float[] output) {

	      // On the first call the input array itself becomes the stored state. After that, the
	      // output array is updated in place: output 10 and input 20 give 10.9.
	      if (output == null) return input;

	      for (int i = 0; i < input.length; i++) {

	          output[i] = output[i] + (smoothingFactor * (input[i] - output[i]));

	      }
	      return output;
	  }

	/**
	 * Receives GPS fixes and, through a weak reference, updates the activity's position fields,
	 * markers, compass and coordinate text. onCreate and the settings menus also call it directly
	 * to replay the last fix.
	 */
	private static class LocationTracker implements LocationListener {
	 	public WeakReference<OsmdroidViewAllWaypointsII> activityRef;

	     public LocationTracker(OsmdroidViewAllWaypointsII activity) {
	 		activityRef = new WeakReference<>(activity);
	     }
	     /**
	      * Position fields are updated on every fix. Marker, compass and rotation work runs only
	      * when magnetic control is off and 600 ms have passed since the previous fix. The
	      * coordinate text is always rewritten. lastUpdateTime is set on every call, so the 600 ms
	      * gap is measured from the previous fix.
	      */
	     @Override
	     public void onLocationChanged(Location location) {
	         OsmdroidViewAllWaypointsII activity = activityRef.get();
	         if (activity == null) return;
	         activity.lastLocation = location;
	         activity.latitude = location.getLatitude();
	         activity.lastLatitude = activity.latitude;
	         activity.longitude = location.getLongitude();
	         activity.lastLongitude = activity.longitude;
	         activity.lastGeoPoint = new GeoPoint(activity.latitude, activity.longitude);
	  		 boolean hasBearing = location.hasBearing();
	  		 GeoPoint point = new GeoPoint(activity.latitude, activity.longitude);
	  		 float bearing = location.getBearing();
	  		 activity.altitude = (int) location.getAltitude();
	  		 long currentTime =  SystemClock.elapsedRealtime();
	  		 activity.bearing = bearing;

	  		 // When the magnetic control is on, the sensors drive the heading//

	  		 if (!activity.magneticControl) {

	  			 if (hasBearing) {

	  				 if ((currentTime - activity.lastUpdateTime) > 600) {
	  					 boolean startAnimation = false;
		  				 // If the compass is hidden, it fades in and is given this bearing with
		  				 // animation instead of the plain update.
		  				 if (activity.compassVisible && !activity.compassView.drawingEnabled) {
		  					activity.animateCompassVisibility(true, true, 500);
		  					startAnimation = true;
		  				 }
		                 if (activity.compassView != null && (activity.compassVisible || startAnimation)) {
		  					 if (activity.compassView.drawingEnabled && !startAnimation) {
		  						 activity.compassView.setHeading(bearing, 1);
		  					 } else if (!activity.compassView.drawingEnabled && startAnimation) {
		  						 activity.compassView.setHeadingAnimated(bearing, 1, true);
		  					 }
		  				 }

		  				 if (activity.orientationMode == 1) {
			  					if (activity.mapView != null) {

			  						if (activity.compassNeedle != null) {
			  							float heading = bearing * -1;
			  							activity.animateCompassRotation(heading);
			  							activity.compassRotation = heading;
			  						}

			  						// ROTATE THE MAP TO HEADING//

			  						MapRotateAnimation anim = new MapRotateAnimation(activity.mapView, 360 - bearing);
			  						anim.setFillAfter(true);
			  						anim.setDuration(500);

			  						activity.mapView.startAnimation(anim);
			  						if (activity.autoCenterOn) activity.mapView.getController().animateTo(point);
			  						if (activity.arrowOverlay != null) {
			  							 activity.mapView.removeView(activity.arrowOverlay);
			  						}
			  						// Removing and re-adding the marker moves it to the end of the
			  						// overlay list while its position and icon change.
			  						if (activity.headingMarker != null) {
			  							activity.mapOverlays.remove(activity.headingMarker);
			  							activity.headingMarker.setIcon(activity.getResources().getDrawable(R.drawable.here_on));
			  							activity.headingMarker.setPosition(point);
			  							try {
			  								activity.mapOverlays.add(activity.headingMarker);
			  							} catch (Exception e) {
			  								//no-op//
			  							}
			  						}

			  					}
		  				 } else {
		  					if (activity.mapView != null) {
		  						if (activity.arrowOverlay != null) {
		  							 activity.mapView.removeView(activity.arrowOverlay);
		  						}
		  					}
		  					activity.showPositionArrow(point, activity.bearing, activity.lastBearing, hasBearing);
		  					if (activity.mapView != null) if (activity.autoCenterOn) activity.mapView.getController().animateTo(point);
		  				 }
	         		}
	  			 } else {
	  				 // A fix without a bearing shows the dot, hides the compass and, in heading-up
	  				 // mode, gives the marker the blue-and-yellow dot icon.
	  				 if ((currentTime - activity.lastUpdateTime) > 600) {
	  					 if (activity.arrowOverlay != null) activity.arrowOverlay.setArrowGraphicToDot(true);
	  					 if (activity.compassVisible && activity.compassView.drawingEnabled) activity.animateCompassVisibility(false, false, 500);
	  					 if (activity.mapView != null) if (activity.autoCenterOn) activity.mapView.getController().animateTo(point);
	  					 if (activity.orientationMode == 0) {
	  					  	if (activity.mapView != null) {
	  					  		if (activity.arrowOverlay != null) {
	  					  			 activity.mapView.removeView(activity.arrowOverlay);
	  					  		}
	  					  	}
	  					  	activity.showPositionArrow(point, activity.bearing, activity.lastBearing, hasBearing);
	  				    } else {
	  				    	if (activity.mapView != null) {
	  					  		if (activity.arrowOverlay != null) {
	  					  			 activity.mapView.removeView(activity.arrowOverlay);
	  					  		}
	  					  	}
	  						if (activity.headingMarker != null) {
	  							activity.mapOverlays.remove(activity.headingMarker);
	  							activity.headingMarker.setPosition(point);
	  							if (activity.locationDrawable == null) activity.locationDrawable = activity.createLocationDrawable();
	  							activity.headingMarker.setIcon(activity.locationDrawable);
	  							try {
	  								activity.mapOverlays.add(activity.headingMarker);
	  							} catch (Exception e) {
	  								//no-op//
	  							}
	  						}
	  				    }
	  				 }
	  			 }
	  		 } else {
                // With magnetic control the sensors own the heading, so this branch only moves the
                // arrow or the marker and may auto-centre.
                if (activity.arrowOverlay != null) activity.arrowOverlay.dotMode = false;
                if (activity.orientationMode == 0) {
                	activity.mapView.removeView(activity.arrowOverlay);
                	activity.showArrowAt(point);
                } else {
           			if (activity.headingMarker != null) {
           				activity.mapOverlays.remove(activity.headingMarker);
        				activity.headingMarker.setPosition(point);
        				activity.headingMarker.setIcon(activity.getResources().getDrawable(R.drawable.here_on));
        				try {
							activity.mapOverlays.add(activity.headingMarker);
						} catch (Exception e) {
							//no-op//
						}
        			}
                }

           		if (activity.autoCenterOn && activity.mapView != null) activity.mapView.getController().animateTo(point);
	  		 }
	  		// lastBearing only advances on fixes that carry a bearing.
	  		if (hasBearing) activity.lastBearing = activity.bearing;

	         String latTextSmall = activity.getResources().getString(R.string.latitude_);
	         String lngTextSmall = activity.getResources().getString(R.string.linebreak_longitude);
	         double accuracyDouble = location.getAccuracy();
	         // Accuracy is rounded to 0.1 m; U.S. units convert to whole feet. Example: 4.56 m
	         // gives 4.6, and 4.6 × 3.28084 = 15.09 rounds to 15 ft.
	         accuracyDouble = Math.round(accuracyDouble * 10) / 10.0;
	         String unitText;
	         if (activity.unitSystem.equals("U.S.")) {
	        	 accuracyDouble = Math.round(accuracyDouble * 3.28084);
	        	 unitText = " ft";
	         } else {
	        	 unitText = " m";
	         }
	         String accuracyString = activity.getResources().getString(R.string.accuracy_);
			String coordinateDisplay = "";
			// The three degree formats are built with formatLatitudeOrLongitude; grid formats use
			// formatCoordinates with the accuracy appended.
			if (activity.coordinateFormat.equals("degrees") || activity.coordinateFormat.equals("degmin") || activity.coordinateFormat.equals("degminsec")) {
				String latDecimal = activity.formatLatitudeOrLongitude(activity.latitude, "", true);
				String longitudeDecimal = activity.formatLatitudeOrLongitude(activity.longitude, "", false);
				coordinateDisplay = latTextSmall + latDecimal + lngTextSmall + " " + longitudeDecimal + "\n" + accuracyString + ":  +/- " + accuracyDouble + unitText;
				activity.coordinatesView.setText(coordinateDisplay);
			} else {
				coordinateDisplay = activity.formatCoordinates(activity.latitude, activity.longitude);
				activity.coordinatesView.setText(coordinateDisplay + "\n" + accuracyString + ":  +/- " + accuracyDouble + unitText);
			}

	         if (activity.mapView != null) activity.mapView.invalidate();
	         activity.lastUpdateTime = currentTime;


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

	private void animateCompassVisibility(boolean isVisible, boolean firstViewHidden, int duration) {

	    // Fades the three compass views in or out. While a fade runs, compassVisible is false, so
	    // LocationTracker leaves the compass alone. When the fade ends, drawingEnabled holds the
	    // new state and compassVisible returns to true.
	    AlphaAnimation anim;

	    if (isVisible) {
	        anim = new AlphaAnimation(0.0f, 1.0f);
	        anim.setAnimationListener(new Animation.AnimationListener() {
           	 	@Override
           	 	public void onAnimationStart(Animation animation) {
           	 		compassVisible = false;
           	 		compassView.drawingEnabled = false;
           	 	}
           	 	@Override
           	 	public void onAnimationRepeat(Animation animation) {}
           	 	@Override
           	 	public void onAnimationEnd(Animation animation) {
           	 		compassView.drawingEnabled = true;
           	 		compassVisible = true;
           	 	}
             });
	    } else {
	        anim = new AlphaAnimation(1.0f, 0.0f);
	        anim.setAnimationListener(new Animation.AnimationListener() {
        	 	@Override
        	 	public void onAnimationStart(Animation animation) {
        	 		compassView.drawingEnabled = true;
        	 		compassVisible = false;
        	 	}
        	 	@Override
        	 	public void onAnimationRepeat(Animation animation) {}
        	 	@Override
        	 	public void onAnimationEnd(Animation animation) {
        	 		compassView.drawingEnabled = false;
        	 		compassVisible = true;
        	 	}
	        });
	    }

	    anim.setDuration(duration);
	    anim.setFillAfter(true);
	    anim.setInterpolator(new LinearInterpolator());

	    compassView.startAnimation(anim);
	    // firstViewHidden skips compassViews[0], the compass itself, which has already been given
	    // the animation above.
	    int index = 0;
	    for (View view : compassViews) {
	    	if (firstViewHidden && index == 0) {
	    		index++;
	    	} else {
	    		index++;
				view.startAnimation(anim);
	    	}
	    }

	}

	public void animateCompassRotation(float heading) {

		// Chooses the shorter turn across the ±180 boundary. Example: from -350 to -10 the
		// difference is 340, so the needle animates from -350 to -370, a 20-degree turn. From -10
		// to -350 it animates from -370 to -350, also 20 degrees.
		if (heading - compassRotation > 180) {
			RotateAnimation animation = new RotateAnimation(compassRotation,
					((360.0f % (heading - compassRotation)) - compassRotation) * -1, 1, .5f, 1, .5f);
			animation.setFillAfter(true);
			animation.setDuration(600);
			compassNeedle.startAnimation(animation);
		} else if (heading - compassRotation < -180) {
			RotateAnimation animation = new RotateAnimation((360.0f - compassRotation) * -1, heading,
					1, .5f, 1, .5f);
			animation.setFillAfter(true);
			animation.setDuration(600);
			compassNeedle.startAnimation(animation);
		} else {
			RotateAnimation animation = new RotateAnimation(compassRotation, heading, 1, .5f, 1, .5f);
			animation.setFillAfter(true);
			animation.setDuration(600);
			compassNeedle.startAnimation(animation);
		}
	}

	public void showArrowAt(GeoPoint point) {
		// Like showPositionArrow but without bearing or graphic changes. The view is created on
		// first use, and the exception from adding it a second time is ignored.
		if (mapView == null) return;
		if (arrowOverlay == null) {
			arrowOverlay = new CompassArrowView(this);
			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			arrowOverlay.pulseEnabled = markerAnimation;
		}
		MapView.LayoutParams layout = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, point, 5, 0, 0);
		arrowOverlay.setLayoutParams(layout);
		try {
			mapView.addView(arrowOverlay);
		} catch (Exception e) {
			//no-op//
		}

	}

	@Override
	public void addOverlays(ArrayList<org.osmdroid.views.overlay.TilesOverlay> overlays) {
		this.layerOverlays = overlays;
	}

	@Override
	public void removeOverlays(ArrayList<org.osmdroid.views.overlay.TilesOverlay> overlays) {
		this.toolOverlays = overlays;
	}

	@Override
	public void refresh() {
		// Switches to the ENC chart overlay: stores the preference, sets the credit line, drops
		// the other layer overlays and inserts the chart at index 0. The map re-centres on the
		// user if they are outside the previous region-limited map.
		mbTilesActive = false;
		mapView.setScrollableAreaLimitDouble(null);
		mapView.getController().scrollBy(1, 1);
		prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
		((TextView) findViewById(R.id.open_street_maps_credit)).setText("\u00a9 ESRI, NOAA, USGS");

		List<Overlay> overlays = mapView.getOverlays();
		if (overlays != null) {
			if (noaaChartsOverlay != null) { overlays.remove(noaaChartsOverlay); noaaChartsOverlay.onDetach(mapView); }
			if (operationalChartsOverlay != null) { overlays.remove(operationalChartsOverlay); operationalChartsOverlay.onDetach(mapView); }
			if (nasaOverlay != null) { overlays.remove(nasaOverlay); nasaOverlay.onDetach(mapView); }
		}
		noaaChartsOverlay = null;
		operationalChartsOverlay = null;
		nasaOverlay = null;

		NoaaEncTileSource encSource = new NoaaEncSourceFactory(this).create();
		MapTileProviderBasic encOverlay = new MapTileProviderBasic(this, encSource);
		noaaChartsOverlay = new org.osmdroid.views.overlay.TilesOverlay(encOverlay, this);
		noaaChartsOverlay.setLoadingBackgroundColor(0);
		overlays.add(0, noaaChartsOverlay);
		MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);

		GeoPoint p = new GeoPoint(latitude, longitude);
		if ((mapSelection.equals("canada_toporama") && !canadaBounds.contains(p))
				|| (mapSelection.equals("europe_map") && !europeBounds.contains(p))) {
			if (latitude != 999 && longitude != 999) mapView.getController().setCenter(p);
		}
		mapSelection = "";
	}

	//************Helper for handling the touch of the map******************//

	public void handleMapTouch(MotionEvent event) {
		 // Control fading. A down more than 2750 ms after the previous down, or a move of more
		 // than 4 px, shows the controls if hidden and restarts the 2750 ms fade timer. An up
		 // restarts the timer while the controls are showing.
		 int action = MotionEventCompat.getActionMasked(event);
		    switch(action) {
		        case (MotionEvent.ACTION_DOWN) :
		        	lastTouchTime = touchTime;
		        	touchTime = SystemClock.elapsedRealtime();
		        	if ((touchTime - lastTouchTime) > 2750) {

		        		if (handler != null && pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
		        		if (!touchPending) {
		        			showControls();
		        			touchPending = true;
		        		}
		        		if (orientationMode == 0) {
		        		 	pendingRunnable = new ControlsFadeRunnable(this, controlViews);
		        		} else {
		        			pendingRunnable = new ControlsFadeRunnable(this, controlViews);
		        		}

		        		 handler.postDelayed(pendingRunnable, 2750);

		        	}

		            return ;
		        case (MotionEvent.ACTION_MOVE) :
		        	prevTouchX = touchX;
		        	touchX = event.getX();
		        	prevTouchY = touchY;
		        	touchY = event.getY();
		        	// The -99999 value skips the test until two moves have been seen; the 4 px
		        	// threshold ignores small jitter.
		        	if (prevTouchX != -99999 && prevTouchY != -99999 &&
		        			(Math.abs(prevTouchX - touchX) > 4 || Math.abs(prevTouchY - touchY) > 4)) {
			        	if (handler != null) if (pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
			        	if (!touchPending) {
			        		showControls();
			        		touchPending = true;
			        	}
				        if (orientationMode == 0) {
				        	pendingRunnable = new ControlsFadeRunnable(this, controlViews);
				        } else {
				        	pendingRunnable = new ControlsFadeRunnable(this, controlViews);
				        }
		        		handler.postDelayed(pendingRunnable, 2750);
		        	}

		            return ;


		        case (MotionEvent.ACTION_UP) :
		        	if (touchPending) {
		        		if (handler != null) if (pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
		        		if (orientationMode == 0) {
		        		 	pendingRunnable = new ControlsFadeRunnable(this, controlViews);
		        		} else {
		        			pendingRunnable = new ControlsFadeRunnable(this, controlViews);
		        		}

		        		handler.postDelayed(pendingRunnable, 2750);
		        	}
		            return;

		    }

	}


}
