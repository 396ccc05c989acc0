// Stand-in for the AppBrain SDK entry point (com.appbrain.AppBrain: a(Context) = init,
// a() = getAds). The ad service is not rebuilt: nothing is fetched or shown.
package com.appbrain;

import android.content.Context;

public class r {
	private static final p SERVICE = new p();

	public static void a(Context context) {
	}

	public static p a() {
		return SERVICE;
	}
}
