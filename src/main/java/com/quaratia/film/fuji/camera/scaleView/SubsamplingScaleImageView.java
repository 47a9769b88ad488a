/*
 * Decodes a content Uri into one bitmap and draws it scaled to fit the view, keeping its aspect
 * ratio and centring it. setImage decodes on the calling thread, swaps the new bitmap in, recycles
 * the old one and requests a redraw. onDraw reads the field once into a local and skips a recycled
 * bitmap.
 */
package com.quaratia.film.fuji.camera.scaleView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.quaratia.film.fuji.camera.scaleView.decoder.DecoderFactory;
import com.quaratia.film.fuji.camera.scaleView.decoder.ImageDecoder;

import java.io.InputStream;

/**
 * Shows a large image fitted into the view. The image is decoded subsampled, so that its longer
 * side stays within MAX_SIZE, by an ImageDecoder that the decoder factory makes.
 */
public class SubsamplingScaleImageView extends View {
  private static final int MAX_SIZE = 2048;

  private final DecoderFactory<? extends ImageDecoder> bitmapDecoderFactory = new DecoderFactory<ImageDecoder>() {
    @Override
    public ImageDecoder make() {
      return new ImageDecoder() {
        @Override
        public Bitmap decode(Context context, Uri uri) throws Exception {
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          // This first pass reads only the image size. It uses up the stream, so a second stream
          // is opened for the real decode.
          try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
          }
          options.inSampleSize = 1;
          // Halves until the longer side fits. For example, 6000 by 4000 tries 6000, then 3000,
          // then 1500, and stops at a sample size of 4, giving 1500 by 1000.
          while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
          }
          options.inJustDecodeBounds = false;
          try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
          }
        }
      };
    }
  };
  private final Matrix matrix = new Matrix();
  private volatile Bitmap bitmap;

  public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Decodes the image at once; it may be called off the main thread. An unreadable image leaves
   * the view empty.
   */
  public void setImage(ImageSource imageSource) {
    Bitmap decoded;
    try {
      decoded = bitmapDecoderFactory.make().decode(getContext(), imageSource.getUri());
    } catch (Exception e) {
      e.printStackTrace();
      decoded = null;
    }
    // The new bitmap is published before the old one is recycled. An unreadable image still
    // recycles the old bitmap and leaves the view blank.
    Bitmap old = bitmap;
    bitmap = decoded;
    if (old != null) {
      old.recycle();
    }
    postInvalidate();
  }

  public void recycle() {
    // No redraw is requested here; the next onDraw simply draws nothing.
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Bitmap shown = bitmap;
    if (shown != null && !shown.isRecycled()) {
      // CENTER scales by the smaller ratio. For example, a 1500 by 1000 bitmap in a 1080 by 1920
      // view scales by 0.72 to 1080 by 720 and sits 600 pixels from the top.
      matrix.setRectToRect(new RectF(0, 0, shown.getWidth(), shown.getHeight()),
          new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
      canvas.drawBitmap(shown, matrix, null);
    }
  }
}
