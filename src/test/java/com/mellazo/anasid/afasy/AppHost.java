package com.mellazo.anasid.afasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's host under Robolectric: binds AudioService (the one service the app binds) to the real
 * service object, runs the services the app starts, gives every MediaPlayer data source a duration,
 * and idles the main looper.
 */
public final class AppHost {
	public static final int DURATION_MS = 200_000;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	final Map<Class<?>, Service> running = new HashMap<>();
	private int startId;

	public AppHost() {
		// Every data source gets a 200 s duration and no preparation delay, so any uri prepares.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		// The binder comes from the same instance service() returns, so a bound activity talks to
		// the object tests inspect.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(null));
	}

	/** The running instance of a (non-Intent) service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<?> cls) {
		Service service = running.get(cls);
		if (service == null) {
			// Only created; this never starts or destroys it.
			service = Robolectric.buildService((Class<Service>) cls).create().get();
			running.put(cls, service);
		}
		return (T) service;
	}

	/**
	 * Idles the main looper and delivers every started service's intent (the ones the services
	 * start meanwhile too) until none is left.
	 */
	@SuppressWarnings("unchecked")
	public void idle() {
		// Idles first so intents started by pending main-thread work are queued before draining.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			Class<?> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(cls)) {
				// A fresh IntentService per intent. handleIntent runs it on the test thread, then
				// it is destroyed.
				Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
			} else {
				// Non-Intent services keep one instance; each delivery gets a new start id.
				service(cls).onStartCommand(intent, 0, ++startId);
			}
			// Lets the service's posts and broadcasts run; services they start are picked up by
			// the loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
