/*
 * Stand-in for the Google Mobile Ads banner size (AdSize, obfuscated as ads.d_2 in OsmdroidMapII):
 * only the size constant the screen asks for.
 */
package com.google.android.gms.ads;

public class d_2 {

	public static final d_2 d = new d_2(320, 50);

	public final int width;
	public final int height;

	d_2(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
