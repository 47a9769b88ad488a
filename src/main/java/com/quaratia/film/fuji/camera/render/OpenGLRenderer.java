/*
 * Draws one bitmap as a full-screen textured quad with an OpenGL ES 2.0 program built from two
 * raw-resource shaders. The GL thread first calls onSurfaceCreated, which compiles, links and uses
 * the program, looks up attribute and uniform locations, fills the vertex buffer, uploads the
 * texture and builds the view matrix. onSurfaceChanged then sets the viewport and uploads the
 * combined projection-view matrix, and onDrawFrame clears and draws four vertices as a triangle
 * strip. getLocations is protected, so a subclass can look up its own uniforms once the program is
 * in use.
 */
package com.quaratia.film.fuji.camera.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer {
  /**
   * Each vertex interleaves 3 position floats and 2 texture floats, so STRIDE is (3 + 2) * 4 = 20
   * bytes.
   */
  private static final int POSITION_COUNT = 3;
  private static final int TEXTURE_COUNT = 2;
  // 4 bytes per float
  private static final int STRIDE =
      (POSITION_COUNT + TEXTURE_COUNT) * 4;

  /**
   * Stays 0 until onSurfaceCreated has linked the program.
   */
  public int getProgramId() {
    return programId;
  }

  private int programId;
  private int uTextureUnitLocation;
  private int uMatrixLocation;
  private int aTextureLocation;
  private int aPositionLocation;

  private Context context;
  private final int vertexShaderRawId;
  private final int fragmentShaderRawId;

  private FloatBuffer vertexData;

  private int texture;

  /**
   * Column-major 4x4 matrices as android.opengl.Matrix expects; mMatrix holds projection times
   * view and is the only one sent to the shader.
   */
  private float[] mProjectionMatrix = new float[16];
  private float[] mViewMatrix = new float[16];
  private float[] mMatrix = new float[16];
  /**
   * Read only in prepareData, where it becomes the GL texture on the GL thread.
   */
  private Bitmap bitmap;


  public OpenGLRenderer(Context context, int textureId, int vertexShaderRawId,
                        int fragmentShaderRawId) {
    // Passes the resource id through TextureUtils.loadBitmapFromResource and hands its result to
    // the bitmap constructor.
    this(context, TextureUtils.loadBitmapFromResource
        (context, textureId), vertexShaderRawId, fragmentShaderRawId);
  }

  public OpenGLRenderer(Context context, Bitmap bitmap, int vertexShaderRawId, int fragmentShaderRawId) {
    this.context = context;
    this.bitmap = bitmap;
    this.vertexShaderRawId = vertexShaderRawId;
    this.fragmentShaderRawId = fragmentShaderRawId;
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    // With depth testing on, onDrawFrame must clear the depth buffer as well as the color buffer
    // each frame.
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    // Order matters: locations need the linked program, prepareData creates the texture that
    // bindData binds, and bindData's glUniform1i applies to the program made current here.
    createAndUseProgram();
    getLocations();
    prepareData();
    bindData();
    createViewMatrix();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    GLES20.glViewport(0, 0, width, height);
    // The ortho box is -1 to 1 on both axes whatever the width and height, so the quad always
    // fills the viewport.
    createProjectionMatrix(width, height);
    bindMatrix();
  }

  private void createAndUseProgram() {
    int vertexShader = ShaderUtils.createShader(context, GLES20.GL_VERTEX_SHADER,
        vertexShaderRawId);
    int fragmentShader = ShaderUtils.createShader(context, GLES20.GL_FRAGMENT_SHADER,
        fragmentShaderRawId);
    programId = ShaderUtils.createProgram(vertexShader, fragmentShader);
    // Making the program current here lets every later glUniform call, including a subclass's,
    // reach it.
    GLES20.glUseProgram(programId);
  }

  protected void getLocations() {
    aPositionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
    aTextureLocation = GLES20.glGetAttribLocation(programId, "a_Texture");
    uTextureUnitLocation = GLES20.glGetUniformLocation(programId, "u_TextureUnit");
    uMatrixLocation = GLES20.glGetUniformLocation(programId, "u_Matrix");
  }

  private void prepareData() {
    // Corners in strip order: top-left, bottom-left, top-right, bottom-right. V is 0 at the top,
    // so the bitmap's first row appears at the top of the screen.
    float[] vertexArray = {
        //X, Y, Z,
        //U, V
        -1.0f, 1.0f, 0.0f,
        0.0f, 0.0f,

        -1.0f, -1.0f, 0.0f,
        0.0f, 1.0f,

        1.0f, 1.0f, 0.0f,
        1.0f, 0.0f,

        1.0f, -1.0f, 0.0f,
        1.0f, 1.0f,
    };

    // A direct buffer in native byte order, as glVertexAttribPointer requires; 20 floats * 4 bytes
    // = 80 bytes.
    vertexData = ByteBuffer
        .allocateDirect(vertexArray.length * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();

    // put leaves the position at the end, which is why bindData resets it before each attribute
    // pointer.
    vertexData.put(vertexArray);
    texture = TextureUtils.loadTexture(bitmap);
  }

  private void bindData() {
    // координаты вершин
    vertexData.position(0);
    // The buffer's current position marks where an attribute starts: float 0 for XYZ, float 3 for
    // UV, each repeating every 20 bytes.
    GLES20.glVertexAttribPointer(aPositionLocation, POSITION_COUNT, GLES20.GL_FLOAT,
        false, STRIDE, vertexData);
    GLES20.glEnableVertexAttribArray(aPositionLocation);
    // текстурные координаты
    vertexData.position(POSITION_COUNT);
    GLES20.glVertexAttribPointer(aTextureLocation, TEXTURE_COUNT, GLES20.GL_FLOAT, false,
        STRIDE, vertexData);
    GLES20.glEnableVertexAttribArray(aTextureLocation);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

    // The sampler reads texture unit 0, the unit made active just above.
    GLES20.glUniform1i(uTextureUnitLocation, 0);
  }

  private void createViewMatrix() {
    float eyeX = 0.0f;
    float eyeY = 0.0f;
    float eyeZ = 2.8f;

    float lookX = 0.0f;
    float lookY = 0.0f;
    float lookZ = 0.0f;


    float upX = 0.0f;
    // setLookAtM normalises its axes, so only the direction of the up vector matters, not its 0.1
    // length.
    float upY = 0.1f;
    float upZ = 0.0f;

    // Set the view matrix. This matrix can be said to represent the camera position.
    Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
  }



  private void createProjectionMatrix(int width, int height) {
    float left = -1f;
    float right = 1f;
    float bottom = -1f;
    float top = 1f;
    // The eye sits at z = 2.8 and the quad at z = 0, so the quad is 2.8 units away, inside the 2.7
    // to 2.9 clip range.
    float near = 2.7f;
    float far = 2.9f;

    Matrix.orthoM(mProjectionMatrix, 0, left, right, bottom, top, near, far);
  }

  private void bindMatrix() {
    // multiplyMM computes projection * view, so the view transform is applied to each vertex
    // first.
    Matrix.multiplyMM(mMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
    // передаём в шейдерную программу матрицу проекции,
    // чтобы наши объекты выглядели реалистично
    GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mMatrix, 0);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // Очистка буфера цвета и буфера глубины
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    // Four vertices form the two triangles of the full-screen quad.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
  }


}
