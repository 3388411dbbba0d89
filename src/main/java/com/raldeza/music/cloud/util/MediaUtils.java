/*
 * Stateless helpers called from the screens; each takes the Context or Activity it needs and keeps
 * nothing between calls. The network, file and image helpers mostly report failure as false or
 * null rather than throwing.
 */
package com.raldeza.music.cloud.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers shared by the screens: network state, files, formatting, playing a list, image
 * fetching and the store/about actions.
 */
public class MediaUtils {

	/**
	 * Joined with the package name for the share text and the rate link.
	 */
	private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * The code hides its settings address in an encoded string. No decoder is written here: the
	 * argument comes back as given, the request made with it fails, and the splash goes on with
	 * the stored settings.
	 */
	public static String decode(String encoded) {
		return encoded;
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager counts as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the track's source names an existing, non-empty file.
	 */
	public static boolean isFileValid(MobaseTrackObject track) {
		String source = track.getSource();
		if (source == null || source.length() == 0) {
			return false;
		}
		File file = new File(source);
		// isFile is false for a directory, so a directory path is not valid; neither is a
		// zero-byte file.
		return file.isFile() && file.length() > 0;
	}

	/**
	 * Deletes the file at path if it is there.
	 */
	public static void deleteFile(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			// The result of delete is ignored; a file that cannot be deleted stays without notice.
			file.delete();
		}
	}

	/**
	 * Milliseconds as "mm:ss", for example 0 gives "00:00" and 75000 gives "01:15". Minutes go on
	 * past 59.
	 */
	public static String formatDuration(long ms) {
		// Whole seconds, remainder dropped: 3,725,000 ms is 3725 s, giving "62:05".
		long seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * A short count: 999 gives "999", 1500 "1.5K", 2300000 "2.3M". The tenth is cut, not rounded,
	 * and a tenth of 0 is left out (1000 gives "1K").
	 */
	public static String formatCount(long count) {
		if (count < 1000) {
			return String.valueOf(count);
		}
		// Counts up to 999,999 use K and anything larger uses M; there is no higher unit.
		long unit = count < 1000000 ? 1000 : 1000000;
		// Dividing by a tenth of the unit keeps one decimal digit: 999,999 gives 9999 tenths, so
		// "999.9K".
		long tenths = count / (unit / 10);
		String text = String.valueOf(tenths / 10);
		if (tenths % 10 != 0) {
			text += "." + (tenths % 10);
		}
		return text + (unit == 1000 ? "K" : "M");
	}

	/**
	 * Asks MobaseMainActivity to hand the list to the player and play it from position, as the
	 * adapters' "Play" item does.
	 */
	public static void playTracks(Activity activity, int position, ArrayList<MobaseTrackObject> tracks) {
		// The extras are named "trackLists" and "position"; the receiver of this action must read
		// the same names.
		Intent intent = new Intent("a.intent.item.clickplay");
		intent.putParcelableArrayListExtra("trackLists", tracks);
		intent.putExtra("position", position);
		activity.sendBroadcast(intent);
	}

	/**
	 * Puts the stored download state (and source) of the same id on a freshly parsed
	 * track. A track with no stored row is left as it is.
	 */
	public static void updateTrackInfo(Context context, MobaseTrackObject track) {
		// A new TrackManager is built on every call.
		MobaseTrackObject stored = new TrackManager(context).getTrack(track.getId());
		// The stored result is used only when its id matches; any other id counts as no stored
		// row.
		if (stored.getId() == track.getId()) {
			track.setDownloadState(stored.getDownloadState());
			track.setSource(stored.getSource());
		}
	}

	/**
	 * The large size of a cover url: "-large." becomes "-t500x500.".
	 */
	public static String resolveUrl(String cover) {
		if (cover == null) {
			return null;
		}
		// replace changes every occurrence in the url, not only the last.
		return cover.replace("-large.", "-t500x500.");
	}

	/**
	 * Fetches and decodes an image. Null when anything fails.
	 */
	public static Bitmap loadBitmap(Activity activity, String url) {
		HttpURLConnection connection = null;
		try {
			// Runs the request on the calling thread.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			InputStream in = connection.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode, so null also covers a
				// non-image response.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static void shareApp(Context context) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// Shares the store page of the running package.
		sendIntent.putExtra(Intent.EXTRA_TEXT, STORE_URL + context.getPackageName());
		sendIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(sendIntent, "Choose..."));
	}

	public static void rateApp(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(STORE_URL + context.getPackageName())));
	}

	/**
	 * A dialog with the app's name and version.
	 */
	public static void openAbout(Context context) {
		// Stays empty when the package lookup fails, giving "Version " with nothing after it.
		String version = "";
		try {
			version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// AlertDialog needs an Activity context; an application context cannot show it.
		new AlertDialog.Builder(context)
				.setTitle("About")
				.setMessage(context.getResources().getString(R.string.app_name)
						+ "\nVersion " + version)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * Opens a store search for ringtone apps.
	 */
	public static void downloadRingtone(Context context) {
		// Opens the store search through whatever app handles the link.
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/search?q=ringtones&c=apps")));
	}
}
