package com.torlenex.android.polarisnavigation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Waypoint that can travel in a Bundle (the transfer to the sister app).
 */
public class ParcelableWaypoint extends Waypoint implements Parcelable {

    public ParcelableWaypoint(String name, double latitude, double longitude, float altitude, long timestamp) {
        super(name, latitude, longitude, altitude, timestamp);
    }

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // CREATOR reads the fields in this same order.
        parcel.writeString(getName());
        parcel.writeDouble(getLatitude());
        parcel.writeDouble(getLongitude());
        parcel.writeFloat(getAltitude());
        parcel.writeLong(getTimestamp());
    }

    public static final Parcelable.Creator<ParcelableWaypoint> CREATOR = new Parcelable.Creator<ParcelableWaypoint>() {
        @Override
        public ParcelableWaypoint createFromParcel(Parcel parcel) {
            return new ParcelableWaypoint(parcel.readString(), parcel.readDouble(), parcel.readDouble(),
                    parcel.readFloat(), parcel.readLong());
        }

        @Override
        public ParcelableWaypoint[] newArray(int size) {
            return new ParcelableWaypoint[size];
        }
    };
}
