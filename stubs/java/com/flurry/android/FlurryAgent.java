/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no package
 * registry serves here. It has only the calls the app makes: it keeps the session open between
 * start and end, and writes each start, end and event with its parameters to android.util.Log
 * under the tag "FlurryAgent". Nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	/** The API key of the open session, or null when none is open. */
	private static String sSession = null;

	public static void onStartSession(Context context, String apiKey) {
		sSession = apiKey;
		Log.i(TAG, "session start " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end " + sSession);
		sSession = null;
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters + (sSession == null ? " outside a session" : ""));
	}
}
