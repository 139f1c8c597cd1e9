/*
 * Adapts a Helium rewarded ad to the SDK's creative-adapter flow, using the same load, show and
 * destroy structure as the interstitial adapter. The listener additionally credits the user
 * through onIncentivizedAdCredit. On close it asks the delegate to close the adapter before
 * reporting the ad as closed. showDirectAd attaches per-surface custom data, whose JSON gets
 * creativeId and adUnitId through two hook overrides. The ad field is cleared when caching fails
 * rather than when the ad is shown.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumFullscreenAdListener;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

import org.json.JSONObject;

public class HeliumRewardedCreativeAdapter extends BaseHeliumCreativeAdapter {
    private static final String LOG_TAG = HeliumRewardedCreativeAdapter.class.getSimpleName();

    /**
     * Null before the first load and after a cache failure; it keeps its object after a show, so
     * onAdClosed and destroyAd receive the shown ad.
     */
    private HeliumRewardedAd mRewardedAd;

    /**
     * Unlike the interstitial adapter, this one also passes an AdConfiguration to the base class.
     */
    HeliumRewardedCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfiguration) {
        super(ad, delegate, reportService, adConfiguration);
    }

    @Override
    public void loadAd(final Context activityContext) {
        // With no delegate, load results could not be reported, so the load is skipped.
        if (this.mDelegate == null) {
            return;
        }

        // Called while the field still holds any previous ad, or null on the first load.
        initLoadAd(activityContext, mRewardedAd);

        // Callbacks read mDelegate at the moment they fire and check it for null each time.
        mRewardedAd = new HeliumRewardedAd(activityContext, mPlacementName, new HeliumFullscreenAdListener() {
            @Override
            public void onAdCached(String placementName,
                                   String loadId,
                                   Map<String, String> winningBidInfo,
                                   ChartboostMediationAdException error) {
                // Caching has finished, either successfully or with an error
                if (error != null) {
                    // Cleared first so a later showDirectAd finds null and never tries to show an
                    // ad that failed to cache.
                    mRewardedAd = null;
                    String failureMessage = heliumErrorToString(error);
                    logError(LOG_TAG, "Ad cache failed for placement: " + placementName + ". " + failureMessage);
                    if (mDelegate != null) {
                        mDelegate.onFailedToLoadAd(HeliumRewardedCreativeAdapter.this, failureMessage);
                    }
                } else {
                    logDebug(LOG_TAG,
                            "Ad cached for placement: " + placementName + " with loadId " + loadId
                                    + " and winningBidInfo " + winningBidInfo);
                    // Recorded before onLoadedAd, so the delegate sees the load id and bid info as
                    // soon as it learns the ad loaded.
                    setRequestIdAndWinningBidInfo(loadId, winningBidInfo);

                    if (mDelegate != null) {
                        mDelegate.onLoadedAd(HeliumRewardedCreativeAdapter.this);
                    }
                }
            }

            @Override
            public void onAdShown(String placementName,
                                  ChartboostMediationAdException error) {
                // Showing the ad has finished, either successfully or with an error
                if (error != null) {
                    logError(LOG_TAG, "Ad show failed for placement: " + placementName + ". " + heliumErrorToString(error));
                    if (mDelegate != null) {
                        // The field is not cleared here on either outcome, so onAdClosed can still
                        // release this ad.
                        mDelegate.onFailedToDisplayDirectAd(HeliumRewardedCreativeAdapter.this);
                    }
                } else {
                    logDebug(LOG_TAG, "Ad shown for placement: " + placementName);
                    if (mDelegate != null) {
                        mDelegate.onDisplayedDirectAd(HeliumRewardedCreativeAdapter.this);
                    }
                }
            }

            @Override
            public void onAdClosed(String placementName, ChartboostMediationAdException error) {
                // Ad has been closed
                if (error != null) {
                    logError(LOG_TAG, "Ad closed with error for placement: " + placementName + ". " + heliumErrorToString(error));
                } else {
                    logDebug(LOG_TAG, "Ad closed for placement: " + placementName);
                }

                // The ad is over, so release it.
                destroyHeliumAd(mRewardedAd);

                // Both calls share one null check; onCreativeAdapterRequestClose always precedes
                // onDirectAdClosed.
                if (mDelegate != null) {
                    mDelegate.onCreativeAdapterRequestClose(HeliumRewardedCreativeAdapter.this);
                    mDelegate.onDirectAdClosed(HeliumRewardedCreativeAdapter.this);
                }
            }

            @Override
            public void onAdRewarded(String placementName) {
                // Credit carries no amount and is sent whenever Helium reports a reward,
                // separately from the close callback.
                logDebug(LOG_TAG, "Ad rewarded user for placement: " + placementName);
                if (mDelegate != null) {
                    mDelegate.onIncentivizedAdCredit();
                }
            }

            @Override
            public void onAdClicked(String placementName) {
                onAdClick(placementName);
            }

            @Override
            public void onAdImpressionRecorded(String placementName) {
                logDebug(LOG_TAG, "Ad recorded impression for placement: " + placementName);
            }
        });

        loadHeliumAd(mRewardedAd);
    }

    @Override
    public void destroyAd() {
        logDebug(LOG_TAG, "destroyAd");
        // Releases the Helium ad, or null if none was created or caching failed, before the base
        // teardown.
        destroyHeliumAd(mRewardedAd);
        super.destroyAd();
    }

    @Override
    protected void clearHeliumAd() {
        // Precondition: a Helium ad exists; a null field here would throw NullPointerException.
        mRewardedAd.clearLoaded();
    }

    @Override
    public void showDirectAd(String surfaceName) {
        // surfaceName feeds createCustomData, so each surface can send different custom data with
        // the same loaded ad.
        logDebug(LOG_TAG, "showDirectAd");
        // Null if no ad was loaded or caching failed
        if (mRewardedAd != null) {
            // Double check with Helium that the ad is ready to be shown
            if (mRewardedAd.readyToShow()) {
                // Attach custom data for this surface
                mRewardedAd.setCustomData(createCustomData(surfaceName));

                // Show the ad to the user and display a fullscreen ad experience
                mRewardedAd.show();
            } else {
                // Custom data is not attached and nothing is shown; the delegate is not notified.
                logDebug(LOG_TAG, "not ready to show");
            }
        } else {
            // Reached when no load ran or caching failed and cleared the field.
            logDebug(LOG_TAG, "wasn't ready yet");
        }
    }

    @Override
    protected void addCreativeId(JSONObject customDataJson) throws Exception {
        // Stores the creative id under "creativeId"; any exception from put propagates through the
        // throws clause.
        customDataJson.put("creativeId", getCreativeId());
    }

    @Override
    protected void addAdUnitId(JSONObject customDataJson) throws Exception {
        // The placement name is stored under the key "adUnitId".
        customDataJson.put("adUnitId", getPlacementName());
    }

    @Override
    protected String getReportingAdType() {
        // Fixed reporting tag for rewarded ads; the interstitial adapter returns ":I12".
        return ":RWD";
    }

    /* Unused methods */

    @Override
    public void showAd(AdContainer container) { }
}
