package com.mellazo.anasid.afasy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink runnable (each run toggles the current-time view) every 500 ms from start() until
 * stop(); the caller makes the view visible again after stop().
 */
final class AutoHideController implements Runnable {
	static final long PERIOD_MS = 500;
	/**
	 * The main looper makes the blink run on the UI thread, whichever thread calls start().
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;

	AutoHideController(Runnable blink) {
		this.blink = blink;
	}

	void start() {
		// Removing first keeps repeated start() calls from running two chains, which would blink
		// twice as fast.
		handler.removeCallbacks(this);
		// The first blink comes one period after start(), not at once.
		handler.postDelayed(this, PERIOD_MS);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		blink.run();
		// Reposts itself after every run; only stop() ends the chain.
		handler.postDelayed(this, PERIOD_MS);
	}
}
