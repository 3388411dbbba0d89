/*
 * Lets the user shape the sound of one audio session. It builds an Equalizer for the session id
 * passed in the intent, maps each band's level to a vertical seek bar, applies named presets from
 * a spinner, and drives the music stream volume from a circular seek bar and the volume keys. Band
 * state moves both ways: refreshUi reads levels out of the Equalizer into the bars and labels, and
 * onProgressChanged writes a user's bar move back into the Equalizer. The on/off flag and the
 * chosen preset position persist through AppSettings, and a broadcast can close the screen from
 * outside.
 */
package com.raldeza.music.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.raldeza.music.cloud.equalizer.EqualizerPresets;
import com.raldeza.music.cloud.equalizer.EqualizerPresets.EqualizerPreset;
import com.raldeza.music.cloud.equalizer.MobaseCircularSeekBar;
import com.raldeza.music.cloud.equalizer.MobaseVerticalSeekBar;
import com.raldeza.music.cloud.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class MobaseEqualizerActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
	private AppSettings settings;
	private Equalizer equalizer;
	BassBoost bassBoost = null;
	/**
	 * Band level bounds in millibels, replaced in initViews by the Equalizer's own range. Both the
	 * level-to-bar and the bar-to-level conversions divide by their difference.
	 */
	private int minLevel = 0;
	private int maxLevel = 100;
	/**
	 * The layout holds five bars, so bands past the fifth get no bar, label or listener.
	 */
	private MobaseVerticalSeekBar bandSeekBars[] = new MobaseVerticalSeekBar[5];
	private TextView bandValueTexts[] = new TextView[5];
	/**
	 * Set from the Equalizer in initViews. It is also the first index hidden by the loop that
	 * removes unused bars.
	 */
	int bandCount = 0;
	private Spinner presetSpinner;
	private ToggleButton equalizerToggle;
	private Button resetButton;
	private MobaseCircularSeekBar volumeSeekBar;

	private TextView volumeText;
	private AudioManager audioManager;
	private MobaseCircularSeekBar bassSeekBar;
	private int activeColor = Color.rgb(0, 170, 255);
	private int circleColor = Color.rgb(180, 180, 180);
	private int pointerColor = Color.rgb(0, 170, 255);
	/**
	 * Session the Equalizer attaches to, taken from the intent's audioSessionId extra. It stays 0
	 * when the extra is absent.
	 */
	int audioSessionId = 0;
	/**
	 * Finishes this screen when another component broadcasts the close action. It is registered at
	 * the end of initViews and unregistered in onDestroy.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("a.intent.send.pause.close"))
			{
				finish();
			}
			
		}};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_equalizer_activity);
		getSupportActionBar().setTitle("Equalizer");
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.mini_bg));
		setupActionBar();
		settings = new AppSettings(this);
		activeColor = getResources().getColor(R.color.seekbar_color_other);
		circleColor = getResources().getColor(R.color.seekbar_circle_color);
		pointerColor = getResources().getColor(R.color.seekbar_point_color);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			audioSessionId = extras.getInt("audioSessionId", 0);
		// Runs last because it needs both the session id read above and the AppSettings instance.
		initViews();
	}
	
	private void setupActionBar()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the Up arrow is consumed; other items return false so default handling can run.
		boolean handled = false;
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				handled = true;
				break;
				
		}
		return handled;
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}

	@SuppressWarnings("deprecation")
	private void initViews()
	{
		setupPresets();
		equalizerToggle = (ToggleButton) findViewById(R.id.equalizer_button);
		equalizerToggle.setOnCheckedChangeListener(this);
		
		bandValueTexts[0] = (TextView) findViewById(R.id.equalizer_value0);
		bandValueTexts[1] = (TextView) findViewById(R.id.equalizer_value1);
		bandValueTexts[2] = (TextView) findViewById(R.id.equalizer_value2);
		bandValueTexts[3] = (TextView) findViewById(R.id.equalizer_value3);
		bandValueTexts[4] = (TextView) findViewById(R.id.equalizer_value4);
		bandSeekBars[0] = (MobaseVerticalSeekBar) findViewById(R.id.equalizer_seek0);
		bandSeekBars[1] = (MobaseVerticalSeekBar) findViewById(R.id.equalizer_seek1);
		bandSeekBars[2] = (MobaseVerticalSeekBar) findViewById(R.id.equalizer_seek2);
		bandSeekBars[3] = (MobaseVerticalSeekBar) findViewById(R.id.equalizer_seek3);
		bandSeekBars[4] = (MobaseVerticalSeekBar) findViewById(R.id.equalizer_seek4);
		resetButton = (Button) findViewById(R.id.btn_reset);
		resetButton.setOnClickListener(this);
		
		volumeText = (TextView) findViewById(R.id.txt_volume_number);
		
		bassSeekBar = (MobaseCircularSeekBar) findViewById(R.id.seekBarBass);
		// The bass bar is scaled 0 to 100 and starts at the stored bass strength.
		bassSeekBar.setMax(100);
		volumeSeekBar = (MobaseCircularSeekBar) findViewById(R.id.seek_volume);
		
		bassSeekBar.setPointerColor(pointerColor);
		bassSeekBar.setPointerHaloColor(activeColor);
		bassSeekBar.setPointerAlphaOnTouch(activeColor);
		bassSeekBar.setCircleColor(circleColor);
		bassSeekBar.setCircleProgressColor(activeColor);
		bassSeekBar.setProgress(settings.getBassStrength());
		
		volumeSeekBar.setPointerColor(pointerColor);
		volumeSeekBar.setPointerHaloColor(activeColor);
		volumeSeekBar.setPointerAlphaOnTouch(activeColor);
		volumeSeekBar.setCircleColor(circleColor);
		volumeSeekBar.setCircleProgressColor(activeColor);
		
		// Attaches at priority 0 to the session read in onCreate. This must happen before the
		// saved on/off state is applied below.
		equalizer = new Equalizer(0, audioSessionId);
		if (equalizer != null)
		{
			equalizer.setEnabled(true);
			bandCount = equalizer.getNumberOfBands();
			short bandLevelRange[] = equalizer.getBandLevelRange();
			minLevel = bandLevelRange[0];
			maxLevel = bandLevelRange[1];
			// Only bars that map to a real band get the change listener.
			for (int i = 0; i < bandCount && i < 5; i++)
				bandSeekBars[i].setOnSeekBarChangeListener(this);
				
		}
		// Hides bars for bands the device lacks; with three bands, bars 3 and 4 are removed from
		// the layout.
		for (int i = bandCount; i < 5; i++)
			bandSeekBars[i].setVisibility(View.GONE);
		initVolumeControl();
		// setChecked fires onCheckedChanged whenever it changes the state, which calls
		// equalizer.setEnabled and stores the flag again. That is why the equalizer must already
		// exist here.
		if(settings.isEqualizerEnabled())
		{
			equalizerToggle.setChecked(true);
			equalizer.setEnabled(true);
		}
		else
		{
			equalizerToggle.setChecked(false);
			equalizer.setEnabled(false);
		}
		// Greys out the band bars, bass bar, reset button and preset spinner to match the stored
		// flag; the volume bar is not part of this set.
		setControlsEnabled(settings.isEqualizerEnabled());
		refreshUi();
		registerCloseReceiver();
	}

	private void setupPresets()
	{
		presetSpinner = (Spinner) findViewById(R.id.equalizer_presets);
		presetSpinner.setOnItemSelectedListener(this);

		List<EqualizerPreset> spinnerArray = new ArrayList<EqualizerPreset>();
		// Order matters because the saved preset index and resetEqualizer both select by position,
		// and position 9 in this list is Flat.
		spinnerArray.add(EqualizerPreset.Custom);
		spinnerArray.add(EqualizerPreset.Normal);
		spinnerArray.add(EqualizerPreset.Hiphop);
		spinnerArray.add(EqualizerPreset.Rock);
		spinnerArray.add(EqualizerPreset.Dance);
		spinnerArray.add(EqualizerPreset.Popular);
		spinnerArray.add(EqualizerPreset.Latin);
		spinnerArray.add(EqualizerPreset.Metal);
		spinnerArray.add(EqualizerPreset.Classical);
		spinnerArray.add(EqualizerPreset.Flat);
		spinnerArray.add(EqualizerPreset.Folk);
		spinnerArray.add(EqualizerPreset.Jazz);
		spinnerArray.add(EqualizerPreset.Pop);
		ArrayAdapter<EqualizerPreset> spinnerArrayAdapter = new ArrayAdapter<EqualizerPreset>(
				this, R.layout.layout_simple_spinner_item, spinnerArray);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(spinnerArrayAdapter);
		
		// Restores the saved position. The spinner reports it through onItemSelected after layout,
		// so the preset is applied again when the equalizer is on.
		presetSpinner.setSelection(settings.getPresetIndex());
	}

	/**
	 * Pulls current levels from the Equalizer into both bars and labels. Call it after anything
	 * that changes levels other than a user's drag, such as a preset or a reset.
	 */
	public void refreshUi()
	{
		updateBandSeekBars();
		updateBandValueTexts();
	}

	private void updateBandValueTexts()
	{
		// Labels show whole decibels: levels are millibels and integer division truncates toward
		// zero, so 350 shows 3 and -350 shows -3.
		for (int i = 0; i < bandCount && i < 5; i++)
			bandValueTexts[i]
					.setText((equalizer.getBandLevel((short) i) / 100) + "");
	}
	
	public void updateBandSeekBars()
	{
		for (int i = 0; i < bandCount && i < 5; i++)
		{
			int progress = 0;
			short bandLevel = 0;
			if (equalizer != null)
				bandLevel = equalizer.getBandLevel((short) i);
			// Maps a level onto 0 to 100 with zero at 50. With a range of -1500 to 1500 and a
			// level of 600: 600*100/3000 = 20, plus 50 gives 70. Zero lands on 50 only when the
			// range is centred on zero.
			progress = (bandLevel * 100) / (maxLevel - minLevel);
			progress += 50;
			bandSeekBars[i].setProgress(progress);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		// Only a user's move sets a band: refreshUi's setProgress would write the rounded level back.
		if (equalizer != null && fromUser)
		{
			// Inverse of the mapping in updateBandSeekBars: with a range of -1500 to 1500,
			// progress 70 gives -1500 + 70*3000/100 = 600.
			int level = minLevel + ((progress * (maxLevel - minLevel)) / 100);
			// Finds the moved bar's band by identity. The label is then read back from the
			// Equalizer, so it shows the level the effect accepted.
			for (int i = 0; i < bandCount; i++)
				if (bandSeekBars[i] == seekBar)
				{
					equalizer.setBandLevel((short) i, (short) level);
					bandValueTexts[i].setText((equalizer.getBandLevel((short) i) / 100) + "");
					return;
				}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
		case R.id.equalizer_button:
			// Turns the effect on or off, persists the choice and switches the other controls
			// together, so all three stay in step.
			equalizer.setEnabled(isChecked);
			settings.setEqualizerEnabled(isChecked);
			setControlsEnabled(isChecked);
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == resetButton.getId())
			resetEqualizer();
	}

	public void resetEqualizer()
	{
		// Does nothing while the equalizer is off, in line with the reset button being disabled
		// then.
		if (settings.isEqualizerEnabled())
		{
			if (equalizer != null)
				for (int i = 0; i < bandCount; i++)
					equalizer.setBandLevel((short) i, (short) 0);
			if(bassBoost != null)
			{
				bassBoost.setEnabled(false);
				bassBoost.setStrength((short) 0);
			}
			// Position 9 is Flat. If the selection changes, onItemSelected applies Flat and stores
			// 9 as the preset.
			presetSpinner.setSelection(9);
			// Refreshes at once rather than waiting for the spinner's callback.
			refreshUi();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id)
	{
		// While the effect is off a selection is neither applied nor saved, so the stored index
		// keeps the last choice made while it was on.
		if (settings.isEqualizerEnabled())
		{
			EqualizerPreset preset = (EqualizerPreset) parent
					.getItemAtPosition(position);
			EqualizerPresets.applyPreset(equalizer, preset);
			settings.setPresetIndex(position);
			refreshUi();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	
	public void initVolumeControl()
	{
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The bar's range and position use the music stream's own volume steps, not a percentage.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeText.setText(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setVolumeControlStream(AudioManager.STREAM_RING);
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		volumeSeekBar.setOnSeekBarChangeListener(new MobaseCircularSeekBar.CircularSeekBarListener() 
		{
			@Override
			public void onStopTrackingTouch(MobaseCircularSeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(MobaseCircularSeekBar seekBar) {}
			@Override
			public void onProgressChanged(MobaseCircularSeekBar seekBar, int progress, boolean fromUser) 
			{
				// Flags 0 changes the volume without showing the system volume panel. The label
				// reads the volume back, so it shows what the system actually set.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				volumeText.setText(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode ,KeyEvent event)
	{
		// Returning true consumes the key. Home and Menu are swallowed, Back finishes, and the
		// volume keys step the music stream by one notch and resync the circular bar and label.
		// Any other key returns false.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
				volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				volumeText.setText(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
				volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				volumeText.setText(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
		
				break;
			default:
				return false;
		}
		return true;
	}
	
	private void registerCloseReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("a.intent.send.pause.close");
		registerReceiver(closeReceiver, filter);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerCloseReceiver, called from initViews.
		unregisterReceiver(closeReceiver);
	}
	
	public void setControlsEnabled(boolean enabled)
	{
		// Both branches switch the same controls; the volume bar is left out, so volume still
		// works while the equalizer is off.
		if(enabled)
		{
			for(int i = 0; i < bandCount && i < 5; i++)
			{
				bandSeekBars[i].setEnabled(true);
			}
			bassSeekBar.setEnabled(true);
			resetButton.setEnabled(true);
			presetSpinner.setEnabled(true);
		}
		else
		{
			for(int i = 0; i < bandCount && i < 5; i++)
			{
				bandSeekBars[i].setEnabled(false);
			}
			bassSeekBar.setEnabled(false);
			resetButton.setEnabled(false);
			presetSpinner.setEnabled(false);
		}
	}
}
