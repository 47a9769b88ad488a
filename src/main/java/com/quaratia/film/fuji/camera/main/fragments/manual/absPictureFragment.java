/*
 * Base for the picture-editing fragments. It reads the path, URI, id, final path, thumbnail path
 * and dates back from the arguments bundle that the factories fill, each returning null when there
 * are no arguments. loadImage scales a bitmap into scaledDownBitmap, then rotatePicture derives
 * tempBitmap from it using rotationDegrees, which subclasses change.
 */
package com.quaratia.film.fuji.camera.main.fragments.manual;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import com.quaratia.film.fuji.camera.main.FilterHelper;
import com.quaratia.film.fuji.camera.main.absBaseManagingFragment;

import java.util.Date;

public class absPictureFragment extends absBaseManagingFragment {

    protected static final String KEY_PICTURE_URL = "KEY_PICTURE_URL";
    protected static final String KEY_PICTURE_URI = "KEY_PICTURE_URI";
    protected static final String KEY_PICTURE_ID = "KEY_PICTURE_ID";
    protected static final String KEY_PICTURE_FINAL_URL = "KEY_PICTURE_FINAL_URL";
    protected static final String KEY_PICTURE_THUMBNAIL_URL = "KEY_PICTURE_THUMBNAIL_URL";
    protected static final String KEY_PICTURE_DATE = "KEY_PICTURE_DATE";
    protected static final String KEY_ORIGINAL_CREATION_DATE = "KEY_ORIGINAL_CREATION_DATE";
    /**
     * Degrees applied by rotatePicture. At zero, tempBitmap is scaledDownBitmap itself.
     */
    protected int rotationDegrees = 0;
    protected Bitmap scaledDownBitmap;
    /**
     * Scaled dimensions, set by loadImage.
     */
    protected int width;
    protected int height;
    protected Bitmap tempBitmap;

    public Long getPictureId() {
        return getArguments() != null ? getArguments().getLong(KEY_PICTURE_ID) : null;
    }

    public String getPictureUrl() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_URL) : null;
    }

    public Uri getPictureURI() {
        return getArguments() != null ? (Uri) getArguments().getParcelable(KEY_PICTURE_URI) : null;
    }

    /**
     * Recycles the previous tempBitmap only when it is a separate bitmap and never
     * scaledDownBitmap, which stays the source for later rotations. width and height bound the
     * region of scaledDownBitmap that is rotated.
     */
    protected void rotatePicture(int width, int height ) {
        if (rotationDegrees !=0 ) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            if (tempBitmap != null && tempBitmap !=scaledDownBitmap) tempBitmap.recycle();
            tempBitmap = Bitmap.createBitmap(scaledDownBitmap, 0, 0, width, height, matrix, true);
        } else {
            if (tempBitmap != null && tempBitmap !=scaledDownBitmap) tempBitmap.recycle();
            tempBitmap = scaledDownBitmap;
        }

    }

    /**
     * Caps the longer side at 600 pixels, or at the screen width if smaller, keeping the ratio
     * with integer division. With a 1080 screen, a 4000x3000 landscape gives width 600 and height
     * 3000*600/4000 = 450. A 3000x4000 portrait gives height 600 and width 3000*600/4000 = 450. A
     * square image takes the landscape path and becomes 600x600.
     */
    protected void loadImage(Bitmap originalBitmap){
        boolean orientationIsPortrait = originalBitmap.getHeight() > originalBitmap.getWidth();

        width = Math.min(600, FilterHelper.getScreenWidth());
        height = originalBitmap.getHeight()*width/originalBitmap.getWidth();

        if (orientationIsPortrait){
            height = width;
            width = originalBitmap.getWidth()*height /originalBitmap.getHeight();
        }

        // filter false selects nearest-neighbour scaling.
        scaledDownBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);

        rotatePicture(width, height);
    }


    public String getPictureFinalUrl() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_FINAL_URL) : null;
    }

    public String getPictureThumbnailUrl() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_THUMBNAIL_URL) : null;
    }

    public Date getCreationDate() {
        return getArguments() != null ? (Date) getArguments().getSerializable(KEY_PICTURE_DATE) : null;
    }

    public Date getOriginalCreationDate() {
        return getArguments() != null ? (Date) getArguments().getSerializable(KEY_ORIGINAL_CREATION_DATE) : null;
    }

}
