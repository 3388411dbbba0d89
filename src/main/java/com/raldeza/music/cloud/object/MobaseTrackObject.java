package com.raldeza.music.cloud.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable track record. Only the fields written in writeToParcel cross a parcel. The others
 * come back at their declared defaults: 0, false or null.
 */
public class MobaseTrackObject implements Parcelable {


	private long id;
	private String title;
	private long albumId;
	private String artistName;

	private String albumName;
	private String coverUrl;
	private String localPath;
	private String streamUrl;
	private long duration;

	private long fileSize;
	private String genre;
	private String lyricsUrl;
	private long addedTime;
	private boolean favorite;

	/**
	 * These defaults hold for new objects and for any field the parcel does not carry.
	 */
	private int playCount = 0;
	private int downloadState = 0;
	private int rating = 0;
	/**
	 * Starts as an empty string, but setSource(null) or a parcel holding null can still make it
	 * null.
	 */
	private String source = "";
	private int sortOrder = 0;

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

	public long getAlbumId() {
		return this.albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getArtistName() {
		return this.artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getAlbumName() {
		return this.albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getCoverUrl() {
		return this.coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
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

	public long getFileSize() {
		return this.fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getGenre() {
		return this.genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getLyricsUrl() {
		return this.lyricsUrl;
	}

	public void setLyricsUrl(String lyricsUrl) {
		this.lyricsUrl = lyricsUrl;
	}

	public long getAddedTime() {
		return this.addedTime;
	}

	public void setAddedTime(long addedTime) {
		this.addedTime = addedTime;
	}

	public boolean isFavorite() {
		return this.favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public int getPlayCount() {
		return this.playCount;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	public int getDownloadState() {
		return this.downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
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

	public int getSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public MobaseTrackObject() {
	}

	/**
	 * Reads must follow writeToParcel field for field and type for type. Swapping two strings
	 * silently exchanges their values, and a long read where an int was written misaligns every
	 * later field.
	 */
	public MobaseTrackObject(Parcel in) {
		this.id = in.readLong();
		this.title = in.readString();
		this.albumId = in.readLong();
		this.artistName = in.readString();
		this.albumName = in.readString();
		this.coverUrl = in.readString();
		this.localPath = in.readString();
		this.duration = in.readLong();

		this.fileSize = in.readLong();
		this.genre = in.readString();
		this.lyricsUrl = in.readString();
		this.addedTime = in.readLong();
		this.source = in.readString();
		this.sortOrder = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.title);
		dest.writeLong(this.albumId);
		dest.writeString(this.artistName);
		dest.writeString(this.albumName);
		dest.writeString(this.coverUrl);
		dest.writeString(this.localPath);
		dest.writeLong(this.duration);

		dest.writeLong(this.fileSize);
		dest.writeString(this.genre);
		dest.writeString(this.lyricsUrl);
		dest.writeLong(this.addedTime);
		dest.writeString(this.source);
		dest.writeInt(this.sortOrder);
	}

	/**
	 * Android finds this by the name CREATOR when it unparcels, so the field must stay public,
	 * static and named exactly so.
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
