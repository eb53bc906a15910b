package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google Routes API (routes.googleapis.com). POST /directions/v2:computeRoutes with
 * a JSON body holding origin and destination latLng answers {"routes":[{"polyline":{
 * "encodedPolyline":...}}]}: a route computed from the two points, encoded in the polyline format
 * (1e-5 degrees, zigzag deltas in 5-bit groups). WALK goes straight in 16 steps; DRIVE follows the
 * roads of a grid, first along the longitude and then along the latitude. Any key is taken; a body
 * without both points answers 400.
 */
public final class RoutesStub implements StubServer.Handler {

    @Override
    public StubServer.Reply handle(String method, String path, Map<String, String> query, byte[] body) {
        // No X-Goog-FieldMask header is needed and only the polyline comes back, while the Routes
        // API refuses requests without a field mask and returns the fields it names.
        if (!path.equals("/directions/v2:computeRoutes")) {
            return StubServer.Reply.text(404, "text/plain", "not found: " + path);
        }
        String request = new String(body, StandardCharsets.UTF_8);
        double[] from = point(request, "origin");
        double[] to = point(request, "destination");
        if (from == null || to == null) {
            return StubServer.Reply.text(400, "application/json", "{\"error\":{\"code\":400,\"message\":\"origin and destination latLng needed\"}}");
        }
        Matcher travel = Pattern.compile("\"travelMode\"\\s*:\\s*\"(\\w+)\"").matcher(request);
        // Every mode but WALK gets the grid route, while the Routes API routes each travel mode
        // its own way.
        String mode = travel.find() ? travel.group(1) : "DRIVE";
        StringBuilder encoded = new StringBuilder();
        long[] last = new long[2];
        if (mode.equals("WALK")) {
            for (int i = 0; i <= 16; i++) {
                add(encoded, last, from[0] + (to[0] - from[0]) * i / 16, from[1] + (to[1] - from[1]) * i / 16);
            }
        } else {
            add(encoded, last, from[0], from[1]);
            add(encoded, last, from[0], to[1]);
            add(encoded, last, to[0], to[1]);
        }
        String text = encoded.toString().replace("\\", "\\\\");
        return StubServer.Reply.text(200, "application/json", "{\"routes\":[{\"polyline\":{\"encodedPolyline\":\"" + text + "\"}}]}");
    }

    /** {latitude, longitude} of the named point's location.latLng, or null. */
    private static double[] point(String request, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\\{\\s*\"location\"\\s*:\\s*\\{\\s*\"latLng\"\\s*:\\s*\\{([^}]*)\\}").matcher(request);
        if (!m.find()) {
            return null;
        }
        Matcher lat = Pattern.compile("\"latitude\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(m.group(1));
        Matcher lon = Pattern.compile("\"longitude\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(m.group(1));
        return lat.find() && lon.find() ? new double[] {Double.parseDouble(lat.group(1)), Double.parseDouble(lon.group(1))} : null;
    }

    /** Appends one point, latitude then longitude, as deltas from the last one. */
    static void add(StringBuilder out, long[] last, double lat, double lon) {
        long[] now = {Math.round(lat * 1e5), Math.round(lon * 1e5)};
        for (int i = 0; i < 2; i++) {
            long v = now[i] - last[i];
            v = v < 0 ? ~(v << 1) : v << 1;
            while (v >= 0x20) {
                out.append((char) ((0x20 | (v & 0x1f)) + 63));
                v >>= 5;
            }
            out.append((char) (v + 63));
            last[i] = now[i];
        }
    }
}
