/*
 * Runs as a Robolectric test that starts the app through AppHost and reports what the main screen
 * shows: the action bar title, each drawer group with its item keys, the visible texts and list
 * rows under the main fragment root, and a PNG of the whole window. printLists and texts walk the
 * view tree recursively. save draws the decor view into a bitmap of its current size.
 */
package com.raldeza.music.cloud;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldeza.music.cloud.object.KeyValueItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here (mvn -Pstart test): Robolectric is the phone. Starts the launcher
 * activity, prints the main screen and saves its picture as target/screen-main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		AppHost.prepare();
		MobaseMainActivity main = AppHost.start().get();
		System.out.println("Title: " + main.getActionBarTitle());
		ExpandableListAdapter drawer = ((ExpandableListView) main.findViewById(R.id.expandListview)).getExpandableListAdapter();
		for (int g = 0; g < drawer.getGroupCount(); g++) {
			StringBuilder items = new StringBuilder();
			for (int c = 0; c < drawer.getChildrenCount(g); c++)
				items.append(c == 0 ? "" : ", ").append(((KeyValueItem) drawer.getChild(g, c)).getKey());
			System.out.println("Drawer: " + drawer.getGroup(g) + ": " + items);
		}
		printLists(main.findViewById(R.id.rootFragmentMain));
		save(main.getWindow().getDecorView(), new File("target/screen-main.png"));
	}

	static void printLists(View view) {
		// A visible ListView prints one line for each child row currently laid out, and nothing
		// inside it is searched further.
		if (view instanceof ListView && view.isShown()) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getChildCount(); i++)
				System.out.println("Row: " + texts(list.getChildAt(i)));
		} else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printLists(((ViewGroup) view).getChildAt(i));
		}
	}

	static String texts(View view) {
		// A hidden TextView adds nothing, and every shown text is followed by a space, so a row
		// with texts A and B gives "A B ".
		if (view instanceof TextView)
			return view.isShown() ? ((TextView) view).getText() + " " : "";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	static void save(View root, File file) throws Exception {
		// The root must be laid out first, because createBitmap throws for a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file.getPath());
	}
}
