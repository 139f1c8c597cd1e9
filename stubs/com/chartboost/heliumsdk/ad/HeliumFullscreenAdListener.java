/*
 * Stand-in for com.chartboost.heliumsdk.ad.HeliumFullscreenAdListener of Chartboost Mediation (Helium): the events
 * of an interstitial or rewarded ad.
 */
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;

import java.util.Map;

public interface HeliumFullscreenAdListener {

    void onAdCached(String placementName, String loadId, Map<String, String> winningBidInfo,
                    ChartboostMediationAdException error);

    void onAdShown(String placementName, ChartboostMediationAdException error);

    void onAdClosed(String placementName, ChartboostMediationAdException error);

    void onAdRewarded(String placementName);

    void onAdClicked(String placementName);

    void onAdImpressionRecorded(String placementName);
}
