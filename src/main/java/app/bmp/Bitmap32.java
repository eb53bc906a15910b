/*
 * Keeps a 24-bit RGB grid in memory as one int per pixel, in row-major order. Mode 2 makes stored
 * values pass through as colors unchanged.
 */
package app.bmp;

public final class Bitmap32 extends PixelBuffer {
    public final int[] pixels;

    public Bitmap32(int width, int height) {
        super(width, height, 2);
        pixels = new int[((BmpInfoHeader) infoHeader).width * ((BmpInfoHeader) infoHeader).height];
    }

    @Override
    public int getPixel(int x, int y) {
        // Row-major index: pixel (3, 2) in a bitmap 10 pixels wide is element 23.
        return pixels[y * ((BmpInfoHeader) infoHeader).width + x];
    }

    @Override
    public boolean setPixel(int x, int y, int index) {
        pixels[y * ((BmpInfoHeader) infoHeader).width + x] = index;
        return true;
    }
}
