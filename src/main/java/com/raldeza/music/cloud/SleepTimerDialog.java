/*
 * Lets the user pick a sleep timer of 0 to 120 minutes on a circular seek bar and stores the
 * choice in AppSettings. The dialog starts from the saved minutes, and the seek bar listener keeps
 * the label and selectedMinutes in step while the user drags. Only OK writes the settings and
 * broadcasts that the timer changed; Cancel leaves everything as it was.
 */
package com.raldeza.music.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raldeza.music.cloud.equalizer.MobaseCircularSeekBar;
import com.raldeza.music.cloud.util.AppSettings;

public class SleepTimerDialog extends DialogFragment {

	/**
	 * ARGB colour ints used for the seek bar's pointer, halo, circle and progress.
	 */
	private int progressColor = 0x8000AAFF;

	private int circleColor = 0xFFB4B4B4;

	private int pointerColor = 0xFF00AAFF;

	private AppSettings settings;
	/**
	 * Seeded from settings in buildDialog, so pressing OK without touching the bar saves the
	 * stored value again.
	 */
	int selectedMinutes = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return buildDialog(getActivity());
	}

	/**
	 * Builds the sleep timer dialog.
	 * 
	 * @param activity host activity
	 * @return the dialog
	 */
	private Dialog buildDialog(final FragmentActivity activity) {
		
		settings = new AppSettings(activity);
		selectedMinutes = settings.getSleepTimerMinutes();

		final View v = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_timer_sleep, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Time sleep");
		builder.setView(v);

		final TextView timeView = (TextView) v.findViewById(R.id.txt_minute);
		timeView.setText(""+settings.getSleepTimerMinutes());
		
		MobaseCircularSeekBar timerSeekBar = (MobaseCircularSeekBar) v.findViewById(R.id.seek_timer);
		timerSeekBar.setPointerColor(pointerColor);
		timerSeekBar.setPointerHaloColor(progressColor);
		timerSeekBar.setPointerAlphaOnTouch(progressColor);
		timerSeekBar.setCircleColor(circleColor);
		timerSeekBar.setCircleProgressColor(progressColor);
		// Progress is read as whole minutes, so the bar spans 0 to 120.
		timerSeekBar.setMax(120);
		timerSeekBar.setProgress(settings.getSleepTimerMinutes());
		timerSeekBar.setOnSeekBarChangeListener(new MobaseCircularSeekBar.CircularSeekBarListener() {

			@Override
			public void onStopTrackingTouch(MobaseCircularSeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(MobaseCircularSeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(MobaseCircularSeekBar seekBar, int progress, boolean fromUser) {
				timeView.setText(""+progress);
				// Example: dragging to 45 shows "45" and sets selectedMinutes to 45. Pressing OK
				// then stores 45, enables the timer and shows a toast saying the app turns off
				// after 45 minutes.
				selectedMinutes = progress;
			}
			
			
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Minutes are saved before the branch, so 0 is stored when the timer is switched
				// off.
				settings.setSleepTimerMinutes(selectedMinutes);
				
				// Zero means off: the enabled flag is cleared instead of set. Either way the same
				// action is broadcast, and only after the settings are written.
				if (selectedMinutes > 0) {
					settings.setSleepTimerEnabled(true);
					activity.sendBroadcast(new Intent("a.intent.sleep.started"));
					Toast.makeText(activity, activity.getResources().getString(R.string.app_name) + " will be turned off after "
							+ selectedMinutes + " minutes", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, "Turn off alarm" , Toast.LENGTH_SHORT).show();
					settings.setSleepTimerEnabled(false);
					activity.sendBroadcast(new Intent("a.intent.sleep.started"));
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}
}
