/*
 * Robolectric tests that drive the gallery's manual editor and crop screen through real clicks,
 * touches and dialogs, then check the preview, the files written and the PictureSettings row
 * stored for the picture. Before each test, setUp saves one solid 600 x 400 picture, opens the
 * gallery and sets the pro licence, so the picture list holds exactly that entry. The helpers
 * build on each other: openEditor uses tap and waitFor until both preview strips have adapters,
 * and most control checks go through assertRendersAgain. Steps inside a test must keep their
 * order, because each one acts on the editor state the step before left.
 */
package com.quaratia.film.fuji.camera.main.fragments.manual;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.TestApp;
import com.quaratia.film.fuji.camera.main.GalleryActivity;
import com.quaratia.film.fuji.camera.main.MainActivity;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.main.views.indicalotSeekBar.IndicatorSeekBar;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.models.manual.Adjustment;
import com.quaratia.film.fuji.camera.models.manual.PictureSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14 and 15: the manual editor and the crop screen, opened from a picture's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualEditorTest {
    /**
     * Both are rebuilt before every test; tests read the picture's stored paths and id to find
     * files and its settings row.
     */
    private GalleryActivity activity;
    private Picture picture;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        // The size is fixed because later asserts expect 600 x 400 output without a crop, and a
        // square 400 x 400 output after the 1:1 crop.
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        // A single flat colour means any change to the pixel read in the first test can only come
        // from the editor's rendering.
        photo.eraseColor(Color.rgb(120, 90, 60));
        MainActivity.processAndSavePicture(photo, RuntimeEnvironment.getApplication(), Settings.getRealm(), null, null, new Date());
        // Index 0 is the picture just saved, since setUp stores only one.
        picture = Settings.getRealm().getPictureList().get(0);
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        TestApp.setProLicence();
        // Drains queued main-thread work, so the grid already has a first child when openEditor
        // clicks it.
        TestApp.idle();
    }

    private Fragment shown() {
        // The fragment now in the container; its type tells the tests which screen is showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Grid, slider, details, manual; returns once both preview strips are ready.
     */
    private void openEditor() throws Exception {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The first cell is the only picture, which opens its detail screen, where the manual
        // button lives.
        grid.getChildAt(0).performClick();
        TestApp.idle();
        tap(R.id.manual);
        // A poll rather than a single idle, because the strip adapters appear only after the
        // editor's preview work has finished; strip taps need both of them present.
        TestApp.waitFor(() -> shown() instanceof ProcessPictureFragment && recycler(R.id.filters).getAdapter() != null
                && recycler(R.id.grain).getAdapter() != null);
    }

    private RecyclerView recycler(int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        TestApp.idle();
    }

    private void tapItem(int list, int position) {
        // Clicks the row's image, not the row itself. The row must already be laid out, otherwise
        // findViewHolderForAdapterPosition returns null and this throws.
        recycler(list).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        TestApp.idle();
    }

    /**
     * Touches the slider at the given share of its width and lets go.
     */
    private void slide(float share) {
        View slider = activity.findViewById(R.id.slider);
        // Down and up share one timestamp and one x, so the bar sees a tap at that point rather
        // than a drag. For example, 0.3 of a 200 px wide slider touches x = 60.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, share * slider.getWidth(), 5, 0));
        }
        TestApp.idle();
    }

    private Bitmap preview() {
        // Assumes the main image view holds a BitmapDrawable; anything else makes the cast throw.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    /**
     * Compares identity, not pixels: it passes only when the control made the editor put a new
     * bitmap object in the view, even if that bitmap looks the same. A control that changes state
     * without re-rendering fails here.
     */
    private void assertRendersAgain(Runnable control) {
        Bitmap before = preview();
        control.run();
        assertNotSame(before, preview());
    }

    private void tab(int id) {
        // The search stays inside the tabs view because ids such as grain, filters and
        // color_filters also name the preview strips elsewhere in the layout.
        activity.findViewById(R.id.tabs).findViewById(id).performClick();
        TestApp.idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int slider() {
        // Lets tests store whatever value a touch actually produced, then compare the saved
        // setting against it instead of a computed number.
        return ((IndicatorSeekBar) activity.findViewById(R.id.slider)).getProgress();
    }

    private void save() throws Exception {
        tap(R.id.save);
        // Returns once the editor fragment has been replaced, which is how a completed save shows.
        TestApp.waitFor(() -> !(shown() instanceof ProcessPictureFragment));
    }

    @Test
    public void editorControlsChangeThePreviewAndSavingStoresWhatReopeningRestores() throws Exception {
        openEditor();
        // Taken before any filter, so the check after the filter taps proves the pixels really
        // changed.
        int source = preview().getPixel(10, 10);
        // Selects filter 1 first, so the next tap on item 2 is a real change of filter.
        tapItem(R.id.filters, 1);
        assertRendersAgain(() -> tapItem(R.id.filters, 2));
        assertNotEquals(source, preview().getPixel(10, 10));
        // A second tap on the already selected item opens its options, which brings up the rotate
        // button and the strength slider.
        tapItem(R.id.filters, 2);
        assertEquals(View.VISIBLE, visibility(R.id.rotate));
        assertRendersAgain(() -> tap(R.id.rotate));
        assertRendersAgain(() -> slide(0.3f));
        // Kept for comparison with the saved filter strength after the save.
        int filterAlpha = slider();
        tap(R.id.done);
        // A random filter, then "Classic" again with the strength it had.
        assertRendersAgain(() -> tap(R.id.random));
        assertRendersAgain(() -> tapItem(R.id.filters, 2));

        tab(R.id.color_filters);
        assertRendersAgain(() -> tapItem(R.id.color_filters, 1));
        tab(R.id.grain);
        assertRendersAgain(() -> tapItem(R.id.grain, 1));
        // As with filters, tapping the chosen grain again opens its rotate button and slider.
        tapItem(R.id.grain, 1);
        assertRendersAgain(() -> tap(R.id.rotate));
        assertRendersAgain(() -> slide(0.9f));
        assertRendersAgain(() -> tap(R.id.reset_default));
        // After the 0.9 slide, then reset and cancel, the grain strength that is later stored is
        // 50, not the value the slide gave.
        assertRendersAgain(() -> tap(R.id.cancel_alpha));

        tab(R.id.adjust);
        tapItem(R.id.adjust, 1);
        assertEquals(View.VISIBLE, visibility(R.id.slider_layout));
        assertRendersAgain(() -> slide(0.75f));
        // 0.75 of the width must give a positive brightness; the same value is later expected in
        // the row and in Adjustment.Brightness after reopening.
        int brightness = slider();
        assertTrue(brightness > 0);
        tap(R.id.done);

        tab(R.id.date_stamp);
        View stamp = activity.findViewById(R.id.date_stamp_layout);
        // Stamp type 3 and one rotation are what later appear as date stamp index 3 and rotation
        // 90.
        assertRendersAgain(() -> ((RadioGroup) stamp.findViewById(R.id.stamp_types)).getChildAt(3).performClick());
        assertRendersAgain(() -> stamp.findViewById(R.id.rotate).performClick());
        // The settings button only opens a dialog, which is dismissed without a choice, so it
        // stores nothing.
        stamp.findViewById(R.id.settings).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // After scale is chosen the slider acts on the stamp's scale, so this slide must re-render
        // too.
        stamp.findViewById(R.id.scale).performClick();
        TestApp.idle();
        assertRendersAgain(() -> slide(0.6f));
        tap(R.id.done);

        tab(R.id.effecr_3d);
        // This tab shows its slider straight away, with no item to tap first.
        assertEquals(View.VISIBLE, visibility(R.id.slider_layout));
        assertRendersAgain(() -> slide(0.5f));
        int effect3d = slider();

        // Leaving with changes asks first; "no" stays in the editor.
        cancelAndAnswer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof ProcessPictureFragment);

        // Saved with no crop, so the output keeps 600 x 400 and the thumbnail is expected to be
        // 400 wide.
        save();
        Bitmap saved = BitmapFactory.decodeFile(picture.getUrl());
        assertEquals(600, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertEquals(400, BitmapFactory.decodeFile(picture.getThumbnailUrl()).getWidth());
        assertEquals(activity.getString(R.string.app_name), new ExifInterface(picture.getUrl()).getAttribute(ExifInterface.TAG_SOFTWARE));
        PictureSettings settings = Settings.getRealm().getPictureSettings(picture.getId());
        // Position 2 of the filter strip is "Classic", picked again after the random filter.
        assertEquals("Classic", settings.getFilterId());
        assertEquals(filterAlpha, (int) settings.getFilterAlpha());
        assertEquals(1, (int) settings.getColorFilterIndex());
        assertEquals("Dust", settings.getGrainId());
        assertEquals(50, (int) settings.getGrainAlpha());
        assertEquals(3, (int) settings.getDateStampIndex());
        assertEquals(90, (int) settings.getDateStampRotation());
        assertEquals(effect3d, (int) settings.getEffect3d());
        assertEquals(brightness, (int) settings.getBrightnessValue());

        // Reopened, the editor shows the saved choices again.
        tap(R.id.manual);
        // Waits only for the filter adapter here; the stamp group and Brightness value are read
        // without waiting for the grain strip.
        TestApp.waitFor(() -> shown() instanceof ProcessPictureFragment && recycler(R.id.filters).getAdapter() != null);
        // A visible overlay marks the selected item in a strip.
        assertEquals(View.VISIBLE, overlay(R.id.filters, 2));
        assertEquals(View.VISIBLE, overlay(R.id.color_filters, 1));
        RadioGroup types = (RadioGroup) activity.findViewById(R.id.stamp_types);
        assertEquals(types.getChildAt(3).getId(), types.getCheckedRadioButtonId());
        assertEquals(brightness, (int) Adjustment.Brightness.getSliderValue());

        // A change left with "discard" is not stored.
        tap(R.id.random);
        // The positive button discards the change and leaves, so the random filter never reaches
        // the stored row.
        cancelAndAnswer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(shown() instanceof ProcessPictureFragment);
        assertEquals("Classic", Settings.getRealm().getPictureSettings(picture.getId()).getFilterId());
    }

    private void cancelAndAnswer(int button) {
        tap(R.id.cancel);
        // Takes the newest dialog as the discard prompt, so no other dialog may open between the
        // cancel tap and this line.
        AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(discard.isShowing());
        discard.getButton(button).performClick();
        TestApp.idle();
    }

    private int overlay(int list, int position) {
        // Overlay visibility of one strip row; the row must be laid out, as in tapItem.
        return recycler(list).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.overlay).getVisibility();
    }

    @Test
    public void cropWithRatioAndRotationIsSavedAndFeedsTheEditor() throws Exception {
        openEditor();
        tap(R.id.crop);
        // Crop opens at once, with no wait, because the check follows the tap directly.
        assertTrue(shown() instanceof PreparePictureFragment);
        tap(R.id.cancel);
        TestApp.waitFor(() -> shown() instanceof ProcessPictureFragment && recycler(R.id.grain).getAdapter() != null);
        // Cancelling the crop leaves no settings row at all, so neither the editor nor the crop
        // screen stored anything yet.
        assertEquals(null, Settings.getRealm().getPictureSettings(picture.getId()));

        tap(R.id.crop);
        tap(R.id.rotate_left);
        // The ratio dialog is answered by list position: item 1 is the choice that yields the 1:1
        // crop checked below.
        tap(R.id.ratio);
        AlertDialog ratios = (AlertDialog) ShadowDialog.getLatestDialog();
        ratios.getListView().performItemClick(null, 1, 1);
        TestApp.idle();
        // Reset becomes visible once the crop differs from the picture as loaded.
        assertEquals(View.VISIBLE, visibility(R.id.reset));
        tap(R.id.next);
        TestApp.waitFor(() -> shown() instanceof ProcessPictureFragment && recycler(R.id.grain).getAdapter() != null);

        // Turned to 400 x 600, a 1:1 crop is the middle 400 x 400: x 100..500 of the stored
        // picture, all of its height.
        PictureSettings settings = Settings.getRealm().getPictureSettings(picture.getId());
        assertEquals(100, settings.getActualCropX());
        assertEquals(0, settings.getActualCropY());
        assertEquals(400, settings.getActualCropWidth());
        assertEquals(400, settings.getActualCropHeight());
        // The crop is written next to the picture with a _temp suffix; its 400 height is the full
        // height of the stored picture.
        File temp = new File(picture.getUrl().replace(".jpg", "_temp.jpg"));
        assertEquals(400, BitmapFactory.decodeFile(temp.getPath()).getHeight());
        assertEquals(preview().getWidth(), preview().getHeight());

        save();
        Bitmap saved = BitmapFactory.decodeFile(picture.getUrl());
        assertEquals(400, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // Saving removes the temporary crop file, so it exists only between crop and save.
        assertFalse(temp.exists());
    }

    @Test
    public void savingWithoutTheStoragePermissionAsksForItAndKeepsTheEditorOpen() throws Exception {
        openEditor();
        // Denied after the editor is open, so only the save itself meets the missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.save);
        // Waits for the toast and for the newest dialog to be closed, so the checks below run
        // after the save attempt has ended.
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.storage_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shown() instanceof ProcessPictureFragment);
    }

    @Test
    public void cropScreenForAPictureThatCannotBeReadSaysSoAndGoesBack() throws Exception {
        openEditor();
        // The crop screen reads the picture from getUrlNoFilter, so deleting that file alone is
        // enough to make the load fail.
        new File(picture.getUrlNoFilter()).delete();
        tap(R.id.crop);
        assertEquals(activity.getString(R.string.picture_load_error), ShadowToast.getTextOfLatestToast());
        tap(R.id.cancel);
        assertTrue(shown() instanceof ProcessPictureFragment);
    }
}
