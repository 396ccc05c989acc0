/*
 * Stand-in for Google Maps Android API v2's MapsInitializer (Play services not available): the
 * stand-in map needs no set-up, so initialising succeeds at once and the callback is told the
 * renderer asked for (LATEST where none is named).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	public enum Renderer {
		LEGACY, LATEST
	}

	/** Play services' ConnectionResult.SUCCESS. */
	public static final int SUCCESS = 0;

	private MapsInitializer() {
	}

	public static synchronized int initialize(Context context, Renderer preferredRenderer,
			OnMapsSdkInitializedCallback callback) {
		if (callback != null) {
			callback.onMapsSdkInitialized(preferredRenderer == null ? Renderer.LATEST : preferredRenderer);
		}
		return SUCCESS;
	}
}
