/*
 * Draws a colour ring around a round knob and lets the user pick a colour. Dragging a touch that
 * did not start on the knob sets the knob to the ring colour at that angle. A press that begins
 * and ends on the knob reports the knob colour through colorListener.onIndexSelected. The view
 * size, ring geometry and knob radius come from static fields set from the display density, while
 * onTouchEvent updates pressed and insideWheel for onDraw to draw a halo around a held knob.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public final class ColorWheelView extends View {
    /**
     * These fields are static, so every instance shares them and each construction overwrites
     * them. At density 2 the half sizes are 200 px and the knob radius is 64 px.
     */
    public static int wheelHalfWidth;
    public static int wheelHalfHeight;
    public static int knobRadius;
    public final int[] wheelColors;
    public final Paint ringPaint;
    public final Paint knobPaint;
    public final MultiCallback colorListener;
    public RectF ringBounds;
    public boolean pressed;
    public boolean insideWheel;

    public ColorWheelView(Activity activity, MultiCallback colorListener, int selectedColor) {
        super(activity);
        this.colorListener = colorListener;
        // The first and last entries are the same value, so the sweep closes without a seam.
        // onTouchEvent interpolates over this same array, so the drawn ring and the picked colour
        // change together.
        this.wheelColors = new int[]{
                0xFFFF0000,
                0xFFFF00FF,
                0xFF0000FF,
                0xFF000000,
                0xFF00FFFF,
                0xFF00FF00,
                0xFFFFFF00,
                0xFF808000,
                0xFFFF8C00,
                0xFF696969,
                0xFFFFFFFF,
                0xFFFF0000
        };

        SweepGradient shader = new SweepGradient(0.0f, 0.0f, this.wheelColors, null);
        this.ringPaint = new Paint(1);
        this.ringPaint.setShader(shader);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(32.0f);

        this.knobPaint = new Paint(1);
        this.knobPaint.setColor(selectedColor);
        this.knobPaint.setStrokeWidth(5.0f);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        ColorWheelView.wheelHalfHeight = ColorWheelView.wheelHalfWidth = (int) (100.0F * density);
        ColorWheelView.knobRadius = (int) (32.0F * density);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (this.ringBounds == null) {
            // Insetting by half the 32 px stroke keeps the ring inside the view: with a half width
            // of 200 the oval radius is 184. The bounds are built once, on the first draw.
            float f1 = ColorWheelView.wheelHalfWidth - this.ringPaint.getStrokeWidth() * 0.5F;
            this.ringBounds = new RectF(-f1, -f1, f1, f1);
        }

        canvas.translate(ColorWheelView.wheelHalfWidth, ColorWheelView.wheelHalfWidth);
        canvas.drawOval(this.ringBounds, this.ringPaint);
        canvas.drawCircle(0.0F, 0.0F, ColorWheelView.knobRadius, this.knobPaint);
        // The halo temporarily switches the shared paint to stroke and changes its alpha.
        // Restoring FILL and the saved colour afterwards keeps the next knob fill solid and
        // opaque.
        if (this.pressed) {
            int paramint = this.knobPaint.getColor();
            this.knobPaint.setStyle(Paint.Style.STROKE);

            if (this.insideWheel)
                this.knobPaint.setAlpha(255);
            else
                this.knobPaint.setAlpha(128);

            canvas.drawCircle(0.0F, 0.0F, ColorWheelView.knobRadius + this.knobPaint.getStrokeWidth(), this.knobPaint);
            this.knobPaint.setStyle(Paint.Style.FILL);
            this.knobPaint.setColor(paramint);
        }
    }

    @Override
    public final void onMeasure(int paramInt1, int paramint2) {
        // The measure specs are ignored; the view is always a square twice the half width on each
        // side.
        setMeasuredDimension(2 * ColorWheelView.wheelHalfWidth, 2 * ColorWheelView.wheelHalfHeight);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        float f1 = ev.getX() - ColorWheelView.wheelHalfWidth;
        float f2 = ev.getY() - ColorWheelView.wheelHalfHeight;

        // True when the touch lies within knobRadius of the centre, that is, on the knob rather
        // than the ring.
        boolean bool = (Math.sqrt(f1 * f1 + f2 * f2) <= ColorWheelView.knobRadius);

        switch (ev.getAction()) {
            default:
                return true;
            case 0:
                this.pressed = bool;
                if (bool) {
                    this.insideWheel = true;
                    invalidate();
                }
                // falls through: a touch outside the knob picks a color at once
            case 1:
            case 2:
                // A down outside the knob, or a move with no knob press active, maps the touch
                // angle to a colour. atan2 divided by 2π gives a fraction of a turn, and negative
                // angles are wrapped into 0..1.
                if ((!this.pressed) && (ev.getAction() != 1)) {
                    f1 = (float) Math.atan2(f2, f1) / 6.283185F;
                    if (f1 < 0.0F) f1++;

                    int arrayOfInt[] = this.wheelColors;
                    int intColor;
                    if (f1 <= 0.0F) {
                        intColor = arrayOfInt[0];
                    } else if (f1 >= 1.0F) {
                        intColor = arrayOfInt[arrayOfInt.length - 1];
                    } else {
                        // With 12 entries the fraction spans 11 intervals. A fraction of 0.25
                        // gives pos 2.75, so each channel is 75% of the way from entry 2 to entry
                        // 3.
                        float pos = f1 * (arrayOfInt.length - 1);
                        int index = (int) pos;
                        float sum = pos - index;
                        int preColor = arrayOfInt[index];
                        int postColor = arrayOfInt[(index + 1)];
                        int preAlpha = Color.alpha(preColor);
                        int postAlpha = Color.alpha(postColor);
                        int intAlpha = preAlpha
                                + Math.round(sum * (postAlpha - preAlpha));

                        int preRed = Color.red(preColor);
                        int postRed = Color.red(postColor);
                        int intRed = preRed
                                + Math.round(sum * (postRed - preRed));

                        int preGreen = Color.green(preColor);
                        int postGreen = Color.green(postColor);
                        int intGreen = preGreen
                                + Math.round(sum * (postGreen - preGreen));

                        int preBlue = Color.blue(preColor);
                        int postBlue = Color.blue(postColor);
                        int intBlue = preBlue
                                + Math.round(sum * (postBlue - preBlue));

                        intColor = Color.argb(intAlpha, intRed, intGreen, intBlue);
                    }
                    this.knobPaint.setColor(intColor);
                    invalidate();
                    return true;
                }
                if (ev.getAction() == 1) {
                    if (this.pressed) {
                        // Releasing reports the colour only when the finger is still on the knob;
                        // releasing anywhere else just ends the press.
                        if (bool) {
                            int intColor = this.knobPaint.getColor();
                            this.colorListener.onIndexSelected(intColor);
                        }
                        this.pressed = false;
                        invalidate();
                    }
                } else if (this.insideWheel != bool) {
                    this.insideWheel = bool;
                    invalidate();
                }
                return true;
        }
    }
}
