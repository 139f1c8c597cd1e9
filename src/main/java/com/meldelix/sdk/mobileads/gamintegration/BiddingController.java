package com.meldelix.sdk.mobileads.gamintegration;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixGAMAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * BiddingController is used by GAM creative adapters
 * with header bidding (amazon bidding).
 * <p>
 * The controller implements two flows:
 * 1) when amazon prebid is enabled, ad is loaded after prebid winning amazon bid
 * 2) only one call adapter.loadAd is guaranteed
 * <p>
 * Functionality of the controller is based on BiddingControllerDelegate.
 * Adapters such as GAMBannerCreativeAdapter
 * implement the delegate and then call
 * BiddingController#loadAdIfReady when the adapter is ready to load the ad.
 */
public class BiddingController {
    private static final String LOG_TAG = GAMBannerCreativeAdapter.class.getSimpleName();
    private final BiddingControllerDelegate mDelegate;
    /**
     * Holds the latest non-empty winning keywords. It is null until initialize runs, and
     * createGAMRequest accepts null.
     */
    private volatile Map<String, String> mLoadedPrebidKeywords;
    private volatile boolean mIsLoadingAd;

    public BiddingController(final BiddingControllerDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Loads bids when amazon prebid is enabled.
     */
    public void loadBids() {
        AdLog.d(LOG_TAG, "loadBids");
        if (!MeldelixAdsManager.isAmazonPrebidEnabled()) {
            return;  // prebid is disabled, so use 'normal' loading flow - no need to load bid
        }

        // initialize has the delegate create its view before bids are fetched, and resets the
        // loading flag. So each loadBids call permits exactly one more ad load.
        initialize();

        // load bids that adapter need to win before loading ad
        loadBidsForAmazon();
    }

    /**
     * Loads ad if adapter is ready to load the ad, and no ad has been started loading.
     * It might be called several times, but at any time only one call to adapter.loadAd.
     */
    public synchronized void loadAdIfReady(final Map<String, String> prebidKeywords) {
        AdLog.d(LOG_TAG, "loadAdIfReady");
        if (mIsLoadingAd) {
            return;  // we are already loading the ad
        }

        if (prebidKeywords != null) {
            // keep the previous bids if no new bid was won
            mLoadedPrebidKeywords = prebidKeywords.isEmpty() ? mLoadedPrebidKeywords
                    : prebidKeywords;
        }

        // make sure the ad will be loaded once
        loadAd();
    }

    private void initialize() {
        AdLog.d(LOG_TAG, "initialize");
        // initialize the ad before loading bids
        mDelegate.initializeAd();

        // clear bidding results
        this.mLoadedPrebidKeywords = new HashMap<>();
        this.mIsLoadingAd = false;
    }

    private void loadBidsForAmazon() {
        AdLog.d(LOG_TAG, "loadBidsForAmazon");
        mDelegate.loadBidsForAmazon(new MeldelixGAMAmazonPrebidFetcher.FetcherCallback() {
            @Override
            public void onResult(final Map<String, String> amazonPrebidKeywords) {
                loadAdIfReady(amazonPrebidKeywords);
            }
        });
    }

    private void loadAd() {
        AdLog.d(LOG_TAG, "loadAd");

        // make sure the ad will be loaded once
        synchronized (this) {
            if (mIsLoadingAd) { // we are already loading the ad
                return;
            }

            mIsLoadingAd = true;
        }

        // the ad should be loaded once for Amazon prebid
        mDelegate.loadAdForBidding(mLoadedPrebidKeywords);
    }
}
