package com.mivorio.dev295341.app289476;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms from start() until stop().
 */
public class Blinker {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable action) {
		this.action = action;
	}

	public void start() {
		// Called again on every Paused broadcast: drop the pending tick so ticks do not stack.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
