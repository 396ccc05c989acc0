/*
 * Callbacks that the hosting context receives from the trail dialog about trail selection and
 * removal.
 */
package com.torlenex.android.polarisnavigation;

import com.google.android.gms.maps.model.Polyline;

public interface TrailDialogListener {
	public void onTrailSelected(String tableName);
	public void onTrailsRemoved();
	public void onMarkerAdded(Polyline marker);
}
