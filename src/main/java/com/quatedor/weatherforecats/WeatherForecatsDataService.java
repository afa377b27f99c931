/*
 * Android started service that turns the device's position into a weather city id and stores that
 * city's forecast in the app database, then tells listeners and home-screen widgets. A start runs
 * in this order: doServiceStart checks the network and, until the database-ready preference is
 * set, first runs InitDBTask. finishServiceStart then picks a location, either from a single
 * network fix or from the best last-known fix. CityFindTask maps that location to a city id, and
 * WeatherDataTask downloads and stores the forecast. Every path ends in broadcastWeatherData,
 * which stops the service once neither task is running. The tasks share the preferences, the
 * application's data helper (locked while writing) and the static _checkingLocation flag.
 */
package com.quatedor.weatherforecats;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.galleza.httpcomlib.HttpClient;
import com.galleza.httpcomlib.Response;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeatherForecatsDataService extends Service {

  public static final String FROM_DATA_SERVICE = "FROM_DATA_SERVICE";
  public static final String WEATHER_DATA_INTENT_FILTER = "com.quatedor.weatherforecats.NEW_WEATHER_DATA";
  public static final String CITY_DATA_INTENT_FILTER = "com.quatedor.weatherforecats.NEW_CITY_DATA";
  public static final String PREFS_SHARED_LAT = "SHARED_LAT";
  public static final String PREFS_SHARED_LONG = "SHARED_LONG";
  public static final String APP_WEATHER_PREFS = "APP_WEATHER_PREFS";
  public static final String PREFS_CITY_ID = "CITY_ID";
  public static final String PREFS_SUCCESS = "SUCCESS";
  public static final String PREFS_DID_UPDATE = "DID_UPDATE";
  public static final String PREFS_LAST_WEATHER = "LAST_WEATHER";
  public static final String PREFS_LAST_SAVED_APP_VERSION = "PREFS_LAST_SAVED_APP_VERSION";
  /**
   * Because the key ends in CATABASE_VERSION (2 gives "PREFS_COPIED_DB2"), raising that version
   * makes getBoolean fall back to false, so doServiceStart runs InitDBTask again before the first
   * fetch.
   */
  public static final String PREFS_COPIED_DB = "PREFS_COPIED_DB" + WeatherForecatsDataService.CATABASE_VERSION;
  public static final String PREFS_IS_STATIC_LOC = "IS_STATIC_LOC";
  public static final String PREFS_IS_F = "IS_F";
  public static final String PREFS_BOUGHT_PURREMIUM = "PREFS_BOUGHT_PURREMIUM";
  public static final String PREFS_WIDGET_COUNT = "WIDGET_COUNT";
  public static final String PREFS_WIDGET_RETRY = "PREFS_WIDGET_RETRY";
  /**
   * Intent extra read by finishServiceStart; when true it forces a fresh location request and a
   * weather download even if the 30-minute interval hasn't passed.
   */
  public static final String FORCE_WEATHER_REFRESH = "FORCE_WEATHER_REFRESH";

  /**
   * Sentinel used instead of null for "no city id / no coordinate"; isEmptyValue compares against
   * it ignoring case, so fields start with it to avoid null checks.
   */
  private static final String EMPTY_VALUE = "EMPTY_VALUE";
  /**
   * 120,000 ms; isBetterLocation treats fixes further apart than this as clearly newer or older.
   */
  private static final long TWO_MINUTES = 1000 * 60 * 2;
  /**
   * 600,000 ms; a last-known fix younger than this is used without requesting a new one.
   */
  private static final long LOCATION_MIN_INTERVAL = 1000 * 60 * 10;
  /**
   * 1,800,000 ms; a city's weather is downloaded again only once its last check is older than
   * this.
   */
  private static final long WEATHER_MIN_INTERVAL  =  1000 * 60 * 30;
  /**
   * Put before the city id in the weather request URL; stripLocationPrefix removes such a prefix
   * again before ids are broadcast.
   */
  private static final String CITY_ID_PREFIX = "cityId:";

  private LocationManager _location = null;
  private SharedPreferences _prefs;
  /**
   * Static, so it is shared across service instances; it stays true while a single-update request
   * is pending, and onDestroy clears it together with removing the listener.
   */
  private static volatile boolean _checkingLocation = false;
  private CityFindTask _localCityFind = null;
  private WeatherDataTask _localWeatherData = null;
  /**
   * Set from the start intent and cleared by getWeatherData as soon as one download starts, so it
   * applies to a single fetch.
   */
  private boolean _forceWeatherRefresh = false;
  private InitDBTask _initTask = null;
  /**
   * Kept so onDestroy can remove a request that has not answered yet.
   */
  private LocationListener _locationListener = null;

  @Override
  public void onCreate()
  {
    super.onCreate();

    _location = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    _prefs = getSharedPreferences(APP_WEATHER_PREFS, Context.MODE_PRIVATE);
  }

  @Override
  public void onDestroy()
  {
    // Cancelled AsyncTasks get onCancelled rather than onPostExecute, so no broadcast or further
    // work is triggered after the service is gone.
    if (_localCityFind != null)
      _localCityFind.cancel(true);
    if (_localWeatherData != null)
      _localWeatherData.cancel(true);
    _localCityFind = null;
    _localWeatherData = null;
    // a location request still pending goes with the service; the next start asks again
    if (_locationListener != null)
      _location.removeUpdates(_locationListener);
    _checkingLocation = false;
    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId)
  {
    // Legacy start callback; since onStartCommand is overridden without calling super, the start
    // work runs once per start rather than twice.
    doServiceStart(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    doServiceStart(intent);
    // If the process dies before stopSelf, the system restarts the service with the last intent
    // again, so a FORCE_WEATHER_REFRESH extra is not lost.
    return(Service.START_REDELIVER_INTENT);
  }

  /**
   * Carries one lookup between threads: the location and saved flag go in, doInBackground fills
   * the last current-location city and its check time from the database plus the newly found city
   * id, and onPostExecute reads them. A null _lastChecked means no earlier check, which
   * hasCheckIntervalElapsed counts as elapsed.
   */
  private class CityFindData
  {
      private Location _location;
      private String _lastCityId = EMPTY_VALUE;
      private String _cityId = EMPTY_VALUE;
      private Date _lastChecked = null;
      private boolean _isSaved;
      
      public CityFindData(Location location, boolean isSaved)
      {
          _location = location;
          _isSaved = isSaved;
      }
      
      Location getLocation()
      {
          return(_location);
      }
      
      boolean getIsSaved()
      {
          return(_isSaved);
      }
      
      String getLastCityId()
      {
          return(_lastCityId);
      }
      
      void setLastCityId(String cityId)
      {
          _lastCityId = cityId;
      }
      
      String getCityId()
      {
          return(_cityId);
      }
      
      void setCityId(String cityId)
      {
          _cityId = cityId;
      }
      
      Date getLastChecked()
      {
          return(_lastChecked);
      }
      
      void setLastChecked(Date lastChecked)
      {
          _lastChecked = lastChecked;
      }
  }

  /**
   * Does nothing while a weather download is running; that download's own broadcast answers
   * instead. Otherwise it downloads when forced, when the city changed, or when the interval
   * elapsed. Example: same city last checked 10 minutes ago with no force, so no download and a
   * success broadcast with "changed" false.
   */
  private void getWeatherData(boolean bForceGet, String cityId, Date lastDate)
  {
     if (isWeatherDataTaskFinished())
     {
         if (bForceGet || hasCheckIntervalElapsed(lastDate) || _forceWeatherRefresh)
         {
           _forceWeatherRefresh = false;
           _localWeatherData = new WeatherDataTask();
           // Always marked as the current location, so the stored rows are written as unsaved and
           // replace the previous unsaved forecast.
           _localWeatherData.execute(new WeatherCity(cityId, true));
         }
         else // just return success - it's already saved in the database
           broadcastWeatherData(cityId, true, false);
     }
  }

  /**
   * Input and result of WeatherDataTask; _isDataSaved is filled in the background and reported as
   * the broadcast's success flag.
   */
  private class WeatherCity
  {
      private String _cityId;
      private boolean _isCurrentLoc;
      private boolean _isDataSaved = false;
      
      public WeatherCity(String cityId, boolean isCurrentLoc)
      {
          _cityId = cityId;
          _isCurrentLoc = isCurrentLoc;
      }
      
      public String getCityId()
      {
          return(_cityId);
      }
      
      public boolean getIsCurrentLoc()
      {
          return(_isCurrentLoc);
      }
      
      public boolean getIsDataSaved()
      {
          return(_isDataSaved);
      }
      
      public void setIsDataSaved(boolean bSaved)
      {
          _isDataSaved = bSaved;
      }
  }
  
  private class WeatherDataTask extends AsyncTask<WeatherCity, Integer, WeatherCity>
  {
      /**
       * Set on the main thread in onPostExecute and read by isWeatherDataTaskFinished.
       */
      private boolean _bThreadDone = false;
      @Override
      protected WeatherCity doInBackground(WeatherCity... args)
      {
           WeatherCity wc = args[0];

           try
           {
             String cityId = wc.getCityId();
		     // Any exception leaves _isDataSaved false, so the broadcast reports failure instead
		     // of the task crashing.
		     wc.setIsDataSaved(getWeatherDataForCity(cityId, wc.getIsCurrentLoc()));
           }
           catch (Exception e)
           {
           }

           return(wc);
      }

      protected void onProgressUpdate(Integer... progress)
      {
      }

      public boolean isThreadDone()
      {
          return(_bThreadDone);
      }
      @Override
      protected void onPostExecute(WeatherCity wc)
      {
           // Set before broadcasting, because broadcastWeatherData stops the service only when
           // this task already counts as finished.
           _bThreadDone = true;
           if (wc != null)
            broadcastWeatherData(wc.getCityId(), wc.getIsDataSaved(), true);
           else
				broadcastWeatherData(EMPTY_VALUE, false, true);
      }

      /**
       * Returns null on success and an error text otherwise; getWeatherDataForCity treats any
       * non-null result as failure. A missing node or non-numeric temperature throws inside the
       * try and becomes that error text.
       */
      private String parseAndStoreWeatherData(ByteArrayInputStream xmlData, boolean bLocCity)
      {
          String retVal = null;
          try
          {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // don't resolve external entities from the downloaded XML
            try
            {
              // setFeature throws when the parser lacks a feature; that is ignored and parsing
              // goes on with the parser's defaults.
              factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
              factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException pce)
            {
            }
            WeatherForecatsDataHelper dbHelper = ((WeatherForecatsApplication)getApplication()).getDataHelper();
            // parseAndStoreLocationData locks the same helper, so location and weather writes from
            // the two tasks don't interleave.
            synchronized (dbHelper)
            {
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document dom = builder.parse(xmlData);

		        XPathFactory xpf = XPathFactory.newInstance();
		        XPath xpath = xpf.newXPath();

		        // One timestamp serves as the city's last-checked time and as every row's
		        // last_modified.
		        String now = WeatherForecatsDataHelper.dateToString(new Date());
		        String cityId = xpath.evaluate("//local/cityId/text()", dom);

		        // Written before the forecast is parsed, so it is updated even if a later step
		        // throws.
		        dbHelper.updateLocationLastChecked(cityId, now);

		        String sUnits = xpath.evaluate("//units/temp/text()", dom);
		        Node currConds = (Node)xpath.evaluate("//currentconditions", dom, XPathConstants.NODE);
		        int bDayTime = 0;
		        // Only the text "true" (any case) counts as daylight; anything else, including a
		        // missing attribute, is treated as night.
		        if (xpath.evaluate("./@daylight", currConds).equalsIgnoreCase("true") == true)
		        	bDayTime = 1;

		        int currentTemp = Integer.parseInt(xpath.evaluate("./temperature/text()", currConds));
		        String curWeatherText = xpath.evaluate("./weathertext/text()", currConds);
		        String curWeatherIcon = xpath.evaluate("./weathericon/text()", currConds);
		        String curWeatherUrl = xpath.evaluate("./url/text()", currConds);
		        String obsTime = xpath.evaluate("./observationtime/text()", currConds);

		        // Only for the current-location city does clearUnsavedWeatherData run before the
		        // new rows go in.
		        if (bLocCity == true)
		        	dbHelper.clearUnsavedWeatherData();

		        NodeList days = (NodeList)xpath.evaluate("//forecast/day", dom, XPathConstants.NODESET);
		        ContentValues cv;
		        int dayNumber;
		        boolean bIsCurrent;
		        int highTemp, lowTemp;
		        String shortWeatherText, longWeatherText, dayWeatherIcon;
		        Node curDay;
		        // One database row per forecast day element.
		        for (int i = 0; i < days.getLength(); i++)
		        {
			        cv = new ContentValues();
			        curDay = days.item(i);
			        dayNumber = Integer.parseInt(xpath.evaluate("./@number", curDay));
			        // Day number 1 is taken as today; its row gets the current conditions' URL and
			        // icon below.
			        bIsCurrent = (dayNumber == 1) ? true : false;

			        String dayWeatherUrl = xpath.evaluate("./url/text()", curDay);
			        String dayName = xpath.evaluate("./daycode/text()", curDay);
			        int dayHigh = Integer.parseInt(xpath.evaluate("./daytime/hightemperature/text()", curDay));
			        int nightHigh  = Integer.parseInt(xpath.evaluate("./nighttime/hightemperature/text()", curDay));
			        int dayLow = Integer.parseInt(xpath.evaluate("./daytime/lowtemperature/text()", curDay));
			        int nightLow = Integer.parseInt(xpath.evaluate("./nighttime/lowtemperature/text()", curDay));
			        // The range spans both halves of the day: day 20/12 and night 15/8 give high
			        // 20 and low 8.
			        lowTemp = (dayLow < nightLow) ? dayLow : nightLow;
			        highTemp = (dayHigh > nightHigh) ? dayHigh : nightHigh;
			        dayWeatherIcon = xpath.evaluate("./daytime/weathericon/text()", curDay);
			        shortWeatherText = xpath.evaluate("./daytime/txtshort/text()", curDay);
		       	    longWeatherText = xpath.evaluate("./daytime/txtlong/text()", curDay);

			        if ((bIsCurrent == true) && (bDayTime == 0))
			        {
			        	// if we're on the first day, and it's not currently light out, let's get
			        	// the night weather data instead (will be more accurate)
			        	shortWeatherText = xpath.evaluate("./nighttime/txtshort/text()", curDay);
			       	    longWeatherText = xpath.evaluate("./nighttime/txtlong/text()", curDay);
			        }

			        cv.put("city_id", cityId);
			        cv.put("temp_units", sUnits);
			        cv.put("detail_url", (bIsCurrent == true) ? curWeatherUrl : dayWeatherUrl);
			        cv.put("high_temp", highTemp);
			        cv.put("low_temp", lowTemp);
			        cv.put("forecats_short", shortWeatherText);
			        cv.put("forecats_long", longWeatherText);
			        cv.put("weather_icon", (bIsCurrent == true) ? curWeatherIcon : dayWeatherIcon);
			        cv.put("day_number", dayNumber);
			        cv.put("day_name", dayName);
			        cv.put("observation_time", obsTime);
			        cv.put("last_modified", now);
			        // Same convention as the locations table: 0 for the current-location city, 1
			        // for a saved one.
			        cv.put("is_saved", (bLocCity == true) ? 0 : 1);
			        // Current conditions are repeated on every day row, so any single row can show
			        // them.
			        cv.put("current_temp", currentTemp);
			        cv.put("is_daylight", bDayTime);
			        cv.put("current_weather_text", curWeatherText);

			        dbHelper.insertIntoWeather(cv);
		        }
		        // Runs once after all rows are inserted.
		        dbHelper.cacheWeatherData();
            }
          }
          catch (Exception e)
          {
            retVal = "parseAndStoreWeatherData ERROR:" + e.getMessage();
          }

          return(retVal);
      }

      /**
       * Builds the request from the string resource plus "?location=cityId:" and the id, so id
       * 12345 gives "...?location=cityId:12345". A null response uses the client's error text, and
       * a status outside 200-299 (404 / 100 = 4) is an error. Only a 2xx body is parsed, and it
       * returns true only when no error text was produced.
       */
      private boolean getWeatherDataForCity(String cityId, boolean bLocCity)
      {
         boolean bSuccess = true;
         HttpClient client = new HttpClient();
         URL weatherDataUrl;
         String errorMsg = null;
         try
         {
            weatherDataUrl = new URL(getResources().getString(com.quatedor.weatherforecatslib.R.string.weather_data_uri) + "?location=" + CITY_ID_PREFIX + cityId);

            Response response = client.get(weatherDataUrl, null);
            if (response == null)
              errorMsg = client.errorMessage();
            else if( (response.status / 100) != 2 )
              errorMsg = "HTTP status not successful:" + response.status;
            else
              errorMsg = parseAndStoreWeatherData(new ByteArrayInputStream(response.body), bLocCity);
         }
         catch (Exception e)
         {
           errorMsg = e.getMessage();
         }

        if (errorMsg != null)
			bSuccess = false;
		return(bSuccess);
      }
  }

  /**
   * Calls the application's getDataHelper on a background thread, so the first creation of the
   * helper doesn't block the main thread, then resumes the start on the main thread with the same
   * intent.
   */
  private class InitDBTask extends AsyncTask<Intent, Void, Intent>
  {
	  @Override
	  protected Intent doInBackground(Intent... args)
	  {
		  ((WeatherForecatsApplication)getApplication()).getDataHelper();
		  // hand the start intent on to finishServiceStart
		  return(args[0]);
	  }

	  @Override
	  protected void onPostExecute(Intent intent)
	  {
		 finishServiceStart(intent);
	  }
  }

  /**
   * Runs the city lookup in the background and, in onPostExecute on the main thread, either asks
   * for weather or broadcasts failure.
   */
  private class CityFindTask extends AsyncTask<CityFindData, Integer, CityFindData>
  {
	  private boolean _bThreadDone = false;
	  @Override
	  protected CityFindData doInBackground(CityFindData... args)
	  {
		  CityFindData loc = args[0];
		  
		  try
		  {
			  // Last coordinates used for a lookup, stored as strings; EMPTY_VALUE when none were
			  // ever stored.
			  String sLastLat = _prefs.getString(PREFS_SHARED_LAT, EMPTY_VALUE);
			  String sLastLong = _prefs.getString(PREFS_SHARED_LONG, EMPTY_VALUE);
			  WeatherForecatsDataHelper dbHelper = ((WeatherForecatsApplication)getApplication()).getDataHelper();
			  WeatherForecatsDataHelper.LastWeatherCheckedInfo ld = dbHelper.getCurrentLocationWeatherLastChecked();
			  String lastCityId = EMPTY_VALUE;
			  // With no record, lastCityId stays EMPTY_VALUE, which forces a lookup below and a
			  // forced weather fetch later.
			  if (ld != null)
			  {
				lastCityId = ld.getCityId();
				loc.setLastCityId(lastCityId);
				loc.setLastChecked(ld.getLastChecked());
			  }
			  boolean bGrabNewCity = true;
			  Location location = loc.getLocation();
			  // The lookup is skipped only when saved coordinates exist, a last city id is known
			  // and the new fix lies within 100 m. Example: a fix 0.0005 degrees of latitude away
			  // (about 55 m) reuses the city, while 0.002 degrees (about 220 m) triggers a new
			  // lookup.
			  if ((!isEmptyValue(sLastLat)) && (!isEmptyValue(sLastLong)) && (location != null))
			  {
				// Copying the new fix and replacing only latitude and longitude lets distanceTo
				// give the gap in meters; a malformed saved number throws and is caught below.
				Location savedLoc = new Location(location);
				savedLoc.setLatitude(Double.parseDouble(sLastLat));
				savedLoc.setLongitude(Double.parseDouble(sLastLong));
					
				float dist = savedLoc.distanceTo(location);
				if ((dist < 100) && (!isEmptyValue(lastCityId)))
				   bGrabNewCity = false;
			  }
			
		      if (bGrabNewCity == true)
			  {
		        // the position is kept only once its city is found, so a failed lookup is tried again
		        loc.setCityId(getCityId(loc));
		        SharedPreferences.Editor e = _prefs.edit();
		        e.putString(PREFS_SHARED_LAT, String.valueOf(location.getLatitude()));
		        e.putString(PREFS_SHARED_LONG, String.valueOf(location.getLongitude()));
		        e.apply();
			  }
		      else
			  {
		        // no new city lookup is needed here, but the last city id is kept
		        // so the weather broadcast still goes out for the widget to update
		        loc.setCityId(lastCityId);
			  }
		  }
		  catch (Exception e)
		  {
		  }
		  
		  // Returned even after an exception, so onPostExecute sees EMPTY_VALUE or the last city
		  // id and broadcasts accordingly.
		  return(loc);
	  }
	  
      protected void onProgressUpdate(Integer... progress)
      {
      }

      public boolean isThreadDone()
      {
          return(_bThreadDone);
      }
	  @Override
	  protected void onPostExecute(CityFindData loc)
	  {
          // getStatus() doesn't report FINISHED until onPostExecute has returned,
          // so use a boolean to mark the task as done
          _bThreadDone = true;
		  String cityId = loc.getCityId();
		  
		  if (isEmptyValue(cityId) == false)
		  {
			  boolean bForceGet = false;
			  // A different city from the last current-location record forces a download
			  // regardless of the interval, for example last "349727" against new "348308".
			  if (loc.getLastCityId().equalsIgnoreCase(cityId) == false)
			  {
				  bForceGet = true;
			  }
			  getWeatherData(bForceGet, cityId, loc.getLastChecked());
		  }
		  else
		  {
			  // may have gotten an error or simply city wasn't found
		      broadcastWeatherData(EMPTY_VALUE, false, false);
		  }
	  }
	  
	  /**
	   * Scales by 10^precision, rounds half up to a long and scales back. Example: 40.7128 with
	   * precision 2 gives 4071.28, then 4071, then 40.71, and -75.0061 gives -75.01. A negative
	   * precision is rejected.
	   */
	  private double round(double roundMe, double precision)
	  {
		   if (precision < 0) throw new IllegalArgumentException();

		   double factor = Math.pow(10, precision);
		   long result = Math.round(roundMe * factor);
		   return (double)result / factor;
	  }

      private double roundTwoDecimals(double d) {
      	return(round(d, 2));
      }

	  /**
	   * Takes the first location in the city-find reply as the city, with its id prefix stripped,
	   * and its city and admin-area names. It then asks a reverse-geocoding service for better
	   * names and stores one location row. A failed or odd geocoding reply is ignored, and the
	   * city-list names are kept.
	   */
	  private String parseAndStoreLocationData(ByteArrayInputStream xmlData, CityFindData loc) throws Exception
	  {
		  boolean bLocCity = (loc.getIsSaved() == false);
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  // don't resolve external entities from the downloaded XML
		  try
		  {
			  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  }
		  catch (ParserConfigurationException pce)
		  {
		  }
		  WeatherForecatsDataHelper dbHelper = ((WeatherForecatsApplication)getApplication()).getDataHelper();
		  DocumentBuilder builder = factory.newDocumentBuilder();
		  Document dom = builder.parse(xmlData);

		  XPathFactory xpf = XPathFactory.newInstance();

		  XPath xpath = xpf.newXPath();
		  String cityId = stripLocationPrefix(xpath.evaluate("//citylist/location[1]/@location", dom));
		  String city = xpath.evaluate("//citylist/location[1]/@city", dom);
		  String adminArea = xpath.evaluate("//citylist/location[1]/@adminArea", dom);

		  String geoLocStr;
		  JSONObject jsonObj;
		  JSONArray locations;
		  try
		  {
			  HttpClient client = new HttpClient();
			  // A JSONP request: the reply wraps the JSON in a callback call, which is why the
			  // body is trimmed below.
			  URL geoCodeUrl = new URL("http://www.mapquestapi.com/geocoding/v1/reverse?&callback=renderReverse" +
					                   "&key=YOUR_MAPQUEST_KEY" +
				             	       "&location=" + loc.getLocation().getLatitude() + "," + loc.getLocation().getLongitude());
			  Response response = client.get(geoCodeUrl, null);
			  if (response != null && (response.status / 100) == 2)
			  {
				  geoLocStr = new String(response.body, "UTF-8");
				  // Keeps everything from the first "{" through the last "}", so
				  // renderReverse({...}) becomes {...}; a reply without braces throws and is
				  // ignored.
				  geoLocStr = geoLocStr.substring(geoLocStr.indexOf("{", 0), geoLocStr.lastIndexOf("}") + 1);
				  jsonObj = new JSONObject(geoLocStr);
				  locations = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("locations");
				  if (locations.length() != 0)
				  {
					  JSONObject geoLoc = locations.getJSONObject(0);
					  // Both fields are read before either is used, so if either is missing
					  // getString throws and neither name is replaced; an empty value also keeps
					  // the city-list name.
					  String geoAdmin = geoLoc.getString("adminArea4");
					  String geoCit = geoLoc.getString("adminArea5");
					   if (geoCit.isEmpty() == false)
						 city = geoCit;

					   if (geoAdmin.isEmpty() == false)
						 adminArea = geoAdmin;
				  }
			  }
		  }
		  catch (Exception e)
		  {
		  }

		  ContentValues locValues = new ContentValues();
		  locValues.put("city_id", cityId);
		  locValues.put("city_name", city);
		  locValues.put("admin_area", adminArea);
		  locValues.put("last_modified",
		                WeatherForecatsDataHelper.dateToString(new Date(System.currentTimeMillis())));
		  locValues.put("is_saved", (bLocCity == true) ? 0 : 1);
		  locValues.put("country_name", xpath.evaluate("//citylist/location[1]/@country", dom));
		  
		  // Same lock as the weather writer; the clear and insert run together so readers never
		  // see the current-location row missing between them.
		  synchronized (dbHelper)
		  {
			  if (bLocCity == true)
			  dbHelper.clearUnsavedLocationData();

			  dbHelper.insertIntoLocations(locValues);
			  dbHelper.cacheLocationData();
		  }
		  
		  return(cityId);
	  }
	  
	  /**
	   * Rounds the coordinates to two decimals (roughly 1 km) before querying, so nearby fixes
	   * send the same request. A transport failure or non-2xx status throws, so CityFindTask skips
	   * saving the new coordinates; parse errors propagate the same way.
	   */
	  private String getCityId(CityFindData loc) throws Exception
	  {
		  String cityId = EMPTY_VALUE;
		  String errorMsg = null;
          String latitude = String.valueOf(roundTwoDecimals(loc.getLocation().getLatitude()));
		  String longitude = String.valueOf(roundTwoDecimals(loc.getLocation().getLongitude()));
		  String query = "?latitude=" + latitude + "&longitude=" + longitude;
		  URL cityFindUrl = new URL(_cityFindUrl + query);

		  HttpClient client = new HttpClient();
		  Response response = client.get(cityFindUrl, null);
		  if (response == null)
			errorMsg = client.errorMessage();
		  else if( (response.status / 100) != 2 )
			errorMsg = "HTTP status not successful:" + response.status;
		  else
		  {
			cityId = parseAndStoreLocationData(new ByteArrayInputStream(response.body), loc);
		  }

		  if (errorMsg != null)
			throw new Exception(errorMsg);
			
		  return(cityId);
	  }

	  private final static String _geocodeUrl = "http://www.mapquestapi.com/geocoding/v1/reverse?&callback=renderReverse" +
			                                    "&key=YOUR_MAPQUEST_KEY" +
                                                "&location=";

	  /**
	   * Base address of the city-find request; getCityId appends the latitude and longitude query.
	   */
	  private final static String _cityFindUrl = "http://alotdotcomandroid.accu-weather.com/widget/alotdotcomandroid/city-find.asp";
  }

  /**
   * Returning null means the service can only be started, not bound.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return(null);
  }

  /**
   * Returns the text after the first colon when the colon is not the first character. Example:
   * "cityId:12345" gives "12345", while "12345" and ":abc" come back unchanged.
   */
  private static String stripLocationPrefix(String location)
  {
    String fixLoc = location;
    int colonLoc = location.indexOf(":");
    if (colonLoc > 0)
      fixLoc = location.substring(colonLoc + 1);

    return(fixLoc);
  }

  private boolean isEmptyValue(String value)
  {
	  return(value.equalsIgnoreCase(EMPTY_VALUE));
  }

  /**
   * Starts a lookup only when none is running and reports whether it did; getCityAndWeather
   * ignores the result, so a start during a lookup relies on that lookup's broadcast.
   */
  private boolean getCityData(Location location)
  {
     boolean started = false;

     if (isCityDataTaskFinished())
     {
         _localCityFind = new CityFindTask();
         _localCityFind.execute(new CityFindData(location, false));
         started = true;
     }
     return(started);
  }

  /**
   * True when there is no previous check or it is older than 30 minutes. With now at 12:00, a
   * check at 11:40 is not before 11:30 and gives false, while 11:20 gives true.
   */
  private boolean hasCheckIntervalElapsed(Date lastChecked)
  {
    boolean bRetVal = true;

    if (lastChecked != null)
    {
       Date allowableDate = new Date(System.currentTimeMillis() - WEATHER_MIN_INTERVAL);
       if (lastChecked.before(allowableDate) == false)
        bRetVal = false;
    }

    return(bRetVal);
  }

  /**
   * The broadcast carries the stripped id, the send time in milliseconds, success and whether new
   * data was stored, while the widget update gets the id as passed. stopSelf without a start id
   * ends the service even if later starts were delivered.
   */
  private void broadcastWeatherData(String cityId, boolean bSuccess, boolean bChanged)
  {
	 Intent intent = new Intent(WEATHER_DATA_INTENT_FILTER);
	 String fixId = stripLocationPrefix(cityId);
	 intent.putExtra(PREFS_CITY_ID, fixId);
	 intent.putExtra(PREFS_LAST_WEATHER, System.currentTimeMillis());
	 intent.putExtra(PREFS_SUCCESS, bSuccess);
	 intent.putExtra(PREFS_DID_UPDATE, bChanged);

	 sendBroadcast(intent);
     updateWidgetUI(cityId);
     if (isWeatherDataTaskFinished() && isCityDataTaskFinished())
       stopSelf();
  }

  private void updateWidgetUI(String cityId)
  {
    ((WeatherForecatsApplication)getApplication()).updateWidgetUI(cityId);
  }

  private boolean evalStatus(AsyncTask.Status status)
  {
      boolean bDone = (status == AsyncTask.Status.FINISHED);
      return(bDone);
  }

  /**
   * A task counts as finished if it was never created, has run onPostExecute (flag) or reports
   * FINISHED; the flag covers the moment inside onPostExecute when the status still says RUNNING.
   */
  private boolean isWeatherDataTaskFinished()
  {
      return( (_localWeatherData == null) ||
              (_localWeatherData.isThreadDone() == true) ||
              (evalStatus(_localWeatherData.getStatus())) );
  }

  private boolean isCityDataTaskFinished()
  {
      return( (_localCityFind == null) ||
              (_localCityFind.isThreadDone() == true) ||
              (evalStatus(_localCityFind.getStatus())) );
  }

  /**
   * A missing current fix makes any new one better, and a missing new fix is never better.
   * Otherwise time decides first: more than two minutes newer wins and more than two minutes older
   * loses. Within that window a more accurate fix wins, or a newer one that is no less accurate,
   * or a newer one from the same provider within 200 m of worse accuracy.
   */
  private boolean isBetterLocation(Location location,
          						   Location currentBestLocation)
  {
	  boolean isBetter = false;
	  if (currentBestLocation == null)
	  {
		  isBetter = true;
	  }
	  else if (location == null)
	  {
		  isBetter = false;
	  }
	  else
	  {
		  // Check whether the new location fix is newer or older
		  long timeDelta =
				   location.getTime() - currentBestLocation.getTime();
	  	  boolean isSignificantlyNewer =
				   timeDelta > TWO_MINUTES;
		  boolean isSignificantlyOlder =
				   timeDelta < -TWO_MINUTES;
		  boolean isNewer = timeDelta > 0;

		  // If it's been more than two minutes since the current location, use the new
		  // location because the user has likely moved
		  if (isSignificantlyNewer)
		  {
		  	  isBetter = true;
		  }
		  // If the new location is more than two minutes older, it must be worse
		  else if (isSignificantlyOlder)
		  {
		  	  isBetter = false;
		  }
          else
          {
			  // Check whether the new location fix is more or less accurate
			  int accuracyDelta =
					 (int) (location.getAccuracy() -
							currentBestLocation.getAccuracy());
			  boolean isLessAccurate =
					 accuracyDelta > 0;
			  boolean isMoreAccurate =
					 accuracyDelta < 0;
			  boolean isSignificantlyLessAccurate =
					 accuracyDelta > 200;

			  // Check if the old and new location are from the same provider
			  boolean isFromSameProvider =
					 isSameProvider(location.getProvider(),
									currentBestLocation.getProvider());
		
			  // Determine location quality using a combination of timeliness and accuracy
			  if (isMoreAccurate)
			  {
				  isBetter = true;
			  }
			  else if (isNewer &&
					   (isLessAccurate == false))
			  {
				  isBetter = true;
			  }
			  else if (isNewer &&
					   (isSignificantlyLessAccurate == false) &&
					   isFromSameProvider)
			  {
				  isBetter = true;
			  }
          }
	    }

	    return(isBetter);
  }

  private boolean isSameProvider(String provider1, String provider2)
  {
	    // Null-safe equality: two null providers count as the same.
	    return((provider1 == null) ? (provider2 == null) : provider1.equals(provider2));
  }

  /**
   * Starts from the last GPS fix and switches to the network fix only when isBetterLocation
   * prefers it; the result is null when neither provider has a fix.
   */
  private Location getLastBestLocation()
  {
	  Location gpsLocation = _location.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      Location netLocation = _location.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      if (isBetterLocation(netLocation, gpsLocation))
        gpsLocation = netLocation;
    
      return(gpsLocation);
  }

  /**
   * A null location ends the run with a failure broadcast instead of a lookup.
   */
  private void getCityAndWeather(Location location)
  {
    if (location != null)
       getCityData(location);
    else
  	   broadcastWeatherData(EMPTY_VALUE, false, false);
  }
	
  /**
   * Falls back to the last-known fix, or broadcasts failure when there is none; callers ignore the
   * returned location.
   */
  private Location useLastBestLocation()
  {
	  Location lastLoc = getLastBestLocation();
	  if (lastLoc == null)
       broadcastWeatherData(EMPTY_VALUE, false, false);
	  else
       getCityAndWeather(lastLoc);
	  
      return(lastLoc);
  }
  
  /**
   * Order matters: without a network the run ends at once with a failure broadcast, and the
   * database step must finish before any location or weather work touches the helper.
   */
  private void doServiceStart(Intent intent)
  {
    if (isNetworkAvailable() == false)
       broadcastWeatherData(EMPTY_VALUE, false, false);
    else if (_prefs.getBoolean(PREFS_COPIED_DB, false) == false)
    {
    	_initTask = new InitDBTask();
    	_initTask.execute(intent);
    }
    else
       finishServiceStart(intent);
  }
	  
  private boolean isNetworkAvailable()
  {
    ConnectivityManager connectivityManager =
       (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	  
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    boolean bAvail = ((activeNetworkInfo != null) && (activeNetworkInfo.isConnectedOrConnecting()));
    return(bAvail);
  }
	  
  /**
   * A fresh network fix is requested only when the location isn't marked static, no request is
   * pending, and the last fix is missing, older than 10 minutes or a refresh is forced. Example: a
   * 4-minute-old fix without force goes straight to the last-known path. Any exception from these
   * calls turns into a failure broadcast.
   */
  private void finishServiceStart(Intent intent)
  {
    try
    {
	  if (intent != null)
	    _forceWeatherRefresh = intent.getBooleanExtra(FORCE_WEATHER_REFRESH, false);

	  Location lastLoc = getLastBestLocation();
	  if ((_prefs.getBoolean(PREFS_IS_STATIC_LOC, false) == false) &&
		  (_checkingLocation == false) &&
		   ((lastLoc == null) || ((System.currentTimeMillis() - lastLoc.getTime()) > LOCATION_MIN_INTERVAL) ||
		     (_forceWeatherRefresh == true)))
	  {
		// Set before requesting, so a second start before the answer uses the last-known fix
		// instead of asking again.
		_checkingLocation = true;
	    // Stored in the field so onDestroy can cancel it; the null looper delivers callbacks on
	    // the calling thread's looper.
	    _location.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, _locationListener = new LocationListener()
		{
		   // Ensures one request leads to at most one lookup, since a fix and provider status
		   // callbacks can both arrive.
		   private boolean _bSent = false;

		   @Override
		   public void onLocationChanged(Location location)
		   {
	         _checkingLocation = false;
		     // Whichever of the new fix and the last-known fix isBetterLocation prefers is looked
		     // up.
		     Location lastLocation = getLastBestLocation();
		     if (isBetterLocation(location, lastLocation))
		     {
		       if (_bSent == false)
		         getCityAndWeather(location);
		     }
		     else if (_bSent == false)
		       getCityAndWeather(lastLocation);

		     _bSent = true;
		   }

		   @Override
		   public void onProviderDisabled(String provider)
		   {
		     _checkingLocation = false;
		     if (_bSent == false)
		     {
		       useLastBestLocation();
		       _bSent = true;
		     }
		   }

		   @Override
		   public void onProviderEnabled(String provider)
		   {
		   }

		   @Override
		   public void onStatusChanged(String provider, int status, Bundle extras)
		   {
		     // Only outage statuses fall back to the last-known fix; AVAILABLE changes are ignored
		     // while waiting for the fix.
		     if ((status == LocationProvider.OUT_OF_SERVICE) ||
		         (status == LocationProvider.TEMPORARILY_UNAVAILABLE))
		     {
		       _checkingLocation = false;
		       if (_bSent == false)
		       {
		         useLastBestLocation();
		         _bSent = true;
		       }
		     }
		   }
		   
		}	, null);
	  }
	  else
	  {
		useLastBestLocation();
	  }
    }
    catch (Exception e)
    {
      broadcastWeatherData(EMPTY_VALUE, false, false);
    }
  }
  
  /**
   * Feeds the PREFS_COPIED_DB key, so changing it makes the next start run InitDBTask again.
   */
  public static final int CATABASE_VERSION = 2;
}
