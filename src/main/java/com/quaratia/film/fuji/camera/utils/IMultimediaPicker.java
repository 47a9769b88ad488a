/*
 * Callback receiving a picked image bitmap together with its EXIF data.
 */
package com.quaratia.film.fuji.camera.utils;

import android.graphics.Bitmap;
import android.support.media.ExifInterface;

public interface IMultimediaPicker {
    void handleSelectedImage(Bitmap bitmap, ExifInterface exif);
}
