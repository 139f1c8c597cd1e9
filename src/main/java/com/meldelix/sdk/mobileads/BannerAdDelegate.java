package com.meldelix.sdk.mobileads;

/**
 * The app's listener for the events of a banner ad. Each callback names the ad slot.
 */
public interface BannerAdDelegate {

    void onLoadedAd(String adSlotName);

    void onFailedAd(String adSlotName);

    void onClickedAd(String adSlotName);

    void onDisplayedAd(String adSlotName);

    void onFailedMemoryThreshold(String message, String adSlotName);

    /**
     * @return the volume (0 to 1) for an expanded banner ad
     */
    float getVolumeForExpandedBannerAd(String adSlotName);
}
