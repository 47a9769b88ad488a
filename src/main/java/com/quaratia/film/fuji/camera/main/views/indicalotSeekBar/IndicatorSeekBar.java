/*
 * A custom slider that stores a float progress clamped to min..max and draws a track, a filled
 * segment, a round thumb and the rounded value above the thumb. Every change, whether from a
 * setter or a touch, goes through changeProgress, which clamps the value, notifies the listener
 * and redraws. Touch events map the finger's x position linearly onto min..max along a track inset
 * 8dp from each padded side. onDraw uses the same mapping through positionOf, so the thumb is
 * drawn where the finger is.
 */
package com.quaratia.film.fuji.camera.main.views.indicalotSeekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quaratia.film.fuji.camera.R;

/**
 * A horizontal slider between min and max with the value shown above its thumb. In middle type
 * the filled part of the track runs from the centre to the thumb, for values that can be signed.
 */
public class IndicatorSeekBar extends View {
    private float min = 0;
    private float max = 100;
    private boolean middleType;
    /**
     * Kept as a float for smooth dragging; getProgress rounds it, so 2.5 reads as 3 and -2.5 as
     * -2.
     */
    private float progress;
    private OnSeekBarChangeListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(ContextCompat.getColor(context, R.color.gray));
        trackPaint.setStrokeWidth(2 * density);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        fillPaint.setStrokeWidth(3 * density);
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMin(float min) {
        this.min = min;
        // Re-clamps the current value into the new range, which also notifies the listener with
        // fromUser false.
        setProgress(progress);
    }

    public void setMax(float max) {
        this.max = max;
        setProgress(progress);
    }

    public void setMiddleType(Boolean middleType) {
        this.middleType = middleType;
        invalidate();
    }

    /**
     * Kept within min..max; the listener hears of it as not coming from the user.
     */
    public void setProgress(float progress) {
        changeProgress(progress, false);
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public void setOnSeekChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void changeProgress(float value, boolean fromUser) {
        int oldRounded = getProgress();
        progress = Math.max(min, Math.min(max, value));
        if (listener != null) {
            // Fires on every call while a listener is set, even when the clamped value is
            // unchanged. onSectionChanged fires only for touches that move the rounded value, e.g.
            // a drag from 4.4 to 4.6 turns 4 into 5.
            listener.onProgressChanged(this, getProgress(), progress, fromUser);
            if (fromUser && oldRounded != getProgress()) {
                listener.onSectionChanged(this, getProgress(), String.valueOf(getProgress()), true);
            }
        }
        invalidate();
    }

    private float trackStart() {
        // The 8dp inset leaves room for the 6dp thumb radius at both ends of the track.
        return getPaddingLeft() + 8 * density;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - 8 * density;
    }

    private float positionOf(float value) {
        // With max equal to min the fraction is 0, which avoids dividing by zero and puts the
        // thumb at the track start.
        float fraction = max > min ? (value - min) / (max - min) : 0;
        return trackStart() + fraction * (trackEnd() - trackStart());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 2 / 3f;
        float thumb = positionOf(progress);
        // In middle type the fill starts at the midpoint of the range, e.g. 0 for -100..100, and
        // runs to the thumb on either side.
        float from = middleType ? positionOf((min + max) / 2) : trackStart();
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        canvas.drawLine(from, y, thumb, y, fillPaint);
        canvas.drawCircle(thumb, y, 6 * density, fillPaint);
        canvas.drawText(String.valueOf(getProgress()), thumb, y - 9 * density, textPaint);
    }

    /**
     * Down and move put the thumb under the finger; the listener hears the start and the end of
     * the touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float length = trackEnd() - trackStart();
        // The fraction may fall below 0 or above 1 when the finger is beyond the track ends;
        // changeProgress clamps the result. A zero-length track, before layout, yields min.
        float fraction = length > 0 ? (event.getX() - trackStart()) / length : 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over a horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    // Reported before the jump to the finger, so the listener receives the value
                    // from before the touch.
                    listener.onStartTrackingTouch(this, getProgress());
                }
                changeProgress(min + fraction * (max - min), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                changeProgress(min + fraction * (max - min), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(IndicatorSeekBar indicatorSeekBar, int progress, float progressFloat, boolean fromUserTouch);

        void onSectionChanged(IndicatorSeekBar indicatorSeekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch);

        void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar, int thumbPosOnTick);

        void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar);
    }
}
