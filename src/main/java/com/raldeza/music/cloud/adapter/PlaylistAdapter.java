package com.raldeza.music.cloud.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.object.Playlist;
import com.raldeza.music.cloud.util.PlaylistDialogs;

import java.util.ArrayList;

/**
 * An adapter for a list of local playlists.
 * This can be linked to activities/fragments using an ArrayList of Playlist objects via setPlaylists(playlists), cast to a BaseAdapter
 */
public class PlaylistAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Playlist> playlists;
    LayoutInflater inflater;

    /**
     * Instantiates the adapter
     * @param activity the activity in which the adapter's context is
     */
    public PlaylistAdapter(Context activity) {
        this.context = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Returns the list held by the adapter, not a copy.
     */
    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    /**
     * Keeps the caller's list itself and redraws. A null list gives a count of 0.
     */
    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getPlaylists() == null ? 0 : getPlaylists().size();
    }

    @Override
    public Object getItem(int i) {
        return getPlaylists().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when the list is replaced.
        return i;
    }

    /**
     * Sets the incoming View (either a PlaylistViewHolder or a new inflated View) with a playlist
     */
    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final PlaylistViewHolder holder;

        // A null row means nothing to recycle. Otherwise the holder from the tag is reused and
        // every view is set again below.
        if (row == null) {

            // set layout row
             row = inflater.inflate(R.layout.layout_item_local_playlist,null);

            // set view holder
            holder = new PlaylistViewHolder();

            holder.titleText = (TextView) row.findViewById(R.id.txt_title);
            holder.trackCountText = (TextView) row.findViewById(R.id.txt_track_count);
            holder.optionsButton = (ImageView) row.findViewById(R.id.imageview_options);

            row.setTag(holder);

        } else {
            // get the view holder
            holder = (PlaylistViewHolder) row.getTag();
        }

        // get playlist object at the position
        final Playlist playlist = getPlaylists().get(position);

        holder.titleText.setText(""+playlist.getName());
        
        // Only counts above one take the plural, so 0 and 1 both show "track".
        if (playlist.getTrackCount() > 1) {
        	 holder.trackCountText.setText(""+playlist.getTrackCount()+" tracks");
		}
        else
        {
        	 holder.trackCountText.setText(""+playlist.getTrackCount()+" track");
        }
        
       

        // on click option button
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set on every bind so a recycled row acts on this row's playlist.
                showPlaylistOptions(playlist, position);
            }
        });

        return row;
    }

    /**
     * Shows an alertDialog with options (rename, delete)
     * @param playlist the playlist to apply the options to
     * @param position the position of the playlist in the list
     */
    public void showPlaylistOptions(final Playlist playlist, final int position) {
        // Indices must match the switch cases. "Cancel" (2) has no case and only dismisses.
        CharSequence[] options = new CharSequence[] {
                "Rename",
                "Delete",
                "Cancel"
        };

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(playlist.getName());
        b.setCancelable(true);
        b.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: // Rename
                        PlaylistDialogs.showRenamePlaylist(context, playlist);
                        break;

                    case 1: // Delete
                        PlaylistDialogs.showDeletePlaylist(context, playlist);
                        break;
                }
                dialog.dismiss();
            }
        });
        b.show();
    }

    /**
     * Holds all the views in a playlist item
     */
    public class PlaylistViewHolder {
        ImageView optionsButton;
        TextView titleText, trackCountText;
    }
}
