/*
 * Keeps the links between playlists and songs as (playlistId, songId) rows in SongAndPlaylist, on
 * the database it is given. Ids are written into the SQL text as numbers.
 */
package com.raldeza.music.cloud.object;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistSongDao {

	private final SQLiteDatabase database;

	public static void createTable(SQLiteDatabase db) {
		db
				.execSQL("Create Table SongAndPlaylist(playlistId integer,songId integer)");
	}

	public PlaylistSongDao(SQLiteDatabase database) {
		this.database = database;
	}

	public void addSong(PlaylistSong playlistSong) {
		// The WHERE NOT EXISTS clause adds the pair only when absent, so adding playlist 3 with
		// song 42 twice leaves one row.
		String sql = "INSERT INTO SongAndPlaylist SELECT " + playlistSong.getPlaylistId() + ","
				+ playlistSong.getSongId() + " WHERE NOT EXISTS(SELECT * FROM SongAndPlaylist WHERE playlistId = "
				+ playlistSong.getPlaylistId() + " AND songId = " + playlistSong.getSongId() + ")";
		this.database.execSQL(sql);
	}

	public void removeSong(PlaylistSong playlistSong) {
		try {
			// Exceptions from the delete are swallowed.
			this.database.delete("SongAndPlaylist", "playlistId = "
					+ playlistSong.getPlaylistId() + " AND songId = " + playlistSong.getSongId(), null);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the first matching row into a PlaylistSong and returns whether its ids equal the
	 * arguments.
	 */
	public boolean isSongInPlaylist(int playlistId, long songId) {
		PlaylistSong playlistSong = new PlaylistSong();
		String sql = "SELECT * FROM SongAndPlaylist WHERE playlistId = "
				+ playlistId + " AND songId = " + songId;
		Cursor cursor = this.database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			playlistSong = new PlaylistSong(cursor.getInt(0),
					cursor.getLong(1));
		}
		cursor.close();
		return (playlistSong.getPlaylistId() == playlistId) && (playlistSong.getSongId() == songId);
	}
}
