/*
 * Drives one MediaPlayer through a list of tracks. playAt records the track, bumps its stored play
 * count, resets the player and prepares the source asynchronously; onPrepared then starts playback
 * and the once-a-second seekbar broadcasts. onCompletion picks what follows from the repeat and
 * shuffle settings, and controlReceiver lets the notification buttons and other screens step,
 * toggle or arm the sleep timer. playerState is the one gate for pause, resume, seek and the
 * position getters, and the foreground notification exists only while backgroundMode is on.
 */
package com.raldeza.music.cloud.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.util.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Plays a queue of tracks with one MediaPlayer and reports what it does by broadcasts. The main
 * screen binds to it; the queue and center pages read it through the binder.
 */
public class MobaseMusicPlayer extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener {

	/** PREPARING: a track is loading. END: stopped, or the queue is done. ERROR: the source failed. */
	public enum PlayerState {
		/**
		 * Only STARTED and PAUSED count as loaded in hasTrack, which seekTo and the position
		 * getters rely on.
		 */
		PREPARING, STARTED, PAUSED, END, ERROR
	}

	/**
	 * onBind hands this out; getService returns the running instance itself, so bound clients call
	 * its methods directly.
	 */
	public class MusicBinder extends Binder {
		public MobaseMusicPlayer getService() {
			return MobaseMusicPlayer.this;
		}
	}

	/** The notification's play/pause button; only this service listens for it. */
	public static final String ACTION_TOGGLE = "a.intent.toggle.play";
	/**
	 * Used both to create the channel and to tag the rebuilt notification on API 26 and up; the
	 * two must match.
	 */
	private static final String CHANNEL_ID = "music_player";
	private static final int NOTIFICATION_ID = 1;
	private static final long SEEKBAR_INTERVAL = 1000;

	private final IBinder binder = new MusicBinder();
	/**
	 * Bound to the main looper, so seekbarTask and sleepTask run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Random random = new Random();

	private MediaPlayer mediaPlayer;
	/**
	 * Starts empty so the index checks work before setQueue; setQueue replaces it with the
	 * caller's list.
	 */
	private ArrayList<MobaseTrackObject> queue = new ArrayList<MobaseTrackObject>();
	private int currentIndex = 0;
	/**
	 * Held beside currentIndex so nextIndex and setCurrentTrack can tell whether the playing track
	 * is still in the queue after the list changes.
	 */
	private MobaseTrackObject currentTrack;
	private PlayerState playerState = PlayerState.END;
	/**
	 * While false, updateNotification returns at once.
	 */
	private boolean backgroundMode = false;
	/**
	 * Lets onDestroy unregister only a receiver that onCreate actually registered.
	 */
	private boolean receiverRegistered = false;

	private AppSettings settings;
	private TrackManager trackManager;

	/**
	 * Reposts itself only while STARTED, so any other state ends the loop at the next tick;
	 * callers also remove it directly.
	 */
	private Runnable seekbarTask = new Runnable() {
		@Override
		public void run() {
			if (playerState == PlayerState.STARTED) {
				sendBroadcast(new Intent("a.intent.update.seekbar"));
				handler.postDelayed(this, SEEKBAR_INTERVAL);
			}
		}
	};

	/**
	 * Only broadcasts; the filter in onCreate does not include this action, so the pause and close
	 * happen in another receiver.
	 */
	private Runnable sleepTask = new Runnable() {
		@Override
		public void run() {
			sendBroadcast(new Intent("a.intent.send.pause.close"));
		}
	};

	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("a.intent.play.next".equals(action)) {
				playNext();
			} else if ("a.intent.play.back".equals(action)) {
				playBack();
			} else if ("a.intent.sleep.started".equals(action)) {
				startSleepTimer();
			} else if (ACTION_TOGGLE.equals(action)) {
				if (playerState == PlayerState.STARTED)
					pause();
				else
					resume();
				// Sent after either branch, even when the state was PREPARING, END or ERROR and
				// neither call changed anything.
				sendBroadcast(new Intent("a.intent.ready.play"));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Both are made before anything can call playAt, which reads settings and writes play
		// counts.
		settings = new AppSettings(this);
		trackManager = new TrackManager(this);
		createMediaPlayer();

		IntentFilter filter = new IntentFilter();
		filter.addAction("a.intent.play.next");
		filter.addAction("a.intent.play.back");
		filter.addAction("a.intent.sleep.started");
		filter.addAction(ACTION_TOGGLE);
		registerReceiver(controlReceiver, filter);
		receiverRegistered = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(sleepTask);
		release();
		if (receiverRegistered) {
			unregisterReceiver(controlReceiver);
			receiverRegistered = false;
		}
		super.onDestroy();
	}

