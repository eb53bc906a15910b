package app.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Plain holder with public mutable fields and no checks. By default it draws opaque red at line
 * width 5 with text size 12.
 */
public final class PaintConfig {

	public Paint borderPaint;
	public int colorIndex;
	public int sortOrder;
	public int zoomLevel;
	public String path;
	public int iconX;
	public int iconY;
	public Bitmap thumbnail;
	public boolean thumbnailLoaded;
	public int id;
	public String uuid;
	public boolean isRouteMode;
	public boolean stopMode;
	public boolean navAlert;
	public String favLabel1;
	public String favLabel2;
	public Paint paint;
	public short textSize = 12;
	/**
	 * ARGB, so 0xFFFF0000 is opaque red. The alpha fields range from 0 to 255, and 128 is about
	 * half.
	 */
	public int color = 0xFFFF0000;
	public int alpha = 255;
	public int lineWidth = 5;
	public int outlineColor = 0xFFFF0000;
	public int outlineAlpha = 128;
	public boolean dashX2 = false;
	public boolean dashX3 = false;
	public boolean dashFill = false;
	public String dashDesc = "";
	public boolean gazoX1 = false;
	public String gazoDesc = "";
	public String gazoArray[] = new String[0];
	public boolean hukidasiVisible = false;
	public long pointCount = 0L;
	public int bit0 = 10;
	public boolean bit1 = false;
	public String pointDesc = "";
	public boolean showLine = true;
	public boolean showLabel = true;
	public boolean showIcon = true;
}
