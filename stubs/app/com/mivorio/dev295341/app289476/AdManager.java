package com.mivorio.dev295341.app289476;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/** Stands in for the ad service: shows no ad and leaves the ad layout empty. */
public class AdManager {
	private static final String TAG = "AdManager";

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		Log.d(TAG, "no ad for " + activity.getClass().getSimpleName());
	}

	public static void resume() {
		Log.d(TAG, "resume");
	}
}
