package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * Contract between the ad container or mediation layer and a single creative. It covers loading,
 * display, lifecycle callbacks and the values reported for revenue.
 */
public interface CreativeAdapter {

    /**
     * May be null when the line item had no usable content. validateAd reports that case.
     */
    AdContent getAdContent();
    /**
     * Load the given ad.
     *
     * @param context An activity or application context
     */
    void loadAd(Context context);

    /**
     * Show the given ad inside the AdContainer.
     * @param adContainer the ad container to show the content inside
     */
    void showAd(AdContainer adContainer);

    /**
     * Show a direct ad. This is used when the loaded ad does not need to be shown in an ad container
     * but the ad content should launch another activity.
     * @param adUnitId optional ID to identify the ad unit
     */
    void showDirectAd(String adUnitId);

    /**
     * The request is complete and ad is being shown to user.
     */
    void onAdVisible();

    /**
     * The ad is dismissed and no longer being shown to user.
     */
    void onAdHidden();

    /**
     * Called when we are paused
     */
    void onCallerActivityPause();

    /**
     * Called when we are resumed
     */
    void onCallerActivityResume();

    /**
     * True means this ad is safe to reuse after loading completes, even if the ad has already been shown.
     * @return false if the current ad needs to be unloaded before loading a new ad (default), true to allow reloading
     */
    boolean isSafeToReuse();

    /**
     * When an ad is safe to reuse, this is called with the new line item model before loading a new ad.
     * Don't change the model directly without disconnecting this ad from it's caller.
     *
     * @param lineItem the model of the new ad.
     */
    void onReusedAd(LineItem lineItem);

    /**
     * return true if the ad content is translucent. The adView in the content will be rendered translucent.
     */
    boolean isAdTranslucent();

    /**
     * return false if the app should not be rotated for this creative. The app that's using this ad, will not be allowed to rotate.
     */
    boolean isSafeToRotate();

    /**
     * Request that the now active ad requests that it be closed and DB records updated.
     */
    void requestClose();

    /**
     * Called when whether the ad may be closed has changed, so the close button can be shown or hidden.
     */
    void onCloseAllowedChanged();

    /**
     * Destroy all related components so they aren't referenced any more by the {@link AdContainer}.
     * This may only be called directly by {@link AdContainer}.
     */
    void destroyAd();

    /**
     * Returns the width of this ad in pixels
     * @return width in pixels
     */
    int getWidth();

    /**
     * Returns the height of this ad in pixels
     * @return height in pixels
     */
    int getHeight();

    /**
     * Get the content of the ad. This is used to insert the ad into the {@link AdContainer}.
     * Please avoid setting non-removable listeners, as this could result in memory leaks.
     *
     * @return the View to display as the content of the ad
     */
    View getContent();

    void doExplicitClick();

    /**
     * Display a message
     * @param text the message to display
     * @param duration how long the message is to be displayed
     */
    void showToast(String text, int duration);

    /**
     * We use this method to determine if the ad should be used if available and to fallback to other mediators.
     * @return ad validation object with boolean value and general information.
     */
    AdValidation validateAd();


    //region mediation involved interface methods

    /**
     *
     * @return id for the current request
     */
    String getNetworkRequestID();

    /** @return Id related to last LineItem loaded by adapter */
    String getNetworkLineItemId();

    /** @return network type name */
    String getNetworkType();

    /** @return network name */
    String getNetworkName();

    /** @return id of the ad group */
    String getAdGroupId();

    /** Clear data related to revenue depending on the values present at different stages of loading ad **/
    void clearRevenueData();

    /** @return revenue for the request */
    Double getRevenue();

    /** @return revenue for the request going to the publisher */
    Double getPublisherRevenue();


    /** @return adslot name */
    String getAdGroupName();

    /** @return the current country  */
    String getCountry();

    /** @return returns the type of precision */
    String getPrecision();

    /** @return type of ad format */
    String getAdUnitFormat();

    /** @return creative id when last loaded with ad */
    String getCreativeId();

    /**
     * May be null. The base adapter always returns null.
     */
    Long getBannerAdSize();

    /**
     * The base adapter returns 0 when it has no configuration.
     */
    int getClientId();

    /**
     * The base adapter returns false.
     */
    boolean isDirect();
}
