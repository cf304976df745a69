package com.mivorio.dev295341.app289476;

import android.net.Uri;

/** Checks and display texts for the links a web page opens. */
public class UriChecks {

	/** Links of the app's own scheme, mivorio: */
	public static boolean isAppUri(Uri uri) {
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isWebUri(Uri uri) {
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	/** The link as a person reads it (decoded). */
	public static String getDisplayText(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A link text without its scheme and trailing slash, e.g. "example.com/page". */
	public static String toDisplayName(String text) {
		String name = text.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
		return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
	}

	/** A tel: link holding only the number (parameters such as ";ext=" or "?" dropped). */
	public static Uri getPhoneNumber(Uri uri) {
		String number = uri.getSchemeSpecificPart().split("[;?]", 2)[0];
		return Uri.fromParts("tel", number, null);
	}
}
