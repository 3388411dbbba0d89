/*
 * Binds a list of tracks to rows showing the cover, title, artist, duration, play and like counts,
 * a playing marker and a download status label. For each row, getView looks the track up by id in
 * the TrackManager store and copies the stored source and download state onto the list item. The
 * options dialog opened from that row then reads the same state the label shows. Dialog actions
 * write back to the store, send broadcasts with the action strings shown, or call PlaylistDialogs
 * and MediaUtils. One progress value, set through setDownloadProgress, is shared by every row
 * whose stored state is 2.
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

/**
 * An adapter for a list of tracks.
 * This can be linked to activities/fragments using an ArrayList of tracks via setTracks(tracks), cast to a BaseAdapter
 */
public class TrackAdapter2 extends BaseAdapter {

    private Context context;
    /**
     * Held by reference from setTracks; the Play action broadcasts this whole list together with
     * the chosen position. It is null until setTracks is called, and getCount reports that as
     * empty.
     */
    private ArrayList<MobaseTrackObject> tracks;
    
    /**
     * A single percentage for the whole adapter, not one per track. It is shown on every row whose
     * stored state is 2, and a value of 0 shows the word Downloading instead of a number.
     */
    private int downloadProgress = 0;
    
    private TrackManager trackStore;
    private AppSettings preferences;
    
    private ImageLoader imageLoader;
    LayoutInflater inflater;

    /**
     * Instantiates the adapter, its ImageLoader and helpers
     * @param activity activity in which the adapter's context is
     */
    public TrackAdapter2(Context activity) {
        this.context = activity;
        this.imageLoader = new ImageLoader(activity);
        this.inflater = LayoutInflater.from(activity);
        this.trackStore = new TrackManager(activity);
        this.preferences = new AppSettings(activity);
    }

