package com.teltario.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void placedWidgetWithoutWeatherShowsNoDataAndOpensSettings() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
        int id = widgets.createWidgets(WeatherWidgetProvider.class, R.layout.widgetlayout, 1)[0];
        View view = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.infor1),
                ((TextView) view.findViewById(R.id.widget_location)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_noinfoimage).getVisibility());

        view.findViewById(R.id.widget_layout).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WeatherFragmentSettings.class.getName(), opened.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(WeatherFragmentSettings.class, opened).setup().get();
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
    }
}
