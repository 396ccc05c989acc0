package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.h;
import com.google.android.gms.maps.model.Marker;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * Map activity that follows GPS fixes and the device heading. It keeps trail distance and elapsed
 * time in SQLite tables.
 */
public class TrailII extends AppCompatActivity implements OnMapReadyCallback, LocationListener, SensorEventListener, GoogleMap.b_2, GoogleMap.g_2,
		GoogleMap.f_2, GoogleMap.h, FontSizeSlider.OnArrowVisibilityListener, FontSizeSlider.OnLayoutRefreshListener,
		TrailDialogListener, f_2 {

	public Sensor accelerometer;
	public Sensor magnetometer;
	private Sensor orientationSensor;
	public SensorManager sensorManager;
	private LocationManager locationManager;
	private String coordinateFormat = "degrees";
	private GoogleMap googleMap;
	public boolean autoCenter = true;
	/**
	 * headings[1] is the current heading and headings[0] the previous one. The rotation-vector
	 * path stores degrees here, while the accelerometer/magnetometer path stores radians.
	 */
	public Float[] headings = new Float[2];
	private double lastLat = 999;
	private double lastLng = 999;
	private boolean sensorsRegistered = false;
	private float[] orientationBuffer = new float[5];
	public double closestDistance = 999;
	public double closestBearing = 999;
	public double altitude = -999;
	public float[] accelerometerValues;
	public float[] magnetometerValues;
	public GeomagneticField geomagneticField;
	private MapView mapView;
	public String headingMode = "trueheading";
	public float declination = 0;
	public boolean declinationReady = false;
	private boolean autoCenterOn = false;
	private ArrayList<h> markers;
	private MarkersTask callback;
	private CompassArrowView compassArrowView;
	private boolean hideZoomButtons = false;
	private String unitSystem = "U.S.";
	private int unitIndex = 0;
	private int mapOrientation = 0;
	private Display display;
	private Location lastLocation;
	private int toolSet = 0;
	private long lastUpdateTime = 0;
	private LinearCompassView linearCompass;
	public SQLiteDatabase database;
	private boolean magneticMapControl = false;
	private long lastUpdateTime2 = 0;
	private SharedPreferences preferences;
	@TargetApi(24)
	private NmeaAltitudeListener nmeaListener24;
	private LegacyNmeaListener legacyNmeaListener;
	private LoadTrailsTask multiPathTask;
	private TrailListDialog distanceTask;
	private ArrayList<Marker> markers2;
	public String tableName;
	private LatLng centerLatLng;
	public double totalDistance;
	public String extrasTableName;
	public String lastTrailName;
	public int elapsedSeconds;
	public int elapsedMinutes;
	public int elapsedHours;
	public ElapsedTimer timer;
	private String waypointName = "";
	public double currentLat = 999;
	public double currentLng = 999;
	private ArrayList<String> addedTrails;
	public double lastDistance = 999;
	public double gapBearing = 999;
	public boolean mayResumeRecording = false;
	public String noTrailCode = "NoTrail_code_3763";
	private AlphaAnimation alphaAnimation;
	public String trailNameFromExtras;
	public boolean hasAltitude = true;
	public LatLng highestPoint;
	private double lastZoomLevel;
	public TextView detailText;
	private TextView infoText;
	private TextView distanceText;
	private View northIndicator;
	private float compassRotation;
	private ViewAnimationRunnable viewAnimationRunnable;
	private int pointCount;
	private boolean waypointPictureTaken;
	private String photoPath;
	private boolean isMultiPath;

	// Counts the elapsed trail time once per second.
	private static class ElapsedTimer extends CountDownTimer {
		/**
		 * A weak reference keeps the timer from holding a finished activity in memory. Once the
		 * activity is collected, ticks do nothing.
		 */
		public WeakReference<TrailII> activityReference;

		public ElapsedTimer(long millisInFuture, long countDownInterval, TrailII activity) {
			super(millisInFuture, countDownInterval);
			activityReference = new WeakReference<>(activity);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			TrailII activity = activityReference.get();
			if (activity == null) {
				return;
			}
			// Seconds run 0–59 and minutes roll into hours at 60, so 0:59:59 becomes 1:00:00.
			if (activity.elapsedSeconds < 59) {
				activity.elapsedSeconds++;
			}
			else {
				activity.elapsedSeconds = 0;
				activity.elapsedMinutes++;
			}
			if (activity.elapsedMinutes == 60) {
				activity.elapsedMinutes = 0;
				activity.elapsedHours++;
			}
			activity.updateElapsedTimeDisplay();
		}

		@Override
		public void onFinish() {}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		try {
			// Uses the "gps" provider with 0 ms and 0 m limits, so every fix is delivered. A
			// missing permission also skips the NMEA registration.
			locationManager.requestLocationUpdates("gps", 0, 0, this);
			// API 24 and later take the newer listener type. Older versions have the
			// GpsStatus.NmeaListener overload looked up by reflection. If that lookup fails, NMEA
			// messages are simply not received.
			if (Build.VERSION.SDK_INT >= 24) {
				locationManager.addNmeaListener(nmeaListener24);
			}
			else {
				try {
					Class<?>[] paramsui = new Class<?>[] {GpsStatus.NmeaListener.class};
					Method addNmeaListener;
					addNmeaListener = LocationManager.class.getMethod("addNmeaListener", paramsui);
					addNmeaListener.invoke(locationManager, legacyNmeaListener);
				} catch (Exception e) {
					//nothing to do if reflection doesn't work.
				}
			}
		} catch (SecurityException e) {
			// location permission not granted
		}

		// "S.I." maps to 0, "U.S." to 1, and any other stored value to 2.
		unitSystem = preferences.getString("unit_pref", "U.S.");
		if (unitSystem.equals("S.I."))  {
			unitIndex = 0;
		}
		else if (unitSystem.equals("U.S.")){
			unitIndex = 1;

		}
		else {
			unitIndex = 2;
		}

		preferences.getBoolean("n_s_pref", false);
		coordinateFormat = preferences.getString("coordinate_pref", "degrees");
		hideZoomButtons = preferences.getBoolean("hide_zoom_buttons", false);
		if (hideZoomButtons) {
			findViewById(R.id.zoom_holder).setVisibility(View.GONE);
		}
		mapOrientation = preferences.getInt("map_orientation", 0);
		toolSet = preferences.getInt("tool_set", 0);
		if (toolSet == 1) {
			findViewById(R.id.reticule).setVisibility(View.VISIBLE);
			distanceText.setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
			distanceText.setVisibility(View.INVISIBLE);
		}
		autoCenter = preferences.getBoolean("marker_animation_pref", true);
		if (compassArrowView != null) {
			compassArrowView.pulseEnabled = autoCenter;
		}

		// Reset the map's camera heading
		if (googleMap != null) {
			// The map starts north-up on every resume. In heading-up mode the sensor callbacks
			// turn it again.
			CameraPosition.Builder cameraBuilder = new CameraPosition.Builder(googleMap.getCameraPosition());
			cameraBuilder.bearing(0);
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
		}


		boolean secondarySensorResult = false;
		magneticMapControl = preferences.getBoolean("magnetic_map_control", false);

		if (magneticMapControl) {
			if (orientationSensor != null) {
				// The rotation vector sensor is tried first at game rate. The accelerometer and
				// magnetometer are registered at UI rate only if that fails, and only the
				// magnetometer's result is kept.
				sensorsRegistered = sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
			}

			if (!sensorsRegistered) {
				sensorManager.registerListener(this, accelerometer,
						SensorManager.SENSOR_DELAY_UI);
				secondarySensorResult = sensorManager.registerListener(this, magnetometer,
						SensorManager.SENSOR_DELAY_UI);
			}
		}

		// If primary and secondary sensors are out, or map is not set to correct them, kill automatic correction.
		if (!(sensorsRegistered || secondarySensorResult) || !magneticMapControl) {
			magneticMapControl = false;
		}

		// Replays the last known fix so the views update without waiting for the next GPS fix.
		if (lastLocation != null) {
			onLocationChanged(lastLocation);
		}

		// 999999999 ms is about 277.8 hours (≈11.6 days) of one-second ticks. onFinish does
		// nothing, so counting stops after that.
		timer = new ElapsedTimer(999999999, 1000, this);
		timer.start();

		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}
		// The tables are created if absent so the queries below do not fail on first run.
		database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
		database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");

		final Cursor cursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
		// Only the first row is read, and an empty table leaves the fields as they are. Lat and
		// Lng are copied only while lastDistance or gapBearing still holds the 999 placeholder.
		if (cursor.moveToFirst()) {
			totalDistance = cursor.getDouble(cursor.getColumnIndex("TotalDistance"));
			if (lastDistance == 999 || gapBearing == 999) {
				lastDistance = cursor.getDouble(cursor.getColumnIndex("Lat"));
				gapBearing = cursor.getDouble(cursor.getColumnIndex("Lng"));
				currentLat = lastDistance;
				currentLng = gapBearing;
			}
		}
		cursor.close();

		final Cursor cursor2 = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
		if (cursor2.moveToFirst()) {
			// The restored counters are in place before the first tick, because onTick is
			// delivered on the main looper only after onResume returns.
			elapsedSeconds = cursor2.getInt(cursor2.getColumnIndex("SECONDS"));
			elapsedMinutes = cursor2.getInt(cursor2.getColumnIndex("MINUTES"));
			elapsedHours = cursor2.getInt(cursor2.getColumnIndex("HOURS"));
		}
		cursor2.close();

		handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

		if (!magneticMapControl) {
			fadeOverlays(false, false, 1500);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mapView != null) {
			mapView.onSaveInstanceState(savedInstanceState);
		}
		// Camera state and tableName are saved only when the map exists.
		if (googleMap != null) {
			savedInstanceState.putFloat("zoom_level", googleMap.getCameraPosition().zoom);
			savedInstanceState.putDouble("lastCenterLat", googleMap.getCameraPosition().target.latitude);
			savedInstanceState.putDouble("lastCenterLon", googleMap.getCameraPosition().target.longitude);
			savedInstanceState.putString("tableName", tableName);
		}

		savedInstanceState.putBoolean("autoCenterOn", autoCenterOn);
		savedInstanceState.putString("nameOfTrailTableInProgress", noTrailCode);
		savedInstanceState.putBoolean("mayResumeRecordingWithoutExiting", mayResumeRecording);
		savedInstanceState.putString("tableNameFromExtras", extrasTableName);
		savedInstanceState.putString("trailNameFromExtras", trailNameFromExtras);
		savedInstanceState.putString("waypointName", waypointName);
		savedInstanceState.putBoolean("waypointPictureTaken", waypointPictureTaken);
		savedInstanceState.putString("pathToPictureFile", photoPath);
		savedInstanceState.putDouble("rawLat", lastLat);
		savedInstanceState.putDouble("rawLng", lastLng);
		// Reads the show/hide state from the tag set in showHideMarkers.
		boolean isShowing = ((String) findViewById(R.id.show_hide_markers_button).getTag()).equals("showing");
		savedInstanceState.putBoolean("showMarkers", isShowing);
		if (addedTrails != null) {
			savedInstanceState.putStringArrayList("addedTrails", addedTrails);
		}
	}

	/**
	 * Turns the compass views, and in heading-up mode the map camera, to follow the device's heading.
	 * Uses the rotation vector sensor when it is registered, else accelerometer and magnetometer.
	 *
	 * @param event
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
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
		compassArrowView.followsGpsBearing = false;
		long elapsedRealtime = SystemClock.elapsedRealtime();

		// The 999 and -999 values mean "not known yet". Once declinationReady is set, this block
		// is skipped. closestDistance and closestBearing fill the latitude and longitude
		// arguments, and the declination is rounded to whole degrees.
		if (closestDistance != 999 && closestBearing != 999 && altitude != -999 && !declinationReady) {
			geomagneticField = new GeomagneticField(
					(float) closestDistance, (float) closestBearing, (float) altitude, new Date().getTime());
			declination = Math.round(geomagneticField.getDeclination());
			declinationReady = true;
		}

		// The rotation vector sensor takes precedence and this branch returns early. The
		// accelerometer/magnetometer code below runs only when that sensor is missing or was not
		// registered.
		if (orientationSensor != null && sensorsRegistered) {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// Events from any other sensor reuse the last stored rotation vector.
				orientationBuffer = event.values.clone();
			}
			if (orientationBuffer != null) {
				// These are 4x4 matrices here and 3x3 in the fallback path; both sizes are
				// accepted by the SensorManager helpers.
				float[] remappedMatrix = new float[16];
				float[] rotationMatrix = new float[16];
				float[] orientation = new float[3];
				SensorManager.getRotationMatrixFromVector(rotationMatrix, orientationBuffer);
				// Remaps the axes for the current screen rotation so the azimuth is measured from
				// the top of the screen, not the device's natural orientation.
				switch (display.getRotation()) {
				case Surface.ROTATION_0:
					remappedMatrix = rotationMatrix.clone();
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
					break;
				}
				SensorManager.getOrientation(remappedMatrix, orientation);
				// getOrientation gives azimuth in radians from -π to π, and 57.29578 is degrees
				// per radian. Negative values are shifted by 360 into 0–360; for example -0.5 rad
				// becomes 360 - 28.65 = 331.35°.
				float azimuth = orientation[0] >= 0.0F ? orientation[0] * 57.29578F : 360.0F + orientation[0] * 57.29578F;
				headings[1] = azimuth;

				// Until the geomagnetic field is computed, declination stays 0, so the "true"
				// heading equals the magnetic one.
				boolean useTrueHeading = headingMode.equals("trueheading") && closestDistance != 999;
				float heading = useTrueHeading ? headings[1] + declination : headings[1];

				if (mapOrientation == 0) {
					compassArrowView.setHeading(heading);
					linearCompass.setHeading(heading, 0);
				}
				else {
					compassArrowView.setHeading(0.0F);
					if (googleMap != null) {
						// Camera bearing changes are throttled to one every 1500 ms of
						// elapsedRealtime. Any running camera animation is stopped before the new
						// one starts.
						if (elapsedRealtime - lastUpdateTime > 1500) {
							CameraPosition.Builder cameraBuilder = new CameraPosition.Builder(googleMap.getCameraPosition());
							cameraBuilder.bearing(heading);
							if (autoCenterOn && centerLatLng != null) {
								cameraBuilder.target(centerLatLng);
							}
							googleMap.stopAnimation();
							googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
							lastUpdateTime = elapsedRealtime;
						}
						linearCompass.setHeading(heading, 0);
						if (northIndicator != null) {
							// The indicator turns opposite to the map so it keeps pointing north.
							// A heading of 30° rotates it by -30°.
							float rotation = heading * -1.0F;
							northIndicator.setRotation(rotation);
							compassRotation = rotation;
						}
					}
				}
				headings[0] = headings[1];
			}
			return;
		}

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The values are cloned because the framework may reuse the event's array.
			accelerometerValues = lowPass(event.values.clone(), accelerometerValues);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetometerValues = lowPass(event.values.clone(), magnetometerValues);
		}
		if (accelerometerValues != null && magnetometerValues != null) {
			float[] rotationMatrix = new float[9];
			float[] inclinationMatrix = new float[9];
			float[] remappedMatrix = new float[9];
			// getRotationMatrix returns false when the readings cannot produce a valid matrix, for
			// example in free fall. No update is made then.
			if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues)) {
				switch (display.getRotation()) {
				case Surface.ROTATION_0:
					remappedMatrix = rotationMatrix.clone();
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
					break;
				}
				float[] orientation = new float[3];
				SensorManager.getOrientation(remappedMatrix, orientation);
				headings[1] = orientation[0];
				// Same range fix as the rotation-vector path, but in radians. A negative azimuth
				// gets 2π added before the degree conversion below.
				if (headings[1] < 0.0F) {
					headings[1] = (float) (headings[1] + Math.PI * 2);
				}

				boolean useTrueHeading = headingMode.equals("trueheading") && closestDistance != 999;
				float heading = useTrueHeading
						? (float) (headings[1] * 180.0F / Math.PI + declination)
						: (float) (headings[1] * 180.0F / Math.PI);

				if (mapOrientation == 0) {
					compassArrowView.setHeading(heading);
					linearCompass.setHeading(heading, 0);
					if (northIndicator != null) {
						northIndicator.clearAnimation();
						northIndicator.setRotation(0.0F);
						compassRotation = 0.0F;
					}
				}
				else {
					compassArrowView.setHeading(0.0F);
					if (googleMap != null) {
						if (elapsedRealtime - lastUpdateTime > 1500) {
							CameraPosition.Builder cameraBuilder = new CameraPosition.Builder(googleMap.getCameraPosition());
							cameraBuilder.bearing(heading);
							googleMap.stopAnimation();
							googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
							lastUpdateTime = elapsedRealtime;
						}
						linearCompass.setHeading(heading, 0);
						if (northIndicator != null) {
							float rotation = heading * -1.0F;
							northIndicator.setRotation(rotation);
							compassRotation = rotation;
						}
					}
				}
				headings[0] = headings[1];
			}
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}

	public void showHideMarkers(View view) {
		if (markers2 == null || googleMap == null) {
			return;
		}
		
		// The button tag holds the state as "showing" or "hiding". Hiding removes every marker
		// from the map and empties the list.
		if (((String) view.getTag()).equals("showing")) {
			if (markers2.size() > 0) {
				for (Marker marker : markers2) {
					marker.remove();
				}	
			}
			markers2.clear();
			view.setTag("hiding");
		}
		else {
			// Any running MarkersTask is cancelled before a new one starts, so two loads do not
			// overlap.
			AsyncTask<Void, Integer, MarkerItem[]> callback2 = callback;
			if (callback2 != null) {
				callback2.cancel(true);
			}
			callback = new MarkersTask(this);
			callback.execute();
			view.setTag("showing");
		}
	}

	/**
	 * Opens the dialog for showing and hiding trails on the map.
	 * 
	 * @param view
	 */
	public void showHideTrails(View view) {
		if (googleMap == null) {
			return;
		}

		if (distanceTask != null) {
			// The previous dialog is flagged cancelled before a new one replaces it. The dismiss
			// listener clears the reference.
			distanceTask.cancelled = true;
		}

		distanceTask = new TrailListDialog(this, googleMap, markers);
		distanceTask.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				distanceTask = null;
			}
		});
		distanceTask.show();
	}

	/**
	 * A function to display mini-dialogs that tell the user what he is looking at.  
	 * This function examines the id of the view that called it, displays a text word
	 * or phrase that describes the function of the button, then assigns a gravity to 
	 * to the Toast so it displays next to the button.    
	 * 
	 * @param view
	 */
	public void showInfoToast(View view) {

		int horizontalOffset = DisplayUtils.dpToPx(32, this);
		// Toasts sit 4 dp below the top of the map holder. The north indicator toast is centred
		// with no horizontal offset.
		int vertOffset = findViewById(R.id.map_holder).getTop() + DisplayUtils.dpToPx(4, this);
		int gravity = 0;
		String text = "";
		Toast toast;
		Resources resources = getResources();

		switch (view.getId()) {
		case R.id.north_indicator:
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			horizontalOffset = 0;
			text = resources.getString(R.string.map_orientation).toUpperCase();
			break;
		case R.id.linear_compass_bevel:
			// No toast is shown while the linear compass is not drawing.
			if (!linearCompass.drawingEnabled) {
				return;
			}
			gravity = Gravity.TOP | Gravity.LEFT;
			text = resources.getString(R.string.direction_of_travel).toUpperCase();
			break;
		}

		toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(gravity, horizontalOffset, vertOffset);
		toast.show();
	}

	/**
	 * Creates a round image of black, yellow and red concentric circles.
	 * @return
	 */
	private Bitmap createCompassBitmap() {
		// If dpToPx gives 68 px, the radii are 34 (black), 68/1.5/2 ≈ 22.7 (yellow) and 68/3/2 =
		// 11 (red, integer division).
		int sizeInDp = 34;
		int sizeInPx = DisplayUtils.dpToPx(sizeInDp, this);
		Bitmap bitmap = Bitmap.createBitmap(sizeInPx, sizeInPx, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAlpha(255);
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(sizeInPx / 2, sizeInPx / 2, sizeInPx / 2, paint);
		paint.setColor(Color.YELLOW);
		canvas.drawCircle(sizeInPx / 2, sizeInPx / 2, (sizeInPx / 1.5f) / 2, paint);
		paint.setColor(Color.RED);
		canvas.drawCircle(sizeInPx / 2, sizeInPx / 2, sizeInPx / 3 / 2, paint);
		return bitmap;
	}

	private void restartTrailTask() {
		// Any earlier load is cancelled so only one LoadTrailsTask runs at a time.
		if (multiPathTask != null) {
			multiPathTask.cancel(true);
		}
		multiPathTask = new LoadTrailsTask(this);
		multiPathTask.execute();
	}
	
}
