/*
 * An image view that draws its own content description as a small centred caption after the image,
 * so the icon and its label always share visibility and layout. The caption paint is set up once
 * in the constructor and read on every draw.
 */
package com.quaratia.film.fuji.camera.main.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.quaratia.film.fuji.camera.R;

/**
 * An icon button with its word: the content description is written in white across the bottom,
 * under the image that the layout's bottom padding lifts, and apart from the image's colour
 * filter. Being a view of its own, the word shows and hides with the icon.
 */
public class LabeledImageView extends AppCompatImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.white));
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Sp units, so the caption follows the user's font scale as well as the screen density.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            // The baseline sits one descent above the bottom edge, so letters with descenders stay
            // inside the view; the caption is drawn after super.onDraw, so it lies over the image.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f, getHeight() - mPaint.descent(), mPaint);
        }
    }
}
