/*
 * Shows an offline vector map built from a chosen map file, optionally merged with world and ocean
 * base maps, centred on the device's position, with a heading arrow, compass needle, linear
 * compass, a measuring tool, and waypoint and trail overlays. onCreate reads the start position
 * and map name from the intent extras, opens the map sources and stacks the building, label,
 * scale-bar and position-marker layers. LocationTracker then writes each GPS fix into
 * currentLatitude/currentLongitude, and onSensorChanged turns rotation-vector or
 * accelerometer-plus-magnetometer readings into a heading. Both pass that heading to
 * HereMarkerOverlay.update, throttled through lastCompassUpdate. Background tasks read waypoints
 * and trails from the "waypointDb" SQLite database and add layers on the UI thread. Sensors and
 * GPS are registered in onResume and released in onPause, and when mapCorrupted is set the
 * lifecycle methods return early because the activity has already finished.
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
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.oscim.android.MapView;
import org.oscim.renderer.GLViewport;

/**
 * Activity holding all map, sensor and overlay state; the nested static classes reach it through
 * weak references so that pending callbacks do not keep a finished activity alive.
 */
public class MapsforgeCurrentPosition3D extends AppCompatActivity implements SensorEventListener, TrailDialogListener, FontSizeSlider.OnArrowVisibilityListener {

	public Context context;
	private View arrowHolder;
	private View[] compassViews;
	private HereMarkerOverlay mapArrowController;
	/**
	 * Reused two-point list for the measure line: index 0 is the current position and index 1 is
	 * the map centre.
	 */
	private ArrayList<org.oscim.core.GeoPoint> measurePoints;
	/**
	 * Names of trails drawn on the map; saved in onSaveInstanceState and redrawn by
	 * LoadTrailWaypointsTask in onPostCreate.
	 */
	private ArrayList<String> addedTrails;
	private LoadTrailWaypointsTask waypointLoadTask;
	private TrailsDialog trailsDialog;
	private TextView distanceReport;
	private org.oscim.layers.vector.PathLayer measureLine;
	/**
	 * Non-null only while the waypoint loading panel is attached to the root view; onKeyDown
	 * removes it on back, and LoadWaypointsTask clears it when loading completes.
	 */
	private RelativeLayout progressOverlay;
	public MapView mapView;
	/**
	 * Receives the message posted by setRenderTheme's worker thread and hides the loading scrim on
	 * the UI thread.
	 */
	private ActivityHandler messageHandler;
	public org.oscim.map.Map map;
	private View compassNeedle;
	private MapFileTileSource primaryMapStore, secondaryMapStore;
	/**
	 * Combined tile source: the selected map file first, then the world and ocean files when both
	 * could be opened.
	 */
	private MultiMapFileTileSource mapDataSource;
	private VectorTileLayer mapLayer;
	/**
	 * Arrow marker shown at the intent's start position; LocationTracker removes it with its
	 * bubble layer on the first fix and then sets this field to null.
	 */
	public CurrentPositionMarkerLayer currentPositionMarker;
	private TextView coordinatesText;
	private View settingsIcon, gpsButton, mapLayersButton, showHideMarkersButton;
	/**
	 * Controls that handleTouchForControls fades in together and ControlsFadeRunnable fades out
	 * together.
	 */
	private View[] animatedViews;
	/**
	 * Pixels per dp, from DensityUtil.dpToPx(1, ...); a quarter of it is the minimum finger
	 * movement that redraws the measure line.
	 */
	private float density;
	public SensorManager sensorManager;
	public SharedPreferences prefs;
	public Sensor accelerometer, magnetometer;
	public LocationManager locationManager;
	/**
	 * Low-pass-filtered accelerometer vector; stays null until the first reading, and
	 * onSensorChanged waits until both this and geomagneticValues are set.
	 */
	public float[] gravityValues;
	public LocationTracker locationListener;
	public float[] geomagneticValues;
	public GeomagneticField geomagneticField;
	private Sensor rotationVectorSensor;
	public ImageView rotationControl;
	private LinearCompassView linearCompass;
	private Display display;
	public Runnable hideControlsRunnable;
	public Handler handler;
	public AlphaAnimation fadeOutAnimation, fadeInAnimation;
	private SQLiteDatabase waypointDatabase;
	private LoadWaypointsTask waypointsTask;
	private org.oscim.layers.marker.ItemizedLayer waypointMarkerLayer;
	/**
	 * 999 is the sentinel for "no position"; it is outside the valid latitude and longitude range,
	 * and the code compares against it before using a position.
	 */
	public double gpsLatitude = 999;
	public double gpsLongitude = 999;
	private boolean hasGpsFix = false;
	public String coordinateFormat = "degrees";
	public double currentLatitude = 999;
	public double currentLongitude = 999;
	public int gpsSamplingMs = 0;
	/**
	 * Times of the two most recent ACTION_DOWN events, in elapsedRealtime milliseconds, used to
	 * decide whether the controls should reappear.
	 */
	public long previousTouchTime = 0, lastTouchTime = 0;
	/**
	 * -99999 marks "no previous touch" for the move-threshold checks.
	 */
	public float touchX = 0, touchY = 0, previousTouchX = -99999, previousTouchY = -99999;
	public boolean autoCenterOn = false;
	/**
	 * Despite its name, true while the controls are shown: it is set when fade-in starts and
	 * cleared by ControlsFadeRunnable after fade-out.
	 */
	public boolean controlsFaded = false;
	public float bearing = 0; // used for location listener only.
	/**
	 * Holds a time 500 ms in the future after each arrow update, so the test elapsed -
	 * lastCompassUpdate >= 500 allows the next update only about one second later; for example, an
	 * update at 10000 ms stores 10500, and the next one may run at 11000.
	 */
	public long lastCompassUpdate = 0;
	public boolean notOnMapMessageShown = false;
	public boolean firstTime = true;
	public org.oscim.core.GeoPoint savedCenter = null;
	public String mapPath = "";
	public float trueHeading = 0;
	public float lastBearing = 0;
	private String unitSystem = "U.S.";
	private boolean measuringToolOn = false;
	private boolean useLabelLayer = true;
	public ThemeFile renderTheme = VtmThemes.OSMARENDER;
	private boolean useHemisphereLetters = false;
	/**
	 * heading[1] is the latest reading and heading[0] a copy of the previous one; the
	 * rotation-vector path stores degrees and the accelerometer path stores radians.
	 */
	public Float[] heading = new Float[2];
	private boolean magneticControlActive = false;
	private float[] rotationVectorValues = new float[5];
	/**
	 * Weight of each new sample in lowPassFilter: with the old value 10 and a new reading of 20,
	 * the filtered value becomes 10 + 0.09 * 10 = 10.9.
	 */
	public float smoothingFactor = .09f;
	public String headingSource = ("trueheading");
	/**
	 * Declination in whole degrees, added to magnetic headings; onSensorChanged computes it once,
	 * after a fix has supplied both altitude and position.
	 */
	public float magneticDeclination = 0;
	public boolean declinationComputed = false;
	/**
	 * Set when a magnetometer exists; when false, the settings dialog hides the magnetic map
	 * control switch.
	 */
	private boolean hasRotationSensor = false;
	private boolean magneticMapControl = false;
	/**
	 * -999 until the first fix supplies an altitude, which the declination computation requires.
	 */
	private int altitude = -999;
	/**
	 * 0 means north up and 1 means heading up, matching the "map_orientation" preference written
	 * by the settings switch.
	 */
	private int mapOrientation = 0;
	/**
	 * Last angle applied to the compass needle; rotateNeedle animates from it.
	 */
	private float needleRotation = 0;
	private boolean currentPositionMarkerAdded = false;
	private boolean compassVisible = true;
	/**
	 * Set when the map file cannot be opened; onCreate has then already finished the activity, and
	 * the other lifecycle methods skip their work.
	 */
	private boolean mapCorrupted = false;


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Animates the map to the last known position over 300 ms and does nothing while no position
	 * is known. lastCompassUpdate is pushed 550 ms ahead, so throttled arrow updates wait about
	 * 1050 ms and do not recentre the map during the animation.
	 */
	public void centerMap(View v) {

		if (map == null) {
			return;
		}

		if (currentLongitude == 999 || currentLatitude == 999) {
			return;
		}

		org.oscim.core.GeoPoint geoPoint = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);
		lastCompassUpdate = (SystemClock.elapsedRealtime() + 550);

