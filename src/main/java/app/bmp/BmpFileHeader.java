/*
 * Holds the BMP file header fields and serializes them into bytes through BinaryRecord's write
 * helpers. The static length is measured once by serializing a default instance, so it always
 * follows the field sequence written in toBytes.
 */
package app.bmp;

import binary.BinaryRecord;

public final class BmpFileHeader extends BinaryRecord {

    /**
     * Assigned by the static initializer; it reads -1 only before class initialization completes.
     */
    public static int fileHeaderLength = -1;

    static {
        fileHeaderLength = new BmpFileHeader().toBytes().length;
    }

    public int dataOffset;
    public int fileSize;
    public short reserved1;
    public short reserved2;
    public short signature;

    public BmpFileHeader() {
        // The signature packs the first character into the low byte and the second into the high
        // byte.
        byte[] buf = "BM".getBytes();
        signature = 0;
        if (buf.length >= 1) signature |= buf[0];
        if (buf.length >= 2) signature |= buf[1] << 8;
    }

    // first pass measures the length, second pass fills the array
    public byte[] toBytes() {
        int oo;
        byte[] collector = null;
        for (int i = 0; i < 2; i++) {
            oo = 0;
            oo = writeShort(collector, oo, signature);
            oo = writeInt(collector, oo, fileSize);
            oo = writeShort(collector, oo, reserved1);
            oo = writeShort(collector, oo, reserved2);
            oo = writeInt(collector, oo, dataOffset);
            // Allocating only while collector is null lets the second pass write into the array
            // sized by the first.
            if (collector == null) collector = new byte[oo];
        }
        return collector;
    }
}
