/*
 * Builds AlertDialogs whose buttons act on the stored data: playlist rows through PlaylistManager,
 * links through PlaylistSongDao, tracks and favorite order through TrackManager. A track is stored
 * before it is linked or made a favorite, so the link or order has a track row to point at. Each
 * dialog reads its list or name when shown and writes only when a button is pressed; the refresh
 * broadcasts tell open screens to reload.
 */
package com.raldeza.music.cloud.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.Playlist;
import com.raldeza.music.cloud.object.PlaylistManager;
import com.raldeza.music.cloud.object.PlaylistSong;
import com.raldeza.music.cloud.object.PlaylistSongDao;
import com.raldeza.music.cloud.object.SoundDatabase;
import com.raldeza.music.cloud.object.TrackManager;

import java.util.ArrayList;

/**
 * The dialogs that make, rename and delete local playlists, put tracks in and out of them, and
 * add a track to the favorites. Each one that changes a playlist broadcasts
 * "a.intent.refresh.playlist".
 */
public class PlaylistDialogs {

	/**
	 * The one action every playlist change sends; screens showing playlists reload on it.
	 */
	private static final String REFRESH_PLAYLIST = "a.intent.refresh.playlist";

	/**
	 * A name field. An empty name, or one hasPlaylistNamed finds, gives a toast and saves nothing;
	 * otherwise the playlist is added with an id one above the highest.
	 */
	public static void showCreatePlaylist(final Context context, final PlaylistManager playlistManager) {
		// Built in code and reached from the click handler through the final variable.
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		input.setHint("Playlist name");
		new AlertDialog.Builder(context)
				.setTitle("New playlist")
				.setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed first, so " Rock " is saved as "Rock" and a name of only spaces
						// counts as empty.
						String name = input.getText().toString().trim();
						if (!isNameFree(context, playlistManager, name)) {
							return;
						}
						// One above the highest id, not the count: with ids 0, 3 and 1 the new id
						// is 4; with no playlists it is 0. Freed ids below the highest are not
						// reused.
						int id = 0;
						for (Playlist playlist : playlistManager.getPlaylists()) {
							id = Math.max(id, playlist.getId() + 1);
						}
						playlistManager.addPlaylist(new Playlist(id, name, 0));
						// Sent after the row is added, so a reloading screen sees it.
						context.sendBroadcast(new Intent(REFRESH_PLAYLIST));
						Toast.makeText(context, "Create playlist " + name + " successed", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * A name field holding the current name. The new name follows the same rule as a new
	 * playlist's; an unchanged name saves nothing.
	 */
	public static void showRenamePlaylist(final Context context, final Playlist playlist) {
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		input.setText(playlist.getName());
		new AlertDialog.Builder(context)
				.setTitle("Rename playlist")
				.setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						// Compared after trimming, so only adding spaces around the old name also
						// saves nothing.
						if (name.equals(playlist.getName())) {
							return;
						}
						// A new manager is opened here rather than passed in.
						PlaylistManager playlistManager = new PlaylistManager(context);
						if (!isNameFree(context, playlistManager, name)) {
							return;
						}
						// The caller's Playlist object is changed too, so a list holding it shows
						// the new name even before it reloads.
						playlist.setName(name);
						playlistManager.updatePlaylist(playlist);
						context.sendBroadcast(new Intent(REFRESH_PLAYLIST));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Asks first, then removes the playlist and its links.
	 */
	public static void showDeletePlaylist(final Context context, final Playlist playlist) {
		new AlertDialog.Builder(context)
				.setTitle(playlist.getName())
				.setMessage("Delete this playlist?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new PlaylistManager(context).removePlaylist(playlist.getId());
						context.sendBroadcast(new Intent(REFRESH_PLAYLIST));
						Toast.makeText(context, "Delete playlist " + playlist.getName() + " successed", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Lists the playlists. The one picked gets the track: the track is stored first if it is not
	 * cached, then linked, and the playlist's count goes up by one unless the track was already in
	 * it.
	 */
	public static void showPlaylistPicker(final Context context, final MobaseTrackObject track,
			final TrackManager trackManager) {
		final PlaylistManager playlistManager = new PlaylistManager(context);
		// Read once when the dialog opens; the tapped index refers to this list.
		final ArrayList<Playlist> playlists = playlistManager.getPlaylists();
		new AlertDialog.Builder(context)
				.setTitle("Add to playlist")
				.setItems(playlistNames(playlists), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Playlist playlist = playlists.get(which);
						// The track row is stored first, so the link made below has a track to
						// point at.
						if (!trackManager.isTrackCached(track.getId())) {
							trackManager.addTrack(track);
						}
						PlaylistSongDao songDao = new PlaylistSongDao(SoundDatabase.getDatabase(context));
						// Checked on each tap, so adding the same track again gives a toast and
						// leaves the count alone.
						if (songDao.isSongInPlaylist(playlist.getId(), track.getId())) {
							Toast.makeText(context, track.getTitle() + " is already in " + playlist.getName(), Toast.LENGTH_SHORT).show();
						} else {
							songDao.addSong(new PlaylistSong(playlist.getId(), track.getId()));
							// The count lives on the Playlist row and is raised by hand here, not
							// recounted from the links.
							playlist.setTrackCount(playlist.getTrackCount() + 1);
							playlistManager.updateTrackCount(playlist);
							context.sendBroadcast(new Intent(REFRESH_PLAYLIST));
							Toast.makeText(context, "Add " + track.getTitle() + " to " + playlist.getName() + " successed", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Lists the playlists that hold the track. The one picked loses it, and its count goes down by
	 * one.
	 */
	public static void showRemoveFromPlaylist(final Context context, final MobaseTrackObject track) {
		final PlaylistManager playlistManager = new PlaylistManager(context);
		final PlaylistSongDao songDao = new PlaylistSongDao(SoundDatabase.getDatabase(context));
		// Filled before the dialog opens by testing every playlist; a track in no playlist gives a
		// dialog with no items and only Cancel.
		final ArrayList<Playlist> holders = new ArrayList<Playlist>();
		for (Playlist playlist : playlistManager.getPlaylists()) {
			if (songDao.isSongInPlaylist(playlist.getId(), track.getId())) {
				holders.add(playlist);
			}
		}
		new AlertDialog.Builder(context)
				.setTitle("Remove from playlist")
				.setItems(playlistNames(holders), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Playlist playlist = holders.get(which);
						songDao.removeSong(new PlaylistSong(playlist.getId(), track.getId()));
						// Lowered by one to match the link removed above.
						playlist.setTrackCount(playlist.getTrackCount() - 1);
						playlistManager.updateTrackCount(playlist);
						context.sendBroadcast(new Intent(REFRESH_PLAYLIST));
						Toast.makeText(context, "Remove " + track.getTitle() + " from " + playlist.getName() + " successed", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * What PlayerCenterFragment's favorite toggle does when it adds: the track takes the favorite
	 * counter as its order, is stored, and the counter goes up. A track already a favorite gets a
	 * toast only.
	 */
	public static void addToFavorites(Context context, MobaseTrackObject track) {
		TrackManager trackManager = new TrackManager(context);
		// An existing favorite returns early, so the counter is not spent.
		if (trackManager.isTrackFavorite(track.getId())) {
			Toast.makeText(context, track.getTitle() + " is already in Favorites", Toast.LENGTH_SHORT).show();
			return;
		}
		AppSettings settings = new AppSettings(context);
		// Takes the counter's current value: with the counter at 3, this track's order is 3 and
		// the counter becomes 4 at the end.
		track.setFavoriteOrder(settings.getFavoriteCount());
		// A cached track only has its order updated; an uncached one is inserted whole, order
		// included.
		if (trackManager.isTrackCached(track.getId())) {
			trackManager.updateFavoriteOrder(track);
		} else {
			trackManager.addTrack(track);
		}
		Toast.makeText(context, "Add " + track.getTitle() + " to Favorites successed", Toast.LENGTH_SHORT).show();
		context.sendBroadcast(new Intent("a.intent.refresh.bookmark"));
		// Raised last, after the track is saved with the old value.
		settings.setFavoriteCount(settings.getFavoriteCount() + 1);
	}

	private static boolean isNameFree(Context context, PlaylistManager playlistManager, String name) {
		// Empty is checked first, so no lookup runs for an empty name.
		if (name.length() == 0) {
			Toast.makeText(context, "Please enter a playlist name", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (playlistManager.hasPlaylistNamed(name)) {
			Toast.makeText(context, "Playlist " + name + " already exists", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Names keep the list's order, so the dialog's item index is the list index.
	 */
	private static CharSequence[] playlistNames(ArrayList<Playlist> playlists) {
		CharSequence[] names = new CharSequence[playlists.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = playlists.get(i).getName();
		}
		return names;
	}
}
