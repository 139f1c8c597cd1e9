/*
 * Argument-free callbacks through which a full-screen wrapper reports to the DAPController that
 * owns it.
 */
package com.meldelix.sdk.mobileads;

public interface DAPFullScreenAdDelegate {

    void onLoadedFullScreenAd();

    void onFailedToLoadFullScreenAd();

    void onDismissedFullScreenAd(boolean creditGranted);

    void onFailedToDisplayFullScreenAd();

    void onClickedFullScreenAd();

    void onDisplayedFullScreenAd();

    float getVolumeForExpandedDAPAd();

    void onFailedMemoryThresholdFullScreenAd(String stage, String adSlotName);
}
