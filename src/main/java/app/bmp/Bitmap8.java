/*
 * Keeps an 8-bit palette bitmap in memory, one byte per pixel in row-major order. PackedBuffer
 * depth 1 gives 8 bits per pixel and a 256-entry palette.
 */
package app.bmp;

public final class Bitmap8 extends PackedBuffer {
    public final byte[] pixels;

    public Bitmap8(int width, int height) {
        super(width, height, 1);
        pixels = new byte[((BmpInfoHeader) infoHeader).width * ((BmpInfoHeader) infoHeader).height];
    }

    @Override
    public int getPixel(int x, int y) {
        // The 0xFF mask returns stored bytes above 127 as indices 128 to 255 instead of negative
        // numbers.
        return pixels[y * ((BmpInfoHeader) infoHeader).width + x] & 0xFF;
    }

    @Override
    public boolean setPixel(int x, int y, int index) {
        pixels[y * ((BmpInfoHeader) infoHeader).width + x] = (byte) index;
        return false;
    }
}
