/*
 * Base for palette bitmaps of 4 or 8 bits per pixel, chosen by depth; it always uses PixelBuffer's
 * palette mode, so the palette size follows bitsPerPixel. fillRow converts getPixel indices into
 * file row bytes, packing two indices per byte at 4 bits.
 */
package app.bmp;

public abstract class PackedBuffer extends PixelBuffer {
    // 0: 4 bits per pixel, otherwise 8
    public final int depth;

    public PackedBuffer(int width, int height, int depth) {
        // set before the super constructor, which sizes the palette from the bit depth
        this.depth = depth;
        super(width, height);
    }

    @Override
    public final short bitsPerPixel() {
        switch (depth) {
            default:
                return 8;
            case 0:
                return 4;
        }
    }

    @Override
    public final void fillRow(byte[] row, int y) {
        switch (depth) {
            default:
                for (int x = 0; x < ((BmpInfoHeader) infoHeader).width; x++) row[x] = (byte) getPixel(x, y);
                break;
            case 0:
                for (int x = 0; x < ((BmpInfoHeader) infoHeader).width; x++) {
                    if (x % 2 == 0) {
                        // An even x sets the high nibble and clears the low one, so bytes left
                        // from the previous row do not leak in; the odd x then ORs its index into
                        // the low nibble. Indices 3 and 9 at x = 0 and 1 give 0x39.
                        row[x / 2] = (byte) (getPixel(x, y) << 4);
                    } else {
                        row[x / 2] |= (byte) getPixel(x, y);
                    }
                }
                break;
        }
    }
}
