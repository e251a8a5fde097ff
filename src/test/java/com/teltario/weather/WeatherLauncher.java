/*
 * Runs the app end to end as on first use: after boot and one placed widget, it fires the
 * scheduled alarm, runs the service that this starts, reports a position to the network provider
 * and waits for the weather answer. It then prints the widget's visible texts and the settings
 * screen that the widget opens. The feed proxy runs from the start and is stopped at the end.
 */
package com.teltario.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import feedserver.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start (mvn -q test -Dtest=WeatherLauncher): runs the app as a phone does on first use, on
 * Robolectric, its host, with the feed stand-in of stubs/; prints the widget and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherLauncher {

    @Test
    public void start() throws Exception {
        FeedServer feed = FeedServer.useAsProxy();
        // Sets Robolectric's clock to the real wall time, so the times stored during this run are
        // current.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Context app = Phone.app();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the network provider enabled the service can listen to it, and reportPosition waits
        // for that listener.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Phone.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidgets(WeatherWidgetProvider.class, R.layout.widgetlayout, 1)[0];

        int mark = Phone.mark();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm that boot scheduled by sending its pending intent; runStartedServices
        // then starts the service this asked for.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Phone.runStartedServices();
        Phone.reportPosition(25.119759, 121.502094);
        // Waits for either answer, 2 or 3, so the run goes on to print even when the update fails.
        Phone.await(mark, 2, 3);

        View widget = widgets.getViewFor(widgetId);
        StringBuilder shown = new StringBuilder("Widget:");
        for (int id : new int[] {R.id.widget_location, R.id.widget_location_long, R.id.widget_state,
                R.id.widget_state_long, R.id.widget_description, R.id.widget_degree, R.id.widget_unit}) {
            TextView text = widget.findViewById(id);
            if (text.getVisibility() == View.VISIBLE && text.length() > 0) {
                // Only visible, non-empty texts are printed, each on its own line, except the
                // unit, which is joined to the degree before it.
                shown.append(id == R.id.widget_unit ? "" : "\n  ").append(text.getText());
            }
        }
        System.out.println(shown);
        widget.findViewById(R.id.widget_layout).performClick();
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        WeatherFragmentSettings settings = Robolectric.buildActivity(WeatherFragmentSettings.class, opened).setup().get();
        System.out.println("Settings screen:");
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            String box = p instanceof CheckBoxPreference ? (((CheckBoxPreference) p).isChecked() ? "(x) " : "( ) ") : "";
            System.out.println("  " + box + p.getTitle() + (TextUtils.isEmpty(p.getSummary()) ? "" : ": " + p.getSummary()));
        }
        feed.stop();
    }
}
