package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A receiver for the app's own broadcasts. It remembers whether it is registered, so that
 * unregistering twice, or without a registration, is harmless.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

	private boolean registered;

	public void registerReceiver(Context context, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
		registered = true;
	}

	public void unregisterReceiver(Context context) {
		if (registered) {
			registered = false;
			context.unregisterReceiver(this);
		}
	}
}
