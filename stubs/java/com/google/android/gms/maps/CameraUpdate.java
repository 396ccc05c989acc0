/*
 * Stand-in for Google Maps Android API v2's CameraUpdate (Play services not available): a move
 * of the camera, worked out against the map it is applied to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Move {
		CameraPosition from(GoogleMap map);
	}

	private final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}

	/** The camera position this update leads to on the given map. */
	CameraPosition apply(GoogleMap map) {
		return move.from(map);
	}
}
