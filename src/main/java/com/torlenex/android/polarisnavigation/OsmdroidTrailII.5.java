package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.maps.tiles.p;

import g.d.e.d_2;
import g.d.f.f_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.g_2;

public class OsmdroidTrailII extends AppCompatActivity implements d_2, MapViewListener, SensorEventListener, FontSizeDialog.FontSizeListener, b.c.a.b.a_2, p {

	// 999 marks a position that is not known yet
	private double latitude = 999.0;
	private double longitude = 999.0;
	private float[] accelValues;
	private float[] magValues;
	private TrailMarkerOverlay bubbleOverlay;
	private g.d.a.b_2 mapController;
	private MapView mapView;
	private Sensor rotationSensor;
	private LocationManager locationManager;
	private GpsLocationListener locationListener;
	private f_2 mapCenter;
	private f_2 currentPoint;
	private CompassArrowView arrowOverlay;
	private TextView distanceReport;
	private TextView totalDistanceView;
	private NumberFormat distanceFormat;
	private double lastSegmentDistance;
	private LinearCompassView compassView;
	private Handler handler;
	private Runnable updateRunnable;
	private View arrowView;
	private String unitSystem = "U.S.";
	private boolean sensorsReady = false;
	/**
	 * Index 0 holds the previous azimuth and index 1 the newest. The unit depends on the sensor
	 * path: degrees for the rotation vector, radians for accelerometer plus magnetometer.
	 */
	private Float[] azimuthHistory = new Float[2];
	private boolean isTracking = false;
	private float[] rotationVector = new float[5];
	private Display display;
	private String headingMode = "trueheading";
	private GeomagneticField geomagneticField;
	private float compassAzimuth = 0.0F;
	private boolean compassReady = false;
	private boolean layoutReady = false;
	/**
	 * -999 means no altitude yet. Declination is not computed until it changes.
	 */
	private int altitude = -999;
	private int mapOrientation = 0;
	private long lastAnimationTime;
	private float currentRotation = 0.0F;
	private double distanceTraveled = 0.0;
	private f_2 previousPoint = null;
	private double totalDistance = 0.0;
	private ArrayList<g_2> markerList;
	private MarkerLoadTask backgroundTask;
	private TrailLoadTask thirdBackgroundTask;
	private AddTrailDialog2 backgroundCancelFlag;
	private Drawable locationIcon;
	private AlphaAnimation fadeOutAnimation;
	private AlphaAnimation creditsFadeIn;


	private void updateDistanceView() {
		if (mapView == null) return;
		// Requires currentPoint to be set whenever latitude and longitude have left the 999
		// sentinel.
		if (latitude != 999 && longitude != 999) {
			mapCenter = (f_2) mapView.getMapCenter();
			double lat1 = currentPoint.e();
			double lng1 = currentPoint.f();
			double lat2 = mapCenter.e();
			double lng2 = mapCenter.f();
			double d = GeoMath.distanceMeters(lat1, lng1, lat2, lng2);
			double b = GeoMath.bearingDegrees(lat1, lng1, lat2, lng2);
			// The bearing is shown in whole degrees, so 87.6 becomes "88°".
			b = Math.round(b);
			String bearingString = (int) b + "\u00B0";
			String distanceString;
			// "S.I." gives kilometers and "U.S." gives statute miles. Any other value falls
			// through to nautical miles, labelled "M".
			if (unitSystem.equals("S.I.")) {
				d = DisplayUtils.metersToKilometers(d);
				distanceString = distanceFormat.format(d) + " km";
			} else if (unitSystem.equals("U.S.")) {
				d = DisplayUtils.metersToMiles(d);
				distanceString = distanceFormat.format(d) + " mi";
			} else {
				d = DisplayUtils.metersToNauticalMiles(d);
				distanceString = distanceFormat.format(d) + " M";
			}
			distanceString = distanceString + "\n" + bearingString;
			distanceReport.setText(distanceString);
		}
	}

