/*
 * Location row snapshot, read once from the cursor's current row.
 */
package com.quatedor.weatherforecats;

import android.database.Cursor;

import java.util.Date;

public class LocationData extends DataWrapper{
	private String _city, _adminArea, _country, _cityId;
	private Date _lastChecked;
	private boolean _isSaved;
	
	public LocationData(Cursor dayCursor){
		_cityId = getStringFromCursor(dayCursor, "city_id");
		_city = getStringFromCursor(dayCursor, "city_name");
		_country = getStringFromCursor(dayCursor, "country_name");
		_adminArea = getStringFromCursor(dayCursor, "admin_area");
		// Only the exact value 1 counts as saved, unlike getBooleanFromCursor, where 2 would also
		// be true.
		_isSaved = (1 == getIntFromCursor(dayCursor, "is_saved"));
		_lastChecked = WeatherForecatsDataHelper.stringToDate(getStringFromCursor(dayCursor, "last_modified"));
	}
	
	public String get_city() {
		return _city;
	}
	public String get_adminArea() {
		return _adminArea;
	}
	public String get_country() {
		return _country;
	}
	public String get_cityId() {
		return _cityId;
	}
	public Date get_lastChecked() {
		return _lastChecked;
	}
	
	public boolean get_isSaved(){
		return _isSaved;
	}			
}
