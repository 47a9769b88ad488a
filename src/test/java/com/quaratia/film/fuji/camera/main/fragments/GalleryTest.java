/*
 * Covers GalleryActivity and its fragments: the grid, selection with share, save and delete, the
 * processed toggle, the details page, redevelopment and import. open fills the shared database
 * through MainActivity.processAndSavePicture before it builds the activity, so the grid reads real
 * files. Grid children exist only after grid() measures and lays out the RecyclerView. Pages are
 * found through the slider fragment's child fragments. Background work is awaited with
 * TestApp.waitFor, which polls for a toast or a pixel.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.TestApp;
import com.quaratia.film.fuji.camera.main.GalleryActivity;
import com.quaratia.film.fuji.camera.main.MainActivity;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Set by open; a test that never calls open has no activity.
     */
    private GalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    private static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour, so every pixel of the source is the same.
        bitmap.eraseColor(Color.rgb(120, 90, 60));
        return bitmap;
    }

    private static void idle() {
        TestApp.idle();
    }

    private void open(int pictures) throws InterruptedException {
        for (int i = 0; i < pictures; i++) {
            // Each picture is developed and saved here, before the gallery reads the database.
            MainActivity.processAndSavePicture(photo(300, 200), RuntimeEnvironment.getApplication(),
                    Settings.getRealm(), null, null, new Date());
            // A few milliseconds apart, so creation dates differ and the newest-first order is
            // strict.
            Thread.sleep(5);
        }
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Idles so work posted during setup has run.
        idle();
    }

    private RecyclerView grid() {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The RecyclerView creates its child views only during layout. Measuring and laying it out
        // at 480 by 800 gives getChildAt cells to return.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses positive on the latest AlertDialog; this is the confirm step of save, delete and
     * redevelop.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void gridListsAllPicturesNewestFirstAndOpensTheTappedOne() throws Exception {
        open(3);
        List<Picture> pictures = Settings.getRealm().getPictureList();
        // Index 0 is the newest: its creation date is after that of index 2.
        assertTrue(pictures.get(0).getCreationDate().after(pictures.get(2).getCreationDate()));
        RecyclerView grid = grid();
        assertEquals(3, grid.getAdapter().getItemCount());
        // At first the state label offers the original.
        assertEquals(activity.getString(R.string.show_original), ((TextView) activity.findViewById(R.id.state)).getText());

        // Tapping cell 1 opens the pager at position 1 over all three pictures.
        grid.getChildAt(1).performClick();
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        idle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void selectionSavesSharesAndDeletesTheSelectedPictures() throws Exception {
        open(3);
        click(R.id.select);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_all).getVisibility());
        RecyclerView grid = grid();
        // Cell 0 clicked twice is selected and then unselected, so only cell 1 remains.
        grid.getChildAt(0).performClick();
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        idle();
        click(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // One stream per selected picture, one here; sharing also ends selection mode and hides
        // select_all.
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(View.GONE, activity.findViewById(R.id.select_all).getVisibility());

        click(R.id.select);
        click(R.id.select_all);
        // select_all selects every picture and relabels itself deselect_all.
        assertEquals(activity.getString(R.string.deselect_all), ((TextView) activity.findViewById(R.id.select_all)).getText());
        click(R.id.save);
        confirm();
        // Save, once confirmed, copies all three pictures into the public Pictures folder under
        // the app name.
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        assertEquals(3, saved.list().length);

        click(R.id.select);
        grid.getChildAt(2).performClick();
        idle();
        // Read before the delete, so the removed picture's file can be checked afterwards.
        String deleted = Settings.getRealm().getPictureList().get(2).getUrl();
        click(R.id.trash);
        confirm();
        assertEquals(2, Settings.getRealm().getPictureList().size());
        assertFalse(new File(deleted).exists());
        // The adapter drops the deleted picture too.
        assertEquals(2, grid().getAdapter().getItemCount());
    }

    @Test
    public void processedToggleNeedsTheProLicence() throws Exception {
        open(1);
        TextView state = (TextView) activity.findViewById(R.id.state);
        state.performClick();
        idle();
        // Without the licence, the tap leaves the label on show_original.
        assertEquals(activity.getString(R.string.show_original), state.getText());

        TestApp.setProLicence();
        state.performClick();
        idle();
        // With the licence, the label switches to show_processed.
        assertEquals(activity.getString(R.string.show_processed), state.getText());
    }

    /**
     * Opens the picture at the position from the grid and returns its details page.
     */
    private PictureDetailsFragment details(int position) {
        grid().getChildAt(position).performClick();
        idle();
        // The container holds the slider fragment. Its child manager holds the pager's pages,
        // which may include neighbours, hence the match by picture id.
        Fragment slider = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Long id = Settings.getRealm().getPictureList().get(position).getId();
        for (Fragment page : slider.getChildFragmentManager().getFragments()) {
            if (id.equals(((PictureDetailsFragment) page).getPictureId())) {
                return (PictureDetailsFragment) page;
            }
        }
        throw new AssertionError("no page for picture " + id);
    }

    @Test
    public void detailsShowTheDateShareSaveAndDeleteThePicture() throws Exception {
        open(2);
        Picture picture = Settings.getRealm().getPictureList().get(1);
        PictureDetailsFragment page = details(1);
        View view = page.getView();
        // The date line shows Utils.formatDateTime of the creation date.
        assertEquals(com.quaratia.film.fuji.camera.utils.Utils.formatDateTime(picture.getCreationDate()),
                ((TextView) view.findViewById(R.id.date)).getText());

        view.findViewById(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        view.findViewById(R.id.save).performClick();
        // Save shows the picture_saved toast.
        assertEquals(activity.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.trash).performClick();
        // Idles before confirming the delete dialog.
        idle();
        confirm();
        assertEquals(1, Settings.getRealm().getPictureList().size());
        assertFalse(new File(picture.getUrl()).exists());
        // After the delete, one picture is left and the container is back on the list fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PictureListFragment);
    }

    @Test
    public void redevelopNeedsTheLicenceThenRefiltersTheOriginalAndTheGridShowsIt() throws Exception {
        open(1);
        // An original of the cell's own size: Glide's centerCrop then keeps the thumbnail's
        // pixels, which Robolectric's canvas would not draw.
        View cell = cellImage();
        Picture picture = Settings.getRealm().getPictureList().get(0);
        // Overwrites the unfiltered original with a solid photo the size of the cell.
        Utils.saveFile(picture.getUrlNoFilter(), photo(cell.getWidth(), cell.getHeight()));
        PictureDetailsFragment page = details(0);
        page.getView().findViewById(R.id.redevelop).performClick();
        idle();
        // Without the licence no dialog appears at all.
        assertEquals(null, ShadowDialog.getLatestDialog());

        TestApp.setProLicence();
        // The filtered file is deleted first, so its presence afterwards shows that redevelop
        // wrote it again.
        new File(picture.getUrl()).delete();
        page.getView().findViewById(R.id.redevelop).performClick();
        idle();
        confirm();
        // Redevelop finishes in the background; its toast marks the end.
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The record now carries a last-modify date.
        assertNotNull(Settings.getRealm().getPicture(picture.getId()).getLastModifyDate());
        assertTrue(new File(picture.getUrl()).isFile());
        assertEquals(activity.getString(R.string.redevelopment_successfull), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        idle();
        // The thumbnail's top-left pixel is what the grid cell should show once Glide has loaded
        // it after the redevelopment.
        int thumbnail = BitmapFactory.decodeFile(picture.getThumbnailUrl()).getPixel(0, 0);
        TestApp.waitFor(() -> cellPixel() == thumbnail);
        assertEquals(thumbnail, cellPixel());
    }

    private ImageView cellImage() {
        View cell = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0);
        // Null until the grid has a child; cellPixel turns that into 0.
        return cell == null ? null : (ImageView) cell.findViewById(R.id.image);
    }

    /**
     * The first grid cell's top-left pixel as Glide shows it, 0 while it shows none.
     */
    private int cellPixel() {
        ImageView image = cellImage();
        return image != null && image.getDrawable() instanceof GlideBitmapDrawable
                ? ((GlideBitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) : 0;
    }

    @Test
    public void backFromTheGridReturnsToTheCamera() throws Exception {
        // With an empty gallery, back starts MainActivity.
        open(0);
        click(R.id.back);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importAsksForThePermissionPicksRotatesScalesAndListsThePicture() throws Exception {
        open(0);
        File file = new File(activity.getCacheDir(), "import.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 2000 by 1000 JPEG whose EXIF orientation says rotate 90, so the import has to turn
            // it upright.
            photo(2000, 1000).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the permission missing, import only requests READ_EXTERNAL_STORAGE and starts no
        // picker.
        click(R.id.import_button);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
        // Refused before, the import gives the reason and asks again.
        GalleryActivity refused = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // A second activity with the rationale flag set explains the reason in a toast and then
        // asks again.
        shadowOf(refused.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        refused.findViewById(R.id.import_button).performClick();
        assertEquals(activity.getString(R.string.storage_permission_confirmation), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so the later waitFor waits for the import toast, not this one.
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant goes to the first activity under its request code, and it then starts the
        // picker.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled pick imports nothing.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, Settings.getRealm().getPictureList().size());

        // The permission is now held, so import starts the picker directly.
        click(R.id.import_button);
        pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The processing indicator shows while the import runs in the background.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.processing).getVisibility());
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.import_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.processing).getVisibility());
        Bitmap original = BitmapFactory.decodeFile(Settings.getRealm().getPictureList().get(0).getUrlNoFilter());
        // Rotating 90 degrees turns 2000x1000 into 1000x2000. Scaling to a 1440 long side then
        // gives 1000 * 1440 / 2000 = 720, so the original is 720 by 1440.
        assertEquals(720, original.getWidth());
        assertEquals(1440, original.getHeight());
        assertEquals(1, grid().getAdapter().getItemCount());
    }
}
