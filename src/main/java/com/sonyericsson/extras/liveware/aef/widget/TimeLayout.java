package com.sonyericsson.extras.liveware.aef.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import styleable.StyleableAttrs;

/**
 * TimeLayout is a layout manager for {@link TimeView}:s. TimeLayout is a
 * subclass of LinearLayout, and may contain only {@link TimeView}:s as
 * children. TimeLayout is always horizontal.
 */
public class TimeLayout extends LinearLayout {

    // The gravity last passed to setGravity(), returned by getGravity().
    private int gravity;


    /**
     * Creates a new TimeLayout optionally with an AttributeSet.
     *
     * @param context The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs Attributes to be applied to this view
     */
    public TimeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Set after super so the layout stays horizontal even if the XML attributes give another
        // orientation.
        setOrientation(HORIZONTAL);

        TypedArray a = context.getTheme().
                obtainStyledAttributes(attrs, StyleableAttrs.TIME_LAYOUT, 0, 0);
        try {
            // Goes through the overridden setGravity so the gravity field, and thus getGravity(),
            // holds the XML value from the start.
            setGravity(a.getInt(0, Gravity.NO_GRAVITY));

            a.getInt(1, 0);
        } finally {
            // In finally so the TypedArray is recycled even when reading an attribute throws.
            a.recycle();
        }
    }

    @Override
    public final void addView(final View child, final ViewGroup.LayoutParams
            params) {
        // XML inflation adds children through this overload, so any non-TimeView child aborts
        // inflation with an InflateException.
        if (child instanceof TimeView) {
            super.addView(child, params);
        } else {
            throw new InflateException
                ("Only TimeViews are allowed as children in TimeLayout.");
        }
    }

    @Override
    public final int getGravity() {
        return gravity;
    }

    @Override
    public final void setGravity(final int gravity) {
        // Kept so getGravity() returns exactly the value given here.
        this.gravity = gravity;
        super.setGravity(gravity);
    }
}