	private void createMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The partial wake lock keeps the CPU running while a track plays with the screen off.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
	}

	public void setQueue(ArrayList<MobaseTrackObject> tracks) {
		// The list is kept by reference, so later changes by the caller are seen here;
		// currentIndex is left as it was.
		queue = tracks;
		sendBroadcast(new Intent("a.intent.set.data.listview.player"));
	}

	public ArrayList<MobaseTrackObject> getQueue() {
		return queue;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** The track last played, kept when its list is reordered. */
	public MobaseTrackObject getCurrentTrack() {
		return currentTrack;
	}

	/**
	 * Moves the current index to the track's place in the list, e.g. after a drag in the queue.
	 * A track no longer in the list (its row removed) keeps the index, where the next track now is.
	 */
	public void setCurrentTrack(MobaseTrackObject track) {
		// indexOf uses the track's equals; -1 means the track is gone, and then nothing changes.
		int index = queue.indexOf(track);
		if (index >= 0) {
			currentIndex = index;
			currentTrack = track;
		}
	}

	/** A track is loaded and can be paused, resumed or sought. */
	public boolean hasTrack() {
		return mediaPlayer != null
				&& (playerState == PlayerState.STARTED || playerState == PlayerState.PAUSED);
	}

	public boolean isPlaying() {
		return playerState == PlayerState.STARTED;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * Out-of-range indexes are ignored. Otherwise the track becomes current, its play count is
	 * bumped, three broadcasts announce it and preparation starts; playback itself begins in
	 * onPrepared.
	 */
	public void playAt(int index) {
		if (queue == null || index < 0 || index >= queue.size())
			return;
		currentIndex = index;
		MobaseTrackObject track = queue.get(index);
		currentTrack = track;

		// Saved before preparing, so it names the track even if the source then fails.
		settings.setPlayingTrackId(track.getId());
		// A cached track takes its stored count plus one (a stored 4 becomes 5); an uncached one
		// takes its own count plus one and is inserted with it.
		if (trackManager.isTrackCached(track.getId())) {
			track.setPlayCount(trackManager.getTrack(track.getId()).getPlayCount() + 1);
			trackManager.updatePlayCount(track);
		} else {
			track.setPlayCount(track.getPlayCount() + 1);
			trackManager.addTrack(track);
		}
		sendBroadcast(new Intent("a.intent.play.loading"));
		sendBroadcast(new Intent("a.intent.track.current.play"));
		sendBroadcast(new Intent("a.intent.refresh.history"));

		// Stops ticks left from the previous track while the new one prepares.
		handler.removeCallbacks(seekbarTask);
		// release leaves the field null, so a new player is made here.
		if (mediaPlayer == null)
			createMediaPlayer();
		try {
			// reset returns the player to idle from any state, which setDataSource requires.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(getSource(track));
			// Set before prepareAsync, so hasTrack stays false until onPrepared.
			playerState = PlayerState.PREPARING;
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			playerState = PlayerState.ERROR;
			sendBroadcast(new Intent("a.intent.reload.control"));
		}
	}

	/** A downloaded file when it is still there, else the stream url as the download code builds it. */
	private String getSource(MobaseTrackObject track) {
		String source = track.getSource();
		// Only a path containing /SCached/ that still exists is played from disk; a deleted file
		// falls back to streaming.
		if (source != null && source.contains("/SCached/") && new File(source).exists())
			return source;
		// The client id is added as the first query parameter of the stream link.
		return track.getStreamLink() + "?client_id=" + settings.getClientId();
	}

	/**
	 * Wraps at the end: with 5 tracks and currentIndex 4, nextIndex gives 5 and 5 % 5 plays index
	 * 0.
	 */
	private void playNext() {
		if (queue == null || queue.isEmpty())
			return;
		if (settings.isShuffle())
			playAt(randomIndex());
		else
			playAt(nextIndex() % queue.size());
	}

	private void playBack() {
		if (queue == null || queue.isEmpty())
			return;
		// Wraps at the start: with 5 tracks and currentIndex 0, (0 - 1 + 5) % 5 plays index 4.
		// Unlike playNext it does not check whether the current track is still in the queue.
		playAt((currentIndex - 1 + queue.size()) % queue.size());
	}

	/** After the current track; once it has left the queue, the track that followed it is at currentIndex. */
	private int nextIndex() {
		// The result can equal queue.size(), so playNext wraps it and onCompletion compares it
		// with the size first.
		return queue.contains(currentTrack) ? currentIndex + 1 : currentIndex;
	}

	/** Another index than the current one, when the queue has another. */
	private int randomIndex() {
		// With one track or none, the current index is replayed.
		if (queue.size() < 2)
			return currentIndex;
		// Draws from size - 1 values and shifts those at or above the current index up by one, so
		// each other track is equally likely: with 4 tracks and currentIndex 1, draws 0, 1, 2 give
		// 0, 2, 3.
		int index = random.nextInt(queue.size() - 1);
		return index >= currentIndex ? index + 1 : index;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		playerState = PlayerState.STARTED;
		sendBroadcast(new Intent("a.intent.update.content.view"));
		sendBroadcast(new Intent("a.intent.play.started"));
		startSeekbarUpdates();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		handler.removeCallbacks(seekbarTask);
		int repeatMode = settings.getRepeatMode();
		// Repeat-one is checked before shuffle, and shuffle never reaches the end of the queue, so
		// repeat-all only matters in order mode once the last track finishes.
		if (repeatMode == 1) {
			playAt(currentIndex);
		} else if (settings.isShuffle()) {
			playAt(randomIndex());
		} else if (nextIndex() < queue.size()) {
			playAt(nextIndex());
		} else if (repeatMode == 2) {
			playAt(0);
		} else {
			// Reached only with repeat off, shuffle off and no track after the current one; the
			// queue and index stay.
			playerState = PlayerState.END;
			sendBroadcast(new Intent("a.intent.reload.control"));
			updateNotification();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		handler.removeCallbacks(seekbarTask);
		playerState = PlayerState.ERROR;
		sendBroadcast(new Intent("a.intent.reload.control"));
		// Handled: no onCompletion follows, so a failed track does not skip on by itself.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Intent intent = new Intent("a.intent.buffer.update");
		// percent is the buffered share of the stream, from 0 to 100.
		intent.putExtra("percent", percent);
		sendBroadcast(intent);
	}

	private void startSeekbarUpdates() {
		// Removing first keeps a single pending tick, so repeated resumes do not multiply the
		// broadcasts.
		handler.removeCallbacks(seekbarTask);
		handler.postDelayed(seekbarTask, SEEKBAR_INTERVAL);
	}

	public void pause() {
		// A no-op unless STARTED, so a pause during PREPARING is ignored and the track still
		// starts.
		if (playerState != PlayerState.STARTED)
			return;
		mediaPlayer.pause();
		playerState = PlayerState.PAUSED;
		handler.removeCallbacks(seekbarTask);
		sendBroadcast(new Intent("a.intent.reload.control"));
		updateNotification();
	}

	public void resume() {
		// A no-op unless PAUSED; after END or ERROR a track must be started again through playAt.
		if (playerState != PlayerState.PAUSED)
			return;
		mediaPlayer.start();
		playerState = PlayerState.STARTED;
		startSeekbarUpdates();
		sendBroadcast(new Intent("a.intent.reload.control"));
		updateNotification();
	}

	/** Stops the sound; the queue and the current index stay. */
	public void stop() {
		handler.removeCallbacks(seekbarTask);
		// reset puts the player back to idle, so playAt can reuse it without making a new one.
		if (mediaPlayer != null)
			mediaPlayer.reset();
		playerState = PlayerState.END;
	}

	/** Stops the sound and takes the notification away. */
	public void stopPlayback() {
		stop();
		setBackgroundMode(false);
	}

	/** Frees the MediaPlayer; a later playAt makes a new one. */
	public void release() {
		stopPlayback();
		// Goes through stopPlayback first, so the notification is gone before the player is freed.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void seekTo(int ms) {
		if (hasTrack())
			mediaPlayer.seekTo(ms);
	}

	public int getCurrentPosition() {
		// 0 while nothing is loaded, including during preparation.
		return hasTrack() ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return hasTrack() ? mediaPlayer.getDuration() : 0;
	}

	public int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	private void startSleepTimer() {
		// Cancels any pending timer first, so each sleep.started broadcast restarts the count, and
		// a disabled timer or 0 minutes only cancels.
		handler.removeCallbacks(sleepTask);
		// minutes * 60000L is computed in long: 30 minutes gives 1,800,000 ms.
		int minutes = settings.getSleepTimerMinutes();
		if (settings.isSleepTimerEnabled() && minutes > 0)
			handler.postDelayed(sleepTask, minutes * 60000L);
	}

	/** On: the notification shows (updateNotification) and keeps the service in the foreground. Off: it goes. */
	public void setBackgroundMode(boolean background) {
		// Turning on only sets the flag; the notification appears at the next updateNotification.
		// Turning off removes it along with the foreground state.
		backgroundMode = background;
		if (!background)
			stopForeground(true);
	}

	public void updateNotification() {
		MobaseTrackObject track = getCurrentTrack();
		// Skipped outside background mode and before any track has been played.
		if (!backgroundMode || track == null)
			return;
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists with this id has no effect, so this can run
			// on every update.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		boolean playing = isPlaying();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(track.getTitle())
				.setContentText(track.getArtistName())
				.setShowWhen(false)
				.addAction(android.R.drawable.ic_media_previous, "Back", actionIntent("a.intent.play.back", 0))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						playing ? "Pause" : "Play", actionIntent(ACTION_TOGGLE, 1))
				.addAction(android.R.drawable.ic_media_next, "Next", actionIntent("a.intent.play.next", 2))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close",
						actionIntent("a.intent.send.pause.close", 3));
		Notification notification = builder.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The compat builder here carries no channel id, so the built notification is rebuilt
			// with one; Android 8 and up do not post a notification without a channel.
			notification = Notification.Builder.recoverBuilder(this, notification)
					.setChannelId(CHANNEL_ID).build();
		}
		// Each call reposts under the same id, replacing the previous notification.
		startForeground(NOTIFICATION_ID, notification);
	}

	private PendingIntent actionIntent(String action, int requestCode) {
		// One request code per button, 0 to 3; FLAG_IMMUTABLE exists from API 23 and is required
		// for PendingIntents on API 31 and up.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getBroadcast(this, requestCode, new Intent(action), flags);
	}
}
