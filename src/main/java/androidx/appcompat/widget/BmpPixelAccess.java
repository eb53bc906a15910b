/*
 * Gives random access to the pixels of an existing BMP. open takes the data start from the file
 * header, and position maps (x, y) to a byte offset over bottom-up rows padded as rowLength
 * computes. The read and write methods move pixelBytes bytes between the file and the shared pixel
 * buffer. open must run before any read or write.
 */
package androidx.appcompat.widget;

import androidx.appcompat.app.BmpBitmap;

import app.bmp.BmpFileHeader;
import app.bmp.BmpInfoHeader;

import torvetro.CommentList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads and writes the pixels of a BMP file in place, one pixel (readPixel, writePixel) or row
 * piece (readRowBytes) at a time, through pixel: the bytes of one pixel, or for 4 bits the byte
 * holding it.
 */
public final class BmpPixelAccess {
    public final BmpBitmap owner;
    /**
     * Four bytes cover the widest pixel, at 32 bits.
     */
    public Object pixel = new byte[4];
    public RandomAccessFile file;
    public int dataOffset;

    public BmpPixelAccess(BmpBitmap owner) {
        this.owner = owner;
    }

    /** Row length in the file: bits per row rounded up to a multiple of 4 bytes. */
    public static int rowLength(BmpInfoHeader header) {
        // Example: 10 pixels at 24 bits is 240 bits, and (240 + 31) / 32 = 8 words, which is 32
        // bytes. 5 pixels at 4 bits give 4 bytes.
        return (header.width * header.bitsPerPixel + 31) / 32 * 4;
    }

    /** The file header for a bitmap with these headers and colour table (null for none). */
    public static BmpFileHeader fileHeader(BmpInfoHeader header, CommentList palette) {
        BmpFileHeader fileHeader = new BmpFileHeader();
        // With a null palette, the pixel data begins right after the two headers.
        fileHeader.dataOffset = BmpFileHeader.fileHeaderLength + BmpInfoHeader.infoHeaderLength
                + (palette == null ? 0 : palette.toBytes().length);
        fileHeader.fileSize = fileHeader.dataOffset + rowLength(header) * header.height;
        return fileHeader;
    }

    /** Opens file, whose pixels start at fh.dataOffset; false when it cannot be opened. */
    public boolean open(File file, BmpFileHeader fh) {
        try {
            // A file that cannot be written is opened read-only, so writePixel then fails and
            // returns false.
            this.file = new RandomAccessFile(file, file.canWrite() ? "rw" : "r");
        } catch (IOException e) {
            return false;
        }
        dataOffset = fh.dataOffset;
        return true;
    }

    /** File position of pixel (x, y), rows stored bottom-up; -1 outside the bitmap. */
    public long position(int x, int y) {
        BmpInfoHeader header = owner.getInfoHeader();
        if (x < 0 || y < 0 || x >= header.width || y >= header.height) return -1;
        // With height 3, y = 0 is the last stored row. For 4 bits, x * 4 / 8 lands on the byte
        // that holds the pixel.
        return dataOffset + (long) (header.height - 1 - y) * rowLength(header) + (long) x * header.bitsPerPixel / 8;
    }

    public int pixelBytes() {
        // 4-bit pixels give 0 by integer division, so one byte is moved; 16 bits move 2 bytes and
        // 24 bits move 3.
        return Math.max(1, owner.getInfoHeader().bitsPerPixel / 8);
    }

    /** Reads pixel (x, y) into the field pixel. */
    public boolean readPixel(int x, int y) {
        long pos = position(x, y);
        if (pos < 0) return false;
        try {
            file.seek(pos);
            file.readFully((byte[]) pixel, 0, pixelBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the field pixel as pixel (x, y). */
    public boolean writePixel(int x, int y) {
        long pos = position(x, y);
        if (pos < 0) return false;
        try {
            file.seek(pos);
            file.write((byte[]) pixel, 0, pixelBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The file bytes of width pixels from (x, y); empty when they cannot be read. */
    public byte[] readRowBytes(int x, int y, int width) {
        long pos = position(x, y);
        // A position of -1 makes seek throw IOException, so a start outside the bitmap also gives
        // the empty result.
        byte[] buf = new byte[width * pixelBytes()];
        try {
            file.seek(pos);
            file.readFully(buf);
            return buf;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public boolean close() {
        try {
            // Calling close when no file was opened still returns true.
            if (file != null) file.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
