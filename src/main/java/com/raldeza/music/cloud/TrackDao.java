/*
 * Stores tracks in one SQLite table keyed by id and uses three int columns as favorite, history
 * and download flags, so a single row serves all three lists. addTrack creates a row once. The
 * update methods then rewrite one or two columns of that row in place. Every read goes through
 * queryTracks or exists, and readTrack turns each cursor row back into a MobaseTrackObject.
 */
package com.raldeza.music.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldeza.music.cloud.object.MobaseTrackObject;

import java.util.ArrayList;

/**
 * Reads and writes the Track table: one row per track id, a column for each MobaseTrackObject
 * field that has a getter. The columns keep the names the table was made with, so several differ
 * from the fields': albumId is userId, albumName avatarUrl, fileSize likesCount, genre
 * streamLink, lyricsUrl permalinkUrl, addedTime playbackCount and favorite streamable; and three
 * of its ints carry the app's lists:
 * downloadState is a favorite's order (0 = not a favorite),
 * playCount puts a track in the history (0 = not in it),
 * sortOrder is the download state (0 none, 1 waiting, 2 downloading, 3 downloaded, 4 failed).
 */
public class TrackDao {

	/**
	 * Used only for inserts and updates; the SQL strings name Track directly, so renaming the
	 * table means changing both.
	 */
	private static final String TABLE = "Track";

	/**
	 * Supplied by the caller; no method here opens or closes it.
	 */
	private final SQLiteDatabase database;

	public static void createTable(SQLiteDatabase db) {
		// Declaring id as INTEGER PRIMARY KEY makes it SQLite's rowid alias, so a second insert
		// with the same id conflicts and ORDER BY rowid sorts by id. A plain CREATE TABLE fails
		// when the table already exists, so this must run only once, when the database is created.
		db.execSQL("Create Table Track(id INTEGER PRIMARY KEY,title text,albumId integer,"
				+ "artistName text,albumName text,coverUrl text,streamUrl text,duration integer,"
				+ "fileSize integer,genre text,lyricsUrl text,addedTime integer,favorite integer,"
				+ "playCount integer,downloadState integer,rating integer,source text,sortOrder integer)");
	}

