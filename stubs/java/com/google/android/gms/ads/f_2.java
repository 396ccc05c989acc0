/*
 * Stand-in for the Google Mobile Ads banner size (AdSize, obfuscated as ads.f_2 in the older
 * osmdroid map screen): the banner constant, as d_2.
 */
package com.google.android.gms.ads;

public class f_2 extends d_2 {

	public static final f_2 d = new f_2();

	private f_2() {
		super(320, 50);
	}
}
