/*
 * Turns a camera picture into a developed film print. filterBitmap and filterBitmapMain build or
 * load a PictureSettings and hand it to develop. develop crops, runs the LUT and folds the
 * colour-matrix adjustments into one paint. It then draws plainly or as the split-channel 3D
 * effect, and paints grain, noise, vignette, overlay, tint, light leak and date stamp onto the
 * same canvas. The public static arrays are the shared catalogue: stored settings refer to their
 * entries by id or by position, so their order matters. The preview helpers run the same pipeline
 * on a copy at most 200 px long.
 */
package com.quaratia.film.fuji.camera.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.models.manual.Adjustment;
import com.quaratia.film.fuji.camera.models.manual.AspectRatio;
import com.quaratia.film.fuji.camera.models.manual.ColorFilter;
import com.quaratia.film.fuji.camera.models.manual.Filter;
import com.quaratia.film.fuji.camera.models.manual.PictureSettings;
import com.quaratia.film.fuji.camera.models.manual.PreviewFilter;
import com.quaratia.film.fuji.camera.utils.RealmDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The film look: the filter, grain, colour filter, adjustment and aspect ratio data, and the
 * layers that develop a picture on a Canvas.
 */
public class FilterHelper {

    /**
     * develop compares a filter's category with this to skip the 3D split for black-and-white
     * filters.
     */
    private static final String CATEGORY_BW = "BW";
    /**
     * The filter that gives each theme its look, by theme id (Settings.FILTER_THEME_NAMES).
     */
    private static final String[] THEME_FILTER_IDS = new String[]{"Classic", "Vintage", "Mono"};
    /**
     * The editor's default 3D power, also used when the 3D effect is on in the settings.
     */
    private static final int EFFECT_3D_POWER = 25;
    /**
     * Fixed light-leak strength: paint alpha round(255 * 0.6) = 153.
     */
    private static final float LIGHT_LEAK_ALPHA = 0.6f;
    /**
     * Cap on tint coverage: alpha 1 gives round(255 * 0.5) = 128 of 255.
     */
    private static final float COLOR_FILTER_MAX_ALPHA = 0.5f;
    /**
     * Noise alpha out of 255 at value 1; value 0.5 gives 48.
     */
    private static final float NOISE_MAX_ALPHA = 96f;
    /**
     * Side of the random tile that the noise shader repeats, so the pattern recurs every 128 px.
     */
    private static final int NOISE_TILE_SIZE = 128;
    /**
     * Stamp text height as a share of the picture's shorter side, at scale 1.
     */
    private static final float DATE_STAMP_SIZE = 0.05f;
    /**
     * Picked by dateStampIndex - 1, so only indices 1..3 are valid.
     */
    private static final int[] DATE_STAMP_COLORS = new int[]{R.color.date_stamp_orange, R.color.date_stamp_yellow,
            R.color.date_stamp_red};
    /**
     * Longest side of filter and grain previews, in pixels.
     */
    private static final float PREVIEW_SIZE = 200f;
    /**
     * Saving a 4000 px picture holds about four 48 MB copies at once.
     */
    private static final long LARGE_IMAGE_MEMORY = 256L * 1024 * 1024;

    /**
     * Overlay filters in category order. Filters without an overlay image have resource id 0.
     */
    public static Filter[] gudakOverlayFilterObjects = new Filter[]{
            new Filter("Classic", "Film", 0, 0, null, null, R.color.filter_category_film, 1.0, null, R.drawable.lut_classic),
            new Filter("Vintage", "Film", 0, 0, null, null, R.color.filter_category_film, 1.0, null, R.drawable.lut_vintage),
            new Filter("Faded", "Film", 0, 0, null, null, R.color.filter_category_film, 1.0, null, new ColorMatrix(new float[]{
                    0.85f, 0, 0, 0, 30,
                    0, 0.85f, 0, 0, 25,
                    0, 0, 0.8f, 0, 35,
                    0, 0, 0, 1, 0})),
            new Filter("Mono", CATEGORY_BW, 0, 0, null, null, R.color.filter_category_bw, 1.0, null, new ColorMatrix(new float[]{
                    0.299f, 0.587f, 0.114f, 0, 0,
                    0.299f, 0.587f, 0.114f, 0, 0,
                    0.299f, 0.587f, 0.114f, 0, 0,
                    0, 0, 0, 1, 0})),
            new Filter("Sunset", "Light", R.drawable.filter_light_sunset, R.drawable.filter_light_sunset, null, null,
                    R.color.filter_category_light, 0.7, PorterDuff.Mode.SCREEN),
            new Filter(R.drawable.filter_light_flare, R.drawable.filter_light_flare, null, null, R.color.filter_category_light,
                    0.8, PorterDuff.Mode.SCREEN, "Flare", "Light", true)
    };

