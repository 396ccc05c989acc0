package com.torlenex.android.polarisnavigation;

/**
 * One saved waypoint: name, position in degrees, altitude in metres and the time it was saved.
 * The three-argument form is for a position that has no altitude or time.
 */
public class Waypoint {

    private String name;
    private double latitude;
    private double longitude;
    private float altitude;
    private long timestamp;

    public Waypoint(String name, double latitude, double longitude) {
        this(name, latitude, longitude, 0f, 0L);
    }

    public Waypoint(String name, double latitude, double longitude, float altitude, long timestamp) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.timestamp = timestamp;
    }

    public String getName() {return name;}
    public double getLatitude() {return latitude;}
    public double getLongitude() {return longitude;}
    public float getAltitude() {return altitude;}
    public long getTimestamp() {return timestamp;}
}
