package com.raldeza.music.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.raldeza.music.cloud.object.KeyValueItem;
import com.raldeza.music.cloud.object.Playlist;
import com.raldeza.music.cloud.object.PlaylistManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void launcherOpensMainScreenWithQuickListAndDrawer() {
		MobaseMainActivity main = AppHost.start().get();

		List<String> names = new ArrayList<String>();
		for (Playlist p : new PlaylistManager(main).getPlaylists())
			names.add(p.getName());
		assertTrue(names.contains("Quick list"));

		ExpandableListAdapter drawer = ((ExpandableListView) main.findViewById(R.id.expandListview)).getExpandableListAdapter();
		List<String> groups = new ArrayList<String>();
		for (int g = 0; g < drawer.getGroupCount(); g++)
			groups.add((String) drawer.getGroup(g));
		assertEquals("[My Collection, Music Category, Audio Category, About]", groups.toString());
		List<String> collection = new ArrayList<String>();
		for (int c = 0; c < drawer.getChildrenCount(0); c++)
			collection.add(((KeyValueItem) drawer.getChild(0, c)).getKey());
		assertEquals("[Playlist, Favorite, History, Download]", collection.toString());
	}
}
