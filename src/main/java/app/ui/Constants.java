/*
 * Defines UNSET, a shared int constant set to zero.
 */
package app.ui;

import android.graphics.Point;

public abstract class Constants {

    public static final int UNSET;

    static {
        UNSET = 0;
        new Point(0, 0);
    }
}
