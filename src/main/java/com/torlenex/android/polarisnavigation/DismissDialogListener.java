package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.DialogInterface;

/** A dialog button that only closes the dialog and leaves the screen as it is. */
public class DismissDialogListener implements DialogInterface.OnClickListener {

	public DismissDialogListener(Activity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
