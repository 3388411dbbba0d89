/*
 * A single static step the main screen runs as it starts.
 */
package com.raldeza.music.cloud.util;

import android.app.Activity;
import android.media.AudioManager;

/**
 * The main screen's start-up step.
 */
public class AppInitializer {

	/**
	 * Makes the volume keys drive the music stream, as the equalizer screen does.
	 */
	public static void initialize(Activity activity) {
		// Volume keys then change the music stream even while nothing is playing.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
}