		map.animator().animateTo(300L, geoPoint);

	}

	/**
	 * Lets the views and the map handle the touch first, then restarts the control fade timer. On
	 * ACTION_MOVE in measuring mode it redraws the line from the position to the map centre and
	 * refreshes the distance text. The return value is false on every path.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		super.dispatchTouchEvent(event);
		handleTouchForControls(event);

		//if we are not in measuring mode dont process touch events
		if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// Without the measuring tool, movement only affects the control fade handled above.
			if (!measuringToolOn) {

				return false;
			}

			if (map == null || currentLatitude == 999 || currentLongitude == 999 || measureLine == null) {
				return false;
			}

			float y = event.getRawY();
			float x = event.getRawX();

			// Uses raw screen coordinates and redraws only after more than a quarter dp of
			// movement; at density 3 that is 0.75 px.
			if (Math.abs(previousTouchX - x) > density / 4 || Math.abs(previousTouchY - y) > density / 4) {
				previousTouchX = x;
				previousTouchY = y;
				org.oscim.core.GeoPoint mapCenter = getMapCenter();


				double distance;
				org.oscim.core.GeoPoint gp = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);


				if (measuringToolOn) {


					// The list is cleared before refilling so the line keeps exactly two points,
					// the position followed by the map centre.
					measurePoints.clear();
					measurePoints.add(gp);
					measurePoints.add(mapCenter);

					measureLine.setPoints(measurePoints);

					// The layer is added on first use only, so repeated moves do not stack copies
					// of it.
					if (!map.layers().contains(measureLine)) {
						map.layers().add(measureLine);
					}


				}


				// The distance is treated as metres, as the unit conversions below show; the
				// bearing is rounded to whole degrees.
				distance = GeoMath.distanceMeters(currentLatitude, currentLongitude, mapCenter.getLatitude(), mapCenter.getLongitude());
				int bearing = (int) Math.round(GeoMath.bearingDegrees(currentLatitude, currentLongitude, mapCenter.getLatitude(), mapCenter.getLongitude()));

				//will adjust the text according to the unit system selected
				if (unitSystem.equals(("S.I."))) {
					// Kilometres to two decimals: 12345 m gives Math.round(1234.5) = 1235, and
					// 1235 / 100.0 gives 12.35 km.
					distanceReport.setText(((double) Math.round(distance * 100 / 1000)) / 100 + " km" + "\n" + bearing + "\u00b0");

				} else if (unitSystem.equals(("U.S."))) {
					// Statute miles: 12345 m * 0.000621371 * 100 ≈ 767.08, which rounds to 767 and
					// shows as 7.67 mi.
					distanceReport.setText(((double) Math.round(distance * .000621371 * 100)) / 100 + " mi" + "\n" + bearing + "\u00b0");
				} else { //should be nautical
					// Nautical miles for any other unit value: 12345 m * 0.000539957 * 100 ≈
					// 666.58, which rounds to 667 and shows as 6.67 M.
					distanceReport.setText(((double) Math.round(distance * .000539957 * 100)) / 100 + " M" + "\n" + bearing + "\u00b0");
				}

			}
		}

		return false;
	}

	/**
	 * Toggles the measuring tool from the drafting button, using the view tag ("drafting_on" or
	 * "drafting_off") as its state. Both branches store "map_drafting" and "tool_set" so that
	 * onCreate and onResume restore the same mode.
	 */
	public void handleDrafting(View v) {


		String tag = (String) v.getTag();
		ImageView image = (ImageView) v;
		View reticule = (View) findViewById(R.id.reticule);
		TextView message = (TextView) findViewById(R.id.map_message);

		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}

		// Turning off removes the line, hides the reticule and distance report, restores the
		// position message and allows map rotation again.
		if (tag.equals(("drafting_on"))) {
			v.setTag(("drafting_off"));
			measuringToolOn = false;
			image.setImageResource(R.drawable.compass_drafting_off);
			removeMeasureLine();
			reticule.setVisibility(View.INVISIBLE);
			// "tool_set" is the value that onCreate and onResume read back into measuringToolOn.
			prefs.edit().putBoolean("map_drafting", false).commit();
			prefs.edit().putInt("tool_set", 0).commit();
			message.setText(getString(R.string.your_current_position));

			if (distanceReport != null) {
				distanceReport.setText("");
				distanceReport.setVisibility(View.INVISIBLE);
			}

			if (map != null) {
				map.getEventLayer().enableRotation(true);
			}


		} else { // drafting is on

			v.setTag(("drafting_on"));
			measuringToolOn = true;

			message.setText("");

			if (map != null) {
				// This keeps the map from rotating when we are in measure mode
				map.getEventLayer().enableRotation(true);

				// Tilt and rotation are reset to zero while rotation is still enabled; rotation is
				// switched off only after the map update.
				map.getMapPosition().setTilt(0.0F);
				map.viewport().setRotation(0.0F);
				map.updateMap(true);

				map.getEventLayer().enableRotation(false);

			}

			image.setImageResource(R.drawable.compass_drafting);
			reticule.setVisibility(View.VISIBLE);
			if (distanceReport != null) {
				distanceReport.setVisibility(View.VISIBLE);
			}

			org.oscim.core.GeoPoint currentPosition = null;

			prefs.edit().putBoolean("map_drafting", true).commit();
			prefs.edit().putInt("tool_set", 1).commit();

			// The line needs a known position; with the 999 sentinel it is not drawn, but the
			// report still gets updated below.
			if (currentLatitude != 999) {
				currentPosition = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);
			}


			if (map == null) {
				return;
			}
			AbstractList<org.oscim.layers.Layer> overlays = map.layers();

			// The first pair of points is drawn here so the line appears without waiting for a
			// finger move.
			if (currentPosition != null && overlays != null && measureLine != null) {
				org.oscim.core.GeoPoint mapCenter = getMapCenter();
				// This local list shadows the measurePoints field.
				List<org.oscim.core.GeoPoint> measurePoints = new ArrayList<>();


				if (measurePoints == null) {
					measurePoints = new ArrayList<>();
				}

				measurePoints.clear();
				measurePoints.add(currentPosition);
				measurePoints.add(mapCenter);
				measureLine.setPoints(measurePoints);

				if (!overlays.contains(measureLine)) {
					overlays.add(measureLine);
				}

			}
			// Fills the distance report for the current map centre, because dispatchTouchEvent
			// updates it only on movement.
			updateDistanceText();

		}


	}


	/**
	 * Locks the screen to its present orientation, or releases it back to the sensor, and flips
	 * the button's tag and icon between "allow_rotation" and "dont_allow_rotation".
	 */
	public void handleRotation(View v) {


		ImageView image = (ImageView) v;
		String tag = (String) image.getTag();
		// The current display rotation decides the family: ROTATION_0 and ROTATION_180 count as
		// portrait, ROTATION_90 and ROTATION_270 as landscape.
		int ro = this.getWindowManager().getDefaultDisplay().getRotation();

		int device_default_rotation;

		// Determine if the device default
		// rotation is landscape or portrait.
		if (ro == Surface.ROTATION_0 || ro == Surface.ROTATION_180) {
			device_default_rotation = 0; // (portrait)
		} else {
			device_default_rotation = 90; // (landscape)
		}

		if (device_default_rotation == 0) {

			if (tag.equals(("allow_rotation"))) {
				image.setTag(("dont_allow_rotation"));
				image.setImageResource(R.drawable.dont_rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			} else {
				image.setTag(("allow_rotation"));
				image.setImageResource(R.drawable.rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
		// else if device default rotation is landscape
		else if (device_default_rotation == 90) {

			// In landscape the lock keeps the side the device is held on: ROTATION_90 locks
			// LANDSCAPE, and otherwise (ROTATION_270) it locks REVERSE_LANDSCAPE.
			if (tag.equals(("allow_rotation"))) {
				image.setTag(("dont_allow_rotation"));
				image.setImageResource(R.drawable.dont_rotate_screen);
				if (ro == Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			} else {
				image.setTag(("allow_rotation"));
				image.setImageResource(R.drawable.rotate_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}

	}


	/**
	 * Handles the map-layer context menu. Most entries store "map_pref", then open another map
	 * activity with the GPS coordinates, zoom 8 and autoCenterOn, and finish this one. The three
	 * theme entries instead restyle this map and store theme index 0, 1 or 2, the same indices
	 * onCreate reads back.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.downloadedmaps:
				// Map files need mounted external storage. The chooser gets the current position
				// as its only waypoint; when it finds no maps, the user is offered the downloader.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

					Waypoint currentPosition = new Waypoint(getString(R.string.current_position), currentLatitude, currentLongitude);
					Waypoint[] list = {currentPosition};
					MapChooserDialog dialog = new MapChooserDialog(this, 0, list, null, null);
					boolean hasMaps = dialog.loadMapFiles();
					if (hasMaps) {
						dialog.setUpList();
						dialog.show();
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.there_are_no_maps);
						builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(MapsforgeCurrentPosition3D.this, MapDownloader.class);
								startActivity(intent);
								// This activity finishes once the downloader starts, so returning
								// from it does not come back to this map.
								finish();

							}
						});
						builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});
						builder.show();
					}
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.sd_card_required_for_download);
					builder.setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
				break;

			case R.id.google_maps:
				prefs.edit().putString("map_pref", "googlemap").commit();
				double[] coordinates = new double[2];
				// gpsLatitude and gpsLongitude hold the latest fix, or the intent's start position
				// until a fix arrives.
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				Intent startCurrentPosition = new Intent(this, CurrentPositionII.class);
				Bundle startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.osm_map:
				prefs.edit().putString("map_pref", "openstreetmap").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.day_style_hiking:

				if (map == null) {
					break;
				}
				// Hiking style is loaded from the app's assets; index 0 is the same default that
				// onCreate applies.
				renderTheme = new org.oscim.android.theme.AssetsRenderTheme(getAssets(), "", "renderthemes/hiking_style.xml");
				setRenderTheme(renderTheme);
				prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
				break;
			case R.id.day_style_driving:
				if (map == null) {
					break;
				}
				renderTheme = VtmThemes.DEFAULT;
				setRenderTheme(renderTheme);

				prefs.edit().putInt("mapsforge_theme_3d", 1).commit();
				break;
			case R.id.night_style:

				if (map == null) {
					break;
				}
				renderTheme = VtmThemes.NEWTRON;

				setRenderTheme(renderTheme);

				prefs.edit().putInt("mapsforge_theme_3d", 2).commit();
				break;
			case R.id.canada_toporama:
				prefs.edit().putString("map_pref", "canada_toporama").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.hikebike:
				prefs.edit().putString("map_pref", "hikebike").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case 8540186: // the mbtiles item added in onCreateContextMenu
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// Without any .mbtiles file the case does nothing and leaves the current map
					// in place.
					if (hasMbtilesFiles()) {
						prefs.edit().putString("map_pref", "mbtiles").commit();
						coordinates = new double[2];
						coordinates[0] = gpsLatitude;
						coordinates[1] = gpsLongitude;
						startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
						startBundle = new Bundle();
						startBundle.putDoubleArray("coordinates", coordinates);
						startBundle.putInt("zoom_level", 8);
						startBundle.putBoolean("autoCenterOn", autoCenterOn);
						startCurrentPosition.putExtras(startBundle);
						startActivity(startCurrentPosition);
						finish();
						break;
					}

				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.sd_card_required_for_download);
					builder.setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
				break;
			case R.id.nasasatellite:
				prefs.edit().putString("map_pref", "nasasatellite").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.topo_map:
				prefs.edit().putString("map_pref", "cycle").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.nat_geo:
				prefs.edit().putString("map_pref", "nat_geo").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.noaa_nautical_charts:
				// Nautical charts also turn on "marine_navigation_pref" before switching.
				prefs.edit().putBoolean("marine_navigation_pref", true).commit();
				prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.noaa_nautical_charts_enc:
				prefs.edit().putBoolean("marine_navigation_pref", true).commit();
				prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.operational_charts:
				prefs.edit().putString("map_pref", "operational_charts").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.usgstopo:
				prefs.edit().putString("map_pref", "usgstopo").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.usgstopoimagery:
				prefs.edit().putString("map_pref", "usgstopoimagery").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;
			case R.id.worldatlas:
				prefs.edit().putString("map_pref", "worldatlas").commit();
				coordinates = new double[2];
				coordinates[0] = gpsLatitude;
				coordinates[1] = gpsLongitude;
				startCurrentPosition = new Intent(this, OsmdroidCurrentPositionII.class);
				startBundle = new Bundle();
				startBundle.putDoubleArray("coordinates", coordinates);
				startBundle.putInt("zoom_level", 8);
				startBundle.putBoolean("autoCenterOn", autoCenterOn);
				startCurrentPosition.putExtras(startBundle);
				startActivity(startCurrentPosition);
				finish();
				break;

		}
		// The superclass result is returned for every item, including those handled above.
		return super.onContextItemSelected(item);
	}


	/**
	 * Builds the whole screen from the intent extras, which must carry "latitude", "longitude" and
	 * "mapName". Order matters: the map sources are opened before any layers, so a corrupt file
	 * can finish the activity early, and messageHandler exists before setRenderTheme, which
	 * returns without it. A saved state restores the zoom, map centre and flags.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		messageHandler = new ActivityHandler(this);


		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		float textSize = prefs.getFloat("map_title_font_size", 20);

		// One dp in pixels, used as the measuring-tool movement threshold.
		density = DensityUtil.dpToPx(1, this);

		coordinateFormat = prefs.getString("coordinate_pref", "degrees");
		String temp = prefs.getString("language_pref", "system");
		LanguageConfigurator lc = new LanguageConfigurator(this);
		lc.setLanguage(temp);


		measurePoints = new ArrayList<>(2);
		Bundle extraBundle = getIntent().getExtras();

		// The start position is copied into both the GPS and current fields so that menus and
		// measurements have a position before the first fix.
		gpsLatitude = currentLatitude = extraBundle.getDouble("latitude");

		gpsLongitude = currentLongitude = extraBundle.getDouble("longitude");

		String mapName = extraBundle.getString("mapName");

		File file = getExternalFilesDir("Maps");
		// The selected map lives in the app-specific external "Maps" directory under the name from
		// the intent.
		mapPath = file.getAbsolutePath() + File.separator + mapName;

		File source = getExternalFilesDir(null);

		// "Vector_Base" holds the world and ocean base maps merged behind the selected map.
		String sourcePath = source.getAbsolutePath() + File.separator + "Vector_Base";

		String worldPath = sourcePath + File.separator + "world.map";
		String oceansPath = sourcePath + File.separator + "world_oceans.map";


		// The default zoom of 14 is used only when a saved centre is restored; otherwise the zoom
		// below comes from the map bounds.
		double zoom = 14d;

		if (savedInstanceState != null) {
			zoom = savedInstanceState.getDouble("zoom_level", 14d);
			autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", false);
			notOnMapMessageShown = savedInstanceState.getBoolean("notOnMapMessage");
			firstTime = savedInstanceState.getBoolean("firstTime");

			// A missing saved centre reads as the 999 sentinel and leaves savedCenter null.
			double latitude = savedInstanceState.getDouble("centerLat", 999);
			double longitude = savedInstanceState.getDouble("centerLng", 999);

			if (latitude != 999 && longitude != 999) {
				savedCenter = new org.oscim.core.GeoPoint(latitude, longitude);
			}
		}


		//the following line suppresses the title bar.  It does not suppress the action bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Result code 2 is returned to the calling activity.
		setResult(2);
		setContentView(R.layout.mapsforge_current_position_3d);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setClickable(true);
		map = mapView.map();

		ProgressBar pb = (ProgressBar) findViewById(R.id.progress_loading);
		pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

		arrowHolder = (View) findViewById(R.id.arrow_holder);

		display = getWindowManager().getDefaultDisplay();

		linearCompass = (LinearCompassView) findViewById(R.id.linear_compass);
		View compassBackground = findViewById(R.id.linear_compass_background);
		View compassBevel = findViewById(R.id.linear_compass_bevel);

		compassViews = new View[] {linearCompass, compassBackground, compassBevel};

		settingsIcon = (View) findViewById(R.id.settings_icon);
		gpsButton = (View) findViewById(R.id.gps_button);
		mapLayersButton = (View) findViewById(R.id.map_layers_button);
		showHideMarkersButton = (View) findViewById(R.id.show_hide_markers_button);
		rotationControl = (ImageView) findViewById(R.id.rotation_control);

		View zoomHolder = findViewById(R.id.zoom_holder);
		View addTrailsButton = findViewById(R.id.add_trails_button);
		View radioButtonsHolder = findViewById(R.id.radio_buttons_holder);

		animatedViews = new View[] {settingsIcon, zoomHolder, addTrailsButton, radioButtonsHolder, gpsButton, mapLayersButton, showHideMarkersButton, rotationControl};

		heading[1] = 0f;
		heading[0] = 0f;

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);


		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);


		// hasRotationSensor follows the magnetometer, not the rotation-vector sensor.
		if (magnetometer != null) {
			hasRotationSensor = true;
		}

		// Without this sensor rotationVectorSensor stays null, and heading comes from the
		// accelerometer and magnetometer path.
		if (GridGPS.hasRotationSensor(this)) {
			rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		}

		map.getEventLayer().enableTilt(false);

		primaryMapStore = new MapFileTileSource();
		secondaryMapStore = new MapFileTileSource();
		int theme = prefs.getInt("mapsforge_theme_3d", 0);


		// A fresh start replaces night style (2) with hiking style (0) and saves it; a recreated
		// activity keeps night style.
		if (savedInstanceState == null && theme == 2) {
			prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
			theme = 0;
		}

		// The theme indices match those written in onContextItemSelected; any other value leaves
		// renderTheme at its field default.
		switch (theme) {
			case 0: {
				renderTheme = new org.oscim.android.theme.AssetsRenderTheme(getAssets(), "", "renderthemes/hiking_style.xml");
				break;
			}
			case 1: {
				renderTheme = VtmThemes.DEFAULT;
				break;
			}
			case 2: {
				renderTheme = VtmThemes.NEWTRON;
				break;
			}
		}


		MapFileTileSource tertiaryMapStore = new MapFileTileSource();

		// A map file that cannot be opened sends the path to the corrupted-map screen and finishes
		// the activity; mapCorrupted then makes the later lifecycle methods return early.
		if (!primaryMapStore.setMapFile(mapPath)) { // the map file could not be opened

			mapCorrupted = true;

			Intent intent = new Intent(this, ShowCorruptedMapMessageActivity.class);

			intent.putExtra("map_path", mapPath);

			startActivity(intent);
			finish();

			return;
		}

		// The world and ocean maps are added only as a pair; if either fails to open, only the
		// selected map is shown.
		boolean worldMapOpened = secondaryMapStore.setMapFile(worldPath);
		boolean oceansMapOpened = tertiaryMapStore.setMapFile(oceansPath);

		mapDataSource = new MultiMapFileTileSource();
		mapDataSource.add(primaryMapStore);

		if (worldMapOpened && oceansMapOpened) {
			mapDataSource.add(secondaryMapStore);
			mapDataSource.add(tertiaryMapStore);
		}


		// setBaseMap returns the vector tile layer that the building and label layers are built
		// on.
		mapLayer = map.setBaseMap(mapDataSource);

		// The file can open and still lack map info, so this second check catches that case after
		// the base map is set.
		if (primaryMapStore.getMapInfo() == null) {
			mapCorrupted = true;

			Intent intent = new Intent(this, ShowCorruptedMapMessageActivity.class);
			intent.putExtra("map_path", mapPath);

			startActivity(intent);
			finish();

			return;
		}


		// Determine the language of the phone
		String langCode = Locale.getDefault().getLanguage();

		// Labels use the device language.
		mapDataSource.setPreferredLanguage(langCode);


		// The theme is applied on a background thread while the loading scrim covers the map.
		setRenderTheme(renderTheme);


		// useLabelLayer is not reassigned anywhere in this class, so the 3D building layer is the
		// one added.
		if (useLabelLayer) {
			org.oscim.layers.tile.buildings.S3DBLayer labelLayer = new org.oscim.layers.tile.buildings.S3DBLayer(map, mapLayer, true);
			labelLayer.setColored(true);
			labelLayer.setTransparent(false);

			map.layers().add(labelLayer);
		} else {
			map.layers().add(new org.oscim.layers.tile.buildings.BuildingLayer(map, mapLayer));
		}

		org.oscim.layers.tile.vector.labeling.LabelLayer overlayBuildLayer = new org.oscim.layers.tile.vector.labeling.LabelLayer(map, mapLayer);
		// Added after the building layer, so labels come later in the layer list.
		map.layers().add(overlayBuildLayer);
		overlayBuildLayer.update();


		// Scale bar in the lower-left corner
		org.oscim.scalebar.DefaultMapScaleBar mapScaleBar = new org.oscim.scalebar.DefaultMapScaleBar(map);
		// The scale bar shows metric and imperial units together, placed bottom-left and offset 5
		// scaled pixels.
		mapScaleBar.setScaleBarMode(org.oscim.scalebar.DefaultMapScaleBar.ScaleBarMode.BOTH);
		mapScaleBar.setDistanceUnitAdapter(org.oscim.scalebar.MetricUnitAdapter.INSTANCE);
		mapScaleBar.setSecondaryDistanceUnitAdapter(org.oscim.scalebar.ImperialUnitAdapter.INSTANCE);

		mapScaleBar.setScaleBarPosition(org.oscim.scalebar.MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);

		MapScaleBarLayer mapScaleBarLayer = new MapScaleBarLayer(map, mapScaleBar);

		org.oscim.renderer.BitmapRenderer mapScaleBarRenderer = mapScaleBarLayer.getRenderer();
		mapScaleBarRenderer.setPosition(GLViewport.Position.BOTTOM_LEFT);
		mapScaleBarRenderer.setOffset(org.oscim.backend.CanvasAdapter.getScale() * 5.0F, 0.0F);


		map.layers().add(mapScaleBarLayer);


		// The following code adds the marker layers to the map.

		org.oscim.backend.canvas.Bitmap gpsMarker = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(getResources().getDrawable(R.drawable.gps_marker_4mapforge));

		// Marker size: 28 dp wide and 1.4875 times as tall; at density 3 that is 84 px by (int)
		// 124.95 = 124 px.
		int size = DensityUtil.dpToPx(28, this);
		gpsMarker.scaleTo(size, (int) ((double) size * 1.4875));


		org.oscim.core.GeoPoint geoPoint1 = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);

		ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);

		((TextView) vg.findViewById(R.id.mapsforge_bubble)).setText(formatPosition(currentLatitude, currentLongitude, true));

		// The bubble layout is rendered to a bitmap through viewToDrawable; the anchor (0.5, 1.35)
		// centres it horizontally and places it above its point.
		org.oscim.backend.canvas.Bitmap markerLayerDrawable = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(viewToDrawable(context, vg));

		org.oscim.layers.marker.MarkerSymbol modifiedMarkerStyle = new org.oscim.layers.marker.MarkerSymbol(markerLayerDrawable, .5f, 1.35f);


		// Bubble showing the current position; toggled by tapping the position marker.
		final org.oscim.layers.marker.ItemizedLayer
				currentPositionLayer = new org.oscim.layers.marker.ItemizedLayer(map, modifiedMarkerStyle);

		// The bubble layer is not added to the map here; tapping the arrow marker adds it, and
		// tapping it again removes it.
		org.oscim.layers.marker.MarkerItem currentPosition = new org.oscim.layers.marker.MarkerItem(
				getString(R.string.current_position),
				formatPosition(currentLatitude, currentLongitude, true),
				geoPoint1);

		currentPositionLayer.addItem(currentPosition);


		currentPositionLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {


			@Override
			public boolean onItemLongPress(int arg0, org.oscim.layers.marker.MarkerInterface arg1Marker) {
			    org.oscim.layers.marker.MarkerItem arg1 = (org.oscim.layers.marker.MarkerItem) arg1Marker;


				return true;

			}

			@Override
			public boolean onItemSingleTapUp(int arg0, org.oscim.layers.marker.MarkerInterface arg1Marker) {
			    org.oscim.layers.marker.MarkerItem arg1 = (org.oscim.layers.marker.MarkerItem) arg1Marker;

				// Tapping the bubble itself removes it.
				map.layers().remove(currentPositionLayer);
				return true;

			}

		});


		org.oscim.layers.marker.MarkerSymbol arrowMarkerStyle = new org.oscim.layers.marker.MarkerSymbol(gpsMarker, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
		// The arrow layer keeps the bubble layer as baseLayer so LocationTracker can remove both
		// on the first fix.
		currentPositionMarker = new CurrentPositionMarkerLayer(map, arrowMarkerStyle, currentPositionLayer, new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {

			@Override
			public boolean onItemSingleTapUp(int arg0, org.oscim.layers.marker.MarkerInterface arg1Marker) {
			    org.oscim.layers.marker.MarkerItem arg1 = (org.oscim.layers.marker.MarkerItem) arg1Marker;
				// The arrow tap toggles the bubble layer on and off.
				if (currentPositionLayer != null) {
					if (map.layers().contains(currentPositionLayer)) {
						map.layers().remove(currentPositionLayer);
					} else {
						map.layers().add(currentPositionLayer);
					}
				}
				return true;
			}

			@Override
			public boolean onItemLongPress(int arg0, org.oscim.layers.marker.MarkerInterface arg1Marker) {
			    org.oscim.layers.marker.MarkerItem arg1 = (org.oscim.layers.marker.MarkerItem) arg1Marker;
				return true;
			}

		});


		org.oscim.layers.marker.MarkerItem arrowMarker = new org.oscim.layers.marker.MarkerItem(
				getString(R.string.current_position),
				formatPosition(currentLatitude, currentLongitude, true),
				geoPoint1);


		currentPositionMarker.addItem(arrowMarker);

		map.layers().add(currentPositionMarker);
		map.updateMap(true);
		// Tells LocationTracker that the initial marker is still on the map and must be removed
		// when the first fix arrives.
		currentPositionMarkerAdded = true;

		org.oscim.core.MapPosition labelOptions1 = new org.oscim.core.MapPosition();
		// Scale 32768 (2^15) is set first, but every branch below overrides it with a zoom.
		labelOptions1.setScale(32768d);
		labelOptions1.tilt = 0;
		if (savedCenter == null) {
			labelOptions1.setPosition(currentLatitude, currentLongitude);
			// A start position inside the map file opens at zoom 12; outside it, zoom 4 gives a
			// wide view.
			if (isInsideMapBounds(currentLatitude, currentLongitude)) {
				labelOptions1.setZoomLevel(12);
			} else {
				labelOptions1.setZoomLevel(4);
			}
		} else {
			// After recreation the saved centre and zoom replace the start position.
			labelOptions1.setPosition(savedCenter);
			labelOptions1.setZoom(zoom);
		}


		map.setMapPosition(labelOptions1);


		mapOrientation = prefs.getInt("map_orientation", 0);

		// The marker overlay moves and rotates arrowHolder on the map; the sensor and GPS code
		// drive it through update().
		mapArrowController = new HereMarkerOverlay(this, map, arrowHolder);

		distanceReport = (TextView) findViewById(R.id.distance_report);


		coordinatesText = (TextView) findViewById(R.id.my_cooridnates);
		coordinatesText.setTextSize(textSize);
		compassNeedle = findViewById(R.id.compass_needle);

		coordinateFormat = prefs.getString("coordinate_pref", "degrees");


		// This value is used in onResume as well.
		measuringToolOn = prefs.getInt("tool_set", 0) == 1;

		// The reticule marks the map centre, which is the far end of the measure line.
		View reticule = findViewById(R.id.reticule);
		if (measuringToolOn) {
			reticule.setVisibility(View.VISIBLE);
			if (map != null) {
				// This keeps the map from rotating when we are in measuring mode
				map.getEventLayer().enableRotation(false);
			}
			distanceReport.setVisibility(View.VISIBLE);
		} else {
			reticule.setVisibility(View.INVISIBLE);

			// We can re-enable rotation, since we are not in draft mode
			if (map != null) {
				map.getEventLayer().enableRotation(true);
			}
			distanceReport.setVisibility(View.INVISIBLE);

		}


		if (map != null) {
			// A single red line layer, 2.5 scaled pixels wide, is created here and reused; the
			// measuring code only adds it to the map and removes it.
			measureLine = new org.oscim.layers.vector.PathLayer(map, Color.RED, org.oscim.backend.CanvasAdapter.getScale() * 2.5f);
		}
		// Runs the delayed ControlsFadeRunnable posts.
		handler = new Handler();

		// Both fades last 600 ms; fill-after keeps the final alpha, so the controls stay hidden or
		// shown after the animation.
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setDuration(600);

		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setDuration(600);

		// The listener is registered in onResume and removed in onPause.
		locationListener = new LocationTracker(this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		final View menuDots = findViewById(R.id.menu_dots);
		final PopupMenu popup = new PopupMenu(this, menuDots);
		popup.inflate(R.menu.current_position_2_popup_menu);
		// Coordinate-format items store "coordinate_pref" and call refreshDisplay; unit items
		// store "unit_pref" and redraw the distance report only in measuring mode, ignoring any
		// exception.
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
					case R.id.degrees: {
						prefs.edit().putString("coordinate_pref", "degrees").commit();
						coordinateFormat = "degrees";
						refreshDisplay();
						return true;
					}
					case R.id.deg_min: {
						prefs.edit().putString("coordinate_pref", "degmin").commit();
						coordinateFormat = "degmin";
						refreshDisplay();
						return true;
					}
					case R.id.deg_min_sec: {
						prefs.edit().putString("coordinate_pref", "degminsec").commit();
						coordinateFormat = "degminsec";
						refreshDisplay();
						return true;
					}
					case R.id.us: {
						unitSystem = "U.S.";
						prefs.edit().putString("unit_pref", "U.S.").commit();

						try {
							if (measuringToolOn) {
								updateDistanceText();
							}
						} catch (Exception e) {

						}

						return true;
					}
					case R.id.metric: {
						unitSystem = "S.I.";
						prefs.edit().putString("unit_pref", "S.I.").commit();

						try {
							if (measuringToolOn) {
								updateDistanceText();

							}
						} catch (Exception e) {

						}

						return true;
					}


					case R.id.nautical: {
						unitSystem = "Nautical";
						prefs.edit().putString("unit_pref", "Nautical").commit();

						try {
							if (measuringToolOn) {
								updateDistanceText();

							}
						} catch (Exception e) {

						}

						return true;
					}

					case R.id.utm: {

						prefs.edit().putString("coordinate_pref", "utm").commit();
						coordinateFormat = "utm";
						refreshDisplay();
						return true;
					}

					case R.id.mgrs: {

						prefs.edit().putString("coordinate_pref", "mgrs").commit();
						coordinateFormat = "mgrs";
						refreshDisplay();
						return true;
					}

					case R.id.osgr: {

						prefs.edit().putString("coordinate_pref", "osgr").commit();
						coordinateFormat = "osgr";
						refreshDisplay();
						return true;
					}


					case R.id.font_size: {
						// The slider resizes the coordinates text view passed to it.
						FontSizeSlider fontSizeDialog = new FontSizeSlider(MapsforgeCurrentPosition3D.this,
								MapsforgeCurrentPosition3D.this, findViewById(R.id.menu_dots), (TextView) findViewById(R.id.my_cooridnates), null, null);
						fontSizeDialog.showFontSizeDialog();
						return true;
					}

				}
				return true;
			}

		});


		menuDots.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.show();
			}
		});


		// The layers button opens its context menu on a normal click, handled by
		// onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(mapLayersButton);
		mapLayersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapLayersButton.showContextMenu();
			}
		});


		// Settings dialog with three switches: heading-up orientation, measuring tool, and
		// magnetic map control; each writes its preference as soon as it changes.
		settingsIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				final Dialog dialog = new Dialog(MapsforgeCurrentPosition3D.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.mapsforge_map_settings_dialog_layout);
				dialog.setCancelable(true);

				// For devices that do not have a magnetometer, we do not want to
				// show the switch for magnetic map control.
				if (!hasRotationSensor) {
					dialog.findViewById(R.id.switch_holder6).setVisibility(View.GONE);
				}

				SwitchCompat sw = (SwitchCompat) dialog.findViewById(R.id.switch_map_rotates);
				final TextView orientationSwitchText = (TextView) dialog.findViewById(R.id.switch_map_rotates_text_right);

				sw.setTrackResource(R.drawable.switch_track);

				// The orientation is read from preferences each time the dialog opens.
				mapOrientation = prefs.getInt("map_orientation", 0);

				if (mapOrientation == 1) {
					sw.setChecked(true);
					orientationSwitchText.setTextColor(Color.GREEN);
				} else {
					sw.setChecked(false);
					orientationSwitchText.setTextColor(0xFF757575);
				}

				sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean headingUp) {

						// Heading up only stores the mode; the sensor and GPS callbacks apply it.
						// North up also cancels any map animation, sets the bearing to 0 and
						// resets the needle.
						if (headingUp) {


							orientationSwitchText.setTextColor(Color.GREEN);
							prefs.edit().putInt("map_orientation", 1).commit();
							prefs.edit().putString("orientation_pref", "heading_up").commit();
							mapOrientation = 1;

						} else {

							orientationSwitchText.setTextColor(0xFF757575);
							prefs.edit().putInt("map_orientation", 0).commit();
							prefs.edit().putString("orientation_pref", "north_up").commit();
							mapOrientation = 0;

							if (map != null) {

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

				SwitchCompat sw1 = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_1);

				sw1.setTrackResource(R.drawable.switch_track);

				final TextView toolSwitchText = (TextView) dialog.findViewById(R.id.switch_measuring_tool_1_text_right);

				if (measuringToolOn) {
					sw1.setChecked(true);
					toolSwitchText.setTextColor(Color.GREEN);
				} else {
					sw1.setChecked(false);
					toolSwitchText.setTextColor(0xFF757575);
				}

				sw1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean checked) {

						// Follows the same steps as handleDrafting's on and off paths, storing
						// only "tool_set".
						if (checked) {
							toolSwitchText.setTextColor(Color.GREEN);
							View reticule = findViewById(R.id.reticule);
							reticule.setVisibility(View.VISIBLE);

							distanceReport.setVisibility(View.VISIBLE);
							if (map != null) {
								map.getEventLayer().enableRotation(true);

								map.getMapPosition().setTilt(0.0F);
								map.viewport().setRotation(0.0F);
								map.updateMap(true);
								map.getEventLayer().enableRotation(false);


							}
							measuringToolOn = true;
							prefs.edit().putInt("tool_set", 1).commit();
						} else {

							toolSwitchText.setTextColor(0xFF757575);
							measuringToolOn = false;
							if (map != null) {
								if (measureLine != null) {
									map.layers().remove(measureLine);
								}
								map.getEventLayer().enableRotation(true);
							}
							findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
							distanceReport.setVisibility(View.INVISIBLE);

							prefs.edit().putInt("tool_set", 0).commit();
						}
					}
				});


				SwitchCompat controlsSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_controls);
				controlsSwitch.setTrackResource(R.drawable.switch_track);

				// The third switch controls magnetic map control, stored as
				// "magnetic_map_control"; the needle is reset in both directions.
				if (prefs.getBoolean("magnetic_map_control", false)) {
					controlsSwitch.setChecked(true);
				}


				controlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						magneticMapControl = isChecked;
						prefs.edit().putBoolean("magnetic_map_control", isChecked).commit();

						if (compassNeedle != null) {
							compassNeedle.clearAnimation();
							compassNeedle.setRotation(0);
							needleRotation = 0;
						}

						if (isChecked) {


							// Device has a rotation sensor
							if (rotationVectorSensor != null) {
								// registerListener returns false when it cannot register; in that
								// case the accelerometer and magnetometer are registered instead.
								magneticControlActive = sensorManager.registerListener(MapsforgeCurrentPosition3D.this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
							}


							if (!magneticControlActive) {
								sensorManager.registerListener(MapsforgeCurrentPosition3D.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
								sensorManager.registerListener(MapsforgeCurrentPosition3D.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
							}


							// The linear compass fades in if it was not drawing.
							if (!linearCompass.drawingEnabled) {

								linearCompass.drawingEnabled = true;
								fadeCompass(true, false, 500);
							}


						} else {

							// All sensors registered for this activity are dropped, the map
							// bearing returns to 0, and the compass fades out.
							sensorManager.unregisterListener(MapsforgeCurrentPosition3D.this);

							if (map != null) {

								org.oscim.core.MapPosition labelOptions = map.getMapPosition();
								labelOptions.setBearing(0.0F);


								map.setMapPosition(labelOptions);

								map.updateMap(true);

								if (linearCompass.drawingEnabled) {
									fadeCompass(false, false, 500);
								}

							}
						}
					}
				});


				dialog.show();
				// The transparent background is set after show().
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

		});


		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.auto_center_radio_group);

		// autoCenterOn is passed to every HereMarkerOverlay.update call, which uses it to follow
		// the position.
		radioGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
			if (checkedId == R.id.auto_center_on) {
				autoCenterOn = true;
			} else {
				autoCenterOn = false;
			}
		});
	}

	/**
	 * Inflates the map-layer menu and appends the mbtiles entry, under the id that
	 * onContextItemSelected matches, only when such a file exists; its order value is menu.size()
	 * - 1.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.mapsforge_menu_3d, menu);

		if (hasMbtilesFiles()) {
			menu.add(0, 8540186, menu.size() - 1, getString(R.string.mbTiles));
		}

	}

	/**
	 * When the map was corrupt, onCreate returned before these fields were set up, so only the
	 * superclass runs.
	 */
	@Override
	protected void onDestroy() {

		if (mapCorrupted) {
			super.onDestroy();
			return;
		}


		// The waypoint database is closed only when no waypoint task exists or it has finished,
		// because LoadWaypointsTask.doInBackground uses the same handle; a task still running
		// after cancel leaves it open.
		if (waypointsTask != null) {
			waypointsTask.cancel(true);
		}

		if (waypointLoadTask != null) {
			waypointLoadTask.cancel(true);
		}

		if (waypointDatabase != null && (waypointsTask == null || waypointsTask.getStatus() == AsyncTask.Status.FINISHED)) {
			waypointDatabase.close();
		}

		if (trailsDialog != null) {
			// The flag is set instead of dismissing, for the dialog's own code to read.
			trailsDialog.dismissed = true;
		}


		if (handler != null) {
			if (hideControlsRunnable != null) {
				// A pending fade must not run after the activity is gone.
				handler.removeCallbacks(hideControlsRunnable);
			}

		}

		if (mapView != null) {
			mapView.onDestroy();
		}

		super.onDestroy();

	}

	/**
	 * While the waypoint progress panel is showing, back removes the panel instead of leaving the
	 * activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK && progressOverlay != null) {
			ViewGroup root = (ViewGroup) findViewById(R.id.root);
			root.removeView(progressOverlay);
			progressOverlay = null;
			return true;
		}


		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Releases the map view, every sensor and GPS updates; onResume registers them again.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mapCorrupted) {
			return;
		}


		if (mapView != null) {
			mapView.onPause();
		}


		// Unregister for all types of movement sensors.  These will be registered on resume

		sensorManager.unregisterListener(this);

		// Unregister the gps listener and save battery.

		if (locationManager != null) {
			if (locationListener != null) {
				locationManager.removeUpdates(locationListener);
			}
		}

	}

	/**
	 * Runs after onCreate. In landscape it collapses the coordinate and reverse-geocode views to
	 * zero height and hides the menu dots. After recreation it reloads the marker layer and the
	 * trails that were showing.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		if (mapCorrupted) {
			return;
		}

		View coor = findViewById(R.id.my_cooridnates);
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) coor.getLayoutParams();

		View and = findViewById(R.id.reverse_geocoded);
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) and.getLayoutParams();

		//hide the coordinate and geocoding views if in landscape
		int rot = display.getRotation();
		if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) {

			lp1.height = 0;
			coor.setLayoutParams(lp1);
			coor.setVisibility(View.INVISIBLE);

			lp2.height = 0;
			and.setLayoutParams(lp2);
			and.setVisibility(View.INVISIBLE);
			View dots = findViewById(R.id.menu_dots);
			dots.setVisibility(View.GONE);


		}


		// Markers that were visible are reloaded and shown, because layers do not survive
		// recreation.
		if (savedInstanceState != null) {

			boolean markersVisible = savedInstanceState.getBoolean("showMarkers", false);

			if (markersVisible) {
				waypointsTask = new LoadWaypointsTask(this, true);
				waypointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}


			addedTrails = savedInstanceState.getStringArrayList("addedTrails");

			if (addedTrails != null && addedTrails.size() > 0) {


				// The shared database handle is opened before the trail tasks start.
				if (waypointDatabase == null || !waypointDatabase.isOpen()) {
					waypointDatabase = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
				}

				for (String s : addedTrails ) {
					// Each trail gets its own task, but waypointLoadTask keeps only the last one,
					// so onDestroy cancels only that task.
					waypointLoadTask = new LoadTrailWaypointsTask(this, s);
					waypointLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}


		}


	}

	/**
	 * Re-reads display preferences, restarts GPS at the configured interval, and registers heading
	 * sensors when magnetic map control is on. firstTime is cleared at the end.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mapCorrupted) {
			return;
		}

		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}

		unitSystem = prefs.getString("unit_pref", "U.S.");
		coordinateFormat = prefs.getString("coordinate_pref", "degrees");
		useHemisphereLetters = prefs.getBoolean("n_s_pref", false);
		mapOrientation = prefs.getInt("map_orientation", 0);


		if (mapView != null) {
			mapView.onResume();
		}

		// The sampling interval preference is a string of milliseconds; a non-numeric value makes
		// parseInt throw.
		gpsSamplingMs = Integer.parseInt(prefs.getString("gps_sampling_frequency_pref", "1000"));

		//make the controls fade in for a while in order to signal
		//to the user that they are there.
		MotionEvent fakeActionDown = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		// A synthetic ACTION_DOWN shows the controls and schedules their fade. It takes effect
		// only when more than 2750 ms have passed since the previous down event, which holds on
		// the first resume because previousTouchTime starts at 0.
		handleTouchForControls(fakeActionDown);
		fakeActionDown.recycle();


		try {
			// Any exception from the request, such as a missing location permission, is swallowed,
			// leaving the map without fixes.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsSamplingMs, 0, locationListener);
		} catch (Exception e) {
		}

		// We need to know whether or not we are in measuring mode in order to know
		// if the reticule should be displayed.

		measuringToolOn = prefs.getInt("tool_set", 0) == 1;

		if (!measuringToolOn) {
			View reticule = findViewById(R.id.reticule);
			reticule.setVisibility(View.GONE);
		}


		magneticMapControl = prefs.getBoolean("magnetic_map_control", false);

		// Determine whether or not magnetic control will be allowed.
		boolean hasMagnetometer = false;

		// The rotation vector is tried first; the accelerometer and magnetometer pair is the
		// fallback.
		if (magneticMapControl) {


			// Device has rotation sensor
			if (rotationVectorSensor != null) {
				magneticControlActive = sensorManager.registerListener(MapsforgeCurrentPosition3D.this, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
			}


			// try to register for accelerometer and magnetometer if rotation sensor was unsuccessful
			if (!magneticControlActive) {
				sensorManager.registerListener(MapsforgeCurrentPosition3D.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
				hasMagnetometer = sensorManager.registerListener(MapsforgeCurrentPosition3D.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			}
		}


		// reset magnetic map control to false if no sensor could be registered
		if (!magneticControlActive && !hasMagnetometer) {
			// The preference is left as it is; only the in-memory flag is cleared.
			magneticMapControl = false;
		}


		if (!magneticMapControl) {
			// hide the compass if magnetic control is disabled
			fadeCompass(false, false, 1500);

		}


		// firstTime is stored in the saved state and restored in onCreate.
		firstTime = false;
	}

	/**
	 * Saves zoom, map centre, message flags, autoCenterOn, marker visibility from the button tag,
	 * and trail names; none of it is saved while map is null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (map == null) {
			return;
		}

		org.oscim.core.MapPosition labelOptions = map.getMapPosition();
		double zoom = labelOptions.getZoom();

		outState.putDouble("zoom_level", zoom);
		outState.putBoolean("notOnMapMessage", notOnMapMessageShown);
		outState.putBoolean("firstTime", firstTime);

		org.oscim.core.GeoPoint geoPoint = getMapCenter();
		// savedCenter is also updated in memory.
		savedCenter = geoPoint;
		outState.putDouble("centerLat", geoPoint.getLatitude());
		outState.putDouble("centerLng", geoPoint.getLongitude());
		outState.putBoolean("autoCenterOn", autoCenterOn);

		View v = findViewById(R.id.show_hide_markers_button);
		boolean markersVisible = ((String) v.getTag()).equals(("showing"));
		outState.putBoolean("showMarkers", markersVisible);

		if (addedTrails != null) {
			outState.putStringArrayList("addedTrails", addedTrails);
		}

	}

	/**
	 * Converts sensor readings into a heading only while magnetic map control is on. With a
	 * rotation-vector listener active it uses that sensor's values; otherwise it uses filtered
	 * accelerometer and magnetometer data. North up updates the arrow and holds the needle at 0;
	 * heading up also turns the needle.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (map == null) {
			return;
		}

		if (linearCompass == null) {
			return;
		}

		if (!magneticMapControl) {
			return;
		}

		if (display == null) {
			return;
		}


		// Compute the declination of the magnetic north pole from true north

		if (!declinationComputed && altitude != -999 && currentLatitude != 999 && currentLongitude != 999) {
			// Declination is computed once, from the current time and a position and altitude that
			// both come from a fix, then rounded; 12.6° becomes 13.
			long millis = new Date().getTime();
			geomagneticField =
					new GeomagneticField((float) currentLatitude, (float) currentLongitude, altitude, millis);
			magneticDeclination = Math.round(geomagneticField.getDeclination());
			declinationComputed = true;
		}


		// Rotation vector sensor
		if (rotationVectorSensor != null && magneticControlActive) {
			// Only rotation-vector events replace the cached values; other events reuse the last
			// cached reading.
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				rotationVectorValues = event.values.clone();
			}


			if (rotationVectorValues != null) {
				float[] adjustedValues = new float[16];
				float[] rotationMatrix = new float[16];
				float[] mOrientation = new float[3];
				SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVectorValues);


				// Determine the screen orientation and correct accordingly.
				switch (display.getRotation()) {
					case Surface.ROTATION_0:
						adjustedValues = rotationMatrix.clone();
						break;
					// Each display rotation remaps the axes so the azimuth follows the top of the
					// screen instead of the device's natural top.
					case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(rotationMatrix,
								SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
								adjustedValues);
						break;
					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(rotationMatrix,
								SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
								adjustedValues);
						break;
					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(rotationMatrix,
								SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
								adjustedValues);
						break;
				}

				SensorManager.getOrientation(adjustedValues, mOrientation);


				// radians to degrees, corrected for negative values
				if (mOrientation[0] >= 0.0) {
					// Radians to degrees (57.29578 per radian), with negative azimuths wrapped
					// into 0–360: -0.5 rad gives -28.65°, stored as 331.35°.
					heading[1] = (float) (mOrientation[0] * 57.29578f);
				} else {
					heading[1] = (float) ((360f + (mOrientation[0] * 57.29578f)));
				}


				float magHeading = 0;
				if (mapOrientation == 0) {

					// Without a known position the heading stays 0, so the linear compass is set
					// to 0.
					if (headingSource.equals("trueheading") && currentLatitude != 999) {

						magHeading = heading[1] + magneticDeclination;


						if ((SystemClock.elapsedRealtime() - lastCompassUpdate) >= 500) {

							if (mapArrowController != null) {
								// Arrow updates are throttled to about one per second through
								// lastCompassUpdate.
								mapArrowController.update(map, mapOrientation, currentLatitude, currentLongitude, magHeading, trueHeading, true, autoCenterOn);
							}
							lastCompassUpdate = (SystemClock.elapsedRealtime() + 500);
						}


						// trueHeading is assigned after update, so update receives the previous
						// heading together with the new one.
						trueHeading = magHeading;

						if (compassNeedle != null) {
							compassNeedle.setRotation(0);
							needleRotation = 0;
						}

					}

				} else {

					//This will allow us to set the map and compass rotation to
					//match the device orientation even when we are not GPS tracking.
					if (map != null) {

						if (headingSource.equals("trueheading") && currentLatitude != 999) {

							magHeading = heading[1] + magneticDeclination;


							if ((SystemClock.elapsedRealtime() - lastCompassUpdate) >= 500) {

								if (mapArrowController != null) {
									mapArrowController.update(map, mapOrientation, currentLatitude, currentLongitude, magHeading, trueHeading, true, autoCenterOn);
								}
								lastCompassUpdate = (SystemClock.elapsedRealtime() + 500);
							}

							if (compassNeedle != null) {

								// In heading-up mode the needle turns opposite to the heading: a
								// heading of 90° turns it to -90°.
								compassNeedle.setRotation(-1 * magHeading);
								needleRotation = magHeading;
							}

						}

					}

				}

				// Now that the heading has been set, it is time to move the LinearCompass.
				linearCompass.setHeading(magHeading, 0);
				// The current reading becomes the previous one for the next event.
				heading[0] = heading[1];

			}
		}

		// Fall back to the magnetometer and accelerometer
		else {


			// The first reading of each sensor is used unfiltered, because lowPassFilter returns
			// its input when no previous value exists.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				gravityValues = lowPassFilter(event.values.clone(), gravityValues);

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				geomagneticValues = lowPassFilter(event.values.clone(), geomagneticValues);

			if (gravityValues == null) {
				return;
			}
			if (geomagneticValues == null) {
				return;
			}

			float[] R = new float[9];
			float[] I = new float[9];
			float[] adjustedRotationMatrix = new float[9];

			// getRotationMatrix returns false when the readings cannot give a matrix, and the
			// event is then ignored.
			if (SensorManager.getRotationMatrix(R, I, gravityValues, geomagneticValues)) {


				// Determine the screen orientation and correct accordingly.
				switch (display.getRotation()) {

					case Surface.ROTATION_0:
						adjustedRotationMatrix = R.clone();
						break;
					case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
								adjustedRotationMatrix);
						break;
					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
								adjustedRotationMatrix);
						break;
					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
								adjustedRotationMatrix);
						break;
				}


				float[] orientation = new float[3];
				SensorManager.getOrientation(adjustedRotationMatrix, orientation);
				float azimuth = orientation[0];
				// Unlike the rotation-vector path, heading[1] holds radians here, wrapped into 0
				// to 2π.
				heading[1] = azimuth;
				if (heading[1] < 0) {
					heading[1] = (float) (2 * Math.PI + heading[1]);
				}

				float magHeading = 0;
				if (mapOrientation == 0) {

					if (headingSource.equals("trueheading") && currentLatitude != 999) {

						// Radians become degrees before the declination is added: 1.0 rad gives
						// 57.3° plus the declination.
						magHeading = (float) (heading[1] * 180f / Math.PI + magneticDeclination);


						if ((SystemClock.elapsedRealtime() - lastCompassUpdate) >= 500) {

							if (mapArrowController != null) {
								mapArrowController.update(map, mapOrientation, currentLatitude, currentLongitude, magHeading, trueHeading, true, autoCenterOn);
							}
							lastCompassUpdate = (SystemClock.elapsedRealtime() + 500);
						}


						trueHeading = magHeading;

						if (compassNeedle != null) {
							compassNeedle.setRotation(0);
							needleRotation = 0;
						}

					}

				} else {

					//This will allow us to set the map and compass rotation to
					//match the device orientation even when we are not GPS tracking.
					if (map != null) {

						if (headingSource.equals("trueheading") && currentLatitude != 999) {

							magHeading = (float) (heading[1] * 180f / Math.PI + magneticDeclination);


							if ((SystemClock.elapsedRealtime() - lastCompassUpdate) >= 500) {

								if (mapArrowController != null) {
									mapArrowController.update(map, mapOrientation, currentLatitude, currentLongitude, magHeading, trueHeading, true, autoCenterOn);
								}
								lastCompassUpdate = (SystemClock.elapsedRealtime() + 500);
							}

							if (compassNeedle != null) {

								compassNeedle.setRotation(-1 * magHeading);
								needleRotation = magHeading;
							}

						}

					}

				}

				// Now that the heading has been set, it is time to move the LinearCompass.
				linearCompass.setHeading(magHeading, 0);
				heading[0] = heading[1];


			}


		}
	}

	@Override
	protected void onStop() {
		super.onStop();


	}


	/**
	 * Toggles waypoint markers using the button tag ("hiding" or "showing"). The first show starts
	 * LoadWaypointsTask, which builds and adds the layer in the background; later shows reuse the
	 * existing layer. Hiding also removes any open waypoint bubbles.
	 */
	public void showHideMarkers(View v) {

		if (map == null) {
			return;
		}

		String tag = (String) v.getTag();

		if (tag.equals(("hiding"))) {
			if (waypointMarkerLayer == null) {
				waypointsTask = new LoadWaypointsTask(this, true);
				waypointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (!map.layers().contains(waypointMarkerLayer)) {
				map.layers().add(waypointMarkerLayer);
			}
			// The tag changes at once, even while the layer is still loading.
			v.setTag(("showing"));

		} else {

			if (waypointMarkerLayer != null) {
				map.layers().remove(waypointMarkerLayer);
			}

			removeWaypointLayers();
			v.setTag(("hiding"));

		}
		map.updateMap(true);
	}


	/**
	 * Opens a new trails dialog; an older one is only flagged as dismissed. The field is cleared
	 * when the dialog closes.
	 */
	public void showHideTrails(View v) {

		if (map == null) {
			return;
		}


		if (trailsDialog != null) {
			trailsDialog.dismissed = true;
		}

		trailsDialog = new TrailsDialog(this, map);
		trailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				trailsDialog = null;
			}
		});

		trailsDialog.show();


	}


	/**
	 * Shows a long toast describing the tapped control, near the top of the screen. The default
	 * offsets are 32 dp across and 4 dp below the map container's top.
	 */
	public void showInfoToast(View v) {

		String toastText;
		int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		int x_offset = DensityUtil.dpToPx(32, this);
		int y_offset = findViewById(R.id.map_container).getTop() + DensityUtil.dpToPx(4, this);

		switch (v.getId()) {

			case R.id.linear_compass_bevel: {
				// The compass hint appears only while the linear compass is drawing, and the
				// coordinates hint only after a GPS fix.
				if (!linearCompass.drawingEnabled) {
					return;
				}
				toastText = getString(R.string.direction_of_travel).toUpperCase();
				gravity = Gravity.TOP | Gravity.LEFT;

				break;
			}

			case R.id.my_cooridnates: {
				if (!hasGpsFix) {
					return;
				}
				toastText = getString(R.string.your_current_position).toUpperCase();
				x_offset = 0;
				y_offset = DensityUtil.dpToPx(15, this);


				break;
			}
			case R.id.north_indicator: {
				toastText = getString(R.string.map_orientation).toUpperCase();
				x_offset = 0;
				break;
			}

			default: {
				// An unlisted view shows an empty toast with gravity 0.
				toastText = "";
				gravity = 0;
				break;
			}

		}

		Toast toast = Toast.makeText(MapsforgeCurrentPosition3D.this, toastText, Toast.LENGTH_LONG);
		toast.setGravity(gravity, x_offset, y_offset);
		toast.show();
	}

	/**
	 * Moves one zoom level at once, without animation.
	 */
	public void zoomIn(View v) {

		if (map == null) {
			return;
		}

		double zoom = map.getMapPosition().getZoom();
		org.oscim.core.MapPosition labelOptions = map.getMapPosition();
		labelOptions.setZoom(zoom + 1);

		map.setMapPosition(labelOptions);
	}

	public void zoomOut(View v) {

		if (map == null) {
			return;
		}

		double zoom = map.getMapPosition().getZoom();
		// Only a zoom of exactly 0 stops the step; a fractional zoom is still reduced by one.
		if (zoom == 0) {
			return;
		}

		org.oscim.core.MapPosition labelOptions = map.getMapPosition();
		labelOptions.setZoom(zoom - 1);

		map.setMapPosition(labelOptions);
	}

	/**
	 * Callers must check that map is non-null first.
	 */
	public org.oscim.core.GeoPoint getMapCenter() {

		return map.getMapPosition().getGeoPoint();
	}

	/**
	 * Animates the needle from needleRotation to the target, taking the short way round when the
	 * difference exceeds 180°. The caller updates needleRotation afterwards.
	 */
	public void rotateNeedle(float heading) {


		if ((heading - needleRotation) > 180) {

			// Worked case: from 10° to 200° the difference is 190, and 360 % 190 = 170, so the end
			// angle is (170 - 10) * -1 = -160°, the same direction as 200° reached by turning
			// back.
			RotateAnimation animation = new RotateAnimation(
					needleRotation, ( 360 % (heading - needleRotation) - needleRotation) * -1,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

			animation.setFillAfter(true);
			animation.setDuration(600);

			compassNeedle.startAnimation(animation);


		} else if ((heading - needleRotation) < -180) {

			// Worked case: from 200° to 10° the start becomes (360 - 200) * -1 = -160°, the same
			// direction as 200°, so the needle turns 170° forward to 10°.
			RotateAnimation animation = new RotateAnimation(
					(360 - needleRotation) * -1, heading,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

			animation.setFillAfter(true);
			animation.setDuration(600);

			compassNeedle.startAnimation(animation);

		} else {

			// Differences within ±180° animate directly; both animations last 600 ms and keep
			// their end angle.
			RotateAnimation animation = new RotateAnimation(
					needleRotation, heading,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

			animation.setFillAfter(true);
			animation.setDuration(600);

			compassNeedle.startAnimation(animation);
		}


	}

	/**
	 * True when the app's external "mbtiles" directory holds a file whose name ends in "mbtiles",
	 * ignoring case; false when storage is not mounted or the directory is missing or empty.
	 */
	public boolean hasMbtilesFiles() {

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		File mbtiles = getExternalFilesDir("mbtiles");
		if (!mbtiles.exists() || mbtiles.list() == null || mbtiles.list().length == 0) {
			return false;
		}

		String[] files = mbtiles.list();

		for (String mb : files) {
			if (mb.toLowerCase().endsWith("mbtiles")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same distance and bearing text as dispatchTouchEvent, for the current map centre; nothing
	 * changes until a position and the views exist.
	 */
	public void updateDistanceText() {

		if (map != null && distanceReport != null && currentLatitude != 999 && currentLongitude != 999) {

			org.oscim.core.GeoPoint mapCenter = getMapCenter();


			double distance = GeoMath.distanceMeters(currentLatitude, currentLongitude, mapCenter.getLatitude(), mapCenter.getLongitude());
			int bearing = (int) Math.round(GeoMath.bearingDegrees(currentLatitude, currentLongitude, mapCenter.getLatitude(), mapCenter.getLongitude()));

			//will adjust the text according to the unit system selected
			if (unitSystem.equals(("S.I."))) {
				distanceReport.setText(((double) Math.round(distance * 100 / 1000)) / 100 + " km" + "\n" + bearing + "\u00b0");

			} else if (unitSystem.equals(("U.S."))) {
				distanceReport.setText(((double) Math.round(distance * .000621371 * 100)) / 100 + " mi" + "\n" + bearing + "\u00b0");
			} else { //should be nautical
				distanceReport.setText(((double) Math.round(distance * .000539957 * 100)) / 100 + " M" + "\n" + bearing + "\u00b0");
			}

		}
	}

	/**
	 * Static GPS listener that reaches the activity through a weak reference. For each fix it
	 * updates the position, altitude and bearing. When magnetic control is off, the GPS bearing
	 * drives the linear compass, arrow and needle. It then rewrites the coordinates and accuracy
	 * text.
	 */
	public static class LocationTracker implements LocationListener {

		public WeakReference<MapsforgeCurrentPosition3D> activityRef;


		public LocationTracker(MapsforgeCurrentPosition3D mapsforgeCurrentPosition3D) {
			activityRef = new WeakReference<MapsforgeCurrentPosition3D>(mapsforgeCurrentPosition3D);
		}

		@Override
		public void onLocationChanged(Location location) {

			MapsforgeCurrentPosition3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// Enables the coordinates hint in showInfoToast.
			activity.hasGpsFix = true;


			// Runs once: the initial marker and its bubble are removed, and the flag and
			// references are cleared.
			if (activity.currentPositionMarkerAdded) {

				if (activity.map != null) {

					AbstractList<org.oscim.layers.Layer> overlays = activity.map.layers();

					// the initial position marker is replaced once a fix arrives
					overlays.remove(activity.currentPositionMarker.baseLayer);
					overlays.remove(activity.currentPositionMarker);


					activity.currentPositionMarkerAdded = false;
					activity.currentPositionMarker.baseLayer = null;
					activity.currentPositionMarker = null;

				}
			}


			activity.gpsLatitude = activity.currentLatitude = location.getLatitude();
			activity.gpsLongitude = activity.currentLongitude = location.getLongitude();

			// Once set, altitude lets onSensorChanged compute the declination.
			activity.altitude = (int) location.getAltitude();


			boolean bHasBearing = location.hasBearing();
			if (bHasBearing) {
				activity.bearing = location.getBearing();
			}


			// With magnetic control on, the sensors own the heading, and only position, bearing
			// and text are updated here.
			if (!activity.magneticMapControl) {

				if (bHasBearing)
				{
					if (activity.map != null) {

						boolean canceledComapssFade = false;
						// A compass that is not drawing while no fade runs is faded in; the south
						// flag keeps the compass view from getting the same animation twice.
						if (activity.compassVisible && !activity.linearCompass.drawingEnabled) {

							activity.fadeCompass(true, true, 500);
							canceledComapssFade = true;

						}

						// Move the linear compass
						if (activity.linearCompass != null) {
							if (activity.compassVisible || canceledComapssFade) {
								// A drawing compass jumps to the bearing; one that has just
								// started fading in animates to it.
								if (activity.linearCompass.drawingEnabled && !canceledComapssFade) {
									activity.linearCompass.setHeading(location.getBearing(), 1);
								} else if (!activity.linearCompass.drawingEnabled && canceledComapssFade) {
									activity.linearCompass.setHeadingAnimated(location.getBearing(), 1, true);
								}

							}
						}


						// Heading up: the compass needle follows the bearing.
						if (activity.mapOrientation == 1) {


							// Heading up updates the arrow about once per second and turns the
							// needle to minus the bearing each fix: 45° becomes -45°.
							if ((SystemClock.elapsedRealtime() - activity.lastCompassUpdate) >= 500) {


								if (activity.mapArrowController != null) {
									activity.mapArrowController.update(activity.map, activity.mapOrientation, activity.currentLatitude, activity.currentLongitude, activity.bearing, activity.trueHeading, true, activity.autoCenterOn);
								}

								activity.lastCompassUpdate = (SystemClock.elapsedRealtime() + 500);

							}


							if (activity.compassNeedle != null) {

								activity.rotateNeedle(-1 * activity.bearing);
								activity.needleRotation = -1 * activity.bearing;
							}


						}
						// North up
						else if ((SystemClock.elapsedRealtime() - activity.lastCompassUpdate) >= 500) {

							// North up only updates while the throttle allows, and then resets the
							// needle to 0.
							if (activity.mapArrowController != null) {
								activity.mapArrowController.update(activity.map, activity.mapOrientation, activity.currentLatitude, activity.currentLongitude, activity.bearing, activity.trueHeading, bHasBearing, activity.autoCenterOn);
							}
							activity.lastCompassUpdate = (SystemClock.elapsedRealtime() + 500);

							if (activity.compassNeedle != null) {
								activity.compassNeedle.clearAnimation();
								activity.compassNeedle.setRotation(0);
								activity.needleRotation = 0;
							}

						}


					}
				} else
				{
					if (activity.map != null) {
						if ((SystemClock.elapsedRealtime() - activity.lastCompassUpdate) >= 500) {


							if (activity.mapArrowController != null) {
								// Without a bearing the arrow still moves, and the compass fades
								// out if it is drawing.
								activity.mapArrowController.update(activity.map, activity.mapOrientation, activity.currentLatitude, activity.currentLongitude, activity.bearing, activity.trueHeading, bHasBearing, activity.autoCenterOn);
							}
							activity.lastCompassUpdate = (SystemClock.elapsedRealtime() + 500);

						}

						if (activity.compassVisible && activity.linearCompass.drawingEnabled) {

							activity.fadeCompass(false, false, 500);

						}

					}
				}

			}

			// lastBearing and trueHeading follow the GPS bearing whenever it exists, even with
			// magnetic control on.
			if (bHasBearing) {
				activity.lastBearing = location.getBearing();
			}

			if (bHasBearing) {
				activity.trueHeading = activity.lastBearing;
			}


			String latLabel = activity.getResources().getString(R.string.latitude_);
			String lonLabel = activity.getResources().getString(R.string.linebreak_longitude);
			String unit;
			// Accuracy to a tenth of a metre: 4.56 m becomes 4.6 m. In U.S. units it is then
			// rounded to whole feet: 4.6 * 3.28084 ≈ 15.09, shown as 15 ft.
			double accuracy = Math.round(location.getAccuracy() * 10.0) / 10.0; // To make accuracy to the nearest tenth

			if (activity.unitSystem.equals(("U.S."))) {
				accuracy = Math.round(accuracy * 3.28084); // convert to feet
				unit = " ft";
			} else {
				unit = " m";
			}


			String accuracyLabel = activity.getResources().getString(R.string.accuracy_);

			// Degree-based formats are formatted per axis with formatCoordinate; UTM, MGRS and
			// OSGR use formatPosition.
			if (activity.coordinateFormat.equals(("degrees")) || activity.coordinateFormat.equals(("degmin")) || activity.coordinateFormat.equals("degminsec")) {
				String latString = activity.formatCoordinate(activity.currentLatitude, "", true);
				String lonString = activity.formatCoordinate(activity.currentLongitude, "", false);
				activity.coordinatesText.setText(latLabel + latString + lonLabel + " " + lonString +
						"\n" + accuracyLabel + ":  +/- " + accuracy + unit);
			} else {

				String position = activity.formatPosition(activity.currentLatitude, activity.currentLongitude, true);
				activity.coordinatesText.setText(position + "\n" + accuracyLabel + ":  +/- " + accuracy + unit);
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
	 * Picks one of the 18 colours uniformly; nextInt(18) yields 0 to 17, matching the array
	 * length. The six named colours come first, followed by packed ARGB values.
	 */
	public int pickRandomColor()
	{
		Random random = new Random();
		int i = random.nextInt(18);


		int[] colorSet = {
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
		-4707027,
		};

		return colorSet[i];
	}

	/**
	 * Loads one trail's points from the table named after the trail and draws them as a coloured
	 * line over a black line twice as wide. It records the trail name in addedTrails.
	 */
	private static class LoadTrailWaypointsTask extends AsyncTask<Void, Void, ArrayList<org.oscim.core.GeoPoint>> {

		private WeakReference<MapsforgeCurrentPosition3D> activityRef;
		private String trailName;


		public LoadTrailWaypointsTask(MapsforgeCurrentPosition3D mapsforgeCurrentPosition, String trailName) {
			activityRef = new WeakReference<>(mapsforgeCurrentPosition);
			this.trailName = trailName;
		}


		@Override
		protected ArrayList<org.oscim.core.GeoPoint> doInBackground(Void... voids) {

			ArrayList<org.oscim.core.GeoPoint> waypoints = new ArrayList<>();
			MapsforgeCurrentPosition3D activity = activityRef.get();
			if (activity == null) {
				return waypoints;
			}
			Context context = activity.getApplicationContext();

			// The task opens its own connection to "waypointDb" and closes it before returning.
			SQLiteDatabase db = context.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);


			// The table is created if missing, so an absent trail returns no points instead of
			// failing; the column set depends on whether an Altitude column already exists.
			if (TrailsDialog.hasColumn(trailName, "Altitude", db, context)) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
			} else {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL);");
			}

			String query = "SELECT Name, Lat, Lng FROM " + trailName;

			Cursor c = db.rawQuery(query, null);

			double lat, lng;
			org.oscim.core.GeoPoint geoPoint;


			if (c.moveToFirst()) {
				do {

					// Lat and Lng are read as integers in millionths of a degree: 45123456 becomes
					// 45.123456.
					lat = (double) c.getInt(c.getColumnIndex("Lat")) / (double) 1E6;
					lng = (double) c.getInt(c.getColumnIndex("Lng")) / (double) 1E6;

					geoPoint = new org.oscim.core.GeoPoint(lat, lng);
					waypoints.add(geoPoint);

				} while (c.moveToNext());
			}

			c.close();
			db.close();
			return waypoints;

		}

		@Override
		public void onPostExecute(ArrayList<org.oscim.core.GeoPoint> waypoints) {


			MapsforgeCurrentPosition3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			org.oscim.map.Map trailMap = activity.map;

			if (trailMap == null) {
				return;
			}

			// A cancelled task draws nothing.
			if (isCancelled()) {
				return;
			}

			int color = activity.pickRandomColor();
			float strokeWidth = DensityUtil.dpToPx(2, activity);

			org.oscim.layers.vector.PathLayer path = new org.oscim.layers.vector.PathLayer(trailMap, color, strokeWidth);
			org.oscim.layers.vector.PathLayer shadow = new org.oscim.layers.vector.PathLayer(trailMap, Color.BLACK, strokeWidth * 2);

			path.setPoints(waypoints);
			shadow.setPoints(waypoints);

			AbstractList<org.oscim.layers.Layer> overlays = trailMap.layers();

			// The shadow is added first so the coloured line sits above it.
			overlays.add(shadow);
			overlays.add(path);

			trailMap.updateMap(true);


			if (trailName != null) {
				if (activity.addedTrails == null) {
					activity.addedTrails = new ArrayList<>();
				}
				// The name is recorded only once, so saved state lists each trail once.
				if (!activity.isTrailAdded(trailName)) {
					activity.addedTrails.add(trailName);
				}
			}

		}


	}

	/**
	 * Loads every row of the WAYPOINTS table into a marker layer in the background, while a
	 * progress panel counts the rows. Tapping a marker opens a bubble layer with its name and
	 * position. The constructor must run on the UI thread, because it inflates and attaches the
	 * panel.
	 */
	public static class LoadWaypointsTask extends AsyncTask<Void, Integer, org.oscim.layers.marker.ItemizedLayer> {

		private RelativeLayout progressLayout;
		private ProgressBar progressBar;
		private TextView progressText;
		private int totalWaypoints;
		private boolean showMarkers = false;
		private WeakReference<MapsforgeCurrentPosition3D> activityRef;

		public LoadWaypointsTask(MapsforgeCurrentPosition3D mapsforgeCurrentPosition, boolean showMarkers) {
			activityRef = new WeakReference<MapsforgeCurrentPosition3D>(mapsforgeCurrentPosition);
			this.showMarkers = showMarkers;

			setupProgressDialog();
		}

		private void setupProgressDialog() {
			MapsforgeCurrentPosition3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			progressLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.add_waypoint_to_map_progress_dialog, null);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(258, activity), RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.bottomMargin = DensityUtil.dpToPx(80, activity);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressLayout.setLayoutParams(layoutParams);


			// The activity's shared database handle is reopened if closed, and the table is
			// created so that counting works on a new database.
			if (activity.waypointDatabase == null || !activity.waypointDatabase.isOpen()) {
				activity.waypointDatabase = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
			}

			activity.waypointDatabase.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
			String query = "SELECT WaypointName FROM WAYPOINTS";
			Cursor cursor = activity.waypointDatabase.rawQuery(query, null);
			// The row count sets the progress maximum and the "n/total" text.
			totalWaypoints = cursor.getCount();
			cursor.close();


			TextView textView = (TextView) progressLayout.findViewById(R.id.total_waypoints);
			textView.setText(String.valueOf(totalWaypoints));


			progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_bar);
			progressBar.setMax(totalWaypoints);
			progressText = (TextView) progressLayout.findViewById(R.id.waypoint_progress_tv);


			//add it to the activity.  It is removed in onProgressUpdate when loading completes
			if(totalWaypoints > 0) {
				// The panel is attached only when there is something to load, and it is stored so
				// the back key can remove it.
				RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
				try {
					root.addView(progressLayout);
					activity.progressOverlay = progressLayout;
				} catch (Exception e) {

				}
			}


		}


		/**
		 * Assigns activity.waypointMarkerLayer directly while adding markers, reporting progress
		 * after each row. Returns null when the activity or map is gone.
		 */
		@Override
		public org.oscim.layers.marker.ItemizedLayer doInBackground(Void... params) {

			MapsforgeCurrentPosition3D activity = activityRef.get();
			if (activity == null || activity.map == null) {
				return null;
			}

			if (activity.waypointDatabase == null || !activity.waypointDatabase.isOpen()) {
				activity.waypointDatabase = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
			}

			activity.waypointDatabase.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

			// Waypoint markers use the same image and size as the position marker in onCreate.
			org.oscim.backend.canvas.Bitmap markerItem2 = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.getResources().getDrawable(R.drawable.gps_marker_4mapforge));

			int size = DensityUtil.dpToPx(28, activity);
			markerItem2.scaleTo(size, (int) ((double) size * 1.4875));


			org.oscim.layers.marker.MarkerSymbol markerStyle = new org.oscim.layers.marker.MarkerSymbol(markerItem2, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

			activity.waypointMarkerLayer = new org.oscim.layers.marker.ItemizedLayer(activity.map, markerStyle);


			double latitude, longitude;
			String name;


			String query = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS";
			Cursor c = activity.waypointDatabase.rawQuery(query, null);

			int counter = 0;

			if (c.moveToFirst()) {
				do {

					latitude = c.getDouble(c.getColumnIndex("Latitude"));
					longitude = c.getDouble(c.getColumnIndex("Longitude"));
					name = c.getString(c.getColumnIndex("WaypointName"));


					org.oscim.core.GeoPoint geoPoint = new org.oscim.core.GeoPoint(latitude, longitude);

					org.oscim.layers.marker.MarkerItem marker = new org.oscim.layers.marker.MarkerItem(
							name,
							activity.formatPosition(latitude, longitude, false),
							geoPoint);

					activity.waypointMarkerLayer.addItem(marker);

					// Cancellation is checked after each row is added, so a cancelled task stops
					// after its current row.
					if (isCancelled()) {
						break;
					}

					counter++;

					publishProgress(counter);

				} while (c.moveToNext());
			}

			c.close();

			// The tap listener is set only when at least one marker was loaded.
			if (activity.waypointMarkerLayer.size() > 0) {

				activity.waypointMarkerLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {

					// A tap removes any open bubble first, so only one waypoint bubble is shown,
					// then adds a bubble for the tapped marker; tapping that bubble removes it.
					@Override
					public boolean onItemSingleTapUp(int item, org.oscim.layers.marker.MarkerInterface markerItemMarker) {
					    org.oscim.layers.marker.MarkerItem markerItem = (org.oscim.layers.marker.MarkerItem) markerItemMarker;

						MapsforgeCurrentPosition3D activity = activityRef.get();
						if (activity == null) {
							return false;
						}

						org.oscim.core.GeoPoint geoPoint = markerItem.getPoint();
						String title = markerItem.getTitle();
						String formattedPosition = activity.formatPosition(geoPoint.getLatitude(), geoPoint.getLongitude(), false);

						ViewGroup vg = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);

						((TextView) vg.findViewById(R.id.mapsforge_bubble)).setText(title + "\n\n" + formattedPosition);

						org.oscim.backend.canvas.Bitmap markerLayerDrawable = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.viewToDrawable(activity, vg));

						org.oscim.layers.marker.MarkerSymbol modifiedMarkerStyle = new org.oscim.layers.marker.MarkerSymbol(markerLayerDrawable, .5f, 1.35f);

						// Bubble layer shown above the tapped waypoint
						final WaypointMarkerLayer bubbleLayer = new WaypointMarkerLayer(activity.map, modifiedMarkerStyle);


						bubbleLayer.addItem(new org.oscim.layers.marker.MarkerItem(
								title,
								activity.formatPosition(geoPoint.getLatitude(), geoPoint.getLongitude(), false),
								geoPoint));

						bubbleLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {


							@Override
							public boolean onItemLongPress(int arg0, org.oscim.layers.marker.MarkerInterface arg1Marker) {
							    org.oscim.layers.marker.MarkerItem arg1 = (org.oscim.layers.marker.MarkerItem) arg1Marker;


								return false;
							}

							@Override
							public boolean onItemSingleTapUp(int arg0, org.oscim.layers.marker.MarkerInterface arg1Marker) {
							    org.oscim.layers.marker.MarkerItem arg1 = (org.oscim.layers.marker.MarkerItem) arg1Marker;
								MapsforgeCurrentPosition3D activity = activityRef.get();
								if (activity == null) {
									return false;
								}
								if (activity.map.layers().contains(bubbleLayer)) {
									activity.map.layers().remove(bubbleLayer);

								}
								return true;

							}

						});


						removeWaypointMarkers();

						activity.map.layers().add(bubbleLayer);


						return true;
					}

					@Override
					public boolean onItemLongPress(int item, org.oscim.layers.marker.MarkerInterface markerItemMarker) {
					    org.oscim.layers.marker.MarkerItem markerItem = (org.oscim.layers.marker.MarkerItem) markerItemMarker;
						return false;
					}

				});
			}


			// The layer is returned even when empty; onPostExecute decides whether to show it.
			return activity.waypointMarkerLayer;
		}

		@Override
		public void onProgressUpdate(Integer... values) {

			MapsforgeCurrentPosition3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			int progress = values[0];
			progressText.setText(String.valueOf(progress) + "/" + String.valueOf(totalWaypoints));


			progressBar.setProgress(progress);
			// The panel is removed when the count reaches the total; if the task stops before the
			// last row, it stays until the back key removes it.
			if (progress >= totalWaypoints) {
				ViewGroup parent = (ViewGroup) activity.findViewById(R.id.root);
				parent.removeView(progressLayout);
				activity.progressOverlay = null;
			}
		}

		@Override
		public void onPostExecute(org.oscim.layers.marker.ItemizedLayer layer) {

			MapsforgeCurrentPosition3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			if (activity.map == null) {
				return;
			}

			if (layer == null) {
				return;
			}

			if (layer.size() <= 0) {
				return;
			}

			if (isCancelled()) {
				return;
			}

			// Only tasks created with showMarkers add the layer, and the button tag is set to
			// "showing" to match.
			if (showMarkers) {
				AbstractList<org.oscim.layers.Layer> overlays = activity.map.layers();

				if (!overlays.contains(layer)) {
					overlays.add(layer);
				}


				View v = activity.findViewById(R.id.show_hide_markers_button);
				if (v != null) {
					v.setTag(("showing"));
				}

			}
		}


		/**
		 * Removes every WaypointMarkerLayer (waypoint bubble) from the map's layer list; the loop
		 * bound is decreased after each removal to follow the shrinking list.
		 */
		public void removeWaypointMarkers() {
			MapsforgeCurrentPosition3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			org.oscim.map.Map trailMap = activity.map;

			if (trailMap == null) {
				return;
			}

			org.oscim.map.Layers overlays = trailMap.layers();

			int size = overlays.size();

			if (overlays.size() == 0) {
				return;
			}

			for (int i = 0; i < size; i++) {

				org.oscim.layers.Layer overlay = overlays.get(i);
				if (overlay instanceof WaypointMarkerLayer) {


					overlays.remove(overlay);

					size--;

				}
			}

		}


	}

	/**
	 * Arrow marker layer that also holds the bubble layer it toggles, so LocationTracker can
	 * remove both together.
	 */
	public static class CurrentPositionMarkerLayer extends org.oscim.layers.marker.ItemizedLayer {

		public org.oscim.layers.marker.ItemizedLayer baseLayer;

		public CurrentPositionMarkerLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol markerStyle,
										  org.oscim.layers.marker.ItemizedLayer currentPositionLayer,
										  org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface> onItemTapListener) {
			super(map, markerStyle);

			setOnItemGestureListener(onItemTapListener);

			baseLayer = currentPositionLayer;
		}

	}

	/**
	 * Distinct subclass used only as a type tag for bubble layers, which the removal methods find
	 * with instanceof.
	 */
	public static class WaypointMarkerLayer extends org.oscim.layers.marker.ItemizedLayer {

		public WaypointMarkerLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol modifiedMarkerStyle) {
			super(map, modifiedMarkerStyle);
		}
	}

	/**
	 * Shows the loading scrim, applies the theme on a new thread, then posts message 3 so
	 * ActivityHandler hides the scrim on the UI thread. Returns early without a theme, map or
	 * handler.
	 */
	private void setRenderTheme(final ThemeFile renderTheme) {


		if (renderTheme == null) {
			return;
		}

		if (map == null) {
			return;
		}

		if (messageHandler == null) {
			return;
		}

		View view = (View) findViewById(R.id.loading_scrim);
		view.setVisibility(View.VISIBLE);


		// Theme is applied off the UI thread; the handler hides the scrim afterwards.
		new Thread(new Runnable() {


			@Override
			public void run() {


				map.setTheme(renderTheme);

				messageHandler.obtainMessage(3).sendToTarget();

			}
		}).start();


	}

	/**
	 * Hides the loading scrim on any message it receives, ignoring exceptions, for as long as the
	 * activity is still referenced.
	 */
	private static class ActivityHandler extends Handler {

		private WeakReference<MapsforgeCurrentPosition3D> activityRef;


		public ActivityHandler(MapsforgeCurrentPosition3D mapsforgeCurrentPosition3D) {
			activityRef = new WeakReference<MapsforgeCurrentPosition3D>(mapsforgeCurrentPosition3D);
		}

		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);

			MapsforgeCurrentPosition3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			try {

				activity.findViewById(R.id.loading_scrim).setVisibility(View.GONE);
			} catch (Exception e) {
			}

		}

	}


	/**
	 * True when the point lies inside the selected map file's bounding box; false when the file,
	 * its info or its box is missing.
	 */
	public boolean isInsideMapBounds(double latitude, double longitude) {

		if (primaryMapStore == null) {
			return false;
		}

		if (primaryMapStore.getMapInfo() == null) {
			return false;
		}

		org.oscim.core.BoundingBox b = primaryMapStore.getMapInfo().boundingBox;
		if (b == null) {
			return false;
		}

		return b.contains(new org.oscim.core.GeoPoint(latitude, longitude));
	}


	/**
	 * Renders an inflated layout into a bitmap for use as a marker symbol. A view that has never
	 * been measured reports 0 for its sizes, so both measure specs are 0, which is UNSPECIFIED
	 * mode, and the view takes its natural size. The bitmap is created from the drawing cache
	 * before the cache is switched off.
	 */
	public BitmapDrawable viewToDrawable(Context context, View view) {
		view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()),
				View.MeasureSpec.getSize(view.getMeasuredHeight()));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		BitmapDrawable result = new BitmapDrawable(context.getResources(),
				Bitmap.createBitmap(view.getDrawingCache()));
		view.setDrawingCacheEnabled(false);

		return result;
	}

	/**
	 * Formats one axis in the current degree format, with any format other than "degrees" and
	 * "degmin" treated as seconds. Values are rounded to six decimals first. When hemisphere
	 * letters are on, negatives are made positive and get S or W; floatLatitude chooses N/S over
	 * E/W. whichSide is prefixed to the result.
	 */
	private String formatCoordinate(double coord, String whichSide, boolean floatLatitude) {

		coord = Math.round(coord * 1E6) / 1E6;

		String c;

		if (coordinateFormat.equals(("degrees"))) {


			if (useHemisphereLetters) {

				// Example with letters: a latitude of -33.8688 becomes "33.8688° S".
				if (coord < 0) {
					if (floatLatitude) {
						c = String.valueOf((double) coord * -1) + "\u00b0" + " S";
					} else {
						c = String.valueOf((double) coord * -1) + "\u00b0" + " W";
					}

				} else {
					if (floatLatitude) {
						c = String.valueOf((double) coord) + "\u00b0" + " N";
					} else {
						c = String.valueOf((double) coord) + "\u00b0" + " E";
					}
				}
			} else {
				c = String.valueOf((double) coord) + "\u00b0";
			}

		} else if (coordinateFormat.equals(("degmin"))) {

			// Location.convert with FORMAT_MINUTES gives degrees and decimal minutes; the sign is
			// removed before conversion when a letter is appended.
			if (useHemisphereLetters) {
				if (coord < 0) {
					if (floatLatitude) {
						c = Location.convert((double) coord * -1, Location.FORMAT_MINUTES) + " S";
					} else {
						c = Location.convert((double) coord * -1, Location.FORMAT_MINUTES) + " W";
					}

				} else {
					if (floatLatitude) {
						c = Location.convert((double) coord, Location.FORMAT_MINUTES) + " N";
					} else {
						c = Location.convert((double) coord, Location.FORMAT_MINUTES) + " E";
					}
				}
			} else {
				c = Location.convert((double) coord, Location.FORMAT_MINUTES);
			}
		} else {

			if (useHemisphereLetters) {
				if (coord < 0) {
					if (floatLatitude) {
						c = Location.convert((double) coord * -1, Location.FORMAT_SECONDS) + " S";
					} else {
						c = Location.convert((double) coord * -1, Location.FORMAT_SECONDS) + " W";
					}

				} else {
					if (floatLatitude) {
						c = Location.convert((double) coord, Location.FORMAT_SECONDS) + " N";
					} else {
						c = Location.convert((double) coord, Location.FORMAT_SECONDS) + " E";
					}
				}
			} else {
				c = Location.convert((double) coord, Location.FORMAT_SECONDS);
			}
		}

		c = whichSide + c;

		return c;
	}


	/**
	 * Same removal loop as LoadWaypointsTask.removeWaypointMarkers, run on the activity's map when
	 * hiding markers.
	 */
	public void removeWaypointLayers() {


		if (map == null) {
			return;
		}

		org.oscim.map.Layers overlays = map.layers();

		int size = overlays.size();

		if (overlays.size() == 0) {
			return;
		}

		for (int i = 0; i < size; i++) {

			org.oscim.layers.Layer overlay = overlays.get(i);
			if (overlay instanceof WaypointMarkerLayer) {


				overlays.remove(overlay);

				size--;

			}
		}

	}

	/**
	 * Removes the measure line if present; the layer object is kept for reuse.
	 */
	public void removeMeasureLine() {

		if (map == null) {
			return;
		}

		if (measureLine == null) {
			return;
		}


		AbstractList<org.oscim.layers.Layer> overlays = map.layers();

		if (overlays == null) {
			return;
		}


		overlays.remove(measureLine);
	}

	/**
	 * Returns true if the trail has already been added to the map.
	 */
	public boolean isTrailAdded(String trailName) {

		// A linear scan; addedTrails holds only a few names, without duplicates.
		if (addedTrails == null || addedTrails.size() == 0) {
			return false;
		}

		for (String s : addedTrails) {
			if (trailName.equals(s)) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Called from the trails dialog when a trail is drawn; recording it here lets it be saved and
	 * restored after recreation.
	 */
	@Override
	public void onTrailSelected(String filename) {

		if (addedTrails == null) {
			addedTrails = new ArrayList<>();
		}

		if (!isTrailAdded(filename)) {
			addedTrails.add(filename);
		}
	}

	/**
	 * Clearing and nulling the list means no trails are restored after recreation.
	 */
	@Override
	public void onTrailsRemoved() {

		if (addedTrails == null ) {
			return;
		}

		addedTrails.clear();
		addedTrails = null;
	}

	@Override
	public void onMarkerAdded(com.google.android.gms.maps.model.Polyline h) {

	}

	@Override
	public void onArrowVisibilityChanged(boolean visible) {

	}

	/**
	 * Has no body here; a new coordinate format appears in the coordinates text with the next fix.
	 */
	public void refreshDisplay() {

	}

	/**
	 * Exponential smoothing in place: each element moves smoothingFactor of the way toward its new
	 * value. The first call returns the input array itself and so seeds the history.
	 */
	protected float[] lowPassFilter(float[] input, float[] output) {
		if (output == null)
			return input;

		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + smoothingFactor * (input[i] - output[i]);
		}
		return output;
	}

	/**
	 * Builds the multi-line position text for markers and bubbles. Degree formats show labelled
	 * lines with "(WGS84)". UTM, MGRS and OSGR use conversion libraries and fall back to rounded
	 * decimal degrees when conversion fails. An unknown format returns an empty string.
	 */
	public String formatPosition(double latitude, double longitude, boolean asMultiLine) {


		String latLabel = getResources().getString(R.string.latitude_label);
		String lonLabel = getResources().getString(R.string.longitude_label);
		String ret = "";

		if (coordinateFormat.equals(("degminsec"))) {
			ret = latLabel + " " + Location.convert(latitude, Location.FORMAT_SECONDS) + "\n"
					+ lonLabel + " " + Location.convert(longitude, Location.FORMAT_SECONDS) + "\n"
					+ "(WGS84)";
			return ret;
		} else if (coordinateFormat.equals(("degmin"))) {
			ret = latLabel + " " + Location.convert(latitude, Location.FORMAT_MINUTES) + "\n"
					+ lonLabel + " " + Location.convert(longitude, Location.FORMAT_MINUTES) + "\n"
					+ "(WGS84)";
			return ret;
		}

		else if (coordinateFormat.equals(("degrees"))) {

			// Six decimals is roughly 0.1 m of latitude.
			latitude = Math.round(latitude * 1E6) / 1E6;
			longitude = Math.round(longitude * 1E6) / 1E6;

			ret = latLabel + " " + latitude + "\u00b0" + "\n"
					+ lonLabel + " " + longitude + "\u00b0" + "\n"
					+ "(WGS84)";
			return ret;
		}

		else if (coordinateFormat.equals(("utm"))) {

			try {
				gov.nasa.worldwind.geom.Angle lat = gov.nasa.worldwind.geom.Angle.fromDegrees( latitude );
				gov.nasa.worldwind.geom.Angle lon = gov.nasa.worldwind.geom.Angle.fromDegrees( longitude );

				gov.nasa.worldwind.geom.coords.MGRSCoord utm = gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon( lat, lon );
				// Only the UTM string is shown in this branch.
				gov.nasa.worldwind.geom.coords.UTMCoord utmVal = gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(lat, lon);
				String utmString = utmVal.toString();


				ret = "UTM" + '\n' +
						utmString;

				return ret;

			} catch ( Exception e ) {

				latitude = Math.round(latitude * 1E6) / 1E6;
				longitude = Math.round(longitude * 1E6) / 1E6;

				ret = latLabel + " " + latitude + "\u00b0" + "\n"
						+ lonLabel + " " + longitude + "\u00b0" + "\n"
						+ "(WGS84)";
				return ret;

			}

		} else if (coordinateFormat.equals(("mgrs"))) {

			try {


				gov.nasa.worldwind.geom.Angle lat = gov.nasa.worldwind.geom.Angle.fromDegrees( latitude );
				gov.nasa.worldwind.geom.Angle lon = gov.nasa.worldwind.geom.Angle.fromDegrees( longitude );

				gov.nasa.worldwind.geom.coords.MGRSCoord mgrs = gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon( lat, lon );
				// Line breaks are removed so the MGRS reference stays on one line.
				String mgrsString = (mgrs.toString()).replace("\n", "");

				ret = "MGRS" + '\n' + mgrsString;

				return ret;

			} catch ( Exception e ) {

				latitude = Math.round(latitude * 1E6) / 1E6;
				longitude = Math.round(longitude * 1E6) / 1E6;

				ret = latLabel + " " + latitude + "\u00b0" + "\n"
						+ lonLabel + " " + longitude + "\u00b0" + "\n"
						+ "(WGS84)";
				return ret;

			}

		} else if (coordinateFormat.equals(("osgr"))) {

			boolean valid = true;
			geo.OsGridReference gridRef = null;
			String locationLongGridRef = "";
			String locationEasting = "";
			String locationNorthing = "";


			try {

				geo.LatLonPoint newLatLon =
						geo.LatLonPoint.fromWgs84(latitude, longitude);
				// The WGS84 point goes through convertDatum before the grid reference is taken; an
				// IllegalArgumentException, for example for a point outside the grid, falls back
				// to decimal degrees.
				newLatLon.convertDatum();
				gridRef = newLatLon.toOsGridReference();

			} catch (IllegalArgumentException ex) {
				valid = false;
			}

			if (valid && gridRef != null) {
				double gridEast = Math.round(gridRef.getEasting());
				double gridNorth = Math.round(gridRef.getNorthing());
				locationEasting = String.valueOf((int)gridEast);
				locationNorthing = String.valueOf((int)gridNorth);

				locationLongGridRef = gridRef.format( geo.OsGridReference.Precision.TEN_DIGITS );

				// Northing comes before easting, followed by the ten-digit grid reference.
				String enString = locationNorthing + ", " + locationEasting;

				ret = "OSGS" + '\n' + enString + '\n' + locationLongGridRef;

				return ret;

			} else {
				latitude = Math.round(latitude * 1E6) / 1E6;
				longitude = Math.round(longitude * 1E6) / 1E6;

				ret = latLabel + " " + latitude + "\u00b0" + "\n"
						+ lonLabel + " " + longitude + "\u00b0" + "\n"
						+ "(WGS84)";
				return ret;
			}


		}
		return ret;
	}

	/**
	 * Keeps the on-screen controls visible while the user interacts, then fades them 2750 ms after
	 * the last activity. A down event counts only when more than 2750 ms have passed since the
	 * previous down. A move counts only after more than 4 px of travel, and lifting a finger
	 * restarts the countdown while the controls are shown.
	 */
	public void handleTouchForControls(MotionEvent e) {

		int action = MotionEventCompat.getActionMasked(e);

		switch (action) {

			case (MotionEvent.ACTION_DOWN):
				previousTouchTime = lastTouchTime;
				// Example: downs at 10000 ms and 12000 ms are 2000 apart and change nothing; a
				// down at 15000 ms is 3000 after the last and shows the controls, rescheduling the
				// fade.
				lastTouchTime = SystemClock.elapsedRealtime();


				/* Show the controls again, then hide them after 2.75 seconds
				 * unless another touch event arrives.
				 */

				if (lastTouchTime - previousTouchTime > 2750) {


					// Cancelling the pending fade before posting a new one leaves at most one
					// scheduled fade.
					if (handler != null) {
						if (hideControlsRunnable != null) {
							handler.removeCallbacks(hideControlsRunnable);
						}
					}

					if (!controlsFaded) {
						for (View v : animatedViews) {
							v.startAnimation(fadeInAnimation);
						}
						controlsFaded = true;
					}


					hideControlsRunnable = new ControlsFadeRunnable(this, animatedViews);
					handler.postDelayed(hideControlsRunnable, 2750);


				}

				break;

			case (MotionEvent.ACTION_MOVE):
				previousTouchX = touchX;
				touchX = e.getX();
				previousTouchY = touchY;
				touchY = e.getY();

				// The first move after the -99999 sentinel only records coordinates.
				if (previousTouchX == -99999) {
					break;
				}

				if (previousTouchY == -99999) {
					break;
				}

				// The below to make sure we don't fire on a tiny movement
				if (Math.abs(previousTouchX - touchX) > 4 || Math.abs(previousTouchY - touchY) > 4) {

					// Each qualifying move restarts the 2750 ms countdown.
					if (handler != null) {
						if (hideControlsRunnable != null) {
							handler.removeCallbacks(hideControlsRunnable);
						}
					}


					if (!controlsFaded) {
						for (View v : animatedViews) {
							v.startAnimation(fadeInAnimation);
						}
						controlsFaded = true;
					}

					hideControlsRunnable = new ControlsFadeRunnable(this, animatedViews);
					handler.postDelayed(hideControlsRunnable, 2750);

				}
				break;

			case (MotionEvent.ACTION_UP):
				// Lifting a finger restarts the countdown only while the controls are shown.
				if (controlsFaded) {

					if (handler != null) {
						if (hideControlsRunnable != null) {
							handler.removeCallbacks(hideControlsRunnable);
						}
					}

					hideControlsRunnable = new ControlsFadeRunnable(this, animatedViews);
					handler.postDelayed(hideControlsRunnable, 2750);

				}

				break;
		}

	}

	/**
	 * Delayed task that fades out the control views and marks them hidden; it does nothing if the
	 * views or activity are no longer referenced.
	 */
	private static class ControlsFadeRunnable implements Runnable {

		private WeakReference<View[]> viewsRef;
		private WeakReference<MapsforgeCurrentPosition3D> activityRef;


		public ControlsFadeRunnable(MapsforgeCurrentPosition3D mapsforgeCurrentPosition3D, View[] views) {
			viewsRef = new WeakReference<>(views);
			activityRef = new WeakReference<>(mapsforgeCurrentPosition3D);
		}

		@Override
		public void run() {
			View[] views = viewsRef.get();
			MapsforgeCurrentPosition3D activity = activityRef.get();

			if (views == null || activity == null) {
				return;
			}

			if (views != null) {
				for (View v : views) {
					if (v != null) {
						v.startAnimation(activity.fadeOutAnimation);
					}
				}
			}

			activity.controlsFaded = false;
		}

	}

	/**
	 * Fades the linear compass and its background views in or out with one shared animation of the
	 * given length. The listeners keep compassVisible false only while a fade runs, and set
	 * drawingEnabled to the final state at the end. With south set, the first view in compassViews
	 * is skipped.
	 */
	private void fadeCompass(final boolean fadeIn, boolean south, final int duration) {

		AlphaAnimation a;

		if (fadeIn) {

			a = new AlphaAnimation(0.0f, 1.0f);
			a.setAnimationListener(new Animation.AnimationListener() {


				@Override
				public void onAnimationEnd(Animation arg0) {

					// After a fade-in the compass draws and no fade is running.
					linearCompass.drawingEnabled = true;
					compassVisible = true;
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationStart(Animation arg0) {

					// During a fade-in, drawing stays off until the animation ends.
					compassVisible = false;
					linearCompass.drawingEnabled = false;
				}

			});
		} else {
			a = new AlphaAnimation(1.0f, 0.0f);
			a.setAnimationListener(new Animation.AnimationListener() {


				@Override
				public void onAnimationEnd(Animation arg0) {

					// After a fade-out the compass stops drawing, and compassVisible returns to
					// true to show that no fade is running.
					linearCompass.drawingEnabled = false;
					compassVisible = true;
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationStart(Animation arg0) {

					linearCompass.drawingEnabled = true;
					compassVisible = false;
				}

			});
		}

		a.setDuration(duration);
		// Fill-after keeps the views at the final alpha once the animation ends.
		a.setFillAfter(true);
		a.setInterpolator(new LinearInterpolator());

		linearCompass.startAnimation(a);

		int count = 0;

		// when requested, the first view (the compass itself, already animated above) is skipped
		for (View v : compassViews) {
			if (south && count == 0) {
				count++;
				continue;
			}
			count++;
			v.startAnimation(a);
		}
	}

}
