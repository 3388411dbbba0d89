/*
 * Front for PlaylistDao. Each method fetches the shared database from SoundDatabase.getDatabase
 * with the stored Context, wraps it in a fresh PlaylistDao and forwards one call, so nothing but
 * the context is kept between calls. The row ids and counts returned by the insert and update
 * calls are dropped, so callers learn nothing of rows affected.
 */
package com.raldeza.music.cloud.object;

import android.content.Context;

import java.util.ArrayList;

public class PlaylistManager {
	private Context context;

	public PlaylistManager(Context context) {
		this.context = context;
	}

	/**
	 * Also removes the playlist's entries in SongAndPlaylist, through deletePlaylist.
	 */
	public void removePlaylist(int playlistId) {
		PlaylistDao playlistDao = new PlaylistDao(SoundDatabase.getDatabase(context));
		playlistDao.deletePlaylist(playlistId);
	}

	public void addPlaylist(Playlist playlist) {
		PlaylistDao playlistDao = new PlaylistDao(SoundDatabase.getDatabase(this.context));
		playlistDao.insertPlaylist(playlist);
	}

	public ArrayList<Playlist> getPlaylists() {
		PlaylistDao playlistDao = new PlaylistDao(SoundDatabase.getDatabase(context));
		return playlistDao.getAllPlaylists();
	}

	public void updateTrackCount(Playlist playlist) {
		PlaylistDao playlistDao = new PlaylistDao(SoundDatabase.getDatabase(context));
		playlistDao.updateTrackCount(playlist);
	}

	public void updatePlaylist(Playlist playlist) {
		PlaylistDao playlistDao = new PlaylistDao(SoundDatabase.getDatabase(context));
		playlistDao.updatePlaylist(playlist);
	}

	/**
	 * This is a substring match, as existsByName builds it.
	 */
	public boolean hasPlaylistNamed(String name) {
		PlaylistDao playlistDao = new PlaylistDao(SoundDatabase.getDatabase(context));
		return playlistDao.existsByName(name);
	}

	public Playlist getPlaylist(int playlistId) {
		PlaylistDao playlistDao = new PlaylistDao(SoundDatabase.getDatabase(context));
		return playlistDao.findPlaylist(playlistId);
	}
}
