/*
 * Stand-in for the Google Mobile Ads banner view under the name MapTrailDrawer and MyPlacesMap use
 * (AdView, obfuscated as ads.g: a(f) = setAdSize, a(String) = setAdUnitId, a(a_2) = setAdListener,
 * a(c_2) = loadAd, a() = resume, b() = pause, d() = destroy). Ad services are not rebuilt here: it
 * is AdView, which loads and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class g extends AdView {

	public g(Context context) {
		super(context);
	}

	public void a(f adSize) {
		setAdSize(adSize);
	}

	public void a(String adUnitId) {
		setAdUnitId(adUnitId);
	}

	public void a(a_2 adListener) {
		setAdListener(adListener);
	}

	public void a() {
	}

	public void b() {
	}

	public void d() {
	}
}
