/*
 * Points an arrow at one target taken from the launching intent's extras by combining two inputs.
 * GPS fixes update the position, bearing and distance, and rotation-vector events update the
 * device azimuth; both paths end in pointArrow, which turns the arrow by the difference. onResume
 * re-reads the unit and coordinate settings and registers both listeners, and onPause removes
 * them. When targeting_pref is "radar", onResume instead hands the same target to Radar and
 * finishes without registering anything.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import geo.LatLonPoint;
import geo.OsGridReference;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;

/**
 * Pointer navigation to one target (extras lat, lng, name): an arrow that points from the GPS
 * position to the target, turned by the compass, with the distance in unit_pref and the position
 * in coordinate_pref. Its menu opens the settings and switches to Radar, as Radar does back.
 */
public class Navigate extends Activity implements SensorEventListener {

	/**
	 * The current position starts at 999, outside any real latitude or longitude, until the first
	 * fix replaces it.
	 */
	private double targetLatitude, targetLongitude, currentLatitude = 999, currentLongitude = 999;
	private String targetName, unitPref, coordinatePref;
	// Compass azimuth of the device and bearing from the position to the target, degrees from north.
	private float azimuth = 0, bearing = 0;
	private CompassArrowView arrow;
	private TextView distanceView, positionView;
	private LocationManager locationManager;
	private SensorManager sensorManager;
	/**
	 * Reused for every sensor event, so no arrays are allocated per event.
	 */
	private final float[] rotationMatrix = new float[9], orientation = new float[3];

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			currentLatitude = location.getLatitude();
			currentLongitude = location.getLongitude();
			// The bearing changes only on a fix; between fixes, sensor events turn the arrow using
			// the last bearing.
			bearing = (float) GeoMath.bearingDegrees(currentLatitude, currentLongitude, targetLatitude, targetLongitude);
			distanceView.setText(formatDistance(GeoMath.distanceMeters(currentLatitude, currentLongitude, targetLatitude, targetLongitude)));
			positionView.setText(formatPosition(currentLatitude, currentLongitude));
			pointArrow();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};

	/** True when the app with this package name is installed. */
	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The language setting is applied before setContentView inflates the layout.
		new LanguageConfigurator(this).setLanguage(prefs.getString("language_pref", "system"));
		setContentView(R.layout.navigate);

		Bundle extras = getIntent().getExtras();
		// Bundle.getDouble returns 0.0 for a missing key.
		targetLatitude = extras.getDouble("lat");
		targetLongitude = extras.getDouble("lng");
		targetName = extras.getString("name");
		((TextView) findViewById(R.id.navigate_name)).setText(targetName);

		arrow = new CompassArrowView(this);
		((FrameLayout) findViewById(R.id.arrow_holder)).addView(arrow);
		distanceView = (TextView) findViewById(R.id.navigate_distance);
		positionView = (TextView) findViewById(R.id.navigate_position);
		findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read here rather than in onCreate, so changes made in UnitsActivity apply when this
		// screen returns.
		unitPref = prefs.getString("unit_pref", "U.S.");
		coordinatePref = prefs.getString("coordinate_pref", "degrees");
		if (prefs.getString("targeting_pref", "pointer").equals("radar")) {
			switchToRadar();
			return;
		}
		findViewById(R.id.menu_button).setVisibility(prefs.getBoolean("hide_menu", false) ? View.INVISIBLE : View.VISIBLE);

		try {
			// The interval is in milliseconds, stored as a string; a minimum distance of 0
			// delivers fixes however little the position moves. A bad number or a refused request
			// falls into the empty catch, and then no fixes arrive.
			long interval = Long.parseLong(prefs.getString("gps_sampling_frequency_pref", "1000"));
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, locationListener);
		} catch (Exception e) {}
		// Without a rotation sensor the azimuth stays 0, so the arrow shows the bearing from
		// north.
		if (GridGPS.hasRotationSensor(this)) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		locationManager.removeUpdates(locationListener);
		sensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		SensorManager.getOrientation(rotationMatrix, orientation);
		// orientation[0] is the azimuth in radians, from -π to π, so the degrees can be negative.
		azimuth = (float) Math.toDegrees(orientation[0]);
		pointArrow();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/** The arrow is drawn relative to the top of the device, so the compass azimuth is taken off. */
	private void pointArrow() {
		// Java's % keeps the sign, hence the +360: bearing 30 and azimuth 350 give -320, then 40;
		// bearing 10 and azimuth -90 give 100.
		arrow.setBearing(((bearing - azimuth) % 360 + 360) % 360);
	}

	/** As Radar shows it: under 100 m in feet (U.S.) or metres, else km, mi or nautical miles (M). */
	private String formatDistance(double meters) {
		// Under 100 m, for example 50 m: U.S. shows 164 ft (50 × 3.28084), and any other unit
		// shows 50 m.
		if (meters < 100) {
			return unitPref.equals("U.S.") ? Math.round(meters * 3.28084) + " ft" : Math.round(meters) + " m";
		} else if (unitPref.equals("S.I.")) {
			// Rounding to whole metres leaves three decimals of a kilometre: 1234.4 m gives 1.234
			// km.
			return Math.round(meters) / 1000.0 + " km";
		} else if (unitPref.equals("U.S.")) {
			// meters / 1.609344 is thousandths of a mile: 1609.344 m rounds to 1000, shown as 1.0
			// mi.
			return Math.round(meters / 1.609344) / 1000.0 + " mi";
		}
		// Any other unit_pref lands here as nautical miles: 1852 m × 0.539957 rounds to 1000,
		// shown as 1.0 M.
		return Math.round(meters * 0.539957) / 1000.0 + " M";
	}

	private String formatPosition(double lat, double lng) {
		if (coordinatePref.equals("degmin")) {
			// Location.convert gives degrees and decimal minutes separated by a colon.
			return Location.convert(lat, Location.FORMAT_MINUTES) + ", " + Location.convert(lng, Location.FORMAT_MINUTES);
		} else if (coordinatePref.equals("degminsec")) {
			return Location.convert(lat, Location.FORMAT_SECONDS) + ", " + Location.convert(lng, Location.FORMAT_SECONDS);
		} else if (coordinatePref.equals("utm")) {
			return UTMCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lng)).toString();
		} else if (coordinatePref.equals("mgrs")) {
			return MGRSCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lng)).toString();
		} else if (coordinatePref.equals("osgr")) {
			// Off the British grid the position is shown in degrees.
			OsGridReference gridReference = LatLonPoint.fromWgs84(lat, lng).toOsGridReference();
			if (gridReference != null) {
				return gridReference.toString();
			}
		}
		// The default for "degrees", unknown settings and OSGR off the grid: six decimals, so
		// 51.5007291 becomes 51.500729.
		return Math.round(lat * 1e6) / 1e6 + ", " + Math.round(lng * 1e6) / 1e6;
	}

	private void switchToRadar() {
		Intent intent = new Intent(this, Radar.class);
		Bundle bundle = new Bundle();
		bundle.putDouble("lat", targetLatitude);
		bundle.putDouble("lng", targetLongitude);
		bundle.putDouble("stored_latitude", targetLatitude);
		bundle.putDouble("stored_longitude", targetLongitude);
		bundle.putString("name", targetName);
		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing removes this screen, so Back from Radar does not return to it.
		finish();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.navigate, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.show_prefs_from_navigate:
			// The new settings take effect through onResume when this screen comes back.
			startActivityForResult(new Intent(this, UnitsActivity.class), 2);
			break;
		case R.id.go_to_radar:
			// Committed before the switch, so every later start of Navigate is sent straight on to
			// Radar by onResume.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("targeting_pref", "radar").commit();
			switchToRadar();
			break;
		case R.id.upgrade_from_navigate:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator")));
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
