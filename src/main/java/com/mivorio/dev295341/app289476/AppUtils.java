package com.mivorio.dev295341.app289476;

import android.content.Context;

/** The app's name, for texts such as "listening to". */
public class AppUtils {

	/** String resource id of the app's label in the manifest. */
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
