package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.ui.YamareLink;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Map tools run from MainAct's menu: place search, my location, measure, GeoJSON figures, tracks, compass. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapToolsTest.PlacesGeocoder.class)
public class MapToolsTest {

    @BeforeClass
    public static void stubs() throws Exception {
        System.setProperty("chizroid.stubs", stubs.server.StubServer.start(0).address());
        // a spinner tells its listener only of a changed selection, as on a device (the figure
        // editor's mode spinner selects its own entry again from the listener)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** The app's storage folder (and the GeoJSON layers in it) outlives a test: each starts with no layers. */
    @org.junit.Before
    public void noLayers() {
        app.ui.BookmarkStorage.deleteRecursively(app.ui.GeoJsonUtil.getGeoJsonDir(org.robolectric.RuntimeEnvironment.getApplication()));
    }

    private static MainAct start() throws Exception {
        return (MainAct) Start.launch(Start.intentFor(null, null, null));
    }

    /** Runs the main looper until done holds (background work posts its results there), at most 30 s. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Start.settle(50);
        }
    }

    /** Menu 0: the place search dialog, its text, OK. */
    private static void search(MainAct act, String text) throws Exception {
        act.handleMenuCommand(0);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edtSrchInput)).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCentre(MainAct act, double lat, double lon, double tolerance) {
        double[] c = act.getCurrentMapView().getCenter();
        assertEquals(lon, c[0], tolerance);
        assertEquals(lat, c[1], tolerance);
    }

    /**
     * Mt Fuji (35.3606 N, 138.7274 E) written in decimal, DMS, UTM, MGRS, GEOREF and geohash:
     * each jumps the map there; the map is moved away between searches.
     */
    @Test
    public void placeSearchJumpsToCoordinatesInEachFormat() throws Exception {
        MainAct act = start();
        String[] queries = {"35.3606,138.7274", "352138.16 1384338.64", "54S 293517 3915404", "54STE93521540",
                "XJDF 4364 2163", "xn69hv4n"};
        for (String q : queries) {
            act.getCurrentMapView().moveTo(139.7671, 35.6812, false);
            search(act, q);
            waitFor(() -> Math.abs(act.getCurrentMapView().getCenter()[1] - 35.3606) < 1e-3);
            assertCentre(act, 35.3606, 138.7274, 1e-3);
        }
    }

