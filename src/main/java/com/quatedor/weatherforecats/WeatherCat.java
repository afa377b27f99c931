/*
 * Cat character for a cursor row, drawn for a given weather code. The constructor loads the SVG
 * from assets at once, and isValid reports whether that load succeeded. Breed and url are read
 * from the same row.
 */
package com.quatedor.weatherforecats;

import android.content.Context;
import android.database.Cursor;

import com.galleza.svglib.SVGDrawable;

import java.io.IOException;

public class WeatherCat extends DataWrapper {
	private SVGDrawable _svg;
	private String _url, _breed;
	
	public WeatherCat(Cursor catCursor, String weatherCode, Context context){
		_svg = getCatForCursor(catCursor, weatherCode, context);
		_breed = getStringFromCursor(catCursor, "breed");		
		_url = getStringFromCursor(catCursor, "url");
	}
	
	public String get_Url() {
		return _url;
	}

	public String get_Breed() {
		return _breed;
	}
	
	public boolean isValid(){
		return null != _svg;
	}
	
	public SVGDrawable get_Drawable(){
		return _svg;
	}
	
	private String getWeatherCatStr(Cursor catCursor, String rootPath){
		// Builds the asset path from the row _id. For example, _id 5 gives rootPath + "5.svg".
		String svgStr = rootPath + catCursor.getInt(catCursor.getColumnIndex("_id")) + ".svg";
		return svgStr;
	}
	
	private SVGDrawable getCatForCursor(Cursor catCursor, String weatherCode, Context context){
		SVGDrawable retVal = null;
		String svgStr = null;

		// The weather code chooses the asset folder: "01" gives sun, 19–26, 43 and 44 give snow,
		// and 12–18, 29 and 39–42 give rain. Any other code, including null, falls through to
		// basic.
		if ("01".equals(weatherCode)){
			svgStr = getWeatherCatStr(catCursor, WeatherForecatsDataHelper.CHARACTER_ASSET_SUN);
		}
		else if ("19".equals(weatherCode) || "20".equals(weatherCode) || 
				"21".equals(weatherCode) || "22".equals(weatherCode) || 
				"23".equals(weatherCode) || "24".equals(weatherCode) || 
				"25".equals(weatherCode) || "26".equals(weatherCode) || 
				"43".equals(weatherCode) || "44".equals(weatherCode)){
			svgStr = getWeatherCatStr(catCursor, WeatherForecatsDataHelper.CHARACTER_ASSET_SNOW);
		}
		else if ("12".equals(weatherCode) || "13".equals(weatherCode) || 
				"14".equals(weatherCode) || "15".equals(weatherCode) ||
				"16".equals(weatherCode) || "17".equals(weatherCode) || 
				"18".equals(weatherCode) || "29".equals(weatherCode) ||
				"39".equals(weatherCode) || "40".equals(weatherCode) || 
				"41".equals(weatherCode) || "42".equals(weatherCode)){
			svgStr = getWeatherCatStr(catCursor, WeatherForecatsDataHelper.CHARACTER_ASSET_RAIN);
		}
		else {
			svgStr = getWeatherCatStr(catCursor, WeatherForecatsDataHelper.CHARACTER_ASSET_BASIC);
		}

		// A missing asset gives a null drawable instead of an exception.
		try {
			retVal = new SVGDrawable(context.getAssets(), svgStr);
		} catch (IOException e) {
			retVal = null;
		}

		return retVal;
	}
}
