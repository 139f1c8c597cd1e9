package com.meldelix.sdk.mobileads;

/**
 * Follows the visibility of a banner's container and the clicks made on it.
 */
public interface BannerAdContainerDelegate {

    void onAdContainerVisible(AdContainer adContainer);

    void onAdContainerHidden(AdContainer adContainer);

    void doExplicitClick();
}
