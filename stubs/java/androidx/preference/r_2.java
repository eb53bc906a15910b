package androidx.preference;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the hierarchy sync of AndroidX preference's group adapter under its shrunk name
 * (private in the library): h rebuilds the adapter's list and runs on g, the main thread.
 */
public final class r_2 {
    public final Handler g = new Handler(Looper.getMainLooper());
    public final Runnable h;

    public r_2(Runnable sync) {
        this.h = sync;
    }
}
