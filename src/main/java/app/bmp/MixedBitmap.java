/*
 * Stores 24-bit RGB values but reports 32 bits per pixel, backed either by an in-memory int array
 * or by a BMP file through BmpPixelAccess. mode3 says which backing data holds, and getPixel and
 * setPixel switch on it. close instead tests the runtime type of data. fillRow spreads each value
 * over four bytes, with the fourth byte always zero.
 */
package app.bmp;

import androidx.appcompat.widget.BmpPixelAccess;

import java.io.File;

public final class MixedBitmap extends PixelBuffer implements CloseablePixelMap {
    public Object data;
    // 0: backed by a file, 1: held in memory
    public int mode3;

    /**
     * Sets only the size and mode: data stays null and mode3 keeps its default of 0 until these
     * public fields are assigned.
     */
    public MixedBitmap(int width, int height, byte marker) {
        super(width, height, 2);
    }

    public MixedBitmap(int width, int height) {
        super(width, height, 2);
        this.mode3 = 1;
        data = new int[((BmpInfoHeader) infoHeader).width * ((BmpInfoHeader) infoHeader).height];
    }

    public MixedBitmap(File file, BmpFileHeader fh, BmpInfoHeader bh) {
        super(0, 0, 2);
        this.mode3 = 0;
        this.infoHeader = bh;
        data = new BmpPixelAccess(this);

        if (!((BmpPixelAccess) data).open(file, fh)) {
            throw new BitmapException("ファイルを読み込めません：" + file.getAbsolutePath());
        }
    }

    @Override
    public int getPixel(int x, int y) {
        switch (mode3) {
            default:
                // Row-major lookup: in a bitmap 4 pixels wide, pixel (1, 2) is element 9.
                return ((int[]) data)[y * ((BmpInfoHeader) infoHeader).width + x];

            case 0:
                BmpPixelAccess data2 = (BmpPixelAccess) this.data;
                int index = -1;
                if (data2.readPixel(x, y)) {
                    index = (((byte[]) data2.pixel)[0] & 0xFF)
                            | ((((byte[]) data2.pixel)[1] & 0xFF) << 8)
                            | ((((byte[]) data2.pixel)[2] & 0xFF) << 16);
                }
                // Returns -1 when data2.readPixel reports false; real values stay within 24 bits.
                return index;
        }
    }

    @Override
    public boolean setPixel(int x, int y, int index) {
        switch (mode3) {
            default:
                ((int[]) data)[y * ((BmpInfoHeader) infoHeader).width + x] = index;
                return true;

            case 0:
                BmpPixelAccess data2 = (BmpPixelAccess) this.data;
                ((byte[]) data2.pixel)[0] = (byte) index;
                ((byte[]) data2.pixel)[1] = (byte) (index >> 8);
                ((byte[]) data2.pixel)[2] = (byte) (index >> 16);
                ((byte[]) data2.pixel)[3] = 0x00;
                // The fourth byte is zeroed, so each stored pixel ends in 0x00, the same layout
                // fillRow produces.
                return data2.writePixel(x, y);
        }
    }

    @Override
    public boolean close() {
        if (data instanceof BmpPixelAccess) {
            return ((BmpPixelAccess) data).close();
        }
        // An in-memory int array holds nothing to release.
        return true;
    }

    @Override
    public final short bitsPerPixel() {
        // Overrides the 24 that mode 2 would report, matching the four bytes per pixel that
        // fillRow writes.
        return 32;
    }

    @Override
    public final void fillRow(byte[] row, int y) {
        for (int x = 0; x < ((BmpInfoHeader) infoHeader).width; x++) {
            int index = getPixel(x, y);
            // Little-endian with a zero fourth byte: 0x123456 is written as 56 34 12 00.
            row[x * 4] = (byte) (index & 0xFF);
            row[x * 4 + 1] = (byte) ((index >> 8) & 0xFF);
            row[x * 4 + 2] = (byte) ((index >> 16) & 0xFF);
            row[x * 4 + 3] = 0;
        }
    }

    @Override
    public final boolean canStore(int color) {
        // Only values that fit in 24 bits can be stored; negative ints, including the -1
        // read-failure result, are rejected.
        return color >= 0x000000 && color <= 0xFFFFFF;
    }
}
