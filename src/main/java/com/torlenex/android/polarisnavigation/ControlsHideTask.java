package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.lang.ref.WeakReference;

/**
 * Fades out a map screen's controls some time after the last touch. The views are held weakly,
 * so a pending task does not keep a closed screen's views alive.
 */
public class ControlsHideTask implements Runnable {

	private final Activity activity;
	private final WeakReference<View>[] views;

	public ControlsHideTask(Activity activity, WeakReference<View>[] views) {
		this.activity = activity;
		this.views = views;
	}

	@Override
	public void run() {
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(600);
		fadeOut.setFillAfter(true);
		for (WeakReference<View> reference : views) {
			View view = reference.get();
			if (view != null) {
				view.startAnimation(fadeOut);
			}
		}
		((MapsforgeScreen) activity).onControlsHidden();
	}
}
