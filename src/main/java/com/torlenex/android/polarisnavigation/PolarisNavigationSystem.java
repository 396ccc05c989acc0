/*
 * Performs process-wide setup when the app starts: it initializes mobile ads and the services
 * library, sets the HTTP user agent used by osmdroid map requests, and applies the language stored
 * under "language_pref" (default "system") through LanguageConfigurator.
 */
package com.torlenex.android.polarisnavigation;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import lib.services.base.common.startup.ServicesInitializer;

import com.google.android.gms.ads.MobileAds;

public class PolarisNavigationSystem extends MultiDexApplication {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The stored language is applied again after every configuration change, so the user's
        // chosen language stays in effect.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String language = prefs.getString("language_pref", "system");
        new LanguageConfigurator(this).applyLanguage(language);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        ///Google mobile ads
        MobileAds.initialize(this);

        try {
            // Failures from the services initializer are ignored so that app startup continues.
            ServicesInitializer.initialize(getApplicationContext());
        } catch (Exception e) { }

        //osmdroid
        System.setProperty("http.agent", "com.torlenex.android.polarisnavigation");
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.torlenex.android.polarisnavigation");

        //language system configuration
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String language = prefs.getString("language_pref", "system");
        new LanguageConfigurator(this).applyLanguage(language);

        // load the AsyncTask class from the main thread
        try {
            Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) { }
    }









}
