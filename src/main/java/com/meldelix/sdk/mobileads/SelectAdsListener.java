package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.List;

/**
 * Receives the results of {@link AdRemoteService#selectAds}.
 */
public interface SelectAdsListener {

    void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults);
}
