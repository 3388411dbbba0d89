/*
 * Plays the host's part in tests. prepare starts the StubServers, closes the static database
 * handle, gives every media source a TRACK_MS length, and routes bindService for MobaseMusicPlayer
 * to a service built by Robolectric. start then runs the launcher activity until it asks for the
 * main screen, and builds that activity from the captured intent. idle, waitFor and the gesture
 * helpers move time forward by sleeping for worker threads and draining the main looper, and send
 * touches through the root view. prepare must run before start, and player is static state shared
 * across a test.
 */
package com.raldeza.music.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.raldeza.music.cloud.object.SoundDatabase;
import com.raldeza.music.cloud.services.MobaseMusicPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Optional;

import stubserver.StubServers;

/**
 * The host's part, as a phone would do it: the outside servers (stubs/), the music service for
 * bindService, the media player device, and the start from the launcher activity.
 */
public final class AppHost {
	/** Length of every source the device plays. */
	public static final int TRACK_MS = 180000;

	public static MobaseMusicPlayer player;

	private AppHost() {
	}

	/**
	 * The device's equalizer, the host's part: Robolectric's reports a 0..0 band level range and no
	 * level for a band never set. This one has -range..range mB, the given number of bands, and
	 * every band at 0 until set; like a device, it refuses a band it does not have.
	 */
	@Implements(Equalizer.class)
	public static class RangedEqualizer extends ShadowEqualizer {
		/**
		 * The level range in millibels, reported as -range..range; static, so every instance
		 * shares it.
		 */
		static short range = 1500;
		static short bands = 5;

		@Implementation
		@Override
		protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
			// In the key, the first int is the parameter id and, for a band level, the second int
			// is the band index.
			ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
			// A band index of bands or higher is refused with ERROR_BAD_VALUE instead of being
			// passed to the base shadow.
			if (key.getInt(0) == Equalizer.PARAM_BAND_LEVEL && key.getInt(4) >= bands)
				return AudioEffect.ERROR_BAD_VALUE;
			return super.native_getParameter(psize, param, vsize, value);
		}

		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
			// The key is duplicated so that setting the byte order does not change the caller's
			// buffer.
			int param = key.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
			ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
			if (param == Equalizer.PARAM_LEVEL_RANGE)
				value.putShort((short) -range).putShort(range);
			else if (param == Equalizer.PARAM_NUM_BANDS)
				value.putShort(bands);
			else if (param == Equalizer.PARAM_BAND_LEVEL)
				value.putShort((short) 0);
			else
				return super.getDefaultParameter(key);
			// Flipping makes the buffer read from its start to the end of what was written: 4
			// bytes for the range, 2 for a single short.
			value.flip();
			return Optional.of(value);
		}
	}

	/** Starts the stand-in servers, registers the service and gives the device media info. */
	public static void prepare() {
		StubServers.start();
		// The database handle is static: close the last test's, so each test opens its own.
		SoundDatabase.getDatabase(RuntimeEnvironment.getApplication()).close();
		// Every data source reports TRACK_MS as its duration, with a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		player = Robolectric.buildService(MobaseMusicPlayer.class).create().get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobaseMusicPlayer.class);
		// Maps the service intent to this player's binder, so the app's bindService connects to
		// the same instance that tests read through player.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(RuntimeEnvironment.getApplication(), MobaseMusicPlayer.class), player.onBind(intent));
	}

	/** Starts MobaseStartActivity, waits for the splash to open the main screen, and starts it. */
	public static ActivityController<MobaseMainActivity> start() {
		MobaseStartActivity splash = Robolectric.buildActivity(MobaseStartActivity.class).setup().get();
		Intent next = null;
		// At most 200 polls, each sleeping 25ms before draining the looper, so about five seconds.
		for (int i = 0; i < 200 && next == null; i++) {
			idle(25);
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null)
			throw new AssertionError("the splash did not open the main screen");
		// Built from the splash's intent, so the main activity receives the same extras.
		ActivityController<MobaseMainActivity> main = Robolectric.buildActivity(MobaseMainActivity.class, next).setup();
		idle(50);
		return main;
	}

	/** Lets worker threads run for a while, then runs what they posted to the main thread. */
	public static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A user's tap on the middle of v. */
	public static void tap(View v) {
		gesture(v, v.getWidth() / 2f, v.getHeight() / 2f, 0);
	}

	/** A finger down at (x, y) in v, moved dy down in steps, then lifted, through v's window. */
	public static void gesture(View v, float x, float y, float dy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = v.getRootView();
		// The event goes to the root view, which hit-tests down to v, so v's position is converted
		// to window coordinates.
		touch(root, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
		for (int i = 1; dy != 0 && i <= 8; i++)
			touch(root, MotionEvent.ACTION_MOVE, at[0] + x, at[1] + y + dy * i / 8);
		touch(root, MotionEvent.ACTION_UP, at[0] + x, at[1] + y + dy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a list's click comes after the pressed state's time
	}

	private static void touch(View root, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal, and metaState is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Idles until the condition holds, or fails after about ten seconds. */
	public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		// 400 tries of at least 25ms each, which makes the ten seconds.
		for (int i = 0; i < 400; i++) {
			if (condition.getAsBoolean())
				return;
			idle(25);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
