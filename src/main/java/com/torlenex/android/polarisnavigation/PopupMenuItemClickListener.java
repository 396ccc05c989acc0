/*
 * Maps six menu item ids to coordinate-format keys and declines any other id before anything is
 * stored. The key is saved first and then passed to the host activity, which must be a
 * MapsforgeScreen for the cast to succeed.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * The coordinate-format popup menu of a map screen: the choice is saved under "coordinate_pref"
 * and the screen redraws its labels in it.
 */
public class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

	private final Activity activity;

	public PopupMenuItemClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		String format;
		int id = item.getItemId();
		if (id == R.id.menu_degrees) {
			format = "degrees";
		} else if (id == R.id.menu_deg_min) {
			format = "degmin";
		} else if (id == R.id.menu_deg_min_sec) {
			format = "degminsec";
		} else if (id == R.id.menu_utm) {
			format = "utm";
		} else if (id == R.id.menu_mgrs) {
			format = "mgrs";
		} else if (id == R.id.menu_osgr) {
			format = "osgr";
		} else {
			// Returning false leaves an unknown item unhandled and leaves the preference
			// untouched.
			return false;
		}
		// commit() writes synchronously, so the saved format is already stored when the screen
		// switches.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("coordinate_pref", format).commit();
		((MapsforgeScreen) activity).setCoordinateFormat(format);
		return true;
	}
}