    /**
     * Stored grain indices point at positions here, so reordering changes what saved pictures
     * show.
     */
    public static Filter[] grainFilters = new Filter[]{
            new Filter("Dust", "Grain", R.drawable.grain_dust, R.drawable.grain_dust, null, null, R.color.gray, 0.8,
                    PorterDuff.Mode.SCREEN),
            new Filter("Fine", "Grain", R.drawable.grain_fine, R.drawable.grain_fine, null, null, R.color.gray, 1.0,
                    PorterDuff.Mode.OVERLAY)
    };

    /**
     * Entry 0 is "none"; the others hold their colour resource as both colour and thumbnail.
     */
    public static ColorFilter[] colorFilterObjects = new ColorFilter[]{
            new ColorFilter(0, R.color.white, R.string.color_filter_none),
            new ColorFilter(R.color.color_filter_warm, R.color.color_filter_warm, R.string.color_filter_warm),
            new ColorFilter(R.color.color_filter_cool, R.color.color_filter_cool, R.string.color_filter_cool),
            new ColorFilter(R.color.color_filter_green, R.color.color_filter_green, R.string.color_filter_green),
            new ColorFilter(R.color.color_filter_rose, R.color.color_filter_rose, R.string.color_filter_rose)
    };

    /**
     * One entry per Adjustment, filled by the static block at its ordinal, so
     * adjustSettings[a.ordinal()] is a's entry.
     */
    public static ColorFilter[] adjustSettings = new ColorFilter[Adjustment.values().length];

    static {
        for (Adjustment adjustment : Adjustment.values()) {
            adjustSettings[adjustment.ordinal()] = new ColorFilter(adjustment);
        }
    }

    /**
     * Slot 0 is the picture's own ratio, which the crop screen sets; 3:2 is the camera's until then.
     */
    public static AspectRatio[] aspect_ratios = new AspectRatio[]{
            new AspectRatio(3, 2, R.string.aspect_ratio_original),
            new AspectRatio(1, 1, R.string.aspect_ratio_1_1),
            new AspectRatio(3, 2, R.string.aspect_ratio_3_2),
            new AspectRatio(4, 3, R.string.aspect_ratio_4_3),
            new AspectRatio(16, 9, R.string.aspect_ratio_16_9)
    };

    /**
     * Develops a picture with the look that the settings choose: the theme's filter, the light
     * leak, the 3D effect (not on black and white) and the date stamp in the theme's style,
     * horizontal at the bottom or turned as the picture suggests. The bitmap is kept.
     */
    public static Bitmap filterBitmap(Context context, Bitmap bitmap, Date date) {
        // The theme id indexes THEME_FILTER_IDS, so it must be 0..2.
        int theme = Settings.getFilterThemeId();
        PictureSettings look = look(THEME_FILTER_IDS[theme], null);
        // look() turns 3D off, so the setting must be applied afterwards to take effect.
        look.setEffect3d(Settings.isEffect3dEnabled() ? EFFECT_3D_POWER : 0);
        if (Settings.getDateStampActive()) {
            // Theme 0 uses stamp style 1; every other theme uses style 2.
            look.setDateStampIndex(theme == 0 ? 1 : 2);
            look.setDateStampRotation(Settings.getDateStampAtBottom() ? 0
                    : getSuggestedDateRotation(bitmap.getWidth(), bitmap.getHeight()));
        }
        // stampDate puts the settings' year on the capture date; the light leak is applied only on
        // paths through filterBitmap.
        return develop(context, bitmap, look, stampDate(date), Settings.isEffectLightleakEnabled());
    }

