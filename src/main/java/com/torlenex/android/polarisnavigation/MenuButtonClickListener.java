package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.view.View;

/** The menu button of a map screen opens its options menu. */
public class MenuButtonClickListener implements View.OnClickListener {

	private final Activity activity;

	public MenuButtonClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openOptionsMenu();
	}
}
