/*
 * Shows a horizontal set of filter previews for one picture and tracks which filter is selected.
 * Each row shows the PreviewFilter's cached bitmap, or starts a PreparePreview task that asks
 * iFilter to render the preview from the first item's bitmap and stores the result back on the
 * item. Clicking a preview may move the adapter's selected index, reports the clicked index as a
 * string to onClickAction, and then rebinds every row so the overlay and text colours follow the
 * new selection. When a row is recycled, any Glide request on its image is cleared.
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

import com.bumptech.glide.Glide;
import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.models.manual.PreviewFilter;
import com.quaratia.film.fuji.camera.utils.OnSelectAction;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays the filter previews of a picture
 */
public class ProcessedPictureAdapter extends RecyclerView.Adapter<ProcessedPictureAdapter.ViewHolder> {

    /**
     * Shared with the background tasks, which write rendered bitmaps into these items; index 0
     * supplies the source bitmap for every other preview and gets its own overlay when selected.
     */
    private final List<PreviewFilter> images;
    private final OnSelectAction<String> onClickAction;
    private final Context context;
    /**
     * Index into images of the highlighted filter; it starts at 0, the first item.
     */
    private int selected = 0;
    private IFilterPreview iFilter;

    public ProcessedPictureAdapter(Context context, List<PreviewFilter> images, OnSelectAction<String> onClickAction, IFilterPreview iFilter) {
        this.images = images;
        this.context = context;
        this.onClickAction = onClickAction;
        this.iFilter = iFilter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.processed_picture_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final PreviewFilter item = images.get(position);
        holder.bindData(context, item, position);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder != null) {
            Glide.clear(holder.image);
        }
    }

    /**
     * Only stores the index; the caller must refresh the adapter for the overlay to move.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final ImageView overlay;
        public final View mView;
        public final View selection;
        public final TextView name;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            image = (ImageView) view.findViewById(R.id.image);
            selection = view.findViewById(R.id.main_layout);
            name = (TextView) view.findViewById(R.id.name);
            overlay = (ImageView) view.findViewById(R.id.overlay);
        }

        /**
         * Method to handle the data on the different components in UI
         *
         * @param context  a reference to the context
         * @param item     the filter preview to show
         * @param position the position of the item in the list
         */
        public void bindData(Context context, final PreviewFilter item, int position) {
            // Without a cached bitmap a task renders it, so the first bind of a row is
            // asynchronous and later binds reuse the stored bitmap.
            if (item.getBitmap() == null) {
                PreparePreview task = new PreparePreview();
                task.execute(position);
            } else {
                image.setImageBitmap(item.getBitmap());
            }
            name.setText(item.getName());
            name.setBackgroundResource(item.getBackgroundResId());
            // Compares against indexOf(item) rather than position; with equal items in the list,
            // indexOf gives the first match.
            if (selected == images.indexOf(item)) {
                overlay.setVisibility(View.VISIBLE);
                // Item 0 gets a different overlay drawable from every other selected item.
                if (images.indexOf(item) == 0) {
                    overlay.setImageResource(R.drawable.selected_filter_none_overlay);
                } else {
                    overlay.setImageResource(R.drawable.selected_filter_overlay);
                }
                // A white label background gets black text when selected and gray when not; any
                // other background always gets white text.
                if (item.getBackgroundResId().intValue() == R.color.white) {
                    name.setTextColor(ContextCompat.getColor(context, R.color.black));
                } else {
                    name.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
            } else {
                overlay.setVisibility(View.GONE);
                if (item.getBackgroundResId().intValue() == R.color.white) {
                    name.setTextColor(ContextCompat.getColor(context, R.color.gray));
                } else {
                    name.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A paid filter is reported to the listener but only becomes selected with a
                    // pro licence; for example, a non-pro user tapping paid item 3 leaves selected
                    // unchanged while onSelect still receives "3".
                    if (Settings.hasUserProLicence() || !item.isPaid()) {
                        selected = images.indexOf(item);
                    }
                    if (onClickAction != null) {
                        onClickAction.onSelect(String.valueOf(images.indexOf(item)));
                    }

                    // A full refresh is needed because the previously selected row must also be
                    // rebound to lose its overlay.
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * A class to prepare the preview thumbs
         */
        public class PreparePreview extends AsyncTask<Integer, Void, Bitmap> {
            private int position;

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before rendering, so the row shows a placeholder until the
                // preview is ready.
                image.setImageResource(R.mipmap.ic_launcher);
            }

            @Override
            protected Bitmap doInBackground(Integer... position) {
                // Kept so onPostExecute can check whether the row still shows this position.
                this.position = position[0];
                // The first item's bitmap is the source for every preview; it may still be null if
                // item 0 has not been given one.
                Bitmap bitmap = iFilter.getFilterPreview(context, images.get(position[0]), position[0], images.get(0).getBitmap());
                // Caching the result on the item lets the next bind show it directly, even if this
                // row was recycled before the task finished.
                images.get(position[0]).setBitmap(bitmap);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A row recycled meanwhile shows another item now; the result stays on its item.
                if (getAdapterPosition() == position) {
                    image.setImageBitmap(result);
                }
            }
        }
    }
}
