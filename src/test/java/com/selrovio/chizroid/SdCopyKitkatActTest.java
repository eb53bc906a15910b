package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The SD copy screen: nothing to copy without the SD card, else both folders and a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class SdCopyKitkatActTest {


    @Test
    public void withTheSdCardItShowsBothFoldersAndAsks() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("SDMAN_ESP", "/storage/sd1").putBoolean("SDMAN_UES", true).commit();
        SdCopyKitkatAct act = (SdCopyKitkatAct) Start.launch(Start.intentFor(".SdCopyKitkatAct", null, null));
        String text = ((TextView) act.findViewById(R.id.txtSdCopyKitkatT)).getText().toString();
        assertTrue(text.contains("/storage/sd1/chizroid"));
        assertTrue(text.contains("/storage/sd1/Android/data/com.selrovio.chizroid/files/chizroid"));
        act.findViewById(R.id.btnSdCopyKitkatOk).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.scma_copy1_dt), shadowOf(ask).getTitle());
        act.findViewById(R.id.btnSdCopyKitkatCancel).performClick();
        assertTrue(act.isFinishing());
    }
}
