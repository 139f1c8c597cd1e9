package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Switches the SDK into development mode.
 */
public class DevelopmentModeController {
	/**
	 * Used as the log tag, so messages carry the simple class name.
	 */
	private static final String LOG_TAG = DevelopmentModeController.class.getSimpleName();
	
	/**
	 * This will start the development mode of the module.
	 */
	public static void start() {
		// Enable ad logging
		AdLog.setEnabled(true);
		// Logged after logging is switched on, so this message is itself printed.
		AdLog.d(LOG_TAG, "Development Mode started");
	}
}
