/*
 * Drives the started main screen through its drawer, row option menus and confirm dialogs to check
 * favorites, history and local playlists, and checks TrackManager's track queries directly against
 * the database. AppHost.prepare runs before each test. Each UI test then starts the app with
 * AppHost.start and stores the activity in main, which every helper reads, so it must be set
 * first. drawer and openCategory open drawer entries, rowMenu and pick click option-dialog items
 * by their text, and fill types into the latest dialog. assertRows polls the topmost shown list
 * until its row texts match.
 */
package com.raldeza.music.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.PlaylistSong;
import com.raldeza.music.cloud.object.PlaylistSongDao;
import com.raldeza.music.cloud.object.SoundDatabase;
import com.raldeza.music.cloud.object.TrackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favorites, history and local playlists, through the started app and its database. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Child positions of two music categories in drawer group 1, passed to openCategory.
	 */
	private static final int ROCK = 23, JAZZ = 15;
	private MobaseMainActivity main;

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void favoritesFromRowMenusListLatestFirstAndClearAllEmptiesThem() {
		main = AppHost.start().get();
		openCategory(ROCK);
		// Row 0 is added twice: the second add leaves Favorites unchanged and only raises a toast
		// naming that row's track.
		rowMenu(0, "Add to Favorite");
		rowMenu(2, "Add to Favorite");
		rowMenu(0, "Add to Favorite");
		assertEquals("Midnight Highway is already in Favorites", ShadowToast.getTextOfLatestToast());
		// Group 0, child 1 of the drawer is Favorites, listed latest added first, so row 2's track
		// comes before row 0's.
		drawer(0, 1);
		assertRows("Broken Compass", "Midnight Highway");
		rowMenu(0, "Remove from Favorite");
		assertRows("Midnight Highway");
		// Clear all only asks at first; the rows stay until the positive button is pressed.
		selectMenu(R.id.action_clear_all);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to remove all favorites?", shadowOf(ask).getMessage().toString());
		assertRows("Midnight Highway");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertRows();
		// With no rows left, the list's empty view shows its text.
		assertEquals("No track", emptyText());
	}

	@Test
	public void playedTracksFillHistoryAndTheHeartMakesAFavorite() {
		main = AppHost.start().get();
		openCategory(ROCK);
		// Two plays fill History in play order, and the heart on the player then favorites the
		// track now playing.
		play(1, "Gravel and Smoke");
		play(2, "Broken Compass");
		main.findViewById(R.id.layout_btn_player_favorite).performClick();
		drawer(0, 1);
		assertRows("Broken Compass");
		rowMenu(0, "Remove from Favorite");
		assertRows();
		assertEquals("No track", emptyText());

		// Group 0, child 2 is History, listed in the order the tracks were played, unlike
		// Favorites.
		drawer(0, 2);
		assertEquals("History", main.getActionBarTitle());
		assertRows("Gravel and Smoke", "Broken Compass");
		rowMenu(1, "Remove from History");
		assertRows("Gravel and Smoke");
		selectMenu(R.id.action_clear_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertRows();
		assertEquals("No track", emptyText());
	}

	@Test
	public void localPlaylistsAreMadeFilledOpenedAndDeleted() {
		ActivityController<MobaseMainActivity> screen = AppHost.start();
		main = screen.get();
		drawer(0, 0);
		assertEquals("Playlists", main.getActionBarTitle());
		// The database already holds one empty playlist, Quick list; a playlist row reads as name,
		// space, track count, with "track" for 0 and 1 and "tracks" above.
		assertRows("Quick list 0 track");
		// An empty name is refused with a toast and no row is added.
		newPlaylist("");
		assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast());
		newPlaylist("Road");
		// A second playlist with the same name is refused too; the new one is listed above Quick
		// list.
		newPlaylist("Road");
		assertEquals("Playlist Road already exists", ShadowToast.getTextOfLatestToast());
		assertRows("Road 0 track", "Quick list 0 track");
		rowMenu(0, "Rename");
		fill("Drive");
		assertRows("Drive 0 track", "Quick list 0 track");

		openCategory(JAZZ);
		rowMenu(0, "Add to Playlists");
		pick("Drive");
		// Row 1's track is added to Drive twice, yet Drive ends with 2 tracks: a repeated add is
		// not counted again.
		rowMenu(1, "Add to Playlists");
		pick("Drive");
		rowMenu(1, "Add to Playlists");
		pick("Drive");
		drawer(0, 0);
		assertRows("Drive 2 tracks", "Quick list 0 track");

		// a tap while a refresh reloads the rows opens the row on screen (the database holds the reload)
		ListView list = list();
		// A transaction held on the same database keeps the reload pending while the tap lands;
		// endTransaction sits in finally so the database is released even if the tap throws.
		SQLiteDatabase held = SoundDatabase.getDatabase(main);
		held.beginTransaction();
		try {
			main.sendBroadcast(new Intent("a.intent.refresh.playlist"));
			// Idling the main looper delivers the broadcast before the tap.
			shadowOf(Looper.getMainLooper()).idle();
			list.performItemClick(list.getChildAt(0), 0, 0);
		} finally {
			held.endTransaction();
		}
		// The tap opened Drive, and its tracks are listed in the order they were added.
		assertRows("Paper Moon Waltz", "Blue Hours");
		assertEquals("Drive", main.getActionBarTitle());
		rowMenu(0, "Remove from Playlist");
		// Remove from Playlist asks which playlist, hence the second pick.
		pick("Drive");
		assertRows("Blue Hours");
		main.onBackPressed();
		assertRows("Drive 1 track", "Quick list 0 track");
		assertEquals("Playlists", main.getActionBarTitle());
		// Called only for its layout pass, so isShown reflects the page now in front.
		list();
		assertTrue(main.findViewById(R.id.actionNew).isShown());
		rowMenu(0, "Delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertRows("Quick list 0 track");

		// The test passes once the recreated screen again shows a list with rows.
		list().performItemClick(list().getChildAt(0), 0, 0);
		assertEquals("Quick list", main.getActionBarTitle());
		screen.recreate(); // by the system, with the playlist's page open
		main = screen.get();
		AppHost.waitFor("the recreated main list", () -> rows().size() > 0);
	}

	@Test
	public void eachTrackQueryReturnsExactlyItsTracksInOrder() {
		// TrackManager is used without starting the activity, on the application's database.
		TrackManager db = new TrackManager(RuntimeEnvironment.getApplication());
		MobaseTrackObject[] t = new MobaseTrackObject[7];
		for (int i = 1; i <= 6; i++) {
			t[i] = new MobaseTrackObject();
			t[i].setId(100 + i);
			t[i].setTitle("T" + i);
			db.addTrack(t[i]);
		}
		// Adding a track whose id is already stored keeps the stored row, so the changed title is
		// not saved.
		t[1].setTitle("changed");
		db.addTrack(t[1]);
		assertEquals("T1", db.getTrack(101).getTitle());

		// favorites: the favorite order, 0 takes it out
		setFavorite(db, t[2], 1);
		// Orders 1, 2 and 3 go to 102, 105 and 101, then 105 gets 0; the result [101, 102] puts
		// the highest order first.
		setFavorite(db, t[5], 2);
		setFavorite(db, t[1], 3);
		setFavorite(db, t[5], 0);
		assertEquals("[101, 102]", ids(db.getFavoriteTracks()));
		// history: playCount above 0
		t[4].setPlayCount(2);
		db.updatePlayCount(t[4]);
		t[3].setPlayCount(1);
		db.updatePlayCount(t[3]);
		// 103 (count 1) comes before 104 (count 2), although 104 was updated first.
		assertEquals("[103, 104]", ids(db.getHistoryTracks()));
		// downloads: download state 1 waiting, 2 downloading, 3 downloaded, 4 failed
		t[2].setDownloadState(1);
		db.updateDownloadState(t[2]);
		t[4].setDownloadState(4);
		db.updateDownloadState(t[4]);
		t[5].setDownloadState(2);
		db.updateDownloadState(t[5]);
		t[6].setDownloadState(1);
		db.updateDownloadState(t[6]);
		t[3].setDownloadState(3);
		t[3].setSource("/sdcard/SCached/103.mp3");
		db.updateDownloadFile(t[3]);
		// Every track with a nonzero download state is listed by id; 101 never got a state and is
		// left out.
		assertEquals("[102, 103, 104, 105, 106]", ids(db.getDownloadTracks()));
		// The queue holds only downloading and waiting tracks: 105 (state 2) first, then 102 and
		// 106 (state 1) in id order. 104 (failed) and 103 (downloaded) are excluded.
		assertEquals("[105, 102, 106]", ids(db.getDownloadQueue()));
		assertEquals("[103]", ids(db.getDownloadedTracks()));
		// updateDownloadFile stores both state 3 and the source path.
		assertEquals("/sdcard/SCached/103.mp3", db.getDownloadedTracks().get(0).getSource());
		// a playlist's tracks, in the order they were added to it
		PlaylistSongDao links = new PlaylistSongDao(SoundDatabase.getDatabase(RuntimeEnvironment.getApplication()));
		links.addSong(new PlaylistSong(7, 104));
		links.addSong(new PlaylistSong(7, 101));
		links.addSong(new PlaylistSong(8, 102));
		assertEquals("[104, 101]", ids(db.getPlaylistTracks(7)));
	}

	private static void setFavorite(TrackManager db, MobaseTrackObject track, int order) {
		track.setFavoriteOrder(order);
		db.updateFavoriteOrder(track);
	}

	/**
	 * Renders ids as a string such as "[101, 102]", so a whole query result is compared in one
	 * assertion.
	 */
	private static String ids(List<MobaseTrackObject> tracks) {
		List<Long> ids = new ArrayList<Long>();
		for (MobaseTrackObject track : tracks)
			ids.add(track.getId());
		return ids.toString();
	}

	private void drawer(int group, int child) {
		// Calls the activity's own child-click handler with a null view, then lets the app react.
		main.onChildClick((ExpandableListView) main.findViewById(R.id.expandListview), null, group, child, 0);
		AppHost.idle(50);
	}

	private void openCategory(int child) {
		drawer(1, child);
		// More than two rows are needed because the tests use rows up to index 2.
		AppHost.waitFor("the category's tracks", () -> rows().size() > 2);
	}

	private void play(int row, String title) {
		ListView list = list();
		// Waits until the player reports that exact title playing; the row index is passed as both
		// position and id.
		list.performItemClick(list.getChildAt(row), row, row);
		AppHost.waitFor(title + " playing", () -> AppHost.player.isPlaying() && title.equals(AppHost.player.getCurrentTrack().getTitle()));
	}

	private void selectMenu(int id) {
		// Lays the screen out first so isShown is current; a missing or hidden item fails before
		// any click.
		list();
		View item = main.findViewById(id);
		assertTrue(item != null && item.isShown());
		item.performClick();
	}

	private void newPlaylist(String name) {
		selectMenu(R.id.actionNew);
		fill(name);
	}

	/** Types into the latest dialog's field and presses OK. */
	private void fill(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The field is found by type, as the first EditText in the dialog's view tree.
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(50);
	}

	private void rowMenu(int row, String item) {
		// rows() idles and lays out the list first, so the child at that index exists before its
		// options icon is clicked.
		rows();
		list().getChildAt(row).findViewById(R.id.imageview_options).performClick();
		pick(item);
	}

	private void pick(String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		// A missing text fails with the dialog's item list in the message; otherwise the item is
		// clicked by its index.
		assertTrue(item + " in " + items, items.contains(item));
		shadowOf(dialog).clickOnItem(items.indexOf(item));
		AppHost.idle(50);
	}

	/** Waits for the shown list to read as expected (each row's title, or name and count). */
	private void assertRows(String... expected) {
		List<String> want = Arrays.asList(expected);
		// Polls up to 200 times, idling between reads, then asserts once more so a mismatch shows
		// both lists.
		for (int i = 0; i < 200 && !rows().equals(want); i++)
			AppHost.idle(25);
		assertEquals(want, rows());
	}

	/** The topmost shown list, laid out on the screen. */
	private ListView list() {
		// The window is laid out again at its current size, so getChildAt sees rows for data that
		// just changed.
		ListView list = topList(main.findViewById(R.id.rootFragmentMain));
		if (list != null)
			list.requestLayout();
		View decor = main.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		return list;
	}

	private List<String> rows() {
		AppHost.idle(10);
		ListView list = list();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.txt_title);
			TextView count = (TextView) list.getChildAt(i).findViewById(R.id.txt_track_count);
			// Playlist rows have a count view and read "name count"; track rows give just the
			// title. A missing list gives no rows.
			rows.add(title.getText() + (count == null ? "" : " " + count.getText()));
		}
		return rows;
	}

	private String emptyText() {
		// The empty-state text lives in the list's parent, not in the list.
		return ((TextView) ((View) list().getParent()).findViewById(R.id.txt_noresult)).getText().toString();
	}

	/**
	 * Depth-first search from the last child to the first, so the child drawn on top wins; a
	 * hidden ListView is passed over and its children are searched.
	 */
	private static ListView topList(View view) {
		if (view instanceof ListView && view.isShown())
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				ListView list = topList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/**
	 * Depth-first search in child order, returning the first view of the type, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
