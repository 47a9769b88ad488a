/*
 * Feeds a fragment pager from two parallel lists: position n shows fragments[n] with the title
 * titles[n]. The page count follows the fragment list only, so titles must be at least as long.
 */
package com.quaratia.film.fuji.camera.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of fragments with their titles; both lists are in the same order.
 */
public class PageAdapter extends FragmentStatePagerAdapter {
    /**
     * Both lists are kept by reference; later changes by the caller show only after the pager is
     * notified.
     */
    private final List<? extends absBaseManagingFragment> fragments;
    private final List<String> titles;

    public PageAdapter(FragmentManager fragmentManager, List<? extends absBaseManagingFragment> fragments, List<String> titles) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
