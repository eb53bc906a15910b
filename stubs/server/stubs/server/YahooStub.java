package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Yahoo! map web APIs (map.yahooapis.jp). /weather/V1/place?appid=ID&coordinates=
 * LON,LAT[ LON,LAT...] answers one Feature per point (up to 10) in the API's XML: the observed
 * rainfall now and forecasts for the next 60 minutes in 10-minute steps, mm/h. The rainfall is
 * computed from the point and the 10-minute slot: a rain band that drifts east over the time.
 * Any appid is taken; a missing or unreadable coordinate answers 400.
 * /geocode/cont/V1/contentsGeoCoder?query=TEXT answers the landmarks of
 * stubs/data/map.yahooapis.jp/landmarks.tsv (name, longitude, latitude) whose name contains the query, as
 * Features with "lon,lat" Coordinates. /alt/V1/getAltitude (form or query coordinates=LON,LAT,...)
 * answers one Feature per point with its Id (1-based) and the Altitude of GsiStub's surface there.
 */
public final class YahooStub implements StubServer.Handler {

    @Override
    public StubServer.Reply handle(String method, String path, Map<String, String> query, byte[] body) {
        if (path.equals("/weather/V1/place")) {
            return weather(query.getOrDefault("coordinates", ""));
        }
        if (path.equals("/geocode/cont/V1/contentsGeoCoder")) {
            return geocode(query.getOrDefault("query", ""));
        }
        if (path.equals("/alt/V1/getAltitude")) {
            Map<String, String> all = new LinkedHashMap<>(query);
            all.putAll(form(body));
            return altitude(all.getOrDefault("coordinates", ""));
        }
        return StubServer.Reply.text(404, "text/plain", "not found: " + path);
    }

    private static StubServer.Reply weather(String coordinates) {
        String[] points = coordinates.trim().split("[ +]+");
        if (coordinates.trim().isEmpty() || points.length > 10) {
            return StubServer.Reply.text(400, "text/plain", "coordinates: 1 to 10 points");
        }
        long slot = System.currentTimeMillis() / 600000L;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<YDF>\n");
        sb.append("<ResultInfo><Count>").append(points.length).append("</Count></ResultInfo>\n");
        for (String p : points) {
            double lon, lat;
            try {
                String[] ll = p.split(",");
                lon = Double.parseDouble(ll[0]);
                lat = Double.parseDouble(ll[1]);
            } catch (RuntimeException e) {
                return StubServer.Reply.text(400, "text/plain", "bad coordinates: " + p);
            }
            sb.append("<Feature><Geometry><Type>point</Type><Coordinates>").append(p)
                    .append("</Coordinates></Geometry><Property><WeatherList>\n");
            for (int step = 0; step <= 6; step++) {
                sb.append("<Weather><Type>").append(step == 0 ? "observation" : "forecast")
                        .append("</Type><Date>").append(slot + step).append("</Date><Rainfall>")
                        .append(String.format("%.2f", rainfall(lat, lon, slot + step)))
                        .append("</Rainfall></Weather>\n");
            }
            sb.append("</WeatherList></Property></Feature>\n");
        }
        return StubServer.Reply.text(200, "application/xml", sb.append("</YDF>\n").toString());
    }

    private static StubServer.Reply geocode(String text) {
        File file = new File(new File(System.getProperty("stubs.data", "stubs/data"), "map.yahooapis.jp"), "landmarks.tsv");
        StringBuilder features = new StringBuilder();
        int count = 0;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] cols = line.split("\t");
                if (cols.length == 3 && !text.isEmpty() && cols[0].contains(text)) {
                    count++;
                    features.append("<Feature><Name>").append(cols[0]).append("</Name><Geometry><Type>point</Type><Coordinates>")
                            .append(cols[1]).append(',').append(cols[2]).append("</Coordinates></Geometry></Feature>\n");
                }
            }
        } catch (IOException e) {
            return StubServer.Reply.text(500, "text/plain", "no landmark data: " + file);
        }
        return StubServer.Reply.text(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<YDF>\n<ResultInfo><Count>"
                + count + "</Count></ResultInfo>\n" + features + "</YDF>\n");
    }

    private static StubServer.Reply altitude(String coordinates) {
        String[] v = coordinates.trim().split(",");
        if (coordinates.trim().isEmpty() || v.length % 2 != 0) {
            return StubServer.Reply.text(400, "text/plain", "coordinates: LON,LAT pairs");
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<YDF>\n");
        sb.append("<ResultInfo><Count>").append(v.length / 2).append("</Count></ResultInfo>\n");
        for (int i = 0; i < v.length; i += 2) {
            double lon, lat;
            try {
                lon = Double.parseDouble(v[i]);
                lat = Double.parseDouble(v[i + 1]);
            } catch (NumberFormatException e) {
                return StubServer.Reply.text(400, "text/plain", "bad coordinate: " + v[i] + "," + v[i + 1]);
            }
            sb.append("<Feature><Id>").append(i / 2 + 1).append("</Id><Geometry><Type>point</Type><Coordinates>")
                    .append(v[i]).append(',').append(v[i + 1]).append("</Coordinates></Geometry><Property><Altitude>")
                    .append(String.format(Locale.US, "%.1f", GsiStub.elevation(lat, lon))).append("</Altitude></Property></Feature>\n");
        }
        return StubServer.Reply.text(200, "application/xml", sb.append("</YDF>\n").toString());
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        String text = body == null ? "" : new String(body, StandardCharsets.UTF_8);
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** mm/h at the point in the given 10-minute slot: a band 0.2 degrees wide, moving 0.01 degrees east a slot. */
    static double rainfall(double lat, double lon, long slot) {
        double band = Math.sin((lon - (slot % 3600) * 0.01) * Math.PI / 0.2) * 12.0 + Math.cos(lat * Math.PI / 0.3) * 4.0;
        return Math.max(0.0, band - 6.0);
    }
}
