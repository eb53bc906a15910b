/*
 * Shows one image file on a SurfaceView that can be panned by dragging and zoomed by pinch or by
 * zoom buttons, all drawn by hand onto the surface canvas. surfaceCreated takes the hosting
 * ImageViewAct and its image path. surfaceChanged then decodes a bitmap sized to the view and
 * resets zoom and position. Every later change ends in drawFrame. Zoom is an integer in tenths (10
 * is 1.0x), kept in range by applyZoom. offsetX/offsetY hold the bitmap pixel drawn at the view
 * center, so pan and zoom share one position.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.ZoomControls;

import app.ui.CommonGraphics;
import app.ui.GeoJsonUtil;
import app.ui.GestureHandler;
import app.ui.ImageZoomRunnable;
import app.ui.Pair;
import app.ui.TrackStore;
import app.ui.ViewClickHandler;

public class ImageViewView extends SurfaceView implements SurfaceHolder.Callback {

    /** Pair<Width><Height> */
    private Pair baseSize;
    /** Pair<Width><Height> */
    public Pair<Integer, Integer> imageSize;
    /** x10 */
    public int zoomLevel;
    /** x10 */
    public int savedZoomLevel;
    /**
     * Pinch state; onTouchEvent feeds it events, and drawFrame reads its active flag and scale.
     */
    private GestureHandler zcon;

    public String imagePath;
    public ImageViewAct activity;
    private SurfaceHolder surfaceHolder;

    /** center of image */
    public int offsetX, offsetY;
    /**
     * Half the view size; zero until surfaceChanged runs, which drawFrame takes as its cue to skip
     * drawing.
     */
    private int centerX, centerY;
    /**
     * Last finger or pinch-midpoint position; each move draws the difference from it and then
     * replaces it.
     */
    private int lastTouchX, lastTouchY;
    private int viewWidth, viewHeight;
    private boolean isTouching;

    private long lastDrawTime;
    /**
     * Time of the last draw that posted screenStableRunnable; drawFrame posts again only once more
     * than 100 ms have passed since then.
     */
    private long lastDraw2Time;

    public Bitmap bitmap;

    public long lastZoomTime, unusedTime;

    public Handler handler;

    /**
     * Posted by drawFrame 1500 ms after a draw; earlier posts are not removed, so a long drag
     * queues about one run per 100 ms.
     */
    Runnable screenStableRunnable = new ImageZoomRunnable(this, 3);

    /**
     * 1.25x, truncated: 10 becomes 12, then 15, then 18, before applyZoom clamps it.
     */
    public final void zoomIn() {
        //ズームの倍率。とりあえず1.25倍。
        int newlv = (int)( zoomLevel * 1.25f );
        applyZoom(newlv);
    }

    /**
     * 0.75x, truncated: 20 becomes 15, and 10 becomes 7, before applyZoom checks the lower bound.
     */
    public final void zoomOut() {
        //ズームの倍率。とりあえず0.75倍。
        int newlv = (int)( zoomLevel * 0.75f );
        applyZoom(newlv);
    }

    private void applyZoom(int newlv) {

        float zf = newlv / 10f;
        int newW = (int)( (Integer) imageSize.first * zf );
        int newH = (int)( (Integer) imageSize.second * zf );
        debugLog("newWH=" + newW + "," + newH);

        // A level that would make the image smaller than its first decoded size in either
        // direction is replaced by the level at which it just fits. surfaceChanged sets imageSize
        // and baseSize equal, so zooming out from 10 to 7 gives z = 1 and brings the level back to
        // 10.
        if ( newW < (Integer) baseSize.first || newH < (Integer) baseSize.second ) {
            float z = Math.min( (Integer)baseSize.first / (float)(Integer)imageSize.first,
                    (Integer)baseSize.second / (float)(Integer)imageSize.second );
            newlv = (int)( z * 10 );
            debugLog("force:" + newlv);
        }
        else if (newlv > 1000) {
            newlv = 1000;              //x100
        }
        zoomLevel = newlv;

        debugLog("ZD:" + zoomLevel);
        lastZoomTime = System.currentTimeMillis();
        drawFrame(0, 0);
    }

    /**
     * Redraws the whole frame after shifting the stored position by moveX/moveY screen pixels. It
     * is synchronized, so two callers never hold the canvas at once.
     */
    private synchronized void drawFrame(int moveX, int moveY) {

        if (viewHeight == 0 || viewWidth == 0 || centerX == 0 || centerY == 0) {
            return;
        }
        lastDrawTime = System.currentTimeMillis();

        if (moveX != 0 || moveY != 0) {
            lastZoomTime = System.currentTimeMillis();
        }

        // lockCanvas gives null while the surface is not ready; nothing is drawn then, and the
        // offset is not moved.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.save();

        if (lastDrawTime > lastDraw2Time + 100) {
            //0.1秒以上経過してたらやる
            lastDraw2Time = lastDrawTime;
            handler.postDelayed(screenStableRunnable, 1500);
        }

        // During a pinch the frame is scaled live around the view center; the zoom level itself
        // changes only when the pinch ends.
        if (zcon.isActive()) {
            canvas.scale(zcon.getScale(), zcon.getScale(), centerX, centerY);
        }

        canvas.drawColor(Color.BLACK);
        int cw = centerX, ch = centerY;
        float zf = zoomLevel / 10f;
        boolean isScaled = false;
        // At any level but 10, the canvas is scaled by level/10 and the center and move distances
        // are divided by it, so the offsets stay in bitmap pixels. At level 20, a 100-pixel drag
        // moves the offset by 50.
        if (zoomLevel != 10) {
            isScaled = true;
            canvas.save();
            canvas.scale(zf, zf);
            cw = (int)( cw / zf );
            ch = (int)( ch / zf );
            moveX = (int)( moveX / zf );
            moveY = (int)( moveY / zf );
        }
        offsetX += moveX;
        offsetY += moveY;
        // Places bitmap pixel (offsetX, offsetY) on the view center. With center 540 and level 20,
        // cw is 270, so offset 500 draws at -230. The scale maps that to -460, which puts bitmap x
        // 500 at screen x 540.
        canvas.drawBitmap(bitmap, cw - offsetX, ch - offsetY, null);
        debugLog("X:" + (cw - offsetX) + ":" + offsetX);

        if (isScaled) {
            canvas.restore();
        }
        canvas.restore();

        // An unlock of a canvas no longer locked is rethrown only in debuggable builds.
        try {
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
        catch(IllegalArgumentException e) { //IllegalArgumentException: unlockCanvasAndPost in a state that wasn't locked
            if (ImageViewAct.debuggable) {
                throw e;
            }
        }
    }

    public ImageViewView(Context context, AttributeSet aSet) {

        super(context, aSet);
        debugLog("new ImageViewView");

        handler = new Handler();
        zcon = TrackStore.createGestureHandler(context);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        surfaceHolder.setFixedSize(getWidth(), getHeight());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        debugLog("surfaceChanged");
        viewWidth = getWidth();
        viewHeight = getHeight();
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;

        final int xMargin = 20;
        final int yMargin = 100;
        // Decodes to fit the view less 20 pixels across and 100 down; this bitmap's size is what
        // level 10 shows.
        bitmap = CommonGraphics.decodeScaledBitmap(viewWidth - xMargin, viewHeight - yMargin, imagePath, true);
        zoomLevel = 10;
        imageSize = new Pair(bitmap.getWidth(), bitmap.getHeight());
        debugLog("csize:" + imageSize.first + "," + imageSize.second);

        baseSize = new Pair(imageSize.first, imageSize.second);
        savedZoomLevel = zoomLevel;
        offsetX = (Integer) imageSize.first / 2;
        offsetY = (Integer) imageSize.second / 2;

        ImageViewAct act = activity;
        String t = imagePath;

        // inJustDecodeBounds fills outWidth/outHeight with the file's full size without decoding
        // pixels, giving the real dimensions for the title.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(t, opt);

        int os = GeoJsonUtil.readExifOrientation(t);
        // EXIF orientations 6 and 8 are quarter turns, so the stored width is the shown height.
        boolean isR = os == 6 || os == 8;  //６と８の時は幅と高さを入れ替えて表示
        sourceSize = isR ? new Pair<>(opt.outHeight, opt.outWidth) : new Pair<>(opt.outWidth, opt.outHeight);
        String sz = isR ? (opt.outHeight + "x" + opt.outWidth) : (opt.outWidth + "x" + opt.outHeight);
        act.setTitle("Image:" + sz);

        // Drawn only after imageSize, baseSize and the offsets are set, since drawFrame reads them
        // all.
        this.drawFrame(0, 0);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // The zoom buttons are rebound on every size change, each to an ImageZoomRunnable on this
        // view.
        ImageZoomRunnable inUp = new ImageZoomRunnable(this, 0);
        ((ZoomControls) act.findViewById(R.id.zoomImageView)).setOnZoomInClickListener(new ViewClickHandler(7, inUp));

        ImageZoomRunnable outUp = new ImageZoomRunnable(this, 1);
        ((ZoomControls) act.findViewById(R.id.zoomImageView)).setOnZoomOutClickListener(new ViewClickHandler(8, outUp));

        handler.post(new ImageZoomRunnable(this, 2));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        debugLog("surfaceCreated");
        activity = (ImageViewAct) getContext();
        imagePath = (activity).imagePath;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        debugLog("surfaceDestroyed");
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        activity = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (activity == null) {
            return true;
        }

        int action = event.getAction();
        int curX = (int) event.getX();
        int curY = (int) event.getY();

        if (action == MotionEvent.ACTION_DOWN) {

            lastTouchX = curX;
            lastTouchY = curY;
            isTouching = true;
            return true;
        }
        else if (action == MotionEvent.ACTION_UP) {

            debugLog("ACTION_UP");
            isTouching = false;
            if (zcon.isScaleDone()) {
                zcon.endScale();
                return true;
            }
        }
        else if (isTouching && action == MotionEvent.ACTION_MOVE) {

            // Once a pinch is done but not yet closed by the last finger up, moves are ignored so
            // the remaining finger does not pan.
            if (!zcon.isActive() && zcon.isScaleDone()) {
                return true;
            }

            int moveX, moveY;

            if (zcon.isActive()) {  //ピンチ中の時はGestureTrackerに処理させる
                Pair xy = zcon.getMidpoint(event);
                moveX = zcon.getFocusX() -  (Integer)xy.first;
                moveY = zcon.getFocusY() -  (Integer)xy.second;
                zcon.setFocusPoint(xy);
                lastTouchX = (Integer)xy.first;
                lastTouchY = (Integer)xy.second;
                zcon.onScale(event);
            }
            else {  //シングルタッチFLICKの時
                // Previous minus current: dragging right by 30 gives moveX -30, which lowers
                // offsetX and moves the image with the finger.
                moveX = lastTouchX - curX;
                moveY = lastTouchY - curY;
                lastTouchX = curX;
                lastTouchY = curY;
            }

            drawFrame(moveX, moveY);
            return true;
        }
        else if (zcon.isPointerDown(action)) {

    debugLog("ACTION_POINTER_DOWN");
            if (zcon.countPointers(event) >= 2) {
                if (zcon.beginScale(event)) {
                    debugLog("pinch start");
                    return true;
                }
            }
        }
        else if (zcon.isPointerUp(action)) {

        debugLog("ACTION_POINTER_UP");
            debugLog("pinch finish");
            zcon.endGesture();
            lastTouchX = curX;
            lastTouchY = curY;
            // The pinch's final scale is folded into the level: level 20 with scale 1.5 gives 30,
            // then applyZoom clamps it.
            float sc = zcon.getScale();    //この時の比率
            debugLog("Zoom change by pinch:" + sc);
            applyZoom((int)( zoomLevel * sc ));
        }
        return true;
    }

    public static void debugLog(String s) {
        if (ImageViewAct.debuggable) {
            Log.d("**gpxps ImageViewView", s);
        }
    }

    /** The file's own size, turned when its EXIF orientation is 6; a sharper bitmap is decoded up to it. */
    public Pair<Integer, Integer> sourceSize;
    /** Held while a sharper bitmap is decoded, so one decode runs at a time. */
    public final Object invalidateTask = new Object();
    public TextView subjectView;

    /**
     * Entry points for other classes to set a level, pan by screen pixels or redraw in place, each
     * through the same clamping and drawing as touch input.
     */
    public final void setZoom(int newlv) {
        applyZoom(newlv);
    }

    public final void moveImageBy(int moveX, int moveY) {
        drawFrame(moveX, moveY);
    }

    public final void redraw() {
        drawFrame(0, 0);
    }

}
