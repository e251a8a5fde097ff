/*
 * Drives the manual city search across its screens: the settings screen's manual radio opens the
 * search screen, and its button broadcasts the trimmed name as request 5 and runs the service. The
 * answers then close a progress dialog and either finish with one city, open a list of several, or
 * raise a toast. Every test starts on the search screen built in setUp.
 */
package com.teltario.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import feedserver.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CitySearchScreensTest {
    private FeedServer feed;
    private WeatherFragmentSettings settings;
    private WeatherManualActivity manual;

    @Before
    public void openManualScreenFromSettings() throws Exception {
        feed = FeedServer.useAsProxy();
        settings = Robolectric.buildActivity(WeatherFragmentSettings.class).setup().get();
        settings.findPreference("manual_radio").performClick(settings.getPreferenceScreen());
        // Under Robolectric the click only records the search screen's intent, so the activity is
        // built here from that intent.
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        manual = Robolectric.buildActivity(WeatherManualActivity.class, opened).setup().get();
    }

    @After
    public void stopFeed() {
        feed.stop();
    }

    private ImageButton searchButton() {
        return manual.findViewById(R.id.ImgBtn);
    }

    /**
     * Returns the broadcast count from before the click, so find and await look only at the
     * request and the answers that this search caused.
     */
    private int search(String name) {
        ((EditText) manual.findViewById(R.id.EditText)).setText(name);
        int mark = Phone.mark();
        searchButton().performClick();
        Phone.runStartedServices();
        return mark;
    }

    @Test
    public void searchButtonFollowsTheTrimmedText() {
        EditText text = manual.findViewById(R.id.EditText);
        ImageView icon = manual.findViewById(R.id.ImgView);
        // Blanks alone count as empty, so the button is off and the dimmed icon shows; once the
        // trimmed text has characters, the button and the normal icon come back.
        text.setText("   ");
        assertFalse(searchButton().isEnabled());
        assertEquals(R.drawable.asus_ep_search_icon_d, shadowOf(icon.getDrawable()).getCreatedFromResId());
        text.setText(" Paris ");
        assertTrue(searchButton().isEnabled());
        assertEquals(R.drawable.asus_ep_search_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void oneCityFoundIsTakenBackToTheSettings() {
        int mark = search(" Paris ");
        assertEquals("Paris", Phone.find(mark, 5).getStringExtra("CITYNAME"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Answer 6 ends the search and answer 12 hands the city to the settings screen; the dialog
        // stays up until then, so both awaits must come before the checks.
        Phone.await(mark, 6);
        Phone.await(mark, 12);
        assertFalse(dialog.isShowing());
        assertTrue(manual.isFinishing());
        assertEquals("fr-paris", WeatherFragmentSettings.strCityinfo[3]);
        // Built as city (country, admin area) from strCityinfo, whose slot 3 holds the location
        // id.
        assertEquals("Paris (France, Ile-de-France)", settings.findPreference("manual_radio").getSummary());
        assertTrue(settings.findViewById(R.id.saveBtn).isEnabled());
    }

    @Test
    public void severalCitiesAreListedAndATapPicksOne() {
        Phone.await(search("London"), 6);
        Intent list = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(WeatherListViewActivity.class.getName(), list.getComponent().getClassName());
        WeatherListViewActivity screen = Robolectric.buildActivity(WeatherListViewActivity.class, list).setup().get();
        ListView rows = screen.findViewById(R.id.cityFindListView);
        // getCount includes the single header, so 3 means two cities at positions 1 and 2, each
        // shown as country, admin area.
        assertEquals(1, rows.getHeaderViewsCount());
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("United Kingdom, England", rows.getAdapter().getItem(1));
        assertEquals("Canada, Ontario", rows.getAdapter().getItem(2));

        int mark = Phone.mark();
        shadowOf(rows).performItemClick(2);
        Phone.await(mark, 12);
        // Position 2 is sent as ITEM 1, the position less the header; answer 12 then sets the
        // second city's location id, and both screens finish.
        assertEquals(1, Phone.find(mark, 8).getIntExtra("ITEM", -1));
        assertEquals("ca-london", WeatherFragmentSettings.strCityinfo[3]);
        assertTrue(screen.isFinishing());
        assertTrue(manual.isFinishing());
    }

    @Test
    public void aMatchWithoutAdminAreaIsListedWithItBlank() {
        ContentValues match = new ContentValues();
        match.put("city", "Singapore");
        match.put("country", "Singapore");
        match.put("location", "sg-singapore");
        // Deleting first leaves the inserted row as the only city, at position 1; its missing
        // adminarea leaves the text ending in a comma and a blank.
        Phone.app().getContentResolver().delete(WeatherFragmentSettings.CONTENT_URI_CITYFIND, "", null);
        Phone.app().getContentResolver().insert(WeatherFragmentSettings.CONTENT_URI_CITYFIND, match);
        WeatherListViewActivity screen = Robolectric.buildActivity(WeatherListViewActivity.class).setup().get();
        ListView rows = screen.findViewById(R.id.cityFindListView);
        assertEquals("Singapore, ", rows.getAdapter().getItem(1));
    }

    @Test
    public void noCityFailedSearchAndNoNetworkAreToldByToast() {
        Phone.await(search("Atlantis"), 6);
        // Answer 6 with no city stored ends in the nocityfound toast, while the button stays
        // enabled for another try.
        assertEquals(manual.getString(R.string.nocityfound), ShadowToast.getTextOfLatestToast());
        assertTrue(searchButton().isEnabled());
        // A bare answer 7, with no search running, is enough to raise the searchFail toast.
        Phone.send(Phone.request(7));
        assertEquals(manual.getString(R.string.searchFail), ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) manual.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int mark = search("Paris");
        assertEquals(manual.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // Without an active network the click only toasts, and no request 5 is ever broadcast.
        assertNull(Phone.find(mark, 5));
    }
}
