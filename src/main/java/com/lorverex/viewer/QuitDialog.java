/*
 * Asks the user to confirm quitting the given activity. show sets the quit_key extra on the
 * activity's intent to true before building the dialog. Yes starts the home screen and finishes
 * the activity; No sets the flag back to false and closes the dialog.
 */
package com.lorverex.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

public class QuitDialog {
	private final Activity activity;
	/**
	 * Holds the dialog last built by show so that close can dismiss it; it is null until show
	 * runs.
	 */
	private AlertDialog dlgQuit = null;

	public QuitDialog(final Activity activity){
		this.activity = activity;
	}
	
	/**
	 * 
	 * show - Show an AlertDialog message with confirmation for the application
	 * QUIT
	 */
	public void show() {
		// The flag is set before the user answers, so it stays true unless No is pressed.
		activity.getIntent().putExtra(
				activity.getResources().getString(R.string.quit_key), true);
		final Context context = activity.getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(
				R.string.confirmation_To));
		builder.setIcon(R.drawable.ic_threedmview);
		builder.setTitle(activity.getResources().getString(R.string.quit_app));
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getResources().getString(
				R.string.Yes),
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {

						// FLAG_ACTIVITY_NEW_TASK is set on the home intent before the activity
						// finishes.
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(i);
						Toast.makeText(context,
								activity.getResources().getString(R.string.Thank),
								Toast.LENGTH_LONG).show();
						activity.finish();
					}
				});
		builder.setNegativeButton(activity.getResources().getString(R.string.No),
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						activity
								.getIntent()
								.putExtra(
										activity.getResources().getString(
												R.string.quit_key), false);
						close();
					}
				});

		dlgQuit = builder.create();
		dlgQuit.show();
	}
	
	public void close() {
		if (dlgQuit != null && dlgQuit.isShowing())
			dlgQuit.dismiss();
	}
}
