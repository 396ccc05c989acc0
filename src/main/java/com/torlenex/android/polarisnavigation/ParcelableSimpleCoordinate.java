/*
 * CREATOR reads the coordinate back from a Parcel as two doubles, in the order writeToParcel wrote
 * them.
 */
package com.torlenex.android.polarisnavigation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One trail point (latitude, longitude) inside a ParcelableTrail.
 */
public class ParcelableSimpleCoordinate implements Parcelable {
	private double latitude;
	private double longitude;

	public ParcelableSimpleCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public static final Parcelable.Creator<ParcelableSimpleCoordinate> CREATOR = new Parcelable.Creator<ParcelableSimpleCoordinate>() {
		@Override
		public ParcelableSimpleCoordinate createFromParcel(Parcel parcel) {
			// Java evaluates arguments from left to right, so the first readDouble is the
			// latitude, matching writeToParcel.
			return new ParcelableSimpleCoordinate(parcel.readDouble(), parcel.readDouble());
		}

		@Override
		public ParcelableSimpleCoordinate[] newArray(int size) {
			return new ParcelableSimpleCoordinate[size];
		}
	};

	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeDouble(latitude);
		parcel.writeDouble(longitude);
	}
}
