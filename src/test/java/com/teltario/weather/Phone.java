package com.teltario.weather;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The phone's part under Robolectric, which records startService and runs nothing: runs the
 * services that the app starts, and idles the main looper until the service's thread answers.
 */
final class Phone {
    /**
     * Every request and answer between the app and its service travels on this action.
     */
    static final String ACTION = "com.teltario.weather.weatherIntentAction";

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent request(int content) {
        return new Intent(ACTION).putExtra("CONTENT", content);
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("PREF_WEATHER", 0);
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The column's value in the first row of what the provider holds under the uri, by _id. */
    static String first(Uri uri, String column) {
        Cursor cursor = app().getContentResolver().query(uri, null, null, null, "_id");
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        cursor.close();
        return value;
    }

    /** Sends a broadcast and delivers it to the receivers. */
    static void send(Intent intent) {
        app().sendBroadcast(intent);
        idleMainLooper();
    }

    /** How many broadcasts have been sent so far: the mark that await counts from. */
    static int mark() {
        // The count is an index into the recorded list; find starts there, so earlier broadcasts
        // are ignored.
        return shadowOf(app()).getBroadcastIntents().size();
    }

    /** Delivers what is pending, then starts each service that the app has asked for since the last call. */
    static void runStartedServices() {
        idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Each started intent gets a new service instance, created and given startId 1.
            Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
        }
    }

    /** Sends a request, runs the service that it starts and returns the mark from before it. */
    static int ask(Intent request) {
        int mark = mark();
        send(request);
        runStartedServices();
        return mark;
    }

    /** Waits until the service listens to the network provider, and returns the device. */
    static ShadowLocationManager listening() throws InterruptedException {
        ShadowLocationManager device = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // 1500 tries at 20 ms give the service about 30 seconds to register a listener.
        for (int tries = 0; device.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty(); tries++) {
            if (tries == 1500) {
                throw new AssertionError("the service does not listen to the network provider");
            }
            Thread.sleep(20);
        }
        return device;
    }

    /** Reports the device's position to the network provider once the service listens to it. */
    static void reportPosition(double latitude, double longitude) throws InterruptedException {
        ShadowLocationManager device = listening();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        device.simulateLocation(here);
    }

    /** The first weatherIntentAction broadcast after the mark with one of the CONTENT codes, or null. */
    static Intent find(int mark, int... contents) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = mark; i < sent.size(); i++) {
            Intent intent = sent.get(i);
            for (int content : contents) {
                // Broadcasts are scanned in send order, so the earliest match wins whatever order
                // the codes are given in.
                if (ACTION.equals(intent.getAction()) && intent.getIntExtra("CONTENT", -1) == content) {
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Idles the main looper until the service's thread has sent a broadcast with one of the
     * CONTENT codes after the mark, delivers it to the receivers and returns it.
     */
    static Intent await(int mark, int... contents) {
        // About 30 seconds in all: 1500 idles with a 20 ms sleep each.
        for (int tries = 0; tries < 1500; tries++) {
            idleMainLooper();
            Intent answer = find(mark, contents);
            try {
                Thread.sleep(20); // gives the sending thread time to post a found answer to the main looper
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (answer != null) {
                // The answer may have been posted during the sleep; this idle delivers it to the
                // receivers before it is returned.
                idleMainLooper();
                return answer;
            }
        }
        throw new AssertionError("no answer from the service");
    }
}
