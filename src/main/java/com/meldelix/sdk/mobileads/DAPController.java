/*
 * Runs a DAP (dynamic ad placement) banner slot on top of BaseBannerController and can pair it
 * with a full-screen interstitial or rewarded ad. When a queued result is presented, the offer
 * texts are copied from the queued creative. The first line item that carries a DAP asset then
 * gets a full-screen wrapper built from that asset's payload, and the wrapper is precached. While
 * such a wrapper exists, the banner is shown only after the wrapper reports a load, and later
 * full-screen events come back through the DAPFullScreenAdDelegate methods. Every event is
 * forwarded to the optional DAPDelegate, and a dismissal or failure tears down the wrapper and
 * resumes rotation.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class DAPController extends BaseBannerController implements DAPDelegateListener,
        DAPFullScreenAdDelegate {

    private static final String LOG_TAG = DAPController.class.getSimpleName();
    /**
     * Format label returned by determineAdUnitFormat().
     */
    private static final String DAP = "DAP";
    /**
     * title and subTitle stay null until presentAd copies them from a queued creative's offer
     * texts.
     */
    private String subTitle;
    private String title;

    /**
     * Optional listener; every callback below checks it for null, so no delegate simply silences
     * events.
     */
    private DAPDelegate mDAPDelegate;
    private String mSurfaceName;
    /**
     * Non-null only between a successful loadFullScreenAdIfExists and the next destroy. Its
     * presence defers banner presentation, makes DAPView ignore window visibility changes and lets
     * openFullscreenAd show anything.
     */
    private BaseDAPFullScreenAd baseFullScreenAd;

    public DAPController(Activity context, BannerControllerParameters parameters, String surfaceName) {
        super(context, parameters);
        mSurfaceName = surfaceName;
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    /**
     * @return optional string passed into controller
     */
    public String getSurfaceName() {
        return mSurfaceName;
    }

    @Override
    protected void reportImpression() {
        // The base impression is always reported; the surfaced impression is added only when a
        // surface name was supplied.
        super.reportImpression();
        if (!TextUtils.isEmpty(mSurfaceName)) {
            // Falls back to the literal "networkType_missing" when no creative adapter is active,
            // so the report is still sent.
            String networkSubType = mCreativeAdapter != null ? mCreativeAdapter.getNetworkType() : "networkType_missing";
            getReportService().reportImpressionSurfaced(mAdResult.ad, networkSubType, mSurfaceName, 0);
        } else {
            AdLog.w(LOG_TAG, "Empty surfaceName passed. You should be passing a non-empty surfaceName.");
        }
    }

    @Override
    public void setDelegate(DAPDelegate delegate) {
        mDAPDelegate = delegate;
    }

    @Override
    public float getVolumeForExpandedBannerAd() {
        if (mDAPDelegate != null) {
            return mDAPDelegate.getVolumeForExpandedDAPAd(this);
        }
        // With no delegate the expanded ad plays at full volume (1f), unlike DAPDelegate's own
        // default of 0f.
        return 1f;
    }

    @Override
    protected void notifyDelegateClickedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onClickedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateFailedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateFailedMemoryThreshold(String stage) {
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedMemoryThreshold(stage, getAdSlotName());
        }
    }

    @Override
    protected void notifyDelegateDisplayedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onDisplayedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateLoadedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onLoadedDAPIcon(this);
        }
    }

    @Override
    protected ImageCreativeAdapter.PlacementType getPlacementType() {
        return ImageCreativeAdapter.PlacementType.DynamicAdPlacement;
    }

    @Override
    public int getDefaultRotationInterval() {
        return getConfiguration().getDefaultDapRotationInterval();
    }

    @Override
    protected LineItem.AdCreativeType getAdCreativeType(LineItem ad) {
        // Uses the line item's sub-type creative type, and returns null for a null item instead of
        // throwing.
        return ad != null ? ad.getSubTypeAdCreativeType() : null;
    }

    @Override
    protected void presentAd() {
        // Texts come from the queued adapter, so getTitle() reflects the ad about to be presented.
        if (mQueuedCreativeAdapter != null && mQueuedCreativeAdapter.getAdContent() != null) {
            updateWithAdContent(mQueuedCreativeAdapter.getAdContent());
        }
        // Runs on every presentation and first destroys any previous full-screen ad, so at most
        // one wrapper exists.
        loadFullScreenAdIfExists();

        // With a wrapper, only mAdResult is advanced here; super.presentAd() is called later from
        // onLoadedFullScreenAd.
        if (baseFullScreenAd == null) {
            super.presentAd();
        } else {
            // The banner is presented once the full screen ad has loaded
            mAdResult = mQueuedAdResult;
        }
    }

    private void loadFullScreenAdIfExists() {
        destroyFullScreenAdIfExists();
        AdContent assetAdContent;
        // Only items typed DapWithFullscreenAd that also hold a DAP_ASSET content qualify. For
        // example, with items [plain, DapWithFullscreenAd without asset, DapWithFullscreenAd with
        // asset], the third one is used.
        for (LineItem ad : mQueuedAdResult.ads) {

            if (ad.getAdCreativeType() != LineItem.AdCreativeType.DapWithFullscreenAd
                    || (assetAdContent = getFullScreenAdContents(ad)) == null) {
                continue;
            }

            // The asset's sub-type picks the wrapper class, and the asset payload is passed as the
            // wrapper's ad slot name.
            switch (LineItem.AdSlotType.getByKey(assetAdContent.getSubType())) {
                case Interstitial:
                    baseFullScreenAd = new DAPInterstitialAd((Activity) getActivityContext(),
                            assetAdContent.getPayload(), this);
                    baseFullScreenAd.precache();
                    break;
                case Rewarded:
                    baseFullScreenAd = new DAPRewardedAd((Activity) getActivityContext(),
                            assetAdContent.getPayload(), this);
                    baseFullScreenAd.precache();
                    break;
                default:
                    break;
            }
            // The loop stops at the first qualifying item even when its sub-type matched neither
            // case, leaving baseFullScreenAd null.
            break;
        }
    }

    private void destroyFullScreenAdIfExists() {
        if (baseFullScreenAd != null) {
            baseFullScreenAd.destroy();
            baseFullScreenAd = null;
        }
    }

    private void updateWithAdContent(AdContent adContent) {
        title = adContent.getOfferText();
        subTitle = adContent.getOfferSubText();
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    private AdContent getFullScreenAdContents(LineItem ad) {
        // Returns the first DAP_ASSET content in list order, or null when there is none.
        for (AdContent content : ad.getAdContents()) {

            if (content.getContentClass() == AdContent.ContentClass.DAP_ASSET) {
                return content;
            }
        }
        return null;
    }

    @Override
    protected float getOpacityForAd(LineItem ad) {
        // Every DAP ad gets opacity 0, whatever the line item.
        return 0;
    }

    @Override
    public void onFailedMemoryThresholdFullScreenAd(String stage, String adSlotName) {
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedMemoryThreshold(stage, adSlotName);
        }
    }

    @Override
    public void onDisplayedFullScreenAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onDisplayedFullScreenAd(this);
        }
    }

    @Override
    public void onClickedFullScreenAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onClickedFullScreenAd(this);
        }
    }

    @Override
    public void onFailedToDisplayFullScreenAd() {
        // The banner creative is torn down before the delegate hears of the failure; the wrapper
        // is destroyed last, so the delegate can still read it through getBaseFullScreenAd().
        destroyCreativeAdapter();
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedToDisplayFullScreenAd(this);
        }
        destroyFullScreenAdIfExists();
    }

    @Override
    public void onFailedToLoadFullScreenAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedToLoadFullScreenAd(this);
        }
        destroyFullScreenAdIfExists();
        // Resets loading to IDLE before restarting rotation, so the next cycle can load again. The
        // banner deferred in presentAd is never presented for this result.
        mLoadState = BaseBannerController.Banner.LoadState.IDLE;
        startRotation();
    }

    @Override
    public void onLoadedFullScreenAd() {
        // Completes the presentation that presentAd deferred, so the banner appears only once its
        // full-screen ad is ready.
        super.presentAd();
        if (mDAPDelegate != null) {
            mDAPDelegate.onLoadedFullScreenAd(this);
        }
    }

    @Override
    public void onDismissedFullScreenAd(boolean didReceiveCredit) {
        // Same teardown order as a display failure. The credit flag comes from the wrapper: for
        // interstitials it is the dismissal flag, for rewarded ads it is the controller's granted
        // credit.
        destroyCreativeAdapter();
        if (mDAPDelegate != null) {
            mDAPDelegate.onDismissedFullScreenAd(this, didReceiveCredit);
        }
        destroyFullScreenAdIfExists();
        // Rotation is stopped and rotate() is then called directly, moving to the next ad right
        // after the dismissal.
        stopRotation();
        rotate();
    }

    @Override
    public float getVolumeForExpandedDAPAd() {
        if (mDAPDelegate != null) {
            return mDAPDelegate.getVolumeForExpandedDAPAd(this);
        }
        return 1f;
    }

    @Override
    public void destroy() {
        // The wrapper is released before the base controller is destroyed.
        if (baseFullScreenAd != null) {
            baseFullScreenAd.destroy();
        }
        baseFullScreenAd = null;
        super.destroy();
    }

    public IncentivizedReward reward() {
        // Returns null when no full-screen ad is held.
        if (baseFullScreenAd != null) {
            return baseFullScreenAd.reward();
        }

        return null;
    }

    @Override
    public boolean openFullscreenAd() {
        // Returns true whenever a wrapper exists, even if that wrapper has already released its
        // inner ad and show() does nothing.
        if (baseFullScreenAd != null) {
            baseFullScreenAd.show((Activity) getActivityContext(), mSurfaceName);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isAdaptiveRotateEnabled() {
        // DAP slots turn off both adaptive rotation and hidden banner loading.
        return false;
    }

    @Override
    public boolean isBannerHiddenLoadEnabled() {
        return false;
    }

    public BaseDAPFullScreenAd getBaseFullScreenAd() {
        return baseFullScreenAd;
    }

    @Override
    public String determineAdUnitFormat() {
        return DAP;
    }
}
