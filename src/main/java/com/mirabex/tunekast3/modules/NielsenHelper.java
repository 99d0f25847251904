package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

/**
 * Audience measurement is an outside service: this records the radio's play and stop in the log
 * only.
 */
public class NielsenHelper {

	public void play() {
		LogFactory.get().i(NielsenHelper.class, "Audience measurement: play");
	}

	public void stop() {
		LogFactory.get().i(NielsenHelper.class, "Audience measurement: stop");
	}
}
