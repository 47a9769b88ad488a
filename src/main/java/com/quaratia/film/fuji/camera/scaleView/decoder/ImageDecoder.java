package com.quaratia.film.fuji.camera.scaleView.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Interface for image decoding classes, allowing the default {@link android.graphics.BitmapFactory}
 * decoder to be replaced with a custom class.
 */
public interface ImageDecoder {

    /**
     * Decode an image to a Bitmap.
     *
     * @param context the current context.
     * @param uri     a URI that can be opened as a stream by {@link android.content.ContentResolver}.
     * @return the decoded bitmap. Unless the decode failed, this must not have a width or height of 0.
     * @throws Exception if decoding fails.
     */
    Bitmap decode(Context context, Uri uri) throws Exception;
}
