/*
 * UI-thread runnable run after an import finishes: it shows a short toast with R.string.info,
 * hides the fragment's processing indicator and scrolls the picture grid to position 1.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.view.View;
import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;

class ImportSuccessToastRunnable implements Runnable {

    final PictureListFragment fragment;

    ImportSuccessToastRunnable(PictureListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Toast.makeText(fragment.getContext(), R.string.info, Toast.LENGTH_SHORT).show();
        fragment.getProcessing().setVisibility(View.GONE);
        fragment.mRecyclerView.scrollToPosition(1);
    }
}
