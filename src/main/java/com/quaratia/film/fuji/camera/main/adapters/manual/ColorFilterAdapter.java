package com.quaratia.film.fuji.camera.main.adapters.manual;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.quaratia.film.fuji.camera.models.manual.ColorFilter;
import com.quaratia.film.fuji.camera.utils.OnSelectAction;

import java.util.List;

// SKELETON: issue 5 fills this in.
public class ColorFilterAdapter extends RecyclerView.Adapter<ColorFilterAdapter.ViewHolder> {
    private final List<ColorFilter> items;
    private int selected;

    public ColorFilterAdapter(Context context, List<ColorFilter> items, OnSelectAction<String> onSelectAction,
                              boolean showSelection, boolean reportCode) {
        this.items = items;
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
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }
}
