package com.mivorio.dev295341.app289476;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the web view. */
public class UrlOpener {

	/** A message intent for sms:/smsto: links, a view intent for the others. */
	public static Intent buildIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/** Opens an app link; false when no app takes it. */
	public static boolean tryOpen(Context context, Uri uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Throws ActivityNotFoundException when there is no browser. */
	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		context.startActivity(intent);
	}
}
