/*
 * Caches whether the device runs API level 21, or 26, or later.
 */
package app.ui;

import android.os.Build;

public abstract class SdkVersion {
    public static final boolean isLollipop = Build.VERSION.SDK_INT >= 21;
    public static final boolean isOreo = Build.VERSION.SDK_INT >= 26;
}
