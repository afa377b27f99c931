/*
 * Checks the app's first start. The launcher shows the loading scene while the cat database is
 * copied and the data service is started. The data helper deletes an old catabase file on the
 * first run of this version but keeps it once the stored version matches. Each test gets a fresh
 * Robolectric application and preferences.
 */
package com.quatedor.weatherforecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatedor.weatherforecats.host.AndroidHost;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	private final WeatherForecatsApplication app = (WeatherForecatsApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("APP_WEATHER_PREFS", 0);
	private final File oldCatabase = new File(app.getApplicationInfo().dataDir, "databases/catabase.db");

	@Test
	public void launcherShowsTheLoadingScreenCopiesTheCatDatabaseAndStartsTheDataService() throws Exception {
		AndroidHost host = new AndroidHost();
		// The loading-text asserts below only hold if the weather screen does not replace the
		// loading scene, which is why runServices is turned off.
		host.runServices = false;
		Activity activity = host.launch();
		// Waits up to 20 s for both the copied-database flag and a recorded service start, since
		// neither happens synchronously with launch.
		assertTrue(host.runUntil(() -> prefs.getBoolean(WeatherForecatsDataService.PREFS_COPIED_DB, false) && !host.serviceStarts.isEmpty(), 20000));
		assertEquals(WeatherForecatsDataService.class.getName(), host.serviceStarts.get(0).getComponent().getClassName());
		assertTrue(new File(app.getApplicationInfo().dataDir, "databases/catabase").exists());

		assertEquals(app.getString(R.string.loading), ((TextView) activity.findViewById(R.id.app_forecats_text)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.app_weather_sky)).getDrawable());
		assertEquals(app.getResources().getColor(R.color.app_sunny_ground),
				((ColorDrawable) activity.findViewById(R.id.app_weather_ground_fill).getBackground()).getColor());
		// the juggling cat cycles through its three frames
		ImageView cat = activity.findViewById(R.id.app_cat);
		Set<Drawable> seen = new HashSet<>();
		// seen.add returns false once a drawable repeats; requiring at least three distinct
		// drawables by then shows the cat is cycling rather than stuck on one frame.
		assertTrue(host.runUntil(() -> !seen.add(cat.getDrawable()) && seen.size() >= 3, 10000));
	}

	@Test
	public void firstRunOfTheAppDeletesAnOldCatabase() throws Exception {
		// mkdirs and createNewFile both return true only when neither the directory nor the file
		// existed, so the test starts from a clean data directory.
		assertTrue(oldCatabase.getParentFile().mkdirs() && oldCatabase.createNewFile());
		app.getDataHelper();
		assertFalse(oldCatabase.exists());
		// The stored version of 1 is what lets a later run of the same version skip the deletion,
		// as the next test shows by presetting it.
		assertEquals(1, prefs.getInt("PREFS_LAST_SAVED_APP_VERSION", 0));
	}

	@Test
	public void laterRunsOfTheSameVersionKeepIt() throws Exception {
		prefs.edit().putInt("PREFS_LAST_SAVED_APP_VERSION", 1).commit();
		assertTrue(oldCatabase.getParentFile().mkdirs() && oldCatabase.createNewFile());
		app.getDataHelper();
		assertTrue(oldCatabase.exists());
	}
}
