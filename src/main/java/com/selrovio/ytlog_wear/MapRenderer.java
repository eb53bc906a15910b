/*
 * The owner passes MapData and MapCallbacks through init, sets the size and centre, supplies a
 * SurfaceHolder and calls startRendering. From then on, render redraws the whole surface after
 * each change of centre, scale, drag or map file. translate does the drawing itself and also works
 * on a canvas the owner sets, such as a watch face's. stopRendering, onSurfaceDestroyed and
 * release stop further redraws.
 */
package com.selrovio.ytlog_wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Draws the map image the phone rendered, centred on the screen and moved by the user's drag, with
 * the position mark (an arrow once a heading is known), onto the watch face's canvas or the map
 * screen's surface.
 */
public final class MapRenderer {
    private final Context context;
    public SurfaceHolder surfaceHolder;
    public Canvas canvas;
    public float zoomRatio = 1.0f;
    public long lastGpsTime;

    private MapData state;
    private MapCallbacks mapLoader;
    private Bitmap bitmap;
    private String options = "";
    private int mapMode, mapLevel, width, height;
    private float centerX, centerY, gpsX, gpsY;
    private float offsetX, offsetY;
    private boolean rendering;
    /**
     * Counts every redraw attempt while rendering, including ones where the surface gave no
     * canvas.
     */
    private int displayRequests;
    private float lastTouchX, lastTouchY;
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The heading arrow around its point, pointing up; made on its first draw. */
    private final Path arrow = new Path();

    public MapRenderer(Context context) {
        this.context = context;
        markPaint.setColor(Color.RED);
    }

    public void init(MapData state, MapCallbacks mapLoader) {
        this.state = state;
        this.mapLoader = mapLoader;
    }

    /**
     * Another entry point to init; it behaves the same.
     */
    public void setMapData(MapData state, MapCallbacks mapLoader) {
        init(state, mapLoader);
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setMap(Context ctx, int mapMode, int mapLevel, int width, int height) {
        this.mapMode = mapMode;
        this.mapLevel = mapLevel;
        setSize(width, height);
    }

    public void setPosition(Context ctx, float x, float y) {
        centerX = x;
        centerY = y;
        // A new centre drops any drag offset, so the map is shown centred again.
        setOffset(0, 0);
    }

    public void setGps(float x, float y, boolean moveCenter) {
        gpsX = x;
        gpsY = y;
        // With moveCenter false, only the GPS fields change and nothing is redrawn.
        if (moveCenter) setPosition(context, x, y);
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void onSurfaceSizeChanged(int w, int h) {
        setSize(w, h);
        render();
    }

    public void setCenter(WMapAct2 act, float x, float y) {
        setPosition(act, x, y);
        render();
    }

    public void startImageLoader(WMapAct2 act, int w, int h, float x, float y) {
        setSize(w, h);
        setCenter(act, x, y);
    }

    public void setMapFile(String mapFile) {
        Bitmap b = MapCallbacks.decode(mapFile);
        // A file that fails to decode keeps the previous bitmap, and render still runs.
        if (b != null) bitmap = b;
        render();
    }

    public String getMapInfo(Context ctx, int x, int y) {
        // Coordinates are truncated to 1e-6 degrees: centre 1.5, 2.5 with mode 1, level 15 and
        // point (10, 20) gives "1,15,1500000,2500000,10,20".
        return mapMode + "," + mapLevel + "," + (int) (centerX * 1e6) + "," + (int) (centerY * 1e6) + "," + x + "," + y;
    }

    public void setScale(float scale) {
        zoomRatio = scale;
        render();
    }

    public void moveBy(float dx, float dy, boolean isDrag) {
        offsetX += dx;
        offsetY += dy;
        // Without a drag, the offset only accumulates and shows at the next redraw.
        if (isDrag) render();
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** Draws on canvas, moved by (dx, dy) besides the user's offset. */
    public void translate(int dx, int dy) {
        // The image held by MapCallbacks wins over the one from setMapFile whenever it has one.
        Bitmap b = mapLoader != null && mapLoader.bitmap != null ? mapLoader.bitmap : bitmap;
        // A size of 0 falls back to the canvas size. The canvas must already be set, either by
        // render or by the owner before calling.
        int w = width > 0 ? width : canvas.getWidth();
        int h = height > 0 ? height : canvas.getHeight();
        canvas.save();
        // Scaling happens around the screen centre plus offset. save and restore keep it from
        // reaching the mark drawn afterwards, so the mark keeps its size at any zoom.
        canvas.translate(w / 2f + offsetX + dx, h / 2f + offsetY + dy);
        canvas.scale(zoomRatio, zoomRatio);
        if (b != null) canvas.drawBitmap(b, -b.getWidth() / 2f, -b.getHeight() / 2f, null);
        canvas.restore();
        // The mark sits where the image centre is drawn. When a MapData is present, the mark is
        // shown only while gpsValid.
        if (state == null || state.gpsValid) {
            float x = w / 2f + offsetX + dx, y = h / 2f + offsetY + dy;
            if (state == null || state.goingAngle == null) {
                canvas.drawCircle(x, y, 6 * MapData.density, markPaint);
                return;
            }
            // a heading (degrees clockwise from north, up) makes the mark an arrow along it
            if (arrow.isEmpty()) {
                // The path takes the density at its first draw and is reused after that. Its tip
                // is 12 dp above the point and its base 6 dp below, 14 dp wide.
                float d = MapData.density;
                arrow.moveTo(0, -12 * d);
                arrow.lineTo(7 * d, 6 * d);
                arrow.lineTo(-7 * d, 6 * d);
                arrow.close();
            }
            canvas.save();
            canvas.translate(x, y);
            // With goingAngle 90 the tip points right; with 180 it points down.
            canvas.rotate(state.goingAngle);
            canvas.drawPath(arrow, markPaint);
            canvas.restore();
        }
    }

    private void render() {
        if (!rendering || surfaceHolder == null) return;
        displayRequests++;
        Canvas c = surfaceHolder.lockCanvas();
        // With no canvas, for example while the surface is not ready, this frame is skipped.
        if (c == null) return;
        canvas = c;
        c.drawColor(Color.BLACK);
        translate(0, 0);
        surfaceHolder.unlockCanvasAndPost(c);
    }

    public void startRendering() {
        rendering = true;
        render();
    }

    public void stopRendering() {
        rendering = false;
    }

    public int getDisplayRequestCount() {
        return displayRequests;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves key events to the caller's own handling.
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every event updates the last position, so the first MOVE measures from the DOWN point
        // and the map follows the finger.
        if (event.getAction() == MotionEvent.ACTION_MOVE) moveBy(event.getX() - lastTouchX, event.getY() - lastTouchY, true);
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
    }

    public void onSurfaceDestroyed() {
        stopRendering();
        // With the holder cleared, render does nothing until a new holder is set and
        // startRendering is called.
        surfaceHolder = null;
    }

    public void recycle() {
        bitmap = null;
    }

    public void release() {
        stopRendering();
        recycle();
        // Also unregisters the MapCallbacks receiver, so no further map updates arrive.
        if (mapLoader != null) mapLoader.stop();
    }
}
