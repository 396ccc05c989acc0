/*
 * Stand-in for the Google Mobile Ads request (AdRequest) and its builder (AdRequest.Builder). Ad
 * services are not rebuilt here: the request carries nothing.
 */
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public Builder addTestDevice(String testDevice) {
			return this;
		}

		public Builder setLocation(Location location) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
