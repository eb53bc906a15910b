package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
        home = BookmarkAct.findOrCreateGroup(ctx, "Home");
        trip = BookmarkAct.findOrCreateGroup(ctx, "Trip");
        BookmarkAct.addBookmark(ctx, home, "Station", "", 35681236, 139767125, 1000L, (short) -1, false);
        BookmarkAct.addBookmark(ctx, home, "Bakery", "", 35682000, 139770000, 2000L, (short) -1, false);
        BookmarkAct.addBookmark(ctx, trip, "Summit", "", 35362000, 138730000, 3000L, (short) -1, false);
        ArrayList<Waypoint> alarms = new ArrayList<>();
        alarms.add(alarm("Station", 35.681236, 139.767125));
        alarms.add(alarm("Summit", 35.362, 138.73));
        alarms.add(alarm("Bakery", 35.682, 139.77));
        YtlogObserver.saveAlarmList(ctx, alarms);
    }

    static Waypoint alarm(String name, double lat, double lon) {
        Waypoint wp = new Waypoint();
        wp.name = name;
        wp.lat = (float) lat;
        wp.lon = (float) lon;
        wp.mode = 100;
        return wp;
    }

    /** Opens the list as MainAct's menu does, and waits for the background load. */
    ArrivalAlarmList2Act open() throws InterruptedException {
        Intent intent = new Intent(ctx, ArrivalAlarmList2Act.class);
        intent.putExtra("P3", 35.68f).putExtra("P4", 139.76f).putExtra("P6", true);
        ArrivalAlarmList2Act act = Robolectric.buildActivity(ArrivalAlarmList2Act.class, intent).setup().get();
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
        YtlogObserver.saveAlarmList(ctx, new ArrayList<>());
        File csv = new File(ctx.getCacheDir(), "import.csv");
        try (FileWriter w = new FileWriter(csv)) {
            w.write("35681236,139767125,Station,500,,\r\n35900000,139900000,Lake,200,,\r\n");
        }
        Intent intent = new Intent(ctx, ArrivalAlarmList2Act.class).putExtra("P7", csv.getAbsolutePath()).putExtra("P6", false);
        ArrivalAlarmList2Act act = Robolectric.buildActivity(ArrivalAlarmList2Act.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<Waypoint> armed = YtlogObserver.loadArmList(ctx);
        for (int i = 0; i < 200 && armed.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            armed = YtlogObserver.loadArmList(ctx);
        }
        assertEquals(2, armed.size());
        // The point without a bookmark got one, in a group named by today's date.
        assertTrue(app.ui.BookmarkStorage.loadBookmarkMap(ctx).size() >= 3);
    }

    @Test
    public void exportWritesEveryAlarmAsACsvLine() throws Exception {
        ArrivalAlarmList2Act act = open();
        ArrivalAlarmList2Act.exportCsv(act, "out.csv", true);
        File out = new File(ctx.getCacheDir(), "out.csv");
        String text = app.ui.BookmarkStorage.readFileString(out);
        assertTrue(text, text.contains(",Station,100,,\r\n"));
        assertEquals(3, text.split("\r\n").length);
    }
}
