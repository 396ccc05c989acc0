package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.DialogInterface;

/** A dialog button that closes the screen, e.g. when its map cannot be shown. */
public class CloseScreenListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public CloseScreenListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
