package com.torlenex.android.polarisnavigation;

import android.os.Handler;

/**
 * What the helpers shared by the mapsforge map screens (controls, bearing arrow, here marker,
 * coordinate popup menu, auto-center buttons) ask of the screen they serve.
 */
public interface MapsforgeScreen {

	/** The map controls have faded out; the next touch shows them again. */
	void onControlsHidden();

	/** The bearing arrow has faded in; now let it fade out. */
	void fadeOutBearingArrow();

	/** The handler the screen cancels its here-marker blinker on. */
	Handler getMarkerHandler();

	/** The coordinate format chosen in the popup menu ("degrees", "degmin", ...). */
	void setCoordinateFormat(String format);

	void setAutoCenter(boolean autoCenter);
}
