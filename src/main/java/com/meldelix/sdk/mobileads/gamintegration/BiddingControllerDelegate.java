package com.meldelix.sdk.mobileads.gamintegration;

import com.meldelix.sdk.mobileads.amazon.MeldelixGAMAmazonPrebidFetcher;

import java.util.Map;

/**
 * This delegate is used by BiddingController
 * which manages the flow when there is header bidding.
 * It is only implemented by creative adapters that do header bidding.
 **/
public interface BiddingControllerDelegate {

    /**
     * Called before bids are requested. It must leave the adapter able to serve loadAdForBidding.
     */
    void initializeAd();

    void loadBidsForAmazon(final MeldelixGAMAmazonPrebidFetcher.FetcherCallback callback);

    /**
     * The keywords may be null or empty.
     */
    void loadAdForBidding(final Map<String, String> loadedPrebidKeywords);
}
