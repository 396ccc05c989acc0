/*
 * Stand-in for the Google Mobile Ads listener (AdListener): the callbacks the screens override. The
 * ad stand-in never loads an ad, so none is called here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}

	public void onAdOpened() {
	}

	public void onAdLeftApplication() {
	}
}
