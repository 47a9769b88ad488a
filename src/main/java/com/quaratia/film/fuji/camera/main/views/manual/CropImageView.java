package com.quaratia.film.fuji.camera.main.views.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.media.ExifInterface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.models.manual.AspectRatio;
import com.quaratia.film.fuji.camera.models.manual.PictureSettings;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;

// SKELETON: issue 5 fills this in.
public class CropImageView extends ImageView {
    private Bitmap bitmap;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap, ExifInterface exif) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
    }

    public AspectRatio getAspectRatio() {
        return new AspectRatio(bitmap.getWidth(), bitmap.getHeight(), R.string.aspect_ratio);
    }

    public void setAspectRatio(int x, int y) {
    }

    public void setFixedAspectRatio(boolean fixed) {
    }

    public void setActiveInitialSelection(boolean active) {
    }

    public void requestInitialRect(OnReturnAction<Rect> action) {
    }

    public void initCropingSelection(Rect rect) {
    }

    public void setCroppingBoarders(PictureSettings settings) {
    }

    public Rect getCroppedRect() {
        return new Rect();
    }

    public int[] getActualCropRect() {
        return null;
    }

    public Bitmap getCroppedImage() {
        return bitmap;
    }

    public void rotateImage(int degrees) {
    }
}
