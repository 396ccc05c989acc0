/*
 * Stand-in for Google Mobile Ads' start-up call (MobileAds.initialize, obfuscated as h.a). Ad
 * services are not rebuilt here: the call does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class h {

	public static void a(Context context) {
	}
}
