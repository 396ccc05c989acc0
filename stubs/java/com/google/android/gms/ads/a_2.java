/*
 * Stand-in for the Google Mobile Ads listener (AdListener, obfuscated as ads.a_2): the callbacks
 * the screens override (e = onAdLoaded, a(int) = onAdFailedToLoad, b = onAdClosed, d = onAdOpened,
 * f = onAdLeftApplication). The ad stand-in never loads an ad, so none is called here.
 */
package com.google.android.gms.ads;

public abstract class a_2 extends AdListener {

	public void e() {
	}

	public void a(int errorCode) {
	}

	public void b() {
	}

	public void d() {
	}

	public void f() {
	}
}
