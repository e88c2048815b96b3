/*
 * Builds, shows and returns a cancelable message dialog whose single OK button dismisses it, so
 * callers can also close it later.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mirabex.tunekast3.R;

public class DialogUtils {

	/**
	 * Shows the message with one OK button that closes it.
	 */
	public static AlertDialog showMessageBox(Context context, String message) {
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		// Shown before it is returned, so callers get a dialog already on screen.
		dialog.show();
		return dialog;
	}
}
