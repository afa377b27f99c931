/*
 * Host glue: the part of Android that Robolectric leaves to its caller. It launches the
 * manifest's launcher activity, runs the services the app starts (as the system does), answers
 * the app's location requests with the device location, keeps a home-screen widget, and lets
 * the main looper run in step with the wall clock.
 */
package com.quatedor.weatherforecats.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatedor.weatherforecats.WeatherForecatsAppWidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class AndroidHost {
	private static final long STEP_MS = 25;
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> _services = new HashMap<>();
	private final LocationManager _lm = (LocationManager) app.getSystemService(LocationManager.class);
	/** Every service start the app asked for, in order. */
	public final List<Intent> serviceStarts = new ArrayList<>();
	/** Whether the system runs the services the app starts. */
	public boolean runServices = true;
	private Location _device;
	private int _startId = 0;
	private int _lastWidgetId = 0;

	public AndroidHost() {
		syncClock();
	}

	/** Android's clock is the wall clock, as on a device. */
	public static void syncClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** Where the device is: its last fix and the answer to location requests, which stay unanswered until it is set. */
	public void setDeviceLocation(double latitude, double longitude) {
		_device = new Location(LocationManager.NETWORK_PROVIDER);
		_device.setLatitude(latitude);
		_device.setLongitude(longitude);
		_device.setAccuracy(50);
		shadowOf(_lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// the device's last fix, an hour old, was taken at the same place
		Location lastFix = new Location(_device);
		lastFix.setTime(System.currentTimeMillis() - 3600000L);
		shadowOf(_lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lastFix);
	}

	/** Starts the activity the manifest names for MAIN/LAUNCHER, as the home screen does. */
	public Activity launch() throws ClassNotFoundException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Adds a home-screen widget of the app's provider, as the widget host does; returns its id. */
	public int addWidget() {
		int widgetId = ++_lastWidgetId;
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, widgetProvider());
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(widgetProvider())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		step();
		return widgetId;
	}

	private ComponentName widgetProvider() {
		return new ComponentName(app, WeatherForecatsAppWidgetProvider.class);
	}

	/** Removes the widget, telling its provider as the widget host does. */
	public void deleteWidget(int widgetId) {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(widgetProvider())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		step();
	}

	public View widgetView(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
	}

	/** Runs the app until the condition holds; false when it did not within the time. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(STEP_MS);
		}
	}

	/** Runs the app until its background tasks and main looper have nothing left to do; false when they did not within the time. */
	public boolean runUntilIdle(long timeoutMs) throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return runUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle(), timeoutMs);
	}

	/** One step of the system: the main looper, started services and location requests. */
	public void step() {
		syncClock();
		shadowOf(Looper.getMainLooper()).idle();
		destroyStoppedServices();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			serviceStarts.add(started);
			if (runServices)
				startService(started);
		}
		if (_device != null && !shadowOf(_lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty()) {
			Location fix = new Location(_device);
			fix.setTime(System.currentTimeMillis());
			shadowOf(_lm).simulateLocation(fix);
		}
		shadowOf(Looper.getMainLooper()).idle();
		destroyStoppedServices();
	}

	/** A service that stopped itself is destroyed; a later start creates it anew. */
	private void destroyStoppedServices() {
		_services.values().removeIf(sc -> {
			if (!shadowOf(sc.get()).isStoppedBySelf())
				return false;
			sc.destroy();
			return true;
		});
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> sc = _services.get(cls);
			if (sc == null) {
				sc = Robolectric.buildService(cls, intent).create();
				_services.put(cls, sc);
			}
			sc.withIntent(intent).startCommand(0, ++_startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts a user sees: every visible TextView (buttons too) with text, as "id: text" lines. */
	public static String visibleTexts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(v.getId() == View.NO_ID ? "text" : v.getResources().getResourceEntryName(v.getId()))
					.append(": ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(visibleTexts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
