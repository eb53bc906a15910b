package stubs.server;

import java.util.Map;

/**
 * Stand-in for the Yahoo! map web APIs (map.yahooapis.jp). /weather/V1/place?appid=ID&coordinates=
 * LON,LAT[ LON,LAT...] answers one Feature per point (up to 10) in the API's XML: the observed
 * rainfall now and forecasts for the next 60 minutes in 10-minute steps, mm/h. The rainfall is
 * computed from the point and the 10-minute slot: a rain band that drifts east over the time.
 * Any appid is taken; a missing or unreadable coordinate answers 400.
 */
public final class YahooStub implements StubServer.Handler {

    @Override
    public StubServer.Reply handle(String method, String path, Map<String, String> query, byte[] body) {
        if (path.equals("/weather/V1/place")) {
            return weather(query.getOrDefault("coordinates", ""));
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

    /** mm/h at the point in the given 10-minute slot: a band 0.2 degrees wide, moving 0.01 degrees east a slot. */
    static double rainfall(double lat, double lon, long slot) {
        double band = Math.sin((lon - (slot % 3600) * 0.01) * Math.PI / 0.2) * 12.0 + Math.cos(lat * Math.PI / 0.3) * 4.0;
        return Math.max(0.0, band - 6.0);
    }
}
