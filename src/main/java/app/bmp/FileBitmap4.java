/*
 * Implements a 4-bit palette bitmap with two backings chosen by the constructor. One is an
 * in-memory byte array with one index per pixel; the other is a BMP file reached through
 * BmpPixelAccess, where two pixels share one byte. mode2 records which backing is in use, and each
 * method switches on it to cast decoder. In file mode, setPixel reads the shared byte, replaces
 * one nibble and writes the whole byte back.
 */
package app.bmp;

import androidx.appcompat.widget.BmpPixelAccess;

import torvetro.CommentList;

import java.io.File;

public final class FileBitmap4 extends PackedBuffer implements CloseablePixelMap {
    // 0: backed by a file, 1: held in memory
    public final int mode2;
    public final Object decoder;

    public FileBitmap4(int width, int height) {
        super(width, height, 0);

        this.mode2 = 1;
        // The in-memory form spends a whole byte per 4-bit index; packing two indices per byte
        // happens only in fillRow.
        decoder = new byte[((BmpInfoHeader) infoHeader).width * ((BmpInfoHeader) infoHeader).height];
    }

    public FileBitmap4(File file, BmpFileHeader fh, BmpInfoHeader bh, CommentList palette) {
        super(0, 0, 0);
        this.mode2 = 0;

        this.infoHeader = bh;
        // The file's palette replaces the 16-entry one that the palette-mode super constructor
        // built for 4 bits per pixel.
        this.palette = palette;
        this.decoder = new BmpPixelAccess(this);

        if (!((BmpPixelAccess) decoder).open(file, fh)) {
            throw new BitmapException("ファイルを読み込めません：" + file.getAbsolutePath());
        }
    }

    @Override
    public int getPixel(int x, int y) {
        switch (mode2) {
            default:
                return ((byte[]) decoder)[y * ((BmpInfoHeader) infoHeader).width + x] & 0xFF;
            case 0:
                BmpPixelAccess decoder2 = (BmpPixelAccess) this.decoder;
                // Returns -1 when decoder.readPixel reports false.
                int index = -1;
                if (decoder2.readPixel(x, y)) {
                    // even pixels use the high nibble, odd ones the low nibble
                    index = ((byte) (x & 1) == 0 ? (((byte[]) decoder2.pixel)[0] >> 4) : ((byte[]) decoder2.pixel)[0]) & 0x0F;
                }
                return index;
        }
    }

    @Override
    public boolean setPixel(int x, int y, int index) {
        switch (mode2) {
            default:
                ((byte[]) decoder)[y * ((BmpInfoHeader) infoHeader).width + x] = (byte) index;
                return false;
            case 0:
                BmpPixelAccess decoder2 = (BmpPixelAccess) this.decoder;
                // When decoder.readPixel reports false, the byte starts from zero, so the other
                // nibble is cleared.
                if (!decoder2.readPixel(x, y)) {
                    ((byte[]) decoder2.pixel)[0] = 0;
                }
                // Example: at x = 3, with stored byte 0xA7 and index 2, the high nibble 0xA0 is
                // kept and the result is 0xA2.
                if ((byte) (x & 1) != 0) {
                    ((byte[]) decoder2.pixel)[0] =
                            (byte) ((((byte[]) decoder2.pixel)[0] & 0xF0) | (index & 0x0F));
                } else {
                    ((byte[]) decoder2.pixel)[0] =
                            (byte) ((((byte[]) decoder2.pixel)[0] & 0x0F) | ((index & 0x0F) << 4));
                }
                return decoder2.writePixel(x, y);
        }
    }

    @Override
    public boolean close() {
        // The in-memory array holds nothing to release, so closing it always succeeds.
        return mode2 == 0 ? ((BmpPixelAccess) decoder).close() : true;
    }
}
