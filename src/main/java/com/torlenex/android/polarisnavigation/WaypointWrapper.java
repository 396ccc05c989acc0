/*
 * Holds one waypoint's name and decimal-degree coordinates; the no-argument constructor leaves the
 * name null and both coordinates at 0 until the setters are called.
 */
package com.torlenex.android.polarisnavigation;

public class WaypointWrapper {

	private double latitude;
	private double longitude;
	private String waypointName;
	
	public WaypointWrapper() {};
	
	public WaypointWrapper(String n, double lat, double lon) {
		latitude = lat;
		longitude = lon;
		waypointName = n;
	}
	
	public double getLat() {return latitude;}
	public double getLng() {return longitude;}
	public String getName() {return waypointName;}
	public void setLng(double lng) {longitude = lng;}
	public void setLat(double lat) {latitude = lat;}
	public void setWaypointName(String name) {waypointName = name;}
	
	
	
}
