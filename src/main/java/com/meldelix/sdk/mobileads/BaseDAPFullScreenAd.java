package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * The full-screen ad a DAP opens when it is clicked.
 */
public interface BaseDAPFullScreenAd {

    void precache();

    boolean isAvailable();

    void destroy();

    void show(Activity context, String surfaceName);

    /**
     * @return the reward of the ad; none unless the ad is a rewarded one
     */
    default IncentivizedReward reward() {
        return null;
    }
}
