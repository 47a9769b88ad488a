package com.quaratia.film.fuji.camera.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.quaratia.film.fuji.camera.R;

import javax.microedition.khronos.opengles.GL10;

public final class CustomOpenGLRenderer extends OpenGLRenderer {
  private static final int vertexShaderRawId = R.raw.vertex_shader;
  private static final int fragmentShaderRawId = R.raw.fragment_shader_chrom;

  public enum Channel {
    RED, GREEN, BLUE
  }

  private int rPowerU;
  private int gPowerU;
  private int bPowerU;

  private volatile boolean bindingOffsetsIsRequired = true;
  /**
   * Offsets per channel in RED, GREEN, BLUE order, indexed by Channel.ordinal(). The defaults are
   * -0.004, 0.004 and 0.008.
   */
  private float[] powers = new float[]{-4 * 0.001f, 4 * 0.001f, 8 * 0.001f};

  public CustomOpenGLRenderer(Context context, int textureId) {
    super(context, textureId, vertexShaderRawId, fragmentShaderRawId);
  }

  public CustomOpenGLRenderer(Context context, Bitmap bitmap) {
    super(context, bitmap, vertexShaderRawId, fragmentShaderRawId);
  }

  @Override
  protected void getLocations() {
    // Base locations first. The program already exists because onSurfaceCreated calls
    // createAndUseProgram before getLocations.
    super.getLocations();
    rPowerU = GLES20.glGetUniformLocation(getProgramId(), "r_Power");
    gPowerU = GLES20.glGetUniformLocation(getProgramId(), "g_Power");
    bPowerU = GLES20.glGetUniformLocation(getProgramId(), "b_Power");
    // A new program starts without the offsets, so its first frame uploads them.
    bindingOffsetsIsRequired = true;
  }

  /**
   * Only stores the value, so no GL call happens here. The uniform is uploaded on the next
   * onDrawFrame.
   */
  public void setOffsetValue(Channel channel, float value) {
    this.powers[channel.ordinal()] = value;
    bindingOffsetsIsRequired = true;
  }

  private void bindUniforms() {
    GLES20.glUniform1f(rPowerU, powers[Channel.RED.ordinal()]);
    GLES20.glUniform1f(gPowerU, powers[Channel.GREEN.ordinal()]);
    GLES20.glUniform1f(bPowerU, powers[Channel.BLUE.ordinal()]);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // Uniforms are sent only after a change. The flag starts true, so the first frame uploads the
    // defaults. It is cleared before the upload, so a change made meanwhile is sent next frame.
    if (bindingOffsetsIsRequired) {
      bindingOffsetsIsRequired = false;
      bindUniforms();
    }
    super.onDrawFrame(gl);
  }


}
