/*
 * Player page that shows the current track's cover, link and favorite state, and offers share,
 * favorite, add-to-playlist, sleep-timer and equalizer actions. It depends on a MobaseMusicPlayer
 * handed in by the constructor or setPlayer, and each action that uses the player checks it for
 * null first. A receiver registered in initViews redraws the cover and favorite button when the
 * app announces a track change, a content reload or a favorites change. toggleFavorite sends that
 * favorites broadcast itself, so this page and others stay in step.
 */
package com.raldeza.music.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldeza.music.cloud.image.ImageLoader;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.services.MobaseMusicPlayer;
import com.raldeza.music.cloud.util.AppSettings;
import com.raldeza.music.cloud.util.BackgroundTask;
import com.raldeza.music.cloud.util.MediaUtils;
import com.raldeza.music.cloud.util.PlaylistDialogs;
import com.raldeza.music.cloud.widget.MobaseCircleImageView;

public class PlayerCenterFragment extends BaseFragment implements
		View.OnClickListener
{
	ImageLoader imageLoader;
	private boolean initialized = false;
	private LinearLayout thumbLayout;
	private MobaseCircleImageView circleCover;
	private ImageView coverImage;
	private ImageView favoriteButton;
	private TextView urlText;
	
	private MobaseMusicPlayer player;

	private TrackManager trackDb;
	private AppSettings settings;

	/**
	 * Update and reload are handled alike; the bookmark action only touches the favorite button,
	 * since the track itself is unchanged.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction = intent.getAction();
			if (strAction.equals("a.intent.update.content.view"))
			{
				if (player != null)
				{
					MobaseTrackObject track = player.getCurrentTrack();
					updateCover(track);
					refreshFavoriteState();
				}
			} 
			else if (strAction.equals("a.intent.refresh.bookmark"))
			{
				refreshFavoriteState();
			} 
			else if (strAction.equals("a.intent.reload.content.fragment"))
			{
				if (player != null)
				{
					MobaseTrackObject track = player.getCurrentTrack();
					updateCover(track);
					refreshFavoriteState();
				}
			}
		}
	};
	private ImageView soundButton;
	private Bitmap defaultCover;

	private Animation rotateAnim;
	/** The system's, when it recreates the page: the activity hands it the player. */
	public PlayerCenterFragment()
	{
	}

	/**
	 * Without a player, the share, favorite, add and browser actions do nothing, and the equalizer
	 * opens with session 0.
	 */
	public PlayerCenterFragment(MobaseMusicPlayer player)
	{
		this.player = player;
	}

	public void setPlayer(MobaseMusicPlayer player)
	{
		this.player = player;
	}
	
	@Override
	protected void initViews(View v)
	{
		trackDb = new TrackManager(activity);
		imageLoader = new ImageLoader(activity);
		settings = new AppSettings(activity);
		
		thumbLayout = (LinearLayout) v.findViewById(R.id.layout_thumb_sound);
		coverImage = (ImageView) v
				.findViewById(R.id.img_normal_cover_player);
		
		urlText = (TextView) v.findViewById(R.id.txt_url);
		urlText.setText("");
		soundButton = (ImageView) v.findViewById(R.id.img_pwsound);
		soundButton.setOnClickListener(this);
		favoriteButton = (ImageView) v.findViewById(R.id.btn_favorite);
		circleCover = (MobaseCircleImageView) v.findViewById(R.id.img_circle_cover_player);
		// The default disc is decoded once and reused as the placeholder before each HD cover
		// loads. The rotation starts here whether or not the circle is shown.
		defaultCover = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.default_disc);
		rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_infinte);
		circleCover.startAnimation(rotateAnim);
		v.findViewById(R.id.layout_btn_player_share).setOnClickListener(this);
		v.findViewById(R.id.layout_btn_player_favorite).setOnClickListener(this);
		v.findViewById(R.id.layout_btn_player_add_to).setOnClickListener(this);
		v.findViewById(R.id.layout_btn_player_sleep).setOnClickListener(this);
		v.findViewById(R.id.layout_btn_player_equlizer).setOnClickListener(this);
		// Registered on the host activity; onDestroy unregisters it.
		registerUpdateReceiver();

		// A positive value shows the spinning circle and hides the thumbnail layout; zero or less
		// does the reverse. updateCover makes the same test.
		if(settings.getPlayerEnabled()>0)
		{
			circleCover.setVisibility(View.VISIBLE);
			thumbLayout.setVisibility(View.GONE);
		}
		else
		{
			circleCover.setVisibility(View.GONE);
			thumbLayout.setVisibility(View.VISIBLE);
		}
		
		initialized = true;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.layout_player_center_fragment;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.img_pwsound:
			openInBrowser();
			break;
		case R.id.layout_btn_player_share:
			if (player != null)
			{
				MobaseTrackObject track = player.getCurrentTrack();
				shareTrack(track);
			}
			break;
			case R.id.layout_btn_player_favorite:
			toggleFavorite();
			break;
		case R.id.layout_btn_player_add_to:
			if(player!= null)
			{
				MobaseTrackObject currentTrack = player.getCurrentTrack();
				PlaylistDialogs.showPlaylistPicker(activity, currentTrack, trackDb);
			}
			break;
		case R.id.layout_btn_player_sleep:
			showSleepTimer();
			break;
		case R.id.layout_btn_player_equlizer:
			openEqualizer();
			break;
		}
	}
	
	public void openInBrowser()
	{
		if(player != null)
		{
		Uri uri = Uri.parse(player.getCurrentTrack().getPermalinkUrl());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		}
	}

	private void registerUpdateReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("a.intent.update.content.view");
		filter.addAction("a.intent.refresh.bookmark");
		filter.addAction("a.intent.reload.content.fragment");
		getActivity().registerReceiver(updateReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver is not registered; catching it lets
			// destruction finish.
			getActivity().unregisterReceiver(updateReceiver);
			} catch (Exception e) {
			e.printStackTrace();
			}
	}
	
	private void updateCover(final MobaseTrackObject track)
	{
		// Appending an empty string turns a null link into the text "null" rather than passing
		// null to setText.
		urlText.setText(track.getPermalinkUrl() +"");
		if(settings.getPlayerEnabled()>0)
		{
			
			// The placeholder appears at once. With HD on, the downloaded cover replaces it when
			// the background task finishes; with HD off, the disc stays.
			circleCover.setImageBitmap(defaultCover);
			if(settings.getHdEnabled() != 0)
			{
				new BackgroundTask(this.activity)
				{
					Bitmap coverBitmap = null;
	
					@Override
					protected void doInBackground()
					{
						// Runs in doInBackground; the bitmap reaches the view only in onFinished.
						coverBitmap = MediaUtils.loadBitmap(PlayerCenterFragment.this.activity, MediaUtils.resolveUrl(track.getCoverUrl()));
					}
					
					protected void onFinished() 
					{
						super.onFinished();
						circleCover.setImageBitmap(coverBitmap);
					};
				}.start();
				
			}
		}
		else
		{
			// Non-player mode loads the cover through ImageLoader into the plain cover view.
			imageLoader.displayImage(track.getCoverUrl(), coverImage, 0);
		}
		
	}
	
	private void toggleFavorite()
	{
		if (player != null)
		{
			MobaseTrackObject track = player.getCurrentTrack();
			if (trackDb.isTrackFavorite(track.getId()))
			{
				// Removing sets the order to 0 and stores it. The favorite count is not lowered,
				// so later favorites keep getting higher orders.
				track.setFavoriteOrder(0);
				trackDb.updateFavoriteOrder(track);
				activity.sendBroadcast(new Intent(
						"a.intent.refresh.bookmark"));
				Toast.makeText(activity,
						"Remove " + track.getTitle()
								+ " from Favorites successed",
						Toast.LENGTH_SHORT).show();
			} 
			else
			{
				// A new favorite takes the running count as its order, then the count goes up by
				// one; with 4 added so far, this track gets order 4 and the count becomes 5.
				track.setFavoriteOrder(settings.getFavoriteCount());
				
				// A track already stored only needs its order updated; otherwise it is inserted
				// whole.
				if (trackDb.isTrackCached(track.getId()))
				{
					
					trackDb.updateFavoriteOrder(track);
				}
				else
					trackDb.addTrack(track);
				
				Toast.makeText(activity,
						"Add " + track.getTitle()
								+ " to Favorites successed",
						Toast.LENGTH_SHORT).show();
				// This fragment's own receiver also catches this broadcast and reselects the
				// favorite button.
				activity.sendBroadcast(new Intent(
						"a.intent.refresh.bookmark"));
				settings.setFavoriteCount(settings.getFavoriteCount()+1);
			}
		}
	}
	
	private void refreshFavoriteState()
	{
		// Favorites made from the lists reach this page before any track has played.
		if (player != null && player.getCurrentTrack() != null)
		{
			MobaseTrackObject track = player.getCurrentTrack();
			if (trackDb.isTrackFavorite(track.getId()))
				favoriteButton.setSelected(true);
			else
				favoriteButton.setSelected(false);
		}
	}
	
	public void shareTrack(MobaseTrackObject track)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// Shares the stream link as plain text, not the permalink shown on the page.
		sendIntent.putExtra(Intent.EXTRA_TEXT, track.getStreamLink());
		sendIntent.setType("text/plain");
		activity.startActivity(Intent.createChooser(sendIntent, "Choose..."));
	}

	private void openEqualizer()
	{
		Intent intent = new Intent(getActivity(),MobaseEqualizerActivity.class);
		// Passes the player's audio session so the equalizer acts on the playing audio. Without a
		// player it passes 0, the same value the equalizer falls back to when the extra is
		// missing.
		intent.putExtra("audioSessionId", getAudioSessionId());
		startActivity(intent);
	}
	
	private int getAudioSessionId()
	{
		return player != null ? player.getAudioSessionId() : 0;
	}
	
	public void showSleepTimer() {
		SleepTimerDialog sleepTimerDialog = new SleepTimerDialog();
	    sleepTimerDialog.show(getFragmentManager(), "datePicker");
		}
}
