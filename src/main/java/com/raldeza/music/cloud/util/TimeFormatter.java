/*
 * Passes a duration in milliseconds straight to MediaUtils, so a row's time reads the same as the
 * player's.
 */
package com.raldeza.music.cloud.util;

/**
 * Formats a row's track duration the same way as the player's times.
 */
public class TimeFormatter {

	/**
	 * Milliseconds as "mm:ss", by MediaUtils.formatDuration.
	 */
	public static String formatDuration(long ms) {
		return MediaUtils.formatDuration(ms);
	}
}
