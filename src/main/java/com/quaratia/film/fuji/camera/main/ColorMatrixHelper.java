package com.quaratia.film.fuji.camera.main;

import android.graphics.ColorMatrix;

// SKELETON: issue 3 fills this in.
public class ColorMatrixHelper {

    public static ColorMatrix getLevelAdjustmentMatrix(float shadows, float highlights) {
        return new ColorMatrix();
    }

    public static ColorMatrix getContrastAdjustMatrix(float contrast) {
        return new ColorMatrix();
    }

    public static ColorMatrix getAdjustBrightensMatrix(float brightness) {
        return new ColorMatrix();
    }

    public static ColorMatrix getAdjustSaturationMatrix(float saturation) {
        return new ColorMatrix();
    }

    public static ColorMatrix applyAlpha(ColorMatrix matrix, float alpha) {
        return matrix;
    }
}
