/*
 * Base fragment for GalleryActivity screens. It casts the host on attach and swaps fragments in
 * R.id.container, pointing the activity's back press listener at the new one. It also holds one
 * progress dialog that is reused. Subclasses override isActive to consume back presses and call
 * preBackPressedAction before leaving. They can keep their views by returning false from
 * needToRemoveAllViewsOnDestroy.
 */
package com.quaratia.film.fuji.camera.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.quaratia.film.fuji.camera.R;

/**
 * Base of the fragments that GalleryActivity shows. activity is the hosting GalleryActivity, set
 * on attach; the fragment shown last gets the activity's back presses through isActive().
 */
public class absBaseManagingFragment extends Fragment {

    protected GalleryActivity activity;
    private AlertDialog progress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any activity other than GalleryActivity throws ClassCastException.
        activity = (GalleryActivity) context;
    }

    /**
     * Replaces what the activity's container shows, and makes the new fragment the back press
     * listener.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        // A plain Fragment leaves the current back press listener in place.
        if (fragment instanceof absBaseManagingFragment) {
            activity.setOnBackPressedListener((absBaseManagingFragment) fragment);
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (addToBackStack) {
            // With a null name, the entry can be popped only by order, not by name.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void showProgress(String message) {
        if (progress == null) {
            // Created on first use and reused afterwards; only its message changes between calls.
            progress = Dialogs.getProgressDialog(getActivity(), 0);
        }
        progress.setMessage(message);
        progress.show();
    }

    public void hideProgress() {
        // Does nothing if showProgress never ran.
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * True when the fragment consumed the back press itself.
     */
    public boolean isActive() {
        return false;
    }

    public void doBack() {
        activity.onBackPressed();
    }

    /**
     * Called when the fragment is about to be left: back presses no longer come to it.
     */
    protected void preBackPressedAction() {
        activity.setOnBackPressedListener(null);
    }

    /**
     * Whether the fragment's views are dropped when its view is destroyed, to free their images
     * early.
     */
    protected boolean needToRemoveAllViewsOnDestroy() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // The view is read before the superclass call and emptied after it.
        View view = getView();
        super.onDestroyView();
        if (needToRemoveAllViewsOnDestroy() && view instanceof ViewGroup) {
            ((ViewGroup) view).removeAllViews();
        }
    }
}
