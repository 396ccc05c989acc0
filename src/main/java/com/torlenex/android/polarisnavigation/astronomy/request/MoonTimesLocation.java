package com.torlenex.android.polarisnavigation.astronomy.request;

/** The place a moon calculation is made for, in degrees. */
public interface MoonTimesLocation {
    void setLocation(double latitude, double longitude);
}
