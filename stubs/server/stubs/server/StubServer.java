package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside web servers that the app reaches (none is reachable here): one HTTP
 * server on loopback. The app asks it for http://127.0.0.1:PORT/HOST/PATH in place of
 * https://HOST/PATH when it runs with -Dchizroid.stubs=127.0.0.1:PORT (the one setting, read where
 * the app builds its HTTP client); the handler registered for HOST answers.
 * Start alone: java -cp target/test-classes stubs.server.StubServer [PORT]
 */
public final class StubServer {

    /** Answers one request for its host; path is the original path, query decoded. */
    public interface Handler {
        Reply handle(String method, String path, Map<String, String> query, byte[] body) throws IOException;
    }

    /** A status, content type and body. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();

    static {
        // one line per outside host
        for (String h : new String[] {"cyberjapandata.gsi.go.jp", "cyberjapandata2.gsi.go.jp", "tiles.example"}) HANDLERS.put(h, new GsiStub());
        for (String h : new String[] {"api.torvetro.com", "www.torvetro.com"}) HANDLERS.put(h, new TorvetroStub());
        HANDLERS.put("map.cyclekikou.net", new WadachiStub());
        HANDLERS.put("map.yahooapis.jp", new YahooStub());
        HANDLERS.put("routes.googleapis.com", new RoutesStub());
        HANDLERS.put("maps.google.com", new MapsPlaceStub());
        HANDLERS.put("routelab.example", new RoutelabStub());
    }

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on loopback; port 0 takes a free one. */
    public static StubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::serve);
        server.start();
        return new StubServer(server);
    }

    /** host:port, the value of the chizroid.stubs setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static void serve(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        int slash = raw.indexOf('/', 1);
        String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
        String path = slash < 0 ? "/" : URLDecoder.decode(raw.substring(slash), StandardCharsets.UTF_8);
        Map<String, String> query = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        Handler h = HANDLERS.get(host);
        Reply reply;
        try {
            reply = h == null ? Reply.text(404, "text/plain", "no stand-in for " + host)
                    : h.handle(ex.getRequestMethod(), path, query, body);
        } catch (RuntimeException | IOException e) {
            reply = Reply.text(500, "text/plain", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8801);
        System.out.println("stand-in servers at " + s.address() + ": run the app with -Dchizroid.stubs=" + s.address());
    }
}
