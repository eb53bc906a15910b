/*
 * Narrows the three ViewPager page callbacks to two: scroll progress goes to onProgress without
 * the pixel offset and state changes go to onSelect, while onPageSelected is still left for each
 * implementer.
 */
package pager;

import androidx.viewpager.widget.ViewPager;

/**
 * Page callbacks of a ViewPager for the alarm list: onProgress is the scroll
 * callback and onSelect the scroll state change.
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener {
    void onProgress(int position, float offset);

    void onSelect(int state);

    @Override
    default void onPageScrolled(int position, float offset, int offsetPixels) {
        // offset, from 0 up to but not including 1, is how far the view has moved on from page
        // position; offsetPixels is dropped.
        onProgress(position, offset);
    }

    @Override
    default void onPageScrollStateChanged(int state) {
        onSelect(state);
    }
}
