/*
 * Tests the settings screen: choices on it are stored to the shared preferences on save, a changed
 * frequency is broadcast as request 4 with its period, and refresh and leaving send update request
 * 1 and follow its answers. Tests open a new screen after each save, since saving finishes the
 * screen.
 */
package com.teltario.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentSettingsTest {

    private static WeatherFragmentSettings open() {
        return Robolectric.buildActivity(WeatherFragmentSettings.class).setup().get();
    }

    private static void choose(WeatherFragmentSettings screen, String key, String value) {
        ListPreference list = (ListPreference) screen.findPreference(key);
        // Calls the list's change listener directly, as if the value had been picked in its
        // dialog, without opening the dialog.
        list.getOnPreferenceChangeListener().onPreferenceChange(list, value);
    }

    /**
     * Clicks save and delivers what it broadcast; returns the broadcast count from before the
     * click, for find and await.
     */
    private static int save(WeatherFragmentSettings screen) {
        int mark = Phone.mark();
        screen.findViewById(R.id.saveBtn).performClick();
        idleMainLooper();
        return mark;
    }

    @Test
    public void saveChangesTheAlarmOnlyForAChosenFrequency() {
        Phone.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Saving an unchanged frequency keeps the single alarm from boot, every 4 × 3,600,000 =
        // 14,400,000 ms.
        save(open());
        assertEquals(1, Phone.alarms().size());
        assertEquals(14400000L, Phone.alarms().get(0).getIntervalMs());

        WeatherFragmentSettings screen = open();
        choose(screen, "updatefreq", "8");
        int mark = save(screen);
        // Frequency 8 goes out as 8 × 3,600,000 = 28,800,000 ms and replaces the alarm rather than
        // adding a second one.
        assertEquals(28800000L, Phone.await(mark, 4).getLongExtra("PERIOD", 0));
        assertEquals(8, Phone.prefs().getInt("FreqSpinner", 0));
        assertEquals(1, Phone.alarms().size());
        assertEquals(28800000L, Phone.alarms().get(0).getIntervalMs());

        screen = open();
        // Frequency 1000 cancels the alarm instead of scheduling one.
        choose(screen, "updatefreq", "1000");
        save(screen);
        assertTrue(Phone.alarms().isEmpty());
    }

    @Test
    public void manualModeNeedsACityToSave() {
        WeatherFragmentSettings screen = open();
        CheckBoxPreference auto = (CheckBoxPreference) screen.findPreference("auto_radio");
        CheckBoxPreference manual = (CheckBoxPreference) screen.findPreference("manual_radio");
        assertTrue(auto.isChecked());
        manual.performClick(screen.getPreferenceScreen());
        assertTrue(manual.isChecked());
        assertFalse(auto.isChecked());
        // Manual mode with no city chosen yet disables save; going back to auto enables it again.
        assertFalse(screen.findViewById(R.id.saveBtn).isEnabled());
        auto.performClick(screen.getPreferenceScreen());
        assertTrue(auto.isChecked());
        assertFalse(manual.isChecked());
        assertTrue(screen.findViewById(R.id.saveBtn).isEnabled());
    }

    @Test
    public void saveStoresTheChoicesAndAsksForARefresh() {
        WeatherFragmentSettings screen = open();
        screen.findPreference("manual_radio").performClick(screen.getPreferenceScreen());
        String[] paris = {"Paris", "France", "Ile-de-France", "fr-paris"};
        // Puts Paris into the static strCityinfo as a search would, then broadcasts answer 12 so
        // the screen reads it into the manual summary.
        System.arraycopy(paris, 0, WeatherFragmentSettings.strCityinfo, 0, 4);
        Phone.send(Phone.request(12));
        assertEquals("Paris (France, Ile-de-France)", screen.findPreference("manual_radio").getSummary());
        choose(screen, "updatefreq", "2");
        choose(screen, "tempunit", "F");
        int mark = save(screen);
        SharedPreferences saved = Phone.prefs();
        // Manual mode is stored as Radiochoice 1, with the four city fields and the chosen
        // frequency and unit alongside.
        assertEquals(1, saved.getInt("Radiochoice", -1));
        assertEquals("Paris", saved.getString("Manual_city", ""));
        assertEquals("France", saved.getString("Manual_country", ""));
        assertEquals("Ile-de-France", saved.getString("Manual_adminarea", ""));
        assertEquals("fr-paris", saved.getString("Manual_location", ""));
        assertEquals(2, saved.getInt("FreqSpinner", 0));
        assertEquals("F", saved.getString("UnitSpinner", ""));
        // Save also broadcasts request 1 with CHECKNETWORK true and then finishes the screen.
        assertTrue(Phone.find(mark, 1).getBooleanExtra("CHECKNETWORK", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshShowsProgressUntilTheReply() {
        WeatherFragmentSettings screen = open();
        ButtonPreference refresh = (ButtonPreference) screen.findPreference("refresh_btn");
        int mark = Phone.mark();
        refresh.performClick(screen.getPreferenceScreen());
        idleMainLooper();
        assertTrue(Phone.find(mark, 1).getBooleanExtra("CHECKNETWORK", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While request 1 is out, the progress dialog shows and the refresh row is disabled.
        assertFalse(refresh.isEnabled());

        ContentValues row = new ContentValues();
        row.put("lastupdate", "2026/12/12 PM 1:02:03");
        // The row is updated before answer 2 because the summary shows the provider's lastupdate
        // as read when the answer arrives.
        screen.getContentResolver().update(WeatherFragmentSettings.CONTENT_URI, row, "_id=1", null);
        Phone.send(Phone.request(2));
        assertFalse(dialog.isShowing());
        assertTrue(refresh.isEnabled());
        assertEquals("2026/12/12 PM 1:02:03", refresh.getSummary());

        refresh.performClick(screen.getPreferenceScreen());
        // Answer 3 also re-enables the row, but shows the refreshFail toast.
        Phone.send(Phone.request(3));
        assertTrue(refresh.isEnabled());
        assertEquals(screen.getString(R.string.refreshFail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoOpensTheBrowser() {
        // Tapping the logo starts a browser view of the site's address.
        open().findViewById(R.id.accuIcon).performClick();
        Intent browser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://accuweather.com", browser.getDataString());
    }

    @Test
    public void leavingWithoutWeatherAsksForAnUpdateOrSaysOffline() {
        int mark = Phone.mark();
        open().finish();
        // With an active network, finishing the screen broadcasts request 1 with CHECKNETWORK
        // true.
        assertTrue(Phone.find(mark, 1).getBooleanExtra("CHECKNETWORK", false));

        ConnectivityManager network = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        mark = Phone.mark();
        open().finish();
        // With no active network, finishing broadcasts 10 and no request 1.
        assertNull(Phone.find(mark, 1));
        assertNotNull(Phone.find(mark, 10));
    }
}
