package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Describes the public interface for a RewardedAd, an Ad which can contain a reward.
 */
public interface RewardedAd
{
    /**
     * Most events below come in two forms, with and without the ad slot name.
     */
    void didPrompt(String adSlotName);

    void didPrompt();

    /**
     * Tell the RewardedAd delegate has surfaced.
     */
    void didSurface();

    /**
     * When an ad is rejected or fails to appear, call this.
     */
    void didNotOfferAd();

    /**
     * The form of didSurface() that names the ad slot.
     */
    void didSurface(String adSlotName);

    /**
     * The ad has been accepted.
     */
    void didPromptAccept();

    /**
     * The ad has been accepted.
     * @param adSlotName The Adspace of the ad.
     */
    void didPromptAccept(String adSlotName);

    /**
     * User has clicked the Creative Ad.
     */
    void didSurfaceClick();

    /**
     * User has clicked the Creative Ad.
     * @param adSlotName The Adspace which is sending the user to click-through the ad.
     */
    void didSurfaceClick(String adSlotName);

    /**
     * Loads an ad ahead of showing it.
     */
    void precache();

    /**
     * Destroy and clean-up the RewardedAd.
     */
    void destroy();

    /**
     * Show the ad.
     * @param adSlotName The Adspace which is sending the user to click-through the ad.
     */
    void show(Activity activity, String adSlotName);

    /**
     * Checks to see if the ad should be surfaced to the user.
     * @return TRUE if RewardedAd is active, valid, and ready to be presented to the user, false otherwise.
     */
    boolean isAvailable();

    /**
     * Sets the {@code RewardedAdDelegate} for this {@code RewardedAd}.
     * @param delegate The {@code RewardedAdDelegate} that should be set as the delegate.
     */
    void setDelegate(RewardedAdDelegate delegate);

    /**
     * Get the URL for the promotional image that should accompany the promotional text.
     * @deprecated Replaced by generic {@code BrandedHudIcon} and associated accessors.
     */
    @Deprecated
    String offerImageUrl();

    /**
     * Gets the decorative HUD icon that the publisher might want to show on their UI to indicate that a video is available.
     * @return A {@code BrandedHudIcon} representing the decorative HUD icon that should be shown to the user if non-null.
     */
    BrandedHudIcon getBrandedHudIcon();

    /**
     * Use this to get the {@link IncentivizedReward} being offered for this RewardedAd.
     */
    IncentivizedReward reward();
}
