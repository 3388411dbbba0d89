/*
 * Lists the tracks of one playlist, loaded from TrackManager by a BackgroundTask, and plays the
 * list from the tapped row. playlistId comes from the constructor or, after the page is recreated,
 * from restoreState using the value saved in onSaveInstanceState. Broadcasts reload the list on a
 * playlist refresh, redraw rows on current-track and file-save events, and pass a download
 * percentage to the adapter.
 */
package com.raldeza.music.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldeza.music.cloud.adapter.TrackListAdapter;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.util.BackgroundTask;
import com.raldeza.music.cloud.util.MediaUtils;

import java.util.ArrayList;

public class PlaylistTracksFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	private TrackListAdapter trackAdapter;
	private TrackManager trackRepository;
	
	private ListView listView; 
	private ArrayList<MobaseTrackObject> tracks;
	private BackgroundTask loadTask;
	private ProgressBar progressBar;
	private TextView emptyText;
	private boolean viewReady = false;
	/**
	 * Stays 0 until the constructor or restoreState sets it.
	 */
	private int playlistId = 0 ;
	
	/**
	 * Registered at the end of initViews and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("a.intent.refresh.playlist")) {
				
				// Mode 1 reloads without showing the progress bar.
				loadTracks(1, playlistId);
			} else if (action.equals("a.intent.startfile.saver")) {
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("intent.percent.update")) {
				if (trackAdapter != null) {
					// A missing extra gives 0.
					int percent = intent.getIntExtra("percent", 0);
					trackAdapter.setDownloadProgress(percent);
				}
			} else if (action.equals("intent.savefile.success")) {
				if (trackAdapter != null) {
					// The progress is set back to 0 once a save succeeds, and the rows are
					// redrawn.
					trackAdapter.setDownloadProgress(0);
					trackAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("a.intent.track.current.play")) {
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	/** The system's, when it recreates the page: the playlist id comes back in restoreState. */
	public PlaylistTracksFragment() {
	}

	public PlaylistTracksFragment(int playlistId){
		super();
		this.playlistId = playlistId;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key that restoreState reads back.
		outState.putInt("playlistId", playlistId);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// getInt returns 0 if the key is missing.
		playlistId = savedInstanceState.getInt("playlistId");
	}
	@Override
	protected void initViews(View rootContainer) {
		trackAdapter = new TrackListAdapter(activity);
		trackRepository =  new TrackManager(activity);
		
		listView = (ListView) rootContainer.findViewById(R.id.listview_music);
		listView.setOnItemClickListener(this);
		listView.setAdapter(trackAdapter);
		emptyText = (TextView) rootContainer.findViewById(R.id.txt_noresult);
		emptyText.setText("");
		progressBar = (ProgressBar) rootContainer.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		viewReady = true;
		// Mode 0 shows the progress bar for the first load.
		loadTracks(0, playlistId);
		registerReceivers();
	}
	
	/**
	 * Does nothing before initViews. Otherwise it cancels any running load and starts a new one
	 * for playlist id.
	 */
	public void loadTracks(int load_mode, final int id) {
        if (viewReady) {
            if (load_mode == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }

            emptyText.setText("");
            if (loadTask != null) {
            	loadTask.cancel();
            }
            // The adapter and tracks are both emptied at once, so no stale row can be tapped while
            // the load runs.
            tracks = new ArrayList<MobaseTrackObject>();
            trackAdapter.setTracks(tracks);
            loadTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // Replaces the field that onFinished then hands to the adapter.
                    tracks = trackRepository.getPlaylistTracks(id);
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    trackAdapter.setTracks(tracks);
                    progressBar.setVisibility(View.GONE);
                    // An empty playlist shows "No track" instead of an empty list.
                    if (tracks.size() > 0) {
                        emptyText.setText("");
                    } else {
                        emptyText.setText("No track");
                    }
                }
            };
            loadTask.start();
        }
    }
	
	@Override
	protected int getLayoutId() {
		return R.layout.layout_main_fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes tracks, which is the list the adapter was last given.
		MediaUtils.playTracks(activity, position, tracks);
	}
	
	private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("a.intent.track.current.play");
        filter.addAction("a.intent.refresh.playlist");
        filter.addAction("a.intent.startfile.saver");
        filter.addAction("intent.percent.update");
        filter.addAction("intent.savefile.success");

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

}
