/*
 * Activity for the About screen. It sets result code 3 up front, applies the saved language
 * preference, shows the installed version name and, on one screen profile, shrinks its plain text
 * labels. A menu item opens a credits dialog, and showDsApps starts the OtherApps activity. The
 * remaining lifecycle and key overrides only call through to the superclass.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appbrain.r;

public class about extends AppCompatActivity  {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
		// The result is set before anything else, so the caller receives code 3 however the screen
		// is left.
		this.setResult(3, new Intent());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to system when no language is saved; it is applied before the layout is
		// inflated.
		String langPref = prefs.getString("language_pref", "system");
		LanguageConfigurator langConf = new LanguageConfigurator(this);
		langConf.setLanguage(langPref);

		setContentView(R.layout.about);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		TextView version = (TextView) findViewById(R.id.version_number);
		PackageManager manager = this.getPackageManager();
		try {
		    PackageInfo info = manager.getPackageInfo(
		            this.getPackageName(), 0);
		    // Shows V. followed by the package versionName; if the package lookup fails, the label
		    // keeps its layout text.
		    version.setText("V." + info.versionName);
		} catch (NameNotFoundException ex) {
		   
		}

		r.a(this);
		
		DisplayMetrics metrics = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.aboutLayout);
	    
	    // Applies only at 320 dpi with width exactly 0.6 of height, e.g. 768 by 1280 in portrait.
	    // The same screen in landscape gives about 1.67 and is skipped.
	    if(metrics.densityDpi == 320 && ((double) metrics.widthPixels) / ( (double) metrics.heightPixels) == 0.6){
	    	for(int i = 0; i < rl.getChildCount(); i++){
	    		View v = rl.getChildAt(i);
	    		// The getClass comparison matches plain TextViews only, so subclasses such as
	    		// Button keep their size; 14 is in scaled pixels.
	    		if(v.getClass() == TextView.class){
	    			((TextView) v).setTextSize(14);
	    		}
	    	}
	    }
       	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about_menu, menu);
        // Returning true shows the inflated menu.
        return true;
    }


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    
	@Override
	protected void onPause() {
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		
 	}

	@Override
	protected void onStop(){
		super.onStop();
		
	}

    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
        
           return super.onKeyDown(keyCode, event);
	}
    
    public void showSponsors(View v){
    	r.a().a(this);
    }
    
    public void showDsApps(View v){
    	Intent i = new Intent(this, OtherApps.class);
    	startActivity(i);
    }
    
    private void showCreditsDialog(){
    	final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_black_one_button);
		TextView message = (TextView) dialog.findViewById(R.id.credits_detail);
		message.setText(R.string.vector_hiking_credit);
		View ok = dialog.findViewById(R.id.button);
		ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {	
				dialog.dismiss();	
			}
			
		});
		// The dialog is shown first and then widened to 95% of the screen width, e.g. 1080 pixels
		// gives 1026.
		dialog.show();
		DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = (int) ((double) width * 0.95);
		dialog.getWindow().setAttributes(lp);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	int itemId = item.getItemId();
    	
    	// The credits item opens its dialog and still passes the event to the superclass, whose
    	// result is returned.
    	if(itemId == R.id.credits){
    		showCreditsDialog();
    	}
    	
        return super.onOptionsItemSelected(item);
    }
}
