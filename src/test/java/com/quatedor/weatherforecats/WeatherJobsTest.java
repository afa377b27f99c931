package com.quatedor.weatherforecats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's jobs, each from its real start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherJobsTest extends StandInServerTest {
	@Test
	public void weatherScreenShowsTheFetchedWeather() throws Exception {
		Activity a = weatherScreen();
		assertEquals("Forecats: Mostly cloudy with a chilly breeze", text(a, R.id.app_forecats_text));
		assertEquals("41°", text(a, R.id.app_current_temp));
		assertEquals("44° | 33°", text(a, R.id.app_hi_low));
		assertEquals("Mostly cloudy", text(a, R.id.app_current_text));
		assertEquals("Boston", text(a, R.id.app_location));
		// The cat is the first day's pick, which for an unpaid user is any of the first three
		// breeds, so only membership is checked.
		assertTrue(Arrays.asList("Siamese", "Maine Coon", "Persian").contains(text(a, R.id.app_cat_name)));
		assertEquals("THU", text(a, R.id.app_day_1_day));
		assertEquals("SUN", text(a, R.id.app_day_4_day));
		assertEquals("40° | 24°", text(a, R.id.app_day_2_hi_low));
		assertTrue(text(a, R.id.app_status).startsWith("Checked"));
		assertNotNull(((ImageView) a.findViewById(R.id.app_current_icon)).getDrawable());
		assertNotNull(((ImageView) a.findViewById(R.id.app_cat)).getDrawable());
		// The fetched daytime scene sets this ground colour and light text on it; the night scene
		// in WeatherRulesTest uses the dark text colour instead.
		assertEquals(Color.parseColor("#6FB24A"), ((ColorDrawable) a.findViewById(R.id.app_weather_ground_fill).getBackground()).getColor());
		assertEquals(app.getResources().getColor(R.color.app_ground_text_light), ((TextView) a.findViewById(R.id.app_current_temp)).getCurrentTextColor());
		WeatherForecatsDataHelper db = app.getDataHelper();
		assertEquals("Boston", db.getCurrentLocation().get_city());
		WeatherDataDay[] days = db.getCurrentLocationWeatherData();
		// Every stored day row must belong to the city the lookup returned.
		for (WeatherDataDay d : days)
			assertEquals("348735", d.get_cityId());
	}

	@Test
	public void errorScreenRetriesAndShowsSavedWeather() throws Exception {
		setNetwork(false);
		Activity a = host.launch();
		// With no active network the screen ends on the error text with a try-again button;
		// nothing is saved yet, so the show-saved link stays hidden.
		assertTrue(host.runUntil(() -> text(a, R.id.app_more).equals(app.getString(R.string.try_again)) && a.findViewById(R.id.app_more).isShown(), 20000));
		assertEquals(app.getString(R.string.error), text(a, R.id.app_forecats_text));
		assertFalse(a.findViewById(R.id.app_show_saved).isShown());

		setNetwork(true);
		a.findViewById(R.id.app_more).performClick();
		assertTrue(host.runUntil(() -> a.findViewById(R.id.app_weather_details).isShown(), 20000));
		// Try again must start the service with FORCE_WEATHER_REFRESH set, checked on the latest
		// recorded start.
		assertTrue(host.serviceStarts.get(host.serviceStarts.size() - 1).getBooleanExtra("FORCE_WEATHER_REFRESH", false));

		setNetwork(false);
		a.findViewById(R.id.app_refresh).performClick();
		// Losing the network after a successful fetch now offers the weather that fetch stored.
		assertTrue(host.runUntil(() -> a.findViewById(R.id.app_show_saved).isShown(), 20000));
		assertEquals(app.getString(R.string.error), text(a, R.id.app_forecats_text));
		a.findViewById(R.id.app_show_saved).performClick();
		assertTrue(host.runUntil(() -> a.findViewById(R.id.app_weather_details).isShown(), 20000));
		assertEquals("Boston", text(a, R.id.app_location));
	}

	@Test
	public void refreshIconForcesANewFetch() throws Exception {
		Activity a = weatherScreen();
		// Requests made before the click are skipped so that only a fetch caused by the refresh
		// counts.
		int fetches = server.requests.size();
		a.findViewById(R.id.app_refresh).performClick();
		assertEquals(app.getString(R.string.loading), text(a, R.id.app_status));
		// The loading status and the spinning refresh icon must appear at once on click, before
		// any background work runs.
		assertTrue(((AnimatedSVGImageView) a.findViewById(R.id.app_refresh)).isAnimating());
		assertTrue(host.runUntil(() -> server.requests.stream().skip(fetches).anyMatch(u -> u.contains("weather-data.asp")), 20000));
		assertTrue(host.serviceStarts.get(host.serviceStarts.size() - 1).getBooleanExtra("FORCE_WEATHER_REFRESH", false));
	}

	@Test
	public void unitsMenusSwitchBetweenFahrenheitAndCelsius() throws Exception {
		Activity a = weatherScreen();
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, a.findViewById(R.id.app_top_layout), null);
		MenuItem item = menu.findItem(R.id.menu_toggle_units);
		// The title names the unit the item switches to, so a Fahrenheit screen offers Celsius.
		assertEquals(app.getString(R.string.menu_use_celsius), item.getTitle().toString());
		assertTrue(a.onContextItemSelected(item));
		// Celsius values are rounded: (41−32)×5/9 = 5, (44−32)×5/9 ≈ 6.7 gives 7, and (33−32)×5/9
		// ≈ 0.6 gives 1.
		assertTrue(host.runUntil(() -> text(a, R.id.app_current_temp).equals("5°"), 10000));
		assertEquals("7° | 1°", text(a, R.id.app_hi_low));

		menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, a.findViewById(R.id.app_top_layout), null);
		assertEquals(app.getString(R.string.menu_use_farenheit), menu.findItem(R.id.menu_toggle_units).getTitle().toString());
		// The same toggle must also work through onOptionsItemSelected.
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.menu_toggle_units)));
		assertTrue(host.runUntil(() -> text(a, R.id.app_current_temp).equals("41°"), 10000));

		// weather whose location row is gone still redraws the cat, links and four days
		writeData("delete from location");
		// item is the first menu's toggle; selecting it switches back to Celsius, where day 2's
		// 40° and 24° become 4.4 and −4.4, shown as 4° and -4°.
		assertTrue(a.onOptionsItemSelected(item));
		assertTrue(host.runUntil(() -> text(a, R.id.app_day_2_hi_low).equals("4° | -4°"), 10000));
	}

	@Test
	public void linksOpenTheirPages() throws Exception {
		Activity a = weatherScreen();
		int[] ids = { R.id.app_cat_name, R.id.app_more, R.id.app_current_icon, R.id.app_day_2_day, R.id.app_day_3_hi_low };
		// The cat link is the breed with spaces turned to underscores plus a cat suffix. The
		// others end in the detail query for city 348735 or a day number one higher than the
		// view's day row.
		String[] urls = { "http://en.wikipedia.org/wiki/" + text(a, R.id.app_cat_name).replace(' ', '_') + "_cat",
				"details.asp?location=cityId:348735", "details.asp?location=cityId:348735", "&day=3", "&day=4" };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			// Each click must start one view intent, read in order from the shadow activity.
			Intent opened = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertTrue(opened.getDataString(), opened.getDataString().endsWith(urls[i]));
		}
	}

	@Test
	public void widgetShowsTheWeatherOpensTheAppAndIsForgottenWhenDeleted() throws Exception {
		int id = host.addWidget();
		// WIDGET_COUNT holds each widget id after a tilde; this one is the only entry, and
		// deleting it leaves an empty string.
		assertEquals("~" + id, prefs.getString("WIDGET_COUNT", ""));
		assertEquals(WeatherForecatsDataService.class.getName(), host.serviceStarts.get(0).getComponent().getClassName());
		// the provider updates the widget from a background task: wait for the update's last part, the cat
		assertTrue(host.runUntil(() -> host.widgetView(id) != null && ((ImageView) host.widgetView(id).findViewById(R.id.widget_cat)).getDrawable() != null, 30000));
		View w = host.widgetView(id);
		assertEquals(View.GONE, w.findViewById(R.id.widget_loading_text).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.widget_weather).getVisibility());
		for (int part : new int[] { R.id.widget_weather, R.id.widget_cat, R.id.widget_accuweather })
			assertTrue(((ImageView) w.findViewById(part)).getDrawable() instanceof BitmapDrawable);

		// without a location for the city the widget is drawn with no city name
		Bitmap withCity = widgetBitmap(id, R.id.widget_weather);
		writeData("delete from location");
		// the provider passes over an update asked for while its last one still runs: ask until it redraws
		assertTrue(host.runUntil(() -> {
			// Each attempt asks for a widget update and succeeds once the drawn weather differs
			// from the kept bitmap.
			app.updateWidgetUI(null);
			return !widgetBitmap(id, R.id.widget_weather).sameAs(withCity);
		}, 10000));

		w.findViewById(R.id.widgetAppUI).performClick();
		assertEquals(WeatherForecatsActivityFree.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		host.deleteWidget(id);
		assertEquals("", prefs.getString("WIDGET_COUNT", null));
	}

	private Bitmap widgetBitmap(int widgetId, int part) {
		return ((BitmapDrawable) ((ImageView) host.widgetView(widgetId).findViewById(part)).getDrawable()).getBitmap();
	}

	@Test
	public void widgetWithoutWeatherRetriesTheServiceAtMostEveryTwoMinutes() throws Exception {
		setNetwork(false);
		host.addWidget();
		// the provider starts the service when added, then retries it once for want of weather
		assertTrue(host.runUntil(() -> host.serviceStarts.size() == 2, 10000));
		// the failed fetch updates the widget again: no retry within two minutes
		host.runUntil(() -> false, 1000);
		assertEquals(2, host.serviceStarts.size());
		// Backdating the retry mark by 121 s, just past two minutes, lets the next update start
		// the service a third time.
		prefs.edit().putString("PREFS_WIDGET_RETRY", WeatherForecatsDataHelper.dateToString(new Date(System.currentTimeMillis() - 121000))).commit();
		app.updateWidgetUI(null);
		assertTrue(host.runUntil(() -> host.serviceStarts.size() == 3, 10000));
	}

	@Test
	public void freeEditionUpsellLeadsToThePurchaseFlowWhichLeavesTheUserUnpaid() throws Exception {
		Activity a = weatherScreen();
		assertTrue(a.findViewById(R.id.app_get_more).isShown());
		a.findViewById(R.id.app_get_more).performClick();
		// The upsell is started for a result, so its intent is taken from the for-result list.
		Intent upgradeIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(WeatherForecatsUpgradeActivity.class.getName(), upgradeIntent.getComponent().getClassName());

		Activity upgrade = Robolectric.buildActivity(WeatherForecatsUpgradeActivity.class, upgradeIntent).setup().get();
		assertNotNull(((ImageView) upgrade.findViewById(R.id.app_cat)).getDrawable());
		assertEquals(app.getString(R.string.app_upgrade_teaser), text(upgrade, R.id.app_forecats_text));
		assertEquals(app.getString(R.string.app_upgrade), text(upgrade, R.id.app_more));
		upgrade.findViewById(R.id.app_more).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
		assertTrue(upgrade.isFinishing());

		// The upgrade's OK result is delivered back; after a step the user is still unpaid and the
		// upsell stays visible.
		shadowOf(a).receiveResult(upgradeIntent, Activity.RESULT_OK, shadowOf(upgrade).getResultIntent());
		host.step();
		assertFalse(app.isPurremium());
		assertTrue(a.findViewById(R.id.app_get_more).isShown());
	}

	@Test
	public void landscapeLeavesRoomForTheCatTheGetMoreImageAndThePyramid() throws Exception {
		// The qualifier is set before launch so the weather screen inflates its landscape layout.
		RuntimeEnvironment.setQualifiers("land");
		Activity a = weatherScreen();
		// A step lets layout run so the views report measured heights.
		host.step();
		assertTrue(a.findViewById(R.id.app_cat).getHeight() > 0);
		assertTrue(a.findViewById(R.id.app_get_more).getHeight() > 0);
		a.findViewById(R.id.app_get_more).performClick();
		Activity upgrade = Robolectric.buildActivity(WeatherForecatsUpgradeActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		host.step();
		assertTrue(upgrade.findViewById(R.id.app_cat).getHeight() > 0);
	}
}
