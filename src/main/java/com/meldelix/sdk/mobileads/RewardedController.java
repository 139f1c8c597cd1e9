/*
 * Presents rewarded (incentivized) ads on top of the interstitial flow it inherits: it picks a
 * creative adapter for the loaded line item, exposes the offer image and reward of the current ad
 * result, and reports surfacing, prompting and unavailability to the report service. Methods that
 * need an ad first check that mAdResult (and, where used, its ad) is present, so calling them
 * before a load gives null or no report. Lifecycle hooks called by the superclass are passed on to
 * mAdDelegate, and each one does nothing while no delegate is set.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

/** The concrete class for incentivized ad content presentation. */
public class RewardedController extends InterstitialController implements RewardedAd,
        SelectAdsListener {
    private static final String LOG_TAG = RewardedController.class.getSimpleName();
    /**
     * Set through setDelegate; each notify method and onClickedAd skips its callback while this is
     * null, and destroy() clears it unless destruction is deferred.
     */
    private RewardedAdDelegate mAdDelegate;

    // ********************************************************************************************
    // Constructor
    // ********************************************************************************************
    /**
     * Initializes a controller to use for interacting with an ad.
     * @param context The app/activity {@link Context}.
     * @param parameters Settings to be used to configure the controller.
     */
    public RewardedController(Context context, RewardedControllerParameters parameters) {
        super(context, parameters);
    }

    // ********************************************************************************************
    // Helper Methods
    // ********************************************************************************************
    /**
     * Instantiates an appropriate {@link CreativeAdapter} instance for the given {@link LineItem}.
     * @param ad A {@link LineItem} containing data regarding the ad content.
     * @return An implementation of a {@link CreativeAdapter} for use in this controller.
     */
    @Override
    CreativeAdapter createCreativeAdapter(LineItem ad) {
        CreativeAdapter creativeAdapter;
        // Picks the adapter by creative type; Rich ads get the internal MRAID adapter only when
        // the line item has internal features access. The two MRAID constructors take the report
        // service and the null argument in different positions, so keep each call's order.
        switch (ad.getAdCreativeType()) {
            case Image:
                creativeAdapter = new ImageCreativeAdapter(ad,
                        ImageCreativeAdapter.PlacementType.Interstitial,
                        this, getReportService());
                break;
            case Rich:
                if (ad.hasInternalFeaturesAccess()) {
                    creativeAdapter = new MRAIDInternalCreativeAdapter(ad,
                            MRAIDWebView.PlacementType.Interstitial,
                            this, null, getReportService(), getConfiguration());
                } else {
                    creativeAdapter = new MRAIDCreativeAdapter(ad,
                            MRAIDWebView.PlacementType.Interstitial, this,
                            getReportService(), null, getConfiguration());
                }
                break;
            case Video:
                creativeAdapter = new VideoCreativeAdapter(ad, this, getReportService());
                break;
            case ThirdParty:
                // Third-party creatives go through the inherited handler, tagged as a rewarded
                // adapter.
                creativeAdapter = thirdPartyCreativeHandler(ad, CreativeAdapterType.CreativeRewardedAdapter);
                break;
            default:
                // Unhandled types log an error and return null, so callers must cope with a null
                // adapter.
                creativeAdapter = null;
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for ["
                        + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
                break;
        }

        return creativeAdapter;
    }

    @Override
    protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
        // Load retries are governed by the configuration's rewarded-specific flag.
        return configuration.shouldRetryRewardedLoad();
    }

    // ********************************************************************************************
    // RewardedAd Methods
    // ********************************************************************************************
    @Override
    public String offerImageUrl() {
        if (mAdResult == null) {
            return null;
        }

        LineItem ad = mAdResult.ad;
        // Returns the payload of the first non-null BRANDED_ASSET content with a non-empty
        // payload, and only while the ad is available; e.g. contents [null, BRANDED_ASSET with "",
        // BRANDED_ASSET with "u"] yield "u".
        if (ad != null && isAvailable()) {
            for (AdContent adContent : ad.getAdContents()) {
                if (adContent != null
                        && adContent.getContentClass() == AdContent.ContentClass.BRANDED_ASSET
                        && !TextUtils.isEmpty(adContent.getPayload())) {
                    return adContent.getPayload();
                }
            }
        }
        return null;
    }

    @Override
    public IncentivizedReward reward() {
        // Null when there is no ad result or the result holds no ad.
        IncentivizedReward reward = null;
        if (mAdResult != null) {
            LineItem ad = mAdResult.ad;
            if (ad != null) {
                reward = ad.getIncentivizedReward();
            }
        }
        return reward;
    }

    @Override
    public void didSurface() {
        // The no-argument variants here and below pass a null surface name, which String.format
        // logs as 'null'.
        didSurface(null);
    }

    @Override
    public void didSurface(String surfaceName) {
        AdLog.d(LOG_TAG, String.format("didSurface at '%s'", surfaceName));
        // Without an ad result nothing is reported; the call is only logged.
        if (mAdResult != null) {
            getReportService().reportSurfaced(mAdResult.ad, surfaceName);
        }
    }

    @Override
    public void didSurfaceClick() {
        didSurfaceClick(null);
    }

    @Override
    public void didSurfaceClick(String surfaceName) {
        AdLog.d(LOG_TAG, String.format("didSurfaceClick at '%s'", surfaceName));
        if (mAdResult != null) {
            getReportService().reportSurfaceClick(mAdResult.ad, surfaceName);
        }
    }

    @Override
    public void didPrompt() {
        didPrompt(null);
    }

    @Override
    public void didPrompt(String surfaceName) {
        AdLog.d(LOG_TAG, String.format("didPrompt at '%s'", surfaceName));
        if (mAdResult != null) {
            getReportService().reportPrompted(mAdResult.ad, surfaceName);
        }
    }

    @Override
    public void didPromptAccept() {
        didPromptAccept(null);
    }

    @Override
    public void didPromptAccept(String surfaceName) {
        AdLog.d(LOG_TAG, String.format("didPromptAccept at '%s'", surfaceName));
        if (mAdResult != null) {
            getReportService().reportPromptAccept(mAdResult.ad, surfaceName);
        }
    }

    @Override
    public void didNotOfferAd() {
        // Nothing is reported once the ad has already been displayed.
        if (getDisplayState() == Interstitial.DisplayState.DISPLAYED_AD) {
            return;
        }

        String impressionId = getImpressionId(mAdResult, getRequestId());
        // Three outcomes: no result reports NoAd with null id and result; a non-empty server
        // unfulfilled bitmask reports unfulfilled with the mask and the last provider error;
        // anything else reports LoadFailed with the result.
        if (mAdResult == null) {
            getReportService().reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);
        } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
            getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult), mLastProviderError);
        } else {
            getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
        }
    }

    // ********************************************************************************************
    // BaseInterstitialController Methods
    // ********************************************************************************************
    @Override
    protected boolean shouldShowAd() {
        // Rewarded ads always answer that they should be shown.
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The superclass tears down first; when it defers destruction the delegate is kept, so
        // notify methods called afterwards still reach it.
        if (!mDestroyDeferred) {
            mAdDelegate = null;
        }
    }

    @Override
    public void setDelegate(RewardedAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateLoadedAd");
            // Callbacks pass this controller, which gives the delegate access to reward() and
            // offerImageUrl().
            mAdDelegate.onLoadedAd(this);
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateFailedToLoadAd");
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedMemoryThreshold(String stage){
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateFailedMemoryThreshold");
            // Passes the failing stage along with the slot name and the current surface name.
            mAdDelegate.onFailedMemoryThreshold(stage, getAdSlotName(), mSurfaceName);
        }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateDisplayedAd");
            mAdDelegate.onDisplayedAd(this);
        }
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateDismissedAd");
            mAdDelegate.onDismissedAd(this);
        }
    }

    void notifyDelegateExpiredAd() {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateDismissedAd");
            mAdDelegate.onExpiredAd(this);
        }
    }

    @Override
    void notifyDelegateFailedToDisplayAd(boolean shouldTryRequest) {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "notifyDelegateFailedToDisplayAd");
            mAdDelegate.onFailedToDisplayAd(this);
        }
    }

    @Override
    public void onClickedAd(CreativeAdapter adapter) {
        if (mAdDelegate != null) {
            AdLog.d(LOG_TAG, "onClickedAd");
            // Clicks reported by a creative adapter reach the delegate with this controller rather
            // than the adapter.
            mAdDelegate.onClickedAd(this);
        }
    }
}
