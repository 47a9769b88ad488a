/*
 * Binds live Realm results of pictures to a grid. A change listener redraws the whole list
 * whenever the results change, and each cell loads its image with Glide from the processed or
 * unfiltered path chosen by setState. A tap either opens the picture through openAction with its
 * id and path, or, in selection mode, goes to selectAction, after which the cell is redrawn to
 * show or hide its overlay according to the caller's selectedItems. setSelectState and setState do
 * not notify, so callers refresh the list themselves after a mode change.
 */
package com.quaratia.film.fuji.camera.main.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.utils.OnSelectActionRemoveItem;
import com.quaratia.film.fuji.camera.utils.OnSelectDictionaryValueAction;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.File;
import java.util.List;

/**
 * The gallery grid. It follows the live results, shows each picture's processed thumbnail or its
 * original, and in selection mode reports taps to the selection instead of opening the picture.
 */
public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.ViewHolder> {

    private final Context context;
    private final RealmResults<Picture> items;
    /**
     * Owned by the caller, which adds and removes the selected pictures.
     */
    private final List<Picture> selectedItems;
    private final OnSelectDictionaryValueAction<String> openAction;
    private final OnSelectActionRemoveItem selectAction;
    private boolean selectState = false;
    /**
     * true shows getUrlForAdapter, false shows getUrlNoFilter; because the field is a Boolean,
     * setState(null) makes binding throw on unboxing.
     */
    private Boolean processedState = true;

    public PictureAdapter(Context context, RealmResults<Picture> items, List<Picture> selectedItems,
                          OnSelectDictionaryValueAction<String> openAction, OnSelectActionRemoveItem selectAction) {
        this.context = context;
        this.items = items;
        this.selectedItems = selectedItems;
        this.openAction = openAction;
        this.selectAction = selectAction;
        // Stays registered for the adapter's lifetime; any change, even a single insert, redraws
        // every cell.
        items.addChangeListener(new RealmChangeListener<RealmResults<Picture>>() {
            @Override
            public void onChange(RealmResults<Picture> element) {
                notifyDataSetChanged();
            }
        });
    }

    public void setSelectState(boolean selectState) {
        this.selectState = selectState;
    }

    public void setState(Boolean processedState) {
        this.processedState = processedState;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Picture picture = items.get(position);
        // The same path goes to openAction, so the opened image matches the mode the cell was
        // drawn in.
        final String url = processedState ? picture.getUrlForAdapter() : picture.getUrlNoFilter();
        // Keyed on the file's last change, so a rewritten thumbnail is not taken from Glide's caches.
        File file = new File(url);
        Glide.with(context).load(file).signature(new StringSignature(String.valueOf(file.lastModified())))
                .centerCrop().into(holder.image);
        // The overlay shows only in selection mode and when the caller's list contains this
        // picture, matched by Picture's equals.
        holder.overlay.setVisibility(selectState && selectedItems.contains(picture) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectState) {
                    selectAction.onSelect(picture);
                    // The position is read at tap time because the cell may have moved since it
                    // was bound.
                    notifyItemChanged(holder.getAdapterPosition());
                } else {
                    openAction.onSelect(picture.getId(), url);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView overlay;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            overlay = (ImageView) view.findViewById(R.id.overlay);
        }
    }
}
