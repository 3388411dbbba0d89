/*
 * Tests the player panel's centre page and the equalizer activity. playing() starts the app, plays
 * the main list's first row and expands the sliding panel, and the centre-page tests inspect that
 * panel. Equalizer screens are built with Robolectric.buildActivity from an intent that carries
 * audioSessionId. The static range and bands of AppHost.RangedEqualizer, set in setUp and changed
 * by some tests before a screen opens, decide the band level range and band count the screen
 * meets. The switch and preset index are persisted through AppSettings, so a later screen in the
 * same test opens with what an earlier one stored.
 */
package com.raldeza.music.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.Playlist;
import com.raldeza.music.cloud.object.PlaylistManager;
import com.raldeza.music.cloud.object.PlaylistSongDao;
import com.raldeza.music.cloud.object.SoundDatabase;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.util.AppSettings;
import com.raldeza.music.cloud.widget.MobaseSlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CenterEqualizerTest {

	/**
	 * Index i of SEEKS and VALUES is band i. Only bands 0 to 4 are ever read, even when the device
	 * reports six.
	 */
	private static final int[] SEEKS = { R.id.equalizer_seek0, R.id.equalizer_seek1, R.id.equalizer_seek2,
			R.id.equalizer_seek3, R.id.equalizer_seek4 };
	private static final int[] VALUES = { R.id.equalizer_value0, R.id.equalizer_value1, R.id.equalizer_value2,
			R.id.equalizer_value3, R.id.equalizer_value4 };

	@Before
	public void setUp() {
		AppHost.prepare();
		AppHost.RangedEqualizer.range = 1500;
		AppHost.RangedEqualizer.bands = 5;
	}

	/** Starts the app, plays the first row of the main list and expands the player panel. */
	private static MobaseMainActivity playing() {
		MobaseMainActivity main = AppHost.start().get();
		ListView list = (ListView) main.findViewById(R.id.listview_music);
		AppHost.waitFor("rows", () -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// Waits for both playback and a filled link field, so the centre page has been bound to
		// the track before the panel opens.
		AppHost.waitFor("playing", () -> AppHost.player.isPlaying() && main.findViewById(R.id.txt_url) != null
				&& text(main, R.id.txt_url).length() > 0);
		((MobaseSlidingUpPanelLayout) main.findViewById(R.id.sliding_layout))
				.setPanelState(MobaseSlidingUpPanelLayout.PanelState.EXPANDED);
		return main;
	}

	private static ActivityController<MobaseEqualizerActivity> equalizer(Intent intent) {
		ActivityController<MobaseEqualizerActivity> c = Robolectric.buildActivity(MobaseEqualizerActivity.class, intent)
				.setup();
		// Runs work posted during setup so the screen's initial state is applied before the test
		// reads it.
		AppHost.idle(0);
		return c;
	}

	private static ActivityController<MobaseEqualizerActivity> equalizer() {
		// A fixed nonzero session id for screens opened without the player.
		return equalizer(new Intent().putExtra("audioSessionId", 7));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String bands(android.app.Activity a) {
		StringBuilder sb = new StringBuilder();
		// The separator is added only between values, so five bands give "a b c d e".
		for (int id : VALUES)
			sb.append(sb.length() == 0 ? "" : " ").append(text(a, id));
		return sb.toString();
	}

	private static void pick(android.app.Activity a, int preset) {
		((Spinner) a.findViewById(R.id.equalizer_presets)).setSelection(preset);
		// Idling lets the spinner's selection listener run before band values are read.
		AppHost.idle(0);
	}

	private static int bitmapWidth(ImageView view) {
		// Returns 0 until a bitmap is set, so waitFor keeps polling while the cover loads.
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}

	private static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap at (x, y).
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void centerPageShowsTurningHdCoverAndLink() {
		MobaseMainActivity main = playing();
		ImageView circle = (ImageView) main.findViewById(R.id.img_circle_cover_player);
		assertEquals(View.VISIBLE, circle.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_thumb_sound).getVisibility());
		// The round cover turns without end while a track plays.
		assertEquals(Animation.INFINITE, circle.getAnimation().getRepeatCount());
		// The round cover loads at 500 px wide; the flat cover in the next test loads at 100.
		AppHost.waitFor("the 500px cover", () -> bitmapWidth(circle) == 500);
		assertEquals(AppHost.player.getCurrentTrack().getPermalinkUrl(), text(main, R.id.txt_url));
	}

	@Test
	public void centerPageShowsFlatCoverWhenPlayerModeIsOff() {
		// Stored before the app starts, so the player opens with the flat cover shown and the
		// round one gone.
		new AppSettings(RuntimeEnvironment.getApplication()).setPlayerEnabled(0);
		MobaseMainActivity main = playing();
		assertEquals(View.GONE, main.findViewById(R.id.img_circle_cover_player).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_thumb_sound).getVisibility());
		ImageView flat = (ImageView) main.findViewById(R.id.img_normal_cover_player);
		AppHost.waitFor("the cover", () -> bitmapWidth(flat) == 100);
	}

	@Test
	public void centerPageButtonsActOnThePlayingTrack() {
		MobaseMainActivity main = playing();
		MobaseTrackObject track = AppHost.player.getCurrentTrack();
		TrackManager db = new TrackManager(main);
		View heart = main.findViewById(R.id.btn_favorite);
		// Each tap toggles the favourite; both the heart's selection and the database must agree
		// after each one.
		main.findViewById(R.id.layout_btn_player_favorite).performClick();
		AppHost.idle(0);
		assertTrue(heart.isSelected() && db.isTrackFavorite(track.getId()));
		main.findViewById(R.id.layout_btn_player_favorite).performClick();
		AppHost.idle(0);
		assertFalse(heart.isSelected() || db.isTrackFavorite(track.getId()));

		main.findViewById(R.id.layout_btn_player_share).performClick();
		// Share opens a chooser that wraps an ACTION_SEND whose text is the track's stream link.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(track.getStreamLink(), send.getStringExtra(Intent.EXTRA_TEXT));

		main.findViewById(R.id.img_pwsound).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(track.getPermalinkUrl(), page.getDataString());

		// The add-to dialog lists the stored playlists in order, and choosing the first adds the
		// playing track to it.
		main.findViewById(R.id.layout_btn_player_add_to).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<Playlist> lists = new PlaylistManager(main).getPlaylists();
		assertEquals(lists.get(0).getName(), shadowOf(picker).getItems()[0].toString());
		shadowOf(picker).clickOnItem(0);
		assertTrue(new PlaylistSongDao(SoundDatabase.getDatabase(main)).isSongInPlaylist(lists.get(0).getId(),
				track.getId()));

		main.findViewById(R.id.layout_btn_player_equlizer).performClick();
		Intent eq = shadowOf(main).getNextStartedActivity();
		assertEquals(MobaseEqualizerActivity.class.getName(), eq.getComponent().getClassName());
		// The equalizer is opened with the player's real audio session, which must be nonzero.
		assertEquals(AppHost.player.getAudioSessionId(), eq.getIntExtra("audioSessionId", -1));
		assertTrue(eq.getIntExtra("audioSessionId", 0) != 0);
	}

	@Test
	public void equalizerScreenTunesBandsPresetsAndVolume() {
		MobaseMainActivity main = playing();
		main.findViewById(R.id.layout_btn_player_equlizer).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		MobaseEqualizerActivity a = equalizer(intent).get();
		// Reset stays disabled until the switch is turned on.
		assertFalse(a.findViewById(R.id.btn_reset).isEnabled());
		a.findViewById(R.id.equalizer_button).performClick();
		assertTrue(new AppSettings(a).isEqualizerEnabled() && a.findViewById(R.id.btn_reset).isEnabled());

		// Preset index 3 is Rock; its levels are shown per band and the index is saved.
		pick(a, 3);
		assertEquals("Rock", ((Spinner) a.findViewById(R.id.equalizer_presets)).getSelectedItem().toString());
		assertEquals("5 3 -1 3 5", bands(a));
		assertEquals(3, new AppSettings(a).getPresetIndex());
		SeekBar top = (SeekBar) a.findViewById(R.id.equalizer_seek0);
		// A tap at the top edge moves band 0 to progress 100, its highest, which reads 15 at range
		// 1500. The other bands keep Rock's values.
		touch(top, top.getWidth() / 2f, 0);
		assertEquals(100, top.getProgress());
		assertEquals("15 3 -1 3 5", bands(a));

		// Reset sets every band to 0 and moves the spinner back to Flat.
		a.findViewById(R.id.btn_reset).performClick();
		AppHost.idle(0);
		assertEquals("0 0 0 0 0", bands(a));
		assertEquals("Flat", ((Spinner) a.findViewById(R.id.equalizer_presets)).getSelectedItem().toString());

		AudioManager audio = (AudioManager) a.getSystemService(android.content.Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		View dial = a.findViewById(R.id.seek_volume);
		// A tap at the dial's right edge, at mid height, must set a quarter of the maximum volume,
		// rounded. For example, a maximum of 15 gives 3.75, which rounds to 4.
		touch(dial, dial.getWidth(), dial.getHeight() / 2f);
		int quarter = Math.round(max / 4f);
		assertEquals(quarter, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Returning true means the screen consumed the key; the volume goes up one step and the
		// number label follows it.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(quarter + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(String.valueOf(quarter + 1), text(a, R.id.txt_volume_number));

		// This broadcast action closes the equalizer.
		a.sendBroadcast(new Intent("a.intent.send.pause.close"));
		AppHost.idle(0);
		assertTrue(a.isFinishing());
		// Fresh screens from the same intent check that the back key and the home menu item also
		// finish it.
		MobaseEqualizerActivity back = equalizer(intent).get();
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		MobaseEqualizerActivity home = equalizer(intent).get();
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertTrue(home.isFinishing());
	}

	@Test
	public void presetLevelsStayInsideTheRangeAndComeBackThroughTheSliders() {
		// A narrow range makes presets whose levels would go past it show that they are kept
		// inside.
		AppHost.RangedEqualizer.range = 500;
		MobaseEqualizerActivity a = equalizer().get();
		a.findViewById(R.id.equalizer_button).performClick();
		Equalizer eq = ReflectionHelpers.getField(a, "equalizer");
		int highest = 0;
		for (int p = 1; p < 13; p++) {
			pick(a, p);
			for (short b = 0; b < 5; b++) {
				int level = eq.getBandLevel(b);
				assertTrue("preset " + p + " band " + b + ": " + level, level >= -500 && level <= 500);
				// Slider progress maps to level as -500 + progress × 10, so progress 75 is level
				// 250.
				assertEquals(level, -500 + ((SeekBar) a.findViewById(SEEKS[b])).getProgress() * 10);
				// Integer division truncates toward zero, so 250 shows as "2" and -150 as "-1".
				assertEquals(String.valueOf(level / 100), text(a, VALUES[b]));
				highest = Math.max(highest, level);
			}
		}
		// At least one preset reaches the top of the range exactly.
		assertEquals(500, highest);
	}

	@Test
	public void screenOpensOnADeviceWithMoreOrFewerThanFiveBands() {
		// With six bands the first five still show Rock's values.
		AppHost.RangedEqualizer.bands = 6;
		MobaseEqualizerActivity six = equalizer().get();
		six.findViewById(R.id.equalizer_button).performClick();
		pick(six, 3);
		assertEquals("5 3 -1 3 5", bands(six));

		AppHost.RangedEqualizer.bands = 3; // the stored switch and Rock are applied on opening
		MobaseEqualizerActivity three = equalizer().get();
		assertEquals("5 3 -1", text(three, VALUES[0]) + " " + text(three, VALUES[1]) + " " + text(three, VALUES[2]));
		// With only three bands, sliders past the third are hidden.
		assertEquals(View.GONE, three.findViewById(SEEKS[3]).getVisibility());
	}

	@Test
	public void storedSwitchAndPresetAreRestoredWhenTheScreenOpens() {
		ActivityController<MobaseEqualizerActivity> first = equalizer();
		first.get().findViewById(R.id.equalizer_button).performClick();
		// Preset index 11 is Jazz.
		pick(first.get(), 11);
		// The screen is taken through its full end of life before a new one opens and reads the
		// stored settings.
		first.pause().stop().destroy();

		MobaseEqualizerActivity on = equalizer().get();
		assertTrue(((android.widget.ToggleButton) on.findViewById(R.id.equalizer_button)).isChecked());
		assertEquals("Jazz", ((Spinner) on.findViewById(R.id.equalizer_presets)).getSelectedItem().toString());
		assertEquals("4 2 -2 2 5", bands(on));
		assertTrue(on.findViewById(R.id.equalizer_seek0).isEnabled());
		// Turning the switch off is stored as well and read by the next screen.
		on.findViewById(R.id.equalizer_button).performClick();

		MobaseEqualizerActivity off = equalizer().get();
		assertFalse(((android.widget.ToggleButton) off.findViewById(R.id.equalizer_button)).isChecked());
		assertEquals("Jazz", ((Spinner) off.findViewById(R.id.equalizer_presets)).getSelectedItem().toString());
		// While off, the preset name is kept but the sliders, reset and spinner are disabled.
		assertFalse(off.findViewById(R.id.equalizer_seek0).isEnabled() || off.findViewById(R.id.btn_reset).isEnabled()
				|| off.findViewById(R.id.equalizer_presets).isEnabled());
	}

	@Test
	public void presetsAndResetDoNothingWhileOff() {
		MobaseEqualizerActivity a = equalizer().get();
		a.findViewById(R.id.equalizer_button).performClick();
		pick(a, 3);
		a.findViewById(R.id.equalizer_button).performClick();
		// The switch is now off, so picking preset 12 must change neither the bands nor the stored
		// index.
		pick(a, 12);
		assertEquals("5 3 -1 3 5", bands(a));
		a.findViewById(R.id.btn_reset).performClick();
		AppHost.idle(0);
		assertEquals("5 3 -1 3 5", bands(a));
		assertEquals(3, new AppSettings(a).getPresetIndex());
	}
}