	public TrackDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Inserts the track with all its fields. A row already there for the id stays as it is.
	 */
	public void addTrack(MobaseTrackObject track) {
		// Each field goes to its column under the mapping in the class comment. A new row
		// therefore starts with whatever favorite order, play count and download state the object
		// already holds.
		ContentValues values = new ContentValues();
		values.put("id", Long.valueOf(track.getId()));
		values.put("title", track.getTitle());
		values.put("albumId", Long.valueOf(track.getUserId()));
		values.put("artistName", track.getArtistName());
		values.put("albumName", track.getAvatarUrl());
		values.put("coverUrl", track.getCoverUrl());
		values.put("streamUrl", track.getStreamUrl());
		values.put("duration", Long.valueOf(track.getDuration()));
		values.put("fileSize", Long.valueOf(track.getLikesCount()));
		values.put("genre", track.getStreamLink());
		values.put("lyricsUrl", track.getPermalinkUrl());
		values.put("addedTime", Long.valueOf(track.getPlaybackCount()));
		// SQLite has no boolean, so the flag is stored as 1 or 0; readTrack turns any non-zero
		// value back into true.
		values.put("favorite", Integer.valueOf(track.isStreamable() ? 1 : 0));
		values.put("playCount", Integer.valueOf(track.getPlayCount()));
		values.put("downloadState", Integer.valueOf(track.getFavoriteOrder()));
		values.put("rating", Integer.valueOf(track.getRating()));
		values.put("source", track.getSource());
		values.put("sortOrder", Integer.valueOf(track.getDownloadState()));
		// With CONFLICT_IGNORE an existing id makes the insert return -1 instead of throwing, and
		// the stored flags survive; the update methods are the only way to change them.
		this.database.insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * The stored row, or a new MobaseTrackObject (id 0) when there is none.
	 */
	public MobaseTrackObject getTrack(long trackId) {
		// The lookup is by primary key, so at most one row comes back.
		ArrayList<MobaseTrackObject> tracks = queryTracks(
				"SELECT * FROM Track WHERE id = ?",
				new String[] { String.valueOf(trackId) });
		return tracks.size() > 0 ? tracks.get(0) : new MobaseTrackObject();
	}

	public boolean isTrackCached(long trackId) {
		// Any row counts, whatever its flags; for example, a track that is only in the history is
		// cached.
		return exists("SELECT id FROM Track WHERE id = ?", trackId);
	}

	/**
	 * A favorite: downloadState above 0.
	 */
	public boolean isTrackFavorite(long trackId) {
		return exists("SELECT id FROM Track WHERE id = ? AND downloadState > 0", trackId);
	}

	/**
	 * Downloaded: sortOrder 3, the state updateDownloadFile writes at the end of a download.
	 */
	public boolean isTrackDownloaded(long trackId) {
		return exists("SELECT id FROM Track WHERE id = ? AND sortOrder = 3", trackId);
	}

	/**
	 * Writes downloadState, the favorite order (0 takes the track out of the favorites).
	 */
	public void updateFavoriteOrder(MobaseTrackObject track) {
		ContentValues values = new ContentValues();
		values.put("downloadState", Integer.valueOf(track.getFavoriteOrder()));
		// The update matches on id only. When the id has no row, nothing is written and no row is
		// created, so addTrack must run first.
		update(values, track.getId());
	}

	/**
	 * Writes playCount (0 takes the track out of the history).
	 */
	public void updatePlayCount(MobaseTrackObject track) {
		ContentValues values = new ContentValues();
		values.put("playCount", Integer.valueOf(track.getPlayCount()));
		update(values, track.getId());
	}

	/**
	 * Writes sortOrder, the download state. The row itself stays.
	 */
	public void updateDownloadState(MobaseTrackObject track) {
		ContentValues values = new ContentValues();
		values.put("sortOrder", Integer.valueOf(track.getDownloadState()));
		update(values, track.getId());
	}

	/**
	 * Writes sortOrder and source, the download state and its file.
	 */
	public void updateDownloadFile(MobaseTrackObject track) {
		ContentValues values = new ContentValues();
		// Both columns go in one update, so the state and the file path it belongs to always
		// change together.
		values.put("sortOrder", Integer.valueOf(track.getDownloadState()));
		values.put("source", track.getSource());
		update(values, track.getId());
	}

	/**
	 * Already among the downloads: sortOrder 1, 2 or 3 (waiting, downloading, downloaded).
	 * A failed (4) or unknown track answers false. Nothing is deleted.
	 */
	public boolean isTrackInDownloads(long trackId) {
		return exists("SELECT id FROM Track WHERE id = ? AND sortOrder IN (1, 2, 3)", trackId);
	}

	/**
	 * The favorites, latest favorite (highest downloadState) first.
	 */
	public ArrayList<MobaseTrackObject> getFavoriteTracks() {
		// For example, favorite orders 1, 3 and 2 come back as 3, 2, 1.
		return queryTracks(
				"SELECT * FROM Track WHERE downloadState > 0 ORDER BY downloadState DESC", null);
	}

	/**
	 * The history: playCount above 0, in row order.
	 */
	public ArrayList<MobaseTrackObject> getHistoryTracks() {
		return queryTracks("SELECT * FROM Track WHERE playCount > 0", null);
	}

	/**
	 * The downloads in any state: sortOrder above 0, in row order.
	 */
	public ArrayList<MobaseTrackObject> getDownloadTracks() {
		return queryTracks("SELECT * FROM Track WHERE sortOrder > 0", null);
	}

	/**
	 * The download queue: sortOrder 1 (waiting) or 2 (downloading), the downloading one first,
	 * then in row order.
	 */
	public ArrayList<MobaseTrackObject> getDownloadQueue() {
		// Because rowid is the id here, ties within a state go by ascending id. For example,
		// A(state 1, id 5), B(2, id 9) and C(1, id 7) come back as B, A, C.
		return queryTracks(
				"SELECT * FROM Track WHERE sortOrder IN (1, 2) ORDER BY sortOrder DESC, rowid", null);
	}

	/**
	 * The downloaded tracks: sortOrder 3.
	 */
	public ArrayList<MobaseTrackObject> getDownloadedTracks() {
		return queryTracks("SELECT * FROM Track WHERE sortOrder = 3", null);
	}

	/**
	 * The tracks of the local playlist playlistId, through SongAndPlaylist, in the order they were
	 * added to it. Links whose track has no row are left out.
	 */
	public ArrayList<MobaseTrackObject> getPlaylistTracks(int playlistId) {
		// A track linked twice to the playlist comes back twice, once per link. Track.* keeps only
		// Track's columns, so readTrack finds them by name.
		return queryTracks("SELECT Track.* FROM Track INNER JOIN SongAndPlaylist"
				+ " ON Track.id = SongAndPlaylist.songId"
				+ " WHERE SongAndPlaylist.playlistId = ? ORDER BY SongAndPlaylist.rowid",
				new String[] { String.valueOf(playlistId) });
	}

	private void update(ContentValues values, long trackId) {
		this.database.update(TABLE, values, "id = ?",
				new String[] { String.valueOf(trackId) });
	}

	/**
	 * The sql must have exactly one placeholder, which is bound to the id. moveToFirst is true
	 * when at least one row matched, and the cursor is closed in finally even if that call throws.
	 */
	private boolean exists(String sql, long trackId) {
		Cursor cursor = this.database.rawQuery(sql,
				new String[] { String.valueOf(trackId) });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * args is null when the sql has no placeholders. When nothing matches, the result is an empty
	 * list, never null.
	 */
	private ArrayList<MobaseTrackObject> queryTracks(String sql, String[] args) {
		ArrayList<MobaseTrackObject> tracks = new ArrayList<MobaseTrackObject>();
		Cursor cursor = this.database.rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				tracks.add(readTrack(cursor));
			}
		} finally {
			cursor.close();
		}
		return tracks;
	}

