package com.quaratia.film.fuji.camera.utils;

import android.graphics.Bitmap;

import com.google.android.cameraview.CameraView;

public class CameraUtils {
    /**
     * Crops from the top-left corner to the viewport's aspect ratio and recycles the source unless
     * it is the result, so callers must use only the returned bitmap.
     */
    public static Bitmap fitViewport(CameraView cameraView, Bitmap bitmap) {

        int[] imageSize = new int[]{bitmap.getWidth(), bitmap.getHeight()};
        int[] viewportSize = new int[]{cameraView.getWidth(), cameraView.getHeight()};
        final int[] croppedSizes = {0, 0};
        // 1 when the viewport is portrait. Example: image 3000x4000 and view 1080x1920 give a
        // height of 4000 and a width of 4000 * 1080 / 1920 = 2250.
        int positiveCorrDimension = viewportSize[0] < viewportSize[1] ? 1 : 0;
        int negativeCorrDimension = ((positiveCorrDimension + 1) % 2);
        // The long side is also kept short enough for the other side to fit inside the image.
        croppedSizes[positiveCorrDimension] = Math.min(Math.min(imageSize[positiveCorrDimension], 4000),
                (imageSize[negativeCorrDimension] * viewportSize[positiveCorrDimension]) / viewportSize[negativeCorrDimension]);
        croppedSizes[negativeCorrDimension] = ((croppedSizes[positiveCorrDimension] * viewportSize[negativeCorrDimension]) /
                viewportSize[positiveCorrDimension]);
        final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                croppedSizes[0], croppedSizes[1]);
        // createBitmap can return the source itself when the crop covers it entirely.
        if (croppedBitmap != bitmap) {
            bitmap.recycle();
        }
        return croppedBitmap;
    }

    public static Bitmap crop3To2(CameraView cameraView, Bitmap bitmap){
        int[] imageSize = new int[]{bitmap.getWidth(), bitmap.getHeight()};
        // Fixed 3:2 landscape ratio; cameraView is not read. Example: 4000x3000 becomes 4000 x
        // 4000 * 2 / 3 = 2666.
        int[] viewportSize = new int[]{3, 2};
        final int[] croppedSizes = {0, 0};
        int positiveCorrDimension = viewportSize[0] < viewportSize[1] ? 1 : 0;
        int negativeCorrDimension = ((positiveCorrDimension + 1) % 2);
        // The long side is also kept short enough for the other side to fit inside the image.
        croppedSizes[positiveCorrDimension] = Math.min(Math.min(imageSize[positiveCorrDimension], 4000),
                (imageSize[negativeCorrDimension] * viewportSize[positiveCorrDimension]) / viewportSize[negativeCorrDimension]);
        croppedSizes[negativeCorrDimension] = ((croppedSizes[positiveCorrDimension] * viewportSize[negativeCorrDimension]) /
                viewportSize[positiveCorrDimension]);
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                croppedSizes[0], croppedSizes[1]);
        // createBitmap can return the source itself when the crop covers it entirely. Recycling it
        // then would destroy the result.
        if(croppedBitmap!=bitmap){
            bitmap.recycle();
        }
        return croppedBitmap;
    }
}
