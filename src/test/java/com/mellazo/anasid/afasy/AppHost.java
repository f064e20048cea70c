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
 * The app's host under Robolectric: binds AudioService and AudioCacheService to the real service
 * objects, runs the services the app starts, gives every MediaPlayer data source a duration, and
 * idles the main looper. Services are looked up by name, so classes not yet in the build are skipped.
 */
public final class AppHost {
	public static final int DURATION_MS = 200_000;
	static final String P = "com.mellazo.anasid.afasy.";

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	final Map<Class<?>, Service> running = new HashMap<>();
	private final Map<Class<?>, Intent> bindIntents = new HashMap<>();
	private int startId;

	public AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		// Every bind of AudioService (whatever its action) gets the real binder; AudioCacheService's
		// bind intent is its plain class intent.
		bind("AudioService", new Intent(P + "audio.action.START"), true);
		bind("AudioCacheService", new Intent(), false);
	}

	private void bind(String name, Intent intent, boolean byDefault) {
		Class<?> cls;
		try {
			cls = Class.forName(P + name);
		} catch (ClassNotFoundException e) {
			return;
		}
		intent.setClass(app, cls);
		ComponentName component = intent.getComponent();
		Service service = service(cls);
		if (byDefault) {
			shadowApp.setComponentNameAndServiceForBindService(component, service.onBind(intent));
		} else {
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
		}
		bindIntents.put(cls, intent);
	}

	/** The running instance of a (non-Intent) service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<?> cls) {
		Service service = running.get(cls);
		if (service == null) {
			service = Robolectric.buildService((Class<Service>) cls).create().get();
			running.put(cls, service);
		}
		return (T) service;
	}

	/**
	 * Idles the main looper and delivers every started service's intent (the ones the services
	 * start meanwhile too) until none is left. A bind shows up among the started intents:
	 * those are skipped.
	 */
	@SuppressWarnings("unchecked")
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			Class<?> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			Intent bindIntent = bindIntents.get(cls);
			if (bindIntent != null && bindIntent.filterEquals(intent)) {
				continue;
			}
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
			} else {
				service(cls).onStartCommand(intent, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
