/*
 * Exercises FilterHelper's picture pipeline on small solid or five-colour bitmaps: date stamps,
 * LUT lookup and blending, development driven by settings with crop, scaling, rotation and filter
 * previews. Colours are checked against the known results of the vintage LUT and of the fallback
 * filter on black, so one pixel shows which look was applied. Settings are initialized for each
 * test, and a fixed calendar makes every stamp text exact.
 */
package com.quaratia.film.fuji.camera.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.models.manual.PictureSettings;
import com.quaratia.film.fuji.camera.models.manual.PreviewFilter;
import com.quaratia.film.fuji.camera.utils.RealmDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterHelperTest {

    /**
     * Robolectric's canvas draws no text; this one also keeps every drawn text, whichever canvas
     * drew it.
     */
    @Implements(Canvas.class)
    public static class TextRecordingCanvas extends ShadowLegacyCanvas {
        /**
         * Static and shared by every canvas under this shadow; the test that uses it clears it
         * first.
         */
        static final List<String> texts = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // The legacy shadow still records its draw event, so getDrawnTextEvent keeps working.
            super.drawText(text, x, y, paint);
        }
    }

    /**
     * What black becomes through lut_vintage, as the LUT test asserts for its first pixel.
     */
    private static final int VINTAGE_BLACK = Color.rgb(36, 26, 13);
    /**
     * What black becomes through the fallback filterBitmap.
     */
    private static final int CLASSIC_BLACK = Color.rgb(8, 0, 5);

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.initialize(context);
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // A stride equal to the width packs the rows end to end, so pixel (x, y) is at index y *
        // width + x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Calendar march5th2021() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2021, Calendar.MARCH, 5, 12, 0, 0);
        return calendar;
    }

    /**
     * Alpha is not compared; the tolerance applies per channel, for pixels read back from saved
     * files.
     */
    private static void assertColor(int expected, int actual, int tolerance) {
        assertEquals(Color.red(expected), Color.red(actual), tolerance);
        assertEquals(Color.green(expected), Color.green(actual), tolerance);
        assertEquals(Color.blue(expected), Color.blue(actual), tolerance);
    }

    @Test
    @Config(shadows = TextRecordingCanvas.class)
    public void developedPictureIsSavedWithTheThemeLookAndTheDateStamp() {
        // Robolectric's own canvas shadow would keep no text of a canvas the code makes itself.
        TextRecordingCanvas.texts.clear();
        // Theme 1 gives the vintage look: the filtered file shows it, and the unfiltered one stays
        // black.
        Settings.setFilterThemeId(1);
        RealmDB realm = Settings.getRealm();

        MainActivity.processAndSavePicture(solid(90, 60, Color.BLACK), context, realm, null, null, march5th2021().getTime());

        Picture picture = realm.getPictureList().get(0);
        assertColor(Color.BLACK, BitmapFactory.decodeFile(picture.getUrlNoFilter()).getPixel(45, 30), 3);
        assertColor(VINTAGE_BLACK, BitmapFactory.decodeFile(picture.getUrl()).getPixel(45, 30), 3);
        // Exactly one text is drawn: year, month and day with no leading zeros, since no stamp
        // settings were saved.
        assertEquals(1, TextRecordingCanvas.texts.size());
        assertEquals("21 3 5", TextRecordingCanvas.texts.get(0));
    }

    @Test
    public void dateStampFollowsFormatLeadingZerosYearAndCustomDate() {
        Canvas canvas = new Canvas(solid(300, 200, Color.BLACK));
        ShadowCanvas shadow = shadowOf(canvas);

        // An explicit format and leading zeros win, so each field is padded to two digits; the
        // paint for this call uses date_stamp_red.
        FilterHelper.addDateStamp(context, canvas, 300, 200, 3, 0, 1f, "dd MM yy", true, march5th2021());
        // The shadow logs one event per drawText, so event n is the nth call on this canvas.
        assertEquals("05 03 21", shadow.getDrawnTextEvent(0).text);
        assertEquals(ContextCompat.getColor(context, R.color.date_stamp_red), shadow.getDrawnTextEvent(0).paint.getColor());

        FilterHelper.addDateStamp(context, canvas, 300, 200, 1, 90, 1f, "MM dd yy", false, march5th2021());
        // Without leading zeros, the month and day lose their padding.
        assertEquals("3 5 21", shadow.getDrawnTextEvent(1).text);

        // Unset format and leading zeros come from the settings; the year setting changes today's
        // date, not a custom one.
        Settings.saveDateStampFormat("MM dd yy");
        Settings.setDateLeadingZero(true);
        Settings.saveDateStampYear(1999);
        FilterHelper.addDateStamp(context, canvas, 300, 200, 2, 0, 1f, null, null, march5th2021());
        assertEquals("03 05 21", shadow.getDrawnTextEvent(2).text);
        FilterHelper.addDateStamp(context, canvas, 300, 200, 2, 0, 1f, null, null, null);
        assertEquals(new SimpleDateFormat("MM dd").format(new Date()) + " 99", shadow.getDrawnTextEvent(3).text);
    }

    @Test
    public void lutLooksUpRealPixelsAndBlendsThemByAlpha() {
        int[] colors = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE};
        // Five pixels in one row, one per colour, so each lookup is checked on its own.
        Bitmap bitmap = Bitmap.createBitmap(colors, 5, 1, Bitmap.Config.ARGB_8888);

        Bitmap full = FilterHelper.applyLutFilter(context, bitmap, R.drawable.lut_vintage, 1f);
        // Strength 1 yields a new bitmap of pure LUT colours.
        assertNotSame(bitmap, full);
        assertArrayEquals(new int[]{VINTAGE_BLACK, Color.rgb(240, 230, 217), Color.rgb(190, 47, 34),
                Color.rgb(78, 200, 55), Color.rgb(44, 34, 153)}, pixels(full));
        // Strength 0 gives back the source colours.
        assertArrayEquals(colors, pixels(FilterHelper.applyLutFilter(context, bitmap, R.drawable.lut_vintage, 0f)));
        // Half strength averages source and LUT per channel: black with (36, 26, 13) gives (18,
        // 13, 6.5), and 6.5 rounds to 7.
        assertEquals(Color.rgb(18, 13, 7), FilterHelper.applyLutFilter(context, bitmap, R.drawable.lut_vintage, 0.5f).getPixel(0, 0));
        // The source bitmap was not written by any of the three calls.
        assertArrayEquals(colors, pixels(bitmap));
    }

    @Test
    public void filterBitmapMainFallsBackWithoutSettingsAndDevelopsWithThem() {
        RealmDB realm = Settings.getRealm();
        Bitmap source = solid(80, 60, Color.BLACK);
        Date date = march5th2021().getTime();

        // No PictureSettings has id 7 yet, so the result equals plain filterBitmap, whose black is
        // CLASSIC_BLACK.
        Bitmap fallback = FilterHelper.filterBitmapMain(context, source, date, realm, 7L);
        assertArrayEquals(pixels(FilterHelper.filterBitmap(context, source, date)), pixels(fallback));
        assertEquals(CLASSIC_BLACK, fallback.getPixel(40, 30));

        PictureSettings settings = new PictureSettings();
        settings.setId(7L);
        settings.setFilterId("Vintage");
        settings.setGrainId("Dust");
        settings.setColorFilterIndex(1);
        settings.setNoiseValues(30);
        settings.setVignetteValues(40);
        settings.setBrightnessValue(20);
        settings.setEffect3d(0);
        settings.setActualCropX(10);
        settings.setActualCropY(5);
        settings.setActualCropWidth(40);
        settings.setActualCropHeight(30);
        realm.createPictureSettings(settings);

        // The settings now stored under id 7 are found by this call.
        Bitmap developed = FilterHelper.filterBitmapMain(context, source, date, realm, 7L);
        // The crop rectangle sets the size: 40 by 30 out of the 80 by 60 source. The centre pixel
        // (20, 15) shows the vintage black.
        assertEquals(40, developed.getWidth());
        assertEquals(30, developed.getHeight());
        assertEquals(VINTAGE_BLACK, developed.getPixel(20, 15));
        // Developing must leave the caller's source bitmap usable.
        assertFalse(source.isRecycled());
    }

    @Test
    public void scalingAndRotationKeepTheSizeRules() {
        Bitmap wide = solid(2000, 1500, Color.BLACK);
        // The longer side becomes the limit and the other side keeps the ratio: 2000x1500 at 400
        // gives 400x300, since 1500 * 400 / 2000 = 300.
        Bitmap scaled = FilterHelper.scaleImageWithMaxSize(wide, 400);
        assertEquals(400, scaled.getWidth());
        assertEquals(300, scaled.getHeight());
        Bitmap tall = FilterHelper.scaleImageWithMaxSize(solid(1500, 2000, Color.BLACK), 400);
        assertEquals(300, tall.getWidth());
        assertEquals(400, tall.getHeight());
        // A bitmap already inside the limit comes back as the same instance.
        assertSame(scaled, FilterHelper.scaleImageWithMaxSize(scaled, 400));

        // A zero angle returns the input itself and does not recycle it.
        assertSame(scaled, FilterHelper.rotateBitmap(0, scaled, true));
        scaled.setPixel(0, 0, Color.RED);
        // 90 degrees turns clockwise and swaps the sides, so 400x300 becomes 300x400; the true
        // flag recycles the source.
        Bitmap turned = FilterHelper.rotateBitmap(90, scaled, true);
        assertEquals(300, turned.getWidth());
        assertEquals(400, turned.getHeight());
        assertEquals("the top left corner turns to the top right", Color.RED, turned.getPixel(299, 0));
        assertTrue(scaled.isRecycled());
    }

    @Test
    public void filtersAreFoundByIdAndPreviewedFromTheNoneEntry() {
        // Vintage sits at index 1; an unknown or null id gives -1.
        assertEquals(1, FilterHelper.findIndexById(FilterHelper.gudakOverlayFilterObjects, "Vintage"));
        assertEquals(-1, FilterHelper.findIndexById(FilterHelper.gudakOverlayFilterObjects, "Unknown"));
        assertEquals(-1, FilterHelper.findIndexById(FilterHelper.grainFilters, null));

        Bitmap bitmap = solid(400, 300, Color.BLACK);
        List<PreviewFilter> list = FilterHelper.getProcessedPictureList(context, bitmap, 0, FilterHelper.gudakOverlayFilterObjects);
        // Entry 0 is the none entry, holding the source bitmap and no filter. Filter i sits at
        // entry i + 1 and has no bitmap until it is previewed.
        assertEquals(FilterHelper.gudakOverlayFilterObjects.length + 1, list.size());
        assertSame(bitmap, list.get(0).getBitmap());
        assertNull(list.get(0).getFilter());
        assertSame(FilterHelper.gudakOverlayFilterObjects[1], list.get(2).getFilter());
        assertNull(list.get(2).getBitmap());

        // Previewing the none entry returns the source itself.
        assertSame(bitmap, FilterHelper.getFilterPreview(context, list.get(0), 0, bitmap));
        Bitmap preview = FilterHelper.getFilterPreview(context, list.get(2), 2, bitmap);
        // The preview of entry 2 is half the source width, 200 of 400, and shows the vintage black
        // at (100, 75).
        assertEquals(200, preview.getWidth());
        assertEquals(VINTAGE_BLACK, preview.getPixel(100, 75));
    }
}
