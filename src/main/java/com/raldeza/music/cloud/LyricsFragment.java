/*
 * Runs a lyrics search screen. A query from the keyboard action or the search button runs
 * LyricSearch on a new thread. A chosen result's track id is then fetched over HTTP by a
 * LyricsTask on another thread. Both threads report back through handler with codes 11 and 12, so
 * the views are only touched on the handler's thread. viewState records the screen shown: 0 is the
 * empty search box, 1 the results list and 2 the lyric text. handleBackPress and two broadcast
 * actions step it back. initViews must have run first, and viewReady makes showLyric and
 * showSearchResults do nothing until it has.
 */
package com.raldeza.music.cloud;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldeza.music.cloud.adapter.LyricsAdapter;
import com.raldeza.music.cloud.object.Lyric;
import com.raldeza.music.cloud.util.HttpClient;
import com.raldeza.music.cloud.util.LyricConstants;
import com.raldeza.music.cloud.util.LyricSearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LyricsFragment extends BaseFragment implements View.OnClickListener {

    public static String TAG = "MainActivity";

    private LinearLayout lyricsContainer;

    private LinearLayout searchBox;

    private EditText searchInput;

    private TextView lyricsText, songTitleText, infoText;

    private RelativeLayout lyricTextLayout, resultsLayout, searchButton;

    private ListView resultsList;

    private ProgressBar loadingBar;

    private Context context;

    /**
     * Written by LyricsTask on the fetch thread just before it posts message 12, and read by
     * showLyric when that message is handled.
     */
    String lyric;

    /**
     * Replaced as a whole by the search thread when its search is still the latest. The item click
     * indexes it by row position, so it must be the same list the adapter was last given.
     */
    public List<Lyric> lyricResults;

    String searchHint = "";

    String searchText = "";

    public LyricsAdapter resultsAdapter;

    // 11: search results are ready, 12: lyric text is ready
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int task = data.getInt("message1");
            if (task == 11) {
                showSearchResults();
            } else if (task == 12 && fetchTask != null) {
                showLyric();
            }
        }
    };
    Thread fetchThread;

    volatile Thread searchThread;

    LyricsTask fetchTask;

    private boolean viewReady = false;

    /**
     * Called from the search and fetch threads. The code goes under the key "message1", which
     * handleMessage reads back, and the handler runs it on the looper of the thread that built the
     * fragment.
     */
    public void sendMessage(int value) {
        Message message = new Message();
        Bundle data = new Bundle();
        data.putInt("message1", value);
        message.setData(data);
        handler.sendMessage(message);
    }

    @Override
    protected void initViews(View rootContainer) {
        // Kept for the adapter and for LyricSearch, which the search thread calls with it.
        context = getActivity();
        lyricsContainer = (LinearLayout) rootContainer
                .findViewById(R.id.layout_lyrics);
        searchBox = (LinearLayout) rootContainer
                .findViewById(R.id.layout_search_box);
        searchInput = (EditText) rootContainer
                .findViewById(R.id.edittext_search_lyric);
        lyricsText = (TextView) rootContainer.findViewById(R.id.tv_lyrics);
        songTitleText = (TextView) rootContainer
                .findViewById(R.id.tv_song_lyric);
        infoText = (TextView) rootContainer.findViewById(R.id.tv_info_lyrics);
        lyricTextLayout = (RelativeLayout) rootContainer
                .findViewById(R.id.relay_textview_lyric);
        resultsLayout = (RelativeLayout) rootContainer
                .findViewById(R.id.relay_listview_lyric);
        searchButton = (RelativeLayout) rootContainer
                .findViewById(R.id.img_search_lyric);
        loadingBar = (ProgressBar) rootContainer
                .findViewById(R.id.pro_load_lyric);

        // The lyric panel stays hidden until a lyric or the no-result message is shown in it.
        lyricTextLayout.setVisibility(View.GONE);

        searchButton.setOnClickListener(this);
        resultsList = (ListView) rootContainer
                .findViewById(R.id.listview_lyrics);
        // Starts empty. Later searchLyrics and showSearchResults hand the adapter other list
        // instances through setLyrics.
        lyricResults = new ArrayList<Lyric>();
        resultsAdapter = new LyricsAdapter(
                context, lyricResults);
        resultsList.setAdapter(resultsAdapter);
        searchInput.setHint(searchHint);
        // Needed by the editor action, onClick and the reset paths to hide the keyboard.
        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses getActivity(), so it only works while the fragment is attached.
        registerResetReceiver();
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {

                // A blank query is ignored, but the method still returns true, so the editor
                // action is consumed either way.
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    searchLyrics(searchInput.getText()
                            .toString());
                    // The query is shown as the hint while the typed text stays in the box.
                    searchInput.setHint(searchInput.getText()
                            .toString());
                    lyricsText.setText("");
                    loadingBar.setVisibility(View.VISIBLE);
                    songTitleText.setText("");
                    lyricTextLayout.setVisibility(View.GONE);
                    inputMethodManager.hideSoftInputFromWindow(
                            searchInput.getWindowToken(), 0);
                }
                return true;
            }
        });
        // Set last, so a handler message that arrives before the views are bound shows nothing.
        viewReady = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_lyrics_fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_search_lyric:
                // Same steps as the editor action, but this path also makes lyricsContainer and
                // the results layout visible.
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    loadingBar.setVisibility(View.VISIBLE);
                    songTitleText.setText("");
                    lyricsText.setText("");
                    lyricTextLayout.setVisibility(View.GONE);
                    inputMethodManager.hideSoftInputFromWindow(searchInput
                            .getWindowToken(), 0);
                    searchLyrics(searchInput.getText().toString());
                    searchInput.setHint(searchInput.getText().toString());
                    lyricsContainer.setVisibility(View.VISIBLE);
                    resultsLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs one search for query and shows the outcome through message 11 and showSearchResults.
     */
    public void searchLyrics(final String query) {
        // Cancelling here stops an older lyric fetch from writing its text or posting message 12.
        if (this.fetchTask != null) {
            this.fetchTask.cancel(true);
            this.fetchTask = null;
        }
        // The list on screen is cleared at once. lyricResults itself keeps the old results until
        // the new search returns.
        resultsAdapter.setLyrics(new ArrayList<Lyric>());
        // The search thread cannot be cancelled. If searches overlap, only the latest one sets
        // lyricResults.
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Lyric> found = LyricSearch.searchLyrics(context, query);
                if (Thread.currentThread() == searchThread) {
                    lyricResults = found;
                    sendMessage(11);
                }
            }
        });
        searchThread.start();
    }

    /**
     * Set in showSearchResults, in the result click, in handleBackPress and by the reset broadcasts.
     */
    public int viewState = 0;

    public int getViewState() {
        return viewState;
    }

    /**
     * At most one task is left uncancelled, because the previous one is cancelled before it is
     * replaced. Each fetch gets its own thread, and fetchThread keeps only the latest.
     */
    public void fetchLyric(String trackId) {
        if (this.fetchTask != null) {
            this.fetchTask.cancel(true);
            this.fetchTask = null;
        }
        this.fetchTask = new LyricsTask(trackId);
        this.fetchThread = new Thread(fetchTask);
        this.fetchThread.start();
    }

    /**
     * Shows the lyric panel with songTitle and artistAndAlbum, which the result click set, and
     * lyric, which the task wrote.
     */
    public void showLyric() {
        if (viewReady) {
            lyricTextLayout.setVisibility(View.VISIBLE);
            // If the animation fails to load, the error is printed and the text is still filled in
            // below.
            try {
                Animation animation = AnimationUtils.loadAnimation(
                        getActivity(),
                        R.anim.animation_in_right_to_left);
                // Overrides whatever duration the animation resource sets.
                animation.setDuration(500);
                lyricTextLayout.setAnimation(animation);
                lyricTextLayout.animate();
                animation.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            songTitleText.setText(songTitle);
            // Example: singer "A" and album "B" give "A on Album B" plus a newline.
            infoText.setText(artistAndAlbum + "\n");
            lyricsText.setText("\n" + lyric);
            loadingBar.setVisibility(View.GONE);
        }
    }

    String songTitle = "";

    String artistAndAlbum = "";

    /**
     * Handles message 11. viewState becomes 1 in both branches, including when nothing was found.
     */
    public void showSearchResults() {
        if (viewReady) {
            loadingBar.setVisibility(View.GONE);
            viewState = 1;
            // With no results, the lyric panel is reused to show a centred message instead of the
            // list.
            if (lyricResults.size() == 0) {
                lyricTextLayout.setVisibility(View.VISIBLE);
                try {
                    Animation animation = AnimationUtils.loadAnimation(
                            getActivity(),
                            R.anim.animation_in_right_to_left);
                    animation.setDuration(500);
                    lyricTextLayout.setAnimation(animation);
                    lyricTextLayout.animate();
                    animation.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                songTitleText.setText("No result please try with other name");
                songTitleText.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                infoText.setText("");
                lyricsText.setText("");
            } else {
                lyricTextLayout.setVisibility(View.GONE);
                resultsLayout.setVisibility(View.VISIBLE);
                try {
                    Animation animation = AnimationUtils.loadAnimation(
                            getActivity(),
                            R.anim.animation_in_right_to_left);
                    animation.setDuration(500);
                    resultsLayout.setAnimation(animation);
                    resultsLayout.animate();
                    animation.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The adapter is given the same list that the click handler indexes, so row
                // positions match.
                resultsAdapter.setLyrics(lyricResults);
                // Set again on every result set. Each call replaces the previous listener.
                resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Guards against a click on an empty list.
                        if (lyricResults.size() > 0) {
                            fetchLyric(lyricResults.get(position)
                                    .getTrackId());
                            viewState = 2;
                            hideSearchResults();
                            songTitle = lyricResults
                                    .get(position).getSongName();
                            // Example: singer "A" and album "B" give "A on Album B".
                            artistAndAlbum = lyricResults
                                    .get(position).getSinger()
                                    + " on Album "
                                    + lyricResults.get(position)
                                            .getAlbumName();
                            // The chosen song's title replaces the query as the hint.
                            searchInput.setHint(songTitle);
                        }
                    }
                });
            }
        }
    }

    /**
     * Slides the list out and shows the loading bar, which stays until showLyric hides it.
     */
    public void hideSearchResults() {
        resultsLayout.setVisibility(View.GONE);
        try {
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.animation_out_right_to_left);
            animation.setDuration(500);
            resultsLayout.setAnimation(animation);
            resultsLayout.animate();
            animation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on fetchThread to load one track's lyric. cancel only sets a flag that run checks at
     * the end.
     */
    private class LyricsTask implements Runnable {

        private boolean cancelled = false;

        String trackId = "";

        public LyricsTask(String trackId) {
            this.trackId = trackId;
        }

        /**
         * The argument is stored as given. Every call in this class passes true.
         */
        public void cancel(boolean canceled) {
            cancelled = canceled;
        }

        @Override
        public void run() {
            // The track id is appended directly to detailUrl to form the request URL.
            String result = new HttpClient().get(LyricConstants.detailUrl
                    + trackId);
            // GET RESULT: a failed request or body leaves it empty, not the last track's lyric
            String text = "";
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    // getString throws JSONException when the key is absent, and text then stays
                    // empty.
                    text = json.getString("lyric");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // cancelled is checked only after the request finishes. A cancelled task still runs
            // the request, but writes no lyric.
            if (!cancelled) {
                // The field is written before the message is posted, so showLyric reads this value
                // when it handles message 12.
                lyric = text;
                sendMessage(12);
            }
        }
    }
    
    private InputMethodManager inputMethodManager;

    /**
     * Registered in initViews and unregistered in onDestroy. The action strings are matched
     * exactly.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions reset the screen to an empty search box and drop any pending fetch.
            if ("a.intent.update.content.view".equals(action)) {
                if (fetchTask != null) {
                    fetchTask.cancel(true);
                    fetchTask = null;
                }
                searchBox.setVisibility(View.VISIBLE);
                lyricsText.setText("");
                infoText.setText("");
                searchInput.setText("");
                searchInput.setHint("Search lyric for track here");
                searchInput.clearFocus();
                loadingBar.setVisibility(View.GONE);
                songTitleText.setText("");
                lyricTextLayout.setVisibility(View.VISIBLE);
                resultsLayout.setVisibility(View.GONE);
                // Back at state 0, the next handleBackPress returns true.
                viewState = 0;
                inputMethodManager
                        .hideSoftInputFromWindow(
                                searchInput.getWindowToken(),
                                0);
            } else if ("a.intent.reload.content.fragment"
                    .equals(action)) {
                if (fetchTask != null) {
                    fetchTask.cancel(true);
                    fetchTask = null;
                }
                searchBox.setVisibility(View.VISIBLE);
                lyricsText.setText("");
                infoText.setText("");
                searchInput.setText("");
                searchInput.setHint("Search lyric for track here");
                searchInput.clearFocus();
                loadingBar.setVisibility(View.GONE);
                songTitleText.setText("");
                lyricTextLayout.setVisibility(View.VISIBLE);
                resultsLayout.setVisibility(View.GONE);
                viewState = 0;
                inputMethodManager
                        .hideSoftInputFromWindow(
                                searchInput.getWindowToken(),
                                0);
            }
        }
    };

    /**
     * Registers on the activity for the two reset actions that the receiver handles.
     */
    private void registerResetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("a.intent.update.content.view");
        filter.addAction("a.intent.reload.content.fragment");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch prints it so that super.onDestroy still runs.
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    // Steps back one view state; returns true when there is nothing left to go back from
    public boolean handleBackPress() {
        // State 2 to 1: the lyric panel slides out and the results list slides back in.
        if (this.viewState == 2) {
            lyricTextLayout.setVisibility(View.GONE);
            resultsLayout.setVisibility(View.VISIBLE);
            try {
                // Start lyrics animation
                Animation animation = AnimationUtils.loadAnimation(
                        getActivity(),
                        R.anim.animation_out_left_to_right);
                animation.setDuration(500);
                lyricTextLayout.setAnimation(animation);
                lyricTextLayout.animate();
                animation.start();

                // Start results animation
                Animation animation2 = AnimationUtils.loadAnimation(
                        getActivity(),
                        R.anim.animation_in_left_to_right);
                animation2.setDuration(500);
                resultsLayout.setAnimation(animation2);
                resultsLayout.animate();
                animation2.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.viewState = 1;
        } else if (this.viewState == 1) {
            if (this.fetchTask != null) {
                this.fetchTask.cancel(true);
                this.fetchTask = null;
            }
            searchBox.setVisibility(View.VISIBLE);
            lyricsText.setText("");
            infoText.setText("");
            searchInput.setText("");
            searchInput.setHint("Search lyric for track here");
            searchInput.clearFocus();
            loadingBar.setVisibility(View.GONE);
            songTitleText.setText("");
            lyricTextLayout.setVisibility(View.VISIBLE);
            resultsLayout.setVisibility(View.GONE);

            Animation animation = AnimationUtils.loadAnimation(
                    getActivity(),
                    R.anim.animation_out_left_to_right);
            animation.setDuration(500);
            resultsLayout.setAnimation(animation);
            resultsLayout.animate();
            animation.start();
            inputMethodManager.hideSoftInputFromWindow(
                    searchInput.getWindowToken(),
                    0);
            this.viewState = 0;
        } else {
            // At state 0 there is nothing to step back from, and true lets the caller handle the
            // back press.
            return true;
        }
        return false;
    }
}
