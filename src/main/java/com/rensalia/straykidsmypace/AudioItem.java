/*
 * Immutable value describing one playlist track: an optional url, five display texts normalised to
 * empty strings, and a TrackType that decides how the player and the cache treat it. Playback
 * identity uses only the url through isSameAs and areSame, while equals and hashCode compare every
 * field. It crosses intent and process boundaries as a Parcelable, written and read in field
 * order.
 */
package com.rensalia.straykidsmypace;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Immutable; the texts are never null. The url is an asset path relative
 * to the playlist folder, an absolute file path or an http(s) URL, and is also the cache key.
 */
public class AudioItem implements Parcelable {
	/**
	 * The shared empty item has a null url, so isSameAs is false against any item, including
	 * itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", "", "", "", TrackType.FILE);

	public final String url;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final TrackType type;

	public AudioItem(String url, String title, String description, String album, String artist,
			String year, TrackType type) {
		this.url = url;
		this.title = text(title);
		this.description = text(description);
		this.album = text(album);
		this.artist = text(artist);
		this.year = text(year);
		this.type = type;
	}

	private static String text(String value) {
		return (value != null) ? value : "";
	}

	/** A remote file the cache can fetch. */
	public boolean isDownloadable() {
		// Only URL tracks are downloadable; STREAM and PODCAST items with http urls are not, even
		// though isUrl is true for them.
		return type == TrackType.URL;
	}

	public boolean isUrl() {
		if (url == null)
			return false;
		String lower = url.toLowerCase(java.util.Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		return (other != null) && (url != null) && url.equals(other.url);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null on either side gives false, so two empty slots never match.
		return (a != null) && a.isSameAs(b);
	}

	/** The shared placeholder: no url, so it matches no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof AudioItem))
			return false;
		AudioItem item = (AudioItem) other;
		return same(url, item.url) && title.equals(item.title) && description.equals(item.description)
				&& album.equals(item.album) && artist.equals(item.artist) && year.equals(item.year)
				&& (type == item.type);
	}

	private static boolean same(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal items always hash alike.
		return java.util.Arrays.hashCode(new Object[] { url, title, description, album, artist, year, type });
	}

	public enum TrackType {
		ASSET, FILE, URL, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public boolean isExpandable() {
			return this == PODCAST;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// The enum travels by its name and is written last; createFromParcel reads the fields back
		// in exactly this order.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the six string reads line up with the
			// write order.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
