/*
 * Drives the weather settings screen. On creation it binds the auto and manual radio items, the
 * refresh item, the frequency and unit lists and the Save button, registers a receiver for the
 * service broadcast, then restores each control from the saved file. Clicks and list changes write
 * into the live file at once. Save copies those live values into the saved file, compares them
 * with what was stored before, and only then tells the service to reschedule or refresh. Replies
 * from the service reach the inner receiver, which re-enables the refresh item, closes the
 * progress dialog and shows toasts.
 */
package com.teltario.weather;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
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
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Settings screen that edits two preference files: "WeatherPref" holds the live choices made on
 * this screen, and "PREF_WEATHER" holds the values copied over when Save is pressed. All talk with
 * the background service goes through the "com.teltario.weather.weatherIntentAction" broadcast, keyed
 * by its CONTENT extra.
 */
public class WeatherFragmentSettings extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    // Global
    private SharedPreferences pref;
    private SharedPreferences.Editor preEdt;
    /**
     * Row-level URI for weather record 1; both the city check and the last-update display read the
     * first row it returns, ordered by _id.
     */
    static final Uri CONTENT_URI = Uri
            .parse("content://com.teltario.weather.provider/weather/" + 1);
    static final Uri CONTENT_URI_CITYFIND = Uri
            .parse("content://com.teltario.weather.provider/cityfind");
    /**
     * Live preference file, written on every radio click or list change and read back by the save
     * helpers when Save is pressed.
     */
    public SharedPreferences settings;
    public SharedPreferences.Editor editor;
    public Msg_Receiver rcv;
    // Variable
    ImageView accuIcon;
    private ButtonPreference mButtonPref;
    private RadioPreference mRadioPref_Auto;
    private RadioPreference mRadioPref_Manual;
    private ListPreference mUpdateFreq;
    private ListPreference mTempUnit;
    private Button mSaveBtn;
    /**
     * Manual location held in four slots: city, country, admin area and location. It is filled
     * from the saved file in setManualText and written back on Save; being static, it is shared by
     * every instance of this screen.
     */
    public static String[] strCityinfo;
    public static String[] freq_menu;
    public static String[] unit_menu;
    /**
     * Set when the progress dialog is first shown and cleared only by cancelDialog; onResume uses
     * it to show the dialog again.
     */
    boolean showProgressDialog = false;
    /**
     * True only when the provider's first row holds a city name other than the text "null"; set by
     * checkWeatherInfo during initUI.
     */
    private boolean isWeatherInfoAvailable = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title window feature has to be requested before any content is set, so it comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragmented_preferences);
        // The layout supplies the list host plus the Save button and icon, which initUI looks up
        // right after this.
        setContentView(R.layout.settinglayout);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the progress dialog again when a refresh was still pending as the screen came
        // back; showDialog reuses a fragment already attached under its tag.
        if (showProgressDialog)
            showDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed, but showProgressDialog is left set, so onResume shows it again
        // if the refresh has not finished.
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
            mInfoDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initUI; rcv is null only if initUI never reached that
        // point.
        if (rcv != null)
            unregisterReceiver(rcv);
    }

    /**
     * Whenever the screen closes while no weather data is on record, asks the service for an
     * update, or for the no-network notice when offline. The flag reflects the check made in
     * initUI.
     */
    @Override
    public void finish() {
        super.finish();
        // check no location info
        if (!isWeatherInfoAvailable) {
            if (haveInternet()) {
                Intent intentUpdate = new Intent(
                        "com.teltario.weather.weatherIntentAction");
                // CONTENT 1 with CHECKNETWORK true is the update request; Save and the refresh
                // item send the same pair.
                intentUpdate.putExtra("CONTENT", 1);
                intentUpdate.putExtra("CHECKNETWORK", true);
                sendBroadcast(intentUpdate);
                Log.i("[WeatherFragmentSettings]", "sendBroadcast");
            } else {
                Intent intent = new Intent(
                        "com.teltario.weather.weatherIntentAction");
                // CONTENT 10 is the code the receiver below turns into the no-network toast.
                intent.putExtra("CONTENT", 10);
                sendBroadcast(intent);
            }
        }
    }

    // Initial
    public void initUI() {
        settings = getSharedPreferences("WeatherPref", MODE_PRIVATE);
        editor = settings.edit();
        pref = getSharedPreferences("PREF_WEATHER", Context.MODE_PRIVATE);
        preEdt = pref.edit();
        // Sized for city, country, admin area and location; setManualText fills every slot before
        // anything reads them.
        strCityinfo = new String[4];
        accuIcon = (ImageView) findViewById(R.id.accuIcon);
        freq_menu = getResources().getStringArray(R.array.freq_menu);
        unit_menu = getResources().getStringArray(R.array.unit_menu);
        mSaveBtn = (Button) findViewById(R.id.saveBtn);
        // These keys must match the preference XML, and the casts assume those item types.
        mRadioPref_Auto = (RadioPreference) findPreference("auto_radio");
        mRadioPref_Manual = (RadioPreference) findPreference("manual_radio");
        mButtonPref = (ButtonPreference) findPreference("refresh_btn");
        mUpdateFreq = (ListPreference) findPreference("updatefreq");
        mTempUnit = (ListPreference) findPreference("tempunit");
        // Set Listener for Auto Mode / Manual Mode / Refresh Button
        mRadioPref_Auto.setOnPreferenceClickListener(this);
        mRadioPref_Manual.setOnPreferenceClickListener(this);
        mButtonPref.setOnPreferenceClickListener(this);
        // Set Listener for Frequency
        mUpdateFreq.setOnPreferenceChangeListener(this);
        // Set Listener for Unit
        mTempUnit.setOnPreferenceChangeListener(this);
        rcv = new Msg_Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltario.weather.weatherIntentAction");
        // Only broadcasts from senders holding this permission reach the receiver.
        registerReceiver(rcv, filter, "com.teltario.weather.permission.BROADCAST", null);
        // Set initial States
        setInitialStates();
        checkWeatherInfo();
    }

    /**
     * Makes the icon open the weather provider's web site in a browser through a view intent.
     */
    public void setIcon()
    {
        accuIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent();  
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE); 
                i.setData(Uri.parse("http://accuweather.com"));
                startActivity(i); 
            }
        });
    }
    
    /**
     * Reads the city name from the first row ordered by _id. The text "null" counts as no data. A
     * null cursor leaves the flag as it was, which is false on first use.
     */
    public void checkWeatherInfo() {
        Log.i("[WeatherFragmentSettings]", "checkWeatherInfo()");
        ContentResolver content = getContentResolver();
        Cursor cursor = content.query(CONTENT_URI, P.WEATHER_QUERY_COLUMNS,
                null, null, "_id");
        if (cursor != null) {
            cursor.moveToFirst();
            String str = cursor.getString(cursor.getColumnIndexOrThrow("cityname"));
            if (str.equals("null")) {
                isWeatherInfoAvailable = false;
                Log.i("[WeatherFragmentSettings]",
                        "checkWeatherInfo(): isWeatherInfoAvailable = false");
            } else {
                isWeatherInfoAvailable = true;
                Log.i("[WeatherFragmentSettings]",
                        "checkWeatherInfo(): isWeatherInfoAvailable = true");
            }
            cursor.close();
        }
    }

    /**
     * setManualText must run before setRadioBtn and setLastFoundCity: choosing manual mode enables
     * Save based on strCityinfo, and the summary is built from it.
     */
    public void setInitialStates() {
        // Set icon link and Refresh Button state
        setIcon();
        setRefreshButton();
        // Set Listener for Save Button
        setSaveBtnListener();
        // Set Manual String
        setManualText();
        // Set RadioButton
        setRadioBtn();
        // Set Summary for Manual Mode
        setLastFoundCity();
        // Set Updated Time
        setUpdateTime();
        // Set update frequency
        setFreqList();
        // Set update unit
        setUnitList();
    }

    public void setRefreshButton() {
        mButtonPref.setEnabled(true);
        mButtonPref.setButton(true);
    }

    public void setSaveBtnListener() {
        mSaveBtn.setOnClickListener(saveClickListener);
    }

    /**
     * Each old saved value is read before its save helper overwrites it, so the checks below see
     * the change. Example: stored FreqSpinner 3 and live updatefreq 6 give existingFreq 3 and
     * newFreq 6. Unless 6 is PREF_FREQLIST[5], the service then gets CONTENT 4 with a period of 6
     * × 3,600,000 = 21,600,000 ms.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Save RadioButton modes
            int existingRadio = pref.getInt("Radiochoice", -1);
            int newRadio = saveRadioState();
            // Save selected manual city
            String existingCity = pref.getString("Manual_city", "");
            String newCity = "";
            // The manual city fields are written whatever the radio choice, copying strCityinfo as
            // it stands.
            preEdt.putString("Manual_city", strCityinfo[0]);
            preEdt.putString("Manual_country", strCityinfo[1]);
            preEdt.putString("Manual_adminarea", strCityinfo[2]);
            preEdt.putString("Manual_location", strCityinfo[3]);
            preEdt.commit();
            newCity = strCityinfo[0];
            // Save update frequency
            int existingFreq = pref.getInt("FreqSpinner", 0);
            int newFreq = saveFreqState();
            // Save temperature unit
            String existingUnit = pref
                    .getString("UnitSpinner", "");
            String newUnit = saveUnitState();
            // Update to Service; -1 means no frequency was chosen on this screen, so no change
            if (newFreq != -1 && existingFreq != newFreq) {
                // The value at index 5 gets no new period. Instead, any alarm whose PendingIntent
                // matches this one is cancelled. PendingIntent matching ignores extras, so only
                // the action and request code 0 decide which alarm goes.
                if (newFreq != P.PREF_FREQLIST[5]) {
                    Intent intent = new Intent("com.teltario.weather.weatherIntentAction");
                    intent.putExtra("CONTENT", 4);
                    // Converts hours to milliseconds; the long literals keep the product from
                    // overflowing int.
                    intent.putExtra("PERIOD", newFreq * 1000L * 60L * 60L);
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.teltario.weather.weatherIntentAction");
                    intent.putExtra("CONTENT", 1);
                    intent.putExtra("CHECKNETWORK", false);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            WeatherFragmentSettings.this, 0, intent, 0);
                    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (alarm != null)
                        alarm.cancel(pendingIntent);
                }
            }
            // A refresh is sent if the radio mode or the unit changed, or if the city changed in
            // manual mode while weather data already exists.
            if (existingRadio != newRadio
                    || !existingUnit.equalsIgnoreCase(newUnit)
                    || ((newRadio == 1)
                            && !existingCity.equalsIgnoreCase(newCity) && isWeatherInfoAvailable)) {
                // need to update weather info
                if (haveInternet()) {
                    Intent intentUpdate = new Intent(
                            "com.teltario.weather.weatherIntentAction");
                    intentUpdate.putExtra("CONTENT", 1);
                    intentUpdate.putExtra("CHECKNETWORK", true);
                    sendBroadcast(intentUpdate);
                    Log.i("[WeatherFragmentSettings]", "sendBroadcast");
                } else {
                    Intent intent = new Intent(
                            "com.teltario.weather.weatherIntentAction");
                    intent.putExtra("CONTENT", 10);
                    sendBroadcast(intent);
                }
            }
            // finish() then applies its own isWeatherInfoAvailable check before the screen closes.
            finish();
        }
    };

    /**
     * Maps the live auto_radio flag to 0 for auto or 1 for manual, treating an unset flag as auto,
     * and stores the result as Radiochoice.
     */
    private int saveRadioState() {
        int ret = -1;
        boolean value = settings.getBoolean("auto_radio", true);
        if (value) {
            ret = 0;
            preEdt.putInt("Radiochoice", ret);
            preEdt.commit();
        } else {
            ret = 1;
            preEdt.putInt("Radiochoice", ret);
            preEdt.commit();
        }
        return ret;
    }

    /**
     * Returns -1 when no frequency has been picked on this screen; in that case the saved value is
     * left as it is.
     */
    private int saveFreqState() {
        int freq = settings.getInt("updatefreq", -1);
        if (freq != -1) {
            preEdt.putInt("FreqSpinner", freq);
            preEdt.commit();
        }
        return freq;
    }

    /**
     * An empty string means no unit has been picked; the saved unit is then left unchanged.
     */
    private String saveUnitState() {
        String unit = settings.getString("tempunit", "");
        if (!unit.equals("")) {
            preEdt.putString("UnitSpinner", unit);
            preEdt.commit();
        }
        return unit;
    }

    /**
     * The summary takes the form "city (country, admin area)", e.g. slots Oslo, NO, Oslo give
     * "Oslo (NO, Oslo)". Only the city slot decides between that and a blank summary.
     */
    private void setLastFoundCity() {
        if (strCityinfo[0].length() != 0) { //set location name
            mRadioPref_Manual.setSummary(strCityinfo[0]
                    + " (" + strCityinfo[1] + ", " + strCityinfo[2] + ")");
        } else {//set location name be blank
            mRadioPref_Manual.setSummary("");
        }
    }

    /**
     * Shows the first row's lastupdate text under the refresh item; a null value keeps the
     * previous summary. The receiver calls this again after a successful refresh.
     */
    private void setUpdateTime() {
        ContentResolver content = getContentResolver();
        Cursor weatherCursor = content.query(CONTENT_URI,
                P.WEATHER_QUERY_COLUMNS, null, null, "_id");
        if (weatherCursor != null) {
            Log.i("[WeatherFragmentSettings]", "weatherCursor is NOT null");
            weatherCursor.moveToFirst();
            String strlastupdate = weatherCursor
                    .getString(weatherCursor.getColumnIndexOrThrow("lastupdate"));
            if (strlastupdate != null) {
                mButtonPref.setSummary(strlastupdate);
            }
            weatherCursor.close();
        } else {
            Log.i("[WeatherFragmentSettings]", "weatherCursor is null");
        }
    }

    /**
     * A stored unit that is not in PREF_UNITLIST, including the empty default, falls back to index
     * 0. That value is also saved so the next launch finds it.
     */
    private void setUnitList() {
        String unitStr = pref.getString("UnitSpinner", "");
        // PREF_UNITLIST and unit_menu have matching indexes.
        int unitIdx = findUnitIndex(unitStr, P.PREF_UNITLIST, P.PREF_UNITLIST.length);
        if (unitIdx != -1) {
            setListFragments("tempunit", unit_menu[unitIdx], unitStr);
        } else {
            setListFragments("tempunit", unit_menu[0],
                    P.PREF_UNITLIST[0]);
            preEdt.putString("UnitSpinner",
                    P.PREF_UNITLIST[0]);
            preEdt.commit();
        }

    }

    /**
     * A missing or unknown frequency falls back to index 2, which is both shown and saved.
     */
    private void setFreqList() {
        int update = pref.getInt("FreqSpinner", -1);
        // The entries of PREF_FREQLIST line up with freq_menu.
        int updateIdx = findFreqIndex(update, P.PREF_FREQLIST, P.PREF_FREQLIST.length);
        if (updateIdx != -1) {
            setListFragments("updatefreq", freq_menu[updateIdx],
                    Integer.toString(update));
        } else {
            setListFragments("updatefreq", freq_menu[2],
                    Integer.toString(P.PREF_FREQLIST[2]));
            preEdt.putInt("FreqSpinner", P.PREF_FREQLIST[2]);
            preEdt.commit();
        }
    }

    /**
     * Sets a list's visible summary and its selected value; any key other than the two list keys
     * is ignored.
     */
    private void setListFragments(String key, String summary, String value) {
        if (key.equals("updatefreq")) {
            mUpdateFreq.setSummary(summary);
            mUpdateFreq.setValue(value);
        } else if (key.equals("tempunit")) {
            mTempUnit.setSummary(summary);
            mTempUnit.setValue(value);
        }
    }

    /**
     * All four keys must exist. If any one is missing, every slot is blanked, so later reads get
     * empty strings instead of the array's initial nulls.
     */
    private void setManualText() {
        if (pref.contains("Manual_city") && pref.contains("Manual_country")
                && pref.contains("Manual_adminarea")
                && pref.contains("Manual_location")) {
            strCityinfo[0] = pref.getString("Manual_city", "");
            strCityinfo[1] = pref.getString("Manual_country", "");
            strCityinfo[2] = pref.getString("Manual_adminarea", "");
            strCityinfo[3] = pref.getString("Manual_location", "");
        } else {
            for (int i = 0; i < strCityinfo.length; i++)
                strCityinfo[i] = "";
        }
    }

    /**
     * No saved choice (-1) means first run: auto mode is selected and 0 is stored at once.
     */
    public void setRadioBtn() {
        int radio = pref.getInt("Radiochoice", -1);
        switch (radio) {
            case 0:
                clickAutoRadio();
                break;
            case 1:
                clickManualRadio();
                break;
            // For New User
            default:
                clickAutoRadio();
                preEdt.putInt("Radiochoice", 0);
                preEdt.commit();
                break;
        }
    }

    /**
     * In manual mode, Save is enabled only when both the city and location slots are non-empty.
     */
    private void setSaveBtn() {
        if (strCityinfo[0].equalsIgnoreCase("")
                || strCityinfo[3].equalsIgnoreCase("")) {
            mSaveBtn.setEnabled(false);
        } else {
            mSaveBtn.setEnabled(true);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals("updatefreq")) {
            int value = Integer.parseInt((String) newValue);
            editor.putInt(key, value);
            editor.commit();
            // update summary
            int index = findFreqIndex(value, P.PREF_FREQLIST, P.PREF_FREQLIST.length);
            if (index != -1) {
                mUpdateFreq.setSummary(freq_menu[index]);
            }
        } else if (key.equals("tempunit")) {
            editor.putString(key, (String) newValue);
            editor.commit();
            // update summary
            int index = findUnitIndex((String) newValue, P.PREF_UNITLIST,
                    P.PREF_UNITLIST.length);
            if (index != -1) {
                mTempUnit.setSummary(unit_menu[index]);
            }
        }

        return true;
    }

    /**
     * Linear search over the first num entries; returns the first matching index, or -1 when
     * nothing matches.
     */
    public int findFreqIndex(int freq, int[] candiFreq, int num) {
        int ret = -1;
        for (int i = 0; i < num; i++) {
            if (freq == candiFreq[i]) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Same search for strings, compared by exact equals; unit must not be null.
     */
    public int findUnitIndex(String unit, String[] candiUnit, int num) {
        int ret = -1;
        for (int i = 0; i < num; i++) {
            if (unit.equals(candiUnit[i])) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals("refresh_btn")) {
            clickRefreshBtn();
        } else if (key.equals("auto_radio")) {
            clickAutoRadio();
        } else if (key.equals("manual_radio")) {
            clickManualRadio();
            Intent intent = new Intent(WeatherFragmentSettings.this,
                    WeatherManualActivity.class);
            startActivity(intent);
        }
        return true;
    }

    /**
     * When online, shows the progress dialog and disables the refresh item until the receiver gets
     * CONTENT 2 or 3. When offline, only the no-network code is broadcast.
     */
    public void clickRefreshBtn() {
        if (haveInternet()) {
            // Set progress bar to refreshing state
            showDialog();
            Intent intent = new Intent("com.teltario.weather.weatherIntentAction");
            intent.putExtra("CONTENT", 1);
            intent.putExtra("CHECKNETWORK", true);
            sendBroadcast(intent);
            mButtonPref.setEnabled(false);
            mButtonPref.setButton(false);
        } else {
            Intent intent = new Intent("com.teltario.weather.weatherIntentAction");
            intent.putExtra("CONTENT", 10);
            sendBroadcast(intent);
        }
    }

    /**
     * Auto mode needs no city, so Save is enabled unconditionally. The live file records both
     * radio flags for saveRadioState to read.
     */
    public void clickAutoRadio() {
        setRadioStates(0);
        mSaveBtn.setEnabled(true);
        // trace on SHAREDPREF file
        editor.putBoolean("auto_radio", true);
        editor.putBoolean("manual_radio", false);
        editor.commit();
    }

    public void clickManualRadio() {
        setRadioStates(1);
        setSaveBtn();
        editor.putBoolean("auto_radio", false);
        editor.putBoolean("manual_radio", true);
        editor.commit();
    }

    /**
     * Keeps the two radio items mutually exclusive; any id other than 0 or 1 changes nothing.
     */
    public void setRadioStates(int id) {
        switch (id) {
            case 0:
                mRadioPref_Auto.setChecked(true);
                mRadioPref_Manual.setChecked(false);
                break;
            case 1:
                mRadioPref_Auto.setChecked(false);
                mRadioPref_Manual.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * True only when an active network exists and is both connected and available.
     */
    private boolean haveInternet() {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            result = false; // not connected
        } else {
            if (!info.isAvailable()) {
                result = false; // not available
            } else
                result = true; // connected
        }
        Log.i("[WeatherFragmentSettings]", "AnyNetwork:" + result);
        return result;
    }

    /**
     * Handles replies from the service: 2 means a successful refresh and 3 a failed one, with a
     * toast unless SHOWTOAST is false. 10 and 11 show the no-network and no-provider toasts, and
     * 12 redraws the manual summary and Save state from strCityinfo. Other codes are ignored.
     */
    public class Msg_Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both 2 and 3 re-enable the refresh item and close the progress dialog.
            if (intent.getAction().equals("com.teltario.weather.weatherIntentAction")) {
                int intContent = intent.getIntExtra("CONTENT", -1);
                switch (intContent) {
                    case 2:
                    case 3:// Set Refresh Button States
                        mButtonPref.setEnabled(true);
                        mButtonPref.setButton(true);
                        if (intContent == 2) { // Renew all current
                                               // weather info
                            cancelDialog();
                            setUpdateTime();
                        } else if (intContent == 3) {
                            cancelDialog();
                            boolean showToast = intent.getBooleanExtra(
                                    "SHOWTOAST", true);
                            if (showToast) {
                                Toast.makeText(WeatherFragmentSettings.this,
                                        R.string.refreshFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case 10:
                        Toast.makeText(WeatherFragmentSettings.this,
                                R.string.no_network, Toast.LENGTH_SHORT).show();
                        break;
                    case 11:
                        Toast.makeText(WeatherFragmentSettings.this,
                                R.string.no_provider, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 12://setting location result
                        setLastFoundCity();
                        setSaveBtn();
                        break;
                }
            }
        }
    }

    // ###################################################################
    // # ProgressDialog
    // ###################################################################
    public InfoDialog mInfoDialog = null;

    /**
     * Looks for an existing fragment by tag first, so a dialog the framework restored is reused
     * instead of stacked; the flag is set only when a new one is shown.
     */
    public void showDialog() {
        mInfoDialog = (InfoDialog) getFragmentManager().findFragmentByTag(
                "ProgressDialogTag");
        if (mInfoDialog == null) {
            mInfoDialog = new InfoDialog();
            mInfoDialog.show(getFragmentManager(), "ProgressDialogTag");
            showProgressDialog = true;
        }
    }

    /**
     * Clearing the flag stops onResume from showing the dialog again.
     */
    public void cancelDialog() {
        showProgressDialog = false;
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
            mInfoDialog = null;
        }
    }

    /**
     * Inner, non-static fragment that wraps an indeterminate, cancelable progress dialog.
     */
    public class InfoDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            ProgressDialog pd = new ProgressDialog(context);
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.setMessage(getString(R.string.refreshprogresscontent));
            pd.setTitle(getString(R.string.refreshprogresstitle));
            return pd;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            getFragmentManager().popBackStack();
            cancelDialog();
        }
    }

}
