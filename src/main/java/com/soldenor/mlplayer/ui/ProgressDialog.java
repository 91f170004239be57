/*
 * Subclasses the platform ProgressDialog and adds a static factory that returns this subclass.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's waiting dialog: a spinner with a message.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Applies every option before show(), so the dialog appears already configured, and returns it
	 * so the caller can dismiss it later.
	 */
	public static ProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
