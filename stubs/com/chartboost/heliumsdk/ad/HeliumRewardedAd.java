/*
 * Stand-in for com.chartboost.heliumsdk.ad.HeliumRewardedAd of Chartboost Mediation (Helium): a full-screen ad that
 * rewards the user when shown (see HeliumFullscreenAd); keeps the custom data sent with the reward.
 */
package com.chartboost.heliumsdk.ad;

import android.content.Context;

public class HeliumRewardedAd extends HeliumFullscreenAd {

    private String mCustomData;

    public HeliumRewardedAd(Context context, String placementName, HeliumFullscreenAdListener listener) {
        super(placementName, HeliumAuction.REWARDED, listener);
    }

    public void setCustomData(String customData) {
        mCustomData = customData;
    }
}
