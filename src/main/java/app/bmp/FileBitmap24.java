/*
 * Reads and writes 24-bit RGB pixels directly in a BMP file through a BmpPixelAccess. Pixel bytes
 * pass through the accessor's shared pixel array, three bytes per pixel in little-endian order.
 * Row reads unpack a whole run at once, and close releases the file.
 */
package app.bmp;

import androidx.appcompat.widget.BmpPixelAccess;

import java.io.File;

public final class FileBitmap24 extends PixelBuffer implements CloseablePixelMap, PixelRowReader {
    public final BmpPixelAccess decoder;

    public FileBitmap24(File file, BmpFileHeader fh, BmpInfoHeader bh) {
        // Mode 2 keeps pixel values as raw 0xRRGGBB colors, with no palette or 5-bit conversion.
        super(0, 0, 2);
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
        // Bytes 0x56, 0x34, 0x12 assemble to 0x123456. A failed read returns -1, which no 24-bit
        // value can equal.
        return (((byte[]) decoder2.pixel)[0] & 0xFF)
                | ((((byte[]) decoder2.pixel)[1] & 0xFF) << 8)
                | ((((byte[]) decoder2.pixel)[2] & 0xFF) << 16);
    }

    @Override
    public boolean setPixel(int x, int y, int index) {
        BmpPixelAccess decoder2 = decoder;
        ((byte[]) decoder2.pixel)[0] = (byte) index;
        ((byte[]) decoder2.pixel)[1] = (byte) (index >> 8);
        ((byte[]) decoder2.pixel)[2] = (byte) (index >> 16);
        return decoder2.writePixel(x, y);
    }

    @Override
    public boolean close() {
        return decoder.close();
    }

    @Override
    public int[] readPixels(int x, int y, int width, int[] pixels) {
        byte[] buf = decoder.readRowBytes(x,y,width);
        // Three bytes per pixel, so a 9-byte row fills pixels[0] through pixels[2].
        for (int i = 0, dst = 0; i < buf.length; i += 3, dst++) {
            pixels[dst] = (buf[i] & 0xFF)
                    | (buf[i + 1] & 0xFF) << 8
                    | (buf[i + 2] & 0xFF) << 16;
        }
        return pixels;
    }
}
