/*
 * Main screen of a music streaming app: it hosts a navigation drawer, a fragment area for
 * collections and categories, a sliding-up player panel, and a background worker that downloads
 * queued tracks. onCreate builds the views, fragments and drawer and registers actionReceiver.
 * onStart starts and binds the MobaseMusicPlayer service, and the connection callback builds the
 * player pager once a player instance exists. The player service, the fragments and the download
 * thread reach the activity only through broadcast intents, which actionReceiver turns into seek
 * bar, cover, title and icon updates. State shared across these paths includes musicPlayer (null
 * until bound and after release), the cached duration, and the static loaderThread and downloading
 * flag, which the worker thread and the UI thread both read and write.
 */
package com.raldeza.music.cloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.raldeza.music.cloud.adapter.DrawerAdapter;
import com.raldeza.music.cloud.adapter.SuggestionCursorAdapter;
import com.raldeza.music.cloud.adapter.TabPagerAdapter;
import com.raldeza.music.cloud.image.ImageLoader;
import com.raldeza.music.cloud.object.KeyValueItem;
import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.Playlist;
import com.raldeza.music.cloud.object.PlaylistManager;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.services.MobaseMusicPlayer;
import com.raldeza.music.cloud.services.MobaseMusicPlayer.MusicBinder;
import com.raldeza.music.cloud.services.MobaseMusicPlayer.PlayerState;
import com.raldeza.music.cloud.util.AppInitializer;
import com.raldeza.music.cloud.util.AppSettings;
import com.raldeza.music.cloud.util.MediaUtils;
import com.raldeza.music.cloud.util.PlaylistDialogs;
import com.raldeza.music.cloud.widget.MobaseCirclePageIndicator;
import com.raldeza.music.cloud.widget.MobaseSlidingUpPanelLayout;
import com.raldeza.music.cloud.widget.MobaseSlidingUpPanelLayout.PanelSlideListener;
import com.raldeza.music.cloud.widget.MobaseSlidingUpPanelLayout.PanelState;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One object serves as click, drawer-child, drawer-group and seek bar listener, so every control
 * lands in onClick, onChildClick, onGroupClick or onStopTrackingTouch below.
 */
