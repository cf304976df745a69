package com.mivorio.dev295341.app289476;

import android.util.Log;

/** The app's own analytics: each event goes to the log. */
public class Analytics {
	private static final String TAG = "Analytics";

	/** Play, Refresh and screen views; the label names the screen. */
	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	/** Details of an action, such as the outcome of a track-info lookup. */
	public static void logDetail(String category, String action, String label) {
		Log.i(TAG, "detail " + category + " / " + action + " / " + label);
	}
}
