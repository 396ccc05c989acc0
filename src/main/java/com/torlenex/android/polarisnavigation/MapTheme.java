package com.torlenex.android.polarisnavigation;

/**
 * The render theme a mapsforge map screen draws with. The screens save ordinal() with their
 * state, so the order of the constants is fixed.
 */
public enum MapTheme {
	basic, night, driving
}
