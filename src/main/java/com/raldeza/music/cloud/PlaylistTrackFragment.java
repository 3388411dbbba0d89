/*
 * Loads the tracks of one playlist, held as a UserInfo, into a list that grows page by page.
 * initViews sets viewReady and calls loadTracks, which resets the list and fetches the first page
 * from the playlist's uri. A scroll that stops at the bottom then calls loadMore, which appends
 * the next page through the same paging object. The playlist goes into the saved state and comes
 * back in restoreState before initViews. A broadcast receiver repaints rows or forwards download
 * progress.
 */
package com.raldeza.music.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldeza.music.cloud.adapter.PlaylistTrackAdapter;
import com.raldeza.music.cloud.api.SoundCloudApi;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.ToggleItem;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.object.UserInfo;
import com.raldeza.music.cloud.util.BackgroundTask;
import com.raldeza.music.cloud.util.MediaUtils;

import java.util.ArrayList;

/**
 * Tracks of one playlist, fetched by the playlist's uri. Further pages are added when
 * scrolling stops at the bottom.
 */
public class PlaylistTrackFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;

    private PlaylistTrackAdapter adapter;
    private ArrayList<MobaseTrackObject> tracks;

    private BackgroundTask loadTask;
    private View footerView;
    /**
     * Set at the end of initViews. loadTracks and loadMore do nothing while it is false, since
     * they touch views.
     */
    private boolean viewReady = false;
    /**
     * Starts false and becomes true when a load finishes. loadMore clears it, and
     * onScrollStateChanged needs it true, so no second page is requested while one is pending.
     */
    private boolean loaded = false;
    private TrackManager trackStore;
    /**
     * Created once with the fragment and handed to every fetch, loadTracks included.
     */
    private ToggleItem paging = new ToggleItem();
    private boolean atBottom = false;
    private UserInfo playlist;

    /**
     * The playlist is kept for every fetch. loadTracks reads its uri on the background
     * thread.
     */
    public PlaylistTrackFragment (UserInfo playlist){
        this.playlist = playlist;
    }

    /** The system's, when it recreates the page: the playlist comes back in restoreState. */
    public PlaylistTrackFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable compiles only because UserInfo is Serializable. The key "playlist" must
        // match the one restoreState reads.
        outState.putSerializable("playlist", playlist);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // BaseFragment calls this before initViews, so loadTracks sees the restored playlist.
        // Without a saved bundle it is not called at all.
        playlist = (UserInfo) savedInstanceState.getSerializable("playlist");
    }

    @Override
    protected void initViews(View root) {
        trackStore = new TrackManager(activity);
        adapter = new PlaylistTrackAdapter(activity);

        listView = (ListView) root.findViewById(R.id.listview_music);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // Added before setAdapter, as older Android releases require for a footer. loadTracks
        // takes it off again until the first page is in.
        showFooter();
        listView.setAdapter(adapter);

        emptyText = (TextView) root.findViewById(R.id.txt_noresult);
        emptyText.setText("");

        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        viewReady = true;
        loadTracks();

        registerTrackReceiver();
    }


    /**
     * Cancels any running task, empties the list and hides the footer, then fetches the first page
     * from the playlist's uri while the progress bar shows.
     */
    public void loadTracks() {
        if (viewReady) {
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setText("");

            if (loadTask != null) {
                loadTask.cancel();
            }

            hideFooter();
            tracks = new ArrayList<MobaseTrackObject>();
            adapter.setTracks(tracks);

            loadTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // The fetch replaces tracks. Each returned track whose download state is 3 is
                    // also stored in trackStore.
                    tracks = SoundCloudApi.fetchTracksFromUrl(activity, playlist.getUri(), paging);
                    for (MobaseTrackObject p : tracks) {
                        if (p.getDownloadState() == 3) {
                            trackStore.addTrack(p);
                        }
                    }
                }

                @Override
                protected void onFinished() {
                    super.onFinished();

                    adapter.setTracks(tracks);
                    progressBar.setVisibility(View.GONE);

                    loaded = true;

                    // With no tracks the text reads "No track" and the footer stays off. Otherwise
                    // the footer comes back only while paging is enabled.
                    if (tracks.size() > 0)
                    {
                        emptyText.setText("");

                        // show footer
                        if (paging.isEnabled()) {
                            showFooter();
                        }
                    } else {
                        emptyText.setText("No track");
                    }
                }
            };

            loadTask.start();
        }
    }

    /**
     * Appends the next page from the shared paging state, leaving the rows, progress bar and
     * footer in place while it waits.
     */
    private void loadMore(final ToggleItem pagingItem) {
        if (viewReady) {
            // Cleared here and set again in onFinished, which blocks another request from
            // onScrollStateChanged in the meantime.
            loaded = false;
            emptyText.setText("");

            if (loadTask != null) {
                loadTask.cancel();
            }

            loadTask = new BackgroundTask(activity) {
                ArrayList<MobaseTrackObject> newTracks = new ArrayList<MobaseTrackObject>();

                @Override
                protected void doInBackground() {
                    newTracks = SoundCloudApi.fetchTracksFromNext(activity, paging);

                    for (MobaseTrackObject p : newTracks) {
                        if (p.getDownloadState() == 3) {
                            trackStore.addTrack(p);
                        }
                    }
                }

                @Override
                protected void onFinished() {
                    super.onFinished();

                    adapter.appendTracks(newTracks);
                    loaded = true;

                    // Once a page leaves paging disabled, nothing more will be requested, so the
                    // footer is taken off.
                    if (!paging.isEnabled()) {
                        hideFooter();
                    }
                }
            };

            loadTask.start();
        }
    }

    /**
     * Each call inflates a new footer and overwrites footerView, which is the view hideFooter
     * removes.
     */
    public void showFooter() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.layout_load_more, null, false);
        // Not selectable, so a tap on it reaches no onItemClick as a row past the tracks.
        listView.addFooterView(footerView, null, false);
    }

    public void hideFooter () {
        listView.removeFooterView(footerView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_main_fragment;
    }

    /**
     * Lists of 150 or fewer play whole from the tapped row. A longer list is cut to 51 tracks and
     * played from index 0. With 180 tracks, tapping 40 plays 40 to 90 in order. Tapping 150, which
     * is at least 180 − 50, plays 150 back down to 100.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<MobaseTrackObject> playingList = new ArrayList<MobaseTrackObject>();
        int totalCount = adapter.getTracks().size();
        if(totalCount > 150 ){
            if(position >= (totalCount - 50)) {
                for (int i = position; i >= (position - 50); i--) {
                    playingList.add(adapter.getTracks().get(i));
                }
                position = 0;
            }
            else{
                if(position <= (totalCount - 50)){
                    for(int i = position; i <= (position + 50) ; i++){
                        playingList.add(adapter.getTracks().get(i));
                    }
                    position = 0;
                }
            }
        }else{
            playingList = adapter.getTracks();
        }
        MediaUtils.playTracks(activity, position, playingList);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // atBottom is true when the last row, footer included, is on screen. For example, first 90
        // plus count 10 equals a total of 100.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page loads only after scrolling stops at the bottom with paging enabled and no load
        // pending.
        if (atBottom && scrollState == SCROLL_STATE_IDLE && paging.isEnabled() && loaded) {
            loadMore(paging);
        }
    }

    //------------------------------------------------
    // BROADCAST NOTIFY

    private void registerTrackReceiver (){
        // Listens on the host activity for actions about the playing track and file saving.
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("a.intent.track.current.play");
        filter.addAction("a.intent.startfile.saver");
        filter.addAction("intent.percent.update");
        filter.addAction("intent.savefile.success");
        getActivity().registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Two actions only repaint rows. "intent.percent.update" passes its "percent" extra, 0
            // if missing, to the adapter, and a save success sets progress back to 0 before
            // repainting.
            String intentAction = intent.getAction();
            if (intentAction.equals("a.intent.track.current.play")) {
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }else if (intentAction.equals("a.intent.startfile.saver")) {
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }else if (intentAction.equals("intent.percent.update")) {
                int percent = 0;
                if(adapter != null) {
                    percent = intent.getIntExtra("percent", 0);
                    adapter.setDownloadProgress(percent);
                }
            }else if(intentAction.equals("intent.savefile.success")) {
                if(adapter != null) {
                    adapter.setDownloadProgress(0);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The catch covers the IllegalArgumentException that unregisterReceiver throws when the
        // receiver was never registered, as when initViews never ran.
        try {
            getActivity().unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
