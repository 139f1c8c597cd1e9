package com.meldelix.sdk.mobileads;

/**
 * The app's listener for the events of a prestitial ad. Each callback names the ad slot.
 */
public interface PrestitialAdDelegate {

    void onLoadedAd(String adSlotName);

    void onFailedToLoadAd(String adSlotName);

    void onDisplayedAd(String adSlotName);

    void onSkippedAd(String adSlotName);

    void onSkippedAdLoad(String adSlotName);

    void onFailedToDisplayAd(String adSlotName);

    void onDismissedAd(String adSlotName, boolean rewardGranted);

    void onClickedAd(String adSlotName);

    void onFailedMemoryThreshold(String stage, String adSlotName);

    /**
     * @return the volume (0 to 1) for the ad
     */
    float getVolumeForAd(String adSlotName);
}
