package com.torlenex.android.polarisnavigation;

/**
 * One stored waypoint: its name and position in degrees.
 */
public class Waypoint {

	private final String name;
	private final double latitude;
	private final double longitude;

	public Waypoint(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
