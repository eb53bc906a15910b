package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the GSI tile and elevation servers (cyberjapandata.gsi.go.jp,
 * cyberjapandata2.gsi.go.jp) and the tiles.example tile proxy. Everything is computed from the
 * request: a map tile is a PNG (or JPEG) coloured per layer and tile with its grid drawn, the relief
 * and hillshademap tiles show the elevation surface in colours and shading; a DEM
 * tile (dem_png, dem5a_png, dem5b_png) holds the elevation of each pixel in GSI's PNG encoding
 * (RGB = metres x 100, 24-bit two's complement, 0x800000 = no data); getelevation.php answers
 * JSON for a point; experimental_fgd and experimental_nnfpt answer GeoJSON drawn from the tile's
 * bounds. The elevation surface is one smooth function of latitude and longitude.
 */
public final class GsiStub implements StubServer.Handler {

    /** Elevation in metres at a point. */
    public static double elevation(double lat, double lon) {
        return 500 + 300 * Math.sin(Math.toRadians(lat) * 300) * Math.cos(Math.toRadians(lon) * 300);
    }

    @Override
    public StubServer.Reply handle(String method, String path, Map<String, String> query, byte[] body) throws IOException {
        // Every point gets an elevation and the same source label here, while GSI's elevation
        // service answers "-----" for points it has no data for.
        if (path.endsWith("/getelevation.php")) {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            String json = String.format(Locale.US, "{\"elevation\":%.1f,\"hsrc\":\"5m（レーザ）\"}", elevation(lat, lon));
            return StubServer.Reply.text(200, "application/json", json);
        }
        if (path.endsWith("/getTile.php")) {
            return image("png", tile(query.get("map"), Integer.parseInt(query.get("z")),
                    Integer.parseInt(query.get("x")), Integer.parseInt(query.get("y"))));
        }
        // /xyz/LAYER/Z/X/Y.EXT
        String[] p = path.split("/");
        if (p.length != 6 || !"xyz".equals(p[1]) || p[5].indexOf('.') < 0) {
            return StubServer.Reply.text(404, "text/plain", "not found: " + path);
        }
        // Any layer and any zoom, x and y get a tile here, while GSI's tile servers answer 404 for
        // a layer they do not have and for tiles outside that layer's zooms or coverage.
        String layer = p[2];
        int z = Integer.parseInt(p[3]);
        int x = Integer.parseInt(p[4]);
        String ext = p[5].substring(p[5].indexOf('.') + 1);
        int y = Integer.parseInt(p[5].substring(0, p[5].indexOf('.')));
        if (layer.startsWith("dem")) {
            return image("png", dem(layer, z, x, y));
        }
        if (layer.equals("relief") || layer.equals("hillshademap")) {
            return image("png", relief(layer.equals("hillshademap"), z, x, y));
        }
        if (ext.equals("geojson")) {
            String json = layer.equals("experimental_nnfpt") ? places(z, x, y) : lines(z, x, y);
            return StubServer.Reply.text(200, "application/json", json);
        }
        return image(ext.equals("jpg") ? "jpeg" : "png", tile(layer, z, x, y));
    }

    private static StubServer.Reply image(String format, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return new StubServer.Reply(200, "image/" + format, out.toByteArray());
    }

    /** A map tile: a colour from the layer's hue and the tile's position, its border and a 4x4 grid. */
    private static BufferedImage tile(String layer, int z, int x, int y) {
        float hue = (layer.hashCode() & 0xff) / 255f;
        float bright = 0.75f + 0.2f * ((x + y) & 1) + 0.05f * (z % 2);
        int base = Color.HSBtoRGB(hue, 0.35f, Math.min(1f, bright));
        int line = Color.HSBtoRGB(hue, 0.8f, 0.4f);
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < 256; j++) {
            for (int i = 0; i < 256; i++) {
                img.setRGB(i, j, i == 0 || j == 0 || (i % 64 == 0 && (j & 4) == 0) || (j % 64 == 0 && (i & 4) == 0) ? line : base);
            }
        }
        return img;
    }

    /** A DEM tile; dem5a has no data where the ground lies below 300 m, which dem5b fills. */
    private static BufferedImage dem(String layer, int z, int x, int y) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < 256; j++) {
            double lat = lat(z, y + (j + 0.5) / 256);
            for (int i = 0; i < 256; i++) {
                double h = elevation(lat, lon(z, x + (i + 0.5) / 256));
                int v = (int) Math.round(h * 100) & 0xffffff;
                img.setRGB(i, j, layer.equals("dem5a_png") && h < 300 ? 0x800000 : v);
            }
        }
        return img;
    }

    /**
     * Relief of the elevation surface: elevation colours (blue at 0 m to red-brown at 1000 m), or
     * with hillshade grey, lighter where the ground falls towards the south-east (lit from the
     * north-west).
     */
    private static BufferedImage relief(boolean hillshade, int z, int x, int y) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < 256; j++) {
            double lat = lat(z, y + (j + 0.5) / 256);
            double below = lat(z, y + (j + 1.5) / 256);
            double metres = 40075016.0 * Math.cos(Math.toRadians(lat)) / (256.0 * (1 << z));
            for (int i = 0; i < 256; i++) {
                double h = elevation(lat, lon(z, x + (i + 0.5) / 256));
                if (hillshade) {
                    double fall = h - elevation(below, lon(z, x + (i + 1.5) / 256));
                    img.setRGB(i, j, 0x010101 * (int) Math.max(0, Math.min(255, 180 + fall / metres * 4000)));
                } else {
                    img.setRGB(i, j, Color.HSBtoRGB((float) (0.6 - 0.55 * Math.max(0, Math.min(1, h / 1000))), 0.6f, 0.85f));
                }
            }
        }
        return img;
    }

    /** Vector tile: a contour along the tile's middle row and a road along its diagonal. */
    private static String lines(int z, int x, int y) {
        double n = lat(z, y), s = lat(z, y + 1), w = lon(z, x), e = lon(z, x + 1);
        double m = (n + s) / 2;
        return "{\"type\":\"FeatureCollection\",\"features\":["
                + feature("Cntr", String.format(Locale.US, "[[%f,%f],[%f,%f]]", w, m, e, m)) + ","
                + feature("RdEdg", String.format(Locale.US, "[[%f,%f],[%f,%f]]", w, n, e, s)) + "]}";
    }

    private static String feature(String cls, String coords) {
        return "{\"type\":\"Feature\",\"properties\":{\"class\":\"" + cls + "\"},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":" + coords + "}}";
    }

    /** Place names: one point at the tile's centre, named after its tile. */
    private static String places(int z, int x, int y) {
        double lat = lat(z, y + 0.5), lon = lon(z, x + 0.5);
        String name = "P" + z + "-" + x + "-" + y;
        return String.format(Locale.US, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"properties\":{\"type\":\"山\",\"name\":\"%s\",\"rj\":\"%s\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[%f,%f]}}]}", name, name, lon, lat);
    }

    private static double lon(int z, double tx) {
        return tx / (1 << z) * 360 - 180;
    }

    private static double lat(int z, double ty) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * ty / (1 << z)))));
    }
}
