package com.mivorio.dev295341.app289476;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences.
 */
public class PodcastPreferences {
	/** The player type, stored by its name under "playerType"; STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("playerType", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
