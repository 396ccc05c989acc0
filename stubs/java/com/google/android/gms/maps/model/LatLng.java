/*
 * Stand-in for Google Maps Android API v2's LatLng (an immutable point in degrees; Play services
 * not available).
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the Play services LatLng, which is Parcelable, this stub does not implement Parcelable.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && Double.doubleToLongBits(latitude) == Double.doubleToLongBits(((LatLng) o).latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(((LatLng) o).longitude);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
