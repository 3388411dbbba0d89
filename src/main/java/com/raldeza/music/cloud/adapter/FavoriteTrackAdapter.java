/*
 * Shows the user's favorite tracks as rows with a cover, counts, a playing indicator and a
 * download status label, plus an options dialog for each row. setTracks supplies the list. getView
 * looks up each track's stored record in TrackManager, copies its source and download state into
 * the list item, and picks the label from that state and the download setting. The options button
 * opens showFavoriteMenu when downloads are off and showDownloadMenu otherwise. Both menus rely on
 * the state copied in getView, and they act through TrackManager writes, broadcasts,
 * PlaylistDialogs and MediaUtils.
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

public class FavoriteTrackAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	private ImageLoader imageLoader;
	private TrackManager trackDatabase;
	/**
	 * Read again on every bind for the HD flag, the playing track id and the download flag, so
	 * changes show at the next redraw.
	 */
	private AppSettings settings;
	
	// Set up an ArrayList of MobaseTrackObjects passed to the getView function
    private ArrayList<MobaseTrackObject> tracks;

    public FavoriteTrackAdapter(Context context) {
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
     * Keeps the given list itself and redraws. The play broadcast later sends this same list.
     */
    public void setTracks(ArrayList<MobaseTrackObject> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is never asked for a row before setTracks.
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
	 * One progress value is shared by every row in the downloading state. setDownloadProgress
	 * writes it and getView reads it. For example, after setDownloadProgress(40) each downloading
	 * row shows "Download 40%", and 0 shows "Downloading".
	 */
	private int downloadProgress = 0;
	
	/**
	 * Holds the row's views, found once at inflation and stored as the row's tag, so a rebind
	 * skips the view lookups.
	 */
	public class FavoriteViewHolder {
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
		FavoriteViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_item_track, null);
			viewHolder = new FavoriteViewHolder();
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
			viewHolder = (FavoriteViewHolder) convertView.getTag();
		}
		
		// Get the appropriate MobaseTrackObject from the ArrayList using the position argument
		final MobaseTrackObject track = tracks.get(position);
		// Covers load only when the HD setting is nonzero. Otherwise the cover view is not set on
		// this bind.
		if(settings.getHdEnabled() != 0){
			imageLoader.displayImage(track.getCoverUrl(), viewHolder.cover,0);
		}
		// Format and set the view text values from the MobaseTrackObject
		viewHolder.duration.setText(""+TimeFormatter.formatDuration(track.getDuration()));
		// The empty-string prefix turns each value into text. A null artist name or title shows as
		// "null".
		viewHolder.username.setText(""+track.getArtistName());
		viewHolder.title.setText(""+track.getTitle());
		viewHolder.playbackCount.setText(""+MediaUtils.formatCount(track.getPlaybackCount()));
		viewHolder.likeCount.setText(""+MediaUtils.formatCount(track.getLikesCount()));
		
		// Only the row whose id equals the stored playing-track id shows the animated indicator.
		// The others hide it, so recycled rows do not keep it.
		if(settings.getPlayingTrackId() == track.getId()){
			viewHolder.gifView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.gifView.setVisibility(View.GONE);
		}
		
		// The stored record supplies the source and the download state. A label appears only when
		// the record's id matches this track and the download setting is 1.
		final MobaseTrackObject db = trackDatabase.getTrack(track.getId());
		
		// Check track is Downloaded
		if(db.getId() == track.getId()
		&& db.getDownloadState() == 3
		&& settings.getDownloadEnabled() == 1){
			
			// Copying the state into the list item lets the menu choose "Delete file", "Cancel
			// download" and so on. It also gives the delete action the file path.
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.status.setText("Downloaded");
			
		// Check track is Downloading	
		} else if(db.getId() == track.getId()
			   && db.getDownloadState() == 2
			   && settings.getDownloadEnabled() == 1){
			
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
			viewHolder.status.setVisibility(View.VISIBLE);
			if(this.downloadProgress == 0){
				viewHolder.status.setText("Downloading");
			} else {
				viewHolder.status.setText("Download "+this.downloadProgress+"%");
				// After 100% is shown once, the shared value drops to 0. Later binds then show
				// "Downloading" until new progress arrives.
				if(this.downloadProgress == 100) {
					this.downloadProgress = 0;
				}
			}
			
		// Check track is Waiting for Downloading
		} else if(db.getId() == track.getId()
		       && db.getDownloadState() == 1
		       && settings.getDownloadEnabled() == 1){
		
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.status.setText("Waiting");
			
		// Check track is Downloading Failure	
		} else if(db.getId() == track.getId()
				   && db.getDownloadState() == 4
				   && settings.getDownloadEnabled() == 1) {
			
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
			viewHolder.status.setVisibility(View.VISIBLE);
			viewHolder.status.setText("Fail!");
		} else {	
			// Any other state, a record with another id, or downloads turned off hides the label.
			// Source and state are still copied for the menu.
			track.setSource(db.getSource());
			track.setDownloadState(db.getDownloadState());
			viewHolder.status.setVisibility(View.GONE);
		}
			

		// set up the click action for the options dialog
		viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A download setting of 0 gives the five-item menu without a download entry. Any
				// other value gives the six-item menu.
				if (settings.getDownloadEnabled() == 0) {
					showFavoriteMenu(track, position);
				} else {
					showDownloadMenu(track, position);
				}
			}

		});
		
		return convertView;
	}

	public void showFavoriteMenu(final MobaseTrackObject track, final int position) {
		
		// Cancel (index 4) has no case, so choosing it only closes the dialog.
		CharSequence[] items = {"Play", "Remove from Favorite", "Add to Playlists", "Download ringtone", "Cancel"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(track.getTitle());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
					case 0: {
						Intent wantPlay = new Intent("a.intent.item.clickplay");
						// Sends the whole list and the tapped position, so the receiver has both
						// the list and the chosen entry.
						wantPlay.putParcelableArrayListExtra("trackLists", tracks);
						wantPlay.putExtra("position", position);
						context.sendBroadcast(wantPlay);
						break;
					}
					case 1: {
						// Favorite membership is cleared through favorite order 0 and stored with
						// updateFavoriteOrder. This list is not changed here; the refresh broadcast
						// lets its owner reload.
						track.setFavoriteOrder(0);
						trackDatabase.updateFavoriteOrder(track);
						context.sendBroadcast(new Intent("a.intent.refresh.bookmark"));
						Toast.makeText(context, "Remove "+track.getTitle()+" from Favorites successed", Toast.LENGTH_SHORT).show();
						break;
					}
					case 2: {
						PlaylistDialogs.showPlaylistPicker(context, track, trackDatabase);
						break;
					}
					case 3: {
						MediaUtils.downloadRingtone(context);
						break;
					}
				}
	    		
		        // Every choice, handled or not, ends by closing the dialog.
		        dialog.dismiss();
		    }
		});
		builder.show();
	}
	
	public void showDownloadMenu(final MobaseTrackObject track, final int position) {
		
		// Download states: 1 waiting, 2 downloading, 3 downloaded, 4 failed
		CharSequence[] items = {"Play", "Remove from Favorite", "Add to Playlists", (track.getDownloadState() == 4
																			    ? "Download again" 
																			    : track.getDownloadState() == 3 ? "Delete file"
																			    : track.getDownloadState() == 2 
																			    || track.getDownloadState() == 1 ? "Cancel download" : "Download"), "Download ringtone", "Cancel"};

		// Index 3 is the download entry, so the ringtone is index 4 and Cancel, which has no case,
		// is index 5. For state 3 the entry reads "Delete file"; for 0 or any value not listed it
		// reads "Download".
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
						// Same removal as in showFavoriteMenu: favorite order 0 is stored and the
						// owner of the list is left to reload it.
						track.setFavoriteOrder(0);
						trackDatabase.updateFavoriteOrder(track);
						context.sendBroadcast(new Intent("a.intent.refresh.bookmark"));
						Toast.makeText(context, "Remove "+track.getTitle()+" from Favorites successed", Toast.LENGTH_SHORT).show();
						break;
					}
					case 2: {
						PlaylistDialogs.showPlaylistPicker(context, track, trackDatabase);
						break;
					}
					case 3: {
						// A failed download is queued again by storing state 1 while online.
						// Offline, only a toast is shown.
						if (track.getDownloadState() == 4) {
							if (MediaUtils.isOnline(context)) {
								track.setDownloadState(1);
								trackDatabase.updateDownloadState(track);
							} else {
								Toast.makeText(context,"You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
							}
						} else if (track.getDownloadState() == 3) {
							// A downloaded track goes back to state 0 in storage. The file at the
							// source copied in getView is deleted, and the redraw hides its label.
							track.setDownloadState(0);
							trackDatabase.updateDownloadState(track);
							MediaUtils.deleteFile(track.getSource());
							notifyDataSetChanged();
						} else if (track.getDownloadState() == 2
								|| track.getDownloadState() == 1) {
							track.setDownloadState(0);
							trackDatabase.updateDownloadState(track);
							// Clearing the shared progress keeps an old percentage off the next
							// downloading row. The cancel broadcast goes out before the start
							// broadcast below.
							downloadProgress = 0;
							context.sendBroadcast(new Intent("a.intent.cancelfile.saver"));
						} else {
							if (MediaUtils.isOnline(context)) {
								// A track that is already stored only gets state 1. Any other
								// track is inserted with state 1, so later getTrack lookups find
								// it.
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
						// Sent after every branch of this case, the offline and cancel paths
						// included.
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