    public ArrayList<MobaseTrackObject> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<MobaseTrackObject> tracks) {
        this.tracks = tracks;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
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
     * Sets the incoming View (either a TrackViewHolder or a new inflated View) with a track object
     */
    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final TrackViewHolder holder;

        // Views are inflated and looked up only when no recycled row is offered; otherwise the
        // holder is taken from the tag set here.
        if (row == null) {

            // set layout row
             row = inflater.inflate(R.layout.layout_item_track,null);

            // set view holder
            holder = new TrackViewHolder();

            holder.statusText = (TextView) row.findViewById(R.id.txt_scache);
            holder.durationText = (TextView) row.findViewById(R.id.txt_duration);
            holder.usernameText = (TextView) row.findViewById(R.id.txt_username);
            holder.titleText = (TextView) row.findViewById(R.id.txt_title);
            holder.playbackCountText = (TextView) row.findViewById(R.id.txt_playback_count);
            holder.likeCountText = (TextView) row.findViewById(R.id.txt_like_count);
            holder.coverImage = (ImageView) row.findViewById(R.id.imageview_cover);
            holder.optionsButton = (ImageView) row.findViewById(R.id.imageview_options);

            holder.gifView = (MobaseGIFView) row.findViewById(R.id.img_gif);
           
            row.setTag(holder);
        } else {
        	// get the view holder
            holder = (TrackViewHolder) row.getTag();
        }

        // get track object at the position
        final MobaseTrackObject track = getTracks().get(position);
        // The cover is loaded only for a nonzero HD setting; with 0 the view keeps whatever it
        // showed before.
        if (preferences.getHdEnabled() != 0) {
        	imageLoader.displayImage(track.getCoverUrl(), holder.coverImage, 0);
        }
        
        // Concatenating with an empty string makes a null from the formatters or getters appear as
        // the text null.
        holder.durationText.setText(""+TimeFormatter.formatDuration(track.getDuration()));
        holder.usernameText.setText(""+track.getArtistName());
        holder.titleText.setText(""+track.getTitle());
        holder.playbackCountText.setText(""+MediaUtils.formatCount(track.getPlaybackCount()));
        holder.likeCountText.setText(""+MediaUtils.formatCount(track.getLikesCount()));
        
        /**
         * gif view control
         */
        if (preferences.getPlayingTrackId() == track.getId()) {
        	// Both branches set the visibility, so a recycled row never keeps the marker of a
        	// different track.
        	holder.gifView.setVisibility(View.VISIBLE);
        }
        else
        {
        	holder.gifView.setVisibility(View.GONE);
        }	        
        
        /**
         * Status holder control
         * sort order holds the download state: 1 waiting, 2 downloading, 3 downloaded, 4 failed
         */
        MobaseTrackObject trackTmp = trackStore.getTrack(track.getId());
        // Each labelled branch needs a matching id and a download setting of exactly 1; states 3,
        // 2, 1 and 4 show Downloaded, the progress text, Waiting and Fail!. For example, a stored
        // state of 2 with downloadProgress at 45 shows Download 45%. Copying the source and state
        // onto the list item keeps showDownloadOptions, which reads only the item, in step with
        // the store.
        if (trackTmp.getId() == track.getId() && trackTmp.getDownloadState() == 3 && preferences.getDownloadEnabled() == 1) {
        	track.setSource(trackTmp.getSource());
        	track.setDownloadState(trackTmp.getDownloadState());
        	holder.statusText.setVisibility(View.VISIBLE);
        	holder.statusText.setText("Downloaded");
        }
        else if (trackTmp.getId() == track.getId() && trackTmp.getDownloadState() == 2 && preferences.getDownloadEnabled() == 1) {
        	holder.statusText.setVisibility(View.VISIBLE);
        	track.setSource(trackTmp.getSource());
        	track.setDownloadState(trackTmp.getDownloadState());
        	// 0 is both the initial value and the value after a cancel, and it shows a plain label
        	// rather than 0%.
        	if (downloadProgress == 0) {
        		holder.statusText.setText("Downloading");
        	}
        	else
        	{
        		holder.statusText.setText("Download "+downloadProgress+"%");
        	}
        	        	
        }
        else if (trackTmp.getId() == track.getId() && trackTmp.getDownloadState() == 1 && preferences.getDownloadEnabled() == 1) {
        	track.setSource(trackTmp.getSource());
        	track.setDownloadState(trackTmp.getDownloadState());
        	holder.statusText.setVisibility(View.VISIBLE);
        	holder.statusText.setText("Waiting");
        	        	
        }
        else if (trackTmp.getId() == track.getId() && trackTmp.getDownloadState() == 4 && preferences.getDownloadEnabled() == 1) {
        	track.setSource(trackTmp.getSource());
        	track.setDownloadState(trackTmp.getDownloadState());
        	holder.statusText.setVisibility(View.VISIBLE);
        	holder.statusText.setText("Fail!");
        	        	
        }
        else
        {
        	// Reached in every other case, such as a download setting other than 1, a stored state
        	// of 0 or a record whose id differs. The stored source and state are still copied, but
        	// the label is hidden.
        	track.setSource(trackTmp.getSource());
        	track.setDownloadState(trackTmp.getDownloadState());
        	holder.statusText.setVisibility(View.GONE);
        	        	
        }
        
        // on click option button
        
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A download setting of 0 gives the plain menu and any other value the menu with a
            	// download entry; the listener is attached again on each bind so it holds this
            	// row's track and position.
            	if (preferences.getDownloadEnabled() == 0) {
            		showTrackOptions(track,position);
            	}
            	else
            	{
            		showDownloadOptions(track,position);
            	}
            }
        });
        
        return row;
    }
    
    /**
     * Shows the track options used when download mode is not set
     * @param track the track to apply the options to
     * @param position the position of the track in the list
     */
    public void showTrackOptions(final MobaseTrackObject track, final int position) {
    	CharSequence[] options;
    	
        // The switch cases index into this array, so Play is 0, and Cancel at 5 has no case and
        // only dismisses.
        options = new CharSequence[]{
                "Play",
                "Add to Favorite",
                "Add to Playlists",
                "Remove from History",
                "Download ringtone",
                "Cancel"
            };
        
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(track.getTitle());
        b.setCancelable(true);
        b.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: // Play
                    	// putParcelableArrayListExtra requires a Parcelable element type; the
                    	// receiver gets the full list plus the tapped position, not just the one
                    	// track.
                    	Intent intent = new Intent("a.intent.item.clickplay");
                    	intent.putParcelableArrayListExtra("trackLists", tracks);
                    	intent.putExtra("position", position);
                    	context.sendBroadcast(intent);
                    break;
                    case 1: // Favorite
                        PlaylistDialogs.addToFavorites(context, track);
                        break;
                    case 2: // Playlist
                        PlaylistDialogs.showPlaylistPicker(context, track,trackStore);
                        break;
                    case 3: // Remove from history
                    	// Removal from history sets the play count to 0, saves it to the store and
                    	// then broadcasts the refresh action.
                    	track.setPlayCount(0);
                    	trackStore.updatePlayCount(track);
                    	context.sendBroadcast(new Intent("a.intent.refresh.history"));
                    	Toast.makeText(context, "Remove "+track.getTitle()+" from History successed", Toast.LENGTH_SHORT).show();
                    	break;
                    case 4: // Download ringtone
                        MediaUtils.downloadRingtone(context);
                        break;
                    
                }
                dialog.dismiss();
            }
        });
        b.show();
    }
    
    /**
     * Shows the track options with a download control
     * @param track the track to apply the options to
     * @param position the position of the track in the list
     */
    public void showDownloadOptions(final MobaseTrackObject track, final int position) {
    	CharSequence[] options;
       
        String downloadControl = "Download";
        
        // The label of the fifth entry follows the item's download state as copied in getView: 4
        // gives Download again, 3 Delete file, 1 or 2 Cancel download, and any other value, such
        // as 0, gives Download. The handler for index 4 tests the same states in the same order,
        // so the label and the action stay matched.
        if (track.getDownloadState() == 4) {
        	downloadControl = "Download again";
        }
        
        else if (track.getDownloadState() == 3) {
        	downloadControl = "Delete file";
        }
        
        else if (track.getDownloadState() == 2 || track.getDownloadState() == 1) {
        	downloadControl = "Cancel download";
        }
        else
        {
        	downloadControl = "Download";
        }
        
        // Inserting downloadControl moves Download ringtone to index 5 and Cancel to 6 compared
        // with showTrackOptions.
        options = new CharSequence[]{
                "Play",
                "Add to Favorite",
                "Add to Playlists",
                "Remove from History",
                downloadControl,
                "Download ringtone",
                "Cancel"
            };
        
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(track.getTitle());
        b.setCancelable(true);
        b.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: // Play
                    	Intent intent = new Intent("a.intent.item.clickplay");
                    	intent.putParcelableArrayListExtra("trackLists", tracks);
                    	intent.putExtra("position", position);
                    	context.sendBroadcast(intent);
                    break;
                    case 1: // Favorite
                        PlaylistDialogs.addToFavorites(context, track);
                        break;
                    case 2: // Playlist
                        PlaylistDialogs.showPlaylistPicker(context, track, trackStore);
                        break;
                    case 3: // Remove from history
                    	track.setPlayCount(0);
                    	trackStore.updatePlayCount(track);
                    	context.sendBroadcast(new Intent("a.intent.refresh.history"));
                    	Toast.makeText(context, "Remove "+track.getTitle()+" from History successed", Toast.LENGTH_SHORT).show();
                    	break;
                    case 4: // Set Download
                    	if (track.getDownloadState() == 4) {
                    		// Retrying a failed track updates its existing record to state 1
                    		// instead of adding it again.
                    		if (MediaUtils.isOnline(context)) {
                    			track.setDownloadState(1);
                        		trackStore.updateDownloadState(track);
                        		
                    		}else {
            					Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
            				}
                    		
                    	}
                    	else if (track.getDownloadState() == 3) {
                    		// Deleting sets state 0 before removing the file at the track's
                    		// source, and then redraws; with state 0 the status label is hidden.
                    		track.setDownloadState(0);
                    		trackStore.updateDownloadState(track);
                    		MediaUtils.deleteFile(track.getSource());
                    		notifyDataSetChanged();
                    		
                    	}
                    	else if (track.getDownloadState() == 2 || track.getDownloadState() == 1) {
                    		// Cancelling also resets the shared progress to 0, so a later row in
                    		// state 2 starts with the plain label, and then sends the cancel
                    		// action.
                    		track.setDownloadState(0);
                    		trackStore.updateDownloadState(track);
                    		downloadProgress = 0;
                    		context.sendBroadcast(new Intent("a.intent.cancelfile.saver"));
                    	}
                    	else
                    	{
                			
                    		// This follows the same path as the Download entry in
                    		// DragTrackAdapter: a cached track is updated to state 1, an uncached
                    		// one is added with state 1, and offline only shows a toast.
                    		if (MediaUtils.isOnline(context)) {
                    			if (trackStore.isTrackCached(track.getId())) {
                    				track.setDownloadState(1);
                    				trackStore.updateDownloadState(track);
                    			}
                    			else
                    			{
                    				track.setDownloadState(1);
                    				trackStore.addTrack(track);
                    			}
                			}
                			else
                			{
                				Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
                			}
                			
                    	}
                    	// Sent after every branch of this case, including the delete, cancel and
                    	// offline paths.
                    	context.sendBroadcast(new Intent("a.intent.startfile.saver"));
                    	
                    	break;
                    case 5: // Download ringtone
                        MediaUtils.downloadRingtone(context);
                        break;
                    
                }
                dialog.dismiss();
            }
        });
        b.show();
    }
    
    /**
     * Stores the new percentage and redraws every row, so rows in state 2 show it at once.
     */
    public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
		notifyDataSetChanged();
	}
	
	
    /**
     * Holds all the views in a track item
     */
    public class TrackViewHolder {
        ImageView coverImage,  optionsButton;
        TextView titleText, usernameText, durationText, playbackCountText, likeCountText,statusText;
        MobaseGIFView gifView;
    }
}
