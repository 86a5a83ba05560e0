package com.draderen.littilemixofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part that Robolectric leaves out: a service that the app starts is built
 * (once, while it runs) and handed each intent, an IntentService's worker is waited for, a service
 * that stops itself after its last intent is destroyed, and a client that binds gets the binder.
 */
final class ServiceHost {

	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private static int lastStartId;
	// Each test has an application, as a new process of its own: what an earlier one ran is forgotten.
	private static Application owner;
	// Robolectric lists a bindService intent among the started ones: the system starts no service for it.
	private static final Set<String> bound = new HashSet<>();

	private ServiceHost() {
	}

	static Application app() {
		if (owner != RuntimeEnvironment.getApplication()) {
			owner = RuntimeEnvironment.getApplication();
			running.clear();
			bound.clear();
			// A new process has no LocalBroadcastManager yet: the receivers of an earlier test's
			// screens and services must not hear this one's broadcasts.
			try {
				Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
			catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return owner;
	}

	/** Runs the service if it is not running, and lets the next bindService to it connect. */
	static <T extends Service> T bind(Class<T> serviceClass) {
		Intent intent = new Intent(app(), serviceClass);
		T service = controller(serviceClass, intent).get();
		bound.add(serviceClass.getName());
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), serviceClass), service.onBind(intent));
		return service;
	}

	/** The running instance of a service, or null. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T get(Class<T> serviceClass) {
		app();
		ServiceController<? extends Service> controller = running.get(serviceClass);
		return (controller != null) ? (T) controller.get() : null;
	}

	/** Delivers the intents started so far, and those they start, until none is left; workers are waited for. */
	static void run() {
		deliver(true);
	}

	/**
	 * Delivers the intents started so far, and those they start, until none is left. Without
	 * waiting, an IntentService's worker runs on while the test goes on: a cancel can reach it.
	 */
	static void deliver(boolean waitForWorkers) {
		for (int round = 0; round < 1000; round++) {
			idle(waitForWorkers);
			Intent next = shadowOf(app()).getNextStartedService();
			if (next == null) return;
			if (next.getAction() == null && bound.contains(next.getComponent().getClassName())) continue;
			start(next, waitForWorkers);
		}
		throw new IllegalStateException("services keep starting each other");
	}

	/** Idles the main looper and, when asked, every worker's looper, until all are idle. */
	static void idle(boolean waitForWorkers) {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!waitForWorkers) return;
			boolean busy = false;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper == Looper.getMainLooper() || looper.getThread() == null || !looper.getThread().isAlive()) continue;
				ShadowLooper shadow = shadowOf(looper);
				if (!shadow.isIdle()) busy = true;
				shadow.idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (!busy) return;
		}
	}

	/** Destroys every running service, as the system does when the process ends. */
	static void stopAll() {
		for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
		running.clear();
		shadowOf(app()).clearStartedServices();
	}

	private static void start(Intent intent, boolean waitForWorkers) {
		Class<? extends Service> serviceClass;
		try {
			serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ServiceController<? extends Service> controller = controller(serviceClass, intent);
		int startId = ++lastStartId;
		controller.withIntent(intent).startCommand(0, startId);
		if (!waitForWorkers) return;
		idle(true);
		// The system destroys a service that stopped itself with its latest start id.
		if (shadowOf(controller.get()).isStoppedBySelf() || shadowOf(controller.get()).getStopSelfId() == startId) {
			controller.destroy();
			running.remove(serviceClass);
		}
	}

	private static <T extends Service> ServiceController<T> controller(Class<T> serviceClass, Intent intent) {
		app();
		@SuppressWarnings("unchecked")
		ServiceController<T> controller = (ServiceController<T>) running.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, intent).create();
			running.put(serviceClass, controller);
		}
		return controller;
	}
}
