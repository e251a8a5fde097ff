/*
 * Runs the update and city-search service against the feed proxy and checks what it stores: the
 * weather row in the widget provider, the city table and the queries sent to the feed. Requests go
 * out through Phone.ask, which runs the service, and the tests wait for its answers: 2 or 3 for an
 * update, 6 or 7 for a search. Position tests drive the network provider through the shadow
 * LocationManager.
 */
package com.teltario.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;

import feedserver.FeedServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private FeedServer feed;
    private final ShadowLocationManager device =
            shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE));

    @Before
    public void startFeed() throws Exception {
        feed = FeedServer.useAsProxy();
    }

    @After
    public void stopFeed() {
        feed.stop();
    }

    /**
     * Stores unit, mode and manual location before asking, since the update follows them; returns
     * the answer's code, 2 or 3.
     */
    private static int update(String unit, int mode, String location) {
        Phone.prefs().edit().putString("UnitSpinner", unit).putInt("Radiochoice", mode)
                .putString("Manual_location", location).commit();
        return Phone.await(Phone.ask(Phone.request(1)), 2, 3).getIntExtra("CONTENT", 0);
    }

    private static String weather(String column) {
        return Phone.first(WeatherWidgetProvider.CONTENT_URI, column);
    }

    private static List<String> cities() {
        List<String> cities = new ArrayList<String>();
        Cursor rows = Phone.app().getContentResolver().query(WeatherFragmentSettings.CONTENT_URI_CITYFIND,
                P.CITYFIND_QUERY_COLUMNS, null, null, "_id");
        while (rows.moveToNext()) {
            // Takes columns 1 to 4 of the projection, joined by |, which the checks below read as
            // city|country|admin area|location id.
            cities.add(rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getString(3) + "|" + rows.getString(4));
        }
        rows.close();
        return cities;
    }

    private static int search(String name) {
        int mark = Phone.ask(Phone.request(5).putExtra("CITYNAME", name));
        return Phone.await(mark, 6, 7).getIntExtra("CONTENT", 0);
    }

    @Test
    public void manualLocationStoresItsWeatherInTheChosenUnit() {
        assertEquals(2, update("C", 1, "gb-london"));
        assertEquals("London", weather("cityname"));
        assertEquals("Showers", weather("weathertext"));
        assertEquals("7", weather("temperature"));
        assertEquals("C", weather("tempunits"));
        assertEquals("WSW", weather("winddirection"));
        assertTrue(weather("lastupdate").matches("\\d{4}/\\d\\d/\\d\\d [AP]M \\d+:\\d\\d:\\d\\d"));
        // The first feed request names the manual location, with metric=1 for unit C.
        assertTrue(feed.requests().get(0).getQuery().contains("location=gb-london&metric=1"));

        assertEquals(2, update("F", 1, "gb-london"));
        // Asked again in F, the row holds 45 with F and MPH; 7 °C is 44.6 °F, so the two readings
        // agree.
        assertEquals("45", weather("temperature"));
        assertEquals("F", weather("tempunits"));
        assertEquals("MPH", weather("speedunits"));
    }

    @Test
    public void unknownLocationOrModeFails() {
        assertEquals(3, update("C", 1, "xx-nowhere"));
        assertEquals(3, update("C", 2, "gb-london"));
        // Neither failed update writes the row, so the literal null remains; mode 2 is neither
        // auto 0 nor manual 1.
        assertEquals("null", weather("cityname"));
    }

    @Test
    public void numericWindDirectionsGetTheirNames() {
        String[][] cases = {{"au-sydney", "E"}, {"eg-cairo", "N"}, {"jp-tokyo", "NE"}};
        for (String[] c : cases) {
            assertEquals(2, update("C", 1, c[0]));
            // Each location's wind is stored as the compass name given here, E, N or NE.
            assertEquals(c[1], weather("winddirection"));
        }
    }

    @Test
    public void noLocationProviderFailsQuietlyThenSaysSo() {
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Phone.prefs().edit().putInt("Radiochoice", 0).commit();
        int mark = Phone.ask(Phone.request(1));
        Phone.await(mark, 11);
        // With both providers off, auto mode sends 11 and then 3 with SHOWTOAST false, which the
        // default of true shows was set.
        assertFalse(Phone.find(mark, 3).getBooleanExtra("SHOWTOAST", true));
    }

    @Test
    public void reportedPositionGivesTheNearestCity() throws Exception {
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Phone.prefs().edit().putInt("Radiochoice", 0).putString("UnitSpinner", "F").commit();
        int mark = Phone.ask(Phone.request(1));
        Phone.reportPosition(48.8567, 2.3508);
        Phone.await(mark, 2);
        assertEquals("Paris", weather("cityname"));
        assertEquals("48", weather("temperature"));
        // The position goes to the feed cut to two decimals, not rounded: 48.8567 becomes 48.85
        // and 2.3508 becomes 2.35, with metric=0 for F.
        assertTrue(feed.requests().get(0).getQuery().startsWith("slat=48.85&slon=2.35&metric=0"));
    }

    @Test
    public void eachPositionRequestEndsItsThreadAndOneWithoutAFixFailsAtTheTimeout() throws Exception {
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Phone.prefs().edit().putInt("Radiochoice", 0).putString("UnitSpinner", "C").commit();
        Intent start = new Intent(Phone.app(), WeatherService.class).putExtra("QUERYTYPE", "QUERYWEATHER");
        ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class, start).create();
        int mark = Phone.mark();
        service.startCommand(0, 1);
        Phone.reportPosition(25.03, 121.56);
        Phone.await(mark, 2);
        // The worker is the thread of the handler's looper, and once answer 2 is out it must end
        // within 5 seconds.
        Thread worker = service.get().handler.getLooper().getThread();
        worker.join(5000);
        assertFalse(worker.isAlive());

        // A second request to the same service, before it is stopped, gets no fix.
        mark = Phone.mark();
        service.startCommand(0, 2);
        Phone.listening();
        // A second start gives the handler a new thread; idling its looper by 601 seconds lets its
        // position timeout run, which sends 3, removes the listener and ends the thread.
        worker = service.get().handler.getLooper().getThread();
        shadowOf(service.get().handler.getLooper()).idleFor(Duration.ofSeconds(601));
        Phone.await(mark, 3);
        assertTrue(device.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void citySearchKeepsOnlyTheLatestMatches() {
        assertEquals(6, search("Tokyo"));
        // Each search replaces the table: Tokyo leaves one row, and the lowercase london then
        // leaves both Londons and no Tokyo.
        assertEquals(1, cities().size());
        assertEquals(6, search("london"));
        List<String> cities = cities();
        assertEquals(2, cities.size());
        assertTrue(cities.contains("London|United Kingdom|England|gb-london"));
        assertTrue(cities.contains("London|Canada|Ontario|ca-london"));
    }

    @Test
    public void unmatchedNameIsAskedInEveryLanguageAndFailedFeedGives7() {
        assertEquals(6, search("Atlantis"));
        assertTrue(cities().isEmpty());
        // An unmatched name answers 6 with no rows after one feed request per language id;
        // requests 1 onwards end with their id, and request 0 is not checked.
        assertEquals(P.WEATHER_CITY_LANGID.length, feed.requests().size());
        for (int i = 1; i < P.WEATHER_CITY_LANGID.length; i++) {
            assertTrue(feed.requests().get(i).getQuery().endsWith("&langId=" + P.WEATHER_CITY_LANGID[i]));
        }
        feed.stop();
        // With the feed stopped, the search answers 7.
        assertEquals(7, search("Tokyo"));
    }
}
