/*
 * Shows a two-button alert on the main activity and reports the pressed button to an
 * AlertCallback. show posts its work to the UI thread, where the dialog is built on the first show
 * and reused by later ones. Each button click is handed on to the GL thread before the callback
 * runs. A button is added only when its text is non-null, and nothing is shown while
 * MainActivityHolder.ACTIVITY is null.
 */
package com.misarel.android.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class BubbleAlertDialog{

	private static final String TAG = "BubbleAlertDialog";
	private String message;
	private String title;
	private String positiveText;
	private String negativeText;
	/**
	 * Built by the first show on the UI thread and then kept, so later shows reuse the same dialog
	 * with the texts given to the constructor.
	 */
	private AlertDialog dialog;
	private AlertCallback callback;
	
	public BubbleAlertDialog(String title, String message,
			String positiveText, String negativeText, AlertCallback callback) {
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		this.callback = callback;
	}
	
	public void show() {
		if(MainActivityHolder.ACTIVITY != null){
		//note please, we run this on main thread
			MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog == null)
						dialog = buildDialog();
					dialog.show();
				}
			});
		}
	}
	
	private AlertDialog buildDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityHolder.ACTIVITY);

        builder.setTitle(title);
        builder.setMessage(message);
        if(positiveText != null)
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							callback.positiveButtonClicked();
						}
					});
				}
			});

		if(negativeText != null)
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							callback.negativeButtonClicked();
						}
					});
				}
			});

        return builder.create();
	}

}
