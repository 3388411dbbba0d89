/*
 * Pairs a playlist id with a song id for PlaylistSongDao to add or remove a link; with no setters,
 * the pair is fixed once built.
 */
package com.raldeza.music.cloud.object;

/**
 * One row of the SongAndPlaylist link table. Defaults 0 and 0 are what
 * PlaylistSongDao.isSongInPlaylist compares against when nothing is found.
 */
public class PlaylistSong {
	private int playlistId = 0;
	private long songId = 0;

	/**
	 * Leaves both ids at 0.
	 */
	public PlaylistSong() {
	}

	/**
	 * Argument order mirrors the SongAndPlaylist columns.
	 */
	public PlaylistSong(int playlistId, long songId) {
		this.playlistId = playlistId;
		this.songId = songId;
	}

	public int getPlaylistId() {
		return this.playlistId;
	}

	public long getSongId() {
		return this.songId;
	}
}
