/*
 * Static helpers that build and show the app's alert dialogs: confirmations, feedback and rating
 * prompts, date-stamp and settings editors, a self-timer countdown, colour-theme and aspect-ratio
 * pickers, and a runtime-permission rationale fragment. Many methods inflate a layout, wire click
 * listeners that dismiss the dialog before acting, and report back through OnBaseAction-style
 * callbacks from the caller. The settings dialog writes each change to Settings as it happens. The
 * date-stamp dialog keeps its edits in local one-element arrays and reports them only when OK is
 * pressed. Private helpers shared by several dialogs send e-mail, open the store page or share an
 * invite link.
 */
package com.quaratia.film.fuji.camera.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.fragments.PictureDetailsFragment;
import com.quaratia.film.fuji.camera.utils.ChangeableAction;
import com.quaratia.film.fuji.camera.utils.CountDownAnimation;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;
import com.quaratia.film.fuji.camera.utils.OnBaseCheckedAction;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;
import com.quaratia.film.fuji.camera.utils.RealmDB;
import com.quaratia.film.fuji.camera.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds no state; every method is static and needs an Activity or Context that can host a dialog,
 * so calls belong on the UI thread while that activity is alive.
 */
public class Dialogs {

    /**
     * Title and message are string resource ids; the single OK button has no listener, so it only
     * dismisses.
     */
    public static void showInfoDialog(Activity activity, int titleId, int message){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(titleId);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Not cancelable, so back and outside taps are ignored and the button is the only way out; it
     * runs action when that is non-null, and the dialog then closes.
     */
    public static void showErrorDialog(Activity activity, int titleId, String message, int okButtonText, final OnBaseAction action){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(titleId);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (action != null) {
                    action.onAction();
                }
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Passes null for the button title, so the positive button falls back to R.string.yes.
     */
    public static void showConfirmDialog(Context context, final OnBaseAction yesAction, final OnBaseAction noAction, int titleId, int message) {
        showConfirmDialog( context,  yesAction,  noAction,  titleId,  message, null);
    }

    /**
     * Both buttons share one listener that switches on the button id. yesAction is called without
     * a null check and must be supplied; noAction is optional. Closing with back or an outside tap
     * runs neither action.
     */
    public static void showConfirmDialog(Context context, final OnBaseAction yesAction, final OnBaseAction noAction, int titleId, int message, Integer yesButtonTitle) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        yesAction.onAction();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        if (noAction != null) {
                            noAction.onAction();
                        }
                        break;
                }
            }
        };
        // A null title falls back to R.string.yes; any other value is used as a string resource
        // id.
        yesButtonTitle = yesButtonTitle == null ? R.string.yes : yesButtonTitle;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId).setMessage(message).setPositiveButton(yesButtonTitle, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * Delete confirmation built on the shared Yes/No dialog.
     */
    public static void showRemovePictureDialog(Context context, OnBaseAction yesAction, OnBaseAction noAction) {
        showConfirmDialog(context, yesAction, noAction, R.string.delete, R.string.remove_picture);
    }

    public static void showSavePictureDialog(Context context, OnBaseAction yesAction, OnBaseAction noAction) {
        showConfirmDialog(context, yesAction, noAction, R.string.save, R.string.save_picture);
    }

    /**
     * Rating prompt with four choices: the first two lead to the rate-the-app prompt, the last two
     * to the e-mail feedback prompt, which needs realm for its database attachment.
     */
    public static void showFeedbackDialog(final Activity activity, final RealmDB realm) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog feedbackDialog = dialogBuilder.create();
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed before branching so the follow-up prompt does not stack on this one;
                // unknown view ids just close it.
                feedbackDialog.dismiss();
                switch (v.getId()) {
                    case R.id.happy_1:
                        showHappyFeedbackDialog(activity);
                        break;
                    case R.id.happy_2:
                        showHappyFeedbackDialog(activity);
                        break;
                    case R.id.happy_3:
                        showUnHappyFeedbackDialog(activity, realm);
                        break;
                    case R.id.happy_4:
                        showUnHappyFeedbackDialog(activity, realm);
                        break;
                    default:
                        break;
                }
            }
        };
        dialogView.findViewById(R.id.happy_1).setOnClickListener(listener);
        dialogView.findViewById(R.id.happy_2).setOnClickListener(listener);
        dialogView.findViewById(R.id.happy_3).setOnClickListener(listener);
        dialogView.findViewById(R.id.happy_4).setOnClickListener(listener);
        feedbackDialog.show();

    }

    /**
     * Edits one photo's date-stamp format, leading-zero flag and custom date. The p-prefixed
     * arguments are the current values and may be null. On OK, each value that differs is reported
     * through its own callback, then changeAction runs once if anything changed; Cancel discards
     * everything. Non-null creationDate and originalCreationDate enable buttons that copy them
     * into the picker.
     */
    public static void showDateStampDialog(final absBaseActivity activity, final String pDateStampFormat, final OnReturnAction<String> changeDSFormatAction,
                                           final Boolean pDateStampLeadingZeros, final OnReturnAction<Boolean> changeZerosAction,
                                           Calendar pDateStampCustomDate,final OnReturnAction<Calendar> changeCustomDateAction, final OnBaseAction changeAction,
                                           final Date creationDate, final Date originalCreationDate) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_date_stamp, null);
        dialogBuilder.setView(dialogView);

        // One-element arrays let the anonymous listeners write values that the OK handler reads
        // later; null means that control has not reported anything yet.
        final String[] dateStampFormat = {null};
        final Boolean[] dateStampLeadingZeros = {null};
        final Calendar[] dateStampCustomDate = {null};

        // Titles line up with Settings.DATE_STAMP_FORMATS by index, so spinner position i maps to
        // DATE_STAMP_FORMATS[i]; a new format needs a title at the same position.
        final String[] dateStampFormatValues = Settings.DATE_STAMP_FORMATS;
        String[] dateStampFormatTitles = new String[]{activity.getString(R.string.yy_mm_dd), activity.getString(R.string.mm_dd_yy), activity.getString(R.string.dd_mm_yy)};
        Spinner dateStampFormatSpinner = (Spinner) dialogView.findViewById(R.id.date_stamp_format);
        SpinnerAdapter adapter = getSpinnerAdapterWhite(activity, dateStampFormatTitles);
        dateStampFormatSpinner.setAdapter(adapter);
        dateStampFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                dateStampFormat[0] = dateStampFormatValues[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Preselects the photo's own format, or the global setting when the photo has none. The OK
        // handler compares with pDateStampFormat rather than the global value, so when
        // pDateStampFormat is null any recorded selection counts as a change.
        dateStampFormatSpinner.setSelection(Arrays.asList(dateStampFormatValues).indexOf(pDateStampFormat != null ? pDateStampFormat : Settings.getDateStampFormat()));

        final CheckBox mDateStampLeadingZeros = (CheckBox) dialogView.findViewById(R.id.date_leading_zeros);
        // The box starts from the photo value or the global default; dateStampLeadingZeros[0]
        // stays null until the user toggles it, so an untouched box reports no change.
        mDateStampLeadingZeros.setChecked(pDateStampLeadingZeros != null ? pDateStampLeadingZeros: Settings.getDateShowLeadingZero());
        mDateStampLeadingZeros.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                dateStampLeadingZeros[0] = b;
            }
        });

        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
        // Works on a fresh Calendar that only copies the incoming time, so picker edits never
        // change the caller's pDateStampCustomDate object.
        Calendar calendar = Calendar.getInstance();
        if (pDateStampCustomDate != null) {
            calendar.setTimeInMillis(pDateStampCustomDate.getTimeInMillis());
        } else {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
        // Set before OK can be pressed, so the custom-date check always has a value; when
        // pDateStampCustomDate is null, OK therefore always reports a date.
        dateStampCustomDate[0] = calendar;
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {
                // DatePicker months are zero-based like Calendar.MONTH, so the three values pass
                // straight to set; the time of day already in the Calendar is kept.
                dateStampCustomDate[0].set( i, i1,  i2);
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel,null);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean didMakeChanges = false;
                if (dateStampFormat[0] != null && !dateStampFormat[0].equals(pDateStampFormat)) {
                    // The chosen format goes to the photo's callback and is also saved as the new
                    // global default; the leading-zero flag below is handled the same way.
                    changeDSFormatAction.onAction(dateStampFormat[0]);
                    Settings.saveDateStampFormat(dateStampFormat[0]);
                    didMakeChanges = true;
                }
                if (dateStampLeadingZeros[0] != null && dateStampLeadingZeros[0] != pDateStampLeadingZeros) {
                    changeZerosAction.onAction(dateStampLeadingZeros[0]);
                    Settings.setDateLeadingZero(dateStampLeadingZeros[0]);
                    didMakeChanges = true;
                }
                // Compares whole millisecond values, so the time of day carried in the working
                // Calendar also takes part in the comparison.
                if (dateStampCustomDate[0] != null && (pDateStampCustomDate == null || dateStampCustomDate[0].getTimeInMillis() != pDateStampCustomDate.getTimeInMillis()) ) {
                    changeCustomDateAction.onAction(dateStampCustomDate[0]);
                    didMakeChanges = true;
                }
                // Runs after every individual callback and Settings write, so it sees all updated
                // values.
                if ( didMakeChanges ) {
                    changeAction.onAction();
                }
            }
        });

        // Shortcut buttons are hidden when there is no date to copy; their listeners are still
        // attached below but cannot be reached.
        if (originalCreationDate == null) {
            dialogView.findViewById(R.id.import_date).setVisibility(View.GONE);
        }
        if (creationDate == null ) {
            dialogView.findViewById(R.id.photo_date).setVisibility(View.GONE);
        }

        dialogView.findViewById(R.id.import_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the import date, including its time of day, into the working Calendar and
                // moves the picker to the same day.
                dateStampCustomDate[0].setTime(originalCreationDate);
                datePicker.updateDate(dateStampCustomDate[0].get(Calendar.YEAR), dateStampCustomDate[0].get(Calendar.MONTH),dateStampCustomDate[0].get(Calendar.DAY_OF_MONTH));
            }
        });

        dialogView.findViewById(R.id.photo_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the import shortcut, using the photo's creation date.
                dateStampCustomDate[0].setTime(creationDate);
                datePicker.updateDate(dateStampCustomDate[0].get(Calendar.YEAR), dateStampCustomDate[0].get(Calendar.MONTH),dateStampCustomDate[0].get(Calendar.DAY_OF_MONTH));
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Every control writes its new value straight to Settings as it changes, so there is no OK or
     * cancel and closing only dismisses. fullScreenMode switches to a full-screen black theme.
     * dateStampOnly hides the options, effects, premium and about sections and the enable and
     * position rows.
     */
    public static void showSettingsDialog(final absBaseActivity activity, final OnBaseAction action, final OnBaseAction dismissAction, boolean fullScreenMode, boolean dateStampOnly) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        if( fullScreenMode ){
            dialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
        LayoutInflater inflater = activity.getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_settings, null);

        if( dateStampOnly ){
            dialogView.findViewById(R.id.options).setVisibility(View.GONE);
            dialogView.findViewById(R.id.effects).setVisibility(View.GONE);
            dialogView.findViewById(R.id.premium).setVisibility(View.GONE);
            dialogView.findViewById(R.id.about).setVisibility(View.GONE);
            dialogView.findViewById(R.id.date_stamp_enabled_frame).setVisibility(View.GONE);
            dialogView.findViewById(R.id.date_stamp_at_bottom_frame).setVisibility(View.GONE);
        }

        final String[] dateStampFormatValues = Settings.DATE_STAMP_FORMATS;
        String[] dateStampFormatTitles = new String[]{activity.getString(R.string.yy_mm_dd), activity.getString(R.string.mm_dd_yy), activity.getString(R.string.dd_mm_yy)};
        Spinner dateStampFormatSpinner = (Spinner) dialogView.findViewById(R.id.date_stamp_format);
        // Unlike the date-stamp dialog, a selection here is saved globally at once.
        SpinnerAdapter adapter = getSpinnerAdapter(activity, dateStampFormatTitles);
        dateStampFormatSpinner.setAdapter(adapter);
        dateStampFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Settings.saveDateStampFormat(dateStampFormatValues[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The listener is attached first, so restoring the stored selection may write that same
        // value back to Settings.
        dateStampFormatSpinner.setSelection(Arrays.asList(dateStampFormatValues).indexOf(Settings.getDateStampFormat()));

        dialogBuilder.setView(dialogView);

        Spinner dateStampYearSpinner = (Spinner) dialogView.findViewById(R.id.date_stamp_year);
        // Index 0 is the localized "current" entry, followed by years counting down from last year
        // to 1980; a year k below the current one sits at index k, so three years back is index 3.
        final ArrayList<String> customYearsList = new ArrayList<>();
        customYearsList.add(activity.getString(R.string.current));
        for (int i = Calendar.getInstance().get(Calendar.YEAR) - 1; i >= 1980; i--) {
            customYearsList.add(Integer.toString(i));
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(activity,
                R.layout.simple_spinner_item, customYearsList);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        dateStampYearSpinner.setAdapter(yearAdapter);

        dateStampYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 is stored as 0, meaning the current year; any other index is parsed back
                // from its label, so list text and stored year must stay in step.
                Settings.saveDateStampYear(i != 0 ? Integer.valueOf(customYearsList.get(i)) : i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Integer dateStampYearCurrent = Settings.getDateStampYear();
        int position;
        // Reverses that mapping: a stored 0 selects "current", and any other year is looked up by
        // its label text.
        if (dateStampYearCurrent == 0) {
            position = 0;
        } else {
            position = customYearsList.indexOf("" + dateStampYearCurrent);
        }
        dateStampYearSpinner.setSelection(position);

        // Created before the remaining controls are wired; that still works because their
        // listeners act on the same dialogView the dialog already holds.
        final AlertDialog dialog = dialogBuilder.create();

        // Spinner position is used as the filter theme id, so the order of FILTER_THEME_NAMES
        // defines the ids.
        String[] filterThemesNamesList = Settings.FILTER_THEME_NAMES;
        Spinner filterThemeSpinner = (Spinner) dialogView.findViewById(R.id.filter_theme);
        SpinnerAdapter filterThemeAdapter = getSpinnerAdapter(activity, filterThemesNamesList);
        filterThemeSpinner.setAdapter(filterThemeAdapter);
        filterThemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Settings.setFilterThemeId(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        filterThemeSpinner.setSelection(Settings.getFilterThemeId());
        dialogBuilder.setView(dialogView);

        // Makes labels via Arrays.toString: values 0 and 90 give "[0, 90]"; the brackets are cut
        // and the rest split on ", " into "0" and "90", so label i matches value i.
        final int[] cameraCorrectionValues = Settings.ROTATION_CORRECTION_VALUES;
        String cameraCorrectionText = Arrays.toString(cameraCorrectionValues);
        String[] cameraCorrectionTitles = cameraCorrectionText.substring(1, cameraCorrectionText.length() - 1).split(", ");
        Spinner frontCameraCorrectionSpinner = (Spinner) dialogView.findViewById(R.id.front_camera_correction);
        SpinnerAdapter frontCameraCorrectionAdapter = getSpinnerAdapter(activity, cameraCorrectionTitles);
        frontCameraCorrectionSpinner.setAdapter(frontCameraCorrectionAdapter);
        frontCameraCorrectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Settings.setFrontCameraRotationCorrection(cameraCorrectionValues[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The stored correction is found by its string form among those labels, which works
        // because Integer.toString gives the same text as Arrays.toString.
        frontCameraCorrectionSpinner.setSelection(Arrays.asList(cameraCorrectionTitles).indexOf(Settings.getFrontCameraRotationCorrection().toString()));

        dialogBuilder.setView(dialogView);
        // Same labels and value mapping as the front camera, stored under a separate setting.
        Spinner backCameraCorrectionSpinner = (Spinner) dialogView.findViewById(R.id.back_camera_correction);
        SpinnerAdapter backCameraCorrectionAdapter = getSpinnerAdapter(activity, cameraCorrectionTitles);
        backCameraCorrectionSpinner.setAdapter(backCameraCorrectionAdapter);
        backCameraCorrectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Settings.setBackCameraRotationCorrection(cameraCorrectionValues[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        backCameraCorrectionSpinner.setSelection(Arrays.asList(cameraCorrectionTitles).indexOf(Settings.getBackCameraRotationCorrection().toString()));

        dialogBuilder.setView(dialogView);

        // For this and the following checkboxes the listener is attached before setChecked, so
        // loading a stored value that differs from the layout default writes it back to Settings
        // unchanged.
        CheckBox torchFlash = (CheckBox) dialogView.findViewById(R.id.torch_flash);
        torchFlash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.setTorchFlash(b);
            }
        });
        torchFlash.setChecked(Settings.isTorchFlash());


        CheckBox autoSave = (CheckBox) dialogView.findViewById(R.id.auto_save);
        autoSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                Settings.saveAutoSavePhotos(state);
            }
        });
        autoSave.setChecked(Settings.getAutoSavePhotosEnabled());


        CheckBox dateStamp = (CheckBox) dialogView.findViewById(R.id.date_stamp_enabled);
        dateStamp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                Settings.setDateStampActive(state);
            }
        });
        dateStamp.setChecked(Settings.getDateStampActive());

        CheckBox dateStampMovable = (CheckBox) dialogView.findViewById(R.id.date_stamp_movable);
        // Here setChecked comes before the listener, so loading the stored state triggers no
        // write; the leading-zero box below is ordered the same way.
        dateStampMovable.setChecked(Settings.getDateStampAtBottom());
        dateStampMovable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                Settings.setDateStampAtBottom(state);
            }
        });

        CheckBox dateStampLeadingZeros = (CheckBox) dialogView.findViewById(R.id.date_leading_zeros);
        dateStampLeadingZeros.setChecked(Settings.getDateShowLeadingZero());
        dateStampLeadingZeros.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                Settings.setDateLeadingZero(state);
            }
        });

        CheckBox invertFrontCameraFeature = (CheckBox) dialogView.findViewById(R.id.invert);
        invertFrontCameraFeature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                Settings.saveMirrorFeature(state);
            }
        });
        invertFrontCameraFeature.setChecked(Settings.isMirroringFeatureEnabled());

        CheckBox effectLightleak = (CheckBox) dialogView.findViewById(R.id.effect_lightleak);
        effectLightleak.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                Settings.saveEffectLightleak(state);
            }
        });
        effectLightleak.setChecked(Settings.isEffectLightleakEnabled());

        CheckBox effect3d = (CheckBox) dialogView.findViewById(R.id.effect_3d);
        effect3d.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                Settings.saveEffect3D(state);
            }
        });
        effect3d.setChecked(Settings.isEffect3dEnabled());

        CheckBox highRes = (CheckBox) dialogView.findViewById(R.id.high_res);
        highRes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                Settings.setUseHighResolution(state);
            }
        });
        highRes.setChecked(Settings.getUseHighResolution());

        dialogView.findViewById(R.id.purchase).setVisibility(View.GONE);

        // Pro licence holders see neither purchase entry.
        if (Settings.hasUserProLicence()) {
            dialogView.findViewById(R.id.purchase).setVisibility(View.GONE);
            dialogView.findViewById(R.id.purchase2).setVisibility(View.GONE);
        }

        // Close is the only control that runs dismissAction; the other buttons below, and back or
        // outside taps, dismiss without it.
        dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (dismissAction != null) {
                    dismissAction.onAction();
                }
            }
        });

        dialogView.findViewById(R.id.purchase2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPurchaseDialog(activity);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.purchase).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPurchaseDialog(activity);
                dialog.dismiss();
            }
        });

        // Installs from outside the store show the version with a trailing dot
        if (!PictureDetailsFragment.verifyInstallerId(activity)) {
            ((TextView) dialogView.findViewById(R.id.version)).setText("2.5.4.");
        } else {
            ((TextView) dialogView.findViewById(R.id.version)).setText("2.5.4");
        }

        // Rate, feedback, invite and Instagram each start their action first and then close the
        // settings dialog.
        dialogView.findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                writeReview(activity);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                composeEmail(activity);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                tellAFriend(activity);
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.instagram).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openInstagram(activity);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Closed spinner items use the app's simple_spinner_item layout; the open list uses the
     * platform drop-down row.
     */
    public static SpinnerAdapter getSpinnerAdapter(Context activity, String[] strings) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Same as getSpinnerAdapter except that closed items use simple_white_spinner_item.
     */
    public static SpinnerAdapter getSpinnerAdapterWhite(Context activity, String[] strings) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_white_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Follow-up for the two happy ratings: a prompt whose confirm button opens the app's store
     * page; the checkbox stays hidden here.
     */
    private static void showHappyFeedbackDialog(final Activity activity) {
        showSendFeedbackDialog(activity, R.string.happy_feedback_text, new OnBaseCheckedAction() {
            @Override
            public void onAction(Boolean arg) {
                // Tries the store app's market: scheme first; if no activity handles it, the
                // ActivityNotFoundException branch opens the web page for the same package.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Opens the listing as its own task and keeps it out of the history stack, so
                // leaving it does not return to the listing.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    activity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        }, R.string.write_review,false);
    }

    /**
     * Same store-page launch as the happy-feedback prompt, started directly without a prompt.
     */
    private static void writeReview(final Activity activity) {

        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    /**
     * Follow-up for the unhappy ratings and the info dialog: a prompt with a visible checkbox
     * whose confirm button opens an e-mail chooser with device details in the body and the
     * database export from Utils.getRealmExportFile attached.
     */
    private static void showUnHappyFeedbackDialog(final Activity activity, final RealmDB realm) {
        showSendFeedbackDialog(activity, R.string.unhappy_feedback_text, new OnBaseCheckedAction() {
            @Override
            public void onAction(Boolean arg) {
                // version stays null if the package lookup fails, and the subject then leaves out
                // the " v. " part; installs that fail verifyInstallerId get a trailing dot.
                String version = null;
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    version = pInfo.versionName;
                    if (!PictureDetailsFragment.verifyInstallerId(activity)) {
                        version = version + ".";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                ActivityManager actManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                long totalMemorySize = memInfo.totalMem;
                // Percent of RAM free: 1 GiB available of 4 GiB gives 25.0, printed as "25.00"
                // (String.format uses the default locale, so some devices print a comma); the
                // total uses integer division, so 4294967296 bytes prints as 4096 MB.
                double percentAvail = memInfo.availMem / (double) memInfo.totalMem * 100.0;

                String debugInfo = "Debug-information:" + "\n" +
                        " OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")" + "\n" +
                        " OS API Level: " + android.os.Build.VERSION.SDK_INT + "\n" +
                        " Device: " + android.os.Build.DEVICE + "\n" +
                        " Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ") \n" +
                        " Total memory size: " + totalMemorySize / 1024 / 1024 + " MB" + "\n" +
                        " Availible memory, %: " + String.format("%.2f", percentAvail) + "\n\n\n";

                // message/rfc822 steers the chooser toward e-mail apps; the chooser is started
                // from activity and this method returns without waiting for a result.
                ShareCompat.IntentBuilder.from(activity)
                        .setType("message/rfc822")
                        .setStream(Utils.getRealmExportFile(realm.getRealm(), activity))
                        .addEmailTo(activity.getString(R.string.email))
                        .setSubject(activity.getString(R.string.contact_us_email_title) + ((version == null) ? "" : (" v. " + version)))
                        .setText(debugInfo)
                        .setChooserTitle(R.string.send_email)
                        .startChooser();
            }
        }, R.string.send_feadback,true);
    }

    /**
     * Same e-mail as the unhappy-feedback flow, sent straight from the settings screen without a
     * prompt and without the database attachment.
     */
    private static void composeEmail(final Activity activity) {
        String version = null;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

            version = pInfo.versionName;
            if (!PictureDetailsFragment.verifyInstallerId(activity)) {
                version = version + ".";
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ActivityManager actManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long totalMemorySize = memInfo.totalMem;
        double percentAvail = memInfo.availMem / (double) memInfo.totalMem * 100.0;

        String debugInfo = "Debug-information:" + "\n" +
                " OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")" + "\n" +
                " OS API Level: " + android.os.Build.VERSION.SDK_INT + "\n" +
                " Device: " + android.os.Build.DEVICE + "\n" +
                " Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ") \n" +
                " Total memory size: " + totalMemorySize / 1024 / 1024 + " MB" + "\n" +
                " Availible memory, %: " + String.format("%.2f", percentAvail) + "\n\n\n";

        ShareCompat.IntentBuilder.from(activity)
                .setType("message/rfc822")
                .addEmailTo(activity.getString(R.string.email))
                .setSubject(activity.getString(R.string.contact_us_email_title) + ((version == null) ? "" : (" v. " + version)))
                .setText(debugInfo)
                .setChooserTitle(R.string.send_email)
                .startChooser();
    }

    /**
     * Shared prompt for both feedback paths, with textResId as its title and yesButtonTextResId on
     * the confirm button. The checkbox exists in the layout either way; showCheckBox only makes it
     * visible, and its checked state is always passed to yesAction. showCheckBox must not be null,
     * since it is unboxed.
     */
    private static void showSendFeedbackDialog(final Activity activity, Integer textResId, final OnBaseCheckedAction yesAction, Integer yesButtonTextResId, Boolean showCheckBox) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_feedback_details, null);
        if (showCheckBox) {
            dialogView.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
        }
        dialogBuilder.setView(dialogView);
        final AlertDialog feedbackDialog = dialogBuilder.create();
        ((TextView) dialogView.findViewById(R.id.title)).setText(textResId);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Yes and no both dismiss first; only yes runs the callback, and back or outside
                // taps run nothing.
                feedbackDialog.dismiss();
                switch (v.getId()) {
                    case R.id.yes: {
                        if (yesAction != null) {
                            yesAction.onAction(((CheckBox) dialogView.findViewById(R.id.checkbox)).isChecked());
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };

        Button yesButton = (Button) dialogView.findViewById(R.id.yes);
        yesButton.setText(yesButtonTextResId);
        yesButton.setOnClickListener(listener);
        dialogView.findViewById(R.id.no).setOnClickListener(listener);
        feedbackDialog.show();
    }

    /**
     * Permission rationale dialog whose settings live in its argument Bundle, so they survive the
     * fragment being recreated. OK asks for the permissions under the given request code, and the
     * result reaches the host activity's onRequestPermissionsResult. Cancel only shows the
     * not-granted message as a toast.
     */
    public static class ConfirmationDialogFragment extends DialogFragment {

        private static final String ARG_MESSAGE = "message";
        private static final String ARG_PERMISSIONS = "permissions";
        private static final String ARG_REQUEST_CODE = "request_code";
        private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

        /**
         * Use this rather than the constructor so the arguments are set; message and
         * notGrantedMessage are string resource ids.
         */
        public static ConfirmationDialogFragment newInstance(@StringRes int message,
                                                                    String[] permissions, int requestCode, @StringRes int notGrantedMessage) {
            ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_MESSAGE, message);
            args.putStringArray(ARG_PERMISSIONS, permissions);
            args.putInt(ARG_REQUEST_CODE, requestCode);
            args.putInt(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(args.getInt(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] permissions = args.getStringArray(ARG_PERMISSIONS);
                            // A fragment built without newInstance has no permissions array, and
                            // this throws instead of making a request.
                            if (permissions == null) {
                                throw new IllegalArgumentException();
                            }
                            ActivityCompat.requestPermissions(getActivity(),
                                    permissions, args.getInt(ARG_REQUEST_CODE));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(getActivity(),
                                            args.getInt(ARG_NOT_GRANTED_MESSAGE),
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                    .create();
        }
    }

    private static void showAboutDialog(){
    }

    /**
     * Info menu with share, feedback and upgrade entries; each entry dismisses the menu before
     * acting, and the upgrade entry is hidden for pro licence holders.
     */
    public static void showAppInfoDialog(final MainActivity mainActivity, final RealmDB realm){

        AlertDialog.Builder builder = new AlertDialog.Builder( mainActivity);
        View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.info_popup, null);
        ((TextView)dialogView.findViewById(R.id.version)).setText("2.5.4");
        builder.setCancelable(true)
                .setView(dialogView);

        final AlertDialog alert = builder.create();
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    // Shares a text message with the store link through the system chooser; any
                    // exception is swallowed.
                    case R.id.tell_fiend: {
                        alert.dismiss();
                        try {
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, mainActivity.getString(R.string.tell_friend_text) + " http://play.google.com/store/apps/details?id=" + mainActivity.getPackageName() + "\n\n");
                            mainActivity.startActivity(Intent.createChooser(i, mainActivity.getString(R.string.tell_friend_title)));
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case R.id.feedback: {
                        alert.dismiss();
                        Dialogs.showUnHappyFeedbackDialog(mainActivity, realm);
                        break;
                    }
                    case R.id.about: {
                        alert.dismiss();
                        Dialogs.showAboutDialog();
                        break;
                    }
                    case R.id.express: {
                        alert.dismiss();
                        Dialogs.showPurchaseDialog(mainActivity);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };

        dialogView.findViewById(R.id.feedback).setOnClickListener(listener);
        dialogView.findViewById(R.id.tell_fiend).setOnClickListener(listener);
        dialogView.findViewById(R.id.express).setOnClickListener(listener);

        if (Settings.hasUserProLicence()) {
            dialogView.findViewById(R.id.express).setVisibility(View.GONE);
        }

        alert.show();

    }

    /**
     * Self-timer chooser: the first two items start a 3 or 10 second countdown that ends by
     * running action, and the third only closes the list; checked index -1 leaves nothing
     * preselected.
     */
    public static void showTimerDialog(final MainActivity mainActivity, final OnBaseAction action) {

        // The click listener is built before the dialog exists, so it reaches the dialog through
        // this holder, which is filled before show, so clicks always find it set.
        final ChangeableAction selectAction = new ChangeableAction();
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                .setSingleChoiceItems(new String[]{" Timer 3 s", "Timer 10s", "Timer Off"},-1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OnBaseAction dismissAction = selectAction.getAction();
                        if (dismissAction != null) {
                            dismissAction.onAction();
                        }
                        // Index 2 is Timer Off; for 0 and 1 the array gives the seconds, so i = 1
                        // selects 10.
                        if (i != 2) {
                            Dialogs.showCountdownTimerDialog( mainActivity, action, (new Integer[]{3, 10})[i]).show();
                        }
                    }
                });
        final AlertDialog dialog = builder.create();

        selectAction.setAction(new OnBaseAction() {
            @Override
            public void onAction() {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a large countdown over a transparent window and runs action when it ends. The
     * animation starts before the method returns, so the caller should show the returned dialog at
     * once. Tapping the number or cancelling the dialog stops the countdown without running
     * action.
     */
    public static Dialog showCountdownTimerDialog(final MainActivity mainActivity, final OnBaseAction action, Integer seconds) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        final TextView textView = new TextView(mainActivity);
        builder.setView( textView);
        // Pads to two digits: 3 becomes "00:03" and 10 becomes "00:10"; 60 or more is not split
        // into minutes.
        textView.setText("00:"+ ((seconds < 10) ? ("0" + seconds) : seconds));
        textView.setGravity(4);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(ActivityCompat.getColor( mainActivity, R.color.white));
        textView.setTextSize(140f);
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final CountDownAnimation countDownAnimation = new CountDownAnimation(textView, seconds);
        countDownAnimation.setCountDownListener(new CountDownAnimation.CountDownListener() {

            @Override
            public void onCountDownEnd(CountDownAnimation animation) {
                // Dismisses first so the countdown is off screen before action runs.
                alertDialog.dismiss();
                if (action != null ) {
                    action.onAction();
                }
            }
        });
        countDownAnimation.setStartCount( seconds);
        countDownAnimation.start();

        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                countDownAnimation.cancel();
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                countDownAnimation.cancel();
            }
        });

        return alertDialog;
    }

    /**
     * Colour theme picker placed at the left edge. Close and yellow work for everyone; any other
     * colour needs a pro licence, otherwise showPurchaseDialog is called and the picker stays
     * open. Each colour saves its index, yellow 0 through orange 5, then runs action.
     */
    public static void showPickColorThemeDialog(final MainActivity mainActivity, final OnBaseAction action) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
        View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_pick_color_theme, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();
        // requestWindowFeature has to run before the dialog installs its content, so it comes
        // before show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().gravity = Gravity.LEFT;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The licence check only applies to ids other than close and yellow; any other id
                // that passes dismisses and falls through to the default case.
                if (v.getId() == R.id.close || v.getId() == R.id.yellow || Settings.hasUserProLicence()) {
                    dialog.dismiss();
                    switch (v.getId()) {
                        case R.id.close: {
                            dialog.dismiss();
                            break;
                        }
                        case R.id.yellow: {
                            Settings.saveThemeColor(0);
                            if (action != null) {
                                action.onAction();
                            }
                            dialog.dismiss();
                            break;
                        }
                        case R.id.green: {
                            Settings.saveThemeColor(1);
                            if (action != null) {
                                action.onAction();
                            }
                            dialog.dismiss();
                            break;
                        }
                        case R.id.blue: {
                            Settings.saveThemeColor(2);
                            if (action != null) {
                                action.onAction();
                            }
                            dialog.dismiss();
                            break;
                        }
                        case R.id.purple: {
                            Settings.saveThemeColor(3);
                            if (action != null) {
                                action.onAction();
                            }
                            dialog.dismiss();
                            break;
                        }
                        case R.id.pink: {
                            Settings.saveThemeColor(4);
                            if (action != null) {
                                action.onAction();
                            }
                            dialog.dismiss();
                            break;
                        }
                        case R.id.orange: {
                            Settings.saveThemeColor(5);
                            if (action != null) {
                                action.onAction();
                            }
                            dialog.dismiss();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else {
                    Dialogs.showPurchaseDialog(mainActivity);
                }
            }
        };

        dialogView.findViewById(R.id.close).setOnClickListener(listener);
        dialogView.findViewById(R.id.yellow).setOnClickListener(listener);
        dialogView.findViewById(R.id.green).setOnClickListener(listener);
        dialogView.findViewById(R.id.blue).setOnClickListener(listener);
        dialogView.findViewById(R.id.purple).setOnClickListener(listener);
        dialogView.findViewById(R.id.pink).setOnClickListener(listener);
        dialogView.findViewById(R.id.orange).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * messageData holds title, message, link and purchase flag at indexes 0 to 3, so it needs at
     * least four entries. OK opens the link if there is one, otherwise calls showPurchaseDialog
     * when the flag is "true"; a cancel button appears when either of these applies.
     */
    public static void showMessageDialog(final MainActivity mainActivity, final String[] messageData) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
        dialogBuilder.setTitle(messageData[0]);
        dialogBuilder.setMessage(messageData[1]);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if ((messageData[2] != null) && !"".equals(messageData[2])) {
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(messageData[2])));
                } else {
                    if (!"".equals(messageData[3]) && "true".equals(messageData[3])) {
                        Dialogs.showPurchaseDialog(mainActivity);
                    }
                }
            }
        });

        if (((messageData[2] != null) && !"".equals(messageData[2])) || ((!"".equals(messageData[3]) && "true".equals(messageData[3])))) {
            dialogBuilder.setNegativeButton(R.string.cancel, null);
        }

        // Skipped only when the flag is "true" and the user already has a pro licence; flag "true"
        // without a licence, or any other flag with one, still shows the dialog.
        if ("".equals(messageData[3]) || !"true".equals(messageData[3]) || !Settings.hasUserProLicence()){
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Returns a full-screen, transparent progress dialog without showing it, so the caller shows
     * and dismisses it. The image is turned 90 degrees back from rotation: null counts as 0 and
     * gives -90, while 90 gives 0.
     */
    public static AlertDialog getProgressDialog(Activity applicationContext,Integer rotation){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(applicationContext,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View dialogView = applicationContext.getLayoutInflater().inflate(R.layout.dialog_progress, null);

        Integer integer = rotation == null ? 0 : rotation;
        dialogView.findViewById(R.id.image).setRotation(integer -90);
        dialogBuilder.setView(dialogView);

        AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public static void showPurchaseDialog( absBaseActivity activity ){}

    /**
     * Single-choice list of aspect ratio names with currentPosition checked. Item clicks go
     * through the list view's own listener, so a tap dismisses at once and reports the position;
     * the DialogInterface passed to listener is null and must not be used.
     */
    public static void showAspectRatioSelectionDialog(final Context context, final int currentPosition, final DialogInterface.OnClickListener listener) {

        // Names come from each FilterHelper.aspect_ratios entry's string resource, so list
        // positions equal array indexes.
        String[] names = new String[FilterHelper.aspect_ratios.length];
        for (int i = 0; i < FilterHelper.aspect_ratios.length; i++) {
            names[i] = context.getString(FilterHelper.aspect_ratios[i].getName());
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(context).setSingleChoiceItems(names, currentPosition, null);
        final AlertDialog dialog = alert.create();
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onClick( null, position);
            }
        });
        dialog.show();
    }

    /**
     * Invite prompt; the share button dismisses and opens the share chooser, and other ids only
     * dismiss.
     */
    public static void showSendInviteDialog(final Activity activity) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_invite,null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                switch (view.getId()) {
                    case R.id.tell_fiend: {
                        tellAFriend(activity);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };

        dialogView.findViewById(R.id.tell_fiend).setOnClickListener(listener);

        dialog.show();
    }

    /**
     * Follow prompt showing the localized follow text with a question mark appended; follow
     * dismisses and then tries to open Instagram.
     */
    public static void showSocialMediaInviteDialog(final Activity activity, Integer socialMediaId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        String message = activity.getString(R.string.follow_us_on_instagram) + "?";
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_follow_social_media,null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                switch (view.getId()) {
                    case R.id.follow: {
                        openInstagram(activity);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };

        dialogView.findViewById(R.id.follow).setOnClickListener(listener);

        TextView messageView =(TextView) dialogView.findViewById(R.id.message);
        messageView.setText(message);

        dialog.show();
    }

    /**
     * Sends the share text plus the store link for this package through the system chooser; any
     * exception is swallowed, so a failure shows nothing.
     */
    private static void tellAFriend(Activity mainActivity) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, mainActivity.getString(R.string.tell_friend_text) + " http://play.google.com/store/apps/details?id=" + mainActivity.getPackageName() + "\n\n");
            mainActivity.startActivity(Intent.createChooser(i, mainActivity.getString(R.string.tell_friend_title)));
        } catch (Exception e) {
        }
    }

    /**
     * First restricts a view intent to the Instagram package; if nothing there handles it, tries a
     * generic view intent, and shows a no-browser toast when that cannot be resolved either.
     */
    private static void openInstagram(Activity mainActivity) {
        Uri uri = Uri.parse("");
        Intent insta = new Intent(Intent.ACTION_VIEW, uri);
        insta.setPackage("com.instagram.android");

        if (isIntentAvailable(mainActivity, insta)) {
            mainActivity.startActivity(insta);
        } else {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(" "));
            PackageManager packageManager = mainActivity.getPackageManager();
            if (in.resolveActivity(packageManager) != null) {
                mainActivity.startActivity(in);
            } else {
                Toast.makeText(mainActivity, R.string.no_browser, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True when at least one activity matches; MATCH_DEFAULT_ONLY limits results to activities
     * that a plain startActivity could launch.
     */
    private static boolean isIntentAvailable(Context ctx,Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
