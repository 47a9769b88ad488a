/*
 * Shows each picture from the stored picture list as a swipeable page of PictureDetailsFragment,
 * titled by its id. setup() loads the list before TabFragment asks for titles and fragments, so
 * both lists line up index by index. The pager then opens at the picture whose id came in the
 * arguments. The processed flag in the arguments decides whether each page displays the filtered
 * or the unfiltered URL.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.main.absBaseManagingFragment;
import com.quaratia.film.fuji.camera.models.Picture;

import java.util.ArrayList;
import java.util.List;

public class PictureSliderFragment extends TabFragment {

    private static final String KEY_PICTURE_ID = "KEY_PICTURE_ID";
    private static final String KEY_FILM_ID = "KEY_FILM_ID";
    private static final String KEY_FILM_URL = "KEY_FILM_URL";

    public static final String KEY_PROCESSED_STATE = "KEY_PROCESSED_STATE";

    private List<Picture> pictures;
    private List<PictureDetailsFragment> fragments;

    @Override
    protected List<String> getTitles() {
        List<String> titles = new ArrayList<>();
        for (Picture picture: pictures){
            titles.add("Picture " + picture.getId());
        }
        return titles;
    }

    @Override
    protected List<PictureDetailsFragment> getFragments() {
        // The list is rebuilt on each call, replacing any earlier one.
        fragments = new ArrayList<>();
        for (Picture picture : pictures){
            // The first argument is the URL to display: getUrl() when processed, getUrlNoFilter()
            // otherwise. Both URLs are passed as well, so the page holds each of them.
            fragments.add(PictureDetailsFragment.newInstance(isProcessedState() ? picture.getUrl() : picture.getUrlNoFilter(),picture.getId(),picture.getUrl(),picture.getUrlNoFilter(),picture.getCreationDate(),picture.getThumbnailUrl(),picture.getPhotoDate()));
        }
        return fragments;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void setup() {
        pictures = Settings.getRealm().getPictureList();
    }

    /**
     * The id and flag travel in the arguments bundle, which Android keeps when the fragment is
     * recreated.
     */
    public static absBaseManagingFragment newInstance(Long pictureId, Boolean processed) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_PICTURE_ID, pictureId);
        bundle.putBoolean(KEY_PROCESSED_STATE,processed);
        PictureSliderFragment fragment = new PictureSliderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public Boolean isProcessedState(){
        return getArguments()!=null ? getArguments().getBoolean(KEY_PROCESSED_STATE) : null;
    }

    public Long getPictureId(){
        return getArguments()!=null ? getArguments().getLong(KEY_PICTURE_ID) : null;
    }

    @Override
    protected void selectDefaultPage(ViewPager viewPager) {
        viewPager.setCurrentItem(getCurrentPictureIndex());
    }

    /**
     * Linear search by id, where Long.equals compares values. For ids [5, 9, 12], a requested 9
     * gives index 1 and a requested 7 matches nothing and falls back to 0.
     */
    private int getCurrentPictureIndex() {
        Long pictureId = getPictureId();
        for (int i=0; i<pictures.size();i++){
            if (pictures.get(i).getId().equals(pictureId)) return i;
        }
        return 0;
    }

}
