/*
 * Stops a countdown timer when the dialog it is registered on is dismissed, so the timer stops
 * ticking; a null timer is skipped.
 */
package com.quaratia.film.fuji.camera.main;

import android.content.DialogInterface;
import android.os.CountDownTimer;

final class TimerDismissListener implements DialogInterface.OnDismissListener {
    final CountDownTimer timer;

    TimerDismissListener(CountDownTimer timer) {
        this.timer = timer;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if( timer != null ) {
            timer.cancel();
        }
    }
}
