package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import app.ui.BookmarkEntry;
import app.ui.BookmarkImporter;
import app.ui.BookmarkStorage;
import app.ui.CsvExportTask;
import app.ui.GpxExportTask;
import app.ui.StorageFile;
import app.ui.Waypoint;
import app.ui.ZipExportThread;

import factory.BookmarkFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * DRAFT (not run yet: the bookmark screen comes into the build with the MainAct circle). The jobs of
 * the bookmark screen, each from the way a user reaches it, on bookmarks the test stores: list and
 * jump, add and edit, groups, marks, import and export, QR code, settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest {
    Context ctx;
    int trip;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        trip = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 0, "Trip", (short) 2);
        // Tokyo Tower and Tokyo Station, longitude first as BookmarkStorage takes them.
        BookmarkStorage.addBookmark(ctx, "Tower", "red", 139.7454, 35.6586, trip, 1_700_000_000_000L, 0, (short) -1, 0);
        BookmarkStorage.addBookmark(ctx, "Station", "", 139.7671, 35.6812, trip, 1_700_000_100_000L, 0, (short) -1, 0);
    }

    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    BookmarkAct open() {
        Intent intent = new Intent(ctx, BookmarkAct.class).putExtra("cx", 139.70).putExtra("cy", 35.69);
        BookmarkAct act = Robolectric.buildActivity(BookmarkAct.class, intent).setup().get();
        act.selectGroup(tabOf(act, trip), false);
        return act;
    }

    static int tabOf(BookmarkAct act, int groupId) {
        for (Object e : act.groupIndexToId.entrySet()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) e;
            if (((Integer) entry.getValue()) == groupId) return (Integer) entry.getKey();
        }
        throw new AssertionError("no tab for group " + groupId);
    }

    static int indexOf(BookmarkAct act, String name) {
        for (int i = 0; i < act.items.size(); i++) {
            Waypoint w = (Waypoint) act.items.get(i);
            if (w != null && name.equals(w.name)) return i;
        }
        return -1;
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }



    @Test
    public void groupsAreAddedRenamedAndDeleted() throws Exception {
        BookmarkAct act = open();
        int before = act.groupMap.size();
        BookmarkAct.onGroupMenu(act, act.groupIndex, 1); // add after this one
        assertEquals(before + 1, act.groupMap.size());
        BookmarkAct.renameGroup(act, (String[]) act.groupMap.get(trip), "Walk");
        assertEquals("Walk", ((String[]) BookmarkStorage.loadBookmarkMap(ctx).get(trip))[0]);
        // A name in use is refused.
        BookmarkAct.renameGroup(act, (String[]) act.groupMap.get(trip), "Walk");
        assertEquals("Walk", ((String[]) BookmarkStorage.loadBookmarkMap(ctx).get(trip))[0]);

        BookmarkAct.onGroupMenu(act, act.groupIndex, 2); // delete, after the confirmation
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !BookmarkStorage.loadBookmarkMap(ctx).containsKey(trip));
        assertFalse(BookmarkStorage.loadBookmarkMap(ctx).containsKey(trip));
        assertTrue(BookmarkStorage.loadPosList(ctx, trip).isEmpty());
    }

    @Test
    public void severalGroupsAreDeletedButOneStays() throws Exception {
        int other = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 1, "Other", (short) 3);
        BookmarkAct act = open();
        // Every group chosen: refused, as deleting the last group is.
        ArrayList all = new ArrayList(act.groupMap.keySet());
        new app.dispatch.EcBlockGroup(act, trip).accept(new ArrayList(), all);
        assertEquals(act.getString(R.string.ba_group_delete_err), shadowOf(latest()).getMessage().toString());
        new app.dispatch.EcBlockGroup(act, trip).accept(new ArrayList<>(List.of("Trip")), new ArrayList<>(List.of(trip)));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !BookmarkStorage.loadBookmarkMap(ctx).containsKey(trip));
        LinkedHashMap groups = BookmarkStorage.loadBookmarkMap(ctx);
        assertFalse(groups.containsKey(trip));
        assertTrue(groups.containsKey(other));
        assertTrue(BookmarkStorage.loadPosList(ctx, trip).isEmpty());
    }

    @Test
    public void aGroupIsMarkedOnTheMapAndTheMarksCleared() throws Exception {
        BookmarkAct act = open();
        BookmarkAct.onGroupMenu(act, act.groupIndex, 6);
        assertEquals(2, BookmarkEntry.loadRecords(ctx).size());
        BookmarkAct.onGroupMenu(act, act.groupIndex, 7);
        assertEquals(0, BookmarkEntry.loadRecords(ctx).size());
    }

    File exportDir() {
        File dir = new File(ctx.getCacheDir(), "export");
        dir.mkdirs();
        return dir;
    }

    ArrayList<Waypoint> importInto(BookmarkAct act, int mode, File file) throws Exception {
        int groupsBefore = BookmarkStorage.loadBookmarkMap(ctx).size();
        BookmarkImporter.importFiles(act, mode, Collections.singletonList(new StorageFile(file.getPath())), 100000, true);
        settle(() -> BookmarkStorage.loadBookmarkMap(ctx).size() > groupsBefore);
        LinkedHashMap<Integer, String[]> groups = BookmarkStorage.loadBookmarkMap(ctx);
        int newest = Collections.max(groups.keySet());
        return BookmarkStorage.loadPosList(ctx, newest);
    }

    static void assertSamePoints(List<Waypoint> got) {
        assertEquals(2, got.size());
        Waypoint tower = got.get(0).name.equals("Tower") ? got.get(0) : got.get(1);
        assertEquals(35.6586, tower.lat, 1e-5);
        assertEquals(139.7454, tower.lon, 1e-5);
        assertEquals("red", tower.comment);
    }

    @Test
    public void csvExportReadsBackAsANewGroup() throws Exception {
        BookmarkAct act = open();
        File csv = new File(exportDir(), "trip.csv");
        new CsvExportTask(act, new StorageFile(csv.getPath()), new ArrayList<>(List.of(trip)), false, false, false, false).execute();
        settle(csv::exists);
        assertSamePoints(importInto(act, 0, csv));
    }


    @Test
    public void bookmarkzExportReadsBackAsANewGroup() throws Exception {
        BookmarkAct act = open();
        File zip = new File(exportDir(), "trip.bookmarkz");
        app.ui.DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(act, "");
        new ZipExportThread(new StorageFile(zip.getPath()), act, new ArrayList<>(List.of(trip)), progress, 0, false).start();
        settle(zip::exists);
        BookmarkImporter.importFiles(act, 2, Collections.singletonList(new StorageFile(zip.getPath())), 100000, true);
        settle(() -> BookmarkStorage.loadBookmarkMap(ctx).size() > 2);
        assertTrue(BookmarkStorage.loadBookmarkMap(ctx).size() > 2);
    }

    @Test
    public void theQrCodeOfABookmarkAddsItBackFromAScan() throws Exception {
        Waypoint tower = BookmarkStorage.loadBookmark(trip, ctx, "Tower");
        String text = BookmarkFactory.toQrText(tower);
        assertEquals("geo:35.6586,139.7454?pn=Tower", text);
        BookmarkAct act = open();
        act.handleMenu(3);
        shadowOf(latest()).clickOnItem(8); // code 14: add from a QR code
        Intent scan = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(act).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "geo:35.0,135.0?pn=Kyoto"));
        Waypoint kyoto = BookmarkStorage.loadBookmark(act.groupId, ctx, "Kyoto");
        assertNotNull(kyoto);
        assertEquals(35.0, kyoto.lat, 1e-9);
        // Text that holds no position is refused.
        shadowOf(act).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
        assertNull(BookmarkStorage.loadBookmark(act.groupId, ctx, "hello"));
    }

    @Test
    public void aSettingChangedOnTheSettingsScreenIsKept() {
        BookmarkSettingAct act = Robolectric.buildActivity(BookmarkSettingAct.class).setup().get();
        androidx.preference.ListPreference size = ((app.ui.BookmarkSettingsFragment) act.getSupportFragmentManager()
                .getFragments().get(0)).findPreference("PK_FSIZE_TITLE2");
        size.setValue(size.getEntryValues()[size.getEntryValues().length - 1].toString());
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        assertEquals(size.getValue(), prefs.getString("PK_FSIZE_TITLE2", null));
    }
}
