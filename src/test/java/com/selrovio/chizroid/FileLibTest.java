package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** libfilelib on a tile cache laid out as ImageCache.cachePath lays it out (D00 ... D99, M meta files). */
public class FileLibTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File cache;

    static void touch(File f) throws IOException {
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
    }

    static String tile(int x, int y, int z) {
        return "V-" + Integer.toHexString(x).toUpperCase() + "-" + Integer.toHexString(y).toUpperCase() + "-"
                + Integer.toHexString(z).toUpperCase();
    }

    @Before
    public void cacheWithTiles() throws IOException {
        cache = tmp.newFolder("cache");
        // level-16 tiles in two level-10 areas: (909, 403) twice, (910, 403) once
        touch(new File(cache, "D07/" + tile(58210, 25803, 16)));
        touch(new File(cache, "D07/M/" + tile(58210, 25803, 16)));
        touch(new File(cache, "D12/" + tile(58211, 25804, 16)));
        touch(new File(cache, "D12/" + tile(58240, 25803, 16)));
        // another map type's folder, and a file that is no tile
        touch(new File(cache, "Y07/" + tile(58210, 25803, 16)));
        touch(new File(cache, "D07/readme.txt"));
    }

    @Test
    public void summaryCountsTilesPerAreaOfTheLevel() throws IOException {
        File out = new File(cache, "summary");
        long n = new FileLib().createSummaryByName(new File(cache, "D").getPath(), 1, 0, 0, 10, out.getPath(),
                new File(cache, "progress").getPath(), new File(cache, "cancel").getPath());

        assertEquals(3, n);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, Integer> areas = new HashMap<>();
        while (b.remaining() >= 12) {
            areas.put(b.getInt() + "," + b.getInt(), b.getInt());
        }
        assertEquals(2, areas.size());
        assertEquals(Integer.valueOf(2), areas.get((58210 >> 6) + "," + (25803 >> 6)));
        assertEquals(Integer.valueOf(1), areas.get((58240 >> 6) + "," + (25803 >> 6)));
    }

    @Test
    public void deleteRemovesTheListedAreasTilesAndMetaFiles() throws IOException {
        File xy = new File(cache, "xy");
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(58210 >> 6).putInt(25803 >> 6);
        Files.write(xy.toPath(), b.array());

        long n = new FileLib().deleteFileInSummaryXy(xy.getPath(), new File(cache, "D").getPath(), 1, 0, 0, 10,
                new File(cache, "progress").getPath(), new File(cache, "cancel").getPath());

        assertEquals(2, n);
        assertFalse(new File(cache, "D07/" + tile(58210, 25803, 16)).exists());
        assertFalse(new File(cache, "D07/M/" + tile(58210, 25803, 16)).exists());
        assertTrue(new File(cache, "D12/" + tile(58240, 25803, 16)).exists());
        assertTrue(new File(cache, "Y07/" + tile(58210, 25803, 16)).exists());
    }

    @Test
    public void cancelFileStopsTheSummary() throws IOException {
        File cancel = new File(cache, "cancel");
        touch(cancel);
        long n = new FileLib().createSummaryByName(new File(cache, "D").getPath(), 1, 0, 0, 10,
                new File(cache, "summary").getPath(), new File(cache, "progress").getPath(), cancel.getPath());
        assertTrue(n < 0);
    }

    @Test
    public void countIsNegativeWhenTheDepthLimitCutsItShort() {
        FileLib lib = new FileLib();
        assertEquals(6, lib.countFileRecursive(cache.getPath(), 20, ""));
        // D07/readme.txt is counted, but D07/M lies one level deeper than allowed
        assertEquals(-1, lib.countFileRecursive(cache.getPath(), 1, ".txt"));
    }
}
