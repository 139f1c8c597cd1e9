/*
 * Adapts a Helium interstitial ad to the SDK's creative-adapter flow. loadAd builds a
 * HeliumInterstitialAd for the placement, with a listener that forwards cache, show, close and
 * click events to the delegate, and then starts the load. A single field holds the Helium ad and
 * is shared by the load, show, destroy and listener paths. showDirectAd shows the ad only if a
 * load created it and Helium reports it ready. onAdShown then drops the field, so each loaded ad
 * shows once and another loadAd is needed before the next show.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumFullscreenAdListener;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

public class HeliumInterstitialCreativeAdapter extends BaseHeliumCreativeAdapter {
    private static final String LOG_TAG = HeliumInterstitialCreativeAdapter.class.getSimpleName();

    /**
     * Null before the first load and again once onAdShown has run; showDirectAd relies on that
     * null to skip showing.
     */
    private HeliumInterstitialAd mInterstitialAd;

    HeliumInterstitialCreativeAdapter(LineItem ad,
                                      CreativeAdapterDelegate delegate,
                                      AdReportService reportService) {
        super(ad, delegate, reportService);
    }

    @Override
    public void loadAd(final Context activityContext) {
        // Without a delegate no load result could be reported, so no Helium ad is created at all.
        if (this.mDelegate == null) {
            return;
        }

        // Runs before the field is replaced, so the base setup receives the ad from any earlier
        // load, or null on the first call.
        initLoadAd(activityContext, mInterstitialAd);

        // Each callback reads mDelegate when it fires and checks it for null, since the event can
        // arrive long after loadAd returned.
        mInterstitialAd = new HeliumInterstitialAd(activityContext, mPlacementName, new HeliumFullscreenAdListener() {
            @Override
            public void onAdCached(String placementName,
                                   String loadId,
                                   Map<String, String> winningBidInfo,
                                   ChartboostMediationAdException error) {
                // Caching has finished, either successfully or with an error
                if (error != null) {
                    // The failure text is built once and used for both the log and the delegate;
                    // unlike the rewarded adapter, the ad field keeps its object on a cache error.
                    String failureMessage = heliumErrorToString(error);
                    logError(LOG_TAG, "Ad cache failed for placement: " + placementName + ". " + failureMessage);
                    if (mDelegate != null) {
                        mDelegate.onFailedToLoadAd(HeliumInterstitialCreativeAdapter.this, failureMessage);
                    }
                } else {
                    logDebug(LOG_TAG,
                            "Ad cached for placement: " + placementName + " with loadId " + loadId
                                    + " and winningBidInfo " + winningBidInfo);
                    // Stored before onLoadedAd so the delegate already sees the load id and bid
                    // info when it is told the ad loaded.
                    setRequestIdAndWinningBidInfo(loadId, winningBidInfo);

                    if (mDelegate != null) {
                        mDelegate.onLoadedAd(HeliumInterstitialCreativeAdapter.this);
                    }
                }
            }

            @Override
            public void onAdShown(String placementName,
                                  ChartboostMediationAdException error) {
                // Showing the ad has finished, either successfully or with an error
                if (error != null) {
                    // A failed show reports onFailedToDisplayDirectAd; either way the field is
                    // cleared after this branch.
                    logError(LOG_TAG, "Ad show failed for placement: " + placementName + ". " + heliumErrorToString(error));
                    if (mDelegate != null) {
                        mDelegate.onFailedToDisplayDirectAd(HeliumInterstitialCreativeAdapter.this);
                    }
                } else {
                    logDebug(LOG_TAG, "Ad shown for placement: " + placementName);
                    if (mDelegate != null) {
                        mDelegate.onDisplayedDirectAd(HeliumInterstitialCreativeAdapter.this);
                    }
                }

                // Set our Helium ad object to null since it can no longer be used to
                // show again.
                mInterstitialAd = null;
            }

            @Override
            public void onAdRewarded(String placementName) {}

            @Override
            public void onAdClosed(String placementName, ChartboostMediationAdException error) {
                // Ad has been closed
                if (error != null) {
                    logError(LOG_TAG, "Ad closed with error for placement: " + placementName + ". " + heliumErrorToString(error));
                } else {
                    logDebug(LOG_TAG, "Ad closed for placement: " + placementName);
                }

                // The ad is over, so release it.
                destroyHeliumAd(mInterstitialAd);

                // Reported only after the Helium ad has been handed to destroyHeliumAd, so the
                // delegate's close handling starts after the release.
                if (mDelegate != null) {
                    mDelegate.onDirectAdClosed(HeliumInterstitialCreativeAdapter.this);
                }
            }

            @Override
            public void onAdClicked(String placementName) {
                // Clicks go to the shared base handler, the same path the rewarded adapter uses.
                onAdClick(placementName);
            }

            @Override
            public void onAdImpressionRecorded(String placementName) {
                logDebug(LOG_TAG, "Ad recorded impression for placement: " + placementName);
            }
        });

        loadHeliumAd(mInterstitialAd);
    }

    @Override
    public void destroyAd() {
        // Hands the current Helium ad (null if none was loaded or it was already shown) to the
        // base release before the base class tears down its own state.
        destroyHeliumAd(mInterstitialAd);
        super.destroyAd();
    }

    @Override
    protected void clearHeliumAd() {
        // Precondition: a Helium ad exists, as the field is used without a null check.
        mInterstitialAd.clearLoaded();
    }

    @Override
    public void showDirectAd(String surfaceName) {
        // surfaceName is not used here; the rewarded adapter uses it for custom data.
        logDebug(LOG_TAG, "showDirectAd");

        // Should be set to null once we show it, but just in case, let's make sure there is a valid
        // object.
        if (mInterstitialAd != null) {
            // Double check with Helium that the ad is ready to be shown
            if (mInterstitialAd.readyToShow()) {
                // Show the ad to the user and display a fullscreen ad experience
                mInterstitialAd.show();
            } else {
                // Nothing is shown and no delegate callback fires, only this log.
                logDebug(LOG_TAG, "not ready to show");
            }
        } else {
            // Reached when no load has created an ad or the last one was already shown.
            logDebug(LOG_TAG, "wasn't ready yet");
        }
    }

    @Override
    protected String getReportingAdType() {
        // Fixed reporting tag for interstitials; the rewarded adapter returns ":RWD".
        return ":I12";
    }

    /* Unused methods */

    @Override
    public void showAd(AdContainer container) { }
}
