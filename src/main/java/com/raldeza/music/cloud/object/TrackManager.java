package com.raldeza.music.cloud.object;

import android.content.Context;

import com.raldeza.music.cloud.TrackDao;

import java.util.ArrayList;

/**
 * Each call wraps the shared database from SoundDatabase in a new TrackDao. Nothing is held
 * between calls, and every result comes straight from TrackDao.
 */
public class TrackManager {

	private Context context;

	public TrackManager(Context context) {
		this.context = context;
	}

	/**
	 * If SoundDatabase could not open the database, TrackDao receives null here.
	 */
	public void addTrack(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.addTrack(track);
	}

	public ArrayList<MobaseTrackObject> getTracks() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getTracks();
	}

	public ArrayList<MobaseTrackObject> getPendingTracks() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getPendingTracks();
	}

	/**
	 * sortMode is passed through unchanged. Its accepted values are defined by
	 * TrackDao.getTracksByType.
	 */
	public ArrayList<MobaseTrackObject> getTracksByType(int sortMode) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getTracksByType(sortMode);
	}

	public ArrayList<MobaseTrackObject> getCachedTracks() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getCachedTracks();
	}

	public ArrayList<MobaseTrackObject> getFavoriteTracks() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getFavoriteTracks();
	}

	public ArrayList<MobaseTrackObject> getRecentTracks() {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getRecentTracks();
	}

	public MobaseTrackObject getTrack(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.getTrack(trackId);
	}

	public boolean isTrackSaved(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.isTrackSaved(trackId);
	}

	public boolean isTrackCached(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.isTrackCached(trackId);
	}

	public void updateTrack(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.updateTrack(track);
	}

	public void setTrackPlayed(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.setTrackPlayed(track);
	}

	public void deleteTrack(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.deleteTrack(track);
	}

	public void setTrackFavorite(MobaseTrackObject track) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		trackDao.setTrackFavorite(track);
	}

	/**
	 * The boolean comes directly from TrackDao.deleteTrackById.
	 */
	public boolean deleteTrackById(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.deleteTrackById(trackId);
	}

	public boolean isTrackFavorite(long trackId) {
		TrackDao trackDao = new TrackDao(SoundDatabase.getDatabase(this.context));
		return trackDao.isTrackFavorite(trackId);
	}
}
