/*
 * Holds the eight frame integers and the scale, and writes them out as nine comma-separated
 * fields.
 */
package smartwatch;

/**
 * The frame of a map image, without the image: its size, the position range it covers and the
 * scale, sent as comma-separated text.
 */
public final class RenderInfo {
    public int width, minX, spanX, offsetX, height, minY, spanY, offsetY;
    public float scale;

    /**
     * The concatenation fixes the field positions: x's four values, then y's four, then scale in
     * Java's float text, e.g. 1.5 as "1.5".
     */
    public String toText() {
        return width + "," + minX + "," + spanX + "," + offsetX + "," + height + "," + minY + ","
                + spanY + "," + offsetY + "," + scale;
    }
}
