/*
 * Stand-in for the Google Mobile Ads banner size (AdSize, obfuscated as ads.d_2 in OsmdroidMapII):
 * the banner constant, as AdSize.
 */
package com.google.android.gms.ads;

public class d_2 extends AdSize {

	public static final d_2 d = new d_2();

	private d_2() {
	}
}
