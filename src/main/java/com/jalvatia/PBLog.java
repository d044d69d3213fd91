package com.jalvatia;

import android.util.Log;

/**
 * The SDK's log: writes to android.util.Log only while logging is enabled.
 */
public class PBLog {
	private static boolean sEnabled = false;

	public static void enableLogging(boolean enable) {
		sEnabled = enable;
	}

	public static void i(String tag, String msg) {
		if (sEnabled)
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (sEnabled)
			Log.e(tag, msg);
	}
}
