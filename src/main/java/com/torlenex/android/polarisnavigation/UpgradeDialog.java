/*
 * Shows a full-screen upgrade prompt. onCreate inflates the layout, builds the title from
 * limitType, sizes the background photo to the card once layout has run, and wires a link to a
 * store page. The entrance animations are scheduled in a show listener so their start times count
 * from when the dialog appears; onCreate runs inside the first show(), before that listener is
 * called.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.TextView;

public class UpgradeDialog extends Dialog {

    private Context context;
    /**
     * 1 selects the waypoint-limit message and 2 the trail-limit one; any other value, including
     * the default 0, leaves the title as just the upgrade text.
     */
    private int limitType = 0;

    public UpgradeDialog(Context context, int limitType) {
        super(context, R.style.Theme_AppCompat_Dialog_FullScreen);
        this.context = context;
        this.limitType = limitType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before the findViewById calls below, which return null until a content view is
        // set.
        setContentView(R.layout.upgrade);

        OutlinedTextView unlimitedText = (OutlinedTextView) findViewById(R.id.unlimited_wpts_trls);
        unlimitedText.setTextColor(context.getResources().getColor(R.color.red));
        unlimitedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);


        TextView title = (OutlinedTextView) findViewById(R.id.upgrade_title);
        String titleText = "";
        switch (limitType) {
            case 1:
                titleText = context.getResources().getString(R.string.two_waypoint_limit) + "\n\n";
                break;

            case 2:
                titleText = context.getResources().getString(R.string.two_trail_limit) + "\n\n";
                break;

            default:
                break;

        }
        // The limit message, when chosen, ends with "\n\n", leaving one blank line before this
        // text.
        titleText += context.getResources().getString(R.string.upgrade_to_gps_wpn);
        title.setText(titleText);

        final RelativeLayout upgradeLayout = (RelativeLayout) findViewById(R.id.upgrade_layout);
        final View mainCard = (View) findViewById(R.id.main_card);
        final ImageView hikingPhoto = (ImageView) findViewById(R.id.hiking_photo);
        final RelativeLayout.LayoutParams photoParams = (RelativeLayout.LayoutParams) hikingPhoto.getLayoutParams();


        // The card reports 0 width and height until it has been laid out, so the photo is sized in
        // a layout callback rather than directly here.
        upgradeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        photoParams.height = mainCard.getHeight();
                        photoParams.width = mainCard.getWidth();

                        hikingPhoto.setLayoutParams(photoParams);

                        // The listener removes itself after one pass because setLayoutParams
                        // requests another layout that would otherwise call it again each time.
                        // removeOnGlobalLayoutListener exists only from JELLY_BEAN, hence the
                        // older method below it.
                        ViewTreeObserver obs = mainCard.getViewTreeObserver();
                        if (obs.isAlive()) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                obs.removeOnGlobalLayoutListener(this);
                            } else {
                                obs.removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                }
        );

        // Opens a fixed store page with ACTION_VIEW, letting the system pick the app that handles
        // the link.
        findViewById(R.id.link_holder).setOnClickListener(v -> {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        });


        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // animate points list
                View titleAndPoints = findViewById(R.id.title_and_points);
                AlphaAnimation anim1 = new AlphaAnimation(0.0f, 1.0f);
                anim1.setDuration(500);
                // setAnimation with a future start time schedules the fade instead of starting it
                // now: the list fades in over 500 ms beginning 1 s after show.
                anim1.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 1000);
                titleAndPoints.setAnimation(anim1);

                // animate hiking pic
                AlphaAnimation anim0 = new AlphaAnimation(0.71f, 0.25f);

                // The photo dims from 0.71 to 0.25 alpha over 1.3 s, starting 1.2 s after show;
                // fillAfter holds it at 0.25 instead of restoring it.
                anim0.setDuration(1300);
                anim0.setFillAfter(true);
                anim0.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 1200);
                hikingPhoto.setAnimation(anim0);

                // animate story board
                RelativeLayout storyBoard = (RelativeLayout) findViewById(R.id.story_board);
                int delay = 1400;
                for (int i = 0; i < storyBoard.getChildCount(); i++) {
                    View child = storyBoard.getChildAt(i);
                    TranslateAnimation anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, // Start X (0% of the child's width from the left)
                            Animation.RELATIVE_TO_SELF, 0.0f, // End X (0% of the child's width from the left)
                            Animation.RELATIVE_TO_PARENT, 1.0f, // Start Y (100% of the parent's height from the top)
                            Animation.RELATIVE_TO_SELF, 0.0f  // End Y (0% of the child's height from the top)
                    );
                    anim.setFillAfter(true);
                    anim.setDuration(700);

                    // true makes both animations share one interpolator; the 700 ms slide and 1600
                    // ms fade start together, so a child reaches its place before it is fully
                    // opaque.
                    AnimationSet animSet = new AnimationSet(true);

                    AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
                    anim2.setDuration(1600);
                    anim2.setFillAfter(true);

                    animSet.addAnimation(anim);
                    animSet.addAnimation(anim2);
                    animSet.setStartTime(AnimationUtils.currentAnimationTimeMillis() + delay);
                    child.setAnimation(animSet);

                    // Staggers the children by 800 ms: the first starts at 1400 ms, the second at
                    // 2200 ms and the third at 3000 ms.
                    delay = delay + 800;
                }
            }
        });


    }
}
