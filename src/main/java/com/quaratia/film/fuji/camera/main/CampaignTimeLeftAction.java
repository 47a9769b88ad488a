/*
 * Builds a label from the localized "time left" text and a formatted duration, measured from now
 * to the stored campaign end date each time onAction runs.
 */
package com.quaratia.film.fuji.camera.main;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.utils.OnSourceAction;
import com.quaratia.film.fuji.camera.utils.Utils;

import java.util.Calendar;

final class CampaignTimeLeftAction implements OnSourceAction<String>{
    final Calendar campaignEndDate;
    final absBaseActivity activity;

    CampaignTimeLeftAction(Calendar campaignEndDate, absBaseActivity activity) {
        this.campaignEndDate = campaignEndDate;
        this.activity = activity;
    }

    @Override
    public String onAction() {
        Calendar today = Calendar.getInstance();
        // Milliseconds until the end date; this goes negative once that date has passed, and how
        // that prints depends on Utils.formatDuration.
        long diff = this.campaignEndDate.getTimeInMillis() - today.getTimeInMillis();
        String expiresText = Utils.formatDuration( diff);
        return  activity.getText(R.string.time_left) + " " +expiresText;
    }
}
