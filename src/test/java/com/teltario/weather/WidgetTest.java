/*
 * Drives the weather widget provider through Robolectric. Widgets are placed with the shadow
 * AppWidgetManager, weather rows are written through the app's content resolver and broadcasts are
 * sent with the Phone helper. Each test then reads back the rendered views, started activities,
 * toasts or stored language preference.
 */
package com.teltario.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * createWidgets places widgets of the given provider and layout and returns their ids, and
     * getViewFor gives the view drawn for an id, so reads after a broadcast see the redraw.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Phone.app()));

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Updates the row matched by _id=1. The fixed humidity, wind direction, speed and speed units
     * are what make the expected description Humidity 78%, Winds SW 11 KM/H, and the fixed
     * temperature gives the degree text 24.
     */
    private static void store(String city, String text, String icon, String unit) {
        ContentValues row = new ContentValues();
        row.put("cityname", city);
        row.put("weathertext", text);
        row.put("weathericon", icon);
        row.put("tempunits", unit);
        row.put("temperature", "24");
        row.put("humidity", "78%");
        row.put("winddirection", "SW");
        row.put("windspeed", "11");
        row.put("speedunits", "KM/H");
        Phone.app().getContentResolver().update(WeatherWidgetProvider.CONTENT_URI, row, "_id=1", null);
    }

    @Test
    public void placedWidgetWithoutWeatherShowsNoDataAndOpensSettings() {
        int id = widgets.createWidgets(WeatherWidgetProvider.class, R.layout.widgetlayout, 1)[0];
        View view = widgets.getViewFor(id);
        assertEquals(Phone.app().getString(R.string.infor1), text(view, R.id.widget_location));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_noinfoimage).getVisibility());

        view.findViewById(R.id.widget_layout).performClick();
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(WeatherFragmentSettings.class.getName(), opened.getComponent().getClassName());
        // The started intent is run through a real activity lifecycle, so the settings screen must
        // actually build its five preferences.
        WeatherFragmentSettings settings = Robolectric.buildActivity(WeatherFragmentSettings.class, opened).setup().get();
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void storedWeatherIsDrawnAndEveryWidgetRedrawnOnContent2() {
        // The row is stored before placement, so the first draw already uses it; icon 7 is
        // expected to give the cloudy drawable.
        store("Taipei", "Mostly Cloudy", "7", "C");
        int[] ids = widgets.createWidgets(WeatherWidgetProvider.class, R.layout.widgetlayout, 2);
        View view = widgets.getViewFor(ids[0]);
        ImageView picture = view.findViewById(R.id.widget_bgimage);
        assertEquals(R.drawable.asus_ep_weather_cloudy, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("Taipei", text(view, R.id.widget_location));
        assertEquals("Mostly Cloudy", text(view, R.id.widget_state));
        assertEquals("Humidity 78%, Winds SW 11 KM/H", text(view, R.id.widget_description));
        // Degree and unit are separate views; unit C gives a space and U+2103, the degree Celsius
        // sign, so the joined text is 24 followed by it.
        assertEquals("24 \u2103", text(view, R.id.widget_degree) + text(view, R.id.widget_unit));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_noinfoimage).getVisibility());

        store("Rio de Janeiro", "Partly Sunny with Showers", "14", "F");
        // After the second store, the broadcast must redraw both widgets. The longer city and text
        // must land in the _long views while the short ones turn invisible, and unit F gives
        // U+2109.
        Phone.send(Phone.request(2));
        for (int id : ids) {
            view = widgets.getViewFor(id);
            assertEquals("Rio de Janeiro", text(view, R.id.widget_location_long));
            assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_location).getVisibility());
            assertEquals("Partly Sunny with Showers", text(view, R.id.widget_state_long));
            assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_state).getVisibility());
            assertEquals(" \u2109", text(view, R.id.widget_unit));
        }
        // view still holds the last loop iteration, the second widget; icon 14 is expected to map
        // to the partly sunny with showers drawable.
        picture = view.findViewById(R.id.widget_bgimage);
        assertEquals(R.drawable.asus_ep_weather_partlysunnywithshowers, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void failureToastsFollowTheBroadcast() {
        // With SHOWTOAST false no toast may appear. The same request without the extra shows
        // refreshFail, and the one built from 11 shows no_provider.
        Phone.send(Phone.request(3).putExtra("SHOWTOAST", false));
        assertEquals(0, ShadowToast.shownToastCount());
        Phone.send(Phone.request(3));
        assertEquals(Phone.app().getString(R.string.refreshFail), ShadowToast.getTextOfLatestToast());
        Phone.send(Phone.request(11));
        assertEquals(Phone.app().getString(R.string.no_provider), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageChangeAsksForARefresh() {
        // The default Locale is JVM-wide, so it is set explicitly for each step and restored in
        // finally even when an assertion fails.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            int mark = Phone.mark();
            widgets.createWidgets(WeatherWidgetProvider.class, R.layout.widgetlayout, 1);
            assertEquals("en", Phone.prefs().getString("language", ""));
            assertNull(Phone.find(mark, 1));

            Locale.setDefault(Locale.FRENCH);
            Phone.send(Phone.request(2));
            assertEquals("fr", Phone.prefs().getString("language", ""));
            // After the switch to French, find returns an intent whose CHECKNETWORK extra must be
            // present and false; a missing extra would yield the getter's default of true and
            // fail.
            assertFalse(Phone.find(mark, 1).getBooleanExtra("CHECKNETWORK", true));
        } finally {
            Locale.setDefault(before);
        }
    }
}
