/*
 * Draws the home-screen widget: the current temperature, condition and city rendered as a bitmap
 * beside a cat picture. Known widget ids are kept in shared preferences as a '~'-separated string
 * under WIDGET_COUNT, added in onUpdate and removed in onDeleted. onUpdate runs both for system
 * updates and for broadcasts from the application carrying NO_WIDGET_ID; only the system updates
 * register ids and start the data service. UpdateWidgetTask reads weather from the data helper on
 * a background thread, builds the bitmaps and pushes RemoteViews to every instance of this
 * provider. When data is missing, it starts the data service again at most once per two minutes.
 */
package com.quatedor.weatherforecats;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.galleza.svglib.SVGDrawable;

import java.util.Date;

public class WeatherForecatsAppWidgetProvider extends AppWidgetProvider{
	

	/**
	 * Degree sign appended to the temperature.
	 */
	final static private String DEGREE = "\u00B0";
	/**
	 * Lets onUpdate skip starting a second task while this provider object's previous one has not
	 * finished.
	 */
	private UpdateWidgetTask _updateWidgetTask = null;
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// remove widgets from our widget list
		SharedPreferences prefs = context.getSharedPreferences("APP_WEATHER_PREFS", Context.MODE_PRIVATE);
		String sWidgets = prefs.getString("WIDGET_COUNT", "");
		for(int i : appWidgetIds) {
			// The lookahead stops a shorter id from matching the start of a longer one: removing
			// 12 from "~12~123" leaves "~123".
			sWidgets = sWidgets.replaceAll("~" + Integer.toString(i) + "(?=~|$)", "");
		}
		prefs.edit().putString("WIDGET_COUNT", sWidgets).apply();
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The application's own update broadcast puts NO_WIDGET_ID first; those calls must not be
		// stored as real widget ids.
		boolean bFromApp = (null != appWidgetIds && appWidgetIds.length > 0 && 
				appWidgetIds[0] == WeatherForecatsApplication.NO_WIDGET_ID);
		
		// Passing true yields an empty bundle instead of null, so cityId is null when no CITY_ID
		// result extra is set, which later means the current location.
		Bundle resultExtras = getResultExtras(true);
		String cityId = resultExtras.getString("CITY_ID");
		
		SharedPreferences prefs = context.getSharedPreferences("APP_WEATHER_PREFS", Context.MODE_PRIVATE);
		
		// add any new ids
		if(!bFromApp) {
			String sWidgets = prefs.getString("WIDGET_COUNT", "");
			
			for(int i : appWidgetIds) {
				String str = Integer.toString(i);
				// Appending '~' lets the last token match too: for "~5~7" and id 7, "~5~7~"
				// contains "~7~", so 7 isn't added twice.
				if((sWidgets + "~").indexOf("~" + str + "~") == -1) {
					sWidgets += "~" + str;
				}
			}
			
			prefs.edit().putString("WIDGET_COUNT", sWidgets).apply();
			launchDataService(context);
		}
		
