/*
 * Owns the gallery's shared resources for its fragments: a RealmDB opened in onCreate and closed
 * in onDestroy, a lazily started background thread for picture work, and the storage permission
 * helpers. Back presses go first to a fragment registered through setOnBackPressedListener, then
 * to the fragment back stack, and then close the activity.
 */
package com.quaratia.film.fuji.camera.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.fragments.PictureListFragment;
import com.quaratia.film.fuji.camera.utils.RealmDB;

/**
 * Hosts the gallery's fragments in one container, starting with the picture grid.
 */
public class GalleryActivity extends absBaseActivity {

    /**
     * Identifies this request in the permission result callback.
     */
    private static final int STORAGE_REQUEST_CODE = 10004;

    /**
     * Public so fragments can reach the database; it is open between onCreate and onDestroy.
     */
    public RealmDB realm;
    /**
     * Null until getBackgroundHandler first runs, and again after onDestroy.
     */
    private Handler mBackgroundHandler;
    /**
     * Only one listener is held; each call to setOnBackPressedListener replaces the last.
     */
    private absBaseManagingFragment onBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        realm = new RealmDB(this);
        // On recreation the fragment manager restores the grid itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PictureListFragment()).commit();
        }
    }

    /**
     * One background thread, created on first use, runs the picture work in order.
     */
    public Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("gallery");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    /**
     * Shows the progress dialog for the given milliseconds.
     */
    public void showProgress(int millis) {
        final AlertDialog dialog = Dialogs.getProgressDialog(this, 0);
        dialog.show();
        // The Handler binds to the calling thread's looper, so this needs a looper thread, where
        // the dismiss then runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, millis);
    }

    public boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void handlePermission() {
        // The request is asynchronous: checkPermission stays false until the user grants it.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
    }

    public void setOnBackPressedListener(absBaseManagingFragment fragment) {
        onBackPressedListener = fragment;
    }

    /**
     * The listening fragment may consume the press; otherwise the last fragment shown is closed,
     * or the activity when none is left.
     */
    @Override
    public void onBackPressed() {
        // An active listener is taken to have handled the press.
        if (onBackPressedListener != null && onBackPressedListener.isActive()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Rewarded ads are not part of this build, so no reward is ever ready.
     */
    public boolean isRewardReady() {
        return false;
    }

    /**
     * Rewarded ads are not part of this build: there is no ad to show.
     */
    public void showRewardAdd() {
    }

    @Override
    protected void onDestroy() {
        if (mBackgroundHandler != null) {
            // quitSafely lets messages already due run, then ends the thread. Clearing the field
            // means a later getBackgroundHandler would start a fresh one.
            mBackgroundHandler.getLooper().quitSafely();
            mBackgroundHandler = null;
        }
        realm.close();
        super.onDestroy();
    }
}
