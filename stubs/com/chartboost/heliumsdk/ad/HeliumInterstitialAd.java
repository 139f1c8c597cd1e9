/*
 * Stand-in for com.chartboost.heliumsdk.ad.HeliumInterstitialAd of Chartboost Mediation (Helium): a full-screen ad;
 * its load and show are described in HeliumFullscreenAd.
 */
package com.chartboost.heliumsdk.ad;

import android.content.Context;

public class HeliumInterstitialAd extends HeliumFullscreenAd {

    public HeliumInterstitialAd(Context context, String placementName, HeliumFullscreenAdListener listener) {
        super(placementName, HeliumAuction.INTERSTITIAL, listener);
    }
}
