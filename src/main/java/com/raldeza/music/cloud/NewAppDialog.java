/*
 * Shows a dialog about another application, built from a ';'-separated record: the name and
 * description are shown, a thumbnail loads in the background, and OK opens the store listing for
 * the package. The record comes in through the constructor and is kept across recreation by
 * onSaveInstanceState. onCreateDialog restores the record before buildDialog parses it.
 */
package com.raldeza.music.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldeza.music.cloud.util.BackgroundTask;
import com.raldeza.music.cloud.util.MediaUtils;

public class NewAppDialog extends DialogFragment {
	/**
	 * Must split on ';' into at least five fields, or buildDialog throws. The default empty string
	 * splits into a single field.
	 */
	private String appInfo = "";
	int position = 0;

	ImageView thumbnailView;
	
	/** The system's, when it recreates the dialog: the record comes back from the saved state. */
	public NewAppDialog() {
	}

	public NewAppDialog(String info) {
		this.appInfo = info;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The record is restored before buildDialog runs, because a recreated dialog comes through
		// the no-argument constructor with an empty record.
		if (savedInstanceState != null)
			appInfo = savedInstanceState.getString("appInfo");
		return buildDialog(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("appInfo", appInfo);
	}

	/**
	 * Builds the new application dialog.
	 * 
	 * @param activity host activity
	 * @return the dialog
	 */
	private Dialog buildDialog(final FragmentActivity activity) {
		
		// ';'-separated record: [1] package, [2] name, [3] description, [4] thumbnail
		String fields[] = appInfo.split(";");
		// Field 0 is never read. Example: "x;pkg;Name;Text;thumb" gives package "pkg", name
		// "Name", description "Text" and thumbnail "thumb".
		final String packageName = fields[1];
		String appName = fields[2];
		String description = fields[3];
		String thumbnail = fields[4];

		final View v = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_new_application, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Notification");
		builder.setView(v);

		TextView title = (TextView) v.findViewById(R.id.txt_appName);
		TextView desc = (TextView) v.findViewById(R.id.txt_description);
		// thumbnailView is assigned before loadThumbnail starts, because the task's onFinished
		// writes the bitmap into it.
		thumbnailView = (ImageView) v.findViewById(R.id.image);
		
		loadThumbnail(activity, thumbnail);
		title.setText(""+appName);
		desc.setText(""+description);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Built only when OK is pressed; the package from field 1 is appended as the id
				// parameter of the listing URL.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
				startActivity(goToMarket);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}
	
	public void loadThumbnail(final Activity activity, final String url) {
		new BackgroundTask(activity) {
			Bitmap bitmap = null;

			@Override
			protected void doInBackground() {
				bitmap = MediaUtils.loadBitmap(activity, url);
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				// If loadBitmap returns nothing, bitmap stays null and setImageBitmap clears the
				// image.
				thumbnailView.setImageBitmap(bitmap);
			};
		}.start();
	}
}
