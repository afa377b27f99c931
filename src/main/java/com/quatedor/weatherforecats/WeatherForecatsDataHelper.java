/*
 * Stores and reads weather data through two SQLite databases and the app's shared preferences. The
 * weather database is built in code and holds the weather and location tables. The cat database is
 * a read-only copy packaged with the app and holds the cats, weatherstates and background tables.
 * Public synchronized methods pass either a city id or, when that id is null or empty, the row
 * with is_saved = 0 to private query helpers. Location and weather reads are kept in volatile
 * caches guarded by dirty flags, and getWeatherDBWriteable marks both flags dirty. Weather codes
 * map through the weatherstates table to ids that name SVG assets or ground table rows.
 */
package com.quatedor.weatherforecats;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.galleza.svglib.SVGDrawable;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class WeatherForecatsDataHelper {
	/**
	 * Length of the array built by getWeatherDataInner; weather rows past this many positions are
	 * never read.
	 */
	private int MAX_FORECATS_DAYS = 5;
	/**
	 * Name of the weather database built in onCreate; raising DB_VERSION runs onUpgrade, which
	 * drops and recreates both tables with all their rows.
	 */
	static final String WEATHER_DB_NAME = "weatherforecats.db";
	static final String CATABASE_DB_NAME_V1 = "catabase.db";
	static final int DB_VERSION = 1;
	static final String T_LOCATION = "location";
	static final String T_WEATHER = "weather";
	static final String T_SKY = "background_sky";
	static final String T_GROUND = "background_ground";
	static final String T_ICONS = "icons";
	static final String T_WEATHERSTATES = "weatherstates";
	static final String T_CATS = "cats";

	// columns for location table
	static final String C_ID = "_id";
	static final String C_CITY_ID = "city_id";
	static final String C_CITY_NAME = "city_name";
	static final String C_ADMIN_AREA = "admin_area";
	static final String C_COUNTRY_NAME = "country_name";
	/**
	 * The stored column name is "last_modified"; the location and weather tables both use it for
	 * the last check time, as a string in DATE_FORMAT.
	 */
	static final String C_LAST_CHECKED = "last_modified";

	// columns for weather table
	static final String C_TEMP_UNITS = "temp_units";
	static final String C_WARNING_URL = "warning_url";
	static final String C_DETAIL_URL = "detail_url";
	static final String C_HIGH_TEMP = "high_temp";
	static final String C_LOW_TEMP = "low_temp";
	static final String C_CURRENT_TEMP = "current_temp";
	static final String C_FORECATS_SHORT = "forecats_short";
	static final String C_FORECATS_LONG = "forecats_long";
	static final String C_WEATHER_ICON = "weather_icon";
	static final String C_DAY_NUMBER = "day_number";
	static final String C_DAY_NAME = "day_name";
	static final String C_OBSERVATION_TIME = "observation_time";
	/**
	 * Integer flag; every "current location" query filters on this column being 0, and
	 * deleteUnsavedData removes exactly those rows.
	 */
	static final String C_IS_SAVED_LOCATION = "is_saved";
	static final String C_CURRENT_WEATHER_TEXT = "current_weather_text";
	static final String C_IS_DAYLIGHT = "is_daylight";

	// columns for image asset tables
	static final String C_SVG = "svg";
	static final String C_BACKGROUND = "background";
	static final String C_GROUND = "ground";
	static final String C_SKY = "sky";
	static final String C_COLOR = "color";
	static final String C_IS_DARK = "is_dark";

	// columns for weather icon lookups
	static final String C_ICON = "icon";
	/**
	 * The weatherstates lookup in getWeatherCode writes this column name as the literal "code"
	 * rather than using this constant, so the two must stay equal.
	 */
	static final String C_CODE = "code";
	static final String C_WEATHER_ID = "weather_id";

	// columns for cats table
	static final String C_BASIC = "basic";
	static final String C_SUN = "sun";
	static final String C_RAIN = "rain";
	static final String C_SNOW = "snow";
	static final String C_BREED = "breed";

	// preferences
	private static final String PREFS_LAST_CAT = "LAST_CAT";
	private static final String PREFS_LAST_CAT_CHECK = "LAST_CAT_CHECK";

	static final String C_CREATED_AT = "created_at";
	static final String C_LAST_USED = "last_used";

	static final String IMAGE_ASSET_EXT = ".svg";

	private static final String WEATHER_ASSET_ROOT = "weatherimages"; // root
																		// directory
	private static final String WEATHER_ASSET_BASIC = "basic";
	private static final String WEATHER_ASSET_SUN = "sun";
	private static final String WEATHER_ASSET_RAIN = "rain";
	private static final String WEATHER_ASSET_SNOW = "snow";

	private static final String FILE_SEP = "/";

	/**
	 * Resolves to "weatherimages/character"; each per-weather constant below adds a subfolder and
	 * a trailing slash, e.g. CHARACTER_ASSET_RAIN is "weatherimages/character/rain/".
	 */
	private static final String CHARACTER_ROOT = WEATHER_ASSET_ROOT + FILE_SEP
			+ "character";
	static final String CHARACTER_ASSET_BASIC = CHARACTER_ROOT + FILE_SEP
			+ WEATHER_ASSET_BASIC + FILE_SEP;
	static final String CHARACTER_ASSET_RAIN = CHARACTER_ROOT + FILE_SEP
			+ WEATHER_ASSET_RAIN + FILE_SEP;
	static final String CHARACTER_ASSET_SNOW = CHARACTER_ROOT + FILE_SEP
			+ WEATHER_ASSET_SNOW + FILE_SEP;
	static final String CHARACTER_ASSET_SUN = CHARACTER_ROOT + FILE_SEP
			+ WEATHER_ASSET_SUN + FILE_SEP;
	/**
	 * These roots end in a slash so getDrawableById can append an id and ".svg", e.g. id "x" under
	 * ICON_ASSET_ROOT gives "weatherimages/icon/x.svg".
	 */
	static final String SKY_ASSET_ROOT = WEATHER_ASSET_ROOT + FILE_SEP + "sky"
			+ FILE_SEP;
	static final String GROUND_ASSET_ROOT = WEATHER_ASSET_ROOT + FILE_SEP
			+ "ground" + FILE_SEP;
	static final String ICON_ASSET_ROOT = WEATHER_ASSET_ROOT + FILE_SEP
			+ "icon" + FILE_SEP;

	/**
	 * dbHelper owns the writable weather database; catDbHelper owns the asset-copied database used
	 * for cats, weather states and backgrounds.
	 */
	final WeatherForecatsDBOpenHelper dbHelper; 
	final CatabaseDBAdapter catDbHelper;

	/**
	 * Tells getDBFetcher which cursor accessor to call for the requested column.
	 */
	private enum DB_VALUE_TYPE {
		IS_BOOLEAN, IS_STRING
	}

	/**
	 * Both flags start true, so the first read always queries. A read clears its flag only when it
	 * yields usable data. getWeatherDBWriteable and table creation set the flags again.
	 */
	private volatile boolean _isDirtyWD = true;
	private volatile boolean _isDirtyLD = true;
	/**
	 * Each cache holds a single location or forecast at a time; a cache hit also needs a matching
	 * city id, or an unsaved row for the current location.
	 */
	private volatile WeatherDataDay[] _weatherCache = null;
	private volatile LocationData _locationCache = null;

	/**
	 * Needed for asset access, the application object in getWeatherCat, and building each
	 * WeatherDataDay.
	 */
	private Context _context;

	/**
	 * Tagged holder so getDBFetcher can return either a boolean or a string; if no row is found
	 * the value stays at its default, false or null.
	 */
	private class dbFetcher {

		/**
		 * The argument's value is ignored; it only picks this overload and so the boolean type.
		 */
		public dbFetcher(boolean doBoolean) {
			this._dbType = DB_VALUE_TYPE.IS_BOOLEAN;
		}

		public dbFetcher(String doString) {
			this._dbType = DB_VALUE_TYPE.IS_STRING;
		}

		private DB_VALUE_TYPE _dbType;

		public DB_VALUE_TYPE getType() {
			return _dbType;
		}

		public void setString(String val) {
			_sValue = val;
		}

		public String getString() {
			return _sValue;
		}

		public void setBoolean(boolean val) {
			_bValue = val;
		}

		public boolean getBoolean() {
			return _bValue;
		}

		String _sValue;
		boolean _bValue;
	}
	/**
	 * Preferences file "APP_WEATHER_PREFS", opened in private mode in the constructor.
	 */
	private SharedPreferences _prefs;

	// returns the code for the svg image to represent this weather code with daylight vs night
	public static String adjustWeatherCodeForDarkness(String weatherCode, boolean isDaylight) {
		// Daylight codes are returned unchanged. At night each listed code is replaced, e.g. "01"
		// becomes "33" and "02" becomes "34", while unlisted codes such as "09" pass through.
		if (!isDaylight) {
			if ("01".equals(weatherCode))
				weatherCode = "33";
			else if ("02".equals(weatherCode) || "03".equals(weatherCode) || "04".equals(weatherCode))
				weatherCode = "34";
			else if ("05".equals(weatherCode))
				weatherCode = "37";
			else if ("06".equals(weatherCode) || "07".equals(weatherCode) || "08".equals(weatherCode))
				weatherCode = "38";
			else if ("11".equals(weatherCode))
				weatherCode = "50";
			else if ("12".equals(weatherCode) || "13".equals(weatherCode) || "14".equals(weatherCode))
				weatherCode = "39";
			else if ("18".equals(weatherCode))
				weatherCode = "51";
			else if ("15".equals(weatherCode) || "16".equals(weatherCode) || "17".equals(weatherCode))
				weatherCode = "41";
			else if ("19".equals(weatherCode) || "20".equals(weatherCode) || "21".equals(weatherCode))
				weatherCode = "43";
			else if ("22".equals(weatherCode) || "23".equals(weatherCode))
				weatherCode = "44";
			else if ("24".equals(weatherCode) || "25".equals(weatherCode) || "26".equals(weatherCode))
				weatherCode = "45";
			else if ("29".equals(weatherCode))
				weatherCode = "46";
			else if ("30".equals(weatherCode))
				weatherCode = "47";
			else if ("31".equals(weatherCode))
				weatherCode = "48";
			else if ("32".equals(weatherCode))
				weatherCode = "49";
		}
		return weatherCode;
	}

	// utility for string to date
	public static Date stringToDate(String dbString) {
		// A new SimpleDateFormat is made on each call because that class keeps parsing state and
		// is not thread-safe. A ParseException yields null.
		Date dbDate = null;
		try {
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			dbDate = df.parse(dbString);
		} catch (ParseException ex) {
			dbDate = null;
		}
		return dbDate;
	}

	/**
	 * The pattern writes 'T' and 'Z' as literal letters and sets no time zone, so text is written
	 * and read in the device's default zone; null input gives null.
	 */
	public static String dateToString(Date inDate) {
		String retVal = null;
		if (null == inDate) {
			retVal = null;
		} else {
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			retVal = df.format(inDate);
		}
		return retVal;
	}

	/**
	 * On first run SQLiteAssetHelper copies the cat database from assets when it is first opened,
	 * so opening and closing it once here does the copy before PREFS_COPIED_DB is recorded.
	 */
	public WeatherForecatsDataHelper(Context context) {
		_context = context;
		dbHelper = new WeatherForecatsDBOpenHelper(context);
		catDbHelper = new CatabaseDBAdapter(context);
		_prefs = context.getSharedPreferences("APP_WEATHER_PREFS", Context.MODE_PRIVATE);
		
		if (!_prefs.getBoolean(WeatherForecatsDataService.PREFS_COPIED_DB, false)) {
			SQLiteDatabase testDb = catDbHelper.getReadableDatabase();
			testDb.close();
			_prefs.edit().putBoolean(WeatherForecatsDataService.PREFS_COPIED_DB, true).apply();
		}
	}

	/**
	 * Closes both helpers; any later get*Database call reopens them.
	 */
	public synchronized void close() {
		dbHelper.close();
		catDbHelper.close();
	}

	/**
	 * Replaces any location row with the same city_id, the table's primary key.
	 */
	public synchronized void insertIntoLocations(ContentValues values) {
		insertAndOverwrite(values, T_LOCATION);
	}

	/**
	 * Weather rows are keyed by (city_id, day_number), so inserting a day that already exists
	 * replaces it.
	 */
	public synchronized void insertIntoWeather(ContentValues values) {
		insertAndOverwrite(values, T_WEATHER);
	}

	// returns the last weather check (date and city id)
	public synchronized LastWeatherCheckedInfo getWeatherLastChecked(String cityId) {
		return getWeatherLastCheckedInner(cityId);
	}

	// returns the last weather check date for current location
	public synchronized LastWeatherCheckedInfo getCurrentLocationWeatherLastChecked() {
		return getWeatherLastCheckedInner(null);
	}

	/**
	 * getCurrentLocation may return the cached value or a fresh one; a null result also replaces
	 * the cache.
	 */
	public synchronized void cacheLocationData() {
		_locationCache = getCurrentLocation();
	}

	public synchronized LocationData getCachedLocationData() {
		return _locationCache;
	}

	/**
	 * Works only through the side effect of getWeatherDataInner storing into _weatherCache; the
	 * returned array is discarded.
	 */
	public synchronized void cacheWeatherData() {
		getCurrentLocationWeatherData();
	}

	/**
	 * Null until a weather read has returned at least one row.
	 */
	public synchronized WeatherDataDay[] getCachedWeatherData() {
		return _weatherCache;
	}

	// returns weather for a given city
	public synchronized WeatherDataDay[] getCurrentWeatherDataForCityId(String cityId) {
		return getWeatherDataInner(cityId);
	}

	// return weather data for location with weather (non saved locations)
	public synchronized WeatherDataDay[] getCurrentLocationWeatherData() {
		return getWeatherDataInner(null);
	}

	/**
	 * Marks both caches dirty before handing out the database, because the caller can change
	 * either table; the caller must close it.
	 */
	public SQLiteDatabase getWeatherDBWriteable() {
		_isDirtyWD = true;
		_isDirtyLD = true;
		return dbHelper.getWritableDatabase();
	}

	// set the last modified date for the location
	public synchronized boolean updateLocationLastChecked(String cityId, String dateUpdated) {
		// Returns false only when the update throws; an update that matches no city_id still
		// returns true.
		SQLiteDatabase db = getWeatherDBWriteable();
		boolean retVal = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put(C_LAST_CHECKED, dateUpdated);
			db.update(T_LOCATION, cv, C_CITY_ID + "=?", new String[] { cityId });
		} catch (Exception ex) {
			retVal = false;
		} finally {
			db.close();
		}
		return retVal;
	}

	// get location for a given city
	public synchronized LocationData getLocationForCityId(String cityId) {
		return getLocationDataInner(cityId);
	}

	// get location with weather (non saved location)
	public synchronized LocationData getCurrentLocation() {
		return getLocationDataInner(null);
	}

	// also computes whether the cache is valid and if valid, returns the cached value
	// otherwise this does a live db call and caches the result
	private LocationData getLocationDataInner(String cityId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		LocationData ld = null;
		// Null or empty cityId selects the current location, i.e. the row with is_saved = 0.
		boolean bIsCurrentLocation = (null == cityId || cityId.isEmpty());
		String whereClause = "";
		String[] whereArgs = null;
		if (bIsCurrentLocation) {
			whereClause = C_IS_SAVED_LOCATION + "= 0";
		} else {
			whereClause = C_CITY_ID + "= ?";
			whereArgs = new String[] { cityId };
		}

		// A cache hit for the current location needs an unsaved cached row; for a city it needs
		// the same id ignoring case, e.g. cached "abc" answers a request for "ABC".
		boolean bCheckCondition = (null != _locationCache && !_locationCache.get_isSaved());
		if (!bIsCurrentLocation) {
			bCheckCondition = _locationCache != null
					&& _locationCache.get_cityId().equalsIgnoreCase(cityId);
		}

		if (_isDirtyLD || !bCheckCondition) {
			try {
				Cursor c = db.query(T_LOCATION, null, whereClause, whereArgs, null, null, null);
				try {
					// When several rows match, only the first is used.
					if (c.getCount() >= 1) {
						c.moveToFirst();
						ld = new LocationData(c);
					}
				} finally {
					c.close();
				}
			} catch (Exception ex) {
			} finally {
				db.close();
				// The cache takes only a location with a non-empty city id; otherwise _isDirtyLD
				// stays true and the next call queries again.
				if (ld != null && ld.get_cityId() != null && !ld.get_cityId().isEmpty()) {
					_locationCache = ld;
					_isDirtyLD = false;
				}
			}
		} else {
			ld = _locationCache;
		}
		return ld;
	}

	// also computes whether the cache is valid and if valid
	// returns the cached value
	// otherwise this does a live db call and caches the result
	private WeatherDataDay[] getWeatherDataInner(String cityId) {
		boolean bIsCurrentLocation = (null == cityId || cityId.isEmpty());
		String whereClause = "";
		String[] whereArgs = null;
		if (bIsCurrentLocation) {
			whereClause = C_IS_SAVED_LOCATION + "= 0";
		} else {
			whereClause = C_CITY_ID + "= ?";
			whereArgs = new String[] { cityId };
		}
		WeatherDataDay[] wda = null;

		// Cache validity is judged from the first day's entry alone.
		boolean bCheckCondition = (null != _weatherCache && !_weatherCache[0]
				.get_isSavedLocation());
		if (!bIsCurrentLocation) {
			bCheckCondition = _weatherCache != null
					&& _weatherCache[0].get_cityId().equalsIgnoreCase(cityId);
		}

		if (_isDirtyWD || !bCheckCondition) {
			// The array is always MAX_FORECATS_DAYS long; with 3 matching rows, wda[0..2] are
			// filled and wda[3] and wda[4] stay null.
			wda = new WeatherDataDay[MAX_FORECATS_DAYS];
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			int dayCount = 0;
			try {
				// Ordering by day_number makes the cursor position the array index, so day rows
				// land in day order.
				Cursor c = db.query(T_WEATHER, null, whereClause, whereArgs, null, null, C_DAY_NUMBER);
				try {
					dayCount = c.getCount();
					while (c.moveToNext()) {
						int pos = c.getPosition();
						if (pos >= MAX_FORECATS_DAYS)
							break;
						// Each day receives this helper and the context.
						wda[pos] = new WeatherDataDay(c, this, _context);
					}
				} finally {
					c.close();
				}
			} catch (Exception ex) {
				// On any failure the method returns null and leaves the cache and dirty flag as
				// they were.
				wda = null;
			} finally {
				db.close();
				// With no matching rows the caller still gets an array of nulls, but the cache is
				// not replaced.
				if (wda != null && dayCount != 0) {
					_weatherCache = wda;
					_isDirtyWD = false;
				}
			}
		} else {
			wda = _weatherCache;
		}
		return wda;
	}

	// reads the last check date and city id of the first forecast day from the db
	private LastWeatherCheckedInfo getWeatherLastCheckedInner(String cityId) {
		// Not cached: always queries and reads the check time and city id of the lowest day_number
		// row.
		boolean bIsCurrentLocation = (null == cityId || cityId.isEmpty());
		String whereClause = "";
		String[] whereArgs = null;
		if (bIsCurrentLocation) {
			whereClause = C_IS_SAVED_LOCATION + "= 0";
		} else {
			whereClause = C_CITY_ID + "= ?";
			whereArgs = new String[] { cityId };
		}
		LastWeatherCheckedInfo retVal = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor c = db.query(T_WEATHER, new String[] { C_LAST_CHECKED, C_CITY_ID }, whereClause,
					whereArgs, null, null, C_DAY_NUMBER);
			try {
				if (c.moveToFirst()) {
					retVal = new LastWeatherCheckedInfo(c);
				}
			} finally {
				c.close();
			}
		} catch (Exception ex) {
			retVal = null;
		} finally {
			db.close();
		}
		return retVal;
	}

	// converts the temp int in F to preferred
	public int convertTempUnits(int tempInF) {
		// The "IS_F" preference defaults to true, so Fahrenheit is returned as is; otherwise the
		// value is rounded Celsius, e.g. 50 gives 10 and 33 gives 1.
		if (!_prefs.getBoolean("IS_F", true)) {
			tempInF = (int) Math.round((tempInF - 32.0) * 5.0 / 9.0);
		} 
		return tempInF;
	}

	/**
	 * Maps the weather code to an icon id through weatherstates, then loads that SVG from assets;
	 * a missing file gives a null drawable.
	 */
	public synchronized SVGDrawable getIconDrawable(String weatherCode) {
		return getDrawableById(getWeatherIcon(weatherCode), ICON_ASSET_ROOT);
	}

	public synchronized SVGDrawable getSkyBgDrawable(String weatherCode) {
		return getDrawableById(getSkyCode(weatherCode), SKY_ASSET_ROOT);
	}

	public synchronized SVGDrawable getGroundBgDrawable(String weatherCode) {
		return getDrawableById(getGroundCode(weatherCode), GROUND_ASSET_ROOT);
	}

	/**
	 * Reads the color of the ground table row whose _id equals the ground code; null when no row
	 * matches.
	 */
	public synchronized String getGroundColor(String weatherCode) {
		return getDBString(getGroundCode(weatherCode), T_GROUND, C_COLOR);
	}

	/**
	 * False when no ground row matches; any non-zero stored integer counts as true.
	 */
	public synchronized boolean getIsDark(String weatherCode) {
		return getDBBoolean(getGroundCode(weatherCode), T_GROUND, C_IS_DARK);
	}

	private void checkForNewCats(int catIndex) {

	}
	// get the last cat used (reading the preferences) - otherwise get one at random
	// move the cat to the next index for next call
	// note that:
	// weather code may affect the cat shown - will also try to aviod showing the same cat back to back
	public synchronized WeatherCat getWeatherCat(String weatherCode, Context context) {
		// Cats are read ordered by _id. The count is capped at 3 unless isPurremium() is true. An
		// invalid or absent last index picks a random cat; otherwise the last cat is kept, or the
		// next one, wrapping, is used once the last change was not today. E.g. with 3 cats,
		// lastCat 2 and yesterday's check, i becomes 3, wraps to 0, and cat 0 is shown.
		WeatherCat wc = null;
		int catIndex = -1;
		SQLiteDatabase catDb = catDbHelper.getReadableDatabase();
		boolean bPurremium = ((WeatherForecatsApplication) _context.getApplicationContext()).isPurremium();
		try {
			int lastCat = _prefs.getInt(PREFS_LAST_CAT, -1);
			Cursor c = catDb.query(T_CATS, null, null, null, null, null, C_ID);
			try {
				int catCount = c.getCount();
				// restrict to 3 cats if user not purremium
				if (catCount >= 3 && !bPurremium) {
					catCount = 3;
				}
				// last cat used is invalid
				if (lastCat >= catCount) {
					lastCat = -1; // force it to get one at random
				}
				Date now = new Date();
				String sNow = dateToString(now);

				if (-1 == lastCat) {
					if (catCount >= 1) {
						Random randomGenerator = new Random();
						// nextInt returns 0 to catCount-1, so the cursor move always succeeds
						// here.
						catIndex = randomGenerator.nextInt(catCount);
						catIndex = moveToCatPosition(c, catIndex);
					}
				} else {
					catIndex = moveToCatPosition(c, lastCat);
					int i = catIndex+1;
					if (i == catCount)
						i = 0;
					// only do the check if have not done yet today
					String checkString = _prefs.getString(PREFS_LAST_CAT_CHECK, null);

					Date checkDate = stringToDate(checkString);
					// isToday compares against the device's current day, so rotation happens at
					// most once per calendar day.
					if (checkDate == null || !DateUtils.isToday(checkDate.getTime())) {
						catIndex = moveToCatPosition(c, i); // move check to
															// next cat
						checkForNewCats(catIndex);
					}
				}

				if (catIndex != -1) {
					// WeatherCat reads the cursor's current row; an invalid cat yields null and no
					// preference is written.
					wc = new WeatherCat(c, weatherCode, context);
					if (!wc.isValid()) {
						wc = null; // this cat is invalid
					}
				}
				if (null != wc) {
					// we have a valid cat
					saveCurrentCatIndex(catIndex);
					// The check time is stored only when the shown cat changed, including any
					// random first pick.
					if (lastCat != catIndex) {
						// update when we last check for cats
						SharedPreferences.Editor ed = _prefs.edit();
						ed.putString(PREFS_LAST_CAT_CHECK, sNow);
						ed.apply();
					}
				}
			} finally {
				c.close();
			}
		} catch (Exception ex) {
		} finally {
			catDb.close();
		}
		return wc;
	}

	// move to this cat - if can't move to the cat, then go to the first
	private int moveToCatPosition(Cursor c, int catIndex) {
		// An out-of-range index falls back to the first row and index 0, so the returned index
		// always matches the cursor row.
		if (!c.moveToPosition(catIndex)) {
			c.moveToFirst();
			catIndex = 0;
		}
		return catIndex;
	}
	
	// save the index of the current cat in the prefs
	private void saveCurrentCatIndex(int catIndex) {
		SharedPreferences.Editor e = _prefs.edit();
		e.putInt(PREFS_LAST_CAT, catIndex);
		e.apply();
	}
	
	private String getGroundCode(String code) {
		return getWeatherCode(code, C_GROUND);
	}

	private String getSkyCode(String code) {
		return getWeatherCode(code, C_SKY);
	}

	private String getWeatherIcon(String code) {
		return getWeatherCode(code, C_ICON);
	}

	/**
	 * Returns the named column of the first weatherstates row for the code, or null when there is
	 * no row or the query fails.
	 */
	private String getWeatherCode(String code, String columnName) {
		String iconCode = null;
		SQLiteDatabase catDb = catDbHelper.getReadableDatabase();
		try {
			Cursor c = catDb.query(T_WEATHERSTATES, null, "code = ?", new String[] { code }, null,
					null, null);
			try {
				if (c.getCount() >= 1) {
					c.moveToFirst();
					iconCode = c.getString(c.getColumnIndex(columnName));
				}
			} finally {
				c.close();
			}
		} catch (Exception ex) {
		} finally {
			catDb.close();
		}
		return iconCode;
	}

	private boolean getDBBoolean(String id, String tableName, String columnName) {
		return getDBFetcher(id, tableName, columnName, new dbFetcher(true)).getBoolean();
	}

	private String getDBString(String id, String tableName, String columnName) {
		return getDBFetcher(id, tableName, columnName, new dbFetcher("")).getString();
	}

	private dbFetcher getDBFetcher(String id, String tableName, String columnName, dbFetcher fetch) {
		SQLiteDatabase db = catDbHelper.getReadableDatabase();
		// The id is placed unbound into the selection text, so it must form a valid expression
		// after "_id="; a null id gives "_id=null", which matches no row.
		String sCol = "_id=" + id;
		try {
			Cursor c = db.query(tableName, null, sCol, null, null, null, null);
			try {
				int count = c.getCount();
				if (count >= 1) {
					c.moveToFirst();
					if (fetch.getType() == DB_VALUE_TYPE.IS_BOOLEAN)
						fetch.setBoolean(c.getInt(c.getColumnIndex(columnName)) != 0);
					else
						fetch.setString(c.getString(c.getColumnIndex(columnName)));
				}
			} finally {
				c.close();
			}
		} catch (Exception ex) {
		} finally {
			db.close();
		}
		return fetch;
	}

	/**
	 * Goes through getWeatherDBWriteable, so deleting unsaved rows also marks both caches dirty.
	 */
	private synchronized void deleteUnsavedData(String tableName) {
		SQLiteDatabase db = getWeatherDBWriteable();
		try {
			db.delete(tableName, C_IS_SAVED_LOCATION + "=?", new String[] { "0" });
		} finally {
			db.close();
		}
	}

	// clear unsaved weather data
	public synchronized void clearUnsavedWeatherData() {
		deleteUnsavedData(T_WEATHER);
	}

	// clear unsaved location data
	public synchronized void clearUnsavedLocationData() {
		deleteUnsavedData(T_LOCATION);
	}

	// get all locations
	public synchronized ArrayList<LocationData> getAllLocations() {
		// Returns an empty list when there are no rows, but null if the query throws.
		ArrayList<LocationData> locs = new ArrayList<LocationData>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor c = db.query(T_LOCATION, null, null, null, null, null, null);
			try {
				while (c.moveToNext()) {
					locs.add(new LocationData(c));
				}
			} finally {
				c.close();
			}
		} catch (Exception ex) {
			locs = null;
		} finally {
			db.close();
		}
		return locs;
	}

	// insert data into weather/location
	private void insertAndOverwrite(ContentValues values, String tableName) {
		// CONFLICT_REPLACE deletes the row holding the same primary key before inserting, so a
		// repeated insert updates rather than fails.
		SQLiteDatabase db = getWeatherDBWriteable();
		try {
			db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			db.close();
		}
	}

	/**
	 * The path is assetPath + id + ".svg"; an IOException, such as a missing file, yields null.
	 */
	private SVGDrawable getDrawableById(String id, String assetPath) {
		SVGDrawable drawable = null;
		try {
			drawable = new SVGDrawable(_context.getAssets(), assetPath + id + IMAGE_ASSET_EXT);
		} catch (IOException ex) {
			// use no image
		}
		return drawable;
	}

	/**
	 * Second precision, with T and Z as literal letters; stringToDate and dateToString both depend
	 * on it.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * apply() writes asynchronously, so the in-memory preferences change at once while the disk
	 * write may finish later.
	 */
	public void savePrefsString(String prefName, String prefValue) {
		SharedPreferences.Editor edit = _prefs.edit();
		edit.putString(prefName, prefValue);
		edit.apply();
	}

	// arbitrary function to track when we have an interval which has expired
	public boolean hasTimeExpired(String savedPrefName, long interval, boolean bSaveIfTrue) {
		boolean retVal = false;
		Date now = new Date();
		String sNow = dateToString(now);

		Date then = stringToDate(_prefs.getString(savedPrefName, sNow));
		long difference = now.getTime() - then.getTime();
		if (difference > interval) {
			if (bSaveIfTrue) {
				savePrefsString(savedPrefName, sNow);
			}
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Read-only pair built from one weather cursor row, holding the last check time and city id.
	 */
	public class LastWeatherCheckedInfo {
		public Date getLastChecked() {
			return _lastChecked;
		}

		public String getCityId() {
			return _cityId;
		}

		public LastWeatherCheckedInfo(Cursor c) {
			// The date is null when the stored text does not parse in DATE_FORMAT.
			_lastChecked = stringToDate(DataWrapper.getStringFromCursor(c, C_LAST_CHECKED));
			_cityId = DataWrapper.getStringFromCursor(c, C_CITY_ID);
		}

		private Date _lastChecked;
		private String _cityId;
	}

	// db class for weatherforecats database
	private class WeatherForecatsDBOpenHelper extends SQLiteOpenHelper {
		public WeatherForecatsDBOpenHelper(Context context) {
			super(context, WEATHER_DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Weather rows use a composite key of city and day number; this is the key that
			// insertAndOverwrite replaces on.
			String sqlWeather = "create table " + T_WEATHER + " (" + C_CITY_ID + " text ," + C_TEMP_UNITS + " text ,"
					+ C_DETAIL_URL + " text ," + C_HIGH_TEMP + " integer ," + C_LOW_TEMP + " integer ," + C_FORECATS_SHORT
					+ " text ," + C_FORECATS_LONG + " text ," + C_WEATHER_ICON + " text ," + C_DAY_NUMBER + " integer ,"
					+ C_DAY_NAME + " text ," + C_OBSERVATION_TIME + " text ," + C_IS_SAVED_LOCATION + " integer ,"
					+ C_CURRENT_TEMP + " integer ," + C_IS_DAYLIGHT + " integer ," + C_LAST_CHECKED + " text ," + C_WARNING_URL
					+ " text ," + C_CURRENT_WEATHER_TEXT + " text ," + "primary key(" + C_CITY_ID + "," + C_DAY_NUMBER + "))";
			db.execSQL(sqlWeather);
			// Location rows are keyed by city_id alone, so one row exists per city.
			String sqlLocation = "create table " + T_LOCATION + " (" + C_CITY_ID + " text primary key," + C_CITY_NAME
					+ " text ," + C_ADMIN_AREA + " text ," + C_LAST_CHECKED + " text ," + C_IS_SAVED_LOCATION + " integer ,"
					+ C_COUNTRY_NAME + " text )";
			db.execSQL(sqlLocation);
			// Also sets both outer dirty flags so no cache built before the tables existed is
			// served.
			_db = db;
			_isDirtyWD = true;
			_isDirtyLD = true;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists " + T_LOCATION);
			db.execSQL("drop table if exists " + T_WEATHER);
			onCreate(db);
			_isDirtyWD = true;
			_isDirtyLD = true;
		}

		@Override
		public void close() {
			try {
				if (null != _db && _db.isOpen()) {
					_db.close();
				}
				super.close();
			} catch (Exception ex) {
			}
		}

		private SQLiteDatabase _db;
	}

	
	/**
	 * SQLiteAssetHelper opens a database named "catabase" copied from the app's assets.
	 * setForcedUpgradeVersion makes an older installed copy be replaced by the packaged one
	 * whenever CATABASE_VERSION rises.
	 */
	public class CatabaseDBAdapter extends SQLiteAssetHelper {
		private static final String CATABASE_NAME = "catabase";
		public CatabaseDBAdapter(Context context) {
			super(context, CATABASE_NAME, null, WeatherForecatsDataService.CATABASE_VERSION);
			setForcedUpgradeVersion(WeatherForecatsDataService.CATABASE_VERSION);
		}

	}

}
