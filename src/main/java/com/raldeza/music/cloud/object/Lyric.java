/*
 * A plain holder for one lyric search hit: LyricSearch.searchLyrics makes one per element of the
 * service's results array and fills it through the setters.
 */
package com.raldeza.music.cloud.object;

/**
 * One lyric search result. The track id is what the lyric detail request takes; the lyric text
 * holds the matching snippet, not the whole lyric.
 */
public class Lyric {
	private String trackId;
	private String songName;
	private String singer;
	private String albumName;
	/**
	 * Filled with optString, so a missing "snippet" becomes an empty string rather than null; the
	 * song, singer and album fields behave the same way.
	 */
	private String lyricText;

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getLyricText() {
		return lyricText;
	}

	public void setLyricText(String lyricText) {
		this.lyricText = lyricText;
	}
}
