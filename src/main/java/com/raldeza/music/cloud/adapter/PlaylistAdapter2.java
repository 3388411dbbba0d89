/*
 * Shows playlists as list rows built from UserInfo objects. The list stays null until setPlaylists
 * is called, and getCount reports zero until then. appendPlaylists adds to that same list in
 * place, so setPlaylists must first supply a list that can grow. Each row reuses a
 * PlaylistViewHolder kept in the view's tag. A cover image is loaded only when the HD setting is
 * not 0.
 */
package com.raldeza.music.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.image.ImageLoader;
import com.raldeza.music.cloud.object.UserInfo;
import com.raldeza.music.cloud.util.AppSettings;

import java.util.ArrayList;

/**
 * Lists playlists held as UserInfo. Each row shows the user's avatar as the cover, the user name
 * as the subtitle, the title and the track count.
 */
public class PlaylistAdapter2 extends BaseAdapter {

	/**
	 * Null until setPlaylists runs; getCount guards against null, but appendPlaylists and getItem
	 * do not.
	 */
	private ArrayList<UserInfo> playlists;
	private Context context;
	private ImageLoader imageLoader;
	LayoutInflater inflater;
	private AppSettings settings;
	public PlaylistAdapter2(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context);
		inflater = LayoutInflater.from(context);
		settings=new AppSettings(context);
	}

	public ArrayList<UserInfo> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(ArrayList<UserInfo> list) {
		this.playlists = list;
		notifyDataSetChanged();
	}
	
	public void appendPlaylists(ArrayList<UserInfo> list) {
		// Adds to the list already held, so the caller's list from setPlaylists grows too.
		playlists.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view can be attached before any data arrives.
		return getPlaylists() == null ? 0 : getPlaylists().size();
	}

	@Override
	public Object getItem(int position) {
		return getPlaylists().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		final PlaylistViewHolder holder;
		if (rowView == null) {
			rowView=inflater.inflate(R.layout.layout_item_playlist, null);
			holder=new PlaylistViewHolder();
			holder.username = (TextView)rowView.findViewById(R.id.txt_username);
			holder.title = (TextView)rowView.findViewById(R.id.txt_title);
			holder.trackCount= (TextView)rowView.findViewById(R.id.txt_track_count);
			holder.cover = (ImageView)rowView.findViewById(R.id.imageview_cover);
			holder.options = (ImageView)rowView.findViewById(R.id.imageview_options);
			// The holder is stored as the tag so recycled rows take the else branch and skip the
			// lookups.
			rowView.setTag(holder);
		} else {
			holder=(PlaylistViewHolder)rowView.getTag();
		}
		final UserInfo user= getPlaylists().get(position); 
		// 0 means images are not loaded
		if (settings.getHdEnabled() != 0) {
			imageLoader.displayImage(user.getAvatarUrl(), holder.cover,0);
		}
		// The empty-string prefix turns each value into a String before setText.
		holder.username.setText(""+user.getUserName());
		holder.title.setText(""+user.getTitle());
		// Only counts above 1 are plural: 2 gives "2 tracks", while 1 gives "1 track" and 0 gives
		// "0 track".
		if (user.getTrackCount()>1) {
			holder.trackCount.setText(""+user.getTrackCount()+" tracks");
		}else{
			holder.trackCount.setText(""+user.getTrackCount()+" track");
		}
		
		// The options icon is hidden on every bind, so these rows never show it.
		holder.options.setVisibility(View.GONE);
		return rowView;
	}
	public class PlaylistViewHolder{
		TextView username;
		TextView title;
		TextView trackCount;
		ImageView cover;
		ImageView options;
	}
}
