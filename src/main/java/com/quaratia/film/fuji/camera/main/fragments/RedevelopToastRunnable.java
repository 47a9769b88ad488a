/*
 * Shows a short toast with the redevelopment-time text on the given context, so it must run on a
 * thread with a looper, such as the UI thread.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.content.Context;
import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;

class RedevelopToastRunnable implements Runnable {
    private final Context context;

    RedevelopToastRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Toast.makeText(context, R.string.redevelopment_time, Toast.LENGTH_SHORT).show();
    }
}
