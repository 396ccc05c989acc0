package com.torlenex.android.polarisnavigation;

import android.app.Activity;

/** Once the bearing arrow has faded in, lets it fade out again. */
public class BearingArrowFadeInTask implements Runnable {

	private final Activity activity;

	public BearingArrowFadeInTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		((MapsforgeScreen) activity).fadeOutBearingArrow();
	}
}
