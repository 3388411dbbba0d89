/*
 * Shows a list of tracks in rows with cover, duration, artist, title, play and like counts, a
 * playing indicator and a download-status label. Each bind looks up the track's stored record in
 * TrackManager and copies its source and download state onto the list's track object. The row's
 * options icon then opens one of two menus, picked by the download setting, and those menus act on
 * that state. Menu choices send play or download broadcasts and update the store. One shared
 * downloadProgress value, set through setDownloadProgress, is shown on every row in the
 * downloading state.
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

public class PlaylistTrackAdapter extends BaseAdapter {
	/**
	 * A single value shared by all rows; it only shows up in the label of rows whose stored state
	 * is 2.
	 */
	private int downloadProgress=0;
	private ArrayList<MobaseTrackObject> tracks;
	private Context context;
	private ImageLoader imageLoader;
	LayoutInflater inflater;
	/**
	 * Persistent track records, read in every getView and written by the download menu.
	 */
	private TrackManager store;
	private AppSettings settings;
	public PlaylistTrackAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context);
		inflater = LayoutInflater.from(context);
		store=new TrackManager(context);
		settings=new AppSettings(context);
	}

	public ArrayList<MobaseTrackObject> getTracks() {
		return tracks;
	}

	public void setTracks(ArrayList<MobaseTrackObject> list) {
		this.tracks = list;
		notifyDataSetChanged();
	}
	
	/**
	 * Adds in place to the list from setTracks, so that list must be set and able to grow first.
	 */
	public void appendTracks(ArrayList<MobaseTrackObject> list) {
		tracks.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the view can be shown before setTracks.
		return getTracks() == null ? 0 : getTracks().size();
	}

	@Override
	public Object getItem(int position) {
		return getTracks().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		final PlaylistTrackViewHolder holder;
		if (rowView == null) {
			rowView=inflater.inflate(R.layout.layout_item_track, null);
			holder=new PlaylistTrackViewHolder();
			holder.duration = (TextView)rowView.findViewById(R.id.txt_duration);
			holder.username = (TextView)rowView.findViewById(R.id.txt_username);
			holder.title = (TextView)rowView.findViewById(R.id.txt_title);
			holder.playbackCount = (TextView)rowView.findViewById(R.id.txt_playback_count);
			holder.likeCount = (TextView)rowView.findViewById(R.id.txt_like_count);
			holder.scache = (TextView)rowView.findViewById(R.id.txt_scache);
			holder.cover = (ImageView)rowView.findViewById(R.id.imageview_cover);
			holder.options = (ImageView)rowView.findViewById(R.id.imageview_options);  
			holder.gifView = (MobaseGIFView)rowView.findViewById(R.id.img_gif);
			rowView.setTag(holder);
		} else {
			holder=(PlaylistTrackViewHolder)rowView.getTag();
		}
		// Declared final so the click listener and the menus below capture this row's track.
		final MobaseTrackObject track= getTracks().get(position);
		// 0 means images are not loaded
		if (settings.getHdEnabled() != 0) {
			imageLoader.displayImage(track.getCoverUrl(), holder.cover,0);
		}
		// The empty-string prefix turns each formatted value into a String for setText.
		holder.duration.setText(""+TimeFormatter.formatDuration(track.getDuration()));
		holder.username.setText(""+track.getArtistName());
		holder.title.setText(""+track.getTitle());
		holder.playbackCount.setText(""+MediaUtils.formatCount(track.getPlaybackCount()));
		holder.likeCount.setText(""+MediaUtils.formatCount(track.getLikesCount()));
		// Compares track ids, so the animated indicator shows on the row of the track the settings
		// mark as playing and is hidden on all others.
		if(settings.getPlayingTrackId()==track.getId())
			holder.gifView.setVisibility(View.VISIBLE);
		else 
			holder.gifView.setVisibility(View.GONE);
		// download state: 1 waiting, 2 downloading, 3 downloaded, 4 failed; offline mode 1 is on
		MobaseTrackObject trackCached=store.getTrack(track.getId());
		// Every branch copies the stored source and state onto the track, so the menus opened
		// later read the stored state, not the state the list was given. A label shows only when
		// the ids match and the download setting is 1; otherwise the else branch hides it.
		if (trackCached.getId()==track.getId()&&trackCached.getDownloadState()==3&&settings.getDownloadEnabled() == 1) {
			holder.scache.setVisibility(View.VISIBLE);
			holder.scache.setText("Downloaded");
			track.setSource(trackCached.getSource());
			track.setDownloadState(trackCached.getDownloadState());
		}else if(trackCached.getId()==track.getId()&&trackCached.getDownloadState()==2&&settings.getDownloadEnabled() == 1){
			holder.scache.setVisibility(View.VISIBLE);
			track.setSource(trackCached.getSource());
			track.setDownloadState(trackCached.getDownloadState());
			// A progress of 0 gives "Downloading"; a progress of 45 gives "Download 45%".
			if (downloadProgress==0) {
				holder.scache.setText("Downloading");
			}else{
				holder.scache.setText("Download "+downloadProgress+"%");
			}
		}else if(trackCached.getId()==track.getId()&&trackCached.getDownloadState()==1&&settings.getDownloadEnabled() == 1){
			holder.scache.setVisibility(View.VISIBLE);
			holder.scache.setText("Waiting");
			track.setSource(trackCached.getSource());
			track.setDownloadState(trackCached.getDownloadState());
		}else if(trackCached.getId()==track.getId()&&trackCached.getDownloadState()==4&&settings.getDownloadEnabled() == 1){
			holder.scache.setVisibility(View.VISIBLE);
			holder.scache.setText("Fail!");
			track.setSource(trackCached.getSource());
			track.setDownloadState(trackCached.getDownloadState());
		}else{
			track.setSource(trackCached.getSource());
			track.setDownloadState(trackCached.getDownloadState());
			holder.scache.setVisibility(View.GONE);
		}
		// Set again on every bind, so a recycled row's icon acts on the track now shown, not the
		// one it showed before.
		holder.options.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A setting of 0 gives the menu without a download entry; any other value gives
				// the download menu.
				if (settings.getDownloadEnabled()==0) {
					showMenu(track,position);
				}else{
					showDownloadMenu(track,position);
				}
			}
		});
		return rowView;
	}
	public class PlaylistTrackViewHolder{
		ImageView cover;
		ImageView options;
		TextView duration;
		TextView username;
		TextView title;
		TextView playbackCount;
		TextView likeCount;
		TextView scache;
		MobaseGIFView gifView;
	}
	/**
	 * Dialog indices match the switch cases; index 4, "Cancel", has no case and only closes the
	 * dialog.
	 */
	public void showMenu(final MobaseTrackObject track,final int position)
	{
		
	    final CharSequence[] items = {"Play", "Add to Favorite", "Add to Playlists","Download ringtone","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(track.getTitle());
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					// Sends the whole current list and the tapped position in one broadcast, so
					// whatever receives it gets the full queue.
					Intent playIntent = new Intent("a.intent.item.clickplay"); 
		    		playIntent.putParcelableArrayListExtra("trackLists", tracks);
		    		playIntent.putExtra("position", position); 
		    		context.sendBroadcast(playIntent);
					break;
				case 1:
					PlaylistDialogs.addToFavorites(context, track);
					break;	
				case 2:
						// Passes the shared store along with the track to the playlist picker.
						PlaylistDialogs.showPlaylistPicker(context, track,store);
					break;
				case 3:
					MediaUtils.downloadRingtone(context);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}	
	/**
	 * The fourth entry changes with the track's copied state: 4 gives "Download again", 3 gives
	 * "Delete file", 1 or 2 gives "Cancel download", and any other value, such as 0, gives
	 * "Download".
	 */
	public void showDownloadMenu(final MobaseTrackObject track,final int position)	{
		String downloadLabel=null;
		if(track.getDownloadState()==4){
			downloadLabel="Download again";
		}else if(track.getDownloadState()==3){
			downloadLabel="Delete file";
		}else if(track.getDownloadState()==2||track.getDownloadState()==1){
			downloadLabel="Cancel download";
		}else{
			downloadLabel="Download";
		}
	    final CharSequence[] items = {"Play", "Add to Favorite", "Add to Playlists",downloadLabel,"Download ringtone","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(track.getTitle());
		builder.setCancelable(true);
		// Indices here are shifted by the extra entry: 3 is the download action, 4 is ringtone and
		// 5, "Cancel", only closes the dialog.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					Intent playIntent = new Intent("a.intent.item.clickplay"); 
		    		playIntent.putParcelableArrayListExtra("trackLists", tracks);
		    		playIntent.putExtra("position", position); 
		    		context.sendBroadcast(playIntent);					
					break;
				case 1:
					PlaylistDialogs.addToFavorites(context, track);
					break;
				case 2:
						PlaylistDialogs.showPlaylistPicker(context, track,store);
					break;		
				case 3:
					// A failed download goes back to waiting (1) only when online; offline it
					// shows a toast and leaves the state unchanged.
					if (track.getDownloadState()==4) {
						if(MediaUtils.isOnline(context)){
							track.setDownloadState(1);
							store.updateDownloadState(track);
						}else{
							Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
						}
					}else if(track.getDownloadState()==3){
						// Download state drops to 0 before it is stored. Then the file at the source
						// path is removed and the list is redrawn.
						track.setDownloadState(0);
						store.updateDownloadState(track);
						MediaUtils.deleteFile(track.getSource());
						notifyDataSetChanged();
					}else if(track.getDownloadState()==2||track.getDownloadState()==1){
						// Cancelling a waiting or running download resets the state to 0 and the
						// shared progress to 0, then sends the cancel broadcast.
						track.setDownloadState(0);
						store.updateDownloadState(track);
						downloadProgress=0;
						context.sendBroadcast(new Intent("a.intent.cancelfile.saver"));
					}else{
						// A new download needs a connection; a track already in the store only
						// gets its state updated to 1, while a new one is added with state 1
						// already set.
						if(MediaUtils.isOnline(context)){
								if (store.isTrackCached(track.getId())) {
									track.setDownloadState(1);
									store.updateDownloadState(track);
								}else{
									track.setDownloadState(1);
									store.addTrack(track);
								}
						}else{
							Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
						}
					}
					// This start broadcast is sent after every choice of the download entry,
					// including the offline, delete and cancel branches.
					context.sendBroadcast(new Intent("a.intent.startfile.saver"));
					break;
				case 4:
					MediaUtils.downloadRingtone(context);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}	
	/**
	 * Stores one value for the whole adapter and redraws, so each row in state 2 shows the new
	 * percentage.
	 */
	public void setDownloadProgress(int progress){
		this.downloadProgress=progress;
		notifyDataSetChanged();
	}
}
