/*
 * Covers two paths for custom tile sources. CellSourceParser.parse turns one comma-separated
 * source line into fields, or returns null and appends a reason to the StringBuilder it is given.
 * AppUtil.loadMbtilesTile finds a source id in the mblist file, opens the MBTiles SQLite file that
 * the line names and decodes the stored tile. The MBTiles database and mblist are built by hand in
 * AppUtil.getMbtilesDir, which keeps its files between tests. The last test therefore deletes
 * mine.mbtiles both before and after it runs.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.selrovio.chizroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

/**
 * Custom tile sources (map type 8): the source lines of tmutil/tmlist and mbtiles/mblist, and
 * tiles read from an MBTiles file (a tile it lacks gives none); MapSourcesTest runs them from MainAct.
 */
@RunWith(RobolectricTestRunner.class)
public class TileSourceTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void aSourceLineParsesAndIsWrittenBackTheSame() {
        // The fields in order are id, name, credit, zoom levels separated by spaces, a URL with
        // {z} {x} {y}, the origin corner and an @ scale option. Here the zooms "14 12 14" come out
        // as {12, 14}.
        CellSourceParser s = CellSourceParser.parse(ctx,
                "101,Trails,(c) trails,14 12 14,https://tiles.example/tileProxy/getTile.php?map=t&z={z}&x={x}&y={y},NW,@512",
                new StringBuilder(), true);
        assertNotNull(s);
        assertEquals(101, s.id);
        assertEquals("Trails", s.name);
        // sorted, duplicates dropped
        assertArrayEquals(new int[] {12, 14}, s.zoomLevels);
        assertFalse(s.flippedOrigin);
        // @512 gives scaleOption 1, and @300 is refused in the next test.
        assertEquals(1, s.scaleOption);
        // Round trip: the parsed source written out and parsed again gives the same string, with a
        // null StringBuilder because no reason is wanted.
        assertEquals(s.toConfigString(), CellSourceParser.parse(ctx, s.toConfigString(), null, true).toConfigString());
    }

    @Test
    public void badSourceLinesAreRefusedWithTheirReason() {
        String url = "https://tiles.example/{z}/{x}/{y}.png";
        // Each line breaks one rule: id 0, a zoom of 4 beside 12, a URL without {y}, an NE corner,
        // a scale option with SW, and @300.
        assertRefused("0,A,c,12," + url, R.string.tmex_cid);
        assertRefused("5,A,c,4 12," + url, R.string.tmex_czoom);
        assertRefused("5,A,c,12,https://tiles.example/{z}/{x}.png", R.string.tmex_curl);
        assertRefused("5,A,c,12," + url + ",NE", R.string.tmex_basecorner);
        // a scale option goes only with a north-west origin
        assertRefused("5,A,c,12," + url + ",SW,@512", R.string.tmex_scaleoption_err);
        assertRefused("5,A,c,12," + url + ",NW,@300", R.string.tmex_scaleoption);
        StringBuilder why = new StringBuilder();
        // A non-numeric id is refused with a reason that starts with "ERROR:" and not with one of
        // the resource texts.
        assertNull(CellSourceParser.parse(ctx, "x,A,c,12," + url, why, true));
        assertTrue(why.toString().startsWith("ERROR:"));
    }

    void assertRefused(String line, int reason) {
        StringBuilder why = new StringBuilder();
        assertNull(line, CellSourceParser.parse(ctx, line, why, true));
        // The reason is checked with contains and the trimmed resource text, so a prefix or
        // spacing around it does not matter.
        assertTrue(line + " -> " + why, why.toString().contains(ctx.getString(reason).trim()));
    }

    @Test
    public void anMbtilesSourceDrawsItsStoredTiles() throws Exception {
        // The file is a plain SQLite database, and only the tiles table with zoom, column, row and
        // blob columns is created.
        File db = new File(AppUtil.getMbtilesDir(ctx), "mine.mbtiles");
        SQLiteDatabase w = SQLiteDatabase.openOrCreateDatabase(db, null);
        w.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(0xff336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        // One tile at zoom 14, column 14552, row 9999. The lookups below ask for those same
        // numbers under the NW origin that mblist names.
        w.execSQL("insert into tiles values (14, 14552, 9999, ?)", new Object[] {png.toByteArray()});
        w.close();
        BookmarkStorage.writeStringToFile(new File(AppUtil.getMbtilesDir(ctx), "mblist"),
                "-2100000005,Mine,(c) me,14,mine.mbtiles,NW,\n", false, false);

        // One raw HashMap is shared by both lookups in this test and passed to every
        // loadMbtilesTile call.
        HashMap sources = new HashMap();
        Bitmap read = AppUtil.loadMbtilesTile(ctx, sources, 14552, 9999, 14, -2100000005);
        assertNotNull(read);
        // 0xff336699 is the colour the bitmap was erased with, so reading it at the centre pixel
        // shows the stored PNG was decoded.
        assertEquals(0xff336699, read.getPixel(128, 128));
        // Column 14553 has no row in the table, so the result is null.
        assertNull(AppUtil.loadMbtilesTile(ctx, sources, 14553, 9999, 14, -2100000005));
    }

    @Test
    public void aSourceWhoseFileIsGoneLeavesTheOthersTilesReadable() throws Exception {
        // the folder outlives a test: the other case may have made the file
        new File(AppUtil.getMbtilesDir(ctx), "mine.mbtiles").delete();
        // Running the other case creates mine.mbtiles and the first mblist line. The write below
        // then appends (true) a second source whose file does not exist.
        anMbtilesSourceDrawsItsStoredTiles();
        BookmarkStorage.writeStringToFile(new File(AppUtil.getMbtilesDir(ctx), "mblist"),
                "-2100000006,Gone,(c) me,14,gone.mbtiles,NW,\n", true, false);
        HashMap sources = new HashMap();
        // The missing file gives null for its own id, and the same sources map still serves the
        // tile of id -2100000005 on the next call.
        assertNull(AppUtil.loadMbtilesTile(ctx, sources, 14552, 9999, 14, -2100000006));
        assertNotNull(AppUtil.loadMbtilesTile(ctx, sources, 14552, 9999, 14, -2100000005));
        new File(AppUtil.getMbtilesDir(ctx), "mine.mbtiles").delete();
    }
}
