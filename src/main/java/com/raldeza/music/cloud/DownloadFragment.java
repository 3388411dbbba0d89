/*
 * Shows the downloaded tracks and lets the user delete all of them. initViews registers the
 * receiver, builds the adapter and TrackManager and starts the first load; loadTracks then reads
 * getDownloadTracks in a BackgroundTask and publishes the result to TrackAdapter. Broadcasts that
 * a download started or was cancelled reload the list, while playback and progress broadcasts only
 * redraw rows or set the progress. removeAllTracks works on the tracks from the last load, and its
 * closing broadcast of the start action makes this fragment's own receiver reload.
 */
package com.raldeza.music.cloud;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldeza.music.cloud.adapter.TrackAdapter;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.util.BackgroundTask;
import com.raldeza.music.cloud.util.MediaUtils;

import java.util.ArrayList;

/**
 * Lists the tracks from database.getDownloadTracks() and keeps them current through broadcasts.
 * Tapping a row plays from that position.
 */
public class DownloadFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView listView;

	private TextView emptyView;

	private ProgressBar progressBar;

	private BackgroundTask loadTask;

	private TrackAdapter adapter;

	/**
	 * The list that loadTracks last published; confirmRemoveAll checks it and removeAllTracks
	 * walks it. Each load first swaps it for an empty list until the query returns.
	 */
	private ArrayList<MobaseTrackObject> tracks;

	private TrackManager database;

	/**
	 * Stays false until initViews has found the views. Until then, loadTracks only resets tracks
	 * and touches no view.
	 */
	private boolean viewCreated = false;

	@Override
	protected void initViews(View v) {
		// The receiver is registered before adapter is assigned, hence the adapter null checks in
		// onReceive.
		registerReceivers();

		adapter = new TrackAdapter(activity);

		database = new TrackManager(activity);

		listView = (ListView) v.findViewById(R.id.listview_music);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		emptyView = (TextView) v.findViewById(R.id.txt_noresult);
		emptyView.setText("");

		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		viewCreated = true;
		loadTracks(0);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_main_fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is used as the start index into the adapter's list, the rows on screen;
		// tracks is emptied while a reload runs.
		MediaUtils.playTracks(activity, position, adapter.getTracks());
	}

	/**
	 * A type of 0 shows the spinner for the first load; the receiver passes 1 so reloads keep the
	 * old rows visible and show no progress bar.
	 */
	public void loadTracks(final int type) {
		tracks = new ArrayList<MobaseTrackObject>();

		if (viewCreated) {
			// the spinner is shown only for the initial load
			if (type == 0) {
				progressBar.setVisibility(View.VISIBLE);
			}

			if (loadTask != null) {
				loadTask.cancel();
			}

			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					// The whole list is assigned at once, so tracks stays empty until the query
					// returns.
					tracks = database.getDownloadTracks();
				}

				@Override
				protected void onFinished() {
					super.onFinished();

					progressBar.setVisibility(View.GONE);
					adapter.setTracks(tracks);
					// An empty result shows the "No track" message over the blank list.
					if (tracks.size() > 0) {
						emptyView.setText("");
					} else {
						emptyView.setText("No track");
					}
				};
			};

			loadTask.start();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The start and cancel actions both go through loadTracks(1), which reads
			// getDownloadTracks again without the spinner. The other actions keep the current list
			// and only redraw or set progress.
			if (action.equals("a.intent.track.current.play")) {

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (action.equals("a.intent.startfile.saver")) {

				if (adapter != null) {
					loadTracks(1);
				}
			} else if (action.equals("a.intent.cancelfile.saver")) {

				if (adapter != null) {
					loadTracks(1);
				}
			} else if (action.equals("intent.percent.update")) {

				if (adapter != null) {
					// A broadcast without the percent extra reads as 0.
					int percent = intent.getIntExtra("percent", 0);
					adapter.setDownloadProgress(percent);
				}

			} else if (action.equals("intent.savefile.success")) {

				if (adapter != null) {
					adapter.setDownloadProgress(0);
					adapter.notifyDataSetChanged();
				}

			}
		}
	};

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("a.intent.track.current.play");
		filter.addAction("a.intent.startfile.saver");
		filter.addAction("intent.percent.update");
		filter.addAction("intent.savefile.success");
		filter.addAction("a.intent.cancelfile.saver");
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if registration never happened, for example when initViews
			// did not run; the catch keeps onDestroy from failing in that case.
			getActivity().unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void confirmRemoveAll() {
		// No dialog is shown when the list is empty, including while a load is running.
		if (tracks.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The dialog can't be dismissed by Back or an outside tap, only by Ok or Cancel.
			builder.setMessage(activity.getResources().getString(R.string.dialog_remove_all_download) + "?").setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// removeAllTracks only starts a background task, so the dialog closes
							// before the files are deleted.
							removeAllTracks();
							dialog.cancel();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * For every listed track: deletes the file, clears the download state and source, and writes
	 * the track back via updateDownloadFile.
	 */
	public void removeAllTracks() {
		BackgroundTask task = new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {

				// Walks tracks as it stands when the task runs, with one file delete and one
				// database write per track.
				for (MobaseTrackObject track : tracks) {
					// The file path is read before setSource clears it. Swapping these two lines
					// would pass an empty path to deleteFile.
					MediaUtils.deleteFile(track.getSource());
					track.setDownloadState(0);
					track.setSource("");
					database.updateDownloadFile(track);
				}
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				Toast.makeText(activity, "Remove all track from download folder successed!", Toast.LENGTH_SHORT).show();
				// The start action reaches this fragment's receiver, which reloads the list with
				// loadTracks(1). The second action is not in this fragment's filter.
				activity.sendBroadcast(new Intent("a.intent.startfile.saver"));
				activity.sendBroadcast(new Intent("a.intent.delete.ss"));
			}
		};
		task.start();
	}
}
