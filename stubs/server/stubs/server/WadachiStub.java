package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the Wadachi cycling report map (map.cyclekikou.net). api/chizroid.php?latlon=LAT,LON
 * [&range=DEGREES] answers the reports of stubs/data/wadachi/reports.tsv within range of the point
 * (default 0.05 degrees) as TSV lines "title, author, date, link, description", NOPOS for a
 * missing or unreadable point and NOREP when no report is in range; the link,
 * wadachi/view.php?id=ID, answers the report's track, stubs/data/wadachi/ID.gpx.
 */
public final class WadachiStub implements StubServer.Handler {

    private final File dir = new File(System.getProperty("stubs.data", "stubs/data"), "wadachi");

    @Override
    public StubServer.Reply handle(String method, String path, Map<String, String> query, byte[] body) throws IOException {
        if (path.equals("/wadachi/view.php")) {
            File f = new File(dir, query.getOrDefault("id", "").replaceAll("[^0-9]", "") + ".gpx");
            return f.isFile() ? new StubServer.Reply(200, "application/gpx+xml", Files.readAllBytes(f.toPath()))
                    : StubServer.Reply.text(404, "text/plain", "no report");
        }
        if (!path.equals("/api/chizroid.php")) {
            return StubServer.Reply.text(404, "text/plain", "not found: " + path);
        }
        double lat, lon, range;
        try {
            String[] ll = query.get("latlon").split(",");
            lat = Double.parseDouble(ll[0]);
            lon = Double.parseDouble(ll[1]);
            range = query.containsKey("range") ? Double.parseDouble(query.get("range")) : 0.05;
        } catch (RuntimeException e) {
            return StubServer.Reply.text(200, "text/plain", "NOPOS");
        }
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(new File(dir, "reports.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            String[] r = line.split("\t", -1);
            if (Math.abs(Double.parseDouble(r[4]) - lat) <= range && Math.abs(Double.parseDouble(r[5]) - lon) <= range) {
                sb.append(r[1]).append('\t').append(r[2]).append('\t').append(r[3]).append('\t')
                        .append("http://map.cyclekikou.net/wadachi/view.php?id=").append(r[0]).append('\t').append(r[6]).append('\n');
            }
        }
        return StubServer.Reply.text(200, "text/plain", sb.length() == 0 ? "NOREP" : sb.toString());
    }
}
