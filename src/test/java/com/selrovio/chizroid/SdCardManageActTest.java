/*
 * Exercises SdCardManageAct's storage switches. Before each test it clears the activity's static
 * path fields. It then seeds an SD root through the "SDMAN_ESP" preference, launches the screen
 * with Start, and checks what getSdCachePath returns after clicking the cache, SD-path and
 * document-tree preferences. confirm() accepts the latest dialog and drains the main looper, so
 * posted work is done before the asserts. The tree tests serve a local folder through
 * FolderDocumentsProvider and hand its Uri back as the picker's result, since no real picker runs.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Storage location: switching to the SD card moves the tile cache there, and back. */
@RunWith(RobolectricTestRunner.class)
public class SdCardManageActTest {

    @Before
    public void dropCachedPaths() {
        // These paths are static and cached, so a value worked out in an earlier test would
        // otherwise survive and hide the root set by openWithSdAt.
        SdCardManageAct.chizroidPath = SdCardManageAct.bookmarkPath = SdCardManageAct.cachePath = null;
        SdCardManageAct.mediaPath = SdCardManageAct.trackPath = null;
        // lastUri is static as well; clearing it keeps a tree chosen in one test from being
        // returned by getSafUri in the next.
        app.ui.GeoJsonUtil.lastUri = null;
    }

    private static SdCardManageAct openWithSdAt(String sdRoot) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the root is stored before the activity reads it while
        // launching.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("SDMAN_ESP", sdRoot).commit();
        // Start.intentFor expands the leading "." to the app's own package.
        return (SdCardManageAct) Start.launch(Start.intentFor(".SdCardManageAct", null, null));
    }

    private static void confirm() {
        // This takes whichever dialog was shown last, so it must be called right after the click
        // that opens the confirmation.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work may be posted to the main looper, and it has to run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdCardSwitchMovesTheCacheAndInternalSwitchBringsItBack() throws Exception {
        File sdRoot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdcard1");
        sdRoot.mkdirs();
        SdCardManageAct act = openWithSdAt(sdRoot.getAbsolutePath());
        // This is captured before any switch, so the last step can check that the path comes back
        // to exactly this value.
        String internalCache = SdCardManageAct.getSdCachePath(act);
        // The screen starts with the SD-path preference checked; the switch below is expected to
        // flip it and the cache preference.
        assertTrue(act.sdPathPreference.isChecked());

        act.cachePreference.performClick();
        confirm();
        // The expected path is the SD root followed by the app's Android/data files folder and
        // chizroid/cache.
        String sdCache = sdRoot.getAbsolutePath() + "/Android/data/com.selrovio.chizroid/files/chizroid/cache";
        assertEquals(sdCache, SdCardManageAct.getSdCachePath(act));
        assertTrue(SdCardManageAct.isSdPathEnabled(act));
        assertFalse(act.sdPathPreference.isChecked());

        // Clicking the SD-path preference needs no confirmation; it turns the SD cache off and
        // unchecks cachePreference.
        act.sdPathPreference.performClick();
        assertFalse(SdCardManageAct.isSdPathEnabled(act));
        assertFalse(act.cachePreference.isChecked());
        assertEquals(internalCache, SdCardManageAct.getSdCachePath(act));
    }

    @Test
    public void primaryStorageIsRefusedAsSdCard() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Here the chosen "SD card" is the primary storage path itself. After a confirmed switch
        // the SD path must stay disabled and both preferences must stay as they were.
        SdCardManageAct act = openWithSdAt(SdCardManageAct.getPrimaryStoragePath(ctx));
        act.cachePreference.performClick();
        confirm();
        assertFalse(SdCardManageAct.isSdPathEnabled(act));
        assertFalse(act.cachePreference.isChecked());
        assertTrue(act.sdPathPreference.isChecked());
    }

    /** The storage screen's document-tree switch, answered by the picker with treeUri. */
    private static SdCardManageAct chooseTree(android.net.Uri treeUri) throws Exception {
        SdCardManageAct act = (SdCardManageAct) Start.launch(Start.intentFor(".SdCardManageAct", null, null));
        act.safPreference.performClick();
        // Robolectric only records startActivityForResult, so the document-tree result is
        // delivered by hand with receiveResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(act).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(treeUri));
        // Cleared after the result, so that the next getSdCachePath is computed from the chosen
        // tree and not from a value cached during the switch.
        SdCardManageAct.cachePath = null;
        return act;
    }

    @Test
    public void documentTreeWithACacheFolderTakesTheTileCache() throws Exception {
        File tree = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tree");
        new File(tree, "cache").mkdirs();
        new File(tree, "notes.txt").createNewFile();
        // serve exposes the folder as a document tree Uri, which stands in for the picker's answer
        // in chooseTree.
        android.net.Uri treeUri = FolderDocumentsProvider.serve(tree);
        SdCardManageAct act = chooseTree(treeUri);
        // The accepted tree is stored under the "P1" key that getSafUri reads.
        assertEquals(treeUri, app.ui.GeoJsonUtil.getSafUri(act, "P1"));
        // the tree switch is ticked, the SD card switch left as it was
        assertTrue(act.safPreference.isChecked());
        assertFalse(act.cachePreference.isChecked());
        // Once a tree is chosen, the cache path is reported as the "[SAF]/cache" marker, not as a
        // filesystem path.
        assertEquals("[SAF]/cache", SdCardManageAct.getSdCachePath(act));
        // a tile cached on the SD card now lands in the tree's cache folder and is read back from there
        byte[] tile = {1, 2, 3, 4};
        // The key and number are passed as given; the next assert shows the tile ends up under
        // cache/Y56 inside the tree.
        app.ui.ImageCache.saveCache(act, "V-E390-64CB-10", 0xE390, tile, true, false);
        assertTrue(new File(tree, "cache/Y56/V-E390-64CB-10").exists());
        // Reading with a Date of 0 must return exactly the bytes that were saved.
        org.junit.Assert.assertArrayEquals(tile, app.ui.ImageCache.loadCache(act, "V-E390-64CB-10", 0xE390, true, new java.util.Date(0L), false));
    }

    @Test
    public void documentTreeWithOtherFilesButNoCacheFolderIsRefused() throws Exception {
        File tree = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos");
        tree.mkdirs();
        new File(tree, "a.jpg").createNewFile();
        new File(tree, "b.jpg").createNewFile();
        SdCardManageAct act = chooseTree(FolderDocumentsProvider.serve(tree));
        // A tree that holds files but no cache folder gets the scma_t_saf_newfolder toast, no
        // stored Uri and no cache folder created.
        assertEquals(act.getString(R.string.scma_t_saf_newfolder), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, app.ui.GeoJsonUtil.getSafUri(act, "P1"));
        assertFalse(new File(tree, "cache").exists());
    }
}
