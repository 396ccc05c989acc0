/*
 * Stand-in for the Google Mobile Ads request (AdRequest, obfuscated as ads.c_2) and its builder
 * (AdRequest.Builder, c_2.a_2: b = addTestDevice, a(Location) = setLocation, a() = build). Ad
 * services are not rebuilt here: the request only carries what the screen put in it.
 */
package com.google.android.gms.ads;

import android.location.Location;

public class c_2 {

	public final String testDevice;
	public final Location location;

	private c_2(String testDevice, Location location) {
		this.testDevice = testDevice;
		this.location = location;
	}

	public static class a_2 {

		private String testDevice;
		private Location location;

		/** addTestDevice */
		public a_2 b(String testDevice) {
			this.testDevice = testDevice;
			return this;
		}

		/** setLocation */
		public a_2 a(Location location) {
			this.location = location;
			return this;
		}

		/** build */
		public c_2 a() {
			return new c_2(testDevice, location);
		}
	}
}
