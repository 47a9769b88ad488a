package com.quaratia.film.fuji.camera.main.views.indicalotSeekBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: issue 5 fills this in.
public class IndicatorSeekBar extends View {
    private float min = 0;
    private float max = 100;
    private boolean middleType;
    private float progress;
    private OnSeekBarChangeListener listener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setMiddleType(Boolean middleType) {
        this.middleType = middleType;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public void setOnSeekChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(IndicatorSeekBar indicatorSeekBar, int progress, float progressFloat, boolean fromUserTouch);

        void onSectionChanged(IndicatorSeekBar indicatorSeekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch);

        void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar, int thumbPosOnTick);

        void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar);
    }
}
