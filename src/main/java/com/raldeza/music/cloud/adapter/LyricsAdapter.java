/*
 * Shows a list of Lyric objects as rows with the song name, a "singer on album" line and a lyric
 * snippet. Every count, item and row lookup goes through getLyrics, so the list passed to the
 * constructor or to setLyrics is the only data source. Rows are reused through a LyricsViewHolder
 * kept in each view's tag. A row is coloured red when its position equals selectedPosition and
 * white otherwise.
 */
package com.raldeza.music.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.object.Lyric;
import com.raldeza.music.cloud.util.AppSettings;

import java.util.List;

public class LyricsAdapter  extends ArrayAdapter<Lyric> {

    private List<Lyric> lyrics;
    private Context context;
    AppSettings settings;
    /**
     * -1 means no row is selected, so every row is drawn in white until this holds a real
     * position.
     */
    private int selectedPosition = -1;
    
    public LyricsAdapter(Context context, List<Lyric> lyrics) {
        // Only the layout id goes to the superclass, and getView is overridden, so ArrayAdapter
        // never builds rows from it; getView inflates the same layout itself.
        super(context, R.layout.layout_item_listview_lyrics);
        this.context = context;
        // setLyrics also calls notifyDataSetChanged.
        setLyrics(lyrics);
        settings=new AppSettings(context);
    }
    
    @Override
    public int getCount() {
    	// The list is read with no null check, so the lyrics list must be non-null before the view
    	// asks for a count.
    	return getLyrics().size();
    }

    @Override
    public Lyric getItem(int position) {
        // The rows come from the lyrics field, not from the superclass's own (empty) list.
        return getLyrics().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
/**
 * Caches the three TextViews of one row so a reused row skips the findViewById lookups.
 */
public static class LyricsViewHolder {
	public TextView songName,singer,snippet;
}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	LyricsViewHolder holder;
        if (convertView == null) {
        	holder=new LyricsViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with no parent, so it is created fresh here and handed back to
            // the list view to attach.
            convertView = inflater.inflate(R.layout.layout_item_listview_lyrics, null); 
            holder.songName=(TextView)convertView.findViewById(R.id.tv_song_name);
            holder.singer=(TextView)convertView.findViewById(R.id.tv_singer);
            holder.snippet=(TextView)convertView.findViewById(R.id.tv_snippet);
            // The holder is stored as the tag so the else branch can get it back when the list
            // view passes in a recycled row.
            convertView.setTag(holder);
    	}else{
    		holder=(LyricsViewHolder)convertView.getTag();
    	}
    	Lyric lyric =getLyrics().get(position);
       
       
        holder.songName.setText(lyric.getSongName()); 
        // For example, singer "A" and album "B" give "A on B".
        holder.singer.setText(lyric.getSinger()+" on "+lyric.getAlbumName()); 
		// TextUtils.isEmpty is true for both null and "", so either one shows the fixed
		// placeholder text.
		if (TextUtils.isEmpty(lyric.getLyricText())) {
			holder.snippet.setText("No lyric for Track"); 
		} else {
			holder.snippet.setText(lyric.getLyricText()); 
		}
		// Both branches set all three colours, so a recycled row never keeps the red of the row it
		// last showed.
		if (selectedPosition != -1 && selectedPosition == position) {
			holder.songName.setTextColor(context.getResources().getColor(
					R.color.red));
			holder.singer.setTextColor(context.getResources().getColor(
					R.color.red));
			holder.snippet.setTextColor(context.getResources().getColor(
					R.color.red));
		} else {
			holder.songName.setTextColor(context.getResources().getColor(
					R.color.white));
			holder.singer.setTextColor(context.getResources().getColor(
					R.color.white));
			holder.snippet.setTextColor(context.getResources().getColor(
					R.color.white));
		}
        return convertView;
    }

	public List<Lyric> getLyrics() {
		return lyrics;
	}

	public void setLyrics(List<Lyric> lyrics) {
		this.lyrics = lyrics;
		// Redraws the list with the new rows right away.
		notifyDataSetChanged();
	}
}
