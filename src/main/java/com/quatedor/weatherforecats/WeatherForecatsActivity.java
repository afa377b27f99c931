/*
 * Runs the main forecast screen. It sizes fonts and views from the screen dimensions, paints
 * cached forecast data, and switches between the full forecast, an animated intro (loading) screen
 * and an error screen. Loads go through updateWeatherUI, which starts WeatherDataTask: that task
 * reads the data helper on a background thread, attaches a location, and hands the WeatherData to
 * finishUpdateWeatherUI on the UI thread. Fresh data comes from refreshWeatherData, which starts
 * the data service; when that service broadcasts NEW_WEATHER_DATA, WeatherReceiver starts another
 * load or shows the error screen. _db stays null until the copied-database preference is set, and
 * _bErrorMode survives recreation through the saved instance state.
 */
package com.quatedor.weatherforecats;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.quatedor.weatherforecatslib.R;
import com.galleza.svglib.SVGDrawable;

import java.util.Date;
import java.util.Locale;

public class WeatherForecatsActivity extends Activity {

	/**
	 * Parallel arrays of view ids, one slot per forecast day; slot i-1 holds entry i of the day
	 * array, so days 1 to 4 land in slots 0 to 3.
	 */
	private final int[] _icons = new int[] { R.id.app_day_1_icon, R.id.app_day_2_icon, R.id.app_day_3_icon, R.id.app_day_4_icon };
	private final int[] _days = new int[] { R.id.app_day_1_day, R.id.app_day_2_day, R.id.app_day_3_day, R.id.app_day_4_day };
	private final int[] _dayHiLo = new int[] { R.id.app_day_1_hi_low, R.id.app_day_2_hi_low, R.id.app_day_3_hi_low, R.id.app_day_4_hi_low };
	/**
	 * Pixel size of the default display, read in onCreate; _wfFontBase is the base forecast text
	 * size from calcFont(0.045).
	 */
	protected int _displayWidth, _displayHeight, _wfFontBase;
	/**
	 * While true, finishUpdateWeatherUI draws the error screen instead of data; only the Try again
	 * and Show saved buttons clear it.
	 */
	private boolean _bErrorMode = false;
	
	/**
	 * Preference key for the time of the last service request; refreshWeatherData tests it against
	 * a 300000 ms (five minute) window.
	 */
	public static final String PREFS_APP_LAST_CHECK = "AppLastCheck";
	public static final String APP_PREFERENCES = "WeatherForecatsPrefs";

	private WeatherDataTask _wdTask = null;
	private InitDBTask _initTask = null;
	/**
	 * _lastRefresh limits bufferedRefreshWeatherData to one pass per minute; _lastCheck is the
	 * last-checked time of the painted data, shown in the status line.
	 */
	private Date _lastRefresh = null, _lastCheck = null;
	/**
	 * Observation time of the last painted forecast; a repeat of it skips the repaint, and setting
	 * it to null forces the next one.
	 */
	private String _lastObs = null;

	// WEATHER DATA
	private WeatherForecatsDataHelper _db;

	// WEATHER RECEIVER
	private WeatherReceiver _weatherReceiver;
	/**
	 * Filter for the NEW_WEATHER_DATA broadcast, created together with the receiver on the first
	 * registerWeatherListener call.
	 */
	IntentFilter _weatherIntentFilter;
	/**
	 * _bInitialized stays false during onCreate, and WeatherReceiver ignores broadcasts until the
	 * end of onCreate sets it.
	 */
	private boolean _bRegistered = false;
	private boolean _bInitialized = false;
	/**
	 * The activity's own preference file; it holds the copied-database flag and the IS_F units
	 * flag.
	 */
	private SharedPreferences _prefs;

	/**
	 * Scales with the geometric mean of the screen sides, so the size does not depend on
	 * orientation. Example: 1080x1920 gives sqrt(2073600) = 1440, times 0.045 = 64.8, floored to
	 * 64 px.
	 */
	private int calcFont(double ratio) {
		return (int)(Math.floor(Math.sqrt(_displayWidth * _displayHeight) * ratio));
	}
	
	/**
	 * bForceLocal skips the five-minute check. When a request goes out, it stores the time, starts
	 * the service and spins the refresh icon. Otherwise it shows the static icon with how long ago
	 * _lastCheck was. bForceRemote adds the FORCE_WEATHER_REFRESH extra.
	 */
	private void refreshWeatherData(boolean bForceLocal, boolean bForceRemote) {
		
		if (bForceLocal || _db.hasTimeExpired(PREFS_APP_LAST_CHECK, 300000L, false)) {

			// Stored before the service starts, so the next hasTimeExpired check counts from this
			// request.
			_db.savePrefsString(PREFS_APP_LAST_CHECK, WeatherForecatsDataHelper.dateToString(new Date()));
			
			Intent serviceIntent = new Intent(this, WeatherForecatsDataService.class);
			if (bForceRemote)
				serviceIntent.putExtra("FORCE_WEATHER_REFRESH", true);
			startService(serviceIntent);
			
			// The animated state also removes the click listener, so no second request can be
			// tapped off while one is pending.
			loadRefreshImage(true, null);
		}
		else {
			loadRefreshImage(false, _lastCheck);
		}
	}

