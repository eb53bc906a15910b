/*
 * Holds drawing state as public fields: two Paint objects, an icon Bitmap, colors, alpha and
 * width, label switches with their keys, and flags. Other code fills and reads these fields
 * directly.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Plain holder with public mutable fields and no checks. By default it draws opaque red at line
 * width 5 with pin index 12.
 */
public final class PaintConfig {

	public Paint linePaint;
	public int latE6;
	public int lonE6;
	public int scanState;
	public String name;
	public int mostLineColor;
	public int mostFillColor;
	public Bitmap mostIcon;
	public boolean mostStylesParsed;
	public int id;
	public String labelText;
	public boolean hasPoints;
	public boolean hasLines;
	public boolean hasPolygons;
	public String lineColorHex;
	public String fillColorHex;
	public Paint fillPaint;
	public short pinIndex = 12;
	public int color = 0xFFFF0000;
	public int alpha = 255;
	public int lineWidth = 5;
	public int outlineColor = 0xFFFF0000;
	public int outlineAlpha = 128;
	public boolean dashed = false;
	public boolean rounded = false;
	public boolean showPointLabel = false;
	public String pointLabelKey = "";
	public boolean showPolygonLabel = false;
	public String polygonLabelKey = "";
	/**
	 * Starts as an empty array rather than null, so its length can be read before it is filled.
	 */
	public String options[] = new String[0];
	public boolean visible = false;
	public long updatedAt = 0L;
	public int iconScale = 10;
	public boolean showLineLabel = false;
	public String lineLabelKey = "";
	/**
	 * These three start true, while the other boolean switches start false.
	 */
	public boolean forceDefaultPin = true;
	public boolean ignoreLineStyle = true;
	public boolean ignoreFillStyle = true;
}
