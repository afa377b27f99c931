/*
 * Tests the data helper's daily cat choice and the art it looks up for weather codes. The cat
 * index and its last check date live in APP_WEATHER_PREFS. So a test steers the choice by writing
 * LAST_CAT and a LAST_CAT_CHECK of yesterday or today before asking for a cat. BREEDS follows the
 * helper's order, with the first three open to an unpaid user and all five to a paid one.
 */
package com.quatedor.weatherforecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateUtils;

import com.galleza.svglib.SVGDrawable;
import com.quatedor.weatherforecats.host.AndroidHost;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherForecatsDataHelperTest {
	private static final String[] BREEDS = { "Siamese", "Maine Coon", "Persian", "Bengal", "Sphynx" };
	private final WeatherForecatsApplication app = (WeatherForecatsApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("APP_WEATHER_PREFS", 0);
	private final WeatherForecatsDataHelper db = app.getDataHelper();

	@Before
	public void wallClock() {
		AndroidHost.syncClock();
	}

	private String nextDaysCat(int lastCat) {
		// A check dated 86400000 ms, 24 hours, ago counts as a new day, so the helper advances
		// from lastCat and stores the new index.
		prefs.edit().putInt("LAST_CAT", lastCat)
				.putString("LAST_CAT_CHECK", WeatherForecatsDataHelper.dateToString(new Date(System.currentTimeMillis() - 86400000L))).commit();
		return db.getWeatherCat("06", app).get_Breed();
	}

	private boolean sameArt(SVGDrawable shown, String asset) throws Exception {
		// Compares rendered pixels, since two separately loaded drawables are distinct objects
		// even for the same asset.
		return shown.getBitmap().sameAs(new SVGDrawable(app.getAssets(), asset).getBitmap());
	}

	@Test
	public void firstCatIsOneOfTheFirstThreeAndStaysForTheDay() {
		String breed = db.getWeatherCat("06", app).get_Breed();
		int index = prefs.getInt("LAST_CAT", -1);
		assertTrue(index >= 0 && index < 3);
		assertEquals(BREEDS[index], breed);
		assertEquals(breed, db.getWeatherCat("06", app).get_Breed());
		assertEquals(index, prefs.getInt("LAST_CAT", -1));
	}

	@Test
	public void nextDayBringsTheNextCatWrappingAtThreeForAnUnpaidUser() {
		// From index 1 the next day gives index 2, Persian, and records today as the check date;
		// from 2 it wraps to 0, Siamese. A second request the same day keeps the index, and an
		// index of 4 is brought back below 3.
		assertEquals("Persian", nextDaysCat(1));
		assertTrue(DateUtils.isToday(WeatherForecatsDataHelper.stringToDate(prefs.getString("LAST_CAT_CHECK", null)).getTime()));
		assertEquals("Siamese", nextDaysCat(2));
		int index = prefs.getInt("LAST_CAT", -1);
		db.getWeatherCat("06", app);
		assertEquals(index, prefs.getInt("LAST_CAT", -1));
		prefs.edit().putInt("LAST_CAT", 4).commit();
		db.getWeatherCat("06", app);
		assertTrue(prefs.getInt("LAST_CAT", -1) < 3);
	}

	@Test
	public void paidUserGetsEveryCat() {
		app.setPurremium(true);
		// For a paid user the wrap comes after index 4: 2 gives Bengal, 3 Sphynx, and 4 wraps to
		// Siamese.
		assertEquals("Bengal", nextDaysCat(2));
		assertEquals("Sphynx", nextDaysCat(3));
		assertEquals("Siamese", nextDaysCat(4));
	}

	@Test
	public void catArtFollowsTheWeather() throws Exception {
		// Pinning index 1 with today's check date keeps the same cat for every code, whose art is
		// file 2.svg in each weather folder.
		prefs.edit().putInt("LAST_CAT", 1).putString("LAST_CAT_CHECK", WeatherForecatsDataHelper.dateToString(new Date())).commit();
		String[][] cases = { { "01", "sun" }, { "22", "snow" }, { "44", "snow" }, { "12", "rain" }, { "42", "rain" }, { "06", "basic" }, { "33", "basic" } };
		for (String[] c : cases)
			assertTrue(c[0], sameArt(db.getWeatherCat(c[0], app).get_Drawable(), "weatherimages/character/" + c[1] + "/2.svg"));
	}

	@Test
	public void everyDayAndNightCodeHasItsIconSkyGroundColourAndDarkness() {
		for (int i = 1; i <= 44; i++) {
			for (boolean daylight : new boolean[] { true, false }) {
				// Every code 01 to 44 is tried for day and night after the darkness adjustment, so
				// each must have an icon, sky, ground and a colour string; Color.parseColor throws
				// on a malformed one and fails the test.
				String code = WeatherForecatsDataHelper.adjustWeatherCodeForDarkness(String.format("%02d", i), daylight);
				assertNotNull(code, db.getIconDrawable(code));
				assertNotNull(code, db.getSkyBgDrawable(code));
				assertNotNull(code, db.getGroundBgDrawable(code));
				Color.parseColor(db.getGroundColor(code));
			}
		}
		assertFalse(db.getIsDark("01"));
		assertTrue(db.getIsDark("33"));
	}

	@Test
	public void storedCurrentLocationRowResolvesItsSceneForTheTimeOfDay() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("city_id", "348735");
		cv.put("day_number", 1);
		cv.put("weather_icon", "06");
		cv.put("is_daylight", 0);
		cv.put("is_saved", 0);
		cv.put("last_modified", WeatherForecatsDataHelper.dateToString(new Date()));
		db.insertIntoWeather(cv);
		// The stored night row with code 06 must resolve to the cloudy night icon, the grey night
		// sky, ground 4 with its colour, the dark flag and a cat.
		WeatherDataDay day = db.getCurrentLocationWeatherData()[0];
		assertTrue(sameArt(day.get_weatherIcon(), "weatherimages/icon/cloudy_night.svg"));
		assertTrue(sameArt(day.get_skyDrawable(), "weatherimages/sky/night_grey.svg"));
		assertTrue(sameArt(day.get_groundDrawable(), "weatherimages/ground/4.svg"));
		assertEquals(Color.parseColor("#24401F"), day.get_groundColor());
		assertTrue(day.get_isDark());
		assertNotNull(day.get_cat());
	}
}
