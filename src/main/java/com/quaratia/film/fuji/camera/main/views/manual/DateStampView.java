/*
 * A vertical panel inflated from a layout, with a radio group of stamp styles and three action
 * buttons. Each radio child gets this view as its click listener, so a click is turned into its
 * index in the group and sent to the change state listener. Clicks on any other view go unchanged
 * to the general click listener. init sets the checked choice silently, before or after the
 * listeners are set.
 */
package com.quaratia.film.fuji.camera.main.views.manual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;

/**
 * The date stamp choices, 0 none and 1 to 3 the stamp styles, reported by index to the change
 * state listener; the rotate, settings and scale buttons go to the click listener.
 */
public class DateStampView extends LinearLayout implements View.OnClickListener {
    private OnClickListener listener;
    private OnReturnAction<Integer> changeStateListener;
    private final RadioGroup mStampTypes;

    public DateStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_date_stamp, this, true);
        mStampTypes = (RadioGroup) findViewById(R.id.stamp_types);
        for (int i = 0; i < mStampTypes.getChildCount(); i++) {
            // Indices follow the order of the radio buttons in the layout, so reordering them
            // changes the numbers that are reported.
            mStampTypes.getChildAt(i).setOnClickListener(this);
        }
        findViewById(R.id.rotate).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.scale).setOnClickListener(this);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void addChangeStateListener(OnReturnAction<Integer> changeStateListener) {
        this.changeStateListener = changeStateListener;
    }

    /**
     * Checks "none" when noneSelected, else the stamp of the index; an index with no stamp
     * (-1: none chosen yet) leaves every choice unchecked. Nothing is reported.
     */
    public void init(boolean noneSelected, Integer dateStampIndex) {
        // When noneSelected is true, dateStampIndex is ignored and index 0 is checked.
        int index = noneSelected ? 0 : dateStampIndex;
        if (index >= 0 && index < mStampTypes.getChildCount()) {
            mStampTypes.check(mStampTypes.getChildAt(index).getId());
        } else {
            mStampTypes.clearCheck();
        }
    }

    @Override
    public void onClick(View v) {
        // Views outside the radio group give -1 and go to the click listener.
        int index = mStampTypes.indexOfChild(v);
        if (index >= 0) {
            if (changeStateListener != null) {
                changeStateListener.onAction(index);
            }
        } else if (listener != null) {
            listener.onClick(v);
        }
    }
}
