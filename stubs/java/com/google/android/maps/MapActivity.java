/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): the activity a v1 MapView
 * lives in.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
