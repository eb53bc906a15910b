/*
 * Reads and writes 16-bit pixels directly in a BMP file through a BmpPixelAccess. The accessor
 * moves one pixel at a time through its shared pixel byte array: readPixel fills that array before
 * the bytes are assembled, and setPixel fills it before writePixel stores it. The file stays open
 * until close is called.
 */
package app.bmp;

import androidx.appcompat.widget.BmpPixelAccess;

import java.io.File;

public final class FileBitmap16 extends PixelBuffer implements CloseablePixelMap, PixelRowReader {
    public final BmpPixelAccess decoder;

    public FileBitmap16(File file, BmpFileHeader fh, BmpInfoHeader bh) {
        // With a zero size, the given info header replaces the one the super constructor set,
        // before the accessor is built from this object.
        super(0, 0, 1);
        this.infoHeader = bh;
        this.decoder = new BmpPixelAccess(this);

        if (!decoder.open(file, fh)) {
            throw new BitmapException("ファイルを読み込めません：" + file.getAbsolutePath());
        }
    }

    @Override
    public int getPixel(int x, int y) {
        BmpPixelAccess decoder2 = decoder;
        if (!decoder2.readPixel(x, y)) {
            return -1;
        }
        // Little-endian assembly: bytes 0x34, 0x12 give 0x1234.
        return (((byte[]) decoder2.pixel)[0] & 0xFF)
                | ((((byte[]) decoder2.pixel)[1] & 0xFF) << 8);
    }

    @Override
    public boolean setPixel(int x, int y, int index) {
        BmpPixelAccess decoder2 = this.decoder;
        ((byte[]) decoder2.pixel)[0] = (byte) index;
        ((byte[]) decoder2.pixel)[1] = (byte) (index >> 8);
        return decoder2.writePixel(x, y);
    }

    @Override
    public boolean close() {
        return decoder.close();
    }

    @Override
    public int[] readPixels(int x, int y, int width, int[] pixels) {
        // Each pixel takes two row bytes, so buf.length / 2 entries of pixels are filled, and the
        // caller's array must be at least that long.
        byte[] buf = decoder.readRowBytes(x,y,width);
        for (int i = 0, dst = 0; i < buf.length; i += 2, dst++) {
            pixels[dst] = (buf[i] & 0xFF) | (buf[i + 1] & 0xFF) << 8;
        }
        return pixels;
    }
}
