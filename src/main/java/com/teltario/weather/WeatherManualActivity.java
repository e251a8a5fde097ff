/*
 * Lets the user type a city name, ask for a city search, and take the matching city as the default
 * one. The search button is enabled only while the trimmed text is non-empty. A click sends a code
 * 5 broadcast and shows a progress dialog. The inner Receiver then waits for the reply: code 6
 * reads the search results from the provider, code 7 reports a failure, and code 8 picks a given
 * result row. The chosen city goes into strCityinfo, which is shared with WeatherFragmentSettings,
 * and a code 12 broadcast follows.
 */
package com.teltario.weather;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

public class WeatherManualActivity extends Activity {
	
	ImageButton 			ibtn;
	ImageView 				iv;
	EditText				editText;
	
	SharedPreferences       pref;
	SharedPreferences.Editor preEdt;
	
	Receiver 				rcv;
	
	/**
	 * Set only by cancelDialog's lookup by tag. showDialog declares a local of the same name, so
	 * this field stays null until cancelDialog fills it.
	 */
	public InfoDialog 		mInfoDialog;
	/**
	 * onCreate points this at the same array object as WeatherFragmentSettings.strCityinfo, so
	 * writes to indexes 0–3 (city, country, adminArea, location) change that array too. It must
	 * hold at least four entries.
	 */
	public static String[]  strCityinfo;  
	
	/**
	 * Seeded from strCityinfo[0] in onCreate, then replaced with the trimmed text on every edit.
	 * This is the name sent with the search request.
	 */
	static String cityname = "";
	
