package androidx.appcompat.widget;

import android.app.Activity;
import android.app.Dialog;

import torvetro.TorvetroApi;

/**
 * The comment load of one Torvetro item (AutoHideCloseListener kind 17): the activity (c), the API
 * client (d) and the item id (b) for BackgroundWorker kind 5, and the progress dialog (e_3) that
 * the worker's DialogDismissTask closes.
 */
public final class x_2 {
    public final int b;
    public final Activity c;
    public final TorvetroApi d;
    public Dialog e_3;

    public x_2(Activity c, TorvetroApi d, int b) {
        this.c = c;
        this.d = d;
        this.b = b;
    }
}
