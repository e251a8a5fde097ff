/*
 * Checks the content provider behind the weather row and the city-search table: the rows it holds
 * from the start, updates, inserts and deletes through the resolver, the type it gives for each
 * uri and the error for an unknown path.
 */
package com.teltario.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherContentProviderTest {
    private static final Uri WEATHER = Uri.parse("content://com.teltario.weather.provider/weather");
    private final ContentResolver resolver = Phone.app().getContentResolver();

    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void holdsTheWeatherRowAndTheCitySearch() {
        // Before any update the provider already holds one weather row and one city row, with the
        // literal text null and a fixed first lastupdate.
        assertEquals("null", Phone.first(WeatherWidgetProvider.CONTENT_URI, "cityname"));
        assertEquals("2010/1/1 AM 0:0:0", Phone.first(WEATHER, "lastupdate"));
        assertEquals("null", Phone.first(WeatherFragmentSettings.CONTENT_URI_CITYFIND, "city"));

        ContentValues weather = new ContentValues();
        weather.put("cityname", "Paris");
        // Update returns the number of rows changed, and the _id=1 selection hits the single
        // weather row.
        assertEquals(1, resolver.update(WeatherWidgetProvider.CONTENT_URI, weather, "_id=1", null));
        assertEquals("Paris", Phone.first(WeatherWidgetProvider.CONTENT_URI, "cityname"));

        ContentValues city = new ContentValues();
        city.put("city", "Tokyo");
        resolver.insert(WeatherFragmentSettings.CONTENT_URI_CITYFIND, city);
        // Two rows, the first city row plus Tokyo; an empty selection then deletes every row.
        assertEquals(2, count(WeatherFragmentSettings.CONTENT_URI_CITYFIND));
        resolver.delete(WeatherFragmentSettings.CONTENT_URI_CITYFIND, "", null);
        assertEquals(0, count(WeatherFragmentSettings.CONTENT_URI_CITYFIND));
    }

    @Test
    public void typesAndUnknownUris() {
        assertEquals("com.teltario.weather.provider/weather", resolver.getType(WEATHER));
        assertEquals("com.teltario.weather.provider/weather/1", resolver.getType(WeatherWidgetProvider.CONTENT_URI));
        assertEquals("com.teltario.weather.provider/cityfind", resolver.getType(WeatherFragmentSettings.CONTENT_URI_CITYFIND));
        Uri unknown = Uri.parse("content://com.teltario.weather.provider/forecast");
        // A path the provider does not know, such as forecast, is rejected with
        // IllegalArgumentException for query and insert alike.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));
    }
}
