/*
 * Draws the stored weather row onto every widget of this provider and reacts to the service's
 * broadcasts. onUpdate first records the device language; when it differs from the stored one, it
 * broadcasts code 1 with CHECKNETWORK false. It then rebuilds each widget's views, with a click
 * that opens WeatherFragmentSettings, and fills them via setwidgetinfor. On code 2 onReceive sends
 * this provider an ACTION_APPWIDGET_UPDATE, which routes back through onUpdate to read the new
 * row. Codes 3 and 11 only show toasts.
 */
package com.teltario.weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Locale;

// need to keep this class and a receiver in the manifest;
public class WeatherWidgetProvider extends AppWidgetProvider {
	/**
	 * The same single row that WeatherService.doParser updates.
	 */
	static final Uri CONTENT_URI = Uri.parse("content://com.teltario.weather.provider/weather/1");

	/**
	 * Each position here is the target of a value in INDEX, so reordering this array changes which
	 * picture every icon number shows.
	 */
	static final int[] PICTURE = {R.drawable.asus_ep_weather_cloudy,			//[0]:cloudy
		  R.drawable.asus_ep_weather_dreary,			//[1]:dreary
		  R.drawable.asus_ep_weather_flurries,			//[2]:flurries
		  R.drawable.asus_ep_weather_fog,				//[3]:fog
		  R.drawable.asus_ep_weather_freezingrain,		//[4]:freezingrain
		  R.drawable.asus_ep_weather_hazysunshine,		//[5]:hazysunshine
		  R.drawable.asus_ep_weather_ice,				//[6]:ice
		  R.drawable.asus_ep_weather_intermittentclouds,//[7]:intermittentclouds
		  R.drawable.asus_ep_weather_mostlycloudy,	//[8]:mostlycloudy
		  R.drawable.asus_ep_weather_mostlycloudywithflurries,	//[9]:mostlycloudywithflurries
		  R.drawable.asus_ep_weather_mostlycloudywithshowers,		//[10]:mostlycloudywithshowers
		  R.drawable.asus_ep_weather_mostlycloudywithsnow,			//[11]:mostlycloudywithsnow
		  R.drawable.asus_ep_weather_mostlycloudywiththundershowers,		//[12]:mostlycloudywiththundershowers
		  R.drawable.asus_ep_weather_mostlysunny,		//[13]:mostlysunny
		  R.drawable.asus_ep_weather_partlysunny,		//[14]:partlysunny
		  R.drawable.asus_ep_weather_partlysunnywithflurries,//[15]:partlysunnywithflurries
		  R.drawable.asus_ep_weather_partlysunnywithshowers,//[16]:partlysunnywithshowers
		  R.drawable.asus_ep_weather_partlysunnywiththundershowers,//[17]:partlysunnywiththundershowers
		  R.drawable.asus_ep_weather_rain,	//[18]:rain
		  R.drawable.asus_ep_weather_rainandsnowmixed,	//[19]:rainandsnowmixed
		  R.drawable.asus_ep_weather_shower, //[20]:shower
		  R.drawable.asus_ep_weather_sleet,	//[21]:sleet
		  R.drawable.asus_ep_weather_snow,	//[22]:snow
		  R.drawable.asus_ep_weather_sunny,	//[23]:sunny
		  R.drawable.asus_ep_weather_thunderstorm,	//[24]:thunderstorm
		  R.drawable.asus_ep_weather_windy,	//[25]:windy
	};
	
	// weather icon number - 1 -> index into PICTURE
	static final int[] INDEX = { 23,13,14,7,5,8,
		0,1,0,0,3,20,
		10,16,24,12,17,18,
		2,9,15,22,11,6,
		21,4,0,0,19,23 ,
		6,25,23,13,8,7,
		5,8,10,10,12,12,
		9,11
		};