	static final Uri CONTENT_URI = Uri.parse("content://com.teltario.weather.provider/"+"weather"+"/"+"1");
	/**
	 * The provider path whose rows hold the results of the last city search. listWeatherCityFind
	 * queries it sorted by _id.
	 */
	static final Uri CONTENT_URI_CITYFIND = Uri.parse("content://com.teltario.weather.provider/"+"cityfind");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_edit);
		setTitle(R.string.manualtitle);
		
		pref = this.getSharedPreferences("PREF_WEATHER", Context.MODE_PRIVATE);
		preEdt = pref.edit();
		
		// This must come before cityname is read from index 0 below.
		strCityinfo = WeatherFragmentSettings.strCityinfo;
		
		ibtn = (ImageButton)findViewById(R.id.ImgBtn);
		iv = (ImageView)findViewById(R.id.ImgView);
		editText = (EditText)findViewById(R.id.EditText);
		
		cityname = strCityinfo[0];
		
		rcv = new Receiver();
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltario.weather.weatherIntentAction");
        // Only broadcasters holding this permission reach rcv. It is unregistered in onDestroy.
        registerReceiver(rcv, filter, "com.teltario.weather.permission.BROADCAST", null);
        
        // The views must already be found, because both setup methods touch editText, ibtn and iv.
        SetInitialEditText();
        SetInitialSearchBtn();
	}
	
	@Override
	protected void onDestroy() {
		if ( rcv != null ) {
			unregisterReceiver(rcv);
		}
		super.onDestroy();
	}
	
	public void SetInitialEditText() {
		// The text is cleared before the watcher is attached, so this clear does not overwrite
		// cityname. The button starts disabled through SetInitialSearchBtn.
		editText.setText("");
		editText.addTextChangedListener(editTextListener);
	}
	
	public void SetInitialSearchBtn() {
		disableSearchBtn();
		ibtn.setOnClickListener(searchClickListener);
	}
	
	private View.OnClickListener searchClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			// When offline, only a toast is shown and the button state is left unchanged.
			if( haveInternet() )
			{
				Log.i("[WeatherManualActivity]", "Search City Name:" + cityname);
				Intent it = new Intent("com.teltario.weather.weatherIntentAction");
	        	// WeatherReceiver handles code 5 by starting WeatherService with a CITYFIND query
	        	// for this name.
	        	it.putExtra("CONTENT", 5); // search city request
	        	it.putExtra("CITYNAME",cityname);
	        	sendBroadcast(it);
	        	// The button stays disabled until the Receiver gets reply code 6 or 7, which
	        	// re-enable it.
	        	disableSearchBtn();
	        	
	        	showDialog();
			}
			else
			{
				Toast.makeText(WeatherManualActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Returns true only when an active network exists and it is both connected and available.
	 */
	private boolean haveInternet() {
    	 boolean result = false;
    	 ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	 NetworkInfo info = connManager.getActiveNetworkInfo();
    	 if (info == null || !info.isConnected()) {
    	     result = false;
    	 } else {
    	     if (!info.isAvailable()){
    	         result = false;
    	     }else{
    	         result = true;
    	     }
    	 }
    	
    	 Log.i("[WeatherManualActivity]", "AnyNetwork:"+ result);
    	 return result;
    }
	
	public  void showDialog(){
	       // Looking the dialog up by tag keeps a second progress dialog from stacking on top of
	       // one that is still showing.
	       InfoDialog mInfoDialog = (InfoDialog)getFragmentManager().findFragmentByTag("ProgressDialogTag");
	       if( mInfoDialog == null) {
	    	   mInfoDialog = new InfoDialog();
	    	   mInfoDialog.show(getFragmentManager(), "ProgressDialogTag");
	       }
	         
	     }
	       
	  public  void cancelDialog(){
	       // The field is usually null because showDialog kept its own local, so this falls back
	       // to the tag lookup.
	       if( mInfoDialog == null )
	           mInfoDialog = (InfoDialog)getFragmentManager().findFragmentByTag("ProgressDialogTag");
	         
	       if( mInfoDialog != null ) {
	           mInfoDialog.dismiss();
	           mInfoDialog = null;
	       }
	   }
	  
	 public  void disableSearchBtn() {
		 ibtn.setEnabled(false);
		 iv.setImageResource(R.drawable.asus_ep_search_icon_d);	
	 }
	 
	 public  void enableSearchBtn() {
		 ibtn.setEnabled(true);
		 iv.setImageResource(R.drawable.asus_ep_search_icon);	
	 }
	
	 @Override   
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {       
	       // Back finishes the activity, and the key event is still passed on to super.
	       if(keyCode == KeyEvent.KEYCODE_BACK) 
	       {     
	    	   finish();   
	       }    
	       return super.onKeyDown(keyCode, event); 
	 }
	 
	 /**
	  * Each edit trims the text and toggles the button. For example, "  Paris " becomes "Paris"
	  * and enables it, while "   " becomes empty and disables it.
	  */
	 private TextWatcher editTextListener = new TextWatcher() {
	    @Override
	    public void afterTextChanged(Editable s) {
	    	cityname = s.toString();
	        cityname = Trim(cityname);
	        if( cityname.length() > 0)
	        {
	        	ibtn.setEnabled(true);
	        	iv.setImageResource(R.drawable.asus_ep_search_icon);
	        } else
	        {
	        	ibtn.setEnabled(false);
	        	iv.setImageResource(R.drawable.asus_ep_search_icon_d);	
	        }

	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	          int after) {}

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
	          int count) {}

	 };
	  
	private String Trim(String str) {
         return str.trim();
    }
     	  
	/**
	 * An itemChoice of -1 means decide by the number of result rows. Any other value is a row
	 * index in the _id-ordered result.
	 */
	private void listWeatherCityFind(int itemChoice) {
 		ContentResolver cr;
 		Cursor weatherCursor;
 			
 		cr = getContentResolver();
 		
 		weatherCursor = cr.query(CONTENT_URI_CITYFIND, P.CITYFIND_QUERY_COLUMNS, null, null, "_id");

 		if (weatherCursor != null) {			
 			if ( itemChoice == -1) {
 				// One row sets the city and finishes. Zero rows shows a toast. More than one row
 				// opens WeatherListViewActivity so the user can choose.
 				int iCount = weatherCursor.getCount();
 				Log.i("[WeatherSettingsAdapter]","iCount = " + iCount);
 				if ( iCount == 1 )
 				{
 					weatherCursor.moveToFirst();
 					strCityinfo[0] = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("city"));
 	 		    	strCityinfo[1] = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("country"));
 	 		    	strCityinfo[2] = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("adminArea"));
 	 		    	strCityinfo[3] = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("location"));
 	 		    	weatherCursor.close();
 	 		    	
 	 		    	Log.i("[WeatherManualActivity]", "city: " + strCityinfo[0]);
					Log.i("[WeatherManualActivity]", "country: " + strCityinfo[1]);
					Log.i("[WeatherManualActivity]", "adminArea: " + strCityinfo[2]);
					Log.i("[WeatherManualActivity]", "location: " + strCityinfo[3]);
 	 		    	
	 		    	Intent it = new Intent("com.teltario.weather.weatherIntentAction");
		 			// No city extras are attached. The chosen city travels only through the shared
		 			// strCityinfo array.
		 			it.putExtra("CONTENT", 12); // change default city request
		 			sendBroadcast(it);
	 				finish();
 					
 				}
 				else if ( iCount == 0 )
 				{
 					Toast.makeText(this, R.string.nocityfound, Toast.LENGTH_LONG).show();
 					Log.i("[WeatherManualActivity]", "No cityfind");
 				}
 				else if (iCount > 1 ) {
 					weatherCursor.close();
 					Intent intent = new Intent(WeatherManualActivity.this, WeatherListViewActivity.class);
 					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 					startActivity(intent);
 				}
 			}
 			else if (weatherCursor.moveToPosition(itemChoice)) {
 				strCityinfo[0] = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("city"));
 				strCityinfo[1] = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("country"));
 				strCityinfo[2] = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("adminArea"));
 				strCityinfo[3] = weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("location"));
 				weatherCursor.close();
 				
 				Log.i("[WeatherManualActivity]", "city: " + strCityinfo[0]);
				Log.i("[WeatherManualActivity]", "country: " + strCityinfo[1]);
				Log.i("[WeatherManualActivity]", "adminArea: " + strCityinfo[2]);
				Log.i("[WeatherManualActivity]", "location: " + strCityinfo[3]);
 				
				Intent it = new Intent("com.teltario.weather.weatherIntentAction");
				it.putExtra("CONTENT", 12); // change default city request
				sendBroadcast(it);
 			    finish();
 			}

 			// This close runs on every non-null path, including zero rows and a failed move, where
 			// no earlier close ran.
 			weatherCursor.close();
 		} else {
 			Log.i("[WeatherManualActivity]", "weatherCursor is null");
 		}
     }

	/**
	 * An indeterminate progress dialog shown during a search. It is static so the fragment manager
	 * can recreate it without an activity reference.
	 */
	public static class InfoDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
        	Context context = getActivity();
        	//show a progressbar
        	ProgressDialog dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.searchprogresscontent));
            dialog.setTitle(getString(R.string.searchprogresstitle));
            return dialog;
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            getFragmentManager().popBackStack();
        }
    }
	
     /**
      * This is an inner class, so it can call the activity's methods such as listWeatherCityFind
      * and cancelDialog.
      */
     public class Receiver extends BroadcastReceiver
     {
         @Override
         public void onReceive(Context context, final Intent intent) 
         {
            if(intent.getAction().equals("com.teltario.weather.weatherIntentAction"))
            {
            	// A missing CONTENT extra gives -1, which matches no case and is ignored.
            	switch ( intent.getIntExtra("CONTENT", -1)) {
            	case 6:
            		Log.i("[WeatherManualActivity]", "P.SEARCH_CITY_REPLY_SUCCESS:Receive");
            		
            		// For a single match the activity calls finish inside this call, yet the lines
            		// below still run and reset the button and the dialog.
            		listWeatherCityFind(-1);
            		
            		context.stopService(new Intent(context, WeatherService.class));
            		Log.i("[WeatherMaunalActivity]", "P.SEARCH_CITY_REPLY_SUCCESS:Receive stopService");
            		
            		enableSearchBtn();
                	cancelDialog();
            		break;
            	case 7:
                	Log.i("[WeatherMaunalActivity]", "P.SEARCH_CITY_REPLY_FAIL:Receive");
				    context.stopService(new Intent(context, WeatherService.class));
                	Log.i("[WeatherMaunalActivity]", "P.SEARCH_CITY_REPLY_FAIL:Receive stopService");
                	
                	enableSearchBtn();
                	cancelDialog();
                	
                	Toast.makeText(WeatherManualActivity.this, R.string.searchFail, Toast.LENGTH_LONG).show();
                	break;
            	case 8:
            		// When the ITEM extra is missing, it defaults to 0, the first result row.
            		int itemChoice = intent.getIntExtra("ITEM", 0);
            		Log.i("[WeatherManualActivity]", "P.CHOICE_CITY_REPLY_SUCCESS:Receive itemChoice = " + itemChoice);
            		listWeatherCityFind(itemChoice);
            		
            		break;
            	case 9:
            		Log.i("[WeatherManualActivity]", "P.CHOICE_CITY_REPLY_FAIL:Receive");
            		break;
            	}
            }
         }
     }
}
