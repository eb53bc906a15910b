/*
 * Tracks the state of a multi-touch map gesture and turns it into a scale, a rotation and a
 * vertical two-finger pan. A pinch compares the current pointer span with the span saved when the
 * gesture started; a single finger measured from a saved down point can also scale by vertical
 * motion or, after a sideways move, rotate. Shared flags keep zoom and rotation apart: a decisive
 * scale sets gestureIgnored, which blocks rotation, and rotating pins getScale at 1, unless
 * clearSelection has set pinchFinished. getLatitude, getIndex and getLongitude report the results
 * as a zoom-level delta, degrees and a pixel offset.
 */
package app.ui;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.selrovio.chizroid.MainAct;

public final class TwoFingerGestureState implements GestureHandler {
    public static final double LOG_2 = Math.log(2);
    public final Context context;
    public float startAngle;
    public float currentAngle;
    public float startSpan = 0.0f;
    public int focusX;
    public int focusY;
    public boolean started;
    public boolean ended;
    public boolean rotating;
    public boolean gestureIgnored;
    public boolean twoFingerPanning;
    public double prevCenterX;
    public double prevCenterY;
    /**
     * Vertical midpoint movement from the latest event only; reset at each onTouchDown.
     */
    public double panDelta;
    public float scale = 1.0f;
    /**
     * Scale bounds set by scrollBy; 0 means no bound on that side.
     */
    public float minScale;
    public float maxScale;
    /**
     * True in the one-finger rotation mode entered from onTouchUp.
     */
    public boolean snapActive;
    public boolean pinchFinished;
    public boolean scaling;
    /**
     * Down point saved by onHover; both must be set for onTouchUp's one-finger mode.
     */
    public Integer downY;
    public Integer downX;

    public TwoFingerGestureState(Context context) {
        this.context = context;
    }