		String sWidgets = prefs.getString("WIDGET_COUNT", "");
		// No registered widgets means nothing to draw.
		if(sWidgets.length() > 0) {
			// A task that is still pending or running is left alone, and this update is dropped.
			if(null == _updateWidgetTask || _updateWidgetTask.getStatus() == AsyncTask.Status.FINISHED) {
				_updateWidgetTask = new UpdateWidgetTask(context);
				_updateWidgetTask.execute(cityId);
			}
		}
	}
	
	private void launchDataService(Context context) {
		Intent serviceIntent = new Intent(context, WeatherForecatsDataService.class);
		context.startService(serviceIntent);
	}

	//estimated current widget dims
	private class UpdateWidgetTask extends AsyncTask<String, Void, String> {

		private Context _context;
		/**
		 * Size in pixels of the text bitmap; text lines are fitted to its width minus
		 * WIDGET_PADDING.
		 */
		private static final int WIDGET_RECT_WIDTH = 91;
		private static final int WIDGET_RECT_HEIGHT = 118;
		private static final int WIDGET_PADDING = 8;
		private static final int WIDGET_TEXT_LEFT = 10;
		private static final int WIDGET_TEXT_TOP = WIDGET_PADDING;
		
		public UpdateWidgetTask(Context context) {
			_context = context;
		}
		
		@Override
		protected String doInBackground(String... cities) {
			// May be null or empty; doWidgetUpdate then uses the current location.
			String cityId = cities[0];
			doWidgetUpdate(cityId);
			return cityId;
		}
		
		private Bitmap getScaledBitmap(SVGDrawable svg) {
			Bitmap bm = null;
			if(null != svg) {
				// Cat images are drawn 100 dp tall with their aspect ratio kept.
				Rect r = getScaledDims(svg.getIntrinsicWidth(), svg.getIntrinsicHeight(), 100);
				bm = svg.getBitmap(r.width(), r.height());
			}
			return bm;
		}
		
		
		private void updateRemoteViews(Bitmap heading, Bitmap bitmap, String sRelative) {
			RemoteViews rv = new RemoteViews(_context.getPackageName(), com.quatedor.weatherforecatslib.R.layout.appwidget);

			// Register an onClickListener
			Intent intent = new Intent(_context, ((WeatherForecatsApplication)_context.getApplicationContext()).getMainApplicationClass());

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across updates,
			// refreshing its intent each time.
			PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(com.quatedor.weatherforecatslib.R.id.widgetAppUI, pendingIntent);

			
			Bitmap bmLogo = new SVGDrawable(_context, com.quatedor.weatherforecatslib.R.raw.accuweatherwhite).getBitmap();
			// The weather views are switched on only when all three values were built; otherwise
			// they keep the layout's initial state, while the logo below is set either way.
			if(null != heading && null != bitmap && null != sRelative) {
				rv.setViewVisibility(com.quatedor.weatherforecatslib.R.id.widget_weather, View.VISIBLE);
				rv.setViewVisibility(com.quatedor.weatherforecatslib.R.id.widget_loading_text, View.GONE);
				rv.setImageViewBitmap(com.quatedor.weatherforecatslib.R.id.widget_weather, heading);
				// draw the cat
				rv.setImageViewBitmap(com.quatedor.weatherforecatslib.R.id.widget_cat, bitmap);
				
			} 
			
			rv.setImageViewBitmap(com.quatedor.weatherforecatslib.R.id.widget_accuweather, bmLogo);

			ComponentName thisWidget = new ComponentName(_context, WeatherForecatsAppWidgetProvider.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(_context);
			// Updating by component name applies the same views to every instance of this widget.
			manager.updateAppWidget(thisWidget, rv);
		}
		
		
		private void doWidgetUpdate(String cityId) {
			
			String sRelative = null;
			SVGDrawable sd = null;
			Bitmap heading = null;
			Bitmap cat = null;
			WeatherDataDay[] wdds = null;
			WeatherForecatsApplication wfApplication = (WeatherForecatsApplication)_context.getApplicationContext();
			WeatherForecatsDataHelper db = wfApplication.getDataHelper();
			
			// A non-empty city id selects that city; null or empty falls back to the current
			// location.
			if(null != cityId && !cityId.isEmpty()) {
				wdds = db.getCurrentWeatherDataForCityId(cityId);
			} else {
				wdds = db.getCurrentLocationWeatherData();
			}
			
			// Only null, not empty, is replaced by the current location's city id, which the
			// city-name lookup below needs.
			if(null == cityId) {
				LocationData ld = db.getCurrentLocation();
				if(null != ld) {
					cityId = ld.get_cityId();
				}
			}
			
			boolean bRetry = false;
			try {
				if(null != wdds) {
					if(null != wdds[0]) {
						// Only the first day's entry is used.
						sd = db.getWeatherCat(wdds[0].get_weatherCode(), _context).get_Drawable();
						cat = getScaledBitmap(sd);
						
						String sLocation = "";
						LocationData ld = db.getLocationForCityId(cityId);
						if(null != ld) {
							sLocation = ld.get_city();
						}
						
						heading = buildWeatherText(wdds[0].get_currentTemp() + DEGREE, wdds[0].get_currentWeatherText(), sLocation);
						
						Date dtLastChecked = wdds[0].get_lastChecked();
						sRelative = DateUtils.getRelativeTimeSpanString(_context, dtLastChecked.getTime(), false) + "";
					} else {
						bRetry = true;
					}
				} else {
					bRetry = true;
				}
			} catch(Exception ex){
				bRetry = true;
			}
			
			updateRemoteViews(heading, cat, sRelative);
			
			//fire off the retry process if we haven't tried too recently
			if(bRetry) {
				SharedPreferences prefs = _context.getSharedPreferences("APP_WEATHER_PREFS", Context.MODE_PRIVATE);
				String sLastTry = prefs.getString("PREFS_WIDGET_RETRY", "");
				Date lastTry = null;
				if(sLastTry.length() > 0) {
					lastTry = WeatherForecatsDataHelper.stringToDate(sLastTry);
				}
				
				// Retries at most once every two minutes (120000 ms); the stored time is refreshed
				// before the data service starts.
				if(null == lastTry || lastTry.before(new Date(System.currentTimeMillis() - (60 * 1000 * 2)))) {
					prefs.edit().putString("PREFS_WIDGET_RETRY", WeatherForecatsDataHelper.dateToString(new Date())).apply();
					launchDataService(_context);
				}
			}
		}
		
		// input size / desired output size = input scaled size / scaledSize
		public Rect getScaledDims(int width, int height, int desiredHeight) {
			// Example: density 2 and desiredHeight 100 give a height of 200 px; a 300×400 source
			// then gets a width of 200·300/400 = 150 px.
			float density = _context.getResources().getDisplayMetrics().density;
	        int heightPixels = (int) (desiredHeight * density);
	        int widthPixels = (int) ((double) (heightPixels * width) / height);
	        return new Rect(0, 0, widthPixels, heightPixels);
	    }
		
		private void splitAndFitTextToWidth(Canvas canvas, Paint paint, String text, int width, 
				int startingMinTextSize, int startingMaxTextSize, float left, float top) {
			
			int len = text.length();
			
			// Text with no space, or of 7 characters or fewer, is drawn on one line starting from
			// startingMaxTextSize.
			if(text.indexOf(" ") == -1 || len <= 7){
				fitTextToWidth(canvas, paint, text, width, startingMaxTextSize, left, top, true);
			} else {
				// try splitting at the space nearest the middle of the string
				int nMiddle = len/2;
				int nBest = nMiddle - 1;
				// If the character just before the middle is a space, the split stays there;
				// otherwise the nearer space on either side wins, with ties going left. For
				// "Mostly Cloudy" (13 chars) the middle is 6 and the only space is at index 6, so
				// the lines are "Mostly" and "Cloudy".
				if(!text.substring(nMiddle - 1).startsWith(" ")) {
					String secondHalf = text.substring(nMiddle);
					String firstHalf = text.substring(0, nMiddle);
					int secondSpace = secondHalf.indexOf(" ");
					int firstSpace = firstHalf.lastIndexOf(" ");
					int secondSplit = firstHalf.length() + secondSpace;
					
					// pick whichever space lies closer to the middle
					if(secondSpace == -1 || (nMiddle - firstSpace) <= (secondSplit - nMiddle)) {
						nBest = firstSpace;
					} else {
						nBest = secondSplit;
					}
				}
				
				String text1 = text.substring(0, nBest);
				String text2 = text.substring(nBest + 1);
				// Both halves start measuring at startingMinTextSize and may grow; the smaller
				// fitted size, capped at startingMinTextSize, is used for both lines so they
				// match.
				int size1 = fitTextToWidth(null, paint, text1, width, startingMinTextSize, left, top, false);
				int size2 = fitTextToWidth(null, paint, text2, width, startingMinTextSize, left, top, false);
				int minSize = size1 < size2 ? size1 : size2;
				minSize = minSize > startingMinTextSize ? startingMinTextSize : minSize;
				
				paint.setTextSize(minSize);
				Rect bndsLocation = new Rect();
				paint.getTextBounds(text1,0,text1.length(),bndsLocation);
				
				//draw our text
				int yBottom = bndsLocation.height();
				// Each baseline sits at top plus the text height so far, so the glyphs hang below
				// top; the second line gets 2 extra pixels of gap.
				canvas.drawText(text1, left, top + yBottom, paint);
				
				paint.getTextBounds(text2,0,text2.length(),bndsLocation);
				yBottom += bndsLocation.height();
				canvas.drawText(text2, left, top + yBottom + 2, paint);
			}
		}
		

		/**
		 * Adjusts the size one step at a time. Text that overflows shrinks until it fits. Text
		 * that fits at the start grows until it would overflow, then steps back one, giving the
		 * largest size that fits. Empty text keeps the starting size. With bMax the result is
		 * capped at the starting size, and a null canvas only measures.
		 */
		private int fitTextToWidth(Canvas canvas, Paint paint, String text, int width, int startingMaxTextSize, float left, float top, boolean bMax) {
			boolean bShrink = false;			
			boolean bGrow = false;
			int size = startingMaxTextSize;
			paint.setTextSize(size);
			
			// first choke up
			int maxWidth = text.length();
			boolean bDone = false;
			do {
				// this will choke at or before the width
				int numChars = paint.breakText(text, true, width, null);
					
				// try again			
				if(numChars < maxWidth) {
					--size;
					if(bGrow) {
						bDone = true;
					} else {
						bShrink = true;
					}
				} else if(!bShrink && maxWidth > 0) {
					bGrow = true;
					++size; 
				} else {
					bDone = true;
				}
				
				paint.setTextSize(size);
			} while(!bDone);
			
			if(bMax && (size > startingMaxTextSize)) {
				size = startingMaxTextSize;
				paint.setTextSize(size);
			}
			
			if(null != canvas) {
				Rect bndsLocation = new Rect();
				paint.getTextBounds(text,0,text.length(),bndsLocation);
				canvas.drawText(text, left, top + bndsLocation.height(), paint);
			}
			
			return size;
		}

		private Paint initWidgetTextPaint() {
			Paint paint = new Paint();
			
			// The font is loaded from assets on each call.
			Typeface font = Typeface.createFromAsset(_context.getAssets(), "fonts/bpreplaybold.ttf");
			paint.setAntiAlias(true);
			paint.setSubpixelText(true);
			paint.setTypeface(font);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.LEFT);
			
			return paint;
		}
		
		
		private Bitmap buildWeatherText(String sTemp, String sWeather, String sLocation) {
			Bitmap myBitmap = Bitmap.createBitmap(WIDGET_RECT_WIDTH, WIDGET_RECT_HEIGHT, Bitmap.Config.ARGB_4444);
			Paint myPaint = initWidgetTextPaint();
			Canvas myCanvas = new Canvas(myBitmap);
			// Lines may use the bitmap width minus padding: 91 − 8 = 83 px.
			int nTextWidth = WIDGET_RECT_WIDTH - WIDGET_PADDING;
			
			//title
			fitTextToWidth(myCanvas, myPaint, sTemp, nTextWidth, 47, WIDGET_TEXT_LEFT, WIDGET_TEXT_TOP, true);
			Rect bndsTemp = new Rect();
			myPaint.getTextBounds(sTemp,0,sTemp.length(),bndsTemp);
			
			// The condition text starts 5 px below the temperature's measured height.
			float verticalPosition =  WIDGET_TEXT_TOP + bndsTemp.height() + 5;
			
			// up to two lines
			splitAndFitTextToWidth(myCanvas, myPaint, sWeather, nTextWidth, 20, 35, WIDGET_TEXT_LEFT, verticalPosition);
			
			//location
			fitTextToWidth(null, myPaint, sLocation, nTextWidth, 13, WIDGET_TEXT_LEFT, WIDGET_RECT_HEIGHT, true);
			// The measuring pass above left the paint at the location's fitted size, so these
			// bounds give its height; the next call uses it to end the text 4 px above the
			// bitmap's bottom edge.
			Rect bndsLocation = new Rect();
			myPaint.getTextBounds(sLocation,0,sLocation.length(),bndsLocation);
			
			//draw for real
			fitTextToWidth(myCanvas, myPaint, sLocation, nTextWidth, 13, WIDGET_TEXT_LEFT, WIDGET_RECT_HEIGHT - bndsLocation.height() - 4, true);
			
			return myBitmap;
		}
		
	}
}
