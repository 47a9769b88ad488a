/*
 * Deletes the pictures in the fragment's selectedItems. For each one it records the URL, removes
 * the file through PictureDetailsFragment.removeFileFromOS and deletes the Realm object. It then
 * clears the URL list and the selection, refreshes the grid and leaves selection mode. The trash
 * button runs it through activity.realm.update.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;

import java.util.List;

class RemoveSelectedPicturesAction implements OnBaseAction {
    final PictureListFragment fragment;
    final List urls;

    RemoveSelectedPicturesAction(PictureListFragment fragment, List list) {
        this.fragment = fragment;
        this.urls = list;
    }

    @Override
    public void onAction() {

        for (Picture p : fragment.selectedItems){
            urls.add(p.getUrl());

            PictureDetailsFragment.removeFileFromOS(p.getUrl());
            p.deleteFromRealm();
        }

        urls.clear();

        fragment.selectedItems.clear();
        fragment.mRecyclerView.getAdapter().notifyDataSetChanged();
        fragment.cancelSelectionMode();
    }
}