	/**
	 * Runs for the system's periodic updates and for the update this class sends itself on code 2.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Locale defaultLocale = Locale.getDefault();
		String strLocaleLanguage = defaultLocale.getLanguage();
		SharedPreferences pref = context.getSharedPreferences("PREF_WEATHER", Context.MODE_PRIVATE);	//like weatherFragment;
		SharedPreferences.Editor preEdt;
		// An empty value means no language was ever recorded.
		String lang = pref.getString("language", "");	//languageChanged

		preEdt = pref.edit();
		
		// The first run only records the language, without asking for a refresh.
		if(!lang.equals(""))	//language already stored
		{
			if(!strLocaleLanguage.equals(lang)) //language changed
			{
				preEdt.putString("language", strLocaleLanguage);
				preEdt.commit();
				
				//notify weatherService refresh
				Intent intentUpdate = new Intent("com.teltario.weather.weatherIntentAction");
				// Code 1 has no case in this class's onReceive switch, so it is meant for another
				// receiver of the action.
				intentUpdate.putExtra("CONTENT", 1);
				intentUpdate.putExtra("CHECKNETWORK", false);
		        context.sendBroadcast(intentUpdate);
			}
		}
		else
		{
			preEdt.putString("language", strLocaleLanguage);
			preEdt.commit();
		}

		// Widgets are redrawn whether or not the language changed.
		UpdateWidgetInfo(context, appWidgetManager, appWidgetIds);
	};	//end
	
	public void UpdateWidgetInfo(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			
			Intent intent = new Intent(context, WeatherFragmentSettings.class);
			Log.i("[WeatherWidgetProvider]", "onUpdate1");
			// Request code 0 and equal intents give every widget the same PendingIntent, all
			// opening the same settings screen.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);
			views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
			// The views are filled from the provider before updateAppWidget pushes them, so each
			// push carries current data.
			setwidgetinfor(context, appWidgetManager, appWidgetId, views);
			
			appWidgetManager.updateAppWidget(appWidgetId, views);				
		}
	}; //end UpdateWidgetInfo

	
	@Override
	public void onReceive(Context context, Intent intent){
		// The superclass dispatches ACTION_APPWIDGET_UPDATE to onUpdate, which the code 2 case
		// relies on.
		super.onReceive(context, intent);	//this: onUpdate will be notified when weatherData updated;
		
		if (intent.getAction().equals("com.teltario.weather.weatherIntentAction"))
		{
		    int content = intent.getIntExtra("CONTENT", -1);
		    
		    switch(content)
		    {			    	
        	case 2:	//weather data updated
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context, WeatherWidgetProvider.class);	//update just ONE TYPE of widgets;

				int[] appWidgetIds = manager.getAppWidgetIds(thisAppWidget);
				Intent intentSendUpdate = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intentSendUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                // Naming this component limits the update to this provider's widgets.
                intentSendUpdate.setComponent(thisAppWidget);
               
                context.sendBroadcast(intentSendUpdate);	//ACTION_APPWIDGET_UPDATE;
        		break;
        	case 3:	//refresh failed
        		// SHOWTOAST defaults to true; the service sets it false only when neither provider
        		// is enabled.
        		if ( intent.getBooleanExtra("SHOWTOAST", true) == true ) {
            		Toast.makeText(context, R.string.refreshFail, Toast.LENGTH_SHORT).show();
        		}
        		break;
        	case 11:	//no location provider
        		Toast.makeText(context, R.string.no_provider, Toast.LENGTH_SHORT).show();
        		break;
		    }
		}
	}
	
	
	public void setwidgetinfor(Context context, AppWidgetManager appWidgetManager ,
			int appWidgetId,RemoteViews views) {
		//==========================
		// this is a part of code that shows weather info to the widget provider;
		// when data finished, broadcast is sent to update it;
		String tempunits;	//C / F;
		String cityname;
		String weathertext;
		String temperature;
		String icon;
		String humidity;
		String winddirection;
		String windspeed;
		String speedunits;
		String moreinfo = "";
		String tempunit="";

		ContentResolver content = context.getContentResolver();
		// Reads the single weather row; column names must appear in P.WEATHER_QUERY_COLUMNS for
		// the lookups below.
		Cursor weatherCursor = content.query(CONTENT_URI, P.WEATHER_QUERY_COLUMNS, null, null, "_id");

		if(weatherCursor!=null)
		{
			// Values are read from the first returned row; row 1 is expected to exist.
			weatherCursor.moveToFirst();
			tempunits=weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("tempunits")); //unit chosen by the user
			cityname=weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cityname"));
			weathertext=weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("weathertext"));
			temperature=weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("temperature"));
			icon=weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("weathericon"));

			humidity=weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("humidity"));
			winddirection=weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("winddirection"));
			windspeed=weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("windspeed"));
			speedunits=weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("speedunits"));
			
			
			// All columns are copied into locals first, so the cursor is closed before any view
			// work.
			weatherCursor.close();

			// The literal text "null" marks a row with no weather yet; this compares text, not a
			// null reference.
			if(!cityname.equals("null"))
    		{
				int icon_num = Integer.parseInt(icon);
				// Icons run 1 to 44, the length of INDEX; e.g. icon "7" gives INDEX[6] = 0,
				// PICTURE[0] cloudy, and icon "1" gives INDEX[0] = 23, sunny.
				int index = INDEX[icon_num-1];
				views.setViewVisibility(R.id.widget_bgimage, View.VISIBLE);
				views.setImageViewResource(R.id.widget_bgimage, PICTURE[index]);
				
				// A name over 13 characters goes to the long-text view; exactly one of each pair
				// is visible.
				if ( cityname.length() > 13 ) {
					views.setViewVisibility(R.id.widget_location, View.INVISIBLE);
					views.setViewVisibility(R.id.widget_location_long, View.VISIBLE);
					views.setTextViewText(R.id.widget_location_long, cityname);
				}
				else {
					views.setViewVisibility(R.id.widget_location_long, View.INVISIBLE);
					views.setViewVisibility(R.id.widget_location, View.VISIBLE);
					views.setTextViewText(R.id.widget_location, cityname);
				}

				// The same swap for weather text, at over 16 characters.
				if ( weathertext.length() > 16 ) {
					views.setViewVisibility(R.id.widget_state, View.INVISIBLE);
					views.setViewVisibility(R.id.widget_state_long, View.VISIBLE);
					views.setTextViewText(R.id.widget_state_long, weathertext);
				}
				else {
					views.setViewVisibility(R.id.widget_state_long, View.INVISIBLE);
					views.setViewVisibility(R.id.widget_state, View.VISIBLE);
					views.setTextViewText(R.id.widget_state, weathertext);
				}

				// With no stored unit, the description and temperature views keep the layout's own
				// text.
				if(!tempunits.equals(""))
				{
					// Builds e.g. "<humidity label> 70%, <winds label> N 10 km/h" from stored text
					// and string resources.
					moreinfo = context.getResources().getString(R.string.humidity);
					moreinfo=moreinfo.concat(" ");
					moreinfo=moreinfo.concat(humidity);
					moreinfo=moreinfo.concat(", ");
					moreinfo=moreinfo.concat(context.getResources().getString(R.string.winds));
					moreinfo=moreinfo.concat(" ");
					moreinfo=moreinfo.concat(winddirection);
					moreinfo=moreinfo.concat(" ");
					moreinfo=moreinfo.concat(windspeed);
					moreinfo=moreinfo.concat(" ");
					moreinfo=moreinfo.concat(speedunits);												
									
									
					views.setTextViewText(R.id.widget_description, moreinfo);			
														
					// Unit 0 shows the Celsius sign, unit 1 Fahrenheit; any other value leaves the
					// unit text empty.
					if(tempunits.equals(P.PREF_UNITLIST[0]))
					{
						char unit = '\u2103';	//degree Celsius
						tempunit = Character.toString(unit);
					}
					else if(tempunits.equals(P.PREF_UNITLIST[1]))
					{
						char unit = '\u2109';	//degree Fahrenheit
						tempunit = Character.toString(unit);
					}
					else	//check
					{
						Log.i("[WeatherWidgetProvider]", "Temperature unit is wrong");
					}
					views.setTextViewText(R.id.widget_degree, temperature);						//温度;
					views.setTextViewText(R.id.widget_unit, " "+tempunit);						//unit;
					// Hides the no-information image that the else branch below shows.
					views.setViewVisibility(R.id.widget_noinfoimage,View.INVISIBLE);	
				}
			}
			else
			{
				Log.i("[WeatherWidgetProvider]", "No information in the contentprovider");

				
				// The short views are forced visible so the placeholder text shows, and the
				// weather picture is hidden.
				views.setViewVisibility(R.id.widget_location_long, View.INVISIBLE);
				views.setViewVisibility(R.id.widget_state_long, View.INVISIBLE);
				views.setViewVisibility(R.id.widget_location, View.VISIBLE);
				views.setTextViewText(R.id.widget_location, context.getString(R.string.infor1));
				views.setTextViewText(R.id.widget_state, "");
				views.setTextViewText(R.id.widget_description, "");
				views.setTextViewText(R.id.widget_degree, "");
		        views.setTextViewText(R.id.widget_unit, "");
		        views.setViewVisibility(R.id.widget_noinfoimage,View.VISIBLE);
		        views.setImageViewResource(R.id.widget_noinfoimage, R.drawable.asus_ep_noweather);
		        views.setViewVisibility(R.id.widget_bgimage, View.INVISIBLE);		        
			}
		}
		else
		{
			// The freshly built views are pushed unchanged, showing only the layout defaults.
			Log.i("[WeatherWidgetProvider]", "weatherCursor is null");
		}
	//==========================================
}	
}
