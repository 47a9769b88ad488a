/*
 * Forwards page changes from a looping view pager to a page indicator, so the selected dot follows
 * the page; progress during a swipe is ignored.
 */
package com.quaratia.film.fuji.camera.main;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.rd.PageIndicatorView;

final class IndicatorPageListener implements LoopingViewPager.IndicatorPageChangeListener {
    final PageIndicatorView indicatorView;

    IndicatorPageListener(PageIndicatorView indicatorView) {
        this.indicatorView = indicatorView;
    }

    @Override
    public void onIndicatorProgress(int selectingPosition, float progress) {

    }

    @Override
    public void onIndicatorPageChange(int newIndicatorPosition) {
        this.indicatorView.setSelection(newIndicatorPosition);
    }
}
