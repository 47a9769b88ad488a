/*
 * Import-completion callback that clears the shared import-in-progress flag in Settings, then
 * posts ImportSuccessToastRunnable to the UI thread, but only while the fragment still has a
 * gallery activity.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;

 class ImportCompleteAction implements OnBaseAction {
    final PictureListFragment fragment;
    ImportCompleteAction(PictureListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAction() {
        Settings.setImportInProcess(false);
        if (fragment.getGalleryActivity() != null) {
            this.fragment.getGalleryActivity().runOnUiThread(new ImportSuccessToastRunnable(fragment));
        }
    }
}
