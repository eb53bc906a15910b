/*
 * Robolectric tests that drive the track screen the way a user or another app reaches it. They
 * cover VIEW and SEND intents, the map's menu, long-tap menus and dialog buttons, all on GPX,
 * GeoJSON, CSV and zip files written into the app's cache or files folders. The static helpers
 * write files, read the newest dialog or progress message, and count stored tracks through
 * TrackStore. freshFolders runs before each test and clears cached storage paths, so tracks from
 * one test never leak into the next. Most tests wait on background work with Start.settle or
 * LiveTrackTest.waitFor before asserting.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.BookmarkStorage;
import app.ui.GeoJsonUtil;
import app.ui.TrackStore;

/**
 * The track screen (GpxManageAct) and what it leads to: tracks shown on the map, imports, track
 * settings, groups, export, charts, backup and restore, its settings screen; each started the way a
 * user reaches it, on files made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpxManageJobsTest {

    /**
     * Three trackpoints ten minutes apart, 0.01 degree apart in both latitude and longitude, at
     * 120, 140 and 130 m. Tests derive other files from it by string replacement, such as a later
     * date, another name, or shifted times.
     */
    static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>Walk</name><trkseg>"
            + "<trkpt lat=\"35.5\" lon=\"139.5\"><ele>120</ele><time>2023-11-14T22:13:20Z</time></trkpt>"
            + "<trkpt lat=\"35.51\" lon=\"139.51\"><ele>140</ele><time>2023-11-14T22:23:20Z</time></trkpt>"
            + "<trkpt lat=\"35.52\" lon=\"139.52\"><ele>130</ele><time>2023-11-14T22:33:20Z</time></trkpt>"
            + "</trkseg></trk></gpx>";

    /**
     * Writes text into the application's cache folder under name and returns that file, so each
     * test builds its input here.
     */
    static File write(String name, String text) {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        BookmarkStorage.writeStringToFile(f, text, false, false);
        return f;
    }

    /** Another app opens the file with the track screen (VIEW). */
    static GpxManageAct open(File f, String extras) throws Exception {
        // The extras string goes to Start.intentFor unchanged; the file is handed over as a file
        // Uri in the intent data.
        Intent view = Start.intentFor(".GpxManageAct", extras, null).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(f));
        GpxManageAct act = (GpxManageAct) Start.launch(view);
        // Gives the import 1500 ms to finish, so callers can count stored tracks at once.
        Start.settle(act, 1500);
        return act;
    }

    /**
     * Storage paths are kept in statics: each test starts on its own empty folders. FileProvider
     * keeps the folders of the first test in a static cache too.
     */
    @org.junit.Before
    public void freshFolders() throws Exception {
        // Once these paths are set they are reused, so they must be cleared before each test or
        // the next test would read the previous test's folders.
        SdCardManageAct.chizroidPath = SdCardManageAct.trackPath = SdCardManageAct.cachePath = null;
        SdCardManageAct.bookmarkPath = SdCardManageAct.mediaPath = null;
        // The cache is private, so reflection is the only way to empty it; it is a static field,
        // so get is passed null.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Newest dialog of any kind, cast to AlertDialog; callers use it right after the step that
     * opened the dialog they expect.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the last progress dialog shown. */
    static String progress() {
        // Several progress dialogs may have been shown during a test; the loop keeps the last one,
        // so the message is that of the most recent batch.
        android.app.ProgressDialog last = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.ProgressDialog) last = (android.app.ProgressDialog) d;
        }
        return shadowOf(last).getMessage().toString();
    }

    /**
     * Counts the records in every group whose offsetMs is not 0, so a test sees how many tracks
     * are stored no matter which group holds them.
     */
    static int stored(Activity act) {
        int n = 0;
        for (Object group : TrackStore.loadGroupTable(act).keySet()) {
            for (Object rec : TrackStore.readKukanList(act, (Integer) group)) {
                if (((app.ui.TimeRecord) rec).offsetMs != 0L) n++;
            }
        }
        return n;
    }

    /**
     * After this import the track is stored, so the screen opened from the map lists it under the
     * title Walk.
     */
    @Test
    public void selectedTrackReturnsToMainActAndIsDrawn() throws Exception {
        open(write("walk.gpx", GPX), null);
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        // The assertion below shows that this command starts the track screen for a result.
        main.handleMenuCommand(17);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GpxManageAct.class.getName(), started.intent.getComponent().getClassName());
        GpxManageAct act = (GpxManageAct) Start.launch(started.intent);
        // The list is filled in the background, so the test waits until the title shows in the
        // view tree before asserting on it.
        LiveTrackTest.waitFor(() -> Start.describe(act.getWindow().getDecorView()).contains("\"Walk\""));
        assertTrue(Start.describe(act.getWindow().getDecorView()).contains("\"Walk\""));
        // Tapping row 0 picks Walk; finishing the activity then sets the result intent, whose "rt"
        // array carries one entry per chosen track.
        act.onItemClick(act.listView, null, 0, 0);
        Start.settle(act, 1500);
        act.finish();
        Intent result = shadowOf(act).getResultIntent();
        Storage.AutoLoadTrackInfo[] rt = (Storage.AutoLoadTrackInfo[]) result.getParcelableArrayExtra("rt");
        assertEquals(1, rt.length);
        assertEquals("Walk", rt[0].title);
        // Delivering the result by hand plays the part of the system returning to the map.
        shadowOf(main).receiveResult(started.intent, shadowOf(act).getResultCode(), result);
        Start.settle(main, 1500);
        // the map now shows it: the next opening of the track screen names it as shown
        main.handleMenuCommand(17);
        // The map now passes the shown track's file name under "digc" when it opens the track
        // screen again.
        assertEquals(rt[0].fileName, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("digc"));
    }

    /** With no tracks, the screen opened from the map (on a large screen) hides the empty pager and shows its help in full. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1080dp-h1920dp")
    public void emptyTrackScreenShowsItsHelp() throws Exception {
        // Starts with no tracks, because freshFolders gave this test empty folders.
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        main.handleMenuCommand(17);
        GpxManageAct act = (GpxManageAct) Start.launch(shadowOf(main).getNextStartedActivityForResult().intent);
        Start.settle(act, 500);
        // Renders one frame so the layout has run and the help view has a real height; the frame
        // is recycled at once because only the layout matters.
        Start.frame(act).recycle();
        android.view.View help = act.findViewById(R.id.gpxkukan_manual);
        assertEquals(android.view.View.GONE, act.findViewById(R.id.viewpager).getVisibility());
        assertTrue(help.isShown() && help.getHeight() > 0);
    }

    @Test
    public void gpxSharedFromAnotherAppIsStored() throws Exception {
        // Turns the track into a route (rte/rtept, no trkseg) and shares it with SEND; it must
        // still become exactly one stored track named Walk.
        Intent send = Start.intentFor(".GpxManageAct", null, null).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(write("shared.gpx", GPX.replace("<trk>", "<rte>").replace("</trk>", "</rte>")
                        .replace("trkpt", "rtept").replace("<trkseg>", "").replace("</trkseg>", ""))));
        GpxManageAct act = (GpxManageAct) Start.launch(send);
        Start.settle(act, 1500);
        assertEquals(1, stored(act));
        assertTrue(Start.describe(act.getWindow().getDecorView()).contains("\"Walk\""));
    }

    @Test
    public void brokenGpxIsReportedNotStored() throws Exception {
        // The file stops inside an attribute value, so parsing fails; the screen shows the
        // open-error toast and stores nothing.
        GpxManageAct act = open(write("broken.gpx", "<gpx><trk><trkseg><trkpt lat=\"35.5"), null);
        assertEquals(act.getString(R.string.gma_t_gpx_openerr), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(act));
    }

    /** A file cut off inside its last waypoint is read to its end: the track is stored. */
    @Test
    public void gpxCutOffInsideAWaypointStoresItsTrack() throws Exception {
        // Replacing the closing gpx tag with an open waypoint leaves the file without its closing
        // tags, yet the complete trk before it is kept.
        GpxManageAct act = open(write("cut.gpx", GPX.replace("</gpx>", "<wpt lat=\"35.5\" lon=\"139.5\"><name>Peak</name>")), null);
        assertEquals(1, stored(act));
    }

    @Test
    public void geoJsonFileBecomesALayer() throws Exception {
        // One Point feature at longitude 139.5 and latitude 35.5, in GeoJSON's longitude-first
        // order.
        GpxManageAct act = open(write("shapes.geojson", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"properties\":{\"name\":\"P\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[139.5,35.5]}}]}"), null);
        // Confirms the dialog the screen shows for a GeoJSON file; the layer is then written in
        // the background as layer 1.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveTrackTest.waitFor(() -> GeoJsonUtil.getGeoJsonFile(act, 1).exists());
        Start.settle(act, 1000);
        File layer = GeoJsonUtil.getGeoJsonFile(act, 1);
        assertTrue(layer.exists());
        // The single Point feature must give exactly one point in the stored layer.
        assertEquals(1, GeoJsonUtil.countGeoJsonPoints(act, layer, null));
    }

    @Test
    public void zipOfGpxIsImported() throws Exception {
        // Two entries: a.gpx is the plain track, and b.gpx renames it Run and moves each "35.5"
        // latitude to "35.4", so 35.51 becomes 35.41 and the two tracks differ.
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tracks.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("a.gpx"));
            z.write(GPX.getBytes("UTF-8"));
            z.putNextEntry(new ZipEntry("b.gpx"));
            z.write(GPX.replace("Walk", "Run").replace("35.5", "35.4").getBytes("UTF-8"));
        }
        GpxManageAct act = open(zip, null);
        // "import the GPX files", then every file of the zip
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(act, 1500);
        String list = Start.describe(dialog().getWindow().getDecorView());
        // The file list dialog must name both entries before the test confirms it.
        assertTrue(list, list.contains("a.gpx") && list.contains("b.gpx"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(act, 2000);
        // Each entry of the zip becomes its own stored track, so 2 are counted.
        assertEquals(2, stored(act));
    }

    @Test
    public void gpxFilesOfAChosenFolderAreImported() throws Exception {
        // A folder with one GPX and one text file; only the GPX file should be offered.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download");
        folder.mkdirs();
        BookmarkStorage.writeStringToFile(new File(folder, "walk.gpx"), GPX, false, false);
        BookmarkStorage.writeStringToFile(new File(folder, "notes.txt"), "not a track", false, false);
        // FolderDocumentsProvider.serve gives a document tree Uri for the folder, standing in for
        // what the system picker returns.
        Uri tree = FolderDocumentsProvider.serve(folder);
        GpxManageAct act = (GpxManageAct) Start.launch(Start.intentFor(".GpxManageAct", null, null));
        // "More" -> "load GPX" asks for a folder
        act.findViewById(R.id.gpxkukan_funcbutton).performClick();
        shadowOf(dialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // Returning RESULT_OK with the tree Uri completes the folder pick the screen asked for.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // the folder's GPX files are offered, then imported
        String offered = shown(dialog());
        assertTrue(offered, offered.contains("walk.gpx") && !offered.contains("notes.txt"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(act, 2000);
        assertEquals(1, stored(act));
    }

    /** Before document trees (SDK < 21) the folder comes from FolderListAct, saved under "GPXMANIMP". */
    @Test
    public void folderChosenInTheFolderListOffersItsGpxFiles() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Tracks");
        folder.mkdirs();
        BookmarkStorage.writeStringToFile(new File(folder, "walk.gpx"), GPX, false, false);
        GpxManageAct act = (GpxManageAct) Start.launch(Start.intentFor(".GpxManageAct", null, null));
        // Opens the folder list on the folder with "GPXMANIMP" as the preference key its choice is
        // saved under.
        Activity list = Start.launch(app.ui.FolderListCommon.createIntent(act, folder.getPath(), "GPX", "GPXMANIMP", 0));
        list.findViewById(R.id.btnFolderlistOk).performClick();
        // OK saves the folder and closes the list.
        assertTrue(list.isFinishing());
        String chosen = app.ui.SettingsStore.getPrefString(act, "GPXMANIMP");
        assertEquals(folder.getAbsolutePath(), chosen);
        // The test reads the saved path back and calls the import directly, as the track screen
        // does with the folder list's choice; it must return true and offer walk.gpx.
        assertTrue(act.importFromStorage(new app.ui.StorageFile(chosen)));
        assertTrue(shown(dialog()).contains("walk.gpx"));
    }

    /**
     * Each row holds two integers and a name; the screen only hands the file on, and
     * ArrivalAlarmList2Act asks for confirmation before storing.
     */
    @Test
    public void csvOfPointsOpensTheAlarmList() throws Exception {
        // the screen closes in onCreate, as it hands the file on
        GpxManageAct act = Robolectric.buildActivity(GpxManageAct.class, new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(write("alarms.csv", "35500000,139500000,Station\n35600000,139600000,Park\n")))).create().get();
        // Because the activity finishes in onCreate, it is only created, not resumed, and the
        // intent it started is read from its shadow.
        assertTrue(act.isFinishing());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(ArrivalAlarmList2Act.class.getName(), next.getComponent().getClassName());
        Activity list = Start.launch(next);
        Start.settle(list, 1000);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(list, 1000);
        // the points are stored as bookmarks the alarms point at
        String records = app.ui.BookmarkEntry.loadRecords(list).toString();
        assertTrue(records, records.contains("Station") && records.contains("Park"));
    }

    /**
     * Text of all views in a dialog, used to check which file names a list offers.
     */
    static String shown(android.app.Dialog d) {
        return Start.describe(d.getWindow().getDecorView());
    }

    /**
     * Looks up the row's record, uses its offsetMs as the key into attribMap and returns element 0
     * of the stored array, which the tests compare with track titles.
     */
    static String name(GpxManageAct act, int row) {
        return ((String[]) act.attribMap.get(((app.ui.TimeRecord) act.trackList.get(row)).offsetMs))[0];
    }

    /** Picks the entry at position in the long-tap menu of a track row. */
    static void trackMenu(GpxManageAct act, int row, int position) throws Exception {
        // A long tap on the row opens its menu; picking an entry then waits 300 ms so the next
        // dialog or activity has appeared.
        act.onItemLongClick(act.listView, null, row, row);
        shadowOf(dialog()).clickOnItem(position);
        Start.settle(act, 300);
    }

    /**
     * In the track menu, position 1 is settings, 2 moves the track, and 3 deletes it.
     */
    @Test
    public void trackSettingsGroupsMoveDeleteAndSort() throws Exception {
        // Run is dated one day after Walk, so the default order shows Run in row 0.
        open(write("run.gpx", GPX.replace("Walk", "Run").replace("2023-11-14", "2023-11-15")), null);
        GpxManageAct act = open(write("walk.gpx", GPX), null);
        assertEquals("Run", name(act, 0));
        // sort: oldest first
        act.handleMenuCommand(3);
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(act, 500);
        assertEquals("Walk", name(act, 0));
        // settings: a new name
        trackMenu(act, 0, 1);
        ((android.widget.EditText) dialog().findViewById(R.id.trackset_edit1)).setText("Morning walk");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(act, 500);
        assertTrue(Start.describe(act.getWindow().getDecorView()).contains("\"Morning walk\""));
        // a new group, and the track moved there
        int groups = act.groupNameList.size();
        // Item 1 of the group menu adds a group, so the list grows by one and the new name sits at
        // index 1.
        GpxManageAct.showGroupMenu(act, act.groupPosition);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(groups + 1, act.groupNameList.size());
        String added = (String) act.groupNameList.get(1);
        trackMenu(act, 0, 2);
        ((android.widget.ListView) dialog().findViewById(R.id.listGrouplist)).performItemClick(null, 0, 0);
        dialog().findViewById(R.id.btnGrouplistOk).performClick();
        LiveTrackTest.waitFor(() -> "Run".equals(name(act, 0)));
        assertEquals("Run", name(act, 0));
        Start.settle(act, 300);
        // the progress counted the moved track
        assertEquals(act.getString(R.string.ba_batchedit_move_d1) + "(1/1)", progress());
        // positionToId turns the new group's position in groupNameList into its group id, so the
        // test can read that group's records from storage.
        int target = (Integer) act.positionToId.get(act.groupNameList.indexOf(added));
        assertEquals(1, TrackStore.readKukanList(act, target).size());
        // delete
        trackMenu(act, 0, 3);
        // Confirming the delete leaves one stored track, so the counter moves from 2 to 1 and Run
        // vanishes from the list.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveTrackTest.waitFor(() -> stored(act) == 1);
        assertEquals(1, stored(act));
        Start.settle(act, 300);
        assertEquals(act.getString(R.string.ba_batchedit_delete_d2, 1, 1), progress());
        assertFalse(Start.describe(act.getWindow().getDecorView()).contains("\"Run\""));
    }

    /** The file a share chooser started by act hands on, copied to name. */
    static File shared(Activity act, String name) throws Exception {
        // The export starts a chooser; the file to share sits under EXTRA_STREAM in the intent the
        // chooser wraps.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File f = new File(act.getFilesDir(), name);
        // Copies through the content resolver, so the Uri is read as the receiving app would read
        // it, and an earlier copy with the same name is replaced.
        try (java.io.InputStream in = act.getContentResolver().openInputStream(uri)) {
            java.nio.file.Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    @Test
    public void exportedGpxAndKmlReadBackAndBatchIsZipped() throws Exception {
        open(write("run.gpx", GPX.replace("Walk", "Run").replace("2023-11-14", "2023-11-15")), null);
        GpxManageAct act = open(write("walk.gpx", GPX), null);
        // "Export" of the track Walk, shared as GPX
        trackMenu(act, 1, 4);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        LiveTrackTest.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        app.ui.InfoRecord back = (app.ui.InfoRecord) GeoJsonUtil.loadGpxFile(act, shared(act, "back.gpx"), true).get(0);
        assertEquals("Walk", back.memo);
        assertEquals(3, back.points.length);
        // The middle point reads back as 35.51 and 139.51 in millionths of a degree, 35510000 and
        // 139510000, with its 140 m elevation.
        assertEquals(35510000, back.points[1].latE6);
        assertEquals(139510000, back.points[1].lonE6);
        assertEquals(140, back.points[1].altitude);
        // as KML
        trackMenu(act, 1, 4);
        ((android.widget.RadioGroup) dialog().findViewById(R.id.expformat_g)).check(R.id.expformat2);
        assertEquals("Walk.kml", ((android.widget.EditText) dialog().findViewById(R.id.exp_savename)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        LiveTrackTest.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        String kml = BookmarkStorage.readFileString(shared(act, "back.kml"));
        // KML writes longitude before latitude, so the middle point appears as 139.51,35.51.
        assertTrue(kml, kml.contains("<kml") && kml.contains("139.51,35.51"));
        // both tracks checked, zipped
        act.handleMenuCommand(6);
        // The listeners are called directly after command 6 has shown the batch dialog; the zip
        // check box then bundles the exported tracks.
        new app.ui.GpxManageClickListener(act, 6).onClick(null);
        new app.ui.GpxManageClickListener(act, 9).onClick(null);
        ((android.widget.CheckBox) dialog().findViewById(R.id.expZip)).setChecked(true);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Start.settle(act, 1500);
        // the progress counted both tracks before the zip was shared
        assertEquals(act.getString(R.string.ka_batchedit_export_d1) + "(2/2)", progress());
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(shared(act, "back.zip"))) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        java.util.Collections.sort(names);
        // Sorted, because zip order need not follow track order; each track is exported under its
        // title.
        assertEquals("[Run.gpx, Walk.gpx]", names.toString());
    }

    /** A quick upward swipe (y falling by 600 px in 60 ms) over the view. */
    static void swipeUp(android.view.View v) {
        // Four events 20 ms apart: i is 0 for a down event (action 0), 1 and 2 for move events
        // (action 2), and 3 for the up event (action 1), at x 500 while y falls 1200, 1000, 800,
        // 600.
        for (int i = 0; i <= 3; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 20, i == 0 ? 0 : i == 3 ? 1 : 2, 500, 1200 - i * 200, 0));
        }
    }

    @Test
    public void exportSavedIntoAChosenFolder() throws Exception {
        // The chosen tree stands for a folder outside the app; the positive button saves there
        // instead of sharing.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Documents");
        folder.mkdirs();
        Uri tree = FolderDocumentsProvider.serve(folder);
        GpxManageAct act = open(write("walk.gpx", GPX), null);
        trackMenu(act, 0, 4);
        dialog().findViewById(R.id.btnFolderPick).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file is written in the background under the track's title, so the test waits until
        // it exists before reading it back.
        LiveTrackTest.waitFor(() -> new File(folder, "Walk.gpx").exists());
        Start.settle(act, 1000);
        app.ui.InfoRecord back = (app.ui.InfoRecord) GeoJsonUtil.loadGpxFile(act, new File(folder, "Walk.gpx"), true).get(0);
        assertEquals(3, back.points.length);
        // The last point reads back as 35.52 degrees, 35520000 in millionths.
        assertEquals(35520000, back.points[2].latE6);
    }

    @Test
    public void tourForGoogleEarthWritesLongitudeFirst() throws Exception {
        // Installing a package with this name makes the tour entry start Earth's activity.
        android.content.pm.PackageInfo earth = new android.content.pm.PackageInfo();
        earth.packageName = "com.google.earth";
        earth.versionCode = 100;
        earth.applicationInfo = new android.content.pm.ApplicationInfo();
        earth.applicationInfo.packageName = earth.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(earth);
        GpxManageAct act = open(write("walk.gpx", GPX), null);
        // the track menu's "Google Earth tour" (command 10)
        trackMenu(act, 0, 6);
        assertEquals("com.google.earth.EarthActivity", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The tour is written into the track folder as google_earth.kml, with the first point in a
        // coordinates element, lon,lat,ele, and later points as gx:coord values separated by
        // spaces.
        String kml = BookmarkStorage.readFileString(new File(SdCardManageAct.getSdTrackPath(act), "google_earth.kml"));
        assertTrue(kml, kml.contains("<coordinates>139.5,35.5,120</coordinates>") && kml.contains("<gx:coord>139.51 35.51 140</gx:coord>"));
    }

    @Test
    public void chartsOfATrackSwipeAxisAndSmoothing() throws Exception {
        // the last leg is twice as fast
        GpxManageAct act = open(write("walk.gpx", GPX.replace("22:33:20", "22:28:20")), null);
        // Position 0 of the track menu starts the chart screen once its data is ready.
        trackMenu(act, 0, 0);
        LiveTrackTest.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent chart = shadowOf(act).getNextStartedActivity();
        assertEquals(ChartAct.class.getName(), chart.getComponent().getClassName());
        ChartAct ca = (ChartAct) Start.launch(chart);
        assertEquals(0, ca.chartView.mode);
        assertTrue(ca.chartView.inMinutes);
        // distance, and the speed (m/h) averaged over the last 4 legs: 8598 then (8598 + 17208) / 2
        assertEquals(2867, ChartAct.chartData.distances[2]);
        assertEquals(8598, ChartAct.chartData.altitudes[1]);
        assertEquals(12903, ChartAct.chartData.altitudes[2]);
        // a swipe up shows the next chart (speed), the X button turns the axis to distance
        swipeUp(ca.findViewById(R.id.flipper_chart));
        assertEquals(1, ca.chartView.mode);
        ca.findViewById(R.id.cv_button_x1).performClick();
        assertFalse(ca.chartView.inMinutes);
        // settings: no smoothing
        shadowOf(ca).clickMenuItem(ChartAct.MENU_SETTINGS);
        ShadowActivity.IntentForResult set = shadowOf(ca).getNextStartedActivityForResult();
        androidx.appcompat.app.AppCompatActivity sa = (androidx.appcompat.app.AppCompatActivity) Start.launch(set.intent);
        androidx.preference.ListPreference smooth = ((androidx.preference.PreferenceFragmentCompat) sa.getSupportFragmentManager()
                .findFragmentById(R.id.setting_main)).findPreference("PKC_SPESM");
        // Calls the change listener first, as a user's choice would, and stores the value only if
        // the listener accepts it.
        if (smooth.callChangeListener("1")) smooth.setValue("1");
        // The result brings the chart back from the settings screen; without smoothing the last
        // value is the raw 17208 m/h, allowed to differ by up to 5.
        shadowOf(ca).receiveResult(set.intent, Activity.RESULT_OK, null);
        assertEquals(17208, ChartAct.chartData.altitudes[2], 5);
    }

    @Test
    public void chartOfATrackThatNeverMovesIsDrawn() throws Exception {
        // three fixes at one place
        GpxManageAct act = open(write("still.gpx", GPX.replaceAll("lat=\"35.5.\" lon=\"139.5.\"", "lat=\"35.5\" lon=\"139.5\"")), null);
        trackMenu(act, 0, 0);
        LiveTrackTest.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        ChartAct ca = (ChartAct) Start.launch(shadowOf(act).getNextStartedActivity());
        // With no movement the total distance stays 0, and both charts must still draw without
        // closing the screen.
        assertEquals(0, ChartAct.chartData.distances[2]);
        // the distance chart on the time axis, then the speed chart on the distance axis
        Start.frame(ca).recycle();
        ca.findViewById(R.id.cv_button_x1).performClick();
        assertFalse(ca.chartView.inMinutes);
        Start.frame(ca).recycle();
        assertFalse(ca.isFinishing());
    }

    @Test
    public void backupZipRestoredFromOutsideWithTheChosenParts() throws Exception {
        // Runs the GeoJSON test first, so the backup also holds layer 1.
        geoJsonFileBecomesALayer();
        open(write("walk.gpx", GPX), null);
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        // The steps below confirm the backup dialog, then share the finished backup file.
        main.handleMenuCommand(40);
        Start.settle(main, 1500);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(main, 3000);
        dialog().findViewById(R.id.bkex_btnshare).performClick();
        File zip = shared(main, "backup.chizroid");
        java.util.Set<String> entries = new java.util.HashSet<>();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            // Keeps each entry's name up to and including its first slash, so "trk/a.gpx" gives
            // "trk/"; a name without a slash gives an empty string.
            z.stream().forEach(e -> entries.add(e.getName().substring(0, e.getName().indexOf('/') + 1)));
        }
        assertTrue(entries.toString(), entries.containsAll(java.util.Arrays.asList("bkm/", "trk/", "gj/")));
        // the data is lost ...
        BookmarkStorage.deleteRecursively(new File(SdCardManageAct.getSdTrackPath(main)));
        File layer = GeoJsonUtil.getGeoJsonFile(main, 1);
        layer.delete();
        assertEquals(0, stored(main));
        // ... and the backup is opened from another app: tracks restored, GeoJSON left out
        GpxManageAct opened = Robolectric.buildActivity(GpxManageAct.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip))).create().get();
        Activity importer = Start.launch(shadowOf(opened).getNextStartedActivity());
        assertTrue(importer instanceof GDriveImporter);
        Start.settle(importer, 2000);
        ((android.widget.CheckBox) dialog().findViewById(R.id.gdiimp_chkgj)).setChecked(false);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(importer, 500);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(importer, 3000);
        assertEquals(importer.getString(R.string.gdi_t_success), ShadowToast.getTextOfLatestToast());
        assertTrue(importer.isFinishing());
        // The track path is cached in a static, so it is cleared before counting the restored
        // tracks.
        SdCardManageAct.trackPath = null;
        assertEquals(1, stored(main));
        assertFalse(layer.exists());
    }

    /**
     * The preference fragment a settings activity hosts in R.id.setting_main, for looking up
     * preferences by key.
     */
    static androidx.preference.PreferenceFragmentCompat settings(Activity act) {
        return (androidx.preference.PreferenceFragmentCompat) ((androidx.appcompat.app.AppCompatActivity) act)
                .getSupportFragmentManager().findFragmentById(R.id.setting_main);
    }

    @Test
    public void trackManageSettingsFullAndReduced() throws Exception {
        GpxManageAct act = open(write("walk.gpx", GPX), null);
        // Command 1 opens the full settings screen, which includes PK_ALTCH_MALT.
        act.handleMenuCommand(1);
        Activity full = Start.launch(shadowOf(act).getNextStartedActivity());
        androidx.preference.PreferenceFragmentCompat f = settings(full);
        assertNotNull(f.findPreference("PK_ALTCH_MALT"));
        // playback at recorded times off: the "ignore long pauses" switch goes grey, the value is stored
        androidx.preference.SwitchPreferenceCompat times = f.findPreference("PK_PLAY_TIMESPEED");
        // The switch starts on, reading true when unset; one click turns it off, stores false, and
        // disables the PK_PLAY_IGNL preference that depends on it.
        times.performClick();
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(full).getBoolean("PK_PLAY_TIMESPEED", true));
        assertFalse(f.findPreference("PK_PLAY_IGNL").isEnabled());
        // the reduced screen (p1=true) the map's playback opens
        Activity reduced = Start.launch(Start.intentFor(".GpxManageSettingAct", null, null).putExtra("p1", true));
        assertEquals(null, settings(reduced).findPreference("PK_ALTCH_MALT"));
        assertNotNull(settings(reduced).findPreference("PK_PLAYSPEED"));
    }
}
