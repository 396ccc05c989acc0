/*
 * Stand-in for the Google Mobile Ads banner view under the name the older osmdroid map screen uses
 * (AdView, obfuscated as ads.g_2: a(f_2) = setAdSize, a(String) = setAdUnitId, a(a_2) =
 * setAdListener, b() = destroy, d() = pause, e() = resume). Ad services are not rebuilt here: it is
 * AdView, which loads and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class g_2 extends AdView {

	public g_2(Context context) {
		super(context);
	}

	public void a(f_2 adSize) {
		setAdSize(adSize);
	}

	public void a(String adUnitId) {
		setAdUnitId(adUnitId);
	}

	public void a(a_2 adListener) {
		setAdListener(adListener);
	}

	public void b() {
	}

	public void d() {
	}

	public void e() {
	}
}
