/*
 * A process-wide switch gates debug messages: log writes only after setLogEnabled(true), error
 * always writes, and logging starts off.
 */
package com.akamai.utils;

import android.util.Log;

/**
 * The player's log: messages are written only while logging is enabled, errors always.
 */
public class LogManager {

	/**
	 * Static, so it is shared by every player in the process, and one player's setting affects all
	 * of them.
	 */
	private static boolean sLogEnabled = false;

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static void log(String tag, String message) {
		if (sLogEnabled)
			Log.d(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
