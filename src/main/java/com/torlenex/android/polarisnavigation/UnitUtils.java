package com.torlenex.android.polarisnavigation;

/** The name the older osmdroid screens use for DisplayUtils. */
public class UnitUtils extends DisplayUtils {
}
