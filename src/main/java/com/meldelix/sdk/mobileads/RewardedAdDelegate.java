/*
 * Callbacks a rewarded controller fires at each stage of an ad; most pass the controller itself,
 * while load failure and memory-threshold failure pass only names.
 */
package com.meldelix.sdk.mobileads;

/**
 * The app's listener for the events of a rewarded ad.
 */
public interface RewardedAdDelegate {

    void onLoadedAd(RewardedController controller);

    void onFailedToLoadAd(String adSlotName);

    void onDisplayedAd(RewardedController controller);

    void onFailedToDisplayAd(RewardedController controller);

    void onExpiredAd(RewardedController controller);

    void onClickedAd(RewardedController controller);

    void onDismissedAd(RewardedController controller);

    void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName);
}
