/*
 * Base for fragments that show a list of child fragments in a ViewPager. onCreateView inflates the
 * layout, calls setup() so a subclass can load its data, builds a PageAdapter from getFragments()
 * and getTitles(), and lets selectDefaultPage pick the start page. On recreation the saved pager
 * position is applied later, in onActivityCreated, so it overrides that default page.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.PageAdapter;
import com.quaratia.film.fuji.camera.main.absBaseManagingFragment;

import java.util.List;

public abstract class TabFragment extends absBaseManagingFragment {

    private static final String KEY_VIEW_PAGER_CURRENT_POSITION = "PagerCurrentPosition";

    protected View mainView;

    protected abstract List<? extends absBaseManagingFragment> getFragments();

    protected abstract List<String> getTitles();

    private ViewPager mPager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_tab, container, false);
        // This must run before getFragments() and getTitles() below, because subclasses fill the
        // data those methods read here.
        setup();


        mPager = (ViewPager) mainView.findViewById(R.id.pager);
        // Keeps one page on each side of the current page alive.
        mPager.setOffscreenPageLimit(1);
        TabLayout tabLayout = (TabLayout) mainView.findViewById(R.id.pager_tab);

        mPager.setAdapter(new PageAdapter(getChildFragmentManager(),getFragments(),getTitles()));

        selectDefaultPage(mPager);

        return mainView;

    }

    /**
     * This is a no-op by default, which leaves the pager on page 0.
     */
    protected void selectDefaultPage(ViewPager viewPager) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current position of ViewPager
        outState.putInt(KEY_VIEW_PAGER_CURRENT_POSITION, mPager.getCurrentItem());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs only when the fragment is recreated from saved state. onActivityCreated runs after
        // onCreateView, so the stored index replaces whatever selectDefaultPage chose.
        if (savedInstanceState != null) {
            int mPagerCurrentPosition = savedInstanceState.getInt(KEY_VIEW_PAGER_CURRENT_POSITION);
            mPager.setCurrentItem(mPagerCurrentPosition);
        }
    }

    protected void setup(){
    }
}
