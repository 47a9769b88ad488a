/*
 * Shows a row of six text tabs. A click on a tab colours that tab with the accent colour, turns
 * the rest white, stores its selection index and then passes the click to the one listener given
 * to setListener. The inflated layout must contain every id in TAB_IDS, or findViewById in the
 * constructor returns null and setting up the clicks fails.
 */
package com.quaratia.film.fuji.camera.main.views.manual;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratia.film.fuji.camera.R;

/**
 * The editor's tab row. The selection index of a tab is its place in TAB_IDS plus one:
 * 1 overlay filters, 2 colour filters, 3 date stamp, 4 3D, 5 grain, 6 adjust.
 */
public class TabFilterCategoriesView extends LinearLayout implements View.OnClickListener {
    private static final int[] TAB_IDS = {R.id.filters, R.id.color_filters, R.id.date_stamp,
            R.id.effecr_3d, R.id.grain, R.id.adjust};
    private int selectionIndex = 1;
    private OnClickListener listener;

    public TabFilterCategoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_tab_filter_categories, this, true);
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        setSelected(selectionIndex);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    /**
     * Marks the tab of the given selection index, its text in the accent colour.
     */
    public void setSelected(int index) {
        selectionIndex = index;
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Only the tab whose position plus one equals the index gets the accent. An index of 0
            // or above 6 is still stored, but every tab turns white.
            int color = i + 1 == index ? R.color.colorAccent : R.color.white;
            ((TextView) findViewById(TAB_IDS[i])).setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }

    /**
     * The selection changes before the listener hears of the click, so it reads the new tab.
     */
    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            // A clicked view whose id matches no tab leaves the selection unchanged, but the
            // listener below still hears of the click.
            if (TAB_IDS[i] == v.getId()) {
                setSelected(i + 1);
            }
        }
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
