/*
 * Front for TrackDao. Every method gets the shared database from SoundDatabase.getDatabase using
 * the stored Context, wraps it in a new TrackDao and forwards one call, returning any result
 * unchanged. Nothing is cached, so each call sees the database's current contents. The manager
 * holds no state beyond the context. The read methods return whatever lists or objects TrackDao
 * builds.
 */
package com.raldeza.music.cloud.object;

import android.content.Context;

import com.raldeza.music.cloud.TrackDao;

import java.util.ArrayList;

public class TrackManager {

	/**
	 * Used only to reach SoundDatabase, which opens the shared database with it on the first call
	 * or after the previous handle was closed.
	 */
	private Context context;

	public TrackManager(Context context) {
		this.context = context;
	}

	/**
	 * The whole track object is passed down; TrackDao decides which of its fields are stored.
	 */
	public void addTrack(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.addTrack(track);
	}

	public ArrayList<MobaseTrackObject> getFavoriteTracks() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getFavoriteTracks();
	}

	public ArrayList<MobaseTrackObject> getHistoryTracks() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getHistoryTracks();
	}

	public ArrayList<MobaseTrackObject> getPlaylistTracks(int playlistId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getPlaylistTracks(playlistId);
	}

	public ArrayList<MobaseTrackObject> getDownloadQueue() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getDownloadQueue();
	}

	public ArrayList<MobaseTrackObject> getDownloadTracks() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getDownloadTracks();
	}

	public ArrayList<MobaseTrackObject> getDownloadedTracks() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getDownloadedTracks();
	}

	/**
	 * Whatever TrackDao.getTrack gives for an unknown id is passed straight back to the caller.
	 */
	public MobaseTrackObject getTrack(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getTrack(trackId);
	}

	public boolean isTrackFavorite(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.isTrackFavorite(trackId);
	}

	public boolean isTrackCached(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.isTrackCached(trackId);
	}

	/**
	 * The update methods hand over the whole track object and give the caller no return value, so
	 * callers get no count of changed rows.
	 */
	public void updatePlayCount(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.updatePlayCount(track);
	}

	public void updateFavoriteOrder(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.updateFavoriteOrder(track);
	}

	public void updateDownloadState(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.updateDownloadState(track);
	}

	public void updateDownloadFile(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.updateDownloadFile(track);
	}

	public boolean isTrackInDownloads(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.isTrackInDownloads(trackId);
	}

	public boolean isTrackDownloaded(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.isTrackDownloaded(trackId);
	}
}
