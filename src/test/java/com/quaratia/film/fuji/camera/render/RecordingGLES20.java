/*
 * Keeps each value handed to GLES20.glUniform1f in call order, while all other GLES20 calls keep
 * the parent shadow's behaviour.
 */
package com.quaratia.film.fuji.camera.render;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's GLES20 shadow that also keeps the float uniforms a renderer uploads.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    static final List<Float> uniforms = new ArrayList<>();

    /**
     * The location is dropped, so values are told apart only by their order.
     */
    @Implementation
    protected static void glUniform1f(int location, float value) {
        uniforms.add(value);
    }
}
