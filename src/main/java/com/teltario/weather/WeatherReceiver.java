/*
 * Schedules periodic weather updates and routes weather broadcasts to WeatherService. On boot it
 * registers a repeating alarm from the saved FreqSpinner hours. If nothing was saved, it first
 * writes defaults, uses a 4-hour period, and waits for device provisioning to send one update. On
 * weatherIntentAction, code 1 starts a weather query unless a manual request finds no network or
 * an update began in the same hour less than 10 minutes ago. Codes 2 and 3 end that update, code 4
 * re-registers the alarm, and code 5 starts a city search. The static isDuringUpdate flag links
 * the start of an update with its reply.
 */
package com.teltario.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;

public class WeatherReceiver extends BroadcastReceiver {
    /**
     * This is static, so every instance of this receiver in the process shares it. Case 1 sets it,
     * and cases 2 and 3 clear it.
     */
    static boolean isDuringUpdate = false;
    /**
     * Saved by observeSetupWizard so the observer callback has a context to use.
     */
    Context receiverContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
         String action = intent.getAction();
         SharedPreferences.Editor preEdt;
         SharedPreferences pref;
         if (action.equals("android.intent.action.BOOT_COMPLETED"))
         {
               pref = context.getSharedPreferences("PREF_WEATHER", Context.MODE_PRIVATE);
               preEdt = pref.edit();
               // -1 means no frequency was ever saved, which takes the first-boot branch.
               int freqHourChoice = pref.getInt("FreqSpinner", -1);
               if( freqHourChoice != -1  )
               {
                     if( freqHourChoice != P.PREF_FREQLIST[5] ) {//NOUPDATE
                            Log.i("[WeatherReceiver]", "Register alarm manager using pref value:Success");
                            // Converts hours to milliseconds. For example, 4 gives 4*1000*60*60 =
                            // 14,400,000 ms.
                            register( context, freqHourChoice*1000*60*60 );
                     }
               } else {
                     // The defaults are committed before the alarm is registered, so later boots
                     // take the saved-value branch.
                     preEdt.putInt("Radiochoice", 0);
                     preEdt.putInt("FreqSpinner", P.PREF_FREQLIST[2]);
                     preEdt.putString("UnitSpinner", P.PREF_UNITLIST[0]);
                     preEdt.commit();
                     
                     Log.i("[WeatherReceiver]", "Register alarm manager using default value:Success");
                     register( context, 14400000 ); // 4 hours
                     // Only this first-boot path waits for the device to become provisioned before
                     // asking for an update.
                     observeSetupWizard(context);
               }
               Log.i("[WeatherReceiver]", "bootcomplete_out:Success");
         }
         
