/*
 * Checks that the renderer is built from the raw shader resources and uploads its channel offsets
 * as float uniforms, which the RecordingGLES20 shadow keeps. The test first searches the shader
 * sources for the names the renderer relies on. It then calls the renderer by hand in the order a
 * GL surface does: created, changed, then drawn.
 */
package com.quaratia.film.fuji.camera.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.quaratia.film.fuji.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * With RecordingGLES20 in place of the GLES20 shadow, every glUniform1f value lands in its static
 * list, which the final assertion compares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class CustomOpenGLRendererTest {

    @Test
    public void rendererBuildsItsProgramFromTheRawShadersAndDraws() {
        Context context = RuntimeEnvironment.getApplication();
        String fragment = FileUtils.readTextFromRaw(context, R.raw.fragment_shader_chrom);
        for (String name : new String[]{"u_TextureUnit", "r_Power", "g_Power", "b_Power"}) {
            assertTrue(name, fragment.contains("uniform") && fragment.contains(name));
        }
        String vertex = FileUtils.readTextFromRaw(context, R.raw.vertex_shader);
        assertTrue(vertex.contains("a_Position") && vertex.contains("a_Texture") && vertex.contains("u_Matrix"));

        Bitmap texture = TextureUtils.loadBitmapFromResource(context, R.mipmap.ic_launcher);
        assertEquals(48, texture.getWidth());
        CustomOpenGLRenderer renderer = new CustomOpenGLRenderer(context, texture);
        // Null GL arguments are enough here, since the renderer is driven by hand with no surface
        // behind it.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 300, 200);
        renderer.setOffsetValue(CustomOpenGLRenderer.Channel.GREEN, 0.01f);
        renderer.onDrawFrame(null);
        assertNotEquals(0, renderer.getProgramId());

        // The offsets go up once per change, and again to the program of a surface made anew,
        // as after a pause.
        renderer.onDrawFrame(null);
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        // Each upload gives three values, with green's 0.01 in the middle, so six values mean two
        // uploads across three frames drawn.
        assertEquals(Arrays.asList(-0.004f, 0.01f, 0.008f, -0.004f, 0.01f, 0.008f), RecordingGLES20.uniforms);
    }
}
