package app.dispatch;

import androidx.core.provider.FontsContractCompat;

/**
 * Stand-in for AndroidX core's font-request failure delivery (package-private in the library):
 * tells the callback why the font could not be had.
 */
public final class CallbackRunnable implements Runnable {
    public final FontsContractCompat.FontRequestCallback callback;
    public final int reason;

    public CallbackRunnable(FontsContractCompat.FontRequestCallback callback, int reason) {
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(reason);
    }
}