         if (action.equals("com.teltario.weather.weatherIntentAction"))
         {
        	 switch ( intent.getIntExtra("CONTENT", -1)) {
        	 case 1: // update request
        		 // Only a true CHECKNETWORK skips the connectivity test. The alarm and the
        		 // provisioning observer send false, so their requests are checked like any other.
        		 boolean isAutoupdate = intent.getBooleanExtra("CHECKNETWORK", false);
        		 
                 Log.i("[WeatherReceiver]", "P.UPDATE_REQUEST:Receive");
                 if( !isAutoupdate && !haveInternet(context)) {
                	 Intent it = new Intent("com.teltario.weather.weatherIntentAction");
                     // The offline reply is code 10. No service is started and isDuringUpdate is
                     // left as it was.
                     it.putExtra("CONTENT", 10);
                     context.sendBroadcast(it);  
                 } else {
                	 Log.i("[WeatherReceiver]", "Request weather update");
                	 // checkIsOverLastUpdateTime is evaluated only when an update is already in
                	 // flight. A stale or missing lastupdate lets a new query start anyway.
                	 if (!isDuringUpdate || checkIsOverLastUpdateTime(context)) {
                         isDuringUpdate = true;
                		 Intent it = new Intent(context, WeatherService.class);
                		 it.putExtra("QUERYTYPE", "QUERYWEATHER");
		                 context.startService(it);
                	 }	else {
                		 Log.i("[WeatherReceiver]", "P.UPDATE_REQUEST:Receive isDuringUpdate=false -> SKIP query");
                	 }
                 }
                 break;
        	 case 2: // update reply success
                 // Clearing the flag lets the next code 1 request start a query right away.
                 isDuringUpdate = false;

                 Log.i("[WeatherReceiver]", "P.UPDATE_REPLY_SUCCESS:Receive stopService");
                 context.stopService(new Intent(context, WeatherService.class));
                 break;
        	 case 3: // update reply fail
                 isDuringUpdate = false;

                 Log.i("[WeatherReceiver]", "P.UPDATE_REPLY_FAIL:Receive stopService");
             	 context.stopService(new Intent(context, WeatherService.class));
                 break;
        	 case 4: // alarm manager register request
        		 Log.i("[WeatherReceiver]", "Alarmmanager");
                 
        		 Intent iItent = new Intent("com.teltario.weather.weatherIntentAction");
        		 iItent.putExtra("CONTENT", 1);
        		 iItent.putExtra("CHECKNETWORK", false);
                 // The same request code 0 and the same action as in register give a matching
                 // PendingIntent, because extras are not part of the match. So cancel removes the
                 // earlier alarm.
                 PendingIntent pPendingIntent = PendingIntent.getBroadcast(context, 0, iItent, 0);
                 AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                 if (aManager != null) {
                	 aManager.cancel(pPendingIntent);
                 }
                 
            	 // When no PERIOD extra is given, the period falls back to 1000 ms.
            	 long period = intent.getLongExtra("PERIOD", 1000); 
                 AlarmManager aAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                 if (aAlarm != null) {
                	 Intent i = new Intent("com.teltario.weather.weatherIntentAction");
        		     i.putExtra("CONTENT", 1);
        		     i.putExtra("CHECKNETWORK", false);
                 	 // A trigger time of 0 is already past, so the alarm fires at once and then
                 	 // repeats every period.
                 	 aAlarm.setRepeating(AlarmManager.RTC_WAKEUP, 0, period, PendingIntent.getBroadcast( context, 0, i, 0));
                 } else {
                 	 Log.i("[WeatherReceiver]", "ALARMMANAGER_REGISTER_REQUEST:Alarm manager has error");
                 }
        		 break;
        	 case 5: // search city request
        		 Log.i("[WeatherReceiver]", "P.SEARCH_CITY_REQUEST:Receive");
        		 Intent it = new Intent(context, WeatherService.class);
        		 it.putExtra("QUERYTYPE", "CITYFIND");
        		 // The CITYNAME extra is forwarded under the key CITYFIND.
        		 it.putExtra("CITYFIND",intent.getStringExtra("CITYNAME"));
                 context.startService(it);
                 break;
        	 }
         }
    }
    
    /**
     * Returns true only for an active network that is connected and available.
     */
    private boolean haveInternet(Context context) {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            result = false;
        } else {
            if (!info.isAvailable())
                result = false;
            else
            {
                    result = true;
            }
        }
        Log.i("[WeatherSettingsAdapter]", "AnyNetwork:"+ result);
        return result;
    }
     
    public void observeSetupWizard(Context context) {
         receiverContext = context;
         ContentResolver contentResolver = context.getContentResolver();
         // This watches only the provisioning setting itself, since notifyForDescendants is false.
         contentResolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DEVICE_PROVISIONED), false, new SetupWizardObserver());
    }
    
    private class SetupWizardObserver extends ContentObserver {
        public SetupWizardObserver() {
             // There is no Handler, so onChange is not posted to any looper.
             super(null);
        }
        
        @Override
        public void onChange(boolean selfChange) {
             // An unset value defaults to 1 and counts as provisioned.
             boolean isProvisioned = Settings.Secure.getInt(receiverContext.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1) == 1;
             Log.i("[WeatherReceiver]", "SetupWizardObserver onChange():device_provisioned=" + isProvisioned);
             if (isProvisioned) {
                   Intent intentUpdate = new Intent("com.teltario.weather.weatherIntentAction");
                   intentUpdate.putExtra("CONTENT", 1); 
                   intentUpdate.putExtra("CHECKNETWORK", false);
                   receiverContext.sendBroadcast(intentUpdate);
                   Log.i("[WeatherReceiver]", "SetupWizardObserver onChange():sendBroadcast(P.UPDATE_REQUEST)");
                   // The observer unregisters itself after the first provisioned change, so at
                   // most one update request comes from it.
                   receiverContext.getContentResolver().unregisterContentObserver(this);
             }
        }
   }

   /**
    * Uses the same intent and request code as case 4. Setting an alarm for an equal PendingIntent
    * replaces any earlier one instead of adding a second.
    */
   public void register(Context context, long period) {
         AlarmManager aAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         if (aAlarm !=null) {
                Log.i("[WeatherReceiver]", "bootcomplete:Success");
                Intent intentAlarm = new Intent("com.teltario.weather.weatherIntentAction");
                intentAlarm.putExtra("CONTENT", 1); 
                intentAlarm.putExtra("CHECKNETWORK", false);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
                aAlarm.setRepeating(AlarmManager.RTC_WAKEUP, 0, period, pendingIntent);
         }
         else
         {
                Log.i("[WeatherReceiver]", "Alarm manager has error");
         }
   }
   
   /**
    * Returns true when a new query may start: there is no row, no lastupdate, a different date and
    * hour, or at least 10 minutes since the last update.
    */
   private boolean checkIsOverLastUpdateTime(Context context) {
        boolean result = true; 
        Uri CONTENT_URI = Uri.parse("content://com.teltario.weather.provider/"+"weather"+"/"+"1");
        ContentResolver cr = context.getContentResolver();
        Cursor weatherCursor = cr.query(CONTENT_URI, P.WEATHER_QUERY_COLUMNS, null, null, "_id");
        
        if (weatherCursor == null) {
            result = true;
            Log.i("[WeatherReceiver]", "checkIsOverLastUpdateTime: weatherCursor is null");
        } else {
            // This reads only the first row of weather entry 1.
            weatherCursor.moveToFirst();
            String strlastupdate = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("lastupdate"));         
            
            weatherCursor.close();
            
            if (strlastupdate == null) {
                result = true;
            } else {
                Time mTime = new Time();
                
                mTime.setToNow();
                
                String strCurrent;
                // The hour is moved to a 12-hour value with an AM/PM tag. For example, 14 gives
                // "PM 2" and 9 gives "AM 9", so the built string reads like "yyyy/mm/dd PM
                // 2:05:30".
                int    intHour = Integer.parseInt(mTime.format("%H"));
                String strAMPM;
                
                if (intHour >= 12) {
                    strAMPM = "PM";
                    intHour = intHour - 12;
                }
                else {
                    strAMPM = "AM";
                }               
                
                strCurrent = mTime.format("%Y/%m/%d ")+strAMPM+" "+ Integer.toString(intHour) +mTime.format(":%M:%S");
                
                // Everything before the first colon holds the date, AM/PM and hour. This requires
                // lastupdate to use the same layout and contain a colon.
                String strlastupdate_DateHour = strlastupdate.substring(0, strlastupdate.indexOf(":")); 
                String strCurrent_DateHour = strCurrent.substring(0, strCurrent.indexOf(":"));
                if ( strlastupdate_DateHour.equalsIgnoreCase(strCurrent_DateHour) )
                {
                    // The minutes are the text between the first and last colon.
                    String strlastupdate_Min = strlastupdate.substring(strlastupdate.indexOf(":")+1,strlastupdate.lastIndexOf(":"));
                    String strCurrent_Min = strCurrent.substring(strCurrent.indexOf(":")+1,strCurrent.lastIndexOf(":"));
                    int intlastupdate_Min = Integer.valueOf(strlastupdate_Min).intValue();
                    int intCurrent_Min = Integer.valueOf(strCurrent_Min).intValue();
                    // For example, a last update at minute 05 and a current minute of 12 differ by
                    // 7, which is less than 10, so the query is skipped.
                    if ( intCurrent_Min - intlastupdate_Min < 10 ) {
                        result = false;
                    } 
                    else
                    {
                    	result = true; 
                    }
                } else
                {
                  result = true;
                }
            }
        }
        
        return result;
        
   }
}
