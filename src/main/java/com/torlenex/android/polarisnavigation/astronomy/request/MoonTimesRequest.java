package com.torlenex.android.polarisnavigation.astronomy.request;

import java.util.Date;

/** The time a moon calculation is made for. */
public interface MoonTimesRequest {
    void setDate(Date date);
}
