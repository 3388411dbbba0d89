/*
 * Lists saved playlists and opens a PlaylistTracksFragment for the tapped one in
 * R.id.rootFragmentMain through FragmentHelper. Opening it switches the main activity into a
 * secondary-page mode: no menu items, a locked drawer and the playlist name as title.
 * handleBackPress undoes those activity changes and goes back one fragment. loadPlaylists fills
 * the list through a BackgroundTask. initViews does not call it, so the list stays empty until it
 * is called, for example by the refresh broadcast.
 */
package com.raldeza.music.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldeza.music.cloud.adapter.PlaylistAdapter;
import com.raldeza.music.cloud.object.Playlist;
import com.raldeza.music.cloud.object.PlaylistManager;
import com.raldeza.music.cloud.util.BackgroundTask;

import java.util.ArrayList;

public class PlaylistsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private PlaylistAdapter playlistAdapter;
	private PlaylistManager playlistRepository;
	
	private ListView listView; 
	private ArrayList<Playlist> playlists;
	private BackgroundTask loadTask;
	private TextView emptyText;
	private ProgressBar progressBar;
	private boolean viewReady = false;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("a.intent.refresh.playlist")) {
				// Mode 1 reloads without showing the progress bar.
				loadPlaylists(1);
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored while a tracks page is already visible.
		if (tracksFragment == null || !tracksFragment.isVisible()) {
			// The adapter's list is the one on screen; playlists is emptied while a reload runs.
			Playlist playlist = playlistAdapter.getPlaylists().get(position);
			// The page is built with the playlist's id, which it saves and restores itself.
			tracksFragment = new PlaylistTracksFragment(playlist.getId());
			fragmentSwitcher.addFragment(tracksFragment, true);
			((MobaseMainActivity) getActivity()).showMenuItems(new Integer[] {});
			((MobaseMainActivity) getActivity()).lockDrawer();
			((MobaseMainActivity) activity).setRestoreTitleOnExit(true);
			((MobaseMainActivity) activity).setTitle(playlist.getName());
			((MobaseMainActivity) activity).secondaryPageOpen = true;
		}
	}
	@Override
	protected void initViews(View rootContainer) {
		// Registered before the views exist. A refresh that arrives now is skipped, because
		// loadPlaylists checks viewReady.
		registerReceivers();
		playlistAdapter = new PlaylistAdapter(activity);
		playlistRepository = new PlaylistManager(activity);
		
		// Tracks pages are placed in the main activity's R.id.rootFragmentMain container.
		fragmentSwitcher = new FragmentHelper(getActivity(), R.id.rootFragmentMain);
		listView = (ListView) rootContainer.findViewById(R.id.listview_music);
		listView.setOnItemClickListener(this);
		listView.setAdapter(playlistAdapter);
		
		emptyText = (TextView) rootContainer.findViewById(R.id.txt_noresult);
		emptyText.setText("");
		progressBar = (ProgressBar) rootContainer.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		viewReady = true;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.layout_main_fragment;
	}
	
	/**
	 * Mode 0 shows the progress bar. The adapter keeps its old list until onFinished.
	 */
	public void loadPlaylists(int load_mode) {
		// Reset even when the view is not ready, so a tap reads the adapter's list rather than
		// this one.
		this.playlists =  new ArrayList<Playlist>();
        if (viewReady) {
            if (load_mode == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Only the newest load is left uncancelled.
            if (this.loadTask != null) {
            	this.loadTask.cancel();
            }
            this.loadTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                	PlaylistsFragment.this.playlists = playlistRepository.getPlaylists();
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    progressBar.setVisibility(View.GONE);
                    
                    // The empty case shows "No playlist" instead of an empty list.
                    playlistAdapter.setPlaylists(playlists);
                    if (playlists.size() > 0) {
                        emptyText.setText("");
                    } else {
                        emptyText.setText("No playlist");
                    }
                }
            };
            loadTask.start();
        }
    }

	
	private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("a.intent.refresh.playlist");

        getActivity().registerReceiver(receiver, filter);
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private PlaylistTracksFragment tracksFragment;
	private FragmentHelper fragmentSwitcher;
	
	// Returns true when there is no open playlist page to close
	public boolean handleBackPress() {
		// Returns true, leaving the back press to the caller, when no tracks page is open.
		if (this.tracksFragment == null || !this.tracksFragment.isVisible()) {
			return true;
		}
		((MobaseMainActivity) this.activity).showMenuItems(
				new Integer[] { R.id.actionNew });
		((MobaseMainActivity) activity).unlockDrawer();
		((MobaseMainActivity) activity).setTitle("Playlists");
		((MobaseMainActivity) activity).setRestoreTitleOnExit(false);
		((MobaseMainActivity) activity).secondaryPageOpen = false;
		// Runs after the activity changes above, which restore the main playlist screen's title,
		// drawer and the actionNew menu item.
		fragmentSwitcher.goBack();

		return false;
	}

}
