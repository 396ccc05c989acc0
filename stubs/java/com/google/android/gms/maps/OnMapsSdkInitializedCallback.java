/*
 * Stand-in for Google Maps Android API v2's OnMapsSdkInitializedCallback (Play services not
 * available).
 */
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
	void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
