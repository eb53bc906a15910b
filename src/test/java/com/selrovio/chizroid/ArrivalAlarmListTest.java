/*
 * Drives ArrivalAlarmList2Act through MainAct the way the menu opens it, then checks the screen's
 * state and what YtlogObserver stores. setUp puts three bookmarks into the groups Home and Trip
 * and saves three alarms at the same points, all with mode 100. open() installs the package named
 * in logger, runs menu 38 and the dialog's neutral button, then builds the started activity and
 * polls until its background load sets groupIndexMap. Each test then reads alarmList, the stored
 * alarm list or a CSV file to check sorting, batch edit, deletion, import and export.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.ui.Waypoint;
import app.ui.YtlogObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The alarm list (ArrivalAlarmList2Act) as MainAct's menu opens it: one page per bookmark group,
 * sorted as setting F28 says, batch edit of radius, deletion, and the CSV import and export.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalAlarmListTest {
    Context ctx;
    int home, trip;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // findOrCreateGroup returns the group id. Later steps use it to place the bookmarks and to
        // compare against currentGroup.
        home = BookmarkAct.findOrCreateGroup(ctx, "Home");
        trip = BookmarkAct.findOrCreateGroup(ctx, "Trip");
        // Longitude comes before latitude, both in micro-degrees: 139767125, 35681236 is the
        // Station alarm's 139.767125 E, 35.681236 N.
        BookmarkAct.addBookmark(ctx, home, "Station", "", 139767125, 35681236, 1000L, (short) -1, true);
        BookmarkAct.addBookmark(ctx, home, "Bakery", "", 139770000, 35682000, 2000L, (short) -1, true);
        BookmarkAct.addBookmark(ctx, trip, "Summit", "", 138730000, 35362000, 3000L, (short) -1, true);
        ArrayList<Waypoint> alarms = new ArrayList<>();
        alarms.add(alarm("Station", 35.681236, 139.767125));
        alarms.add(alarm("Summit", 35.362, 138.73));
        alarms.add(alarm("Bakery", 35.682, 139.77));
        // The saved order is Station, Summit, Bakery, which matches neither the per-group pages
        // nor the name sort that the tests expect.
        YtlogObserver.saveAlarmList(ctx, alarms);
    }

    static Waypoint alarm(String name, double lat, double lon) {
        Waypoint wp = new Waypoint();
        wp.name = name;
        wp.lat = (float) lat;
        wp.lon = (float) lon;
        // Mode 100 is the value the batch-edit test expects to stay on Summit and to become 300 on
        // the two Home alarms.
        wp.mode = 100;
        return wp;
    }

    /** Opens the list the user's way: MainAct's marker menu (38), "edit alarms"; waits for the load. */
    ArrivalAlarmList2Act open() throws Exception {
        PackageInfo logger = new PackageInfo();
        logger.packageName = "com.selrovio.ytlog_g";
        logger.versionCode = 9100;
        // The package is registered with Robolectric's package manager before MainAct starts, so
        // it is already installed when menu 38 runs.
        shadowOf(ctx.getPackageManager()).installPackage(logger);
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        main.handleMenuCommand(38);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ArrivalAlarmList2Act.class.getName(), intent.getComponent().getClassName());
        ArrivalAlarmList2Act act = Robolectric.buildActivity(ArrivalAlarmList2Act.class, intent).setup().get();
        // Polls for up to 200 rounds of 20 ms, about 4 s. groupIndexMap stays null until the load
        // finishes, and idling the looper lets the posted result arrive.
        for (int i = 0; i < 200 && act.groupIndexMap == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    static List<String> names(ArrivalAlarmList2Act act) {
        List<String> out = new ArrayList<>();
        for (Object o : act.alarmList) out.add(((Waypoint) o).name);
        return out;
    }

    @Test
    public void listShowsOnePagePerGroupSortedByName() throws Exception {
        ArrivalAlarmList2Act act = open();
        act.findViewById(R.id.btnBkSort).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the sort dialog is the name sort. Its positive button stores "1" as setting
        // 28, which is checked next.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", DispSettingAct.getPrefString(28, ctx, "0"));
        assertEquals(2, act.groupIndexMap.size());
        // selectGroup is static and takes the activity. Page 0 holds Home and page 1 holds Trip.
        ArrivalAlarmList2Act.selectGroup(act, 0);
        assertEquals(home, act.currentGroup);
        assertEquals(List.of("Bakery", "Station"), names(act));
        ArrivalAlarmList2Act.selectGroup(act, 1);
        assertEquals(List.of("Summit"), names(act));
        // The title starts with the group name and its alarm count, so Trip with one alarm reads
        // "Trip (1)".
        assertTrue(act.getTitle().toString().startsWith("Trip (1)"));
    }

    @Test
    public void distanceSortPutsTheNearestFirst() throws Exception {
        // Setting 28 is stored as "2" before open(), so the list loads already sorted by distance.
        DispSettingAct.putStringSetting(28, ctx, "2");
        ArrivalAlarmList2Act act = open();
        ArrivalAlarmList2Act.selectGroup(act, 0);
        assertEquals(List.of("Station", "Bakery"), names(act));
    }

    @Test
    public void batchEditSetsTheRadiusOfTheSelectedAlarms() throws Exception {
        ArrivalAlarmList2Act act = open();
        ArrivalAlarmList2Act.selectGroup(act, 0);
        act.findViewById(R.id.btnBkBatch).performClick();
        // btnBatchAll selects every row of the current page, which is Home. Summit on Trip is not
        // selected, so its mode stays 100.
        act.findViewById(R.id.btnBatchAll).performClick();
        act.findViewById(R.id.ibtnBEditEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radAlarmRadius2)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.edtAlarmRegRange)).setText("300");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Waypoint wp : YtlogObserver.loadArmList(ctx)) {
            assertEquals(wp.name, "Summit".equals(wp.name) ? 100 : 300, wp.mode);
        }
        // Saving the batch edit also leaves batch mode.
        assertFalse(act.batchMode);
    }

    @Test
    public void deletingARowRewritesArm1AndTheLastOneRemovesIt() throws Exception {
        ArrivalAlarmList2Act act = open();
        ArrivalAlarmList2Act.selectGroup(act, 1);
        // Row 0 of page 1 is Summit, the only Trip alarm. The stored list keeps the other two in
        // their saved order.
        act.deleteAlarms(new java.util.TreeSet<>(List.of(0)));
        List<String> left = new ArrayList<>();
        for (Waypoint wp : YtlogObserver.loadArmList(ctx)) left.add(wp.name);
        assertEquals(List.of("Station", "Bakery"), left);
        // Saving an empty list removes the arm1 file and leaves no empty file behind.
        YtlogObserver.saveAlarmList(ctx, new ArrayList<>());
        assertFalse(new File(YtlogObserver.getAlarmDir(ctx), "arm1").exists());
    }

    @Test
    public void csvReadsMicrodegreesAndSkipsBrokenLines() throws Exception {
        File csv = new File(ctx.getCacheDir(), "alarms.csv");
        try (FileWriter w = new FileWriter(csv)) {
            w.write("35500000,139250000,Gate,250,content://sound/1,Gate ahead\r\n");
            w.write("35.5,139.25,Decimal\r\n");
            w.write("35600000,139300000\r\n");
            w.write("35700000,139350000,Pier\r\n");
        }
        List<Waypoint> list = ArrivalAlarmList2Act.loadAlarmsFromFile(csv);
        assertEquals(2, list.size());
        assertEquals(35.5, list.get(0).lat, 1e-6);
        assertEquals(250, list.get(0).mode);
        assertEquals("Gate ahead", list.get(0).note);
        assertEquals("Pier", list.get(1).name);
    }

    @Test
    public void importedCsvBecomesTheAlarmList() throws Exception {
        // The alarm list starts empty, so the wait below counts only imported rows.
        YtlogObserver.saveAlarmList(ctx, new ArrayList<>());
        File csv = new File(ctx.getCacheDir(), "import.csv");
        try (FileWriter w = new FileWriter(csv)) {
            w.write("35681236,139767125,Station,500,,\r\n35900000,139900000,Lake,200,,\r\n");
        }
        // Another app opens the CSV with the track screen, which hands an alarm list on and
        // finishes in onCreate (so, as on a device, it is not resumed).
        GpxManageAct gpx = Robolectric.buildActivity(GpxManageAct.class, Start.intentFor(".GpxManageAct", null, null)
                .setAction(Intent.ACTION_VIEW).setData(android.net.Uri.fromFile(csv))).create().get();
        // GpxManageAct finishes during create, so its next started intent is read without resuming
        // it.
        assertTrue(gpx.isFinishing());
        Intent intent = shadowOf(gpx).getNextStartedActivity();
        // The P7 extra carries the CSV's absolute path to ArrivalAlarmList2Act.
        assertEquals(csv.getAbsolutePath(), intent.getStringExtra("P7"));
        Robolectric.buildActivity(ArrivalAlarmList2Act.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<Waypoint> armed = YtlogObserver.loadArmList(ctx);
        // The import stores the alarms in the background, so this polls up to 200 × 20 ms until
        // both rows are armed.
        for (int i = 0; i < 200 && armed.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            armed = YtlogObserver.loadArmList(ctx);
        }
        assertEquals(2, armed.size());
        // The point without a bookmark got one, at its place, in a group named by today's date.
        int today = BookmarkAct.findOrCreateGroup(ctx, new java.text.SimpleDateFormat("yyyy/M/d").format(new java.util.Date()));
        // Element 0 of that group's stored list is Lake, at the CSV's 35900000, which is 35.9.
        Waypoint lake = (Waypoint) app.ui.BookmarkStorage.loadPosList(ctx, today).get(0);
        assertEquals("Lake", lake.name);
        assertEquals(35.9, lake.lat, 1e-5);
    }

    @Test
    public void exportWritesEveryAlarmAsACsvLine() throws Exception {
        ArrivalAlarmList2Act act = open();
        // The file is written under the given name into the activity's cache folder, which is read
        // back below.
        ArrivalAlarmList2Act.exportCsv(act, "out.csv", true);
        File out = new File(ctx.getCacheDir(), "out.csv");
        String text = app.ui.BookmarkStorage.readFileString(out);
        // A row ends with the name, mode 100 and two empty fields, and every line closes with
        // CRLF.
        assertTrue(text, text.contains(",Station,100,,\r\n"));
        // Three alarms give three CRLF lines. split drops the trailing empty string, so the length
        // is 3.
        assertEquals(3, text.split("\r\n").length);
    }
}
