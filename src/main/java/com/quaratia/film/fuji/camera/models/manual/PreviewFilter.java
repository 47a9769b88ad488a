/*
 * Pairs a filter with its preview bitmap for one strip entry, and only the bitmap can change. With
 * a null filter every getter falls back to the "None" entry: the name "None", a white label and
 * not paid.
 */
package com.quaratia.film.fuji.camera.models.manual;

import android.graphics.Bitmap;

import com.quaratia.film.fuji.camera.R;

/**
 * One entry of a preview strip: a filter (null for "none") and its rendered preview, which stays
 * null until it is made.
 */
public class PreviewFilter {
    private Bitmap bitmap;
    private final Filter filter;

    public PreviewFilter(Bitmap bitmap, Filter filter) {
        this.bitmap = bitmap;
        this.filter = filter;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Filter getFilter() {
        return filter;
    }

    public String getName() {
        return filter == null ? "None" : filter.getId();
    }

    /**
     * The label's background colour resource; white for "none".
     */
    public Integer getBackgroundResId() {
        return filter == null ? R.color.white : filter.getBackgroundColor();
    }

    public boolean isPaid() {
        // The null check runs first, so the "None" entry never calls filter.isPaid().
        return filter != null && filter.isPaid();
    }
}
