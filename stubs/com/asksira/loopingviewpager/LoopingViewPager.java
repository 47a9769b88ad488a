/*
 * Not a ViewPager, unlike the library's class.
 */
package com.asksira.loopingviewpager;

/**
 * Stand-in for the looping ViewPager library, which is not served: only the page indicator
 * listener type that the app implements.
 */
public class LoopingViewPager {

    public interface IndicatorPageChangeListener {
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }
}
