/*
 * Base of these bitmaps. mode picks how a stored pixel value maps to a 0xRRGGBB color: as a
 * palette index, as a 5-5-5 RGB value, or as the color itself. The bit depth and row layout follow
 * from that choice. Subclasses supply getPixel and setPixel, and fillRow turns a row of those
 * values into file bytes. write assembles the headers, palette and padded rows in palette mode and
 * leaves the other modes to the superclass.
 */
package app.bmp;

import androidx.appcompat.app.BmpBitmap;
import androidx.appcompat.widget.BmpPixelAccess;

import torvetro.CommentList;

import java.io.FileOutputStream;
import java.io.IOException;

public abstract class PixelBuffer extends BmpBitmap {
    // 0: palette indices, 1: 15-bit RGB, otherwise 24-bit RGB
    public final int mode;

    public PixelBuffer(int width, int height, int mode) {
        // set before the super constructor, which may already ask for the bit depth
        this.mode = mode;
        super(width, height);
    }

    /**
     * Palette mode. The palette gets 1 << bitsPerPixel() entries, so bitsPerPixel() must already
     * answer for the subclass: 16 entries at 4 bits, 256 at 8.
     */
    public PixelBuffer(int width, int height) {
        this.mode = 0;
        super(width, height);
        palette = new CommentList(1 << bitsPerPixel());
    }

    @Override
    public final int indexToColor(int index) {
        switch (mode) {
            default:
                return index;
            case 1: {
                // Each 5-bit channel scales to 8 bits by multiplying by 255 and dividing by 31: 31
                // becomes 255, and 16 becomes 131.
                int r = (((index >> 10) & 0x1F) * 255 / 31);
                int g = (((index >> 5) & 0x1F) * 255 / 31);
                int b = ((index & 0x1F) * 255 / 31);
                return (r << 16) | (g << 8) | b;
            }
            case 0:
                // Looks the index up in the palette color array; an index outside that array
                // throws.
                return ((int[]) ((CommentList) palette).colors)[index];
        }
    }

    @Override
    public final int colorToIndex(int color) {
        switch (mode) {
            default:
                return color;
            case 1:
                // Scaling back by 31/255 truncates: 255 gives 31, and 131 gives 15.
                int ri = (((color >> 16) & 0xFF) * 31 / 255);
                int gi = (((color >> 8) & 0xFF) * 31 / 255);
                int bi = ((color & 0xFF) * 31 / 255);
                return (ri << 10) | (gi << 5) | bi;
            case 0:
                // Stays -1 only if no palette entry sets it in the nearest-color scan.
                int index = -1;
                CommentList palette = (CommentList) this.palette;
                for (int i = 0; i < ((int[]) palette.colors).length; i++) {
                    if (((int[]) palette.colors)[i] == color) {
                        return i;
                    }
                }
                // no exact match: take the nearest palette color
                long pr = (color >> 16) & 0xFF;
                long pg = (color >> 8) & 0xFF;
                long pb = color & 0xFF;
                // The starting bound 256*256*3 = 196608 exceeds the largest possible distance
                // 3*255*255 = 195075, so any non-empty palette yields an index and only an empty
                // one returns -1.
                long minDist = 256 * 256 * 3;

                for (int i = 0; i < ((int[]) palette.colors).length; i++) {
                    long tc = ((int[]) palette.colors)[i];
                    long tr = (tc >> 16) & 0xFF;
                    long tg = (tc >> 8) & 0xFF;
                    long tb = tc & 0xFF;
                    long r = tr - pr;
                    long g = tg - pg;
                    long b = tb - pb;
                    long dist = r * r + g * g + b * b;
                    // Strict less-than keeps the first of several equally near entries.
                    if (dist < minDist) {
                        minDist = dist;
                        index = i;
                    }
                }
                return index;
        }
    }

    @Override
    public short bitsPerPixel() {
        switch (mode) {
            default:
                // Mode 2 and any other value store 24-bit color; PackedBuffer overrides this with
                // 4 or 8.
                return 24;
            case 1:
                return 16;
        }
    }

    @Override
    public void fillRow(byte[] row, int y) {
        switch (mode) {
            default:
                for (int x = 0; x < ((BmpInfoHeader) infoHeader).width; x++) {
                    int index = getPixel(x, y);
                    // Three bytes per pixel, low byte first: 0x123456 is written as 56 34 12.
                    row[x * 3] = (byte) (index & 0xFF);
                    row[x * 3 + 1] = (byte) ((index >> 8) & 0xFF);
                    row[x * 3 + 2] = (byte) ((index >> 16) & 0xFF);
                }
                break;
            case 1:
                for (int x = 0; x < ((BmpInfoHeader) infoHeader).width; x++) {
                    int index = getPixel(x, y);
                    // Two bytes per 5-5-5 value, low byte first.
                    row[x * 2] = (byte) (index & 0xFF);
                    row[x * 2 + 1] = (byte) ((index >> 8) & 0xFF);
                }
        }
    }

    @Override
    public boolean write(FileOutputStream fileStream) {
        switch (mode) {
            default:
                return super.write(fileStream);
            case 0:
                BmpInfoHeader infoHeader = (BmpInfoHeader) this.infoHeader;
                BmpFileHeader fileHeader = BmpPixelAccess.fileHeader(infoHeader, (CommentList) palette);
                // imageSize is the file size minus the data offset, both taken from the header
                // that BmpPixelAccess.fileHeader returns.
                infoHeader.imageSize = fileHeader.fileSize - fileHeader.dataOffset;
                // colorsUsed records the full palette length.
                infoHeader.colorsUsed = ((int[]) ((CommentList) palette).colors).length;
                try {
                    fileStream.write(fileHeader.toBytes());
                    fileStream.write(infoHeader.toBytes());
                    fileStream.write(((CommentList) palette).toBytes());

                    // rows are padded to a multiple of 4 bytes
                    byte[] pixelRow;
                    if (infoHeader.bitsPerPixel < 8) {
                        // Pixels per byte is 8 / bitsPerPixel, and the division rounds up. Width 5
                        // at 4 bits gives 3 bytes, which are padded to 4.
                        int pixelsRowLength = (infoHeader.width + (8 / infoHeader.bitsPerPixel) - 1) / (8 / infoHeader.bitsPerPixel);
                        pixelRow = new byte[(pixelsRowLength + 3) & ~3];
                    } else {
                        // Width 5 at 8 bits gives 5 bytes, which are padded to 8.
                        pixelRow = new byte[(infoHeader.width * (infoHeader.bitsPerPixel / 8) + 3) & ~3];
                    }

                    // bitmap rows are stored bottom-up
                    for (int y = infoHeader.height - 1; y >= 0; y--) {
                        // One row buffer is reused: fillRow overwrites only the pixel bytes, so
                        // the padding stays zero from allocation.
                        fillRow(pixelRow, y);
                        fileStream.write(pixelRow);
                    }
                    return true;
                } catch (IOException e) {
                    // An IOException is printed and reported as false instead of being thrown.
                    e.printStackTrace();
                }
                return false;
        }
    }
}
