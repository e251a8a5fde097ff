/*
 * Runs weather and city-search requests for the widget on a worker thread, one thread per start,
 * and reports each outcome by broadcast. A weather request reads the location mode from the
 * "PREF_WEATHER" preferences. It then fetches by a stored location id, or by the first fix from
 * the network or GPS provider; that fix arrives on a looper the worker thread runs, with a
 * one-second timer that gives up after about ten minutes. The first parsed message is written into
 * row _id=1 of the weather table. A city search fills the cityfind table, retrying with each
 * language id in turn while the result is empty. The location manager, listener, handler, tick
 * count and fix flag are instance fields shared by every request's thread.
 */
package com.teltario.weather;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;

import com.teltario.weather.accuWeather.BaseFeedParser;
import com.teltario.weather.accuWeather.CityFeedParser;
import com.teltario.weather.accuWeather.Message;
import com.teltario.weather.accuWeather.MessageCityFind;

import java.util.List;

/**
 * Started once per request with a QUERYTYPE extra; the work runs on its own thread and reports
 * back only through "com.teltario.weather.weatherIntentAction" broadcasts whose CONTENT code is 2
 * (weather stored), 3 (refresh failed), 6 (city list stored), 7 (city find failed) or 11 (no
 * location provider).
 */
public class WeatherService extends Service {

	/**
	 * Set on each worker thread in _getWeatherUpdate before any branch runs; the provider checks,
	 * the timer and the listener all read it.
	 */
	LocationManager mLocationManager= null;
	/**
	 * Holds at most one registration; every path that registers, times out or gets a fix removes
	 * the previous one first.
	 */
	LocationListener locationListener= null;
	boolean bIsGPSEnabled=false;
	boolean bIsWiFiEnabled=false;
	/**
	 * Set by the listener on the first fix so the timer stops rescheduling itself; reset on each
	 * start.
	 */
	boolean flagGetPositionDone=false;
	
	
	/**
	 * Reset to 0 per city search and advanced by doCityParser each time a language returns no
	 * cities.
	 */
	int cityQueryByLocale=0;		//index into P.WEATHER_CITY_LANGID
	
	/**
	 * Number of one-second timer ticks since the last start, compared against the 600-tick limit.
	 */
	int counts = 0;
	/**
	 * Bound to the worker thread's looper in checkPreferences, so the timer's reposts run on that
	 * same thread.
	 */
	Handler handler;

	@Override
	public void onStart(Intent intent, int startId) {
		// Handed to this start's own worker thread, which reads the extras from it.
		serviceIntent = intent;
		super.onStart(intent, startId);
		// Restarts the timeout count so the 600-tick limit is measured from this start.
		counts = 0;
		flagGetPositionDone = false;
		_startService();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;	//no support binding
	}
	
	/**
	 * Loaded in _getWeatherUpdate; the listener and doParser read the unit from it later, so it
	 * must be set first.
	 */
	SharedPreferences pref = null;
	/**
	 * The latest start intent; _startService copies it to a local before the thread runs.
	 */
	Intent serviceIntent = null;

	/**
	 * use a Thread for non-blocking to UI;
	 */
	private void _startService() {
		// A final local keeps this thread's request fixed even if a later onStart overwrites
		// serviceIntent.
		final Intent request = serviceIntent;
		Thread t = new Thread() {
			public void run() {
				_getWeatherUpdate(request);
			}
		};
		t.start();
	}

	/**
	 * to refresh weatherInfor
	 */
	private void _getWeatherUpdate(Intent serviceIntent) {
		Log.i("[WeatherService]","_getWeatherUpdate");
		mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		pref = getSharedPreferences("PREF_WEATHER", Context.MODE_PRIVATE);
		
		// The QUERYTYPE extra is expected to be set; any value other than the two handled below
		// ends the thread without a broadcast.
		String extraValue = serviceIntent.getStringExtra("QUERYTYPE");
		if(extraValue.equalsIgnoreCase("QUERYWEATHER"))
			checkPreferences();
		else if(extraValue.equalsIgnoreCase("CITYFIND")){
			cityQueryByLocale=0;	//clean first
			// The text to search comes from a second extra, named CITYFIND.
			extraValue = serviceIntent.getStringExtra("CITYFIND");
			loadFeed_cityfind(extraValue);
		}
	}

