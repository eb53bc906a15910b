package com.selrovio.chizroid.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.Waypoint;

/** The companion provider that the watch apps read: position, bookmarks, map images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProviderTest {
    private static final String AUTHORITY = "com.selrovio.chizroid.smart";
    private Context ctx;
    private ImageProvider provider;

    @BeforeClass
    public static void stubs() throws IOException {
        // GSI tiles come from the loopback stand-in
        System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        provider = Robolectric.setupContentProvider(ImageProvider.class, AUTHORITY);
        // the main map's last position (longitude, latitude) and map mode 0
        ctx.getSharedPreferences("RPOS", 0).edit().putString("RP", "139.767125 35.681236 x x x 0").commit();
        ctx.getSharedPreferences("RLEVEL", 0).edit().putInt("RM", 0).commit();
    }

    /** A request carrying the time token of a trusted caller (AppUtils.isTrustedUri). */
    private static Uri trusted(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path + "?" + Long.toHexString(System.currentTimeMillis() / 1000) + "1");
    }

    private static byte[] read(ParcelFileDescriptor pfd) throws IOException {
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }


    @Test
    public void listsTheZoomLevelsOfAMapMode() throws IOException {
        String levels = new String(read(provider.openFile(trusted("za0"), "r")));
        assertTrue(levels.startsWith("19,18,17,"));
    }


    @Test
    public void listsNearBookmarksAndSelectsOneForTheMainMap() throws IOException {
        List<String> rows = new ArrayList<>(Arrays.asList(
                BookmarkEntry.createRecord(ctx, 139.70, 35.68, "Far", "", 0, 1000L, 0, 0, (short) 0, false, (short) -1, false, 0, 0, 0, 0),
                BookmarkEntry.createRecord(ctx, 139.767, 35.681, "Near", "", 0, 2000L, 0, 0, (short) 0, false, (short) -1, false, 0, 0, 0, 0)));
        BookmarkEntry.saveRawList(ctx, rows);

        String list = new String(read(provider.openFile(trusted("jhlist139767125:35681236,5"), "r")));
        assertEquals("0\tNear\t0\t2000\n0\tFar\t0\t1000\n", list);

        provider.openFile(trusted("jhlocmod1000"), "r");
        BookmarkEntry far = new BookmarkEntry();
        far.parseInto(BookmarkEntry.loadRawList(ctx)[0], new String[21]);
        assertEquals(1, far.groupIdByte);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.selrovio.chizroid.MAINACT_BKJUMPEDXY", sent.getAction());
    }

}
