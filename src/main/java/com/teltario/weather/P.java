package com.teltario.weather;

public class P {
    /**
     * Update frequencies in hours, in the order of the freq_menu array; 1000 stands for no
     * periodic update.
     */
    static final int[] PREF_FREQLIST = {
        1, 2, 4, 8, 12, 1000
    };
    public static final String[] PREF_UNITLIST = {
        "C", "F"
    };

    /**
     * Names and order match the columns of the weather table created in WeatherContentProvider.
     */
    static final String[] WEATHER_QUERY_COLUMNS = {
        "_id", "cityname", "weathertext",
        "tempunits", "temperature", "realfeel",
        "humidity", "windspeed", "winddirection",
        "speedunits", "weathericon", "url",
        "lastupdate"
    };

    /**
     * Names and order match the columns of the cityfind table.
     */
    static final String[] CITYFIND_QUERY_COLUMNS = {
        "_id", "city", "country",
        "adminArea", "location"
    };

    /**
     * The three direction arrays run in parallel: index i is the same sixteenth of the compass,
     * 22.5 degrees apart, so index 4 is "E", "90" and R.string.dirE.
     */
    static final String[] WEATHER_DIRECTION_STRING = {
        "N", "NNE", "NE", "ENE", "E",
        "ESE", "SE", "SSE", "S", "SSW",
        "SW", "WSW", "W", "WNW", "NW", "NNW"
    };

    static final String[] WEATHER_DIRECTION_DOUBLE = {
        "0", "22.5", "45", "67.5", "90",
        "112.5", "135", "157.5", "180", "202.5",
        "225", "247.5", "270", "292.5", "315", "337.5"
    };

    static final int[] WEATHER_DIRECTION_RESOURCE = {
        R.string.dirN, R.string.dirNNE, R.string.dirNE, R.string.dirENE, R.string.dirE,
        R.string.dirESE, R.string.dirSE, R.string.dirSSE, R.string.dirS, R.string.dirSSW,
        R.string.dirSW, R.string.dirWSW, R.string.dirW, R.string.dirWNW, R.string.dirNW, R.string.dirNNW
    };

    /**
     * The feed langIds that a city search tries in turn while it finds nothing; 0 stands for the
     * default locale's langId.
     */
    static final int[] WEATHER_CITY_LANGID = {
        0, 1, 28, 3, 8, 9, 14, 13, 25, 2,
        6, 5, 23, 19, 10, 7, 4, 21, 29, 20,
        17, 33, 31, 26, 27
    };
}
