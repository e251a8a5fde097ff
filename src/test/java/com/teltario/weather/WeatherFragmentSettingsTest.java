package com.teltario.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherFragmentSettingsTest {

    private static WeatherFragmentSettings open() {
        return Robolectric.buildActivity(WeatherFragmentSettings.class).setup().get();
    }

    private static void choose(WeatherFragmentSettings screen, String key, String value) {
        ListPreference list = (ListPreference) screen.findPreference(key);
        list.getOnPreferenceChangeListener().onPreferenceChange(list, value);
    }

    private static int save(WeatherFragmentSettings screen) {
        int mark = Phone.mark();
        screen.findViewById(R.id.saveBtn).performClick();
        idleMainLooper();
        return mark;
    }

    @Test
    public void saveChangesTheAlarmOnlyForAChosenFrequency() {
        Phone.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        save(open());
        assertEquals(1, Phone.alarms().size());
        assertEquals(14400000L, Phone.alarms().get(0).getIntervalMs());

        WeatherFragmentSettings screen = open();
        choose(screen, "updatefreq", "8");
        int mark = save(screen);
        assertEquals(28800000L, Phone.await(mark, 4).getLongExtra("PERIOD", 0));
        assertEquals(8, Phone.prefs().getInt("FreqSpinner", 0));
        assertEquals(1, Phone.alarms().size());
        assertEquals(28800000L, Phone.alarms().get(0).getIntervalMs());

        screen = open();
        choose(screen, "updatefreq", "1000");
        save(screen);
        assertTrue(Phone.alarms().isEmpty());
    }
}
