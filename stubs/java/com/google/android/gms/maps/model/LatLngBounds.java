/*
 * Stand-in for Google Maps Android API v2's LatLngBounds (Play services not available): a
 * latitude/longitude rectangle, which may cross the 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	private boolean containsLongitude(double lng) {
		if (southwest.longitude <= northeast.longitude) {
			return southwest.longitude <= lng && lng <= northeast.longitude;
		}
		return southwest.longitude <= lng || lng <= northeast.longitude;
	}

	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(point.longitude);
	}

	public LatLngBounds including(LatLng point) {
		return new Builder().include(southwest).include(northeast).include(point).build();
	}

	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2;
		double east = northeast.longitude;
		if (east < southwest.longitude) {
			east += 360;
		}
		return new LatLng(lat, (southwest.longitude + east) / 2);
	}

	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!inside(lng)) {
				// Widen towards the side that grows the rectangle least.
				if (((west - lng) + 360) % 360 < ((lng - east) + 360) % 360) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		private boolean inside(double lng) {
			return west <= east ? west <= lng && lng <= east : west <= lng || lng <= east;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
