/*
 * Splash screen that prepares the app and then hands off to the main activity. On creation it
 * makes a cache folder on external storage and starts a background pass that resets downloaded
 * tracks whose files fail a validity check. A second thread fetches a JSON configuration and
 * stores its flags in AppSettings. When the fetch ends, whether it succeeded or not, the worker
 * posts a message to a main-thread Handler, which closes the loading dialog and opens the main
 * activity with the fetched app version.
 */
package com.raldeza.music.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.TrackManager;
import com.raldeza.music.cloud.util.AppSettings;
import com.raldeza.music.cloud.util.HttpClient;
import com.raldeza.music.cloud.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class MobaseStartActivity extends Activity
{
	private AppSettings settings;
	ProgressDialog progressDialog;
	private String appVersion = "";
	private TrackManager trackDb;
	/**
	 * Created on the main thread, so handleMessage runs there and may dismiss the dialog and start
	 * activities. Only result 0 triggers the hand-off.
	 */
	final Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			int result = data.getInt("message1");
			if (result == 0)
			{
				dismissLoading();
				openMain();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_main_start_layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		settings = new AppSettings(this);
		trackDb = new TrackManager(this);
		
		createCacheDir();
		syncTracks();
		fetchConfig();
	}

	public void createCacheDir()
	{
		File dir = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/SCached/");
		// mkdir creates just the last folder and returns false, without throwing, if it cannot.
		if(!dir.exists())
			dir.mkdir();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		// Swallows the Menu key; every other key gets default handling.
		case KeyEvent.KEYCODE_MENU:
			return true; 
		}
		
		return super.onKeyDown(keyCode, event); 
	}
	
	public void fetchConfig()
	{
		showLoading();
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpClient httpClient = new HttpClient();
				try
				{
					// The address is the string MediaUtils.decode returns, with this app's package
					// name appended as the query value.
					String strUrl = MediaUtils.decode("aHR0cDovL2lvc3BhcnNlcjIuY29tL3MwL2FwaS9TZXJ2aWNlcy9BcHAvanNvbi9hZG1vZD9wYWNrYWdlPQ==") 
										+ getPackageName();
					String strJsonInfo = httpClient.get(strUrl);
					// An empty or null body leaves every stored setting as it was. A missing key
					// or a body that is not JSON throws before any setter runs, so nothing is
					// stored, though appVersion may already be set.
					if (!TextUtils.isEmpty(strJsonInfo))
					{
						JSONObject object = new JSONObject(strJsonInfo);
						int nAdmob = object.getInt("admobEnable");
						appVersion = object.getString("versionApp");
						int nDownloadMode = object.getInt("isDownload");
						int nHqMode = object.getInt("isHD");
						int nEnablePlayer = object.getInt("isEnablePlayer");
						int nAdSpaceId = object.getInt("adspaceid");
						String strLarge = object.getString("large");
						settings.setDownloadEnabled(nDownloadMode);
						settings.setHdEnabled(nHqMode);
						settings.setAdmobEnabled(nAdmob);
						settings.setPlayerEnabled(nEnablePlayer);
						settings.setLargeUrl(strLarge);
						settings.setAdSpaceId(nAdSpaceId);
					}
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Reached after success and after any caught exception, so the app moves on to the
				// main screen either way.
				sendResult(0);
			}
		});
		th.start();
	}
	
	public void sendResult(int result)
	{
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("message1", result);
		msg.setData(b);

		handler.sendMessage(msg);
	}
	
	private void showLoading()
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		// Not cancelable, so the user waits until the handler dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private void dismissLoading()
	{
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	private void syncTracks()
	{
		Thread th = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					ArrayList<MobaseTrackObject> trackList = trackDb.getDownloadedTracks();
					for(MobaseTrackObject track : trackList)
					{
						// A track whose file fails the check is marked not downloaded, given an
						// empty source and written back. This thread is not awaited and may still
						// be running when the main screen opens.
						if(!MediaUtils.isFileValid(track))
						{
							track.setDownloadState(0);
							track.setSource("");
							trackDb.updateDownloadFile(track);
						}
					}
				}
			});
			th.start();
	}
	
	private void openMain()
	{
		Intent i = new Intent(getApplicationContext(), MobaseMainActivity.class);
		// Whatever the fetch read, or empty if the fetch failed before reaching that key.
		i.putExtra("strVersionApp", appVersion);
		startActivity(i);
		finish();

	}
}
