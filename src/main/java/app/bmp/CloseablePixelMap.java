/*
 * A pixel map backed by a resource that must be released through close, which reports whether the
 * release succeeded.
 */
package app.bmp;

public interface CloseablePixelMap extends PixelMap {
    boolean close();
}
