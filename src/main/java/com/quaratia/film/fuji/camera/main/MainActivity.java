/*
 * Runs the camera screen: a CameraView preview that starts and stops with the activity's resume
 * and pause, a row of controls that use this activity as their click listener, and the capture
 * path. A shutter or timer tap calls takePicture. CameraView then calls mCallback, which moves the
 * JPEG bytes to a background thread created on first use, crops them and reads their EXIF. It
 * hands the result to processAndSavePicture, whose done action posts a toast back to the UI
 * thread. The background thread lives until onDestroy quits its looper, and Settings must be set
 * up by the base class's onCreate before applyThemeColor reads the theme colour.
 */
package com.quaratia.film.fuji.camera.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;
import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.services.TaskService;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.utils.CameraUtils;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;
import com.quaratia.film.fuji.camera.utils.RealmDB;
import com.quaratia.film.fuji.camera.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The camera screen and the app's start: the preview, the shutter with its timer, and the way to
 * the colour theme, app info, settings and gallery.
 */
public class MainActivity extends absBaseActivity implements View.OnClickListener {

    /**
     * Request code that links the requestPermissions call to the branch in
     * onRequestPermissionsResult; the rationale dialog gets the same code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Tag under which the rationale dialog is added to the fragment manager.
     */
    private static final String FRAGMENT_DIALOG = "dialog";
    /**
     * Colours of the theme codes that Dialogs.showPickColorThemeDialog saves, in code order.
     */
    private static final int[] THEME_COLORS = new int[]{R.color.theme_yellow, R.color.theme_green,
            R.color.theme_blue, R.color.theme_purple, R.color.theme_pink, R.color.theme_orange};
    /**
     * Ids that get this activity as click listener in onCreate and the theme text colour in
     * applyThemeColor; each must be a Button in activity_main, or the cast in applyThemeColor
     * throws ClassCastException.
     */
    private static final int[] CONTROLS = new int[]{R.id.gallery, R.id.timer, R.id.shutter, R.id.theme,
            R.id.info, R.id.settings};

    private CameraView mCameraView;
    /**
     * Created for the first picture by getBackgroundHandler, then quit and cleared in onDestroy;
     * null means no capture thread is running.
     */
    private Handler mBackgroundHandler;

