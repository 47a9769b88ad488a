/*
 * Robolectric tests that exercise the editor's views on their own, outside any fragment: the crop
 * view, the indicator seek bar, the tab and choice views, and the preview strip adapter. show()
 * makes a view the content of a fixed-size frame and runs the main looper, so layout-dependent
 * sizes are settled before any assertion; touch() sends single motion events. Crop results are
 * read from getActualCropRect in bitmap pixels, and the strip test holds a background render on a
 * latch to reproduce a row that is recycled while its preview is still being made.
 */
package com.quaratia.film.fuji.camera.main.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.adapters.manual.ProcessedPictureAdapter;
import com.quaratia.film.fuji.camera.main.views.indicalotSeekBar.IndicatorSeekBar;
import com.quaratia.film.fuji.camera.main.views.manual.ChangeStateView;
import com.quaratia.film.fuji.camera.main.views.manual.CropImageView;
import com.quaratia.film.fuji.camera.main.views.manual.DateStampView;
import com.quaratia.film.fuji.camera.main.views.manual.TabFilterCategoriesView;
import com.quaratia.film.fuji.camera.models.manual.AspectRatio;
import com.quaratia.film.fuji.camera.models.manual.PictureSettings;
import com.quaratia.film.fuji.camera.models.manual.PreviewFilter;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

