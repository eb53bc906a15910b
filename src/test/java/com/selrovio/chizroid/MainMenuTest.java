/*
 * Exercises MainAct's menus under Robolectric as a user reaches them: the drawer and the button
 * stack, the share dialog, the map select dialog, the marker list, home-screen shortcuts and links
 * to outside apps. Each test builds the activity with start, drives it through handleMenuCommand,
 * clicks on views or on the newest dialog from ShadowDialog, and reads the result from started
 * intents, storage or the current map view's centre. quit takes the activity down through the
 * normal lifecycle, so what it stores can be checked on a second start. Some tests reset shared
 * statics, such as the geocoder or cached display settings, before or after use.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * MainAct's menus as the user reaches them: the drawer and the button stack beside the map, the
 * share dialog (menu 6) and the outside apps (menus 19, 52, 24).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {

    /**
     * The activity now running: start sets it, quit ends it, and the shortcut test replaces it
     * with an activity built from a shortcut's intent.
     */
    private ActivityController<MainAct> running;

    /** Starts MainAct from the launcher intent, as Start does. */
    private MainAct start() {
        // setup runs create, start, postCreate, resume and visible in turn; idling afterwards runs
        // the work those steps post.
        running = Robolectric.buildActivity(MainAct.class, Start.intentFor(null, null, null)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return running.get();
    }

    /** Leaves MainAct through pause, stop and destroy, as the system does. */
    private void quit() {
        // Pause, stop and destroy in that order, as on a real exit, followed by an idle so posted
        // work finishes before the next start.
        running.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu codes of the buttons stacked beside the map, top first (AppUtil.menuOrder's order). */
    private static List<Integer> stack(MainAct act) {
        RelativeLayout layout = act.findViewById(R.id.rlMainStack);
        List<Integer> codes = new ArrayList<>();
        // Stack buttons have view ids from 32 down to 1 and carry their menu code as an Integer
        // tag; ids with no view or no Integer tag are skipped.
        for (int id = 32; id >= 1; id--) {
            View v = layout.findViewById(id);
            if (v != null && v.getTag() instanceof Integer) {
                codes.add((Integer) v.getTag());
            }
        }
        return codes;
    }

    /**
     * The stack shows MLURT's default codes (the GSI map's own switch button aside), the drawer
     * marks them green; a drawer press runs its command; a long press adds the button to the stack,
     * which is saved and shown again after a restart.
     */
    @Test
    public void drawerShowsTheStackRunsACommandAndKeepsARearrangedStack() throws Exception {
        MainAct act = start();
        // The default stack of five codes; in the drawer, green text marks a code that is in the
        // stack and white one that is not.
        assertEquals(List.of(2, 20, 28, 38, 47), stack(act));
        Button share = act.findViewById(R.id.txtndShare);
        Button mapSelect = act.findViewById(R.id.txtndMM_select);
        assertEquals(Color.GREEN, mapSelect.getCurrentTextColor());
        assertEquals(Color.WHITE, share.getCurrentTextColor());

        // The map manage entry opens a dialog holding the map mode radio group; it is closed again
        // so later lookups find the newer dialogs.
        act.findViewById(R.id.txtndMapManage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.mapmode_group));
        dialog.dismiss();

        // A long press on share puts code 6 into the stack and turns its drawer text green at
        // once.
        share.performLongClick();
        assertEquals(Color.GREEN, share.getCurrentTextColor());
        assertTrue(stack(act).contains(6));
        quit();

        MainAct again = start();
        // After the restart code 6 comes back between 38 and 47 rather than last, following the
        // stack's display order.
        assertEquals(List.of(2, 20, 28, 38, 6, 47), stack(again));
        share = again.findViewById(R.id.txtndShare);
        assertEquals(Color.GREEN, share.getCurrentTextColor());

        // a press on the right part of a drawer button offers to hide it; the restore button shows all again
        float right = 300 * MainAct.densityScale;
        // The down event records where on the button the press falls; performClick then sees a
        // right-side press and shows the hide dialog instead of sharing.
        share.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, right, 10, 0));
        share.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, share.getVisibility());
        // The stored hidden list holds just code 6.
        assertEquals(List.of(6), app.ui.AppUtil.loadHiddenMenuIds(again));
        again.findViewById(R.id.txtndRestore).performClick();
        assertEquals(View.VISIBLE, share.getVisibility());
    }

    /** An installed app, version 1. */
    private static void install(String pkg) {
        // A PackageInfo with only the package name, version 1 and an ApplicationInfo is enough for
        // the shadow package manager to list the package as installed.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static Intent next(MainAct act) {
        // Each call takes the oldest started intent not yet taken, so calls follow the order the
        // commands ran.
        return shadowOf(act).getNextStartedActivity();
    }

    /**
     * Menus 19, 52 and 24 start the outside app when the package manager has it, and otherwise
     * send the user to its store page (menu 19 after a dialog that says why).
     */
    @Test
    public void outsideAppsStartOrFallBackToTheStore() throws Exception {
        MainAct act = start();
        // Drops the intents started during start-up, so next returns only those this test causes.
        shadowOf(act).clearNextStartedActivities();
        act.handleMenuCommand(19);
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the dialog that says why leads to the store page.
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://market.android.com/details?id=com.katecca.screenofflock", next(act).getDataString());
        act.handleMenuCommand(52);
        // Menu 52 opens the store page at once, without a dialog.
        assertEquals("market://details?id=com.selrovio.screenonkeep", next(act).getDataString());
        // menu 24 tries the app first: the package manager now finds no activity for it
        shadowOf(act.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.torvetro.memo"));
        android.content.pm.ResolveInfo storeApp = new android.content.pm.ResolveInfo();
        storeApp.activityInfo = new android.content.pm.ActivityInfo();
        storeApp.activityInfo.packageName = "store.example";
        storeApp.activityInfo.name = "store.example.Details";
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        act.handleMenuCommand(24);
        assertEquals(store.getDataString(), next(act).getDataString());
        // Turned off again so the intents started after the installs do not need a registered
        // ResolveInfo.
        shadowOf(act.getApplication()).checkActivities(false);

        // Once the three packages are installed, each menu starts a named activity inside its app
        // instead of a store link.
        install("com.katecca.screenofflock");
        install("com.selrovio.screenonkeep");
        install("com.torvetro.memo");
        act.handleMenuCommand(19);
        assertEquals("com.katecca.screenofflock.MainHelper", next(act).getComponent().getClassName());
        act.handleMenuCommand(52);
        assertEquals("com.selrovio.screenonkeep.MainAct", next(act).getComponent().getClassName());
        act.handleMenuCommand(24);
        assertEquals("com.torvetro.memo.ui.MemoIntentActivity", next(act).getComponent().getClassName());
    }

    /**
     * Menu 6: the chosen link kind is shared as text through the chooser, a GSI map link of the
     * map's centre.
     */
    @Test
    public void shareSendsTheCentreAsAMapLink() throws Exception {
        // Stored before the activity starts, so the share dialog runs with this known value.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("PSIDOKEI", "00").commit();
        MainAct act = start();
        // Longitude first here; the shared link below writes latitude first.
        act.getCurrentMapView().moveTo(138.7274, 35.3606, false);
        act.handleMenuCommand(6);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // item 5 of share_type_all is GeoUtil.allFormats[5] = 1, the GSI map link
        shadowOf(dialog).clickOnItem(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the share work run for 500 ms before the started intent is read.
        Start.settle(500);
        Intent chooser = next(act);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT; its text holds latitude,
        // then longitude, then zoom 15.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://maps.gsi.go.jp/?ll=35.3606,138.7274&z=15", send.getStringExtra(Intent.EXTRA_TEXT));

        // item 9 (format 7) hands the point to a map app as a geo: query, latitude first
        act.handleMenuCommand(6);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the start of the data string is checked, so the zoom value that follows is not
        // fixed.
        assertTrue(next(act).getDataString().startsWith("geo:0,0?q=35.3606,138.7274&z="));
    }

    /** Menu 6 with the default options: the shared text is the centre's address, then its map link. */
    @Test
    public void shareSendsTheAddressOfTheCentreWithItsLink() throws Exception {
        MainAct act = start();
        act.getCurrentMapView().moveTo(138.7274, 35.3606, false);
        // An address with one line and Japan as its locale and country code, so its line can be
        // matched exactly in the shared text.
        android.location.Address place = new android.location.Address(java.util.Locale.JAPAN);
        place.setCountryCode("JP");
        place.setAddressLine(0, "Fujinomiya, Shizuoka");
        // Robolectric's geocoder refuses a latitude out of range and answers the address it is given
        app.ui.LocationSearcher.geocoder = new android.location.Geocoder(act);
        shadowOf(app.ui.LocationSearcher.geocoder).setFromLocation(List.of(place));
        act.handleMenuCommand(6);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(500);
        Intent send = next(act).getParcelableExtra(Intent.EXTRA_INTENT);
        // The address line comes first, then a newline, then the same link as in the test above.
        assertEquals("Fujinomiya, Shizuoka\nhttps://maps.gsi.go.jp/?ll=35.3606,138.7274&z=15", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Menu 4: the type tab switches the map (Yahoo, type 4) with rotation on and relief level
     * 3, the fixed-zoom button toggles the fixed level, and the cache tab's expiry choice is stored
     * and read by the map; all of it is there again after a restart.
     */
    @Test
    public void mapSelectDialogChangesTheMapAndKeepsIt() throws Exception {
        // a signing certificate that is not the maker's: the map views' signature check gives no handler
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(org.robolectric.RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("0000")};
        MainAct act = start();
        act.handleMenuCommand(4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // rotationFromGps is read before the click, so the test holds whichever state an earlier
        // test left; one click flips it.
        boolean fixed = app.ui.MapOverlay.rotationFromGps;
        Button fix = dialog.findViewById(R.id.mapmode_fixzoomlevel);
        fix.performClick();
        assertEquals(!fixed, app.ui.MapOverlay.rotationFromGps);
        if (!fixed) {
            // fixing shows the GSI map's notice; its "never" keeps it from showing again
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The negative answer stores the notice as off, which Storage.isSfzldEnabled then
            // reports.
            assertTrue(!Storage.isSfzldEnabled(act));
        }
        // After a press the fixed-zoom button stays disabled.
        assertTrue(!fix.isEnabled());
        ((android.widget.SeekBar) dialog.findViewById(R.id.mapmode_relief_seek)).setProgress(3);
        ((android.widget.CheckBox) dialog.findViewById(R.id.mapmode_rot)).setChecked(true);
        ((android.widget.RadioGroup) dialog.findViewById(R.id.mapmode_group)).check(R.id.mapmode_ynormal);
        // The positive button applies the type, relief and rotation choices together.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the click runs; the new view is given its handler before it is laid out
        for (int i = 0; i < 20 && act.mapType != 4; i++) {
            // Tasks run one at a time rather than with idle, so the loop stops as soon as mapType
            // is 4 and the handler can be set before the layout task runs; 20 tasks at most.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(4, act.mapType);
        act.yahooMapView.handler = new android.os.Handler(Looper.getMainLooper());
        shadowOf(Looper.getMainLooper()).idle();
        // With rotation checked, applying the dialog has set up the compass.
        assertTrue(MainAct.compassInitialized);

        act.handleMenuCommand(4);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.TabHost) dialog.findViewById(R.id.tabhost)).setCurrentTab(3);
        assertEquals(0L, Storage.getCacheExpiryO(act));
        dialog.findViewById(R.id.mapmode_set_expire_o).performClick();
        AlertDialog expiry = (AlertDialog) ShadowDialog.getLatestDialog();
        // "1 week": value 101, 100 + weeks
        shadowOf(expiry).clickOnItem(1);
        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the Yahoo map reloads tiles older than this
        assertEquals(7L * 86400000L, Storage.getCacheExpiryO(act));
        assertEquals(0L, Storage.getCacheExpiryC(act));
        dialog.findViewById(R.id.mapmode_set_expire_c).performClick();
        expiry = (AlertDialog) ShadowDialog.getLatestDialog();
        // "1 month": value 1, 30-day months; the GSI map reloads tiles older than this
        shadowOf(expiry).clickOnItem(3);
        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 30 days × 86,400,000 ms a day = 2,592,000,000 ms.
        assertEquals(30L * 86400000L, Storage.getCacheExpiryC(act));
        dialog.dismiss();
        quit();

        // Only create runs at first, so the restored map type can be checked and the view given
        // its handler before start and resume lay it out.
        ActivityController<MainAct> restart = Robolectric.buildActivity(MainAct.class, Start.intentFor(null, null, null)).create();
        MainAct again = restart.get();
        assertEquals(4, again.mapType);
        again.yahooMapView.handler = new android.os.Handler(Looper.getMainLooper());
        restart.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        again.handleMenuCommand(4);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening the dialog shows the relief level, the rotation box and the map choice again,
        // all read back after the restart.
        assertEquals(3, ((android.widget.SeekBar) dialog.findViewById(R.id.mapmode_relief_seek)).getProgress());
        assertTrue(((android.widget.CheckBox) dialog.findViewById(R.id.mapmode_rot)).isChecked());
        assertEquals(R.id.mapmode_ynormal, ((android.widget.RadioGroup) dialog.findViewById(R.id.mapmode_group)).getCheckedRadioButtonId());
    }

    /**
     * Menu 38: the marks on the map (BKP/XY) are listed on the dialog's first tab, nearest first,
     * and a tap on a row's name closes the dialog and moves the map there.
     */
    @Test
    public void markerListListsTheMarksAndATapJumpsThere() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // longitude first, as BookmarkAct.markGroup writes them
        app.ui.BookmarkEntry.saveRawList(ctx, List.of(
                app.ui.BookmarkEntry.createRecord(ctx, 141.3508, 43.0686, "Sapporo", "", 0, 1700000001000L,
                        0, 0, (short) 0, false, (short) -1, false, 0, -1, 0, 0),
                app.ui.BookmarkEntry.createRecord(ctx, 138.7274, 35.3606, "Fuji", "summit", 0, 1700000000000L,
                        0, 0, (short) 2, false, (short) -1, false, 0, -1, 0, 0)));
        MainAct act = start();
        // A centre much nearer Fuji than Sapporo, so the nearest-first order puts Fuji in row 0.
        act.getCurrentMapView().moveTo(139.7671, 35.6812, false);
        act.handleMenuCommand(38);
        app.ui.TrackTabDialog marks = app.ui.BookmarkEntry.dialogState;
        // The adapter is set later than the command returns; 50 polls of 100 ms wait up to 5 s for
        // it.
        for (int i = 0; i < 50 && marks.trackAdapter == null; i++) {
            Start.settle(100);
        }
        app.ui.BookmarkRowAdapter rows = marks.trackAdapter;
        // the two marks, then the description row
        assertEquals(3, rows.getCount());
        assertEquals("Fuji", rows.getItem(0).name);
        assertEquals("Sapporo", rows.getItem(1).name);

        // A row built fresh from the adapter, with the dialog's list as parent, holds the name
        // view that reacts to a tap.
        View row = rows.getView(0, null, marks.trackList);
        android.widget.TextView name = row.findViewById(R.id.txtBmDispRow);
        assertTrue(name.getText().toString().startsWith("Fuji "));
        // Tapping the name, not the whole row, closes the dialog and moves the map.
        name.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!marks.adlg.isShowing());
        double[] centre = act.getCurrentMapView().getCenter();
        assertEquals(138.7274, centre[0], 1e-4);
        assertEquals(35.3606, centre[1], 1e-4);
    }

    /** The marker list's third tab lists every bookmark with its distance and angle from the centre, nearest first. */
    @Test
    public void markerListBookmarkTabGivesEachBookmarksDistance() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // The group is created if missing, and its id is used for both bookmarks.
        int group = BookmarkAct.findOrCreateGroup(ctx, "Walk");
        // longitude first: 0.01 degree north of the centre (1113 m), and Mt Fuji
        BookmarkAct.addBookmark(ctx, group, "North", "", 139767100, 35691236, 1000L, (short) -1, true);
        BookmarkAct.addBookmark(ctx, group, "Fuji", "", 138727400, 35360600, 2000L, (short) -1, true);
        // with the angles shown (display setting 23)
        ctx.getSharedPreferences("DSAT", 0).edit().putString("F23", "1").commit();
        // Clearing the cached value makes the display settings be read again with F23 set.
        com.selrovio.chizroid.DispSettingAct.cachedDescShown = null;
        MainAct act = start();
        act.getCurrentMapView().moveTo(139.7671, 35.681236, false);
        act.handleMenuCommand(38);
        app.ui.TrackTabDialog marks = app.ui.BookmarkEntry.dialogState;
        ((android.widget.TabHost) marks.adlg.findViewById(R.id.tabhostBmDispSet)).setCurrentTabByTag("tab3");
        for (int i = 0; i < 50 && marks.routeAdapter == null; i++) {
            Start.settle(100);
        }
        // Each row is a Waypoint whose speed field holds the distance in metres and whose seq
        // holds the angle, so a point due north gives 0 modulo 360.
        app.ui.Waypoint nearest = (app.ui.Waypoint) marks.routeAdapter.getItem(0);
        assertEquals("North", nearest.name);
        assertEquals(1113.0, nearest.speed, 5.0);
        assertEquals(0, nearest.seq % 360);
        // Cleared again so later tests do not run with this test's setting.
        com.selrovio.chizroid.DispSettingAct.cachedDescShown = null;
    }

    /**
     * A bookmark's "make a shortcut" (BookmarkAct's long-press menu): the named home-screen
     * shortcut holds a geo: link to MainAct, and opening it moves the map to the point.
     */
    @Test
    public void shortcutToAPointOpensTheMapThere() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        BookmarkAct list = Robolectric.buildActivity(BookmarkAct.class,
                new Intent(ctx, BookmarkAct.class).putExtra("cx", 139.7671).putExtra("cy", 35.6812)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Here the point is passed latitude first, then longitude.
        BookmarkAct.showShortcutDialog(list, 35.3606, 138.7274, "Fuji");
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name dialog is accepted with its default name; item 0 of the kind dialog then pins
        // the shortcut.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog kind = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(kind).clickOnItem(0);
        kind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<android.content.pm.ShortcutInfo> pinned =
                ctx.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Fuji", pinned.get(0).getShortLabel().toString());
        // The pinned shortcut's intent names MainAct as its component.
        Intent open = pinned.get(0).getIntent();
        assertEquals(MainAct.class.getName(), open.getComponent().getClassName());

        // Launching MainAct from that intent centres the map on the point; the 300 ms settle lets
        // the move finish.
        running = Robolectric.buildActivity(MainAct.class, open).setup();
        Start.settle(300);
        double[] centre = running.get().getCurrentMapView().getCenter();
        assertEquals(138.7274, centre[0], 1e-4);
        assertEquals(35.3606, centre[1], 1e-4);

        // a shortcut opened while the map runs (singleTask) moves it too
        running.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:43.0686,141.3508?map=c&z=16")));
        Start.settle(300);
        centre = running.get().getCurrentMapView().getCenter();
        assertEquals(141.3508, centre[0], 1e-4);
        assertEquals(43.0686, centre[1], 1e-4);
    }
}
