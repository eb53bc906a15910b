/*
 * Implementers get one addPoint call per point read. The nested StringUtil only forwards to
 * DialogUtil's concat and newBuilder.
 */
package app.ui;

/** Receives the named points that BookmarkImporter.loadGeoJsonPoints reads from a GeoJSON tile. */
public interface TextBuilder {
    void addPoint(String name, String type, double lat, double lon);

    /** DialogUtil's joining helpers under short names. */
    class StringUtil extends DialogUtil {
        public static String e(Object... parts) { return concat(parts); }
        public static StringBuilder n(Object... parts) { return newBuilder(parts); }
    }
}
