/*
 * Exercises the music player through the main screen. It covers row taps that fill the queue and
 * play, the sliding panel's header and controls, and track ends under repeat and shuffle. It also
 * covers the queue page's drag, remove, tap and download, activity recreation, the sleep timer
 * dialog and the foreground notification's actions. setUp opens Jazz & Blues and waits for its
 * rows, and each test starts a row through play(row), which waits on the shared AppHost.player.
 * idleFor advances the main looper's clock, so track ends and the timer arrive without real
 * waiting.
 */
package com.raldeza.music.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.services.MobaseMusicPlayer;
import com.raldeza.music.cloud.services.MobaseMusicPlayer.PlayerState;
import com.raldeza.music.cloud.util.AppSettings;
import com.raldeza.music.cloud.widget.MobaseSlidingUpPanelLayout;
import com.raldeza.music.cloud.widget.MobaseSlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player service, the sliding panel and its controls, the queue page, the sleep timer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone's height: the four queue rows show above the list's scroll zone
public class PlaybackTest {
	private ActivityController<MobaseMainActivity> controller;
	private MobaseMainActivity main;
	private MobaseMusicPlayer player;
	/**
	 * setUp waits until this list has at least four items and some laid-out children.
	 */
	private ListView tracks;
	/**
	 * Read and written directly to set repeat, shuffle and the timer, and to check what the
	 * controls stored.
	 */
	private AppSettings settings;

	@Before
	public void setUp() {
		AppHost.prepare();
		controller = AppHost.start();
		main = controller.get();
		player = AppHost.player;
		settings = new AppSettings(main);
		// Drawer: Music Category > Jazz & Blues (tracks 3001-3004).
		main.onChildClick((ExpandableListView) main.findViewById(R.id.expandListview), null, 1, 15, 0);
		tracks = (ListView) main.findViewById(R.id.rootFragmentMain).findViewById(R.id.listview_music);
		AppHost.waitFor("the jazz rows", () -> tracks.getCount() >= 4 && tracks.getChildCount() > 0);
	}

