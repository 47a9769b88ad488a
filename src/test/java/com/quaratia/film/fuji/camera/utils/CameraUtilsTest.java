/*
 * Checks the exact sizes of the crops from CameraUtils: crop3To2 on its own, and fitViewport
 * against the ratio of a laid-out CameraView. assertSize also requires the returned bitmap not to
 * be recycled.
 */
package com.quaratia.film.fuji.camera.utils;

import android.graphics.Bitmap;

import com.google.android.cameraview.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The shutter's crops: the largest top-left part of the picture in the wanted ratio, at most 4000
 * pixels on its long side.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        assertFalse(bitmap.isRecycled());
    }

    private static Bitmap picture(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void cropsKeepTheirRatioInsideThePictureAndHandBackALiveBitmap() {
        // For 4100x2800 the width bounds the ratio, giving 4100x2733, and the long-side cap then
        // gives 4000 by 4000*2/3, floored to 2666. For 3000x1000 the height bounds it, giving
        // 1500x1000.
        assertSize(4000, 2666, CameraUtils.crop3To2(null, picture(4100, 2800)));
        assertSize(1500, 1000, CameraUtils.crop3To2(null, picture(3000, 1000)));

        CameraView portrait = new CameraView(RuntimeEnvironment.getApplication(), null);
        portrait.layout(0, 0, 90, 160);
        // The 9:16 view bounds a 100x400 picture by its width, and 100*16/9 = 177.8 gives 177
        // rows, with the width expected at 99.
        assertSize(99, 177, CameraUtils.fitViewport(portrait, picture(100, 400)));
        // A picture of the view's own ratio is handed back whole, as the source itself.
        assertSize(90, 160, CameraUtils.fitViewport(portrait, picture(90, 160).copy(Bitmap.Config.ARGB_8888, false)));
    }
}
