/*
 * Checks the lyrics page of the expanded player through its search box, result list and lyric
 * view. setUp starts the app and plays the first track of the main list. It then opens the panel,
 * moves the pager to item 2 and keeps the LyricsFragment, the search field and the result list.
 * The helpers search, wait for a given number of laid-out result rows, and read texts and
 * visibility by view id. The tests step through back presses, skips and broadcasts to check which
 * view state the page returns to.
 */
package com.raldeza.music.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldeza.music.cloud.object.Lyric;
import com.raldeza.music.cloud.widget.MobaseSlidingUpPanelLayout.PanelState;
import com.raldeza.music.cloud.widget.MobaseSlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** The player's third page: lyric search, results, one lyric and back. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
	private MobaseMainActivity main;
	private LyricsFragment page;
	private EditText input;
	private ListView results;

	@Before
	public void setUp() {
		AppHost.prepare();
		main = AppHost.start().get();
		ListView list = (ListView) main.findViewById(R.id.rootFragmentMain).findViewById(R.id.listview_music);
		// The row is clicked with its adapter id, and the header tap waits until the player
		// reports playing.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.waitFor("the first track to play", () -> AppHost.player.isPlaying());
		AppHost.tap(main.findViewById(R.id.layout_sliding_heder));
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		AppHost.idle(50);
		// The page is found by type among the fragment manager's fragments; if none matches, page
		// stays null.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof LyricsFragment)
				page = (LyricsFragment) f;
		input = (EditText) main.findViewById(R.id.edittext_search_lyric);
		results = (ListView) main.findViewById(R.id.listview_lyrics);
	}

	private void searchWithButton(String text) {
		input.setText(text);
		// Searches through the magnifier button, where the first test uses the keyboard's search
		// action.
		main.findViewById(R.id.img_search_lyric).performClick();
	}

	private void waitForRows(int n) {
		AppHost.waitFor(n + " lyric rows", () -> {
			// The list is laid out at 320 by 900 on every poll so child views exist; both the
			// adapter count and the laid-out child count must equal n, so n rows must fit in 900
			// pixels.
			results.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
			results.layout(0, 0, 320, 900);
			return results.getAdapter().getCount() == n && results.getChildCount() == n;
		});
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String row(int i) {
		View r = results.getChildAt(i);
		// Joins song name, singer line and snippet with "|" so one assertion checks a whole row.
		return ((TextView) r.findViewById(R.id.tv_song_name)).getText() + "|" + ((TextView) r.findViewById(R.id.tv_singer)).getText()
				+ "|" + ((TextView) r.findViewById(R.id.tv_snippet)).getText();
	}

	private boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private PanelState panel() {
		return ((MobaseSlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState();
	}

	@Test
	public void searchShowsResultsThenLyricAndBackStepsToEmptyBox() {
		input.setText("neon");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForRows(1);
		assertEquals("Neon Summer|Lila Park on Bright Side|We were loud in the neon summer", row(0));
		// The adapter item is a Lyric carrying the song name shown in the row.
		assertEquals("Neon Summer", ((Lyric) results.getItemAtPosition(0)).getSongName());

		// Opening a result swaps the result list for the lyric view, which fills once the lyric
		// text arrives.
		results.performItemClick(results.getChildAt(0), 0, 0);
		AppHost.waitFor("the lyric", () -> text(R.id.tv_lyrics).contains("Dancing on the roof of a borrowed car"));
		assertEquals("Neon Summer", text(R.id.tv_song_lyric));
		assertEquals("Lila Park on Album Bright Side", text(R.id.tv_info_lyrics).trim());
		assertTrue(shown(R.id.relay_textview_lyric));
		assertFalse(shown(R.id.relay_listview_lyric));

		main.onBackPressed(); // 2 -> 1: the results again
		assertFalse(shown(R.id.relay_textview_lyric));
		assertTrue(shown(R.id.relay_listview_lyric));
		// Back inside the page steps the page's own state and leaves the panel expanded.
		assertEquals(PanelState.EXPANDED, panel());

		main.findViewById(R.id.btn_back_header).performClick(); // 1 -> 0: an empty box
		assertEquals("", input.getText().toString());
		assertEquals("Search lyric for track here", input.getHint().toString());
		assertFalse(shown(R.id.relay_listview_lyric));
		assertEquals(PanelState.EXPANDED, panel());

		main.onBackPressed(); // nothing left on the page: the panel goes down
		AppHost.idle(50);
		assertEquals(PanelState.COLLAPSED, panel());
	}

	@Test
	public void emptyTextDoesNothingAndNoResultOrFailedRequestSaySo() throws Exception {
		// An empty query shows no progress and leaves view state 0.
		searchWithButton("");
		assertFalse(shown(R.id.pro_load_lyric));
		assertEquals(0, page.getViewState());

		searchWithButton("xylophone");
		// A query with no match reports it in the lyric title view, shown in place of the list.
		AppHost.waitFor("the no-result text", () -> text(R.id.tv_song_lyric).equals("No result please try with other name"));
		assertTrue(shown(R.id.relay_textview_lyric));

		int closed;
		// Binding port 0 yields a free port, and the socket closes at the end of the try, so
		// nothing listens there and it serves as an unreachable proxy.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// A six-result search with one lyric opened first, so the later failed fetch is checked
		// against a lyric already shown.
		searchWithButton("the");
		waitForRows(6);
		results.performItemClick(results.getChildAt(0), 0, 0);
		AppHost.waitFor("the first lyric", () -> text(R.id.tv_lyrics).trim().length() > 0);
		main.onBackPressed();
		waitForRows(6);
		// Read before requests are made to fail, for the wait below.
		String second = ((Lyric) results.getItemAtPosition(1)).getSongName();
		System.setProperty("http.proxyHost", "127.0.0.1"); // the lyric host cannot be reached
		System.setProperty("http.proxyPort", String.valueOf(closed));
		try {
			// a lyric that fails to come shows none, not the one opened before
			results.performItemClick(results.getChildAt(1), 1, 1);
			// The title switches to the tapped result and the progress view hides, even though the
			// fetch fails.
			AppHost.waitFor("the second title", () -> text(R.id.tv_song_lyric).equals(second) && !shown(R.id.pro_load_lyric));
			assertEquals("", text(R.id.tv_lyrics).trim());

			// The new search clears the old title at once, before its own failed request shows the
			// no-result text with an empty list.
			searchWithButton("neon");
			assertEquals("", text(R.id.tv_song_lyric));
			AppHost.waitFor("the no-result text", () -> text(R.id.tv_song_lyric).equals("No result please try with other name"));
			assertEquals(0, results.getAdapter().getCount());
		} finally {
			// Clearing both properties in finally keeps the proxy from reaching later tests.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void newTrackOrReloadedPagesResetToSearchBox() {
		searchWithButton("harbor");
		waitForRows(1);
		results.performItemClick(results.getChildAt(0), 0, 0);
		AppHost.waitFor("the lyric", () -> text(R.id.tv_lyrics).contains("Harbor lights will guide me here"));

		// Skipping to the next track resets an opened lyric: the box, the lyric and the title all
		// go empty and the list hides.
		main.findViewById(R.id.btn_next).performClick();
		AppHost.waitFor("the next track", () -> AppHost.player.getCurrentIndex() == 1 && AppHost.player.isPlaying());
		AppHost.idle(50);
		assertEquals("", input.getText().toString());
		assertEquals("", text(R.id.tv_lyrics) + text(R.id.tv_song_lyric));
		assertFalse(shown(R.id.relay_listview_lyric));
		// With the page already at state 0, back collapses the panel.
		main.onBackPressed();
		AppHost.idle(50);
		assertEquals(PanelState.COLLAPSED, panel());

		searchWithButton("waltz");
		waitForRows(1);
		// The reload broadcast, sent while results show, returns the page to state 0 with an empty
		// box.
		main.sendBroadcast(new Intent("a.intent.reload.content.fragment"));
		AppHost.idle(50);
		assertEquals("", input.getText().toString());
		assertFalse(shown(R.id.relay_listview_lyric));
		assertEquals(0, page.getViewState());
	}

	@Test
	public void lyricFetchCancelledByNewSearchDoesNotReplaceNewResults() throws Exception {
		searchWithButton("the");
		waitForRows(6);
		// Row 0's lyric fetch starts, and a new search begins before it ends.
		results.performItemClick(results.getChildAt(0), 0, 0);
		searchWithButton("harbor");
		// The join waits up to ten seconds for the old fetch to finish, so the checks below prove
		// its result was dropped: one new row shows, the lyric view stays hidden and empty, and
		// the state is 1.
		page.fetchThread.join(10000);
		waitForRows(1);
		AppHost.idle(50);
		assertEquals("Harbor Lights|Sam Oduya on Saltwater|Harbor lights will guide me here", row(0));
		assertTrue(shown(R.id.relay_listview_lyric));
		assertFalse(shown(R.id.relay_textview_lyric));
		assertEquals("", text(R.id.tv_lyrics) + text(R.id.tv_song_lyric));
		assertEquals(1, page.getViewState());
	}
}
