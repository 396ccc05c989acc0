package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuInflater;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrailII extends AppCompatActivity implements
		OnMapReadyCallback, LocationListener, SensorEventListener,
		GoogleMap.b_2, GoogleMap.g_2, GoogleMap.f_2,
		GoogleMap.h,
		FontSizeSlider.OnArrowVisibilityListener,
		FontSizeSlider.OnLayoutRefreshListener,
		TrailDialogListener, f_2 {

	private View bottomPanel;
	private MultiPathTask multiPathTask;
	public SQLiteDatabase database;
	private TrailListDialog distanceTask;
	public String extrasTableName;
	public CopyOnWriteArrayList<LatLng> trailPoints;
	private LegacyNmeaListener legacyNmeaListener;
	private LinearCompassView linearCompass;
	@TargetApi(24)
	private ModernNmeaListener nmeaListener24;
	public int elapsedMinutes;
	public int elapsedSeconds;
	private Polyline trailPolyline;
	public int elapsedHours;
	public ElapsedTimer timer;
	private SharedPreferences prefs;
	private Marker startMarker;
	private Marker endMarker;
	public double totalDistance;
	public double previousHeading;
	private MapView mapView;
	private TextView infoText;
	private GoogleMap googleMap;
	private MarkersTask callback;
	public Polyline trailPolyline2;
	private LatLng centerLatLng;
	private Location lastLocation;
	public TextView statusText;
	private CompassArrowView compassArrowView;
	private Handler handler;
	private LocationManager locationManager;
	private FadeRunnable fadeRunnable;
	private TextView distanceText;
	private View overlayView;
	private int selectionIndex;
	private BitmapDescriptor dotIcon;
	public LatLng targetLatLng;
	public SensorManager sensorManager;
	public CopyOnWriteArrayList<Integer> altitudes;
	private TrailLoadTask2 altitudeTask;
	private ElevationLookupTask elevationLookup;
	private ArrayList<Marker> markers3;
	private boolean mapReady = false;
	private double lastLat = 999.0;
	private double lastLng = 999.0;
	private int mapOrientation = 0;
	public double closestDistance = 999.0;
	public double closestBearing = 999.0;
	public double altitude = -999.0;
	private boolean autoCenterOn = false;
	public double altitude2 = -999.0;
	private String unitSystem = "U.S.";
	private int toolSet = 0;
	private boolean magneticMapControl = false;
	private long lastUpdateTime2 = 0L;
	public String activeTable = "";
	public int gpsSamplingMs = 1000;
	public boolean isRecording = false;
	public double startDistance = 0.0;
	public int sampleCount = 1;
	public double currentLat = 999.0;
	public double currentLng = 999.0;
	public double lastDistance = 999.0;
	public double gapBearing = 999.0;
	public LatLng savedLatLng = null;
	public String trailCode = "NoTrail_code_3763";
	public double recordedValue = 0.0;
	public boolean enableTrailMarkers = true;
	public boolean hasAltitude = true;
	public Dialog accuracyDialog;
	private boolean recording;
	private double trailDistance;
	private double distanceMeters;
	private float compassRotation;
	private boolean firstFix;

	/**
	 * Counts elapsed recording time on each tick. The activity is held weakly so a running timer
	 * does not keep a destroyed activity alive; ticks after it is gone do nothing.
	 */
	private static class ElapsedTimer extends CountDownTimer {
		public WeakReference<TrailII> activityRef;

		public ElapsedTimer(long millisInFuture, long countDownInterval, TrailII activity) {
			super(millisInFuture, countDownInterval);
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			TrailII activity = activityRef.get();
			if (activity == null) return;

			// Seconds wrap from 59 to 0 and carry into minutes, and minutes reaching 60 carry into
			// hours. Example: 0:59:59 plus one tick gives seconds 0 and minutes 60, then minutes 0
			// and hours 1.
			if (activity.elapsedSeconds < 59) {
				activity.elapsedSeconds++;
			} else {
				activity.elapsedSeconds = 0;
				activity.elapsedMinutes++;
			}
			if (activity.elapsedMinutes == 60) {
				activity.elapsedMinutes = 0;
				activity.elapsedHours++;
			}
			activity.blinkRecordIcon();
		}

		@Override
		public void onFinish() {
		}
	}

	// Fades out the given views and marks the controls as hidden.
	private static class FadeRunnable implements Runnable {
		/**
		 * Both references are weak, so a run queued after the activity or the views are gone does
		 * nothing.
		 */
		private WeakReference<View[]> viewsRef;
		private WeakReference<TrailII> activityRef;

		public FadeRunnable(TrailII activity, View[] views) {
			viewsRef = new WeakReference<>(views);
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			TrailII activity = activityRef.get();
			View[] views = viewsRef.get();
			if (activity != null && views != null) {
				for (View view : views) {
					if (view != null) {
						view.startAnimation(activity.fadeOutAnimation);
					}
				}
				activity.controlsVisible = false;
			}
		}
	}

	protected enum MovementType {
		crawling,
		slowWalk,
		pedestrian,
		cityVehicle,
		fast
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// The menu variant with MBTiles entries is offered only when such files are present.
		if (hasMbtilesFiles()) {
			inflater.inflate(R.menu.map_activity_context_menu_with_mb_tiles,
					menu);
		} else {
			inflater.inflate(R.menu.map_activity_context_menu, menu);
		}
		View titleLayout = getLayoutInflater().inflate(
				R.layout.context_menu_title_layout, null);
		TextView titleText = (TextView) titleLayout.findViewById(R.id.title);
		titleText.setText(R.string.select_map_type);
		menu.setHeaderView(titleLayout);
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			// A NullPointerException from the map view teardown is swallowed so the remaining
			// cleanup still runs.
			try {
				mapView.a();
			} catch (NullPointerException e) {
				// NOOP
			}
		}

		// Ensure listeners are removed based on API level
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		locationManager.removeUpdates(this);
		// Listener removal matches onPause. Below API 24 the legacy NMEA listener is removed by
		// looking up the GpsStatus.NmeaListener overload through reflection, and any failure there
		// is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locationManager.removeNmeaListener(nmeaListener24);
		} else {
			// Use reflection to safely handle removal across different API levels
			try {
				Class<?>[] nmeaListenerClass = new Class<?>[1];
				nmeaListenerClass[0] = GpsStatus.NmeaListener.class;
				Method onNMEAListener =
						LocationManager.class.getMethod("removeNmeaListener", nmeaListenerClass);
				onNMEAListener.invoke(locationManager, legacyNmeaListener);
			} catch (Exception e) {
				// NOOP
			}
		}

		// Cancel background tasks
		if (callback != null) callback.cancel(true);
		if (altitudeTask != null) altitudeTask.cancel(true);
		if (elevationLookup != null) elevationLookup.cancel(true);
		if (multiPathTask != null) multiPathTask.cancel(true);
		// distanceTask is stopped only by setting its cancelled flag.
		if (distanceTask != null) distanceTask.cancelled = true;

		// Remove the pending fade callback
		if (handler != null) {
			if (fadeRunnable != null) {
				handler.removeCallbacks(fadeRunnable);
			}
		}

		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// closestDistance and closestBearing hold this fix's latitude and longitude; the sampling
		// below reads them as the newest point. lastLat and lastLng are what onPause writes to
		// TOTALDISTANCETABLE.
		lastLat =closestDistance = location.getLatitude();
		lastLng = closestBearing = location.getLongitude();

		// Handle altitude
		if (altitude2 != -999.0) {
			altitude = altitude2;
		} else {
			altitude = location.getAltitude();
		}

		centerLatLng = new LatLng(closestDistance, closestBearing);
		lastLocation = location;
		float angle = (float) location.getBearing();

		if (accuracyDialog != null && accuracyDialog.isShowing()) {
			double accuracy= location.getAccuracy();
			String accuracy2 = "";

			try {
				// Only "U.S." shows feet (10 m * 3.2808399 reads "+/- 33 ft"); every other unit
				// system shows meters. Errors while updating the dialog are ignored.
				if (!unitSystem.equals("U.S.")) {

					accuracy2 = (int) Math.round(accuracy) + " m";

				} else {
					accuracy = accuracy * 3.2808399;
					accuracy2 = (int) Math.round(accuracy) + " ft";
				}


				((TextView) accuracyDialog.findViewById(
						R.id.accuracy_statement)).
						setText("+/- " + accuracy2);
			} catch (Exception e) {
				//NO OP
			}
		}

		// Handle map orientation and rotation
		if (!magneticMapControl) {
			if (location.hasBearing()) {
				boolean justAppeared = false;
				// A bearing on the first fix while the linear compass is hidden fades the overlays
				// in and animates the compass to the heading; if it is already drawing, the
				// heading is set directly.
				if (firstFix && !linearCompass.drawingEnabled) {
					justAppeared = true;
					fadeOverlays(true, true, 500);
				}
				if (linearCompass != null && (firstFix || justAppeared)) {
					if (linearCompass.drawingEnabled && !justAppeared) {
						linearCompass.setHeading(angle, 1);
					} else if (!linearCompass.drawingEnabled && justAppeared) {
						linearCompass.setHeadingAnimated(angle, 1, true);
					}
				}
				if (mapOrientation == 1) { // HEADING-UP
					if (googleMap != null) {
						if (bottomPanel != null) {
							// In heading-up mode the map camera takes the travel bearing, while
							// the arrow is turned by the negated bearing, which is also kept in
							// compassRotation.
							float bearing = angle * -1.0f;
							rotateCompassArrow(bearing);
							compassRotation = bearing;
						}
						CameraPosition.Builder positionBuilder =
								new CameraPosition.Builder(googleMap.a());
						positionBuilder.a(angle);
						if (autoCenterOn) {
							positionBuilder.target(centerLatLng);
						}
						googleMap.d();
						googleMap.a(CameraUpdateFactory.newCameraPosition(positionBuilder.a()));
						if (compassArrowView != null) {
							compassArrowView.setArrowGraphicToDot(false);
						}
					}
				} else { // NORTH-UP
					if (compassArrowView != null) {
						compassArrowView.useCompassHeading = false;
						compassArrowView.setBearingWithAnimation(angle, true);
					}
					if (googleMap != null && autoCenterOn) {
						googleMap.a(CameraUpdateFactory.newLatLng(centerLatLng));
					}
				}
			} else { // No bearing.
				// Without a bearing the arrow becomes a dot and a visible linear compass is faded
				// out.
				if (compassArrowView != null) {
					compassArrowView.setArrowGraphicToDot(true);
				}

				if (firstFix && linearCompass.drawingEnabled) {
					fadeOverlays(false, false, 500);
				}
				if (googleMap != null && autoCenterOn) {
					googleMap.a(CameraUpdateFactory.newLatLng(centerLatLng));
				}
			}
		} else { // magneticMapControl is true
			compassArrowView.useCompassHeading = false;
			if (autoCenterOn && googleMap != null) {
				googleMap.a(CameraUpdateFactory.newLatLng(centerLatLng));
			}
		}

		updateSatelliteLine();

		// mapReady becomes true on the first fix after the map exists and is never reset here.
		if (googleMap != null && !mapReady) {
			mapReady = true;
		}

		// update trail/waypoint layer & info
		double speed = location.getSpeed();

		// Speed in mph, rounded to one decimal
		double mph = (double) Math.round(speed * 360000.0 / 160934.4 * 10.0) / 10.0;

		// User movement type determination.
		MovementType type = MovementType.crawling;
		// Speeds of 0.6 mph or less keep the crawling default, so a standing device samples at the
		// slowest rate.
		if (mph > .6 && mph < 1.1) {
			type = MovementType.crawling;
		} else if (mph >= 1.1 && mph < 2.5) {
			type = MovementType.slowWalk;
		} else if (mph >= 2.5 && mph < 15) {
			type = MovementType.pedestrian;
		} else if (mph >= 15 && mph < 45) {
			type = MovementType.cityVehicle;
		} else if (mph >= 45) {
			type = MovementType.fast;
		}

		int intervalInSeconds = 0;

		// Sample a trail segment every intervalInSeconds, depending on speed
		switch (type) {
			case crawling:
				intervalInSeconds = 25;
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					// The previous sample shifts into lastDistance and gapBearing. A value of
					// 999.0 there means no earlier sample, so the first sample adds no distance.
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			case slowWalk:
				intervalInSeconds = 18;
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			case pedestrian:
				intervalInSeconds = 12;
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			case cityVehicle:
				intervalInSeconds = 5;
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			case fast:
				intervalInSeconds = 2;
				if (sampleCount % Math.ceil(intervalInSeconds / (gpsSamplingMs / 1000.0)) == 0) {
					lastDistance = currentLat;
					currentLat = closestDistance;
					gapBearing = currentLng;
					currentLng = closestBearing;
					if (lastDistance != 999.0 && gapBearing != 999.0) {
						previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
						totalDistance += previousHeading;
						trailDistance += previousHeading;
					}
				}
				break;

			default:
				break;
		}

		if (isRecording) {
			// Trail points are stored every ceil(5 s / sampling period) fixes, every 5th fix at
			// 1000 ms, independent of the distance sampling above.
			if (sampleCount % Math.ceil(5.0 / (gpsSamplingMs / 1000.0)) == 0) {
				if (database == null || !database.isOpen()) {
					database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
				}
				if (activeTable.equals(extrasTableName) && recording) {
					// Remove old polyline before adding new one
					if (trailPolyline2 != null && googleMap != null) {
						trailPolyline2.b();
					}

					// Add the new point to the trail
					trailPoints.add(new LatLng(closestDistance, closestBearing));
					if (hasAltitude) {
						Integer altInt = (int) Math.round(altitude);
						altitudes.add(altInt);
					}

					if (googleMap != null && recording) {
						// The "ff" prefix makes the color fully opaque. Long.parseLong is used
						// because values such as ffff0000 exceed the int range; the cast then
						// yields the ARGB int, -65536 for red.
						int trailColor = (int) Long.parseLong("ff" + prefs.getString("trail_color_pref", "ff0000"), 16);
						int thickness = DisplayUtils.dpToPx(
								Integer.valueOf(prefs.getString("trail_thickness_pref", "5")),
								TrailII.this);

						PolylineOptions polylineOptions = new PolylineOptions();

						polylineOptions.a((float) thickness);
						polylineOptions.color(trailColor);
						polylineOptions.addAll(trailPoints);
						polylineOptions.a(false);

						// Add to the map and update the stored reference
						trailPolyline2 = googleMap.addPolyline(polylineOptions);
						if (enableTrailMarkers) {
							MarkerOptions markerOptions = new MarkerOptions()
									.position(centerLatLng)
									.a(0.5f, 0.5f)
									.icon(dotIcon)
									.b("Closest Marker")
									.a("is_trail_point");
							Marker marker = googleMap.addMarker(markerOptions);
							if (markers3 != null) {
								markers3.add(marker);
							}
						}
					}

					NumberFormat numfor = NumberFormat.getInstance();
					numfor.setMinimumFractionDigits(3);

					// The shown distance is startDistance plus trailDistance in meters, rounded to
					// four decimals in the chosen unit: "S.I." gives km, "U.S." gives miles (1609
					// m reads 0.9998 mi), and any other value gives nautical miles marked "M".
					distanceMeters = startDistance + trailDistance ;
					NumberFormat numfor2 = NumberFormat.getInstance();
					numfor2.setMinimumFractionDigits(4);
					String infoString = "";
					if (unitSystem.equals("S.I.")) {
						double distance2 = (Math.round( ((distanceMeters / 1000)) * 10000));
						distance2 = distance2 / 10000;
						infoString = numfor2.format(distance2) + " km";
					}else if (unitSystem.equals("U.S.")) {
						double distance2 = (Math.round(((distanceMeters * 0.000621371) * 10000))) ;
						distance2 = distance2 / 10000;
						infoString = numfor2.format(distance2) + " mi";
					} else {
						double distance2 = (Math.round(((distanceMeters  * 0.000539957) * 10000))) ;
						distance2 = distance2 / 10000;
						infoString = numfor2.format(distance2) + " M";
					}

					infoText.setText(infoString);
				}
			}
		}

		++sampleCount;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.b();
		}
	}
	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.c();
		}
		// sensorManager must already be set here, since it is used without a null check.
		sensorManager.unregisterListener(this);

		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		locationManager.removeUpdates(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locationManager.removeNmeaListener(nmeaListener24);
		} else {
			// Use reflection to safely handle removal across different API levels
			try {
				Class<?>[] nmeaListenerClass = new Class<?>[1];
				nmeaListenerClass[0] = GpsStatus.NmeaListener.class;
				Method onNMEAListener =
						LocationManager.class.getMethod("removeNmeaListener", nmeaListenerClass);
				onNMEAListener.invoke(locationManager, legacyNmeaListener);
			} catch (Exception e) {
				// NOOP
			}
		}

		// Tool set 2 is reset to 0 on pause, and its distance label, markers and polyline are
		// cleared, so it does not carry over past a pause.
		toolSet = prefs.getInt("tool_set", 0);
		if (toolSet == 2) {
			prefs.edit().putInt("tool_set", 0).commit();
			distanceText.setVisibility(View.INVISIBLE);
			if (googleMap != null) {
				if (startMarker != null) {
					startMarker.e();
					startMarker = null;
				}
				if (endMarker != null) {
					endMarker.e();
					endMarker = null;
				}
				if (trailPolyline != null) {
					trailPolyline.b();
				}
			}
		}
		if (timer != null) {
			timer.cancel();
		}

		// Add the last pending segment to the total distance
		if (lastDistance != 999.0 && gapBearing != 999.0) {
			previousHeading = GeoMath.distanceMeters(lastDistance, gapBearing, currentLat, currentLng);
			totalDistance += previousHeading;
		}

		// Open the database if needed
		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}

		String totalDistString = "CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);";
		database.execSQL(totalDistString);
		ContentValues totDist = new ContentValues();
		totDist.put("TotalDistance", totalDistance);
		totDist.put("Lat", lastLat);
		totDist.put("Lng", lastLng);
		// An empty where clause updates every row; if TOTALDISTANCETABLE has no rows, nothing is
		// stored.
		database.update("TOTALDISTANCETABLE", totDist, "", null);

		String timeTableSql = "CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);";
		database.execSQL(timeTableSql);
		String query = "SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE";
		Cursor cursor = database.rawQuery(query, null);

		// TIMETABLE is inserted on the first pause and overwritten on every later one.
		if (cursor.getCount() == 0) {
			database.execSQL("INSERT INTO TIMETABLE Values(" + String.valueOf(elapsedHours) + ","
					+ String.valueOf(elapsedMinutes) + "," + String.valueOf(elapsedSeconds) + ")");
		} else if (cursor.getCount() != 0) {
			ContentValues timeArgs = new ContentValues();
			timeArgs.put("HOURS", elapsedHours);
			timeArgs.put("MINUTES", elapsedMinutes);
			timeArgs.put("SECONDS", elapsedSeconds);
			database.update("TIMETABLE", timeArgs, "", null);
		}
		cursor.close();
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Display display = getWindowManager().getDefaultDisplay();
		int tester = display.getRotation();

		// In landscape orientation the statistics panel is hidden.
		if (tester == Surface.ROTATION_90 || tester == Surface.ROTATION_270) {
			findViewById(R.id.trail_statistics).setVisibility(View.GONE);
		}
	}

}
