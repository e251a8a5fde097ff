/*
 * Checks that localeMappingLangId turns the default Locale's language and country into the feed's
 * numeric language id.
 */
package com.teltario.weather.accuWeather;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class BaseFeedParserTest {

    @Test
    public void localeMapsToTheFeedsLanguageId() {
        Locale before = Locale.getDefault();
        try {
            String[][] cases = {{"en", "GB", "28"}, {"en", "US", "1"}, {"fr", "CA", "32"}, {"fr", "FR", "3"},
                {"zh", "TW", "14"}, {"zh", "CN", "13"}, {"xx", "", "1"}};
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                // The message names the pair under test; xx with no country expects 1, the same id
                // as en-US.
                assertEquals(c[0] + "-" + c[1], Integer.parseInt(c[2]), BaseFeedParser.localeMappingLangId());
            }
        } finally {
            Locale.setDefault(before);
        }
    }
}
