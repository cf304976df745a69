package com.mivorio.dev295341.app289476;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the radio screens under Robolectric: binds them to a real AudioService, hands
 * the services the intents the screens start, as the system would, and tells the shadow MediaPlayer
 * that every source is playable media (Robolectric decodes no audio).
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service;

	AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
	}

	/** Runs the main looper and delivers each started service's intent until none is left. */
	void settle() {
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null)
				return;
			for (; started != null; started = shadowOf(app).getNextStartedService()) {
				String name = started.getComponent().getClassName();
				if (name.equals(AudioService.class.getName()))
					service.onStartCommand(started, 0, 1);
				else if (name.endsWith("_PlaylistManager"))
					runIntentService(name, started);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void runIntentService(String name, Intent intent) {
		try {
			Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent).create().handleIntent();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