    public static float getPointerAngle(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            return (float) Math.atan2(
                    event.getY(0) - event.getY(1),
                    event.getX(0) - event.getX(1));
        }
        return 0.0f;
    }

    public static float getPointerSpan(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(dy * dy + dx * dx);
        }
        return 0.0f;
    }

    @Override
    public final void setViewSize(Pair size) {
        focusX = (Integer) size.first;
        focusY = (Integer) size.second;
    }

    @Override
    public final boolean isKeyEnabled(int keyCode) {
        // Matches the masked action ACTION_POINTER_DOWN (5).
        return (keyCode & 0xff) == 5;
    }

    @Override
    public final boolean isZoomed() {
        return scaling;
    }

    @Override
    public final void scrollBy(float min, float max) {
        minScale = min;
        maxScale = max;
    }

    @Override
    public final void reset() {
        minScale = 0.0f;
        maxScale = 0.0f;
        scale = 1.0f;
        startSpan = 0.0f;
    }

    @Override
    public final float getScale() {
        // While rotating, zoom is held at 1 unless pinchFinished.
        if (!pinchFinished && rotating) {
            return 1.0f;
        }
        float result = scale;
        float min = minScale;
        if (min != 0.0f && result < min) {
            result = min;
        }
        float max = maxScale;
        if (max != 0.0f && result > max) {
            result = max;
        }
        return result;
    }

    @Override
    public final Pair toPoint(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            return new Pair(
                    (int) ((event.getX(0) + event.getX(1)) * 0.5f),
                    (int) ((event.getY(0) + event.getY(1)) * 0.5f));
        }
        return new Pair((int) event.getX(0), (int) event.getY(0));
    }

    @Override
    public final boolean hasFlag(int action) {
        // Matches the masked action ACTION_POINTER_UP (6).
        return (action & 0xff) == 6;
    }

    @Override
    public final void onTouchDown(MotionEvent event) {
        // 0.17453292 rad is 10 degrees
        if (rotating || gestureIgnored || Math.abs(getPointerAngle(event) - currentAngle) > 0.17453292f) {
            twoFingerPanning = false;
            return;
        }
        panDelta = 0.0;
        if (event.getPointerCount() > 1) {
            double centerX = (event.getX(0) + event.getX(1)) / 2.0f;
            double centerY = (event.getY(0) + event.getY(1)) / 2.0f;
            // The midpoint must stay within 30 px sideways and move over 1 px vertically; the
            // first such event only arms panning, later ones set panDelta, e.g. a midpoint moving
            // from y 300 to y 320 gives 20.
            if (Math.abs(centerX - prevCenterX) < 30.0 && Math.abs(centerY - prevCenterY) > 1.0) {
                if (!twoFingerPanning) {
                    twoFingerPanning = true;
                } else {
                    panDelta = centerY - prevCenterY;
                }
            }
            prevCenterX = centerX;
            prevCenterY = centerY;
            return;
        }
        // One pointer left ends the pan.
        twoFingerPanning = false;
    }

    @Override
    public final void clearSelection() {
        pinchFinished = true;
    }

    @Override
    public final int getMode() {
        return focusX;
    }

    @Override
    public final boolean isActive() {
        return started;
    }

    @Override
    public final boolean onTouchMove(MotionEvent event) {
        startAngle = getPointerAngle(event);
        rotating = false;
        gestureIgnored = false;
        startSpan = getPointerSpan(event);
        // Spans of 50 px or less do not start a gesture, and startSpan keeps that value for
        // onFling.
        if (startSpan > 50.0f) {
            if (event.getPointerCount() > 1) {
                focusX = (int) ((event.getX(0) + event.getX(1)) * 0.5f);
                focusY = (int) ((event.getY(0) + event.getY(1)) * 0.5f);
            } else {
                focusX = (int) event.getX(0);
                focusY = (int) event.getY(0);
            }
            started = true;
            return true;
        }
        return false;
    }

    @Override
    public final int findIndex(MotionEvent event) {
        return event.getPointerCount();
    }

    @Override
    public final boolean onTouchUp(MotionEvent event) {
        if (downY != null && downX != null) {
            // PK_SRFA is parsed once, default 0.03, and cached in SettingsStore.cachedSrfa for
            // later events.
            Float srfaCached = SettingsStore.cachedSrfa;
            double srfa = srfaCached != null ? srfaCached.floatValue()
                    : (SettingsStore.cachedSrfa = Float.valueOf(
                            PreferenceManager.getDefaultSharedPreferences(context).getString("PK_SRFA", "0.03"))
                    ).floatValue();
            // Horizontal movement from the saved down point in density-independent units.
            double dx = (event.getX(0) - downX.intValue()) / MainAct.densityScale;
            // A sideways move over 50 units while a near-1 scale is in progress and no decisive
            // zoom has happened switches to rotation: scale resets to 1 and downX is re-anchored
            // so rotation starts from here.
            if (!snapActive && Math.abs(dx) > 50.0 && scaling && srfa > 0.0 && !gestureIgnored && scale < 1.1 && scale > 0.9) {
                setScale(1.0f);
                scaling = false;
                snapActive = true;
                downX = (int) event.getX(0);
                return true;
            }
            if (snapActive) {
                // Rotation in radians is dx times srfa, e.g. 100 units at 0.03 gives 3 radians
                // from startAngle.
                currentAngle = startAngle - (float) (dx * srfa);
                return true;
            }
            currentAngle = startAngle;
            if (!scaling) {
                rotating = false;
                gestureIgnored = false;
                scaling = true;
            }
            // Scale is the squared ratio of current to down Y, e.g. moving from 400 to 600 gives
            // 2.25, which setScale marks as decisive.
            setScale((float) Math.pow(event.getY(0) / downY.intValue(), 2.0));
            return true;
        }
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        currentAngle = getPointerAngle(event);
        if (pinchFinished) {
            // After clearSelection, rotation may start even when a decisive zoom set
            // gestureIgnored.
            if (!rotating && Math.abs(currentAngle - startAngle) > 0.17453292f) {
                rotating = true;
            }
        } else if (!rotating && !gestureIgnored && Math.abs(currentAngle - startAngle) > 0.17453292f) {
            rotating = true;
        }
    }

    @Override
    public final void refresh() {
        // With neither one-finger mode active the gesture ends and ended is raised until release
        // clears it; otherwise only those modes are cleared.
        if (!snapActive && !scaling) {
            started = false;
            ended = true;
        } else {
            snapActive = false;
            scaling = false;
        }
    }

    @Override
    public final boolean isDragging() {
        return ended;
    }

    @Override
    public final boolean isEnabled() {
        return snapActive;
    }

    @Override
    public final void release() {
        ended = false;
    }

    @Override
    public final int getIndex() {
        if (!pinchFinished && gestureIgnored) {
            return 0;
        }
        // Converts radians to whole degrees, truncated toward zero: 0.5 rad gives 28.
        return (int) ((startAngle - currentAngle) * 57.29578f);
    }

    @Override
    public final void onFling(MotionEvent event) {
        // A 200 px start span now at 300 px gives 1.5.
        setScale(getPointerSpan(event) / startSpan);
    }

    @Override
    public final boolean isReady() {
        return started || scaling || snapActive;
    }

    @Override
    public final void onHover(MotionEvent event) {
        if (event == null) {
            downY = null;
            downX = null;
        } else {
            downY = (int) event.getY();
            downX = (int) event.getX();
        }
    }

    @Override
    public final int getCount() {
        return focusY;
    }

    public final void setScale(float newScale) {
        scale = newScale;
        // The threshold uses the unclamped value; leaving 0.7 to 1.3 locks out rotation until the
        // next onTouchMove.
        if (newScale >= 1.3 || newScale <= 0.7) {
            gestureIgnored = true;
        }
        float min = minScale;
        if (min != 0.0f && scale < min) {
            scale = min;
        }
        float max = maxScale;
        if (max != 0.0f && scale > max) {
            scale = max;
        }
    }

    // zoom level change as log2 of the scale
    @Override
    public final double getLatitude() {
        // Scales between 0.9 and 1.1 give 0, so small pinches do not zoom; 2 gives 1 and 0.5 gives
        // -1.
        float s = getScale();
        if (s > 1.1) {
            return Math.log(s) / LOG_2;
        }
        return s < 0.9 ? -Math.log(1.0f / s) / LOG_2 : 0.0;
    }

    @Override
    public final double getLongitude() {
        // Zero unless a vertical two-finger pan is in progress.
        return twoFingerPanning ? panDelta : 0.0;
    }
}
