package com.torlenex.android.polarisnavigation.astronomy;

import com.torlenex.android.polarisnavigation.astronomy.request.MoonTimesRequest;

import java.util.Date;

/**
 * The moon's lit fraction and phase at the requested time, computed by commons-suncalc.
 */
public class MoonIllumination {
    private final org.shredzone.commons.suncalc.MoonIllumination illumination;

    private MoonIllumination(org.shredzone.commons.suncalc.MoonIllumination illumination) {
        this.illumination = illumination;
    }

    public static MoonTimesRequest request() {
        return new IlluminationBuilder();
    }

    /** The phase from 0 to 1: 0 new moon, 0.25 first quarter, 0.5 full moon, 0.75 last quarter. */
    public double getPhase() {
        // commons-suncalc gives degrees from -180 (new, waxing) through 0 (full) to 180 (new).
        return (illumination.getPhase() + 180) / 360;
    }

    /** The lit fraction of the disk, from 0 to 1. */
    public double getFraction() {
        return illumination.getFraction();
    }

    public static class IlluminationBuilder implements MoonTimesRequest {
        private Date date = new Date();

        @Override
        public void setDate(Date date) {
            this.date = date;
        }

        public MoonIllumination build() {
            return new MoonIllumination(org.shredzone.commons.suncalc.MoonIllumination.compute()
                    .on(date).execute());
        }
    }
}
