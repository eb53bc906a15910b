/*
 * Immutable. The constructor order is top, left, bottom, right, unlike Rect's left, top, right,
 * bottom.
 */
package app.ui;

/**
 * A bookmark label's box in map pixels, as BookmarkLabelSearchThread builds it to find the labels
 * that overlap an earlier one.
 */
public final class LabelRect {
    public final float top;
    public final float left;
    public final float bottom;
    public final float right;

    public LabelRect(float top, float left, float bottom, float right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
