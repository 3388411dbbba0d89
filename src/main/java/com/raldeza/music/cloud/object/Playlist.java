/*
 * Holds one row of the LocalPlaylist table: id, name and track count, defaulting to 0, the empty
 * string and 0. PlaylistDao fills it from that table and writes it back.
 */
package com.raldeza.music.cloud.object;

public class Playlist {
	private int id = 0;
	private String name = "";
	private int trackCount = 0;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTrackCount() {
		return this.trackCount;
	}

	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}

	public Playlist(int id, String name, int trackCount) {
		this.id = id;
		this.name = name;
		this.trackCount = trackCount;
	}

	public Playlist() {
	}
}
