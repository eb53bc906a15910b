package stubs.server;

import java.util.Map;

/**
 * Stand-in for Google Maps' place pages (maps.google.com), the links a place shared from Google
 * Maps carries: GET /maps/place/NAME/... answers a small page titled with the place's name, read
 * from the path; any other path answers 404.
 */
public final class MapsPlaceStub implements StubServer.Handler {

    @Override
    public StubServer.Reply handle(String method, String path, Map<String, String> query, byte[] body) {
        String[] parts = path.split("/");
        if (parts.length < 4 || !parts[1].equals("maps") || !parts[2].equals("place") || parts[3].isEmpty()) {
            return StubServer.Reply.text(404, "text/plain", "not found: " + path);
        }
        String name = parts[3].replace('+', ' ');
        return StubServer.Reply.text(200, "text/html; charset=UTF-8",
                "<html><head><title>" + name + " - Google Maps</title></head><body></body></html>");
    }
}
