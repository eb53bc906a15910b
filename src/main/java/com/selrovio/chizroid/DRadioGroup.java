/*
 * Keeps at most one radio button checked among buttons at any depth below this LinearLayout. Both
 * constructors install hierarchyListener as the real hierarchy listener. A caller's own listener
 * is stored in its delegate field rather than replacing it. addView passes each new child to
 * bindRadios before the base class attaches it. setChildChecked checks or unchecks a button found
 * by id anywhere in the subtree. Children get the nested LayoutParams, whose width and height
 * default to WRAP_CONTENT.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.ui.CheckChangeListener3;
import app.ui.MultiCallback;
import app.ui.RadioGroupHierarchyListener;

/**
 * A radio group whose buttons may sit anywhere below it, not only as its direct children.
 * checkedId is the id of the checked button, -1 when none is; updating is set while the previous
 * button is being unchecked.
 */
public class DRadioGroup extends LinearLayout {
    public int checkedId = -1;
    public boolean updating;
    public final CompoundButton.OnCheckedChangeListener childCheckedListener = new CheckChangeListener3(1, this);
    public final RadioGroupHierarchyListener hierarchyListener = new RadioGroupHierarchyListener(this);

    public DRadioGroup(Context context) {
        super(context);
        // The super call matters: this class's override only stores a delegate, so calling it here
        // would never install hierarchyListener itself.
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    public DRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        // hierarchyListener stays installed on the group, and a caller's listener is only kept as
        // its delegate.
        hierarchyListener.delegate = listener;
    }

    /** A button that arrives checked becomes the checked one, as in RadioGroup. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // This runs before super.addView, so bindRadios sees the child's buttons before the child
        // is attached to the group.
        new MultiCallback(17, new MultiCallback(15, this)).bindRadios(child);
        super.addView(child, index, params);
    }

    public void setChildChecked(int id, boolean checked) {
        // findViewById searches the group and all its descendants. A miss returns null and fails
        // the instanceof test, as does a view with that id that is not a RadioButton, so nothing
        // changes.
        View view = findViewById(id);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(checked);
        }
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get the nested type, so its setBaseAttributes decides their
        // width and height.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only the nested LayoutParams type passes this check.
        return p instanceof LayoutParams;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // Children added without params are sized WRAP_CONTENT in both directions.
        return new LayoutParams();
    }

    /**
     * <p>
     * This set of layout parameters defaults the width and the height of the children
     * to {@link #WRAP_CONTENT} when they are not specified in the XML file.
     * Otherwise, this class use the value read from the XML file.
     * </p>
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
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
                // getLayoutDimension gives either a pixel size or one of the MATCH_PARENT and
                // WRAP_CONTENT constants.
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
}
