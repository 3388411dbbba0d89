/*
 * Wraps one private SharedPreferences file, with a getter and setter per key; each getter supplies
 * its default while nothing is stored yet. Writes go through apply, so the next read sees them at
 * once and the disk copy follows later. getNetworkType reads the connectivity service through the
 * stored Context.
 */
package com.raldeza.music.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app's settings, one SharedPreferences key each. The splash stores the six remote values
 * through their setters, and the screens read them through the matching getters. Defaults show
 * the app's whole surface (downloads, covers and the full player on), since the remote values
 * are fetched from an address that is not decoded here.
 */
public class AppSettings {

	/**
	 * Every instance opens the same file by this name, so values written through one AppSettings
	 * are read by all.
	 */
	private static final String PREFS_NAME = "settings";

	/**
	 * These strings are the stored keys; renaming one drops its saved value back to the getter's
	 * default.
	 */
	private static final String KEY_DOWNLOAD = "isDownload";
	private static final String KEY_HD = "isHD";
	private static final String KEY_PLAYER = "isEnablePlayer";
	private static final String KEY_ADMOB = "admobEnable";
	private static final String KEY_AD_SPACE_ID = "adspaceid";
	private static final String KEY_LARGE = "large";
	private static final String KEY_PLAYING_TRACK_ID = "playingTrackId";
	private static final String KEY_REPEAT = "repeatMode";
	private static final String KEY_SHUFFLE = "shuffle";
	private static final String KEY_FAVORITE_COUNT = "favoriteCount";
	private static final String KEY_SLEEP_MINUTES = "sleepTimerMinutes";
	private static final String KEY_SLEEP_ENABLED = "sleepTimerEnabled";
	private static final String KEY_EQUALIZER = "equalizerEnabled";
	private static final String KEY_PRESET = "presetIndex";
	private static final String KEY_BASS = "bassStrength";
	private static final String KEY_VERSION_CODE = "latestVersionCode";

	/**
	 * Kept only for the connectivity lookup in getNetworkType.
	 */
	private final Context context;
	private final SharedPreferences preferences;

	public AppSettings(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	private void putInt(String key, int value) {
		// apply updates memory at once and writes to disk in the background; its outcome is not
		// checked.
		preferences.edit().putInt(key, value).apply();
	}

	// isDownload: 1 shows download labels, menus and the drawer's Download item.
	public void setDownloadEnabled(int value) {
		putInt(KEY_DOWNLOAD, value);
	}

	public int getDownloadEnabled() {
		// Default 1: downloads show until a value is stored.
		return getInt(KEY_DOWNLOAD, 1);
	}

	// isHD: non-zero loads cover pictures.
	public void setHdEnabled(int value) {
		putInt(KEY_HD, value);
	}

	public int getHdEnabled() {
		// Default 1: covers load until a value is stored.
		return getInt(KEY_HD, 1);
	}

	// isEnablePlayer: non-zero gives the round cover, the lyrics page, the music and audio
	// categories and play-in-background on exit.
	public void setPlayerEnabled(int value) {
		putInt(KEY_PLAYER, value);
	}

	public int getPlayerEnabled() {
		return getInt(KEY_PLAYER, 1);
	}

	// admobEnable: 0 StartApp, 1 AdMob.
	public void setAdmobEnabled(int value) {
		putInt(KEY_ADMOB, value);
	}

	public int getAdProvider() {
		// Default 0 until the splash stores a value.
		return getInt(KEY_ADMOB, 0);
	}

	// adspaceid: 0 exits with a plain confirmation, else play-in-background is offered.
	public void setAdSpaceId(int value) {
		putInt(KEY_AD_SPACE_ID, value);
	}

	public int getExitAdMode() {
		// Default 1, so play-in-background is offered until a value is stored.
		return getInt(KEY_AD_SPACE_ID, 1);
	}

	public void setLargeUrl(String value) {
		preferences.edit().putString(KEY_LARGE, value).apply();
	}

	// The track the player is on, -1 for none.
	public void setPlayingTrackId(long trackId) {
		// Stored with putLong; reading this key with getInt would throw ClassCastException, so the
		// getter must stay getLong.
		preferences.edit().putLong(KEY_PLAYING_TRACK_ID, trackId).apply();
	}

	public long getPlayingTrackId() {
		// -1 before any track has played.
		return preferences.getLong(KEY_PLAYING_TRACK_ID, -1);
	}

	// 0 off, 1 repeat one, 2 repeat all.
	public int getRepeatMode() {
		// Default 0; MobaseMusicPlayer.onCompletion compares the value with 1 and 2.
		return getInt(KEY_REPEAT, 0);
	}

	public void setRepeatMode(int mode) {
		putInt(KEY_REPEAT, mode);
	}

	public boolean isShuffle() {
		// Default off; the player reads it at each next and each completion, so a change takes
		// effect with the next track.
		return preferences.getBoolean(KEY_SHUFFLE, false);
	}

	public void setShuffle(boolean shuffle) {
		preferences.edit().putBoolean(KEY_SHUFFLE, shuffle).apply();
	}

	// The order the next favorite gets; it starts at 1, since 0 means "not a favorite".
	public int getFavoriteCount() {
		// addToFavorites reads this as the new order and then stores it plus one.
		return getInt(KEY_FAVORITE_COUNT, 1);
	}

	public void setFavoriteCount(int count) {
		putInt(KEY_FAVORITE_COUNT, count);
	}

	public int getSleepTimerMinutes() {
		// Default 0, which startSleepTimer treats like a disabled timer.
		return getInt(KEY_SLEEP_MINUTES, 0);
	}

	public void setSleepTimerMinutes(int minutes) {
		putInt(KEY_SLEEP_MINUTES, minutes);
	}

	public boolean isSleepTimerEnabled() {
		return preferences.getBoolean(KEY_SLEEP_ENABLED, false);
	}

	public void setSleepTimerEnabled(boolean enabled) {
		preferences.edit().putBoolean(KEY_SLEEP_ENABLED, enabled).apply();
	}

	public boolean isEqualizerEnabled() {
		// Default off until the equalizer setting is saved.
		return preferences.getBoolean(KEY_EQUALIZER, false);
	}

	public void setEqualizerEnabled(boolean enabled) {
		preferences.edit().putBoolean(KEY_EQUALIZER, enabled).apply();
	}

	public int getPresetIndex() {
		return getInt(KEY_PRESET, 0);
	}

	public void setPresetIndex(int index) {
		putInt(KEY_PRESET, index);
	}

	public int getBassStrength() {
		return getInt(KEY_BASS, 0);
	}

	public int getLatestVersionCode() {
		return getInt(KEY_VERSION_CODE, 0);
	}

	public void setLatestVersionCode(int versionCode) {
		putInt(KEY_VERSION_CODE, versionCode);
	}

	public String getClientId() {
		return "YOUR_CLIENT_ID";
	}

	public String getInterstitialAdUnitId() {
		return "YOUR_INTERSTITIAL_AD_UNIT_ID";
	}

	/**
	 * 0 when no network is connected, 1 on Wi-Fi, 2 on any other connected network.
	 */
	public int getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager counts the same as no network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// A connected Wi-Fi network gives 1; a connected mobile network, or any other type, gives
		// 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
