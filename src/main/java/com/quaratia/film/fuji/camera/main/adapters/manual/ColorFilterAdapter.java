/*
 * Shows a list of ColorFilter entries, each with a thumbnail and a name taken from a string or a
 * string resource. When showSelection is on, binding marks the entry at selected with an overlay
 * and an accent-coloured name. A tap on the image first moves the mark through setSelected, which
 * redraws all rows. It then passes the entry's position, or its code, to onSelectAction.
 */
package com.quaratia.film.fuji.camera.main.adapters.manual;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.models.manual.ColorFilter;
import com.quaratia.film.fuji.camera.utils.OnSelectAction;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} of a strip of colour filters or adjustments. With showSelection
 * the tapped entry stays marked; with reportCode a tap reports the entry's code (the name of its
 * Adjustment) instead of its position.
 */
public class ColorFilterAdapter extends RecyclerView.Adapter<ColorFilterAdapter.ViewHolder> {
    private final List<ColorFilter> items;
    private final Context context;
    private final OnSelectAction<String> onSelectAction;
    private final boolean showSelection;
    private final boolean reportCode;
    /**
     * Position of the marked entry; starts at 0, the first entry, and is not range-checked.
     */
    private int selected = 0;

    public ColorFilterAdapter(Context context, List<ColorFilter> items, OnSelectAction<String> onSelectAction,
                              boolean showSelection, boolean reportCode) {
        this.context = context;
        this.items = items;
        this.onSelectAction = onSelectAction;
        this.showSelection = showSelection;
        this.reportCode = reportCode;
    }

    /**
     * Redraws every row because the row that held the old mark must be cleared too.
     */
    public void setSelected(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.processed_picture_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final ImageView overlay;
        private final TextView name;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            overlay = (ImageView) view.findViewById(R.id.overlay);
            name = (TextView) view.findViewById(R.id.name);
        }

        void bindData(final ColorFilter item, final int position) {
            image.setImageResource(item.getThumbResId());
            // A non-null literal name wins; otherwise getNameResId must be a valid string
            // resource.
            name.setText(item.getName() != null ? item.getName() : context.getString(item.getNameResId()));
            boolean marked = showSelection && position == selected;
            overlay.setVisibility(marked ? View.VISIBLE : View.GONE);
            // Position 0 always gets selected_filter_none_overlay and every other position gets
            // selected_filter_overlay, whichever entry is marked.
            overlay.setImageResource(position == 0 ? R.drawable.selected_filter_none_overlay : R.drawable.selected_filter_overlay);
            // The marked entry's name is in the accent colour and all others are white; without
            // showSelection every name is white.
            name.setTextColor(ContextCompat.getColor(context, marked ? R.color.colorAccent : R.color.white));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (showSelection) {
                        // The position is captured at bind time; the adapter never changes items
                        // itself, so it stays the entry's index.
                        setSelected(position);
                    }
                    if (onSelectAction != null) {
                        // E.g. tapping the third entry reports "2", or that entry's code when
                        // reportCode is set; with a null action the mark still moves.
                        onSelectAction.onSelect(reportCode ? item.getCode() : String.valueOf(position));
                    }
                }
            });
        }
    }
}
