/*
 * Runs SdCopyKitkatAct with SDMAN_UES on and an SD root whose chizroid/track folder holds a single
 * GPX file. It checks that the screen names both the old chizroid folder and the app's
 * Android/data folder, then confirms the copy. The copy runs off the main thread, so
 * LiveTrackTest.waitFor polls until the latest dialog is neither the question nor a progress
 * dialog. The test then checks the copied file, the last progress text from
 * GpxManageJobsTest.progress() and the finish message, and finally that Cancel closes the screen.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The SD copy screen: nothing to copy without the SD card, else both folders, a confirmation and the copy. */
@RunWith(RobolectricTestRunner.class)
public class SdCopyKitkatActTest {


    @Test
    public void withTheSdCardItShowsBothFoldersAsksAndCopies() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File sd = new File(ctx.getFilesDir(), "sd1");
        new File(sd, "chizroid/track").mkdirs();
        // This one file gives the copy a total of exactly one, which is why the progress text ends
        // in (1/1).
        app.ui.BookmarkStorage.writeStringToFile(new File(sd, "chizroid/track/a.gpx"), "<gpx/>", false, false);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("SDMAN_ESP", sd.getPath()).putBoolean("SDMAN_UES", true).commit();
        SdCopyKitkatAct act = (SdCopyKitkatAct) Start.launch(Start.intentFor(".SdCopyKitkatAct", null, null));
        String text = ((TextView) act.findViewById(R.id.txtSdCopyKitkatT)).getText().toString();
        assertTrue(text.contains(sd.getPath() + "/chizroid"));
        assertTrue(text.contains(sd.getPath() + "/Android/data/com.selrovio.chizroid/files/chizroid"));
        act.findViewById(R.id.btnSdCopyKitkatOk).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.scma_copy1_dt), shadowOf(ask).getTitle());
        // OK copies the folder, counting the files in its progress, and says so
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Comparing against ask rules out the confirmation, and excluding ProgressDialog skips the
        // running state, so the wait ends only on the finish dialog.
        LiveTrackTest.waitFor(() -> ShadowDialog.getLatestDialog() != ask
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        // dataFile is the copy's target folder; the relative path track/a.gpx is kept under it.
        assertTrue(new File(act.dataFile, "track/a.gpx").exists());
        assertEquals(act.getString(R.string.fu_copystart) + "(1/1)", GpxManageJobsTest.progress());
        assertEquals(act.getString(R.string.fu_copyfinish), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        act.findViewById(R.id.btnSdCopyKitkatCancel).performClick();
        assertTrue(act.isFinishing());
    }
}
