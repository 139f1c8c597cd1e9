/*
 * Callbacks that ConcurrentBiddingController uses to request partner bids, load the ad with the
 * collected keywords and read values for tracking.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;

public interface ConcurrentBiddingControllerDelegate {

  void loadBidsForAmazon(MeldelixMoPubAmazonPrebidFetcher.FetcherCallback callback);
  boolean loadBidsForRadx();
  void loadAdForConcurrentBidding(String prebidKeywords);
  void initializeAd();
  String getZadeImpressionId();
  String getKeywords();
  String getAdSlotTypeString();
}
