package com.quatedor.weatherforecats;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.quatedor.weatherforecats.host.AndroidHost;
import com.quatedor.weatherforecats.host.WeatherStandInServer;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Runs the app under the host against the stand-in weather server, whose clock is at 11:16 local solar time in Boston. */
public abstract class StandInServerTest {
	final WeatherForecatsApplication app = (WeatherForecatsApplication) RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("APP_WEATHER_PREFS", 0);
	WeatherStandInServer server;
	AndroidHost host;

	@Before
	public void start() throws Exception {
		server = serve(WeatherStandInServer.DATA_FILE, "2026-12-16T16:00:00Z");
		host = new AndroidHost();
		host.setDeviceLocation(42.36, -71.06);
	}

	@After
	public void stop() throws Exception {
		// the app's background work ends in its own test, not in the next one
		host.runUntilIdle(10000);
		server.stop();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	Activity weatherScreen() throws Exception {
		Activity a = host.launch();
		assertTrue(host.runUntil(() -> a.findViewById(R.id.app_weather_details).isShown(), 30000));
		return a;
	}

	/** Changes the stored weather or locations as the app's own writers do, against its background readers. */
	void writeData(String sql, Object... args) {
		WeatherForecatsDataHelper db = app.getDataHelper();
		synchronized (db) {
			db.getWeatherDBWriteable().execSQL(sql, args);
		}
	}

	void setNetwork(boolean on) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	/** Serves from another data file or at another time. */
	void restartServer(Path data, String instant) throws Exception {
		server.stop();
		server = serve(data, instant);
	}

	private static WeatherStandInServer serve(Path data, String instant) throws Exception {
		return new WeatherStandInServer(data, Clock.fixed(Instant.parse(instant), ZoneOffset.UTC)).start();
	}
}
