package com.quaratia.film.fuji.camera.scaleView.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Interface for region decoding, providing a replacement for {@link android.graphics.BitmapRegionDecoder}.
 */
public interface ImageRegionDecoder {

    /**
     * Initialise the decoder. Must return the original image width and height, and can configure the
     * instance.
     *
     * @param context the current context.
     * @param uri    a URI that can be opened as a stream by ContentResolver.
     * @return the image dimensions.
     * @throws Exception if the file cannot be read.
     */
    Point init(Context context, Uri uri) throws Exception;

    /**
     * Decode a region of the image.
     *
     * @param sRect       target region.
     * @param sampleSize  sample size the final image should be decoded to.
     * @return a bitmap including the required region at the requested sample size. Must never be null.
     */
    Bitmap decodeRegion(Rect sRect, int sampleSize);

    /**
     * A value which should be false if region decoding was not initialised or has been recycled and
     * can no longer be used.
     *
     * @return true when the class can be used.
     */
    boolean isReady();

    /**
     * Clean up local state and resources used in decoding.
     */
    void recycle();

}
