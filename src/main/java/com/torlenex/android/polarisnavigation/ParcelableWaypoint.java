/*
 * Writes a named waypoint into a Parcel in a fixed sequence: string, double, double, float, long.
 * CREATOR rebuilds it by reading that same sequence. Changing the order on only one side would
 * misread the field at that point and every field after it.
 */
package com.torlenex.android.polarisnavigation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A waypoint (name, latitude, longitude, altitude, timestamp) as sent to the sister app.
 */
public class ParcelableWaypoint implements Parcelable {
	private String name;
	private double latitude;
	private double longitude;
	private float altitude;
	private long timestamp;

	public ParcelableWaypoint(String name, double latitude, double longitude, float altitude, long timestamp) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.timestamp = timestamp;
	}

	public static final Parcelable.Creator<ParcelableWaypoint> CREATOR = new Parcelable.Creator<ParcelableWaypoint>() {
		@Override
		public ParcelableWaypoint createFromParcel(Parcel parcel) {
			// Arguments are evaluated from left to right, so the reads match writeToParcel's
			// order: name, latitude, longitude, altitude, timestamp.
			return new ParcelableWaypoint(parcel.readString(), parcel.readDouble(), parcel.readDouble(),
					parcel.readFloat(), parcel.readLong());
		}

		@Override
		public ParcelableWaypoint[] newArray(int size) {
			return new ParcelableWaypoint[size];
		}
	};

	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
		parcel.writeDouble(latitude);
		parcel.writeDouble(longitude);
		parcel.writeFloat(altitude);
		parcel.writeLong(timestamp);
	}
}
