/*
 * Static dialog helpers. One returns a new AlertDialog.Builder for the context. The other shows an
 * untitled ProgressDialog with the given message, cancel flag and listener, and blocks dismissal
 * by touching outside.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.soldenor.mlplayer.ui.ProgressDialog;

public class DialogUtils {
	public static AlertDialog.Builder createAlertDialog(Context cxt) {
	    AlertDialog.Builder bt = new AlertDialog.Builder(cxt);
	    return bt;
	}
	public static ProgressDialog showProgressDialog(Context cxt,
			String message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListeners) {
		ProgressDialog dialog = ProgressDialog.show(cxt, null, message, false,
				cancelable, cancelListeners);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
