// Stand-in for the Flurry analytics agent, for this build. Nothing is sent anywhere: sessions and
// events go to the Android log, and timed events log their duration when they end.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static final Map<String, Long> timedEvents = new HashMap<String, Long>();
	private static String userId;
	private static String versionName;

	private FlurryAgent() {
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void setVersionName(String name) {
		versionName = name;
	}

	/**
	 * The API key is only written to the log here; the Flurry agent uses it to identify the app to
	 * its service.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session " + context.getClass().getSimpleName() + " key=" + apiKey + " user=" + userId + " version=" + versionName);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null, false);
	}

	public static void logEvent(String eventId, boolean timed) {
		logEvent(eventId, null, timed);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		if (timed) {
			synchronized (timedEvents) {
				timedEvents.put(eventId, System.currentTimeMillis());
			}
		}
		Log.i(TAG, "event " + eventId + (parameters != null ? " " + parameters : "") + (timed ? " (timed)" : ""));
	}

	public static void endTimedEvent(String eventId) {
		Long start;
		synchronized (timedEvents) {
			start = timedEvents.remove(eventId);
		}
		if (start != null) {
			Log.i(TAG, "end event " + eventId + " after " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
