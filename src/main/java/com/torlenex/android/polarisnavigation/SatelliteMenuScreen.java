/*
 * Applies the saved language preference, shows the satellite report menu and wires its two image
 * buttons, one opening the satellite positions host and the other the signal graph activity.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class SatelliteMenuScreen extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "system" is the fallback when no language_pref is stored; it is applied before
		// setContentView inflates the menu layout.
		String languagePref = PreferenceManager.getDefaultSharedPreferences(this).getString("language_pref", "system");
		LanguageConfigurator configurator = new LanguageConfigurator(this);
		configurator.apply(languagePref);
		setContentView(R.layout.satellite_report_menu);

		ImageView satMapButton = (ImageView) findViewById(R.id.satellite_map_button);
		satMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The intent is built from the application context, but startActivity is still
				// called on this activity.
				Intent gpsIntent = new Intent(getApplicationContext(), SatellitePositionsHost.class);
				startActivity(gpsIntent);
			}
		});

		ImageView satGraphButton = (ImageView) findViewById(R.id.satellite_graph_button); 
		satGraphButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent gpsIntent = new Intent(getApplicationContext(), SatelliteGraph.class);
				startActivity(gpsIntent); 
			}
		});
	}
}
