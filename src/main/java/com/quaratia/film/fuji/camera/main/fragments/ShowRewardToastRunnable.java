/*
 * Runnable that shows a long toast with R.string.reward_text in the fragment's context. Toasts
 * need a Looper thread, so post it to the UI thread.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;

class ShowRewardToastRunnable implements Runnable {
    final PictureListFragment fragment;

    ShowRewardToastRunnable(PictureListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Toast.makeText(fragment.getContext(), R.string.reward_text, Toast.LENGTH_LONG).show();
    }
}
