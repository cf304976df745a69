package com.mivorio.dev295341.app289476;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache. init() stores the application context they need.
 */
public class NetworkUtils {
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/** True when the active network is connected. */
	public static boolean isConnected() {
		if (appContext == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when connected to a network that is not metered, where queued downloads may run. */
	public static boolean isDownloadAllowed() {
		if (!isConnected())
			return false;
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return !cm.isActiveNetworkMetered();
	}
}
