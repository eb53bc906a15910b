/*
 * Holds the BMP info header fields and serializes them in a fixed sequence, using the same
 * two-pass measure-then-fill scheme as the file header. Its static serialized length is the
 * default headerSize for new instances.
 */
package app.bmp;

import binary.BinaryRecord;

public final class BmpInfoHeader extends BinaryRecord {

    public static int infoHeaderLength = -1;

    static {
        // The instance built here reads infoHeaderLength while it is still -1, so its own
        // headerSize is -1. Only the byte count it measures is kept.
        infoHeaderLength = new BmpInfoHeader().toBytes().length;
    }

    /**
     * The declaration order differs from toBytes; only the write sequence in toBytes fixes the
     * byte layout.
     */
    public int compression;
    public int height;
    public int headerSize;
    public int imageSize;
    public int width;
    public short bitsPerPixel;
    public int colorsImportant;
    public int colorsUsed;
    public short planeCount;
    public int xPixelsPerMeter;
    public int yPixelsPerMeter;

    public BmpInfoHeader() {
        // Instances created after class initialization get the measured serialized length here.
        headerSize = infoHeaderLength;
        compression = 0;
        planeCount = 1;
        xPixelsPerMeter = 0;
        yPixelsPerMeter = 0;
    }

    public short getBitsPerPixel() {
        return bitsPerPixel;
    }

    // first pass measures the length, second pass fills the array
    public byte[] toBytes() {
        byte[] collector = null;

        for (int i = 0; i < 2; i++) {
            int oo = 0;

            oo = writeInt(collector, oo, headerSize);
            oo = writeInt(collector, oo, width);
            oo = writeInt(collector, oo, height);
            oo = writeShort(collector, oo, planeCount);
            oo = writeShort(collector, oo, bitsPerPixel);
            oo = writeInt(collector, oo, compression);
            oo = writeInt(collector, oo, imageSize);
            oo = writeInt(collector, oo, xPixelsPerMeter);
            oo = writeInt(collector, oo, yPixelsPerMeter);
            oo = writeInt(collector, oo, colorsUsed);
            oo = writeInt(collector, oo, colorsImportant);

            if (collector == null) collector = new byte[oo];
        }

        return collector;
    }
}
