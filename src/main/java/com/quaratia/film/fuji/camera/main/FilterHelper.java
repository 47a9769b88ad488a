package com.quaratia.film.fuji.camera.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;

import com.quaratia.film.fuji.camera.models.manual.AspectRatio;
import com.quaratia.film.fuji.camera.models.manual.ColorFilter;
import com.quaratia.film.fuji.camera.models.manual.Filter;
import com.quaratia.film.fuji.camera.models.manual.PreviewFilter;
import com.quaratia.film.fuji.camera.utils.RealmDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// SKELETON: issue 3 fills this in.
public class FilterHelper {

    public static Filter[] gudakOverlayFilterObjects = new Filter[0];
    public static Filter[] grainFilters = new Filter[0];
    public static ColorFilter[] colorFilterObjects = new ColorFilter[0];
    public static ColorFilter[] adjustSettings = new ColorFilter[0];
    public static AspectRatio[] aspect_ratios = new AspectRatio[1];

    public static Bitmap filterBitmap(Context context, Bitmap bitmap, Date date) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap filterBitmapMain(Context context, Bitmap bitmap, Date date, RealmDB realm, Long pictureId) {
        return filterBitmap(context, bitmap, date);
    }

    public static Bitmap scaleImageWithMaxSize(Bitmap bitmap, float maxSize) {
        return bitmap;
    }

    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap, boolean recycle) {
        return bitmap;
    }

    public static boolean deviceHaveMemoryForLargeImage() {
        return true;
    }

    public static int getScreenWidth() {
        return 1080;
    }

    public static int getSuggestedDateRotation(int width, int height) {
        return 0;
    }

    public static int findIndexById(Filter[] filters, String id) {
        return -1;
    }

    public static List<PreviewFilter> getProcessedPictureList(Context context, Bitmap bitmap, int rotationDegrees, Filter[] filters) {
        return new ArrayList<>();
    }

    public static Bitmap getFilterPreview(Context context, PreviewFilter previewFilter, Integer rotationDegrees, Bitmap bitmap) {
        return bitmap;
    }

    public static Bitmap getGrainPreview(Context context, PreviewFilter previewFilter, Integer rotationDegrees, Bitmap bitmap) {
        return bitmap;
    }

    public static Bitmap applyLutFilter(Context context, Bitmap bitmap, int lutResId, float alpha) {
        return bitmap;
    }

    public static void applyFilterToCanvas(Canvas canvas, int filterIndex, float alpha, Context context, int rotation) {
    }

    public static void applyColorFilterToCanvas(Canvas canvas, int colorFilterIndex, float alpha, Context context) {
    }

    public static void applyGrainToCanvas(Canvas canvas, int grainIndex, float alpha, Context context, int rotation) {
    }

    public static void applyNoiseToCanvas(Canvas canvas, float value, Context context) {
    }

    public static void applyVignetteToCanvas(Canvas canvas, float value, Context context) {
    }

    public static void createChromaticAbberationWithColorMatrix(Context context, Bitmap bitmap, Canvas canvas, int power, List<ColorMatrix> matrices) {
    }

    public static void addDateStamp(Context context, Canvas canvas, int width, int height, int dateStampIndex, int rotation,
                                    float scale, String format, Boolean leadingZeros, Calendar customDate) {
    }
}
