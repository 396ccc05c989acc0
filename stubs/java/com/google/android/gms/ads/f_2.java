/*
 * Stand-in for the Google Mobile Ads banner size (AdSize, obfuscated as ads.f_2 in the older
 * osmdroid map screen): the banner constant, as AdSize.
 */
package com.google.android.gms.ads;

public class f_2 extends AdSize {

	public static final f_2 d = new f_2();

	private f_2() {
	}
}