/**
 * The rules the editor's views own: the crop rectangle and its ratio, the actual crop in bitmap
 * pixels, the slider's range and middle type, and the indices that tabs and choices report.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorViewsTest {
    private Activity activity;
    /**
     * Shared log that each test's listeners append to; its toString is compared with the expected
     * order of events.
     */
    private final List<Object> reported = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private <V extends View> V show(V view, int width, int height) {
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(frame);
        // Runs the pending layout passes, so the view has its given size before the test reads
        // geometry that depends on it.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and the later event share one timestamp; each call sends exactly one event, so a
        // drag needs separate down, move and up calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static ExifInterface exifRotated90(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("crop", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The file is rewritten with a 90 degree orientation, then reopened, so the view receives
        // the tag as it was saved.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return new ExifInterface(file.getAbsolutePath());
    }

    @Test
    public void cropKeepsRatioWithinTheTurnedImageAndAnswersInBitmapPixels() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Marks bitmap pixel (50, 0), the top-left corner of the later centred 1:1 crop.
        bitmap.setPixel(50, 0, 0xFF123456);
        CropImageView view = show(new CropImageView(activity, null), 300, 400);
        view.setImageBitmap(bitmap, exifRotated90(bitmap));

        // Shown turned by its EXIF orientation: 100 x 200, the ratio named "Original".
        AspectRatio original = view.getAspectRatio();
        assertEquals(100, original.getX());
        assertEquals(200, original.getY());
        assertEquals(R.string.aspect_ratio_original, original.getName());
        // The array reads x, y, height, width in bitmap pixels; at first the whole 100 x 200
        // turned image is selected.
        assertArrayEquals(new int[]{0, 0, 100, 200}, view.getActualCropRect());

        // A fixed 2:1 ratio gives the widest such band, centred: 100 x 50 on screen, which is
        // x 75..125 and the whole height of the bitmap as given.
        view.setFixedAspectRatio(true);
        view.setAspectRatio(2, 1);
        assertArrayEquals(new int[]{75, 0, 100, 50}, view.getActualCropRect());
        Bitmap cropped = view.getCroppedImage();
        assertEquals(100, cropped.getWidth());
        assertEquals(50, cropped.getHeight());

        // A saved crop comes back as it was, whatever the selection was before.
        PictureSettings saved = new PictureSettings();
        saved.setActualCropX(20);
        saved.setActualCropY(10);
        saved.setActualCropWidth(60);
        saved.setActualCropHeight(80);
        view.setCroppingBorders(saved);
        // The same order shows here: X 20, Y 10, width 60 and height 80 read back as 20, 10, 80,
        // 60.
        assertArrayEquals(new int[]{20, 10, 80, 60}, view.getActualCropRect());

        // Turning back to the bitmap's own orientation selects all of it; a 1:1 crop then takes
        // the bitmap's own pixels.
        view.setFixedAspectRatio(false);
        view.rotateImage(270);
        // 270 more degrees brings the total to a full turn, so the 200 x 100 bitmap is selected
        // whole in its own orientation.
        assertArrayEquals(new int[]{0, 0, 100, 200}, view.getActualCropRect());
        view.setFixedAspectRatio(true);
        view.setAspectRatio(1, 1);
        // A centred 100 x 100 square inside 200 x 100 starts at x = (200 - 100) / 2 = 50.
        assertArrayEquals(new int[]{50, 0, 100, 100}, view.getActualCropRect());
        // The crop's first pixel is bitmap pixel (50, 0), the one marked at the start.
        assertEquals(0xFF123456, view.getCroppedImage().getPixel(0, 0));
    }

    @Test
    public void cropInitialRectComesAfterLayoutAndTouchMovesTheSelectionWithinTheImage() {
        CropImageView view = new CropImageView(activity, null);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), null);
        final List<Rect> rects = new ArrayList<>();
        view.requestInitialRect(new OnReturnAction<Rect>() {
            @Override
            public void onAction(Rect value) {
                rects.add(value);
            }
        });
        // The callback waits for layout: the view has no size yet, so nothing is reported.
        assertTrue(rects.isEmpty());
        show(view, 232, 400);
        shadowOf(Looper.getMainLooper()).idle();

        // 200 x 100 fitted inside a 16 px margin: the scale is 1, centred vertically.
        assertEquals(1, rects.size());
        // 232 - 2 x 16 leaves 200 px, which fits the 200 px bitmap at scale 1, and (400 - 100) / 2
        // puts its top at 150.
        assertEquals(new Rect(16, 150, 216, 250), rects.get(0));

        view.setActiveInitialSelection(true);
        view.initCroppingSelection(new Rect(16, 150, 116, 250));
        // Screen x 16..116 covers bitmap x 0..100 at scale 1.
        assertArrayEquals(new int[]{0, 0, 100, 100}, view.getActualCropRect());
        // Pressing at the selection's centre (66, 200) and moving far right and down shifts the
        // whole selection, and it is clamped to the image: it stops at screen x 116..216, bitmap x
        // 100, and y stays 0 because it already spans the full height.
        touch(view, MotionEvent.ACTION_DOWN, 66, 200);
        touch(view, MotionEvent.ACTION_MOVE, 400, 300);
        touch(view, MotionEvent.ACTION_UP, 400, 300);
        assertArrayEquals(new int[]{100, 0, 100, 100}, view.getActualCropRect());
        assertEquals(new Rect(116, 150, 216, 250), view.getCroppedRect());

        // A corner drags from the opposite one, and a fixed ratio holds: 50 x 80 becomes 50 x 50.
        view.setFixedAspectRatio(true);
        view.setAspectRatio(1, 1);
        // (118, 152) is next to the top-left corner (116, 150), so the bottom-right corner (216,
        // 250) stays fixed while it moves. Dragged to (166, 170) it would be 50 x 80; at 1:1 it
        // becomes 166..216 by 200..250, which is bitmap x 150, y 50.
        touch(view, MotionEvent.ACTION_DOWN, 118, 152);
        touch(view, MotionEvent.ACTION_MOVE, 166, 170);
        assertArrayEquals(new int[]{150, 50, 50, 50}, view.getActualCropRect());
    }

    @Test
    public void sliderKeepsItsRangeDrawsMiddleTypeFromTheCentreAndReportsTouches() {
        IndicatorSeekBar slider = show(new IndicatorSeekBar(activity, null), 216, 32);
        slider.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(IndicatorSeekBar bar, int progress, float progressFloat, boolean fromUser) {
                // Only touch-driven changes are logged, so the setProgress calls below add nothing
                // to the log.
                if (fromUser) reported.add(progress);
            }

            public void onSectionChanged(IndicatorSeekBar bar, int thumbPos, String text, boolean fromUser) {
            }

            public void onStartTrackingTouch(IndicatorSeekBar bar, int thumbPos) {
                reported.add("start " + thumbPos);
            }

            public void onStopTrackingTouch(IndicatorSeekBar bar) {
                reported.add("stop " + bar.getProgress());
            }
        });
        slider.setMin(-100);
        slider.setMax(100);
        // Values outside -100..100 are clamped, and the fraction of -30.4 is dropped.
        slider.setProgress(150);
        assertEquals(100, slider.getProgress());
        slider.setProgress(-30.4f);
        assertEquals(-30, slider.getProgress());

        // The track runs from 8 to 208: its middle is 0, its left end the minimum.
        touch(slider, MotionEvent.ACTION_DOWN, 108, 16);
        touch(slider, MotionEvent.ACTION_MOVE, 0, 16);
        touch(slider, MotionEvent.ACTION_UP, 0, 16);
        // The start event carries the old value -30, pressing the middle x 108 gives 0, and moving
        // to x 0, left of the track, clamps to the minimum -100.
        assertEquals("[start -30, 0, -100, stop -100]", reported.toString());

        slider.setMiddleType(true);
        assertEquals(108f, filledLineStart(slider), 0.01f);
        slider.setMiddleType(false);
        assertEquals(8f, filledLineStart(slider), 0.01f);
    }

    private static float filledLineStart(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(216, 32, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Index 1 is the second line the view draws; with middle type it starts at the centre 108,
        // otherwise at the left end 8.
        return ((ShadowCanvas) extract(canvas)).getDrawnLine(1).startX;
    }

    @Test
    public void tabsAndChoicesReportTheIndicesTheEditorSwitchesOn() {
        TabFilterCategoriesView tabs = new TabFilterCategoriesView(activity, null);
        final TabFilterCategoriesView listened = tabs;
        tabs.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reported.add(listened.getSelectionIndex());
            }
        });
        int[] ids = {R.id.adjust, R.id.grain, R.id.effecr_3d, R.id.date_stamp, R.id.color_filters, R.id.filters};
        for (int id : ids) {
            tabs.findViewById(id).performClick();
        }
        // Clicked in reverse order, so the log reads 6 down to 1: filters 1, color_filters 2,
        // date_stamp 3, effecr_3d 4, grain 5, adjust 6.
        assertEquals("[6, 5, 4, 3, 2, 1]", reported.toString());
        tabs.setSelected(Integer.valueOf(5));
        assertEquals(5, tabs.getSelectionIndex());

        reported.clear();
        DateStampView stamp = new DateStampView(activity, null);
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reported.add(activity.getResources().getResourceEntryName(v.getId()));
            }
        };
        stamp.setListener(clicks);
        stamp.addChangeStateListener(new OnReturnAction<Integer>() {
            @Override
            public void onAction(Integer value) {
                reported.add(value);
            }
        });
        RadioGroup types = (RadioGroup) stamp.findViewById(R.id.stamp_types);
        // init selects the type by child index, and -1 leaves none checked. It does not notify the
        // listener: the log below starts with the clicks.
        stamp.init(false, 2);
        assertEquals(types.getChildAt(2).getId(), types.getCheckedRadioButtonId());
        stamp.init(true, 0);
        assertEquals(types.getChildAt(0).getId(), types.getCheckedRadioButtonId());
        stamp.init(false, -1);
        assertEquals(-1, types.getCheckedRadioButtonId());
        types.getChildAt(3).performClick();
        types.getChildAt(0).performClick();
        stamp.findViewById(R.id.rotate).performClick();
        stamp.findViewById(R.id.settings).performClick();
        stamp.findViewById(R.id.scale).performClick();

        ChangeStateView change = new ChangeStateView(activity, null);
        change.setListener(clicks);
        change.setOnChangeListener(new OnReturnAction<Boolean>() {
            @Override
            public void onAction(Boolean value) {
                reported.add(value);
            }
        });
        // side reports false and bottom true to the change listener before the click listener sees
        // them; cancel_change and done_change reach only the click listener.
        for (int id : new int[]{R.id.side, R.id.bottom, R.id.cancel_change, R.id.done_change}) {
            change.findViewById(id).performClick();
        }
        // Type clicks log their index, the other buttons their resource entry name, all in the
        // order they were pressed.
        assertEquals("[3, 0, rotate, settings, scale, false, side, true, bottom, cancel_change, done_change]",
                reported.toString());
    }

    @Test
    public void previewFinishedForARecycledRowLeavesTheItemThatRowShowsNow() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        Bitmap ready = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        List<PreviewFilter> items = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Only the last item has a preview ready; every other row has to render one through
            // the lambda, which blocks on the latch.
            items.add(new PreviewFilter(i == 9 ? ready : null, null));
        }
        RecyclerView strip = new RecyclerView(activity);
        strip.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // With no view cache, rows scrolled away go straight to the recycled pool, so the first
        // row can be reused for item 9.
        strip.setItemViewCacheSize(0);
        strip.setAdapter(new ProcessedPictureAdapter(activity, items, null, (context, item, position, base) -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }));
        show(strip, 72, 200);
        RecyclerView.ViewHolder first = strip.findViewHolderForAdapterPosition(0);
        // While the first preview renders, its row scrolls away and comes back for the last item.
        for (int position : new int[]{5, 9}) {
            strip.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The row that is still waiting for item 0's render now shows item 9.
        assertSame(first, strip.findViewHolderForAdapterPosition(9));

        release.countDown();
        CountDownLatch rendered = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were queued, so once this
        // marker runs, renders queued on it earlier have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(rendered::countDown);
        assertTrue(rendered.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = (ImageView) first.itemView.findViewById(R.id.image);
        // The late result for item 0 must not replace the ready bitmap that the reused row now
        // shows for item 9.
        assertSame(ready, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
