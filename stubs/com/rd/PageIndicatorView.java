/*
 * Draws nothing, unlike the library's view, which draws page dots.
 */
package com.rd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the page indicator library, which is not served: a view that keeps the selected
 * page and redraws.
 */
public class PageIndicatorView extends View {
    private int selection;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelection(int position) {
        selection = position;
        invalidate();
    }
}
