package stubs.server;

import app.ui.GeoHash;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for RouteLab at routelab.example, the placeholder host of the app's routelab.RoutelabApi.
 * route/search?page=N[&keyword=&author=a,b&tag=t,u&geohash=PREFIX] answers the routes of
 * stubs/data/routelab/routes.tsv that match every condition given (keyword in title or summary,
 * any author, any tag, start point's geohash under the prefix), 20 a page, as lines
 * "id, title, author, yyyyMMdd, tags, summary"; route/gpx?id=ID serves ID.gpx, route/image?id=ID
 * a PNG of that track drawn from its points.
 */
public final class RoutelabStub implements StubServer.Handler {

    private final File dir = new File(System.getProperty("stubs.data", "stubs/data"), "routelab");
    private static final Pattern TRKPT = Pattern.compile("lat=\"([-0-9.]+)\" lon=\"([-0-9.]+)\"");

    @Override
    public StubServer.Reply handle(String method, String path, Map<String, String> query, byte[] body) throws IOException {
        File gpx = new File(dir, query.getOrDefault("id", "").replaceAll("[^0-9]", "") + ".gpx");
        if (path.equals("/route/gpx") || path.equals("/route/image")) {
            if (!gpx.isFile()) return StubServer.Reply.text(404, "text/plain", "no route");
            byte[] data = Files.readAllBytes(gpx.toPath());
            return path.equals("/route/gpx") ? new StubServer.Reply(200, "application/gpx+xml", data)
                    : new StubServer.Reply(200, "image/png", draw(new String(data, StandardCharsets.UTF_8)));
        }
        if (!path.equals("/route/search")) return StubServer.Reply.text(404, "text/plain", "not found: " + path);
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        String keyword = query.get("keyword"), geohash = query.get("geohash");
        List<String> authors = list(query.get("author")), tags = list(query.get("tag"));
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String line : Files.readAllLines(new File(dir, "routes.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) continue;
            String[] r = line.split("\t", -1);
            boolean match = (keyword == null || (r[1] + " " + r[7]).contains(keyword))
                    && (authors == null || authors.contains(r[2]))
                    && (tags == null || !java.util.Collections.disjoint(tags, Arrays.asList(r[4].split(","))))
                    && (geohash == null || GeoHash.encode(Double.parseDouble(r[5]), Double.parseDouble(r[6])).startsWith(geohash));
            if (match && n++ / 20 == page - 1) {
                sb.append(r[0]).append('\t').append(r[1]).append('\t').append(r[2]).append('\t').append(r[3])
                        .append('\t').append(r[4]).append('\t').append(r[7]).append('\n');
            }
        }
        return StubServer.Reply.text(200, "text/plain", sb.toString());
    }

    private static List<String> list(String csv) {
        return csv == null ? null : Arrays.asList(csv.split(","));
    }

    /** The track's points as a line on a 200 x 173 image, scaled to fill it. */
    private static byte[] draw(String gpx) throws IOException {
        List<double[]> pts = new ArrayList<>();
        for (Matcher m = TRKPT.matcher(gpx); m.find(); ) pts.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (double[] p : pts) {
            minLat = Math.min(minLat, p[0]); maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]); maxLon = Math.max(maxLon, p[1]);
        }
        BufferedImage img = new BufferedImage(200, 173, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 173);
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(3));
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            g.drawLine(x(a, minLon, maxLon), y(a, minLat, maxLat), x(b, minLon, maxLon), y(b, minLat, maxLat));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int x(double[] p, double min, double max) {
        return 10 + (int) (180 * (p[1] - min) / Math.max(max - min, 1e-9));
    }

    private static int y(double[] p, double min, double max) {
        return 163 - (int) (153 * (p[0] - min) / Math.max(max - min, 1e-9));
    }
}
