/*
 * Clears one stored setting per kind: 0 the map expiry, 1 both the hillshade and Storage expiry
 * values, 2 the recache interval. Kind 5 shows a long toast from the application context and marks
 * YahooImageLoader initialized. Kinds 3 and 4 and any other value do nothing.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class ResetRunnable implements Runnable {

    public final int kind;

    public ResetRunnable(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SettingsStore.cacheExpireMap = null;
                return;
            case 1:
                SettingsStore.cacheExpireHillshade = null;
                com.selrovio.chizroid.Storage.cacheExpiryO = null;
                return;
            case 2:
                SettingsStore.recacheInterval = null;
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                Toast.makeText(MainAct.appContext, R.string.yil_yahoosslerr, Toast.LENGTH_LONG).show();
                YahooImageLoader.initialized = true;
                return;
            default:
                return;
        }
    }
}
