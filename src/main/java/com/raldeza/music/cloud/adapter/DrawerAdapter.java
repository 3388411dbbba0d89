/*
 * Feeds an expandable list from a list of group titles and a map from each title to its child
 * items, and shows each child's key as its text. Group and child rows inflate their layouts once
 * and reuse recycled views after that. setSelected records one group/child pair and asks for a
 * redraw. getChildView then paints that child with the pressed background and every other child
 * with the normal one.
 */
package com.raldeza.music.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.object.KeyValueItem;

import java.util.HashMap;
import java.util.List;

public class DrawerAdapter extends BaseExpandableListAdapter {

	private List<String> groupTitles;
	private HashMap<String, List<KeyValueItem>> childrenMap;
	private Context context;
	/**
	 * -1 matches no real position, so nothing is highlighted until setSelected is called.
	 */
	private int selectedGroup = -1, selectedChild = -1;

	public DrawerAdapter(Context context, List<String> groupTitles,
			HashMap<String, List<KeyValueItem>> childrenMap) {
		this.context = context;
		this.groupTitles = groupTitles;
		this.childrenMap = childrenMap;
	}
	
	public void setSelected(int groupPosition, int childPosition) {
		selectedGroup = groupPosition;
		selectedChild = childPosition;
		// The redraw makes the visible children bind again. The old highlight disappears because
		// every child bind sets its background.
		notifyDataSetChanged();
	}

	public Object getChild(int groupPosition, int childPosition) {
		// The title at groupPosition is the map key, so every title needs an entry in childrenMap.
		// Two equal titles share one child list.
		return this.childrenMap.get(this.groupTitles.get(groupPosition)).get(
				childPosition);
	}

	/**
	 * Ids are plain positions and hasStableIds reports false, so an id does not follow its item
	 * when the lists change.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final String childText = ((KeyValueItem) getChild(groupPosition, childPosition)).getKey();

		// A recycled view is reused as it is. The text and the background are set on every bind,
		// so nothing from an earlier row stays.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_item_drawer, null);
		}

		TextView txtListChild = (TextView) convertView.findViewById(R.id.textview);
		LinearLayout boxItemDrawer = (LinearLayout) convertView.findViewById(R.id.item_drawer_root);
		
		// The selected item is highlighted, except in group 3
		if (groupPosition == selectedGroup && childPosition == selectedChild && selectedGroup != 3) {
			// Both branches set a background, so a reused view that was highlighted before goes
			// back to normal here.
			boxItemDrawer.setBackgroundResource(R.drawable.onclick_item_press);
		} else {
			boxItemDrawer.setBackgroundResource(R.drawable.onclick_nomal);
		}

		txtListChild.setText(childText);
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return this.childrenMap.get(this.groupTitles.get(groupPosition)).size();
	}

	public Object getGroup(int groupPosition) {
		return this.groupTitles.get(groupPosition);
	}

	public int getGroupCount() {
		return this.groupTitles.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String headerTitle = (String) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_item_group_drawer, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.textview);
		lblListHeader.setText(headerTitle);

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
