package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.widget.RadioGroup;

/** The auto-center radio buttons of a map screen: the map follows the GPS fix while "on". */
public class AutoCenterChangeListener implements RadioGroup.OnCheckedChangeListener {

	private final Activity activity;

	public AutoCenterChangeListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		((MapsforgeScreen) activity).setAutoCenter(checkedId == R.id.auto_center_on);
	}
}
