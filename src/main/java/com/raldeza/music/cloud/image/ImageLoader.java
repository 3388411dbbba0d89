/*
 * Loads pictures by url into ImageViews, including recycled list rows. displayImage answers from a
 * shared memory cache, or else shows a placeholder, fetches on a three-thread pool and posts the
 * result to the main thread.
 */
package com.raldeza.music.cloud.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.util.MediaUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a placeholder at once, fetches the picture off the UI thread and keeps it in memory by
 * url. A recycled row's view gets the picture only while it still waits for that url.
 */
public class ImageLoader {
	/**
	 * LruCache counts entries by default, so it holds at most 40 bitmaps, shared by every
	 * instance.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	/**
	 * The last url requested for each view; weak keys keep views that are gone from being held
	 * here.
	 */
	private static final Map<ImageView, String> waiting = new WeakHashMap<ImageView, String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void displayImage(final String url, final ImageView view, int mode) {
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			// Clears any earlier wait, so an older fetch can't replace this picture.
			waiting.remove(view);
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(R.drawable.default_disc);
		if (url == null || url.length() == 0) {
			// No url: the placeholder stays, and an older fetch for this view is ignored.
			waiting.remove(view);
			return;
		}
		waiting.put(view, url);
		pool.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = MediaUtils.loadBitmap(null, url);
				// A failed load leaves the placeholder.
				if (bitmap == null)
					return;
				// Cached even when the view has moved on, so the next request for the url hits the
				// cache.
				cache.put(url, bitmap);
				handler.post(new Runnable() {
					public void run() {
						// When the view was reused for another url or cleared, the result is not
						// shown.
						if (url.equals(waiting.get(view))) {
							waiting.remove(view);
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
