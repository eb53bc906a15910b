/*
 * Drives the bookmark screen (BookmarkAct), the map screen (MainAct) and their dialogs under
 * Robolectric, then checks each outcome in what BookmarkStorage and BookmarkEntry read back, not
 * only in the views. setUp stores a group "Trip" with two bookmarks before every test, and open()
 * shows that group's tab with the map centre at 139.70, 35.69. Saves that end off the main thread
 * are awaited with settle, which idles the main looper until a condition holds or about five
 * seconds pass. Each step reads the dialog the step before it opened through latest(), so the
 * steps have to run in the order written.
 */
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
import app.ui.StorageFile;
import app.ui.Waypoint;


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
 * The jobs of the bookmark screen, each from the way a user reaches it, on bookmarks the test
 * stores: list and jump, add and edit (photo included), groups, marks, import and export, QR code,
 * settings. Cloud sync is CloudSyncTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest {
    /**
     * The application context, set again in setUp before each test.
     */
    Context ctx;
    /**
     * Id that addGroup returned for "Trip". Tests find tabs and load bookmarks by this id, not by
     * a tab position.
     */
    int trip;

    /**
     * Runs once for the class. It starts the local server from stubs.server on port 0, so the
     * system picks a free port, and puts its address into "chizroid.stubs" before any screen is
     * built.
     */
    @org.junit.BeforeClass
    public static void stubs() throws Exception {
        System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
    }

    /**
     * Runs before every test and adds one more "Trip" group with Tower and Station each time.
     * Later steps find bookmarks by the returned id, never by the group's name, so a group left
     * over from an earlier test is never touched.
     */
    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The id comes back from addGroup. Tests pass it to loadBookmark and loadPosList and map
        // it to a tab with tabOf.
        trip = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 0, "Trip", (short) 2);
        // Tokyo Tower and Tokyo Station, longitude first as BookmarkStorage takes them.
        BookmarkStorage.addBookmark(ctx, "Tower", "red", 139.7454, 35.6586, trip, 1_700_000_000_000L, 0, (short) -1, 0);
        // Station gets an empty comment, and only Tower's comment "red" is checked by
        // assertSamePoints. Tower's time value, 1_700_000_000_000L, is also the key that
        // photoFilePath uses for its photo.
        BookmarkStorage.addBookmark(ctx, "Station", "", 139.7671, 35.6812, trip, 1_700_000_100_000L, 0, (short) -1, 0);
    }

    /**
     * Polls at most 500 times, 10 ms apart, so it gives up after about five seconds without
     * failing. That is why callers assert afterwards. settle(() -> false) is used as a plain wait
     * that runs all 500 rounds.
     */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the loop runs main-thread work posted by the step that made the
        // condition true, such as toasts or list refreshes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds BookmarkAct straight from an intent, without MainAct, with the centre passed in the
     * "cx" and "cy" extras. The distance search and the new-bookmark test measure from this point.
     */
    BookmarkAct open() {
        Intent intent = new Intent(ctx, BookmarkAct.class).putExtra("cx", 139.70).putExtra("cy", 35.69);
        BookmarkAct act = Robolectric.buildActivity(BookmarkAct.class, intent).setup().get();
        // selectGroup takes a tab position, so the group id is first turned into its tab with
        // tabOf.
        act.selectGroup(tabOf(act, trip), false);
        return act;
    }

    /**
     * Linear search of groupIndexToId, which maps tab position to group id, for the entry whose
     * value is the id.
     */
    static int tabOf(BookmarkAct act, int groupId) {
        for (Object e : act.groupIndexToId.entrySet()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) e;
            // The cast value is unboxed and compared with the int, so this compares values, not
            // Integer identity.
            if (((Integer) entry.getValue()) == groupId) return (Integer) entry.getKey();
        }
        // Failing here, instead of returning a default, keeps a test from quietly acting on the
        // wrong tab.
        throw new AssertionError("no tab for group " + groupId);
    }

    /**
     * Position in act.items of the first Waypoint with the name, skipping null rows. Returns -1
     * when there is none, and callers pass that on unchecked.
     */
    static int indexOf(BookmarkAct act, String name) {
        for (int i = 0; i < act.items.size(); i++) {
            Waypoint w = (Waypoint) act.items.get(i);
            if (w != null && name.equals(w.name)) return i;
        }
        return -1;
    }

    /**
     * The newest AlertDialog shown. Each step takes it right after the click that opened it.
     */
    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }



    /** Moving the bookmarks to the SD card keeps those the SD group file already holds. */
    @Test
    public void migrationToSdKeepsTheBookmarksAlreadyInTheSdGroupFile() throws Exception {
        // MainAct is launched because runAfterSdMigration takes an activity.
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        Waypoint cabin = BookmarkStorage.loadBookmark(trip, ctx, "Tower");
        cabin.name = "Cabin";
        // Only the renamed copy "Cabin" is written, with the last flag true. After the move, the
        // group has to hold Cabin together with Tower and Station.
        BookmarkStorage.saveListFile(ctx, new ArrayList(Collections.singletonList(cabin)), trip, true);
        // A one-element array, because the lambda cannot assign to a local variable.
        boolean[] done = {false};
        BookmarkStorage.runAfterSdMigration(main, () -> done[0] = true);
        settle(() -> done[0]);
        assertTrue(done[0]);
        List<String> names = new ArrayList<>();
        for (Object o : BookmarkStorage.loadPosList(ctx, trip)) names.add(((Waypoint) o).name);
        // Sorted so that the check does not depend on the order in which the merge writes the
        // bookmarks.
        Collections.sort(names);
        assertEquals("[Cabin, Station, Tower]", names.toString());
    }

    @Test
    public void aBookmarkFoundBySearchIsTappedMainActMovesThereAndItIsRecent() throws Exception {
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        // Menu 1 starts BookmarkAct for a result. The same intent is used to build the screen, so
        // it gets exactly the extras MainAct sent.
        main.handleMenuCommand(1);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        BookmarkAct act = Robolectric.buildActivity(BookmarkAct.class, started).setup().get();
        // Search from the drawer: one hit, whose row opens its group with the list on it.
        ((EditText) act.findViewById(R.id.edtBkNdSearch)).setText("Tow");
        act.findViewById(R.id.btnBkNdSearch).performClick();
        // "Tow" matches only Tower, so the drawer shows a single row.
        assertEquals(1, act.drawerList.getAdapter().getCount());
        act.drawerList.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(trip, act.groupId);
        // The query becomes the full name of the row tapped, not the typed "Tow".
        assertEquals("Tower", act.searchQuery);
        act.onItemClick(null, null, indexOf(act, "Tower"), 0);
        // Tapping a bookmark closes the screen with RESULT_OK. Robolectric does not hand the
        // result back, so the next step passes it to MainAct by hand.
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The intent has to be the one that was started, or the result is not matched to its
        // request.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Waypoint centre = main.getCurrentPoint();
        // A tolerance of 1e-4 degrees allows for the round trip through the map view.
        assertEquals(35.6586, centre.lat, 1e-4);
        assertEquals(139.7454, centre.lon, 1e-4);
        // The bookmark jumped to is in the drawer's recent list.
        BookmarkAct again = Robolectric.buildActivity(BookmarkAct.class, started).setup().get();
        // A second screen from the same intent opens its drawer on the recent list. It holds one
        // entry, so only the jump counted.
        again.findViewById(R.id.btnBkNdRecent).performClick();
        assertEquals(1, again.drawerList.getAdapter().getCount());
        // The recent list holds Pair objects whose second field is the bookmark's name.
        assertEquals("Tower", ((app.ui.Pair) again.cachedList.get(0)).second);
    }

    /** The list's sort menu, "By distance, nearest first", orders a group from the map's centre. */
    @Test
    public void theListSortedByDistanceFromTheMapCentreIsNearestFirst() throws Exception {
        // "Far" is filled in the order Chiba, Sapporo, Kawasaki. Sorted by distance from Tokyo
        // Station, the order is Kawasaki (about 18 km), Chiba (about 33 km) and Sapporo (over 800
        // km), so an unsorted list fails the check.
        int far = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 0, "Far", (short) 2);
        BookmarkStorage.addBookmark(ctx, "Chiba", "", 140.12, 35.61, far, 1_700_000_000_000L, 0, (short) -1, 0);
        BookmarkStorage.addBookmark(ctx, "Sapporo", "", 141.35, 43.06, far, 1_700_000_100_000L, 0, (short) -1, 0);
        BookmarkStorage.addBookmark(ctx, "Kawasaki", "", 139.70, 35.53, far, 1_700_000_200_000L, 0, (short) -1, 0);
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        // The centre is set on MainAct before menu 1, and the BookmarkAct is built from the intent
        // MainAct then starts.
        main.getCurrentMapView().moveTo(139.7671, 35.6812, false);
        main.handleMenuCommand(1);
        BookmarkAct act = Robolectric.buildActivity(BookmarkAct.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        act.selectGroup(tabOf(act, far), false);
        // Command 4 opens the sort dialog, a list of modes with an OK button.
        act.handleMenu(4);
        AlertDialog sort = latest();
        shadowOf(sort.getListView()).performItemClick(5); // mode 3, after 0, 1, 2, 5, 6
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both comparisons are needed to pin the full order, because the group holds only these
        // three bookmarks.
        assertTrue(indexOf(act, "Kawasaki") < indexOf(act, "Chiba") && indexOf(act, "Chiba") < indexOf(act, "Sapporo"));
    }

    /** Menu 38 with angles shown: a mark's row gives its straight distance and angle from the map centre. */
    @Test
    public void theMarkListGivesAMarksStraightDistanceAndAngle() throws Exception {
        // Tokyo Tower (longitude first), seen from Tokyo Station: 3.19 km south-west
        BookmarkEntry.saveRawList(ctx, java.util.List.of(BookmarkEntry.createRecord(ctx, 139.7454, 35.6586, "Tower", "", 0,
                1_700_000_000_000L, 0, 0, (short) 0, false, (short) -1, false, 0, -1, 0, 0)));
        // Sets preference F23 in "DSAT" to "1", which this test relies on for the angle column.
        ctx.getSharedPreferences("DSAT", 0).edit().putString("F23", "1").commit();
        // Cleared so the screen reads the preference again instead of a value cached by an earlier
        // test. The finally block clears it again so later tests are not affected.
        DispSettingAct.cachedDescShown = null;
        try {
            MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
            main.getCurrentMapView().moveTo(139.7671, 35.6812, false);
            main.handleMenuCommand(38);
            // dialogState is static and set by menu 38. Its adapter is filled later, so the test
            // waits for it.
            app.ui.TrackTabDialog marks = BookmarkEntry.dialogState;
            settle(() -> marks.trackAdapter != null);
            BookmarkEntry tower = marks.trackAdapter.getItem(0);
            // From Tokyo Station to Tower is about 2.51 km south and 1.97 km west. sqrt(2.51² +
            // 1.97²) is about 3.19 km, and atan2(-1.97, -2.51) is a bearing of about 218 degrees,
            // between south (180) and west (270).
            assertEquals(3187, tower.distance, 15);
            assertEquals(218, tower.intY, 1);
        } finally {
            DispSettingAct.cachedDescShown = null;
        }
    }

    /** Menu 38: a mark with an arrival alarm armed at its position gets the alarm icon's flag. */
    @Test
    public void theMarkListFlagsAMarkWhoseAlarmIsArmed() throws Exception {
        BookmarkEntry.saveRawList(ctx, java.util.List.of(BookmarkEntry.createRecord(ctx, 139.7454, 35.6586, "Tower", "", 0,
                1_700_000_000_000L, 0, 0, (short) 0, false, (short) -1, false, 0, -1, 0, 0)));
        // The alarm uses the mark's exact coordinates and name, so the list can match it to the
        // row.
        Waypoint alarm = new Waypoint();
        alarm.lat = 35.6586;
        alarm.lon = 139.7454;
        alarm.name = "Tower";
        app.ui.YtlogObserver.setAlarm(ctx, alarm, true);
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        main.handleMenuCommand(38);
        app.ui.TrackTabDialog marks = BookmarkEntry.dialogState;
        settle(() -> marks.trackAdapter != null);
        // checkedFlags[0] belongs to the first row, the only mark saved.
        assertTrue(marks.trackAdapter.checkedFlags[0]);
    }

    /** A distance keyword in the drawer search keeps the bookmarks within that distance of the centre. */
    @Test
    public void aDistanceKeywordFindsTheBookmarksWithinIt() throws Exception {
        BookmarkAct act = open();
        // From 139.70, 35.69: Tower is 5.4 km away, Station 6.1 km.
        ((EditText) act.findViewById(R.id.edtBkNdSearch)).setText("5800m-");
        // "5800m-" lies between Tower's 5.4 km and Station's 6.1 km, so only one of the two
        // passes.
        act.findViewById(R.id.btnBkNdSearch).performClick();
        assertEquals(1, act.drawerList.getAdapter().getCount());
    }

    @Test
    public void anEditChangesNameMemoColourAndGroup() throws Exception {
        // A second group, the destination of the edit.
        int other = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 1, "Other", (short) 3);
        BookmarkAct act = open();
        act.showItemMenu(indexOf(act, "Tower"));
        // The item menu lists codes. Position 2 here is code 2, edit.
        shadowOf(latest()).clickOnItem(2); // code 2: edit
        AlertDialog edit = latest();
        ((EditText) edit.findViewById(R.id.bookmarkset_edit1)).setText("Tokyo Tower");
        ((EditText) edit.findViewById(R.id.bookmarkset_edit2)).setText("deck at 150 m");
        // The group and colour pickers are skipped by setting the tags the OK handler reads: the
        // target group's id, and a Pair whose first value "4" becomes the icon id checked below.
        edit.findViewById(R.id.btnspi_groupselect).setTag(other);
        edit.findViewById(R.id.bmeBtnColor).setTag(new app.ui.Pair("4", 0));
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save ends off the main thread, so the test waits until the new name appears in the
        // other group.
        settle(() -> BookmarkStorage.loadBookmark(other, ctx, "Tokyo Tower") != null);
        // The old entry is gone from Trip, so the edit moved the bookmark instead of copying it.
        assertNull(BookmarkStorage.loadBookmark(trip, ctx, "Tower"));
        Waypoint moved = BookmarkStorage.loadBookmark(other, ctx, "Tokyo Tower");
        assertEquals("deck at 150 m", moved.comment);
        assertEquals(4, moved.iconId);
        // The position is unchanged to 1e-6 degrees, although the name, group and colour changed.
        assertEquals(35.6586, moved.lat, 1e-6);
    }

    /**
     * A row of a group not on show, reused for a photo bookmark whose photos are not loaded yet,
     * drops the photos of the bookmark it showed before.
     */
    @Test
    public void aReusedRowOfAnotherGroupDropsThePhotosOfItsFormerBookmark() throws Exception {
        int other = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 1, "Other", (short) 3);
        // Lake and Pass pass 2 where setUp passes 0. This test relies on that to make them photo
        // bookmarks.
        BookmarkStorage.addBookmark(ctx, "Lake", "", 138.90, 35.50, other, 1_700_000_200_000L, 2, (short) -1, 0);
        BookmarkStorage.addBookmark(ctx, "Pass", "", 138.95, 35.55, other, 1_700_000_300_000L, 2, (short) -1, 0);
        BookmarkAct act = open();
        // The adapter of the "Other" tab is in listsByGroup only after the pager has built that
        // tab.
        act.pagerAdapter.instantiateItem(act.viewPager, tabOf(act, other)); // the pager builds the tab beside
        app.ui.BookmarkListAdapter2 rows = (app.ui.BookmarkListAdapter2) act.listsByGroup.get(other);
        // the photos of Lake are loaded, those of Pass not yet
        act.thumbLoader.imageCache.put(1_700_000_200_000L, new ArrayList<>(Collections.singletonList(
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888))));
        // The rows are found by name because the adapter's order is not known here.
        int lake = -1, pass = -1;
        for (int i = 0; i < rows.items.size(); i++) {
            Waypoint w = (Waypoint) rows.items.get(i);
            if (w != null && "Lake".equals(w.name)) lake = i;
            if (w != null && "Pass".equals(w.name)) pass = i;
        }
        // A fresh row for Lake. Its photos are in imageCache under Lake's time value, so the first
        // thumbnail is visible.
        android.view.View row = rows.getView(lake, null, null);
        android.widget.ImageView thumb = ((app.ui.ThumbnailHolder) row.getTag()).thumbs[0];
        assertEquals(android.view.View.VISIBLE, thumb.getVisibility());
        // The same row is passed back as convertView for Pass, as a ListView does when it
        // recycles. Pass has no cached photos.
        rows.getView(pass, row, null);
        // The old bitmap is dropped and the thumbnail hidden, so Lake's photo is not shown on
        // Pass's row.
        assertNull(((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap());
        assertFalse(thumb.getVisibility() == android.view.View.VISIBLE);
    }

    /**
     * A zip export whose work folder cannot be made (the SD card set in the settings is gone) says
     * so on the screen and ends as failed.
     */
    @Test
    public void aZipExportWithoutItsWorkFolderSaysSoAndEndsAsFailed() throws Exception {
        BookmarkAct act = open();
        File card = new File(ctx.getCacheDir(), "card");
        // Nothing can be created under a plain file, so the export's work folder cannot be made.
        assertTrue(card.createNewFile()); // a plain file where the card's folder was
        // Turns on the SD card setting under "SDMAN_UES" and points "SDMAN_ESP" at that file.
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("SDMAN_UES", true).putString("SDMAN_ESP", card.getPath()).commit();
        // The export thread is run directly. Trip is its one group, and it reports through a
        // progress dialog built for the screen.
        Thread zip = new app.ui.ZipExportThread(new StorageFile(new File(ctx.getCacheDir(), "trip.zip").getPath()), act,
                new ArrayList<>(Collections.singletonList(trip)), BookmarkStorage.createProgressDialog(act, "zip"), 0, false);
        Throwable[] crash = {null};
        // Catches an exception that escapes the thread. Without this handler, a crash would only
        // be logged and the test could still pass.
        zip.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        zip.start();
        // join waits for the thread to end, and the idle then shows the toasts it posted to the
        // main thread.
        zip.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(crash[0]);
        // The card message was shown at some point, and the export error is the last toast, so the
        // export ended as failed after it.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(act.getString(R.string.sa_disable_sdcard_dm)));
        assertEquals(act.getString(R.string.bw_t_export_err), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The editor shows the bookmark's latitude, longitude, DMS, UTM and MGRS; a plain OK keeps its position. */
    @Test
    public void theEditorShowsThePositionInEachFormAndAPlainOkKeepsIt() throws Exception {
        BookmarkAct act = open();
        act.showItemMenu(indexOf(act, "Tower"));
        shadowOf(latest()).clickOnItem(2);
        AlertDialog edit = latest();
        String[] shown = new String[8];
        // Eight fields: decimal latitude and longitude, latitude degrees, minutes and seconds,
        // longitude degrees, UTM and MGRS.
        int[] ids = {R.id.bookmarkset_edit3, R.id.bookmarkset_edit4, R.id.bookmarkset_latD, R.id.bookmarkset_latM,
                R.id.bookmarkset_latS, R.id.bookmarkset_lonD, R.id.bookmarkset_utm, R.id.bookmarkset_mgrs};
        for (int i = 0; i < ids.length; i++) shown[i] = ((EditText) edit.findViewById(ids[i])).getText().toString();
        // 0.6586 degrees times 60 is 39.516 minutes, and 0.516 times 60 is 30.96 seconds, giving
        // "35, 39, 30.96". 139.7454 E lies in UTM zone 54, and 35.66 N lies in band S.
        assertEquals("[35.6586, 139.7454, 35, 39, 30.96, 139, 54S 386437 3946808, 54SUE86444681]", java.util.Arrays.toString(shown));
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Waypoint kept = BookmarkStorage.loadBookmark(trip, ctx, "Tower");
        // Checked to 1e-9, so OK without a change keeps the stored position, not one parsed back
        // from the shown text.
        assertEquals(35.6586, kept.lat, 1e-9);
        assertEquals(139.7454, kept.lon, 1e-9);
    }

    @Test
    public void anEmptyNameIsNamedByTheTimeOnAddAndRefusedOnEdit() throws Exception {
        BookmarkAct act = open();
        // Row 0 is not a bookmark, which is also why indexOf skips nulls.
        act.onItemClick(null, null, 0, 0); // the first row registers a new bookmark at the centre
        AlertDialog reg = latest();
        ((EditText) reg.findViewById(R.id.bksave_name)).setText("  ");
        reg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog saves off the main thread, so the test waits until Trip holds a third
        // bookmark.
        settle(() -> BookmarkStorage.loadPosList(ctx, trip).size() == 3);
        Waypoint added = null;
        // The new bookmark is whichever one is neither Tower nor Station.
        for (Object o : BookmarkStorage.loadPosList(ctx, trip)) {
            if (!"Tower".equals(((Waypoint) o).name) && !"Station".equals(((Waypoint) o).name)) added = (Waypoint) o;
        }
        // A name of only spaces is replaced by the time of adding, such as "2024-01-31 12:34:56".
        // The assert message prints the name if the pattern fails.
        assertTrue(added.name, added.name.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Placed at the centre that open() passed in the extras.
        assertEquals(35.69, added.lat, 1e-6);
        assertEquals(139.70, added.lon, 1e-6);

        // Edit (item menu code 2) with the name cleared: nothing is saved.
        act.showItemMenu(indexOf(act, "Tower"));
        shadowOf(latest()).clickOnItem(2);
        AlertDialog edit = latest();
        ((EditText) edit.findViewById(R.id.bookmarkset_edit1)).setText("");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // There is nothing to wait for, so the full five-second wait gives a late save time to
        // happen before the check.
        settle(() -> false);
        assertNotNull(BookmarkStorage.loadBookmark(trip, act, "Tower"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPickedPhotoJoinsABookmarkAndGetsItsPositionInExif() throws Exception {
        // A JPEG taken in Kyoto, as a picker hands it: a content URI with its MIME type.
        java.io.ByteArrayOutputStream plain = new java.io.ByteArrayOutputStream();
        // A 64 by 48 bitmap compressed to JPEG gives plain bytes with no EXIF to start from.
        android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, plain);
        org.apache.sanselan.formats.tiff.write.TiffOutputSet gps = new org.apache.sanselan.formats.tiff.write.TiffOutputSet();
        // Sanselan takes longitude first here, and readExifGps below returns latitude in [0].
        gps.setGPSInDegrees(135.7681, 35.0116);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // Writes the GPS tags into the JPEG without re-encoding the image.
        new org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), jpeg, gps);
        android.net.Uri picked = android.net.Uri.parse("content://media.example/picked/1");
        // The picker's URI answers a query with one row whose mime_type is image/jpeg, and reading
        // it returns the JPEG bytes.
        org.robolectric.fakes.RoboCursor row = new org.robolectric.fakes.RoboCursor();
        row.setColumnNames(List.of("mime_type"));
        row.setResults(new Object[][] {{"image/jpeg"}});
        shadowOf(ctx.getContentResolver()).setCursor(picked, row);
        shadowOf(ctx.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(jpeg.toByteArray()));

        Intent intent = new Intent(ctx, BookmarkAct.class).putExtra("cx", 139.70).putExtra("cy", 35.69);
        // Like open(), but the controller is kept so the screen can be paused and resumed after
        // the picker.
        org.robolectric.android.controller.ActivityController<BookmarkAct> screen = Robolectric.buildActivity(BookmarkAct.class, intent).setup();
        BookmarkAct act = screen.get();
        act.selectGroup(tabOf(act, trip), false);
        // Edit Tower, open its photos, pick one.
        act.showItemMenu(indexOf(act, "Tower"));
        shadowOf(latest()).clickOnItem(2);
        // bmdispsetBtn5 in the edit dialog opens the photo dialog, and bksave_btn_2 there starts
        // the picker.
        latest().findViewById(R.id.bmdispsetBtn5).performClick();
        latest().findViewById(R.id.bksave_btn_2).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        // The picker is asked for with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The screen is paused and resumed, as it is when a picker activity closes.
        screen.pause().resume();
        // The photo's path comes from Tower's time value and 2.
        String photo = app.ui.MyLocDialog.photoFilePath(ctx, 1_700_000_000_000L, 2);
        // Waits both for the copied file and for Tower's category to become 2, the photo state.
        settle(() -> new File(photo).exists() && BookmarkStorage.loadBookmark(trip, ctx, "Tower").category == 2);
        float[] read = app.ui.GeoJsonUtil.readExifGps(photo);
        // The copy keeps Kyoto's latitude, so adding it did not rewrite the EXIF.
        assertEquals(35.0116, read[0], 1e-4); // the photo keeps where it was taken

        // Its photo dialog reads that position and offers to overwrite it with the bookmark's.
        act.showItemMenu(indexOf(act, "Tower"));
        shadowOf(latest()).clickOnItem(3); // code 2, edit, now after code 12 (the photo)
        latest().findViewById(R.id.bmdispsetBtn5).performClick();
        AlertDialog photos = latest();
        // The box offers to overwrite because the photo already has a position.
        android.widget.CheckBox useExif = photos.findViewById(R.id.bksave_useexif);
        assertEquals(act.getString(R.string.ba_exif_overwrite), useExif.getText().toString());
        // Ticked with OK, the bookmark's position replaces Kyoto's in the file.
        useExif.setChecked(true);
        photos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> false);
        read = app.ui.GeoJsonUtil.readExifGps(photo);
        // Both coordinates now match Tower's, checked after the full five-second wait.
        assertEquals(35.6586, read[0], 1e-4);
        assertEquals(139.7454, read[1], 1e-4);
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() throws Exception {
        BookmarkAct act = open();
        // Group menu code 1 adds a group after the current one, so the map grows by one.
        int before = act.groupMap.size();
        BookmarkAct.onGroupMenu(act, act.groupIndex, 1); // add after this one
        assertEquals(before + 1, act.groupMap.size());
        // Trip is selected again so that the rename acts on it, whatever tab the add left
        // selected.
        act.selectGroup(tabOf(act, trip), false);
        BookmarkAct.onGroupMenu(act, act.groupIndex, 0); // rename
        AlertDialog rename = latest();
        ((EditText) shadowOf(rename).getView()).setText("Walk");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In the group data, index 0 of the String[] holds the name.
        assertEquals("Walk", ((String[]) BookmarkStorage.loadBookmarkMap(ctx).get(trip))[0]);
        // The name of another group is refused.
        String added = (String) act.groupNames.get(act.groupIndex + 1);
        // The group added after Trip is taken from groupNames at the next position. Renaming Trip
        // to that name is refused with an error dialog, and the name stays "Walk".
        BookmarkAct.renameGroup(act, (String[]) act.groupMap.get(trip), added);
        assertEquals(act.getString(R.string.ba_group_rename_err), shadowOf(latest()).getMessage().toString());
        assertEquals("Walk", ((String[]) BookmarkStorage.loadBookmarkMap(ctx).get(trip))[0]);

        // Code 2 asks for confirmation first. After OK, the group and its bookmarks are removed.
        BookmarkAct.onGroupMenu(act, act.groupIndex, 2); // delete, after the confirmation
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the map entry and the bookmark file have to be gone, because they are removed
        // apart.
        settle(() -> !BookmarkStorage.loadBookmarkMap(ctx).containsKey(trip) && BookmarkStorage.loadPosList(ctx, trip).isEmpty());
        assertFalse(BookmarkStorage.loadBookmarkMap(ctx).containsKey(trip));
        assertTrue(BookmarkStorage.loadPosList(ctx, trip).isEmpty());
    }

    @Test
    public void groupsAreSortedColouredAndLabelled() throws Exception {
        int other = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 1, "Other", (short) 3);
        BookmarkAct act = open();
        // Sort: the drag moves "Other" to the top, OK keeps the order.
        BookmarkAct.onGroupMenu(act, act.groupIndex, 5);
        // Group menu code 5 opens a sort dialog with a drag list.
        AlertDialog sort = latest();
        app.ui.GroupSortAdapter rows = ((DragListView) sort.findViewById(R.id.draglist)).adapter;
        int from = rows.keys.indexOf(other);
        // keys and colorRows are swapped together. Swapping only one would pair a group with
        // another group's colour row.
        Collections.swap(rows.keys, from, 0);
        Collections.swap(rows.colorRows, from, 0);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The map is a LinkedHashMap, so its first key is the first group in the saved order.
        assertEquals(other, (int) BookmarkStorage.loadBookmarkMap(ctx).keySet().iterator().next());

        // Colour: the group's pin button opens the picker, pin 5 is tapped, OK saves it.
        act.selectGroup(tabOf(act, trip), false);
        // Code 8 opens a colour dialog with a pin button per group, found by the group's id as its
        // tag. Tapping the button opens a picker whose pins are tagged with strings.
        BookmarkAct.onGroupMenu(act, act.groupIndex, 8);
        AlertDialog colours = latest();
        colours.getWindow().getDecorView().findViewWithTag(trip).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.getWindow().getDecorView().findViewWithTag("5").performClick();
        colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 of the group data holds the pin chosen.
        assertEquals("5", ((String[]) BookmarkStorage.loadBookmarkMap(ctx).get(trip))[2]);

        // Label format: the third label kind (key 9) is chosen and kept in the group's data.
        BookmarkAct.onGroupMenu(act, act.groupIndex, 11);
        // Code 11 opens the label dialog. The default box has to be cleared for the radio choice
        // to count.
        AlertDialog label = latest();
        ((android.widget.CheckBox) label.findViewById(R.id.chkBmLabelDefault1)).setChecked(false);
        ((android.widget.RadioButton) label.findViewById(R.id.radBmLabel1_03)).setChecked(true);
        label.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 3 of the group data holds the key of the label kind.
        assertEquals("9", ((String[]) BookmarkStorage.loadBookmarkMap(ctx).get(trip))[3]);
    }

    /** In batch mode, "Tower" is chosen and moved into the group "Other". */
    void moveTowerToOther(BookmarkAct act) {
        // Command 5 turns on batch mode. The other test checks batchMode before calling it, since
        // a second call may not leave the mode on.
        act.handleMenu(5); // batch mode
        // batchSelection holds row positions, taken here by name.
        act.batchSelection.add(indexOf(act, "Tower"));
        act.findViewById(R.id.ibtnBEditMove).performClick();
        AlertDialog choose = latest();
        android.widget.ListView rows = choose.findViewById(R.id.listGrouplist);
        // The group list's order is not known, so the row labelled "Other" is found and clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Other".equals(rows.getAdapter().getItem(i))) rows.getAdapter().getView(i, null, rows).performClick();
        }
        choose.findViewById(R.id.btnGrouplistOk).performClick();
    }

    @Test
    public void chosenBookmarksAreMovedToAnotherGroupThenDeleted() throws Exception {
        int other = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 1, "Other", (short) 3);
        BookmarkAct act = open();
        moveTowerToOther(act);
        // The move ends off the main thread, so the test waits until Tower appears in Other.
        settle(() -> BookmarkStorage.loadBookmark(other, ctx, "Tower") != null);
        assertNull(BookmarkStorage.loadBookmark(trip, ctx, "Tower"));
        assertNotNull(BookmarkStorage.loadBookmark(other, ctx, "Tower"));

        act.selectGroup(tabOf(act, trip), false);
        // Batch mode may already be on after the move, so command 5 is only sent when it is off.
        if (!act.batchMode) act.handleMenu(5);
        act.batchSelection.add(indexOf(act, "Station"));
        act.findViewById(R.id.ibtnBEditDelete).performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, Station was Trip's last bookmark, so the group is empty.
        settle(() -> BookmarkStorage.loadPosList(ctx, trip).isEmpty());
        assertTrue(BookmarkStorage.loadPosList(ctx, trip).isEmpty());
        // Deleting in Trip leaves the Tower already moved to Other.
        assertNotNull(BookmarkStorage.loadBookmark(other, ctx, "Tower"));
    }

    /** A bookmark moved into a group that holds its name goes there as "Tower(1)"; that group's "Tower" stays. */
    @Test
    public void aBookmarkMovedOntoATakenNameKeepsBoth() throws Exception {
        int other = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 1, "Other", (short) 3);
        // Other already holds a "Tower", at a different latitude (35.7101) and with the comment
        // "sky".
        BookmarkStorage.addBookmark(ctx, "Tower", "sky", 139.8107, 35.7101, other, 1_700_000_200_000L, 0, (short) -1, 0);
        BookmarkAct act = open();
        moveTowerToOther(act);
        shadowOf(Looper.getMainLooper()).idle();
        // The clash dialog offers "Tower(1)" as the name, and OK accepts it.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the offered "Tower(1)"
        settle(() -> BookmarkStorage.loadBookmark(other, ctx, "Tower(1)") != null);
        // Each of the two is told apart by latitude: the moved one at 35.6586 and the one already
        // there at 35.7101.
        assertEquals(35.6586, BookmarkStorage.loadBookmark(other, ctx, "Tower(1)").lat, 1e-6);
        assertEquals(35.7101, BookmarkStorage.loadBookmark(other, ctx, "Tower").lat, 1e-6);
        assertNull(BookmarkStorage.loadBookmark(trip, ctx, "Tower"));
    }

    @Test
    public void severalGroupsAreDeletedButOneStays() throws Exception {
        int other = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 1, "Other", (short) 3);
        BookmarkAct act = open();
        // Every group chosen: refused, as deleting the last group is.
        ArrayList all = new ArrayList(act.groupMap.keySet());
        // Empty names with every group id is refused with the delete error, because no group would
        // be left.
        new app.dispatch.EcBlockGroup(act, trip).accept(new ArrayList(), all);
        assertEquals(act.getString(R.string.ba_group_delete_err), shadowOf(latest()).getMessage().toString());
        // Trip alone passes and asks for confirmation first.
        new app.dispatch.EcBlockGroup(act, trip).accept(new ArrayList<>(List.of("Trip")), new ArrayList<>(List.of(trip)));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !BookmarkStorage.loadBookmarkMap(ctx).containsKey(trip) && BookmarkStorage.loadPosList(ctx, trip).isEmpty());
        LinkedHashMap groups = BookmarkStorage.loadBookmarkMap(ctx);
        assertFalse(groups.containsKey(trip));
        // Other survives, so only the chosen group was deleted.
        assertTrue(groups.containsKey(other));
        assertTrue(BookmarkStorage.loadPosList(ctx, trip).isEmpty());
    }

    @Test
    public void aGroupIsMarkedOnTheMapAndTheMarksCleared() throws Exception {
        BookmarkAct act = open();
        // Group menu code 6 saves a mark for each bookmark in the group, two for Trip.
        BookmarkAct.onGroupMenu(act, act.groupIndex, 6);
        ArrayList<String> marks = BookmarkEntry.loadRecords(ctx);
        assertEquals(2, marks.size());
        // The mark stands where the bookmark is, and the list finds it there (the item menu offers to clear it).
        int at = BookmarkEntry.indexOfPosition(marks, 35.6586, 139.7454);
        BookmarkEntry tower = new BookmarkEntry();
        tower.parseLine(marks.get(at));
        assertEquals("Tower", tower.name);
        assertEquals(139.7454, tower.lonMicro / 1e6, 1e-6); // the record holds the longitude first
        act.showItemMenu(indexOf(act, "Tower"));
        // With Tower marked, the first item of its menu is the entry that clears the mark.
        assertEquals(act.getString(R.string.ba_batchmark_off), shadowOf(latest()).getItems()[0].toString());
        // Command 1 clears every mark after its confirmation.
        act.handleMenu(1); // clear all marks, after the confirmation
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, BookmarkEntry.loadRecords(ctx).size());
    }

    /**
     * mode is the format: 0 CSV, 1 GPX and 2 bookmarkz in the callers below. The new group's
     * bookmarks are returned.
     */
    ArrayList<Waypoint> importInto(BookmarkAct act, int mode, File file) throws Exception {
        int groupsBefore = BookmarkStorage.loadBookmarkMap(ctx).size();
        // Imports one file. 100000 and true are passed as they are; this test does not check them.
        BookmarkImporter.importFiles(act, mode, Collections.singletonList(new StorageFile(file.getPath())), 100000, true);
        // the group is added before its points are saved
        settle(() -> BookmarkStorage.loadBookmarkMap(ctx).size() > groupsBefore && !newestGroup().isEmpty());
        // Asserted after the wait, because settle returns quietly on a timeout.
        assertTrue("no new group", BookmarkStorage.loadBookmarkMap(ctx).size() > groupsBefore);
        return newestGroup();
    }

    ArrayList<Waypoint> newestGroup() {
        LinkedHashMap<Integer, String[]> groups = BookmarkStorage.loadBookmarkMap(ctx);
        // The import's group is taken to be the one with the highest id.
        return BookmarkStorage.loadPosList(ctx, Collections.max(groups.keySet()));
    }

    static void assertSamePoints(List<Waypoint> got) {
        assertEquals(2, got.size());
        // The order of the two points is not fixed, so Tower is picked by name.
        Waypoint tower = got.get(0).name.equals("Tower") ? got.get(0) : got.get(1);
        assertEquals(35.6586, tower.lat, 1e-5);
        assertEquals(139.7454, tower.lon, 1e-5);
        // The comment "red" has to survive both the export and the import.
        assertEquals("red", tower.comment);
    }

    /**
     * Exports the group Trip from the bookmark screen's export dialog (menu "more", code 4): the
     * share button writes the file into the cache and hands it on in a send intent.
     */
    File exportFromTheDialog(BookmarkAct act, int typeRadio, String name) throws Exception {
        // Shares Trip from the export dialog and returns the file written in the cache dir.
        // Command 3 opens the "more" menu, whose item 1 is the export.
        act.handleMenu(3);
        shadowOf(latest()).clickOnItem(1); // code 4: export
        AlertDialog export = latest();
        ((android.widget.RadioButton) export.findViewById(typeRadio)).setChecked(true);
        export.findViewById(R.id.bmex_groupchoice).performClick();
        AlertDialog groups = latest();
        android.widget.ListView rows = groups.findViewById(R.id.listGrouplist);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Trip".equals(rows.getAdapter().getItem(i))) ((android.widget.CheckBox) rows.getAdapter().getView(i, null, rows)).performClick();
        }
        groups.findViewById(R.id.btnGrouplistOk).performClick();
        // typed after the choice, which names the file after the group
        ((EditText) export.findViewById(R.id.bmex_savename)).setText(name);
        // FileProvider keeps its roots in a static cache: drop the cache folder of an earlier test.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map) roots.get(null)).clear();
        export.findViewById(R.id.bmex_btnshare).performClick();
        // The share starts a chooser. Its EXTRA_INTENT is the ACTION_SEND carrying the file's URI
        // in EXTRA_STREAM.
        settle(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        return new File(act.getCacheDir(), name);
    }

    @Test
    public void csvExportReadsBackAsANewGroup() throws Exception {
        BookmarkAct act = open();
        // Format 0 reads back the CSV that the first radio button writes.
        assertSamePoints(importInto(act, 0, exportFromTheDialog(act, R.id.bmex_type_1, "trip.csv")));
    }

    /** The altitude box of the export dialog, ticked by default, fills each row from the elevation tiles at its point. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aCsvExportCarriesTheHeightOfEachBookmarksOwnPoint() throws Exception {
        File csv = exportFromTheDialog(open(), R.id.bmex_type_1, "trip.csv");
        // Read as ISO_8859_1 and searched for the row starting "Tower,".
        String tower = java.nio.file.Files.readAllLines(csv.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)
                .stream().filter(row -> row.startsWith("Tower,")).findFirst().get();
        // The sixth column is the height. It must be within 2 m of what the elevation tiles from
        // the local server give for Tower's point.
        assertEquals(stubs.server.GsiStub.elevation(35.6586, 139.7454), Double.parseDouble(tower.split(",")[5]), 2.0);
    }

    @Test
    public void gpxExportReadsBackAsANewGroup() throws Exception {
        BookmarkAct act = open();
        assertSamePoints(importInto(act, 1, exportFromTheDialog(act, R.id.bmex_type_2, "trip.gpx")));
    }

    @Test
    public void bookmarkzExportReadsBackAsANewGroup() throws Exception {
        BookmarkAct act = open();
        assertSamePoints(importInto(act, 2, exportFromTheDialog(act, R.id.bmex_type_3, "trip.bookmarkz")));
    }

    @Test
    public void aGroupSavedAsGpxFromTheMoreMenuReadsBack() throws Exception {
        File folder = new File(ctx.getFilesDir(), "Exports");
        // The folder is created first, because the provider serves an existing folder.
        folder.mkdirs();
        BookmarkAct act = open();
        // the export folder (a document tree) was chosen before, in the export dialog
        app.ui.GeoJsonUtil.saveSafUri(act, "[SAF@BKMKEXPORT]", FolderDocumentsProvider.serve(folder));
        // "More" item 2 saves a group as GPX straight into the saved document tree, with no export
        // dialog.
        act.handleMenu(3);
        shadowOf(latest()).clickOnItem(2); // code 10: save a group as GPX
        AlertDialog groups = latest();
        android.widget.ListView rows = groups.findViewById(R.id.listGrouplist);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Trip".equals(rows.getAdapter().getItem(i))) rows.getAdapter().getView(i, null, rows).performClick();
        }
        groups.findViewById(R.id.btnGrouplistOk).performClick();
        // The save ends when a toast starting with the export-success text appears. String.valueOf
        // turns a missing toast into "null", so the condition is false instead of failing.
        settle(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith(act.getString(R.string.bw_t_export_ok)));
        // The file is named after the group, and parseGpxAsWpt reads it back as waypoints in
        // lists[0].
        assertSamePoints(app.ui.GpxUtil.parseGpxAsWpt(act, new File(folder, "Trip.gpx"), false).lists[0]);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theQrCodeOfABookmarkIsShownInTheViewerItsLinkCopiedAndAScanAddsOne() throws Exception {
        BookmarkAct act = open();
        act.showItemMenu(indexOf(act, "Tower"));
        // Opening the editor draws the QR code off the main thread, so the test waits for a
        // drawable.
        shadowOf(latest()).clickOnItem(2); // edit: the dialog draws the bookmark's QR code
        android.widget.ImageView qr = latest().findViewById(R.id.bmeImageQr);
        settle(() -> qr.getDrawable() != null);
        // A tap starts ImageViewAct with the PNG's path in the "p" extra.
        qr.performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(ImageViewAct.class.getName(), view.getComponent().getClassName());
        android.graphics.Bitmap png = android.graphics.BitmapFactory.decodeFile(view.getStringExtra("p"));
        int[] px = new int[png.getWidth() * png.getHeight()];
        png.getPixels(px, 0, png.getWidth(), 0, 0, png.getWidth(), png.getHeight());
        // The PNG's pixels are decoded with ZXing, so the check covers the code as drawn, not only
        // the text given to the encoder.
        String text = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(png.getWidth(), png.getHeight(), px)))).getText();
        assertEquals("geo:35.6586,139.7454?pn=Tower", text);
        // The viewer opens on that path without closing itself.
        assertFalse(Robolectric.buildActivity(ImageViewAct.class, view).setup().get().isFinishing());

        // The bookmark copied as a link: code 4, the Google Maps choice, OK.
        act.showItemMenu(indexOf(act, "Tower"));
        // Item menu code 4 opens a list of link kinds. Item 1 and OK copy a two-line text to the
        // clipboard: the name, then a link.
        shadowOf(latest()).clickOnItem(4);
        shadowOf(latest()).clickOnItem(1);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.ClipboardManager clip = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Tower\nhttps://maps.google.com/maps?q=35.6586,139.7454", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The scan of such a code, from the bookmark screen's menu, adds a bookmark.
        act.handleMenu(3);
        // "More" item 8 starts the ZXing scan intent for a result.
        shadowOf(latest()).clickOnItem(8); // code 14: add from a QR code
        Intent scan = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The result is handed back by hand. A geo URI with pn=Kyoto adds "Kyoto" at 35.0, 135.0
        // to the current group.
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
        // The settings screen's only fragment holds the preferences, and PK_FSIZE_TITLE2 is a list
        // preference.
        BookmarkSettingAct act = Robolectric.buildActivity(BookmarkSettingAct.class).setup().get();
        androidx.preference.ListPreference size = ((app.ui.BookmarkSettingsFragment) act.getSupportFragmentManager()
                .getFragments().get(0)).findPreference("PK_FSIZE_TITLE2");
        // The last entry value is chosen so that it differs from the first.
        size.setValue(size.getEntryValues()[size.getEntryValues().length - 1].toString());
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        // The value set on the preference is read back from the default shared preferences.
        assertEquals(size.getValue(), prefs.getString("PK_FSIZE_TITLE2", null));
    }
}
