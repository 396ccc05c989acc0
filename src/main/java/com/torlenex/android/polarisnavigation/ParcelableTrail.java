package com.torlenex.android.polarisnavigation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A trail's name, description and coordinate list, flattened into a Parcel so it can travel in an
 * Intent or Bundle.
 */
public class ParcelableTrail implements Parcelable {
	private String name;
	private String description;
	private ArrayList<ParcelableSimpleCoordinate> coordinates;

	public ParcelableTrail(String name, String description, ArrayList<ParcelableSimpleCoordinate> coordinates) {
		this.name = name;
		this.description = description;
		this.coordinates = coordinates;
	}

	@Override
	public int describeContents() {return 0;}


	public static final Parcelable.Creator<ParcelableTrail> CREATOR = new Parcelable.Creator<ParcelableTrail>() {
		@Override
		public ParcelableTrail createFromParcel(Parcel parcel) {
			return new ParcelableTrail(parcel);
		}

		@Override
		public ParcelableTrail[] newArray(int size) {
			return new ParcelableTrail[size];
		}
	};

	/**
	 * The fields are written in the order name, description, coordinates, and the Parcel
	 * constructor must read them back in exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
		parcel.writeString(description);
		parcel.writeTypedList(coordinates);
	}

	/**
	 * Creates the empty list that readTypedList fills; without it that call would receive a null
	 * list.
	 */
	private ParcelableTrail() {
		coordinates = new ArrayList<>();
	}

	public ParcelableTrail(Parcel parcel) {
		this();
		name = parcel.readString();
		description = parcel.readString();
		parcel.readTypedList(coordinates, ParcelableSimpleCoordinate.CREATOR);

	}
}
