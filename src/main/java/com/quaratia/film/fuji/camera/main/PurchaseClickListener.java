/*
 * Click listener that dismisses the dialog it holds on any click. Its fields are package-private
 * and there is no constructor, so the creator must assign dialog before a click arrives.
 */
package com.quaratia.film.fuji.camera.main;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.quaratia.film.fuji.camera.R;

final class PurchaseClickListener implements View.OnClickListener {
    absBaseActivity activity;
    AlertDialog dialog;
    boolean regular;

    @Override
    public void onClick(View view) {

        dialog.dismiss();
        switch (view.getId()) {
            case R.id.buy:
            {
                dialog.dismiss();
                break;
            }
            default: {
                break;
            }
        }

    }
}
