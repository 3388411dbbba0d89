/*
 * Lists tracks as rows with a cover, counts, a playing indicator and a download status label, and
 * opens an options dialog for each row. setTracks supplies the list. getView binds each row from
 * the track and from its stored record in TrackManager. showTrackMenu acts on the download state
 * copied in getView through TrackManager writes, broadcasts and helper calls. Unlike
 * FavoriteTrackAdapter, covers always load, the menu offers Add to Favorite, and deleting a file
 * or cancelling a download removes the track from the list shown.
 */
package com.raldeza.music.cloud.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.image.ImageLoader;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.util.AppSettings;
import com.raldeza.music.cloud.util.MediaUtils;
import com.raldeza.music.cloud.util.PlaylistDialogs;
import com.raldeza.music.cloud.util.TimeFormatter;
import com.raldeza.music.cloud.widget.MobaseGIFView;

import java.util.ArrayList;

public class TrackAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	private ImageLoader imageLoader;
	private TrackManager trackDatabase;
	private AppSettings settings;
	
	// Set up an ArrayList of MobaseTrackObjects passed to the getView function
    private ArrayList<MobaseTrackObject> tracks;

    public TrackAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.inflater = LayoutInflater.from(context);
        this.trackDatabase = new TrackManager(context);
        this.settings = new AppSettings(context);
    }

    public ArrayList<MobaseTrackObject> getTracks() {
        return this.tracks;
    }

    /**
     * The list is kept by reference, so the removals in showTrackMenu also change the caller's
     * list.
     */
    public void setTracks(ArrayList<MobaseTrackObject> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		// A null list gives zero rows, so nothing binds before setTracks.
		return getTracks() == null ? 0 : getTracks().size();
	}

	@Override
	public Object getItem(int i) {
		return getTracks().get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	/**
	 * One value is shared by all downloading rows. Unlike FavoriteTrackAdapter, it is not reset at
	 * 100 or on cancel, so it stays until setDownloadProgress gives a new value.
	 */
	private int downloadProgress = 0;
	
	public class TrackViewHolder {
		TextView status;
		MobaseGIFView gifView;
		TextView duration;
		TextView username;
		TextView title;
		TextView playbackCount;
		TextView likeCount;
		ImageView cover;
		ImageView optionsButton;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflate a new row if there is none to reuse, otherwise get the old one
		TrackViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_item_track, null);
			viewHolder = new TrackViewHolder();
			viewHolder.status = (TextView) convertView.findViewById(R.id.txt_scache);
			viewHolder.duration = (TextView) convertView.findViewById(R.id.txt_duration);
			viewHolder.username = (TextView) convertView.findViewById(R.id.txt_username);
			viewHolder.title = (TextView) convertView.findViewById(R.id.txt_title);
			viewHolder.playbackCount = (TextView) convertView.findViewById(R.id.txt_playback_count);
			viewHolder.likeCount = (TextView) convertView.findViewById(R.id.txt_like_count);
			viewHolder.cover = (ImageView) convertView.findViewById(R.id.imageview_cover);
			viewHolder.optionsButton = (ImageView) convertView.findViewById(R.id.imageview_options);
			viewHolder.gifView = (MobaseGIFView) convertView.findViewById(R.id.img_gif);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TrackViewHolder) convertView.getTag();
		}
		
		// Get the appropriate MobaseTrackObject from the ArrayList using the position argument
		final MobaseTrackObject track = tracks.get(position);
		// The cover loads for every row, whatever the HD setting is.
		imageLoader.displayImage(track.getCoverUrl(), viewHolder.cover,0);
		// Format and set the view text values from the MobaseTrackObject
		viewHolder.duration.setText(""+TimeFormatter.formatDuration(track.getDuration()));
		// The empty-string prefix turns each value into text. A null artist name or title shows as
		// "null".
		viewHolder.username.setText(""+track.getArtistName());
		viewHolder.title.setText(""+track.getTitle());
		viewHolder.playbackCount.setText(""+MediaUtils.formatCount(track.getPlaybackCount()));
		viewHolder.likeCount.setText(""+MediaUtils.formatCount(track.getLikesCount()));
		
		// Only the row matching the stored playing-track id shows the indicator. Hiding it
		// elsewhere clears it from recycled rows.
		if(settings.getPlayingTrackId() == track.getId()){
			viewHolder.gifView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.gifView.setVisibility(View.GONE);
		}
		
		// A label is shown only when the stored record has this track's id and the download
		// setting equals 1. Every branch below, the last included, copies the stored source and
		// sort order into the list item, because showTrackMenu picks its label and action from
		// track.getDownloadState().
		final MobaseTrackObject db = trackDatabase.getTrack(track.getId());
		
		// Check track is Downloaded
		if(db.getId() == track.getId()
		&& db.getDownloadState() == 3
		&& settings.getDownloadEnabled() == 1){
			
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.status.setText("Downloaded");
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
			
		// Check track is Downloading	
		} else if(db.getId() == track.getId()
			   && db.getDownloadState() == 2
			   && settings.getDownloadEnabled() == 1){
			viewHolder.status.setVisibility(View.VISIBLE);
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
			if(this.downloadProgress == 0){
				viewHolder.status.setText("Downloading");
			} else {
				// For example, a progress of 75 shows "Download 75%" on each row in state 2.
				viewHolder.status.setText("Download "+this.downloadProgress+"%");
			}
			
		// Check track is Waiting for Downloading
		} else if(db.getId() == track.getId()
		       && db.getDownloadState() == 1
		       && settings.getDownloadEnabled() == 1){
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.status.setText("Waiting");
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
			
		// Check track is Downloading Failure	
		} else if(db.getId() == track.getId()
				   && db.getDownloadState() == 4
				   && settings.getDownloadEnabled() == 1) {
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.status.setText("Fail!");
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
		} else {
			// Any other case hides the label, which also clears a label left on a recycled row.
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
			viewHolder.status.setVisibility(View.GONE);
		}
			

		// set up the click action for the options dialog
		viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same menu opens whatever the download setting is.
				showTrackMenu(track, position);
			}

		});
		
		return convertView;
	}

	public void showTrackMenu(final MobaseTrackObject track, final int position) {
		
		// Download states: 1 waiting, 2 downloading, 3 downloaded, 4 failed
		CharSequence[] items = {"Play", "Add to Favorite", "Add to Playlists", (track.getDownloadState() == 4
																			    ? "Download again" 
																			    : track.getDownloadState() == 3 ? "Delete file"
																			    : track.getDownloadState() == 2 
																			    || track.getDownloadState() == 1 ? "Cancel download" : "Download"), "Download ringtone", "Cancel"};

		// Index 3 is the download entry, 4 is the ringtone and 5 is Cancel, which has no case and
		// only closes the dialog. For state 3 the entry reads "Delete file"; for 0 or any value
		// not listed it reads "Download".
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(track.getTitle());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
					case 0: {
						Intent wantPlay = new Intent("a.intent.item.clickplay");
						wantPlay.putParcelableArrayListExtra("trackLists", tracks);
						wantPlay.putExtra("position", position);
						context.sendBroadcast(wantPlay);
						break;
					}
					case 1: {
						// Adding to favorites is left to PlaylistDialogs, which gets the track as
						// it was bound.
						PlaylistDialogs.addToFavorites(context, track);
						break;
					}
					case 2: {
						PlaylistDialogs.showPlaylistPicker(context, track, trackDatabase);
						break;
					}
					case 3: {
						if (track.getDownloadState() == 4) {
							if (MediaUtils.isOnline(context)) {
								track.setDownloadState(1);
								trackDatabase.updateDownloadState(track);
							} else {
								Toast.makeText(context,"You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
							}
						} else if (track.getDownloadState() == 3) {
							// A downloaded track goes back to state 0 in storage, and the file at
							// the source copied in getView is deleted.
							track.setDownloadState(0);
							trackDatabase.updateDownloadState(track);
							MediaUtils.deleteFile(track.getSource());
							// ArrayList.remove(Object) takes out the first element equal to the
							// track. The redraw then drops its row, and rows below move up one
							// position.
							getTracks().remove(track);
							notifyDataSetChanged();
						} else if (track.getDownloadState() == 2
								|| track.getDownloadState() == 1) {
							// Cancelling stores state 0 and sends the cancel broadcast. The start
							// broadcast below still follows.
							track.setDownloadState(0);
							trackDatabase.updateDownloadState(track);
							context.sendBroadcast(new Intent("a.intent.cancelfile.saver"));
							getTracks().remove(track);
							notifyDataSetChanged();
						} else {
							// A failed download and a new download both need a connection. A
							// stored track only gets state 1, and any other track is inserted with
							// state 1.
							if (MediaUtils.isOnline(context)) {
								if (trackDatabase.isTrackCached(track.getId())) {
									track.setDownloadState(1);
									trackDatabase.updateDownloadState(track);
								} else {
									track.setDownloadState(1);
									trackDatabase.addTrack(track);
								}
							} else {
								Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
							}
						}
						// Sent after every branch of this case, the offline, delete and cancel
						// paths included.
						context.sendBroadcast(new Intent("a.intent.startfile.saver"));
						break;
					}
					case 4: {
						MediaUtils.downloadRingtone(context);
						break;
					}
				}
	    		
		        dialog.dismiss();
		    }
		});
		builder.show();
	}
	
	/**
	 * The redraw repaints the label of every downloading row with the new percentage.
	 */
	public void setDownloadProgress(int progress) {
		this.downloadProgress = progress;
		notifyDataSetChanged();		
	}

}
