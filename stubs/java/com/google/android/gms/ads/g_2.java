/*
 * Stand-in for the Google Mobile Ads banner view (AdView, obfuscated as ads.g_2 in the older
 * osmdroid map screen). Ad services are not rebuilt here: it loads nothing and shows nothing, so
 * its listener never hears of an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class g_2 extends View {

	private f_2 adSize;
	private String adUnitId;
	private a_2 adListener;

	public g_2(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	/** setAdSize */
	public void a(f_2 adSize) {
		this.adSize = adSize;
	}

	/** setAdUnitId */
	public void a(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** setAdListener */
	public void a(a_2 adListener) {
		this.adListener = adListener;
	}

	/** destroy */
	public void b() {
		adListener = null;
	}

	/** pause */
	public void d() {
	}

	/** resume */
	public void e() {
	}
}
