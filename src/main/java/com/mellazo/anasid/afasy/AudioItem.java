package com.mellazo.anasid.afasy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file or URL, title, description and type. Made by PlaylistBuilder
 * and PlaylistStore; it travels in Bundles and intents.
 */
public final class AudioItem implements Parcelable {

	/**
	 * Its uri "" has no ':' or leading '/', so isAsset() is true for it and isRemote() is false.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.TRACK);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** One shared placeholder, equal to no real item. */
	static AudioItem empty() {
		return EMPTY;
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	TrackType getType() {
		return type;
	}

	// No source of the tracks (the arrays, a feed, a saved playlist) carries tag data; the track
	// info dialog reads it from the file with the info tasks.
	String getArtist() {
		return "";
	}

	String getAlbum() {
		return "";
	}

	String getYear() {
		return "";
	}

	/** An http(s) URL: shared with its URI, and the only kind that can be downloaded. */
	boolean isRemote() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** A bundled file under the playlist's asset folder: a track with a bare file name. */
	boolean isAsset() {
		return type == TrackType.TRACK && !uri.contains(":") && !uri.startsWith("/");
	}

	/** A remote file that may be cached. */
	boolean isDownloadable() {
		return type == TrackType.TRACK && isRemote();
	}

	/** Null-safe equality of two items by all their fields. */
	static boolean isSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		// AudioItem does not override equals(), so collections still compare items by identity.
		return a.type == b.type && same(a.uri, b.uri) && same(a.title, b.title)
				&& same(a.description, b.description);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// Stored by name and read back with valueOf, so renaming a TrackType constant breaks
		// reading older Parcels.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the write order above.
			return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
