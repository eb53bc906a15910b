/*
 * Exercises ImageProvider under Robolectric: before each test a fresh provider is registered under
 * AUTHORITY and the preferences holding the main map's last position and map mode are seeded.
 * Tests then call openFile, insert or the static renderTile and check the returned bytes, the
 * bookmark storage or the broadcasts sent. Most requests carry the time token built by trusted();
 * the first test also covers token-less calls, where the calling process's package signature
 * decides. The system property set once before all tests gives the provider the local server that
 * map tiles are fetched from.
 */
package com.selrovio.chizroid.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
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
        // Robolectric creates the provider, attaches it to the authority and calls its onCreate,
        // so every test starts from a new instance.
        provider = Robolectric.setupContentProvider(ImageProvider.class, AUTHORITY);
        // the main map's last position (longitude, latitude) and map mode 0
        ctx.getSharedPreferences("RPOS", 0).edit().putString("RP", "139.767125 35.681236 x x x 0").commit();
        ctx.getSharedPreferences("RLEVEL", 0).edit().putInt("RM", 0).commit();
    }

    /** A request carrying the time token of a trusted caller (AppUtils.isTrustedUri). */
    private static Uri trusted(String path) {
        // The query is the current Unix time in whole seconds as lowercase hex, followed by the
        // character 1.
        return Uri.parse("content://" + AUTHORITY + "/" + path + "?" + Long.toHexString(System.currentTimeMillis() / 1000) + "1");
    }

    private static byte[] read(ParcelFileDescriptor pfd) throws IOException {
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void answersTheLastPositionToATrustedCallerOnly() throws IOException {
        // The stored "139.767125 35.681236 …" comes back as longitude and latitude in millionths
        // of a degree, then map mode: 139.767125 × 1,000,000 = 139767125.
        assertEquals("139767125,35681236,0", new String(read(provider.openFile(trusted("qp"), "r"))));
        // Without the token, the calling process's package must be signed with the app's own key.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[] {new Signature("3082010b1aee")};
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.selrovio.ytlog_g";
        companion.signatures = new Signature[] {new Signature("3082010b1aee")};
        shadowOf(ctx.getPackageManager()).installPackage(companion);
        // The process is given the pid that Binder.getCallingPid reports inside the test, so
        // looking up the caller's process by pid finds this package.
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(companion.packageName, Binder.getCallingPid(), null);
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(proc));
        assertEquals("139767125,35681236,0", new String(read(provider.openFile(Uri.parse("content://" + AUTHORITY + "/qp"), "r"))));
        // another key that merely ends the same way
        PackageInfo stranger = new PackageInfo();
        stranger.packageName = "com.example.viewer";
        stranger.signatures = new Signature[] {new Signature("3082010a1aee")};
        shadowOf(ctx.getPackageManager()).installPackage(stranger);
        proc = new ActivityManager.RunningAppProcessInfo(stranger.packageName, Binder.getCallingPid(), null);
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(proc));
        // A mismatched signature yields null rather than an exception.
        assertNull(provider.openFile(Uri.parse("content://" + AUTHORITY + "/qp"), "r"));
    }

    @Test
    public void listsTheZoomLevelsOfAMapMode() throws IOException {
        // The path is za followed by the map mode seeded as 0; the levels come back
        // comma-separated and descending, and only the leading three are checked.
        String levels = new String(read(provider.openFile(trusted("za0"), "r")));
        assertTrue(levels.startsWith("19,18,17,"));
    }

    @Test
    public void insertAddsTheWatchBookmarkToItsDayGroup() {
        // The deprecated Date constructor counts years from 1900 and months from 0, so these
        // arguments name the day spelled year/month/day in the group name looked up below.
        long mtime = new Date(124, 4, 6, 10, 0).getTime();
        ContentValues v = new ContentValues();
        v.put("p1", "Summit");
        v.put("p2", "from the watch");
        // Latitude and longitude travel as integer millionths of a degree; 35681236 must read back
        // as 35.681236 within 1e-6.
        v.put("p3", 35681236);
        v.put("p4", 139767125);
        v.put("p5", mtime);
        provider.insert(trusted("bk"), v);

        // The group is found by the same day-stamped name the provider is expected to use, so a
        // missing or misnamed group shows up as an empty list.
        int gid = BookmarkAct.findOrCreateGroup(ctx, ctx.getString(R.string.ip_bookmarkgroupname_watch, "2024/5/6"));
        List list = BookmarkStorage.loadPosList(ctx, gid);
        assertEquals(1, list.size());
        Waypoint wp = (Waypoint) list.get(0);
        assertEquals("Summit", wp.name);
        assertEquals(35.681236, wp.lat, 1e-6);
        assertEquals(139.767125, wp.lon, 1e-6);
    }

    @Test
    public void listsNearBookmarksAndSelectsOneForTheMainMap() throws IOException {
        List<String> rows = new ArrayList<>(Arrays.asList(
                BookmarkEntry.createRecord(ctx, 139.70, 35.68, "Far", "", 0, 1000L, 0, 0, (short) 0, false, (short) -1, false, 0, 0, 0, 0),
                BookmarkEntry.createRecord(ctx, 139.767, 35.681, "Near", "", 0, 2000L, 0, 0, (short) 0, false, (short) -1, false, 0, 0, 0, 0)));
        // Far is stored first (index 0) and Near second, each tagged with a distinct time value
        // (1000, 2000) that later identifies it.
        BookmarkEntry.saveRawList(ctx, rows);

        // The centre is given as longitude:latitude in millionths of a degree; rows come back
        // nearest first, so Near (about 0.0001° away) precedes Far (about 0.067° away), and each
        // row ends with the record's time value.
        String list = new String(read(provider.openFile(trusted("jhlist139767125:35681236,5"), "r")));
        assertEquals("0\tNear\t0\t2000\n0\tFar\t0\t1000\n", list);

        // Selects the record whose time value is 1000, i.e. Far; the returned descriptor is not
        // read, only the side effects are checked.
        provider.openFile(trusted("jhlocmod1000"), "r");
        BookmarkEntry far = new BookmarkEntry();
        far.parseInto(BookmarkEntry.loadRawList(ctx)[0], new String[21]);
        // Selection is visible in Far's stored record, still at index 0, as group id byte 1.
        assertEquals(1, far.groupIdByte);
        // The first broadcast recorded by the application in this test must be the jump request to
        // the main map.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.selrovio.chizroid.MAINACT_BKJUMPEDXY", sent.getAction());
    }

    @Test
    public void drawsTheGsiMapWithTheBookmarkPins() {
        BookmarkEntry.saveRawList(ctx, new ArrayList<>(Arrays.asList(
                BookmarkEntry.createRecord(ctx, 139.767125, 35.681236, "Station", "", 0, 3000L, 0, 0, (short) 0, false, (short) -1, false, 0, 0, 0, 0))));

        // Width and height come first (200 × 160); the fifth field is 0 here and yields PNG bytes.
        byte[] png = ImageProvider.renderTile(ctx, "200,160,0,15,0,139767125,35681236");
        Bitmap bm = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, bm.getWidth());
        assertEquals(160, bm.getHeight());
        // a fetched tile, neither the white ground nor the grey "not cached" square
        int ground = bm.getPixel(20, 150);
        assertNotEquals(Color.WHITE, ground);
        Bitmap nocache = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sw_nocached);
        // OR-ing in full alpha compares the placeholder's colour against the opaque map pixel
        // regardless of the drawable's alpha.
        assertNotEquals(nocache.getPixel(10, 10) | 0xff000000, ground);
        // the pin stands on the centre, its tip at the point
        assertNotEquals(ground, bm.getPixel(100, 72));

        // With 1 as the fifth field the result is text starting with the width rather than an
        // image.
        String frame = new String(ImageProvider.renderTile(ctx, "200,160,0,15,1,139767125,35681236"));
        assertTrue(frame, frame.startsWith("200,"));
    }
}
