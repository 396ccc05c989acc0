package com.torlenex.android.polarisnavigation;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main menu: the target of the services' notifications and the screen that opens the
 * top-level screens. It asks for the permissions that the rationale announces.
 */
public class PolarisMenuScreen extends AppCompatActivity implements View.OnClickListener {

	static final String[] PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/** The newest fix of the GPS or the network received while the menu shows; null until one arrives. */
	private Location received;
	private final LocationListener fixListener = new OldMapScreenListeners.FixListener() {
		@Override
		public void onLocationChanged(Location location) {
			received = location;
		}
	};

	/** True when a service of this class is running in this app. */
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** True when photos, maps or MBTiles files are still in the old public Polaris_Navigation folders. */
	public static boolean H() {
		File old = new File(Environment.getExternalStorageDirectory(), "Polaris_Navigation");
		return new File(old, "Waypoints/Waypoint_Photos").exists() || new File(old, "Maps").exists()
				|| new File(old, "mbtiles").exists();
	}

	/** True when osmdroid's tiles are still in the old public osmdroid folder. */
	public static boolean G() {
		return new File(Environment.getExternalStorageDirectory(), "osmdroid").exists();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language_pref", "system");
		new LanguageConfigurator(this).setLanguage(language);
		setContentView(R.layout.polaris_menu_screen);

		int[] buttons = {R.id.legal_button, R.id.sunrise_button, R.id.about_button, R.id.help_button, R.id.upgrade_button,
				R.id.satellites_button, R.id.drag_anchor_button, R.id.transfer_button, R.id.waypoints_button,
				R.id.trails_button, R.id.record_trail_button, R.id.current_position_button, R.id.my_maps_button,
				R.id.places_button, R.id.search_by_coordinates_button};
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		requestMissingPermissions();
		// MBTiles leave the old osmdroid folder first: both services' tasks run one after the other.
		if (G()) {
			startService(new Intent(this, MoveMBTilesService.class));
		}
		if (H() || G()) {
			startService(new Intent(this, MovePicturesOsmdroidMapsforgeFiles.class));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				manager.requestLocationUpdates(provider, 1000, 0, fixListener);
			} catch (SecurityException | IllegalArgumentException e) {
				// No permission, or no such provider on this device: no fixes of it.
			}
		}
	}

	@Override
	protected void onPause() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(fixListener);
		received = null;
		super.onPause();
	}

	private void requestMissingPermissions() {
		List<String> missing = new ArrayList<>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
		}
	}

	/**
	 * The fix received while the menu shows, else the last fix of the GPS, else of the network; null
	 * when there is none or no permission.
	 */
	private Location lastKnownPosition() {
		if (received != null) {
			return received;
		}
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	/** Starts the drag-anchor alarm at the last known position, or stops it when it runs. */
	private void toggleDragAnchor() {
		if (isServiceRunning(DragAnchorService.class, this)) {
			stopService(new Intent(this, DragAnchorService.class));
			return;
		}
		Location here = lastKnownPosition();
		if (here == null) {
			Toast.makeText(this, R.string.no_position_for_anchor, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, DragAnchorService.class);
		intent.putExtra("anchor_lat", here.getLatitude());
		intent.putExtra("anchor_lng", here.getLongitude());
		// -1 is what the service leaves when it stops; without the extra it takes its own 10 m.
		int radius = PreferenceManager.getDefaultSharedPreferences(this).getInt("drag_radius", -1);
		if (radius != -1) {
			intent.putExtra("drag_radius", radius);
		}
		ContextCompat.startForegroundService(this, intent);
	}

	/** Waypoints, with the last fix (999 when there is none) and the unit and coordinate settings. */
	private void openWaypoints() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Location here = lastKnownPosition();
		startActivityForResult(new Intent(this, Waypoints.class)
				.putExtra("lat", here == null ? 999 : here.getLatitude()).putExtra("lng", here == null ? 999 : here.getLongitude())
				.putExtra("unitPref", prefs.getString("unit_pref", "U.S.")).putExtra("degreePref", prefs.getString("coordinate_pref", "degrees"))
				.putExtra("totalDistance", 0.0), 3);
	}

	/** The live position on the map that map_pref chooses, as the map screens themselves choose. */
	private void openCurrentPosition() {
		Location here = lastKnownPosition();
		if (here == null) {
			Toast.makeText(this, R.string.no_position_yet, Toast.LENGTH_LONG).show();
			return;
		}
		String mapPref = PreferenceManager.getDefaultSharedPreferences(this).getString("map_pref", "googlemap");
		MapTileHelper helper = new MapTileHelper(this);
		if (mapPref.equals("downloadedmaps") && helper.hasDownloadedMaps()) {
			Waypoint position = new Waypoint(getString(R.string.current_position), here.getLatitude(), here.getLongitude());
			MapChooserDialog chooser = new MapChooserDialog(this, 0, new Waypoint[] {position}, null, null);
			chooser.loadMapFiles();
			chooser.setUpList();
			chooser.show();
			return;
		}
		boolean raster = helper.isKnownMapSource(mapPref) || (mapPref.equals("mbtiles") && helper.hasMbtilesFiles());
		startActivity(new Intent(this, raster ? OsmdroidCurrentPositionII.class : CurrentPositionII.class)
				.putExtra("coordinates", new double[] {here.getLatitude(), here.getLongitude()}));
	}

	/**
	 * Asks for the new trail's name, creates its AllTables row and table with the fix received while
	 * the menu shows as its first point, starts recording into it as the trail screens' record button
	 * does, and opens it on the map of map_pref unless it is to be recorded in the background. Without
	 * such a fix (a last known one may be hours old), with the power saver on or past the trail limit
	 * nothing starts; an empty or already used name is refused.
	 */
	private void recordNewTrail() {
		final Location here = received;
		if (here == null) {
			Toast.makeText(this, R.string.waiting_for_sat_try_again, Toast.LENGTH_LONG).show();
			return;
		}
		if (((PowerManager) getSystemService(POWER_SERVICE)).isPowerSaveMode()) {
			new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.warning).setMessage(R.string.turn_off_power_saver)
					.setNegativeButton(R.string.cancel, (di, i) -> di.dismiss())
					.setPositiveButton(R.string.ok, (di, i) -> startActivity(new Intent(Settings.ACTION_SETTINGS))).show();
			return;
		}
		if (MapTrailDrawerII.refuseOverTrailLimit(this)) {
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.trail_name_dialog);
		dialog.setTitle(R.string.enter_trail_name);
		dialog.findViewById(R.id.save_trail_name_button).setOnClickListener(v -> {
			String name = ((EditText) dialog.findViewById(R.id.trail_name)).getText().toString().trim();
			SQLiteDatabase db = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
			String tableName = TrailList.createTrail(db, name, true);
			if (tableName == null) {
				db.close();
				Toast.makeText(this, name.length() == 0 ? R.string.enter_trail_name : R.string.trail_name_taken, Toast.LENGTH_LONG).show();
				return;
			}
			db.execSQL("INSERT INTO " + tableName + " VALUES(?, ?, ?, ?)", new Object[] {name, Math.round(here.getLatitude() * 1000000.0),
					Math.round(here.getLongitude() * 1000000.0), Math.round(here.getAltitude() * 10.0) / 10.0});
			db.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
			db.execSQL("DELETE FROM ActiveTable");
			db.execSQL("INSERT INTO ActiveTable VALUES(?, 1)", new Object[] {tableName});
			db.close();
			getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", MODE_PRIVATE).edit().putBoolean("InProgress", true).commit();
			ContextCompat.startForegroundService(this, new Intent(this, TrailRecordingService.class)
					.putExtra("tableName", tableName).putExtra("trailName", name));
			dialog.dismiss();
			if (!((CheckBox) dialog.findViewById(R.id.background_recording_check_box)).isChecked()) {
				TrailList.openTrail(this, name, tableName);
			}
		});
		dialog.show();
	}

	private void open(Class<?> screen) {
		startActivity(new Intent(this, screen));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.legal_button:
			open(Legal.class);
			break;
		case R.id.sunrise_button:
			Location last = lastKnownPosition();
			if (last == null) {
				Toast.makeText(this, R.string.no_position_yet, Toast.LENGTH_LONG).show();
				break;
			}
			startActivity(new Intent(this, SunriseSunsetScreen.class)
					.putExtra("lat", last.getLatitude()).putExtra("lng", last.getLongitude()));
			break;
		case R.id.about_button:
			open(about.class);
			break;
		case R.id.help_button:
			open(Instructions.class);
			break;
		case R.id.upgrade_button:
			open(Upgrade.class);
			break;
		case R.id.satellites_button:
			open(SatelliteMenuScreen.class);
			break;
		case R.id.drag_anchor_button:
			toggleDragAnchor();
			break;
		case R.id.waypoints_button:
			openWaypoints();
			break;
		case R.id.trails_button:
			open(TrailList.class);
			break;
		case R.id.record_trail_button:
			recordNewTrail();
			break;
		case R.id.current_position_button:
			openCurrentPosition();
			break;
		case R.id.my_maps_button:
			open(MapManager.class);
			break;
		case R.id.places_button:
			Location here = lastKnownPosition();
			if (here == null) {
				Toast.makeText(this, R.string.no_position_yet, Toast.LENGTH_LONG).show();
				break;
			}
			Dialog queryDialog = new Dialog(this);
			queryDialog.setContentView(R.layout.places_query_dialog);
			queryDialog.setTitle(R.string.enter_places_query);
			queryDialog.findViewById(R.id.search_places_button).setOnClickListener(button -> {
				String query = ((EditText) queryDialog.findViewById(R.id.places_query)).getText().toString().trim();
				if (query.length() == 0) {
					Toast.makeText(this, R.string.enter_places_query, Toast.LENGTH_LONG).show();
					return;
				}
				queryDialog.dismiss();
				startActivity(new Intent(this, MyPlacesMapII.class).putExtra("latitude", here.getLatitude())
						.putExtra("longitude", here.getLongitude()).putExtra("query", Uri.encode(query)).putExtra("radius", 25)
						.putExtra("enteredQuery", query).putExtra("categoryId", "").putExtra("fallBack1Category", ""));
			});
			queryDialog.show();
			break;
		case R.id.search_by_coordinates_button:
			open(SearchByCoordinates.class);
			break;
		case R.id.transfer_button:
			// The transfer ends in the paid app; without it the user is led to Upgrade instead.
			if (Navigate.isPackageInstalled("com.torlenex.android.gpswaypointsnavigator", this)) {
				TransferDataToGPSWPNService.startTransfer(this, null);
			} else {
				open(Upgrade.class);
			}
			break;
		}
	}
}