	/**
	 * Builds the layout sized to the screen and then paints any cached forecast at once; onStart
	 * follows and queues a load from the database.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Restore error mode after recreation
		if (savedInstanceState != null)
			_bErrorMode = savedInstanceState.getBoolean(ERROR_MODE);
		
		// Cleared before any layout work, so a broadcast that arrives mid-setup is dropped by
		// WeatherReceiver.
		_bInitialized = false;
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_prefs = getSharedPreferences("APP_WEATHER_PREFS", Context.MODE_PRIVATE);
		// On first run _db stays null here until InitDBTask finishes in onStart; loadUIFromCache
		// checks for that.
		if (hasDBInit())
			_db = ((WeatherForecatsApplication) getApplication()).getDataHelper();
		// Also called from onStart; the registered flag in registerWeatherListener turns the
		// second call into a no-op.
		registerWeatherListener(true);

		WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// Screen dimensions
		_displayWidth = winMgr.getDefaultDisplay().getWidth();
		// The default display's width and height follow the current rotation, so portrait and
		// landscape recreations get different values.
		_displayHeight = winMgr.getDefaultDisplay().getHeight();

		// Base text size scaled from the screen dimensions
		_wfFontBase = calcFont(0.045);

		setContentView(R.layout.activity_weather_forecats);
		View topView = findViewById(R.id.app_top_layout);
		if (topView != null)
			registerForContextMenu(topView);

		boolean bPort = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		ImageView iv = (ImageView) findViewById(R.id.app_refresh);
		
		RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.app_bottom_bar);
		// The bottom bar is 5% of the height in portrait and 7% in landscape, e.g. 1920 * 0.05 =
		// 96 px; the status, logo and refresh paddings below derive from it.
		int bBarHeight = (int) Math.floor((bPort ? 0.05 : 0.07) * _displayHeight);
		if (bottomBar != null)
			bottomBar.getLayoutParams().height = bBarHeight;

		// Set text view widths
		setTextViewWidth(R.id.app_current_text, 0.57);
		setTextViewWidth(R.id.app_cat_name, bPort ? 0.52 : 0.325);

		// Set fonts for text views
		Typeface tfNorm = Typeface.createFromAsset(getAssets(), "fonts/bpreplay.ttf");
		Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/bpreplaybold.ttf");

		setTextViewFont(R.id.app_forecats_text, tfNorm, _wfFontBase);
		setTextViewFont(R.id.app_hi_low, tfBold, bPort ? calcFont(0.045) : calcFont(0.035));
		setTextViewFont(R.id.app_four_day_text, tfBold, calcFont(0.035));
		setTextViewFont(R.id.app_current_temp, tfBold, bPort ? calcFont(0.1) : calcFont(0.09));
		setTextViewFont(R.id.app_more, tfBold, calcFont(0.045));
		setTextViewFont(R.id.app_show_saved, tfBold, calcFont(0.045));
		setTextViewFont(R.id.app_current_text, tfBold, bPort ? calcFont(0.045) : calcFont(0.038));
		setTextViewFont(R.id.app_location, tfBold, bPort ?  calcFont(0.050) : calcFont(0.045));
		
		setTextViewFont(R.id.app_cat_label, tfNorm, bPort ? calcFont(0.032) : calcFont(0.033));
		setTextViewFont(R.id.app_cat_name, tfNorm, bPort ? calcFont(0.032) : calcFont(0.033));

		setTextViewFont(R.id.app_day_1_day, tfBold, bPort ? calcFont(0.040) : calcFont(0.035));
		setTextViewFont(R.id.app_day_2_day, tfBold, bPort ? calcFont(0.040) : calcFont(0.035));
		setTextViewFont(R.id.app_day_3_day, tfBold, bPort ? calcFont(0.040) : calcFont(0.035));
		setTextViewFont(R.id.app_day_4_day, tfBold, bPort ? calcFont(0.040) : calcFont(0.035));
		setTextViewFont(R.id.app_day_1_hi_low, tfNorm, bPort ? calcFont(0.040) : calcFont(0.035));
		setTextViewFont(R.id.app_day_2_hi_low, tfNorm, bPort ? calcFont(0.040) : calcFont(0.035));
		setTextViewFont(R.id.app_day_3_hi_low, tfNorm, bPort ? calcFont(0.040) : calcFont(0.035));
		setTextViewFont(R.id.app_day_4_hi_low, tfNorm, bPort ? calcFont(0.040) : calcFont(0.035));
		
		TextView tv = (TextView) findViewById(R.id.app_status);
		if (tv != null) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, calcFont(0.025));
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// In portrait the status text is centred to the left of the refresh icon; in landscape
			// it keeps its layout and is pushed down a quarter of the bar height, e.g. 96 -> 24
			// px.
			if (bPort) {
				lp.addRule(RelativeLayout.LEFT_OF, R.id.app_refresh);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				tv.setLayoutParams(lp);
			}
			else {
				tv.setPadding(0, (int)(Math.floor(bBarHeight * 0.25)), 0, 0);
			}
		}
		
		// Set square view sizes
		setSquareViewSizeFromFixedWidth(R.id.app_current_icon, 0.130);
				
		ImageView accuImg = (ImageView) findViewById(R.id.app_accuweather_logo);
		if (accuImg != null) {
			int pad = (int)Math.floor(bBarHeight * 0.2);
			accuImg.setPadding(0, pad, 0, pad);
			setImageViewDrawable(R.id.app_accuweather_logo, new SVGDrawable(getApplicationContext(), R.raw.accuweatherblack2));
		}

		if (iv != null) {
			int pad = (int)Math.floor(bBarHeight * 0.1);
			iv.setPadding(-8, pad, 0, pad);
		}

		// Set padding for the special buttons
		initSpecialButtonPadding(R.id.app_more);
		initSpecialButtonPadding(R.id.app_show_saved);

		// Load from cache
		loadUIFromCache();

		// Set initialized flag
		_bInitialized = true;
	}
	
	/**
	 * Reads the flag the data service records once the database is copied; until it is set,
	 * onStart gets the data helper through InitDBTask on a background thread.
	 */
	private boolean hasDBInit() {
		return _prefs.getBoolean(WeatherForecatsDataService.PREFS_COPIED_DB, false);
	}
	
