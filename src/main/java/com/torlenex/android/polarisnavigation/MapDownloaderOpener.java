package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/** "No maps" dialogs of the older osmdroid screens: OK opens the map download screen and closes the map. */
public class MapDownloaderOpener implements DialogInterface.OnClickListener {
	private final Activity activity;

	public MapDownloaderOpener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.startActivity(new Intent(activity, MapDownloader.class));
		activity.finish();
	}
}
