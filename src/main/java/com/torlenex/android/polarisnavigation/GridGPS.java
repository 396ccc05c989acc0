/*
 * Answers two device checks from a Context: whether the sensor service offers a default
 * rotation-vector sensor, and whether the active network reports itself connected. The second name
 * of each check only delegates to the first, and both give false when the system service is
 * absent.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device checks shared by the screens: compass sensors and the network.
 */
public class GridGPS {

	public static boolean hasRotationSensor(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
	}

	public static boolean canUseRotationVector(Context context) {
		return hasRotationSensor(context);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both end as false instead of a null
		// dereference.
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean hasInternetConnection(Context context) {
		return isNetworkConnected(context);
	}
}
