/*
 * Stand-in for com.chartboost.heliumsdk.ad.HeliumAd of Chartboost Mediation (Helium): what banner, interstitial and
 * rewarded ads share.
 */
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.Keywords;

public interface HeliumAd {

    void load();

    void destroy();

    Keywords getKeywords();

    String getPlacementName();
}