    private final CameraView.Callback mCallback = new CameraView.Callback() {
        @Override
        public void onPictureTaken(final CameraView cameraView, final byte[] data) {
            // Decoding, cropping, filtering and file writes leave the callback's thread; all posts
            // go to one looper, so pictures taken in a row are processed one at a time and in
            // order.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The full JPEG is decoded to a Bitmap, then CameraUtils.crop3To2 crops it
                    // using the view's state.
                    Bitmap bitmap = CameraUtils.crop3To2(cameraView, BitmapFactory.decodeByteArray(data, 0, data.length));
                    // EXIF is read from the same untouched bytes; if reading fails, exif stays
                    // null and the picture is saved without copied metadata.
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(new ByteArrayInputStream(data));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The photo date is the moment the bytes are processed. The done action runs
                    // on the background thread, so the toast goes through runOnUiThread.
                    processAndSavePicture(bitmap, getApplicationContext(), Settings.getRealm(), exif, new OnBaseAction() {
                        @Override
                        public void onAction() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, R.string.picture_taken, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }, new Date());
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mCameraView = (CameraView) findViewById(R.id.camera);
        mCameraView.addCallback(mCallback);
        for (int id : CONTROLS) {
            findViewById(id).setOnClickListener(this);
        }
        // Reads Settings, which the superclass onCreate has just set up.
        applyThemeColor();
        // Runs on every create of the activity; repeated startService calls reach the same running
        // service.
        startService(new Intent(this, TaskService.class));
    }

    /**
     * The preview runs only with the camera permission; without it the rationale is shown once
     * the user has refused before, else the permission is asked for.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mCameraView.start();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Dialogs.ConfirmationDialogFragment
                    .newInstance(R.string.camera_permission_confirmation,
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION,
                            R.string.camera_permission_not_granted)
                    .show(getSupportFragmentManager(), FRAGMENT_DIALOG);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        // Releases the camera before the superclass pause; onResume starts it again while the
        // permission is held.
        mCameraView.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only a granted first result starts the preview; an empty result array, as from a
            // cancelled request, counts as refused and just shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCameraView.start();
            } else {
                Toast.makeText(this, R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mBackgroundHandler != null) {
            // quitSafely still runs messages that are already due, so a picture posted just before
            // destruction is still saved.
            mBackgroundHandler.getLooper().quitSafely();
            mBackgroundHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; any id outside CONTROLS falls through and is ignored.
        switch (view.getId()) {
            case R.id.shutter:
                mCameraView.takePicture();
                break;
            case R.id.timer:
                // The dialog decides when to run the action, which then takes the picture the same
                // way as the shutter.
                Dialogs.showTimerDialog(this, new OnBaseAction() {
                    @Override
                    public void onAction() {
                        mCameraView.takePicture();
                    }
                });
                break;
            case R.id.theme:
                Dialogs.showPickColorThemeDialog(this, new OnBaseAction() {
                    @Override
                    public void onAction() {
                        // Recolours the controls at once after a new theme colour is saved.
                        applyThemeColor();
                    }
                });
                break;
            case R.id.info:
                Dialogs.showAppInfoDialog(this, Settings.getRealm());
                break;
            case R.id.settings:
                Dialogs.showSettingsDialog(this, null, null, true, false);
                break;
            case R.id.gallery:
                startActivity(new Intent(this, GalleryActivity.class));
                break;
        }
    }

    /**
     * Starts one thread named camera on first use, so a session without pictures never creates it.
     */
    private Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("camera");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    /**
     * The controls' text takes the saved theme colour.
     */
    private void applyThemeColor() {
        // The stored theme code indexes THEME_COLORS; a code outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        int color = ContextCompat.getColor(this, THEME_COLORS[Settings.getThemeColor()]);
        for (int id : CONTROLS) {
            ((Button) findViewById(id)).setTextColor(color);
        }
    }

    /**
     * Develops a picture: saves the unfiltered original, the filtered picture and a 400 px
     * thumbnail as JPEG files in the app's files dir, copies the EXIF onto them when given, stores
     * the Picture with the current film, then runs done.
     */
    public static void processAndSavePicture(Bitmap bitmap, Context context, RealmDB realm, ExifInterface exif,
                                             OnBaseAction done, Date photoDate) {
        // One id from the database names all three files, e.g. id 42 gives 42_original.jpg, 42.jpg
        // and 42_thumbnail.jpg in the files dir.
        Long id = realm.getNextPictureId();
        File dir = context.getFilesDir();
        String originalUrl = new File(dir, id + "_original.jpg").getAbsolutePath();
        String url = new File(dir, id + ".jpg").getAbsolutePath();
        String thumbnailUrl = new File(dir, id + "_thumbnail.jpg").getAbsolutePath();

        Utils.saveFile(originalUrl, bitmap);
        // The original is written before filtering. The filter gets the photo date, or the current
        // time when photoDate is null.
        Bitmap filtered = FilterHelper.filterBitmap(context, bitmap, photoDate != null ? photoDate : new Date());
        Utils.saveFile(url, filtered);
        // The thumbnail is scaled from the filtered bitmap, not the original, with a 400 px limit.
        Utils.saveFile(thumbnailUrl, FilterHelper.scaleImageWithMaxSize(filtered, 400));
        if (exif != null) {
            try {
                // One IOException ends the loop, so the files after the failing one get no EXIF;
                // the Picture is still stored.
                for (String path : new String[]{originalUrl, url, thumbnailUrl}) {
                    Utils.copyExif(exif, new File(path));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The Picture keeps photoDate as given, null included, even though the filter used the
        // current time in that case.
        Picture picture = new Picture(id, originalUrl, url, thumbnailUrl, photoDate);
        // Assigned to the film currently set in Settings, which is 0 when there is none.
        picture.setFilmId(Settings.getFilmId());
        realm.createPicture(picture);
        // done runs on the calling thread after the database write; a null action is skipped.
        if (done != null) {
            done.onAction();
        }
    }
}
