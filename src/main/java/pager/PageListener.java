/*
 * Narrows the three ViewPager page callbacks to two: scroll progress goes to onValueChanged
 * without the pixel offset and state changes go to onCancel, while onPageSelected is still left
 * for each implementer.
 */
package pager;

import androidx.viewpager.widget.ViewPager;

/**
 * Page callbacks of a ViewPager for the track list: onValueChanged is the
 * scroll callback and onCancel the scroll state change.
 */
public interface PageListener extends ViewPager.OnPageChangeListener {
    void onValueChanged(int position, float offset);

    void onCancel(int state);

    @Override
    default void onPageScrolled(int position, float offset, int offsetPixels) {
        // Only the fractional offset is passed on; offsetPixels is dropped.
        onValueChanged(position, offset);
    }

    @Override
    default void onPageScrollStateChanged(int state) {
        onCancel(state);
    }
}
