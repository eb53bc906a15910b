package app.dispatch;

import android.graphics.Typeface;

/**
 * Stand-in for the result of an AndroidX core downloadable-font request (package-private in the
 * library): status 0 with the typeface, or a FontRequestCallback failure reason.
 */
public final class FetchResult {
    public final int status;
    public final Typeface value;

    public FetchResult(int status, Typeface value) {
        this.status = status;
        this.value = value;
    }
}
