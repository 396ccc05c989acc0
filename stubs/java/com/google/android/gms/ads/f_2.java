/*
 * Stand-in for the Google Mobile Ads banner size (AdSize, obfuscated as ads.f_2 in the older
 * osmdroid map screen): only the size constant the screen asks for.
 */
package com.google.android.gms.ads;

public class f_2 {

	public static final f_2 d = new f_2(320, 50);

	public final int width;
	public final int height;

	private f_2(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
