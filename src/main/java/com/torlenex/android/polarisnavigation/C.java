package com.torlenex.android.polarisnavigation;

/** The name some screens use for DisplayUtils. */
public class C extends DisplayUtils {
}
