/*
 * Defines fixed band-level curves for the equalizer screen and applies one to an
 * android.media.audiofx.Equalizer. Each constant's label is its display text, and applyPreset maps
 * the levels onto the device's own bands and limits.
 */
package com.raldeza.music.cloud.equalizer;

import android.media.audiofx.Equalizer;

/**
 * The equalizer screen's presets. Each has a level a band, in millibels, from the lowest band up;
 * Custom has none and leaves the bands as the user set them.
 */
public class EqualizerPresets {

	public enum EqualizerPreset {
		Custom("Custom", null),
		Normal("Normal", new int[] { 300, 0, 0, 0, 300 }),
		Hiphop("Hip Hop", new int[] { 500, 300, 0, 100, 300 }),
		Rock("Rock", new int[] { 500, 300, -100, 300, 500 }),
		Dance("Dance", new int[] { 600, 0, 200, 400, 100 }),
		Popular("Popular", new int[] { 200, 400, 300, 100, 0 }),
		Latin("Latin", new int[] { 400, 100, -100, 200, 400 }),
		Metal("Heavy Metal", new int[] { 400, 100, 900, 300, 0 }),
		Classical("Classical", new int[] { 500, 300, -200, 400, 400 }),
		Flat("Flat", new int[] { 0, 0, 0, 0, 0 }),
		Folk("Folk", new int[] { 300, 0, 0, 200, -100 }),
		Jazz("Jazz", new int[] { 400, 200, -200, 200, 500 }),
		Pop("Pop", new int[] { -100, 200, 500, 100, -200 });

		private final String label;
		/**
		 * null only for Custom; every other preset has five entries.
		 */
		private final int[] levels;

		EqualizerPreset(String label, int[] levels) {
			this.label = label;
			this.levels = levels;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Sets each of the equalizer's bands (up to the preset's five) to the preset's level, kept
	 * inside the equalizer's band level range. Custom changes nothing.
	 */
	public static void applyPreset(Equalizer equalizer, EqualizerPreset preset) {
		if (equalizer == null || preset == null || preset.levels == null) {
			return;
		}
		short[] range = equalizer.getBandLevelRange();
		// On a device with three bands only the first three levels are used; with more than five
		// bands, bands past the fifth keep their current levels.
		int bands = Math.min(equalizer.getNumberOfBands(), preset.levels.length);
		for (int i = 0; i < bands; i++) {
			// range[0] is the lowest allowed level and range[1] the highest; for example, a range
			// of −500..500 turns Metal's 900 into 500.
			int level = Math.max(range[0], Math.min(range[1], preset.levels[i]));
			equalizer.setBandLevel((short) i, (short) level);
		}
	}
}
