/*
 * Wraps a Uri behind a static factory. getUri is package-private, so only this package can read
 * the Uri back.
 */
package com.quaratia.film.fuji.camera.scaleView;

import android.net.Uri;

/**
 * Where SubsamplingScaleImageView reads its image from.
 */
public final class ImageSource {
  private final Uri uri;

  private ImageSource(Uri uri) {
    this.uri = uri;
  }

  public static ImageSource uri(Uri uri) {
    return new ImageSource(uri);
  }

  Uri getUri() {
    return uri;
  }
}
