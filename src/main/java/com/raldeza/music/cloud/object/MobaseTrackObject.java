/*
 * Carries one track's metadata (ids, title, artist, image and stream links, counts) together with
 * local state: play count, favorite order, rating, source and download state. It implements
 * Android's Parcelable so instances can be passed between components. writeToParcel flattens a
 * fixed subset of the fields, and the Parcel constructor, reached through CREATOR, reads them back
 * in the same order. Instances built with the no-argument constructor are filled through the
 * setters, which do no checking.
 */
package com.raldeza.music.cloud.object;

import android.os.Parcel;
import android.os.Parcelable;

public class MobaseTrackObject implements Parcelable {


	private long id;
	private String title;
	private long userId;
	private String artistName;

	private String avatarUrl;
	private String coverUrl;
	private String createdAt;
	private String streamUrl;
	private long duration;

	private long likesCount;
	private String streamLink;
	private String permalinkUrl;
	private long playbackCount;
	private boolean streamable;

	/**
	 * These fields start at 0 or the empty string, so a fresh instance never returns null from
	 * getSource.
	 */
	private int playCount = 0;
	private int favoriteOrder = 0;
	private int rating = 0;
	private String source = "";
	private int downloadState = 0;

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getUserId() {
		return this.userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getArtistName() {
		return this.artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getAvatarUrl() {
		return this.avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getCoverUrl() {
		return this.coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getStreamUrl() {
		return this.streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	public long getDuration() {
		return this.duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getLikesCount() {
		return this.likesCount;
	}

	public void setLikesCount(long likesCount) {
		this.likesCount = likesCount;
	}

	public String getStreamLink() {
		return this.streamLink;
	}

	public void setStreamLink(String streamLink) {
		this.streamLink = streamLink;
	}

	public String getPermalinkUrl() {
		return this.permalinkUrl;
	}

	public void setPermalinkUrl(String permalinkUrl) {
		this.permalinkUrl = permalinkUrl;
	}

	public long getPlaybackCount() {
		return this.playbackCount;
	}

	public void setPlaybackCount(long playbackCount) {
		this.playbackCount = playbackCount;
	}

	public boolean isStreamable() {
		return this.streamable;
	}

	public void setStreamable(boolean streamable) {
		this.streamable = streamable;
	}

	public int getPlayCount() {
		return this.playCount;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	public int getFavoriteOrder() {
		return this.favoriteOrder;
	}

	public void setFavoriteOrder(int favoriteOrder) {
		this.favoriteOrder = favoriteOrder;
	}

	public int getRating() {
		return this.rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getDownloadState() {
		return this.downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	/**
	 * No file descriptors are written, so the content flags are 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public MobaseTrackObject() {
	}

	/**
	 * Reads values strictly in the order writeToParcel writes them, because a Parcel has no field
	 * names; one missing or reordered read shifts every later value. streamUrl, streamable,
	 * playCount, favoriteOrder and rating are not read, so after a round trip they hold null,
	 * false, 0, 0 and 0 whatever the sender held.
	 */
	public MobaseTrackObject(Parcel in) {
		this.id = in.readLong();
		this.title = in.readString();
		this.userId = in.readLong();
		this.artistName = in.readString();
		this.avatarUrl = in.readString();
		this.coverUrl = in.readString();
		this.createdAt = in.readString();
		this.duration = in.readLong();

		this.likesCount = in.readLong();
		this.streamLink = in.readString();
		this.permalinkUrl = in.readString();
		this.playbackCount = in.readLong();
		// A null source on the writing side reads back as null here, replacing the empty-string
		// default.
		this.source = in.readString();
		this.downloadState = in.readInt();
	}

	/**
	 * Writes fourteen values: five longs, eight strings and one int; flags are ignored. A field
	 * added here must be read at the same position in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.title);
		dest.writeLong(this.userId);
		dest.writeString(this.artistName);
		dest.writeString(this.avatarUrl);
		dest.writeString(this.coverUrl);
		dest.writeString(this.createdAt);
		dest.writeLong(this.duration);

		dest.writeLong(this.likesCount);
		dest.writeString(this.streamLink);
		dest.writeString(this.permalinkUrl);
		dest.writeLong(this.playbackCount);
		dest.writeString(this.source);
		dest.writeInt(this.downloadState);
	}

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel; newArray returns an array of nulls
	 * of the given size.
	 */
	public static final Parcelable.Creator<MobaseTrackObject> CREATOR = new Parcelable.Creator() {
		@Override
		public MobaseTrackObject createFromParcel(Parcel parcel) {
			return new MobaseTrackObject(parcel);
		}

		@Override
		public MobaseTrackObject[] newArray(int size) {
			return new MobaseTrackObject[size];
		}
	};
}