	/**
	 * Columns are looked up by name, so their order in the result doesn't matter, but every column
	 * named here must be in the query's result.
	 */
	private MobaseTrackObject readTrack(Cursor cursor) {
		MobaseTrackObject track = new MobaseTrackObject();
		track.setId(cursor.getLong(cursor.getColumnIndex("id")));
		track.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		track.setUserId(cursor.getLong(cursor.getColumnIndex("albumId")));
		track.setArtistName(cursor.getString(cursor.getColumnIndex("artistName")));
		track.setAvatarUrl(cursor.getString(cursor.getColumnIndex("albumName")));
		track.setCoverUrl(cursor.getString(cursor.getColumnIndex("coverUrl")));
		track.setStreamUrl(cursor.getString(cursor.getColumnIndex("streamUrl")));
		track.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
		track.setLikesCount(cursor.getLong(cursor.getColumnIndex("fileSize")));
		track.setStreamLink(cursor.getString(cursor.getColumnIndex("genre")));
		track.setPermalinkUrl(cursor.getString(cursor.getColumnIndex("lyricsUrl")));
		track.setPlaybackCount(cursor.getLong(cursor.getColumnIndex("addedTime")));
		track.setStreamable(cursor.getInt(cursor.getColumnIndex("favorite")) != 0);
		track.setPlayCount(cursor.getInt(cursor.getColumnIndex("playCount")));
		track.setFavoriteOrder(cursor.getInt(cursor.getColumnIndex("downloadState")));
		track.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
		track.setSource(cursor.getString(cursor.getColumnIndex("source")));
		track.setDownloadState(cursor.getInt(cursor.getColumnIndex("sortOrder")));
		return track;
	}
}
