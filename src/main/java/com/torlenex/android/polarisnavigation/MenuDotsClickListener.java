package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

/** The menu dots of a map screen show its popup menu. */
public class MenuDotsClickListener implements View.OnClickListener {

	private final PopupMenu popupMenu;

	public MenuDotsClickListener(Activity activity, PopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	@Override
	public void onClick(View v) {
		popupMenu.show();
	}
}
