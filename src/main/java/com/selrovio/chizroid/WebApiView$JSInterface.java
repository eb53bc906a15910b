/*
 * Bridge exposed to the page's JavaScript as "vw". Its finish method takes the route string, saves
 * it to a cache file and returns that file's path to the activity before closing it.
 */
package com.selrovio.chizroid;

import app.ui.BookmarkStorage;
import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.io.File;

public final class WebApiView$JSInterface {

    final WebApiView view;

    public WebApiView$JSInterface(final WebApiView view) {
        this.view = view;
    }

    @JavascriptInterface
    public final void finish(final String res) {
        WebApiView.log("res=" + res);

        // The result counts as canceled when the dialog is gone or hidden, as after onStop. The
        // route is still saved, but the result code is RESULT_CANCELED.
        final boolean isCanceled;
        if (view.progressDialog == null) {
            isCanceled = true;
        } else {
            if (view.progressDialog.isShowing()) {
                isCanceled = false;
            } else {
                isCanceled = true;
            }
        }


        if (view.activity != null && !view.activity.isFinishing()) {
            if (!isCanceled) {
                view.progressDialog.dismiss();
                view.progressDialog = null;
            }

            // 結果はファイルに書き出してそのパスを返す
            final Intent ii = new Intent(view.activity, MainAct.class);
            final File resFile = new File(view.activity.getCacheDir(), "webapiview");
            BookmarkStorage.writeStringToFile(resFile, res, false, false);

            ii.putExtra("rp", resFile.getAbsolutePath());

            view.activity.setResult(isCanceled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, ii);

            view.activity.close();
            // Clearing the reference makes any later finish call do nothing.
            view.activity = null;
        }
    }
}
