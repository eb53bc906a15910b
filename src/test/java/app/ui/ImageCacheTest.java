/*
 * Saves tile bytes with ImageCache.saveCache and reads them back with loadCache, once as a plain
 * file and once encrypted. The key names both the file under getCacheDir and, through metaPath, a
 * companion meta file. loadCache writes the stored time into the Date it is handed, so each call
 * gets a fresh Date(0) and the test checks that it moved. The encrypt flag has to match on save
 * and load, or loadCache gives null.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

/** The tile cache on disk: flat files with a meta file for their date, optionally AES with the per-install key. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    final byte[] tile = "a tile's bytes, whatever the format".getBytes();

    @Test
    public void aTileComesBackWithTheDateOfItsFirstSave() {
        ImageCache.saveCache(ctx, "V-E390-64CB-10", 0xE390, tile, false, false);
        Date when = new Date(0L);
        assertArrayEquals(tile, ImageCache.loadCache(ctx, "V-E390-64CB-10", 0xE390, false, when, false));
        // The Date started at the epoch, so a time above zero shows that loadCache returned a
        // saved time with the tile.
        assertTrue(when.getTime() > 0L);
        assertTrue(new File(ImageCache.metaPath(new File(ctx.getCacheDir(), "V-E390-64CB-10").getPath())).exists());

        assertTrue(ImageCache.deleteCache(ctx, "V-E390-64CB-10", 0xE390, false, false));
        // After deleteCache returns true, the same key gives null and no stale bytes.
        assertNull(ImageCache.loadCache(ctx, "V-E390-64CB-10", 0xE390, false, new Date(0L), false));
    }

    @Test
    public void anEncryptedTileIsStoredScrambledAndReadBackWithTheInstallKey() throws Exception {
        ImageCache.saveCache(ctx, "V-E391-64CB-10", 0xE391, tile, false, true);
        byte[] stored = Files.readAllBytes(new File(ctx.getCacheDir(), "V-E391-64CB-10").toPath());
        // The bytes on disk differ from the input, so the encrypt flag changed what saveCache
        // wrote.
        assertFalse(Arrays.equals(tile, stored));
        assertArrayEquals(tile, ImageCache.loadCache(ctx, "V-E391-64CB-10", 0xE391, false, new Date(0L), true));
        // plain bytes read as encrypted ones do not decrypt: no tile rather than a broken one
        ImageCache.saveCache(ctx, "V-E392-64CB-10", 0xE392, tile, false, false);
        assertNull(ImageCache.loadCache(ctx, "V-E392-64CB-10", 0xE392, false, new Date(0L), true));
    }
}
