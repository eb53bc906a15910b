/*
 * One test per network feature, run through the app's own activities against StubServer, whose
 * address is set in chizroid.stubs once for the class. Activities start through Start.launch, and
 * the local waitFor pumps the main looper, where background results arrive, for up to about 30 s
 * before failing. The login tests check the token kept by TorvetroInitAct; the others save a token
 * first. The rest cover nearby points cached per geohash, record lists with thumbnails and route
 * maps, GPX imports into TrackStore, and the WadachiListAct and RoutelabListAct lists.
 */
package com.selrovio.chizroid;

// One short test per web job, through the app's own code, against the stand-in servers.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.ui.BookmarkStorage;
import app.ui.GeoHash;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torvetro.RecordSummary;
import torvetro.TorvetroItem;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

    @BeforeClass
    public static void stubs() throws Exception {
        // Port 0 lets StubServer pick a free port; nearbyPointsAreCachedPerGeohashAndServedOffline
        // calls this method again to restore the address.
        System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 600 rounds of 50 ms is about 30 s of real time; the final idle and assert make a timeout
        // fail rather than pass silently.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void logInThroughTheRedirectAndOut() throws Exception {
        // The redirect carries code c1, which TorvetroInitAct exchanges in the background, so the
        // token shows up only after waitFor.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.selrovio.chizroid://yrauth?code=c1"))
                .setClass(ctx(), TorvetroInitAct.class);
        Activity act = Start.launch(view);
        waitFor(() -> TorvetroInitAct.getSavedToken(ctx()) != null);
        // For this exchange StubServer returns a token built from the code, so c1 gives a token
        // ending in c1.
        assertEquals("stand-in-token-c1", TorvetroInitAct.getSavedToken(ctx()));
        // kept encrypted in YRST/PT
        assertFalse(ctx().getSharedPreferences("YRST", 0).getString("PT", "").contains("c1"));
        assertTrue(act.isFinishing());
        // signOut clears the saved token and starts a VIEW intent for the sign-out page, checked
        // below.
        TorvetroInitAct.signOut(act);
        assertNull(TorvetroInitAct.getSavedToken(ctx()));
        assertEquals("https://api.torvetro.com/api/v1/oauth/sign_out",
                shadowOf(act).getNextStartedActivity().getDataString());
    }

    @Test
    public void logInThroughTheWebView() throws Exception {
        TorvetroInitAct2 act = (TorvetroInitAct2) Start.launch(new Intent(ctx(), TorvetroInitAct2.class));
        // The first URL the view loads is whatever o_2.b() returns; the browser login test expects
        // the same value.
        assertEquals(androidx.emoji2.text.o_2.b(), shadowOf(act.webView).getLastLoadedUrl());
        // true means the client consumed the app's redirect scheme instead of letting the view
        // load it.
        assertTrue(act.webViewClient.shouldOverrideUrlLoading(act.webView, "com.selrovio.chizroid://yrauth?code=w2"));
        waitFor(() -> TorvetroInitAct.getSavedToken(ctx()) != null);
        assertEquals("stand-in-token-w2", TorvetroInitAct.getSavedToken(ctx()));
        // other pages load in the view
        assertFalse(act.webViewClient.shouldOverrideUrlLoading(act.webView, "https://signin.example/next"));
    }

    private static RecordSummary[] nearby(String lonLatKm) throws Exception {
        // Mode 1 with "lon,lat,km" in CMO; the activity finishes by itself and returns a file path
        // under "PL".
        Intent intent = new Intent(ctx(), TorvetroAct.class).putExtra("CM", 1).putExtra("CMO", lonLatKm);
        Activity act = Start.launch(intent);
        waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // PL names a file, not the points themselves; parsePoints reads them from its text.
        File points = new File(shadowOf(act).getResultIntent().getStringExtra("PL"));
        return TorvetroAct.parsePoints(BookmarkStorage.readFileString(points));
    }

    @Test
    public void nearbyPointsAreCachedPerGeohashAndServedOffline() throws Exception {
        TorvetroInitAct.saveToken(ctx(), "t");
        RecordSummary[] pois = nearby("139.2435,35.6251,5");
        assertEquals("高尾山", pois[0].name);
        // The delta of 1 allows one microdegree of rounding.
        assertEquals(35625180, pois[0].latE6, 1);
        // The cache file is named by the first seven geohash characters of the requested centre,
        // with latitude passed first.
        String cell = GeoHash.encode(35.6251f, 139.2435f).substring(0, 7);
        assertTrue(new File(ctx().getCacheDir(), "yrpoi/" + cell).exists());
        // offline: the nearest cached cell answers
        System.setProperty("chizroid.stubs", "127.0.0.1:1");
        try {
            assertEquals("高尾山", nearby("139.2440,35.6255,5")[0].name);
        } finally {
            // This restores the StubServer address even when the assert fails, so later tests
            // still reach it.
            stubs();
        }
    }

    @Test
    public void recordsListByIdOpensARecord() throws Exception {
        TorvetroInitAct.saveToken(ctx(), "t");
        // "TK" carries the record id as a String.
        TorvetroListAct act = (TorvetroListAct) Start.launch(new Intent(ctx(), TorvetroListAct.class).putExtra("TK", "5001"));
        waitFor(() -> !act.itemList.isEmpty());
        TorvetroItem item = (TorvetroItem) act.itemList.get(0);
        assertEquals(5001, item.id);
        // its thumbnail is fetched and kept in the list's thumbnail folder
        waitFor(() -> !act.thumbKeeper.cache.isEmpty());
        // Exactly one file is expected: the one record's thumbnail.
        assertEquals(1, act.thumbKeeper.thumbDir.list().length);
        // A null view at position 0 is enough for the list's click handler to open the first
        // record.
        act.listView.performItemClick(null, 0, 0);
        waitFor(() -> act.alertDialog != null && act.alertDialog.isShowing());
        assertEquals(item.title, ((android.widget.TextView) act.headerView.findViewById(R.id.yrd_place)).getText().toString());
        // the record's track is fetched for its route map and GPX import
        waitFor(() -> new File(app.ui.TrackStore.getTrackDir(act), "gx_5001").length() > 0);

        // "save as GPX": the track-setting dialog, then the track is imported with its values
        int tracks = app.ui.TrackStore.readKukanList(act, 0).size();
        act.headerView.findViewById(R.id.btnYrd_savegpx).performClick();
        android.app.AlertDialog settings = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) settings.findViewById(R.id.trackset_edit1)).setText("Imported record");
        settings.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.ui.TrackStore.readKukanList(act, 0).size() == tracks + 1
                && app.ui.TrackStore.loadEntries(act).values().stream().anyMatch(a -> "Imported record".equals(a[0])));
        String[] saved = app.ui.TrackStore.loadEntries(act).values().stream().filter(a -> "Imported record".equals(a[0])).findFirst().get();
        // The saved entry's second field must be the URL getRecordUrl gives for 5001 with true,
        // and its fourth, read as an int, must exceed 1.
        assertEquals(TorvetroListAct.getRecordUrl(5001, true), saved[1]);
        assertTrue(Integer.parseInt(saved[3]) > 1);
    }

    /** The list's mode button draws each record's route from its track, with the track's length. */
    @Test
    public void routeMapModeGivesTheTracksLength() throws Exception {
        TorvetroInitAct.saveToken(ctx(), "t");
        TorvetroListAct act = (TorvetroListAct) Start.launch(new Intent(ctx(), TorvetroListAct.class).putExtra("TK", "5001"));
        waitFor(() -> !act.itemList.isEmpty());
        TorvetroItem item = (TorvetroItem) act.itemList.get(0);
        // The mode button switches the list to route maps, which are worked out in the background.
        act.findViewById(R.id.btnKrMode).performClick();
        // summed along the track's eight points, 2.51 km west-south-west
        waitFor(() -> act.routeMapKeeper.getSummary(item) != null);
        // The summary's second value is compared with 2506, within 5, matching the 2.51 km in the
        // comment above.
        assertEquals(2506, (Integer) act.routeMapKeeper.getSummary(item).second, 5);
    }

    /**
     * The track dialog's online records on Mt Takao at level 15 (3 km around): the two points
     * found are drawn on the GSI map, and the records button of the one at the centre (menu 27)
     * opens the list with the point; the list's drawn route maps show north up and mark the point
     * (the end of record 5001's track).
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPointsRecordListMarksItOnNorthUpRouteMaps() throws Exception {
        TorvetroInitAct.saveToken(ctx(), "t");
        MainAct main = (MainAct) Start.launch(Start.intentFor(null, null, null));
        CyberJpMapView gsi = main.cyberJpMapView;
        // Centres the map on the point the records will be searched around.
        gsi.moveTo(139.243550, 35.625180, false);
        main.handleMenuCommand(3);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // Drawing a frame lays out the map at 1080x1920 before the track dialog opens.
        Start.frame(main).recycle();
        main.handleMenuCommand(28);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.disptrackBtnT31).performClick();
        // The search is started for a result; Robolectric runs neither side, so it is launched by
        // hand and its result fed back with receiveResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        Activity found = Start.launch(search.intent);
        waitFor(found::isFinishing);
        shadowOf(main).receiveResult(search.intent, shadowOf(found).getResultCode(), shadowOf(found).getResultIntent());
        // pointsY holds the points the search returned; two are expected.
        assertEquals(2, main.pointsY.length);
        android.graphics.Bitmap frame = Start.frame(main);
        int[] at = new int[2];
        gsi.getLocationInWindow(at);
        int[] centre = new int[2], dot = new int[2];
        // A point's screen position is its map pixel minus the centre's map pixel, plus the view's
        // window position and half its size. A point 10 px east of the centre lands at at[0] +
        // width/2 + 10.
        app.ui.GeoUtil.microDegToPixel((int) gsi.centerX, (int) gsi.centerY, gsi.zoomLevel, centre);
        for (RecordSummary p : main.pointsY) {
            app.ui.GeoUtil.microDegToPixel(p.lonE6, p.latE6, gsi.zoomLevel, dot);
            assertTrue(p.name, orangeNear(frame, at[0] + gsi.getWidth() / 2 + dot[0] - centre[0], at[1] + gsi.getHeight() / 2 + dot[1] - centre[1]));
        }
        // The records button must carry tag 101 and the centre point's name.
        assertEquals(101, main.yrecButton1.getTag());
        assertTrue(main.yrecButton1.getText().toString().contains("高尾山"));
        main.yrecButton1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
        // "XY" carries longitude then latitude in microdegrees, separated by a space.
        assertEquals("139243550 35625180", list.getStringExtra("XY"));
        TorvetroListAct act = (TorvetroListAct) Start.launch(list);
        waitFor(() -> act.itemList.stream().anyMatch(i -> ((TorvetroItem) i).id == 5001));
        TorvetroItem item = (TorvetroItem) act.itemList.stream().filter(i -> ((TorvetroItem) i).id == 5001).findFirst().get();
        act.findViewById(R.id.btnKrMode).performClick();
        waitFor(() -> act.routeMapKeeper.getCachedBitmap(item.id, false) != null);
        android.graphics.Bitmap map = act.routeMapKeeper.getCachedBitmap(item.id, false);
        // the track runs west-south-west from its start (green) to the point (red, over the end):
        // far to the left, a little down
        float[] start = centreOf(map, 0xff00ff00);
        float[] point = centreOf(map, 0xffff0000);
        // The green start must sit above the red point and be further right than twice the drop.
        // With north up, that means the route heads west-south-west.
        assertTrue(start[1] < point[1] && start[0] - point[0] > 2 * (point[1] - start[1]));
    }

    /** Whether a point of the online records (an orange dot, partly under the cross at the centre) is drawn within 8 px of (x, y). */
    private static boolean orangeNear(android.graphics.Bitmap bm, int x, int y) {
        int n = 0;
        for (int j = y - 8; j <= y + 8; j++) {
            for (int i = x - 8; i <= x + 8; i++) {
                // Counts pixels of exactly 0xffff8c00 in a 17x17 square around (x, y). One is
                // enough, since the cross at the centre covers part of the dot.
                n += bm.getPixel(i, j) == 0xffff8c00 ? 1 : 0;
            }
        }
        return n > 0;
    }

    private static float[] centreOf(android.graphics.Bitmap bm, int colour) {
        // Averages the positions of all pixels of exactly this colour, and fails if there are
        // none.
        float x = 0, y = 0;
        int n = 0;
        for (int j = 0; j < bm.getHeight(); j++) {
            for (int i = 0; i < bm.getWidth(); i++) {
                if (bm.getPixel(i, j) == colour) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        assertTrue(n > 0);
        return new float[]{x / n, y / n};
    }

    /** The Wadachi list around 35.62, 139.30 with its first report clicked (its GPX is fetched). */
    private static WadachiListAct openFirstWadachiReport() throws Exception {
        // Latitude goes in P1 and longitude in P2 as floats, with P3 passed as given.
        Intent intent = new Intent(ctx(), WadachiListAct.class).putExtra("P1", 35.62f).putExtra("P2", 139.30f).putExtra("P3", 0.5f);
        WadachiListAct act = (WadachiListAct) Start.launch(intent);
        waitFor(() -> !act.items.isEmpty());
        act.listView.performItemClick(null, 0, 0);
        return act;
    }

    @Test
    public void wadachiReportsListAndSave() throws Exception {
        WadachiListAct act = openFirstWadachiReport();
        com.selrovio.chizroid.wadachi.WadachiEntry first = (com.selrovio.chizroid.wadachi.WadachiEntry) act.items.get(0);
        File gpx = WadachiListAct.gpxCacheFile(act, first);
        // The cache file is named wdc_ plus the report id plus .gpx, and it appears once the GPX
        // is fetched.
        assertEquals("wdc_" + first.id + ".gpx", gpx.getName());
        waitFor(gpx::exists);

        // "save": the report's GPX becomes a track with the track-setting dialog's values
        waitFor(() -> first.pointCount > 0);
        int tracks = app.ui.TrackStore.readKukanList(act, 0).size();
        // A row is built straight from the adapter, and its save button is clicked; the list needs
        // no layout for this.
        act.listView.getAdapter().getView(0, null, act.listView).findViewById(R.id.btnRt_save).performClick();
        android.app.AlertDialog settings = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's name field is filled in with the report's name.
        assertEquals(first.name, ((android.widget.EditText) settings.findViewById(R.id.trackset_edit1)).getText().toString());
        settings.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.ui.TrackStore.readKukanList(act, 0).size() == tracks + 1
                && app.ui.TrackStore.loadEntries(act).values().stream().anyMatch(a -> first.name.equals(a[0])));
    }

    @Test
    public void wadachiReportWithoutATrackLeavesTheListOpen() throws Exception {
        WadachiListAct act = openFirstWadachiReport();
        com.selrovio.chizroid.wadachi.WadachiEntry first = (com.selrovio.chizroid.wadachi.WadachiEntry) act.items.get(0);
        waitFor(() -> first.pointCount > 0);
        // the report's GPX now holds a waypoint and no track
        BookmarkStorage.writeStringToFile(WadachiListAct.gpxCacheFile(act, first),
                "<gpx><wpt lat=\"35.62\" lon=\"139.30\"><name>Pass</name></wpt></gpx>", false, false);
        act.listView.getAdapter().getView(0, null, act.listView).findViewById(R.id.btnRt_save).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // its point is stored as a bookmark and reported in a dialog; the list stays
        String loaded = act.getString(R.string.bw_t_loaded1, 1);
        // The message must equal bw_t_loaded1 formatted with 1; getMessage is a CharSequence, so
        // it is turned into a String first.
        waitFor(() -> loaded.equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(act.isFinishing());
    }

    @Test
    public void webApiActOpens() throws Exception {
        Intent intent = new Intent(ctx(), WebApiAct.class).putExtra("xs", 139.70f).putExtra("ys", 35.60f)
                .putExtra("xe", 139.80f).putExtra("ye", 35.70f).putExtra("tm", 0);
        Activity act = Start.launch(intent);
        // Opening WebApiAct writes wa.html into the cache folder.
        assertTrue(new File(act.getCacheDir(), "wa.html").exists());
    }
    /** The RouteLab list of the routes tagged "flat", with the first one picked (its details shown). */
    private static RoutelabListAct openFirstRoutelabRoute() throws Exception {
        // nothing in the app opens the condition dialog: an outside screen does, at a map centre
        Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity hosts the dialog; the coordinates are longitude then latitude.
        RoutelabListAct.showConditionDialog(host, 139.41f, 35.642f);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.rtc_tag1)).setText("flat");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts RoutelabListAct from the host, and that intent is launched here by
        // hand.
        RoutelabListAct act = (RoutelabListAct) Start.launch(shadowOf(host).getNextStartedActivity());
        waitFor(() -> act.routeList.size() == 2);
        android.widget.ListView list = act.findViewById(R.id.listRt);
        // populateItems makes the unlaid-out ListView create its rows, so getChildAt(0) exists for
        // the click and the checks.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // rt_img1 becomes visible only once the picked route's details have loaded.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.rt_img1).getVisibility() == android.view.View.VISIBLE);
        return act;
    }

    @Test
    public void routelabListShowsTheServedRoutesAndAPickOpensItsDetails() throws Exception {
        RoutelabListAct act = openFirstRoutelabRoute();
        android.widget.ListView list = act.findViewById(R.id.listRt);
        assertEquals("Tama river ride", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.rt_ltext1)).getText().toString());
        // the pick opened the route's details with its image and marked it visited
        assertTrue(act.getSharedPreferences("RTST", 0).getString("PT", "").startsWith("501,"));
    }

    /** A route's Import: its GPX becomes a track with the track-setting dialog's values. */
    @Test
    public void aRoutelabRoutesImportBecomesATrack() throws Exception {
        RoutelabListAct act = openFirstRoutelabRoute();
        int tracks = app.ui.TrackStore.readKukanList(act, 0).size();
        ((android.widget.ListView) act.findViewById(R.id.listRt)).getChildAt(0).findViewById(R.id.btnRt_save).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.trackset_edit1) != null);
        android.app.AlertDialog settings = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tama river ride", ((android.widget.EditText) settings.findViewById(R.id.trackset_edit1)).getText().toString());
        settings.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.ui.TrackStore.readKukanList(act, 0).size() == tracks + 1
                && app.ui.TrackStore.loadEntries(act).values().stream().anyMatch(a -> "Tama river ride".equals(a[0])));
    }

    /** The track dialog's record-id field and its button (T34) list the record with that id. */
    @Test
    public void theTrackDialogsRecordIdButtonListsThatRecord() throws Exception {
        TorvetroInitAct.saveToken(ctx(), "t");
        // MainAct is built directly here, without the launcher intent.
        MainAct main = org.robolectric.Robolectric.buildActivity(MainAct.class).setup().get();
        main.handleMenuCommand(28);
        android.app.AlertDialog tracks = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) tracks.findViewById(R.id.edtDispTrackT3yr)).setText("5001");
        tracks.findViewById(R.id.disptrackBtnT34).performClick();
        // MainAct starts the list for a result; it is launched here by hand.
        TorvetroListAct act = (TorvetroListAct) Start.launch(shadowOf(main).getNextStartedActivityForResult().intent);
        waitFor(() -> !act.itemList.isEmpty());
        assertEquals(5001, ((TorvetroItem) act.itemList.get(0)).id);
    }

    /**
     * The track dialog's Log in, "with the browser": the sign-in page opens, and its redirect
     * reaches that same screen (single task), which logs in and closes.
     */
    @Test
    public void logInWithTheBrowserEndsInTheScreenThatOpenedIt() throws Exception {
        MainAct main = org.robolectric.Robolectric.buildActivity(MainAct.class).setup().get();
        main.handleMenuCommand(28);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.disptrackBtnT31).performClick();
        // Per the comment above, the positive button of this second dialog is the "with the
        // browser" choice.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // (the map screen also asks for permissions)
        Intent start = shadowOf(main).getNextStartedActivity();
        // Skips other started intents, such as permission requests, until it reaches the one for
        // TorvetroInitAct.
        while (start.getComponent() == null || !TorvetroInitAct.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(main).getNextStartedActivity();
        }
        org.robolectric.android.controller.ActivityController<TorvetroInitAct> login =
                org.robolectric.Robolectric.buildActivity(TorvetroInitAct.class, start).setup();
        // The started intent carries the sign-in VIEW intent in EXTRA_INTENT.
        Intent signIn = shadowOf(login.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(androidx.emoji2.text.o_2.b(), signIn.getDataString());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("com.selrovio.chizroid://yrauth?code=b3"));
        // The manifest must route the redirect scheme to TorvetroInitAct as singleTask, so the
        // redirect reaches the screen that is already open.
        android.content.pm.ActivityInfo target = ctx().getPackageManager().resolveActivity(redirect, 0).activityInfo;
        assertEquals(TorvetroInitAct.class.getName(), target.name);
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        // newIntent delivers the redirect to the same instance, as singleTask would; that instance
        // logs in and finishes.
        login.newIntent(redirect);
        waitFor(() -> TorvetroInitAct.getSavedToken(ctx()) != null);
        assertEquals("stand-in-token-b3", TorvetroInitAct.getSavedToken(ctx()));
        assertTrue(login.get().isFinishing());
    }
}
