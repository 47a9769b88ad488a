/*
 * Runnable that shows a long toast with R.string.s1 in the fragment's context. Like the other
 * toast runnables, post it to the UI thread.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;

class ShowS1ToastRunnable implements Runnable {

    final PictureListFragment fragment;

    ShowS1ToastRunnable(PictureListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Toast.makeText(fragment.getContext(), R.string.s1, Toast.LENGTH_LONG).show();
    }
}
