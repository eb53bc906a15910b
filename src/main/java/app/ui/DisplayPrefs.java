/*
 * Plain static fields with no logic; values live in memory only and start at false and 0 until
 * written.
 */
package app.ui;

import android.graphics.Rect;

/**
 * The altitude chart's display settings, written by the display settings screen
 * (DispSettingConfirmListener) and read by TrackChart: whether grid lines show, and the altitude
 * (m) and distance (km) ranges, 0 for automatic.
 */
public final class DisplayPrefs {
    public static boolean showGridLines;
    public static int chartAltRange;
    public static int chartKmRange;
    public static final Rect tmpRect = new Rect();
}
