/*
 * For each depth the loop fills any palette, sets a 5x3 pattern masked to what that depth holds,
 * saves it to a temporary folder, parses the file back through GeoJsonParser and compares the
 * depth, every pixel and palette entry 7. The second test gives a text file a .bmp name and
 * expects BitmapException.
 */
package app.bmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.BmpBitmap;

import app.loader.GeoJsonParser;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import torvetro.CommentList;

/**
 * The BMP files that the external-map import cuts into tiles: a bitmap of each depth it handles,
 * written by the app's own in-memory bitmaps, reads back through the file readers pixel for pixel
 * with its depth and colour table. Width 5 leaves padding at the end of every row, and an odd
 * width puts the last 4-bit pixel alone in its byte.
 */
public class BmpFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachDepthReadsBackAsWritten() throws Exception {
        String dir = tmp.getRoot().getPath();
        // The three arrays line up by index: written[k] must save at depths[k], and masks[k] trims
        // the pattern to what that depth can hold, e.g. 0xF for 4 bits.
        BmpBitmap[] written = {new FileBitmap4(5, 3), new Bitmap8(5, 3), new Bitmap16(5, 3), new Bitmap32(5, 3), new MixedBitmap(5, 3)};
        int[] depths = {4, 8, 16, 24, 32};
        int[] masks = {0xF, 0xFF, 0x7FFF, 0xFFFFFF, 0xFFFFFF};
        for (int k = 0; k < written.length; k++) {
            BmpBitmap bmp = written[k];
            if (bmp.palette != null) {
                int[] colors = (int[]) ((CommentList) bmp.palette).colors;
                // Entry i is 0x0A0B0C times i, cut to 24 bits; entry 7 is 0x464D54, the value
                // checked after reading.
                for (int i = 0; i < colors.length; i++) colors[i] = 0x0A0B0C * i & 0xFFFFFF;
            }
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 5; x++) bmp.setPixel(x, y, value(x, y) & masks[k]);
            }
            String name = "d" + depths[k] + ".bmp";
            // save reports success as a boolean, so a failed write fails here and not at the
            // parse.
            assertTrue(bmp.save(dir, name));

            CloseablePixelMap read = GeoJsonParser.parse(dir, name);
            // The depth is read from the parsed file's info header, not from the bitmap that was
            // written.
            assertEquals(depths[k], ((BmpBitmap) read).getInfoHeader().getBitsPerPixel());
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 5; x++) assertEquals(name + " " + x + "," + y, value(x, y) & masks[k], read.getPixel(x, y));
            }
            // Only bitmaps written with a palette check indexToColor.
            if (bmp.palette != null) assertEquals(0x0A0B0C * 7, read.indexToColor(7));
            assertTrue(read.close());
        }
    }

    private static int value(int x, int y) {
        // Varies with both x and y so that a swapped or shifted pixel shows; (0,0) is 0x123457,
        // which the 4-bit mask cuts to 7 and the 8-bit mask to 0x57.
        return 0x123457 * (x + 5 * y + 1) + x;
    }

    @Test(expected = BitmapException.class)
    public void aFileThatIsNoBmpIsRefused() throws Exception {
        File f = tmp.newFile("map.bmp");
        // The text is long enough for both headers, so the refusal has to come from its content
        // and not from a short read.
        java.nio.file.Files.write(f.toPath(), "not a bitmap, but long enough for both headers......".getBytes());
        GeoJsonParser.parse(f.getParent(), f.getName());
    }
}
