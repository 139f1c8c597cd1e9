/*
 * Helium banner adapter. At construction it maps the requested pixel size to one of three Helium
 * banner sizes. loadAd runs the base initialization, then builds a fresh HeliumBannerAd with its
 * own listener and loads it. The listener sends the cache result to the winning-bid store and the
 * delegate, clicks to onAdClick, and impressions to the banner expand report. The banner keeps its
 * ILRD subscription, and a reused adapter clears and reloads the same ad object instead of
 * creating a new one.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumBannerAd;
import com.chartboost.heliumsdk.ad.HeliumBannerAdListener;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;

import java.util.Map;

public class HeliumBannerCreativeAdapter extends BaseHeliumCreativeAdapter {
    private static final String LOG_TAG = HeliumBannerCreativeAdapter.class.getSimpleName();
    /**
     * Replaced on each loadAd; the previous instance is destroyed first inside initLoadAd.
     */
    private HeliumBannerAd mBannerAd;
    /**
     * Fixed at construction and used for every banner this adapter creates.
     */
    private HeliumBannerAd.HeliumBannerSize mRequestedBannerSize;

    HeliumBannerCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService,
            AdConfiguration adConfig, int adWidth, int adHeight) {
        super(ad, delegate, reportService, adConfig);
        mRequestedBannerSize = mapAdWidthAndHeightToHeliumBannerAdSize(adWidth, adHeight);
    }

    @Override
    public void loadAd(final Context activityContext) {
        if (mDelegate == null) {
            return;
        }

        // The old banner is passed so it is destroyed. This call also sets mPlacementName, which
        // createHeliumBannerAd reads, so the order of these steps matters.
        initLoadAd(activityContext, mBannerAd);

        mBannerAd = createHeliumBannerAd(activityContext);
        loadHeliumAd(mBannerAd);
    }

    @Override
    public void showAd(AdContainer container) {
        // The container is kept even when there is no banner to show.
        mContainer = container;
        if (mBannerAd != null) {
            logDebug(LOG_TAG, "showAd:", mBannerAd);
            mContainer.showAd(mBannerAd);
        } else {
            logDebug(LOG_TAG, "showAd: no banner ad");
        }
    }

    @Override
    public void onReusedAd(LineItem ad) {
        logDebug(LOG_TAG, "onReusedAd");
        // Reuse reloads the existing object with its original placement and listener; without a
        // banner it does nothing.
        if (mBannerAd != null) {
            // Clear loaded ad so it can be loaded again.
            clearHeliumAd();
            loadHeliumAd(mBannerAd);
        }
    }

    @Override
    protected void unsubscribeIlrd() {
        // Intentionally empty: the banner stays subscribed to ILRD updates
    }

    @Override
    public Long getBannerAdSize() {
       // Null when no banner exists or the SDK reports no size; otherwise width and height are
       // packed into one Long.
       if (mBannerAd != null && mBannerAd.getSize() != null) {
           return BannerAdSizes.convertAdSizeToLong(
               mBannerAd.getSize().getWidth(), mBannerAd.getSize().getHeight());
       } else {
           return null;
       }
    }

    @Override
    protected void clearHeliumAd() {
        // Callers reach this only after checking the banner is non-null, in destroyHeliumAd and
        // onReusedAd.
        mBannerAd.clearAd();
    }

    @Override
    protected String getReportingAdType() {
        return ":BAN";
    }

    private HeliumBannerAd createHeliumBannerAd(final Context activityContext) {
        return new HeliumBannerAd(activityContext, mPlacementName, mRequestedBannerSize, createHeliumBannerAdListener());
    }

    private HeliumBannerAdListener createHeliumBannerAdListener() {
        HeliumBannerAdListener bannerPlacementListener = new HeliumBannerAdListener() {
            @Override
            public void onAdCached(String placementName, String requestIdentifier, Map<String, String> winningBidInfo, ChartboostMediationAdException exception) {
                // A non-null exception means the load failed, and no winning-bid data is stored.
                if (exception != null) {
                    final String errorResult = heliumErrorToString(exception);
                    logError(LOG_TAG, "Ad cache failed for placement: " + placementName + ". " + errorResult);

                    if (mDelegate != null) {
                        mDelegate.onFailedToLoadAd(HeliumBannerCreativeAdapter.this, errorResult);
                    }
                } else {
                    logDebug(LOG_TAG, "Ad cached for placement: " + placementName + " with loadId " + requestIdentifier + " and winningBidInfo " + winningBidInfo);

                    // Stored before onLoadedAd so the delegate already sees the request ID,
                    // network type and price.
                    setRequestIdAndWinningBidInfo(requestIdentifier, winningBidInfo);
    
                    if (mDelegate != null) {
                        mDelegate.onLoadedAd(HeliumBannerCreativeAdapter.this);
                    }
                }
            }

            @Override
            public void onAdClicked(String placementName) {
                onAdClick(placementName);
            }

            @Override
            public void onAdImpressionRecorded(String placementName) {
                logDebug(LOG_TAG, "Ad impression recorded for placement: " + placementName);

                // New expand report.
                mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
            }
        };
        return bannerPlacementListener;
    }

    private HeliumBannerAd.HeliumBannerSize mapAdWidthAndHeightToHeliumBannerAdSize(int width, int height) {
        // Only exact width and height pairs match. A leaderboard width with any other height, for
        // example, falls through to STANDARD.
        boolean mappable_to_leaderboard = width == BannerAdSizes.LEADERBOARD_WIDTH &&
                height == BannerAdSizes.LEADERBOARD_HEIGHT;
        boolean mappable_to_medium_rect = width == BannerAdSizes.MEDIUM_WIDTH &&
                height == BannerAdSizes.MEDIUM_HEIGHT;
        if (mappable_to_leaderboard) {
            return HeliumBannerAd.HeliumBannerSize.LEADERBOARD;
        } else if (mappable_to_medium_rect) {
            return HeliumBannerAd.HeliumBannerSize.MEDIUM;
        } else {
            return HeliumBannerAd.HeliumBannerSize.STANDARD;
        }
    }
}
