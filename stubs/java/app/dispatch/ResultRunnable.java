package app.dispatch;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

/**
 * Stand-in for AndroidX core's font-request delivery runnables (kind-coded, package-private in the
 * library). Kind 0 hands the fetched typeface to the callback.
 */
public final class ResultRunnable implements Runnable {
    public final FontsContractCompat.FontRequestCallback callback;
    public final int kind;
    public final Typeface value;

    public ResultRunnable(FontsContractCompat.FontRequestCallback callback, int kind, Typeface value) {
        this.callback = callback;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 0) {
            callback.onTypefaceRetrieved(value);
        }
    }
}
