/*
 * Holds a record of ids, title, user name, avatar link, uri, streamable flag, creation text and
 * track count, as a plain bean with setters and most getters. It is Serializable, so default Java
 * serialization writes every field, including id, userId and createdAt, which have setters but no
 * getters here.
 */
package com.raldeza.music.cloud.object;

public class UserInfo implements java.io.Serializable {
	private long id;
	private String title;
	private long userId;
	private String userName;
	private String avatarUrl;
	private String uri;
	private boolean streamable;
	private String createdAt;
	private int trackCount;

	public void setId(long id) {
		this.id = id;
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public int getTrackCount() {
		return trackCount;
	}

	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public boolean isStreamable() {
		return streamable;
	}

	public void setStreamable(boolean streamable) {
		this.streamable = streamable;
	}
}
