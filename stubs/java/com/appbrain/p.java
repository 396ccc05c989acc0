// Stand-in for AppBrain's AdService (a(AppBrainUserData) = setUserData, a(Context) = show an
// interstitial). No ad exists here, so none is shown.
package com.appbrain;

import android.content.Context;

public class p {
	public void a(t userData) {
	}

	/** Returns whether an interstitial was shown: never. */
	public boolean a(Context context) {
		return false;
	}
}
