/*
 * Builds and saves BMP images. The constructor fills a BmpInfoHeader from the size and the
 * subclass's bit depth, and copyFrom moves pixel indexes between bitmaps. save opens the file that
 * write fills with the two headers followed by the rows the subclass produces through fillRow.
 * BmpPixelAccess supplies the row length and the header sizes.
 */
package androidx.appcompat.app;

import androidx.appcompat.widget.BmpPixelAccess;

import app.bmp.BmpFileHeader;
import app.bmp.BmpInfoHeader;
import app.bmp.PixelMap;
import app.bmp.PixelRowReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the app's BMP bitmaps: infoHeader holds the BmpInfoHeader, palette the colour table (a
 * CommentList) of palette bitmaps. Subclasses give the bit depth (bitsPerPixel) and fill one file
 * row (fillRow).
 */
public abstract class BmpBitmap implements PixelMap {
    public Object infoHeader;
    public Object palette;

    /**
     * Asks bitsPerPixel() for the bit depth, so a subclass must answer it before its own fields are
     * set.
     */
    public BmpBitmap(int width, int height) {
        BmpInfoHeader header = new BmpInfoHeader();
        header.width = width;
        header.height = height;
        header.bitsPerPixel = bitsPerPixel();
        infoHeader = header;
    }

    public BmpInfoHeader getInfoHeader() {
        return (BmpInfoHeader) infoHeader;
    }

    /** Bits per pixel written to the file. */
    public abstract short bitsPerPixel();

    /** Fills row with the file bytes of pixel row y, padding excluded. */
    public abstract void fillRow(byte[] row, int y);

    /** Whether color can be stored; palette and 15-bit bitmaps map every color to a near one. */
    public boolean canStore(int color) {
        return true;
    }

    /**
     * Copies the width x height pixels at (x, y) of source into this bitmap's origin; both hold
     * the same kind of index. With bulk, a source that reads whole rows is read a row at a time.
     */
    public void copyFrom(int width, int height, BmpBitmap source, int x, int y, boolean bulk) {
        // One int buffer of width entries is reused for every row. Each source row is read fully
        // before any of it is written, and it lands at (dx, dy) from this bitmap's origin.
        int[] row = new int[width];
        for (int dy = 0; dy < height; dy++) {
            // The bulk path is chosen row by row. Without bulk, or for a source that cannot read
            // rows, each pixel comes from getPixel.
            if (bulk && source instanceof PixelRowReader) {
                ((PixelRowReader) source).readPixels(x, y + dy, width, row);
            } else {
                for (int dx = 0; dx < width; dx++) row[dx] = source.getPixel(x + dx, y + dy);
            }
            for (int dx = 0; dx < width; dx++) setPixel(dx, dy, row[dx]);
        }
    }

    /** Writes this bitmap as a BMP file dir/name; false when it cannot be written. */
    public boolean save(String dir, String name) {
        // try-with-resources closes the stream on every path. A failure to open or close returns
        // false, while write handles its own write errors.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            return write(out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes headers and rows, bottom row first, each padded to a multiple of 4 bytes. */
    public boolean write(FileOutputStream fileStream) {
        BmpInfoHeader infoHeader = getInfoHeader();
        // No palette is passed, so the data offset counts only the two headers.
        BmpFileHeader fileHeader = BmpPixelAccess.fileHeader(infoHeader, null);
        // imageSize is the padded pixel data. For example, 10 pixels wide at 24 bits gives 32-byte
        // rows, so 3 rows make 96 bytes.
        infoHeader.imageSize = fileHeader.fileSize - fileHeader.dataOffset;
        try {
            fileStream.write(fileHeader.toBytes());
            fileStream.write(infoHeader.toBytes());
            byte[] row = new byte[BmpPixelAccess.rowLength(infoHeader)];
            // Rows are stored bottom-up, so row y = height - 1 is written first.
            for (int y = infoHeader.height - 1; y >= 0; y--) {
                fillRow(row, y);
                fileStream.write(row);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
