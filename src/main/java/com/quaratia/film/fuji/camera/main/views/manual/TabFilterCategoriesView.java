package com.quaratia.film.fuji.camera.main.views.manual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quaratia.film.fuji.camera.R;

// SKELETON: issue 5 fills this in.
public class TabFilterCategoriesView extends LinearLayout {
    private int selectionIndex = 1;
    private OnClickListener listener;

    public TabFilterCategoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_tab_filter_categories, this, true);
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public void setSelected(int index) {
        selectionIndex = index;
    }
}
