/*
 * A crop editor that shows a bitmap turned by its EXIF orientation plus any rotateImage steps,
 * with a draggable and resizable selection on top. updateMatrix fits the turned image into the
 * view and sets scale and offset; toView and the touch handling use these to convert between the
 * view and the turned image. turn maps rectangles between the unturned bitmap and the turned image
 * for both saved settings and output. The view must be laid out before the matrix and the delivery
 * of the initial rectangle can happen; onSizeChanged triggers both.
 */
package com.quaratia.film.fuji.camera.main.views.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.media.ExifInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.models.manual.AspectRatio;
import com.quaratia.film.fuji.camera.models.manual.PictureSettings;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;

/**
 * Shows a bitmap turned by its EXIF orientation plus the rotations asked for, with a crop
 * rectangle on it. The rectangle is kept in the pixels of the turned image, so it does not depend
 * on the view's size; getCroppedRect gives it in view coordinates, getActualCropRect in the
 * pixels of the bitmap as it was given.
 */
public class CropImageView extends ImageView {
    /**
     * Never turned itself; rotation is applied only through the image matrix and in
     * getCroppedImage.
     */
    private Bitmap bitmap;
    /**
     * One of 0, 90, 180 or 270, clockwise.
     */
    private int rotation;
    private final RectF crop = new RectF();
    private boolean fixedAspectRatio;
    private int ratioX = 1;
    private int ratioY = 1;
    private boolean activeInitialSelection;
    private OnReturnAction<Rect> initialRectAction;
    /**
     * Scale and offset map turned-image pixels to view pixels: view = offset + image * scale. They
     * are only valid after updateMatrix has run with a laid-out view.
     */
    private float scale = 1;
    private float offsetX;
    private float offsetY;
    /**
     * 16dp. It also sets the frame stroke, the corner touch reach and the smallest allowed
     * selection.
     */
    private final float margin;
    /**
     * While dragging: the fixed corner for a resize, or NaN for a move.
     */
    private float anchorX;
    /**
     * Read only when anchorX is not NaN, that is, during a resize.
     */
    private float anchorY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin = 16 * getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.MATRIX);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(margin / 8);
    }

    /**
     * The selection starts as the whole image.
     */
    public void setImageBitmap(Bitmap bitmap, ExifInterface exif) {
        this.bitmap = bitmap;
        rotation = exif == null ? 0 : exif.getRotationDegrees();
        setImageBitmap(bitmap);
        resetSelection();
        // Returns early before layout; onSizeChanged will fit the image once the view has a size.
        updateMatrix();
    }

    private int imageWidth() {
        // A quarter turn swaps the sides, e.g. a 4000x3000 bitmap at 90 degrees is shown as 3000
        // wide and 4000 high.
        return rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private int imageHeight() {
        return rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    /**
     * The ratio of the image as it is shown, named "Original".
     */
    public AspectRatio getAspectRatio() {
        return new AspectRatio(imageWidth(), imageHeight(), R.string.aspect_ratio_original);
    }

    public void setAspectRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        // With no fixed ratio the numbers are only stored, and they take effect once
        // setFixedAspectRatio(true) is called.
        if (fixedAspectRatio) {
            fitSelectionToRatio();
        }
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        if (fixed) {
            fitSelectionToRatio();
        }
    }

    /**
     * While active, the selection is the initial one (the whole image) and initCroppingSelection
     * may set it; inactive keeps a selection restored from saved borders.
     */
    public void setActiveInitialSelection(boolean active) {
        activeInitialSelection = active;
        if (active) {
            resetSelection();
        }
    }

    /**
     * Calls back once, with the whole image in view coordinates, as soon as the view has its
     * size; never during the call itself.
     */
    public void requestInitialRect(OnReturnAction<Rect> action) {
        initialRectAction = action;
        // Posting keeps the callback out of this call. When the view has no size yet,
        // onSizeChanged posts the delivery instead.
        if (getWidth() > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    deliverInitialRect();
                }
            });
        }
    }

    private void deliverInitialRect() {
        OnReturnAction<Rect> action = initialRectAction;
        if (action != null && bitmap != null && getWidth() > 0) {
            // Cleared before the call, so a later size change does not deliver the rectangle
            // again.
            initialRectAction = null;
            action.onAction(toView(new RectF(0, 0, imageWidth(), imageHeight())));
        }
    }

    public void initCroppingSelection(Rect rect) {
        if (activeInitialSelection && rect != null) {
            // The inverse of toView: subtract the offset and divide by the scale, then clip the
            // result to the image.
            crop.set((rect.left - offsetX) / scale, (rect.top - offsetY) / scale,
                    (rect.right - offsetX) / scale, (rect.bottom - offsetY) / scale);
            crop.intersect(0, 0, imageWidth(), imageHeight());
            invalidate();
        }
    }

    /**
     * Restores a saved crop (its actual crop in bitmap pixels) and takes its ratio.
     */
    public void setCroppingBorders(PictureSettings settings) {
        if (settings.isValidCroppingSetting()) {
            RectF raw = new RectF(settings.getActualCropX(), settings.getActualCropY(),
                    settings.getActualCropX() + settings.getActualCropWidth(),
                    settings.getActualCropY() + settings.getActualCropHeight());
            // Saved crops are in raw bitmap pixels, so they are turned forward into the shown
            // orientation.
            crop.set(turn(raw, bitmap.getWidth(), bitmap.getHeight(), rotation));
            crop.intersect(0, 0, imageWidth(), imageHeight());
            // The ratio is the crop's own pixel size, e.g. a 3000x2000 crop gives 3000:2000, which
            // a fixed ratio will then keep.
            ratioX = Math.round(crop.width());
            ratioY = Math.round(crop.height());
            invalidate();
        }
    }

    public Rect getCroppedRect() {
        return toView(crop);
    }

    /**
     * The selection in the given bitmap's own pixels, as {x, y, height, width}.
     */
    public int[] getActualCropRect() {
        Rect raw = rawCrop();
        return new int[]{raw.left, raw.top, raw.height(), raw.width()};
    }

    /**
     * The selected part of the bitmap, turned as it is shown.
     */
    public Bitmap getCroppedImage() {
        Rect raw = rawCrop();
        // Only the selected part is cut from the unturned bitmap, so just that part needs
        // rotating.
        Bitmap part = Bitmap.createBitmap(bitmap, raw.left, raw.top, raw.width(), raw.height());
        if (rotation == 0) {
            return part;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap turned = Bitmap.createBitmap(part, 0, 0, part.getWidth(), part.getHeight(), matrix, true);
        // The intermediate part is freed only when it is neither the result nor the caller's
        // source bitmap, since createBitmap may hand either one back.
        if (turned != part && part != bitmap) {
            part.recycle();
        }
        return turned;
    }

    /**
     * Turns the image clockwise by the degrees (a multiple of 90); the selection becomes the
     * whole turned image.
     */
    public void rotateImage(int degrees) {
        // The double modulo keeps the result in 0..359 for negative turns, e.g. 0 plus -90 gives
        // 270.
        rotation = ((rotation + degrees) % 360 + 360) % 360;
        resetSelection();
        updateMatrix();
    }

    private Rect rawCrop() {
        // Turning by the remaining degrees undoes the rotation; the width and height passed in are
        // those of the turned image.
        RectF raw = turn(crop, imageWidth(), imageHeight(), (360 - rotation) % 360);
        Rect result = new Rect();
        raw.round(result);
        // Rounding can push an edge one pixel past the bitmap; clipping keeps createBitmap inside
        // its bounds.
        result.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return result;
    }

    /**
     * Maps a rectangle of a width x height image into that image turned clockwise by degrees.
     */
    private static RectF turn(RectF r, int width, int height, int degrees) {
        // For 90 degrees a point (x, y) goes to (height - y, x); e.g. in a 4000x3000 image the
        // rect 0,0,100,50 becomes 2950,0,3000,100.
        switch (degrees) {
            case 90:
                return new RectF(height - r.bottom, r.left, height - r.top, r.right);
            case 180:
                return new RectF(width - r.right, height - r.bottom, width - r.left, height - r.top);
            case 270:
                return new RectF(r.top, width - r.right, r.bottom, width - r.left);
            default:
                return new RectF(r);
        }
    }

    private void resetSelection() {
        if (bitmap != null) {
            crop.set(0, 0, imageWidth(), imageHeight());
            if (fixedAspectRatio) {
                fitSelectionToRatio();
            }
            invalidate();
        }
    }

    /**
     * The largest rectangle of the ratio that fits the image, centred on the current selection.
     */
    private void fitSelectionToRatio() {
        if (bitmap == null || ratioX <= 0 || ratioY <= 0) {
            return;
        }
        float width = imageWidth();
        // E.g. a 4000x3000 image with ratio 1:1 gives height 4000, which is too tall, so it
        // becomes 3000x3000; centred on a full selection, left is 500 and top is 0.
        float height = width * ratioY / ratioX;
        if (height > imageHeight()) {
            height = imageHeight();
            width = height * ratioX / ratioY;
        }
        // The centre follows the old selection but is clamped, so the new rectangle never leaves
        // the image.
        float left = Math.max(0, Math.min(imageWidth() - width, crop.centerX() - width / 2));
        float top = Math.max(0, Math.min(imageHeight() - height, crop.centerY() - height / 2));
        crop.set(left, top, left + width, top + height);
        invalidate();
    }

    private Rect toView(RectF r) {
        return new Rect(Math.round(offsetX + r.left * scale), Math.round(offsetY + r.top * scale),
                Math.round(offsetX + r.right * scale), Math.round(offsetY + r.bottom * scale));
    }

    /**
     * Fits the turned image into the view, inside a margin that leaves the corners touchable.
     */
    private void updateMatrix() {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        // E.g. a 1080x1920 view with a 48px margin and a 4000x3000 image gives scale min(984/4000,
        // 1824/3000) = 0.246, offsetX 48 and offsetY 591.
        scale = Math.min((getWidth() - 2 * margin) / imageWidth(), (getHeight() - 2 * margin) / imageHeight());
        offsetX = (getWidth() - imageWidth() * scale) / 2;
        offsetY = (getHeight() - imageHeight() * scale) / 2;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Rotation about the origin moves the image into negative coordinates; this translation by
        // the turned width or height brings it back to 0,0 before scaling.
        matrix.postTranslate(rotation == 90 || rotation == 180 ? imageWidth() : 0,
                rotation == 180 || rotation == 270 ? imageHeight() : 0);
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
        setImageMatrix(matrix);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
        if (initialRectAction != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    deliverInitialRect();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // Four shade bands cover everything outside the selection, then the white frame outlines
        // it.
        Rect r = toView(crop);
        canvas.drawRect(0, 0, getWidth(), r.top, shadePaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, shadePaint);
        canvas.drawRect(r, framePaint);
    }

    /**
     * A touch near a corner resizes from the opposite corner (keeping a fixed ratio); a touch
     * inside moves the selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Touch points are converted to turned-image pixels, the same space as crop.
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        // The reach is two margins in view pixels, so corners are equally easy to grab at any
        // scale.
        float reach = 2 * margin / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean nearLeft = Math.abs(x - crop.left) < reach;
                boolean nearRight = Math.abs(x - crop.right) < reach;
                boolean nearTop = Math.abs(y - crop.top) < reach;
                boolean nearBottom = Math.abs(y - crop.bottom) < reach;
                // A touch counts as a corner only when it is near both a vertical and a horizontal
                // edge. Near one edge alone it acts as a move if it is inside, and touches outside
                // the selection are not taken.
                if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                    anchorX = nearLeft ? crop.right : crop.left;
                    anchorY = nearTop ? crop.bottom : crop.top;
                } else if (crop.contains(x, y)) {
                    anchorX = Float.NaN;
                } else {
                    return false;
                }
                dragging = true;
                lastX = x;
                lastY = y;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    if (Float.isNaN(anchorX)) {
                        // The step is clamped so the selection stops at the image edges instead of
                        // leaving them.
                        float dx = Math.max(-crop.left, Math.min(imageWidth() - crop.right, x - lastX));
                        float dy = Math.max(-crop.top, Math.min(imageHeight() - crop.bottom, y - lastY));
                        crop.offset(dx, dy);
                    } else {
                        resizeTo(x, y);
                    }
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void resizeTo(float x, float y) {
        // The limit is the room between the anchor and the image edge on the finger's side.
        float maxWidth = x > anchorX ? imageWidth() - anchorX : anchorX;
        float maxHeight = y > anchorY ? imageHeight() - anchorY : anchorY;
        float width = Math.min(Math.abs(x - anchorX), maxWidth);
        float height = Math.min(Math.abs(y - anchorY), maxHeight);
        if (fixedAspectRatio) {
            // With a fixed ratio the width is cut to what the height allows, then the height is
            // recomputed from it, so the result fits both limits.
            width = Math.min(width, height * ratioX / ratioY);
            height = width * ratioY / ratioX;
        }
        float least = 2 * margin / scale;
        // A size below two margins on screen is ignored, so the selection keeps its last valid
        // size.
        if (width < least || height < least) {
            return;
        }
        // The finger may cross the anchor, so the rectangle is placed on whichever side of the
        // anchor the finger is.
        float left = x > anchorX ? anchorX : anchorX - width;
        float top = y > anchorY ? anchorY : anchorY - height;
        crop.set(left, top, left + width, top + height);
    }
}
