/*
 * Flattens the categories into rows: each category, followed by its filters while it is in
 * expanded. updateRows rebuilds the rows and then redraws them. valueOf maps each row to the value
 * that taps report and selected holds: a category returns 0 when it has a picture and -1
 * otherwise, and a filter returns its array position plus one, or -1 when it is not found. A tap
 * on a -1 row toggles it; any other tap reports its value. Filter previews are rendered in
 * background tasks from the first category that has a picture.
 */
package com.quaratia.film.fuji.camera.main.adapters.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.FilterHelper;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.models.manual.FilterCategory;
import com.quaratia.film.fuji.camera.models.manual.PreviewFilter;
import com.quaratia.film.fuji.camera.utils.OnSelectAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link RecyclerView.Adapter} of the overlay filters grouped by category. A tap on a category
 * opens or closes its filters; the "Normal" category, the one with a picture, stands for no
 * filter. Taps report "0" for no filter, else the filter's index in
 * FilterHelper.gudakOverlayFilterObjects plus one, which is also what setSelected takes.
 */
public class ExpandableFilterAdapter extends RecyclerView.Adapter<ExpandableFilterAdapter.ViewHolder> {
    private final List<ParentObject> categories;
    private final Context context;
    private final OnSelectAction<String> onSelectAction;
    private final IFilterPreview filterPreview;
    /**
     * Open categories, matched through the categories' equals and hashCode; updateRows only reads
     * this set, so the open state survives rebuilds.
     */
    private final Set<ParentObject> expanded = new HashSet<>();
    /**
     * The visible rows: categories, each followed by its filters when it is open.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Reported value of the marked entry; it starts at 0, so the picture category is marked until
     * a choice is made.
     */
    private int selected = 0;

    public ExpandableFilterAdapter(Context context, List<ParentObject> categories, OnSelectAction<String> onSelectAction,
                                   IFilterPreview filterPreview) {
        this.context = context;
        this.categories = categories;
        this.onSelectAction = onSelectAction;
        this.filterPreview = filterPreview;
        updateRows();
    }

    /**
     * Marks the entry of that reported value and opens its category.
     */
    public void setSelected(int selected) {
        this.selected = selected;
        // Opens every category with a child of that value, without closing others; a value that
        // matches no child only moves the mark.
        for (ParentObject category : categories) {
            for (Object child : category.getChildObjectList()) {
                if (valueOf(child) == selected) {
                    expanded.add(category);
                }
            }
        }
        updateRows();
    }

    private void updateRows() {
        // Rebuilt from scratch on each call, so the row order always follows categories.
        rows.clear();
        for (ParentObject category : categories) {
            rows.add(category);
            if (expanded.contains(category)) {
                rows.addAll(category.getChildObjectList());
            }
        }
        notifyDataSetChanged();
    }

    private static int valueOf(Object row) {
        if (row instanceof PreviewFilter) {
            // Searches the array by identity, so only the same filter object matches and an equal
            // copy gives -1; e.g. the object at index 2 gives 3.
            for (int i = 0; i < FilterHelper.gudakOverlayFilterObjects.length; i++) {
                if (FilterHelper.gudakOverlayFilterObjects[i] == ((PreviewFilter) row).getFilter()) {
                    return i + 1;
                }
            }
            return -1;
        }
        // A row that is neither a PreviewFilter nor a FilterCategory throws ClassCastException
        // here.
        return ((FilterCategory) row).getBitmap() != null ? 0 : -1;
    }

    /**
     * Returns the first category picture; when there is none, null is passed to the preview
     * renderer as is.
     */
    private Bitmap previewBase() {
        for (ParentObject category : categories) {
            if (((FilterCategory) category).getBitmap() != null) {
                return ((FilterCategory) category).getBitmap();
            }
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.processed_picture_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(rows.get(position));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final ImageView overlay;
        private final TextView name;
        /**
         * The row this holder shows now; PreparePreview checks it on finish so that a recycled
         * holder does not get another row's image.
         */
        private Object bound;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            overlay = (ImageView) view.findViewById(R.id.overlay);
            name = (TextView) view.findViewById(R.id.name);
        }

        void bindData(final Object row) {
            bound = row;
            final int value = valueOf(row);
            int labelColor;
            if (row instanceof FilterCategory) {
                FilterCategory category = (FilterCategory) row;
                name.setText(category.getName());
                if (category.getBitmap() != null) {
                    image.setImageBitmap(category.getBitmap());
                } else {
                    image.setImageResource(category.getBackground());
                }
                // The category's background resource is also used as the label colour, with white
                // when there is none.
                labelColor = category.getBackground() != null ? category.getBackground() : R.color.white;
            } else {
                PreviewFilter item = (PreviewFilter) row;
                name.setText(item.getName());
                if (item.getBitmap() == null) {
                    // A preview is rendered only while the item has no bitmap; the task stores the
                    // result on the item, so later binds reuse it.
                    new PreparePreview().execute(item);
                } else {
                    image.setImageBitmap(item.getBitmap());
                }
                labelColor = item.getBackgroundResId();
            }
            name.setBackgroundResource(labelColor);
            boolean marked = value == selected;
            overlay.setVisibility(marked ? View.VISIBLE : View.GONE);
            overlay.setImageResource(value == 0 ? R.drawable.selected_filter_none_overlay : R.drawable.selected_filter_overlay);
            // Coloured labels get white text; on a white label the text is black when marked and
            // gray otherwise.
            int textColor = labelColor != R.color.white ? R.color.white : marked ? R.color.black : R.color.gray;
            name.setTextColor(ContextCompat.getColor(context, textColor));

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A -1 row is neither marked nor reported; the tap only toggles it and
                    // rebuilds the rows.
                    if (value < 0) {
                        // remove returns false when the category was closed, so this one call both
                        // closes an open category and decides to open a closed one.
                        if (!expanded.remove(row)) {
                            expanded.add((ParentObject) row);
                        }
                        updateRows();
                        return;
                    }
                    // As in ProcessedPictureAdapter, a paid filter is marked only with a pro
                    // licence, and the tap is reported either way.
                    if (Settings.hasUserProLicence() || !(row instanceof PreviewFilter && ((PreviewFilter) row).isPaid())) {
                        selected = value;
                    }
                    if (onSelectAction != null) {
                        onSelectAction.onSelect(String.valueOf(value));
                    }
                    // Redraws all rows so that the previous mark is cleared.
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Renders a filter's preview off the main thread from the "Normal" picture and keeps it
         * on the item.
         */
        private class PreparePreview extends AsyncTask<PreviewFilter, Void, Bitmap> {
            private PreviewFilter item;

            @Override
            protected void onPreExecute() {
                // Shows the launcher icon until the preview is ready.
                image.setImageResource(R.mipmap.ic_launcher);
            }

            @Override
            protected Bitmap doInBackground(PreviewFilter... items) {
                item = items[0];
                // Runs on the background thread and stores the bitmap on the item there, so the
                // bitmap is kept even if the holder has since moved to another row.
                Bitmap bitmap = filterPreview.getFilterPreview(context, item, 0, previewBase());
                item.setBitmap(bitmap);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // The holder may have been rebound during rendering; only the same row object,
                // compared by identity, gets the image.
                if (bound == item) {
                    image.setImageBitmap(result);
                }
            }
        }
    }
}
