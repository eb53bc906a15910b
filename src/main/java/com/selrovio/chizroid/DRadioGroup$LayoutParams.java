package com.selrovio.chizroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * <p>
 * This set of layout parameters defaults the width and the height of the children
 * to {@link #WRAP_CONTENT} when they are not specified in the XML file.
 * Otherwise, this class use the value read from the XML file.
 * </p>
 */
public class DRadioGroup$LayoutParams extends LinearLayout.LayoutParams {

    public DRadioGroup$LayoutParams() {
		super(WRAP_CONTENT, WRAP_CONTENT);
	}

    public DRadioGroup$LayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

    /**
     * Width and height each default to WRAP_CONTENT when the attribute is absent. The base
     * implementation instead throws when a dimension is missing, so children may leave either one
     * out.
     */
    @Override
    protected void setBaseAttributes(TypedArray a,
            int widthAttr, int heightAttr) {

        if (a.hasValue(widthAttr)) {
            width = a.getLayoutDimension(widthAttr, "layout_width");
        } else {
            width = WRAP_CONTENT;
        }

        if (a.hasValue(heightAttr)) {
            height = a.getLayoutDimension(heightAttr, "layout_height");
        } else {
            height = WRAP_CONTENT;
        }
    }
}
