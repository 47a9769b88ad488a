/*
 * Drives Dialogs' static builders on a real MainActivity and checks what each dialog shows. It
 * also checks which callback, started activity or toast each button leads to. Callbacks made by
 * record append their name to done, so the order of runs and the absence of a run can be asserted
 * as one list. press and click act on the most recent dialog and then idle the main looper, so
 * work posted by a handler has run before the next assertion.
 */
package com.quaratia.film.fuji.camera.main;

import android.Manifest;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.TestApp;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private MainActivity activity;
    private final List<String> done = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Permissions and settings come first; setup() then takes the activity through create,
        // start and resume.
        TestApp.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private OnBaseAction record(final String name) {
        return new OnBaseAction() {
            @Override
            public void onAction() {
                done.add(name);
            }
        };
    }

    private static AlertDialog latest() {
        // The cast fails if the last dialog shown is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        latest().getButton(button).performClick();
        TestApp.idle();
    }

    private static void click(int id) {
        latest().findViewById(id).performClick();
        TestApp.idle();
    }

    @Test
    public void plainDialogsShowAndRunTheirActions() {
        Dialogs.showInfoDialog(activity, R.string.info, R.string.remove_picture);
        assertEquals(activity.getString(R.string.remove_picture), ((TextView) latest().findViewById(android.R.id.message)).getText().toString());

        // Not cancelable, so the button is the only way out, and it runs the given action.
        Dialogs.showErrorDialog(activity, R.string.info, "Broken", R.string.ok, record("error"));
        assertFalse(shadowOf(latest()).isCancelable());
        press(AlertDialog.BUTTON_POSITIVE);

        Dialogs.showRemovePictureDialog(activity, record("remove"), record("keep"));
        // Negative runs the second action; "remove" must not appear in done.
        press(AlertDialog.BUTTON_NEGATIVE);
        // The second action is null, but only positive is pressed, so only "save" is recorded.
        Dialogs.showSavePictureDialog(activity, record("save"), null);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("error", "keep", "save"), done);

        // Returned hidden, so the caller decides when to show it; once shown, its image is turned
        // to -90 degrees.
        AlertDialog progress = Dialogs.getProgressDialog(activity, null);
        assertFalse(progress.isShowing());
        progress.show();
        assertEquals(-90f, progress.findViewById(R.id.image).getRotation(), 0f);

        final int[] picked = {-1};
        // The listener receives the clicked position, 3 here, and the click also closes the
        // dialog.
        Dialogs.showAspectRatioSelectionDialog(activity, 2, (dialog, which) -> picked[0] = which);
        ListView ratios = latest().getListView();
        // One row per entry of FilterHelper.aspect_ratios; row 1 carries the 1:1 label.
        assertEquals(FilterHelper.aspect_ratios.length, ratios.getCount());
        assertEquals(activity.getString(R.string.aspect_ratio_1_1), ratios.getAdapter().getItem(1));
        ratios.performItemClick(null, 3, 3);
        assertEquals(3, picked[0]);
        assertFalse(latest().isShowing());

        Dialogs.showSendInviteDialog(activity);
        click(R.id.tell_fiend);
        // The send intent is wrapped: the started activity is a chooser whose EXTRA_INTENT holds
        // the ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        Dialogs.showSocialMediaInviteDialog(activity, 0);
        // Robolectric resolves no browser, so following the link falls back to the no_browser
        // toast.
        assertEquals(activity.getString(R.string.follow_us_on_instagram) + "?", ((TextView) latest().findViewById(R.id.message)).getText());
        click(R.id.follow);
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void happyFacesAskForAReviewUnhappyFacesForAnEmail() {
        Dialogs.showFeedbackDialog(activity, Settings.getRealm());
        click(R.id.happy_2);
        // happy_2 swaps the title to the happy feedback text, and yes opens this package's store
        // page.
        assertEquals(activity.getString(R.string.happy_feedback_text), ((TextView) latest().findViewById(R.id.title)).getText());
        click(R.id.yes);
        assertEquals("market://details?id=com.quaratia.film.fuji.camera", shadowOf(activity).getNextStartedActivity().getDataString());

        Dialogs.showFeedbackDialog(activity, Settings.getRealm());
        click(R.id.happy_4);
        // happy_4 shows the checkbox instead, and no starts nothing.
        assertTrue(latest().findViewById(R.id.checkbox).isShown());
        click(R.id.no);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void messageDialogOpensItsLinkOrOffersThePurchase() {
        // A message with a link and an empty fourth value: positive opens the link.
        Dialogs.showMessageDialog(activity, new String[]{"News", "Read more", "http://localhost/news", ""});
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://localhost/news", shadowOf(activity).getNextStartedActivity().getDataString());

        // With the licence set and the fourth value "true", no new dialog is shown.
        int shown = ShadowDialog.getShownDialogs().size();
        TestApp.setProLicence();
        Dialogs.showMessageDialog(activity, new String[]{"Pro", "Buy it", "", "true"});
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void dateStampDialogAppliesOnlyWhatChangedOnOk() {
        final List<Object> changes = new ArrayList<>();
        Calendar custom = Calendar.getInstance();
        custom.set(2001, Calendar.MARCH, 4);
        // One recorder serves all three value callbacks of different types, hence the raw
        // OnReturnAction casts; values are kept in arrival order.
        OnReturnAction<Object> keep = new OnReturnAction<Object>() {
            @Override
            public void onAction(Object value) {
                changes.add(value);
            }
        };
        Dialogs.showDateStampDialog(activity, "yy MM dd", (OnReturnAction) keep, false, (OnReturnAction) keep,
                custom, (OnReturnAction) keep, record("changed"), new Date(0), null);
        // The import_date row is hidden for these arguments.
        assertFalse(latest().findViewById(R.id.import_date).isShown());
        press(AlertDialog.BUTTON_POSITIVE);
        // OK with nothing changed calls no value callback and not the change action either.
        assertTrue(changes.isEmpty());
        assertTrue(done.isEmpty());

        Dialogs.showDateStampDialog(activity, "yy MM dd", (OnReturnAction) keep, false, (OnReturnAction) keep,
                custom, (OnReturnAction) keep, record("changed"), new Date(0), null);
        ((Spinner) latest().findViewById(R.id.date_stamp_format)).setSelection(1);
        ((CheckBox) latest().findViewById(R.id.date_leading_zeros)).setChecked(true);
        ((DatePicker) latest().findViewById(R.id.datePicker)).updateDate(2010, Calendar.JUNE, 7);
        // Idles so any callbacks posted by the spinner, checkbox and picker changes have run
        // before OK.
        TestApp.idle();
        press(AlertDialog.BUTTON_POSITIVE);
        // Each changed value reaches its callback in turn: the format at spinner position 1, then
        // leading zeros, then the picked date. The change action runs once, and Settings stores
        // the new values too.
        assertEquals("MM dd yy", changes.get(0));
        assertEquals(true, changes.get(1));
        assertEquals(2010, ((Calendar) changes.get(2)).get(Calendar.YEAR));
        assertEquals(List.of("changed"), done);
        assertEquals("MM dd yy", Settings.getDateStampFormat());
        assertTrue(Settings.getDateShowLeadingZero());
    }

    @Test
    public void cameraRationaleAsksAgainOrTellsThePermissionIsMissing() {
        // The camera is denied and a rationale is wanted, so a newly built activity opens the
        // rationale dialog during start-up. The flag is set on the application's package manager,
        // which the rebuilt activity shares.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        // Positive asks for the camera permission again.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        // Negative gives up and shows the not-granted toast.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
    }
}
