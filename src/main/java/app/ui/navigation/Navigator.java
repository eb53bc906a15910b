/*
 * Launches an external QR scanner through its SCAN intent action, and the calling activity
 * receives the text in onActivityResult under the given request code. When no scanner is
 * installed, the failure is caught and shown as a long toast instead of a crash.
 */
package app.ui.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.selrovio.chizroid.R;

/**
 * Starts a QR code scanner app for a result: the scanned text comes back in the SCAN_RESULT extra
 * (read by BookmarkFactory.handleResult, MainAct request 23, and handleFilterResult, BookmarkAct
 * request 110). Without a scanner app the user is told so.
 */
public final class Navigator {

    public static void open(Activity act, int requestCode) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            act.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, R.string.bm_t_qr_noscanner, Toast.LENGTH_LONG).show();
        }
    }
}
