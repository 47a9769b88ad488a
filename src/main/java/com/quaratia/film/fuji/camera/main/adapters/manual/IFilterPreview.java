/*
 * One-method contract: the caller passes a context, the filter to show, a rotation in degrees and
 * the source bitmap, and receives the bitmap to display.
 */
package com.quaratia.film.fuji.camera.main.adapters.manual;

import android.content.Context;
import android.graphics.Bitmap;

import com.quaratia.film.fuji.camera.models.manual.PreviewFilter;

/**
 * Renders the preview of one entry of a filter strip from a base bitmap.
 */
public interface IFilterPreview {
    Bitmap getFilterPreview(Context context, PreviewFilter previewFilter, Integer rotationDegrees, Bitmap bitmap);
}
