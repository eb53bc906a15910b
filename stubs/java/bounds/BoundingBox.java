package bounds;

/**
 * Stand-in for ZXing's PDF417 bounding box (package-private in com.google.zxing:core): the rows and
 * columns a symbol spans, inclusive.
 */
public final class BoundingBox {
    public final int minX;
    public final int maxX;
    public final int minY;
    public final int maxY;

    /**
     * Only extents here; ZXing's box also keeps the image and corner points.
     */
    public BoundingBox(int minX, int maxX, int minY, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public BoundingBox(BoundingBox box) {
        this(box.minX, box.maxX, box.minY, box.maxY);
    }
}
