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
        SdCardManageAct.chizroidPath = SdCardManageAct.bookmarkPath = SdCardManageAct.cachePath = null;
        SdCardManageAct.mediaPath = SdCardManageAct.trackPath = null;
    }

    private static SdCardManageAct openWithSdAt(String sdRoot) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("SDMAN_ESP", sdRoot).commit();
        return (SdCardManageAct) Start.launch(Start.intentFor(".SdCardManageAct", null, null));
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdCardSwitchMovesTheCacheAndInternalSwitchBringsItBack() throws Exception {
        File sdRoot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdcard1");
        sdRoot.mkdirs();
        SdCardManageAct act = openWithSdAt(sdRoot.getAbsolutePath());
        String internalCache = SdCardManageAct.getSdCachePath(act);
        assertTrue(act.sdPathPreference.isChecked());

        act.cachePreference.performClick();
        confirm();
        String sdCache = sdRoot.getAbsolutePath() + "/Android/data/com.selrovio.chizroid/files/chizroid/cache";
        assertEquals(sdCache, SdCardManageAct.getSdCachePath(act));
        assertTrue(SdCardManageAct.isSdPathEnabled(act));
        assertFalse(act.sdPathPreference.isChecked());

        act.sdPathPreference.performClick();
        assertFalse(SdCardManageAct.isSdPathEnabled(act));
        assertFalse(act.cachePreference.isChecked());
        assertEquals(internalCache, SdCardManageAct.getSdCachePath(act));
    }

    @Test
    public void primaryStorageIsRefusedAsSdCard() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SdCardManageAct act = openWithSdAt(SdCardManageAct.getPrimaryStoragePath(ctx));
        act.cachePreference.performClick();
        confirm();
        assertFalse(SdCardManageAct.isSdPathEnabled(act));
        assertFalse(act.cachePreference.isChecked());
        assertTrue(act.sdPathPreference.isChecked());
    }
}
