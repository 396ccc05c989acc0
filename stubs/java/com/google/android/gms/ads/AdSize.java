/*
 * Stand-in for the Google Mobile Ads banner size (AdSize): only the size constant the screens ask
 * for (BANNER).
 */
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
