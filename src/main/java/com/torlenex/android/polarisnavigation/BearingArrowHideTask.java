package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/** Hides the bearing arrow once its fade-out has played. */
public class BearingArrowHideTask implements Runnable {

	private final ImageView arrow;

	public BearingArrowHideTask(Activity activity, ImageView arrow) {
		this.arrow = arrow;
	}

	@Override
	public void run() {
		arrow.clearAnimation();
		arrow.setVisibility(View.INVISIBLE);
	}
}