@SuppressLint("NewApi")
public class MobaseMainActivity extends ActionBarActivity implements
        View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
        SeekBar.OnSeekBarChangeListener {

	/**
	 * Controls of both panel headers; bindViews sets this activity as their click listener, except
	 * btnPlayHeader, whose clicks are taken by its surrounding layout_btn_play_header.
	 */
	private ImageView btnBack, btnPlayPause, btnNext, btnShuffle, btnPlayHeader;
	private LinearLayout btnPlayBackHeader, btnCloseHeader2, btnBackHeader, btnNextHeader,layoutBtnPlayHeader;
	private SeekBar seekbarPlayer;
	private TextView txtTotalTime, txtCurrentTime, txtArtist,txtName;
	private TextView txtTitleTrack, txtCountTrack;
	/**
	 * Created in onCreate, which also adds a "Quick list" playlist with id 0 when none exist, so
	 * at least one playlist is present afterwards.
	 */
	private PlaylistManager playlistManager;
	
	private ImageLoader imageLoader;
	
	/**
	 * Supplies the download queue; tracks is overwritten with that queue by processDownloadQueue
	 * on the worker thread.
	 */
	private TrackManager trackManager;
	private ArrayList<MobaseTrackObject> tracks = new ArrayList<MobaseTrackObject>();
	
	/**
	 * Assigned only in showStartAppAd, so it stays null unless the ad provider setting is 0;
	 * showAdOnExit checks for null.
	 */
	private StartAppAd startAppAd;
	/**
	 * Decoded once in bindViews and shown as the big cover whenever the player setting is 0.
	 */
	private Bitmap defaultCover;
	/**
	 * Set by the panel callbacks and the header back and close buttons; the content-view broadcast
	 * collapses the panel only while this is false, so a new track does not shrink a player the
	 * user has open.
	 */
	private boolean panelExpanded = false;
	/**
	 * True while the search fragment is shown; it gates query submission, suggestion clicks, the
	 * home button and the search branch of onBackPressed.
	 */
	private boolean searchActive = false;

	private SearchView searchView;
	/**
	 * Filled in onCreateOptionsMenu; showMenuItems and resetSearchView read these, so they stay
	 * null until the menu has been created.
	 */
	private MenuItem searchItem, newItem, clearAllItem;
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	
	/**
	 * Null until playerConnection is called back and again after release or disconnect, which is
	 * why almost every use first checks it.
	 */
	private MobaseMusicPlayer musicPlayer;
	
	//ViewPager
	private ViewPager pager;
	
	//Indicator
	private MobaseCirclePageIndicator pageIndicator;
	/**
	 * Rebuilt from scratch on every setupViewPager call.
	 */
	private List<BaseFragment> pagerFragments;
	
	/**
	 * Replaced on every setupViewPager call; lyricsFragment sits at pager index 2 only while the
	 * player setting is non-zero.
	 */
	private PlayerQueueFragment playerQueueFragment;
	private PlayerCenterFragment playerCenterFragment;
	private LyricsFragment lyricsFragment;
	
	private TabPagerAdapter pagerAdapter;
	private ExpandableListView drawerList;
	private DrawerAdapter drawerAdapter;
	/**
	 * Drawer data: group titles in display order and, keyed by those exact title strings, the
	 * child items of each group.
	 */
	private List<String> groupTitles;
	private HashMap<String, List<KeyValueItem>> childMap;
	
	private DrawerLayout drawerLayout;
	private View drawerView;
	private ActionBarDrawerToggle drawerToggle;
	
	/**
	 * Switches the fragments inside the rootFragmentMain container.
	 */
	private FragmentHelper fragmentSwitcher;
	private CountryTrackFragment categoryFragment;
	private HistoryFragment historyFragment;
	private BookmarkFragment favoriteFragment;
	private SearchFragment searchFragment;
	private PlaylistsFragment playlistFragment;
	private DownloadFragment downloadFragment;
	/**
	 * Title shown while the drawer is open; onDrawerClosed puts currentTitle back.
	 */
	private CharSequence drawerOpenTitle = "Menu";
	
	/**
	 * Section title restored when the drawer closes; the clear-all menu action compares it with
	 * "Download", "History" and "Favorites", so those strings must match the ones set in
	 * onChildClick.
	 */
	public CharSequence currentTitle = "";
	private Context appContext;
	private MobaseSlidingUpPanelLayout slidingLayout;
	private LinearLayout collapsedHeader, expandedHeader;
	private InputMethodManager inputMethodManager;
	
	private AppSettings preferences;
	private ImageView imgCoverSliding, imgCoverPlayer, btnRepeat;

	/**
	 * Read from the launch extra "strVersionApp"; checkNewVersion treats it as semicolon-separated
	 * with a version code first.
	 */
	private String appVersion = "";
	/**
	 * Kept in step with the drawer by the toggle callbacks; onBackPressed and onPanelExpanded read
	 * it.
	 */
	private boolean drawerOpen = false;
	/**
	 * When true, leaving search keeps the drawer locked and does not restore previousTitle.
	 */
	private boolean restoreTitleOnExit = false;
	/**
	 * While true the home button acts as back instead of toggling the drawer; previousTitle is the
	 * title saved when search opens.
	 */
	public boolean secondaryPageOpen = false;
	public String previousTitle = "";
	
	boolean serviceBound = false;

	/**
	 * Binding callbacks: the player reference is set and the pager built only once the service is
	 * connected, because the pager fragments are constructed with that player.
	 */
	private ServiceConnection playerConnection = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicPlayer = null;
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the service's own MusicBinder, which hands back the running service
			// object directly.
			MusicBinder binder = (MusicBinder)service;
			musicPlayer = binder.getService();
			
			// The pager is built before serviceBound is set, so its pages always receive a
			// non-null player here.
			setupViewPager();
			
			serviceBound = true;
		}
	};
	
	
	/**
	 * Single entry point for every broadcast registered in registerActionReceiver; it runs on the
	 * main thread, so it can update views directly.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A list was tapped: the queue is replaced by the sent list and playback starts at the
			// sent index; an unbound player or an empty list leaves the player untouched.
			if (action.equals("a.intent.item.clickplay")) {
				ArrayList<MobaseTrackObject> trackLists = intent.getParcelableArrayListExtra("trackLists");
				// A missing index defaults to the first track.
				int position = intent.getIntExtra("position", 0);
				
				if((musicPlayer !=null) && (trackLists.size() > 0) ){

					musicPlayer.setQueue(trackLists);
					musicPlayer.playAt(position);
				}
			}else if ("a.intent.ready.play".equals(action)) {
				// PAUSED state leads to pausePlayback and any other state to startPlayback,
				// through togglePlaybackFromHeader.
				togglePlaybackFromHeader();
			} else if ("a.intent.play.loading".equals(action)) {

			} else if ("a.intent.update.seekbar".equals(action)) {
				// Periodic position tick; updateProgressDisplay also re-reads the duration while
				// it is still short.
				updateProgressDisplay();
			

			}else if ("a.intent.buffer.update".equals(action)) {
				// Buffer level arrives as a percentage and is turned into a seek bar position in
				// updateBufferProgress.
				int percent = intent.getIntExtra("percent", 0);
				updateBufferProgress(percent);
			}
			else if ("a.intent.update.content.view".equals(action)) {
				// A new track has been loaded: cover, titles, counters, icons, seek bar and
				// notification are all refreshed here.
				if (musicPlayer != null) {
					MobaseTrackObject current = musicPlayer.getCurrentTrack();
					
					updateCoverImages(current);
					
					// Cached duration drives the seek bar maximum and the buffer position; it can
					// still be small before the track is prepared, which updateProgressDisplay
					// handles.
					duration = musicPlayer.getDuration();
					

					if (!panelExpanded) {
						slidingLayout.setPanelState(PanelState.COLLAPSED);
					}
					
					updatePlayPauseIcons();
					
					// Concatenating with "" makes a null title or artist show as the text null
					// rather than an empty label.
					txtName.setText(current.getTitle() + "");
					txtArtist.setText(current.getArtistName() + "");
					
					// Progress, buffer and time label are reset so the previous track's values do
					// not linger.
					seekbarPlayer.setProgress(0);
					seekbarPlayer.setSecondaryProgress(0);
					txtCurrentTime.setText("00:00");
					
					refreshRepeatShuffleIcons();
					updateDurationDisplay();
					
					// Index is zero-based here; updateTrackInfo adds one for display.
					updateTrackInfo(current.getTitle(), musicPlayer.getCurrentIndex(),
							musicPlayer.getQueue().size());
					
					musicPlayer.setBackgroundMode(true);	
					musicPlayer.updateNotification();
					
					getFragmentManager().executePendingTransactions();
					
					// When the queue page is not attached, the pager is rebuilt and its pages are
					// asked by broadcast to reload their content and list.
					if(!playerQueueFragment.isAdded()){
						setupViewPager();
						sendBroadcast(new Intent("a.intent.reload.content.fragment"));
						sendBroadcast(new Intent("a.intent.set.data.listview.player"));
					}
				}
			} else if ("a.intent.reload.control".equals(action)) {
				updatePlayPauseIcons();
			} else if ("intent.savefile.success".equals(action)) {
				MediaUtils.isOnline(getApplicationContext());
			}
			else if ("a.intent.startfile.saver".equals(action)) {
				// Start request for the download worker: a new thread is created only when none is
				// recorded and the device is online; processDownloadQueue itself sends this action
				// while loaderThread is set, so that send does not spawn a second worker.
				if (loaderThread == null) {
					boolean isOnline = MediaUtils.isOnline(getApplicationContext());
					if(isOnline)
						startDownloadThread(); 
				}
			}
			else if ("a.intent.delete.ss".equals(action)) {
				// Stops the running download loop and forgets the worker, so the next start
				// request can create a new one.
				setDownloading(false);
				loaderThread = null;
			} else if ("a.intent.cancelfile.saver".equals(action)) {
				// Only clears the flag; the download loop sees it at its next chunk, saves state 0
				// and leaves the loop.
				setDownloading(false);
			}
			else if (intent.getAction().equals("a.intent.send.pause.close")) {
				if (musicPlayer != null) {
					musicPlayer.stopPlayback();
					musicPlayer.release();
					stopService(new Intent(MobaseMainActivity.this, MobaseMusicPlayer.class));
					musicPlayer = null;
				}
				finish();
			}else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				if (intent.getExtras() != null) {
					NetworkInfo networkInfo = (NetworkInfo) intent.getExtras()
							.get("networkInfo");
					if (networkInfo != null
							&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						Toast.makeText(context, "Network connected", Toast.LENGTH_SHORT).show();
						// Start thread download three seconds after connectivity is changed,
						// without holding up the UI thread
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if (loaderThread == null) {
									startDownloadThread();
								}
							}
						}, 3000);

					} else if (intent.getBooleanExtra("noConnectivity", Boolean.FALSE)) {
						Toast.makeText(context, "Network disconnected", Toast.LENGTH_SHORT).show();
						setDownloading(false);
						loaderThread = null;
					}
				}
			}
			
		}
	};
	/**
	 * Static and volatile: written by the UI thread on cancel, delete or disconnect and read by
	 * the worker in its read loop, which must see a cancel without delay.
	 */
	static volatile boolean downloading;

	/**
	 * Order matters: appContext before bindViews, which decodes the default cover with it;
	 * preferences before the drawer and ads, which read settings; appVersion before
	 * checkNewVersion.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_activity_main);
		appContext = this;
		boolean isOnline = MediaUtils.isOnline(getApplicationContext());
		if(!isOnline){
			Toast.makeText(this, "You don't internet connection. Please check internet connection!", Toast.LENGTH_SHORT).show();
		}
		preferences = new AppSettings(this);
		// Clears any playing-track id stored by an earlier run.
		preferences.setPlayingTrackId(-1);
		
		imageLoader = new ImageLoader(this);
		
		bindViews();
		setupActionBar();
		setupSlidingPanel();

		initFragments();
		setupDrawerList();
		
		// Still null here; the real player is set when playerConnection is called back.
		setMusicPlayer(musicPlayer);
		playlistManager = new PlaylistManager(this);
		trackManager = new TrackManager(this);
		// Guarantees at least one playlist exists.
		if(playlistManager.getPlaylists().size() <= 0){
			playlistManager.addPlaylist(new Playlist(0, "Quick list", 0));
		}
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appVersion = extras.getString("strVersionApp");
		}
		AppInitializer.initialize(this);
		checkNewVersion();
		showAdOnLaunch();
		registerActionReceiver();
		
		
		// loaderThread is static and outlives this activity instance, so a recreated activity does
		// not start a second worker while one is still running.
		if (loaderThread == null) {
			startDownloadThread();
		}
	}
	
	//Show Ad Functions
	private void showAdOnLaunch(){
		if(preferences.getAdProvider() == 0){
			showStartAppAd();
		}else if(preferences.getAdProvider() == 1){
			//Admob ad
			loadInterstitialAd();
		}
	}
	
	/**
	 * Shows only an ad that is already loaded; nothing is requested at exit time.
	 */
	private void showAdOnExit(){
		if(preferences.getAdProvider() == 0){
			if(startAppAd !=null){
				if(startAppAd.isReady())
					startAppAd.onBackPressed();
			}
		}else if(preferences.getAdProvider() == 1){
			//Admob ad
			
			if((interstitialAd != null)){
				if(interstitialAd.isLoaded()){
					interstitialAd.show();
				}       
			}		
		}
	}
	
	/**
	 * If no ad is ready, one is loaded and shown on arrival; either way another is loaded right
	 * after showing, so one can be ready for showAdOnExit.
	 */
	public void showStartAppAd(){
		startAppAd = new StartAppAd(this);
		StartAppAd.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");
		
		if(!startAppAd.isReady()){
			startAppAd.loadAd(new AdEventListener(){
				public void onReceiveAd(Ad ad) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				
				public void onFailedToReceiveAd(Ad ad) {
				}
			});
		}else{
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}
	
	private AdRequest adRequest;
	private InterstitialAd interstitialAd;
	/**
	 * A new interstitial is created per call; its listener shows it as soon as it loads, so the
	 * launch ad appears when loading finishes.
	 */
	public  InterstitialAd loadInterstitialAd(){    	
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(preferences.getInterstitialAdUnitId()); 
		
		// The emulator is registered as a test device for this request.
		adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.build();
		
		interstitialAd.loadAd(adRequest);		
		interstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				if(interstitialAd.isLoaded()){
					interstitialAd.show();
				}               
			}
			
			// After the launch ad closes, another is loaded for exit and the listener is removed,
			// so that second ad is not shown on load but waits for showAdOnExit.
			public void onAdClosed() {
				super.onAdClosed();
				interstitialAd.loadAd(adRequest);
				interstitialAd.setAdListener(null);
			}
			
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}		
		});
		return interstitialAd;		
	}

	/**
	 * The section fragments are created once here and reused by every drawer click; none of these
	 * fields is reassigned later, and searchFragment is only added when search opens.
	 */
	private void initFragments() {
		categoryFragment = new CountryTrackFragment();
		favoriteFragment = new BookmarkFragment();
		historyFragment = new HistoryFragment();
		downloadFragment = new DownloadFragment();
		searchFragment = new SearchFragment();
		playlistFragment = new PlaylistsFragment();

		fragmentSwitcher = new FragmentHelper(this, R.id.rootFragmentMain);
		fragmentSwitcher.replaceFragment(playlistFragment, false);

		fragmentSwitcher.replaceFragment(favoriteFragment, false);
		fragmentSwitcher.replaceFragment(historyFragment, false);
		fragmentSwitcher.replaceFragment(downloadFragment, false);
		fragmentSwitcher.replaceFragment(categoryFragment, false);
	}

	/**
	 * Toggle callbacks keep drawerOpen and the title in step with the drawer; syncState runs after
	 * the listener is set so the indicator matches the drawer state.
	 */
	private void setupActionBar() {
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.mini_bg));

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		currentTitle = getResources().getString(R.string.app_name);
		setTitle(currentTitle);

		drawerView = findViewById(R.id.layoutLeft);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.apptheme_ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				setTitle(currentTitle);
				drawerOpen = false;
			}

			public void onDrawerOpened(View drawerView) {
				setTitle(drawerOpenTitle);
				drawerOpen = true;
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		drawerToggle.syncState();
	}

	/**
	 * Used while search is shown: with the indicator off, the home button is routed to
	 * onBackPressed by onOptionsItemSelected.
	 */
	public void lockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(8);
		drawerToggle.syncState();
	}

	/**
	 * Restores the drawer indicator and lets the drawer open again; called when search closes
	 * unless restoreTitleOnExit is set.
	 */
	public void unlockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerToggle.syncState();
	}

	/**
	 * Titles go to the support action bar, which getActionBarTitle reads back.
	 */
	@Override
	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);

	}

	/**
	 * Binds the panel controls and sets both time labels to 00:00 before any track is known.
	 */
	private void bindViews() {
		imgCoverSliding = (ImageView) findViewById(R.id.img_cover_sliding);
		imgCoverPlayer = (ImageView) findViewById(R.id.img_cover_player);
		
		btnRepeat = (ImageView)findViewById(R.id.btn_repeat);
		btnRepeat.setOnClickListener(this);
		
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnPlayPause = (ImageView) findViewById(R.id.btn_play_pause);
		btnPlayPause.setOnClickListener(this);
		
		btnNext = (ImageView) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
		
		btnShuffle = (ImageView) findViewById(R.id.btn_shuffle);
		btnShuffle.setOnClickListener(this);
		
		btnPlayHeader = (ImageView) findViewById(R.id.btn_play_header);
		
		btnPlayBackHeader = (LinearLayout) findViewById(R.id.btn_play_back_header);
		btnPlayBackHeader.setOnClickListener(this);
		
		btnCloseHeader2 = (LinearLayout) findViewById(R.id.btn_close_header2);
		btnCloseHeader2.setOnClickListener(this);
		
		btnBackHeader = (LinearLayout) findViewById(R.id.btn_back_header);
		btnBackHeader.setOnClickListener(this);
		
		layoutBtnPlayHeader = (LinearLayout) findViewById(R.id.layout_btn_play_header);
		layoutBtnPlayHeader.setOnClickListener(this);
		
		btnNextHeader = (LinearLayout) findViewById(R.id.btn_next_header);
		btnNextHeader.setOnClickListener(this);

		
		seekbarPlayer = (SeekBar) findViewById(R.id.seekbar_player);
		seekbarPlayer.setOnSeekBarChangeListener(this);
		
		txtCurrentTime = (TextView) findViewById(R.id.txt_current_time);
		txtCurrentTime.setText("00:00");
		
		txtTotalTime = (TextView) findViewById(R.id.txt_total_time);
		txtTotalTime.setText("00:00");
		
		txtArtist = (TextView) findViewById(R.id.txt_artist);
		txtName = (TextView) findViewById(R.id.txt_name);
		
		txtTitleTrack = (TextView) findViewById(R.id.txt_title_track);
		txtCountTrack = (TextView) findViewById(R.id.txt_count_track);
		
		//load default cover detail
		defaultCover = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.bg_custom);
	}

	
	/**
	 * Marquee scrolling needs the view selected. Example: index 0 of a 12-track queue shows
	 * "1/12".
	 */
	public void updateTrackInfo(String title, int index, int total) {
		txtTitleTrack.setText(title);
		txtTitleTrack.setSelected(true);
		txtTitleTrack.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txtCountTrack.setText(new StringBuilder().append(index + 1).append("/").append(total).toString());
	}
	
	/**
	 * With the player setting 0 the small header cover is left unchanged and the big cover shows
	 * the default bitmap; otherwise both load the track's cover URL. Both fades are forced to 500
	 * ms.
	 */
	private void updateCoverImages(MobaseTrackObject track){
		if(preferences.getPlayerEnabled() != 0){
			imageLoader.displayImage(track.getCoverUrl(), imgCoverSliding, 0);
		}
		imgCoverPlayer.setVisibility(View.GONE);
	    Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_fade_out);
	    animation.setDuration(500);
	    imgCoverPlayer.startAnimation(animation);
	    imgCoverPlayer.animate();
		if(preferences.getPlayerEnabled() != 0){
			imageLoader.displayImage(track.getCoverUrl(), imgCoverPlayer, 0);
		}else{
			imgCoverPlayer.setImageBitmap(defaultCover);
		}
		imgCoverPlayer.setVisibility(View.VISIBLE);
	    Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.animation_fade_in);
	    animation2.setDuration(500);
	    imgCoverPlayer.startAnimation(animation2);
	    imgCoverPlayer.animate();
	}


	
	/**
	 * The panel starts HIDDEN and becomes visible only when a loaded track collapses it, through
	 * the content-view broadcast.
	 */
	private void setupSlidingPanel() {
		slidingLayout = (MobaseSlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		collapsedHeader = (LinearLayout) findViewById(R.id.layout_sliding_heder);
		expandedHeader = (LinearLayout) findViewById(R.id.layout_sliding_heder2);
		expandedHeader.setVisibility(View.GONE);

		slidingLayout.setPanelSlideListener(new PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Header and action bar switch at the halfway point; for example offset 0.3 shows
				// the small header and the bar, 0.7 the large header without the bar.
				if (slideOffset < 0.5) {
					showCollapsedHeader();
					getSupportActionBar().show();
				} else {
					showExpandedHeader();
					getSupportActionBar().hide();
				}

			}

			@Override
			public void onPanelExpanded(View panel) {
				// An open drawer is closed when the player is fully expanded.
				if (drawerOpen) {
					drawerLayout.closeDrawers();
				}

				showExpandedHeader();

				panelExpanded = true;
			}

			@Override
			public void onPanelCollapsed(View panel) {
				showCollapsedHeader();

				// Focus is taken off the search field when the player folds back down.
				searchView.clearFocus();

				panelExpanded = false;
			}

			@Override
			public void onPanelAnchored(View panel) {
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});
		
		slidingLayout.setPanelState(PanelState.HIDDEN);
	}

	private void showExpandedHeader() {
		collapsedHeader.setVisibility(View.GONE);
		expandedHeader.setVisibility(View.VISIBLE);

	}

	private void showCollapsedHeader() {
		collapsedHeader.setVisibility(View.VISIBLE);
		expandedHeader.setVisibility(View.GONE);
	}

	/**
	 * Any failure, such as no focused view, is swallowed and the keyboard simply stays.
	 */
	public void hideKeyboard() {
		try {
			if (inputMethodManager != null
					&& inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								0);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Acts only from EXPANDED or ANCHORED, so a hidden panel is not revealed.
	 */
	private void collapseSlidingPanel() {
		if (slidingLayout != null && (slidingLayout.getPanelState() == PanelState.EXPANDED || slidingLayout.getPanelState() == PanelState.ANCHORED)) {
			slidingLayout.setPanelState(PanelState.COLLAPSED);
		}

	}

	/**
	 * Runs before showMenuItems or resetSearchView can be used, since those need searchItem and
	 * menuItems filled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		searchItem = menu.findItem(R.id.action_search);
		newItem = menu.findItem(R.id.actionNew);
		clearAllItem = menu.findItem(R.id.action_clear_all);

		menuItems.add(searchItem);
		menuItems.add(newItem);
		menuItems.add(clearAllItem);

		// Only the search action is visible at start.
		showMenuItems(new Integer[] { R.id.action_search });

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchText.setTextColor(Color.BLACK);
		
		ImageView searchClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
		searchClose.setImageResource(R.drawable.abc_ic_clear_mtrl_alpha_dark);

		// The adapter's cursor is read back in onSuggestionClick.
		final SuggestionCursorAdapter suggestionAdapter = new SuggestionCursorAdapter(this);
		searchView.setSuggestionsAdapter(suggestionAdapter);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit is ignored unless the search fragment is shown; returning true marks the
				// event handled so SearchView takes no default action.
				if (searchActive) {
					searchView.clearFocus();

					searchFragment.search(query);

					hideKeyboard();
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves text changes to SearchView's own handling, which drives
				// the suggestions.
				return false;
			}
		});

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// The "name" column of the clicked row is trimmed and searched; setQuery with
				// false fills the field without submitting a second time.
				Cursor cur = suggestionAdapter.getCursor();

				if (cur != null && searchActive) {
					cur.moveToPosition(position);

					String q = cur.getString(cur.getColumnIndex("name"));
					q = q.trim();
					searchFragment.search(q);

					hideKeyboard();
					searchView.setQuery(q, false);
					searchView.clearFocus();
				}

				// True marks the click handled, so SearchView does not fire its own suggestion
				// intent.
				return true;
			}
		});

		setupSearchView(menu);

		return true;
	}

	/**
	 * Expanding the search action folds the player, swaps in the search fragment, saves the title
	 * and locks the drawer; collapse is always allowed.
	 */
	private void setupSearchView(Menu menu) {
		MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search), new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				collapseSlidingPanel();

				searchView.setQueryHint(Html.fromHtml("<font color = #DEDEDE>Enter keyword here to search</font>"));
				
				// The searchActive guard keeps a repeated expand from adding the search fragment
				// again.
				if (!searchActive) {
					fragmentSwitcher.goBack();
					fragmentSwitcher.addFragment(searchFragment, true);
					showMenuItems(new Integer[] { R.id.action_search });

					searchActive = true;
					// Restored by onBackPressed when search closes.
					previousTitle = getActionBarTitle();
					setTitle("Search");

					lockDrawer();
				}
				return true;
			}
		});
	}

	public String getActionBarTitle() {
		return getSupportActionBar().getTitle().toString();
	}

	/**
	 * Home acts as back while search or a secondary page is open and otherwise toggles the drawer.
	 * Clear-all picks its list from currentTitle; titles such as "Playlists" or a genre do
	 * nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {

			if (searchActive) {
				onBackPressed();
			} else if (secondaryPageOpen) {
				onBackPressed();
			} else {
				if (drawerLayout.isDrawerOpen(drawerView)) {
					drawerLayout.closeDrawer(drawerView);
				} else {
					drawerLayout.openDrawer(drawerView);
				}
			}

			return true;
		}
		else if (id == R.id.actionNew) {
			PlaylistDialogs.showCreatePlaylist(appContext, playlistManager);
			return true;
		}
		else if (id == R.id.action_clear_all) {
			if (currentTitle.equals("Download")) {
				clearDownloads();
			} else if (currentTitle.equals("History")) {
				clearHistory();
			} else if (currentTitle.equals("Favorites")) {
				clearFavorites();
			}
			return true;
		}
		return false;
	}

	/**
	 * Each clear acts only when its fragment is the visible one.
	 */
	private void clearFavorites() {
		if (favoriteFragment != null && favoriteFragment.isVisible())
			favoriteFragment.confirmRemoveAll();
	}

	private void clearHistory() {
		if (historyFragment != null && historyFragment.isVisible())
			historyFragment.confirmRemoveAll();
	}

	private void clearDownloads() {
		if (downloadFragment != null && downloadFragment.isVisible())
			downloadFragment.confirmRemoveAll();
	}

	/**
	 * Show menu item base on the input ids
	 */
	@SuppressLint("NewApi")
	public void showMenuItems(Integer... ids) {
		searchItem.collapseActionView();

		// Two passes: everything is hidden, then items whose ids are listed are shown; e.g.
		// {R.id.action_clear_all} leaves only clear-all, and ids with no matching item are
		// ignored.
		for (int i = 0; i < menuItems.size(); i++) {
			menuItems.get(i).setVisible(false);
		}

		for (int i = 0; i < menuItems.size(); i++) {
			for (int j = 0; j < ids.length; j++) {
				if (menuItems.get(i).getItemId() == ids[j]) {
					menuItems.get(i).setVisible(true);
				}
			}
		}
	}

	public void setRestoreTitleOnExit(boolean restore) {
		restoreTitleOnExit = restore;
	}

	@SuppressLint("NewApi")
	public void resetSearchView() {
		searchItem.collapseActionView();
		searchItem.setVisible(true);
	}

	/**
	 * Back is consumed by the first match in this order: lyrics sub-view on pager page 2, expanded
	 * or anchored panel, open drawer, search, then the playlist fragment; the exit flow runs only
	 * when playlistFragment.handleBackPress returns true.
	 */
	@Override
	public void onBackPressed() {
		if (lyricsFragment != null && lyricsFragment.getViewState() > 0 && pager.getCurrentItem() == 2) {
			lyricsFragment.handleBackPress();
		} else if (slidingLayout != null
				&& (slidingLayout.getPanelState() == PanelState.EXPANDED || slidingLayout
						.getPanelState() == PanelState.ANCHORED)) {
			slidingLayout.setPanelState(PanelState.COLLAPSED);
		} else if (drawerOpen) {
			drawerLayout.closeDrawers();
		} else if (searchActive) {
			// Search closes only when searchFragment.handleBack returns true; otherwise the press
			// stays inside search.
			if (searchFragment.handleBack()) {
				fragmentSwitcher.goBack();

				resetSearchView();
				searchActive = false;

				searchFragment.clearQuery();

				if (!restoreTitleOnExit) {
					unlockDrawer();
					setTitle(previousTitle);
				}
			}
		} else if (playlistFragment.handleBackPress()) {
			handleExit();
		}
	}
	/**
	 * Plain confirmation when the exit-ad mode is 0, the player setting is 0, there is no player,
	 * or the player is at END; otherwise background play is offered. Example: exit-ad mode 1,
	 * player setting 1, state STARTED gives the background option.
	 */
	public void handleExit(){
		if(preferences.getExitAdMode() == 0){
			showExitConfirm();
		}else if(preferences.getPlayerEnabled() == 0){
			showExitConfirm();
		}else if(musicPlayer !=null){
			if(musicPlayer.getPlayerState() == PlayerState.END){
				showExitConfirm();
			}else{
				showExitWithBackgroundOption();
			}
		}else{
			showExitConfirm();
		}	
	}
	// Show alert dialog with option to exit or go to background
	private void showExitWithBackgroundOption() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Exit this app");
		alert.setMessage("Do you want exit?")
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				if (musicPlayer != null) {
					musicPlayer.release();
					stopService(new Intent(MobaseMainActivity.this, MobaseMusicPlayer.class));
					musicPlayer = null;
				}
				showAdOnExit();
				finish();
			}
		})
		.setNeutralButton("Play in backgroud", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// The notification is refreshed only for a player holding a track and not in
				// ERROR.
				if (musicPlayer != null && musicPlayer.getPlayerState() != PlayerState.ERROR
						&& musicPlayer.getCurrentTrack() != null) {
					musicPlayer.setBackgroundMode(true);
					musicPlayer.updateNotification();
				}
			}
		})

		.setNegativeButton("No", null);

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * Yes releases the player and stops the service before the exit ad and finish; No just
	 * dismisses.
	 */
	private void showExitConfirm() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Exit this app");
		alert.setMessage("Do you want exit?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (musicPlayer != null) {
									musicPlayer.release();
									stopService(new Intent(MobaseMainActivity.this, MobaseMusicPlayer.class));
									musicPlayer = null;
								}
								showAdOnExit();
								finish();
							}
						}).setNegativeButton("No", null);

		AlertDialog dialog = alert.create();
		dialog.show();
	}
	public void setMusicPlayer(MobaseMusicPlayer musicPlayer) {
		this.musicPlayer = musicPlayer;
	}

	/**
	 * startService before bindService keeps the service running on its own after this activity
	 * unbinds; the bind repeats on every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, MobaseMusicPlayer.class);
		startService(intent);
		bindService(intent, playerConnection, Context.BIND_IMPORTANT);
	}

	/**
	 * Destroying the activity stops playback and the service; the connection is nulled after
	 * unbinding so it is not unbound twice.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (musicPlayer != null) {
			musicPlayer.release();
			stopService(new Intent(this, MobaseMusicPlayer.class));
			musicPlayer = null;
		}
		if (playerConnection != null) {
			unbindService(playerConnection);
			playerConnection = null;
		}
		
		unregisterReceiver(actionReceiver);
	}
	
	/**
	 * Every action tested in onReceive must be added here, or it is never delivered to
	 * actionReceiver.
	 */
	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("a.intent.item.clickplay");
		filter.addAction("a.intent.send.pause.close");
		filter.addAction("a.intent.buffer.update");
		filter.addAction("a.intent.update.seekbar");
		filter.addAction("a.intent.play.loading");  
		filter.addAction("a.intent.ready.play");
		filter.addAction("a.intent.reload.control");
		filter.addAction("a.intent.update.content.view");
		filter.addAction("a.intent.refresh.bookmark");
		filter.addAction("intent.savefile.success");
		filter.addAction("a.intent.startfile.saver");
		filter.addAction("a.intent.cancelfile.saver");
		filter.addAction("a.intent.delete.ss");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(actionReceiver, filter);
		
	}
	
	/**
	 * Icons follow isPlaying; nothing changes while the player is unbound.
	 */
	private void updatePlayPauseIcons(){
		if (musicPlayer != null) {
			if (musicPlayer.isPlaying()) {
				btnPlayHeader.setBackgroundResource(R.drawable.ic_pause_white);
				btnPlayPause.setBackgroundResource(R.drawable.selector_ic_player_pause);
			} else {
				btnPlayHeader.setBackgroundResource(R.drawable.ic_play_white);
				btnPlayPause.setBackgroundResource(R.drawable.selector_ic_player_play);
			}
		}
	}

	/**
	 * Fires for user drags and for programmatic setProgress alike, so the time label follows both.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//Show current time
		txtCurrentTime.setText(MediaUtils.formatDuration(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Seeking happens only when the drag ends, so dragging does not issue a seek per step.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {	
		txtCurrentTime.setText(MediaUtils.formatDuration(seekBar.getProgress()));
		currentPosition = seekBar.getProgress();
		musicPlayer.seekTo(seekBar.getProgress());
		seekbarPlayer.setProgress(seekBar.getProgress());
	}
	
	/**
	 * The maximum is the duration, so progress values share the unit of player positions; a source
	 * path containing "/SCached/", the folder downloadTrack writes to, is local, so the buffer bar
	 * is filled at once.
	 */
	private void updateDurationDisplay() {		
		txtTotalTime.setText(
				new StringBuilder()
				.append(MediaUtils.formatDuration(duration)).toString());	
		
		seekbarPlayer.setMax(duration);
		if ((musicPlayer.getCurrentTrack().getSource().contains("/SCached/"))) {
			seekbarPlayer.setSecondaryProgress(duration);
		}
		
	}
	
	/**
	 * Converts a percentage to a position; e.g. duration 200000 and 25 percent give 50000.
	 */
	private void updateBufferProgress(int progress) {
		int position = (duration * progress) / 100;
		seekbarPlayer.setSecondaryProgress(position);
	}
	
	private int currentPosition = 0;
	private int duration = 0;
	/**
	 * While the cached duration is 3000 or less it is read again each tick, because the first
	 * ticks can arrive before the player reports the real length; e.g. 0 on the first tick is
	 * replaced by the true value later.
	 */
	private void updateProgressDisplay() {
		if (musicPlayer != null) {
			if (musicPlayer.hasTrack()) {
				currentPosition = musicPlayer.getCurrentPosition();
				txtCurrentTime.setText(MediaUtils.formatDuration(currentPosition));
				seekbarPlayer.setProgress(currentPosition);
				
				//update duration
				if(duration <= 3000){ //if < = 3 second
					duration = musicPlayer.getDuration();
					updateDurationDisplay();
				}
			}
		}
	}
	
	/**
	 * Toggle player playback
	 */
	private void togglePlaybackFromHeader() {
		
		if (musicPlayer != null && musicPlayer.hasTrack()) {
			if (musicPlayer.getPlayerState() == PlayerState.PAUSED)
				pausePlayback();
			else
				startPlayback();
		}
	}
	
	/**
	 * STARTED pauses and any other state with a track resumes; with no track but in ERROR and a
	 * stream link longer than ten characters, the current index is played again.
	 */
	private void togglePlaybackFromButton() {
		
		if (musicPlayer != null && musicPlayer.hasTrack()) {
			if (musicPlayer.getPlayerState() == PlayerState.STARTED)
				pausePlayback();
			else
				startPlayback();
		}else if((musicPlayer !=null)&&(musicPlayer.getCurrentTrack().getStreamLink().length() > 10) &&(musicPlayer.getPlayerState() == PlayerState.ERROR)){
			musicPlayer.playAt(musicPlayer.getCurrentIndex());
		}
		
	}
	

	/**
	 * Starts or resumes playback.
	 */
	protected void startPlayback() {
		if (null != musicPlayer && musicPlayer.hasTrack()) {
			musicPlayer.resume();

			btnPlayHeader.setBackgroundResource(R.drawable.ic_pause_white);
			btnPlayPause.setBackgroundResource(R.drawable.selector_ic_player_pause);
		
			updateDurationDisplay();
		}
	}
	
	/**
	 * Icons switch to play even when there was no track to pause.
	 */
	protected void pausePlayback() {
		if (null != musicPlayer && musicPlayer.hasTrack())
			musicPlayer.pause();
		
		btnPlayHeader.setBackgroundResource(R.drawable.ic_play_white);
		btnPlayPause.setBackgroundResource(R.drawable.selector_ic_player_play);
		
	}
	
	/**
	 * Toggle repeat modes
	 */
	private void cycleRepeatMode(){
		if(preferences.getRepeatMode() == 2)
			preferences.setRepeatMode(0);
		else if(preferences.getRepeatMode() == 1)
			preferences.setRepeatMode(2);
		else{
			preferences.setRepeatMode(1);
			preferences.setShuffle(false);

		}
		refreshRepeatShuffleIcons();
		
	}
	
	/**
	 * Turning shuffle on while in mode 1 moves to mode 2, so these two controls never leave mode 1
	 * and shuffle on together.
	 */
	private void toggleShuffle(){
		if(preferences.isShuffle())	{
			preferences.setShuffle(false);
		}
		else{
			preferences.setShuffle(true);
			if(preferences.getRepeatMode() == 1)
				preferences.setRepeatMode(2);
		}
		
		refreshRepeatShuffleIcons();
	}
	
	/**
	 * Mode 2 shows the repeat-all icon, mode 1 repeat-one, anything else the normal icon.
	 */
	private void refreshRepeatShuffleIcons(){
		if(preferences.isShuffle())
			btnShuffle.setSelected(true);
		else
			btnShuffle.setSelected(false);
		if(preferences.getRepeatMode() == 2)
			btnRepeat.setBackgroundResource(R.drawable.ic_player_repeat_all);
		else if(preferences.getRepeatMode() == 1)
			btnRepeat.setBackgroundResource(R.drawable.ic_player_repeat_one);
		else
			btnRepeat.setBackgroundResource(R.drawable.ic_player_repeat_normal);
	}

	/**
	 * Previous and next go out as broadcasts handled outside this class; play toggles through
	 * togglePlaybackFromButton.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_repeat:
			cycleRepeatMode();
			break;
		case R.id.btn_back:
		case R.id.btn_play_back_header:
			sendBroadcast(new Intent("a.intent.play.back"));
			break;
		case R.id.btn_play_pause:
		case R.id.layout_btn_play_header:
			togglePlaybackFromButton();
			break;
		case R.id.btn_next:
		case R.id.btn_next_header:
			sendBroadcast(new Intent("a.intent.play.next"));
			break;
		case R.id.btn_shuffle:
			toggleShuffle();
			break;
		case R.id.btn_back_header:
			// Mirrors the first two steps of onBackPressed for the on-screen back button.
			if (lyricsFragment != null && lyricsFragment.getViewState() > 0 && pager.getCurrentItem() == 2) {
				lyricsFragment.handleBackPress();
			}
			else if (panelExpanded) {
				panelExpanded = false;
				slidingLayout.setPanelState(PanelState.COLLAPSED);
			}
			break;
		case R.id.btn_close_header2:
			// Close stops the player, hides the panel and clears panelExpanded, so the panel
			// reappears only with the next loaded track.
			if (musicPlayer != null) {
				panelExpanded = false;
				musicPlayer.stop();
				slidingLayout.setPanelState(PanelState.HIDDEN);
				musicPlayer.stopPlayback();
			}

			break;

		default:
			break;
		}
	}
	
	
	
	/**
	 * Called on bind and whenever the queue page is not attached. Player setting non-zero gives
	 * three pages (queue, center, lyrics), otherwise two; the pager opens on page 1, the center
	 * player.
	 */
	private void setupViewPager(){		
		pagerFragments = new ArrayList<BaseFragment>();
		playerQueueFragment = new PlayerQueueFragment(musicPlayer);
		playerCenterFragment = new PlayerCenterFragment(musicPlayer);
		lyricsFragment = new LyricsFragment();
		
		if(preferences.getPlayerEnabled() != 0){
			pagerFragments.add(playerQueueFragment);
			pagerFragments.add(playerCenterFragment);
			pagerFragments.add(lyricsFragment);
		}else{
			pagerFragments.add(playerQueueFragment);
			pagerFragments.add(playerCenterFragment);
		}
		// Pages the system restored with the activity are the ones the pager keeps: they get the
		// player here, as the new ones do above.
		for (Fragment page : getSupportFragmentManager().getFragments()) {
			if (page instanceof PlayerQueueFragment)
				((PlayerQueueFragment) page).setPlayer(musicPlayer);
			else if (page instanceof PlayerCenterFragment)
				((PlayerCenterFragment) page).setPlayer(musicPlayer);
		}
		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pagerFragments);
		pager.setAdapter(pagerAdapter);
		
		//set indicator for viewpager
		pageIndicator = (MobaseCirclePageIndicator) findViewById(R.id.circlePageIndicator);
		pageIndicator.setViewPager(pager);		
		
		//set offscreen page limit to force fragments to load
		pager.setOffscreenPageLimit(pagerFragments.size());
		pager.setCurrentItem(1);
	}
	
	/**
	 * With a track loaded, leaving the screen switches the player to background mode and shows its
	 * notification.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (musicPlayer != null) {
			if (musicPlayer.hasTrack()) {

				musicPlayer.setBackgroundMode(true);
				musicPlayer.updateNotification();
			}
		}
	}

	/**
	 * Group clicks are consumed in onGroupClick, so the groups expanded in populateDrawerList can
	 * never collapse.
	 */
	private void setupDrawerList() {
		drawerList = (ExpandableListView) findViewById(R.id.expandListview);
		drawerList.setOnGroupClickListener(this);
		drawerList.setOnChildClickListener(this);
		childMap = new HashMap<String, List<KeyValueItem>>();
		
		populateDrawerList();
	}
	
	/**
	 * Key is the shown label; for these menus the value is the same string.
	 */
	private ArrayList<KeyValueItem> buildPlaylistMenuItems(){	
		ArrayList<KeyValueItem> items = new ArrayList<KeyValueItem>();
		for(int i = 0; i < playlistMenuNames.length; i++){
			KeyValueItem kv = new KeyValueItem();
			kv.setKey(playlistMenuNames[i]);
			kv.setValue(playlistMenuNames[i]);
			
			items.add(kv);
		}
		return items;
	}
	
	private ArrayList<KeyValueItem> buildLibraryMenuItems(){	
		ArrayList<KeyValueItem> items = new ArrayList<KeyValueItem>();
		for(int i = 0; i < libraryMenuNames.length; i++){
			KeyValueItem kv = new KeyValueItem();
			kv.setKey(libraryMenuNames[i]);
			kv.setValue(libraryMenuNames[i]);
			
			items.add(kv);
		}
		return items;
	}
	
	/**
	 * Names and keys are paired by index; both arrays must keep the same length and order, since
	 * the loop runs over the names.
	 */
	private ArrayList<KeyValueItem> buildGenreMenuItems(){	
		ArrayList<KeyValueItem> items = new ArrayList<KeyValueItem>();
		for(int i = 0; i < genreNames.length; i++){
			KeyValueItem kv = new KeyValueItem();
			kv.setKey(genreNames[i]);
			kv.setValue(genreKeys[i]);
			
			items.add(kv);
		}
		return items;
	}
	
	private ArrayList<KeyValueItem> buildPodcastMenuItems(){	
		ArrayList<KeyValueItem> items = new ArrayList<KeyValueItem>();
		for(int i = 0; i < podcastNames.length; i++){
			KeyValueItem kv = new KeyValueItem();
			kv.setKey(podcastNames[i]);
			kv.setValue(podcastKeys[i]);
			
			items.add(kv);
		}
		return items;
	}
	
	private ArrayList<KeyValueItem> buildAboutMenuItems(){	
		ArrayList<KeyValueItem> items = new ArrayList<KeyValueItem>();
		for(int i = 0; i < aboutMenuNames.length; i++){
			KeyValueItem kv = new KeyValueItem();
			kv.setKey(aboutMenuNames[i]);
			kv.setValue(aboutMenuNames[i]);
			
			items.add(kv);
		}
		return items;
	}
	
	/**
	 * Used when downloads are disabled, so there is no Download entry.
	 */
	String[] playlistMenuNames = {
			"Playlist",
			"Favorite",
			"History",
	};
	/**
	 * Same as above plus Download at child position 3, used when downloads are enabled.
	 */
	String[] libraryMenuNames = {
			"Playlist",
			"Favorite",
			"History",
			"Download",
	};
	/**
	 * Order matches child positions 0, 1 and 2 in onChildClick: share, rate, about.
	 */
	String[] aboutMenuNames = {
			"Share App",
			"Rate App",
			"About"
	};
	
	/**
	 * Each label maps to the genreKeys entry at the same index, which loadCategory receives.
	 */
	String[] genreNames = {
			"Alternative Rock",
			"Ambient",
			"Classical",
			"Country",
			"Dance & EDM",
			"Dancehall",
			"Deep House",
			"Disco",
			"Drum & Bass",
			"Dubstep",
			"Electronic",
			"Folk & Singer-Songwriter",
			"Hip-hop & Rap",
			"House",
			"Indie",
			"Jazz & Blues",
			"Latin",
			"Metal",
			"Piano",
			"Pop",
			"R&B & Soul",
			"Reggae",
			"Reggaeton",
			"Rock",
			"Soundtrack",
			"Techno",
			"Trance",
			"Trap",
			"Triphop",
			"World"			
	};
	
	String[] genreKeys = {
			"alternativerock",
			"ambient",
			"classical",
			"country",
			"danceedm",
			"dancehall",
			"deephouse",
			"disco",
			"drumbass",
			"dubstep",
			"electronic",
			"folksingersongwriter",
			"hiphoprap",
			"house",
			"indie",
			"jazzblues",
			"latin",
			"metal",
			"piano",
			"pop",
			"rbsoul",
			"reggae",
			"reggaeton",
			"rock",
			"soundtrack",
			"techno",
			"trance",
			"trap",
			"triphop",
			"world",
	};
	
	/**
	 * Paired by index with podcastKeys, as genres are with genreKeys.
	 */
	String[] podcastNames = {
			"Audiobooks",
			"Business",
			"Comedy",
			"Entertainment",
			"Learning",
			"News & Politics",
			"Religion & Spirituality",
			"Science",
			"Sports",
			"Storytelling",
			"Technology",
	};
	
	String[] podcastKeys = {
			"audiobooks",
			"business",
			"comedy",
			"entertainment",
			"learning",
			"newspolitics",
			"religionspirituality",
			"science",
			"sports",
			"storytelling",
			"technology",
	};
	
	/**
	 * With the player setting non-zero the groups are 0 collection, 1 music, 2 audio, 3 about;
	 * otherwise 0 collection, 1 about. onChildClick relies on exactly these positions.
	 */
	private void populateDrawerList(){
		groupTitles = new ArrayList<String>();
		groupTitles.add("My Collection");
		
		if(preferences.getPlayerEnabled() != 0){
			groupTitles.add("Music Category");
			groupTitles.add("Audio Category");
		}
		
		groupTitles.add("About");
		
		if(preferences.getDownloadEnabled() == 0){
			childMap.put(groupTitles.get(0), buildPlaylistMenuItems());
		}else{
			childMap.put(groupTitles.get(0), buildLibraryMenuItems());	
		}
		
		if(preferences.getPlayerEnabled() != 0){
			childMap.put(groupTitles.get(1), buildGenreMenuItems());
			childMap.put(groupTitles.get(2), buildPodcastMenuItems());
			childMap.put(groupTitles.get(3), buildAboutMenuItems());
		}else{
			childMap.put(groupTitles.get(1), buildAboutMenuItems());
		}
		
		drawerAdapter = new DrawerAdapter(appContext, groupTitles, childMap);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setGroupIndicator(null);
		for(int i = 0; i < groupTitles.size(); i++){
			drawerList.expandGroup(i);
		}		
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {		
		
		return true;
	}

	/**
	 * The drawer always closes first; returning false leaves the click unhandled for the list.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		drawerLayout.closeDrawers();
	
		if(preferences.getPlayerEnabled() != 0){
			// The About group gets no selection highlight, since its items open outside actions.
			if(groupPosition !=3)
				drawerAdapter.setSelected(groupPosition, childPosition);
			
			switch(groupPosition){
			case 0:
				switch(childPosition){
				case 0: //Playlist
					// The playlist view is reloaded and the menu reset only when it is not already
					// showing.
					if ((playlistFragment == null) || (!playlistFragment.isVisible())) {
						fragmentSwitcher.replaceFragment(playlistFragment, false);	
						playlistFragment.loadPlaylists(0);
						setTitle("Playlists");
						currentTitle = "Playlists";
						showMenuItems(new Integer[] { R.id.actionNew });
					}
					break;
				case 1: //Favorites
					fragmentSwitcher.replaceFragment(favoriteFragment, false);
					setTitle("Favorites");
					currentTitle = "Favorites";
					showMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				case 2: //History
					fragmentSwitcher.replaceFragment(historyFragment, false);
					setTitle("History");
					currentTitle = "History";
					showMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				case 3: //Download
					fragmentSwitcher.replaceFragment(downloadFragment, false);
					setTitle("Download");
					currentTitle = "Download";
					showMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				}
				break;
			// Music and audio share this path: the item's value is the category key and its key
			// the title, e.g. "Hip-hop & Rap" loads "hiphoprap".
			case 1:
			case 2:
				KeyValueItem item = (KeyValueItem)drawerAdapter.getChild(groupPosition, childPosition);
				final String genreName = item.getKey();
				final String genreKey = item.getValue();
				
				fragmentSwitcher.replaceFragment(categoryFragment, false);
				categoryFragment.loadCategory(genreKey);		
				
				setTitle(genreName);
				currentTitle = genreName;
				showMenuItems(new Integer[] { R.id.action_search });
				break;
			
			case 3:
				switch(childPosition){
				case 0:
					MediaUtils.shareApp(appContext);
					break;
				case 1:
					MediaUtils.rateApp(appContext);
					break;
				case 2:
					MediaUtils.openAbout(appContext);
					break;
				}
				break;
			}
		}else{
			// Same layout without the category groups, so About is at group 1.
			if(groupPosition != 1)
				drawerAdapter.setSelected(groupPosition, childPosition);
			switch(groupPosition){
			case 0:
				switch(childPosition){
				case 0: //Playlist
					if ((playlistFragment == null) || (!playlistFragment.isVisible())) {
						fragmentSwitcher.replaceFragment(playlistFragment, false);	
						playlistFragment.loadPlaylists(0);
						setTitle("Playlists");
						currentTitle = "Playlists";
						showMenuItems(new Integer[] { R.id.actionNew });
					}
					break;
				case 1: //Favorites
					fragmentSwitcher.replaceFragment(favoriteFragment, false);
					setTitle("Favorites");
					currentTitle = "Favorites";
					showMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				case 2: //History
					fragmentSwitcher.replaceFragment(historyFragment, false);
					setTitle("History");
					currentTitle = "History";
					showMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				case 3: //Download
					fragmentSwitcher.replaceFragment(downloadFragment, false);
					setTitle("Download");
					currentTitle = "Download";
					showMenuItems(new Integer[] { R.id.action_clear_all });
					break;
				}
				break;
			case 1:
				
				switch(childPosition){
				case 0:
					MediaUtils.shareApp(appContext);
					break;
				case 1:
					MediaUtils.rateApp(appContext);
					break;
				case 2:
					MediaUtils.openAbout(appContext);
					break;
				}
				break;
			}
		}		
		return false;
	}
	
	/**
	 * Example: "5;..." gives code 5; the dialog shows only for a non-zero code different from the
	 * stored one, which is saved first so each new code is announced once.
	 */
	private void checkNewVersion(){
		if(!TextUtils.isEmpty(appVersion)){
			String[] verStrings = appVersion.split(";");
			if(verStrings.length > 0){
				int versionCode = Integer.parseInt(verStrings[0]);
				if(versionCode != 0){
					if(versionCode != preferences.getLatestVersionCode()){
						preferences.setLatestVersionCode(versionCode);
						NewAppDialog dialog = new NewAppDialog(appVersion);
						dialog.show (getSupportFragmentManager(), "Dialog New Application");
					}
				}
			}
	   }
	}	
	
	/**
	 * loaderThread is assigned before start; callers check it for null first so only one worker
	 * runs.
	 */
	public void startDownloadThread() {
		loaderThread = new Thread(new Runnable() {
			public void run() {
				processDownloadQueue();
			}
		});
		loaderThread.start();
	}	
	
	/**
	 * Only with downloads enabled. A head track not yet in state 2 is marked 2 and saved, start
	 * and 0 percent are broadcast, and the method recurses, now finding state 2 and downloading.
	 * An empty queue clears loaderThread so a later request can start a new worker.
	 */
	private void processDownloadQueue() {
		
		if((preferences.getDownloadEnabled() > 0)){
			tracks = trackManager.getDownloadQueue();
			if (tracks.size() > 0) {
				MobaseTrackObject trackObj = tracks.get(0);
				if (trackObj.getDownloadState() != 2) {
					trackObj.setDownloadState(2);
					trackManager.updateDownloadState(trackObj);
	
					Intent intent = new Intent("a.intent.startfile.saver");
					sendBroadcast(intent);
					Intent intentPercent = new Intent("intent.percent.update");
					intentPercent.putExtra("percent", 0);
					appContext.sendBroadcast(intentPercent);
					processDownloadQueue();
				}else {
					boolean isOnline = MediaUtils.isOnline(appContext);
					if(isOnline)
						downloadTrack(trackObj);
				}
			}
			else 
				loaderThread = null;
		}
	}
	
	
	public void setDownloading(boolean d) {
		downloading = d;
	}
	
	/**
	 * Streams one track to a file under external storage, reporting progress and results by
	 * broadcast; the request URL is the stream link followed by a client_id query parameter from
	 * settings.
	 */
	private void downloadTrack(MobaseTrackObject trackObj) {	
		String strMedia = "";
		String fileNameMedia;
		File outFile = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		URL url = null;
		URLConnection conn = null;
		String urlStreamSound = "";
		int percentStep = 1;
		
		//Get link download
		urlStreamSound = new StringBuilder().append(trackObj.getStreamLink())
				.append(String.format("?client_id=%1$s",
						preferences.getClientId()))
				.toString();
		try {
			
			if (trackObj.getStreamLink() != null) {
				Intent intentMessage = new Intent("intent.show.message");
				intentMessage.putExtra("show", "Start download");
				intentMessage.putExtra("name", trackObj.getTitle());
				appContext.sendBroadcast(intentMessage);
				
				int fileSize = -1;
				// Set before the loop; a cancel, delete or disconnect clears it from the UI
				// thread.
				downloading = true; //Set downloading is true

				url = new URL(urlStreamSound);
				conn = url.openConnection();
				// Connect and read each time out after five seconds.
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(5 * 1000);
				conn.connect();

				// Length is -1 when unknown, and progress then stays at 0 percent.
				fileSize = conn.getContentLength();
								
				inputStream = new BufferedInputStream(url.openStream(), 8192);	

				fileNameMedia = new StringBuilder().append(trackObj.getId()).toString();
				// The file is named after the track id in the /SCached/ folder, the path
				// updateDurationDisplay recognises as local.
				outFile = new File(new StringBuilder().append(Environment.getExternalStorageDirectory().getPath()).append("/SCached/").append(fileNameMedia).append(".mp3").toString());
				strMedia = outFile.getAbsolutePath();									
				
				outputStream = new FileOutputStream(outFile.getAbsolutePath());

				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				long total = 0;
				while ((bytesRead = inputStream.read(buffer)) != -1) {							
					// Cancel is checked once per 1 KB chunk; a cancelled track is saved with state
					// 0.
					if (!downloading) {	
						trackObj.setDownloadState(0);
						trackManager.updateDownloadFile(trackObj);
						break;								
					}
					total += bytesRead;
					
					// Report download progress in steps of ten percent, when the length is known
					final int percent = fileSize > 0 ? (int) ((total * 100) / fileSize) : 0;
					if(percent >= (percentStep * 10)){
						percentStep ++;
						Intent updatePercentIntent = new Intent("intent.percent.update");
						updatePercentIntent.putExtra("percent", percent);
						appContext.sendBroadcast(updatePercentIntent);
					}
					outputStream.write(buffer, 0, bytesRead);
				}

				outputStream.flush();
				outputStream.close();

				inputStream.close();						
				// A completed file gets state 3 and its local path as source, is saved and
				// announced, and the next queued track starts before the flag is cleared.
				if (downloading) {							
					trackObj.setDownloadState(3);
					trackObj.setSource(strMedia);
					trackManager.updateDownloadFile(trackObj);
				
					//Notify that the file was saved and continue with the next download
					Intent intent = new Intent("intent.savefile.success");
					intent.putExtra("trackObject", trackObj);
					appContext.sendBroadcast(intent);
					
					Intent intentMessageDone = new Intent("intent.show.message");
					intentMessageDone.putExtra("show", "Download complete");
					intentMessageDone.putExtra("name",trackObj.getTitle());
					appContext.sendBroadcast(intentMessageDone);
					

					processDownloadQueue();	
					downloading = false; 												
				}else{						
					processDownloadQueue();	
				}
			}
		
		} catch (Exception ex) {
			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			trackObj.setDownloadState(4);
			trackManager.updateDownloadState(trackObj);
			MediaUtils.deleteFile(strMedia);
			loaderThread = null;
			appContext.sendBroadcast(new Intent("a.intent.startfile.saver"));
			ex.printStackTrace();		
		}
	}
	/**
	 * Static, so shared by all instances and both threads; null means no worker is recorded.
	 */
	static Thread loaderThread;
	
}
