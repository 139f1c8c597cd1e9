package com.meldelix.sdk.mobileads;

/**
 * The app's listener for the events of an interstitial ad. Each callback names the ad slot.
 */
public interface InterstitialAdDelegate {

    void onLoadedAd(String adSlotName);

    void onFailedToLoadAd(String adSlotName);

    void onDisplayedAd(String adSlotName, String surfaceName);

    void onSkippedAd(String adSlotName);

    void onFailedToDisplayAd(String adSlotName, boolean retrying, String surfaceName);

    void onDismissedAd(String adSlotName, boolean didReceiveCredit, String surfaceName);

    /**
     * @return the volume (0 to 1) for the ad
     */
    float getVolumeForAd(String adSlotName);

    void onClickedAd(String adSlotName, String surfaceName);

    void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName);
}
