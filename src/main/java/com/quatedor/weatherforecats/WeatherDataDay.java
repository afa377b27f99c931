/*
 * One day of forecast data, built from a cursor row through WeatherForecatsDataHelper. Row fields
 * are copied in the constructor. Day 1 also gets its cat, sky and ground drawables, darkness flag
 * and ground colour, all based on a code adjusted for daylight. Temperatures are stored as read
 * and converted through _db each time a getter is called.
 */
package com.quatedor.weatherforecats;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import com.galleza.svglib.SVGDrawable;

import java.util.Date;

public class WeatherDataDay extends DataWrapper{
	private WeatherForecatsDataHelper _db;
	private final Date _lastChecked;
	private final String _observationTime, _warningUrl, _detailUri, _weatherForecatsShort, _weatherForecatsLong;
	private final boolean _bDaylight;
	private final String _weatherCode, _currentWeatherText;
	private final String _cityId;
	private final boolean _bIsSavedLocation;	
	private final int _highTemp, _lowTemp, _currentTemp;
	private final SVGDrawable _weatherIcon;
	private final String _dayName;
	private final int _dayNumber;
	private WeatherCat _cat;
	private boolean _isDark;
	private SVGDrawable _skyDrawable, _groundDrawable;
	private int _groundColor;
	
	public WeatherDataDay(Cursor dayCursor, WeatherForecatsDataHelper db, Context context){
		_cat = null;
		_db = db;
		_lastChecked = WeatherForecatsDataHelper.stringToDate(getStringFromCursor(dayCursor, "last_modified"));
		_observationTime = getStringFromCursor(dayCursor, "observation_time");
		_warningUrl = getStringFromCursor(dayCursor, "warning_url");
		_detailUri = getStringFromCursor(dayCursor, "detail_url");
		_highTemp = getIntFromCursor(dayCursor, "high_temp");
		_lowTemp = getIntFromCursor(dayCursor, "low_temp");
		_currentTemp = getIntFromCursor(dayCursor, "current_temp");
		_weatherForecatsShort = getStringFromCursor(dayCursor, "forecats_short");
		_weatherForecatsLong = getStringFromCursor(dayCursor, "forecats_long");
		_bDaylight = getBooleanFromCursor(dayCursor, "is_daylight");
		_weatherCode = getStringFromCursor(dayCursor, "weather_icon");
		_currentWeatherText = getStringFromCursor(dayCursor, "current_weather_text");
		_cityId = getStringFromCursor(dayCursor, "city_id");
		_bIsSavedLocation = getBooleanFromCursor(dayCursor, "is_saved");
		_dayName = getStringFromCursor(dayCursor, "day_name");
		_dayNumber = getIntFromCursor(dayCursor, "day_number");
		// Only day 1 gets these extras. For other days _cat, _skyDrawable and _groundDrawable stay
		// null, _isDark stays false and _groundColor stays 0.
		if (1 == _dayNumber){
			_cat = db.getWeatherCat(_weatherCode, context);
			// The cat uses the raw code, while the icon, sky, ground and darkness use the code
			// adjusted for _bDaylight.
			String adjWeatherCode = WeatherForecatsDataHelper.adjustWeatherCodeForDarkness(_weatherCode, _bDaylight);
			_weatherIcon = db.getIconDrawable(adjWeatherCode);
			_isDark = db.getIsDark(adjWeatherCode);
			_skyDrawable = db.getSkyBgDrawable(adjWeatherCode);
			_groundDrawable = db.getGroundBgDrawable(adjWeatherCode);
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
			// bad colour makes the constructor fail.
			_groundColor = Color.parseColor(db.getGroundColor(adjWeatherCode));
		}
		else {
			// Later days use the unadjusted code for their icon. Both branches assign _weatherIcon
			// because it is final.
			_weatherIcon = db.getIconDrawable(_weatherCode);
		}		
	}
	
	public String get_observationTime() {
		return _observationTime;
	}

	public boolean get_isDaylight() {
		return _bDaylight;
	}
	
	public String get_currentWeatherText(){
		return _currentWeatherText;
	}

	public String get_warningUrl() {
		return _warningUrl;
	}

	public String get_detailUri() {
		return _detailUri;
	}

	/**
	 * Passes the stored value through _db, so the unit currently chosen in the helper applies at
	 * read time.
	 */
	public int get_highTemp() {
		return _db.convertTempUnits(_highTemp);
	}

	public int get_lowTemp() {
		return _db.convertTempUnits(_lowTemp);
	}

	public int get_currentTemp() {
		return _db.convertTempUnits(_currentTemp);
	}

	public String get_weatherForecatsShort() {
		return _weatherForecatsShort;
	}

	public String get_weatherForecatsLong() {
		return _weatherForecatsLong;
	}

	public SVGDrawable get_weatherIcon() {
		return _weatherIcon;
	}
	
	public String get_weatherCode() {
		return _weatherCode;
	}	
	
	public String get_dayName() {
		return _dayName;
	}
	
	public int get_dayNumber(){
		return _dayNumber;
	}

	public Date get_lastChecked() {
		return _lastChecked;
	}

	public String get_cityId() {
		return _cityId;
	}
	
	public boolean get_isSavedLocation(){
		return _bIsSavedLocation;
	}

	public WeatherCat get_cat() {
		return _cat;
	}

	public int get_groundColor() {
		return _groundColor;
	}

	public SVGDrawable get_groundDrawable() {
		return _groundDrawable;
	}

	public SVGDrawable get_skyDrawable() {
		return _skyDrawable;
	}
	
	public boolean get_isDark(){
		return _isDark;
	}
}
