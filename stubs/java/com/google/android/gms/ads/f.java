/*
 * Stand-in for the Google Mobile Ads banner size (AdSize, obfuscated as ads.f in MapTrailDrawer and
 * MyPlacesMap): the banner constant, as d_2.
 */
package com.google.android.gms.ads;

public class f extends d_2 {

	public static final f a = new f();

	private f() {
		super(320, 50);
	}
}
