package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * Analytics is an outside service: this records each event in the log only.
 */
public class GoogleAnalytics {

	public static void sendEvent(Context context, String name) {
		LogFactory.get().i(GoogleAnalytics.class, "Analytics event: " + name);
	}
}
