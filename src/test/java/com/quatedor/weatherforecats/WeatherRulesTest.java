package com.quatedor.weatherforecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.quatedor.weatherforecats.host.WeatherStandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on: refresh throttles, the service's reuse of city and weather, night text, failures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherRulesTest extends StandInServerTest {
	private long requests(String page) {
		return server.requests.stream().filter(u -> u.contains(page)).count();
	}

	private String ago(long millis) {
		return WeatherForecatsDataHelper.dateToString(new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void screenAsksTheServiceAgainOnlyAfterFiveMinutes() throws Exception {
		weatherScreen();
		int starts = host.serviceStarts.size();
		Activity again = weatherScreen();
		// Half a second of running shows the second launch, within five minutes of the first
		// check, started no service and shows the stored check time.
		host.runUntil(() -> false, 500);
		assertEquals(starts, host.serviceStarts.size());
		assertTrue(text(again, R.id.app_status).startsWith(app.getString(R.string.checked)));

		// Backdating the last check by 301 s, just over five minutes, makes the next launch start
		// the service again.
		prefs.edit().putString(WeatherForecatsActivity.PREFS_APP_LAST_CHECK, ago(301000)).commit();
		weatherScreen();
		assertTrue(host.runUntil(() -> host.serviceStarts.size() > starts, 5000));
	}

	@Test
	public void missingWeatherIsAskedForAtMostOnceAMinute() throws Exception {
		host.runServices = false;
		host.launch();
		assertTrue(host.runUntil(() -> host.serviceStarts.size() == 1, 10000));
		// the service reports weather that is not stored: the screen asks again only after a minute
		app.sendBroadcast(new Intent(WeatherForecatsDataService.WEATHER_DATA_INTENT_FILTER).putExtra("SUCCESS", true).putExtra("CITY_ID", "348735"));
		host.runUntil(() -> false, 1000);
		assertEquals(1, host.serviceStarts.size());
	}

	@Test
	public void serviceReusesTheCityWithin100MetresAndTheWeatherFor30Minutes() throws Exception {
		AtomicInteger broadcasts = new AtomicInteger();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.incrementAndGet();
			}
		}, new IntentFilter(WeatherForecatsDataService.WEATHER_DATA_INTENT_FILTER));
		weatherScreen();
		assertEquals(1, requests("city-find.asp"));
		assertEquals(1, requests("weather-data.asp"));

		host.setDeviceLocation(42.3604, -71.06); // 44 m away
		int seen = broadcasts.get();
		// A 44 m move stays within 100 m, so the service reuses the city and the fresh weather,
		// makes no request, and still broadcasts.
		app.startService(new Intent(app, WeatherForecatsDataService.class));
		assertTrue(host.runUntil(() -> broadcasts.get() > seen, 10000));
		assertEquals(1, requests("city-find.asp"));
		assertEquals(1, requests("weather-data.asp"));

		// Backdating every weather row by 31 minutes, past the 30-minute limit, makes the next run
		// fetch weather again but keep the city.
		writeData("update weather set last_modified = ?", ago(31 * 60000));
		int fetched = broadcasts.get();
		app.startService(new Intent(app, WeatherForecatsDataService.class));
		assertTrue(host.runUntil(() -> broadcasts.get() > fetched, 10000));
		assertEquals(2, requests("weather-data.asp"));
		assertEquals(1, requests("city-find.asp"));

		host.setDeviceLocation(42.37, -71.06); // 1.1 km away
		int moved = broadcasts.get();
		app.startService(new Intent(app, WeatherForecatsDataService.class));
		// A 1.1 km move is beyond 100 m, so the city is looked up again.
		assertTrue(host.runUntil(() -> requests("city-find.asp") == 2 && broadcasts.get() > moved, 10000));

		// a move whose city lookup fails on the network is looked up again on the next start
		server.stop();
		// With the server down the lookup fails but the service still broadcasts; the next start
		// must look up the new position rather than keep the old city.
		host.setDeviceLocation(51.51, -0.13);
		int failed = broadcasts.get();
		app.startService(new Intent(app, WeatherForecatsDataService.class));
		assertTrue(host.runUntil(() -> broadcasts.get() > failed, 10000));
		restartServer(WeatherStandInServer.DATA_FILE, "2026-12-16T16:00:00Z");
		app.startService(new Intent(app, WeatherForecatsDataService.class));
		assertTrue(host.runUntil(() -> requests("weather-data.asp?location=cityId:328328") == 1, 10000)); // London
	}

	@Test
	public void afterDarkTheFirstDayShowsTheNightForecastOnANightScene() throws Exception {
		restartServer(WeatherStandInServer.DATA_FILE, "2026-12-16T03:00:00Z"); // 22:16 in Boston
		Activity a = weatherScreen();
		// After dark the first day's short text is the overnight forecast and the temperature uses
		// the dark text colour, while the row at index 1 keeps its long daytime text.
		assertEquals("Forecats: Cloudy skies overnight, not as cold", text(a, R.id.app_forecats_text));
		assertEquals("Periods of rain, heavy at times", app.getDataHelper().getCurrentLocationWeatherData()[1].get_weatherForecatsLong());
		assertEquals(app.getResources().getColor(R.color.app_ground_text_dark), ((TextView) a.findViewById(R.id.app_current_temp)).getCurrentTextColor());
	}

	private void assertErrorScreenWith(String data) throws Exception {
		// The temp file replaces the server's data: an empty file gives the lookup no city, and a
		// one-city file gives a city with no weather.
		Path file = Files.createTempFile("cities", ".txt");
		Files.writeString(file, data);
		restartServer(file, "2026-12-16T16:00:00Z");
		Activity a = host.launch();
		assertTrue(host.runUntil(() -> a.findViewById(R.id.app_more).isShown(), 20000));
		assertEquals(app.getString(R.string.try_again), text(a, R.id.app_more));
		assertEquals(app.getString(R.string.error), text(a, R.id.app_forecats_text));
	}

	@Test
	public void failedCityLookupEndsOnTheErrorScreen() throws Exception {
		assertErrorScreenWith("");
	}

	@Test
	public void failedWeatherFetchEndsOnTheErrorScreen() throws Exception {
		assertErrorScreenWith("city|1|Nowhere|XX|XX|42.36|-71.06\n");
	}
}
