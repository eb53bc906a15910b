/*
 * Pixel access by stored value, plus conversion between stored values and 0xRRGGBB colors.
 */
package app.bmp;

public interface PixelMap {
    int getPixel(int x, int y);

    boolean setPixel(int x, int y, int index);

    int indexToColor(int index);

    int colorToIndex(int color);
}
