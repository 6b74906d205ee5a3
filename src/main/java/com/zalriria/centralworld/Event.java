/*
 * Value holder for one mall event that flattens itself into a Parcel and back. writeToParcel and
 * CREATOR.createFromParcel must handle the seven fields in the same order, since a Parcel is read
 * strictly in the sequence it was written.
 */
package com.zalriria.centralworld;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event at the mall. Parcelable, so the event list can go to EventDetailActivity in an intent.
 * imageCacheUrl names the cached image file in the cache dir, or is null until it is saved.
 */
public class Event implements Parcelable {
	private int id;
	private String name;
	private String description;
	private String imageUrl;
	private String startDate;
	private String endDate;
	private String imageCacheUrl;

	/**
	 * Rebuilds an Event through the empty constructor, reading id first and imageCacheUrl last; a
	 * new field must go at the same position here and in writeToParcel, or every later field is
	 * read shifted.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			Event event = new Event();
			event.id = in.readInt();
			event.name = in.readString();
			event.description = in.readString();
			event.imageUrl = in.readString();
			event.startDate = in.readString();
			event.endDate = in.readString();
			event.imageCacheUrl = in.readString();
			return event;
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(imageUrl);
		dest.writeString(startDate);
		dest.writeString(endDate);
		// Parcel.writeString accepts null, so an event whose image is not cached yet comes back
		// with a null imageCacheUrl.
		dest.writeString(imageCacheUrl);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getImageCacheUrl() {
		return imageCacheUrl;
	}

	public void setImageCacheUrl(String imageCacheUrl) {
		this.imageCacheUrl = imageCacheUrl;
	}
}
