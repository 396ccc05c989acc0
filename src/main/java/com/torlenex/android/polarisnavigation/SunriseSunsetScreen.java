/*
 * Shows the next sunrise, sunset, moonrise and moonset and the current moon phase for a latitude
 * and longitude passed in the launching intent. onCreate applies the saved language, inflates the
 * layout, reads the coordinates into fields and sizes the star view. onResume runs after onCreate,
 * reads those fields and recomputes every value each time the screen comes to the foreground, so
 * the times stay current. Sun times come from SunTimes, moon times from a MoonTimes builder, and
 * phase and lit fraction from a MoonIllumination builder.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlenex.android.polarisnavigation.astronomy.MoonIllumination;
import com.torlenex.android.polarisnavigation.astronomy.MoonTimes;
import com.torlenex.android.polarisnavigation.astronomy.request.MoonTimesLocation;
import com.torlenex.android.polarisnavigation.astronomy.request.MoonTimesRequest;

import java.text.DateFormat;
import java.util.Date;

public class SunriseSunsetScreen extends Activity {
    /**
     * Latitude and longitude are set once in onCreate from the "lat" and "lng" extras and read by
     * every SunTimes and MoonTimes query in onResume; Bundle.getDouble gives 0.0 for a missing
     * key.
     */
    private double latitude;
    private double longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String currentLanguage = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("language_pref", "system");
        LanguageSetter languageSetter = new LanguageSetter(this);
        // Runs before setContentView, so any locale change it makes is in place when the layout is
        // inflated.
        languageSetter.setLanguage(currentLanguage);
        setContentView(R.layout.sunrise_sunset_layout);

        // Draw the system bar backgrounds and use a black navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setNavigationBarColor exists only from API 21, hence the version check around this
            // block.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        Bundle extras = getIntent().getExtras();
        latitude = extras.getDouble("lat");
        longitude = extras.getDouble("lng");


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        View stars = (View) findViewById(R.id.stars);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) stars
                .getLayoutParams();
        // Keeps the star view at a 480:324 width-to-height ratio with truncating integer division,
        // e.g. a 1080 px wide screen gives 1080*324/480 = 729 px.
        lp.height = (screenWidth * 324) / 480;
        stars.setLayoutParams(lp);




    }












    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();


        TextView tv_sunrise = (TextView) findViewById(R.id.sunrise_time);
        TextView tv_sunset = (TextView) findViewById(R.id.sunset_time);

        Date today = new Date();
        // SunTimes may return null for a sunrise or sunset, and every branch below treats null as
        // "none on that date" and looks at later days.
        SunTimes sun = new SunTimes(latitude, longitude, today, 0);
        Date sunrise = sun.getSunrise();
        // 1000*60*60*24 = 86,400,000 ms still fits in an int, so this one-day step cannot
        // overflow.
        if (sunrise != null &&  today.after(sunrise))
        {
            // sunrise is before now.  So we display tomorrow's sunrise, which at this point is actually in the future
            Date tomorrowDate = new Date(today.getTime() + 1000*60*60*24);
            SunTimes sun2 = new SunTimes(latitude, longitude, tomorrowDate, 0);
            sunrise = sun2.getSunrise();
        }
        // The probe starts at a = 1, i.e. 24 h ahead, and moves one more day after each null
        // result; the loop ends only once some probe returns a non-null sunrise.
        int a = 1;
        while (sunrise == null){
            // The 1000L makes the product long; in int arithmetic it would overflow from a = 25,
            // since 25*86,400,000 is more than 2,147,483,647.
            Date xDaysDate = new Date(today.getTime() + 1000L*60*60*24*a);
            SunTimes sun3 = new SunTimes(latitude, longitude, xDaysDate, 0);
            sunrise = sun3.getSunrise();
            a++;
            // a was already incremented, so a probe that finds a past sunrise re-queries the next
            // day; if that gives null, the loop keeps going.
            if (sunrise != null && today.after(sunrise)) {
                xDaysDate = new Date(today.getTime() + 1000L*60*60*24*a);
                SunTimes sun4 = new SunTimes(latitude, longitude, xDaysDate, 0);
                sunrise = sun4.getSunrise();
            }
        }

        // Sunset follows the same steps as sunrise and reuses today's SunTimes object from the
        // sunrise query.
        Date sunset = sun.getSunset();
        if (sunset != null && today.after(sunset))
        {
            // sunset is before now.  So we display tomorrow's sunset, which at this point is actually in the future
            Date tomorrowDate = new Date(today.getTime() + 1000*60*60*24);
            SunTimes sun5 = new SunTimes(latitude, longitude, tomorrowDate, 0);
            sunset = sun5.getSunset();
        }
        int b = 1;
        while (sunset == null){
            Date xDaysDate = new Date(today.getTime() + 1000L*60*60*24*b);
            SunTimes sun6 = new SunTimes(latitude, longitude, xDaysDate, 0);
            sunset = sun6.getSunset();
            b++;
            if (sunset != null && today.after(sunset)) {
                xDaysDate = new Date(today.getTime() + 1000L*60*60*24*b);
                SunTimes sun7 = new SunTimes(latitude, longitude, xDaysDate, 0);
                sunset = sun7.getSunset();
            }
        }

        // Uses the default locale's date-and-time format, so the date is shown along with the
        // time, which matters when the result falls on a later day.
        DateFormat timeFormat = DateFormat.getDateTimeInstance();

        String sunrise_id_string = this.getResources().getString(R.string.sunrise);
        String sunset_id_string = this.getResources().getString(R.string.sunset);
        String sunrise_text = sunrise_id_string + ":\n " + timeFormat.format(sunrise);
        String sunset_text = sunset_id_string + ":\n" + timeFormat.format(sunset);
        tv_sunrise.setText(sunrise_text);
        tv_sunset.setText(sunset_text);








        DateFormat dFormat = DateFormat.getDateTimeInstance();

        // Any exception in the moon section is caught and ignored; views already updated keep
        // their new text, and the rest keep whatever they showed before.
        try {
            //  This is for the next moonrise
            MoonTimesRequest request = MoonTimes.request();
            request.setDate(new Date());
            // The object returned by request() is also the TimesBuilder, so the date is set, then
            // the location, then build() is called on that single object.
            MoonTimesLocation request2 = (MoonTimes.TimesBuilder) request;
            request2.setLocation(latitude, longitude);
            MoonTimes moonTimes = ((MoonTimes.TimesBuilder) request2).build();
            Date nextRise = moonTimes.getRise();
            String moonRiseString = getString(R.string.moonrise);
            StringBuilder moonRiseStringBuilder = new StringBuilder(moonRiseString + ":\n");

            if (nextRise != null) {
                String temp = dFormat.format(nextRise);
                moonRiseStringBuilder.append(temp);
            }
            else {
                // "None" is appended first and is kept only if the query one hour later also finds
                // no rise; a found rise replaces the whole builder, dropping "none".
                moonRiseStringBuilder.append(getString(R.string.none));
                // We try again one hour later, to find the next upcoming rise.
                Date date = new Date();
                long now = date.getTime();
                // The one-hour shift is 60*60*1000 = 3,600,000 ms.
                long later = now + 60 * 60 * 1000;
                Date laterDate = new Date(later);
                MoonTimesRequest request4 = MoonTimes.request();
                request4.setDate(laterDate);
                MoonTimesLocation response = (MoonTimes.TimesBuilder) request4;
                response.setLocation(latitude, longitude);
                MoonTimes laterMoonTimesInstance = ((MoonTimes.TimesBuilder) response).build();
                Date laterNextRise = laterMoonTimesInstance.getRise();
                if (laterNextRise != null) {
                    String temp = dFormat.format(laterNextRise);
                    moonRiseStringBuilder = new StringBuilder(moonRiseString + ":\n");
                    moonRiseStringBuilder.append(temp);
                }
            }
            String moonRiseString2 = moonRiseStringBuilder.toString();

            TextView moonRiseTextView = (TextView) findViewById(R.id.moonrise);

            moonRiseTextView.setText(moonRiseString2);

            //  This is for the next moonset
            Date nextSet = moonTimes.getSet();
            String moonSetString = getString(R.string.moonset);
            StringBuilder moonSetStringBuilder = new StringBuilder(moonSetString + ":\n");

            if (nextSet != null) {
                String temp2 = dFormat.format(nextSet);
                moonSetStringBuilder.append(temp2);
            }
            else {
                moonSetStringBuilder.append(getString(R.string.none));
                // We try again one hour later, to find the next upcoming set.
                Date date = new Date();
                long now = date.getTime();
                long later = now + 60 * 60 * 1000;
                Date laterDate = new Date(later);
                MoonTimesRequest request4 = MoonTimes.request();
                request4.setDate(laterDate);
                MoonTimesLocation response = (MoonTimes.TimesBuilder) request4;
                response.setLocation(latitude, longitude);
                MoonTimes laterMoonTimesInstance = ((MoonTimes.TimesBuilder) response).build();
                Date laterNextSet = laterMoonTimesInstance.getSet();
                if (laterNextSet != null) {
                    String temp2 = dFormat.format(laterNextSet);
                    moonSetStringBuilder = new StringBuilder(moonSetString + ":\n");
                    moonSetStringBuilder.append(temp2);
                }
            }
            String moonSetString2 = moonSetStringBuilder.toString();


            TextView moonSetTextView = (TextView) findViewById(R.id.moonset);
            moonSetTextView.setText(moonSetString2);

            // This code draws the current moon phase
            MoonTimesRequest request3 = MoonIllumination.request();
            request3.setDate(new Date());
            MoonIllumination moonAge = ((MoonIllumination.IlluminationBuilder) request3).build();
            double phase = moonAge.getPhase();

            ImageView imageView = (ImageView) findViewById(R.id.moon_view);
            // Phase runs from 0 to 1. Values below .02 or from .98 up show a new moon, and the
            // range in between is split into seven bins of width .125 centred on .25, .5 and .75;
            // e.g. phase .3 falls in .1875–.3125 and shows first quarter. A value outside 0–1
            // leaves the image unchanged.
            if (phase >= 0 && phase < .02)
                imageView.setImageResource(R.drawable.new_moon);
            if (phase >= .02 && phase < .1875)
                imageView.setImageResource(R.drawable.waxing_crescent);
            else if (phase >= .1875 && phase < .3125)
                imageView.setImageResource(R.drawable.first_quarter);
            else if (phase >= .3125 && phase < .4375)
                imageView.setImageResource(R.drawable.waxing_gibbous);
            else if (phase >= .4375 && phase < .5625)
                imageView.setImageResource(R.drawable.full_moon);
            else if (phase >= .5625 && phase < .6875)
                imageView.setImageResource(R.drawable.waning_gibbous);
            else if (phase >= .6875 && phase < .8125)
                imageView.setImageResource(R.drawable.last_quarter);
            else if (phase >= .8125 && phase < .98)
                imageView.setImageResource(R.drawable.waning_crescent);
            else if (phase >= .98 && phase <= 1.0)
                imageView.setImageResource(R.drawable.new_moon);

            // Rounds to one decimal of a percent, e.g. a fraction of 0.87654 becomes 876.54,
            // rounds to 877, and is shown as "(87.7%)".
            long illum = Math.round(moonAge.getFraction() * 1000);
            double illum2 = illum / 10.0;
            TextView moonPercent = (TextView) findViewById(R.id.percent);
            moonPercent.setText("(" + illum2 + "%)");
        }
        catch (Exception e) {

        }




    }
}
