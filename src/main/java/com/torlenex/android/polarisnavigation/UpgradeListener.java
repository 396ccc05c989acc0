/*
 * Dismisses the dialog, then starts Upgrade from the given activity with the extras limits=true
 * and limit_type=1.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/** A dialog button (the free version's waypoint limit) that opens Upgrade. */
public class UpgradeListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public UpgradeListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The which argument is never read, so whichever button this listener is attached to
		// behaves the same.
		dialog.dismiss();
		activity.startActivity(new Intent(activity, Upgrade.class).putExtra("limits", true).putExtra("limit_type", 1));
	}
}
