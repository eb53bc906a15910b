/*
 * Declares one call that builds a Bitmap from four int indexes, a Date and a float.
 */
package app.ui;

import android.graphics.Bitmap;

import java.util.Date;

public interface BitmapRenderer2 {

    public Bitmap renderBitmap(final int tileIndex, final int resIndex, final int viewType, final int orientIndex, final Date extra, final float label);
}