	/** 
	 * read the location mode and the unit choice from Preferences;
	 * 0: current location, 1: manually chosen location;
	 */
	private void checkPreferences() {
		String unitStr = pref.getString("UnitSpinner", "");
		// Default -1 means no mode was ever saved; it falls to the default case and broadcasts 3.
		int radioChoice = pref.getInt("Radiochoice", -1);
		
		Log.i("[WeatherService]","checkPreferences unitStr="+unitStr+", radioChoice="+Integer.toString(radioChoice));
		
		switch ( radioChoice ) {
		case 0:	
			try {
				bIsWiFiEnabled = isWiFiEnabled();			//Location via WiFi is prior
				bIsGPSEnabled = isGPSEnabled();
				// With SHOWTOAST false the widget skips its failure toast, and the following code
				// 11 shows the no-provider toast instead.
				if( bIsWiFiEnabled==false && bIsGPSEnabled==false ){	//no GPS, no WiFi
					if(locationListener!=null && mLocationManager!=null){
						mLocationManager.removeUpdates(locationListener);
						locationListener=null;
					}
					
					Intent intent = new Intent("com.teltario.weather.weatherIntentAction");
					intent.putExtra("CONTENT", 3);
					intent.putExtra("SHOWTOAST", false);	//don't show toast
					sendBroadcast(intent);	//to widgetProvider
					
					Intent intentNoProvider = new Intent("com.teltario.weather.weatherIntentAction");
					intentNoProvider.putExtra("CONTENT", 11);
					sendBroadcast(intentNoProvider);	//to widgetProvider
				}				
				else {		//has provider
					// Each request runs on a fresh thread, so prepare is called once per thread;
					// updates requested without an explicit looper, and the handler, then deliver
					// on this thread.
					Looper.prepare();	//for Timer
					handler = new Handler(Looper.myLooper());
					// The first timer tick comes one second after the location request is made.
					handler.postDelayed(timer, 1000L);  // 1 second
									
					if(locationListener!=null && mLocationManager!=null){
						mLocationManager.removeUpdates(locationListener);
						locationListener=null;
					}
					locationListener = new MyLocationListener();
					// The network provider is used when enabled, GPS only otherwise; zero time and
					// distance ask for every update, and the listener unregisters after the first.
					if(bIsWiFiEnabled){									
						Log.i("[WeatherService1]", "Auto update current location:LocationManager.NETWORK_PROVIDER");
						if(locationListener!=null && mLocationManager!=null)
							mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);	//timer to remove updates
					}
					else if(bIsGPSEnabled){								//GPS
						Log.i("[WeatherService1]", "Auto update current location:LocationManager.GPS_PROVIDER");						
						if(locationListener!=null && mLocationManager!=null)
							mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
					}
					
					// Blocks this thread until the looper quits: once the first fix is handled, or
					// at the timeout.
					Looper.loop();
				}
			} catch ( Exception e ) {
				// Any exception here broadcasts 3 without SHOWTOAST, so the widget does show its
				// failure toast.
				Log.i("[WeatherService]","Auto update current location:Exception");
				e.printStackTrace();
				broadcastIntentAction(3);						
			}
			break;
		case 1:																				
			//user input location.
			Log.i("[WeatherService]", "Manual search location");
			// The id saved for a manually chosen place, empty if none was saved.
			String strLocationId = pref.getString("Manual_location", "");
			loadFeed(strLocationId, unitStr);	
			break;
		default:
			broadcastIntentAction(3);
			break;
		}
	}

	/**
	 * timer to removeUpdates
	 */
	private Runnable timer = new Runnable() {
		@Override
		public void run() {
			counts++;
			// Once a fix has arrived the timer returns without reposting and simply stops.
			if (!flagGetPositionDone)
		    {
			    // At one tick per second, 60*10 = 600 ticks is about ten minutes; the 601st tick
			    // gives up.
			    if (counts > 60*10)
			    {
			    	// Failure is only broadcast while a listener is still registered.
			    	if(locationListener!=null && mLocationManager!=null){
				    	Intent intent = new Intent("com.teltario.weather.weatherIntentAction");
					    intent.putExtra("CONTENT", 3);	//location failed
					    sendBroadcast(intent);
				    	
				    	mLocationManager.removeUpdates(locationListener);
						locationListener = null;	
			    	}
			    	// Quitting ends Looper.loop in checkPreferences, which lets the worker thread
			    	// finish.
			    	Looper.myLooper().quit();
			    }
			    else	{
					handler.postDelayed(this, 1000L);  // 1 second
			    }
			}
		}
	};
	
	/** 
	 * callback for get current location;
	 */
	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			if(loc!=null)
			{
				// Set before the feed is loaded so any timer tick still queued stops rescheduling.
				flagGetPositionDone=true;
				double geoLatitude=loc.getLatitude();
				double geoLongitude=loc.getLongitude();

				mLocationManager.removeUpdates(locationListener);	//use only one time;
				
				Log.i("[WeatherService]", "MyLocationListener geoLatitude="+Double.toString(geoLatitude)+", geoLongitude="+Double.toString(geoLongitude));
				String unitStr = pref.getString("UnitSpinner", "");
				// Parsing and the database write run synchronously on this looper thread, so
				// quitting after it leaves the request complete.
				loadFeed(geoLatitude, geoLongitude, unitStr);
				Looper.myLooper().quit();
			
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * load weather feed using latitude / longitude;
	 * @param latitude
	 * @param longitude
	 * @param unitStr
	 */
	private void loadFeed(double latitude, double longitude, String unitStr) {
		BaseFeedParser parser = new BaseFeedParser(latitude, longitude, unitStr);
		doParser(parser);
	}

	/**
	 * load weather feed using location id;
	 * @param strLocationId
	 * @param unitStr
	 */
	private void loadFeed(String strLocationId, String unitStr) {
		BaseFeedParser parser = new BaseFeedParser(strLocationId, unitStr);
		doParser(parser);
	}
	
	/**
	 * load city find , return all possible cities;
	 * @param city
	 */
	private void loadFeed_cityfind(String city) {
		// The first attempt uses language index 0; doCityParser raises the index for each retry.
		CityFeedParser parser = new CityFeedParser(city, P.WEATHER_CITY_LANGID[cityQueryByLocale]);
		doCityParser(parser, city);
	}	
	
	/**
	 * Parses one city search, then either retries with the next language or replaces the cityfind
	 * table with the results.
	 */
	private void doCityParser(CityFeedParser parser, String city) {
		try {
			List<MessageCityFind> messages = parser.parse();
			if(messages==null)
			{
				Log.i("[WeatherService]","List<MessageCityFind> messages is null");
				broadcastIntentAction(7);
			}				
			else {																//sucess
				//update DB
				Uri CONTENT_URI = Uri.parse("content://com.teltario.weather.provider/cityfind");
				// One ContentValues is reused; each put overwrites the same four keys, so every
				// insert carries only the current city.
				ContentValues contentValue = new ContentValues();
				ContentResolver content = getContentResolver();

				// Clearing happens before the retry check, so each attempt starts from an empty
				// table.
				content.delete(CONTENT_URI, "", null);	//clear the list before find city
				
				Log.i("[WeatherService]", "messages.size() = "+messages.size());

				//if no msg get, re-search by other language
				if ( messages.size() == 0 ) {
					// Example: with three language ids, an empty result at index 0 tries 1, then
					// 2; at 3 the loop below inserts nothing and code 6 is sent for an empty list.
					cityQueryByLocale++;
					if ( cityQueryByLocale < P.WEATHER_CITY_LANGID.length ) {
						loadFeed_cityfind(city);
						return;
					}
				}
				
				for (int i = 0; i < messages.size(); i++) {
					contentValue.put("city", messages.get(i).getCity());
					contentValue.put("country", messages.get(i).getCountry());
					contentValue.put("adminArea", messages.get(i).getAdminArea());
					contentValue.put("location", messages.get(i).getLocation());
					content.insert(CONTENT_URI, contentValue);
				}
				
				broadcastIntentAction(6);
			}
		} catch (Throwable t) {
			Log.e("[WeatherService]", t.getMessage(), t);
			broadcastIntentAction(7);
		}
	}
	
	
    /**
     * Only the first message is used; an empty list throws on get(0), which the catch below
     * reports as 3.
     */
    private void doParser(BaseFeedParser parser) {
        try {
        	List<Message> messages = parser.parse();

        	if(messages==null)
        	{
        		Log.i("[WeatherService]","List<Message> messages is null");
        		broadcastIntentAction(3);
        	}
        	else {
        		Log.i("[WeatherService]", "WeatherService [cityname]" + messages.get(0).getCity());
        		Log.i("[WeatherService]", "WeatherService [weathertext]" + messages.get(0).getWeathertext());
        		Log.i("[WeatherService]", "WeatherService [temperature]" + messages.get(0).getTemperature());
        		Log.i("[WeatherService]", "WeatherService [weathericon]" + messages.get(0).getWeathericon());
        		Log.i("[WeatherService]", "WeatherService [tempunits]" + messages.get(0).getUnits_temp());
        		
        		Log.i("[WeatherService]", "WeatherService [speedunits]" + messages.get(0).getUnits_speed());    		        		
        		
                //update DB
                Uri CONTENT_URI = Uri.parse("content://com.teltario.weather.provider/weather/1");
                ContentValues contentValue = new ContentValues();
                contentValue.put("cityname", messages.get(0).getCity());
                contentValue.put("weathertext", messages.get(0).getWeathertext());
                contentValue.put("temperature", messages.get(0).getTemperature());
                
                contentValue.put("realfeel", messages.get(0).getRealfeel());
                contentValue.put("windspeed", messages.get(0).getWindspeed());
                
				String strWinddirection = messages.get(0).getWinddirection();

				// Strings of digits and dots, such as "180", are mapped to a direction name; a
				// textual direction is stored unchanged.
				if(isNumeric(strWinddirection))
					strWinddirection = transformWindDirection(strWinddirection);	//numeric direction into a localized name;
				
                contentValue.put("winddirection", strWinddirection);
                        
                
                contentValue.put("humidity", messages.get(0).getHumidity());                
                contentValue.put("weathericon", messages.get(0).getWeathericon());
                contentValue.put("url", messages.get(0).getUrl());                
                contentValue.put("tempunits", pref.getString("UnitSpinner", ""));	//change all units to what the user set, to avoid the weatherData is c while the word(before temperature) is f;
                contentValue.put("speedunits", messages.get(0).getUnits_speed());                
                // Stored in the 12-hour text form built by getCurrentTime.
                contentValue.put("lastupdate", getCurrentTime());

                getContentResolver().update(CONTENT_URI, contentValue,
                        "_id=1", null);	//only one item needed in the content provider;
                
                // Code 2 makes the widget send itself an update and redraw from this row.
                broadcastIntentAction(2);
        	}
        } catch (Throwable t) {
        	Log.e("[WeatherService]", t.getMessage(), t);
        	broadcastIntentAction(3);
        }
    }


	/**
	 * Adds no SHOWTOAST extra, so a code 3 sent here makes the widget show its failure toast.
	 */
	private void broadcastIntentAction(int msgNo)
	{
		//notify widgetProvider
		Intent broadcastintent = (new Intent()).setAction("com.teltario.weather.weatherIntentAction").putExtra("CONTENT", msgNo);
		sendBroadcast(broadcastintent);
	}
    
	/** 
	 * check current GPS status
	 * @return boolean;
	 */
	public boolean isGPSEnabled() {
		// Needs mLocationManager to have been fetched in _getWeatherUpdate.
		if ( mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) )
			return true;
		return false;
	}
	
	/** 
	 * check current WiFi status
	 * @return boolean;
	 */
	public boolean isWiFiEnabled() {
		if ( mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
			return true;
		return false;
	}
	
	
    /**
     * Builds a 12-hour timestamp from the %H hour: 13:05:09 becomes the date, then "PM 1:05:09";
     * hour 12 gives "PM 0" and hour 00 gives "AM 0".
     */
    private String getCurrentTime() {
    	int hour=0;
    	String strAMPM="";
		Time mTime = new Time();
		mTime.setToNow();

		hour=Integer.parseInt(mTime.format("%H"));
		if(hour>=12)
        {
        	hour=hour-12;
        	strAMPM="PM";
        }
        else {
        	strAMPM="AM";
        }

    	String textTime = mTime.format("%Y/%m/%d ")+strAMPM + " " + Integer.toString(hour) + mTime.format(":%M:%S");
		return textTime;
	}

    /**
     * Scans from the last character; any character that is neither a digit nor '.' fails, and a
     * string with none, such as an empty one, passes.
     */
    private static boolean isNumeric(String str)  
    {  
    int i=str.length();
    	while (--i >= 0)
      	{  
        	if (!Character.isDigit(str.charAt(i))  && str.charAt(i)!='.')  
        	{  
        		return false;
            }
        }
    
        return true;  
        } 
    
    private String transformWindDirection(String strWinddirection)
    {
    	// Matching is exact text ignoring case, not numeric, so "180" and "180.0" are different
    	// keys; the two P arrays are read by the same index.
    	for(int i=0;i<P.WEATHER_DIRECTION_DOUBLE.length;i++)
    	{
    		if(strWinddirection.equalsIgnoreCase(P.WEATHER_DIRECTION_DOUBLE[i]))
    			return getResources().getString(P.WEATHER_DIRECTION_RESOURCE[i]);
    	}
    	return getResources().getString(P.WEATHER_DIRECTION_RESOURCE[0]);	//no match
    }
}
