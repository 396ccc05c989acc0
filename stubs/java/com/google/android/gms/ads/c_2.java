/*
 * Stand-in for the Google Mobile Ads request (AdRequest, obfuscated as ads.c_2) and its builder
 * (AdRequest.Builder, c_2.a_2: b = addTestDevice, a(Location) = setLocation, a() = build). Ad
 * services are not rebuilt here: the request carries nothing.
 */
package com.google.android.gms.ads;

import android.location.Location;

public class c_2 {

	private c_2() {
	}

	public static class a_2 {

		/** addTestDevice */
		public a_2 b(String testDevice) {
			return this;
		}

		/** setLocation */
		public a_2 a(Location location) {
			return this;
		}

		/** build */
		public c_2 a() {
			return new c_2();
		}
	}
}
