/*
 * Receives rewarded-video events for a PictureDetailsFragment; only the loaded event acts, making
 * the fragment's reward button visible, and the other callbacks do nothing.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.util.Log;
import android.view.View;

class RewardAdListener {
    final PictureDetailsFragment fragment;

    RewardAdListener(PictureDetailsFragment fragment) {
        this.fragment = fragment;
    }

    // Reward Listener
    public void onRewardedVideoAdLoaded() {
        Log.d("onRewardedVideoAdLoaded", "Reward Loaded");
        // mReward is assigned in the fragment's setup, so this must come after its view has been
        // created.
        fragment.mReward.setVisibility(View.VISIBLE);
    }
    public void onRewardedVideoAdOpened() {

    }

    public void onRewardedVideoStarted() {

    }

    public void onRewardedVideoAdClosed() {

    }


    public void onRewardedVideoAdLeftApplication() {

    }

    public void onRewardedVideoAdFailedToLoad(int i) {
    }
}
