/*
 * Keeps one process-wide SQLite database named soundcloud, opened lazily by getDatabase and shared
 * by the playlist, link and track DAOs. Its three tables are created only when the file is first
 * made.
 */
package com.raldeza.music.cloud.object;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldeza.music.cloud.TrackDao;

public class SoundDatabase {

	private static SQLiteOpenHelper dbHelper;
	private static SQLiteDatabase database;

	public static synchronized SQLiteDatabase getDatabase(Context context) {
		// Reopens if the handle was closed elsewhere; if opening throws, the previous value,
		// possibly null, is returned.
		if ((database == null) || (!database.isOpen())) {
			try {
				dbHelper = new OpenHelper(context);
				database = dbHelper.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return database;
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context) {
			super(context, "soundcloud", null, 1);
		}

		public void onCreate(SQLiteDatabase db) {
			PlaylistDao.createTable(db);
			PlaylistSongDao.createTable(db);
			TrackDao.createTable(db);
		}

		/**
		 * Empty, so raising the version keeps existing tables unchanged.
		 */
		public void onUpgrade(SQLiteDatabase db,
				int oldVersion, int newVersion) {
		}
	}
}
