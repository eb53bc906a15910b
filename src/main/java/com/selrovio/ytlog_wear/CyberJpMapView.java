/*
 * SurfaceView that hands nearly all its work to one MapRenderer: map data, file, scale, offset,
 * centering, image loading, starting and stopping rendering, and key and touch input are all
 * passed on unchanged. As the SurfaceHolder callback, it gives the renderer the holder when a
 * surface is created. It also reports size changes and then takes input focus, and tells the
 * renderer when the surface goes away. As a MapCallbacks listener, its reset puts the offset back
 * to zero.
 */
package com.selrovio.ytlog_wear;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CyberJpMapView extends SurfaceView implements
        SurfaceHolder.Callback, MapCallbacks.Listener {

    private static void log(String s) {
        if (WMapAct2.logEnabled) Log.d("**ytwear CyberJpMapView", s);
    }

    public MapRenderer renderer;

    public CyberJpMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        log("new CyberjpMapView");
        // サーフェースホルダにコールバックを登録
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // サイズを現在のビューサイズに固定
        surfaceHolder.setFixedSize(getWidth(), getHeight());

        // Created with the view and kept for its life, across surfaces.
        renderer = new MapRenderer(context);
    }

    public String getMapInfo(Context ctx, int x, int y) {
        return renderer.getMapInfo(ctx, x, y);
    }

    public void setScale(float scale) {
        renderer.setScale(scale);
    }

    public void moveBy(float dx, float dy, boolean isDrag) {
        renderer.moveBy(dx, dy, isDrag);
    }

    public void setSize(int w, int h) {
        renderer.setSize(w, h);
    }

    public void setCenter(WMapAct2 act, float x, float y) {
        renderer.setCenter(act, x, y);
    }

    public void loadImages(WMapAct2 act, int w, int h) {
        log("startImageLoader");
        // The start center comes from the activity's initialCenterX and initialCenterY fields, so
        // those must be set before this call.
        renderer.startImageLoader(act, w, h, act.initialCenterX, act.initialCenterY);
    }

    public void setMapData(MapData data, MapCallbacks rec) {
        renderer.setMapData(data, rec);
    }

    public void setMapFile(String mapFile) {
        renderer.setMapFile(mapFile);
    }

    public void recycle() {
        renderer.recycle();
    }

    public void setOffset(int x, int y) {
        renderer.setOffset(x, y);
    }

    @Override
    public void onReset() {
        setOffset(0, 0);
    }

    public void startRendering() {
        renderer.startRendering();
    }

    public void stopRendering() {
        renderer.stopRendering();
    }

    public int getDisplayRequestCount() {
        // A null renderer counts as zero requests.
        return renderer == null ? 0 : renderer.getDisplayRequestCount();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return renderer.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return renderer.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class sees the event first, but only the renderer's return value decides
        // whether it is consumed.
        super.onTouchEvent(event);
        return renderer.onTouchEvent(event);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // 変更時
        log("surfaceChanged");

        renderer.onSurfaceSizeChanged(width, height);

        // Focus is taken again after every size change, so key events keep reaching onKeyDown and
        // onKeyUp here, also in touch mode.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // 作成時
        log("surfaceCreated");

        // The renderer draws through this holder, stored straight into its public field.
        renderer.surfaceHolder = surfaceholder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // 解放時
        log("surfaceDestroyed");

        // The renderer stays, without a surface, for the next surfaceCreated.
        renderer.onSurfaceDestroyed();
    }

}
