/*
 * The tests paint one stripe pattern into BMPs of several depths, save each with a calibration
 * file and sometimes zip them. The import then runs either through ExternalImportAct and the
 * service it starts, or by calling importFiles directly. Results are read from the tile files,
 * whose sizes and sampled pixels are compared with colour() at the same image position. They are
 * also read from the stored map info, the title of notification 102 and the recorded broadcasts.
 * Every input file goes to the cache folder "in".
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.BmpBitmap;

import app.bmp.Bitmap16;
import app.bmp.Bitmap32;
import app.bmp.Bitmap8;
import app.bmp.FileBitmap4;
import app.bmp.MixedBitmap;
import app.ui.ExternalMapUtil;
import app.ui.Pair;
import app.ui.StorageFile;
import app.ui.TileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import torvetro.CommentList;

/**
 * Import of an external map: a BMP with its calibration (.map or .hdr), or a zip of both, becomes
 * PNG tiles of at most 300x300 px under custom/NAME, told by notification 102 and the EXIMPORT_R
 * broadcast. The BMPs are drawn in four colours that every depth stores exactly.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalImportTest {
    /**
     * Plain 24-bit RGB without alpha; decoded tile pixels are masked with 0xFFFFFF before they are
     * compared with these.
     */
    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
    private final Application app = RuntimeEnvironment.getApplication();
    private final File in = new File(app.getCacheDir(), "in");

    /** GpxManageAct, where the import starts, creates the app's notification channel nc1. */
    @Before
    public void channel() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before every test, since each test starts with a new application and the import's
        // notification is posted on this channel.
        nm.createNotificationChannel(new NotificationChannel("nc1", "chizroid", NotificationManager.IMPORTANCE_LOW));
    }

    /** The colour of a pixel: stripes 7 px wide, shifted by one per row. */
    private static int colour(int x, int y) {
        // Example: x = 15, y = 2 gives 15 / 7 = 2, plus 2 is 4, and 4 % 4 = 0, red; the pixel
        // below it, at y = 3, is green.
        return COLOURS[(x / 7 + y) % 4];
    }

    /**
     * GpxManageAct's zip choice "external map" starts ExternalImportAct with the zip; its list
     * offers the zip, and OK starts ExternalImportService, which cuts the 650x320 BMP into six
     * tiles and writes the map file from the .map corners.
     */
    @Test
    public void zipChosenInGpxManageBecomesTiles() throws Exception {
        // 650 x 320 cut at 300 px gives columns of 300, 300 and 50 and rows of 300 and 20: the six
        // sizes checked below.
        File bmp = bmp(new Bitmap32(650, 320), "area.bmp");
        // The two points tie pixel (0, 0) and pixel (650, 320) to their degrees and minutes.
        File map = text("area.map", "WGS 84\nPoint01,xy,0,0,in,deg,35,42.0,N,139,30.0,E\n"
                + "Point02,xy,650,320,in,deg,35,40.0,N,139,33.0,E\n");
        File zip = zip("area.zip", bmp, map);
        // Granted so the import's notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        Intent fromGpxManage = new Intent().setClass(app, ExternalImportAct.class).putExtra("p1", zip.getPath());
        Robolectric.buildActivity(ExternalImportAct.class, fromGpxManage).setup();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The shadow only records the started service; handleIntent runs onHandleIntent on this
        // thread, so the tiles exist when it returns.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ExternalImportService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(ExternalImportService.class, service).handleIntent();

        TileInfo info = ExternalMapUtil.readMapInfo(app, "area");
        // degrees plus minutes in float: a few micro-degrees off
        assertEquals(139500000, info.left, 10);
        assertEquals(35700000, info.top, 10);
        assertEquals(139550000, info.right, 10);
        assertEquals(650, info.originX);
        assertEquals(320, info.originY);
        int[][] sizes = {{300, 300}, {300, 300}, {50, 300}, {300, 20}, {300, 20}, {50, 20}};
        // k keeps counting across both loops, so it walks sizes in row order: tile (2, 1) is k =
        // 5, 50 x 20.
        for (int yt = 0, k = 0; yt < 2; yt++) {
            for (int xt = 0; xt < 3; xt++, k++) {
                Bitmap tile = BitmapFactory.decodeFile(ExternalMapUtil.getTileFile(app, "area", xt, yt).getPath());
                assertEquals(sizes[k][0], tile.getWidth());
                assertEquals(sizes[k][1], tile.getHeight());
                // Checks the corners and (23, 11), which lies inside even the smallest 50 x 20
                // tile. Tile (2, 1)'s last pixel is image pixel (649, 319): 649 / 7 + 319 = 411,
                // and 411 % 4 = 3, white.
                for (int[] p : new int[][]{{0, 0}, {tile.getWidth() - 1, tile.getHeight() - 1}, {23, 11}}) {
                    assertEquals(colour(xt * 300 + p[0], yt * 300 + p[1]), tile.getPixel(p[0], p[1]) & 0xFFFFFF);
                }
            }
        }
        assertTrue(broadcastSent());
    }

    /** A BMP with an .hdr beside it, at 4, 8, 16 and 32 bits: each becomes tiles of its colours. */
    @Test
    public void eachDepthWithHdrBecomesTilesOfItsColours() throws Exception {
        BmpBitmap[] bitmaps = {new FileBitmap4(310, 3), new Bitmap8(310, 3), new Bitmap16(310, 3), new MixedBitmap(310, 3)};
        // Width 310 gives a 300 px first tile and a 10 px second one, whose pixel 9 is image
        // column 309.
        for (BmpBitmap source : bitmaps) {
            // The name, e.g. d8, is also the map's folder name and the assert message.
            String name = "d" + source.getInfoHeader().getBitsPerPixel();
            File bmp = bmp(source, name + ".bmp");
            File hdr = text(name + ".hdr", "NCOLS 310\nNROWS 3\nULXMAP 139.5\nULYMAP 35.7\nXDIM 0.0001\nYDIM 0.0001\nDATUM WGS84\n");
            run(new Pair<>(new StorageFile(app, bmp.getPath()), new StorageFile(app, hdr.getPath())));
            assertEquals(name, app.getString(R.string.gdi_t_success), result());
            Bitmap second = BitmapFactory.decodeFile(ExternalMapUtil.getTileFile(app, name, 1, 0).getPath());
            assertEquals(name, 10, second.getWidth());
            for (int y = 0; y < 3; y++) {
                assertEquals(name, colour(0, y), BitmapFactory.decodeFile(ExternalMapUtil.getTileFile(app, name, 0, 0).getPath()).getPixel(0, y) & 0xFFFFFF);
                assertEquals(name, colour(309, y), second.getPixel(9, y) & 0xFFFFFF);
            }
        }
    }

    /** A 1-bit BMP is reported as an unsupported depth and leaves no map folder behind. */
    @Test
    public void unsupportedDepthIsReported() throws Exception {
        File bmp = bmp(new Bitmap8(20, 2), "mono.bmp");
        try (RandomAccessFile f = new RandomAccessFile(bmp, "rw")) {
            // Offset 28 is the low byte of the info header's bit count (a 14-byte file header plus
            // 14). The file now claims 1 bit per pixel while its data stays 8-bit.
            f.seek(28);
            f.write(1);
        }
        File hdr = text("mono.hdr", "NCOLS 20\nNROWS 2\nULXMAP 139.5\nULYMAP 35.7\nXDIM 0.0001\nYDIM 0.0001\nDATUM WGS84\n");
        run(new Pair<>(new StorageFile(app, bmp.getPath()), new StorageFile(app, hdr.getPath())));
        assertEquals(app.getString(R.string.exmu_err5), result());
        assertFalse(new File(ExternalMapUtil.getCustomDir(app), "mono").exists());
        assertTrue(broadcastSent());
    }

    /**
     * The import that onHandleIntent runs, called directly: at the end of onHandleIntent the
     * service leaves the foreground, which takes its notification 102 with it.
     */
    private void run(Pair<StorageFile, StorageFile> pair) {
        ExternalImportService service = Robolectric.buildIntentService(ExternalImportService.class).create().get();
        // importFiles is called without onHandleIntent, so the field is assigned here before it.
        service.context = app;
        service.importFiles(new ArrayList<>(Arrays.asList(pair)));
    }

    /** The title of notification 102 after the import: the result. */
    private String result() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow keeps the last notification posted under id 102; if there is none, n is null
        // and the next line fails.
        Notification n = shadowOf(nm).getNotification(102);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private boolean broadcastSent() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.selrovio.chizroid.EXIMPORT_R".equals(i.getAction())) return true;
        }
        return false;
    }

    /** Draws the stripes into the bitmap, through its colour table where it has one, and saves it. */
    private File bmp(BmpBitmap bitmap, String name) {
        // Paletted depths get their first four entries set to COLOURS, so every stripe colour has
        // an exact index for colorToIndex.
        if (bitmap.palette != null) {
            int[] table = (int[]) ((CommentList) bitmap.palette).colors;
            System.arraycopy(COLOURS, 0, table, 0, 4);
        }
        for (int y = 0; y < bitmap.getInfoHeader().height; y++) {
            for (int x = 0; x < bitmap.getInfoHeader().width; x++) bitmap.setPixel(x, y, bitmap.colorToIndex(colour(x, y)));
        }
        in.mkdirs();
        // save reports success as a boolean; the file is written into in under name.
        assertTrue(bitmap.save(in.getPath(), name));
        return new File(in, name);
    }

    private File text(String name, String content) throws Exception {
        in.mkdirs();
        File f = new File(in, name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private File zip(String name, File... files) throws Exception {
        File z = new File(in, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
            for (File f : files) {
                // Each file becomes an entry at the zip's root, named after the file.
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        return z;
    }
}
