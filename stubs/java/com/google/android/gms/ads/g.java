/*
 * Stand-in for the Google Mobile Ads banner view (AdView, obfuscated as ads.g in MapTrailDrawer and
 * MyPlacesMap: a(f) = setAdSize, a(String) = setAdUnitId, a(a_2) = setAdListener, a(c_2) = loadAd,
 * a() = resume, b() = pause, d() = destroy). Ad services are not rebuilt here: it loads nothing
 * and shows nothing, so its listener never hears of an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class g extends View {

	private a_2 adListener;

	public g(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	public void a(f adSize) {
	}

	public void a(String adUnitId) {
	}

	public void a(a_2 adListener) {
		this.adListener = adListener;
	}

	public void a(c_2 adRequest) {
	}

	public void a() {
	}

	public void b() {
	}

	public void d() {
	}
}
