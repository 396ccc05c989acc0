/*
 * Opens the store listing of one of two apps; both entries use this activity as their click
 * listener, and onClick picks the package from the tapped view's id.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * The maker's other apps; each entry opens that app's store listing.
 */
public class OtherApps extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_apps);
		findViewById(R.id.gps_waypoints_navigator).setOnClickListener(this);
		findViewById(R.id.pedometer).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the pedometer entry opens the navigator's listing.
		String app = v.getId() == R.id.pedometer ? "com.torlenex.android.pedometer"
				: "com.torlenex.android.gpswaypointsnavigator";
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
	}
}