    /**
     * The platform geocoder for these tests: Robolectric's answers only the listener forms, and its
     * blocking name lookup waits for a location service that isn't there. It knows the places put
     * in {@link #places}: a name lookup finds those whose feature name holds the text, a reverse
     * lookup gives the nearest one.
     */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        static final List<Address> places = new ArrayList<>();
        /** When set, a name lookup is counted in asked and gives no answer until this opens (10 s at most). */
        static volatile java.util.concurrent.CountDownLatch answer;
        static final java.util.concurrent.Semaphore asked = new java.util.concurrent.Semaphore(0);

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws InterruptedException {
            if (answer != null) {
                asked.release();
                answer.await(10, java.util.concurrent.TimeUnit.SECONDS);
            }
            List<Address> hits = new ArrayList<>();
            for (Address a : places) {
                if (a.getFeatureName().contains(name) && hits.size() < max) hits.add(a);
            }
            return hits;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            List<Address> sorted = new ArrayList<>(places);
            sorted.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lon)));
            return sorted.subList(0, Math.min(max, Math.min(1, sorted.size())));
        }
    }

    /**
     * A name found in the loc.tsv asset (two peaks) and by the geocoder (one, named) is listed
     * with the geocoder's addresses; picking one jumps there. A blank query is refused.
     */
    @Test
    public void placeSearchListsNamedPlacesAndAPickJumps() throws Exception {
        MainAct act = start();
        Address koma = new Address(Locale.JAPAN);
        koma.setFeatureName("木曽駒ヶ岳");
        koma.setAddressLine(0, "長野県上松町");
        koma.setCountryCode("JP");
        koma.setLatitude(35.7894);
        koma.setLongitude(137.8044);
        PlacesGeocoder.places.add(koma);
        search(act, "ヶ岳");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lvSearchResult) != null);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = (ListView) list.findViewById(R.id.lvSearchResult);
        assertEquals(3, rows.getAdapter().getCount());
        int yari = -1;
        for (int i = 0; i < 3; i++) {
            YamareLink row = (YamareLink) rows.getAdapter().getItem(i);
            assertTrue(row.label, row.label.contains("長野県上松町"));
            if (Math.abs(row.lat - 36.341944) < 1e-4) yari = i;
        }
        rows.performItemClick(null, yari, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertCentre(act, 36.341944, 137.6475, 1e-4);

        search(act, "  ");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(act.getString(R.string.toast_chimei_err), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A place shared from Google Maps (a geo: link, its place page in the dsc extra) is looked up by
     * the page's name; a lookup with no answer in 40 s tells the user that the search timed out.
     */
    @Test
    public void aSharedGoogleMapsPlaceLookupWithNoAnswerTimesOut() throws Exception {
        PlacesGeocoder.answer = new java.util.concurrent.CountDownLatch(1);
        try {
            MainAct act = (MainAct) Start.launch(Start.intentFor(null,
                    "dsc=https://maps.google.com/maps/place/" + android.net.Uri.encode("東京駅") + "/data", "geo:0,0?q=" + android.net.Uri.encode("東京駅")));
            assertTrue(PlacesGeocoder.asked.tryAcquire(10, java.util.concurrent.TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(40));
            assertEquals(act.getString(R.string.wav_t_timeout), ShadowToast.getTextOfLatestToast());
        } finally {
            PlacesGeocoder.answer.countDown();
            PlacesGeocoder.answer = null;
        }
    }

    /**
     * The centre in each format (the strings place search reads back), the Japan plane rectangular
     * coordinates of zone VIII, and sunrise/sunset handed to the calculator app with the position.
     */
    @Test
    public void myLocationDialogShowsTheCentreInEachFormat() throws Exception {
        MainAct act = start();
        act.getCurrentMapView().moveTo(138.7274, 35.3606, false);
        shadowOf(Looper.getMainLooper()).idle();
        act.handleMenuCommand(20);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> ((EditText) d.findViewById(R.id.myloc_latlon_georef)).length() > 0);
        assertEquals("35.3606,138.7274", text(d, R.id.myloc_latlon_10));
        assertEquals("35°21'38.16,138°43'38.64", text(d, R.id.myloc_latlon_60));
        assertEquals("54S 293517 3915404", text(d, R.id.myloc_latlon_utm));
        assertEquals("54STE93521540", text(d, R.id.myloc_latlon_utm100km));
        assertEquals("XJDF 4364 2163", text(d, R.id.myloc_latlon_georef));
        assertEquals("-70912.58,20665.40", text(d, R.id.myloc_latlon_jprect_wgs));

        android.content.pm.PackageInfo calc = new android.content.pm.PackageInfo();
        calc.packageName = "jp.or.sunrisesetcalculator";
        calc.versionCode = 1201;
        shadowOf(act.getPackageManager()).installPackage(calc);
        d.findViewById(R.id.myloc_btn_sunriseset).performClick();
        android.content.Intent sun = shadowOf(act).getNextStartedActivity();
        assertEquals("jp.or.sunrisesetcalculator.MainActivity", sun.getComponent().getClassName());
        assertEquals(35.3606, sun.getDoubleExtra("Latitude", 0), 1e-6);
        assertEquals(138.7274, sun.getDoubleExtra("Longitude", 0), 1e-6);
    }

    private static String text(AlertDialog d, int id) {
        return ((android.widget.TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Menu 30 starts measuring; a tap on the pin at the centre fixes it three times, an
     * L of 0.01 degrees east then north (908 + 1110 m) with heights from the stand-in; undo drops
     * the last leg, then single points, the time following, and menu 30 again finishes: the summary goes to the clipboard, and the finish
     * menu writes measure.txt and saves it as a track.
     */
    @Test
    public void measureTapsUndoFinishAndSaveAsTrack() throws Exception {
        MainAct act = start();
        CyberJpMapView map = act.cyberJpMapView;
        int tracks = app.ui.TrackStore.readKukanList(act, 0).size();
        act.handleMenuCommand(30);
        app.ui.GeoMeasure m = act.geoMeasure;
        for (double[] p : new double[][]{{138.70, 35.36}, {138.71, 35.36}, {138.71, 35.37}}) {
            map.moveTo(p[0], p[1], false);
            long t = android.os.SystemClock.uptimeMillis();
            map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, map.getWidth() / 2 + 5, map.getHeight() / 2 - 5, 0));
            map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, map.getWidth() / 2 + 5, map.getHeight() / 2 - 5, 0));
            waitFor(() -> m.pointCount < 2 || m.altitudes.indexOf(null) < 0);
            Start.settle(act, 200);
        }
        assertEquals(908 + 1110, m.totalDistance, 10);
        // the GSI map draws the route (its last leg runs south from the centre, red with orange
        // points) and the tool pin over the centre
        assertTrue(MapViewsTest.rowsBelowCentre(map, p -> android.graphics.Color.red(p) > 200 && android.graphics.Color.blue(p) < 80) > 100);
        android.graphics.Bitmap pin = ui.MapState.getMeasureBitmap(act);
        assertEquals(pin.getPixel(pin.getWidth() / 2, pin.getHeight() / 4), MapViewsTest.render(map).getPixel(map.getWidth() / 2
                - app.ui.MapOverlay.pinOffsetX + pin.getWidth() / 2, map.getHeight() / 2 - app.ui.MapOverlay.pinOffsetY + pin.getHeight() / 4));
        assertTrue(act.measureDescView.getText().toString().contains("1.11 km"));
        // the total's walking time (2018 m at 4800 m/h: 1513 s) in whole minutes, rounded up, in
        // the measure's text (the map shows its first line while not navigating, as drawRoute does)
        assertTrue(m.currentText, m.currentText.endsWith("about 26 min"));
        // heights along the line, from the stand-in's surface
        assertTrue(m.maxHeight > m.minHeight);

        m.rollbackLastPoint();
        // the whole last leg (with its filled-in points) goes after a confirmation
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(act, 300);
        assertEquals(908, m.totalDistance, 10);
        // the time is that of the legs left (their seconds, rounded up to minutes), after the
        // section and after each single point: "No" to deleting the first leg, then Back again
        java.util.function.IntSupplier legsLeft = () -> {
            int seconds = 0;
            for (int i = 0; i < m.pointCount - 1; i++) seconds += (Integer) m.segmentMinutes.get(i);
            return (int) Math.ceil(seconds / 60.0);
        };
        for (int undo = 0; ; undo++) {
            String shown = m.currentText;
            assertTrue(shown, shown.endsWith("about " + legsLeft.getAsInt() + " min"));
            if (undo == 2) break;
            m.rollbackLastPoint();
            if (undo == 0) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Start.settle(act, 300);
        }

        act.handleMenuCommand(30);
        Start.settle(act, 300);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) act.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String summary = clip.getPrimaryClip().getItemAt(0).getText().toString();
        // the summary lists the last point's longitude
        float lastLon = (Float) m.longitudes.get(m.pointCount - 1);
        assertTrue(summary, summary.contains(String.valueOf(lastLon)));
        assertTrue(summary, summary.contains("about " + legsLeft.getAsInt() + " min"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        java.io.File measureTxt = new java.io.File(SdCardManageAct.getSdTrackPath(act), "measure.txt");
        assertTrue(measureTxt.exists());
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) save.findViewById(android.R.id.custom)).getChildAt(0)).setText("east");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !measureTxt.exists());
        // the saved track is loaded on the map (PK_MEASURE_AUTOLOAD)
        waitFor(() -> act.baseLats != null);
        assertEquals(tracks + 1, app.ui.TrackStore.readKukanList(act, 0).size());
        assertEquals(m.pointCount, act.baseLats.length);
        assertEquals(35360000, act.baseLats[0], 10);
        assertEquals(lastLon * 1e6, act.baseLons[act.baseLons.length - 1], 10);
    }

    /** The open dialog whose view holds the id (the newest first). */
    private static AlertDialog dialogWith(int id) {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    /** Picks an entry of the editor's mode spinner; the spinner tells of it when laid out. */
    private static void pickMode(MainAct act, app.ui.GeoJsonFigureEditor editor, int position) {
        editor.fitSpinner.setSelection(position);
        Start.frame(act).recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The figure editor's centre key (the map's 90 command) fixes the centre at each point. */
    private static void fixPoints(CyberJpMapView map, double[][] points) {
        for (double[] p : points) {
            map.moveTo(p[0], p[1], false);
            map.runDoubleTapCommand(90, null);
        }
    }

    /**
     * Menu 50: a line and a polygon (modes picked on the editor's spinner) are saved as 1.gj with
     * its name and style in 1.pp; the GeoJSON list (menu 48) shows the layer, which a tap puts on
     * the map and a second tap takes off, and exports it as a .geojson file.
     */
    @Test
    public void geoJsonFiguresAreSavedListedShownAndExported() throws Exception {
        MainAct act = start();
        CyberJpMapView map = act.cyberJpMapView;
        double[][] l = {{138.70, 35.36}, {138.71, 35.36}, {138.71, 35.37}};
        act.handleMenuCommand(50);
        app.ui.GeoJsonFigureEditor editor = app.ui.MapOverlay.navState;
        pickMode(act, editor, 1);
        assertEquals(6, editor.mode);
        fixPoints(map, l);
        // the GSI map draws the line being drawn: its last side runs south from the centre
        assertTrue(MapViewsTest.rowsBelowCentre(map, p -> android.graphics.Color.red(p) > 200 && android.graphics.Color.blue(p) < 80) > 100);
        editor.finishButton.performClick();
        pickMode(act, editor, 2);
        assertEquals(3, editor.mode);
        fixPoints(map, l);
        editor.finishButton.performClick();
        // no figure is being drawn: the button ends editing and asks where to save
        editor.finishButton.performClick();
        AlertDialog save = dialogWith(R.id.edtGjSaveName);
        ((EditText) save.findViewById(R.id.edtGjSaveName)).setText("walk");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        java.io.File dir = app.ui.GeoJsonUtil.getGeoJsonDir(act);
        waitFor(() -> dialogWith(R.id.gj_list) != null);
        org.json.JSONArray features = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                new java.io.File(dir, "1.gj").toPath()), "UTF-8")).getJSONArray("features");
        assertEquals(2, features.length());
        org.json.JSONObject polygon = features.getJSONObject(0), line = features.getJSONObject(1);
        assertEquals("LineString", line.getJSONObject("geometry").getString("type"));
        // longitude first; 908 m east then 1110 m north
        assertEquals(138.71, line.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(2).getDouble(0), 1e-5);
        assertEquals(2018, line.getJSONObject("properties").getInt("distValue"), 5);
        assertEquals("Polygon", polygon.getJSONObject("geometry").getString("type"));
        assertEquals(908 * 1110 / 2, polygon.getJSONObject("properties").getInt("areaValue"), 2000);
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "1.pp").toPath()), "UTF-8").contains("walk"));

        // the list reopened after saving: the new layer is a row; a tap shows it
        AlertDialog manage = dialogWith(R.id.gj_list);
        ListView rows = (ListView) manage.findViewById(R.id.gj_list);
        int row = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((app.ui.PaintConfig) rows.getAdapter().getItem(i)).id == 1) row = i;
        }
        assertTrue(row >= 0);
        assertEquals("walk", ((app.ui.PaintConfig) rows.getAdapter().getItem(row)).name);
        rows.performItemClick(null, row, 0);
        manage.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.ui.GeoJsonParser layers = ui.MapState.geoJsonParser;
        waitFor(() -> !layers.loading && layers.linesById.get(1) != null);
        assertEquals(1, ((List) layers.linesById.get(1)).size());
        assertEquals(1, ((List) layers.polygonsById.get(1)).size());

        act.handleMenuCommand(48);
        int layerRow = row;
        waitFor(() -> dialogWith(R.id.gj_list) != null
                && ((ListView) dialogWith(R.id.gj_list).findViewById(R.id.gj_list)).getAdapter().getCount() > layerRow);
        manage = dialogWith(R.id.gj_list);
        rows = (ListView) manage.findViewById(R.id.gj_list);
        rows.performItemClick(null, row, 0);
        // long press: the layer's menu, "Export" under its own name
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        AlertDialog export = dialogWith(R.id.exp_savename);
        assertEquals("walk.geojson", ((EditText) export.findViewById(R.id.exp_savename)).getText().toString());
        // saving into a folder needs a document tree granted by the system picker; sharing
        // hands the file to another app
        export.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent chooser;
        do {
            chooser = shadowOf(act).getNextStartedActivity();
        } while (!android.content.Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        assertNotNull(send.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
        manage.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> layers.linesById.get(1) == null || ((List) layers.linesById.get(1)).isEmpty());
        assertTrue(layers.polygonsById.get(1) == null || ((List) layers.polygonsById.get(1)).isEmpty());
    }

    /** The row of the layer list whose item has this id, or -1. */
    private static int rowOf(ListView rows, int id) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((app.ui.PaintConfig) rows.getAdapter().getItem(i)).id == id) return i;
        }
        return -1;
    }

    /** The layer list (menu 48) once it holds a row of this id. */
    private static ListView layerList(MainAct act, int id) throws InterruptedException {
        waitFor(() -> dialogWith(R.id.gj_list) != null
                && rowOf((ListView) dialogWith(R.id.gj_list).findViewById(R.id.gj_list), id) >= 0);
        return (ListView) dialogWith(R.id.gj_list).findViewById(R.id.gj_list);
    }

    /**
     * The layer list's "load new" takes a folder from the system picker and imports the GeoJSON
     * file chosen there as a layer (a feature without geometry, as the format allows, is dropped
     * alone); the layer's "Export" writes it into the folder picked for it.
     */
    @Test
    public void geoJsonFileImportedFromAndExportedToChosenFolders() throws Exception {
        java.io.File docs = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "Documents");
        new java.io.File(docs, "out").mkdirs();
        app.ui.BookmarkStorage.writeStringToFile(new java.io.File(docs, "hike.geojson"), "{\"type\":\"FeatureCollection\","
                + "\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"Trailhead\"},\"geometry\":null},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Summit\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[138.7274,35.3606]}}]}", false, false);
        android.net.Uri tree = FolderDocumentsProvider.serve(docs);
        MainAct act = start();
        act.handleMenuCommand(48);
        ListView rows = layerList(act, -102);
        rows.performItemClick(null, rowOf(rows, -102), 0);
        dialogWith(R.id.gj_importFolder).findViewById(R.id.gj_importFolder).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(act).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(tree));
        dialogWith(R.id.gj_import).findViewById(R.id.gj_import).performClick();
        AlertDialog offered = dialogWith(R.id.llCsvImportList);
        assertTrue(Start.describe(offered.getWindow().getDecorView()).contains("hike.geojson"));
        offered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the files are copied and counted, then the points found are confirmed
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && String.valueOf(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("hike.geojson"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        java.io.File layer = app.ui.GeoJsonUtil.getGeoJsonFile(act, 1);
        waitFor(layer::exists);
        assertEquals(1, app.ui.GeoJsonUtil.countGeoJsonPoints(act, layer, null));
        // closing the success message reopens the list, with the new layer
        String done = act.getString(R.string.gsu_import_success);
        waitFor(() -> done.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        rows = layerList(act, 1);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, rowOf(rows, 1), 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        AlertDialog export = dialogWith(R.id.exp_savename);
        export.findViewById(R.id.btnFolderPick).performClick();
        pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(act).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent()
                .setData(android.provider.DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "out")));
        assertEquals("hike.geojson", ((EditText) export.findViewById(R.id.exp_savename)).getText().toString());
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.io.File saved = new java.io.File(docs, "out/hike.geojson");
        assertTrue(saved.exists());
        assertEquals(1, app.ui.GeoJsonUtil.countGeoJsonPoints(act, saved, null));
    }

    /**
     * The layer list's "draw order" is a drag list: the order left there is saved (the "dorder"
     * file) and the map draws the layers from the bottom row up, so the top row lies over the rest.
     */
    @Test
    public void layersAreDrawnInTheDraggedOrder() throws Exception {
        MainAct act = start();
        ArrayList<java.io.File> files = new ArrayList<>();
        for (String name : new String[] {"upper", "lower"}) {
            java.io.File f = new java.io.File(act.getCacheDir(), name + ".geojson");
            app.ui.BookmarkStorage.writeStringToFile(f, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":"
                    + "\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":"
                    + "[[138.70,35.36],[138.71,35.37]]}}]}", false, false);
            files.add(f);
        }
        assertTrue(app.ui.GeoJsonUtil.copyGeoJsonFiles(act, files));
        act.handleMenuCommand(48);
        ListView rows = layerList(act, 2);
        rows.performItemClick(null, rowOf(rows, 1), 0);
        rows.performItemClick(null, rowOf(rows, 2), 0);
        rows.getAdapter().getView(rowOf(rows, -101), null, rows).findViewById(R.id.btnGjDrawOrder).performClick();
        AlertDialog sort = dialogWith(R.id.draglist);
        app.ui.GroupSortAdapter drag = ((DragListView) sort.findViewById(R.id.draglist)).adapter;
        // the drag puts layer 1 ("upper") on top
        int from = drag.keys.indexOf(1);
        assertTrue(from > 0);
        java.util.Collections.swap(drag.keys, from, 0);
        java.util.Collections.swap(drag.colorRows, from, 0);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.HashMap<Integer, Integer> saved = app.ui.GeoJsonUtil.loadDisplayOrder(act);
        assertEquals(1, (int) saved.get(1));
        assertEquals(2, (int) saved.get(2));
        dialogWith(R.id.gj_list).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.ui.GeoJsonParser layers = ui.MapState.geoJsonParser;
        waitFor(() -> !layers.loading && layers.drawOrder.size() == 2);
        assertEquals(java.util.Arrays.asList(2, 1), layers.drawOrder);
    }

    private static String panel(MainAct act) {
        return act.trackDescViews[1].getText() + " " + act.trackDescViews[2].getText();
    }

    /**
     * A track stored (measured with walking times, not shown) is loaded from the track dialog
     * (menu 28, recent tab) out of its N.dat records; the point nearest the centre fills the point
     * panel, the previous/next buttons step along it, the chart is drawn, and the player of the
     * loaded-tracks tab replays it in 2D at the speed chosen on the player row.
     */
    @Test
    public void storedTrackIsLoadedSteppedChartedAndPlayed() throws Exception {
        MainAct act = start();
        android.preference.PreferenceManager.getDefaultSharedPreferences(act).edit()
                .putBoolean("PK_MEASURE_AUTOLOAD", false).putBoolean("PK_PLAY_TIMESPEED", false).commit();
        CyberJpMapView map = act.cyberJpMapView;
        act.handleMenuCommand(30);
        app.ui.GeoMeasure m = act.geoMeasure;
        for (double[] p : new double[][]{{138.70, 35.36}, {138.71, 35.36}, {138.71, 35.37}}) {
            map.moveTo(p[0], p[1], false);
            m.onTap(map.getCenter());
            waitFor(() -> m.pointCount < 2 || m.altitudes.indexOf(null) < 0);
        }
        int points = m.pointCount;
        act.handleMenuCommand(30);
        shadowOf(Looper.getMainLooper()).idle();
        // "with walking times" at the walking speed asked for
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) save.findViewById(android.R.id.custom)).getChildAt(0)).setText("ridge");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("ridge"));
        assertEquals(null, act.baseLats);

        act.handleMenuCommand(28);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog tracks = dialogWith(R.id.llDispTracksT2cont);
        ArrayList<android.view.View> found = new ArrayList<>();
        tracks.findViewById(R.id.llDispTracksT2cont).findViewsWithText(found, act.getString(R.string.tc_disptrack_5),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        waitFor(() -> act.baseLats != null);
        assertEquals(points, act.baseLats.length);
        assertEquals(35360000, act.baseLats[0], 10);
        assertEquals(138700000, act.baseLons[0], 10);
        assertEquals(35370000, act.baseLats[points - 1], 10);
        // 908 m at 4800 m/h
        assertEquals(681, (act.trackPointTime[points - 1] - act.trackPointTime[0]) / 1000 * 908 / 2018, 5);
        assertTrue(act.layerStack.enabled);
        Start.frame(act).recycle();

        map.moveTo(138.7001, 35.3601, false);
        Start.settleStable(act, () -> panel(act).startsWith("[1]"));
        assertEquals(0, act.layerStack.selectedIndex);
        assertTrue(panel(act), panel(act).startsWith("[1]"));
        act.actionButtonB.performClick();
        Start.settleStable(act, () -> panel(act).startsWith("[2]"));
        assertEquals(1, act.layerStack.selectedIndex);
        assertCentre(act, act.baseLats[1] / 1E6, act.baseLons[1] / 1E6, 1e-5);
        assertTrue(panel(act), panel(act).startsWith("[2]"));
        act.actionButtonA.performClick();
        Start.settleStable(act, () -> act.layerStack.selectedIndex == 0);
        assertEquals(0, act.layerStack.selectedIndex);

        act.handleMenuCommand(28);
        shadowOf(Looper.getMainLooper()).idle();
        tracks = dialogWith(R.id.llDispTracksT1cont);
        // the current track's row (-1): the flag button jumps to its start, the one after it plays
        android.view.View flag = ((android.view.ViewGroup) tracks.findViewById(R.id.llDispTracksT1cont)).findViewWithTag(-1);
        flag.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertCentre(act, 35.36, 138.70, 1e-4);
        // the speed link of the player row: the fastest
        act.findViewById(R.id.txtCommonLinkPlaySpeed).performClick();
        AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(speed).clickOnItem(0);
        speed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, app.ui.SettingsStore.getPlaySpeed(act));
        android.view.ViewGroup row = (android.view.ViewGroup) flag.getParent();
        row.getChildAt(row.indexOfChild(flag) + 1).performClick();
        // the player list: 2D replay, from the start to the end of the track
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, act.activeTrackPoint.trackIndex);
        waitFor(() -> act.activeTrackPoint == null);
        assertCentre(act, 35.37, 138.71, 1e-4);
    }

    /** A flat phone whose top points at the azimuth: gravity up the z axis, the field's north part. */
    private static void face(org.robolectric.shadows.ShadowSensorManager sensors, android.hardware.Sensor accel,
            android.hardware.Sensor magnet, double azimuth) {
        double a = Math.toRadians(azimuth);
        for (int i = 0; i < 6; i++) {
            sensors.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(accel).setValues(new float[]{0F, 0F, 9.81F}).build());
            sensors.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(magnet).setValues(new float[]{(float) (-30 * Math.sin(a)), (float) (30 * Math.cos(a)), -35F}).build());
        }
    }

    /** A canvas that notes each turn with the point it turns about (the last translation). */
    static class TurnRecorder extends android.graphics.Canvas {
        final List<float[]> turns = new ArrayList<>();
        float x, y;

        TurnRecorder() {
            super(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888));
        }

        @Override
        public void translate(float dx, float dy) {
            x = dx;
            y = dy;
            super.translate(dx, dy);
        }

        @Override
        public void rotate(float degrees) {
            turns.add(new float[]{x, y, degrees});
            super.rotate(degrees);
        }

        /** The angle turned about (px, py), or null. */
        Float turnAbout(float px, float py) {
            for (float[] t : turns) {
                if (Math.abs(t[0] - px) < 1 && Math.abs(t[1] - py) < 1) return t[2];
            }
            return null;
        }
    }

    /**
     * The compass runs from the start, fed by Robolectric's sensor manager: with the phone facing
     * east the needle turns by 90 degrees over a north-up map; with rotation on (menu 4's check
     * box) the map itself turns by it.
     */
    @Test
    public void compassTurnsTheNeedleAndTheMap() throws Exception {
        android.hardware.SensorManager manager = (android.hardware.SensorManager)
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        org.robolectric.shadows.ShadowSensorManager sensors = shadowOf(manager);
        android.hardware.Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        android.hardware.Sensor magnet = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        MainAct act = start();
        CyberJpMapView map = act.cyberJpMapView;
        Start.frame(act).recycle();
        assertTrue(sensors.hasListener(act.compassControl.sensorListener, magnet));
        face(sensors, accel, magnet, 90);
        assertEquals(90, act.compassControl.getAdjustedAzimuth(), 1);
        float cx = map.getWidth() / 2.0F, cy = map.getHeight() / 2.0F;
        TurnRecorder canvas = new TurnRecorder();
        map.draw(canvas);
        assertEquals(-90, canvas.turnAbout(app.ui.CompassController.compassX, app.ui.CompassController.compassY), 1);
        assertNull(canvas.turnAbout(cx, cy));

        act.handleMenuCommand(4);
        AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) select.findViewById(R.id.mapmode_rot)).setChecked(true);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainAct.compassInitialized);
        face(sensors, accel, magnet, 90);
        // the map type's view was set up again
        Start.frame(act).recycle();
        canvas = new TurnRecorder();
        act.cyberJpMapView.draw(canvas);
        assertEquals(-90, canvas.turnAbout(act.cyberJpMapView.getWidth() / 2.0F, act.cyberJpMapView.getHeight() / 2.0F), 1);
    }
}
