/*
 * Stores playlists in the LocalPlaylist table of the SQLite database it is given, and deleting a
 * playlist also clears its rows in SongAndPlaylist. Reads map columns by position, so they depend
 * on the column order id, name, trackCount set by createTable. deletePlaylist, getAllPlaylists and
 * findPlaylist catch and drop exceptions, leaving the caller no signal, a partial or empty list,
 * or a default Playlist.
 */
package com.raldeza.music.cloud.object;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PlaylistDao {

	private final SQLiteDatabase database;

	public static void createTable(SQLiteDatabase db) {
		db.execSQL("Create Table LocalPlaylist(id INTEGER,name text,trackCount integer)");
	}

	public PlaylistDao(SQLiteDatabase database) {
		this.database = database;
	}

	public void deletePlaylist(int playlistId) {
		try {
			// If this first delete throws, the SongAndPlaylist delete is skipped.
			this.database.delete("LocalPlaylist", "id = " + playlistId, null);
			this.database.delete("SongAndPlaylist", "playlistId = " + playlistId,
					null);
		} catch (Exception e) {
		}
	}

	public long insertPlaylist(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put("id", Integer.valueOf(playlist.getId()));
		values.put("name", playlist.getName());
		values.put("trackCount",
				Integer.valueOf(playlist.getTrackCount()));
		// The return is the new row id, or -1 when nothing was inserted.
		return this.database.insertWithOnConflict("LocalPlaylist", null,
				values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public ArrayList<Playlist> getAllPlaylists() {
		Cursor cursor = null;
		ArrayList<Playlist> playlists = new ArrayList<>();
		try {
			// Highest id comes first; an empty table yields an empty list.
			String sql = "SELECT * FROM LocalPlaylist ORDER BY id DESC";
			cursor = this.database.rawQuery(sql, null);
			if (cursor.moveToFirst())
				do {
					Playlist playlist = new Playlist();
					playlist.setId(cursor.getInt(0));
					playlist.setName(cursor.getString(1));
					playlist.setTrackCount(cursor.getInt(2));
					playlists.add(playlist);
				} while (cursor.moveToNext());
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return playlists;
	}

	public int updatePlaylist(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put("name", playlist.getName());
		values.put("trackCount",
				Integer.valueOf(playlist.getTrackCount()));
		// Returns the number of rows changed, 0 when no row has this id; the id itself is never
		// rewritten.
		return this.database.update("LocalPlaylist", values, "id = ?",
				new String[] { String.valueOf(playlist.getId()) });
	}

	/**
	 * Same as updatePlaylist, but the stored name is left as it is.
	 */
	public int updateTrackCount(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put("trackCount",
				Integer.valueOf(playlist.getTrackCount()));
		return this.database.update("LocalPlaylist", values, "id = ?",
				new String[] { String.valueOf(playlist.getId()) });
	}

	public boolean existsByName(String name) {
		// The name is wrapped in % wildcards, so this is a substring match: checking "Rock" finds
		// "Classic Rock". A % or _ inside name also acts as a wildcard.
		String sql = "SELECT * FROM LocalPlaylist where name like ?";
		Cursor cursor = this.database.rawQuery(sql,
				new String[] { "%" + name + "%" });
		int count = cursor == null ? 0
				: cursor.getCount();
		if (cursor != null)
			cursor.close();
		return count > 0;
	}

	/**
	 * Returns a new default Playlist (id 0, empty name, count 0) when no row has this id or the
	 * query fails.
	 */
	public Playlist findPlaylist(int playlistId) {
		Cursor cursor = null;
		Playlist playlist = new Playlist();
		try {
			String sql = "SELECT * FROM LocalPlaylist where id = " + playlistId;
			cursor = this.database.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				playlist = new Playlist(cursor.getInt(0),
						cursor.getString(1), cursor.getInt(2));
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return playlist;
	}
}
