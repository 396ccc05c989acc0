/*
 * Stand-in for Google Mobile Ads' start-up call (MobileAds.initialize). Ad services are not rebuilt
 * here: the call does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	public static void initialize(Context context) {
	}
}
