/*
 * Serves fixed XML over HTTP on the loopback address. useAsProxy starts the server on a port the
 * OS picks and writes that host and port into http.proxyHost and http.proxyPort, so
 * HttpURLConnection requests for http URLs in this JVM reach it whatever host they name; stop
 * shuts it down and clears both properties. Each handler first calls query, which records the raw
 * request URI before decoding parameters, so requests() also lists requests answered 404. Answers
 * depend only on the query and the static CITIES rows.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the weather feed server that BaseFeedParser and CityFeedParser call, which can't be
 * had here. It answers from its own small table of cities on this machine's loopback, and the app
 * reaches it through the JVM's proxy settings (see useAsProxy), so its contexts match on the path.
 * <ul>
 * <li>weather-data.asp?location=ID or ?slat=..&amp;slon=.. with metric=0|1: the adc_database
 * document with units, local and currentconditions for that city, or for the city nearest to the
 * position; an unknown id answers 404.</li>
 * <li>city-find.asp?location=NAME: a citylist with one location element per city of that name
 * (case-insensitive); no match gives an empty citylist.</li>
 * </ul>
 */
public class FeedServer {
    static final String NAMESPACE = "http://www.accuweather.com";

    /** city, country, admin area, location id, latitude, longitude, temperature and realfeel in
     * degrees C, humidity, weather text, weather icon, wind speed in km/h, wind direction. */
    static final Object[][] CITIES = {
        {"Taipei", "Taiwan", "Taipei City", "tw-taipei", 25.03, 121.56, 24, 26, "78%", "Mostly Cloudy", 6, 11, "225"},
        {"Tokyo", "Japan", "Tokyo", "jp-tokyo", 35.68, 139.69, 12, 10, "55%", "Sunny", 1, 8, "NE"},
        {"London", "United Kingdom", "England", "gb-london", 51.51, -0.13, 7, 4, "85%", "Showers", 12, 19, "247.5"},
        {"London", "Canada", "Ontario", "ca-london", 42.98, -81.25, -3, -8, "70%", "Flurries", 19, 24, "NW"},
        {"Paris", "France", "Ile-de-France", "fr-paris", 48.86, 2.35, 9, 7, "80%", "Fog", 11, 6, "S"},
        {"Springfield", "United States", "Illinois", "us-springfield-il", 39.80, -89.64, 4, 0, "65%", "Partly Sunny", 3, 17, "315"},
        {"Springfield", "United States", "Missouri", "us-springfield-mo", 37.21, -93.29, 8, 6, "60%", "Intermittent Clouds", 4, 13, "WSW"},
        {"Sydney", "Australia", "New South Wales", "au-sydney", -33.87, 151.21, 27, 29, "60%", "Hazy Sunshine", 5, 20, "90"},
        {"Reykjavik", "Iceland", "Capital Region", "is-reykjavik", 64.15, -21.94, -1, -7, "75%", "Snow", 22, 30, "0"},
        {"Cairo", "Egypt", "Cairo", "eg-cairo", 30.04, 31.24, 22, 21, "40%", "Windy", 32, 35, "340"},
        {"Singapore", "Singapore", "Central", "sg-singapore", 1.29, 103.85, 31, 36, "84%", "Thunderstorms", 15, 9, "135"},
        {"Rio de Janeiro", "Brazil", "Rio de Janeiro", "br-rio-de-janeiro", -22.91, -43.17, 29, 33, "72%", "Partly Sunny with T-Storms", 17, 14, "SSE"},
    };

    private final HttpServer server;
    private final List<URI> requests = Collections.synchronizedList(new ArrayList<URI>());

    private FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/widget/asus1/weather-data.asp", this::weatherData);
        server.createContext("/widget/asus1/city-find.asp", this::cityFind);
    }

    /** Starts a server on a free loopback port and points the JVM's HTTP proxy settings at it. */
    public static FeedServer useAsProxy() throws IOException {
        FeedServer feed = new FeedServer();
        feed.server.start();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(feed.server.getAddress().getPort()));
        return feed;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The requests answered so far, in order. */
    public List<URI> requests() {
        synchronized (requests) {
            return new ArrayList<URI>(requests);
        }
    }

    private void weatherData(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Object[] city = null;
        if (query.containsKey("location")) {
            for (Object[] c : CITIES) {
                if (c[3].equals(query.get("location"))) city = c;
            }
        } else if (query.containsKey("slat") && query.containsKey("slon")) {
            city = nearest(Double.parseDouble(query.get("slat")), Double.parseDouble(query.get("slon")));
        }
        if (city == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        boolean metric = "1".equals(query.get("metric"));
        answer(exchange, 200, "<adc_database xmlns=\"" + NAMESPACE + "\">"
                + "<units><temp>" + (metric ? "C" : "F") + "</temp><speed>" + (metric ? "KM/H" : "MPH") + "</speed></units>"
                + "<local><city>" + xml(city[0]) + "</city></local>"
                + "<currentconditions>"
                + "<temperature>" + temperature((Integer) city[6], metric) + "</temperature>"
                + "<realfeel>" + temperature((Integer) city[7], metric) + "</realfeel>"
                + "<humidity>" + city[8] + "</humidity>"
                + "<weathertext>" + xml(city[9]) + "</weathertext>"
                + "<weathericon>" + city[10] + "</weathericon>"
                + "<windspeed>" + (metric ? city[11] : Math.round((Integer) city[11] / 1.609344)) + "</windspeed>"
                + "<winddirection>" + city[12] + "</winddirection>"
                + "<url>http://asus1.accu-weather.com/forecast/" + city[3] + "</url>"
                + "</currentconditions></adc_database>");
    }

    private void cityFind(HttpExchange exchange) throws IOException {
        String name = query(exchange).get("location");
        StringBuilder body = new StringBuilder("<adc_database xmlns=\"" + NAMESPACE + "\"><citylist>");
        for (Object[] c : CITIES) {
            if (((String) c[0]).equalsIgnoreCase(name)) {
                body.append("<location city=\"").append(xml(c[0])).append("\" country=\"").append(xml(c[1]))
                        .append("\" adminArea=\"").append(xml(c[2])).append("\" location=\"").append(c[3]).append("\"/>");
            }
        }
        answer(exchange, 200, body.append("</citylist></adc_database>").toString());
    }

    private static Object[] nearest(double lat, double lon) {
        Object[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] c : CITIES) {
            double dLat = (Double) c[4] - lat;
            double dLon = ((Double) c[5] - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        return best;
    }

    private static long temperature(int celsius, boolean metric) {
        return metric ? celsius : Math.round(celsius * 9 / 5.0 + 32);
    }

    private static String xml(Object text) {
        return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private Map<String, String> query(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        requests.add(uri);
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
