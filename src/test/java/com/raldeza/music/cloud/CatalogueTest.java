/*
 * Robolectric tests that drive the main activity's online catalogue through its real views and
 * check what the list adapters hold: a category, track and playlist search, a playlist's tracks,
 * and suggestions. Each test starts from AppHost.prepare, then AppHost.start, and polls with
 * AppHost.waitFor because loads finish off the main thread. The helpers read views from whichever
 * fragment sits in rootFragmentMain and unwrap HeaderViewListAdapter, so the load-more footer is
 * never counted as a row. Paging is triggered by calling the list's own scroll listener with an
 * idle state once the last row is shown. The last test runs its own HTTP server and calls the
 * paging API directly.
 */
package com.raldeza.music.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldeza.music.cloud.api.SoundCloudApi;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.ToggleItem;
import com.raldeza.music.cloud.object.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The online catalogue: categories, search, a playlist's tracks, suggestions; served by stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	/**
	 * The exact text tvNoVideo shows for an empty result; comparing against it tells a finished
	 * empty search from one still loading.
	 */
	private static final String NO_RESULT = "No result. Please check internet and try again!";
	/**
	 * Assigned at the start of each test; openSearch, top and view read it, so they only work
	 * after that assignment.
	 */
	private MobaseMainActivity main;

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void categoryListsStreamableTracksPagesToTheEndAndPlaysATappedRow() {
		main = AppHost.start().get();
		// Music Category, child 23 is Rock (key "rock"): 27 tracks, page 1 has 1006 not streamable
		main.onChildClick((ExpandableListView) main.findViewById(R.id.expandListview), null, 1, 23, 0);
		ListView list = view(R.id.listview_music);
		// With 27 tracks at 20 a page, page one has 20 tracks, and dropping the one that is not
		// streamable leaves 19 rows.
		AppHost.waitFor("rock page 1", () -> rows(list) == 19);
		assertEquals("Rock", main.getActionBarTitle());
		assertFalse(titles(list).contains("Basement Tapes Demo"));
		// While more pages remain, exactly one footer hangs under the rows.
		assertEquals(1, list.getFooterViewsCount());
		tapFooter(list); // the load-more footer is no row: it queues and plays nothing
		assertEquals(0, AppHost.player.getQueue().size());

		// Settling at the end loads page two, the remaining 7 tracks. That makes 19 + 7 = 26, and
		// the footer is removed because no next page exists.
		scrollToEnd(list);
		AppHost.waitFor("rock page 2", () -> rows(list) >= 26 && list.getFooterViewsCount() == 0);
		List<String> all = titles(list);
		assertEquals(26, all.size());
		assertEquals("Encore", all.get(25));
		// A second settle at the end, with nothing left to fetch, must neither add rows nor
		// duplicate the last page; the 500 ms idle gives any stray load time to show.
		scrollToEnd(list);
		AppHost.idle(500);
		assertEquals(26, rows(list));

		int p = list.getFirstVisiblePosition();
		// The list has no header, so the visible position p is also the adapter index used for the
		// title check below.
		list.performItemClick(list.getChildAt(0), p, list.getItemIdAtPosition(p));
		AppHost.waitFor("play", () -> AppHost.player.getCurrentTrack() != null);
		assertEquals(all.get(p), AppHost.player.getCurrentTrack().getTitle());
		// Playing a row queues the whole list, all 26 streamable tracks, not just the tapped one.
		assertEquals(26, AppHost.player.getQueue().size());
	}

	@Test
	public void searchListsTracksThenPlaylistsOnSwitchPagingToTheEnd() {
		main = AppHost.start().get();
		SearchView search = openSearch();
		// Passing true submits the query; the search starts on the tracks tab.
		search.setQuery("mix", true);
		TextView message = view(R.id.tvNoVideo);
		AppHost.waitFor("track search", () -> NO_RESULT.equals(message.getText().toString()));
		ListView list = view(R.id.listViewVideo);
		assertEquals(0, rows(list));

		// "mix": Private Mix (not streamable) and Road Trip Mix 1-22, 20 a page
		main.findViewById(R.id.button_playlists).performClick();
		AppHost.waitFor("playlist search", () -> rows(list) > 0);
		List<String> found = titles(list);
		// Of 23 playlists, page one holds 20, and dropping the one that is not streamable leaves
		// 19.
		assertEquals(19, found.size());
		assertFalse(found.contains("Private Mix"));
		// The empty-result message left by the track search must be cleared once playlists arrive.
		assertEquals("", message.getText().toString());
		assertEquals(1, list.getFooterViewsCount());

		scrollToEnd(list);
		// Page two adds the last 3 playlists, giving 22, and the footer goes away.
		AppHost.waitFor("page 2", () -> rows(list) >= 22 && list.getFooterViewsCount() == 0);
		assertEquals("Road Trip Mix 22", titles(list).get(21));
		scrollToEnd(list);
		AppHost.idle(500);
		assertEquals(22, rows(list));
	}

	@Test
	public void searchFooterIsNoRowAndAnIdleAtTheEndKeepsANewSearch() {
		main = AppHost.start().get();
		SearchView search = openSearch();
		search.setQuery("rock", true);
		ListView list = view(R.id.listViewVideo);
		AppHost.waitFor("rock tracks", () -> rows(list) > 0 && list.getFooterViewsCount() == 1);
		// The footer sits under the last track row; tapping it must queue nothing.
		tapFooter(list);
		assertEquals(0, AppHost.player.getQueue().size());

		// the list rests at its end as a new search starts: that idle neither cancels it nor pages the old one
		search.setQuery("mix", true);
		// The idle is fired straight after the new query is submitted, while the list still rests
		// at the old end, without scrolling first.
		ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener")
				.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TextView message = view(R.id.tvNoVideo);
		// The new search must still finish with its own empty result and not be replaced by a
		// further page of the old "rock" results.
		AppHost.waitFor("the new search", () -> NO_RESULT.equals(message.getText().toString()));
	}

	@Test
	public void playlistFromSearchOpensItsStreamableTracksAndBackReturnsToSearch() {
		main = AppHost.start().get();
		// Returns once the list's first item is a UserInfo, that is, once playlist rows have
		// replaced track rows.
		ListView list = searchPlaylists("anthems");
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.waitFor("playlist page", () -> top() instanceof PlaylistTrackFragment);
		ListView tracks = view(R.id.listview_music);
		AppHost.waitFor("playlist tracks", () -> rows(tracks) > 0);
		assertEquals("Rock Anthems", main.getActionBarTitle());
		// 5 tracks, 1006 not streamable
		assertEquals("[Midnight Highway, Gravel and Smoke, Broken Compass, Loud and Clear]", titles(tracks).toString());
		// The whole playlist arrives at once, so no load-more footer is added.
		assertEquals(0, tracks.getFooterViewsCount());

		// Back pops the playlist page and returns to SearchFragment with its title and previous
		// results intact.
		main.onBackPressed();
		AppHost.idle(50);
		assertTrue(top() instanceof SearchFragment);
		assertEquals("Search 'anthems'", main.getActionBarTitle());
		assertEquals("[Rock Anthems]", titles(view(R.id.listViewVideo)).toString());
	}

	@Test
	public void playlistThatFailsToLoadShowsNoTrack() {
		ActivityController<MobaseMainActivity> screen = AppHost.start();
		main = screen.get();
		ListView list = searchPlaylists("anthems");
		// the playlist is gone from the server since the search: its uri answers 404
		((UserInfo) list.getItemAtPosition(0)).setUri("https://api.soundcloud.com/playlists/9999");
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.waitFor("playlist page", () -> top() instanceof PlaylistTrackFragment);
		TextView message = view(R.id.txt_noresult);
		// The failed load ends with the "No track" message and an empty list, not an endless wait.
		AppHost.waitFor("failure shown", () -> "No track".equals(message.getText().toString()));
		assertEquals(0, rows(view(R.id.listview_music)));

		screen.recreate(); // by the system, with the playlist's page open
		main = screen.get();
		// After recreation the activity must again reach a list under listview_music that has
		// rows, rather than staying on the failed page.
		AppHost.waitFor("the recreated main list", () -> rows(view(R.id.listview_music)) > 0);
	}

	@Test
	public void typedTextListsSuggestionsAndPickingOneSearchesIt() {
		main = AppHost.start().get();
		SearchView search = openSearch();
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.search_src_text);
		// Typing into the box is enough to request suggestions; nothing is submitted.
		box.setText("neon");
		AppHost.waitFor("suggestions", () -> search.getSuggestionsAdapter().getCount() > 0);
		// Exactly one suggestion matches "neon".
		assertEquals(1, search.getSuggestionsAdapter().getCount());

		// Invokes the box's own item-click listener with position 0 and null views and id, so the
		// test relies on the position alone.
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		ListView list = view(R.id.listViewVideo);
		AppHost.waitFor("search of the suggestion", () -> rows(list) > 0);
		assertEquals("[Neon Summer]", titles(list).toString());
		// Picking the suggestion also writes its text into the query field.
		assertEquals("Neon Summer", search.getQuery().toString());
	}

	@Test
	public void nextLinkOffTheApiHostEndsPaging() throws Exception {
		// a page from another host whose next link stays there; the API check must stop following it
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getByName("lyrics.api.local"), 0), 0);
		// The port is read after binding, because port 0 lets the system choose a free one.
		String url = "http://lyrics.api.local:" + other.getAddress().getPort() + "/tracks.json";
		other.createContext("/", ex -> {
			// Two tracks, one not streamable, and a next_href that points back to the same host.
			byte[] body = ("{\"collection\":[{\"id\":7,\"title\":\"Away\",\"streamable\":true},"
					+ "{\"id\":8,\"title\":\"Hidden\",\"streamable\":false}],\"next_href\":\"" + url + "?offset=2\"}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		other.start();
		try {
			// fetchTracksFromNext takes its paging state from this ToggleItem: the label holds the
			// URL to fetch and the enabled flag says whether paging goes on.
			ToggleItem paging = new ToggleItem();
			paging.setEnabled(true);
			paging.setLabel(url);
			ArrayList<MobaseTrackObject> page = SoundCloudApi.fetchTracksFromNext(RuntimeEnvironment.getApplication(), paging);
			// Only the streamable track comes back.
			assertEquals(1, page.size());
			assertEquals("Away", page.get(0).getTitle());
			// The next link is off the API host, so the fetch disables the item rather than
			// following it.
			assertFalse(paging.isEnabled());
		} finally {
			// Runs in finally so the server stops, and its port is released, even when an
			// assertion fails.
			other.stop(0);
		}
	}

	private SearchView openSearch() {
		// searchItem and searchView are private fields of the activity, reached by reflection;
		// expanding the item opens the search page.
		MenuItemCompat.expandActionView(ReflectionHelpers.getField(main, "searchItem"));
		AppHost.idle(50);
		assertEquals("Search", main.getActionBarTitle());
		return ReflectionHelpers.getField(main, "searchView");
	}

	private ListView searchPlaylists(String q) {
		// Submits the query, then switches the search page to playlists.
		openSearch().setQuery(q, true);
		ListView list = view(R.id.listViewVideo);
		main.findViewById(R.id.button_playlists).performClick();
		AppHost.waitFor("playlists for " + q, () -> rows(list) > 0 && list.getItemAtPosition(0) instanceof UserInfo);
		return list;
	}

	private Fragment top() {
		// The fragment currently in the main container, which changes as pages open and close.
		return main.getSupportFragmentManager().findFragmentById(R.id.rootFragmentMain);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		// Looks up inside the top fragment's view so ids shared between pages resolve on the
		// visible page. The cast is unchecked, so a wrong type fails only where the caller assigns
		// the result.
		return (T) top().getView().findViewById(id);
	}

	/** Shows the list's end and taps the load-more footer below its last row. */
	private static void tapFooter(ListView list) {
		showEnd(list);
		// After showEnd the last laid-out child is the footer.
		AppHost.tap(list.getChildAt(list.getChildCount() - 1));
	}

	/** Brings the last row into view, and the footer under it (which takes no selection). */
	private static void showEnd(ListView list) {
		// getCount includes footers. For example, with 19 rows and one footer the count is 20, so
		// this selects index 18, the last row.
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		// Runs the pending layout so the selected row and the footer become children.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the list settle at its end, as a fling that stops there does. */
	private static void scrollToEnd(ListView list) {
		showEnd(list);
		// mOnScrollListener is the listener the app set on the list, reached by reflection; an
		// idle state is what a fling ending at the bottom would report.
		ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener")
				.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static Adapter rowsAdapter(ListView list) {
		Adapter a = list.getAdapter();
		// Once a footer is added the list wraps its adapter; unwrapping gives the data rows alone.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static int rows(ListView list) {
		// Before the first load sets an adapter there are no rows, so this counts 0.
		return rowsAdapter(list) == null ? 0 : rowsAdapter(list).getCount();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			Object item = rowsAdapter(list).getItem(i);
			// Playlist rows hold UserInfo and every other row is taken as MobaseTrackObject; any
			// other item type fails the cast.
			titles.add(item instanceof UserInfo ? ((UserInfo) item).getTitle() : ((MobaseTrackObject) item).getTitle());
		}
		return titles;
	}
}
