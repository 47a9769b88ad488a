package com.quaratia.film.fuji.camera.main.adapters.manual;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.quaratia.film.fuji.camera.utils.OnSelectAction;

import java.util.List;

// SKELETON: issue 5 fills this in.
public class ExpandableFilterAdapter extends RecyclerView.Adapter<ExpandableFilterAdapter.ViewHolder> {
    private final List<ParentObject> categories;
    private int selected;

    public ExpandableFilterAdapter(Context context, List<ParentObject> categories, OnSelectAction<String> onSelectAction,
                                   IFilterPreview filterPreview) {
        this.categories = categories;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }
}
