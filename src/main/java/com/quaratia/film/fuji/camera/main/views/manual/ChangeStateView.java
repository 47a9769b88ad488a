/*
 * A two-choice panel for the date stamp's orientation, inflated from a layout with bottom, side,
 * cancel and done buttons. The caller sets the initial highlight with init, and every button click
 * then goes to the general click listener. Only the bottom and side buttons also update the
 * highlight and report the choice to the change listener first.
 */
package com.quaratia.film.fuji.camera.main.views.manual;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;

/**
 * Chooses between a horizontal (bottom, 0 degrees) and a vertical (side, 90 degrees) date stamp,
 * with cancel and done. The change listener hears true for horizontal, false for vertical.
 */
public class ChangeStateView extends LinearLayout implements View.OnClickListener {
    private OnClickListener listener;
    private OnReturnAction<Boolean> changeListener;
    private final Button mBottom;
    private final Button mSide;

    public ChangeStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_change_state, this, true);
        mBottom = (Button) findViewById(R.id.bottom);
        mSide = (Button) findViewById(R.id.side);
        mBottom.setOnClickListener(this);
        mSide.setOnClickListener(this);
        findViewById(R.id.cancel_change).setOnClickListener(this);
        findViewById(R.id.done_change).setOnClickListener(this);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setOnChangeListener(OnReturnAction<Boolean> changeListener) {
        this.changeListener = changeListener;
    }

    public void init(int rotation) {
        // Only 0 counts as horizontal; any other rotation highlights the side button.
        markHorizontal(rotation == 0);
    }

    private void markHorizontal(boolean horizontal) {
        // The chosen button is tinted with the accent colour and the other one white.
        mBottom.setTextColor(ContextCompat.getColor(getContext(), horizontal ? R.color.colorAccent : R.color.white));
        mSide.setTextColor(ContextCompat.getColor(getContext(), horizontal ? R.color.white : R.color.colorAccent));
    }

    /**
     * The choice is reported before the click, so the listener renders with the new rotation.
     */
    @Override
    public void onClick(View v) {
        // Cancel and done skip this branch, so they reach the click listener without changing the
        // highlight or reporting a choice.
        if (v == mBottom || v == mSide) {
            markHorizontal(v == mBottom);
            if (changeListener != null) {
                changeListener.onAction(v == mBottom);
            }
        }
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