	private void updateTotalDistanceView() {
		if (totalDistanceView == null) return;
		// Uses the same unit mapping as updateDistanceView.
		String totalString = unitSystem.equals("U.S.") ? DisplayUtils.formatMiles(totalDistance) + " mi"
				: unitSystem.equals("S.I.") ? DisplayUtils.formatKilometers(totalDistance) + " km"
				: DisplayUtils.formatNauticalMiles(totalDistance) + " M";
		totalDistanceView.setText(totalString);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mapView == null) return;
		if (compassView == null) return;
		// Sensor events are ignored until sensorsReady is set, even with the views in place.
		if (!sensorsReady) return;
		if (arrowOverlay != null) {
			arrowOverlay.settled = false;
		}
		final long now = SystemClock.elapsedRealtime();
		// the declination is computed once, as soon as position and altitude are known
		if (latitude != 999 && longitude != 999 && altitude != -999 && !compassReady) {
			long millis = new Date().getTime();
			geomagneticField = new GeomagneticField((float) latitude, (float) longitude, altitude, millis);
			// The declination is rounded to whole degrees before being added to headings.
			compassAzimuth = Math.round(geomagneticField.getDeclination());
			compassReady = true;
		}
		if (rotationSensor != null && isTracking) {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// Copied because the framework may reuse the event's values array after this
				// callback returns.
				rotationVector = event.values.clone();
			}
			if (rotationVector == null) return;
			final float[] RM = new float[16];
			final float[] R = new float[16];
			final float[] values = new float[3];
			SensorManager.getRotationMatrixFromVector(RM, rotationVector);
			// Remaps the device axes to the current screen rotation so the azimuth refers to the
			// top edge of the screen as displayed.
			switch (display.getRotation()) {
				case Surface.ROTATION_0:
					System.arraycopy(RM, 0, R, 0, R.length);
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(RM,
							SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
							R);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(RM,
							SensorManager.AXIS_MINUS_X,
							SensorManager.AXIS_MINUS_Y,
							R);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(RM,
							SensorManager.AXIS_MINUS_Y,
							SensorManager.AXIS_X,
							R);
					break;
			}
			SensorManager.getOrientation(R, values);
			// getOrientation gives the azimuth in radians from -π to π. 57.29578 is degrees per
			// radian, and adding 360 to negatives gives 0 to 360. For example, -0.5 rad is -28.6°,
			// which becomes 331.4°.
			if(values[0] < 0) {
				azimuthHistory[1] = (57.29578F * values[0]) + 360f;
			}
			else {
				azimuthHistory[1] = 57.29578F * values[0];
			}
			if (mapOrientation == 0) {
				// True heading adds the declination and is used only once a position is known.
				// Until then the magnetic heading is shown even in "trueheading" mode.
				if (headingMode.equals("trueheading") && latitude != 999) {
					if (headingMode.equals("trueheading") && latitude != 999) {
						float rotateMe = azimuthHistory[1] + compassAzimuth;
						if (arrowOverlay != null) arrowOverlay.setAzimuth(rotateMe);
						compassView.setHeading(rotateMe, 0);
					}
				}
				else {
					float rotateMe = azimuthHistory[1];
					if (arrowOverlay != null) arrowOverlay.setAzimuth(rotateMe);
					compassView.setHeading(rotateMe, 0);
				}
			} else {
				// When the map itself rotates, the arrow overlay stays at 0 so the heading is not
				// applied twice.
				if (arrowOverlay != null) arrowOverlay.setAzimuth(0);
				if (mapView != null) {
					if (headingMode.equals("trueheading") && latitude != 999) {
						if (headingMode.equals("trueheading") && latitude != 999) {
							float azimuth = azimuthHistory[1] + compassAzimuth;
							// The map rotation animates at most once every 1500 ms, and each run
							// takes 500 ms. The compass strip and arrow still follow every sensor
							// event.
							if (now - lastAnimationTime > 1500) {
								Animation animation = new MapRotateAnimation(mapView, azimuth * -1.0f);
								// Keeps the map at the rotated angle after the animation ends
								// instead of snapping back.
								animation.setFillAfter(true);
								animation.setDuration(500);
								animation.setInterpolator(new LinearInterpolator());
								mapView.startAnimation(animation);
								lastAnimationTime = now;
							}
							compassView.setHeading(azimuth, 0);
							if (arrowView != null) {
								arrowView.setRotation(azimuth * -1.0f);
								currentRotation = azimuth * -1.0f;
							}
						}
					}
					else {
						float azimuth = azimuthHistory[1];
						if (now - lastAnimationTime > 1500) {
							mapView.getController().a(false);
							Animation animation = new MapRotateAnimation(mapView, azimuth * -1.0f);
							animation.setFillAfter(true);
							animation.setDuration(500);
							animation.setInterpolator(new LinearInterpolator());
							mapView.startAnimation(animation);
							lastAnimationTime = now;
						}
						if (arrowView != null) {
							arrowView.setRotation(azimuth * -1.0f);
							currentRotation = azimuth * -1.0f;
						}
						compassView.setHeading(azimuth, 0);
					}
				}
			}
			azimuthHistory[0] = azimuthHistory[1];
		} else {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accelValues = lowPassFilter(event.values.clone(), accelValues);
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magValues = lowPassFilter(event.values.clone(), magValues);
			}
			// A matrix needs both smoothed vectors, so nothing happens until each sensor has
			// reported once.
			if (accelValues == null || magValues == null) return;
			final float[] R = new float[9];
			final float[] I = new float[9];
			float[] R2 = new float[9];
			// Returns false when the readings cannot give a valid matrix, such as near free fall.
			// That event then changes no heading.
			if (SensorManager.getRotationMatrix(R, I, accelValues, magValues)) {
				switch (display.getRotation()) {
					case Surface.ROTATION_0:
						R2 = R.clone();
						break;
					case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
								R2);
						break;
					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_MINUS_X,
								SensorManager.AXIS_MINUS_Y,
								R2);
						break;
					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(R,
								SensorManager.AXIS_MINUS_Y,
								SensorManager.AXIS_X,
								R2);
						break;
				}
				float R3[] = new float[3];
				SensorManager.getOrientation(R2, R3);
				// Unlike the rotation-vector branch, azimuthHistory here holds radians, wrapped
				// into 0 to 2π. For example, -1.0 becomes 5.28, which is 302.7° after the 180/π
				// conversion below.
				azimuthHistory[1] = R3[0];
				if (azimuthHistory[1] < 0) {
					float holder = (float) (2 * Math.PI + azimuthHistory[1]);
					azimuthHistory[1] = holder;
				}
				if (mapOrientation == 0) {
					if (headingMode.equals("trueheading") && latitude != 999) {
						if (headingMode.equals("trueheading") && latitude != 999) {
							float rotateMe = (float) (azimuthHistory[1] * 180 / Math.PI + compassAzimuth);
							if (arrowOverlay != null) arrowOverlay.setAzimuth(rotateMe);
							compassView.setHeading(rotateMe, 0);
						}
					}
					else {
						float rotateMe = (float) (azimuthHistory[1] * 180 / Math.PI);
						if (arrowOverlay != null) arrowOverlay.setAzimuth(rotateMe);
						compassView.setHeading(rotateMe, 0);
					}
				} else {
					if (arrowOverlay != null) arrowOverlay.setAzimuth(0);
					if (mapView != null) {
						if (headingMode.equals("trueheading") && latitude != 999) {
							if (headingMode.equals("trueheading") && latitude != 999) {
								float azimuth = (float) (azimuthHistory[1] * 180 / Math.PI + compassAzimuth);
								if (now - lastAnimationTime > 1500) {
									Animation animation = new MapRotateAnimation(mapView, azimuth * -1.0f);
									animation.setFillAfter(true);
									animation.setDuration(500);
									animation.setInterpolator(new LinearInterpolator());
									mapView.startAnimation(animation);
									lastAnimationTime = now;
								}
								compassView.setHeading(azimuth, 0);
								if (arrowView != null) {
									arrowView.setRotation(azimuth * -1.0f);
									currentRotation = azimuth * -1.0f;
								}
							}
						}
						else {
							float azimuth = (float) (azimuthHistory[1] * 180 / Math.PI);
							if (now - lastAnimationTime > 1500) {
								mapView.getController().a(false);
								Animation animation = new MapRotateAnimation(mapView, azimuth * -1.0f);
								animation.setFillAfter(true);
								animation.setDuration(500);
								animation.setInterpolator(new LinearInterpolator());
								mapView.startAnimation(animation);
								lastAnimationTime = now;
							}
							if (arrowView != null) {
								arrowView.setRotation(azimuth * -1.0f);
								currentRotation = azimuth * -1.0f;
							}
							compassView.setHeading(azimuth, 0);
						}
					}
				}
				azimuthHistory[0] = azimuthHistory[1];
			}
		}
	}

	// Reads the altitude (field 9) from GGA sentences
	@TargetApi(24)
	private static class GgaAltitudeListener implements OnNmeaMessageListener {
		/**
		 * Held weakly so the registered listener does not keep a finished activity alive.
		 */
		WeakReference<OsmdroidTrailII> activity;

		public GgaAltitudeListener(OsmdroidTrailII activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public void onNmeaMessage(String nmea, long timestamp) {
			OsmdroidTrailII reference = activity.get();
			if (reference == null) return;
			// Accepts GPS-only ($GPGGA) and multi-constellation ($GNGGA) fix sentences. In GGA,
			// comma field 9 is the antenna altitude above mean sea level in meters.
			if((nmea.contains("$GPGGA") || nmea.contains("$GNGGA"))) {
				String[] items = nmea.split(",");
				// Sentences with fewer than ten fields carry no altitude and are ignored.
				if (items.length < 10) return;
				String altitudeToken = items[9];
				try {
					// An empty or malformed altitude throws and is dropped. altitudeFixed is then
					// left unchanged and the previous altitude2 is kept.
					reference.altitude2 = Double.parseDouble(altitudeToken);
					reference.altitudeFixed = true;
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	// Reads the altitude (field 9) from GGA sentences on older platforms
	private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
		WeakReference<OsmdroidTrailII> activity;

		public LegacyNmeaListener(OsmdroidTrailII activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			OsmdroidTrailII reference = activity.get();
			if (reference == null) return;
			if((nmea.contains("$GPGGA") || nmea.contains("$GNGGA"))) {
				String[] items = nmea.split(",");
				if (items.length < 10) return;
				String altitudeToken = items[9];
				try {
					reference.altitude2 = Double.parseDouble(altitudeToken);
					reference.altitudeFixed = true;
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// On screens larger than LARGE, the configuration reports LARGE only while super builds
		// the menu, and the true value is restored right after.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	public void showHideMarkers(View v) {
		if (markerList == null || mapView == null) return;
		// The view's tag must be the String "showing" or "hiding". A null tag throws here.
		if (((String) v.getTag()).equals("showing")) {
			if (markerList.size() > 0) {
				for (g_2 marker : markerList) {
					marker.a(false);
					marker.d().a();
				}
				mapView.invalidate();
			}
			v.setTag("hiding");
		} else {
			if (markerList.size() > 0) {
				for (g_2 marker : markerList) {
					marker.a(true);
				}
				mapView.invalidate();
			} else {
				if (backgroundTask != null) backgroundTask.cancel(true);
				backgroundTask = new MarkerLoadTask(this);
				backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			v.setTag("showing");
		}
	}

	public void showHideTrails(View view) {
		if (mapView == null) return;
		// The previous trail dialog is flagged cancelled before being replaced. Dismissal clears
		// the field so a stale dialog is not flagged later.
		if (backgroundCancelFlag != null) backgroundCancelFlag.cancelled = true;
		backgroundCancelFlag = new AddTrailDialog2(this, mapView);
		backgroundCancelFlag.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				backgroundCancelFlag = null;
			}
		});
		backgroundCancelFlag.show();
	}

	public void showInfoToast(View v) {
		int horizontalOffset = DisplayUtils.dpToPx(32.0F, this);
		int verticalOffset = findViewById(R.id.map_container).getTop() + DisplayUtils.dpToPx(4.0F, this);
		int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		String text;
		switch (v.getId()) {
			case R.id.linear_compass_bevel:
				// This hint only appears while the compass strip shows direction of travel.
				if (!compassView.showsTravelDirection) return;
				text = getString(R.string.direction_of_travel).toUpperCase();
				gravity = Gravity.TOP | Gravity.LEFT;
				break;
			case R.id.my_cooridnates:
				text = getString(R.string.your_current_position).toUpperCase();
				verticalOffset = DisplayUtils.dpToPx(40.0F, this);
				horizontalOffset = 0;
				break;
			case R.id.north_indicator:
				text = getString(R.string.map_orientation).toUpperCase();
				horizontalOffset = 0;
				break;
			default:
				// An unknown view shows an empty toast with gravity 0.
				text = "";
				gravity = 0;
				break;
		}
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(gravity, horizontalOffset, verticalOffset);
		toast.show();
	}

	public void zoomIn(View v) {
		if (mapView == null) return;
		mapView.getController().Q();
	}

	public void zoomOut(View v) {
		if (mapView == null) return;
		mapView.getController().M();
	}

	private Drawable createLocationIcon() {
		int diameter = DisplayUtils.dpToPx(20.0F, this);
		Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint yellow = new Paint();
		yellow.setAntiAlias(true);
		yellow.setColor(Color.YELLOW);
		yellow.setAlpha(255);

		Paint blue = new Paint();
		blue.setAntiAlias(true);
		blue.setColor(Color.BLUE);
		blue.setAlpha(255);

		// A yellow disc of radius diameter/2 sits under a blue one of diameter/2.4, leaving a
		// yellow rim. For example, at 40 px the radii are 20 and about 16.7, so the rim is about
		// 3.3 px.
		int half = diameter / 2;
		canvas.drawCircle(half, half, half, yellow);

		float radius = diameter / 2.4f;
		canvas.drawCircle(half, half, radius, blue);

		return new BitmapDrawable(getResources(), bitmap);
	}

	private void updateMarkerPositions() {
		if (markerList != null && markerList.size() != 0) {
			for (g_2 marker : markerList) {
				if (marker.l()) {
					marker.d().a();
					f_2 mp = marker.k();
					// The label is rebuilt from the marker's position with the current coordinate
					// format.
					marker.a(formatCoordinates(mp.e(), mp.f()));
					marker.n();
				}
			}
		}
	}

	private void showOffMapDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.current_position);
		builder.setMessage(R.string.position_not_on_this_map);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void startTrailLoad() {
		// Only one trail load runs at a time, and a new request cancels the running one.
		if (thirdBackgroundTask != null) thirdBackgroundTask.cancel(true);
		thirdBackgroundTask = new TrailLoadTask(this);
		thirdBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public boolean hasMbtilesFiles() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Any file name ending in "mbtiles"
		// counts, with or without a dot.
		if (!Environment.getExternalStorageState().equals("mounted")) return false;
		File mbtilesDir = getExternalFilesDir("mbtiles");
		if (mbtilesDir != null && mbtilesDir.exists() && mbtilesDir.list() != null
				&& mbtilesDir.list().length != 0) {
			String[] fileNames = mbtilesDir.list();
			for (String fileName : fileNames) {
				if (fileName.endsWith("mbtiles")) return true;
			}
		}
		return false;
	}

	private static class ElapsedTimer extends CountDownTimer {

		private WeakReference<OsmdroidTrailII> activityRef;

		public ElapsedTimer(long millisInFuture, long countDownInterval, OsmdroidTrailII activity) {
			super(millisInFuture, countDownInterval);
			activityRef = new WeakReference<OsmdroidTrailII>(activity);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			OsmdroidTrailII reference = activityRef.get();
			if (reference == null) return;
			// Every 60th tick advances elapsedMinutes, and 60 minutes roll over into elapsedHours.
			// The real time per minute depends on the countDownInterval passed in.
			if (reference.blinkCounter < 59) {
				reference.blinkCounter++;
			} else {
				reference.blinkCounter = 0;
				reference.elapsedMinutes++;
			}
			if (reference.elapsedMinutes == 60) {
				reference.elapsedMinutes = 0;
				reference.elapsedHours++;
			}
			reference.toggleRecordIcon();
		}

		@Override
		public void onFinish() {

		}
	}
}
