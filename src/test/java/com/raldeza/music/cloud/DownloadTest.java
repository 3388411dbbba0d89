/*
 * Robolectric tests of the download queue, which the main activity runs on the static loaderThread
 * with the static downloading flag. Progress is checked by polling a track's download state in
 * TrackManager. Going by the labels checked here, 1 is "Waiting", 2 "Downloading", 3 "Downloaded"
 * with a file, 4 "Fail!", and 0 not downloaded. Files are written to SCached under external
 * storage as the id followed by ".mp3". Drawer row (1, 19) opens the Pop category and (0, 3) the
 * Download page. Row actions go through each row's options dialog, where entry 3 is the download
 * action whose text changes with the state.
 */
package com.raldeza.music.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldeza.music.cloud.adapter.TrackAdapter;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Downloads: queue, labels, files under /SCached/, the Download page, playing the file, the splash's reset. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Stays null until open or a test starts the app, so tests can seed the database first.
	 */
	private MobaseMainActivity main;
	private TrackManager db;

	@Before
	public void setUp() throws InterruptedException {
		// Also run first, so a thread left by an earlier test in the same JVM is finished before
		// the app is prepared again.
		tearDown();
		AppHost.prepare();
		db = new TrackManager(RuntimeEnvironment.getApplication());
	}

	/** The download thread and its flag are static: find and leave them as a fresh process has them. */
	@After
	public void tearDown() throws InterruptedException {
		Thread t = MobaseMainActivity.loaderThread;
		// Waits up to 10 s; after that the reference and the flag are cleared whether or not the
		// thread ended.
		if (t != null)
			t.join(10000);
		MobaseMainActivity.loaderThread = null;
		MobaseMainActivity.downloading = false;
	}

	@Test
	public void rowMenuDownloadSavesStreamIntoSCachedAndLabelsRow() {
		ListView list = open(1, 19); // Music Category → Pop
		// For a track never downloaded, entry 3 reads "Download".
		assertEquals("Download", menu(list, "Neon Summer", 3));
		waitState(2001, 3);
		File file = file(2001);
		// The saved file's size, together with the source path stored in the database, shows that
		// the whole stream was written.
		assertEquals(8044, file.length());
		assertEquals(file.getPath(), db.getTrack(2001).getSource());
		assertEquals("Downloaded", label(list, "Neon Summer"));
		int top = -1;
		// The highest progress percent broadcast must reach 100.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("intent.percent.update".equals(i.getAction()))
				top = Math.max(top, i.getIntExtra("percent", -1));
		assertEquals(100, top);
	}

	@Test
	public void downloadPageRetriesFailedDeletesFileAndClearsAll() {
		main = AppHost.start().get();
		// Both tracks are seeded as failed, which the page shows as "Fail!".
		db.addTrack(track(2001, "Neon Summer", 4));
		db.addTrack(track(2002, "Sugar Rush", 4));
		ListView list = open(0, 3);
		AppHost.waitFor("failed rows", () -> "Fail!".equals(label(list, "Sugar Rush")));
		// On failed rows entry 3 reads "Download again" and queues the track.
		assertEquals("Download again", menu(list, "Neon Summer", 3));
		assertEquals("Download again", menu(list, "Sugar Rush", 3));
		waitState(2001, 3);
		waitState(2002, 3);
		AppHost.waitFor("labels", () -> "Downloaded".equals(label(list, "Sugar Rush")));

		TrackAdapter adapter = (TrackAdapter) list.getAdapter();
		// The old row list is kept to detect the reload by identity.
		Object shown = adapter.getTracks();
		// On a finished row entry 3 reads "Delete file"; it removes the file and resets the state
		// to 0.
		assertEquals("Delete file", menu(list, "Neon Summer", 3));
		assertFalse(file(2001).exists());
		assertEquals(0, db.getTrack(2001).getDownloadState());
		// the page reloads after the menu (the row list is replaced); clear-all acts on the reloaded list
		AppHost.waitFor("reload", () -> adapter.getTracks() != shown && adapter.getTracks().size() == 1);
		assertEquals(null, row(list, "Neon Summer"));

		shadowOf(main).clickMenuItem(R.id.action_clear_all);
		// Clear all asks for confirmation; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("clear all", () -> db.getTrack(2002).getDownloadState() == 0 && list.getAdapter().getCount() == 0);
		assertFalse(file(2002).exists());
		// Clearing also empties the stored source path.
		assertEquals("", db.getTrack(2002).getSource());
	}

	@Test
	public void downloadedTrackPlaysFromItsFile() throws Exception {
		List<DataSource> sources = new ArrayList<DataSource>();
		// Records every data source given to the player and reports a fixed duration for it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 0);
		});
		main = AppHost.start().get();
		File file = file(2001);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file only has to exist; its 64 zero bytes are never decoded.
			out.write(new byte[64]);
		}
		MobaseTrackObject t = track(2001, "Neon Summer", 3);
		t.setSource(file.getPath());
		db.addTrack(t);
		ListView list = open(0, 3);
		AppHost.waitFor("row", () -> row(list, "Neon Summer") != null);
		list.performItemClick(row(list, "Neon Summer"), 0, 0);
		AppHost.waitFor("player source", () -> !sources.isEmpty());
		assertEquals(1, sources.size());
		// The player is given the local file path exactly once, not the stream link.
		assertEquals(DataSource.toDataSource(file.getPath()), sources.get(0));
	}

	@Test
	public void splashMarksDownloadsWithoutFileNotDownloaded() throws Exception {
		File kept = file(2002);
		// SCached may not exist yet in a fresh run.
		kept.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(kept)) {
			out.write(new byte[64]);
		}
		// Both tracks are marked downloaded, but only 2002 has a file on disk.
		MobaseTrackObject gone = track(2001, "Neon Summer", 3), there = track(2002, "Sugar Rush", 3);
		gone.setSource(file(2001).getPath());
		there.setSource(kept.getPath());
		db.addTrack(gone);
		db.addTrack(there);
		main = AppHost.start().get();
		// Starting the app resets the track without a file to state 0 and clears its source, while
		// the other stays at 3.
		waitState(2001, 0);
		assertEquals("", db.getTrack(2001).getSource());
		assertEquals(3, db.getTrack(2002).getDownloadState());
	}

	@Test
	public void refusedStreamShowsFailLeavesNoFileAndQueueGoesOn() {
		ListView list = open(1, 19);
		menu(list, "Broken Record", 3); // the stand-in server answers 404 for its stream
		// Queued behind the failing download, to show that the queue moves on after a failure.
		menu(list, "Sugar Rush", 3);
		waitState(2002, 3);
		// The failed track ends at state 4 without a partial file left behind.
		assertEquals(4, db.getTrack(2003).getDownloadState());
		assertFalse(file(2003).exists());
		assertEquals(8044, file(2002).length());
		assertEquals("Fail!", label(list, "Broken Record"));
		assertEquals("Downloaded", label(list, "Sugar Rush"));
	}

	@Test
	public void queueTakesRunningDownloadBeforeWaitingOne() {
		// State 1 waits in the queue, and state 2 marks a download that was running.
		db.addTrack(track(2001, "Neon Summer", 1));
		db.addTrack(track(2002, "Sugar Rush", 2)); // left running by an earlier session
		main = AppHost.start().get();
		// The queue is finished once the thread reference is null.
		AppHost.waitFor("queue done", () -> MobaseMainActivity.loaderThread == null);
		assertEquals(3, db.getTrack(2001).getDownloadState());
		List<Long> done = new ArrayList<Long>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("intent.savefile.success".equals(i.getAction()))
				done.add(((MobaseTrackObject) i.getParcelableExtra("trackObject")).getId());
		// Success broadcasts show the running track finished before the waiting one.
		assertEquals("[2002, 2001]", done.toString());
	}

	@Test
	public void networkBackStartsTheQueueThreeSecondsLaterWithoutHoldingTheScreen() {
		main = AppHost.start().get();
		// Waits for the queue run at start to end, so any later run comes only from the
		// connectivity broadcast.
		AppHost.waitFor("the start's queue", () -> MobaseMainActivity.loaderThread == null);
		db.addTrack(track(2001, "Neon Summer", 1));
		// A connected Wi-Fi NetworkInfo, sent in the broadcast's "networkInfo" extra.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		long start = System.nanoTime();
		main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", wifi));
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the broadcast on the main looper must return within a second; the 3 s delay
		// must not block it.
		assertTrue(System.nanoTime() - start < 1000000000L);
		// Immediately afterwards the track is still waiting.
		assertEquals(1, db.getTrack(2001).getDownloadState());
		// Advancing the main looper's clock by 3 s lets the delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitState(2001, 3);
	}

	@Test
	public void cancelStopsRunningDownloadAndClearsItsState() throws Exception {
		ListView pop = open(1, 19);
		// A named pipe in the track's place holds the running download at its file until read.
		File pipe = file(2001);
		// Needs a system with mkfifo. Opening a FIFO for writing blocks until a reader opens it.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		menu(pop, "Neon Summer", 3);
		// The download is now blocked opening the pipe, with the flag set and the state at 2.
		AppHost.waitFor("running", () -> MobaseMainActivity.downloading && db.getTrack(2001).getDownloadState() == 2);
		// Queued behind the blocked download.
		menu(pop, "Sugar Rush", 3);

		ListView list = open(0, 3);
		AppHost.waitFor("rows", () -> "Waiting".equals(label(list, "Sugar Rush")));
		assertEquals("Downloading", label(list, "Neon Summer"));
		// On a running row entry 3 reads "Cancel download", and the state drops to 0 at once.
		assertEquals("Cancel download", menu(list, "Neon Summer", 3));
		assertEquals(0, db.getTrack(2001).getDownloadState());

		// A one-element array lets the lambda hand its count back.
		long[] written = { -1 };
		// Opening the pipe for reading releases the blocked writer; the reader counts every byte
		// written before the writer closes it.
		Thread reader = new Thread(() -> {
			try (InputStream in = new FileInputStream(pipe)) {
				long n = 0;
				while (in.read() != -1)
					n++;
				written[0] = n;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		reader.setDaemon(true);
		reader.start();
		AppHost.waitFor("queue done", () -> MobaseMainActivity.loaderThread == null && db.getTrack(2002).getDownloadState() == 3);
		reader.join(5000);
		// The cancelled download wrote nothing into its file.
		assertEquals(0, written[0]);
		assertEquals(0, db.getTrack(2001).getDownloadState());
		// The cancelled row leaves the Download page and the queued track finishes.
		AppHost.waitFor("list", () -> row(list, "Neon Summer") == null && "Downloaded".equals(label(list, "Sugar Rush")));
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the app if needed, taps drawer row (group, child) and returns the page's list. */
	private ListView open(int group, int child) {
		// Starts the app lazily, so tests that seed the database first keep that order.
		if (main == null)
			main = AppHost.start().get();
		main.onChildClick((ExpandableListView) main.findViewById(R.id.expandListview), null, group, child, 0);
		AppHost.idle(50);
		final ListView list = (ListView) main.findViewById(R.id.listview_music);
		// Category rows come from the network, so this waits for a row known to be in the Pop
		// category.
		if (group == 1)
			AppHost.waitFor("category rows", () -> row(list, "Sugar Rush") != null);
		return list;
	}

	/** Taps a row's options, then the menu entry at index; returns that entry's text. */
	private String menu(ListView list, String title, int index) {
		row(list, title).findViewById(R.id.imageview_options).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The entry's text is read before the click.
		String text = String.valueOf(dialog.getListView().getAdapter().getItem(index));
		shadowOf(dialog).clickOnItem(index);
		AppHost.idle(20);
		return text;
	}

	private static View row(ListView list, String title) {
		// Measuring and laying out at the current size binds children to the latest adapter data;
		// only laid-out children are searched, so a row scrolled out of view returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txt_title);
			if (t != null && title.contentEquals(t.getText()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** The row's download label, "" when hidden, null without the row. */
	private static String label(ListView list, String title) {
		View row = row(list, title);
		TextView s = row == null ? null : (TextView) row.findViewById(R.id.txt_scache);
		// Null when the row or its label view is missing, and "" when the label is not visible.
		return s == null ? null : s.getVisibility() == View.VISIBLE ? s.getText().toString() : "";
	}

	private void waitState(long id, int state) {
		AppHost.waitFor("track " + id + " state " + state, () -> db.getTrack(id).getDownloadState() == state);
	}

	private static File file(long id) {
		return new File(Environment.getExternalStorageDirectory().getPath() + "/SCached/" + id + ".mp3");
	}

	private static MobaseTrackObject track(long id, String title, int state) {
		MobaseTrackObject t = new MobaseTrackObject();
		t.setId(id);
		t.setTitle(title);
		t.setArtistName("Lila Park");
		// The stream link is built from the id, so each seeded track has its own stream URL.
		t.setStreamLink("https://api.soundcloud.com/tracks/" + id + "/stream");
		t.setDownloadState(state);
		return t;
	}
}