    /**
     * Develops a picture with its stored editor settings, as the editor saves it; a picture
     * without settings gets filterBitmap's look.
     */
    public static Bitmap filterBitmapMain(Context context, Bitmap bitmap, Date date, RealmDB realm, Long pictureId) {
        PictureSettings settings = realm.getPictureSettings(pictureId);
        // Without stored editor settings the camera's own look is used, light leak included.
        if (settings == null) {
            return filterBitmap(context, bitmap, date);
        }
        // Stored settings are developed without the light leak.
        return develop(context, bitmap, settings, stampDate(date), false);
    }

    /**
     * The same bitmap when its longest side is within maxSize, else a scaled copy whose longest
     * side is maxSize.
     */
    public static Bitmap scaleImageWithMaxSize(Bitmap bitmap, float maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest <= maxSize) {
            return bitmap;
        }
        // For 4000x3000 and maxSize 200 the ratio is 0.05, giving 200x150. The longest side is set
        // to maxSize directly so rounding cannot miss it, and Math.max keeps very thin sides at
        // least 1 px.
        float ratio = maxSize / longest;
        return Bitmap.createScaledBitmap(bitmap,
                width == longest ? (int) maxSize : Math.max(1, Math.round(width * ratio)),
                height == longest ? (int) maxSize : Math.max(1, Math.round(height * ratio)), true);
    }

    /**
     * Turns the picture by whole quarter turns, pixel by pixel, so no pixel is resampled; other
     * angles round to the nearest quarter turn.
     */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap, boolean recycle) {
        // Normalises to 0..3 clockwise quarter turns: -90 gives -1, then 3; 135 rounds 1.5 to 2;
        // -45 rounds -0.5 to 0.
        int turns = ((Math.round(degrees / 90f) % 4) + 4) % 4;
        if (turns == 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] source = new int[width * height];
        bitmap.getPixels(source, 0, width, 0, 0, width, height);
        // One or three turns swap width and height.
        int newWidth = turns == 2 ? width : height;
        int newHeight = turns == 2 ? height : width;
        int[] target = new int[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // turns 1 is clockwise: in a 4x2 image the top-right pixel (3, 0) lands at (1, 3),
                // the bottom-right of the 2x4 result. turns 3 is the reverse, and turns 2 mirrors
                // both axes.
                int tx = turns == 1 ? height - 1 - y : (turns == 2 ? width - 1 - x : y);
                int ty = turns == 1 ? x : (turns == 2 ? height - 1 - y : width - 1 - x);
                target[ty * newWidth + tx] = source[y * width + x];
            }
        }
        // The result is ARGB_8888 whatever the source config was.
        Bitmap rotated = Bitmap.createBitmap(target, newWidth, newHeight, Bitmap.Config.ARGB_8888);
        // Recycling comes after the pixels are copied, and the caller must not use the source
        // afterwards.
        if (recycle) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static boolean deviceHaveMemoryForLargeImage() {
        // Compares the heap limit with 256 MB, the room the constant's comment gives for a large
        // save.
        return Runtime.getRuntime().maxMemory() >= LARGE_IMAGE_MEMORY;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * A portrait picture is a turned landscape frame, so its stamp runs up the side (90).
     */
    public static int getSuggestedDateRotation(int width, int height) {
        // Square pictures count as landscape and get 0.
        return height > width ? 90 : 0;
    }

    /**
     * The position of the filter with this id, -1 when there is none.
     */
    public static int findIndexById(Filter[] filters, String id) {
        for (int i = 0; i < filters.length; i++) {
            // The comparison is exact and case-sensitive; the first match wins.
            if (filters[i].getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entry 0 is "none" and holds the bitmap itself; entry i + 1 waits for the preview of
     * filters[i]. The bitmap is already turned, so rotationDegrees is not applied.
     */
    public static List<PreviewFilter> getProcessedPictureList(Context context, Bitmap bitmap, int rotationDegrees, Filter[] filters) {
        List<PreviewFilter> list = new ArrayList<>();
        list.add(new PreviewFilter(bitmap, null));
        for (Filter filter : filters) {
            list.add(new PreviewFilter(null, filter));
        }
        return list;
    }

    /**
     * A small copy of the bitmap with the entry's filter; "none" gives the bitmap itself. The
     * bitmap is already turned, so rotationDegrees is not applied.
     */
    public static Bitmap getFilterPreview(Context context, PreviewFilter previewFilter, Integer rotationDegrees, Bitmap bitmap) {
        // The look has only a filter id: 3D off, filter alpha 1, and no grain, tint or stamp. The
        // levels matrix stays the identity, so the preview shows the filter alone.
        return previewFilter.getFilter() == null ? bitmap
                : preview(context, bitmap, look(previewFilter.getFilter().getId(), null));
    }

    /**
     * As getFilterPreview, with the entry's grain at the editor's default strength.
     */
    public static Bitmap getGrainPreview(Context context, PreviewFilter previewFilter, Integer rotationDegrees, Bitmap bitmap) {
        // With a null filter id, storedIndex falls back to the unset index, -1, so no filter is
        // drawn. The grain gets develop's default alpha of 50, half its max alpha.
        return previewFilter.getFilter() == null ? bitmap
                : preview(context, bitmap, look(null, previewFilter.getFilter().getId()));
    }

    /**
     * A new bitmap whose colours are looked up in the LUT image (blue picks the tile, red and
     * green the column and row inside it; a 512x512 image holds 64 levels in 8x8 tiles), blended
     * with the original colours by alpha.
     */
    public static Bitmap applyLutFilter(Context context, Bitmap bitmap, int lutResId, float alpha) {
        Bitmap lut = decode(context, lutResId);
        int lutWidth = lut.getWidth();
        int[] table = new int[lutWidth * lut.getHeight()];
        lut.getPixels(table, 0, lutWidth, 0, 0, lutWidth, lut.getHeight());
        // The LUT's pixels are already copied to table, so its bitmap can be freed at once.
        lut.recycle();
        // The table holds levels cubed pixels: 512 * 512 = 262144, whose cube root is 64, and 512
        // / 64 gives 8 tiles per row.
        int levels = (int) Math.round(Math.cbrt(table.length));
        int tilesPerRow = lutWidth / levels;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One row buffer is read, mapped in place and written back per line, so the extra memory
        // is one row rather than a full pixel array.
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int color = row[x];
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                int tile = level(blue, levels);
                // At 64 levels, blue 255 gives level (255 * 63 + 127) / 255 = 63, tile 63, in tile
                // row 7, column 7. With red and green 0 the index is (7 * 64) * 512 + 7 * 64 =
                // 229824.
                int mapped = table[((tile / tilesPerRow) * levels + level(green, levels)) * lutWidth
                        + (tile % tilesPerRow) * levels + level(red, levels)];
                // The source alpha is kept; alpha 0 gives the original colour and 1 gives the
                // table's.
                row[x] = Color.argb(Color.alpha(color), mix(red, Color.red(mapped), alpha),
                        mix(green, Color.green(mapped), alpha), mix(blue, Color.blue(mapped), alpha));
            }
            result.setPixels(row, 0, width, 0, y, width, 1);
        }
        return result;
    }

    /**
     * Draws the filter's overlay image over the whole canvas, turned by rotation, in its mode at
     * its max alpha times alpha. Filters without an overlay draw nothing here.
     */
    public static void applyFilterToCanvas(Canvas canvas, int filterIndex, float alpha, Context context, int rotation) {
        Filter filter = gudakOverlayFilterObjects[filterIndex];
        if (filter.getResourceId() != 0) {
            // Sunset at alpha 1 draws at 0.7, paint alpha round(178.5) = 179.
            drawOverlay(canvas, context, filter.getResourceId(), filter.getMode(), (float) filter.getMaxAlpha() * alpha, rotation);
        }
    }

    /**
     * Tints the picture with the colour filter, at most half covering at alpha 1; entry 0 is none.
     */
    public static void applyColorFilterToCanvas(Canvas canvas, int colorFilterIndex, float alpha, Context context) {
        // Index 0 is none and negatives mean unset, so both leave the canvas untouched.
        if (colorFilterIndex <= 0) {
            return;
        }
        int color = ContextCompat.getColor(context, colorFilterObjects[colorFilterIndex].getResId());
        int coverage = Math.round(255 * alpha * COLOR_FILTER_MAX_ALPHA);
        // The colour's own alpha is replaced by the coverage, and SRC_ATOP tints only in
        // proportion to the alpha already on the canvas, so transparent areas stay clear. Alpha
        // 0.5 gives round(63.75) = 64.
        canvas.drawColor((coverage << 24) | (color & 0xFFFFFF), PorterDuff.Mode.SRC_ATOP);
    }

    public static void applyGrainToCanvas(Canvas canvas, int grainIndex, float alpha, Context context, int rotation) {
        Filter grain = grainFilters[grainIndex];
        // The grain's max alpha times alpha sets the strength: at the editor's default 0.5, Fine
        // draws at 0.5 and Dust at 0.4.
        drawOverlay(canvas, context, grain.getResourceId(), grain.getMode(), (float) grain.getMaxAlpha() * alpha, rotation);
    }

    /**
     * Random gray noise over the picture, stronger with value (0..1).
     */
    public static void applyNoiseToCanvas(Canvas canvas, float value, Context context) {
        int[] pixels = new int[NOISE_TILE_SIZE * NOISE_TILE_SIZE];
        int alpha = Math.round(value * NOISE_MAX_ALPHA);
        // An unseeded Random makes the noise pattern differ on every call.
        Random random = new Random();
        for (int i = 0; i < pixels.length; i++) {
            int gray = random.nextInt(256);
            pixels[i] = Color.argb(alpha, gray, gray, gray);
        }
        Bitmap tile = Bitmap.createBitmap(pixels, NOISE_TILE_SIZE, NOISE_TILE_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // OVERLAY blends the gray values into the picture's own tones rather than covering them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        canvas.drawPaint(paint);
        // The tile is created per call and freed after the single draw.
        tile.recycle();
    }

    /**
     * Darkens the corners: black rising from half the radius to value (0..1) opacity at the corners.
     */
    public static void applyVignetteToCanvas(Canvas canvas, float value, Context context) {
        float centerX = canvas.getWidth() / 2f;
        float centerY = canvas.getHeight() / 2f;
        Paint paint = new Paint();
        // The radius is half the diagonal, so full opacity lands exactly on the corners: on
        // 400x300 it is 250, and the first 125 px from the centre stay clear.
        paint.setShader(new RadialGradient(centerX, centerY, (float) Math.hypot(centerX, centerY),
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.argb(Math.round(255 * value), 0, 0, 0)},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
    }

    /**
     * The 3D effect: the bitmap through the matrices, its red, green and blue drawn apart, red
     * shifted left and blue right by power / 2000 of the width (25 on 4000 px: 50 px).
     */
    public static void createChromaticAberrationWithColorMatrix(Context context, Bitmap bitmap, Canvas canvas, int power, List<ColorMatrix> matrices) {
        ColorMatrix combined = concat(matrices);
        // Rounded to whole pixels: on 1000 px, power 25 gives 12.5, rounded to 13.
        int offset = Math.round(bitmap.getWidth() * power / 2000f);
        // Black is the base for ADD, so the three single-channel copies sum back to the full
        // colour where they overlap. The shifted edges show one or two channels.
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        for (int channel = 0; channel < 3; channel++) {
            ColorMatrix channelOnly = new ColorMatrix(combined);
            float[] keep = new float[20];
            // keep has a 1 only on the diagonal of one colour channel (entries 0, 6, 12) and of
            // alpha (18), so post-concatenating it zeroes the other two channels after the
            // adjustments.
            keep[channel * 6] = 1;
            keep[18] = 1;
            channelOnly.postConcat(new ColorMatrix(keep));
            paint.setColorFilter(new ColorMatrixColorFilter(channelOnly));
            // Red draws at -offset, green in place and blue at +offset.
            canvas.drawBitmap(bitmap, (channel - 1) * offset, 0, paint);
        }
    }

    /**
     * Draws the date in the bottom right corner in the style of dateStampIndex (1..3), for
     * rotation 90 running down the right side. Without a custom date it is today, with the year
     * from the settings when one is set; format and leadingZeros default to the settings.
     */
    public static void addDateStamp(Context context, Canvas canvas, int width, int height, int dateStampIndex, int rotation,
                                    float scale, String format, Boolean leadingZeros, Calendar customDate) {
        // Today's date also gets the settings' year through stampDate.
        Calendar date = customDate != null ? customDate : stampDate(new Date());
        String pattern = format != null ? format : Settings.getDateStampFormat();
        if (!(leadingZeros != null ? leadingZeros : Settings.getDateShowLeadingZero())) {
            // For instance "dd.MM.yy" becomes "d.M.yy", so single-digit days and months lose their
            // zero.
            pattern = pattern.replace("MM", "M").replace("dd", "d");
        }
        // Locale.US keeps digits and month names the same on every device. The calendar's time
        // zone keeps the formatted fields equal to the calendar's.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(date.getTimeZone());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, DATE_STAMP_COLORS[dateStampIndex - 1]));
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        // On 4000x3000 at scale 1 the text is 3000 * 0.05 = 150 px high.
        paint.setTextSize(Math.min(width, height) * DATE_STAMP_SIZE * scale);
        paint.setTextAlign(Paint.Align.RIGHT);
        // A shadow in the text's own colour, with a radius of a quarter of the text size, gives
        // the glow.
        paint.setShadowLayer(paint.getTextSize() / 4, 0, 0, paint.getColor());
        // The anchor is one text size in from the right and from the bottom; with right alignment
        // the text ends there.
        float x = width - paint.getTextSize();
        float y = height - paint.getTextSize();
        // save and restore keep the rotation from affecting later drawing on the canvas.
        canvas.save();
        canvas.rotate(rotation, x, y);
        canvas.drawText(dateFormat.format(date.getTime()), x, y, paint);
        canvas.restore();
    }

    /**
     * The layers of ProcessPictureFragment.processAndSaveImage in its order, from the settings:
     * crop, LUT, colour matrices, 3D, grain, noise, vignette, overlay filter, colour filter, then
     * the light leak when asked and the date stamp. Unset values take the editor's defaults, and
     * date is stamped unless a custom date is set. Returns a new bitmap; the source is kept.
     */
    private static Bitmap develop(Context context, Bitmap source, PictureSettings s, Calendar date, boolean lightLeak) {
        Bitmap bitmap = source;
        // The crop is applied only when its rectangle lies inside the source; otherwise the whole
        // picture is developed.
        if (s.isValidCroppingSetting() && s.getActualCropX() + s.getActualCropWidth() <= source.getWidth()
                && s.getActualCropY() + s.getActualCropHeight() <= source.getHeight()) {
            bitmap = Bitmap.createBitmap(source, s.getActualCropX(), s.getActualCropY(), s.getActualCropWidth(),
                    s.getActualCropHeight());
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int filterIndex = storedIndex(gudakOverlayFilterObjects, s.getFilterId(), s.getFilterIndex());
        Filter filter = filterIndex >= 0 ? gudakOverlayFilterObjects[filterIndex] : null;
        // Unset filter alpha counts as 100, full strength.
        float alpha = value(s.getFilterAlpha(), 100) / 100f;

        Bitmap lastBt = bitmap;
        List<ColorMatrix> matrices = new ArrayList<>();
        // LUT filters are blended inside applyLutFilter and matrix filters through applyAlpha;
        // both use the same alpha.
        if (filter != null && filter.getLutImageResId() != null) {
            lastBt = applyLutFilter(context, bitmap, filter.getLutImageResId(), alpha);
        }
        if (filter != null && filter.getColorMatrix() != null) {
            matrices.add(ColorMatrixHelper.applyAlpha(filter.getColorMatrix(), alpha));
        }
        // Always added: unset shadows and highlights give 0 and 255, the identity.
        matrices.add(ColorMatrixHelper.getLevelAdjustmentMatrix(adjusted(Adjustment.Shadows, s.getShadowsValue()),
                adjusted(Adjustment.Highlights, s.getHighlightsValues())));
        // Zero adjustments would be identity matrices, so they are left out of the product.
        if (value(s.getContrastValue(), 0) != 0) {
            matrices.add(ColorMatrixHelper.getContrastAdjustMatrix(adjusted(Adjustment.Contrast, s.getContrastValue())));
        }
        if (value(s.getBrightnessValue(), 0) != 0) {
            matrices.add(ColorMatrixHelper.getAdjustBrightnessMatrix(adjusted(Adjustment.Brightness, s.getBrightnessValue())));
        }
        if (value(s.getSaturationValue(), 0) != 0) {
            matrices.add(ColorMatrixHelper.getAdjustSaturationMatrix(adjusted(Adjustment.Saturation, s.getSaturationValue())));
        }

        // The output is new and sized to the crop, so the canvas layers below never touch the
        // source.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int power = value(s.getEffect3d(), EFFECT_3D_POWER);
        // && binds before ||, so the plain draw is used when 3D is off or the filter is black and
        // white; a Mono picture never gets colour fringes.
        if (power <= 0 || filter != null && CATEGORY_BW.equals(filter.getCategory())) {
            Paint paint = new Paint();
            // All matrices collapse into one, so the pixels are filtered in a single draw.
            paint.setColorFilter(new ColorMatrixColorFilter(concat(matrices)));
            canvas.drawBitmap(lastBt, 0, 0, paint);
        } else {
            createChromaticAberrationWithColorMatrix(context, lastBt, canvas, power, matrices);
        }
        // The LUT copy and the crop are freed once drawn; the caller's source is never recycled
        // here.
        if (lastBt != bitmap) {
            lastBt.recycle();
        }
        if (bitmap != source) {
            bitmap.recycle();
        }

        int grainIndex = storedIndex(grainFilters, s.getGrainId(), s.getGrainIndex());
        if (grainIndex >= 0) {
            // Unset grain alpha counts as 50, half the grain's max alpha; grain is drawn unturned.
            applyGrainToCanvas(canvas, grainIndex, value(s.getGrainAlpha(), 50) / 100f, context, 0);
        }
        if (value(s.getNoiseValues(), 0) != 0) {
            applyNoiseToCanvas(canvas, adjusted(Adjustment.Noise, s.getNoiseValues()), context);
        }
        if (value(s.getVignetteValues(), 0) != 0) {
            applyVignetteToCanvas(canvas, adjusted(Adjustment.Vignette, s.getVignetteValues()), context);
        }
        // The overlay image comes after grain, noise and vignette, so it is not darkened by them.
        if (filterIndex >= 0) {
            applyFilterToCanvas(canvas, filterIndex, alpha, context, 0);
        }
        // -1 is unset; 0 reaches applyColorFilterToCanvas, which draws nothing for it.
        int colorFilterIndex = value(s.getColorFilterIndex(), -1);
        if (colorFilterIndex >= 0) {
            applyColorFilterToCanvas(canvas, colorFilterIndex, value(s.getColorFilterAlpha(), 50) / 100f, context);
        }
        if (lightLeak) {
            drawOverlay(canvas, context, R.drawable.lightleak_warm, PorterDuff.Mode.SCREEN, LIGHT_LEAK_ALPHA, 0);
        }
        // Stamp styles start at 1, so unset and 0 both mean no stamp.
        if (value(s.getDateStampIndex(), -1) > 0) {
            // The editor's 0..100 scale slider maps onto 0.5..1.5.
            float scale = (s.getDateStampScale() != null ? s.getDateStampScale() : 50f) / 100f + 0.5f;
            // A stored custom date wins over the capture date; when both are null, addDateStamp
            // uses today.
            addDateStamp(context, canvas, width, height, s.getDateStampIndex(),
                    value(s.getDateStampRotation(), getSuggestedDateRotation(width, height)), scale, null, null,
                    s.getCustomDateStamp() != null ? s.getCustomDateStamp() : date);
        }
        return result;
    }

    /**
     * Unsaved settings of one filter or grain, without 3D.
     */
    private static PictureSettings look(String filterId, String grainId) {
        PictureSettings look = new PictureSettings();
        look.setFilterId(filterId);
        look.setGrainId(grainId);
        // develop reads an unset 3D power as EFFECT_3D_POWER, so 0 must be set to keep 3D off.
        look.setEffect3d(0);
        return look;
    }

    private static Bitmap preview(Context context, Bitmap bitmap, PictureSettings look) {
        Bitmap small = scaleImageWithMaxSize(bitmap, PREVIEW_SIZE);
        // No date and no light leak: previews show the look alone.
        Bitmap preview = develop(context, small, look, null, false);
        // scaleImageWithMaxSize can return the bitmap itself, which belongs to the caller, so only
        // a scaled copy is recycled.
        if (small != bitmap) {
            small.recycle();
        }
        return preview;
    }

    /**
     * The date (now when null) with the year from the settings when one is set.
     */
    private static Calendar stampDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        // A null date keeps the current time from getInstance.
        if (date != null) {
            calendar.setTime(date);
        }
        // A year of 0 or less keeps the real year.
        if (Settings.getDateStampYear() > 0) {
            calendar.set(Calendar.YEAR, Settings.getDateStampYear());
        }
        return calendar;
    }

    /**
     * A stored id wins over a stored index, as in ProcessPictureFragment.readPictureSetting.
     */
    private static int storedIndex(Filter[] filters, String id, Integer index) {
        // An empty id also falls back to the index; an id that is not found gives -1, no filter.
        return id == null || id.isEmpty() ? value(index, -1) : findIndexById(filters, id);
    }

    /**
     * A stored slider value mapped as Adjustment.getValue maps it. The mapping is repeated here
     * rather than set on the shared Adjustment constants, which the editor owns, because pictures
     * are also developed on background threads.
     */
    private static float adjusted(Adjustment adjustment, Integer stored) {
        float value = value(stored, 0);
        switch (adjustment) {
            case Shadows:
                return value / adjustment.getMaxValue() * 50f;
            case Highlights:
                // Stored 0 gives 255 and stored 100 gives 205, so higher values pull the white
                // point down.
                return 255f - ((255f - 205f) * value) / 100f;
            case Noise:
            case Vignette:
                return value / adjustment.getMaxValue();
            default:
                // Contrast, brightness and saturation halve the stored value: stored 40 gives 20.
                return value * 0.5f;
        }
    }

    private static int value(Integer value, int unset) {
        return value != null ? value : unset;
    }

    private static ColorMatrix concat(List<ColorMatrix> matrices) {
        ColorMatrix result = new ColorMatrix();
        for (ColorMatrix matrix : matrices) {
            // postConcat applies each matrix after the ones before it, so list order is
            // application order; an empty list gives the identity.
            result.postConcat(matrix);
        }
        return result;
    }

    private static int level(int channel, int levels) {
        // Rounds 0..255 onto 0..levels-1: at 64 levels, 128 gives (8064 + 127) / 255 = 32.
        return (channel * (levels - 1) + 127) / 255;
    }

    private static int mix(int from, int to, float alpha) {
        // From 100 to 200 at alpha 0.25 gives 125.
        return from + Math.round((to - from) * alpha);
    }

    /**
     * Draws the image stretched over the canvas, turned by rotation about the centre.
     */
    private static void drawOverlay(Canvas canvas, Context context, int resId, PorterDuff.Mode mode, float alpha, int rotation) {
        Bitmap overlay = decode(context, resId);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(255 * alpha));
        if (mode != null) {
            paint.setXfermode(new PorterDuffXfermode(mode));
        }
        float centerX = canvas.getWidth() / 2f;
        float centerY = canvas.getHeight() / 2f;
        // At 90 or 270 the rectangle's sides are swapped so the turned image still covers the
        // canvas. On 400x300 it is drawn 300 wide and 400 high, then rotated to 400x300.
        boolean turned = rotation % 180 != 0;
        float halfWidth = turned ? centerY : centerX;
        float halfHeight = turned ? centerX : centerY;
        canvas.save();
        canvas.rotate(rotation, centerX, centerY);
        canvas.drawBitmap(overlay, null,
                new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight), paint);
        canvas.restore();
        // The image is decoded afresh on every call and freed after drawing.
        overlay.recycle();
    }

    /**
     * Art and LUT images at their own size, unscaled by density.
     */
    private static Bitmap decode(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without density scaling the LUT keeps its exact pixel count, which applyLutFilter's cube
        // root relies on.
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
}
