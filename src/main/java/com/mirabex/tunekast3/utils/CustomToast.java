package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A long toast, for messages the user has to notice, such as a reconnected stream.
	 */
	public static void showBigToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