	/**
	 * Paints only when a location and at least the first day are cached, then asks for a refresh,
	 * which the five-minute check may decline. Returns true when it painted.
	 */
	private boolean loadUIFromCache() {
		boolean bSuccess = false;
		
		if (hasDBInit() && _db != null) {
			LocationData ld = _db.getCachedLocationData();
			WeatherDataDay[] wdds = _db.getCachedWeatherData();
			if (ld != null && wdds != null && wdds[0] != null) {
				finishUpdateWeatherUI(new WeatherData(null, false, false, wdds, ld));
				bSuccess = true;
				refreshWeatherData(false, false);
			}
		}
		return bSuccess;
	}
	
	private void initSpecialButtonPadding(int buttId) {
		View v = findViewById(buttId);
		if (v != null) {
			int mpad = calcFont(0.020);
			v.setPadding(mpad, mpad, mpad, mpad);
		}		
		
	}
	
	/**
	 * Both sides come from the width, so the view stays square at any height.
	 */
	private void setSquareViewSizeFromFixedWidth(int viewId, double ratio) {
		View v = findViewById(viewId);
		if (v != null) {
			v.getLayoutParams().width = (int)(Math.floor(_displayWidth * ratio));
			v.getLayoutParams().height = (int)(Math.floor(_displayWidth * ratio));
		}
	}
	
	private void setTextViewWidth(int viewId, double ratio) {
		TextView tv = (TextView) findViewById(viewId);
		if (tv != null) {
			tv.setMaxWidth((int)(Math.floor(_displayWidth * ratio)));
		}
	}

