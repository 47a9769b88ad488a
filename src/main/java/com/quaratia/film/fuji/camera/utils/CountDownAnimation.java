/*
 * Runs the countdown with a Handler on the main looper. start shows the first count at once and
 * posts a tick each second. Each tick lowers the count and shows it, and when the count reaches 0
 * the tick calls the listener instead.
 */
package com.quaratia.film.fuji.camera.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Counts down in whole seconds on a TextView ("00:03", "00:02", "00:01") and tells the listener
 * when the count reaches zero.
 */
public class CountDownAnimation {

    public interface CountDownListener {
        void onCountDownEnd(CountDownAnimation animation);
    }

    private final TextView textView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int startCount;
    private int currentCount;
    private CountDownListener listener;

    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            currentCount--;
            if (currentCount > 0) {
                show(currentCount);
                handler.postDelayed(this, 1000);
            } else if (listener != null) {
                listener.onCountDownEnd(CountDownAnimation.this);
            }
        }
    };

    public CountDownAnimation(TextView textView, int startCount) {
        this.textView = textView;
        this.startCount = startCount;
    }

    public void start() {
        // Removing a pending tick first means a restart runs one countdown, not two interleaved
        // ones.
        handler.removeCallbacks(countDown);
        currentCount = startCount;
        show(currentCount);
        handler.postDelayed(countDown, 1000);
    }

    /**
     * Stops pending ticks without calling the listener. The text keeps its last value.
     */
    public void cancel() {
        handler.removeCallbacks(countDown);
    }

    /**
     * Takes effect at the next start, not on a countdown already running.
     */
    public void setStartCount(int startCount) {
        this.startCount = startCount;
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    private void show(int count) {
        // Only the seconds are padded: 7 shows "00:07", and 75 shows "00:75" with no carry into
        // minutes.
        textView.setText("00:" + (count < 10 ? "0" + count : count));
    }
}
