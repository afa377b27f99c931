/*
 * Holds app-wide state: a lazily created database helper, the premium flag and the trigger that
 * asks widgets to redraw. getDataHelper runs the version check before the helper is first created,
 * so an old database file is deleted before it could be opened. updateWidgetUI sends the widget
 * provider an ordered broadcast whose only id is NO_WIDGET_ID, which the provider reads as a
 * request from the app rather than as new widgets.
 */
package com.quatedor.weatherforecats;

import android.annotation.SuppressLint;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;

public class WeatherForecatsApplication extends Application {
	
	/**
	 * Sentinel widget id marking update broadcasts that come from the app itself.
	 */
	public static int NO_WIDGET_ID = -666;
	private WeatherForecatsDataHelper _dbHelper;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		if(null != _dbHelper) {
			_dbHelper.close();
		}
	}
	
	public Class<?> getMainApplicationClass() {
		return WeatherForecatsActivity.class;
	}

	private int getMyVersion() {
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Stays 0 if the package can't be found, and 0 never counts as newer than a saved version.
		return version;
	}

	private void checkUpdateCode() {
		SharedPreferences prefs = getSharedPreferences("APP_WEATHER_PREFS", Context.MODE_PRIVATE);
		int nLastVersion = prefs.getInt("PREFS_LAST_SAVED_APP_VERSION", 0);
		int nCurrentVersion = getMyVersion();

		if (nCurrentVersion > nLastVersion) {
			prefs.edit().putInt("PREFS_LAST_SAVED_APP_VERSION", nCurrentVersion).apply(); // update to the current version

			// delete old databases
			if (nLastVersion == 0) {
				// first time running
				String sFullPath = getApplicationInfo().dataDir + "/databases/" + "catabase.db";
				// On the first saved version the old database file is removed; if deletion fails
				// the saved version goes back to 0 so the next start tries again.
				File f = new File(sFullPath);
				boolean bSuccess = false;

				if (f.exists()) {
					bSuccess = f.delete();
					if (!bSuccess) {
						// try again later
						prefs.edit().putInt("PREFS_LAST_SAVED_APP_VERSION", 0).apply();
					}
				}
			}
		}
	}

	public WeatherForecatsDataHelper getDataHelper() {
		if(null == _dbHelper) {
			checkUpdateCode();
			_dbHelper = new WeatherForecatsDataHelper(this);
		}
		return _dbHelper;
	}
	
	// assume if running the premium edition the user has that as well
	public boolean isPurremium() {
		
		boolean bPurremium;
		// A package name containing "purremium" is treated as the paid edition; otherwise the flag
		// stored by setPurremium decides.
		if(getPackageName().contains("purremium")) {
			bPurremium = true;			
		} else {
			// get this key from the in app purchase
			SharedPreferences prefs = getSharedPreferences("APP_WEATHER_PREFS", Context.MODE_PRIVATE);
			bPurremium = prefs.getBoolean("PREFS_BOUGHT_PURREMIUM", false);
		}
		return bPurremium;
	}
	
	public void setPurremium(boolean bPurremium) {
		SharedPreferences prefs = getSharedPreferences("APP_WEATHER_PREFS", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("PREFS_BOUGHT_PURREMIUM", bPurremium).apply();
	}
	
	public void updateWidgetUI(String cityId) {
		Intent intent = new Intent(this, WeatherForecatsAppWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = {WeatherForecatsApplication.NO_WIDGET_ID};
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		intent.putExtra("CITY_ID", cityId);
		intent.putExtra("FROM_DATA_SERVICE", true);
		sendOrderedBroadcast(intent, null);
	}
	
}
