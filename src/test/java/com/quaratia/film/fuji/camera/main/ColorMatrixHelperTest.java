/*
 * Checks ColorMatrixHelper's slider matrices by tracing gray inputs through Android's 4x5
 * ColorMatrix array. It also checks that applyAlpha blends a matrix with the identity and leaves
 * its input alone.
 */
package com.quaratia.film.fuji.camera.main;

import android.graphics.ColorMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColorMatrixHelperTest {

    /**
     * A new ColorMatrix is the identity; its array is the reference for no change.
     */
    private static final float[] IDENTITY = new ColorMatrix().getArray();

    /**
     * The red output of a gray input, on the 0..255 scale.
     */
    private static float red(ColorMatrix matrix, float gray) {
        float[] m = matrix.getArray();
        // The array is row-major 4x5: m[0..2] are the red row's weights for R, G and B, and m[4]
        // is its offset. With R = G = B = gray, red out is their sum times gray plus the offset.
        // The alpha weight m[3] is left out.
        return (m[0] + m[1] + m[2]) * gray + m[4];
    }

    @Test
    public void adjustmentMatricesMapColoursAsTheSlidersSay() {
        assertArrayEquals(IDENTITY, ColorMatrixHelper.getLevelAdjustmentMatrix(0, 255).getArray(), 1e-4f);
        ColorMatrix levels = ColorMatrixHelper.getLevelAdjustmentMatrix(20, 235);
        // Levels 20..235 stretch that range to full: 20 maps to 0 and 235 maps to 255.
        assertEquals(0f, red(levels, 20), 1e-3f);
        assertEquals(255f, red(levels, 235), 1e-3f);

        ColorMatrix contrast = ColorMatrixHelper.getContrastAdjustMatrix(50);
        // Contrast 50 scales by 1.5 yet keeps 128 fixed, so the pivot is mid-gray. Contrast -50
        // scales by 0.5, seen at m[12], the blue row's blue weight.
        assertEquals(1.5f, contrast.getArray()[0], 1e-4f);
        assertEquals(128f, red(contrast, 128), 1e-3f);
        assertEquals(0.5f, ColorMatrixHelper.getContrastAdjustMatrix(-50).getArray()[12], 1e-4f);

        // Brightness is a percent of 255, added as the offset: 50 gives 127.5, and -10 takes 25.5
        // off 100.
        assertEquals(127.5f, red(ColorMatrixHelper.getAdjustBrightnessMatrix(50), 0), 1e-3f);
        assertEquals(100f - 25.5f, red(ColorMatrixHelper.getAdjustBrightnessMatrix(-10), 100), 1e-3f);

        assertArrayEquals(IDENTITY, ColorMatrixHelper.getAdjustSaturationMatrix(0).getArray(), 1e-4f);
        float[] gray = ColorMatrixHelper.getAdjustSaturationMatrix(-50).getArray();
        // Equal columns across the rows give every channel the same value, so -50 is full
        // grayscale. Weights summing to 1 keep white at white.
        assertEquals(gray[0], gray[5], 1e-4f);
        assertEquals(gray[1], gray[6], 1e-4f);
        assertEquals(gray[2], gray[12], 1e-4f);
        assertEquals(1f, gray[0] + gray[1] + gray[2], 1e-3f);
    }

    @Test
    public void applyAlphaBlendsANewMatrixWithTheIdentity() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        float[] before = matrix.getArray().clone();

        assertArrayEquals(IDENTITY, ColorMatrixHelper.applyAlpha(matrix, 0).getArray(), 1e-5f);
        assertArrayEquals(before, ColorMatrixHelper.applyAlpha(matrix, 1).getArray(), 1e-5f);
        float[] half = ColorMatrixHelper.applyAlpha(matrix, 0.5f).getArray();
        for (int i = 0; i < 20; i++) {
            assertEquals((IDENTITY[i] + before[i]) / 2, half[i], 1e-5f);
        }
        // Zero tolerance: the input's array must be exactly as it was before the three calls.
        assertArrayEquals(before, matrix.getArray(), 0f);
    }
}
