package com.torlenex.android.polarisnavigation;

import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Sunrise and sunset of one day at a place, computed by commons-suncalc. The day is the one that
 * contains the given date, counted from midnight at UTC plus utcOffsetHours. A time is null when
 * the sun does not rise or set that day (polar night or midnight sun).
 */
public class SunTimes {
    private final org.shredzone.commons.suncalc.SunTimes times;

    public SunTimes(double latitude, double longitude, Date date, int utcOffsetHours) {
        times = org.shredzone.commons.suncalc.SunTimes.compute()
                .timezone(new SimpleTimeZone(utcOffsetHours * 3600000, "UTC"))
                .on(date).midnight().at(latitude, longitude).oneDay().execute();
    }

    public Date getSunrise() {
        return times.getRise();
    }

    public Date getSunset() {
        return times.getSet();
    }
}