	@Test
	public void tappedRowPlaysInCollapsedPanelThatHeaderTapOpensAndDragCloses() {
		// Before anything plays, the panel is hidden.
		assertEquals(PanelState.HIDDEN, panel().getPanelState());
		play(1);
		// One row tap queues the whole category in list order and plays the tapped track at index
		// 1.
		assertEquals("[3001, 3002, 3003, 3004]", queueIds());
		assertEquals(3002, player.getCurrentTrack().getId());
		assertEquals(PanelState.COLLAPSED, panel().getPanelState());
		assertEquals(player.getCurrentTrack().getTitle(), text(R.id.txt_name));
		assertEquals(player.getCurrentTrack().getArtistName(), text(R.id.txt_artist));

		expand();
		assertTrue(view(R.id.layout_sliding_heder2).isShown());
		assertFalse(main.getSupportActionBar().isShowing());
		// The counter is one-based: index 1 of 4 shows "2/4".
		assertEquals("2/4", text(R.id.txt_count_track));
		assertEquals("03:00", text(R.id.txt_total_time));
		ViewPager pager = (ViewPager) view(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(view(R.id.circlePageIndicator).isShown());

		// Dragging 400 down from (150, 20) on the expanded header collapses the panel and brings
		// the action bar back.
		AppHost.gesture(view(R.id.layout_sliding_heder2), 150, 20, 400);
		assertEquals(PanelState.COLLAPSED, panel().getPanelState());
		assertTrue(view(R.id.layout_sliding_heder).isShown());
		assertTrue(main.getSupportActionBar().isShowing());
	}

	@Test
	public void panelControlsPauseSkipSeekCycleModesAndClose() {
		play(1);
		expand();
		tap(view(R.id.btn_play_pause));
		assertEquals(PlayerState.PAUSED, player.getPlayerState());
		// The header's play icon follows the player's state.
		assertEquals(R.drawable.ic_play_white, icon(R.id.btn_play_header));
		tap(view(R.id.btn_play_pause));
		assertEquals(PlayerState.STARTED, player.getPlayerState());
		assertEquals(R.drawable.ic_pause_white, icon(R.id.btn_play_header));
		tap(view(R.id.btn_next));
		AppHost.waitFor("the next track", () -> player.isPlaying() && player.getCurrentIndex() == 2);
		tap(view(R.id.btn_back));
		AppHost.waitFor("the track before", () -> player.isPlaying() && player.getCurrentIndex() == 1);

		View bar = view(R.id.seekbar_player);
		// Three quarters of the 03:00 track is about 135000 ms, checked within a wide window.
		tap(bar, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f);
		int at = player.getCurrentPosition();
		assertTrue("seek to about 3/4 of 03:00: " + at, at > 110000 && at < 160000);

		// Starting from mode 0, each tap moves 0 to 1 to 2 and back to 0; the icons are listed in
		// the order the taps reach modes 1, 2 and 0.
		int[] repeatIcons = { R.drawable.ic_player_repeat_one, R.drawable.ic_player_repeat_all, R.drawable.ic_player_repeat_normal };
		for (int i = 0; i < 3; i++) {
			tap(view(R.id.btn_repeat));
			assertEquals((i + 1) % 3, settings.getRepeatMode());
			assertEquals(repeatIcons[i], icon(R.id.btn_repeat));
		}
		tap(view(R.id.btn_shuffle));
		assertTrue(settings.isShuffle() && view(R.id.btn_shuffle).isSelected());
		tap(view(R.id.btn_repeat)); // repeat one turns shuffle off
		assertFalse(settings.isShuffle());
		tap(view(R.id.btn_shuffle)); // shuffle turns repeat one into repeat all
		assertEquals(2, settings.getRepeatMode());

		// Close ends playback and hides the panel; playing another row brings it back collapsed.
		tap(view(R.id.btn_close_header2));
		assertEquals(PlayerState.END, player.getPlayerState());
		assertEquals(PanelState.HIDDEN, panel().getPanelState());
		play(2);
		assertEquals(PanelState.COLLAPSED, panel().getPanelState());
	}

	@Test
	public void trackEndGoesOnByRepeatAndShuffleAndStopsAfterTheLast() {
		play(2);
		// Without repeat, the end of row 2 plays row 3, and the end of the last row stops the
		// player.
		endTrack();
		assertPlaying(3);
		endTrack();
		assertEquals(PlayerState.END, player.getPlayerState());

		play(3);
		// Mode 1 replays the same index; 3004 then has a play count of 3, after starts from row
		// 2's end, from play(3) and from the repeat.
		settings.setRepeatMode(1);
		endTrack();
		assertPlaying(3);
		assertEquals(3, new TrackManager(main).getTrack(3004).getPlayCount());
		// Mode 2 wraps from the last index back to 0.
		settings.setRepeatMode(2);
		endTrack();
		assertPlaying(0);

		play(3);
		settings.setRepeatMode(0);
		settings.setShuffle(true); // goes on after the last track, to another one
		endTrack();
		assertEquals(PlayerState.STARTED, player.getPlayerState());
		assertNotEquals(3, player.getCurrentIndex());
	}

	@Test
	public void queuePageDropKeepsPlayingTrackAtItsNewIndexRemoveTapAndDownload() {
		play(1);
		expand();
		ViewPager pager = (ViewPager) view(R.id.pager);
		// Page 0 is the queue, shown without animation and laid out by the idle.
		pager.setCurrentItem(0, false);
		AppHost.idle(0);
		ListView queue = (ListView) pager.findViewById(R.id.listview);
		assertEquals(4, queue.getChildCount());
		// The animated marker shows only on the playing row, index 1.
		assertEquals(View.VISIBLE, queue.getChildAt(1).findViewById(R.id.img_gif).getVisibility());
		assertEquals(View.GONE, queue.getChildAt(0).findViewById(R.id.img_gif).getVisibility());

		View handle = queue.getChildAt(1).findViewById(R.id.drag_handle);
		View target = queue.getChildAt(3);
		int[] from = new int[2], to = new int[2];
		handle.getLocationInWindow(from);
		target.getLocationInWindow(to);
		// The drag distance runs, in window coordinates, from the touch point 10 pixels into the
		// handle to the middle of row 3, so row 1 lands last.
		AppHost.gesture(handle, 10, 10, to[1] + target.getHeight() / 2 - from[1] - 10);
		assertEquals("[3001, 3003, 3004, 3002]", queueIds());
		// The track keeps playing, and its index follows it to 3.
		assertEquals(3002, player.getCurrentTrack().getId());
		assertPlaying(3);

		// Removing row 0 shifts the playing index from 3 to 2.
		tap(queue.getChildAt(0).findViewById(R.id.click_remove));
		assertEquals("[3003, 3004, 3002]", queueIds());
		assertEquals(3, queue.getCount());
		assertPlaying(2);
		tap(view(R.id.btn_next)); // from the last row, next wraps to the first
		AppHost.waitFor("the first row", () -> player.isPlaying() && player.getCurrentTrack().getId() == 3003);

		// A tapped queue row plays at once, at its own index.
		tap(queue.getChildAt(1));
		AppHost.waitFor("the tapped row", () -> player.isPlaying() && player.getCurrentTrack().getId() == 3004);
		assertEquals(1, player.getCurrentIndex());

		// a row's Download queues a played track, which keeps its history; asked again, it is in the queue
		TrackManager db = new TrackManager(main);
		// Entry 2 of the row menu is Download; the wait needs both the activity's loaderThread
		// cleared and state 3 stored.
		queueMenuItem(queue.getChildAt(0), 2);
		AppHost.waitFor("the download", () -> MobaseMainActivity.loaderThread == null && db.getTrack(3003).getDownloadState() == 3);
		// The stored source names a file that now exists, and the play count stays 1.
		assertTrue(new File(db.getTrack(3003).getSource()).exists());
		assertEquals(1, db.getTrack(3003).getPlayCount());
		queueMenuItem(queue.getChildAt(0), 2);
		assertEquals("Smoky Room Shuffle is existed in download queue!", ShadowToast.getTextOfLatestToast());
		assertEquals(3, db.getTrack(3003).getDownloadState());

		// the playing row removed: the track goes on, and next plays the one that followed it
		tap(queue.getChildAt(1).findViewById(R.id.click_remove));
		assertEquals("[3003, 3002]", queueIds());
		assertTrue(player.isPlaying() && player.getCurrentTrack().getId() == 3004);
		tap(view(R.id.btn_next));
		AppHost.waitFor("the following row", () -> player.isPlaying() && player.getCurrentTrack().getId() == 3002);
	}

	@Test
	public void recreatedScreenHandsThePlayerToItsRestoredPages() {
		play(1);
		// The new activity's next button, queue page and favorite button must all drive the same
		// player.
		controller.recreate(); // by the system, as on a turn of the screen
		main = controller.get();
		AppHost.idle(50);
		view(R.id.btn_next).performClick();
		AppHost.waitFor("the next track", () -> player.isPlaying() && player.getCurrentIndex() == 2);
		AppHost.idle(0);
		ListView queue = (ListView) view(R.id.pager).findViewById(R.id.listview);
		assertEquals(4, queue.getCount());
		queue.performItemClick(queue.getChildAt(0), 0, 0);
		AppHost.waitFor("the tapped row", () -> player.isPlaying() && player.getCurrentIndex() == 0);
		view(R.id.pager).findViewById(R.id.layout_btn_player_favorite).performClick();
		assertTrue(new TrackManager(main).isTrackFavorite(3001));
	}

	@Test
	public void sleepTimerOkClosesMainScreenAfterTheChosenMinutes() {
		play(0);
		// Repeat all keeps music playing through the wait, so the checks below measure the timer
		// and not a track end.
		settings.setRepeatMode(2);
		AlertDialog dialog = openSleepTimer();
		View seek = dialog.findViewById(R.id.seek_timer);
		tap(seek, seek.getWidth() - 5, seek.getHeight() / 2f); // a quarter of 120 minutes
		assertEquals("30", ((TextView) dialog.findViewById(R.id.txt_minute)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(30, settings.getSleepTimerMinutes());
		assertTrue(settings.isSleepTimerEnabled());

		// At 29 minutes the screen is still open and playing; 61 more seconds pass the 30-minute
		// mark.
		idleFor(29 * 60000L);
		assertFalse(main.isFinishing());
		assertTrue(player.isPlaying());
		idleFor(61000);
		assertTrue(main.isFinishing());
		assertEquals(PlayerState.END, player.getPlayerState());
	}

	@Test
	public void sleepTimerZeroTurnsItOffAndCancelKeepsWhatWasStored() {
		play(0);
		settings.setRepeatMode(2);
		AlertDialog dialog = openSleepTimer();
		View seek = dialog.findViewById(R.id.seek_timer);
		tap(seek, seek.getWidth() - 5, seek.getHeight() / 2f);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		dialog = openSleepTimer();
		// Reopening the dialog shows the stored 30.
		assertEquals("30", ((TextView) dialog.findViewById(R.id.txt_minute)).getText().toString());
		seek = dialog.findViewById(R.id.seek_timer);
		tap(seek, seek.getWidth() / 2f, 5); // the top: 0
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		// Zero minutes stores 0 and disables the timer.
		assertEquals(0, settings.getSleepTimerMinutes());
		assertFalse(settings.isSleepTimerEnabled());

		dialog = openSleepTimer();
		seek = dialog.findViewById(R.id.seek_timer);
		tap(seek, seek.getWidth() - 5, seek.getHeight() / 2f);
		// Cancel discards the new choice, leaving 0 stored.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(0);
		assertEquals(0, settings.getSleepTimerMinutes());

		// Nothing has closed after 31 minutes, so no timer was running.
		idleFor(31 * 60000L);
		assertFalse(main.isFinishing());
		assertTrue(player.isPlaying());
	}

	@Test
	public void leavingTheAppKeepsPlayingWithWorkingNotificationButtons() throws Exception {
		play(1);
		// With the activity paused and stopped, the service keeps playing in the foreground.
		controller.pause().stop();
		AppHost.idle(0);
		assertTrue(player.isPlaying());
		Notification note = shadowOf(player).getLastForegroundNotification();
		MobaseTrackObject track = player.getCurrentTrack();
		assertEquals(track.getTitle(), note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(track.getArtistName(), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The actions are used by index below: 0 goes back, 1 pauses and plays, 2 skips ahead and
		// 3 closes.
		assertEquals(4, note.actions.length);

		note.actions[1].actionIntent.send();
		AppHost.idle(0);
		assertEquals(PlayerState.PAUSED, player.getPlayerState());
		assertEquals(R.drawable.ic_play_white, icon(R.id.btn_play_header));
		note.actions[1].actionIntent.send();
		AppHost.idle(0);
		assertEquals(PlayerState.STARTED, player.getPlayerState());
		note.actions[2].actionIntent.send();
		AppHost.waitFor("the next track", () -> player.isPlaying() && player.getCurrentIndex() == 2);
		note.actions[0].actionIntent.send();
		AppHost.waitFor("the track before", () -> player.isPlaying() && player.getCurrentIndex() == 1);
		// The last action finishes the activity and ends playback.
		note.actions[3].actionIntent.send();
		AppHost.idle(0);
		assertTrue(main.isFinishing());
		assertEquals(PlayerState.END, player.getPlayerState());
	}

	private void play(final int row) {
		// setSelection scrolls the row into view; the child to tap is row minus the first visible
		// position.
		tracks.setSelection(row);
		AppHost.idle(0);
		tap(tracks.getChildAt(row - tracks.getFirstVisiblePosition()), 100, 20);
		AppHost.waitFor("row " + row + " playing", () -> player.isPlaying() && player.getCurrentIndex() == row);
	}

	private void assertPlaying(int index) {
		assertEquals(index, player.getCurrentIndex());
		assertEquals(PlayerState.STARTED, player.getPlayerState());
	}

	/** Lets the playing track run to its end, and the next one start. */
	private void endTrack() {
		// TRACK_MS on the looper clock reaches the track's end, and the extra idle runs what the
		// end posted.
		idleFor(AppHost.TRACK_MS);
		AppHost.idle(0);
	}

	private void expand() {
		tap(view(R.id.layout_sliding_heder), 100, 20); // on the title, not a button
		assertEquals(PanelState.EXPANDED, panel().getPanelState());
	}

	private AlertDialog openSleepTimer() {
		// The panel is expanded only if needed, then page 1 is shown and its sleep button clicked.
		if (panel().getPanelState() != PanelState.EXPANDED)
			expand();
		((ViewPager) view(R.id.pager)).setCurrentItem(1, false);
		AppHost.idle(0);
		view(R.id.pager).findViewById(R.id.layout_btn_player_sleep).performClick();
		AppHost.idle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a queue row's menu, then its entry at index. */
	private static void queueMenuItem(View row, int index) {
		// The row's spinner opens an item dialog, and the entry is clicked by its position.
		row.findViewById(R.id.layout_spinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		AppHost.idle(20);
	}

	private String queueIds() {
		List<Long> ids = new ArrayList<Long>();
		for (MobaseTrackObject t : player.getQueue())
			ids.add(t.getId());
		return ids.toString();
	}

	private MobaseSlidingUpPanelLayout panel() {
		return (MobaseSlidingUpPanelLayout) view(R.id.sliding_layout);
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int icon(int id) {
		// Icons are compared by the resource id the background was created from.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock and runs everything due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tap(View v) {
		AppHost.tap(v);
	}

	private static void tap(View v, float x, float y) {
		// A tap is a gesture with zero drag distance at the given point.
		AppHost.gesture(v, x, y, 0);
	}
}
