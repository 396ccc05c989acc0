/*
 * Hosts a satellite-position fragment in the fragment_holder container, picking one of two
 * fragment classes by API level 24, then records the shorter screen side in pixels.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public class SatellitePositionsHost extends AppCompatActivity{
	
	public SatellitePositionsFragment legacyFragment;
	@TargetApi(24)
	public SatellitePositionsFragment2 nougatFragment;
	public int screenSize;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.satellite_positions_host_layout);
        // Only one field is set: nougatFragment on API 24 and above, legacyFragment below, so the
        // other stays null.
        if (Build.VERSION.SDK_INT >= 24) {
            nougatFragment = new SatellitePositionsFragment2();
        } else {
            legacyFragment = new SatellitePositionsFragment();
        }
		FragmentManager fm = getSupportFragmentManager();
        if (Build.VERSION.SDK_INT >= 24) {
            // replace swaps out any fragment already in the holder, and the tag ("satpos24" or
            // "satpos") tells which class was added.
            fm.beginTransaction().replace(R.id.fragment_holder, nougatFragment, "satpos24").commit();
        } else {
            fm.beginTransaction().replace(R.id.fragment_holder, legacyFragment, "satpos").commit();
        }
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Taking the minimum makes the value independent of orientation; a 1080x1920 display gives
		// 1080 either way.
		screenSize  = Math.min(outMetrics.heightPixels, outMetrics.widthPixels);
	}
}
