package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that registers itself for the app's own broadcasts and can be unregistered safely.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {
	private boolean registered;

	public void registerReceiver(Context context, IntentFilter filter) {
		context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		registered = true;
	}

	public void unregisterReceiver(Context context) {
		if (registered) {
			registered = false;
			context.unregisterReceiver(this);
		}
	}
}
