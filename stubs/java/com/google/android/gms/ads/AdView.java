/*
 * Stand-in for the Google Mobile Ads banner view (AdView) as OsmdroidMapII calls it. Ad services
 * are not rebuilt here: it loads nothing and shows nothing, so its listener never hears of an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private d_2 adSize;
	private String adUnitId;
	private a_2 adListener;

	public AdView(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	public void setAdSize(d_2 adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(a_2 adListener) {
		this.adListener = adListener;
	}

	/** loadAd: no ad service answers, so nothing is shown. */
	public void a(c_2 adRequest) {
	}
}
