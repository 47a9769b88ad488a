/*
 * Deletes every picture in the fragment's current results. For each one it adds the URL to the
 * given list, removes the file through PictureDetailsFragment.removeFileFromOS and deletes the
 * Realm object. It then empties the URL list and the results and refreshes the grid adapter.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;

import java.util.List;

class RemoveAllPicturesAction implements OnBaseAction {
    final PictureListFragment fragment;
    final List urls;

    RemoveAllPicturesAction(PictureListFragment fragment, List list) {
        this.fragment = fragment;
        urls = list;
    }

    @Override
    public void onAction() {
        for (Picture p : fragment.getItems()){
            urls.add(p.getUrl());

            PictureDetailsFragment.removeFileFromOS(p.getUrl());
            p.deleteFromRealm();
        }

        urls.clear();

        fragment.getItems().clear();
        fragment.mRecyclerView.getAdapter().notifyDataSetChanged();


    }
}
