/*
 * Stand-in for the Google Mobile Ads banner size (AdSize, obfuscated as ads.f in MapTrailDrawer and
 * MyPlacesMap): only the banner constant the screens ask for.
 */
package com.google.android.gms.ads;

public class f {

	public static final f a = new f();
}
