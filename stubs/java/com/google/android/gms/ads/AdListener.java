/*
 * Stand-in for the Google Mobile Ads listener (AdListener): the callback the screens override. The
 * ad stand-in never loads an ad, so it is never called here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
