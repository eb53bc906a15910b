/*
 * Immutable value built per frame; the text spans x - halfWidth to x + halfWidth, so x 100 and
 * halfWidth 30 cover 70 to 130.
 */
package app.ui;

/**
 * A GeoJSON label placed for the current frame: its text, the screen point it is centred on, half
 * its width and the offset from that point to the text baseline.
 */
public final class MapLabel {
    public final String text;
    public final int x;
    public final int y;
    public final int halfWidth;
    public final int baselineOffset;

    public MapLabel(String text, int x, int y, int halfWidth, int baselineOffset) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.halfWidth = halfWidth;
        this.baselineOffset = baselineOffset;
    }
}
