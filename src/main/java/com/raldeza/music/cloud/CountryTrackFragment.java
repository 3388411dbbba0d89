/*
 * Shows the tracks of one genre, "country" by default, in a list that grows as the user scrolls.
 * initViews builds the views, sets viewReady and calls loadCategory, which resets the list and
 * fetches the first page. When scrolling stops at the bottom, onScrollStateChanged calls loadMore,
 * which appends the next page through the same paging object. The loaded flag keeps scrolling from
 * requesting a page while one is pending, and a broadcast receiver repaints rows or passes
 * download progress to the adapter.
 */
package com.raldeza.music.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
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
import com.raldeza.music.cloud.util.AppSettings;
import com.raldeza.music.cloud.util.BackgroundTask;
import com.raldeza.music.cloud.util.MediaUtils;

import java.util.ArrayList;

public class CountryTrackFragment extends BaseFragment implements  AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private PlaylistTrackAdapter adapter;
    private ArrayList<MobaseTrackObject> tracks;
    private BackgroundTask loadTask;
    private View footerView;
    /**
     * Set at the end of initViews. Until then loadCategory only stores the genre and loadMore does
     * nothing, because the views they touch are not built yet.
     */
    private boolean viewReady = false;
    /**
     * Starts false and becomes true when a load finishes. loadMore clears it at its start, so
     * onScrollStateChanged, which needs it true, requests nothing during the first load or while a
     * page is pending.
     */
    private boolean loaded = false;
    private String category = "country";
    /**
     * Handed to every fetch. loadCategory replaces it so a new genre starts fresh, and its
     * isEnabled decides whether the footer shows and whether more pages are requested.
     */
    private ToggleItem paging = new ToggleItem();
    private boolean atBottom = false;
    private TrackManager trackStore;
    private AppSettings settings;


    @Override
    protected void initViews(View root) {
        trackStore = new TrackManager(activity);
        adapter = new PlaylistTrackAdapter(activity);
        settings = new AppSettings(activity);

        listView = (ListView) root.findViewById(R.id.listview_music);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // The footer is added before setAdapter, which older Android releases require for
        // addFooterView. loadCategory removes it again until its first page is in.
        showFooter();
        listView.setAdapter(adapter);

        emptyText = (TextView) root.findViewById(R.id.txt_noresult);
        emptyText.setText("");

        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        viewReady = true;
        loadCategory(category);

        registerTrackReceiver();
    }


    /**
     * Public, so the genre can be switched from outside. It cancels any running task, empties the
     * list and hides the footer while the progress bar shows.
     */
    public void loadCategory(String category) {
        this.category = category;
        paging = new ToggleItem();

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
                    // Fetches only when getNetworkType is nonzero. Otherwise tracks stays the
                    // empty list set above, and onFinished shows "No track".
                    if (settings.getNetworkType() != 0) {
                        tracks = SoundCloudApi.fetchTracksByGenre(activity, category, paging);

                        // Each fetched track whose download state is 3 is also added to
                        // trackStore.
                        for (MobaseTrackObject p : tracks) {
                            if (p.getDownloadState() == 3) {
                                trackStore.addTrack(p);
                            }
                        }
                    }
                }

                @Override
                protected void onFinished() {
                    super.onFinished();

                    adapter.setTracks(tracks);
                    progressBar.setVisibility(View.GONE);

                    loaded = true;

                    // An empty first page shows "No track" and leaves the footer hidden. A
                    // non-empty one brings the footer back only while paging is enabled.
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
     * Fetches the page after those shown, using the shared paging state. Unlike loadCategory, it
     * leaves the rows, progress bar and footer as they are while it waits.
     */
    private void loadMore(final ToggleItem pagingItem) {

        if (viewReady) {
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

                    // The adapter holds the same list as tracks, so appending once there adds
                    // the page to both. Replacing instead of appending would drop the earlier pages.
                    adapter.appendTracks(newTracks);
                    loaded = true;

                    // When this page leaves paging disabled, no further page will be requested, so
                    // the footer is removed.
                    if (!paging.isEnabled()) {
                        hideFooter();
                    }
                }
            };

            loadTask.start();
        }
    }

    public void showFooter() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.layout_load_more, null, false);
        // Not selectable, so a tap on it reaches no onItemClick as a row past the tracks.
        listView.addFooterView(footerView, null, false);
    }

    public void hideFooter() {
        listView.removeFooterView(footerView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_main_fragment;
    }

    /**
     * Up to 150 tracks play whole from the tapped row. Longer lists are cut to 51 tracks with
     * playback at index 0. With 200 tracks, a tap at 20 plays 20 through 70 in order. A tap at
     * 170, which is at least 200 − 50, plays 170 down to 120.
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
        // Example: first 40 and count 10 out of a total of 50 gives 40 + 10 = 50, which counts as
        // the bottom, footer row included.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page is requested only when scrolling has stopped at the bottom, paging is
        // enabled and no page load is pending.
        if (atBottom && scrollState == SCROLL_STATE_IDLE && paging.isEnabled() && loaded) {
            loadMore(paging);
        }
    }

    //------------------------------------------------
    // BROADCAST NOTIFY

    private void registerTrackReceiver (){
        // The four actions concern the playing track and file saving. The receiver is registered
        // on the host activity, so onDestroy must unregister it.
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
            // Playing-track and save-start actions only repaint rows. A percent update hands its
            // "percent" extra, 0 when absent, to the adapter, and a save success resets progress
            // to 0 and repaints.
            String intentAction = intent.getAction();
            if (intentAction.equals("a.intent.track.current.play")) {
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }else if (intentAction.equals("a.intent.startfile.saver")) {
                if(adapter != null) {
                    Log.e("MainFragment","onReceive ----> INTENT_LOAD_STATUS_SAVE_FILE: ");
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
        // unregisterReceiver throws when the receiver was never registered, as when initViews
        // never ran. The catch keeps that from crashing the destroy.
        try {
            getActivity().unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
