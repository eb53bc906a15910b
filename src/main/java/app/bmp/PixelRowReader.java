/*
 * Reads a run of width pixels starting at (x, y) into the given array and returns that array.
 */
package app.bmp;

public interface PixelRowReader {
    int[] readPixels(int x, int y, int width, int[] pixels);
}
