/*
 * Shows a long toast with the reward text, using the context of the fragment held by the given
 * listener; Fragment.getContext returns null once the fragment is detached.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;

class RewardToastRunnable implements Runnable {
    private final RewardAdListener listener;

    RewardToastRunnable(RewardAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(listener.fragment.getContext(), R.string.reward_text, Toast.LENGTH_LONG).show();
    }
}
