package com.torlenex.android.polarisnavigation;

/**
 * The render theme of the mapsforge map screens. Saved and restored by ordinal(), so the order of
 * the constants is part of the saved state.
 */
public enum MapTheme {
	basic, night, driving
}
