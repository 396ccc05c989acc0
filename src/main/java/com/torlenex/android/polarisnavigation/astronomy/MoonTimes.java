package com.torlenex.android.polarisnavigation.astronomy;

import com.torlenex.android.polarisnavigation.astronomy.request.MoonTimesLocation;
import com.torlenex.android.polarisnavigation.astronomy.request.MoonTimesRequest;

import java.util.Date;

/**
 * The next moonrise and moonset within 24 hours of the requested time, computed by
 * commons-suncalc. A time is null when the moon does not rise or set in that window.
 */
public class MoonTimes {
    private final org.shredzone.commons.suncalc.MoonTimes times;

    private MoonTimes(org.shredzone.commons.suncalc.MoonTimes times) {
        this.times = times;
    }

    public static MoonTimesRequest request() {
        return new TimesBuilder();
    }

    public Date getRise() {
        return times.getRise();
    }

    public Date getSet() {
        return times.getSet();
    }

    public static class TimesBuilder implements MoonTimesRequest, MoonTimesLocation {
        private Date date = new Date();
        private double latitude;
        private double longitude;

        @Override
        public void setDate(Date date) {
            this.date = date;
        }

        @Override
        public void setLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public MoonTimes build() {
            return new MoonTimes(org.shredzone.commons.suncalc.MoonTimes.compute()
                    .on(date).at(latitude, longitude).execute());
        }
    }
}
