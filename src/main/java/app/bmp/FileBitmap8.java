/*
 * Reads and writes 8-bit palette indices directly in a BMP file through a BmpPixelAccess, one byte
 * per pixel in the accessor's shared pixel array. The file's own palette is used for color
 * conversion. Row reads return a run of indices, and close releases the file.
 */
package app.bmp;

import androidx.appcompat.widget.BmpPixelAccess;

import torvetro.CommentList;

import java.io.File;

public final class FileBitmap8 extends PackedBuffer implements CloseablePixelMap, PixelRowReader {
    public final BmpPixelAccess decoder;

    public FileBitmap8(File file, BmpFileHeader fh, BmpInfoHeader bh, CommentList palette) {
        // Depth 1 means 8 bits per pixel; the 256-entry palette built by the super constructor is
        // then replaced by the file's palette.
        super(0, 0, 1);
        this.infoHeader = bh;
        this.palette = palette;
        this.decoder = new BmpPixelAccess(this);

        if (!decoder.open(file, fh)) {
            throw new BitmapException("ファイルを読み込めません：" + file.getAbsolutePath());
        }
    }

    @Override
    public int getPixel(int x, int y) {
        BmpPixelAccess decoder2 = decoder;
        // Returns -1 when decoder.readPixel reports false.
        int index = -1;
        if (decoder2.readPixel(x, y)) {
            // The mask returns indices 0 to 255 instead of negative bytes.
            index = ((byte[]) decoder2.pixel)[0] & 0xFF;
        }
        return index;
    }

    @Override
    public boolean setPixel(int x, int y, int index) {
        BmpPixelAccess decoder2 = this.decoder;
        ((byte[]) decoder2.pixel)[0] = (byte) index;
        return decoder2.writePixel(x, y);
    }

    @Override
    public boolean close() {
        return decoder.close();
    }

    @Override
    public int[] readPixels(int x, int y, int width, int[] pixels) {
        byte[] buf = decoder.readRowBytes(x, y, width);
        // One byte per pixel, so pixels must hold at least buf.length entries.
        for (int i = 0, dst = 0; i < buf.length; i++, dst++) {
            pixels[dst] = buf[i] & 0xFF;
        }
        return pixels;
    }
}
