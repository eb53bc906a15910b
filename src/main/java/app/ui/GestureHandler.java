package app.ui;

import android.view.MotionEvent;

public interface GestureHandler {
    void setViewSize(Pair size);

    boolean isKeyEnabled(int keyCode);

    boolean isZoomed();

    void scrollBy(float dx, float dy);

    void reset();

    float getScale();

    Pair toPoint(MotionEvent event);

    boolean hasFlag(int flag);

    void onTouchDown(MotionEvent event);

    void clearSelection();

    int getMode();

    boolean isActive();

    boolean onTouchMove(MotionEvent event);

    boolean onTouchUp(MotionEvent event);

    void onLongPress(MotionEvent event);

    void refresh();

    boolean isDragging();

    boolean isEnabled();

    void release();

    int getIndex();

    double getLatitude();

    double getLongitude();

    void onHover(MotionEvent event);

    int getCount();

    int findIndex(MotionEvent event);

    void onFling(MotionEvent event);

    boolean isReady();
}
