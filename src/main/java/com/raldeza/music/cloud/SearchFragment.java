/*
 * Searches for tracks or playlists, the type picked in a segmented radio group, and shows the
 * results in one list that grows as the user scrolls. search cancels any running task, hides the
 * footer and fetches the first page for the selected type. onFinished points the list at that
 * type's adapter and brings the footer back while paging is enabled. When scrolling stops at the
 * bottom, loadMoreResults appends the next page through that type's own paging state, and the
 * searched flag stops scrolling from requesting while one runs. Tapping a playlist opens a
 * PlaylistTrackFragment that handleBack closes, and tapping a track starts playback.
 */
package com.raldeza.music.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raldeza.music.cloud.adapter.PlaylistAdapter2;
import com.raldeza.music.cloud.adapter.PlaylistTrackAdapter;
import com.raldeza.music.cloud.api.SoundCloudApi;
import com.raldeza.music.cloud.util.BackgroundTask;
import com.raldeza.music.cloud.util.LyricConstants;
import com.raldeza.music.cloud.util.MediaUtils;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.ToggleItem;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.object.UserInfo;
import com.raldeza.music.cloud.widget.SegmentedRadioGroup;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment  implements AbsListView.OnScrollListener,  AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    private SegmentedRadioGroup typeGroup;
    private ListView listView;
    private PlaylistTrackAdapter trackAdapter;
    private PlaylistAdapter2 playlistAdapter;
    private ArrayList<MobaseTrackObject> tracks;
    private ArrayList<UserInfo> playlists;
    private InputMethodManager inputManager;
    private TrackManager trackStore;

    private View loadingView;
    private TextView emptyText;

    /**
     * The one task field shared by search and loadMoreResults, so each cancels whatever the other
     * left running before starting its own.
     */
    private BackgroundTask searchTask = null;

    /**
     * Last keyword passed to search. onCheckedChanged reruns it, loadMoreResults pages it, and
     * clearQuery empties it.
     */
    private String query = "";
    private LyricConstants.ListType searchType = LyricConstants.ListType.Song;
    /**
     * Id of the type button last read by updateSearchType. onCheckedChanged compares against it,
     * and initViews checks that button on a newly built group.
     */
    private int checkedId = R.id.button_track;
    /**
     * False from the start of a search or page until its onFinished. onScrollStateChanged requires
     * it true, so no further page is requested in the meantime.
     */
    private boolean searched = false;
    private boolean atBottom = false;

    private FragmentHelper navigator;
    private PlaylistTrackFragment playlistFragment;

    //------------------------------------------------
    // BROADCAST NOTIFY

    private void registerTrackReceiver (){
        IntentFilter filter = new IntentFilter();
        filter.addAction("a.intent.track.current.play");
        filter.addAction("a.intent.startfile.saver");
        filter.addAction("intent.percent.update");
        filter.addAction("intent.savefile.success");
        // Registered on the host activity with the same four actions as the track lists. onDestroy
        // unregisters it.
        activity.registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Only trackAdapter is updated. Playing and save-start actions repaint it, a progress
            // update passes the "percent" extra (0 if absent), and a save success resets progress
            // to 0 and repaints.
            if (intentAction.equals("a.intent.track.current.play")) {
                if(trackAdapter != null)
                    trackAdapter.notifyDataSetChanged();
            }else if (intentAction.equals("a.intent.startfile.saver")) {
                if(trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
            }else if (intentAction.equals("intent.percent.update")) {
                int percent = 0;
                if(trackAdapter != null) {
                    percent = intent.getIntExtra("percent", 0);
                    trackAdapter.setDownloadProgress(percent);
                }
            }else if(intentAction.equals("intent.savefile.success")) {
                if(trackAdapter != null) {
                    trackAdapter.setDownloadProgress(0);
                    trackAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * tracks and playlists are fragment fields, so when the view is rebuilt the new adapters
     * receive the earlier results. On first creation both are still null.
     */
    @Override
    protected void initViews(View root) {
        trackStore = new TrackManager(activity);
        navigator = new FragmentHelper(getActivity(), R.id.rootFragmentMain);
        inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        loadingView = root.findViewById(R.id.layoutLoading);
        emptyText = (TextView) root.findViewById(R.id.tvNoVideo);
        emptyText.setText("Search on Youtube");

        typeGroup = (SegmentedRadioGroup) root.findViewById(R.id.radioGroup);
        typeGroup.setOnCheckedChangeListener(this);
        // The listener is set first, so check may call onCheckedChanged. Because the id is already
        // in checkedId, that call reruns nothing.
        typeGroup.check(checkedId);

        listView = (ListView) root.findViewById(R.id.listViewVideo);

        trackAdapter = new PlaylistTrackAdapter(activity);
        trackAdapter.setTracks(tracks);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // The footer of an earlier view went with it; this new list has none yet.
        footerShown = false;
        showFooter();

        playlistAdapter = new PlaylistAdapter2(activity);
        playlistAdapter.setPlaylists(playlists);

        updateSearchType();
        if (searchType == LyricConstants.ListType.Playlists){
            listView.setAdapter(playlistAdapter);
        }else{
            listView.setAdapter(trackAdapter);
        }
        registerTrackReceiver();
    }

    /**
     * Guards showFooter and hideFooter so the footer is added only when absent and removed only
     * when present.
     */
    private boolean footerShown = false;
    /**
     * Each result type has its own paging state, handed to its first-page search and to every
     * next-page fetch of that type.
     */
    private ToggleItem trackPaging = new ToggleItem();
    private ToggleItem playlistPaging = new ToggleItem();

    public void showFooter() {
        if (!footerShown) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.layout_load_more, null, false);
            // Not selectable, so a tap on it reaches no onItemClick as a row past the tracks.
            listView.addFooterView(footerView, null, false);
            footerShown = true;
        }
    }

    public void hideFooter() {
        if (footerShown) {
            listView.removeFooterView(footerView);
            footerShown = false;
        }
    }

    private View footerView;

    /**
     * A blank keyword still cancels the running task and hides the footer but starts no search, so
     * the old rows stay. keyword must not be null, because trim is called on it.
     */
    public void search (final String keyword){
        this.query = keyword;

        hideKeyboard();
        emptyText.setText("");

        if (searchTask != null) {
            searchTask.cancel();
        }

        hideFooter();

        if (!(TextUtils.isEmpty(keyword.trim()))) {
            loadingView.setVisibility(View.VISIBLE);
            updateSearchType();
            searched = false;

            searchTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // Only the selected type's field is replaced; the other keeps its previous
                    // results.
                    if (searchType == LyricConstants.ListType.Playlists) {
                        playlists = SoundCloudApi.searchPlaylists(activity, keyword, playlistPaging);
                    } else {
                        tracks = SoundCloudApi.searchTracks(activity,keyword, trackPaging);
                        // Tracks whose download state is 3 are also added to trackStore.
                        for (MobaseTrackObject p : tracks) {
                            if (p.getDownloadState() == 3) {
                                trackStore.addTrack(p);
                            }
                        }
                    }
                }

                @Override
                protected void onFinished() {
                    // The footer returns when the type's paging is enabled, and an empty or null
                    // result shows the retry message. The list is pointed at the matching adapter,
                    // since the other type's adapter may be the one shown.
                    if (searchType == LyricConstants.ListType.Playlists) {
                        if (playlistPaging.isEnabled()) {
                            showFooter();
                        }

                        if (playlists != null && playlists.size() > 0)
                        {
                            emptyText.setText("");
                        } else {
                            emptyText.setText("No result. Please check internet and try again!");
                        }

                        listView.setAdapter(playlistAdapter);
                        playlistAdapter.setPlaylists(playlists);
                    } else {
                        if (trackPaging.isEnabled()) {
                            showFooter();
                        }

                        if (tracks != null && tracks.size() > 0)
                        {
                            emptyText.setText("");
                        } else {
                            emptyText.setText("No result. Please check internet and try again!");
                        }

                        listView.setAdapter(trackAdapter);
                        trackAdapter.setTracks(tracks);
                    }

                    searched = true;
                    loadingView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            };

            searchTask.start();
        }
    }

    /**
     * A checked id that matches neither button leaves searchType unchanged.
     */
    private void updateSearchType() {
        checkedId = typeGroup.getCheckedRadioButtonId();

        switch (checkedId) {
            case R.id.button_track:
                searchType = LyricConstants.ListType.Song;
                break;
            case R.id.button_playlists:
                searchType = LyricConstants.ListType.Playlists;
                break;
        }
    }

    /**
     * getCurrentFocus returns null when no view has focus. The empty catch swallows that and any
     * other failure, so a search goes on with the keyboard still up.
     */
    private void hideKeyboard() {
        try {
            if (inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {

        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.layout_fragment_search;
    }

    /**
     * Reruns the last query only when the checked id differs from checkedId; search then reads the
     * new type. With no query nothing runs, and checkedId is updated later, by the next
     * updateSearchType.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (this.checkedId != checkedId) {
            if (!(TextUtils.isEmpty(query))) {
                search(query);
            }
        }
    }

    /**
     * The result type is read from the group at tap time. A playlist row opens its tracks, and a
     * track row starts playback.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        updateSearchType();
        if (searchType == LyricConstants.ListType.Playlists) {
            UserInfo playlist = (UserInfo) parent.getItemAtPosition(position);
            // A new playlist page is pushed only when none opened from here is visible. The host
            // activity, cast to MobaseMainActivity, then gets showMenuItems, lockDrawer,
            // setRestoreTitleOnExit(true) and the playlist's title.
            if (playlist != null && (playlistFragment == null || !playlistFragment.isVisible())) {
                playlistFragment = new PlaylistTrackFragment(playlist);
                navigator.addFragment(playlistFragment, true);
                ((MobaseMainActivity)getActivity()).showMenuItems();
                ((MobaseMainActivity)getActivity()).lockDrawer();
                ((MobaseMainActivity) activity).setRestoreTitleOnExit(true);
                ((MobaseMainActivity) activity).setTitle(playlist.getTitle());
            }
        } else {
            ArrayList<MobaseTrackObject> playingList = new ArrayList<MobaseTrackObject>();
            int totalCount = trackAdapter.getTracks().size();
            // Up to 150 tracks play whole. Longer lists give 51 tracks played from index 0. With
            // 160 tracks, tapping 10 plays 10 to 60, and tapping 115, which is at least 160 − 50,
            // plays 115 back down to 65.
            if(totalCount > 150 ){
                if(position >= (totalCount - 50)) {
                    for (int i = position; i >= (position - 50); i--) {
                        playingList.add(trackAdapter.getTracks().get(i));
                    }
                    position = 0;
                }
                else{
                    if(position <= (totalCount - 50)){
                        for(int i = position; i <= (position + 50) ; i++){
                            playingList.add(trackAdapter.getTracks().get(i));
                        }
                        position = 0;
                    }
                }
            }else{
                playingList = trackAdapter.getTracks();
            }
            MediaUtils.playTracks(activity, position, playingList);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Bottom means the last row, footer included, is visible: first 30 plus count 10 equals a
        // total of 40.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops at the bottom while the shown type's
        // paging is enabled and the last search or page has finished, so a running one is neither
        // cancelled nor asked again.
        if (searched && scrollState == SCROLL_STATE_IDLE && atBottom
                && (searchType == LyricConstants.ListType.Playlists ? playlistPaging : trackPaging).isEnabled()) {
            loadMoreResults();
        }
    }

    /**
     * Fetches the next page of the selected type and appends it to that type's adapter. The footer
     * goes once that type's paging turns off.
     */
    private void loadMoreResults() {
        hideKeyboard();

        if (searchTask != null) {
            searchTask.cancel();
        }

        // With an empty query, as after clearQuery, the running task is still cancelled but no
        // page is fetched.
        if (!(TextUtils.isEmpty(query))) {
            updateSearchType();
            searched = false;

            searchTask = new BackgroundTask(activity) {
                // Both start null; only the selected type's list is filled and then appended.
                ArrayList<UserInfo> newPlaylists = null;
                ArrayList<MobaseTrackObject> newTracks = null;

                @Override
                protected void doInBackground() {

                    if (searchType == LyricConstants.ListType.Playlists) {
                        newPlaylists = SoundCloudApi.fetchPlaylistsFromNext(playlistPaging);
                    } else {
                        newTracks = SoundCloudApi.fetchTracksFromNext(activity, trackPaging);

                        for (MobaseTrackObject p : newTracks) {
                            if (p.getDownloadState() == 3) {
                                trackStore.addTrack(p);
                            }
                        }
                    }
                }

                @Override
                protected void onFinished() {
                    if (searchType == LyricConstants.ListType.Playlists) {
                        playlistAdapter.appendPlaylists(newPlaylists);
                        if (!playlistPaging.isEnabled()) {
                            hideFooter();
                        }
                    } else {
                        trackAdapter.appendTracks(newTracks);

                        if (!trackPaging.isEnabled()) {
                            hideFooter();
                        }
                    }
                    searched = true;
                }
            };

            searchTask.start();
        }
    }

    /**
     * With query empty, onCheckedChanged reruns nothing and loadMoreResults fetches nothing, while
     * the shown results stay.
     */
    public void clearQuery() {
        this.query = "";
    }

    /**
     * When a playlist page opened from here is visible, it sets the title to the search query,
     * calls showMenuItems with the search action, goes back through navigator and returns false.
     * Otherwise it does nothing and returns true.
     */
    public boolean handleBack() {
        if (playlistFragment != null && playlistFragment.isVisible()) {
            ((MobaseMainActivity) activity).setTitle("Search '" + query + "'");
            ((MobaseMainActivity) activity).showMenuItems(R.id.action_search);
            ((MobaseMainActivity) activity).setRestoreTitleOnExit(false);
            navigator.goBack();
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(receiver);
    }
}
