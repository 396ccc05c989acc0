/*
 * Carries one downloaded raster map's name, maximum zoom, timestamp and centre through a Parcel;
 * writeToParcel and CREATOR must keep the same order (string, int, long, float, float), since a
 * Parcel holds values by position, not by name.
 */
package com.torlenex.android.polarisnavigation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A downloaded raster map (name, maximum zoom, timestamp, centre) as sent to the sister app.
 */
public class DownloadedRasterMapInfo implements Parcelable {
	private String name;
	private int maxZoom;
	private long timeStamp;
	private float centerLatitude;
	private float centerLongitude;

	public DownloadedRasterMapInfo(String name, int maxZoom, long timeStamp, float centerLatitude, float centerLongitude) {
		this.name = name;
		this.maxZoom = maxZoom;
		this.timeStamp = timeStamp;
		this.centerLatitude = centerLatitude;
		this.centerLongitude = centerLongitude;
	}

	public static final Parcelable.Creator<DownloadedRasterMapInfo> CREATOR = new Parcelable.Creator<DownloadedRasterMapInfo>() {
		@Override
		public DownloadedRasterMapInfo createFromParcel(Parcel parcel) {
			// Java evaluates the arguments left to right, so the reads follow the write order and
			// the first float read is the latitude.
			return new DownloadedRasterMapInfo(parcel.readString(), parcel.readInt(), parcel.readLong(),
					parcel.readFloat(), parcel.readFloat());
		}

		@Override
		public DownloadedRasterMapInfo[] newArray(int size) {
			return new DownloadedRasterMapInfo[size];
		}
	};

	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
		parcel.writeInt(maxZoom);
		parcel.writeLong(timeStamp);
		parcel.writeFloat(centerLatitude);
		parcel.writeFloat(centerLongitude);
	}
}
