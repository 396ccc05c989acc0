/*
 * Shows a full-screen layout offering a separate pedometer app, which opens its store page from a
 * view handler and finishes. When Back is pressed, it builds a fixed set of keyword strings and
 * passes it with the other values taken from t.e() into calls on r.a(). Both paths finish the
 * activity.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.appbrain.p;
import com.appbrain.r;
import com.appbrain.t;

import java.util.Date;
import java.util.HashSet;

public class Pedometer_Screen extends Activity {

	/**
	 * Opens a fixed store page URL with ACTION_VIEW and then closes this screen.
	 */
	public void getDSPedometer(View v) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.pedometer"));
		startActivity(myIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pedometer_screen_layout);

		r.a(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On Back, hand the keyword set to the ad library and leave
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The existing values read from options are written back unchanged at the end,
			// together with the new keyword set.
			t options = t.e();
			t.a_2 option = options.b();
			Date date = options.a();
			Location location = options.d();
			HashSet<String> set = new HashSet<String>();
			set.add("satellite");
			set.add("GPS");
			set.add("satellites");
			set.add("location");
			set.add("space");
			set.add("signal");
			set.add("navigation");
			set.add("gadgets");
			set.add("graph");
			set.add("graphs");
			set.add("compass");
			set.add("coordinates");
			set.add("hiking");
			set.add("camping");
			set.add("adventure");
			set.add("hunting");
			set.add("hunter");
			set.add("fishing");
			set.add("wilderness");
			set.add("driving");
			set.add("sailing");
			set.add("yachting");
			set.add("boating");
			set.add("boat");
			set.add("trails");
			set.add("trail");
			set.add("travel");
			set.add("vacation");
			set.add("motor vehicle");
			set.add("automobile");
			set.add("car");
			set.add("running");
			set.add("runner");
			set.add("snowmobile");
			set.add("recreation");
			set.add("scientific");
			set.add("science");
			p service = r.a();
			options.a(option);
			options.a(date);
			options.a(location);
			options.a(set);
			service.a(options);
			service.a(this);
			finish();
		}

		// The super call still runs after finish(), so the default key handling also applies.
		return super.onKeyDown(keyCode, event);
	}
}
