/*
 * Shows an upgrade screen. It applies the chosen language and inflates the layout; when the
 * starting intent carries the limits flag, it turns the headline red and starts the title with a
 * waypoint or trail limit message picked by limit_type. Once the first layout pass has run it
 * sizes the background photo to the main card, and both the link holder and upgrade open a store
 * listing. It then schedules staggered entry animations: the title fades in, the photo dims, and
 * each story board child slides up and fades in one after another.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class Upgrade extends AppCompatActivity {
	
    // Which limit the user ran into, as passed in by the caller.
    private int limitType = 0;

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String language = preferences.getString("language_pref", "system");
        LanguageConfigurator languageConfigurator = new LanguageConfigurator(this);
        languageConfigurator.setLanguage(language);
		setContentView(R.layout.upgrade);

        final RelativeLayout background = (RelativeLayout) findViewById(R.id.upgrade_layout);
        final View mainCard = findViewById(R.id.main_card);
        final ImageView hikingPhoto = (ImageView) findViewById(R.id.hiking_photo);
        final RelativeLayout.LayoutParams photoParams = (RelativeLayout.LayoutParams) hikingPhoto.getLayoutParams();

        ViewTreeObserver vto = background.getViewTreeObserver();
        // The card's size is only known after layout, so the photo is resized in a global layout
        // callback rather than directly in onCreate.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				photoParams.height = mainCard.getHeight();
	        	photoParams.width = mainCard.getWidth();
				hikingPhoto.setLayoutParams(photoParams);
				// Removing the listener after its first call stops the photo from being resized on
				// every later layout pass.
				ViewTreeObserver obs = mainCard.getViewTreeObserver();
                if (obs.isAlive()) {
                	// removeOnGlobalLayoutListener exists from API 16; older versions only offer
                	// the deprecated removeGlobalOnLayoutListener, hence the suppressed
                	// deprecation warning.
                	if (Build.VERSION.SDK_INT >= 16) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
			}
		});
        
        Intent currentIntent = getIntent();
		// Without the limits extra set to true, the headline and title keep the values from the
		// layout.
		if (currentIntent != null) {
			if (currentIntent.getBooleanExtra("limits", false) == true) {
				
				OutlinedTextView u = (OutlinedTextView) findViewById(R.id.unlimited_wpts_trls);
				u.setTextColor(getResources().getColor(R.color.red));
				u.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				
				// 0 is used when the extra is absent; any value other than 1 or 2 leaves only the
				// upgrade text in the title.
				limitType = currentIntent.getIntExtra("limit_type", 0);
				OutlinedTextView title = (OutlinedTextView) findViewById(R.id.upgrade_title);
				String title_text = "";
				// For example, limit_type 2 gives the trail limit text, two line breaks, then the
				// upgrade text.
				if (limitType == 1) {
					title_text = getResources().getString(R.string.two_waypoint_limit) + "\n\n";
				} else if (limitType == 2) {
					title_text = getResources().getString(R.string.two_trail_limit) + "\n\n";
				}
				
				title_text += getResources().getString(R.string.upgrade_to_gps_wpn);
				title.setText(title_text);
				
			}
		}
        
        final View holder = (View) findViewById(R.id.link_holder);
        // Opens the listing in whatever app handles a view intent for that web address.
        holder.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });
        
        View title = (View) findViewById(R.id.title_and_points);
        AlphaAnimation fadeTitle = new AlphaAnimation(0.0f, 1.0f);
        fadeTitle.setDuration(500);
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The title fades from invisible to opaque over 500 ms, starting 1000 ms after the current
        // animation time.
        fadeTitle.setStartTime(now + 1000);
        title.setAnimation(fadeTitle);
        
        // The photo goes from alpha 0.71 to 0.25 over 1300 ms, starting 1200 ms from now;
        // fillAfter keeps it at 0.25 once the fade ends.
        AlphaAnimation photoFade = new AlphaAnimation(0.71f, 0.25f);
        photoFade.setDuration(1300);
        photoFade.setFillAfter(true);
        long photoStart = AnimationUtils.currentAnimationTimeMillis();
        photoFade.setStartTime(photoStart + 1200);
        hikingPhoto.setAnimation(photoFade);

        RelativeLayout story_board = (RelativeLayout) findViewById(R.id.story_board);
        int fromRelativeXType = Animation.RELATIVE_TO_SELF;
        
		// Each child starts 800 ms after the one before: the first at 1400 ms, the second at 2200
		// ms, the third at 3000 ms, and so on.
		int startTime = 1400;
		for (int i = 0; i < story_board.getChildCount(); i++) {
			View v = story_board.getChildAt(i);
			// Only the Y axis moves: from one full parent height below to the view's own laid-out
			// position.
			TranslateAnimation slideUp = new TranslateAnimation(fromRelativeXType, 0, fromRelativeXType, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0);
	        slideUp.setFillAfter(true);
	        slideUp.setDuration(700);
	        
	        // true makes both animations share one interpolator; the slide lasts 700 ms and the
	        // fade 1600 ms, so the view keeps fading in after it has stopped moving.
	        AnimationSet set = new AnimationSet(true);
	        AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
	        fade.setDuration(1600);
	        fade.setFillAfter(true);
	        
	        set.addAnimation(slideUp);
	        set.addAnimation(fade);
	        set.setStartTime(startTime + AnimationUtils.currentAnimationTimeMillis());
	        v.setAnimation(set);
	        startTime = startTime + 800;
		}
    } 
    
  
    /**
     * The public method with a single View parameter is the signature a layout onClick attribute
     * calls; it opens the same app id as the link holder, with extra query and fragment parts.
     */
    public void upgrade(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5kaXNjaXBsZXNraWVzLmFuZHJvaWQuZ3Bzd2F5cG9pbnRzbmF2aWdhdG9yIl0.")));
    }



}
