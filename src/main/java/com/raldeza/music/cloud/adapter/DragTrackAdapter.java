/*
 * Backs a reorderable list of tracks: the caller supplies a list with setTracks, getView binds
 * each row from it, and moveTrack and removeTrack edit that same list in place and redraw. Each
 * row shows the title and artist, and the cover through ImageLoader when the HD setting is
 * nonzero. The row whose track id matches the playing id in AppSettings gets a visible GIF and red
 * text. Tapping a row's spinner area opens one of two option dialogs, chosen by the download
 * setting, which pass the track to PlaylistDialogs, MediaUtils or the TrackManager store.
 */
package com.raldeza.music.cloud.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.image.ImageLoader;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.util.AppSettings;
import com.raldeza.music.cloud.util.MediaUtils;
import com.raldeza.music.cloud.util.PlaylistDialogs;
import com.raldeza.music.cloud.widget.MobaseGIFView;

import java.util.ArrayList;

public class DragTrackAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference from setTracks, so moveTrack and removeTrack also change the caller's
     * list. It is null until setTracks is called; getCount reports that as empty, but getTrack,
     * removeTrack and findTrackPosition would throw NullPointerException.
     */
    private ArrayList<MobaseTrackObject> tracks;

    private ImageLoader imageLoader;
    LayoutInflater inflater;
    /**
     * Queried for whether a track is already queued or cached, and written to when a download is
     * requested.
     */
    private TrackManager trackStore;
    /**
     * Read on every bind and tap, so changes to the HD, download or playing-track settings take
     * effect at the next redraw.
     */
    private AppSettings preferences;

    /**
     * Instantiates the adapter, its ImageLoader and helpers
     * @param activity activity in which the adapter's context is
     */
    public DragTrackAdapter(Context activity) {
        this.context = activity;
        this.imageLoader = new ImageLoader(activity);
        this.inflater = LayoutInflater.from(activity);
        this.preferences = new AppSettings(activity);
        this.trackStore = new TrackManager(activity);

       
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
    	return getTrack(i);
    }

    public MobaseTrackObject getTrack(int i) {
        return getTracks().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the position itself, so an id belongs to the slot rather than the track and
        // changes when moveTrack shifts items.
        return i;
    }

    /**
     * Sets the incoming View (either a DragTrackViewHolder or a new inflated View) with a track object
     */
    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final DragTrackViewHolder holder;

        // A null row means no recycled view is offered; the new row keeps its holder in the tag so
        // later binds skip the findViewById lookups.
        if (row == null) {

        	// set layout row
            row = inflater.inflate(R.layout.layout_item_drag_track,null);

           // set view holder
           holder = new DragTrackViewHolder();
           
           holder.titleText = (TextView) row.findViewById(R.id.txt_title);
           holder.usernameText = (TextView) row.findViewById(R.id.txt_username);
           holder.coverImage = (ImageView) row.findViewById(R.id.img_cover);
           holder.gifView = (MobaseGIFView) row.findViewById(R.id.img_gif);
           holder.spinnerLayout = (RelativeLayout) row.findViewById(R.id.layout_spinner);
           row.setTag(holder);
        } else {
           // get the view holder
           holder = (DragTrackViewHolder) row.getTag();
        }
        
        final MobaseTrackObject track = getTracks().get(position);
        // Any nonzero HD setting loads the cover; with 0 the cover view is left as it was.
        if (preferences.getHdEnabled() != 0) {
        	imageLoader.displayImage(track.getCoverUrl(), holder.coverImage,0);
        }
        
        // Concatenating with an empty string turns a null title or artist into the text null
        // instead of passing null to setText.
        holder.titleText.setText(""+track.getTitle());
        holder.usernameText.setText(""+track.getArtistName());
        
        // Both branches set the visibility and both text colours, because a recycled row would
        // otherwise keep the highlight of the track it showed before.
        if (preferences.getPlayingTrackId() == track.getId()) {
        	holder.gifView.setVisibility(View.VISIBLE);
        	holder.titleText.setTextColor(Color.RED);
        	holder.usernameText.setTextColor(Color.RED);
        }
        else
        {
        	holder.gifView.setVisibility(View.GONE);
        	holder.titleText.setTextColor(Color.WHITE);
        	holder.usernameText.setTextColor(Color.GRAY);
        }
        
       // on click list item
        holder.spinnerLayout.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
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
     * Removes the first element equal to track; if none is found, the list is unchanged but the
     * view is still refreshed.
     */
    public void removeTrack(MobaseTrackObject track)
    {
    	tracks.remove(track);
    	notifyDataSetChanged();
    }
    
    /**
     * The guard skips only a null or empty list. newIndex applies to the list after the removal,
     * so moving 0 to 2 in [A, B, C, D] gives [B, C, D] and then [B, C, A, D]; both indexes must
     * lie between 0 and size minus one.
     */
    public void moveTrack(int oldIndex, int newIndex) {
        if (tracks != null && tracks.size() > 0) { 
            MobaseTrackObject track = tracks.get(oldIndex); 
            tracks.remove(track); 
            tracks.add(newIndex, track); 
            notifyDataSetChanged();
        }
    }
    
    /**
     * Finds the index (the position) of a MobaseTrackObject with the given ID.
     *
     * @param id The ID of the MobaseTrackObject.
     * @return The index of the MobaseTrackObject, or 0 if none matches.
     */
    public int findTrackPosition(long id) {
        // A linear scan by id that returns the first match; because a miss also yields 0, a result
        // of 0 cannot tell a match at the top from no match.
        for (int i = 0; i < getTracks().size(); i++) {
            if (getTracks().get(i).getId() == id) {
                return i;
            }
        }
        
        return 0;
    }
    
    public void showTrackOptions(final MobaseTrackObject track,final int position) {
    	CharSequence[] options;
    	
        // The switch below selects by index into this array, so reordering the entries means
        // renumbering the cases.
        options = new CharSequence[]{
                "Add to Favorite",
                "Add to Playlists",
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
                    case 0: // Favorite
                        PlaylistDialogs.addToFavorites(context, track);
                        break;
                    case 1: // Playlist
                        PlaylistDialogs.showPlaylistPicker(context, track,trackStore);
                        break;
                    case 2: // Download ringtone
                        MediaUtils.downloadRingtone(context);
                        break;
                    
                }
                // Dismissal follows every choice, including Cancel at index 3, which has no case.
                dialog.dismiss();
            }
        });
        b.show();
    }
    
    /**
     * Shows the track options with a download entry
     * @param track the track to apply the options to
     * @param position the position of the track in the list
     */
    public void showDownloadOptions(final MobaseTrackObject track,final int position) {
    	CharSequence[] options;
    	
        // Download sits at index 2 here, which moves Download ringtone to 3 and Cancel to 4
        // compared with showTrackOptions.
        options = new CharSequence[]{
                "Add to Favorite",
                "Add to Playlists",
                "Download",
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
                    case 0: // Favorite
                        PlaylistDialogs.addToFavorites(context, track);
                        break;
                    case 1: // Playlist
                        PlaylistDialogs.showPlaylistPicker(context, track, trackStore);
                        break;
                    case 2: // Set Download
                    	// A track already in the download queue only gets a toast; the break
                    	// leaves the switch, so the dialog is still dismissed below.
                    	if(trackStore.isTrackInDownloads(track.getId()))
                    	{
                    		Toast.makeText(context, ""+track.getTitle()+" is existed in download queue!", Toast.LENGTH_SHORT).show();
                    		break;
                    	}
            			
                		// When offline, only a toast is shown: there is no store change and no
                		// broadcast.
                		if (MediaUtils.isOnline(context)) {
                			// A track already in the store only has its state set to 1 and saved;
                			// otherwise state 1 is set before addTrack, so the new record is
                			// stored with that state.
                			if (trackStore.isTrackCached(track.getId())) {
                				track.setDownloadState(1);
                				trackStore.updateDownloadState(track);
                			}
                			else
                			{
                				track.setDownloadState(1);
                				trackStore.addTrack(track);
                			}
                			notifyDataSetChanged();
                			context.sendBroadcast(new Intent("a.intent.startfile.saver"));
            			}
            			else
            			{
            				Toast.makeText(context, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
            			}
                		
                    	
                    	break;
                    case 3: // Download ringtone
                        MediaUtils.downloadRingtone(context);
                        break;
                    
                }
                dialog.dismiss();
            }
        });
        b.show();
    }

    /**
     * Holds all the views in a track item
     */
    public class DragTrackViewHolder {
    	ImageView coverImage;
        TextView titleText,usernameText;
        RelativeLayout spinnerLayout;
        
        MobaseGIFView gifView;
    }
}
