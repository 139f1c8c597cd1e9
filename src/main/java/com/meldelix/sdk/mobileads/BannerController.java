/*
 * Runs banner ads on top of BaseBannerController and forwards each lifecycle outcome to an
 * optional BannerAdDelegate that setDelegate installs. Each notify method does nothing while no
 * delegate is set. It also supplies banner-specific values to the base class: the placement type,
 * the ad unit format, the rotation interval and the default opacity and volume.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

class BannerController extends BaseBannerController implements BannerAdDelegateListener {

    private static final String LOG_TAG = BannerController.class.getSimpleName();

    private static final String MEDIUM_RECTANGLE = "Medium Rectangle";
    private static final String BANNER = "Banner";

    private static final int RECTANGLE_WIDTH = 300;
    private static final int RECTANGLE_HEIGHT = 250;

    /**
     * Stays null until setDelegate is called; every use below checks it, so events before then are
     * dropped.
     */
    private BannerAdDelegate mBannerAdDelegate;

    public BannerController(final Activity activity, final BannerControllerParameters params) {
        super(activity, params);
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    protected void notifyDelegateFailedAd() {
        if (mBannerAdDelegate != null) {
            mBannerAdDelegate.onFailedAd(getAdSlotName());
        }
    }

    protected void notifyDelegateLoadedAd() {
        if (mBannerAdDelegate != null) {
            mBannerAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    protected void notifyDelegateClickedAd() {
        if (mBannerAdDelegate != null) {
            mBannerAdDelegate.onClickedAd(getAdSlotName());
        }
    }

    protected void notifyDelegateDisplayedAd() {
        if (mBannerAdDelegate != null) {
            mBannerAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    protected void notifyDelegateFailedMemoryThreshold(final String message) {
        if (mBannerAdDelegate != null) {
            mBannerAdDelegate.onFailedMemoryThreshold(message, getAdSlotName());
        }
    }

    @Override
    protected ImageCreativeAdapter.PlacementType getPlacementType() {
        return ImageCreativeAdapter.PlacementType.Banner;
    }

    @Override
    protected String determineAdUnitFormat() {
        String retval = mCreativeAdapter.getAdUnitFormat();
        // Without an explicit format from the adapter, infer it from the creative size
        if (retval == null) {
            // For example, a 300x250 creative gives "Medium Rectangle" and a 320x50 creative gives
            // "Banner"; any size other than exactly 300x250 counts as a banner.
            if (mCreativeAdapter.getWidth() == RECTANGLE_WIDTH && mCreativeAdapter.getHeight() == RECTANGLE_HEIGHT) {
                retval = MEDIUM_RECTANGLE;
            } else {
                retval = BANNER;
            }
        }
        return retval;
    }

    @Override
    protected int getDefaultRotationInterval() {
        return getConfiguration().getDefaultBannerRotationInterval();
    }

    @Override
    protected LineItem.AdCreativeType getAdCreativeType(final LineItem ad) {
        // Returns null for a null line item, so callers must be ready for a null creative type.
        return ad != null
                ? ad.getAdCreativeType()
                : null;
    }

    protected float getOpacityForAd(final LineItem ad) {
        // Falls back to fully opaque 1.0 when there is no line item or it has no first content.
        return ad != null && ad.getFirstAdContent() != null
                ? ad.getFirstAdContent().getOpacity()
                : 1.0f;
    }

    @Override
    public float getVolumeForExpandedBannerAd() {
        // The delegate gets to choose the volume for each slot; without a delegate, the expanded
        // banner plays at full volume 1.0.
        if (mBannerAdDelegate != null) {
            return mBannerAdDelegate.getVolumeForExpandedBannerAd(this.getAdSlotName());
        }
        return 1.0f;
    }

    @Override
    public void setDelegate(final BannerAdDelegate delegate) {
        // Replaces any earlier delegate; passing null stops all later notifications.
        this.mBannerAdDelegate = delegate;
    }

}
