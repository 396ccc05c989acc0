/*
 * Stand-in for the Google Mobile Ads banner size (AdSize, obfuscated as ads.f in MapTrailDrawer and
 * MyPlacesMap): the banner constant, as AdSize.
 */
package com.google.android.gms.ads;

public class f extends AdSize {

	public static final f a = new f();

	private f() {
	}
}
