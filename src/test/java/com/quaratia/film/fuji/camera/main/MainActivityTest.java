/*
 * Runs MainActivity end to end under Robolectric: launch, shutter, timer, colour theme, and the
 * info and settings dialogs. Each test starts from TestApp.start and a resumed activity. Pictures
 * are developed off the main thread, so tests poll the database with waitForPictures. Dialogs are
 * reached as the latest one shown.
 */
package com.quaratia.film.fuji.camera.main;

import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.TestApp;
import com.quaratia.film.fuji.camera.main.services.TaskService;
import com.quaratia.film.fuji.camera.models.Picture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        TestApp.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so work posted by the handler has run.
     */
    private static void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestApp.idle();
    }

    static List<Picture> waitForPictures(final int count) throws InterruptedException {
        // Polls the shared Realm for up to 20 seconds; on timeout the list may still be short, so
        // callers assert its size.
        TestApp.waitFor(() -> Settings.getRealm().getPictureList().size() >= count);
        return Settings.getRealm().getPictureList();
    }

    @Test
    public void launchStartsSettingsDatabaseAndService() {
        assertNotNull(Settings.getRealm());
        assertTrue(Settings.getRealm().isValid());
        // Launch started TaskService, read from the application's queue of started services.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TaskService.class.getName(), service.getComponent().getClassName());
        assertNotNull("the preview runs", activity.findViewById(R.id.camera).getBackground());
    }

    @Test
    public void shutterDevelopsPictureThatTheGalleryLists() throws Exception {
        // Idle runs what the click posted; the picture reaches the database only after background
        // work, hence the wait.
        activity.findViewById(R.id.shutter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Picture> pictures = waitForPictures(1);

        assertEquals(1, pictures.size());
        Picture picture = pictures.get(0);
        // Each saved picture has three files, filtered, unfiltered and thumbnail, and all must
        // exist.
        for (String url : new String[]{picture.getUrl(), picture.getUrlNoFilter(), picture.getThumbnailUrl()}) {
            assertTrue(url, new File(url).isFile());
        }

        // A new GalleryActivity reads the same database, and its grid lists the one picture.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler_view);
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void timerCountsDownThenShootsAndTimerOffDoesNothing() throws Exception {
        activity.findViewById(R.id.timer).performClick();
        // Item 2 of the timer list closes it and starts no countdown.
        latestDialog().getListView().performItemClick(null, 2, 2);
        TestApp.idle();
        assertFalse(latestDialog().isShowing());

        activity.findViewById(R.id.timer).performClick();
        // Item 0 starts a countdown shown in its own dialog.
        latestDialog().getListView().performItemClick(null, 0, 0);
        TestApp.idle();
        AlertDialog countdown = latestDialog();
        assertTrue(countdown.isShowing());
        // The looper clock moves only through idleFor. At 2.5 s the countdown still shows and
        // nothing is saved; by 3.1 s it has closed and the picture follows. So the countdown ends
        // between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue("still counting after 2.5 s", countdown.isShowing());
        assertEquals(0, Settings.getRealm().getPictureList().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(countdown.isShowing());
        assertEquals(1, waitForPictures(1).size());
    }

    @Test
    public void colourThemeYellowIsFreeOtherColoursNeedTheLicence() {
        activity.findViewById(R.id.theme).performClick();
        AlertDialog picker = latestDialog();
        // Without the licence green is refused: the picker stays open and the theme index stays 0.
        clickIn(picker, R.id.green);
        assertTrue(picker.isShowing());
        assertEquals(0, Settings.getThemeColor());

        TestApp.setProLicence();
        // With the licence blue is taken and stored as index 2; the picker closes and the shutter
        // text turns blue.
        clickIn(picker, R.id.blue);
        assertFalse(picker.isShowing());
        assertEquals(2, Settings.getThemeColor());
        assertEquals(ContextCompat.getColor(activity, R.color.theme_blue),
                ((Button) activity.findViewById(R.id.shutter)).getCurrentTextColor());
    }

    @Test
    public void appInfoTellsAFriendAndSendsFeedbackWithTheDatabase() {
        activity.findViewById(R.id.info).performClick();
        assertEquals("2.5.4", ((TextView) latestDialog().findViewById(R.id.version)).getText());
        clickIn(latestDialog(), R.id.tell_fiend);
        Intent tell = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // tell_fiend starts a chooser wrapping a text that contains this package's store path.
        assertTrue(tell.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.quaratia.film.fuji.camera"));

        activity.findViewById(R.id.info).performClick();
        clickIn(latestDialog(), R.id.feedback);
        // feedback then yes builds an email: type message/rfc822, first address from
        // R.string.email, and an attachment in EXTRA_STREAM.
        clickIn(latestDialog(), R.id.yes);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(activity.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void settingsDialogSavesEveryOptionAndReadsItBack() {
        activity.findViewById(R.id.settings).performClick();
        AlertDialog dialog = latestDialog();
        int[] boxes = {R.id.torch_flash, R.id.auto_save, R.id.date_stamp_enabled, R.id.date_stamp_movable,
                R.id.date_leading_zeros, R.id.invert, R.id.effect_lightleak, R.id.effect_3d, R.id.high_res};
        // Each click toggles one box; the assertions below check the saved state in Settings, not
        // the box.
        for (int id : boxes) {
            clickIn(dialog, id);
        }
        ((Spinner) dialog.findViewById(R.id.date_stamp_format)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.date_stamp_year)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.filter_theme)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.front_camera_correction)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.back_camera_correction)).setSelection(3);
        // Idles so selection callbacks posted by the spinners have run before Settings is read.
        TestApp.idle();

        // date_stamp_movable drives getDateStampAtBottom, and invert drives
        // isMirroringFeatureEnabled.
        assertTrue(Settings.isTorchFlash() && Settings.getAutoSavePhotosEnabled() && Settings.getDateStampAtBottom()
                && Settings.getDateShowLeadingZero() && Settings.isMirroringFeatureEnabled() && Settings.isEffect3dEnabled()
                && Settings.getUseHighResolution());
        // These two were on before, so the single click turned them off; the other seven are now
        // on.
        assertFalse(Settings.getDateStampActive() || Settings.isEffectLightleakEnabled());
        // Format position 2 is "dd MM yy"; year position 1 is the year before the current one.
        assertEquals("dd MM yy", Settings.getDateStampFormat());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1, (int) Settings.getDateStampYear());
        assertEquals(1, Settings.getFilterThemeId());
        // Correction position p means p * 90 degrees: position 1 gives 90 and position 3 gives
        // 270.
        assertEquals(90, (int) Settings.getFrontCameraRotationCorrection());
        assertEquals(270, (int) Settings.getBackCameraRotationCorrection());

        clickIn(dialog, R.id.close);
        activity.findViewById(R.id.settings).performClick();
        dialog = latestDialog();
        // Reopening reads every value back from Settings into the controls.
        for (int id : boxes) {
            assertEquals(id == R.id.date_stamp_enabled || id == R.id.effect_lightleak ? false : true,
                    ((CheckBox) dialog.findViewById(id)).isChecked());
        }
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.back_camera_correction)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.date_stamp_year)).getSelectedItemPosition());

        clickIn(dialog, R.id.rate);
        // rate opens this package's store page.
        assertEquals("market://details?id=com.quaratia.film.fuji.camera", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.settings).performClick();
        clickIn(latestDialog(), R.id.instagram);
        // No browser resolves under Robolectric, so this link shows the no_browser toast.
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }
}
