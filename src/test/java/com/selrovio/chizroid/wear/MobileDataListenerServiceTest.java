/*
 * Feeds MobileDataListenerService one message at a time and checks what it does before any send:
 * which service it starts and what it stores in preferences. message() builds a minimal
 * MessageEvent whose payload is the string's bytes, and deliver() hands each message to a newly
 * set-up service. The last test stores bookmarks through ImageProvider.insert and then checks the
 * order of SwGeoUtil.getRouteLines.
 */
package com.selrovio.chizroid.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.MessageEvent;
import com.selrovio.chizroid.smart.ImageProvider;
import com.selrovio.chizroid.smart.SwGeoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone answering the watch's messages. The data items the phone puts (p106/p107/p110/p114)
 * go through GoogleApiClient, which needs Play services and a watch: neither is here, so these
 * tests stop at what the phone does before the send.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileDataListenerServiceTest {

    private static MessageEvent message(final String path, final String data) {
        // Only the four interface methods are given, with request id 1 and source node watch
        // fixed.
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            // getBytes uses the platform charset; every payload here is plain ASCII.
            public byte[] getData() { return data.getBytes(); }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    private static void deliver(String path, String data) {
        Robolectric.setupService(MobileDataListenerService.class).onMessageReceived(message(path, data));
    }

    @Test
    public void p9StartsGpsForOneFixAndKeepsTheWatchSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Sixteen comma-separated fields: 320, 320, 0, 15, the point in microdegrees, six zeros,
        // an empty field, then the labels Map, Zoom and Mark.
        deliver("/com.selrovio.ytlog_wear.p9", "320,320,0,15,139767125,35681236,0,0,0,0,0,0,,Map,Zoom,Mark");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpsControlService.class.getName(), started.getComponent().getClassName());
        // The -1 default tells a stored 0 apart from a missing key.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("SW_LASTM", -1));
        // Zoom, the second of the three labels, is stored as BTNL2 in SW2ST.
        assertEquals("Zoom", app.getSharedPreferences("SW2ST", 0).getString("BTNL2", null));
    }

    @Test
    public void aLevelOffsetOutsideTheTableSendsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // level 1 is the GSI table's second last entry: two levels further has none
        deliver("/com.selrovio.ytlog_wear.pc", "320,320,0,1,139767125,35681236,2,0,0,0,0,0,");
        // No service started and SW_LASTM still at its default: the message stops before anything
        // is started or saved.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("SW_LASTM", -1));
    }

    @Test
    public void pbStopsGps() {
        Application app = RuntimeEnvironment.getApplication();
        deliver("/com.selrovio.ytlog_wear.pb", "");

        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(GpsControlService.class.getName(), stop.getComponent().getClassName());
        // The service started is the same one p9 starts; what marks this as a stop is p1 set to
        // true.
        assertTrue(stop.getBooleanExtra("p1", false));
    }

    @Test
    public void bdListsTheBookmarksNearestFirst() {
        Application app = RuntimeEnvironment.getApplication();
        ImageProvider provider = Robolectric.setupContentProvider(ImageProvider.class, "com.selrovio.chizroid.smart");
        // The same time token as ImageProviderTest.trusted builds.
        Uri uri = Uri.parse("content://com.selrovio.chizroid.smart/bk?" + Long.toHexString(System.currentTimeMillis() / 1000) + "1");
        // Far is 0.018764 degrees north and 0.032875 east of the query point, and Near only
        // 0.000764 and 0.000875, so Near must come first.
        provider.insert(uri, mark("Far", 35700000, 139800000));
        provider.insert(uri, mark("Near", 35682000, 139768000));

        // The position goes in as longitude,latitude in microdegrees; each line starts with the
        // bookmark's name and a tab.
        String[] lines = SwGeoUtil.getRouteLines(app, "139767125,35681236").split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].startsWith("Near\t"));
        assertTrue(lines[1], lines[1].startsWith("Far\t"));
    }

    private static ContentValues mark(String name, int latE6, int lonE6) {
        ContentValues v = new ContentValues();
        v.put("p1", name);
        v.put("p2", "");
        v.put("p3", latE6);
        v.put("p4", lonE6);
        // p5 takes the current time in milliseconds, as the provider test passes a Date's time.
        v.put("p5", System.currentTimeMillis());
        return v;
    }
}
