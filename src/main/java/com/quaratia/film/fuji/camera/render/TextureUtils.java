/*
 * Turns drawables into GL textures. loadBitmapFromResource decodes a resource at its stored pixel
 * size, and loadTexture uploads a bitmap on texture unit 0 and returns the new id, which needs a
 * current GL context.
 */
package com.quaratia.film.fuji.camera.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureUtils {

  /**
   * Decodes the drawable at its own size, without density scaling.
   */
  public static Bitmap loadBitmapFromResource(Context context, int resourceId) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Without this, decodeResource scales the image to the screen density and the texture no
    // longer matches the file's pixel size.
    options.inScaled = false;
    return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
  }

  /**
   * Uploads the bitmap as a 2D texture with linear filtering and returns its id, or 0 when no
   * texture could be made.
   */
  public static int loadTexture(Bitmap bitmap) {
    final int[] textureIds = new int[1];
    GLES20.glGenTextures(1, textureIds, 0);
    if (textureIds[0] == 0 || bitmap == null) {
      return 0;
    }
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    // Edge clamping together with linear, non-mipmap filters lets GLES 2.0 sample textures whose
    // sides are not powers of two.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    // Unbinding means later texture calls cannot change this texture. The bitmap is not recycled
    // and stays the caller's.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    return textureIds[0];
  }
}
