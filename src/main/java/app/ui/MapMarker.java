/*
 * Holds a map marker's points as integer micro-degrees (degrees times 1,000,000), its label and
 * label position, its icon and its drawing state. create builds a one-point marker from a
 * bookmark, decoding its pin bitmap once into a map shared by the caller. setPoints replaces the
 * point arrays, and computeLabelPosition places the label at the polygon's centroid or, failing
 * that, at its first point.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import app.ui.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public final class MapMarker {
    public int[] lons;
    public int[] altitudes;
    public float labelHalfWidth;
    public int labelLon;
    public int labelLat;
    public float labelHalfHeight;
    public int id;
    public int radiusPixels;
    public HashMap cache;
    public Bitmap icon;
    public float radiusMeters;
    public Paint strokePaint;
    public Boolean thinnedOut;
    public int[] lats;
    public SunTimes bounds;
    public String iconKey;
    public int iconWidth;
    public SunTimes simplifiedBounds;
    public int iconHeight;
    public String label;
    public boolean underline;
    public int anchorX;
    public int anchorY;
    public Paint fillPaint;

    /**
     * The pin index is shortC, or altitudeCode when shortC is -1. Each index is decoded once into
     * targetMap as RGB_565, a format without alpha.
     */
    public static MapMarker create(Context context, float scale, HashMap targetMap, BookmarkEntry bookmarkEntry) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        MapMarker mapMarker = new MapMarker();
        // Casting truncates toward zero, so a longitude of 139.5 becomes 139500000.
        mapMarker.lons = new int[]{(int) (bookmarkEntry.lon * 1000000.0d)};
        mapMarker.lats = new int[]{(int) (bookmarkEntry.lat * 1000000.0d)};
        mapMarker.altitudes = new int[1];
        mapMarker.label = bookmarkEntry.label;
        short i = bookmarkEntry.shortC;
        if (i == -1) {
            i = bookmarkEntry.altitudeCode;
        }
        if (!(targetMap.get(i) != null)) {
            targetMap.put(i, BitmapFactory.decodeResource(context.getResources(), CommonGraphics.pinDrawableIds[i], options));
        }
        Bitmap bitmap = (Bitmap) targetMap.get(i);
        // Icon size is divided by scale; for example, a 96-pixel bitmap at scale 2.0 gives 48.
        mapMarker.iconWidth = (int) (bitmap.getWidth() / scale);
        mapMarker.iconHeight = (int) (bitmap.getHeight() / scale);
        // Anchor offsets are stored as pairs, x at 2i and y at 2i+1.
        mapMarker.anchorX = CommonGraphics.pinAnchorBytes[i * 2];
        mapMarker.anchorY = CommonGraphics.pinAnchorBytes[(i * 2) + 1];
        // iconKey is built from the pin's drawable name between a fixed prefix and a .png suffix.
        mapMarker.iconKey = DialogUtil.concat(new StringBuilder("https://app.example/pins/images/"), CommonGraphics.pinDrawableNames[i], ".png");
        mapMarker.icon = bitmap;
        return mapMarker;
    }

    public final void computeLabelPosition() {
        // lons must be at least as long as lats, and the fallback below needs at least one point.
        double[] dArr = new double[this.lats.length];
        double[] dArr2 = new double[this.lats.length];
        for (int i = 0; i < this.lats.length; i++) {
            dArr[i] = (double) this.lons[i];
            dArr2[i] = (double) this.lats[i];
        }
        double[] dArr3 = new double[2];
        if (GeoUtil.polygonCentroid(dArr, dArr2, dArr3)) {
            this.labelLon = (int) dArr3[0];
            this.labelLat = (int) dArr3[1];
            return;
        }
        // Used when polygonCentroid reports no centroid.
        this.labelLon = this.lons[0];
        this.labelLat = this.lats[0];
    }

    /**
     * altitudes is reset to zeros, sized by the X list. Both lists are expected to have the same
     * length.
     */
    public final void setPoints(ArrayList pointsX, ArrayList pointsY) {
        int[] intArrayX = GeoUtil.toIntArray(pointsX);
        int[] intArrayY = GeoUtil.toIntArray(pointsY);
        this.lons = intArrayX;
        this.lats = intArrayY;
        this.altitudes = new int[intArrayX.length];
    }
}
