package com.torlenex.android.polarisnavigation;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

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
		File storage = Environment.getExternalStorageDirectory();
		return new File(storage, "Polaris_Navigation").exists()
				|| new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Polaris_Navigation").exists();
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
				R.id.satellites_button};
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		requestMissingPermissions();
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

	/** The last fix of the GPS, else of the network; null when there is none or no permission. */
	private Location lastKnownPosition() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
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
		}
	}
}
