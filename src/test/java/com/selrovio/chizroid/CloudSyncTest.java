/*
 * Drives cloud upload and download of bookmark groups through a Robolectric BookmarkAct, clicking
 * its menu and dialogs as a user would. setUp installs the cloud and seeds a group with two
 * bookmarks. runAction, compareTrip and tick find and click dialog rows and buttons, and settle
 * pumps the main looper until the next dialog or toast shows. Each wait looks for a dialog other
 * than the one just handled, so the steps must run in the order written.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.bookmark.sync.CloudEntry;
import app.cache.CacheStore;
import app.ui.BookmarkStorage;
import app.ui.Waypoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The cloud sync of bookmark groups through the companion app's provider stand-in
 * (stubs/java/com/selrovio/kmicloud): choose groups, compare, confirm, upload; then download into a
 * device that lost the group, and a change made in the cloud comes back as a change.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    Context ctx;
    /**
     * Id of the group created in setUp; the tests pass it to addBookmark and deleteGroup.
     */
    int trip;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        Start.installCloud();
        // The group map is read fresh from storage and handed to addGroup, whose returned id links
        // both bookmarks below.
        trip = BookmarkAct.addGroup(ctx, BookmarkStorage.loadBookmarkMap(ctx), 0, "Trip", (short) 2);
        // The second coordinate is the latitude, as the download test later reads 35.6586 back as
        // tower.lat; Station's time is 100 seconds after Tower's.
        BookmarkStorage.addBookmark(ctx, "Tower", "red", 139.7454, 35.6586, trip, 1_700_000_000_000L, 0, (short) -1, 0);
        BookmarkStorage.addBookmark(ctx, "Station", "", 139.7671, 35.6812, trip, 1_700_000_100_000L, 0, (short) -1, 0);
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so it gives up
     * after roughly five seconds without failing; the assertions that follow catch a timeout.
     */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever was posted while the last check turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the menu of more actions and picks the row of the action code. */
    static AlertDialog runAction(BookmarkAct act, int code, int titleRes) throws Exception {
        act.handleMenu(3);
        // Action codes in menu-row order, so the row is the code's index: code 12 is row 9 and
        // code 13 is row 10; a code not listed runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        int[] codes = {1, 4, 10, 8, 5, 0, 9, 11, 14, 12, 13};
        int row = 0;
        while (codes[row] != code) row++;
        // Kept so the wait below can tell the new dialog from the menu itself.
        AlertDialog menu = latest();
        shadowOf(menu).clickOnItem(row);
        String title = act.getString(titleRes);
        settle(() -> latest() != menu && title.equals(String.valueOf(shadowOf(latest()).getTitle())));
        return latest();
    }

    /** Ticks the row of the group name in the group dialog's table. */
    static void tick(View root, String name) {
        // A row is a ViewGroup whose first child is a CheckBox and second a TextView holding the
        // name; return only leaves the current level, so matching rows in other subtrees are
        // ticked too.
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof ViewGroup && ((ViewGroup) c).getChildCount() >= 2 && ((ViewGroup) c).getChildAt(0) instanceof CheckBox
                        && ((ViewGroup) c).getChildAt(1) instanceof TextView
                        && name.equals(((TextView) ((ViewGroup) c).getChildAt(1)).getText().toString())) {
                    ((CheckBox) ((ViewGroup) c).getChildAt(0)).setChecked(true);
                    return;
                }
                tick(c, name);
            }
        }
    }

    BookmarkAct open() {
        Intent intent = new Intent(ctx, BookmarkAct.class).putExtra("cx", 139.70).putExtra("cy", 35.69);
        return Robolectric.buildActivity(BookmarkAct.class, intent).setup().get();
    }

    /** Compares the group "Trip" with the cloud (action 12) and returns the result dialog, a newer one than shown. */
    AlertDialog compareTrip(BookmarkAct act, AlertDialog shown) throws Exception {
        // The group-selection dialog is recognised by its title string.
        AlertDialog groups = runAction(act, 12, R.string.ku_upload1_dt);
        tick(shadowOf(groups).getView(), "Trip");
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With shown null any dialog with the result title matches; later calls pass the earlier
        // confirm dialog so its same-titled stale copy is not accepted.
        settle(() -> latest() != shown && String.valueOf(shadowOf(latest()).getTitle()).equals(act.getString(R.string.ku_upload2_dt)));
        return latest();
    }

    @Test
    public void aGroupIsUploadedAndDownloadedIntoADeviceThatLostIt() throws Exception {
        BookmarkAct act = open();
        AlertDialog confirm = compareTrip(act, null);
        // Both bookmarks count as additions on the first compare.
        assertEquals(act.getString(R.string.bfi_marge2, 2),
                ((TextView) shadowOf(confirm).getView().findViewById(R.id.bmimm_txtadd)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> act.getString(R.string.ku_upload_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The cloud now holds one entry per uploaded bookmark.
        ArrayList<CloudEntry> page = CacheStore.fetchEntries(0, act, "Trip");
        assertEquals(2, page.size());

        // A second compare finds both bookmarks in the cloud: nothing to add, two to change.
        View second = shadowOf(compareTrip(act, confirm)).getView();
        assertEquals(act.getString(R.string.bfi_marge2, 0), ((TextView) second.findViewById(R.id.bmimm_txtadd)).getText().toString());
        assertEquals(act.getString(R.string.bfi_marge2, 2), ((TextView) second.findViewById(R.id.bmimm_txtmod)).getText().toString());
        // The negative button closes the compare without uploading.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The device loses the group; the download brings it back with both bookmarks.
        BookmarkAct.deleteGroup(act, act.groupMap, trip, act.markedList);
        // Reloads the activity's groups so it no longer lists the deleted one.
        act.loadGroups();
        AlertDialog down = runAction(act, 13, R.string.ku_download1_dt);
        tick(shadowOf(down).getView(), "Trip");
        down.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download confirmation is found by its bmimm_txtadd view rather than by a title.
        settle(() -> latest() != down && shadowOf(latest()).getView() != null
                && shadowOf(latest()).getView().findViewById(R.id.bmimm_txtadd) != null);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> act.getString(R.string.ku_download_finish).equals(ShadowToast.getTextOfLatestToast()));
        Integer restored = null;
        // Map values are String arrays whose first element is the group name; the key taken is the
        // id of the recreated group, which need not equal trip.
        for (Object e : BookmarkStorage.loadBookmarkMap(ctx).entrySet()) {
            java.util.Map.Entry g = (java.util.Map.Entry) e;
            if ("Trip".equals(((String[]) g.getValue())[0])) restored = (Integer) g.getKey();
        }
        assertNotNull(restored);
        Waypoint tower = BookmarkStorage.loadBookmark(restored, ctx, "Tower");
        // Position, comment and time all survive the round trip.
        assertEquals(35.6586, tower.lat, 1e-6);
        assertEquals("red", tower.comment);
        assertEquals(1_700_000_000_000L, tower.time.getTime());
    }

    /** A bookmark registered again under its name, at a new time, is changed in the cloud, not deleted. */
    @Test
    public void aBookmarkMatchedOnlyByNameIsChangedNotDeleted() throws Exception {
        BookmarkAct act = open();
        AlertDialog confirm = compareTrip(act, null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> act.getString(R.string.ku_upload_ok).equals(ShadowToast.getTextOfLatestToast()));

        // Tower is stored again with a new comment and a time 200 seconds after the first.
        BookmarkStorage.addBookmark(ctx, "Tower", "blue", 139.7454, 35.6586, trip, 1_700_000_200_000L, 0, (short) -1, 0);
        View second = shadowOf(compareTrip(act, confirm)).getView();
        assertEquals(act.getString(R.string.bfi_marge2, 2), ((TextView) second.findViewById(R.id.bmimm_txtmod)).getText().toString());
        assertEquals(act.getString(R.string.bfi_marge2, 0), ((TextView) second.findViewById(R.id.bmimm_txtdel)).getText().toString());
        // Cleared so the wait needs a fresh upload toast, not the one left by the first upload.
        ShadowToast.reset();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> act.getString(R.string.ku_upload_ok).equals(ShadowToast.getTextOfLatestToast()));
        // Tower's change replaced its cloud entry instead of adding or dropping one, so the count
        // stays two.
        assertEquals(2, CacheStore.fetchEntries(0, act, "Trip").size());
    }

    @Test
    public void anEmptyCloudHasNoGroups() throws Exception {
        // Each call opens a new activity; an empty cloud yields an empty, non-null list.
        assertFalse(CacheStore.loadList(open(), "cbgnames") == null);
        assertTrue(CacheStore.loadList(open(), "cbgnames").isEmpty());
    }
}
