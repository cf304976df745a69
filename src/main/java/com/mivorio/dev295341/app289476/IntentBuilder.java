package com.mivorio.dev295341.app289476;

import android.net.Uri;

/** Links rebuilt for the apps that open them. */
public class IntentBuilder {

	/**
	 * The link for an outside app, with its scheme in lower case. The kind code is the caller's
	 * (5432 dial/sms/market, 5418 mail/map, 5383 video); every kind gets the same link.
	 */
	public static Uri buildUri(Uri uri, int kind) {
		return uri.normalizeScheme();
	}

	/** The web link a link stands for: http:// is added when it has no scheme; other schemes are refused. */
	public static Uri toWebUri(Uri uri) {
		if (uri.getScheme() == null) {
			return Uri.parse("http://" + uri);
		}
		if (UriChecks.isWebUri(uri)) {
			return uri;
		}
		throw new IllegalArgumentException("not a web link: " + uri);
	}
}
