package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import app.ui.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A marker or shape whose points are stored as ints in millionths of a degree.
 */
public final class MapMarker {
    public int[] lons;
    public int[] secs;
    public float x;
    public int centerX;
    public int centerY;
    public float y;
    public int type;
    public int color;
    public HashMap cache;
    public Bitmap bitmap;
    public float zoom;
    public Paint paint;
    public Boolean enabled;
    public int[] lats;
    public SunTimes target;
    public String url;
    public int width;
    public SunTimes pivot;
    public int height;
    public String name;
    public boolean visible;
    public int offsetX;
    public int offsetY;
    public Paint shadowPaint;

    public static MapMarker create(Context context, float scale, HashMap targetMap, BookmarkEntry bookmarkEntry) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        MapMarker mapMarker = new MapMarker();
        // The first array receives longitude and the second latitude, truncated toward zero: 35.5
        // becomes 35500000.
        mapMarker.lats = new int[]{(int) (bookmarkEntry.lon * 1000000.0d)};
        mapMarker.lons = new int[]{(int) (bookmarkEntry.lat * 1000000.0d)};
        mapMarker.secs = new int[1];
        mapMarker.name = bookmarkEntry.label;
        short i = bookmarkEntry.shortC;
        // A shortC of -1 falls back to altitudeCode as the pin index.
        if (i == -1) {
            i = bookmarkEntry.altitudeCode;
        }
        // targetMap caches decoded pins by index, so each is decoded once per map. RGB_565 uses 2
        // bytes per pixel and has no alpha.
        if (!(targetMap.get(i) != null)) {
            targetMap.put(i, BitmapFactory.decodeResource(context.getResources(), CommonGraphics.pinDrawableIds[i], options));
        }
        Bitmap bitmap = (Bitmap) targetMap.get(i);
        // Size in scaled units: a 48 px pin at scale 2 gives 24.
        mapMarker.width = (int) (bitmap.getWidth() / scale);
        mapMarker.height = (int) (bitmap.getHeight() / scale);
        // pinAnchorBytes holds two entries per pin: x at 2i and y at 2i + 1.
        mapMarker.offsetX = CommonGraphics.pinAnchorBytes[i * 2];
        mapMarker.offsetY = CommonGraphics.pinAnchorBytes[(i * 2) + 1];
        mapMarker.url = DialogUtil.concat(new StringBuilder("https://app.example/pins/images/"), CommonGraphics.pinDrawableNames[i], ".png");
        mapMarker.bitmap = bitmap;
        return mapMarker;
    }

    /**
     * Uses the polygon centroid when GeoUtil finds one, else the first point. At least one point
     * is required.
     */
    public final void computeCenter() {
        double[] dArr = new double[this.lats.length];
        double[] dArr2 = new double[this.lats.length];
        for (int i = 0; i < this.lats.length; i++) {
            dArr[i] = (double) this.lats[i];
            dArr2[i] = (double) this.lons[i];
        }
        double[] dArr3 = new double[2];
        if (GeoUtil.polygonCentroid(dArr, dArr2, dArr3)) {
            this.centerX = (int) dArr3[0];
            this.centerY = (int) dArr3[1];
            return;
        }
        this.centerX = this.lats[0];
        this.centerY = this.lons[0];
    }

    /**
     * secs is reset to zeros, sized by the X list. Both lists are expected to have the same
     * length.
     */
    public final void setPoints(ArrayList pointsX, ArrayList pointsY) {
        int[] intArrayX = GeoUtil.toIntArray(pointsX);
        int[] intArrayY = GeoUtil.toIntArray(pointsY);
        this.lats = intArrayX;
        this.lons = intArrayY;
        this.secs = new int[intArrayX.length];
    }
}
