/*
 * Wraps the GLES 2.0 compile and link steps. Each failure returns 0 after the failed GL object is
 * deleted. Both methods need a current GL context on the calling thread, and createProgram expects
 * two non-zero ids from createShader.
 */
package com.quaratia.film.fuji.camera.render;

import android.content.Context;
import android.opengl.GLES20;

public class ShaderUtils {

  /**
   * Compiles the shader source of a raw resource; 0 when it does not compile.
   */
  public static int createShader(Context context, int type, int shaderRawId) {
    String shaderText = FileUtils.readTextFromRaw(context, shaderRawId);
    final int shaderId = GLES20.glCreateShader(type);
    if (shaderId == 0) {
      return 0;
    }
    GLES20.glShaderSource(shaderId, shaderText);
    GLES20.glCompileShader(shaderId);
    final int[] compileStatus = new int[1];
    GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
    // The failed shader is deleted, so a failed compile leaves no GL object behind.
    if (compileStatus[0] == 0) {
      GLES20.glDeleteShader(shaderId);
      return 0;
    }
    return shaderId;
  }

  /**
   * Links the two shaders into a program; 0 when it does not link.
   */
  public static int createProgram(int vertexShaderId, int fragmentShaderId) {
    final int programId = GLES20.glCreateProgram();
    if (programId == 0) {
      return 0;
    }
    // The shaders stay attached and are not deleted here; the caller still owns them.
    GLES20.glAttachShader(programId, vertexShaderId);
    GLES20.glAttachShader(programId, fragmentShaderId);
    GLES20.glLinkProgram(programId);
    final int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
    if (linkStatus[0] == 0) {
      GLES20.glDeleteProgram(programId);
      return 0;
    }
    return programId;
  }
}
