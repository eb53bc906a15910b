/*
 * Drives the link between the app and the track logger, with a logger package installed and
 * LoggerProvider registered under its authority by setUp before each test. One test lets a
 * YtlogObserver thread copy recorded fixes into MainAct's live track. Another sends the arrival
 * broadcast through YtlogReceiver and hands its reply to MainAct's receiver by hand. A third arms
 * an alarm and presses MainAct's stop button. The last two read files from YtlogProvider through
 * the content resolver, with the query ProviderQuery.params() builds.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.ProviderQuery;
import app.ui.Waypoint;
import app.ui.YtlogObserver;

import com.selrovio.ytlog_g.LoggerProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The link with the track logger (its provider stand-in, LoggerProvider): the live track that it
 * feeds, its arrival broadcast, the alarm stop button, and the files YtlogProvider serves to it.
 */
@RunWith(RobolectricTestRunner.class)
public class YtlogLinkTest {
    Application app;
    LoggerProvider logger;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        // A package under the logger's name with version code 9100 is installed so that package
        // lookups for it succeed; the ApplicationInfo gets the same package name as the
        // PackageInfo.
        info.packageName = "com.selrovio.ytlog_g";
        info.versionCode = 9100;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The instance is kept so the tests can record fixes and arm alarms directly.
        logger = Robolectric.setupContentProvider(LoggerProvider.class, LoggerProvider.AUTHORITY);
    }

    @Test
    public void fixesFromTheLoggerAppendToTheLiveTrack() throws Exception {
        // Committed before MainAct launches; the 3D-map test sets the same flag so that the logger
        // is read through its provider.
        app.getSharedPreferences("STRT", Context.MODE_PRIVATE).edit().putBoolean("YTLUC", true).commit();
        MainAct act = (MainAct) Start.launch(Start.intentFor(null, null, null));
        YtlogObserver observer = new YtlogObserver(act);
        logger.record(35.6812, 139.7671, 40, 5, 1_700_000_000_000L, 0);
        logger.record(35.6820, 139.7680, 42, 5, 1_700_000_010_000L, 0);
        observer.start();
        // Waits up to 300 x 20 ms, about 6 s, for both early fixes; recording the third only
        // afterwards makes it a fix the running observer must pick up, not one from its first
        // read.
        for (int i = 0; i < 300 && (act.baseLats == null || act.baseLats.length < 2); i++) Thread.sleep(20);
        logger.record(35.6830, 139.7690, 45, 4, 1_700_000_020_000L, 0);
        for (int i = 0; i < 300 && act.baseLats.length < 3; i++) Thread.sleep(20);
        // The observer thread checks stopRequested; setting it first lets join return, and join
        // waits at most 5 s.
        observer.stopRequested = true;
        observer.join(5000);
        assertEquals(3, act.baseLats.length);
        // Coordinates are kept as integer millionths of a degree: the third fix's 35.6830 becomes
        // 35683000 and 139.7690 becomes 139769000.
        assertEquals(35683000, act.baseLats[2]);
        assertEquals(139769000, act.baseLons[2]);
        // The fourth argument of the last record, 4, is expected as the accuracy, replacing the 5
        // of the earlier fixes.
        assertEquals(4.0f, act.mapScale.accuracy, 0f);
    }

    @Test
    public void arrivalShowsTheHiddenMarksAgainAndTellsMainAct() throws Exception {
        BookmarkAct.addBookmark(app, BookmarkAct.findOrCreateGroup(app, "Walk"), "Gate", "", 139767125, 35681236, 5000L, (short) -1, true);
        // The stored record is parsed, its checked flag set and the record written back in place,
        // so MainAct loads the mark hidden.
        ArrayList<String> raw = BookmarkEntry.loadRecords(app);
        BookmarkEntry entry = new BookmarkEntry();
        // parseInto fills the entry using a caller-supplied field array of 21 slots, here and
        // again below.
        entry.parseInto(raw.get(0), new String[21]);
        entry.checked = true;
        raw.set(0, entry.toRawString());
        BookmarkEntry.saveRawList(app, raw);
        YtlogObserver.getPrefs(app).edit().putString("p2", String.valueOf(entry.timestamp)).commit();
        MainAct act = (MainAct) Start.launch(Start.intentFor(null, null, null));

        // The device hands MainAct's registered receiver the activity as its context (Robolectric
        // would hand it the base context), so the test delivers the reply itself.
        List<Intent> sent = new ArrayList<>();
        // Each broadcast is recorded and passed synchronously to MainAct's updateReceiver with the
        // activity as context, so the reload is done before the assertions run.
        ContextWrapper device = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
                sent.add(intent);
                act.updateReceiver.onReceive(act, intent);
            }
        };
        new YtlogReceiver().onReceive(device, new Intent("com.selrovio.ytlog_g.ACT_CPme"));

        assertEquals("com.selrovio.chizroid.MAINACT_BKJUMPEDXY", sent.get(0).getAction());
        // MainActUpdateReceiver reloaded the marks: the hidden one shows again.
        entry.parseInto((String) act.bookmarkList.get(0), new String[21]);
        assertFalse(entry.checked);
        // With nothing hidden, a second arrival changes nothing and tells no one.
        new YtlogReceiver().onReceive(device, new Intent("com.selrovio.ytlog_g.ACT_CPme"));
        // Still one broadcast: after the reload no entry is checked, so the second arrival sends
        // nothing.
        assertEquals(1, sent.size());
    }

    @Test
    public void stopButtonShowsWhileArmedAndStopsTheAlarm() throws Exception {
        // StopReceiver listens for ACT_AS, so a broadcast with that action reaches LoggerProvider
        // within the test.
        app.registerReceiver(new LoggerProvider.StopReceiver(), new IntentFilter("com.selrovio.chizroid.ACT_AS"), Context.RECEIVER_EXPORTED);
        logger.arm("cue-1");
        MainAct act = (MainAct) Start.launch(Start.intentFor(null, null, null));
        act.updateLayout();
        assertEquals(View.VISIBLE, act.alarmStopBtn.getVisibility());
        act.alarmStopBtn.performClick();
        // The button is disabled at once on click, before the logger answers.
        assertFalse(act.alarmStopBtn.isEnabled());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The click sends at least two broadcasts; the one before last is addressed to the
        // logger's package.
        assertEquals("com.selrovio.ytlog_g", sent.get(sent.size() - 2).getPackage());
        // Running the main looper delivers the queued broadcast to StopReceiver; only after that
        // does updateLayout find the sound ended.
        shadowOf(Looper.getMainLooper()).idle();
        // The logger ended the alarm's sound, so the button goes.
        act.updateLayout();
        assertEquals(View.GONE, act.alarmStopBtn.getVisibility());
    }

    String read(String path) throws Exception {
        // The provider is set up again on every call; the query from ProviderQuery.params() is one
        // it accepts, unlike the hand-built one in the stale-token test.
        Robolectric.setupContentProvider(YtlogProvider.class, "com.selrovio.chizroid.ytlog");
        Uri uri = Uri.parse("content://com.selrovio.chizroid.ytlog/" + path + "?" + ProviderQuery.params());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void providerServesBookmarksByDateRangeAndGroup() throws Exception {
        int walk = BookmarkAct.findOrCreateGroup(app, "Walk");
        int ride = BookmarkAct.findOrCreateGroup(app, "Ride");
        BookmarkAct.addBookmark(app, walk, "Old", "", 139000000, 35000000, 10_000L, (short) -1, false);
        BookmarkAct.addBookmark(app, walk, "New", "", 139100000, 35100000, 90_000L, (short) -1, false);
        BookmarkAct.addBookmark(app, ride, "Far", "", 140000000, 36000000, 50_000L, (short) -1, false);

        // With bounds 40 and 100, the marks at 50,000 and 90,000 are expected in and the one at
        // 10,000 out, across both groups.
        String range = read("qbkt-40-100");
        assertTrue(range, range.contains("New\t") && range.contains("Far\t"));
        assertFalse(range, range.contains("Old\t"));
        String group = read("qbkgn-Ride");
        // Only Far is in Ride, so one line; it holds name, latitude and longitude in degrees
        // (36000000 becomes 36.0) and the time after an L, tab-separated.
        assertEquals(1, group.split("\n").length);
        assertTrue(group, group.startsWith("Far\t36.0\t140.0\tL50000\t"));
    }

    @Test
    public void providerServesTheAlarmFilesAndRefusesAStaleToken() throws Exception {
        ArrayList<Waypoint> alarms = new ArrayList<>();
        Waypoint wp = new Waypoint();
        wp.name = "Gate";
        wp.lat = 35.5;
        wp.lon = 139.25;
        wp.mode = 200;
        alarms.add(wp);
        YtlogObserver.saveAlarmList(app, alarms);
        // One tab-separated line per alarm: latitude and longitude in millionths (35.5 becomes
        // 35500000), name, mode 200, then two empty fields.
        assertEquals("35500000\t139250000\tGate\t200\t\t\n", read("arm1"));

        // The query is built by hand instead of by ProviderQuery.params(), and the provider
        // refuses it.
        Uri stale = Uri.parse("content://com.selrovio.chizroid.ytlog/arm1?" + Long.toHexString(1000L) + "1");
        // A refused request gets no file: the provider answers null, so the stream is null.
        assertNull(app.getContentResolver().openInputStream(stale));
    }
}
