/*
 * Runs one piece of work off the UI thread and reports back on it, with the cancelled flag as the
 * only state the two threads share.
 */
package com.raldeza.music.cloud.util;

import android.app.Activity;

/**
 * Runs doInBackground on a worker thread, then onFinished on the activity's UI thread, unless
 * cancel() came first. A cancelled task's doInBackground still runs to its end; only onFinished
 * is skipped.
 */
public abstract class BackgroundTask {
	private final Activity activity;
	/**
	 * volatile so the worker thread sees a cancel() made on the UI thread.
	 */
	private volatile boolean cancelled = false;

	public BackgroundTask(Activity activity) {
		this.activity = activity;
	}

	protected abstract void doInBackground();

	protected void onFinished() {
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doInBackground();
				// Checked here to skip posting to the UI thread at all.
				if (cancelled) {
					return;
				}
				// The activity stays referenced until this posted runnable has run.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because cancel() can come after posting but before this
						// runs.
						if (!cancelled) {
							onFinished();
						}
					}
				});
			}
		}).start();
	}

	public void cancel() {
		cancelled = true;
	}
}
