/*
 * Keeps a 16-bit pixel grid in memory as a row-major short array. Mode 1 makes each stored value a
 * 5-5-5 RGB value, which PixelBuffer converts to and from 0xRRGGBB.
 */
package app.bmp;

public final class Bitmap16 extends PixelBuffer {
    public final short[] pixels;

    public Bitmap16(int width, int height) {
        super(width, height, 1);
        // The array is sized from the header's width and height, not from the constructor
        // arguments.
        pixels = new short[((BmpInfoHeader) infoHeader).width * ((BmpInfoHeader) infoHeader).height];
    }

    @Override
    public int getPixel(int x, int y) {
        return pixels[y * ((BmpInfoHeader) infoHeader).width + x];
    }

    @Override
    public boolean setPixel(int x, int y, int index) {
        pixels[y * ((BmpInfoHeader) infoHeader).width + x] = (short) index;
        return true;
    }
}
