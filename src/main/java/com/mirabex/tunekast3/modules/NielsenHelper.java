package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Stand-in for the audience measurement service, which is not rebuilt here: it is told when the
 * radio starts and stops, and only logs it.
 */
@Singleton
public class NielsenHelper {

	public void play() {
		LogFactory.get().i(NielsenHelper.class, "Measurement: radio play");
	}

	public void stop() {
		LogFactory.get().i(NielsenHelper.class, "Measurement: radio stop");
	}
}
