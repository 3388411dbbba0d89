package com.raldeza.music.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The splash, the new-version dialog, exit, the About group, ringtones and the no-network toast. */
@RunWith(RobolectricTestRunner.class)
public class StartExitTest {
	private static final String STORE = "https://play.google.com/store/apps/details?id=";
	private Application app;
	private AppSettings settings;

	@Before
	public void setUp() {
		AppHost.prepare();
		app = RuntimeEnvironment.getApplication();
		settings = new AppSettings(app);
	}

	/** The main screen as the splash starts it, with the version record the settings would give. */
	private ActivityController<MobaseMainActivity> startMain(String record) {
		Intent intent = new Intent(app, MobaseMainActivity.class).putExtra("strVersionApp", record);
		ActivityController<MobaseMainActivity> main = Robolectric.buildActivity(MobaseMainActivity.class, intent).setup();
		AppHost.idle(50);
		return main;
	}

	private void playFirstRow(MobaseMainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.rootFragmentMain).findViewById(R.id.listview_music);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.waitFor("the first track to play", () -> AppHost.player.isPlaying());
	}

	@Test
	public void splashCleansDownloadsAndGoesOnWhenSettingsRequestFails() {
		MobaseTrackObject gone = new MobaseTrackObject();
		gone.setId(777);
		gone.setDownloadState(3);
		gone.setSource(Environment.getExternalStorageDirectory().getPath() + "/SCached/gone.mp3");
		TrackManager tracks = new TrackManager(app);
		tracks.addTrack(gone);
		settings.setAdSpaceId(0); // a stored setting

		MobaseStartActivity splash = Robolectric.buildActivity(MobaseStartActivity.class).setup().get();
		AppHost.waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(new ComponentName(app, MobaseMainActivity.class), next.getComponent());
		assertEquals("", next.getStringExtra("strVersionApp"));
		assertTrue(splash.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "Loading..." went away
		assertEquals(0, settings.getExitAdMode());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SCached").isDirectory());
		AppHost.waitFor("the missing file's track to be reset", () -> tracks.getTrack(777).getDownloadState() == 0);
		assertEquals("", tracks.getTrack(777).getSource());
	}

	@Test
	public void newVersionDialogShowsRecordAndOkOpensItsStorePage() {
		ActivityController<MobaseMainActivity> screen = startMain("7;com.example.radio;Cool Radio;A new radio app;https://api.soundcloud.com/images/1001-large.jpg");
		// the system recreates the screen, as on a turn: the dialog comes back with its record
		screen.recreate();
		AppHost.idle(50);
		MobaseMainActivity main = screen.get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Cool Radio", ((TextView) dialog.findViewById(R.id.txt_appName)).getText().toString());
		assertEquals("A new radio app", ((TextView) dialog.findViewById(R.id.txt_description)).getText().toString());
		ImageView thumb = (ImageView) dialog.findViewById(R.id.image);
		AppHost.waitFor("the thumbnail", () -> thumb.getDrawable() != null);
		assertEquals(7, settings.getLatestVersionCode());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(50);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE + "com.example.radio", store.getDataString());
	}

	@Test
	public void storedCodeZeroCodeAndEmptyRecordShowNoDialog() {
		settings.setLatestVersionCode(7);
		for (String record : new String[] { "7;com.example.radio;Cool Radio;A new radio app;x", "0;com.example.radio;Cool Radio;A;x", "" }) {
			startMain(record);
			assertNull(record, ShadowDialog.getLatestDialog());
		}
		assertEquals(7, settings.getLatestVersionCode());
	}

	@Test
	public void exitAsksOffersBackgroundWithTrackAndYesStopsPlayerAndCloses() {
		MobaseMainActivity main = AppHost.start().get();
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want exit?", shadowOf(ask).getMessage().toString());
		assertFalse(ask.getButton(AlertDialog.BUTTON_NEUTRAL).isShown()); // no track: no background play
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(50);
		assertFalse(main.isFinishing());

		playFirstRow(main);
		main.onBackPressed();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Play in backgroud", ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHost.idle(50);
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(AppHost.player.isPlaying());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(50);
		assertTrue(main.isFinishing());
		assertFalse(AppHost.player.isPlaying());
		assertEquals(new ComponentName(app, com.raldeza.music.cloud.services.MobaseMusicPlayer.class),
				shadowOf(app).getNextStoppedService().getComponent());
	}

	@Test
	public void startAndExitWithAdMobStandInGoOnWithoutAnAd() {
		settings.setAdmobEnabled(1);
		MobaseMainActivity main = AppHost.start().get();
		assertEquals("Music Cloud", main.getActionBarTitle());
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(50);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutGroupAndRingtoneOpenStorePagesAndAboutDialog() {
		MobaseMainActivity main = AppHost.start().get();
		main.onChildClick(null, null, 3, 0, 0);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(STORE + "com.raldeza.music.cloud", send.getStringExtra(Intent.EXTRA_TEXT));

		main.onChildClick(null, null, 3, 1, 0);
		assertEquals(STORE + "com.raldeza.music.cloud", shadowOf(main).getNextStartedActivity().getDataString());

		main.onChildClick(null, null, 3, 2, 0);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(shadowOf((AlertDialog) about).getMessage().toString().startsWith("Music Cloud\nVersion "));
		about.dismiss();

		playFirstRow(main);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
		AppHost.idle(50);
		ListView queue = (ListView) main.findViewById(R.id.listview);
		AppHost.waitFor("the queue rows", () -> queue.getChildCount() > 0);
		queue.getChildAt(0).findViewById(R.id.layout_spinner).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download ringtone", shadowOf(menu).getItems()[3].toString());
		shadowOf(menu).clickOnItem(3);
		Intent ringtones = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ringtones.getAction());
		assertTrue(ringtones.getDataString().startsWith("https://play.google.com/store/search?q=ringtone"));
	}

	@Test
	public void startWithoutNetworkSaysSo() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppHost.start();
		assertEquals("You don't internet connection. Please check internet connection!", ShadowToast.getTextOfLatestToast());
	}
}