	/**
	 * Sizes are set in raw pixels because calcFont already returns pixels.
	 */
	private void setTextViewFont(int viewId, Typeface tf, int textSize) {
		TextView tv = (TextView) findViewById(viewId);
		if (tv != null) {
			tv.setTypeface(tf);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (hasDBInit()) {
			_db = ((WeatherForecatsApplication) getApplication()).getDataHelper();
			finishOnStart();
		}
		else {
			setIntroScreen();
			_initTask = new InitDBTask();
			_initTask.execute(0);
		}
	}

	/**
	 * Re-registers the receiver that onStop dropped, then loads current-location data with the
	 * refresh flag, so stale data triggers a service request after painting.
	 */
	private void finishOnStart() {
		registerWeatherListener(true);
		updateWeatherUI(null, false, true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Broadcasts sent while stopped are missed. onStart reloads from the database and requests
		// a refresh to make up for it. A database init still running is dropped; onStart starts
		// it again.
		registerWeatherListener(false);
		// cancel(false) lets doInBackground run to its end, but AsyncTask then skips
		// onPostExecute, so finishOnStart is not called on a stopped activity.
		if (_initTask != null)
			_initTask.cancel(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_weather_forecats, menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.activity_weather_forecats, menu);
		// The title names the unit to switch to: with IS_F true (the default, Fahrenheit) the item
		// offers Celsius.
		toggleBooleanMenuItem(menu, R.id.menu_toggle_units, "IS_F", true, R.string.menu_use_celsius, R.string.menu_use_farenheit);
	}
	
	/**
	 * Changes no preference; it only sets the item title from the current boolean value.
	 */
	private void toggleBooleanMenuItem(Menu menu, int menuId, String prefId, boolean bDefault, int trueTitleId, int falseTitleId) {
		MenuItem toggleUnits = menu.findItem(menuId);
		boolean isF = _prefs.getBoolean(prefId, bDefault);
		
		String title = getResources().getString(!isF ? falseTitleId : trueTitleId);
		toggleUnits.setTitle(title);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Reapplied on every opening because the units preference can change between openings;
		// returning true lets the menu show.
		toggleBooleanMenuItem(menu, R.id.menu_toggle_units, "IS_F", true, R.string.menu_use_celsius, R.string.menu_use_farenheit);
		return true;
	}
	
	private void toggleBoolPref(String prefId, boolean bDefault) {
		// apply writes to disk in the background, but the in-memory value changes at once, so the
		// next getBoolean sees the new unit.
		_prefs.edit().putBoolean(prefId, !_prefs.getBoolean(prefId, bDefault)).apply();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return toggleTemperaturePrefs(item);
	}

	/**
	 * Shared by the options and context menus; it returns false for any other item so the
	 * framework can handle it.
	 */
	private boolean toggleTemperaturePrefs(MenuItem item) {

		boolean handled = true;

		if (item != null && R.id.menu_toggle_units == item.getItemId()) {
			toggleBoolPref("IS_F", true);
			// Refresh the UI and widget with the new units after a short delay
			new AsyncTask<Long, Void, Void>() {
				@Override
				protected Void doInBackground(Long... delays) {
					if (delays.length >= 1) {
						try {
							Thread.sleep(delays[0]);
						}
						catch (InterruptedException e) {
							// Do nothing
						}
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					// bForceUpdate bypasses the unchanged-observation check so the units change
					// shows; no service refresh is asked for.
					updateWeatherUI(null, true, false);
					((WeatherForecatsApplication)getApplication()).updateWidgetUI(null);
				}
			}.execute(10L);
		}
		else {
			handled = false;
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return toggleTemperaturePrefs(item);
	}

	/**
	 * Text is parsed as HTML so the <b> and <u> markup used by callers renders.
	 */
	private void setTextViewText(int id, String text) {
		TextView tv = (TextView) findViewById(id);
		if (tv != null)
			tv.setText(Html.fromHtml(text));
	}

	protected void setImageViewDrawable(int id, Drawable d) {
		ImageView iv = (ImageView) findViewById(id);
		// A null drawable leaves the current image in place.
		if (iv != null && d != null)
			iv.setImageDrawable(d);
	}

	private void setTextViewColor(int id, int colorId) {
		TextView tv = (TextView) findViewById(id);
		if (tv != null) {
			tv.setTextColor(getResources().getColor(colorId));
			tv.setLinkTextColor(getResources().getColor(colorId));
		}
	}

	private int getLightOrDark(boolean bDark) {
		return bDark ? R.color.app_ground_text_dark : R.color.app_ground_text_light;
	}

	/**
	 * Ground text colour follows whether the ground is dark. Only in portrait are the temperature,
	 * hi/lo and condition texts recoloured. The More button is reset to its normal text and style.
	 */
	private void setGroundStyle(boolean bDark) {
		boolean bPort = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (bPort) {
			setTextViewColor(R.id.app_current_temp, getLightOrDark(bDark));
			setTextViewColor(R.id.app_hi_low, getLightOrDark(bDark));
			setTextViewColor(R.id.app_current_text, getLightOrDark(bDark));
		}
		setTextViewColor(R.id.app_cat_label, getLightOrDark(bDark));
		setTextViewColor(R.id.app_cat_name, getLightOrDark(bDark));
		setMoreButton(R.string.more, bDark);
	}

	/**
	 * Also makes the button visible again, undoing hideButton.
	 */
	private void setSpecialButton(int buttonId, int textId, boolean bDark) {
		Button b = (Button) findViewById(buttonId);
		if (b != null) {
			b.setText(textId);
			b.setVisibility(View.VISIBLE);
			b.setTextColor(getResources().getColor(getLightOrDark(bDark)));
			b.setBackgroundDrawable(getResources().getDrawable(bDark ? R.drawable.more_button_black : R.drawable.more_button_white));
		}
	}
	
	private void setMoreButton(int textId, boolean bDark) {
		setSpecialButton(R.id.app_more, textId, bDark);
	}
	
	private void setShowSavedButton(boolean bDark) {
		setSpecialButton(R.id.app_show_saved, R.string.show_saved, bDark);
	}

	/**
	 * The URI lives in the view's tag under R.id.uri_link and is read at click time, so each
	 * repaint replaces the tag and the listener.
	 */
	private void createUriLink(int id, String uri) {
		View v = findViewById(id);
		if (v != null) {
			v.setTag(R.id.uri_link, uri);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openUri((String) view.getTag(R.id.uri_link));
				}
			});
		}
	}

	private void loadRefreshImage(boolean bAnim, Date lastChecked) {
		AnimatedSVGImageView iv = (AnimatedSVGImageView) findViewById(R.id.app_refresh);
		if (iv != null) {
			if (bAnim) {
				iv.setAnimationFromXML("refreshanim.xml");
				setTextViewText(R.id.app_status, getResources().getString(R.string.loading));
				iv.setOnClickListener(null);
			}
			else {
				// Set the string
				Date date = lastChecked == null ? new Date() : lastChecked;
				// The relative span reads like "5 minutes ago"; the true argument asks for a
				// preposition where needed.
				String last = "" + DateUtils.getRelativeTimeSpanString(getApplicationContext(), date.getTime(), true);
				setTextViewText(R.id.app_status, getResources().getString(R.string.checked) + " " + last);
				iv.setStaticImage(new SVGDrawable(getApplicationContext(), R.raw.refresh_static));
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						refreshWeatherData(true, true);
					}
				});
			}
		}
	}

	private void setGroundImageInner(SVGDrawable svgDraw) {
		ImageView iv = (ImageView) findViewById(R.id.app_weather_ground);
		// Keeps the SVG's aspect ratio at full display width: 1080 wide with an intrinsic 400x100
		// gives 270 px high.
		int newHeight = (_displayWidth * svgDraw.getIntrinsicHeight()) / svgDraw.getIntrinsicWidth();
		iv.setImageBitmap(svgDraw.getBitmap(_displayWidth, newHeight));
	}

	private void setGroundImage(int resId) {
		setGroundImageInner(new SVGDrawable(getApplicationContext(), resId));
	}

	private void setGroundColorInner(int color) {
		FrameLayout weatherLandFill = (FrameLayout) findViewById(R.id.app_weather_ground_fill);
		if (weatherLandFill != null)
			weatherLandFill.setBackgroundColor(color);
	}

	private void displayWeatherDetails(boolean bShow) {
		View v = findViewById(R.id.app_weather_details);
		if (v != null) {
			v.setVisibility(bShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Each call starts a new task; its result reaches finishUpdateWeatherUI through onPostExecute.
	 */
	private void updateWeatherUI(String cityId, boolean bForceUpdate, boolean bRefreshWeather) {
		_wdTask = new WeatherDataTask();
		_wdTask.execute(new WeatherData(cityId, bForceUpdate, bRefreshWeather));
	}
	
	private void showBubble() {
		View bubble = findViewById(R.id.bubble_zone);
		if (bubble != null)
			bubble.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Carries both the request and its result. The constructor sets the city, force and refresh
	 * flags; setWeatherData fills the days and location on the background thread.
	 */
	protected class WeatherData {
		private String _cityId;
		private boolean _bForceUpdate;
		private boolean _bRefreshWeather;
		private WeatherDataDay[] _wdds = null;
		private LocationData _ld;

		public WeatherData(String cityId, boolean bForceUpdate, boolean bRefreshWeather) {
			init(cityId, bForceUpdate, bRefreshWeather, null, null);
		}

		public WeatherData(String cityId, boolean bForceUpdate, boolean bRefreshWeather, WeatherDataDay[] wdds, LocationData ld) {
			init(cityId, bForceUpdate, bRefreshWeather, wdds, ld);
		}
		
		private void init(String cityId, boolean bForceUpdate, boolean bRefreshWeather, WeatherDataDay[] wdds, LocationData ld) {
			_cityId = cityId;
			_bForceUpdate = bForceUpdate;
			_bRefreshWeather = bRefreshWeather;
			_wdds = wdds;
			_ld = ld;
		}

		public String getCityId() {
			return _cityId;
		}

		public boolean getForceUpdate() {
			return _bForceUpdate;
		}

		public WeatherDataDay[] getWeatherData() {
			return _wdds;
		}

		/**
		 * The location is looked up, through the activity's _db, only when the first day is
		 * present; otherwise _ld keeps its earlier value.
		 */
		public void setWeatherData(WeatherDataDay[] wdds) {
			_wdds = wdds;
			if (_wdds != null && _wdds[0] != null) {
				if (_cityId != null) {
					_ld = _db.getLocationForCityId(_cityId);
				}
				else {
					_ld = _db.getCurrentLocation();
				}
			}
		}
		
		public LocationData getLocationData() {
			return _ld;
		}
		
		public boolean getRefreshWeather() {
			return _bRefreshWeather;
		}
		
	}

	private class WeatherDataTask extends AsyncTask<WeatherData, Void, WeatherData> {
		
		/**
		 * Runs on a background thread; an empty city id is treated like null, meaning the current
		 * location.
		 */
		@Override
		protected WeatherData doInBackground(WeatherData... params) {
			// Load weather data for the given city, or for the current location
			WeatherData wd = params[0];
			String cityId = wd.getCityId();
			wd.setWeatherData((cityId != null && !cityId.isEmpty()) ? _db.getCurrentWeatherDataForCityId(cityId) : _db.getCurrentLocationWeatherData());
			return wd;
		}

		@Override
		protected void onPostExecute(WeatherData result) {
			finishUpdateWeatherUI(result);
			
			// Refresh from the service if requested
			if (result.getRefreshWeather()) {
				refreshWeatherData(false, false);
			}
		}
	}

	/**
	 * Makes the first getDataHelper call off the UI thread; onPostExecute then fetches the same
	 * helper on the UI thread and finishes onStart.
	 */
	private class InitDBTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			// Init DB
			((WeatherForecatsApplication) getApplication()).getDataHelper();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			_db = ((WeatherForecatsApplication) getApplication()).getDataHelper();
			finishOnStart();
		}
	}

	/**
	 * Returns true when the first day was painted or skipped as unchanged. Any exception clears
	 * _lastObs, so the next call repaints in full, and returns false.
	 */
	protected boolean finishUpdateWeatherUI(WeatherData wd) {
		
		boolean bSuccess = false;
		
		try {
			showBubble();
			if (_bErrorMode) {
				setErrorScreen();	
			}
			else {
				String cityId = wd.getCityId();
				boolean bForceUpdate = wd.getForceUpdate();
				WeatherDataDay[] wdds = wd.getWeatherData();
				
				// Reset show saved button
				hideButton(R.id.app_show_saved);
				
				TextView weatherCurrent = (TextView) findViewById(R.id.app_forecats_text);
	
				// Without data it shows the intro screen and forces a local refresh past the
				// five-minute check, limited to once a minute by bufferedRefreshWeatherData.
				if (wdds == null || wdds[0] == null) {
					setIntroScreen();
					bufferedRefreshWeatherData(true, false);
				}
				else {
					bSuccess = true;
					displayWeatherDetails(true);
					// The status line is updated here only for an explicit city id;
					// current-location loads leave it as refreshWeatherData set it.
					if (cityId != null && !cityId.isEmpty())
						loadRefreshImage(false, wdds[0].get_lastChecked());
		
					// Do not update UI if observation time hasn't changed
					boolean bDefaultUI = true;
					if (weatherCurrent != null) {
						String curWeather = weatherCurrent.getText().toString();
						if (curWeather != null && !curWeather.equalsIgnoreCase(getResources().getString(R.string.loading))) {
							bDefaultUI = false;
						}
					}
					// Skips when not forced, the observation time matches the last one ignoring
					// case, and the intro screen is not showing.
					if (!bForceUpdate && _lastObs != null && wdds[0].get_observationTime() != null && wdds[0].get_observationTime().equalsIgnoreCase(_lastObs) && !bDefaultUI)
						return bSuccess;
		
					_lastObs = wdds[0].get_observationTime();
					_lastCheck = wdds[0].get_lastChecked();
		
					String curWeatherData = wdds[0].get_weatherForecatsLong();
		
					// Shrink the text as the forecast gets longer
					int curWeatLen = curWeatherData.length();
					// Text shrinks in steps as the forecast gets longer: with a base of 64, a
					// 40-character forecast falls in the 33-72 band and gets 57 px.
					if (curWeatLen <= 16) {
						weatherCurrent.setTextSize(TypedValue.COMPLEX_UNIT_PX, _wfFontBase);
					}
					else if (curWeatLen <= 32) {
						weatherCurrent.setTextSize(TypedValue.COMPLEX_UNIT_PX, _wfFontBase - 2);
					}
					else if (curWeatLen <= 72) {
						weatherCurrent.setTextSize(TypedValue.COMPLEX_UNIT_PX, _wfFontBase - 7);
					}
					else {
						weatherCurrent.setTextSize(TypedValue.COMPLEX_UNIT_PX, _wfFontBase - 10);
					}
		
					// CURRENT
					setTextViewText(R.id.app_forecats_text, "<b>" + getString(R.string.forecats_prefix) + "</b>" + curWeatherData);
					setTextViewText(R.id.app_cat_label, getString(R.string.cat_prefix));
					setTextViewText(R.id.app_current_temp, wdds[0].get_currentTemp() + "\u00b0");
					setTextViewText(R.id.app_hi_low, wdds[0].get_highTemp() + "\u00b0" + " | " + wdds[0].get_lowTemp() + "\u00b0");
					setTextViewText(R.id.app_current_text, wdds[0].get_currentWeatherText());
		
					LocationData ld = wd.getLocationData();
					
					if (ld != null) {
						setTextViewText(R.id.app_location, ld.get_city());
					}
		
					WeatherCat cat = wdds[0].get_cat();
					setTextViewText(R.id.app_cat_name, "<u>" + cat.get_Breed() + "</u>");
		
					createUriLink(R.id.app_cat_name, cat.get_Url());
					createUriLink(R.id.app_more, wdds[0].get_detailUri());
					setImageViewDrawable(R.id.app_current_icon, wdds[0].get_weatherIcon());
					createUriLink(R.id.app_current_icon, wdds[0].get_detailUri());
		
					setGroundStyle(wdds[0].get_isDark());
					setImageViewDrawable(R.id.app_weather_sky, wdds[0].get_skyDrawable());
					setGroundImageInner(wdds[0].get_groundDrawable());
					setGroundColorInner(wdds[0].get_groundColor());
		
					// 4 DAY CONTENT
					setTextViewText(R.id.app_four_day_text, getString(R.string.four_day));
		
					AnimatedSVGImageView catView = (AnimatedSVGImageView) findViewById(R.id.app_cat);
					catView.setStaticImage(cat.get_Drawable());
		
					// Fill in the four days; refresh if any day is missing
					if (wdds.length >= 5) {
						boolean bGotDays = true;
						for (int i = 1; i < 5; i++) {
							if (wdds[i] == null) {
								_lastObs = null;
								bGotDays = false;
								break;
							}
							
							setImageViewDrawable(_icons[i - 1], wdds[i].get_weatherIcon());
							createUriLink(_icons[i - 1], wdds[i].get_detailUri());
		
							// The name is cut to three letters and upper-cased with the US locale,
							// e.g. "Tuesday" -> "TUE", whatever the device locale.
							setTextViewText(_days[i - 1], wdds[i].get_dayName().substring(0, 3).toUpperCase(Locale.US));
							createUriLink(_days[i - 1], wdds[i].get_detailUri());
		
							setTextViewText(_dayHiLo[i - 1], wdds[i].get_highTemp() + "\u00b0" + " | " + wdds[i].get_lowTemp() + "\u00b0");
							createUriLink(_dayHiLo[i - 1], wdds[i].get_detailUri());
						}
		
						if (!bGotDays)
							bufferedRefreshWeatherData(true, false);
					}
				}
			}
		}
		catch (Exception e) {
			_lastObs = null;
			bSuccess = false;
		}
		return bSuccess;
	}
	
	/**
	 * Lets one call through per 60 s: calls at 0 s and 30 s pass only the first, and a call at 61
	 * s passes again. _lastRefresh is stamped before refreshWeatherData runs.
	 */
	private void bufferedRefreshWeatherData(boolean bForceLocal, boolean bForceRemote) {
		Date nwd = new Date(System.currentTimeMillis() - 60000);
		if (_lastRefresh == null || _lastRefresh.before(nwd)) {
			_lastRefresh = new Date();
			refreshWeatherData(bForceLocal, bForceRemote);
		}
	}
	
	/**
	 * Clears the weather texts, hides the details block, draws the given ground, sky and ground
	 * colour, and shows the message in the forecast text view at the given pixel size.
	 */
	protected void setSpecialScreen(int groundId, int colorId, int skyId, String message, int fontSize) {
		
		showBubble();
		
		displayWeatherDetails(false);

		setTextViewText(R.id.app_four_day_text, "");
		setTextViewText(R.id.app_cat_name, "");
		setTextViewText(R.id.app_cat_label, "");

		setTextViewText(R.id.app_current_temp, "");
		setTextViewText(R.id.app_hi_low, "");

		setTextViewText(R.id.app_current_text, "");

		setGroundImage(groundId);
		setImageViewDrawable(R.id.app_weather_sky, new SVGDrawable(getApplicationContext(), skyId));
		setGroundColorInner(getResources().getColor(colorId));
		TextView weatherCurrent = (TextView) findViewById(R.id.app_forecats_text);
		weatherCurrent.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		setTextViewText(R.id.app_forecats_text, message);
	}
	
	private void hideButton(int buttonId) {
		Button b = (Button) findViewById(buttonId);
		if (b != null)
			b.setVisibility(View.INVISIBLE);
		
	}
	
	private void setIntroScreen() {
		// The loading string also serves as the marker finishUpdateWeatherUI checks for to
		// recognise the intro screen.
		setSpecialScreen(R.raw.sunnyground, R.color.app_sunny_ground, R.raw.sunnysky, getString(R.string.loading), _wfFontBase);
		
		// Hide related buttons
		hideButton(R.id.app_more);
		hideButton(R.id.app_show_saved);

		AnimatedSVGImageView catView = (AnimatedSVGImageView) findViewById(R.id.app_cat);
		catView.setStaticImage(new SVGDrawable(getApplicationContext(), R.raw.catjuggle1));
		// Starts the juggling animation only if it is not already running, so repeated intro calls
		// don't restart it.
		if (!catView.isAnimating())
			catView.setAnimationFromXML("catjugglesvg.xml");
	}
	
	/**
	 * Judged from display rotation, not configuration: 90 and 270 degrees count as landscape.
	 */
	private boolean isLandscape() {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
	}
	
	private void setErrorScreen() {
		
		// Set first so later loads keep showing the error screen until a button clears it.
		_bErrorMode = true;
		
		setSpecialScreen(R.raw.foggyground, R.color.app_foggy_ground, R.raw.foggysky, getString(R.string.error),  isLandscape() ? _wfFontBase - 2 : _wfFontBase);
		
		// The More button becomes Try again with a new listener; the next successful paint sets
		// its link listener again through createUriLink.
		setMoreButton(R.string.try_again, false);
		
		AnimatedSVGImageView catView = (AnimatedSVGImageView) findViewById(R.id.app_cat);
		catView.setStaticImage(new SVGDrawable(getApplicationContext(), R.drawable.errorcat));

		// Set new button action
		View v = findViewById(R.id.app_more);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clears error mode, shows the intro screen, and forces both the local and the
					// remote refresh.
					_bErrorMode = false;
					setIntroScreen();
					refreshWeatherData(true, true);
				}
			});
		}
		
		// If the data helper is here, and we have Wx data in cache
		if (_db != null) {
			WeatherDataDay[] wdds = _db.getCachedWeatherData();
			if (wdds != null && wdds[0] != null) {
				setShowSavedButton(false);
				View v2 = findViewById(R.id.app_show_saved);
				if (v2 != null) {
					v2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							_bErrorMode = false;
							setTextViewText(R.id.app_forecats_text, getString(R.string.loading));
							// On click it reads current-location data again and repaints by that
							// first day's city id, which also refreshes the status line.
							updateWeatherUI(_db.getCurrentLocationWeatherData()[0].get_cityId(), false, false);
						}
					});
				}
			}
		}
	}

	private void openUri(String uri) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(browserIntent);
	}

	/**
	 * Registers only when not registered and unregisters only when registered, since unregistering
	 * a receiver that isn't registered throws IllegalArgumentException.
	 */
	private void registerWeatherListener(boolean bRegister) {
		if (_weatherReceiver == null) {
			_weatherReceiver = new WeatherReceiver();
			_weatherIntentFilter = new IntentFilter("com.quatedor.weatherforecats.NEW_WEATHER_DATA");
			_bRegistered = false;
		}

		if (bRegister && !_bRegistered) {
			registerReceiver(_weatherReceiver, _weatherIntentFilter);
		}
		else if (!bRegister && _bRegistered) {
			unregisterReceiver(_weatherReceiver);
		}
		_bRegistered = bRegister;
	}

	private class WeatherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean bSetScreen = false;
			try {
				if (!_bInitialized)
					return;
	
				Bundle extras = intent.getExtras();
				if (extras.getBoolean("SUCCESS")) {
					String cityID = extras.getString("CITY_ID");
					updateWeatherUI(cityID, false, false);
					bSetScreen = true;
				} 
			} 
			catch (Exception e) {
				// Do nothing
			}		
			if (!bSetScreen)
				setErrorScreen();
		}
	}
	
	private static final String ERROR_MODE = "ERROR_MODE"; 

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so a recreated activity, e.g. after rotation, reopens in error mode; onCreate
		// reads it back before building the layout.
		outState.putBoolean(ERROR_MODE, _bErrorMode);
		super.onSaveInstanceState(outState);
	}
}
