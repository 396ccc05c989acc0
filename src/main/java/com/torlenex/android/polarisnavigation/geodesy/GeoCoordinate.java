/*
 * Latitude/longitude pair that is normalized on construction so latitudes fall in [-90, 90] and
 * longitudes in (-180, 180]. It orders by longitude and then latitude, compares coordinates
 * exactly in equals, and prints them with hemisphere letters. It is the input and output type of
 * the direct geodesic solver.
 */
package com.torlenex.android.polarisnavigation.geodesy;

import java.io.Serializable;

public class GeoCoordinate implements Comparable<GeoCoordinate>, Serializable {


    private double longitude;
    private double latitude;

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        // Normalize the latitude and longitude
        normalize();
    }

    /**
     * Latitude is first wrapped into [-180, 180); values past a pole are then reflected back and
     * the longitude turned half a circle.
     */
    private void normalize()
    {
        latitude = ((latitude + 180) % 360);
        if (latitude < 0) latitude += 360;
        latitude -= 180;

        // If lat is > 90 or < -90 we will flip it and adjust the
        // longitude to flip over the poles
        if (latitude > 90)
        {
            // lat flipped over the north pole
            // lat = 180 - lat = 180 - 98 = 82

            latitude = 180 - latitude;
            // Crossing a pole lands on the meridian opposite, hence the 180 shift before longitude
            // is wrapped below.
            longitude += 180;
        }
        else if (latitude < -90)
        {
            // lat flipped over the south pole
            // lat = -180 - lat = -180 + 95 = -85

            latitude = -180 - latitude;
            longitude += 180;
        }

        longitude = ((longitude + 180) % 360);
        // Using <= 0 maps -180 to 180, so the range is (-180, 180]; e.g. 190 becomes -170.
        if (longitude <= 0) longitude += 360;
        longitude -= 180;
    }

    /**
     * Orders by longitude first, so points on the same meridian are ordered by latitude, e.g. (10,
     * 5) comes before (-80, 6).
     */
    public int compareTo(GeoCoordinate another) {
        int value;

        if (this.longitude < another.longitude
                || this.longitude > another.longitude)
            // Longitudes differ, latitude is ignored
            value = this.longitude < another.longitude ? -1 : 1;
        else // Longitudes are equal, compare latitude
            value = this.latitude < another.latitude ? -1
                    : this.latitude > another.latitude ? 1 : 0;

        return value;
    }

    public boolean equals(Object o) {
        if(o instanceof GeoCoordinate)

        {
            GeoCoordinate gc = (GeoCoordinate) o;

            if (this.longitude == gc.longitude && this.latitude == gc.latitude)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int hashCode() {
        // Equal coordinates give equal products, so this stays consistent with equals; large
        // products saturate in the int cast and then wrap on multiplication.
        int hash = (int) (longitude * latitude * 1000000 + 1021);
        hash = 1000033 * hash;
        return hash;
    }

    public String toString() {
        // E.g. latitude -33.5, longitude 151.2 prints as "33.5S;151.2E;", and 0 counts as N or E.
        return new StringBuffer().append(Math.abs(latitude)).append(latitude >= 0 ? 'N' : 'S')
                .append(';').append(Math.abs(longitude)).append(longitude >= 0 ? 'E' : 'W')
                .append(';').toString();
    }

}
