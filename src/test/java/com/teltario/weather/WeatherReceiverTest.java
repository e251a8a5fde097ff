/*
 * Tests the broadcast receiver: boot stores default preferences and schedules the repeating alarm,
 * request 1 starts the update service or reports no network, a further request waits while one is
 * unanswered, and request 4 replaces the alarm. Started and stopped services are only recorded,
 * and are read here from the application's shadow.
 */
package com.teltario.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.provider.Settings;

import feedserver.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WeatherReceiverTest {
    private final ShadowApplication phone = shadowOf(Phone.app());

    private static void boot() {
        Phone.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void firstBootStoresTheDefaultsAndAFourHourAlarm() {
        boot();
        // The defaults are auto mode 0, frequency 4 and unit C, with one wake-up alarm every 4 ×
        // 3,600,000 = 14,400,000 ms.
        assertEquals(0, Phone.prefs().getInt("Radiochoice", -1));
        assertEquals(4, Phone.prefs().getInt("FreqSpinner", -1));
        assertEquals("C", Phone.prefs().getString("UnitSpinner", ""));
        assertEquals(1, Phone.alarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, Phone.alarms().get(0).getType());
        assertEquals(14400000L, Phone.alarms().get(0).getIntervalMs());
    }

    @Test
    public void bootRegistersTheStoredFrequencyAndNoneForNever() {
        // A stored frequency of 1000 schedules nothing at boot, while 8 gives an alarm every
        // 28,800,000 ms.
        Phone.prefs().edit().putInt("FreqSpinner", 1000).commit();
        boot();
        assertTrue(Phone.alarms().isEmpty());
        Phone.prefs().edit().putInt("FreqSpinner", 8).commit();
        boot();
        assertEquals(28800000L, Phone.alarms().get(0).getIntervalMs());
    }

    @Test
    public void setupWizardObserverAsksForAnUpdateOnceProvisioned() {
        boot();
        ContentResolver resolver = Phone.app().getContentResolver();
        // Boot has registered an observer on the DEVICE_PROVISIONED setting; the test calls its
        // onChange itself after each change of the value.
        ContentObserver observer = shadowOf(resolver)
                .getContentObservers(Settings.Secure.getUriFor(Settings.Secure.DEVICE_PROVISIONED)).iterator().next();
        int mark = Phone.mark();
        Settings.Secure.putInt(resolver, Settings.Secure.DEVICE_PROVISIONED, 0);
        observer.onChange(false);
        // While the value is 0 nothing is asked; once it is 1, request 1 goes out with
        // CHECKNETWORK false, and since getBooleanExtra's default here is true, that proves the
        // extra was set.
        assertNull(Phone.find(mark, 1));
        Settings.Secure.putInt(resolver, Settings.Secure.DEVICE_PROVISIONED, 1);
        observer.onChange(false);
        assertFalse(Phone.find(mark, 1).getBooleanExtra("CHECKNETWORK", true));
    }

    @Test
    public void updateRequestWithoutNetworkStartsTheServiceOnlyWhenAsked() {
        ConnectivityManager network = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        int mark = Phone.mark();
        Phone.send(Phone.request(1));
        assertNotNull(Phone.find(mark, 10));
        // Without a network a plain request 1 only broadcasts 10, while one with CHECKNETWORK true
        // still starts the service with QUERYTYPE QUERYWEATHER.
        assertNull(phone.getNextStartedService());

        Phone.send(Phone.request(1).putExtra("CHECKNETWORK", true));
        assertEquals("QUERYWEATHER", phone.getNextStartedService().getStringExtra("QUERYTYPE"));
    }

    @Test
    public void secondRequestDuringAFreshUpdateStartsNoServiceUntilTheReply() throws Exception {
        FeedServer feed = FeedServer.useAsProxy();
        try {
            Phone.prefs().edit().putInt("Radiochoice", 1).putString("Manual_location", "tw-taipei")
                    .putString("UnitSpinner", "C").commit();
            Phone.await(Phone.ask(Phone.request(1)), 2);
            // The first update runs to answer 2, and the service is stopped afterwards.
            assertEquals(WeatherService.class.getName(), phone.getNextStoppedService().getComponent().getClassName());

            Phone.send(Phone.request(1));
            assertNotNull(phone.getNextStartedService());
            Phone.send(Phone.request(1));
            // A request made while the started service has not yet answered starts no second
            // service; answer 3 stops it, and the next request starts one again.
            assertNull(phone.getNextStartedService());
            Phone.send(Phone.request(3));
            assertNotNull(phone.getNextStoppedService());
            Phone.send(Phone.request(1));
            assertNotNull(phone.getNextStartedService());
        } finally {
            feed.stop();
        }
    }

    @Test
    public void alarmRequestReplacesTheAlarmWithTheNewPeriod() {
        boot();
        Phone.send(Phone.request(4).putExtra("PERIOD", 3600000L));
        // There is still one alarm, now every 3,600,000 ms as given in PERIOD.
        assertEquals(1, Phone.alarms().size());
        assertEquals(3600000L, Phone.alarms().get(0).getIntervalMs());
    }
}
