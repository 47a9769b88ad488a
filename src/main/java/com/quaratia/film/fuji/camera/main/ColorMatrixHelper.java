/*
 * Builds Android 4x5 colour matrices for the editor's adjustments. Levels, contrast and brightness
 * reduce to one scale and one offset shared by red, green and blue through scaleAndShift, and
 * applyAlpha weakens any matrix toward the identity. Each call returns a new matrix, so callers
 * concatenate the results in the order they want them applied.
 */
package com.quaratia.film.fuji.camera.main;

import android.graphics.ColorMatrix;

/**
 * The colour matrices of the editor's adjustments. Each takes the value that Adjustment.getValue
 * gives: levels on the 0..255 scale, contrast, brightness and saturation in -50..50.
 */
public class ColorMatrixHelper {

    /**
     * Stretches shadows..highlights over 0..255. For example 20..235 maps 20 to 0 and 235 to 255;
     * 0..255 gives the identity.
     */
    public static ColorMatrix getLevelAdjustmentMatrix(float shadows, float highlights) {
        float scale = 255f / (highlights - shadows);
        return scaleAndShift(scale, -shadows * scale);
    }

    /**
     * Scales around mid-gray 128 by 1 + contrast / 100, so -50..50 gives 0.5..1.5.
     */
    public static ColorMatrix getContrastAdjustMatrix(float contrast) {
        float scale = 1f + contrast / 100f;
        // The shift keeps 128 fixed: at contrast 50 the scale is 1.5 and the shift is -64, so 128
        // * 1.5 - 64 = 128.
        return scaleAndShift(scale, 128f * (1f - scale));
    }

    /**
     * Shifts every channel by brightness percent of the full range: 50 adds 127.5.
     */
    public static ColorMatrix getAdjustBrightnessMatrix(float brightness) {
        return scaleAndShift(1f, brightness * 255f / 100f);
    }

    /**
     * -50 gives gray, 0 the picture as it is, 50 twice the saturation.
     */
    public static ColorMatrix getAdjustSaturationMatrix(float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1f + saturation / 50f);
        return matrix;
    }

    /**
     * A new matrix between the identity (alpha 0) and the given matrix (alpha 1), which stays as
     * it is.
     */
    public static ColorMatrix applyAlpha(ColorMatrix matrix, float alpha) {
        float[] identity = new ColorMatrix().getArray();
        float[] values = matrix.getArray();
        float[] blended = new float[20];
        for (int i = 0; i < 20; i++) {
            // The blend is linear per entry: at alpha 0.5 a diagonal entry of 0.299 becomes 1 +
            // (0.299 - 1) * 0.5 = 0.6495.
            blended[i] = identity[i] + (values[i] - identity[i]) * alpha;
        }
        return new ColorMatrix(blended);
    }

    /**
     * The alpha row stays the identity, and shift is in 0..255 colour units.
     */
    private static ColorMatrix scaleAndShift(float scale, float shift) {
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0});
    }
}
