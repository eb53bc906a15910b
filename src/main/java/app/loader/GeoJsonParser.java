/*
 * Reads only the fixed-size headers, plus the colour table for palette images, through a
 * short-lived stream. It fills BmpFileHeader and BmpInfoHeader from little-endian fields, then
 * hands the File, the headers and any palette to a reader chosen by bitsPerPixel. Any read problem
 * becomes a BitmapException naming the path.
 */
package app.loader;

import app.bmp.BitmapException;
import app.bmp.BmpFileHeader;
import app.bmp.BmpInfoHeader;
import app.bmp.CloseablePixelMap;
import app.bmp.FileBitmap16;
import app.bmp.FileBitmap24;
import app.bmp.FileBitmap4;
import app.bmp.FileBitmap8;
import app.bmp.MixedBitmap;

import torvetro.CommentList;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Opens a BMP file for reading in place, with the reader its bit depth needs: 4, 8, 16, 24 bits,
 * or the 32-bit one for any other depth, which the caller checks.
 */
public final class GeoJsonParser {

    public static CloseablePixelMap parse(String dir, String name) {
        File file = new File(dir, name);
        BmpFileHeader fh = new BmpFileHeader();
        BmpInfoHeader bh = new BmpInfoHeader();
        CommentList palette = null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // A file shorter than both headers makes readFully throw EOFException, which is
            // reported below like any other read error.
            byte[] head = new byte[BmpFileHeader.fileHeaderLength + BmpInfoHeader.infoHeaderLength];
            in.readFully(head);
            ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // The offsets follow the standard BMP layout: file-header fields at 0, 2 and 10, and
            // info-header fields from 14 on.
            if (bb.getShort(0) != fh.signature) throw new IOException("not a BMP");
            fh.fileSize = bb.getInt(2);
            fh.dataOffset = bb.getInt(10);
            bh.headerSize = bb.getInt(14);
            bh.width = bb.getInt(18);
            bh.height = bb.getInt(22);
            bh.bitsPerPixel = bb.getShort(28);
            bh.compression = bb.getInt(30);
            bh.imageSize = bb.getInt(34);
            bh.colorsUsed = bb.getInt(46);
            if (bh.bitsPerPixel <= 8) {
                // the colour table follows the info header, whatever that header's length
                in.skipNBytes(BmpFileHeader.fileHeaderLength + bh.headerSize - head.length);
                // A colorsUsed of 0 means a full table of 2^bitsPerPixel entries of 4 bytes each:
                // 16 entries (64 bytes) at 4 bits and 256 entries (1024 bytes) at 8 bits.
                byte[] table = new byte[4 * (bh.colorsUsed != 0 ? bh.colorsUsed : 1 << bh.bitsPerPixel)];
                in.readFully(table);
                palette = new CommentList(0);
                palette.setData(table);
            }
        } catch (IOException e) {
            throw new BitmapException("ファイルを読み込めません：" + file.getAbsolutePath());
        }
        // By now the stream is closed. Each reader is given the File, not this stream, and only
        // the 4-bit and 8-bit readers receive the palette.
        switch (bh.bitsPerPixel) {
            case 4:
                return new FileBitmap4(file, fh, bh, palette);
            case 8:
                return new FileBitmap8(file, fh, bh, palette);
            case 16:
                return new FileBitmap16(file, fh, bh);
            case 24:
                return new FileBitmap24(file, fh, bh);
            default:
                return new MixedBitmap(file, fh, bh);
        }
    }
}
